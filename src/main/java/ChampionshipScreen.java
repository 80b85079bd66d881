/*
 * Runs the championship, single-race and time-trial menus, the standings and the two championship
 * endings as one state machine. Its data lives in static fields, so points, round, unlocked tracks
 * and times carry over between instances. update enters the state queued by setNextState through
 * changeState, which resets animTimer and prepares that state's data, and then polls the selector
 * or panel that owns input. handleInput turns actions into a queued state or a startTransition
 * call, and paint draws the state and counts animTimer. A transition ends with update entering
 * transitionState after a paint has run with it active; states 100 and 101 push RoadRaceScreen or
 * GameScreen, and show puts the screen in loading state 104 so the first update after it enters
 * the queued start state.
 */
import javax.microedition.lcdui.Graphics;

public final class ChampionshipScreen extends Screen {

    // Current sub-state and the state queued for the next update.
    static int state;
    /**
     * changeState runs only when update finds nextState different from state, so queuing the
     * current state again does nothing, and a queued state takes effect at the start of the next
     * update, before that frame's paint.
     */
    static int nextState;
    // Set while a screen transition is running; the second flag is raised one frame later.
    static boolean transitionSeen;
    /**
     * paint raises transitionSeen when it runs with transitionActive set and sets transitionDrawn
     * at its end in the same call; update waits for transitionDrawn so the screen is painted at
     * least once with the transition running before transitionState is entered.
     */
    static boolean transitionDrawn;
    // Track indices raced in each championship.
    static final int[][] roundTracks = {{0, 1, 2, 4}, {3, 2, 4, 5}, {1, 0, 3, 2, 4, 5}};
    /**
     * Entry 0 is overwritten with 34 plus round on entering state 102 before the array goes to
     * setActiveIds; the other ids match the set loaded in show.
     */
    static short[] endingSpriteIds = {1, 1, 13, 14, 17, 18, 19, 20, 21, 26, 29};
    static String bestTimeText;
    /**
     * Added to half the measured width of the track title to give arrowGap, so a title 40 px wide
     * puts each arrow 25 px from arrowX.
     */
    static int arrowPadding = 5;
    static int arrowRowY = 46;
    /**
     * roundArrowX, roundArrowY and roundArrowGap replace the arrow position when the cursor moves
     * to the round counter, that is when dialogChoice becomes 1.
     */
    static int roundArrowX = 107;
    static int roundArrowY = 62;
    static int roundArrowGap = 5;
    /**
     * 0 while the title slides in and advanced to 1 by paint once it stops; handleInput advances 1
     * to 2 and 2 to 3 or leaves the screen.
     */
    static int endingPhase;
    /**
     * Start offset of the two sliding lines in state 103, set when that state is entered.
     */
    static int slideDistance;
    static final short[][] trialMenuItems = {{53}, {54}};
    static final short[][] championshipMenuItems = {{64}, {65}};
    static final short[][] newChampionshipItems = {{64}};
    static int arrowX;
    static int arrowY;
    static int arrowGap;
    static boolean showArrows;
    // Label indices of the title bar text for each state.
    static final int[][] barTexts = {{18, 19}, {20, 21}, {22, 23}, {55, 56}, {60, 61}, {62, 63}, {66, 67}, {68, 69}, {22, 23}};
    static final String[] driverNames = {"M. Stern", "S. Othman", "C. Alessio", "R. Garcia", "K. Ayaka", "J. Button"};
    /**
     * driverOrder, carFrames and gridSlots are indexed by competitor 0 to 5 and each holds a
     * permutation of 0 to 5 after a full shuffle; the standings treat competitor 5 as the player.
     */
    static int[] driverOrder = new int[6];
    static int[] carFrames = new int[6];
    static int[] gridSlots = new int[6];
    /**
     * Track indices below this count can be raced; in state 1 the index equal to it can be browsed
     * but shows the lock sprite and will not start, and state 0 locks championship cards from
     * unlockedTracks / 2 + 1 upward.
     */
    static int unlockedTracks;
    /**
     * Set on entering state 102 to the larger of unlockedTracks and (round + 1) * 2; newlyUnlocked
     * is its difference from unlockedTracks.
     */
    static int unlockTarget;
    static int newlyUnlocked;
    static int selectedTrack;
    /**
     * Copied from trackConditions for the selected track just before a race transition starts.
     */
    static int raceCondition;
    static int round;
    static int matchSlot;
    static boolean championshipInProgress;
    /**
     * Set when the standings are opened from menu state 5 just to view them, so leaving state 7
     * neither advances matchSlot nor saves progress.
     */
    static boolean standingsOnly;
    /**
     * Cleared on entering state 5; when set, leaving from the confirm panel in state 8 stops the
     * playing sound before the menu sound.
     */
    static boolean musicSwitched;
    static String matchLabel;
    static int[] trackConditions = new int[6];
    /**
     * Which field the arrows point at in states 1 and 2: 0 for the track title, 1 for the round
     * counter.
     */
    static int dialogChoice;
    static int[] placements = new int[6];
    static int[] standingsOrder = new int[6];
    static int[] placementPoints = new int[6];
    /**
     * Championship points per competitor; cleared when state 0 starts a new championship and read
     * by the standings sort in state 7.
     */
    static int[] score = new int[6];
    static final int[] rankPoints = {8, 6, 4, 2, 1, 0};
    /**
     * Reset by every changeState and increased once per paint, so the reveal animations count
     * frames since the state began.
     */
    static int animTimer;
    /**
     * Frame counter for the ending phases; increased each paint in state 102 and reset only by
     * handleInput when a phase advances.
     */
    static int endingTimer;
    static final String emptyTime = "0'00\"0";
    /**
     * Shared six-character buffer filled by formatTime; each result is copied into a new String
     * before the buffer is reused.
     */
    static char[] timeChars;
    /**
     * Indexed [track][row] for six tracks and the five rows shown in state 4; 599999 means the
     * slot is empty and shows emptyTime.
     */
    static int[][] bestLapTimes;
    static String[] lapTimeTexts;
    /**
     * True when state 4 is reached from the trial menu to browse records, which lets left and
     * right change track and makes the title blink. When false, entering state 4 saves progress
     * first and the row at cursorRow blinks instead.
     */
    static boolean viewingRecords;
    static int cursorRow;
    /**
     * Best race time per track, shown as bestTimeText in trial mode (selectedChoice 2); 599999
     * means none is stored.
     */
    static int[] bestRaceTimes;
    /**
     * Items for the confirm panel that state 8 opens through GameScreen.showPanel.
     */
    static final short[][] confirmItems;

    static {
        timeChars = new char[6];
        bestLapTimes = new int[6][5];
        lapTimeTexts = new String[5];
        bestRaceTimes = new int[6];
        // 599999 marks a slot without a recorded time
        for (int track = 0; track < 6; track++) {
            bestRaceTimes[track] = 599999;
            for (int lap = 0; lap < 5; lap++) {
                bestLapTimes[track][lap] = 599999;
            }
        }
        confirmItems = new short[][]{{40}, {39}};
    }

    /**
     * Only resets the transition flags and queues the start state, with -1 mapping to state 0;
     * show sets the current state to 104, so the queued state is entered by the first update after
     * show. unlockTarget starts equal to unlockedTracks so no track counts as newly unlocked.
     */
    public ChampionshipScreen(int startState) {
        transitionDrawn = false;
        transitionSeen = false;
        transitionActive = false;
        setNextState(startState == -1 ? 0 : startState);
        unlockTarget = unlockedTracks;
    }

    private static void setNextState(int newState) {
        nextState = newState;
    }

    /**
     * Enters a state and prepares its data; every entry resets animTimer so the state's reveal
     * animations start over, and states 100 and 101 leave this screen by pushing a new one.
     */
    private static void changeState(int newState) {
        state = newState;
        animTimer = 0;
        switch (newState) {
        // Starts a fresh championship at the chosen round: clears all points, rewinds matchSlot to
        // the first race and, since matchSlot is now 0, reshuffles drivers, cars and grid
        // completely.
        case 0:
            championshipInProgress = false;
            for (int i = 0; i < 6; i++) {
                score[i] = 0;
            }
            round = 0;
            matchSlot = 0;
            shuffleOpponents();
            return;
        case 1:
            // Track selection for single races and time trial starts at track 0 with the arrows
            // around its title.
            selectedTrack = 0;
            arrowX = 64;
            arrowY = arrowRowY;
            showArrows = true;
            dialogChoice = 0;
            // arrowGap is half the title's measured width plus arrowPadding, so the arrows sit
            // just outside the text.
            arrowGap = SpriteLoader.measureText(0, Main.labels[30 + selectedTrack], 0) / 2 + arrowPadding;
            shuffleOpponents();
            if (GameScreen.selectedChoice == 2) {
                String timeText;
                if (bestRaceTimes[selectedTrack] == 599999) {
                    timeText = emptyTime;
                } else {
                    RoadRaceScreen.formatTime(bestRaceTimes[selectedTrack], timeChars);
                    timeText = new String(timeChars);
                }
                bestTimeText = timeText;
            }
            RoadRaceScreen.trackIndex = selectedTrack;
            // Loading the track and laying out its points fills RoadRaceScreen.screenPoints, which
            // paint uses for the outline; the same three calls follow every change of
            // selectedTrack.
            RoadRaceScreen.loadTrack(selectedTrack);
            RoadRaceScreen.layoutTrackPoints(29, 83);
            return;
        case 2:
            // In a championship after the first race this only reshuffles the front of the grid;
            // track and matchLabel come from roundTracks, e.g. round 0 at matchSlot 1 gives track
            // 1 and "2/4".
            shuffleOpponents();
            showArrows = false;
            selectedTrack = roundTracks[round][matchSlot];
            matchLabel = (matchSlot + 1) + "/" + roundTracks[round].length;
            RoadRaceScreen.trackIndex = selectedTrack;
            RoadRaceScreen.loadTrack(selectedTrack);
            RoadRaceScreen.layoutTrackPoints(29, 83);
            dialogChoice = 0;
            return;
        case 3:
            // The trial menu items go to CarSelector, whose cursor and locked flag update reads.
            CarSelector.setupSingle(trialMenuItems, 64, 74, 18, 0, 9, 0, 0, 1, -1);
            return;
        case 4:
            // When records are not being browsed, progress is saved on entry; then all five stored
            // times of the selected track are formatted.
            if (!viewingRecords) {
                Main.saveProgress();
            }
            arrowX = 64;
            arrowY = arrowRowY;
            arrowGap = SpriteLoader.measureText(0, Main.labels[30 + selectedTrack], 0) / 2 + arrowPadding;
            for (int lap = 0; lap < 5; lap++) {
                if (bestLapTimes[selectedTrack][lap] == 599999) {
                    lapTimeTexts[lap] = emptyTime;
                } else {
                    RoadRaceScreen.formatTime(bestLapTimes[selectedTrack][lap], timeChars);
                    lapTimeTexts[lap] = new String(timeChars);
                }
            }
            break;
        case 5:
            // Reloads saved progress before building the menu; the item list depends on
            // championshipInProgress, two entries while one is running and one otherwise.
            Main.loadProgress();
            musicSwitched = false;
            if (GameScreen.cheatDone) {
                unlockedTracks = 6;
            }
            CarSelector.setupSingle(championshipInProgress ? championshipMenuItems : newChampionshipItems, 64, 74, 18, 0, 9, 0, 0, 1, -1);
            return;
        case 6:
            return;
        case 7: {
            // Sort the drivers by points, highest first
            int[] points = new int[6];
            // Copies the points so the sort can reorder them without touching score, while
            // standingsOrder starts as competitor indices 0 to 5.
            for (int i = 0; i < 6; i++) {
                points[i] = score[i];
                standingsOrder[i] = i;
            }
            // Bubble sort that carries standingsOrder along: each pass walks j from 4 down to i
            // and moves the larger value toward the front, so after pass i slot i holds the
            // highest remaining points. Because the test is <=, equal points are swapped too.
            // Example: points {2, 8, 0, 0, 0, 0} end as {8, 2, 0, 0, 0, 0} with standingsOrder
            // starting 1, 0.
            for (int i = 0; i < 5; i++) {
                for (int j = 4; j >= i; j--) {
                    if (points[j] <= points[j + 1]) {
                        int swapPoints = points[j];
                        points[j] = points[j + 1];
                        points[j + 1] = swapPoints;
                        int swapOrder = standingsOrder[j];
                        standingsOrder[j] = standingsOrder[j + 1];
                        standingsOrder[j + 1] = swapOrder;
                    }
                }
            }
            break;
        }
        case 8:
            // Opens the confirm panel whose choice update polls each frame.
            GameScreen.showPanel(95, 0, confirmItems, 70);
            return;
        case 100:
            viewingRecords = false;
            Main.pushScreen(new RoadRaceScreen());
            return;
        case 101:
            Main.pushScreen(new GameScreen());
            return;
        case 102:
            endingPhase = 0;
            endingTimer = 0;
            // Example: finishing round 1 with 2 tracks unlocked gives unlockTarget 4 and
            // newlyUnlocked 2; round 2 with 6 unlocked gives 6 and 0, so phase 1 leaves directly.
            unlockTarget = Math.max(unlockedTracks, (round + 1) * 2);
            newlyUnlocked = unlockTarget - unlockedTracks;
            endingSpriteIds[0] = (short) (34 + round);
            // Reloads the sprite set with the round's ending sprite in slot 0 and drops the rest,
            // then clears old particles so the particle list starts empty.
            SpriteLoader.setActiveIds(endingSpriteIds);
            SpriteLoader.setPaletteData(20, new byte[]{-1, 4});
            SpriteLoader.setPaletteData(1, new byte[]{6, 8});
            SpriteLoader.setPaletteData(13, new byte[]{5, 7});
            SpriteLoader.releaseUnused();
            RoadRaceScreen.clearParticles();
            GameCanvas.playSound(5, 1);
            return;
        case 103:
            // slideDistance is half the wider of the two labels plus 64; widths 80 and 60 give
            // 104, so the lines start 104 px from centre, move 3 px a frame and meet it at
            // animTimer 35.
            slideDistance = Math.max(SpriteLoader.measureText(0, Main.labels[89], -1), SpriteLoader.measureText(0, Main.labels[90], -1)) / 2 + 64;
            GameCanvas.playSound(6, 1);
            return;
        default:
            break;
        }
    }

    /**
     * Enters loading state 104 with the progress bar on while the menu sprites load and palettes
     * are set, then rolls a condition from 0 to 2 for each of the six tracks.
     */
    public final void show() {
        transitionDrawn = false;
        transitionSeen = false;
        transitionActive = false;
        SpriteLoader.progressMax = 100;
        SpriteLoader.progressValue = 0;
        SpriteLoader.repaintEnabled = true;
        state = 104;
        SpriteLoader.setActiveIds(new short[]{1, 13, 14, 17, 18, 19, 20, 21, 26, 29});
        SpriteLoader.setPaletteData(20, new byte[]{-1, 4});
        SpriteLoader.setPaletteData(1, new byte[]{6, 8});
        SpriteLoader.setPaletteData(13, new byte[]{5, 7});
        SpriteLoader.setPaletteData(26, new byte[]{-1, 0, 1, 2, 3, 9});
        SpriteLoader.releaseUnused();
        for (int i = 0; i < 6; i++) {
            trackConditions[i] = Math.abs(GameCanvas.random.nextInt()) % 3;
        }
        SpriteLoader.repaintEnabled = false;
        // state stays 104 (the loading bar) until the next update enters the queued start state,
        // 0 included.
    }

    /**
     * Competitor setup for a race: only in a championship (selectedChoice 0) after its first race
     * are drivers and cars kept; otherwise everything is drawn again.
     */
    private static void shuffleOpponents() {
        if (GameScreen.selectedChoice == 0 && matchSlot != 0) {
            // Keep the field, only swap around the first three grid slots
            int[] slotOwner = new int[3];
            // Inverts gridSlots for the front three slots over competitors 0 to 4, so slotOwner[s]
            // is the competitor starting in slot s.
            for (int i = 0; i < 5; i++) {
                if (gridSlots[i] < 3) {
                    slotOwner[gridSlots[i]] = i;
                }
            }
            for (int i = 0; i < 3; i++) {
                // Each of the neighbour pairs (0,1), (1,2) and (2,0) is swapped with even odds,
                // and the owners are then written back so those competitors trade starting slots.
                if (Math.abs(GameCanvas.random.nextInt()) % 1000 < 500) {
                    int swap = slotOwner[i];
                    slotOwner[i] = slotOwner[(i + 1) % 3];
                    slotOwner[(i + 1) % 3] = swap;
                }
            }
            for (int i = 0; i < 3; i++) {
                gridSlots[slotOwner[i]] = i;
            }
        } else {
            int[] drivers = new int[6];
            int[] cars = new int[6];
            int[] slots = new int[6];
            for (int i = 0; i < 6; i++) {
                drivers[i] = i;
                cars[i] = i;
                slots[i] = i;
            }
            // Draws without replacement from three pools of 0 to 5: a pick index comes from the
            // random modulus, that value is taken and the pool shifts left over it, so
            // driverOrder, carFrames and gridSlots each end as a permutation. At i 5 a single
            // value is left and index 0 takes it.
            for (int i = 0; i < 6; i++) {
                int driverPick = i == 5 ? 0 : Math.abs(GameCanvas.random.nextInt() % (6 - i - 1));
                int carPick = i == 5 ? 0 : Math.abs(GameCanvas.random.nextInt() % (6 - i - 1));
                int slotPick = i == 5 ? 0 : Math.abs(GameCanvas.random.nextInt() % (6 - i - 1));
                driverOrder[i] = drivers[driverPick];
                carFrames[i] = cars[carPick];
                gridSlots[i] = slots[slotPick];
                for (int j = driverPick; j < 5; j++) {
                    drivers[j] = drivers[j + 1];
                }
                for (int j = carPick; j < 5; j++) {
                    cars[j] = cars[j + 1];
                }
                for (int j = slotPick; j < 5; j++) {
                    slots[j] = slots[j + 1];
                }
            }
        }
    }

    /**
     * Per frame: enter a queued state, finish a transition whose frame has been painted, then poll
     * the selector or panel that owns input in states 3, 5, 6 and 8.
     */
    public final void update() {
        if (state != nextState) {
            changeState(nextState);
        }

        if (transitionActive && transitionDrawn) {
            changeState(transitionState);
        }

        switch (state) {
        case 3:
            CarSelector.update();
            // CarSelector.locked marks a confirmed choice; cursor 0 opens track selection and any
            // other row opens the records of track 0 for browsing.
            if (CarSelector.locked) {
                if (CarSelector.cursor == 0) {
                    GameCanvas.playSound(0, 1);
                    setNextState(1);
                } else {
                    GameCanvas.playSound(0, 1);
                    setNextState(4);
                    selectedTrack = 0;
                    viewingRecords = true;
                }
            }
            break;
        case 5:
            CarSelector.update();
            if (CarSelector.locked) {
                if (CarSelector.cursor == 0) {
                    // With a championship running, the first item asks for confirmation in state 6
                    // and unlocks the selector again; without one it starts a new championship
                    // directly. The other item shows the standings for viewing only.
                    if (championshipInProgress) {
                        GameCanvas.playSound(0, 1);
                        setNextState(6);
                        CarSelector.locked = false;
                    } else {
                        GameCanvas.playSound(0, 1);
                        setNextState(0);
                    }
                } else {
                    GameCanvas.playSound(0, 1);
                    setNextState(7);
                    standingsOnly = true;
                }
            }
            break;
        case 6:
            CarSelector.update();
            if (CarSelector.locked) {
                GameCanvas.playSound(0, 1);
                setNextState(0);
            }
            break;
        case 8: {
            // Choice 0 returns to the race preview; choice 1 leaves for GameScreen, stopping the
            // sound first when musicSwitched is set.
            int choice = GameScreen.pollChoice();
            if (choice == 0) {
                GameCanvas.playSound(0, 1);
                setNextState(2);
            } else if (choice == 1) {
                if (musicSwitched) {
                    GameCanvas.stopSound();
                    GameCanvas.playSound(0, 1);
                }
                startTransition(101);
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Draws the shared menu backdrop and the current state's two-line title bar.
     */
    private static void drawFrame(Graphics graphics) {
        SpriteLoader.drawSprite(32, 0, 0, 0, 0);
        SpriteLoader.drawSprite(145, 0, 0, 0, 0);
        int rowY = 31;
        // Scrolling background strips, alternating direction
        for (int row = 0; row < 4; row++) {
            // Even rows start at -(frameCounter % 128) and move left, odd rows start at
            // frameCounter % 128 - 256 and move right, with 128-wide tiles repeated to the right
            // edge; at frame 10 an even row draws at -10 and 118, an odd row at -246, -118 and 10.
            // Rows sit at y 31, 63, 87 and 119.
            int x = (row & 1) == 0 ? -(Main.frameCounter % 128) : Main.frameCounter % 128 - 256;
            while (x < 128) {
                SpriteLoader.drawSprite(146 + (row & 1), x, rowY, 0, 0);
                x += 128;
            }
            rowY += (row & 1) == 0 ? 32 : 24;
        }
        if (state < barTexts.length) {
            SpriteLoader.drawText(graphics, 0, Main.labels[barTexts[state][0]], 3, 19, -1, 8);
            // When the first title label is empty, the second is drawn alone at another position.
            if (Main.labels[barTexts[state][0]].length() != 0) {
                SpriteLoader.drawText(graphics, 0, Main.labels[barTexts[state][1]], 19, 33, -1, 8);
            } else {
                SpriteLoader.drawText(graphics, 0, Main.labels[barTexts[state][1]], 7, 26, -1, 8);
            }
        }
    }

    /**
     * Adds two particles per call near the top centre: x is 64 plus or minus up to 63, y is -20
     * plus or minus up to 14, and each colour channel runs 32 to 254, packed as 0xRRGGBB.
     */
    private static void spawnParticles() {
        for (int i = 0; i < 2; i++) {
            RoadRaceScreen.addParticle(64 + GameCanvas.random.nextInt() % 64, -20 + GameCanvas.random.nextInt() % 15,
                    (byte) (GameCanvas.random.nextInt() % 2), (byte) 5, (byte) 0,
                    (byte) 0, (byte) 2, (byte) 2, (byte) 33,
                    (32 + Math.abs(GameCanvas.random.nextInt() % 223) << 16) + (32 + Math.abs(GameCanvas.random.nextInt() % 223) << 8)
                    + (32 + Math.abs(GameCanvas.random.nextInt() % 223)));
        }
    }

    /**
     * Draws the current state; shownRows and shownTimes reveal one more row every three frames,
     * and animTimer advances after drawing.
     */
    public final void paint(Graphics graphics) {
        int shownRows = animTimer / 3;
        int shownTimes = animTimer / 3 + 1;
        if (transitionActive) {
            transitionSeen = true;
        }

        // State 6 draws a plain backdrop itself, and states from 100 up draw their own full
        // screens.
        if (state < 100 && state != 6) {
            drawFrame(graphics);
        }

        switch (state) {
        case 0:
            for (int i = 0; i < 3; i++) {
                // Three championship cards 33 px apart from y 40; the card for round uses sprite
                // frame 0 and a blinking title, and cards from unlockedTracks / 2 + 1 on get the
                // lock sprite, so with 2 tracks unlocked only card 2 is locked.
                SpriteLoader.drawSprite(148 + i, 6, 40 + i * 33, i == round ? 0 : 1, 0);
                if (i >= unlockedTracks / 2 + 1) {
                    SpriteLoader.drawSprite(35, 64, 40 + i * 33 + 11, 0, 0);
                }
                SpriteLoader.drawText(graphics, 0, Main.labels[27 + i], 95, 40 + i * 33 + 4, -1,
                        9 | (i == round && (Main.frameCounter & 3) > 1 ? 1 : 0) << 8);
                SpriteLoader.drawText(graphics, 1, Main.labels[24 + i], 13, 40 + i * 33 + 26, -1, 8);
                if (!transitionActive) {
                    GameScreen.drawSoftkeys(177, 178);
                }
            }
            break;
        case 1:
        case 2: {
            SpriteLoader.drawText(graphics, 0, Main.labels[30 + selectedTrack], 64, 50, -1,
                    9 | (state == 1 && dialogChoice == 0 && (Main.frameCounter & 3) > 1 ? 1 : 0) << 8);
            SpriteLoader.drawSprite(153, 3, 57, 0, 0);
            // A locked track shows the lock only during free selection; championship previews
            // always draw the outline.
            if (state != 2 && selectedTrack >= unlockedTracks) {
                SpriteLoader.drawSprite(35, 29, 83, 0, 0);
            } else {
                // Track outline is drawn two segments per frame until complete
                int outline = RoadRaceScreen.screenPoints.length;
                // Two more outline segments each frame until complete, or all at once during a
                // transition; at animTimer 3 six segments are drawn and segment 5, the newest,
                // uses dark red 0x800000 instead of red 0xFF0000.
                int segments = transitionActive ? outline : Math.min(animTimer * 2, outline);
                for (int i = 0; i < segments; i++) {
                    graphics.setColor(transitionActive || i != animTimer * 2 - 1 ? 16711680 : 8388608);
                    graphics.drawLine(RoadRaceScreen.screenPoints[i][1], RoadRaceScreen.screenPoints[i][2],
                            RoadRaceScreen.screenPoints[(i + 1) % outline][1],
                            RoadRaceScreen.screenPoints[(i + 1) % outline][2]);
                }
                graphics.setColor(-1);
                // A single white pixel on the outline's first point; the last segment wraps back
                // to it through the modulus.
                graphics.fillRect(RoadRaceScreen.screenPoints[0][1], RoadRaceScreen.screenPoints[0][2], 1, 1);
            }

            SpriteLoader.drawSprite(151, 98, 55, 0, 0);
            SpriteLoader.drawText(graphics, 1, Main.labels[36], 59, 66, -1, 8);
            // The round counter shows 3 minus round and blinks while dialogChoice is 1.
            SpriteLoader.drawText(graphics, 1, String.valueOf(3 - round), 107, 66, -1,
                    9 | (dialogChoice == 1 && (Main.frameCounter & 3) > 1 ? 1 : 0) << 8);
            // Championship mode puts the condition box lower to leave room for the race counter;
            // trial mode uses that lower slot for the best time instead.
            if (GameScreen.selectedChoice == 0) {
                SpriteLoader.drawSprite(152, 72, 110, 0, 0);
                SpriteLoader.drawText(graphics, 1, Main.labels[38], 59, 108, -1, 8);
                SpriteLoader.drawText(graphics, 1, Main.labels[70 + trackConditions[selectedTrack]], 99, 121, -1, 9);
            } else {
                SpriteLoader.drawSprite(152, 72, 83, 0, 0);
                SpriteLoader.drawText(graphics, 1, Main.labels[38], 59, 81, -1, 8);
                SpriteLoader.drawText(graphics, 1, Main.labels[70 + trackConditions[selectedTrack]], 99, 94, -1, 9);
            }

            if (GameScreen.selectedChoice == 0) {
                SpriteLoader.drawSprite(155, 88, 76, 0, 0);
                SpriteLoader.drawText(graphics, 1, matchLabel, 107, 87, -1, 9);
                SpriteLoader.drawText(graphics, 1, Main.labels[37], 59, 87, -1, 8);
            }

            if (GameScreen.selectedChoice == 2) {
                SpriteLoader.drawSprite(152, 72, 110, 0, 0);
                SpriteLoader.drawText(graphics, 1, Main.labels[93], 59, 108, -1, 8);
                SpriteLoader.drawText(graphics, 1, bestTimeText, 99, 121, -1, 9);
            }

            if (showArrows) {
                // The arrows bob outward by 0 to 2 px, stepping every two frames.
                SpriteLoader.drawSprite(142, arrowX - arrowGap - Main.frameCounter / 2 % 3, arrowY, 0, 0);
                SpriteLoader.drawSprite(143, arrowX + arrowGap + Main.frameCounter / 2 % 3, arrowY, 0, 0);
            }

            if (!transitionActive) {
                GameScreen.drawSoftkeys(177, 178);
            }
            break;
        }
        case 3:
            // Side caps for each menu row, 18 px apart to match the spacing given to setupSingle.
            for (int i = 0; i < trialMenuItems.length; i++) {
                SpriteLoader.drawSprite(180, 4, 74 + i * 18 - 12, 0, 0);
                SpriteLoader.drawSprite(181, 124, 74 + i * 18 - 12, 0, 0);
            }

            CarSelector.paint(graphics);
            if (!transitionActive) {
                GameScreen.drawSoftkeys(177, 178);
            }
            break;
        case 4:
            // Record rows appear one every three frames, up to all five.
            if (shownTimes >= 5) {
                shownTimes = 5;
            }

            SpriteLoader.drawText(graphics, 0, Main.labels[30 + selectedTrack], 64, 50, -1,
                    9 | (viewingRecords && (Main.frameCounter & 3) > 1 ? 1 : 0) << 8);
            if (viewingRecords && unlockedTracks > 1) {
                SpriteLoader.drawSprite(142, arrowX - arrowGap - Main.frameCounter / 2 % 3, arrowY, 0, 0);
                SpriteLoader.drawSprite(143, arrowX + arrowGap + Main.frameCounter / 2 % 3, arrowY, 0, 0);
            }

            for (int i = 0; i < shownTimes; i++) {
                SpriteLoader.drawSprite(151, 16, 66 + i * 15 - 11, 0, 0);
                SpriteLoader.drawSprite(152, 57, 66 + i * 15 - 11, 0, 0);
                // (frameCounter & 3) >> 1 gives 0, 0, 1, 1, so the highlighted row blinks on two
                // frames of every four.
                SpriteLoader.drawText(graphics, 1, RoadRaceScreen.formatLabels[i], 25, 66 + i * 15, 0,
                        9 | (!viewingRecords && i == cursorRow ? (Main.frameCounter & 3) >> 1 : 0) << 8);
                SpriteLoader.drawText(graphics, 1, lapTimeTexts[i], 84, 66 + i * 15, -1,
                        9 | (!viewingRecords && i == cursorRow ? (Main.frameCounter & 3) >> 1 : 0) << 8);
            }

            if (!transitionActive) {
                GameScreen.drawSoftkeys(0, 178);
            }
            break;
        case 5:
            for (int i = 0; i < (championshipInProgress ? championshipMenuItems : newChampionshipItems).length; i++) {
                SpriteLoader.drawSprite(180, 4, 74 + i * 18 - 12, 0, 0);
                SpriteLoader.drawSprite(181, 124, 74 + i * 18 - 12, 0, 0);
            }

            CarSelector.paint(graphics);
            if (!transitionActive) {
                GameScreen.drawSoftkeys(177, 178);
            }
            break;
        case 6:
            SpriteLoader.drawSprite(32, 0, 0, 0, 0);
            SpriteLoader.drawSprite(145, 0, 0, 0, 0);
            graphics.setColor(0);
            // Prompt text is chosen by GameScreen.language 0 to 4; any other value leaves only the
            // backdrop.
            if (GameScreen.language == 0) {
                graphics.drawString("Are you sure", 64, 55, 17);
                graphics.drawString("you want to start", 64, 70, 17);
                graphics.drawString("new Championship?", 64, 85, 17);
            }
            if (GameScreen.language == 1) {
                graphics.drawString("\u00cates vous s\u00fbr", 64, 55, 17);
                graphics.drawString("vous voulez commencer", 64, 70, 17);
                graphics.drawString("nouveau championnat ?", 64, 85, 17);
            }
            if (GameScreen.language == 2) {
                graphics.drawString("Siete sicuri", 64, 55, 17);
                graphics.drawString("desiderate cominciare", 64, 70, 17);
                graphics.drawString("nuovo campionato?", 64, 85, 17);
            }
            if (GameScreen.language == 3) {
                graphics.drawString("Bist du sicher", 64, 55, 17);
                graphics.drawString("du m\u00f6chtest beginnen", 64, 70, 17);
                graphics.drawString("neue Meisterschaft?", 64, 85, 17);
            }
            if (GameScreen.language == 4) {
                graphics.drawString("Eres seguro", 64, 55, 17);
                graphics.drawString("deseas comenzar", 64, 70, 17);
                graphics.drawString("\u00bfnuevo campeonato?", 64, 85, 17);
            }

            if (!transitionActive) {
                GameScreen.drawSoftkeys(177, 178);
            }
            break;
        case 7:
            if (shownRows >= 6) {
                shownRows = 6;
            }

            // Up to six rows, one per three frames, in standingsOrder; each shows the position,
            // the driver name and car frame assigned to that competitor, and its points.
            for (int i = 0; i < shownRows; i++) {
                SpriteLoader.drawSprite(154, 0, 38 + i * 15, 0, 0);
                SpriteLoader.drawSprite(155, 91, 38 + i * 15, 0, 0);
                SpriteLoader.drawSprite(109, 88, 49 + i * 15 + 0, carFrames[standingsOrder[i]], 0);
                // Index 5 is the player, whose row blinks
                SpriteLoader.drawText(graphics, 1, RoadRaceScreen.formatLabels[i], 7, 49 + i * 15, 0,
                        9 | (standingsOrder[i] == 5 ? (Main.frameCounter & 3) >> 1 : 0) << 8);
                SpriteLoader.drawText(graphics, 1, driverNames[driverOrder[standingsOrder[i]]], 15, 49 + i * 15, -1,
                        8 | (standingsOrder[i] == 5 ? (Main.frameCounter & 3) >> 1 : 0) << 8);
                SpriteLoader.drawText(graphics, 1, String.valueOf(score[standingsOrder[i]]) + " pt", 109,
                        49 + i * 15, -1, 9 | (standingsOrder[i] == 5 ? (Main.frameCounter & 3) >> 1 : 0) << 8);
            }

            if (!transitionActive) {
                GameScreen.drawSoftkeys(177, 0);
            }
            break;
        case 8:
            GameScreen.drawPanel(graphics);
            if (!transitionActive) {
                GameScreen.drawSoftkeys(177, 178);
            }
            break;
        case 102:
            SpriteLoader.drawSprite(32, 0, 0, 0, 0);
            SpriteLoader.drawSprite(182, 0, 22, 0, 0);
            graphics.setColor(0);
            graphics.fillRect(0, 21, 128, 1);
            graphics.fillRect(0, 85, 128, 1);
            graphics.setColor(-1);
            graphics.fillRect(0, 20, 128, 1);
            graphics.fillRect(0, 86, 128, 1);
            SpriteLoader.drawSprite(182 + round, 0, 0, 0, 0);
            spawnParticles();
            // Particles are clipped to y 22 to 84, inside the lines drawn at 20 to 21 and 85 to
            // 86, and the clip then returns to the full game area.
            graphics.setClip(0, 22, 128, 63);
            RoadRaceScreen.updateParticles(graphics);
            graphics.setClip(0, 0, GameCanvas.GAME_WIDTH, GameCanvas.GAME_HEIGHT);
            switch (endingPhase) {
            case 0: {
                // Title slides in from the right
                int titleX = 192 - animTimer * 15;
                // Title x falls 15 px a frame from 192 and stops at 64: it is 72 at animTimer 8
                // and clamps to 64 at 9, after which the phase advances.
                if (titleX < 64) {
                    titleX = 64;
                }
                SpriteLoader.drawText(graphics, 0, Main.labels[73], titleX, 15, 0, 9);
                for (int i = 0; i < 8; i++) {
                    for (int j = 0; j < 2; j++) {
                        // Eight streaks per layer fade from (248, 248, 255) at i 0 to (31, 31,
                        // 255) at i 7; layer 1 moves twice as fast as layer 0.
                        graphics.setColor((8 - i) * 31, (8 - i) * 31, 255);
                        graphics.fillRect(128 - animTimer * (16 << j) + 128 * i / 8, 15 - SpriteLoader.maxHeights[0] - j * 3, 16, 1);
                        graphics.fillRect(animTimer * (16 << j) - 128 * i / 8, 17 + j * 3, 16, 1);
                    }
                }
                if (titleX == 64) {
                    endingPhase++;
                }
                break;
            }
            case 1:
                // From phase 1 on, the title is hidden on one frame in four.
                if ((Main.frameCounter & 3) > 0) {
                    SpriteLoader.drawText(graphics, 0, Main.labels[73], 64, 15, 0, 9);
                }
                for (int i = 0; i < 8; i++) {
                    for (int j = 0; j < 2; j++) {
                        graphics.setColor((8 - i) * 31, (8 - i) * 31, 255);
                        graphics.fillRect(128 - animTimer * (16 << j) + 128 * i / 8, 15 - SpriteLoader.maxHeights[0] - j * 3, 16, 1);
                        graphics.fillRect(animTimer * (16 << j) - 128 * i / 8, 17 + j * 3, 16, 1);
                    }
                }
                SpriteLoader.drawText(graphics, 0, Main.labels[74], 64,
                        15 + (234 - SpriteLoader.lineHeights[0] - 15 - SpriteLoader.maxHeights[0]) / 2, -1, 9);
                SpriteLoader.drawText(graphics, 0, Main.labels[75 + round], 64,
                        15 + SpriteLoader.lineHeights[0] + (199 - SpriteLoader.maxHeights[0]) / 2, -1, 9);
                break;
            case 2:
                if ((Main.frameCounter & 3) > 0) {
                    SpriteLoader.drawText(graphics, 0, Main.labels[73], 64, 15, 0, 9);
                }
                for (int i = 0; i < 4; i++) {
                    // One line appears every three frames of endingTimer; the first line's label
                    // depends on whether exactly two tracks were unlocked.
                    if (i < endingTimer / 3) {
                        SpriteLoader.drawText(graphics, 1, Main.labels[73 + (i == 0 && newlyUnlocked == 2 ? 9 : 5 + i)], 64,
                                95 + i * SpriteLoader.lineHeights[1], -1, 9);
                    }
                }
                if (endingTimer > 12) {
                    // Names of the newly unlocked tracks fade in one after another
                    for (int i = 0; i < newlyUnlocked; i++) {
                        // Track i's name appears after 12 + 8 * i frames, naming tracks from
                        // unlockedTracks on; its fourth drawText argument counts from 7 down to 0
                        // over eight frames, e.g. track 0 uses 7 at endingTimer 13 and 0 from 20
                        // on.
                        if (endingTimer > 12 + i * 8) {
                            SpriteLoader.drawText(graphics, 0, Main.labels[30 + unlockedTracks + i], 64, 126 + 10 * i,
                                    endingTimer > 12 + (i + 1) * 8 ? 0 : 8 - (endingTimer - 12 - i * 8),
                                    9 | ((Main.frameCounter & 3) > 1 ? 0 : 256));
                        }
                    }
                }
                break;
            case 3:
                if ((Main.frameCounter & 3) > 0) {
                    SpriteLoader.drawText(graphics, 0, Main.labels[73], 64, 15, 0, 9);
                }
                for (int i = 0; i < 3; i++) {
                    if (i < endingTimer / 3) {
                        // The first line uses the large font and a blinking label picked by round;
                        // the next two are fixed labels in the small font.
                        int labelOffset = i == 0 ? 11 + round : 13 + i;
                        SpriteLoader.drawText(graphics, i == 0 ? 0 : 1, Main.labels[73 + labelOffset], 64,
                                103 + (i == 0 ? 0 : SpriteLoader.lineHeights[0]) + i * SpriteLoader.lineHeights[1], -1,
                                9 | (i != 0 ? 0 : (Main.frameCounter & 3) > 1 ? 0 : 256));
                    }
                }
                break;
            default:
                break;
            }

            // endingTimer keeps counting from entry to state 102 through phases 0 and 1, since
            // only handleInput resets it.
            endingTimer++;
            if (!transitionActive) {
                GameScreen.drawSoftkeys(177, 0);
            }
            break;
        case 103: {
            SpriteLoader.drawSprite(110, 0, 0, 0, 0);
            GameScreen.drawCheckerboard(graphics, 56 - SpriteLoader.maxHeights[0] - 15, 75);
            // Both lines slide in from opposite sides
            int slide = slideDistance - animTimer * 3;
            if (slide < 0) {
                slide = 0;
            }
            SpriteLoader.drawText(graphics, 0, Main.labels[89], 64 + slide, 56, -1, 265);
            SpriteLoader.drawText(graphics, 0, Main.labels[90], 64 - slide, 56 + SpriteLoader.lineHeights[0], -1, 265);
            // Once the slide is done, the third label is typed out one character per frame; with
            // slideDistance 104 its first character shows at animTimer 35.
            if (animTimer > slideDistance / 3) {
                SpriteLoader.drawText(graphics, 1, Main.labels[91].substring(0, Math.min(Main.labels[91].length(), animTimer - slideDistance / 3)), 64,
                        56 + SpriteLoader.lineHeights[0] + 20, -1, 9);
            }

            if (!transitionActive) {
                GameScreen.drawSoftkeys(177, 0);
            }
            break;
        }
        case 104:
            GameScreen.drawProgressBar(graphics);
            break;
        default:
            break;
        }

        // Counted after drawing, so the first paint of a state sees animTimer 0.
        animTimer++;
        if (transitionSeen) {
            transitionDrawn = true;
        }
    }

    /**
     * Reacts to the current state's actions by queueing a state with setNextState or starting a
     * transition; states 3, 5 and 6 also get their confirmations through update.
     */
    public final void handleInput() {
        switch (state) {
        case 0:
            if (GameScreen.checkAction(5)) {
                GameCanvas.playSound(7, 1);
                setNextState(5);
            } else if (GameScreen.checkAction(4)) {
                GameCanvas.playSound(0, 1);
                setNextState(2);
            } else if (GameScreen.checkAction(0)) {
                // Action 0 steps round back over unlockedTracks / 2 + 1 championships, capped at
                // three; with 4 tracks unlocked the count is 3, so round 0 becomes (0 + 2) % 3 =
                // 2.
                round = Math.min((round + (unlockedTracks / 2 + 1 - 1)) % (unlockedTracks / 2 + 1), 2);
            } else if (GameScreen.checkAction(1)) {
                // Action 1 steps round forward; with 6 tracks unlocked the count is 4, so round 2
                // gives 3 % 4 = 3, and % 3 wraps it to 0.
                round = (round + 1) % (unlockedTracks / 2 + 1) % 3;
            }
            break;
        case 1:
            if (GameScreen.checkAction(5)) {
                GameCanvas.playSound(7, 1);
                // From the track field, action 5 returns to the trial menu in trial mode or leaves
                // for GameScreen; from the round counter it only moves the arrows back to the
                // track title.
                if (dialogChoice == 0) {
                    if (GameScreen.selectedChoice == 2) {
                        setNextState(3);
                    } else {
                        startTransition(101);
                    }
                } else if (dialogChoice == 1) {
                    dialogChoice = 0;
                    arrowX = 64;
                    arrowY = arrowRowY;
                    arrowGap = SpriteLoader.measureText(0, Main.labels[30 + selectedTrack], 0) / 2 + arrowPadding;
                }
            } else if (GameScreen.checkAction(4) && selectedTrack < unlockedTracks) {
                GameCanvas.playSound(0, 1);
                if (dialogChoice == 0 && unlockedTracks > 2) {
                    // Move the arrows to the championship selector
                    arrowX = roundArrowX;
                    arrowY = roundArrowY;
                    arrowGap = roundArrowGap;
                    dialogChoice++;
                } else {
                    raceCondition = trackConditions[selectedTrack];
                    startTransition(100);
                }
            } else if (GameScreen.checkAction(3)) {
                if (dialogChoice == 0) {
                    animTimer = 0;
                    // The next track wraps over unlockedTracks + 1 entries, so one locked track
                    // can be previewed: with 3 unlocked the order is 0, 1, 2, 3, 0, and with 6 the
                    // % 6 turns 6 back into 0. animTimer is reset so the outline redraws.
                    selectedTrack = (selectedTrack + 1) % (unlockedTracks + 1) % 6;
                    arrowGap = SpriteLoader.measureText(0, Main.labels[30 + selectedTrack], 0) / 2 + arrowPadding;
                    RoadRaceScreen.trackIndex = selectedTrack;
                    RoadRaceScreen.loadTrack(selectedTrack);
                    RoadRaceScreen.layoutTrackPoints(29, 83);
                    if (GameScreen.selectedChoice == 2) {
                        if (bestRaceTimes[selectedTrack] == 599999) {
                            bestTimeText = emptyTime;
                        } else {
                            RoadRaceScreen.formatTime(bestRaceTimes[selectedTrack], timeChars);
                            bestTimeText = new String(timeChars);
                        }
                    }
                } else if (dialogChoice == 1) {
                    // The round counter cycles over unlockedTracks / 2, which is at least 1
                    // because this field is reached only with more than two tracks unlocked.
                    round = (round + 1) % (unlockedTracks / 2);
                }
            } else if (GameScreen.checkAction(2)) {
                if (dialogChoice == 0) {
                    animTimer = 0;
                    if (unlockedTracks > 0) {
                        int trackCount = Math.min(6, unlockedTracks + 1);
                        // The previous track wraps over the same min(6, unlockedTracks + 1)
                        // entries; with 3 unlocked, 0 goes to 3, and with none unlocked the
                        // selection stays.
                        selectedTrack = (selectedTrack + (trackCount - 1)) % trackCount;
                    }

                    arrowGap = SpriteLoader.measureText(0, Main.labels[30 + selectedTrack], 0) / 2 + arrowPadding;
                    if (GameScreen.selectedChoice == 2) {
                        String timeText;
                        if (bestRaceTimes[selectedTrack] == 599999) {
                            timeText = emptyTime;
                        } else {
                            RoadRaceScreen.formatTime(bestRaceTimes[selectedTrack], timeChars);
                            timeText = new String(timeChars);
                        }
                        bestTimeText = timeText;
                    }
                    RoadRaceScreen.trackIndex = selectedTrack;
                    RoadRaceScreen.loadTrack(selectedTrack);
                    RoadRaceScreen.layoutTrackPoints(29, 83);
                } else if (dialogChoice == 1) {
                    // Steps round back by adding the count minus one; with 4 tracks unlocked, 0
                    // becomes 1.
                    round = (round + (unlockedTracks / 2 - 1)) % (unlockedTracks / 2);
                }
            }
            break;
        case 2:
            if (GameScreen.checkAction(5)) {
                GameCanvas.playSound(7, 1);
                // Backing out of a preview returns to round selection unless a championship is
                // under way, in which case the confirm panel in state 8 comes first.
                if (!championshipInProgress) {
                    setNextState(0);
                } else {
                    setNextState(8);
                }
            } else if (GameScreen.checkAction(4)) {
                GameCanvas.playSound(0, 1);
                raceCondition = trackConditions[selectedTrack];
                startTransition(100);
            }
            break;
        case 3:
            if (GameScreen.checkAction(5)) {
                GameCanvas.playSound(7, 1);
                startTransition(101);
            }
            break;
        case 4:
            if (GameScreen.checkAction(5)) {
                GameCanvas.playSound(7, 1);
                setNextState(3);
            } else if (GameScreen.checkAction(2) && viewingRecords) {
                // Record browsing wraps over the unlocked tracks only; with 3 unlocked, left from
                // 0 gives 2 and right from 2 gives 0, and the five time texts are rebuilt.
                selectedTrack = (selectedTrack + (unlockedTracks - 1)) % unlockedTracks;
                arrowGap = SpriteLoader.measureText(0, Main.labels[30 + selectedTrack], 0) / 2 + arrowPadding;
                for (int lap = 0; lap < 5; lap++) {
                    if (bestLapTimes[selectedTrack][lap] == 599999) {
                        lapTimeTexts[lap] = emptyTime;
                    } else {
                        RoadRaceScreen.formatTime(bestLapTimes[selectedTrack][lap], timeChars);
                        lapTimeTexts[lap] = new String(timeChars);
                    }
                }
            } else if (GameScreen.checkAction(3) && viewingRecords) {
                selectedTrack = (selectedTrack + 1) % unlockedTracks;
                arrowGap = SpriteLoader.measureText(0, Main.labels[30 + selectedTrack], 0) / 2 + arrowPadding;
                for (int lap = 0; lap < 5; lap++) {
                    if (bestLapTimes[selectedTrack][lap] == 599999) {
                        lapTimeTexts[lap] = emptyTime;
                    } else {
                        RoadRaceScreen.formatTime(bestLapTimes[selectedTrack][lap], timeChars);
                        lapTimeTexts[lap] = new String(timeChars);
                    }
                }
            }
            break;
        case 5:
            if (GameScreen.checkAction(5)) {
                GameCanvas.playSound(7, 1);
                startTransition(101);
            }
            break;
        case 6:
            if (GameScreen.checkAction(5)) {
                GameCanvas.playSound(7, 1);
                setNextState(5);
            }
            break;
        case 7:
            if (GameScreen.checkAction(4)) {
                GameCanvas.playSound(0, 1);
                // After a race matchSlot moves to the next race; viewing the standings from the
                // menu leaves it unchanged.
                if (!standingsOnly) {
                    matchSlot++;
                }

                int target;
                // If races are left in the round, the championship is marked as running and the
                // preview returns, with a save unless only viewing. Otherwise the championship
                // ends and is saved, and the ending is 102 when competitor 5 tops the standings
                // and 103 otherwise.
                if (matchSlot < roundTracks[round].length) {
                    championshipInProgress = true;
                    if (!standingsOnly) {
                        Main.saveProgress();
                    }
                    target = 2;
                } else {
                    championshipInProgress = false;
                    Main.saveProgress();
                    // The player (index 5) won the championship
                    target = standingsOrder[0] == 5 ? 102 : 103;
                }

                setNextState(target);
                standingsOnly = false;
            }
            break;
        case 8:
            if (GameScreen.checkAction(5)) {
                GameCanvas.playSound(7, 1);
                setNextState(2);
            }
            break;
        case 102:
            if (GameScreen.checkAction(4)) {
                // Input in phase 0 is ignored; phase 1 waits past 12 frames, then leaves if
                // nothing was unlocked or shows the unlock list.
                switch (endingPhase) {
                case 1:
                    if (endingTimer > 12) {
                        if (newlyUnlocked <= 0) {
                            startTransition(101);
                        } else {
                            endingTimer = 0;
                            endingPhase++;
                        }
                    }
                    break;
                case 2:
                    // Phase 2 waits until every name has appeared, past 12 + 8 * newlyUnlocked
                    // frames, then shows phase 3 when (unlockedTracks + 1) / 2 is below round + 1
                    // (2 tracks and round 2 give 1 < 3) and leaves otherwise.
                    if (endingTimer > 12 + newlyUnlocked * 8) {
                        if ((unlockedTracks + 1) / 2 < round + 1) {
                            endingTimer = 0;
                            endingPhase++;
                        } else {
                            startTransition(101);
                        }
                    }
                    break;
                case 3:
                    if (endingTimer > 12) {
                        GameCanvas.playSound(0, 1);
                        startTransition(101);
                    }
                    break;
                default:
                    break;
                }
            }
            break;
        case 103:
            // Leaves only once the slide and the whole typed label are finished, at animTimer
            // above slideDistance / 3 plus the label length.
            if (GameScreen.checkAction(4) && animTimer > slideDistance / 3 + Main.labels[91].length()) {
                GameCanvas.playSound(0, 1);
                startTransition(101);
            }
            break;
        default:
            break;
        }
    }
}
