/*
 * Keeps one static menu selector that runs either as a rotating carousel of sprites (dual mode) or
 * as a vertical list of text rows (single mode). setupDual or setupSingle must be called first,
 * and each replaces all shared state, including the per-slot choice array. On each frame, update
 * reads one action from GameScreen and either moves the cursor or cycles the current slot's
 * choice, setting moved when a choice changed and locked when a one-choice slot is selected. Once
 * locked, input is ignored until setup runs again. paint advances the carousel angle toward its
 * target and then draws, so the animation advances once per paint call.
 */
import javax.microedition.lcdui.Graphics;

// =====================================================================================================================
// CAR SELECTOR CLASS ==================================================================================================
// =====================================================================================================================
public final class CarSelector {

    // ***** DUAL MODE SETTINGS ******
    static short originX;
    static short originY;
    /**
     * For each slot, the sprite frames of its choices; paint adds a depth offset plus one to the
     * chosen entry.
     */
    static short[][] dualOptions;

    // ***** SINGLE MODE SETTINGS *****
    public static byte rowSpacing;

    // ***** SHARED SETTINGS *****
    static byte[] choices;
    /**
     * For each slot or row, label indexes into Main.labels, one per choice; in dual mode it may be
     * null, and then no label is drawn.
     */
    static short[][] options;
    static byte slotCount;                   // number of options in selector

    // ***** SELECTOR STATE VARIABLES ******
    static byte cursor;               // option currently selected by user
    static boolean locked;            // TRUE if the user has pressed SELECT on a single-choice option
    /**
     * Set by update only on the frame where a choice changed; cleared at the start of every
     * update.
     */
    static boolean moved;
    static boolean dualMode;


    public static byte tick = 0;

    // ***** DRAWING STATE VARIABLES (shared) ******
    static short labelX;
    static short labelY;
    /**
     * Passed to drawText as is in dual mode; single mode adds the row style shifted left by 8.
     */
    static short labelFlags;
    static byte fontId;
    static byte normalStyle;
    /**
     * Set only by setupSingle; used for the blinking cursor row.
     */
    static byte highlightStyle;
    static byte letterSpacing;


    // CIRCLE RADIUS:
    static short radius;

    // ANGLE OF Z-AXIS TILT:
    static short tiltAngle;

    // RATIO OF CIRCLE FLATTENED ALONG Y-AXIS, relative to overall radius (times 256):
    static int depthScale;

    // SPRITE FRAME OFFSET APPLIED TO THE FARTHEST OPTIONS:
    static short depthSpread;

    // LENGTH OF DISTANCE-FROM-CENTER AXIS ACROSS THE MIDDLE OF THE CIRCLE, SCALED:
    static int halfCircle;      // = radius * depthScale / 256
    static int fullCircle;      // = 2 * halfCircle

    /**
     * Angles use 512 units per turn and stay in 1..512; currentAngle chases targetAngle in paint,
     * and angularVelocity is the last step taken.
     */
    static short currentAngle;
    static short targetAngle;
    static short angularVelocity;


    // DUAL MODE (3D Carousel) SETUP:
    public static void setupDual(short[][] menuItems, short[][] stringIds, int startX, int startY, int radius, int depthScale,
                          int tiltAngle, int depthSpread, int menuItem, int lblX, int lblY, int lblFlags, int lblFont,
                          int lblStyle, int letterSpacing) {


        dualMode = true;
        options = stringIds;
        dualOptions = menuItems;
        originX = (short)startX;
        originY = (short)startY;
        CarSelector.radius = (short)radius;
        CarSelector.depthScale = depthScale;
        CarSelector.tiltAngle = (short)tiltAngle;
        CarSelector.depthSpread = (short)depthSpread;
        // Example: radius 40 and depthScale 128 give halfCircle 20 and fullCircle 40, the depth
        // range that paint maps onto sprite fade.
        halfCircle = radius * depthScale >> 8;
        fullCircle = halfCircle << 1;


        cursor = (byte)menuItem;
        labelX = (short)lblX;
        labelY = (short)lblY;
        labelFlags = (short)lblFlags;
        fontId = (byte)lblFont;
        normalStyle = (byte)lblStyle;
        CarSelector.letterSpacing = (byte)letterSpacing;


        slotCount = (byte)dualOptions.length;
        locked = false;
        moved = false;

        angularVelocity = 0;
        // Cursor c of n slots sits at angle 512 - 512*c/n; with 4 slots, cursor 0 gives 512 and
        // cursor 1 gives 384.
        targetAngle = (short)(512 - 512 * cursor / slotCount);
        // Starting at the target means the carousel does not spin in after setup.
        currentAngle = targetAngle;


        // A fresh array on each setup, so every slot starts on choice 0 and choices from an
        // earlier menu are dropped.
        choices = new byte[menuItems.length];
        for (int i = 0; i < menuItems.length; i++) {
            if (menuItems[i] != null) {
                choices[i] = 0;
            }
        }

    }


    // SINGLE MODE (Vertical Menu) SETUP:
    public static void setupSingle(short[][] menuItems,
                            int startX, int startY, int rowDelta,
                            int menuItem, int lblFlags,
                            int lblFont, int lblStyle,
                            int lblHighlightStyle, int letterSpacing) {

        dualMode = false;
        dualOptions = null;
        options = menuItems;
        originX = (short)startX;
        originY = (short)startY;
        rowSpacing = (byte)rowDelta;

        // Rows may be null; paint and the choice actions skip them, but cursor moves can still
        // land on one.
        slotCount = (byte)menuItems.length;
        cursor = (byte)menuItem;
        locked = false;
        moved = false;

        labelFlags = (short)lblFlags;
        fontId = (byte)lblFont;
        normalStyle = (byte)lblStyle;
        CarSelector.letterSpacing = (byte)letterSpacing;
        highlightStyle = (byte)lblHighlightStyle;


        choices = new byte[menuItems.length];
        for (int i = 0; i < menuItems.length; i++) {
            if (menuItems[i] != null) {
                choices[i] = 0;
            }
        }

    }


    // UPDATE -----------------------------------------------------------------------------------------------------------
    public static void update() {

        // Reset each frame so callers see moved only for the update that changed a choice.
        moved = false;
        // Once locked, no input is read; only a new setup call clears it.
        if (!locked) {

            // Actions 0 and 1 move the cursor in opposite directions in the two modes: 0 turns the
            // carousel to the next slot but moves the list cursor to the previous row.
            if (GameScreen.checkAction(0)) {
                if (dualMode) {
                    // Adding slotCount before % keeps the sum non-negative: with 5 slots, cursor 4
                    // + 1 wraps to 0 and cursor 0 - 1 gives 4.
                    cursor = (byte)((slotCount + cursor + 1) % slotCount);
                    targetAngle = (short)(512 - 512 * cursor / slotCount);
                    // Velocity is seeded with wrapAngleDelta from the current to the new target
                    // angle; paint recomputes it every frame.
                    angularVelocity = (short)RoadRaceScreen.wrapAngleDelta(currentAngle, targetAngle);
                } else {
                    cursor = (byte)((slotCount + cursor - 1) % slotCount);
                }

            } else if (GameScreen.checkAction(1)) {

                if (dualMode) {
                    cursor = (byte)((slotCount + cursor - 1) % slotCount);
                    targetAngle = (short)(512 - 512 * cursor / slotCount);
                    angularVelocity = (short)RoadRaceScreen.wrapAngleDelta(currentAngle, targetAngle);
                } else {
                    cursor = (byte)((slotCount + cursor + 1) % slotCount);
                }

            } else if (GameScreen.checkAction(2)) {
                // In dual mode, action 2 turns like action 1 and action 3 like action 0; in single
                // mode both cycle the current row's choice.
                if (dualMode) {
                    cursor = (byte)((slotCount + cursor - 1) % slotCount);
                    targetAngle = (short)(512 - 512 * cursor / slotCount);
                    angularVelocity = (short)RoadRaceScreen.wrapAngleDelta(currentAngle, targetAngle);
                } else if (options[cursor] != null) {
                    // Left and right cycle the choice of the current row; a row with one option
                    // keeps choice 0 and does not set moved. A null row, which paint skips, has
                    // no choice.
                    byte p = choices[cursor];
                    choices[cursor] =
                        (byte)((options[cursor].length + choices[cursor] - 1) % options[cursor].length);
                    if (p != choices[cursor]) {
                        moved = true;
                    }
                }

            } else if (GameScreen.checkAction(3)) {
                if (dualMode) {
                    cursor = (byte)((slotCount + cursor + 1) % slotCount);
                    targetAngle = (short)(512 - 512 * cursor / slotCount);
                    angularVelocity = (short)RoadRaceScreen.wrapAngleDelta(currentAngle, targetAngle);
                } else if (options[cursor] != null) {
                    byte p = choices[cursor];
                    choices[cursor] =
                        (byte)((options[cursor].length + choices[cursor] + 1) % options[cursor].length);
                    if (p != choices[cursor]) {
                        moved = true;
                    }
                }
            } else if (GameScreen.checkAction(4)) {
                // Selecting a slot with one choice locks the selector; any other slot cycles
                // forward through its choices, which always changes the value and so always sets
                // moved.
                if (dualMode) {
                    if (dualOptions[cursor].length == 1) {
                        locked = true;
                    } else {
                        choices[cursor] =
                            (byte)((dualOptions[cursor].length + choices[cursor] + 1) % dualOptions[cursor].length);
                        moved = true;
                    }
                } else if (options[cursor] != null) {
                    if (options[cursor].length == 1) {
                        locked = true;
                    } else {
                        choices[cursor]=(byte)(((options[cursor].length) + choices[cursor] + 1) % options[cursor].length);
                        moved = true;
                    }
                }
            }
        }
    }


    // PAINT =========================================================================================================================
    public static void paint(Graphics g) {

        // ADVANCES ANIMATION AND DRAWS CAROUSEL

        tick++;

        // Each step is half the wrapped distance left plus one unit in the sign of the previous
        // step, with zero counted as negative; e.g. 40 units to go and a positive velocity give a
        // step of 21.
        if (currentAngle != targetAngle) {    // APPLY SPRING FORCE TOWARDS TARGET VALUE
            angularVelocity = (short)((angularVelocity > 0 ? 1 : -1) +
                                      RoadRaceScreen.wrapAngleDelta(currentAngle, targetAngle) / 2);
            // The angle stays in 1..512, the range of targetAngle (cursor 0 gives 512), for steps
            // down to -512.
            currentAngle = (short)((currentAngle + angularVelocity + 511) % 512 + 1);
        }


        if (dualMode) {

            // DRAW FROM THE BACK (opposite the cursor) TOWARDS THE FRONT, BOTH SIDES ALTERNATELY
            int center = (cursor + (slotCount >> 1)) % slotCount;
            // center is the slot opposite the cursor; each j draws center+j then center-j, so j =
            // 0 draws center twice and the last j reaches the cursor, drawn last. With 5 slots and
            // cursor 0: center 2, then slots 3 and 1, then 4 and 0.
            for (int j = 0; j < 1 + (slotCount >> 1); j++) {

                int offset = j;
                for (int side = 0; side < 2; side++) {

                    // Adding slotCount keeps the index non-negative for negative offsets.
                    int slot = (center + offset + slotCount) % slotCount;

                    // POSITION ON THE FLATTENED CIRCLE
                    int across = radius * RoadRaceScreen.sineTable[128 + (128 + currentAngle + 512 * slot / slotCount) % 512] >> 16;
                    // The >>24 drops 16 bits of table scale and 8 of depthScale, matching
                    // halfCircle = radius*depthScale>>8 at a table value of 65536; at rest the
                    // cursor's slot always reads index 128 here, because its two angle terms
                    // cancel to 640.
                    int depth = radius * RoadRaceScreen.sineTable[(128 + currentAngle + 512 * slot / slotCount) % 512] * depthScale >> 24;
                    // ROTATE BY THE TILT ANGLE
                    int x = across * RoadRaceScreen.sineTable[128 + tiltAngle] + depth * RoadRaceScreen.sineTable[tiltAngle] >> 16;
                    int y = -across * RoadRaceScreen.sineTable[tiltAngle] + depth * RoadRaceScreen.sineTable[128 + tiltAngle] >> 16;

                    // fade maps depth from -halfCircle..halfCircle onto depthSpread..0, and the
                    // cursor's slot always gets 0; e.g. depthSpread 3 and halfCircle 20 give 3 at
                    // depth -20, 2 at depth 0 and 0 at depth 20.
                    int fade = slot == cursor ? 0 : depthSpread - (depth + halfCircle) * depthSpread / fullCircle;
                    SpriteLoader.drawSprite(dualOptions[slot][choices[slot]] + fade + 1, originX + x, originY + y,
                                            0, 0);

                    // Flips the sign so the second pass draws the mirror slot.
                    offset = -offset;
                }
            }


            // LABEL
            if (options != null) {
                // The label shows the cursor slot's current choice, so a non-null options needs a
                // row for every slot.
                SpriteLoader.drawText(g, fontId, Main.labels[options[cursor][choices[cursor]]],
                                        labelX, labelY, letterSpacing, labelFlags);
                return;
            }
        }


        else {

            for (int i = 0; i < slotCount; i++) {
                if (options[i] != null) {
                    int j = originY + i * rowSpacing;
                    // The cursor row uses highlightStyle on two of every four values of
                    // Main.frameCounter, which makes it blink.
                    int style = (i == cursor && ((Main.frameCounter & 3) < 2)) ? highlightStyle : normalStyle;

                    // The style goes above the low 8 bits of the flags passed to drawText.
                    SpriteLoader.drawText(g, fontId, Main.labels[options[i][choices[i]]], originX, j, letterSpacing,
                                            labelFlags + (style << 8));
                }
            }

        }


    }   // END METHOD PAINT =============================================================================================================


    // SET CHOICE =========================================================================================================================

    public static void setValue(int index, int choice) {
        // No range check: index must be a valid slot and choice must be below that slot's choice
        // count, since update and paint index with it; call it after setup, which replaces
        // choices.
        choices[index] = (byte)choice;
    }

}
