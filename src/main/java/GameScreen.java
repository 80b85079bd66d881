/*
 * Runs the front-end menus as a small state machine: loading, main menu, language select, options,
 * a sound prompt, a quit panel, a paged list, help pages, and a hand-off to ChampionshipScreen.
 * Transitions are queued with setState and applied by enterState at the start of the next update,
 * which sets up the shared CarSelector for that state. update then acts on the selector's moved
 * and locked flags, while handleInput handles back and page keys. All state is static, so values
 * such as lastChoice, savedChoice and introDone last across visits. paint and update trade the
 * wasActive and repaintNeeded flags so that transitionState is re-entered once a frame has been
 * drawn during a transition.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Screen
{

	/**
	 * Cursor row picked on the language menu, 0 to 4; it also picks which offset pair is read from
	 * the language file.
	 */
	static int language = 0;
	/**
	 * Current state; show() sets it to -1 so that the first update always calls enterState with
	 * the queued state.
	 */
	static int state;
	/**
	 * Queued by setState; update compares it with state and enters it when they differ.
	 */
	static int nextState;
	/**
	 * Passed to the ChampionshipScreen constructor in state 10; main menu rows 0, 1 and 2 set it
	 * to 5, 1 and 3.
	 */
	static int championshipState;

	/**
	 * Indexed by state, one inner array per menu row. A row with several entries holds one id per
	 * value that CarSelector.setValue can select: options row 1 is sound (0 on, 1 off) and row 2
	 * is vibrate (0 on, 1 off, 2 unsupported). Null entries belong to states that never reach
	 * setupDual.
	 */
	static final short[][][] menuTable = {
	{ /* 0: main menu */
	{0}, {3}, {6}, {18}, {9}, {12}, {15} },
	{ /* 1: language select */
	{162}, {165}, {168}, {171}, {174} },
	{ /* 2: options */
	{21}, {24, 27}, {227, 230, 230}, {15}} ,
	null, /* 3 */
	null, /* 4: loading */
	null, /* 5: exit */
	null, /* 6: quit prompt */
	null, /* 7 */
	null, /* 8 */
	{ /* 9: sound on/off prompt */
		{24}, {27}},
	};

	/**
	 * Indexed by state to pick the Main.labels heading; paint reads it only for states 0, 2, 7, 8
	 * and 9, so the -1 entries are never used.
	 */
	static final short[] titleIndices =
	{
					0, /* 0 */
					9, /* 1 */
					4, /* 2 */
					43, /* 3 */
					-1, /* 4 */
					-1, /* 5 */
					-1, /* 6 */
					6, /* 7 */
					5, /* 8 */
					41, /* 9 */
	};

	/**
	 * Same shape as menuTable, row for row, and passed to setupDual alongside it.
	 */
	static final short[][][] textTable =
	{
		{ /* 0: main menu */
			{1}, {2}, {3}, {4}, {5}, {6}, {7}
		},
		{ /* 1: language select */
			{13}, {14}, {15}, {16}, {17}
		},
		{ /* 2: options */
			{9}, {10, 11}, {163, 164, 51},{12}
		},
		null, /* 3 */
		null, /* 4 */
		null, /* 5 */
		null, /* 6 */
		null, /* 7 */
		null, /* 8 */
		{ /* 9: sound on/off prompt */
			{10}, {11}},
	};

	/**
	 * Rows of the quit panel: in state 6, picking row 0 returns to the main menu and row 1 moves
	 * to the exit state.
	 */
	static final short[][] confirmItems =
	{
		{
			40
		},
		{
			39
		},
	};

	static int pageIndex;

	/**
	 * One row per page shown in state 7; each value plus 97 is a Main.labels index, so page 0
	 * shows labels 97, 98 and 99.
	 */
	static final int[][] pageItems =
	{
		{
			0,
			1,
			2
		},
		{
			3,
			4,
			5,
			6,
			7,
			8,
			9,
			10,
			11,
			12
		},
		{
			13,
			14,
			15,
			16,
			17
		},
		{
			18,
			19,
			20,
			21,
			22,
			23,
			24,
			25,
			26,
			27,
			28,
			29,
			30
		}
	};

	/**
	 * Same shape as pageItems; each value is shifted left 8 bits and ORed into the drawText flags
	 * with 5.
	 */
	static final int[][] pageStyles =
	{
		{
			2,
			2,
			2
		},
		{
			2,
			0,
			2,
			0,
			1,
			1,
			2,
			2,
			2,
			2
		},
		{
			2,
			1,
			2,
			2,
			1
		},
		{
			1,
			0,
			2,
			2,
			1,
			0,
			2,
			0,
			2,
			0,
			2,
			0,
			2
		}
	};

	/**
	 * Row of helpPages shown in state 8; reset to 0 on entry.
	 */
	static int helpPage;

	/**
	 * This must have the same shape as helpStyles, row for row.
	 */
	static final int[][] helpPages =
	{
		{
			128,
			129,
			130
		},
		{
			131,
			132,
			133
		},
		{
			134,
			135,
			136
		},
		{
			137,
			138,
			139
		},
		{
			140,
			141,
			142
		},
		{
			143,
			144,
			145
		},
		{
			146,
			147,
			148,
			149,
			150,
			151,
			152,
			153,
			154
		},
		{
			155,
			156,
			157,
			158,
			159,
			160,
			161,
			162
		},
		{ 165, 166, 167, 168 },
		{ 169, 170, 171, 172 }
	};

	/**
	 * Each row goes to drawWrapped together with the matching helpPages row.
	 */
	static final byte[][] helpStyles =
	{
		{
			0,
			2,
			2
		},
		{
			0,
			2,
			2
		},
		{
			0,
			2,
			2
		},
		{
			0,
			2,
			2
		},
		{
			0,
			2,
			2
		},
		{
			0,
			2,
			2
		},
		{
			0,
			2,
			1,
			2,
			2,
			2,
			2,
			2,
			2
		},
		{
			0,
			2,
			1,
			2,
			2,
			2,
			2,
			2
		},
		{ 0, 0, 1, 2 },
		{ 0, 0, 1, 2 }
	};
	/**
	 * Layout of the state 6 panel, written by showPanel and read by drawPanel, so showPanel must
	 * run before the first drawPanel.
	 */
	static int panelHeight;
	static int panelTitle;
	static int panelFont;
	static int panelTop;
	static int panelTextY;
	static int panelItemsY;
	static int selectedChoice;

	/**
	 * Scroll phase of the backdrop strips; drawBackdrop recomputes it from Main.frameCounter on
	 * each call.
	 */
	static int scrollX;

	static int scrollY;

	/**
	 * Set at the start of show(); the busy wait there holds loading until 1500 ms have passed
	 * since this time.
	 */
	static long startTime;
	/**
	 * False until the first language pick. It decides whether show() opens the language menu or
	 * the main menu, and whether that pick leads to the sound prompt or back to options.
	 */
	static boolean introDone = false;

	/**
	 * Set on the first entry to the main menu so the title music is started only once.
	 */
	static boolean titleMusicStarted;

	/**
	 * The run of checkAction codes, 0 to 3 three times over, that unlocks all tracks when entered
	 * in state 7.
	 */
	static final int[] cheatCycle =
	{
		0,
		1,
		2,
		3,
		0,
		1,
		2,
		3,
		0,
		1,
		2,
		3
	};
	/**
	 * Number of cheatCycle entries matched so far; enterState(7) resets it.
	 */
	static  int cheatProgress;

	/**
	 * Once true, state 7 stops tracking the sequence.
	 */
	static boolean cheatDone = false;

	static String version;

	/**
	 * Transition handshake: paint sets wasActive whenever it draws while transitionActive is set,
	 * then sets repaintNeeded, and update re-enters transitionState only after that.
	 */
	static boolean repaintNeeded;

	static boolean wasActive;

	/**
	 * Main menu row restored as the cursor when state 0 is entered again.
	 */
	static int lastChoice;

	/**
	 * Options row restored as the cursor when state 2 is entered again.
	 */
	static int savedChoice;

	public GameScreen()
	{
		// Clear the transition flags so that a handshake left over from an earlier instance cannot
		// trigger enterState.
		transitionActive = false;
		wasActive = false;
		repaintNeeded = false;

		// A pending unlock target above 1 is copied into the unlocked track count and saved at
		// once.
		if(ChampionshipScreen.unlockTarget > 1)
		{
			ChampionshipScreen.unlockedTracks = ChampionshipScreen.unlockTarget;
			Main.saveProgress();
		}
	}

	/**
	 * queues a state change, applied on the next update
	 */
	private static void setState(int a_state)
	{
		nextState = a_state;
	}

	/**
	 * Applies a state: picks the starting cursor, then sets up the selector or the page counters
	 * for that state. It is called from update, from show() for loading, and for transitions.
	 */
	private static void enterState(int a_state)
	{
		state = a_state;

		int startItem = 0;

		if (state == 0)
		{
			startItem = lastChoice;

			if (!titleMusicStarted)
			{
				// The title music starts here unless it is still playing from an earlier visit.
				GameCanvas.playSound(8, 50);
			}

			titleMusicStarted = true;
		}
		else if (state == 2)
		{
			startItem = savedChoice;
		}

		// States 4 and 5 need no setup here; loading is drawn from progress values and the exit
		// state is handled in update.
		switch (state)
		{
			case 0:
			{
				CarSelector.setupDual(menuTable[a_state], textTable[a_state], 64, 70, 60, 64, 64, 1, startItem, 73, 102, 9, 1, 0, -1);
				if (state != 2)
				{
					break;
				}

				CarSelector.setValue(1, GameCanvas.soundEnabled ? 0 : 1);
				CarSelector.setValue(2, GameCanvas.vibrateSupported ? (GameCanvas.vibrateOn ? 0 : 1) : 2);
				break;
			}
			case 1:
			case 2:
			case 9:
			{
				CarSelector.setupDual(menuTable[a_state], textTable[a_state], 64, 70, 60, 64, 64, 1, startItem, 73, 102, 9, 1, 0, -1);
				if (state != 2)
					break;

				// Options show the live settings: sound value 0 means on, 1 means off; vibrate
				// uses 2 when the device has no vibration, which the selector then keeps.
				CarSelector.setValue(1, GameCanvas.soundEnabled ? 0 : 1);
				CarSelector.setValue(2, GameCanvas.vibrateSupported ? (GameCanvas.vibrateOn ? 0 : 1) : 2);
				break;
			}
			case 6:
			{
				// Quit panel titled by label 94 in font 0, centered at y 70.
				showPanel(94, 0, confirmItems, 70);
				break;
			}
			case 7:
			{
				pageIndex = 0;

				cheatProgress = 0;

				break;
			}
			case 8:
			{
				helpPage = 0;

				break;
			}
			case 10:
			{
				// Leaves this screen for the championship flow, using the mode chosen on the main
				// menu.
				Main.pushScreen(new ChampionshipScreen(championshipState));
				break;
			}
		}
	}

	/**
	 * process this screen's begin loading state
	 */
	public final void show()
	{
		transitionActive = false;
		wasActive = false;
		repaintNeeded = false;
		// Progress runs from 0 to 100; drawProgressBar divides by progressMax, so it must not be
		// zero.
		SpriteLoader.progressMax = 100;
		SpriteLoader.progressValue = 0;
		SpriteLoader.repaintEnabled = true;
		startTime = System.currentTimeMillis();
		// State 4 makes paint draw the progress bar while resources load.
		enterState(4);

		SpriteLoader.setActiveIds(new short[] { 0, 1, 13, 14, 15, 16, 17 });

		SpriteLoader.setPaletteData(1, new byte[]
		{
			0x6
		});
		SpriteLoader.setPaletteData(13, new byte[]
		{
			0x5,
			0x7,
			-1
		});

		// Runs after the active ids and palette data are set, so it acts on the final list.
		SpriteLoader.releaseUnused();

		/*
		 * The sine table is stored packed in a PNG resource; unpack it into ints, big-endian.
		 */
		try
		{
			DataInputStream dataInputStream = new DataInputStream(Main.instance.getClass().getResourceAsStream("/sincos.png"));

			// Each entry takes four bytes, high byte first; with an entry that starts at zero,
			// bytes 0x00 0x01 0x00 0x00 give 65536.
			for (int i = 0; i < RoadRaceScreen.sineTable.length; i++)
			{
				RoadRaceScreen.sineTable[i] |= (char) dataInputStream.read() << 24;
				RoadRaceScreen.sineTable[i] |= (char) dataInputStream.read() << 16;
				RoadRaceScreen.sineTable[i] |= (char) dataInputStream.read() << 8;
				RoadRaceScreen.sineTable[i] |= ((char) dataInputStream.read() & 0xFF);

			}

			// Any exception here, including a missing resource, is swallowed and the remaining
			// entries are left as they were.
			dataInputStream.close();
		}
		catch (Exception e)
		{

		}

		SpriteLoader.repaintEnabled = false;

		// Both are -1 so update sees a change as soon as the final setState below runs.
		nextState = -1;
		state = -1;

		// pause
		GameCanvas.random.setSeed(System.currentTimeMillis());
		scrollY = 0;
		scrollX = 0;

		// Busy wait so loading lasts at least 1.5 s in total, however fast the work above
		// finishes.
		while (System.currentTimeMillis() - startTime < 1500L)
		{
			Thread.yield();
		}

		setState(introDone ? 0 : 1);
	}
	/**
	 * Sizes the panel around its title and rows, centers it on centerY and puts the selector rows
	 * below the title. With a 12 px title line and two 10 px rows, panelHeight is 14+12+7+20 = 53,
	 * and a centerY of 70 gives panelTop 44 and panelItemsY 70.
	 */
	static void showPanel(int titleIndex, int titleFont, short[][] items, int centerY)
	{
		panelTitle = titleIndex;
		panelFont = titleFont;
		// The height is 7 px padding, the title line, a 7 px gap, one row per item, and 7 px
		// bottom padding. panelItemsY is where the first item row starts.
		panelHeight = 14 + SpriteLoader.lineHeights[titleFont] + 7 + (SpriteLoader.lineHeights[1] * items.length);
		panelTop = centerY - panelHeight / 2;
		panelTextY = panelTop + 7;
		panelItemsY = panelTop + 7 + SpriteLoader.lineHeights[titleFont] + 7;
		CarSelector.setupSingle(items, 64, panelItemsY, SpriteLoader.lineHeights[1], 0, 5, 1, 0, 1, 0);
	}

	/**
	 * Returns the cursor row on a frame where the selector reports a lock or a move, clearing both
	 * flags so the row is returned once; otherwise returns -1.
	 */
	static int pollChoice()
	{
		byte index = -1;

		CarSelector.update();

		if (CarSelector.locked || CarSelector.moved)
		{
			CarSelector.locked = false;
			CarSelector.moved = false;
			index = CarSelector.cursor;
		}

		return index;
	}

	/**
	 * Scrolling band of 18 px squares that alternate black and dark grey. Both axes shift by
	 * frameCounter % 18, so at frame 20 the grid starts at x -2 and y startY-2.
	 */
	static void drawCheckerboard(Graphics graphics, int startY, int height)
	{
		int startX = -(Main.frameCounter % 18);
		int y = startY - (Main.frameCounter % 18);

		boolean flipFlop = true;

		// The clip trims the partial squares above startY and below startY+height.
		graphics.setClip(0, startY, 128, height);

		while (y < startY + height)
		{
			boolean flipFlop2 = flipFlop;

			for (int i = startX; i < 128; i += 18)
			{
				graphics.setColor(flipFlop2 ? 0 : 0xFF303030);
				graphics.fillRect(i, y, 18, 18);
				flipFlop2 = !flipFlop2;
			}

			y += 18;
			flipFlop = !flipFlop;
		}

		// The border spans x -2 to 130, so only its top and bottom edges show on a 128 px wide
		// band.
		graphics.setClip(0, 0, GameCanvas.GAME_WIDTH, GameCanvas.GAME_HEIGHT);
		graphics.setColor(0xFFA0A0A0);
		graphics.drawRect(-2, startY, 132, height);
	}

	static void drawPanel(Graphics graphics)
	{
		drawCheckerboard(graphics, panelTop, panelHeight);

		graphics.setColor(0xFF606060);
		// Highlight bar under the selected row, one row height per cursor step below panelItemsY.
		graphics.fillRect(0, panelItemsY + (SpriteLoader.lineHeights[1] * CarSelector.cursor), 128, SpriteLoader.lineHeights[1]);

		SpriteLoader.drawText(graphics, panelFont, Main.labels[panelTitle], 64, panelTextY, -1, 5);
		CarSelector.paint(graphics);
	}

	/**
	 * updates this screen
	 */
	public final void update()
	{

		// A state queued by setState only takes effect here, at the start of the next update. That
		// is why callers may set championshipState after setState(10).
		if (state != nextState)
		{
			enterState(nextState);
		}
		// Both flags are set only after paint has drawn a frame during the transition.
		if (transitionActive && repaintNeeded)
		{
			enterState(transitionState);
		}
		switch (state)
		{
			default:
				break;
			case 0:
			case 1:
			case 2:
			{
				CarSelector.update();

				if (CarSelector.moved)
				{
					CarSelector.moved = false;

					// Horizontal value changes matter only on the options screen.
					if (state != 2)
						break;
					if (CarSelector.cursor == 1)
					{
						GameCanvas.soundEnabled = !GameCanvas.soundEnabled;

						if (GameCanvas.soundEnabled)
						{
							GameCanvas.playSound(8, 50);
						}
						else
						{
							GameCanvas.stopSound();
						}
					}
					else if (CarSelector.cursor == 2)
					{
						// Without vibration support the row is pinned to value 2, the unsupported
						// entry.
						if (!GameCanvas.vibrateSupported)
						{
							CarSelector.setValue(2, 2);
						}
						else
						{
							GameCanvas.vibrateOn = !GameCanvas.vibrateOn;
							// Keeps the vibrate value at 0 or 1 after the toggle.
							CarSelector.choices[CarSelector.cursor] %= 2;
							GameCanvas.vibrate();
						}
					}
				}
				else if (CarSelector.locked)
				{
					DataInputStream dataInputStream;

					switch (state)
					{
						case 0:
						{
							switch (CarSelector.cursor)
							{
								// Rows 0 to 2 start a championship in a different mode; the mode
								// is read only when state 10 is entered on the next update.
								case 0:
									lastChoice = CarSelector.cursor;
									selectedChoice = CarSelector.cursor;
									GameCanvas.playSound(0, 1);
									setState(10);
									championshipState = 5;
									return;

								case 1:

									lastChoice = CarSelector.cursor;
									selectedChoice = CarSelector.cursor;
									GameCanvas.playSound(0, 1);
									setState(10);
									championshipState = 1;
									return;

								case 2:
									lastChoice = CarSelector.cursor;
									selectedChoice = CarSelector.cursor;
									GameCanvas.playSound(0, 1);
									setState(10);
									championshipState = 3;
									return;

								case 3:
									GameCanvas.playSound(0, 1);
									lastChoice = CarSelector.cursor;
									setState(2);
									return;

								case 4:
									GameCanvas.playSound(0, 1);
									lastChoice = CarSelector.cursor;
									setState(8);
									return;

								case 5:
									GameCanvas.playSound(0, 1);
									lastChoice = CarSelector.cursor;
									setState(7);
									return;

								case 6:
									GameCanvas.playSound(0, 1);
									lastChoice = CarSelector.cursor;
									setState(6);
									return;

								default:
									return;
							}
						}
						case 1:
						{
							switch (CarSelector.cursor)
							{
								default:
									break;
								case 0:
								case 1:
								case 2:
								case 3:
								case 4:
								{
									try
									{
										language = CarSelector.cursor;

										/*
										 * Load the strings: read the offset and the end offset of the chosen language's block
										 */
										dataInputStream = new DataInputStream(Main.instance.getClass().getResourceAsStream(Main.languageFiles[0]));

										/* skip over the header and offsets */
										dataInputStream.skip(1 + (CarSelector.cursor * 4));

										// The header is one byte and then a 32-bit big-endian
										// start offset per language. Reading two of them gives
										// this language's start and the next one's, so cursor 2
										// skips 9 bytes and reads bytes 9 to 16.
										int offset = (((char) dataInputStream.read()) << 24);
										offset += (((char) dataInputStream.read()) << 16);
										offset += (((char) dataInputStream.read()) << 8);
										offset += (((char) dataInputStream.read()));

										int offset2 = (((char) dataInputStream.read()) << 24);

										offset2 += (((char) dataInputStream.read()) << 16);
										offset2 += (((char) dataInputStream.read()) << 8);

										offset2 += (((char) dataInputStream.read()));

										dataInputStream.close();

										// The byte count is the gap between the two offsets.
										Main.labels = Main.loadStringsBBuffer(Main.languageFiles[0], 173, offset, offset2 - offset);

									}
									catch (IOException e)
									{

									}

									// Label 99 is replaced with "v" and the MIDlet-Version
									// attribute, even when loading failed and the old labels
									// remain.
									version = Main.instance.getAppProperty("MIDlet-Version");
									Main.labels[99] = "v" + version;

									// On the first run the sound prompt follows the language pick;
									// later picks go back to options.
									if (introDone)
									{
										GameCanvas.playSound(0, 1);
										setState(2);
										break;
									}

									setState(9);
									introDone = true;
									break;
								}
							}
							break;
						}
						case 2:
						{
							// Remembered before the row switch so options reopens on this row.
							savedChoice = CarSelector.cursor;

							switch (CarSelector.cursor)
							{
								default:
									return;
								case 0: // startItem = saved choice
									savedChoice = CarSelector.cursor;
									GameCanvas.playSound(0, 1);
									setState(1);
									return;
								case 3: // back
									GameCanvas.playSound(0, 1);
									setState(0);
									return;
							}
						}
					}

					// Only the language branch gets here; the main menu and options branches
					// return first.
					CarSelector.locked = false;
					break;
				}

				break;
			}
			// exit
			case 5:
			{
				Main.finished = true;
				break;
			}
			case 6:
			{
				final int choice;

				// pollChoice gives -1 on frames without a pick, which leaves the panel open.
				if ((choice = pollChoice()) == 0)
				{
					GameCanvas.playSound(0, 1);
					setState(0);
				}
				else if (choice == 1)
				{
					setState(5);
				}

				break;
			}
			case 9:
			{
				CarSelector.update();

				if (CarSelector.locked)
				{
					// Row 0 turns sound on and starts the title music, row 1 turns it off; both
					// then go to the main menu.
					switch (CarSelector.cursor)
					{
						default:
							return;
						case 0:
							GameCanvas.soundEnabled = true;
							GameCanvas.playSound(8, 50);
							break;
						case 1:
							GameCanvas.soundEnabled = false;
							break;
					}

					setState(0);
					return;
				}

				break;
			}
		}
	}

	/**
	 * Animated backdrop: a full-screen image under four diagonal strips of tiles. Each strip's
	 * frame period matches its tile cycle, 120 = 6 × 20 and 125 = 5 × 25, so the loops wrap
	 * without a jump.
	 */
	private static void drawBackdrop()
	{

		SpriteLoader.drawSprite(32, 0, 0, 0, 0);

		int tmpY;
		int tmp;

		scrollX = Main.frameCounter % 120;
		int startX = -(scrollX % 20);
		int startY = 70 + scrollX % 20;

		tmp = scrollX / 20;

		while (startY + 20 > 0)
		{
			SpriteLoader.drawSprite(110 + tmp, startX, startY, 0, 0);
			// Each step up and to the right shows the next of six tile images, 110 to 115.
			tmp = (tmp + 1) % 6;
			startY -= 20;
			startX += 20;
		}

		scrollY = Main.frameCounter % 125;

		int x = 128 + (37 - (scrollY % 25));
		int y = 80 - (37 - scrollY % 25);
		tmp = scrollY / 25;

		while (y < 165)
		{
			SpriteLoader.drawSprite(126 + tmp, x, y, 0, 0);
			// Going down and to the left, the tile index steps back by one modulo 5 over images
			// 126 to 130.
			tmp = (tmp + 4) % 5;

			y += 25;
			x -= 25;
		}

		// The 37 px strips move 3 px per frame, one phase for both strips.
		tmpY = (Main.frameCounter * 3) % 37;
		x = -tmpY;
		y = 35 + tmpY;

		while (y + 37 > 0)
		{
			SpriteLoader.drawSprite(144, x, y, 0, 0);
			y -= 37;
			x += 37;
		}

		x = 128 + (37 - tmpY);
		y = 105 - (37 - tmpY);

		while (y < 177)
		{
			SpriteLoader.drawSprite(144, x, y, 0, 0);
			y += 37;
			x -= 37;
		}
	}

	/**
	 * A sprite id of 0 leaves that side without a soft key.
	 */
	static void drawSoftkeys(int a_left, int a_right)
	{
		if (a_left != 0)
		{
			SpriteLoader.drawSprite(a_left, 1, 138, 0, 0);
		}

		if (a_right != 0)
		{
			SpriteLoader.drawSprite(a_right, 127, 138, 0, 0);
		}
	}

	/**
	 * Draws a 70 × 9 px box holding a fill of bars px made of 2 px cells in a checker pattern.
	 */
	static void drawProgressBar(Graphics a_g)
	{
		// progressMax must be nonzero. With the 100 set in show(), a progressValue of 50 gives a 35
		// px fill.
		int bars = 70 * SpriteLoader.progressValue / SpriteLoader.progressMax;

		a_g.setColor(0);
		a_g.fillRect(29, 126, 70, 9);

		a_g.setClip(29, 126, 70, 9);
		a_g.setColor(-1);

		// Five rows of 2 px cells are laid from the fill edge leftward; cells past x 29 fall
		// outside the clip.
		for (int i = 0; i < 5; i++)
		{
			for (int j = 0; j < (bars / 2 + 1); j++)
			{
				if (((i + j) & 1) == 0)
				{
					a_g.fillRect(29 + bars - (j + 1) * 2, 127 + i * 2, 2, 2);
				}
			}
		}

		a_g.setClip(0, 0, GameCanvas.GAME_WIDTH, GameCanvas.GAME_HEIGHT);
		a_g.setColor(-1);
		a_g.drawRect(29, 126, 70, 9);
	}

	/**
	 * draws this screen
	 */
	public final void paint(Graphics graphics)
	{
		if (transitionActive)
		{
			wasActive = true;
		}
		switch (state)
		{
			case 0:
			case 1:
			case 2:
			case 9:
			{
				drawBackdrop();

				if (state != 1)
				{
					SpriteLoader.drawText(graphics, 0, Main.labels[titleIndices[state]], 4, 15, -1, 8);

				}

				CarSelector.paint(graphics);

				// The two side sprites shift 0 to 2 px, changing every two frames.
				SpriteLoader.drawSprite(142, 50 - (Main.frameCounter / 2 % 3), 80, 0, 0);
				SpriteLoader.drawSprite(143, 96 + (Main.frameCounter / 2 % 3), 80, 0, 0);

				// The main menu, the sound prompt and the first language pick get only the left
				// soft key, as they have no back action.
				if (!(state != 0 && state != 9 && (state != 1 || introDone)))
				{
					if (!transitionActive)
						drawSoftkeys(177, 0);
				}
				else if (!transitionActive)
				{
					drawSoftkeys(177, 178);
				}

				break;
			}
			case 4:
			{
				drawProgressBar(graphics);
				break;
			}
			case 6:
			{

				drawBackdrop();

				drawPanel(graphics);

				if (!transitionActive)
					drawSoftkeys(177, 178);

				break;
			}
			case 7:
			{

				drawBackdrop();

				SpriteLoader.drawText(graphics, 0, Main.labels[titleIndices[state]], 4, 15, -1, 8);

				final int page = pageItems[pageIndex].length;
				int y = 15 + (125 - (8 * page)) / 2;

				for (int i = 0; i < page; i++)
				{
					SpriteLoader.drawText(graphics, 1, Main.labels[97 + (pageItems[pageIndex])[i]], 64, y + (i * 8), -1, 5 | (pageStyles[pageIndex][i] << 8));
				}

				if (!transitionActive)
					drawSoftkeys(233, 178);
				break;
			}
			case 8:
			{
				drawBackdrop();

				SpriteLoader.drawText(graphics, 0, Main.labels[titleIndices[state]], 4, 15, -1, 8);
				SpriteLoader.drawWrapped(graphics, helpPages[helpPage], helpStyles[helpPage], 7, 29, 114, 1, -1, 8, 4);

				if (!transitionActive)
					drawSoftkeys(233, 178);

				break;
			}
		}

		// Sets repaintNeeded so update can finish the transition.
		if (wasActive)
			repaintNeeded = true;

	}

	/**
	 * Maps an action code from 0 to 5 to key or soft key input. A true result clears all keys, so
	 * later checks in the same handleInput see no input.
	 */
	static boolean checkAction(int action)
	{
		boolean result = false;

		switch (action)
		{
			case 0:
				result = GameCanvas.isActionHeld(1, true);
				break;
			case 1:
				result = (GameCanvas.isKeyHeld(56, true) || GameCanvas.isActionHeld(6, true));
				break;
			case 2:
				result = (GameCanvas.isKeyHeld(52, true) || GameCanvas.isActionHeld(2, true));
				break;
			case 3:
				result = (GameCanvas.isKeyHeld(54, true) || GameCanvas.isActionHeld(5, true));
				break;
			case 4:
				result = GameCanvas.takeSoftKey(0) || GameCanvas.isActionHeld(8, true) || GameCanvas.isKeyHeld(53, true);
				break;
			case 5:
				result = GameCanvas.takeSoftKey(1);
				break;
		}

		if (result)
			GameCanvas.resetKeys();

		return result;

	}

	/**
	 * listen for key events from the user here
	 */
	public final void handleInput()
	{
		switch (state)
		{
			case 1:
			{
				// Back from language select works only after the first run; before that a language
				// must be picked.
				if (checkAction(5) && introDone)
				{
					GameCanvas.playSound(7, 1);
					setState(2);
					break;
				}

				break;
			}
			case 2:
			{
				if (checkAction(5))
				{
					GameCanvas.playSound(7, 1);
					setState(0);
					break;
				}

				break;
			}
			case 6:
			{
				if (checkAction(5))
				{
					GameCanvas.playSound(7, 1);
					setState(0);
					break;
				}

				break;
			}
			case 7:
			{
				if (checkAction(5))
				{
					GameCanvas.playSound(7, 1);
					setState(0);
					break;
				}

				if (checkAction(4))
				{
					// pageItems has four pages, so confirming on the fourth returns to the main
					// menu, with no sound.
					if ((pageIndex + 1) == pageItems.length)
					{
						setState(0);
						break;
					}

					pageIndex++;
					break;
				}

				if (!cheatDone)
				{
					// A call where the expected action is not reported resets progress to zero; a
					// matching action advances it one step.
					cheatProgress = (checkAction(0) && cheatCycle[cheatProgress] == 0) ||
							(checkAction(1) && cheatCycle[cheatProgress] == 1) ||
							(checkAction(2) && cheatCycle[cheatProgress] == 2) ||
							(checkAction(3) && cheatCycle[cheatProgress] == 3) ?
							cheatProgress + 1 : 0;

					// After all 12 steps every round is unlocked, and the sequence is not tracked
					// again.
					if (cheatProgress == cheatCycle.length)
					{
						/*
						 * Whole sequence entered: unlock all rounds
						 */
						ChampionshipScreen.unlockedTracks = 6;
						cheatDone = true;
						break;
					}

					break;
				}

				break;
			}
			case 8:
			{
				if (checkAction(5))
				{
					setState(0);
					GameCanvas.playSound(7, 1);
					break;
				}

				if (checkAction(4))
				{
					// Advancing past the last help page returns to the main menu.
					if ((helpPage + 1) == helpPages.length)
					{
						setState(0);
						break;
					}

					helpPage++;
					break;
				}

				break;
			}
		}
	}
}
