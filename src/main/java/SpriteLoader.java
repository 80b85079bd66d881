/*
 * Loads the game's PNG graphics, keeps in memory only those the next screen asks for, and draws
 * sprite frames, bitmap-font text and numbers through one shared Graphics. initSprites must run
 * first: it builds per-font glyph metrics, reads each graphic's pixel area from its PNG header,
 * and reads the palette offset table from /pal.png. A screen then calls setActiveIds, then
 * setPaletteData for each graphic that needs recoloured copies, then releaseUnused. releaseUnused
 * frees graphics no longer listed, loads new ones largest first, and builds recoloured variants by
 * patching the PNG's PLTE chunk. All drawing ends in drawSprite, whether called directly, through
 * drawText and drawNumber, or through the y-sorted lists of addEntry and flushEntries.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteLoader
{
	/**
	 * Transform values handed to Sprite.setTransform; they equal MIDP's Sprite.TRANS_NONE and
	 * Sprite.TRANS_MIRROR, and drawSprite tests the mirror bit to recompute the source rectangle.
	 */
	private static final int TRANS_NONE = 0;

	private static final int TRANS_MIRROR = 2;

	/**
	 * Bits of the flags argument of drawText and drawNumber: centre on x, right-align on x, and
	 * lift glyphs by the font's maximum height; bits 8 and up carry the palette slot of the font
	 * graphic.
	 */
	private static final int FONT_CENTER = 1;

	private static final int FONT_RIGHT = 2;

	private static final int FONT_SELECTABLE = 8;

	/**
	 * Bitsets over graphic ids, 32 per int, so four words cover ids 0 to 127: inUse collects the
	 * ids wanted for the next screen, prevUsed keeps those loaded by the last releaseUnused.
	 */
	static int[] prevUsed = new int[4];

	static int[] inUse = new int[4];

	/**
	 * Number of distinct ids in the last setActiveIds call; releaseUnused sizes its load list with
	 * it.
	 */
	static int uniqueCount;

	/**
	 * Whole PNG file read by buildPalette; loadPalettes clears it before and after each graphic,
	 * so one file read serves every palette variant of that graphic.
	 */
	static byte[] buffer = null;

	/**
	 * Six-byte ring buffer of findChunk; after a match it still holds the two bytes before the
	 * chunk tag, which buildPalette reads as the chunk length.
	 */
	static byte[] window = new byte[6];

	/**
	 * Start of the PLTE tag in buffer and the palette data length from its chunk header; valid
	 * only while buffer holds the same graphic.
	 */
	static int pltOffset;

	static int pltLength;

	/**
	 * Variant array being filled by loadPalettes, one slot per requested palette; buildPalette
	 * writes into it by position.
	 */
	static Object[] pending;

	/**
	 * Four-byte PNG chunk type tags searched for by findChunk.
	 */
	static final byte[] plteChunk = {0x50, 0x4c, 0x54, 0x45};

	static final byte[] ihdrChunk = {0x49, 0x48, 0x44, 0x52};

	/**
	 * Pixel width of each loaded graphic, stored by loadImage and needed by drawSprite to mirror a
	 * frame.
	 */
	static short[][] widths;

	/**
	 * Per graphic: [0] holds the palette ids of the variants now in images[gfx], slot by slot, and
	 * [1] the ids requested for the next releaseUnused; -1 stands for the unmodified image.
	 */
	static byte[][][] paletteInfo;

	private static final byte TRANS_FLAG = (byte) 0x01;

	/**
	 * Positions inside a spriteDefs entry: graphic id, source x and y, frame width and height, and
	 * the reference point placed on the draw position.
	 */
	private static
	final short DATA_GFX = 0,
				DATA_X = 1,
				DATA_Y = 2,
				DATA_WE = 3,
				DATA_HE = 4,
				DATA_XR = 5,
				DATA_YR = 6;

	/**
	 * True reads every graphic from the single /gfx.png archive at packOffsets; false opens each
	 * path in gfxPaths.
	 */
	static boolean packed = false;

	/**
	 * One entry per graphic id; TRANS_FLAG marks graphics loaded as Sprite, which can be mirrored,
	 * while the rest load as plain Image.
	 */
	static final byte[] flags = {
		0, 0, (byte) 1, (byte) 1, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0,
		0, 0, 0,
		1
	};

	/**
	 * Frames by sprite id, in three forms: {gfx} draws the whole graphic with its top-left at the
	 * point, {gfx, x, y, w, h} draws that source rectangle with its top-left at the point, and
	 * {gfx, x, y, w, h, xr, yr} puts the rectangle's point (xr, yr) on the draw point, where xr
	 * may be negative.
	 */
	static final short[][] spriteDefs = {
		null,

		{
			0, 102, 18, 14, 23,
			8, 12
		},

		{
			0, 67, 77, 11, 18,
			6, 10
		},
		null,

		{
			0, 16, 37, 22, 14,
			12, 8
		},
		{
			0, 78, 91, 17, 11,
			9, 6
		},
		null,

		{
			0, 38, 41, 23, 22,
			12, 12
		},
		{
			0, 50, 77, 17, 17,
			9, 9
		},

		null,
		{
			0, 22, 51, 13, 23,
			7, 12
		},
		{
			0, 110, 0, 10, 16,
			6, 9
		},
		null,

		{
			0, 83, 41, 22, 22,
			12, 12
		},
		{
			0, 95, 83, 16, 16,
			9, 9
		},
		null,

		{
			0, 36, 18, 21, 23,
			11, 12
		},
		{
			0, 0, 75, 16, 18,
			9, 10
		},
		null,

		{
			0, 57, 18, 23, 22,
			12, 12
		},
		{
			0, 0, 36, 16, 16,
			9, 9
		},
		null,

		{
			0, 61, 41, 22, 19,
			12, 10
		},
		{
			0, 78, 77, 17, 14,
			9, 8
		},
		null,

		{
			0, 80, 18, 22, 22,
			12, 12
		},
		{
			0, 16, 75, 17, 16,
			9, 9
		},
		null,

		{
			0, 0, 52, 22, 23,
			12, 12
		},
		{
			0, 33, 77, 17, 17,
			9, 9
		},

		{ 1},
		{
			13
		},
		{
			14
		},
		{
			30
		},
		{
			31
		},
		{
			29, 0, 0, 34, 28, 17, 14
		},
		{
			27
		},
		{
			22, 0, 0, 50, 12
		},

		{
			2, 0, 0, 36, 21, 16, 16
		},
		{
			2, 36, 0, 36, 21, 18, 16
		},
		null,
		null,
		null,
		null,

		{
			3, 0, 0, 36, 23, 18, 16
		},
		null,
		null,
		{
			3, 0, 23, 28, 17, 14, 12
		},
		null,
		null,
		{
			3, 0, 40, 21, 13, 10, 10
		},
		null,
		{
			3, 21, 42, 16, 11, 8, 8
		},
		null,
		{
			3, 28, 33, 12, 9, 6, 7
		},
		{
			3, 28, 26, 10, 7, 5, 5
		},
		{
			3, 36, 22, 8, 5, 4, 4
		},
		{
			6
		},
		null,
		{
			7
		},
		null,
		{
			8
		},
		null,
		{
			9
		},
		null,
		{
			10
		},
		null,
		{
			11
		},
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		{
			2, 0, 22, 5, 7, 18, 14
		},
		{
			2, 5, 22, 7, 11, 14, 7
		},
		{
			2, 12, 22, 7, 11, -14, 8
		},
		{
			2, 19, 22, 5, 7, 18, 14
		},
		{
			2, 24, 22, 7, 11, 14, 7
		},
		{
			2, 31, 22, 7, 11, -14, 8
		},
		{
			2, 38, 22, 5, 7, 16, 13
		},
		{
			2, 43, 22, 7, 11, 16, 6
		},
		{
			2, 50, 22, 7, 12, -12, 7
		},
		{
			2, 57, 22, 5, 7, 16, 13
		},
		{
			2, 62, 22, 7, 11, 16, 6
		},
		{
			2, 69, 22, 7, 12, -12, 7
		},
		{
			2, 76, 22, 3, 7, 14, 13
		},
		{
			2, 79, 22, 7, 11, 18, 6
		},
		{
			2, 86, 22, 7, 11, -11, 6
		},
		{
			2, 93, 22, 3, 7, -10, 13
		},
		{
			2, 96, 22, 3, 7, 14, 13
		},
		{
			2, 99, 22, 7, 11, 18, 6
		},
		{
			2, 106, 22, 7, 11, -10, 6
		},
		{
			2, 113, 22, 3, 7, -10, 13
		},

		{
			12, 0, 0, 14, 21, 8, 19
		},
		{
			12, 0, 21, 11, 17, 6, 16
		},
		{
			12, 0, 38, 8, 14, 5, 13
		},
		{
			12, 8, 40, 7, 11, 4, 10
		},
		{
			12, 11, 32, 5, 8, 3, 8
		},
		{
			12, 11, 26, 3, 6, 2, 6
		},
		{
			12, 11, 21, 3, 5, 2, 5
		},
		null,
		null,
		null,
		null,
		null,
		null,
		null,

		{
			26, 0, 0, 22, 11, 20, 9
		},

		{
			15, 0, 100, 27, 19, 8, 10
		},
		{
			15, 0, 80, 48, 20, 28, 10
		},
		{
			15, 0, 60, 36, 20, 20, 10
		},
		{
			15, 0, 40, 42, 20, 22, 10
		},
		{
			15, 0, 20, 47, 20, 28, 10
		},
		{
			15, 0, 0, 36, 20, 25, 10
		},
		null,null,null,
		null,null,null,null,
		null,null,null,

		{
			15, 48, 100, 38, 25, 14, 13
		},
		{
			15, 48, 75, 42, 25, 20, 13
		},
		{
			15, 48, 50, 48, 25, 26, 13
		},
		{
			15, 48, 25, 50, 25, 26, 13
		},
		{
			15, 48, 0, 32, 25, 20, 13
		},
		null,null,null,
		null,null,null,null,
		null,null,null,null,

		{
			17, 0, 0, 9, 7,
			7, 3
		},
		{
			17, 0, 7, 9, 7,
			0, 3
		},

		{
			16, 0, 0, 40, 40,
			0, 39
		},

		{ 18},

		{
			19, 0, 0, 128, 20
		},
		{
			19, 0, 20, 128, 12
		},
		{
			20, 0, 0, 118, 23
		},
		{
			20, 0, 23, 118, 22
		},
		{
			20, 0, 45, 118, 23
		},

		{
			21, 37, 81, 19, 14
		},
		{
			21, 0, 67, 55, 14
		},
		{
			21, 0, 14, 53, 53
		},
		{
			21, 0, 0, 66, 14
		},
		{
			21, 0, 81, 37, 14
		},
		{
			22, 0, 0, 50, 6
		},
		{
			22, 0, 12, 32, 6
		},
		{
			22, 0, 18, 50, 34
		},

		{ 23},
		{
			4
		},
		{
			5
		},

		null,
		{
			0, 0, 0, 22, 18, 12, 10
		},
		{
			0, 35, 63, 16, 14, 9, 8
		},
		null,
		{
			0, 22, 0, 22, 18, 12, 10
		},
		{
			0, 51, 63, 16, 14, 9, 8
		},
		null,
		{
			0, 66, 0, 22, 18, 12, 10
		},
		{
			0, 83, 63, 16, 14, 9, 8
		},
		null,
		{
			0, 44, 0, 22, 18, 12, 10
		},
		{
			0, 67, 63, 16, 14, 9, 8
		},
		null,
		{
			0, 88, 0, 22, 18, 12, 10
		},
		{
			0, 99, 69, 16, 14, 9, 8
		},

		{
			17, 9, 0, 11, 10,
			0, 9
		},
		{
			17, 20, 0, 14, 11,
			14, 10
		},
		{
			17, 0, 14, 9, 6,
			8, 5
		},

		{
			21, 0, 95, 66, 15
		},
		{
			21, 0, 110, 66, 15,
			65, 0
		},

		{ 34},{ 35},{ 36},{ 37},

		{
			24, 0, 0, 8, 4,
			4, 3
		},
		{
			24, 8, 0, 6, 3,
			3, 3
		},
		{
			24, 14, 0, 4, 2,
			2, 2
		},
		{
			24, 14, 2, 2, 1,
			1, 1
		},
		null, null, null,

		{
			32, 0, 0, 12, 7,
			7, 6
		},
		{
			32, 12, 0, 8, 6,
			5, 6
		},
		{
			32, 20, 0, 6, 4,
			4, 4
		},
		{
			32, 20, 4, 4, 2,
			3, 2
		},
		null, null, null,

		{
			33, 0, 0, 43, 46,
			22, 45
		},
		{
			33, 43, 0, 35, 36,
			18, 35
		},
		{
			33, 78, 0, 28, 29,
			15, 28
		},
		{
			33, 106, 0, 22, 23,
			12, 23
		},
		{
			33, 111, 23, 17, 19,
			9, 19
		},
		{
			33, 97, 29, 14, 15,
			7, 15
		},
		{
			33, 87, 29, 10, 12,
			5, 12
		},

		{
			25, 0, 0, 21, 16,
			11, 13
		},
		{
			25, 21, 0, 17, 13,
			9, 11
		},
		{
			25, 38, 0, 14, 10,
			8, 9
		},
		{
			25, 52, 0, 11, 9,
			6, 8
		},
		{
			25, 55, 9, 8, 7,
			5, 6
		},
		{
			25, 48, 10, 7, 6,
			4, 5
		},
		{
			25, 43, 10, 5, 5,
			3, 5
		},

		{
			38, 0, 0, 21, 16,
			11, 13
		},
		{
			38, 21, 0, 17, 13,
			9, 11
		},
		{
			38, 38, 0, 14, 10,
			8, 9
		},
		{
			38, 52, 0, 11, 9,
			6, 8
		},
		{
			38, 55, 9, 8, 7,
			5, 6
		},
		{
			38, 48, 10, 7, 6,
			4, 5
		},
		{
			38, 43, 10, 5, 5,
			3, 5
		},

		{
			39, 0, 0, 37, 35,
			11, 3
		},

		{
			40, 0, 0, 29, 39,
			15, 37
		},
		{
			41, 0, 0, 41, 38,
			38, 14
		},
		{
			42, 0, 0, 40, 38,
			27, 12
		},
		{
			43, 0, 0, 41, 40,
			9, 8
		},
		{
			44, 0, 0, 39, 42,
			15, 17
		},
		null,

		{
			0, 0, 18, 18, 18,
			10, 10
		},
		{
			0, 105, 41, 13, 13,
			7, 7
		},
		null,

		{
			0, 18, 18, 18, 19,
			10, 10
		},
		{
			0, 105, 54, 13, 15,
			7, 8
		},

		{
			17, 9, 10, 11, 10,
			0, 9
		},

		{
			3, 76, 0, 7, 7,
			3, 6
		},
		{
			3, 76, 7, 7, 7,
			3, 6
		},

		{
			45, 0, 0, 32, 23,
			16, 0
		},
		{
			45, 0, 23, 32, 23,
			16, 0
		},
		{
			45, 0, 46, 32, 23,
			16, 0
		}
	};

	/**
	 * Sprite ids, not graphic ids, of the two font sheets; both are whole-graphic entries, so
	 * drawText and drawNumber set the glyph clip themselves.
	 */
	public static final byte[] fontGfx = {30, 31};

	/**
	 * Per font, per glyph row of its sheet: {row height, glyph height}; initSprites sums row
	 * heights to find each row's y.
	 */
	static final byte[][][] fontSizes = {
		{
			{
				9, 9
			},
			{
				9, 9
			},
			{
				11, 9
			},
			{
				11, 9
			},
			{
				13, 11
			},
			{
				10, 10
			}
		},
		{
			{
				7, 7
			},
			{
				8, 7
			},
			{
				8, 7
			},
			{
				10, 8
			},
			{
				10, 8
			}
		}
	};

	/**
	 * Per font, per fontPage set by encodeChar: the {dx, dy} added to the base letter's position
	 * before its accent glyph is drawn.
	 */
	static final short[][][] fontOffsets = {
		{
			{
				3, -2
			},
			{
				2, -2
			},
			{
				-1, -2
			},
			{
				2, -2
			},
			{
				1, -2
			},
			{
				1, 0
			},
			{
				1, 0
			},
			{
				-1, 0
			},
			{
				1, 0
			},
			{
				1, 0
			}
		},
		{
			{
				1, -2
			},
			{
				0, -2
			},
			{
				-1, -2
			},
			{
				0, -2
			},
			{
				0, -2
			},
			{
				0, -1
			},
			{
				0, -1
			},
			{
				-1, -1
			},
			{
				0, -1
			},
			{
				0, -1
			}
		}
	};

	/**
	 * Per font, per row: x boundaries of the glyphs, so a row holds length - 1 glyphs and glyph k
	 * spans x[k] to x[k+1]; rows follow one another in glyph index order.
	 */
	static final short[][][] glyphWidths = {
		{
			{
				0, 10, 19, 27, 36, 44, 52, 61, 70, 74, 81, 89, 96, 107,
				116, 126
			},
			{
				0, 10, 19, 28, 37, 45, 53, 63, 76, 84, 93, 101, 109, 117,
				124
			},
			{
				0, 7, 14, 20, 28, 35, 39, 44, 52, 56, 66, 73, 80, 88, 96,
				102, 109, 116, 123
			},
			{
				0, 9, 21, 29, 37, 44, 53, 57, 66, 74, 84, 92, 101, 109, 118,
				126
			},
			{
				0, 9, 16, 24, 31, 41, 45, 50, 55, 60, 63, 66, 73, 76, 79, 88, 95,
				99, 108, 115, 119
			},
			{
				0, 8, 16, 20, 26, 32, 38, 41, 47
			}
		},
		{
			{
				0, 9, 17, 24, 32, 39, 46, 54, 61, 65, 71, 78, 84, 92, 99, 106,
				113, 121, 128
			},
			{
				0, 8, 15, 22, 30, 40, 48, 56, 64, 71, 78, 84, 91, 97, 102,
				109, 115, 119, 124
			},
			{
				0, 7, 11, 19, 25, 31, 37, 44, 50, 57, 63, 69, 77, 86, 92, 98,
				104, 112, 116, 124
			},
			{
				0, 7, 15, 22, 29, 36, 44, 52, 59, 65, 72, 78, 85, 89, 94,
				99, 104, 107, 110, 116, 119, 122
			},
			{
				0, 7, 13, 17, 24, 31, 35, 42, 48, 54, 60, 66, 72, 75, 79
			}
		}
	};

	/**
	 * Resource path per graphic id for unpacked loading; null ids have no file and initSprites
	 * skips them.
	 */
	static final String[] gfxPaths = {
		"/JButton_iconos.png",
		"/BigFnt_S40.png",
		"/JButton_coche_protaS40.png",
		"/JButton_coche_rivalS40.png",
		null, null,
		"/JButton_edif_fondoUSA_S40.png",
		"/JButton_edif_fondoFranciaS40.png",
		"/JButton_edif_fondoItaliaS40.png",
		"/JButton_edif_fondoAlemaniaS40.png",
		"/JButton_edif_fondoEspanyaS40.png",
		"/JButton_edif_GB_S40.png",
		"/JButton_elementosS40.png",
		"/SmallFnt_S40.png",
		"/JButton_fondomenus128x140.png",
		"/JButton_logo45_S40.png",
		"/RoadSlice.png",
		"/JButton_iconosok_S40.png",
		"/JButton_tituloS40.png",
		"/JButton_logofondoS40.png",
		"/JButton_class_S40.png",
		"/JButton_casillas_S40.png",
		"/JB_decor_race_S40.png",
		"/JButton_portada128x140.png",
		"/JButton_pedrolo_S40.png",
		"/JButton_arbustomarron_S40.png",
		"/JButton_cochepeq_S40.png",
		null, null,
		"/JButton_candadoS40.png",
		"/PlayerOne.png",
		"/LogoTyphon.png",
		"/JButton_arbustopeq_S40.png",
		"/JButton_arbolmed_S40.png",
		"/JButton_winClass3_128x140.png",
		"/JButton_winClass2_128x140.png",
		"/JButton_winClass1_128x140.png",
		"/JButton_semaforo_S40.png",
		"/JButton_arbusto_S40.png",
		"/JButton_circuito_Francia_S40.png",
		"/JButton_circuito_Italia_S40.png",
		"/JButton_circuito_Spain_S40.png",
		"/JButton_circuito_Alemania_S40.png",
		"/JButton_circuito_USA_S40.png",
		"/JButton_circuito_GB_S40.png",
		"/JButton_flechascurvas_S40.png"
	};

	/**
	 * Byte length of each file in gfxPaths, used as gfxLengths when not packed; buildPalette reads
	 * exactly this many bytes, so each value has to match its file.
	 */
	static final int[] gfxSizes = {
		4363, 1328, 578, 972, 3343, 2760, 1245, 1092, 1401, 1128, 1317,
		1293, 498, 1029, 580, 1545, 457, 226, 1336, 456, 2430, 516, 529,
		2741, 151, 417, 284, 1001, 1, 318, 666, 1093, 194, 1518, 7159, 6488,
		7606, 319, 418, 267, 256, 288, 291, 294, 295, 338
	};

	static final byte fontCount = (byte) fontSizes.length;

	/**
	 * Per font, for each digit and each glyph index: {x in row, width, row y, row height, vertical
	 * offset}, the offset being maxHeights minus the glyph height so shorter glyphs share a
	 * baseline.
	 */
	static int[][][] digitMetrics;

	static short[][][] charMetrics;

	static byte[] lineHeights = new byte[fontCount];

	static byte[] maxHeights = new byte[fontCount];

	/**
	 * Per graphic id, its loaded variants, one per palette slot, holding Sprite or Image objects
	 * as flags decides; null while the graphic is not loaded.
	 */
	public static Object[][] images;

	/**
	 * Archive layout from initSprites: absolute start of each /gfx.png entry plus one end offset,
	 * and the entry lengths taken from their differences.
	 */
	static int[] packOffsets;

	/**
	 * Width times height from each PNG header; releaseUnused loads in decreasing order of this
	 * area.
	 */
	static int[] gfxAreas;

	static int[] gfxLengths;

	static byte gfxCount;

	static byte palCount;

	static int[] palOffsets;

	static int[] palLengths;

	/**
	 * Set by releaseUnused just before each forced repaint, so the screen being painted can show
	 * loading progress.
	 */
	static int progressMax,
			   progressValue;

	static boolean repaintEnabled;

	/**
	 * Target of drawSprite; drawText and drawNumber swap their own Graphics in and restore the
	 * previous one.
	 */
	static Graphics graphics;

	static int windowPos;

	/**
	 * Accent group of the last accented letter passed to encodeChar, choosing a row of
	 * fontOffsets; drawText reads it before the next encodeChar call can change it.
	 */
	static int fontPage;

	/**
	 * Output of wrapText, at most 16 lines, each with its label's style byte; the first null ends
	 * the list.
	 */
	static String[] lines;

	static byte[] lineStyles;

	/**
	 * Two draw lists of up to 40 entries {sprite id, x, y, palette, flip}, with their fill counts.
	 */
	static byte maxEntries = 40;

	static byte cacheSlots = 2;

	static short[][][] entryCache;
	static short[] entryCounts;

	static
	{
		// Takes the largest row and glyph height of each font; for font 0 that gives lineHeights
		// 13 and maxHeights 11.
		for (int i = 0; i < fontCount; i++)
		{
			lineHeights[i] = 0;
			maxHeights[i] = 0;
			for (int j = 0; j < fontSizes[i].length; j++)
			{
				if (fontSizes[i][j][0] > lineHeights[i])
				{
					lineHeights[i] = (byte) fontSizes[i][j][0];
				}

				if (fontSizes[i][j][1] > maxHeights[i])
				{
					maxHeights[i] = (byte) fontSizes[i][j][1];
				}
			}
		}

		graphics = null;

		lines = new String[16];

		lineStyles = new byte[16];

		entryCache = new short[cacheSlots][maxEntries][5];
		entryCounts = new short[cacheSlots];
	}

	/**
	 * Stages run in order: font metrics, graphic lengths and areas from the archive or the
	 * separate files, allocation of the per-graphic tables, then the palette offsets; exceptions
	 * are swallowed at each stage.
	 */
	static void initSprites()
	{
		byte buff[] = new byte[100];

		try
		{
			digitMetrics = new int[ fontSizes.length ][ 10 ][ 5 ];
			charMetrics = new short[ fontSizes.length ][ 255 ][ 5 ];


			for (int f = 0; f < fontCount; f++)
			{
				try
				{
					// Every char code 0 to 254 stores metrics under its glyph index, so codes
					// sharing a glyph, such as all unmapped ones, rewrite the same values.
					for (int c = 0; c < 255; c++)
					{
						int o = encodeChar(c) & 0x00FF, ag = 0, rw = 0, i;

						// Finds the row of glyph o: ag counts glyphs in earlier rows and rw sums
						// their heights. E.g. font 0, o = 16: row 0 has 15 glyphs, so ag = 15, rw
						// = 9, and the glyph is entry 1 of row 1 at x 10, width 9.
						for (i = 0; i < glyphWidths[f].length; i++)
						{
							if (!(o >= ag + glyphWidths[f][i].length - 1))
							{
								break;
							}

							ag += glyphWidths[f][i].length - 1;
							rw += fontSizes[f][i][0];
						}

						charMetrics[f][o][0] = glyphWidths[f][i][o - ag];
						charMetrics[f][o][1] = (short) ( glyphWidths[f][i][o - ag + 1] - glyphWidths[f][i][o - ag] );
						charMetrics[f][o][2] = (short) rw;
						charMetrics[f][o][3] = (short) fontSizes[f][i][0];
						// E.g. 'A' in font 0 has glyph height 9 against maxHeights 11, so it is
						// drawn 2 pixels lower than the tallest glyphs.
						charMetrics[f][o][4] = (short) ( maxHeights[f] - fontSizes[f][i][1] );
					}
				}

				catch (Exception e)
				{

				}

				// Same row search for '0' to '9', so drawNumber can index by digit value.
				for (int n = 0; n < 10; n++)
				{
					int o = encodeChar('0' + n) & 0x00FF, ag = 0, rw = 0, i;

					for (i = 0; i < glyphWidths[f].length; i++)
					{
						if (!(o >= ag + glyphWidths[f][i].length - 1))
						{
							break;
						}

						ag += glyphWidths[f][i].length - 1;
						rw += fontSizes[f][i][0];
					}

					digitMetrics[f][n][0] = glyphWidths[f][i][o - ag];
					digitMetrics[f][n][1] = glyphWidths[f][i][o - ag + 1] - digitMetrics[f][n][0];
					digitMetrics[f][n][2] = rw;
					digitMetrics[f][n][3] = fontSizes[f][i][0];
					digitMetrics[f][n][4] = maxHeights[f] - fontSizes[f][i][1];

				}
			}
		}

		catch (Exception e)
		{

		}

		if (packed)
		{
			int i;

			try
			{
				InputStream bis;
				bis = GameCanvas.instance.getClass().getResourceAsStream("/gfx.png");

				// Header: a count byte, then count + 1 big-endian 32-bit offsets counted from the
				// start of the file.
				gfxCount = (byte) bis.read();

				packOffsets = new int[gfxCount + 1];
				gfxLengths = new int[gfxCount];

				for (i = 0; i < gfxCount + 1; i++)
				{
					packOffsets[i] = (bis.read() << 24) + (bis.read() << 16) + (bis.read() << 8) + bis.read();

					if (i > 0)
					{
						gfxLengths[i - 1] = packOffsets[i] - packOffsets[i - 1];

					}
				}

				gfxAreas = new int[gfxCount];

				// Entries are read in sequence right after the table, which matches the offsets
				// only if the first entry starts at 1 + 4 * (gfxCount + 1); each entry's IHDR must
				// lie in its first 100 bytes, and entries of length 1 or less get area 0.
				for (i = 0; i < gfxCount; i++)
				{
					int ihdrData;

					if (gfxLengths[i] > 1)
					{
						bis.read(buff, 0, buff.length);
						ihdrData = findChunk(buff, ihdrChunk, 0, 100);

						// IHDR data follows the tag: big-endian 32-bit width, then height.
						int w = ((buff[ihdrData] & 0xFF) << 24) + ((buff[ihdrData + 1] & 0xFF) << 16);

						w = w + ((buff[ihdrData + 2] & 0xFF) << 8) + (buff[ihdrData + 3] & 0xFF);

						int h = ((buff[ihdrData + 4] & 0xFF) << 24) + ((buff[ihdrData + 5] & 0xFF) << 16);

						h = h + ((buff[ihdrData + 6] & 0xFF) << 8) + (buff[ihdrData + 7] & 0xFF);

						gfxAreas[i] = w * h;

						bis.skip(gfxLengths[i] - buff.length);

					}
					else
					{
						gfxAreas[i] = 0;
						ihdrData = 0;
						bis.skip(gfxLengths[i]);
					}

					if (ihdrData == -1)
					{
						return;
					}
				}

				bis.close();
			}

			catch (Exception e)
			{
			}
		}
		else
		{
			int i;

			try
			{
				// Unpacked: lengths come from gfxSizes and areas from each file's header; null
				// paths keep 0 for both.
				gfxCount = (byte) gfxPaths.length;

				gfxAreas = new int[gfxCount];
				gfxLengths = new int[gfxCount];

				for (i = 0; i < gfxCount; i++)
				{
					if (gfxPaths[i] != null)
					{
						int ihdrData;
						InputStream fis = GameCanvas.instance.getClass().getResourceAsStream(gfxPaths[i]);
						gfxLengths[i] = gfxSizes[i];

						fis.read(buff, 0, buff.length);
						fis.close();

						ihdrData = findChunk(buff, ihdrChunk, 0, 100);

						int w = ((buff[ihdrData] & 0xFF) << 24) + ((buff[ihdrData + 1] & 0xFF) << 16);

						w = w + ((buff[ihdrData + 2] & 0xFF) << 8) + (buff[ihdrData + 3] & 0xFF);
						int h = ((buff[ihdrData + 4] & 0xFF) << 24) + ((buff[ihdrData + 5] & 0xFF) << 16);

						h = h + ((buff[ihdrData + 6] & 0xFF) << 8) + (buff[ihdrData + 7] & 0xFF);

						gfxAreas[i] = w * h;

					}
				}

			}

			catch (Exception e)
			{
			}
		}

		widths = new short[gfxCount][1];

		images = new Object[gfxCount][];

		paletteInfo = new byte[gfxCount][2][];

		int i;
		try
		{
			InputStream bis;

			// Same header layout as the graphics archive: a count byte and count + 1 offsets.
			bis = GameCanvas.instance.getClass().getResourceAsStream("/pal.png");

			palCount = (byte) bis.read();

			palOffsets = new int[palCount + 1];
			palLengths = new int[palCount];

			for (i = 0; i < palCount + 1; i++)
			{
				palOffsets[i] = (bis.read() << 24) + (bis.read() << 16) + (bis.read() << 8) + bis.read();

				if (i > 0)
				{
					palLengths[i - 1] = palOffsets[i] - palOffsets[i - 1];
				}

			}

			bis.close();

		}

		catch (Exception e)
		{
		}
	}

	static void setGraphics(Graphics g)
	{
		graphics = g;
	}

	/**
	 * Starts a new request; follow it with setPaletteData as needed, then releaseUnused.
	 */
	public static void setActiveIds(short[] ids)
	{
		for (int i = 0; i < inUse.length; i++)
		{
			inUse[i] = 0;
		}

		countDistinct(ids);
	}

	/**
	 * Sets one bit per id and counts each id once; e.g. {3, 7, 3} marks bits 3 and 7 of word 0 and
	 * leaves uniqueCount at 2. Ids must be below 128.
	 */
	private static void countDistinct(short[] gfxIds)
	{
		uniqueCount = gfxIds.length;
		for (int i = 0; i < gfxIds.length; i++)
		{
			if ((inUse[gfxIds[i] >> 5] & (1 << (gfxIds[i] & 0x1f))) != 0)
			{
				uniqueCount--;
			}

			inUse[gfxIds[i] >> 5] |= 1 << (gfxIds[i] & 0x1f);
		}
	}

	/**
	 * Slot k of the loaded array will use palIds[k]; drawSprite's palette argument is that slot,
	 * not the palette id. paletteInfo exists only after initSprites.
	 */
	public static void setPaletteData(int gfx, byte[] palIds)
	{
		paletteInfo[gfx][1] = palIds;
	}

	/**
	 * Applies the request from setActiveIds and setPaletteData, then makes it the current state;
	 * graphics that stay in use keep their images, and palette variants are reused by id.
	 */
	public static void releaseUnused()
	{
		byte word = 0, bit = 0;

		// First pass frees memory before anything is loaded, one bit per graphic id.
		for (int i = 0; i < gfxCount; i++)
		{
			int flag = 1 << bit;
			if ((inUse[word] & flag) == 0)
			{
				if ((prevUsed[word] & flag) != 0)
				{
					if (paletteInfo[i][0] != null)
					{
						for (int k = 0; k < images[i].length; k++)
						{
							images[i][k] = null;
						}
					}

					images[i] = null;
				}
			}
			else if ((prevUsed[word] & flag) != 0 && paletteInfo[i][0] != null)
			{
				// Still used but now wanted without palettes: keep only the first unmodified (-1)
				// variant for loadPalettes to reuse.
				if (paletteInfo[i][1] == null)
				{
					boolean found = false;
					for (int pal = 0; pal < paletteInfo[i][0].length; pal++)
					{
						if (paletteInfo[i][0][pal] == -1 && found == false)
						{
							found = true;
						}
						else
						{
							images[i][pal] = null;
						}
					}
				}
				else
				{
					// Still used with a new palette list: free each variant whose id is not
					// requested again.
					for (int j = 0; j < paletteInfo[i][0].length; j++)
					{
						int k;

						for (k = 0; k < paletteInfo[i][1].length; k++)
						{
							if (paletteInfo[i][0][j] == paletteInfo[i][1][k])
							{
								break;
							}
						}
						if (k >= paletteInfo[i][1].length)
						{
							images[i][j] = null;
						}
					}
				}
			}

			if (++bit >= 32)
			{
				bit = 0;
				word++;
			}
		}

		System.gc();

		int[] tempGfx = new int[uniqueCount];
		int[] tempAreas = new int[uniqueCount];

		int index = 0;
		byte slot = 0, shift = 0;

		for (int i = 0; i < gfxCount; i++)
		{
			if ((inUse[slot] & (1 << shift)) != 0)
			{
				tempGfx[index] = i;
				tempAreas[index] = gfxAreas[i];
				index++;
			}
			if (++shift >= 32)
			{
				shift = 0;
				slot++;
			}
		}

		// Sort by area, largest first, so the biggest graphics are loaded first
		for (int j = 0; j < uniqueCount - 1; j++)
		{
			for (int j2 = uniqueCount - 2; j2 >= j; j2--)
			{
				if (tempAreas[j2] < tempAreas[j2 + 1])
				{
					int temp = tempAreas[j2];

					tempAreas[j2] = tempAreas[j2 + 1];
					tempAreas[j2 + 1] = temp;
					temp = tempGfx[j2];

					tempGfx[j2] = tempGfx[j2 + 1];
					tempGfx[j2 + 1] = temp;
				}
			}
		}

		// New graphics without palettes load as one variant; new ones with palettes, and kept ones
		// whose palette list was or will be set, go through loadPalettes; the rest stay as they
		// are.
		for (int i = 0; i < uniqueCount; i++)
		{
			int flag = 1 << (tempGfx[i] % 32);
			byte byt = (byte) (tempGfx[i] / 32);
			if ((inUse[byt] & flag) != 0)
			{
				if ((prevUsed[byt] & flag) == 0)
				{
					if (paletteInfo[tempGfx[i]][1] == null)
					{
						if ((flags[tempGfx[i]] & TRANS_FLAG) != 0)
						{
							images[tempGfx[i]] = new Sprite[1];
						}
						else
						{
							images[tempGfx[i]] = new Image[1];
						}
						images[tempGfx[i]][0] = loadImage(tempGfx[i]);
					}
					else
					{
						loadPalettes(tempGfx[i]);
					}
				}
				else if (paletteInfo[tempGfx[i]][0] != null || paletteInfo[tempGfx[i]][1] != null)
				{
					loadPalettes(tempGfx[i]);
				}
			}

			// progressValue is the index just handled, so it runs from 0 to uniqueCount - 1.
			if (repaintEnabled)
			{
				progressMax = uniqueCount;
				progressValue = i;
				GameCanvas.instance.repaint();
				GameCanvas.instance.serviceRepaints();
			}
		}

		// inUse and paletteInfo[*][1] are cleared here, ready for the next setActiveIds and
		// setPaletteData.
		for (int i = 0; i < prevUsed.length; i++)
		{
			prevUsed[i] = inUse[i];
			inUse[i] = 0;
		}

		for (int i = 0; i < gfxCount; i++)
		{
			paletteInfo[i][0] = paletteInfo[i][1];
			paletteInfo[i][1] = null;
		}

	}

	/**
	 * Creates the unmodified image of one graphic, wrapped in a Sprite when flags has TRANS_FLAG,
	 * and records its width; returns null if an exception escapes before an image exists.
	 */
	static Object loadImage(int gfxId)
	{

		Object image = null;
		InputStream fis = null;
		byte[] pixelData = null;

		try
		{
			if (packed)
			{
				fis = GameCanvas.instance.getClass().getResourceAsStream("/gfx.png");
				fis.skip(packOffsets[gfxId]);
				pixelData = new byte[gfxLengths[gfxId]];

				int lec = 0;

				// A read may return fewer bytes than asked, so it loops until the whole entry is
				// in pixelData.
				while (lec < gfxLengths[gfxId])
				{
					lec += fis.read(pixelData, lec, gfxLengths[gfxId] - lec);
				}

				image = Image.createImage(pixelData, 0, pixelData.length);
			}
			else
			{
				fis = GameCanvas.instance.getClass().getResourceAsStream(gfxPaths[gfxId]);
			}

			int loaded = 0;

			if ((flags[gfxId] & TRANS_FLAG) != 0)
			{
				// Retry, freeing memory, until the image can be created
				while (loaded == 0)
				{
					try
					{
						image = packed ? new Sprite(Image.createImage(pixelData, 0, pixelData.length)) : new Sprite(Image.createImage(gfxPaths[gfxId]));
					}

					catch (Exception e)
					{
					}

					if (image != null)
					{
						loaded = 1;
					}
					else
					{
						System.gc();

						Runtime.getRuntime().gc();

					}
				}

				widths[gfxId][0] = (short) ( (Sprite)image ).getWidth();
			}
			else
			{
				while (loaded == 0)
				{
					try
					{
						image = packed ? Image.createImage(pixelData, 0, pixelData.length) : Image.createImage(gfxPaths[gfxId]);
					}

					catch (Exception e)
					{
					}

					if (image != null)
					{
						loaded = 1;

					}
					else
					{
						System.gc();

						Runtime.getRuntime().gc();

					}
				}

				widths[gfxId][0] = (short) ( (Image)image ).getWidth();

			}

			if (fis != null)
			{
				fis.close();
			}
		}

		catch (Exception e)
		{
			try
			{
				fis.close();
			}
			catch (Exception ee)
			{
			}

		}

		return image;
	}

	/**
	 * Builds the variant array from existPal (loaded ids) and newPal (requested ids) and installs
	 * it as images[gfxId]; releaseUnused calls it only when at least one of the two is non-null.
	 */
	private static void loadPalettes(int gfxId)
	{
		byte[] existPal = paletteInfo[gfxId][0];
		byte[] newPal = paletteInfo[gfxId][1];

		if (newPal != null)
		{
			if ((flags[gfxId] & TRANS_FLAG) != 0)
			{
				pending = new Sprite[newPal.length];
			}
			else
			{
				pending = new Image[newPal.length];
			}
		}
		else
		{
			if ((flags[gfxId] & TRANS_FLAG) != 0)
			{
				pending = new Sprite[1];
			}
			else
			{
				pending = new Image[1];
			}
		}

		// Makes the first buildPalette call for this graphic read its file afresh.
		buffer = null;

		// No palettes wanted now: reuse the loaded -1 variant if one exists, else load the image.
		if (existPal != null && newPal == null)
		{
			int j;
			for (j = 0; j < existPal.length; j++)
			{
				if (existPal[j] == -1)
				{
					break;
				}
			}
			if (j < existPal.length)
			{
				pending[0] = images[gfxId][j];
				images[gfxId] = pending;

				return;
			}
			else
			{
				pending[0] = loadImage(gfxId);
				images[gfxId] = pending;
				return;
			}
		}
		else
		{
			for (int i = 0; i < newPal.length; i++)
			{
				boolean generate = false;
				// Nothing palette-based loaded yet: images[gfxId][0], if present, is the plain
				// image and serves every -1 request.
				if (existPal == null)
				{
					if (newPal[i] == -1)
					{
						if (images[gfxId] == null)
						{
							images[gfxId] = new Object[1];
						}
						if (images[gfxId][0] == null)
						{
							images[gfxId][0] = loadImage(gfxId);
						}

						pending[i] = images[gfxId][0];
					}
					else
					{
						generate = true;
					}
				}
				else
				{
					// Reuse a loaded variant with the same id, else share an earlier slot of this
					// request, else build it. E.g. existPal {-1, 4} and newPal {4, 7, 7}: slot 0
					// takes old slot 1, slot 1 is built from palette 7, slot 2 shares slot 1.
					int j;
					for (j = 0; j < existPal.length; j++)
					{
						if (newPal[i] == existPal[j])
						{
							break;
						}
					}
					if (j < existPal.length)
					{
						pending[i] = images[gfxId][j];
					}
					else
					{
						int k;

						for (k = 0; k < i; k++)
						{
							if (newPal[k] == newPal[i])
							{
								break;
							}
						}
						if (k < i)
						{
							pending[i] = pending[k];
						}
						else
						{
							generate = true;
						}
					}
				}

				if (generate)
				{
					if (newPal[i] == -1)
					{
						pending[i] = loadImage(gfxId);
					}
					else
					{
						// buildPalette fills pending[i] itself and leaves it null if the palette
						// cannot be applied.
						buildPalette(gfxId, newPal[i], i);
					}

				}
			}

			images[gfxId] = pending;
		}

		buffer = null;
	}

	// Returns the offset just past the 4-byte chunk tag, or -1 if it is not found;
	// the two bytes before the tag stay in window for reading the chunk length.
	private static int findChunk(byte[] buffer, byte[] pattern, int offset, int length)
	{
		int ret = -1, i;

		for (i = 0; i < 6; i++)
		{
			window[i] = 0;
		}

		windowPos = 0;

		// After byte i is stored, windowPos points at the oldest of the six bytes, so slots
		// windowPos + 2 to windowPos + 5 (mod 6) are the last four read; a match returns i + 1 and
		// ends the loop.
		for (i = offset; ret == (-1) && i < offset + length; i++)
		{
			window[windowPos] = buffer[i];

			windowPos = (byte) ((windowPos + 1) % 6);
			int j;

			for (j = 0; j < 4; j++)
			{
				if (window[(windowPos + 2 + j) % 6] != pattern[j])
				{
					break;
				}
			}
			if (j == 4)
			{
				ret = i + 1;
			}
		}

		return ret;
	}

	// Builds a new image by overwriting the PNG's PLTE chunk with a palette from /pal.png
	private static void buildPalette(int gfxId, int palId, int position)
	{
		// The graphic's PNG is read once into buffer; then its PLTE chunk, tag through CRC, is
		// overwritten with the /pal.png entry and the bytes are decoded into pending[position].
		InputStream is = null;
		if (buffer == null)
		{
			try
			{
				if (packed)
				{
					buffer = new byte[gfxLengths[gfxId]];
					is = GameCanvas.instance.getClass().getResourceAsStream("/gfx.png");
					is.skip(packOffsets[gfxId]);
				}
				else
				{
					buffer = new byte[gfxLengths[gfxId]];
					is = GameCanvas.instance.getClass().getResourceAsStream(gfxPaths[gfxId]);
				}
				int lec = 0;

				while (lec < gfxLengths[gfxId])
				{
					lec += is.read(buffer, lec, gfxLengths[gfxId] - lec);
				}

				is.close();

				pltOffset = findChunk(buffer, plteChunk, 0, gfxLengths[gfxId]);

				if (pltOffset == -1)
				{
					return;
				}

				// Moves back from the end of the tag to its start, where the replacement is
				// written.
				pltOffset += -4;

				// Only the low two bytes of the four-byte chunk length are used, taken from the
				// window slots before the tag.
				pltLength = ((window[windowPos] & 0xFF) << 8) + (window[(windowPos + 1) % 6] & 0xFF);
			}

			catch (Exception e)
			{
				return;
			}
		}
		// A palette entry holds tag, data and CRC, so it is 8 bytes longer than the data; 16
		// colours take 48 data bytes and a 56-byte entry. A mismatch leaves the slot null.
		if (palLengths[palId] - 8 != pltLength)
		{
			return;
		}
		try
		{
			is = GameCanvas.instance.getClass().getResourceAsStream("/pal.png");
			is.skip(palOffsets[palId]);
			is.read(buffer, pltOffset, palLengths[palId]);
			is.close();

			if ((flags[gfxId] & TRANS_FLAG) != 0)
			{
				pending[position] = new Sprite(Image.createImage(buffer, 0, buffer.length));
			}
			else
			{
				try
				{
					pending[position] = Image.createImage(buffer, 0, buffer.length);
				}
				catch (Exception e)
				{
				}
			}
		}
		catch (Exception e)
		{
			try
			{
				is.close();
			}
			catch (Exception ee)
			{
			}

			return;
		}
	}

		/**
		 * Draws a frame of variant palette with Sprite transform flip; nothing is drawn if the
		 * graphic is not loaded, and the clip is reset to the full game area afterwards.
		 */
		static void drawSprite(int spriteId, int drawX, int drawY, int palette, int flip)
	{
		short[] spr = spriteDefs[spriteId];
		int x = 0, y = 0, cx = 0, cy = 0;

		if (images[spr[DATA_GFX]] == null)
		{
			return;
		}

		try
		{
			switch (spr.length)
			{
				case 1: x = drawX;
					y = drawY;
					break;

				// The whole graphic is placed so that source (x, y) lands at the point; mirroring
				// flips the whole graphic, so source x is counted from its right edge.
				case 5: x = drawX - spr[DATA_X];
					y = drawY - spr[DATA_Y];
					cx = drawX;
					cy = drawY;

					if ((flip & TRANS_MIRROR) != 0)
					{
						x = drawX - ( widths[spr[DATA_GFX]][0] - spr[DATA_X] - spr[DATA_WE] );
					}
					break;

				// E.g. entry 1 {0, 102, 18, 14, 23, 8, 12} at (50, 60): clip (42, 48, 14, 23) and
				// graphic at (-60, 30), so source (102, 18) shows at (42, 48).
				case 7: cx = drawX - spr[DATA_XR];
					cy = drawY - spr[DATA_YR];
					x = drawX - spr[DATA_X] - spr[DATA_XR];
					y = drawY - spr[DATA_Y] - spr[DATA_YR];

					if ((flip & TRANS_MIRROR) != 0)
					{
						// Mirrored, the reference point is measured from the frame's right edge.
						cx = drawX - ( spr[DATA_WE] - spr[DATA_XR] );
						x = drawX - ( widths[spr[DATA_GFX]][0] - spr[DATA_X] - spr[DATA_WE] ) - ( spr[DATA_WE] - spr[DATA_XR] );
					}
					break;

				default: x = 0;
					y = 0;
					cx = 0;
					cy = 0;

					return;

			}

			// Whole-graphic entries keep the caller's clip, which is how drawText and drawNumber
			// cut one glyph out of a font sheet.
			if (spr.length != 1)
			{
				graphics.setClip(cx, cy, spr[DATA_WE], spr[DATA_HE]);
			}

			// One Sprite exists per variant, so its transform and position are set anew on every
			// draw.
			if ((flags[spr[DATA_GFX]] & TRANS_FLAG) != 0)
			{
				Sprite aux;

				aux = (Sprite) images[spr[DATA_GFX]][palette];
				aux.setTransform(flip);

				aux.setPosition(x, y);
				aux.paint(graphics);

			}
			else
			{
				graphics.drawImage((Image) images[spr[DATA_GFX]][palette], x, y, Graphics.TOP | Graphics.LEFT);

			}

			graphics.setClip(0, 0, GameCanvas.GAME_WIDTH, GameCanvas.GAME_HEIGHT);

		}

		catch (Exception e)
		{
			if (e instanceof ArrayIndexOutOfBoundsException)
			{
				return;
			}

			if (e instanceof NullPointerException)
			{
				return;
			}
		}
	}

	/**
	 * Sums glyph width plus spacing per char, trailing spacing included; accented letters count as
	 * their base letter. E.g. "AB" in font 0 with spacing 1: 10 + 1 + 9 + 1 = 21.
	 */
	static int measureText(int fontId, String text, int spacing )
	{
		int w = 0;
		final int len = text.length();
		char c;
		for (int i = 0; i < len; i++ )
		{
			c = text.charAt(i);
			w += spacing + charMetrics[fontId][ encodeChar( c ) & 0xFF ][1];
		}
		return w;
	}

	/**
	 * Draws glyph by glyph through a glyph-sized clip; bits 8 and up of flags pick the font
	 * graphic's palette slot, and glyphs starting at x 128 or more are skipped but still advance
	 * the pen.
	 */
	static void drawText(Graphics g, int fntNum, String text, int x, int y, int spc, int flags )
	{
		int ch, chx = x, chy = y, savedX = 0, savedY = 0, cy = y, endString = text.length(), i = 0, code = 0, fIdx = 0, flip = flags >> 8;
		boolean doble = false;
		Graphics auxG = graphics;
		graphics = g;

		if ((flags & FONT_CENTER) != 0)
		{
			chx = x -= measureText( fntNum, text, spc ) / 2;
		}
		else if ((flags & FONT_RIGHT) != 0)
		{
			chx = x -= measureText( fntNum, text, spc );
		}

		// From here flags only records whether FONT_SELECTABLE was set.
		flags = ((flags & FONT_SELECTABLE) != 0) ? TRANS_MIRROR : 0;

		while (i < endString)
		{
			if (!doble)
			{
				code = encodeChar(ch = text.charAt(i));
			}

			// Second pass of an accented letter: draw the accent glyph with its offset
			if (doble)
			{
				chx += fontOffsets[fntNum][fontPage][0];
				chy += fontOffsets[fntNum][fontPage][1];
			}

			if (chx < 128)
			{
				fIdx = code & 0x00FF;

				// Selectable text lifts each glyph by maxHeights, making the offset negative.
				cy = (flags != 0) ? charMetrics[fntNum][fIdx][4] - maxHeights[fntNum] : charMetrics[fntNum][fIdx][4];

				// The sheet is drawn shifted so the glyph's sheet position lands at (chx, chy +
				// cy), inside this clip.
				graphics.setClip(chx, chy + cy, charMetrics[fntNum][fIdx][1], charMetrics[fntNum][fIdx][3] );
				drawSprite( fontGfx[fntNum], chx - charMetrics[ fntNum ][fIdx][0], chy - charMetrics[fntNum][fIdx][2] + cy, flip, TRANS_NONE );
			}

			// Accented letter: the pen position after the base glyph is saved and the loop repeats
			// with the accent glyph without advancing i; the next pass restores the position. E.g.
			// U+00C1 encodes to 84 << 8: glyph 0 is drawn, then glyph 84 offset by
			// fontOffsets[font][0].
			if (code > 255)
			{
				doble = true;
				savedX = chx + charMetrics[fntNum][fIdx][1]+ spc;
				savedY = chy;
				code = code >> 8;
			}
			else
			{
				if (doble)
				{
					doble = false;
					chx = savedX;
					chy = savedY;
				}
				else
				{
					chx += charMetrics[fntNum][fIdx][1]+ spc;
				}

				i++;
			}
		}

		graphics.setClip(0, 0, GameCanvas.GAME_WIDTH, GameCanvas.GAME_HEIGHT);

		graphics = auxG;
	}

	/**
	 * Digits are placed from the right, so the start is worked out first: with FONT_RIGHT x is the
	 * right edge, otherwise the width is measured and x is the left edge, or the centre with
	 * FONT_CENTER; leading zeros pad to zeros digits.
	 */
	static void drawNumber(Graphics g, int fntNum, int num, int zeros, int x, int y, int spc, int flags )
	{
		int auxCode, digits = 0, mult, cy, cx = x, flip = flags >> 8;
		Graphics auxG = graphics;
		graphics = g;

		if ((flags & FONT_RIGHT) != 0)
		{
			cx++;
		}
		else
		{
			mult = 0;
			digits = 0;
			auxCode = num;

			// E.g. 47 with zeros 3, spc 1, font 0 ('7' is 8 wide, '4' 10, '0' 9): mult = 9 + 11 +
			// 10 - 1 = 29.
			while (auxCode > 0)
			{
				mult += spc + digitMetrics[fntNum][auxCode % 10][1];

				auxCode /= 10;
				digits++;
			}

			if (digits < zeros)
			{
				mult += (zeros - digits) * (spc + digitMetrics[fntNum][0][1]);
			}

			if (mult > 0)
			{
				mult += -spc;
			}

			if ((flags & FONT_CENTER) != 0)
			{
				cx += mult / 2;
			}
			else
			{
				cx += mult;
			}
		}

		digits = 0;

		// Digits are drawn from right to left
		while (num > 0 || digits < zeros)
		{
			// With num 0 and zeros 0 nothing is drawn; zeros 1 draws a single 0.
			auxCode = num % 10;

			cy = ((flags & FONT_SELECTABLE) != 0) ? digitMetrics[fntNum][auxCode][4] - maxHeights[fntNum] : digitMetrics[fntNum][auxCode][4];

			cx += -(digitMetrics[fntNum][auxCode][1] + spc);

			graphics.setClip(cx, y + cy, digitMetrics[fntNum][auxCode][1], digitMetrics[fntNum][auxCode][3] );
			drawSprite( fontGfx[fntNum], cx - digitMetrics[fntNum][auxCode][0], y - digitMetrics[fntNum][auxCode][2] + cy, flip, TRANS_NONE );

			num = num / 10;
			digits++;
		}

		graphics.setClip(0, 0, GameCanvas.GAME_WIDTH, GameCanvas.GAME_HEIGHT);

		graphics = auxG;
	}

	// Maps a character to its glyph index; for accented letters the low byte is the
	// base letter glyph and the next byte the accent glyph, and fontPage selects the accent offset.
	private static int encodeChar(int c)
	{
		// Glyph order: A-Z are 0-25, a-z 26-51, 0-9 52-61, further letters and marks from 62, and
		// any char not listed maps to 89.
		if (c >= 'A' && c <= 'Z')
		{
			c = c - 65;
		}
		else if (c >= 'a' && c <= 'z')
		{
			c = c + -97 + 26;
		}
		else if (c >= '0' && c <= '9')
		{
			c = c + -48 + 52;
		}
		else if (c >= '\u00C0' && c <= '\u00C4')
		{
			// The shift binds looser than the additions, so À to Ä give 83 to 87 shifted left by
			// 8, with base glyph 0; the other groups OR their base glyph into the low byte.
			c = c + -192 + 83 << 8;

			fontPage = 0;

		}
		else if (c >= '\u00C8' && c <= '\u00CA')
		{
			c = 4 | c + -200 + 83 << 8;
			fontPage = 1;

		}
		else if (c == '\u00CB')
		{
			// Diaeresis letters use fixed values with glyph 87 in the high byte: 22276 is 87 << 8
			// | 4.
			c = 22276;
			fontPage = 1;

		}
		else if (c >= '\u00CC' && c <= '\u00CE')
		{
			c = 8 | c + -204 + 83 << 8;
			fontPage = 2;

		}
		else if (c == '\u00CF')
		{
			c = 22280;
			fontPage = 2;

		}
		else if (c >= '\u00D2' && c <= '\u00D6')
		{
			c = 0x0E | c + -210 + 83 << 8;
			fontPage = 3;

		}
		else if (c >= '\u00D9' && c <= '\u00DB')
		{
			c = 0x14 | c + -217 + 83 << 8;
			fontPage = 4;

		}
		else if (c == '\u00DC')
		{
			c = 22292;
			fontPage = 4;

		}
		else if (c >= '\u00E0' && c <= '\u00E4')
		{
			c = 0x1A | c + -224 + 83 << 8;
			fontPage = 5;

		}
		else if (c >= '\u00E8' && c <= '\u00EA')
		{
			c = 0x1E | c + -232 + 83 << 8;
			fontPage = 6;

		}
		else if (c == '\u00EB')
		{
			c = 22302;
			fontPage = 6;

		}
		else if (c >= '\u00EC' && c <= '\u00EE')
		{
			c = 0x51 | c + -236 + 83 << 8;
			fontPage = 7;

		}
		else if (c == '\u00EF')
		{
			c = 22353;
			fontPage = 7;

		}
		else if (c >= '\u00F2' && c <= '\u00F6')
		{
			c = 0x28 | c + -242 + 83 << 8;
			fontPage = 8;

		}
		else if (c >= '\u00F9' && c <= '\u00FB')
		{
			c = 0x2E | c + -249 + 83 << 8;
			fontPage = 9;

		}
		else if (c == '\u00FC')
		{
			c = 22318;
			fontPage = 9;

		}
		else if (c == '\u00D1')
		{
			c = 62;
		}
		else if (c == '\u00F1')
		{
			c = 63;
		}
		else if (c == '\u00C7')
		{
			c = 64;
		}
		else if (c == '\u00E7')
		{
			c = 65;
		}
		else if (c == '\u00DF')
		{
			c = 66;
		}
		else if (c == 0x0021)
		{
			c = 67;
		}
		else if (c == 0x0022)
		{
			c = 68;
		}
		else if (c == 0x0028)
		{
			c = 69;
		}
		else if (c == 0x0029)
		{
			c = 70;
		}
		else if (c == 0x002e)
		{
			c = 71;
		}
		else if (c == 0x002c)
		{
			c = 72;
		}
		else if (c == 0x002F)
		{
			c = 73;
		}
		else if (c == 0x003a)
		{
			c = 74;
		}
		else if (c == 0x003b)
		{
			c = 75;
		}
		else if (c == 0x003f)
		{
			c = 76;
		}
		else if (c == 0x005f)
		{
			c = 77;
		}
		else if (c == 0x00A1)
		{
			c = 78;
		}
		else if (c == 0x00BF)
		{
			c = 79;
		}
		else if (c == 0x002D)
		{
			c = 80;
		}
		else if (c == 0x002B)
		{
			c = 82;
		}
		else if (c == 0x0027)
		{
			c = 88;
		}
		else if (c == 0x0060)
		{
			c = 83;
		}
		else if (c == 0x00B4)
		{
			c = 84;
		}
		else if (c == 0x005E)
		{
			c = 85;
		}
		else if (c == 0x007E)
		{
			c = 86;
		}
		else if (c == 0x00A8)
		{
			c = 87;
		}
		else
		{
			c = 89;
		}

		return c;
	}

	/**
	 * Each line's style byte becomes its palette slot through drawText's flags; lines are drawn
	 * lineSpc apart until the first null.
	 */
	static void drawWrapped(Graphics g, int[] strIds, byte[] strStyle, int x, int y, int w, int fontId, int spc, int lineSpc, int style )
	{
		int i = 0, cy = y;

		wrapText( strIds, strStyle, w, fontId, spc );

		if (lines == null)
		{
			return;
		}

		for (i = 0; i < lines.length; i++)
		{
			if (lines[i] == null)
			{
				return;
			}

			// This exact label is replaced before drawing; the change stays in lines until the
			// next wrapText clears it.
			if (lines[i].equals("left soft key: Select"))
			{
				lines[i] = "5/left soft key: Select";
			}

			drawText( g, fontId, lines[i], x, cy, spc, style | (lineStyles[i] << 8) );
			cy += lineSpc;
		}
	}

	/**
	 * bcuts marks the last break seen while the line was narrower than w; the line up to it is
	 * emitted when a space arrives at width w or more, or at the last char, and the carried word's
	 * width seeds the next line. Each label starts a new line.
	 */
	private static void wrapText(int[] strIds, byte[] strStyle, int w, int fontId, int spc )
	{
		String text;
		int i = 0, cuts = 0, bcuts = 0, j = 0, f = 0, lineW = 0;

		for (int k = 0; k < lines.length; k++)
		{
			lines[k] = null;
		}

		while (j < strIds.length)
		{
			text = Main.labels[strIds[j]];
			while (f < text.length())
			{
				// E.g. "ab cd ef", every glyph plus spacing 5 wide, w 20: the second space arrives
				// at width 25, so "ab " is emitted and "cd" (10) carried; 'f' arrives at 20, so
				// "cd " is emitted and the tail gives "ef".
				if (((text.charAt(f) == ' ') || (f + 1 == text.length() )) && lineW < w)
				{
					bcuts = f + 1;
				}

				if (( (text.charAt(f) == ' ') && (lineW >= w) ) || (f + 1 == text.length() ))
				{
					lines[i] = text.substring( cuts, bcuts );
					lineStyles[i] = strStyle[j];
					lineW = 0;
					for (int hj = bcuts; hj < f; hj++)
					{
						int code = (encodeChar(text.charAt(hj))) & 0x00FF;
						lineW += charMetrics[fontId][code][1] + spc;
					}
					i++;
					cuts = bcuts;
					bcuts = f + 1;
				}

				if (f < text.length())
				{
					int code = (encodeChar(text.charAt(f))) & 0x00FF;
					lineW += charMetrics[fontId][code][1] + spc;
				}
				f++;

				// When the last line already reached the end, cuts equals f here and nothing more
				// is added.
				if (f >= text.length() && cuts < f)
				{
					lines[i] = text.substring( cuts, f );
					lineStyles[i] = strStyle[j];
					i++;
				}
			}
			j++;
			f = cuts = bcuts = lineW = 0;
		}

	}

	/**
	 * flushEntries leaves the counts as they are, so this must run before a frame's addEntry
	 * calls.
	 */
	static void resetEntries()
	{
		for (int i = 0; i < cacheSlots; i++)
		{
			entryCounts[i] = 0;
		}
	}

	// Inserts a sprite into the layer's draw list, kept sorted by y
	static void addEntry(int idSprite, int layer, int xSprite, int ySprite, int palSprite, int fliSprite )
	{
		// Entries with equal y go after those already present; a full layer drops the new sprite.
		// The layer must be 0 or 1, and the values are cast to short.
		int i = 0, j = 0;
		short[][] cache = entryCache[layer];

		if (entryCounts[layer] == maxEntries)
		{
			return;
		}

		while (i < entryCounts[layer] && ySprite >= cache[i][2])
		{
			i++;
		}

		// Shifts the tail down one row, starting from the end, to open slot i.
		for (j = entryCounts[layer] - 1; j >= i; j--)
		{
			for (int k = 0; k < 5; k++)
			{
				cache[j + 1][k] = cache[j][k];
			}
		}
		cache[i][0] = (short) idSprite;
		cache[i][1] = (short) xSprite;
		cache[i][2] = (short) ySprite;
		cache[i][3] = (short) palSprite;
		cache[i][4] = (short) fliSprite;

		entryCounts[layer]++;
	}

	/**
	 * Draws layer 0, then layer 1, each in increasing y, so sprites lower on screen cover those
	 * above them.
	 */
	static void flushEntries()
	{
		for (int i = 0; i < cacheSlots; i++)
		{
			for (int j = 0; j < entryCounts[i]; j++)
			{
				drawSprite( entryCache[i][j][0], entryCache[i][j][1], entryCache[i][j][2], entryCache[i][j][3], entryCache[i][j][4] );
			}
		}
	}
}
