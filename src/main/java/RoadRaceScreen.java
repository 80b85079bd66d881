/*
 * Runs one race on a 128-pixel-wide screen. show() reads a track record, builds segment distances,
 * headings and minimap points, puts the cars on a grid and then waits out the load screen.
 * update() moves the cars, drives the pause and quit menus and copies the last car's position into
 * the focus fields. paint() draws the sky, a scrolling backdrop, a pseudo-3D road projected block
 * by block, particles, the HUD and an overlay for the current phase. All state is static and
 * shared, and phase selects the behaviour: 5 loading, 2 countdown, 1 racing, 3 finish banner, 4
 * podium.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RoadRaceScreen extends Screen {

    static int phase;      // Fase de ejecución actual del juego.
    static boolean transitionReady; // La transición a la siguiente pantalla está lista.
    static boolean repaintRequested; // Se ha repintado la pantalla tras pedir la salida.
    static int nextScreen;      // Código de escena siguiente a mostrar.
    /**
     * Points at one of the four rows of projectionCache, the row that projectToScreen or
     * projectSegment filled most recently.
     */
    static int[] projected;
    public static final int[] sineTable = new int[640]; // Tabla de senos: 512 pasos por vuelta; el índice + 128 da el coseno.
    static boolean initialized;
    /**
     * Laps per race in championship play, indexed by ChampionshipScreen.round, so rounds 0 and 1
     * run 3 laps and round 2 runs 4.
     */
    static int lapChoices[] = new int[]{3, 3, 4};
    static Random random = new Random();
    /**
     * Drawn on the podium when selectedChoice is 2; nothing in this class assigns it.
     */
    static String resultText;
    final static int RACER_COUNT = 6;
    /**
     * 1 when selectedChoice is 2, otherwise RACER_COUNT. In both cases cars[carCount - 1] is the
     * car that update, the HUD and the camera follow.
     */
    static int carCount = 6;
    static RacerEntity[] cars = new RacerEntity[carCount];
    static int nextCarIndex;  // Índice del siguiente auto a asignar en el podio.
    /**
     * cardWidth and cardHeight are read from spriteDefs[37] columns 3 and 4 in show(), and they
     * size the black fill beside each podium card.
     */
    static int cardWidth;
    static int cardHeight;
    static int carSlideOffsets[] = new int[RACER_COUNT]; // Desplazamiento horizontal de cada tarjeta de podio.
    /**
     * Set in show() to 3 when selectedChoice is 2, otherwise from lapChoices; lapText is built
     * from it.
     */
    static int lapsTotal;
    static String lapText;
    /**
     * Filled by formatTime. renderHud draws chars 0–1, 2–4 and 5 with different fonts, so the
     * layout m'ss"t must keep these positions.
     */
    static char[] timeDigits = new char[6];
    /**
     * Indexed by gearIndex or gearLevel. renderHud draws these strings only for gearIndex 0 and 1,
     * and for higher gears it draws the number gearIndex - 1, so entry 2 shows as the number 1.
     */
    static final String[] gearNames = {"N", "1", "1", "2", "3", "4", "5", "6", "7"};
    /**
     * While pauseMenuShown is true the cars, the particles and the race clock stop, and the road
     * is not repainted because fullRedraw is cleared. quitPromptShown marks the second,
     * confirmation panel.
     */
    static boolean pauseMenuShown;
    static boolean quitPromptShown;
    static int finishDistance; // Distancia total hasta la línea de meta (en unidades de mundo).
    static boolean finishOnRight; // Indica si la meta está a la derecha de la pista.
    /**
     * One row per map point: [0] track distance at which the point lies, [1] map x, [2] map y.
     * Straights give one row and curves two, and one extra last row closes the loop.
     */
    static int[][] screenPoints;
    static int horizonOffset; // Desplazamiento en X del horizonte para alinear la pista con el auto del jugador.

    /**
     * Indexed by a car's frame from ChampionshipScreen.carFrames and added to 234 to pick the
     * marker sprite for a rival just behind the player.
     */
    static final int[] carSpriteOffsets = {1, 0, 1, 1, 1};

    /**
     * Divisor for sineTable entry times segment length in layoutTrackPoints, which turns a length
     * and heading into a map step.
     */
    static int scaleFull = 134217728;

    /**
     * Band height in pixels used by fillGradientBand; larger values draw fewer, coarser
     * rectangles.
     */
    static int stepSize = 2;

    /**
     * Per-track multiplier speedNum/speedDen for straight lengths in computeSegmentLayout: 5/2 for
     * every track except track 2, which uses 2/1.
     */
    static int[] speedNum = {5, 5, 2, 5, 5, 5};
    static int[] speedDen = {2, 2, 1, 2, 2, 2};

    /**
     * When true, show() loads one texture row and renderTrack draws the road with drawStripes;
     * when false it uses flat bands from fillGradientBand.
     */
    static boolean useRoadImage = false;

    static String[] imagePaths = {

            "/RoadTexture.png"
    };
    /**
     * Set only by show() and only when useRoadImage is true: the first 240 pixels of the texture's
     * top row, plus a 176x2 image filled with one colour.
     */
    static int[] roadRow;
    static Image roadImage;
    static Graphics roadGraphics;

    /**
     * Fixed-point unit for the helpers below: 1.0 is stored as 1,000,000. mulFixed and divFixed
     * rescale by it once so results stay in this format.
     */
    private static final long SCALE = 1000000L;

    /**
     * Converts a whole number to fixed point. For example, 90 becomes 90,000,000.
     */
    private static long toFixed(long value) {
        return value * SCALE;
    }

    /**
     * Truncates toward zero, so 2.7 and -2.7 in fixed point become 2 and -2.
     */
    private static int fromFixed(long value) {
        return (int) (value / SCALE);
    }

    /**
     * Divides the product by SCALE to return a fixed value. Both inputs are fixed, so 0.5 times
     * 0.4 gives 500000·400000/1e6 = 200000.
     */
    private static long mulFixed(long a, long b) {
        return (a * b) / SCALE;
    }

    /**
     * Scales the numerator first, so 1.0/4.0 is 1e12/4e6 = 250000, which is 0.25.
     */
    private static long divFixed(long a, long b) {
        return (a * SCALE) / b;
    }


    /**
     * Sine of 0° to 90° in 5° steps, 19 entries in SCALE units. sineFixed interpolates between
     * neighbours.
     */
    private static final long quarterSineTable[] = {
            0,       // 0°
            87155,   // 5°
            173648,  // 10°
            258819,  // 15°
            342020,  // 20°
            422618,  // 25°
            500000,  // 30°
            573576,  // 35°
            642787,  // 40°
            707106,  // 45°
            766044,  // 50°
            819152,  // 55°
            866025,  // 60°
            906307,  // 65°
            939692,  // 70°
            965925,  // 75°
            984807,  // 80°
            996194,  // 85°
            1000000  // 90°
    };

    /**
     * sineFixed(angleFP): Calcula la función seno para un ángulo en grados en formato punto fijo.
     * El ángulo se normaliza al rango [0, 360) dentro del formato punto fijo.
     * Se usa una tabla de cuartos de seno y se aplica interpolación lineal entre puntos adyacentes.
     * Devuelve el valor del seno también en punto fijo.
     */
    private static long sineFixed(long angleFP) {
        // Mantener ángulo en rango [0, 360) en formato fixed
        long twoPiFP = toFixed(360);
        while (angleFP < 0) angleFP += twoPiFP;
        // After the loop the angle is non-negative, so the remainder lies in [0, 360).
        angleFP %= twoPiFP;

        // sin(a) = -sin(a - 180) for a in [180, 360), so only [0, 180) has to be looked up.
        long sign = 1;
        if (angleFP >= toFixed(180)) {
            angleFP -= toFixed(180);
            sign = -1;
        }
        // sin(a) = sin(180 - a) folds (90, 180) onto (0, 90). For example, 100° becomes 80°, an
        // exact table entry, 984807.
        if (angleFP >= toFixed(90)) {
            angleFP = toFixed(180) - angleFP;
        }

        // The exact ends are handled here. After this check the angle is strictly between 0 and
        // 90, so idx is at most 17 and idx + 1 stays inside the 19-entry table.
        if (angleFP == toFixed(90))
            return sign * SCALE;
        if (angleFP == 0)
            return 0;

        // 90 / 18 is 5 in integer arithmetic, so the step is 5° in fixed point.
        long step = toFixed(90 / (quarterSineTable.length - 1));
        // Table slot at or below the angle. For example, 22° gives 22e6·1e6/5e6 = 4.4e6, which
        // truncates to 4, the 20° entry.
        int idx = fromFixed(divFixed(angleFP, step));
        long base = quarterSineTable[idx];
        long next = quarterSineTable[idx + 1];
        // Fraction of the way from slot idx to idx + 1. For 22° this is (22e6 - 20e6)/5e6 = 0.4,
        // so the result is 342020 + 0.4·80598 = 374259.
        long t = divFixed(angleFP - mulFixed(step, toFixed(idx)), step);
        return sign * (base + mulFixed(next - base, t));
    }

    /**
     * cos(a) = sin(a + 90). A negative sum survives the modulo, but sineFixed lifts it into range
     * again.
     */
    private static long cosFixed(long angleFP) {
        return sineFixed((angleFP + toFixed(90)) % toFixed(360));
    }

    /**
     * Gates the road drawing in paint. openPauseMenu and renderOverlay clear it so the frozen road
     * stays under the panel, and show() and resumeRace set it again.
     */
    static boolean fullRedraw = true;


    // ---------------------------------------------------------------------
    // Campos de distribución: identificadores de sprites y paletas
    // ---------------------------------------------------------------------

    final static byte[] trackIds = {7, 8, 10, 9, 6, 11};
    static int[] menuIds = {36, 160, 161};
    /**
     * Per-track lift of the backdrop: paint draws it with its top at y = 100 minus this value.
     */
    final static int[] backdropOffsets = {39, 41, 41, 43, 49, 54};
    /**
     * Per-track backdrop sprite id, copied into backdropSprite by show().
     */
    static int[] backdropSprites = {59, 61, 65, 63, 57, 67};
    /**
     * cornerIds and markerIds are indexed by trackIndex and passed to SpriteLoader.setActiveIds in
     * show().
     */
    final static short[] cornerIds = {24, 32, 24, 32, 24, 32};
    final static short[] markerIds = {33, 38, 25, 33, 25, 33};
    final static short[] accentIds = {186, 193, 186, 193, 186, 193};
    final static short[] shadowIds = {200, 214, 207, 200, 207, 200};

    // Colores del cielo (arriba, abajo) por entorno.
    final static int[][] skyPalettes = {
            {32202, 10735334},
            {13622760, 8699876},
            {6516858, 10659494},
    };
    static int[] gradientColors = new int[8];  // Buffer con 8 colores intermedios calculados para el degradado del cielo.
    /**
     * Top and height of the checkerboard strip drawn during phase 3, sized from font 0's metrics
     * around text row 65.
     */
    final static int finishBannerY = 65 - SpriteLoader.maxHeights[0] - 10;
    final static int finishBannerHeight = SpriteLoader.lineHeights[0] + 20;

    // Etiquetas del menú de pausa (índices de la cadena de Main.labels).
    final static short[][] pauseMenuLabels = {
            {57},  // Seguir.
            {10, 11},  // Sonido.
            {163, 164, 51},  // Vibración.
            {58},  // Salir.
    };
    /**
     * Options of the confirmation panel. update maps cursor 0 back to the pause menu and cursor 1
     * to leaving the race.
     */
    final static short quitLabels[][] = {
            {40},  // Volver al menú de pausa.
            {39}   // Abandonar la carrera.
    };

    final static int menuY = 14 * (pauseMenuLabels.length - 1) + SpriteLoader.lineHeights[1];
    final static int menuBottom = menuY + 11 + SpriteLoader.lineHeights[0] + 12;
    final static int menuOffset = (140 - menuBottom) / 2;

    /**
     * Half the pixel width of the current option's label plus 2. renderOverlay draws the two
     * arrows at 64 minus and plus this value.
     */
    static int arrowSpread;

    static int[][] scaleRatios = {
            {4, 20}, // Pista 0: factor 4/20 de escala de mundo a pixeles.
            {4, 20}, // Pista 1.
            {4, 20}, // Pista 2.
            {4, 20}, // Pista 3.
            {4, 20}, // Pista 4.
            {4, 20}  // Pista 5.
    };

    /**
     * Map centre x for layoutTrackPoints; selectedChoice 2 uses trialMapCenterX, 104, instead.
     * Both share mapCenterY.
     */
    static int mapCenterX = 102;

    static int trialMapCenterX = 104;

    static int mapCenterY = 43;

    // Colores de los márgenes por pista; el índice alterna por bloque.
    final static int[][] roadColors = {
            {-4676995, -4676995, -55543179, -55543179},
            {-11637471, -11637471, -63544567, -63544567},
            {-4676995, -4676995, -55547291, -55547291},
            {-11637471, -11637471, -63544567, -63544567},
            {-8098241, -8098241, -59219397, -59219397},
            {-8098241, -8098241, -59219397, -59219397},
    };
    /**
     * Road surface colour indexed by ci, the block colour index, so it changes every two blocks
     * like roadColors.
     */
    final static int[] shoulderColors = {-10395295, -10395295, -11382190, -11382190};

    // Etiquetas con los puestos 1-6.
    final static String[] formatLabels = {"1", "2", "3", "4", "5", "6"};
    /**
     * Each flag forces one HUD area to be redrawn: hudDirty the whole bar, the others the gear,
     * lap and position boxes. frameDirty is set by update and cleared by paint, so paint draws
     * only after an update.
     */
    static boolean hudDirty;
    static boolean gearDirty;
    static boolean lapDirty;
    static boolean rankDirty;
    static boolean frameDirty;

    /**
     * One track record from the resource: [0] segment count, [1..2] start heading (low byte
     * first), then three bytes per segment: length, flags, curvature.
     */
    static byte[] rawData;

    static int backdropSprite; // Sprite del paisaje de fondo.

    /**
     * Start heading of each track on a 512-step circle, set by loadTrack; layoutTrackPoints adds
     * it to every segment heading.
     */
    static int trackHeadings[] = new int[6];

    /**
     * One row of 7 ints per segment: [0] length in world units, [1] total turn in heading steps,
     * [2] distance at its start, [3] heading at its start, [5] signed curvature per 1024 units,
     * [6] flag bits for markings and roadside sprites.
     */
    static int trackSegments[][];

    /**
     * Sum of segment lengths. After computeSegmentLayout it is a multiple of 4096, so the road
     * divides into whole 4096-unit blocks.
     */
    static int trackLength;

    static int halfTrackLength;

    static int trackIndex;
    /**
     * Copied from the last car in each update: position on the lap, segment, progress into it,
     * interpolated heading and total distance. The renderers and the backdrop read these.
     */
    static int playerPos;
    static int playerDistance;
    static int focusSegment;
    static int focusOffset;
    static int focusHeading;
    static int playerIndex;

    /**
     * Wall-clock millisecond stamps. raceStartTime and countdownStart are -1 until the countdown
     * and race begin. pausedTime adds up the paused intervals so the clock shown is now -
     * raceStartTime - pausedTime.
     */
    static long countdownStart;
    static long loadStartTime;
    static long now;
    static long raceStartTime;
    static long pausedTime;
    static long pauseStart;
    static long lapStartTime;
    static long phaseStartTime;
    static long finishTime;
    /**
     * rankBlinkTime and lapBlinkTime start a 3-second blink of the HUD position and lap numbers.
     * noticeEndTime keeps noticeText on screen while it is later than now. This class only reads
     * them, apart from resetting the blink stamps.
     */
    static long rankBlinkTime;
    static long lapBlinkTime;
    static String noticeText;
    static long noticeEndTime;

    /**
     * Clears the flags that update and paint test, so both stay idle until show() sets
     * initialized.
     */
    public RoadRaceScreen() {
        transitionReady = false;
        repaintRequested = false;
        transitionActive = false;
        initialized = false;
        GameCanvas.loadedCount = 0;
        GameScreen.titleMusicStarted = false;
        ChampionshipScreen.musicSwitched = true;
    }

    /**
     * layoutTrackPoints(): Calcula la distribución acumulada de los tramos y los puntos X-Y
     * del trazado, escalados y centrados en (centerX, centerY).
     */
    static void layoutTrackPoints(int centerX, int centerY) {
        int pointCount = 0;
        int outIdx = 0;
        int segOffset = 0;
        int headingAcc = 0;
        trackLength = 0;
        for (int i = 0; i < trackSegments.length; i++) {
            // Integer division comes first, so the turn is floor(length/1024)·curvature. For
            // example, 8192 units at curvature 3 turn 24 of the 512 steps in a full circle.
            trackSegments[i][1] = trackSegments[i][0] / 1024 * trackSegments[i][5];
            trackSegments[i][2] = segOffset;
            trackSegments[i][3] = headingAcc;
            segOffset += trackSegments[i][0];
            // headingAcc holds each segment's start heading relative to the track's heading,
            // reduced modulo 512.
            headingAcc = (headingAcc + trackSegments[i][1]) % 512;
            trackLength += trackSegments[i][0];
        }
        halfTrackLength = trackLength >> 1;
        // Los tramos rectos aportan un punto y las curvas dos.
        for (int i = 0; i < trackSegments.length; i++) {
            // This count has to match the loop below, which writes one row per straight and two
            // per curve.
            pointCount += trackSegments[i][1] == 0 ? 1 : 2;
        }
        // The extra row at index pointCount closes the loop: it gets one full lap of distance and
        // map position (0, 0), the place where drawing starts.
        screenPoints = new int[pointCount + 1][3];
        int heading = trackHeadings[trackIndex];
        int posX = 0;
        int posY = 0;
        // trackSegments[0][2] is 0 after the loop above, so this row's distance is trackLength.
        screenPoints[pointCount][0] = trackSegments[0][2] + trackLength;
        screenPoints[pointCount][1] = 0;
        screenPoints[pointCount][2] = 0;
        for (int i = 0; i < trackSegments.length; i++) {
            if (trackSegments[i][1] == 0) {
                screenPoints[outIdx][0] = trackSegments[i][2];
                screenPoints[outIdx][1] = posX;
                screenPoints[outIdx][2] = posY;
                try {
                    // Index 128 + heading is the cosine, so a straight steps by (cos,
                    // sin)·length/scaleFull from the current point.
                    int nextX = (int) (posX + (long) sineTable[128 + heading] * trackSegments[i][0] / scaleFull);
                    int nextY = (int) (posY + (long) sineTable[heading] * trackSegments[i][0] / scaleFull);
                    outIdx++;
                    posX = nextX;
                    posY = nextY;
                } catch (Exception e) {
                }
            } else {
                // Each half of a curve is drawn as a chord. Its direction is the half's start
                // heading plus a quarter of the total turn, the mid-angle of that half. The added
                // 512 keeps the modulo non-negative for left turns.
                int startAngle = (trackHeadings[trackIndex] + trackSegments[i][3] + trackSegments[i][1] / 4 + 512) % 512;
                for (int half = 0; half < 2; half++) {
                    screenPoints[outIdx][0] = trackSegments[i][2] + trackSegments[i][0] * half / 2;
                    screenPoints[outIdx][1] = posX;
                    screenPoints[outIdx][2] = posY;
                    // Half 1 adds half the turn. For a turn of 24 the chords point 6 and 18 steps
                    // past the curve's start heading.
                    int angle = (startAngle + trackSegments[i][1] / 2 * half + 512) % 512;
                    int nextX = posX + (int) ((long) sineTable[128 + angle] * (trackSegments[i][0] / 2) / scaleFull);
                    int nextY = posY + (int) ((long) sineTable[angle] * (trackSegments[i][0] / 2) / scaleFull);
                    posX = nextX;
                    posY = nextY;
                    outIdx++;
                }
                // After a curve the heading is the start heading plus the full turn, so the next
                // straight carries on where the arc ended.
                heading = (trackHeadings[trackIndex] + trackSegments[i][3] + trackSegments[i][1] + 512) % 512;
            }
        }
        int maxX;
        // outIdx now equals pointCount, the closing row, so the extremes start at (0, 0). That is
        // still 0 after scaling.
        int minX = maxX = screenPoints[outIdx][1];
        int maxY;
        int minY = maxY = screenPoints[outIdx][2];
        for (int i = 0; i < screenPoints.length; i++) {
            // Map scale per track, 4/20 for all six. For example, a raw x of 250 becomes 50.
            screenPoints[i][1] = screenPoints[i][1] * scaleRatios[trackIndex][0] / scaleRatios[trackIndex][1];
            screenPoints[i][2] = screenPoints[i][2] * scaleRatios[trackIndex][0] / scaleRatios[trackIndex][1];
            if (screenPoints[i][1] < minX) {
                minX = screenPoints[i][1];
            }
            if (screenPoints[i][2] < minY) {
                minY = screenPoints[i][2];
            }
            if (screenPoints[i][1] > maxX) {
                maxX = screenPoints[i][1];
            }
            if (screenPoints[i][2] > maxY) {
                maxY = screenPoints[i][2];
            }
        }
        int width = maxX - minX;
        int height = maxY - minY;
        // Moves the bounding box so its centre lands on (centerX, centerY). For example, x from
        // -30 to 50 (width 80) and centerX 102 give shiftX 92 and a span of 62 to 142.
        int shiftX = -minX + (centerX - (width >> 1));
        int shiftY = -minY + (centerY - (height >> 1));
        for (int i = 0; i < screenPoints.length; i++) {
            screenPoints[i][1] += shiftX;
            screenPoints[i][2] += shiftY;
        }
    }

    /**
     * computeSegmentLayout(): Escala la longitud de los tramos rectos según la pista, reubica
     * los puntos del trazado y recalcula la distribución acumulada, ajustando la longitud
     * total a un múltiplo de 4096.
     */
    private static void computeSegmentLayout() {
        int segOffset = 0;
        int headingAcc = 0;
        int outIdx = 0;
        int trackPos = 0;

        // Fase 1: escalar longitud de cada tramo recto.
        for (int i = 0; i < trackSegments.length; i++) {
            // Straights are stretched by speedNum/speedDen and rounded down to a multiple of 4096.
            // For example, 20480 on track 0 gives 51200, which becomes 49152. The rows in
            // screenPoints must be in the order layoutTrackPoints wrote them, one per straight and
            // two per curve.
            if (trackSegments[i][5] == 0) {
                // Tramo recto: escala la longitud y registra el punto inicial.
                trackSegments[i][0] = trackSegments[i][0] * speedNum[trackIndex] / speedDen[trackIndex] / 4096 * 4096;
                // Each straight's map point takes the new running distance; only column 0 changes,
                // and the map coordinates stay as laid out.
                screenPoints[outIdx][0] = trackPos;
                trackPos += trackSegments[i][0];
                outIdx++;
            } else {
                // Tramo curvo: desplaza los dos puntos de la curva para mantener continuidad.
                int offset = trackPos - screenPoints[outIdx][0];
                // Both rows of a curve move by the same amount, so the half-length gap between
                // them stays; curve lengths are not scaled.
                for (int j = 0; j < 2; j++) {
                    screenPoints[outIdx][0] += offset;
                    outIdx++;
                }
                trackPos += trackSegments[i][0];
            }
        }
        // The closing row takes the new lap length, the sum before the final rounding below.
        screenPoints[outIdx][0] = trackPos;

        // Fase 2: calcular layout acumulativo. Cada segmento tiene [1]=giro, [2]=distAcum, [3]=rumbo inicial.
        trackLength = 0;
        int i;
        for (i = 0; i < trackSegments.length; i++) {
            trackSegments[i][1] = trackSegments[i][0] / 1024 * trackSegments[i][5];
            trackSegments[i][2] = segOffset;
            trackSegments[i][3] = headingAcc;
            segOffset += trackSegments[i][0];
            headingAcc += trackSegments[i][1];
            headingAcc %= 512;
            trackLength += trackSegments[i][0];
        }

        // Ajuste fino de longitud total para ser múltiplo de 4096 unidades.
        int remainder = trackLength - (trackLength / 4096 * 4096);
        // Curves are not rounded, so the total may not be a multiple of 4096; the remainder is
        // taken off the last segment. For example, 102500 leaves remainder 4196, giving
        // trackLength 98304.
        trackLength -= remainder;
        trackSegments[i - 1][0] -= remainder;

        halfTrackLength = trackLength >> 1;
    }

    /**
     * Runs the whole load: assets, sky gradient, projection constants, track geometry and grid. It
     * then busy-waits until 1.5 s have passed since loading began and enters the countdown. Phase
     * is 5 throughout, so paint draws only the progress bar.
     */
    public final void show() {
        if (useRoadImage) {
            try {
                // Creation or pixel-read errors are swallowed, so a missing texture leaves roadRow
                // null.
                Image src = Image.createImage(imagePaths[0]);
                roadRow = new int[240];
                src.getRGB(roadRow, 0, 240, 0, 0, 240, 1);
                roadImage = Image.createImage(176, 2);
                roadGraphics = roadImage.getGraphics();
                roadGraphics.setColor(0xffff0000);
                roadGraphics.fillRect(0, 0, 176, 2);
            } catch (Exception e) {
            }
        }

        // Leftover transition flags from a previous race are cleared so update does not switch
        // screens at once.
        transitionActive = repaintRequested = transitionReady = false;
        SpriteLoader.progressMax = 100;
        SpriteLoader.progressValue = 0;
        SpriteLoader.repaintEnabled = true;
        phase = 5;
        trackIndex = ChampionshipScreen.selectedTrack;
        loadStartTime = System.currentTimeMillis();
        // Sprite ids the race needs. The track sprite is chosen with
        // ChampionshipScreen.selectedTrack, the same value as trackIndex assigned just above.
        SpriteLoader.setActiveIds(new short[]{1, 13, 2, 3, trackIds[ChampionshipScreen.selectedTrack], 12, 17, 22, markerIds[trackIndex], 26, cornerIds[trackIndex], 37, (short) (39 + trackIndex), 45});
        SpriteLoader.setPaletteData(3, new byte[]{-1, 0, 1, 2, 3});
        SpriteLoader.setPaletteData(26, new byte[]{-1, 0, 1, 2, 3, 9});
        SpriteLoader.setPaletteData(1, new byte[]{-1, 8});
        SpriteLoader.setPaletteData(13, new byte[]{-1, 7});
        SpriteLoader.setPaletteData(37, new byte[]{10, -1, 11});

        SpriteLoader.releaseUnused();

        // Builds 8 sky colours between the top and bottom palette colours at fractions (i+1)/8, so
        // entry 7 equals the bottom colour. Each pass handles the lowest byte, shifts the result
        // right 8 and puts the new byte at bit 16, so after three passes the channels are back in
        // place.
        for (int i = 0; i < 8; i++) {
            int skyTop = skyPalettes[ChampionshipScreen.raceCondition][0];
            int skyBot = skyPalettes[ChampionshipScreen.raceCondition][1];
            gradientColors[i] = 0;
            for (int j = 0; j < 3; j++) {
                gradientColors[i] >>= 8;
                gradientColors[i] |= (((skyTop & 0xff) + (((skyBot & 0xff) - (skyTop & 0xff)) * (i + 1)) / 8)) << 16;
                skyTop >>= 8;
                skyBot >>= 8;
            }
        }

        SpriteLoader.repaintEnabled = false;
        frameDirty = false;

        // Fixes the projection: far limit 29192 units, near limit 5240, a 45° view, screen columns
        // 0 to 128, and road rows 100 (far) to 144 (near).
        projectSetup(29192, 5240, 45, 0, 100, 128, 144, 28, 0);

        timeDigits[2] = '\'';
        timeDigits[5] = '"';
        loadTrack(trackIndex);

        // The order matters: loadTrack fills the segments, layoutTrackPoints draws the map from
        // the raw lengths, and computeSegmentLayout then stretches the lengths and remaps only the
        // distance column of screenPoints.
        layoutTrackPoints(GameScreen.selectedChoice == 2 ? trialMapCenterX : mapCenterX, mapCenterY);
        computeSegmentLayout();

        // selectedChoice 2 runs a single car, which is also the player, starting one block (4096)
        // before the line.
        if (GameScreen.selectedChoice == 2) {
            carCount = 1;
            lapsTotal = 3;
            cars[0] = new RacerEntity(true, 0, trackLength - 4096, 0, 0);
        } else {
            carCount = RACER_COUNT;
            lapsTotal = lapChoices[ChampionshipScreen.round];
            // ov lists grid slots 0–5. Half the time slots 4 and 5 swap, giving {0,1,2,3,5,4}.
            int ov[] = new int[RACER_COUNT];
            for (int i = 0; i < RACER_COUNT; i++)
                ov[i] = i;
            if ((GameCanvas.random.nextInt() & 1) == 0) {
                ov[4]++;
                ov[5]--;
            }
            for (int i = 0; i < RACER_COUNT; i++) {
                // rsel never picks the last remaining entry, and the last car takes slot 0 because
                // % 0 would throw. So the last car, the player, always gets ov[5], slot 5 or 4, in
                // the back row.
                int rsel = i == RACER_COUNT - 1 ? 0 : Math.abs(GameCanvas.random.nextInt() % (RACER_COUNT - i - 1));
                int id = ov[rsel];
                // The first argument is true only for the last car. A slot id sets the distance:
                // 4096 back per row of two (id >> 1). Its low bit sets the side: -2000 or +2000
                // laterally. For example, slot 5 starts at trackLength - 12288 on the +2000 side.
                cars[i] = new RacerEntity(
                        i == carCount - 1,
                        i,
                        trackLength - 4096 - (id >> 1) * 4096, -2000 + (id & 1) * 4000,
                        ChampionshipScreen.carFrames[i]);
                // Removes the chosen slot, so no two cars share one.
                for (int j = rsel; j < RACER_COUNT - 1; j++)
                    ov[j] = ov[j + 1];
            }
        }

        backdropSprite = backdropSprites[ChampionshipScreen.selectedTrack];
        lapText = "/" + lapsTotal;
        pauseStart = pausedTime = now = 0;

        for (int i = 0; i < laneTypes.length; i++)
            laneTypes[i] = -1;

        // -1 marks an empty place; the podium skips -1 entries and case 0 in handleInput fills
        // them.
        for (int i = 0; i < ChampionshipScreen.placements.length; i++) {
            ChampionshipScreen.placements[i] = -1;
            ChampionshipScreen.placementPoints[i] = -1;
        }

        // 128 puts every podium card just off the right edge; paint slides them in 17 pixels per
        // frame.
        for (int i = 0; i < carSlideOffsets.length; i++)
            carSlideOffsets[i] = 128;

        nextCarIndex = 0;

        clearParticles();

        initialized = true;
        pauseMenuShown = quitPromptShown = false;

        cardWidth = SpriteLoader.spriteDefs[37][3];
        cardHeight = SpriteLoader.spriteDefs[37][4];

        viewNear = 1;
        focusLateral = 0;

        // Needs viewNear and focusLateral set just above. With focusLateral 0 this is about
        // 64·4000 / 1712 ≈ 149 pixels for 4000 units of side offset. Rival markers in render scale
        // by it.
        horizonOffset = projectToScreen(4000, 4240)[0] - 64;

        // A huge value keeps the warning in paint (drawn when 90000 units or fewer remain) hidden
        // until computeFinishDistance sets a real distance.
        finishDistance = 10000000;
        lapBlinkTime = rankBlinkTime = 0;
        // Each of the 16 lane entries gets a random type from 1 to 7.
        for (int i = 0; i < laneTypes.length; i++)
            laneTypes[i] = 1 + Math.abs(GameCanvas.random.nextInt()) % 7;

        // Forces the first paint to draw the whole HUD and the road.
        hudDirty = rankDirty = lapDirty = gearDirty = fullRedraw = true;
        while (System.currentTimeMillis() - loadStartTime < 1500) Thread.yield();

        // -1 makes the HUD show 0:00 and tells paint to stamp countdownStart on the first
        // countdown frame.
        raceStartTime = countdownStart = -1;
        phase = 2;
        GameCanvas.playSound(1, 1);
    }

    public final void update() {
        if (!initialized) return;
        // Switches screens only after paint has run once with transitionActive set. paint sets
        // repaintRequested and then transitionReady, so at least one frame is drawn in between.
        if (transitionActive && transitionReady) {
            // nextScreen -1 returns to GameScreen; any other value opens ChampionshipScreen with
            // that value.
            Main.pushScreen(nextScreen == -1 ? new GameScreen() : new ChampionshipScreen(nextScreen));
            return;
        }

        now = System.currentTimeMillis();
        // For the first 20 s of a race, loadedCount grows by Main.timeStep on every update.
        if (phase == 1 && now - raceStartTime < 20000) GameCanvas.loadedCount += Main.timeStep;
        // Only confirmations (locked) and sideways moves (moved) act here; cursor movement itself
        // happens in CarSelector.update, called from handleInput.
        if (pauseMenuShown) {
            if (quitPromptShown) {
                if (CarSelector.locked) {
                    switch (CarSelector.cursor) {
                        case 0:  // Volver al menú de pausa
                            GameCanvas.playSound(0, 1);
                            openPauseMenu();
                            // Leaves the cursor on the pause menu's last item (Salir) instead of
                            // the first item that openPauseMenu selects.
                            CarSelector.cursor = 3;
                            break;
                        // Leaving starts the transition and saves progress. nextScreen -1 makes
                        // the later update return to GameScreen.
                        case 1:  // Abandonar la carrera
                            GameCanvas.playSound(0, 1);
                            startTransition(6);
                            nextScreen = -1;
                            Main.saveProgress();
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // A sideways move on item 1 toggles sound just as confirming it does. Item 2,
                // vibration, is handled in handleInput.
                if (CarSelector.moved) {
                    CarSelector.moved = false;
                    if (CarSelector.cursor == 1) {
                        GameCanvas.soundEnabled = !GameCanvas.soundEnabled;
                        GameCanvas.playSound(0, 1);
                    }
                } else if (CarSelector.locked) {
                    switch (CarSelector.cursor) {
                        case 0:  // Seguir
                            GameCanvas.playSound(0, 1);
                            resumeRace();
                            break;
                        case 1:  // Sonido
                            GameCanvas.soundEnabled = !GameCanvas.soundEnabled;
                            GameCanvas.playSound(0, 1);
                            break;
                        case 3:  // Salir: pedir confirmación
                            GameCanvas.playSound(0, 1);
                            fullRedraw = true;
                            // The early return skips the arrowSpread update and the car update for
                            // this tick.
                            GameScreen.showPanel(96, 0, quitLabels, 70);
                            quitPromptShown = true;
                            return;
                        default:
                            break;
                    }
                }
            }
            // Width of the label shown for the cursor's current choice; renderOverlay places the
            // side arrows from it.
            arrowSpread = SpriteLoader.measureText(
                    CarSelector.fontId,
                    Main.labels[CarSelector.options[CarSelector.cursor][CarSelector.choices[CarSelector.cursor]]],
                    CarSelector.letterSpacing
            ) / 2 + 2;
        }
        switch (phase) {
            // Phase 3, the finish banner, lasts 3.5 s, then the podium starts. phaseStartTime is
            // restamped because the podium waits 5 s on it before accepting input.
            case 3:
                if (now - phaseStartTime > 3500) {
                    phase = 4;
                    phaseStartTime = now;
                }
                break;
            default:
                break;
        }

        // Cars only move while the pause menu is not shown.
        if (!pauseMenuShown) {
            for (int i = 0; i < carCount; i++) cars[i].update();
        }
        // The camera and HUD always follow cars[carCount - 1]. The car updates above must run
        // first so these copies are current.
        playerIndex = carCount - 1;
        playerPos = cars[playerIndex].trackPos;
        focusSegment = cars[playerIndex].segmentIndex;
        focusOffset = cars[playerIndex].segmentProgress;
        // Interpolates heading through the segment. For example, start heading 100, turn 24,
        // length 8192 and progress 4096 give 112. A zero-length segment would divide by zero.
        focusHeading = trackSegments[focusSegment][3] + focusOffset * trackSegments[focusSegment][1] / trackSegments[focusSegment][0];
        playerDistance = cars[playerIndex].totalDistance;
        frameDirty = true;
    }

    /**
     * Reads one track from the resource: a table of six 2-byte offsets, then the records. Fills
     * rawData, trackHeadings[idx] and a new trackSegments with lengths, flags and curvatures. The
     * later fields are left for layoutTrackPoints.
     */
    static void loadTrack(int idx) {
        trackLength = 0;
        InputStream is = GameCanvas.instance.getClass().getResourceAsStream("/trk.png");
        try {
            // Each table entry is 2 bytes, so entry idx starts at byte idx·2.
            is.skip(idx * 2);
            // The offset is stored low byte first; the high byte is shifted into bits 8–15.
            int o = is.read();
            if (o < 0) o = 256 + o;
            int o1 = is.read() << 8;
            // Skips the rest of the 12-byte table, reaching byte 12, and then offset - 12 more
            // bytes, so the offset counts from the start of the file.
            is.skip((6 - idx - 1) * 2 + (o + o1 - 12));
            int rc = is.read();
            // Room for the count byte, the two heading bytes and three bytes per segment.
            rawData = new byte[3 + rc * 3];
            rawData[0] = (byte) rc;
            is.read(rawData, 1, 2 + rc * 3);
        } catch (IOException ioexception) {
        }
        try {
            is.close();
        } catch (Exception e) {
        }
        int nc = rawData[0];
        // Heading low byte made unsigned, then high byte added, so bytes 0x2C,0x01 give 300.
        int m1 = rawData[1];
        if (m1 < 0) m1 = 256 + m1;
        m1 += rawData[2] << 8;
        trackHeadings[idx] = m1;
        trackSegments = new int[nc][7];
        for (int i = 0; i < nc; i++) {
            // The length byte is unsigned and counts 1024-unit steps, so 20 means 20480 units.
            trackSegments[i][0] = rawData[3 + i * 3];
            if (trackSegments[i][0] < 0) trackSegments[i][0] = 256 + trackSegments[i][0];
            trackSegments[i][0] = 1024 * trackSegments[i][0];
            // Flag bits used elsewhere: 1 and 2 right and left kerbs, 4 and 8 right and left
            // roadside sprites, 0x10 centre line, 0x20 the stretch computeFinishDistance looks
            // for.
            trackSegments[i][6] = rawData[4 + i * 3];
            // Signed curvature: 0 means straight. computeFinishDistance treats a positive value as
            // a turn to the right.
            trackSegments[i][5] = rawData[5 + i * 3];
        }
    }

    /**
     * Shortest signed difference between two headings on the 512-step circle, for inputs 0 to 511.
     * For example, from 500 to 10 the raw -490 becomes 22.
     */
    final static int wrapAngleDelta(int from, int to) {
        int delta = to - from;
        if (delta > 256 || delta < -256)
            delta = from < 256 ? delta - 512 : delta + 512;
        return delta;
    }

    /**
     * Same as wrapAngleDelta on the lap ring. For example, with trackLength 98304, from 90000 to
     * 2000 the raw -88000 becomes 10304, meaning just ahead.
     */
    private static int wrapDistanceDelta(int from, int to) {
        int delta = to - from;
        if (delta > halfTrackLength || delta < -halfTrackLength)
            delta = from < halfTrackLength ? delta - trackLength : delta + trackLength;
        return delta;
    }

    /**
     * runningOffset is the sideways road drift so far in a render pass. segmentCounter alternates
     * so each projectSegment call moves it once.
     */
    static int runningOffset;
    static int segmentCounter;
    /**
     * Per block: [0] track distance, [1] lateral centre. renderTrack fills them, starting at index
     * 2 and going backward to 0 and then forward, and findScreenPoint reads them.
     */
    static int[][] segmentPoints = new int[16][2];
    static int pointIndex;
    /**
     * Distance covered by the blocks renderTrack projected, in 4096 steps. findScreenPoint rejects
     * distances beyond it.
     */
    static int trackSpan;
    /**
     * Shared output of findScreenPoint; callers must copy the values before the next call.
     */
    static int[] resultPoint = new int[2];

    /**
     * Maps a track distance and a lateral offset into road space by interpolating the centres of
     * the two surrounding blocks. For example, 1024 units into a block whose centres go from 0 to
     * 400 gives 100 + lateralOffset. Returns null outside the drawn span.
     */
    static int[] findScreenPoint(int distance, int lateralOffset) {
        // segmentPoints[0] is the farthest block behind the player, so offset counts from the back
        // of the drawn road.
        int offset = wrapDistanceDelta(segmentPoints[0][0], distance);
        if (offset >= 0 && offset <= trackSpan) {
            int segIdx = offset / 4096;
            int localOff = offset - segIdx * 4096;
            resultPoint[0] = localOff * (segmentPoints[segIdx + 1][1] - segmentPoints[segIdx][1]) / 0x1000 + lateralOffset + segmentPoints[segIdx][1];
            // Depth measured from 8336 units behind the player, the origin projectSegment uses for
            // wp.
            resultPoint[1] = wrapDistanceDelta(playerPos - 3096 - 5240, distance);
            return resultPoint;
        }
        return null;
    }

    /**
     * Colour and width pairs for one row of the textured road. The widths 2+4+3+2+40+2+3+4+2 add
     * up to 62, which is stripeWidths[0], so the pieces fill the row.
     */
    static int stripeColors[] = {0x303030, 2, 0xb0b0b0, 4, 0x707070, 3,
            0x303030, 2, 0x707070, 40, 0x303030, 2,
            0x707070, 3, 0xb0b0b0, 4, 0x303030, 2};
    static int stripeWidths[] = {62};

    /**
     * Sixteen lane entries. renderTrack steps li through them with distance and refills any entry
     * still at -1 with a random 1 to 7.
     */
    static int laneTypes[] = new int[16];

    /**
     * farDepth and farHalfWidth are set by projectSetup: the far limit of the view and the
     * half-width visible there.
     */
    static long farDepth;
    static int farHalfWidth;

    /**
     * nearDepth is the near limit of the view, where road rows reach nearRow.
     */
    static long nearDepth;

    /**
     * The player's lateral position, set each painted frame; it is the lateral value that projects
     * to screen column 64.
     */
    static int focusLateral;

    /**
     * Near plane distance; show() sets it to 1 and both projections subtract it from depths.
     */
    static long viewNear;

    /**
     * screenLeftX, screenMidX and screenRightX are the screen columns used for lateral mapping: 0,
     * 64 and 128 with show()'s values.
     */
    static int screenLeftX;

    /**
     * Screen rows at the far and near depth limits, 100 and 144. Rows in between follow a
     * parabola.
     */
    static long farRow;
    static int screenMidX;
    static int screenRightX;
    static long nearRow;
    private static int halfWidth;

    /**
     * Four result rows used in turn. A returned array stays valid only for three more projections,
     * enough for renderTrack to keep the up and down rows of a block.
     */
    static int projectionCache[][] = new int[4][4];

    static int cacheIndex = 0;

    /**
     * Projects one block boundary at segStart. It returns [0] left road edge x, [1] screen row,
     * [2] depth and [3] right edge x; sz is the road's half-width (4000) and w the signed block
     * step (0 or ±4096). It also records the block's centre in segmentPoints.
     */
    private static int[] projectSegment(int segStart, int sz, int ti, int dt, int carScreenY, int w) {
        // Depth from a camera 8336 units behind the player. The player's own block edge is at most
        // 4095 behind the player, so its depth is at least 4241.
        long wp = 8336 + wrapDistanceDelta(playerPos, segStart);
        if (segStart < carScreenY && carScreenY - segStart < halfTrackLength)
            wp += trackLength;

        // Heading at dt units into segment ti, relative to the camera's heading.
        int lh = trackSegments[ti][3] + dt * trackSegments[ti][1] / trackSegments[ti][0] - focusHeading;
        // Wraps to the shortest turn, as in wrapAngleDelta but relative to focusHeading.
        if (lh > 256 || lh < -256) lh = focusHeading < 256 ? lh - 512 : lh + 512;
        // Clamped just under a quarter turn (128) so the cosine divisor below is never zero.
        if (lh > 127) lh = 127;
        else if (lh < -127) lh = -127;
        // Back into 0..511 so a negative heading indexes the table, since index 128 + lh is its
        // cosine.
        lh = (512 + lh) % 512;
        // Sideways drift over one block: w·tan(lh). For lh 0 or w 0 it is 0, so a straight road
        // ahead stays centred.
        int hv = (int) ((long) w * sineTable[lh] / sineTable[128 + lh]);

        // The block's centre line; the left edge is sz units to the left of it.
        int x = runningOffset + hv;
        long y = -sz + x;
        segmentPoints[pointIndex][0] = segStart;
        segmentPoints[pointIndex][1] = x;
        // segmentCounter is even on entry and goes up twice per call. So only the second check
        // fires, and each call moves runningOffset once, by hv, and curvature accumulates block by
        // block.
        if ((segmentCounter & 1) != 0) runningOffset = x;
        segmentCounter++;
        try {
            cacheIndex++;
            projected = projectionCache[cacheIndex & 3];
            // Visible half-width at depth wp, growing linearly from zero at viewNear to
            // farHalfWidth at the far limit.
            halfWidth = (int) (farHalfWidth * (wp - viewNear) / (viewNear + farDepth - viewNear));
            // Same mapping as projectToScreen: x = 64 + 64·(lateral - focusLateral) / halfWidth
            // with the setup values. halfWidth = farHalfWidth·(depth - 1) / 29192. The row is
            // quadratic in depth, from 100 at the far limit to 144 at depth 5241.
            projected[0] = (int) (screenRightX + (screenMidX - screenRightX) * (y - (focusLateral + halfWidth)) / (focusLateral - (focusLateral + halfWidth)));
            // Quadratic in depth, as in quadInterp: row farRow at the far limit and nearRow at
            // depth viewNear + nearDepth.
            projected[1] = (int) (farRow + (nearRow - farRow) * (wp - (viewNear + farDepth)) * (wp - (viewNear + farDepth)) / ((viewNear + nearDepth - (viewNear + farDepth)) * (viewNear + nearDepth - (viewNear + farDepth))));
            projected[2] = (int) wp;
        } catch (Exception e) {
        }
        // The right edge, sz units to the right of the same centre, fills projected[3].
        x = runningOffset + hv;
        y = sz + x;
        segmentPoints[pointIndex][1] = x;
        if ((segmentCounter & 1) != 0) runningOffset = x;
        segmentCounter++;
        try {
            halfWidth = (int) (farHalfWidth * (wp - viewNear) / (viewNear + farDepth - viewNear));
            projected[3] = (int) (screenRightX + (screenMidX - screenRightX) * (y - (focusLateral + halfWidth)) / (focusLateral - (focusLateral + halfWidth)));
        } catch (Exception e) {
        }
        return projected;
    }

    static void formatTime(long ms, char[] buf) {
        // Layout m'ss"t. For example, 83456 ms gives 1'23"4. From ten minutes on it holds at 9'59"9.
        long mins = ms / 60000;
        // Minutes are capped at 9, and from ten minutes on the seconds and tenths are pinned too,
        // so the display stops at 9'59"9.
        if (mins > 9) mins = 9;
        // For 83456 ms the tenths are (83456 - 83000)/100 = 4.
        long tenths = ms >= 600000 ? 9 : ((ms - (ms / 1000 * 1000)) / 100);
        long secs = ms >= 600000 ? 59 : (ms % 60000 / 1000) % 60;
        buf[0] = (char) ('0' + mins % 10);
        buf[1] = '\'';
        buf[2] = (char) ('0' + secs / 10);
        buf[3] = (char) ('0' + secs % 10);
        buf[4] = '"';
        buf[5] = (char) ('0' + tenths);
    }

    // Rellena un trapecio en bandas horizontales de stepSize píxeles.
    private static void fillGradientBand(Graphics g, int color, int tx, int ty, int bx, int ux, int uy, int dy) {
        // The top edge runs from tx to bx at row ty and the bottom edge from ux to uy at row dy;
        // the sides are interpolated in 16.16 fixed point.
        int steps = (dy - ty) / stepSize;
        // One band or less: a single rectangle with the top edge's width.
        if (steps <= 1) {
            g.setColor(color);
            g.fillRect(tx, ty, bx - tx, dy - ty + 1);
            return;
        }
        // Per-band steps in 16.16. For example, ty 100, dy 110 and stepSize 2 give 5 bands 2 rows
        // tall.
        int ss = ((dy - ty) << 16) / steps;
        int xs = ((ux - tx) << 16) / steps;
        int ws = ((uy - bx) << 16) / steps;
        int xa = 0;
        int wa = 0;
        int ca = ty << 16;
        int na = ca + ss;
        g.setColor(color);
        for (int i = steps; i > 0; i--) {
            g.fillRect(tx + (xa >> 16), ca >> 16,
                    bx + (wa >> 16) - (tx + (xa >> 16)),
                    (na >> 16) - (ca >> 16));
            ca = na;
            // Before the last band the lower boundary is set to dy exactly, so rounding cannot
            // leave a gap above the next trapezoid.
            na = (i == 2 ? dy << 16 : na + ss);
            xa += xs;
            wa += ws;
        }
    }

    /**
     * Fills rows y1 to y2, cut off at row 140, one pixel tall each. Each row is split into the
     * stripeColors pieces between a left x taken from tx→bx and a right x taken from ty→by.
     */
    private static void drawStripes(Graphics g, int tx, int ty, int bx, int by, int y1, int y2) {
        int steps = y2 - y1;
        int xa = 0;
        int ya = 0;
        // Rows from 140 down are not drawn at all.
        if (y1 >= 140) return;
        int xs = ((bx - tx) << 16) / (y2 - y1);
        int ys = ((by - ty) << 16) / (y2 - y1);
        // Only rows above 140 are counted, and a zero count becomes one row.
        if (y2 >= 140) steps -= (y2 - 140);
        if (steps == 0) steps = 1;
        g.setColor(0xffff0000);
        int y = y1;
        for (int i = 0; i < steps; i++) {
            int left = tx + (xa >> 16);
            int right = ty + (ya >> 16);
            int x = left << 16;
            // Pixels per width unit, 16.16, so the 62 units span the row from left to right.
            int unit = ((right - left) << 16) / stripeWidths[0];
            int idx = 0;
            for (int n = stripeColors.length >> 1; n > 0; n--) {
                int prev = x;
                g.setColor(stripeColors[idx]);
                x += stripeColors[idx + 1] * unit;
                g.fillRect(prev >> 16, y, x - prev >> 16, 1);
                idx += 2;
            }
            // El acumulado avanza dos pasos por fila.
            xa += xs + xs;
            ya += ys + ys;
            y++;
        }
    }

    /**
     * Draws the road as trapezoids between block boundaries 4096 units apart. It starts at the
     * player's block, walks two blocks backward, then restarts and walks forward until depth
     * reaches 29192. Roadside sprites are queued, all cars are painted over the road, and the
     * sprite queue is flushed.
     */
    private void renderTrack(Graphics g) {
        try {
            int[] up = null;
            int widthUp = 0;
            // Depth of the block boundary at or below the player. For example, playerPos 10000
            // gives 8336 - 18336 % 4096 = 6384.
            int startDepth = 8336 - (playerPos + 5240 + 3096) % 4096;
            int dir = -4096;
            // Track distance of that boundary, a multiple of 4096.
            int blockStart = playerPos - playerPos % 4096;
            int ti = focusSegment;
            int trackOffset = blockStart - trackSegments[ti][2];
            // Camera position rounded down to a whole block, passed to every projectSegment call
            // of this pass.
            int carScreenY = (playerPos - 3096 - 5240) / 4096 * 4096;
            runningOffset = 0;
            segmentCounter = 0;
            pointIndex = 2;
            trackSpan = 0;
            int ci;
            // ci cycles through 0..3 with the total distance in blocks, so colours stay fixed to
            // the road while the car moves. roadColors repeats each value twice, so the colours
            // alternate every two blocks.
            int startCi = ci = 3 - (playerDistance / 4096 & 3);
            // li is tied to total distance in the same way, so each of the 16 lane entries stays
            // with the same stretch of road.
            int li = laneTypes.length - playerDistance % (laneTypes.length * 4096) / 4096;
            int ciStep = 1;
            // The block the player is in; w 0 gives it no drift, so the road starts at the
            // camera's centre.
            int[] down = projectSegment(blockStart, 4000, ti, trackOffset, carScreenY, 0);
            int widthDown = down[3] - down[0];
            int depth = startDepth - 4096;
            // One block behind, wrapping at the lap seam.
            int segPos = (blockStart + trackLength - 4096) % trackLength;
            int baseOffset = trackOffset;
            int baseStep = -4096;
            // Primero se recorren los bloques hacia atrás y luego hacia delante.
            while (true) {
                int segOffset = baseOffset + baseStep;
                while (true) {
                    // Stepping past either end of segment ti moves to the neighbour (wrapping
                    // round the track) and recomputes the offset from that segment's start.
                    if (segOffset < 0) {
                        ti = (ti + trackSegments.length - 1) % trackSegments.length;
                        segOffset = segPos - trackSegments[ti][2];
                    } else if (segOffset > trackSegments[ti][0]) {
                        ti = (ti + 1) % trackSegments.length;
                        segOffset = segPos - trackSegments[ti][2];
                    }
                    // Going backward, the new projection is the nearer row (down) and the old one
                    // becomes up; going forward the roles swap. So each trapezoid always runs from
                    // up above to down below.
                    if (dir < 0) {
                        pointIndex--;
                        up = down;
                        down = projectSegment(segPos, 4000, ti, segOffset, carScreenY, dir);
                        widthUp = widthDown;
                        widthDown = down[3] - down[0];
                        li = (li + 1) % laneTypes.length;
                    } else {
                        pointIndex++;
                        down = up;
                        up = projectSegment(segPos, 4000, ti, segOffset, carScreenY, dir);
                        widthDown = widthUp;
                        widthUp = up[3] - up[0];
                        li = (li + laneTypes.length - 1) % laneTypes.length;
                    }
                    // One more block of road now has projected centres in segmentPoints.
                    trackSpan += 0x1000;
                    // If the far row lands lower on screen than the near row by under 5 pixels,
                    // nothing more is drawn: control falls to the car painting and the method
                    // returns.
                    if (up[1] > down[1] && up[1] - down[1] < 5) {
                        new StringBuffer().append("Render: Bloque invertido - saliendo    Up:").append(up[1]).append(" Down:").append(down[1]).append("     Frame:").append(Main.frameCounter).toString();
                    } else {
                        // A lane entry still at -1 gets a random type from 1 to 7 before it is
                        // used.
                        if (laneTypes[li] == -1) laneTypes[li] = 1 + Math.abs(GameCanvas.random.nextInt()) % 7;
                        if (up[1] < 144) {
                            if (up[1] < 140) {
                                // Fills the off-road colour from column 0 to the wider of the two
                                // left edges, and from the narrower right edge to column 128, so
                                // the whole row outside the road is covered.
                                g.setColor(roadColors[trackIndex][ci]);
                                if (up[0] > down[0]) g.fillRect(0, up[1], up[0], down[1] - up[1]);
                                else g.fillRect(0, up[1], down[0], down[1] - up[1]);
                                if (up[3] < down[3]) g.fillRect(up[3], up[1], 128 - up[3], down[1] - up[1]);
                                else g.fillRect(down[3], up[1], 128 - down[3], down[1] - up[1]);
                                if (useRoadImage) {
                                    drawStripes(g, up[0], up[3], down[0], down[3], up[1], down[1]);
                                } else {
                                    // Road surface, then light edge lines one sixtieth of the road
                                    // width wide on both sides.
                                    fillGradientBand(g, shoulderColors[ci], up[0], up[1], up[3], down[0], down[3], down[1]);
                                    int ew = widthUp / 60, ewd = widthDown / 60;
                                    fillGradientBand(g, 0xffd0d0d0, up[0] - 1, up[1], up[0] + ew, down[0] - 1, down[0] + ewd, down[1]);
                                    fillGradientBand(g, 0xffd0d0d0, up[3] - ew, up[1], up[3] + 1, down[3] - ewd, down[3] + 1, down[1]);
                                    int de;
                                    // Marcas en los últimos bloques antes de la línea de salida.
                                    if (ti == trackSegments.length - 1 && (de = trackSegments[ti][0] - segOffset) <= 16384 && de >= 4096 && (de - 4096 & 0xfff) == 0) {
                                        // Reached only 4096, 8192, 12288 or 16384 units before the
                                        // end of the last segment, so four marks are drawn. Each
                                        // mark is two dashes a quarter of the width wide, at 1/8
                                        // and 5/8 across, 1/20 of the block's height tall.
                                        int lh = 1 + (down[1] - up[1]) / 20, lw = down[3] - down[0];
                                        g.setColor(0xffd0d0d0);
                                        g.fillRect(down[0] + (lw >> 3), down[1] - lh, lw >> 2, lh);
                                        g.fillRect(down[0] + (lw * 5 >> 3), down[1] - lh, lw >> 2, lh);
                                    }
                                    // A centre line one twenty-fourth of the width wide, on even
                                    // colour indexes only, so it shows as a dashed line.
                                    if ((trackSegments[ti][6] & 0x10) != 0 && (ci & 1) == 0) {
                                        int bw = widthUp / 24 >> 1, bwd = widthDown / 24 >> 1;
                                        fillGradientBand(g, 0xffd0d0d0,
                                                up[0] + (up[3] - up[0] >> 1) - bw, up[1],
                                                up[0] + (up[3] - up[0] >> 1) + bw, down[0] + (down[3] - down[0] >> 1) - bwd,
                                                down[0] + (down[3] - down[0] >> 1) + bwd, down[1]);
                                    }
                                    // Kerbs one sixth of the width wide, outside the road edges,
                                    // white on even colour indexes and red on odd ones.
                                    if ((trackSegments[ti][6] & 3) != 0) {
                                        int ks = widthUp / 6, wds = widthDown / 6;
                                        if ((trackSegments[ti][6] & 2) != 0)
                                            fillGradientBand(g, (ci & 1) == 0 ? 0xffffffff : 0xffff0000,
                                                    up[0] - ks, up[1], up[0] - 1,
                                                    down[0] - wds, down[0] - 1, down[1]);
                                        if ((trackSegments[ti][6] & 1) != 0)
                                            fillGradientBand(g, (ci & 1) == 0 ? 0xffffffff : 0xffff0000,
                                                    up[3] + 1, up[1], up[3] + ks,
                                                    down[3] + 1, down[3] + wds, down[1]);
                                    }
                                }
                            }
                            // The sprite size follows depth in steps of 3421 units from the near
                            // limit, clamped 0..6. For example, depth 12000 gives (12000 -
                            // 5240)/3421 = 1, sprite 96. Sprites sit half a width plus a fifth
                            // beyond each edge.
                            if ((trackSegments[ti][6] & 0xc) != 0) {
                                int si;
                                if ((si = (up[2] - 5240) / 3421) > 6) si = 6;
                                else if (si < 0) si = 0;
                                if ((trackSegments[ti][6] & 8) != 0)
                                    SpriteLoader.addEntry(95 + si, 1, up[0] - (widthUp >> 1) - widthUp / 5, up[1], 0, 0);
                                if ((trackSegments[ti][6] & 4) != 0)
                                    SpriteLoader.addEntry(95 + si, 1, up[3] + widthUp / 5 + (widthUp >> 1), up[1], 0, 0);
                            }
                            // Línea de salida.
                            if (ti == 0 && (dir < 0 && segOffset == 0 || dir > 0 && segOffset == 4096)) {
                                // Drawn at the start of segment 0. When walking backward that
                                // boundary is the near row at offset 0; when walking forward it is
                                // the block ending 4096 into the segment.
                                int lh = 1 + (down[1] - up[1]) / 20;
                                g.setColor(0xffd0d0d0);
                                g.fillRect(down[0], down[1] - lh, down[3] - down[0], lh);
                            }
                        }
                        // After two blocks behind the player the pass restarts forward from the
                        // player's block. ci begins one index lower, and ciStep 3 is -1 modulo 4,
                        // so the colours keep matching the road.
                        if (depth < startDepth - 4096) {
                            dir = 4096;
                            int restartStart = playerPos - playerPos % 4096;
                            ti = focusSegment;
                            int restartOffset = restartStart - trackSegments[ti][2];
                            runningOffset = 0;
                            segmentCounter = 0;
                            pointIndex = 2;
                            ci = startCi + 3 & 3;
                            ciStep = 3;
                            li = laneTypes.length - playerDistance % (laneTypes.length * 4096) / 4096;
                            up = projectSegment(restartStart, 4000, ti, restartOffset, carScreenY, 0);
                            widthDown = widthUp;
                            widthUp = up[3] - up[0];
                            depth = startDepth + 4096;
                            segPos = (restartStart + trackLength + 4096) % trackLength;
                            baseOffset = restartOffset;
                            baseStep = 4096;
                            // Leaving the inner loop makes the outer loop compute segOffset again
                            // from the new base, one block ahead.
                            break;
                        }
                        // Steps on until depth reaches 29192, the far limit set in projectSetup;
                        // the next branch then paints the cars and ends the frame's road.
                        if (depth < 29192) {
                            depth += dir;
                            segPos = (segPos + trackLength + dir) % trackLength;
                            segOffset += dir;
                            ci = ci + ciStep & 3;
                            continue;
                        }
                    }
                    // Cars are painted after all road blocks so they cover the road.
                    for (int i = 0; i < carCount; i++)
                        cars[i].paint(g);
                    SpriteLoader.flushEntries();
                    return;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Top bar 0..19 in three boxes: gear (0–42), position or time (42–86) and lap (86–128). Each
     * box is redrawn only when its dirty flag or hudDirty is set. The speed readout and needle are
     * drawn every call.
     */
    private static void renderHud(Graphics g) {
        if (hudDirty) {
            g.setColor(0xff404040);
            g.fillRect(0, 0, 42, 10);
            SpriteLoader.drawText(g, 1, Main.labels[44], 21, 7, 0xffffffff, 9);
            g.fillRect(86, 0, 42, 10);
            SpriteLoader.drawText(g, 1, Main.labels[45], 107, 7, 0xffffffff, 9);
            g.setColor(0xff242424);
            g.fillRect(42, 0, 44, 10);
            SpriteLoader.drawText(g, 1, Main.labels[GameScreen.selectedChoice == 2 ? 48 : 46], 64, 7, 0xffffffff, 9);
            g.setColor(0);
            g.fillRect(0, 8, 128, 10);
            g.setColor(0xffffffff);
            g.fillRect(0, 18, 128, 1);
            g.setColor(0xff202020);
            g.fillRect(0, 19, 128, 1);
        }
        // gearIndex 0 and 1 use the gearNames text ("N", "1"); higher gears show gearIndex - 1 as
        // a number.
        if (hudDirty || gearDirty) {
            g.setColor(0);
            g.fillRect(0, 8, 42, 9);
            if (cars[carCount - 1].gearIndex <= 1)
                SpriteLoader.drawText(g, 0, gearNames[cars[carCount - 1].gearIndex], 21, 17, 0xffffffff, 9);
            else
                SpriteLoader.drawNumber(g, 0, cars[carCount - 1].gearIndex - 1, 0, 21, 17, 0xffffffff, 9);
            gearDirty = false;
        }
        // While raceState is not 0 and gearLevel differs from gearIndex, the target gear flashes
        // on even frames beside the current one.
        if (RacerEntity.raceState != 0 && cars[carCount - 1].gearIndex != cars[carCount - 1].gearLevel && (Main.frameCounter & 1) == 0)
            SpriteLoader.drawText(g, 1, gearNames[cars[carCount - 1].gearLevel], 18, 17, 0xffffffff, 8);
        if (hudDirty || lapDirty) {
            g.setColor(0);
            g.fillRect(86, 8, 42, 10);
            // For 3 s after lapBlinkTime the number is hidden every third frame. The lap shown is
            // never below 1.
            if (now - lapBlinkTime > 3000 || Main.frameCounter % 3 > 0)
                SpriteLoader.drawNumber(g, 0, cars[carCount - 1].lapCount + 1 <= 1 ? 1 : cars[carCount - 1].lapCount + 1, 0, 104, 17, 0xffffffff, 10);
            SpriteLoader.drawText(g, 1, lapText, 116, 17, 0xffffffff, 10);
            // lapDirty stays set while the blink lasts, so the box keeps being redrawn; rankDirty
            // below works the same way.
            if (now - lapBlinkTime > 3000 && Main.frameCounter % 3 > 0)
                lapDirty = false;
        }
        // While paused the digits are not updated, so the clock holds. raceStartTime -1 shows zero
        // before the start.
        if (!pauseMenuShown) formatTime(raceStartTime == -1 ? 0 : now - raceStartTime - pausedTime, timeDigits);
        // selectedChoice 2 shows the running time in the middle box; the other modes show position
        // out of 6.
        if (GameScreen.selectedChoice == 2) {
            g.setColor(0);
            g.fillRect(42, 8, 44, 10);
            SpriteLoader.drawText(g, 0, String.valueOf(timeDigits, 0, 2), 55, 17, 0xffffffff, 10);
            SpriteLoader.drawText(g, 1, String.valueOf(timeDigits, 2, 3), 74, 17, 0xffffffff, 10);
            SpriteLoader.drawText(g, 1, String.valueOf(timeDigits, 5, 1), 81, 17, 0xffffffff, 10);
        } else if (hudDirty || rankDirty) {
            g.setColor(0);
            g.fillRect(42, 8, 44, 10);
            if (now - rankBlinkTime > 3000 || Main.frameCounter % 3 > 0)
                SpriteLoader.drawNumber(g, 0, cars[carCount - 1].rankIndex + 1, 0, 61, 17, 0xffffffff, 10);
            SpriteLoader.drawText(g, 1, "/6", 73, 17, 0xffffffff, 10);
            if (now - rankBlinkTime > 3000 && Main.frameCounter % 3 > 0)
                rankDirty = false;
        }
        hudDirty = false;
        SpriteLoader.drawSprite(158, 0, 20, 0, 0);
        // Speed scaled so maxSpeed reads as the round's displayTopSpeeds entry. Flag 256 is added
        // when the throttle is off.
        SpriteLoader.drawNumber(g, 1, cars[carCount - 1].speed * RacerEntity.displayTopSpeeds[ChampionshipScreen.round] / RacerEntity.maxSpeed, 1, 27, 46, 0xffffffff, (cars[carCount - 1].throttle ? 0 : 256) | 9);
        // Aguja del velocímetro.
        int spd = (128 + 376 * cars[carCount - 1].speed / RacerEntity.maxSpeed) % 512;
        // The needle angle runs from 128 (a quarter turn) at rest to 504 at maxSpeed on the
        // 512-step circle; half speed gives 316. Its tip is 11 pixels from the hub at (13, 34),
        // with table values treated as 16.16 fractions.
        int nx = 13 + (sineTable[(spd + 128) % 512] * 11 >> 16);
        int ny = 34 + (sineTable[spd] * 11 >> 16);
        // A dark copy one pixel lower gives the needle a shadow.
        g.setColor(0x400000);
        g.drawLine(13, 35, nx, ny + 1);
        g.setColor(0xff6060);
        g.drawLine(13, 34, nx, ny);
    }

    private static void renderOverlay(Graphics g) {
        GameScreen.drawPanel(g);
        // Side arrows appear only for the selectable items: sound (1) always, and vibration (2)
        // when the device supports it. They wobble outward by 0–2 pixels.
        if (!quitPromptShown && (CarSelector.cursor == 1 || CarSelector.cursor == 2 && GameCanvas.vibrateSupported)) {
            int ay = GameScreen.panelItemsY + SpriteLoader.lineHeights[1] * CarSelector.cursor + SpriteLoader.lineHeights[1] / 2;
            SpriteLoader.drawSprite(142, 64 - arrowSpread - Main.frameCounter / 2 % 3, ay, 0, 0);
            SpriteLoader.drawSprite(143, 64 + arrowSpread + Main.frameCounter / 2 % 3, ay, 0, 0);
        }
        // Keeps the road from being redrawn over by renderTrack while the panel is up.
        fullRedraw = false;
    }

    /**
     * Four light sprites 16 pixels apart. Unlit ones use frame 0, lit ones frame 1, and the fourth
     * lit one frame 2.
     */
    private static void drawCountdownLights(int lit) {
        for (int i = 0; i < 4; i++)
            SpriteLoader.drawSprite(185, 32 + 16 * i, 61, i < lit ? (i == 3 ? 2 : 1) : 0, 0);
    }

    /**
     * Sets finishDistance to the start of the first curve that follows a 0x20-flagged segment,
     * counted from the player's current segment on the next lap. finishOnRight takes the sign of
     * that curve. The track must hold such a curve after a flagged segment, or the loop does not
     * end.
     */
    static void computeFinishDistance() {
        int ti = cars[carCount - 1].segmentIndex;
        int tj = (cars[carCount - 1].segmentIndex + 1) % trackSegments.length;
        // (lap + 1)·trackLength plus the start of the current segment, in the same terms as
        // totalDistance; the loop then adds whole segment lengths from the current one on.
        finishDistance = (cars[carCount - 1].lapCount + 1) * trackLength + (cars[carCount - 1].trackPos - cars[carCount - 1].segmentProgress);
        boolean inFinalStretch = false;
        boolean done = false;
        // Each pass adds segment ti's length, so when tj is the curve found, the total ends at
        // tj's start.
        do {
            finishDistance += trackSegments[ti][0];
            if ((trackSegments[ti][6] & 0x20) != 0) inFinalStretch = true;
            // Only a curved segment after the flag ends the search, so straights past the flagged
            // segment are added too.
            if (inFinalStretch && trackSegments[tj][5] != 0) {
                finishOnRight = trackSegments[tj][5] > 0;
                done = true;
            }
            ti = tj;
            tj = (tj + 1) % trackSegments.length;
        } while (!done);
    }

    /**
     * Draws one frame. Loading shows only a progress bar. Otherwise nothing is drawn unless update
     * set frameDirty, and the order is sky, backdrop, map marker, road, particles, warnings, HUD,
     * phase overlay and then pause panel.
     */
    public final void paint(Graphics g) {
        if (phase == 6) return;
        // Setting repaintRequested here and transitionReady at the end means a frame is drawn
        // after the transition starts, before update switches screens.
        if (transitionActive) repaintRequested = true;
        if (phase == 5) {
            GameScreen.drawProgressBar(g);
            return;
        }
        if (!initialized) return;

        if (frameDirty) {
            // Fase 1: dibujar el cielo con gradientes.
            focusLateral = cars[playerIndex].lateralPos;
            // Top sky colour from row 20 to 55, then eight 5-row gradient bands to row 95. The
            // last colour, still set, then fills rows 75 to 100.
            g.setColor(skyPalettes[ChampionshipScreen.raceCondition][0]);
            g.fillRect(0, 20, 128, 35);
            for (int y_ = 0; y_ < 8; y_++) {
                g.setColor(gradientColors[y_]);
                g.fillRect(0, 20 + 15 + 5 * y_, 128, 5);
            }
            g.fillRect(0, 75, 128, 25);

            // Fase 2: dibujar el paisaje de fondo desplazado según el rumbo.
            int skyX = -((focusHeading + focusLateral / 150) * 384 / 512) - 768;
            while (skyX + 128 < 0) skyX += 128;
            // Tiles of 128 pixels shift with heading at 384 pixels per full turn, plus
            // lateral/150. With everything at 0 the start of -768 wraps to -128, and tiles are
            // drawn at -128 and 0.
            do {
                SpriteLoader.drawSprite(backdropSprite, skyX, 100 - backdropOffsets[ChampionshipScreen.selectedTrack], 0, 0);
            } while ((skyX += 128) < 128);
            // Clears queued sprite entries before renderTrack queues roadside sprites for this
            // frame.
            SpriteLoader.resetEntries();

            // Fase 3: marcador de la pista en el mapa.
            if (!pauseMenuShown && (phase == 1 || phase == 2))
                SpriteLoader.drawSprite(221 + trackIndex, screenPoints[0][1], screenPoints[0][2], 0, 0);

            // Fase 4: dibujar los segmentos de carretera visibles.
            if (fullRedraw) renderTrack(g);
            // raceCondition 2 adds falling particles every unpaused frame.
            if (ChampionshipScreen.raceCondition == 2 && !pauseMenuShown)
                spawnSparks();

            // Fase 5: partículas.
            updateParticles(g);

            // Fase 6: aviso de meta y rivales cercanos.
            if (phase == 1) {
                // Within 90000 units of finishDistance an animated arrow appears, flipped when
                // finishOnRight is false, with a black bar 0 to 28 pixels wide that grows from
                // that side.
                if (finishDistance - cars[carCount - 1].totalDistance <= 90000) {
                    SpriteLoader.drawSprite(236 + Main.frameCounter % 3, 64, 65, 0, finishOnRight ? 0 : 2);
                    // For example, 45000 units left gives 28 - 14 = 14, rounded down to 12 on the
                    // next line.
                    int w = (28 - (finishDistance - cars[carCount - 1].totalDistance) * 28 / 90000);
                    w = w / 4 * 4;
                    g.setColor(0);
                    g.fillRect(50 + (finishOnRight ? 0 : 28 - w), 81, w, 5);
                }
                RacerEntity player = cars[carCount - 1];
                for (int i = 0; i < carCount - 1; i++) {
                    RacerEntity other = cars[i];
                    // Rivals 6144 to 20480 units behind the player get a marker on row 139. Its x
                    // is the lateral difference scaled by horizonOffset per 4000 units, clamped to
                    // 5..123.
                    if (player.totalDistance - other.totalDistance > 6144 && player.totalDistance - other.totalDistance < 20480) {
                        int x = 64 + (other.lateralPos - player.lateralPos) * horizonOffset / 4000;
                        if (x > 123) x = 123;
                        if (x < 5) x = 5;
                        SpriteLoader.drawSprite(234 + carSpriteOffsets[ChampionshipScreen.carFrames[i]],
                                x, 139, ChampionshipScreen.carFrames[i], 0);
                    }
                }
            }

            // Fase 7: HUD de control (barra de información superior).
            if (!pauseMenuShown && (phase == 1 || phase == 2)) {
                // The HUD is shown only unpaused in phases 1 and 2; otherwise the top 20 rows are
                // filled with the sky colour.
                renderHud(g);
            } else {
                g.setColor(skyPalettes[ChampionshipScreen.raceCondition][0]);
                g.fillRect(0, 0, 128, 20);
            }

            // Fase 8: despacho por fase del juego.
            switch (phase) {
                case 1:  // En marcha
                    // All four lights stay on for the first 2 s of the race, carrying on the
                    // countdown's last step.
                    if (now - raceStartTime < 2000)
                        drawCountdownLights(4);
                    if (noticeEndTime > now) {
                        SpriteLoader.drawText(g, 1, Main.labels[92], 64, 100, 0, 9 | (((Main.frameCounter & 3) / 2) << 8));
                        SpriteLoader.drawText(g, 1, noticeText, 64, 109, 0, 9);
                    }
                    if (!transitionActive) {
                        if (pauseMenuShown) GameScreen.drawSoftkeys(177, 178);
                        else GameScreen.drawSoftkeys(0, 179);
                    }
                    break;
                case 2:  // Cuenta regresiva
                    // The first countdown frame stamps the start, since show() left countdownStart
                    // at -1.
                    if (countdownStart == -1) countdownStart = now;
                    // After 4.5 s racing begins: the clock starts, lapStartTime becomes -1 and the
                    // device vibrates.
                    if (now - countdownStart >= 4500) {
                        phase = 1;
                        raceStartTime = now;
                        lapStartTime = -1;
                        GameCanvas.vibrate();
                    }
                    // No lights for 1.5 s, then one more each second: 1 at 1.5 s, 2 at 2.5 s, 3 at
                    // 3.5 s.
                    drawCountdownLights((int) (now - countdownStart < 1500 ? 0 : 1 + (now - countdownStart - 1500) / 1000));
                    GameScreen.drawSoftkeys(0, 179);
                    break;
                case 3:
                    // The finish checkerboard, with the label hidden every fourth frame so it
                    // flickers.
                    GameScreen.drawCheckerboard(g, finishBannerY, finishBannerHeight);
                    if ((Main.frameCounter & 3) > 0)
                        SpriteLoader.drawText(g, 0, Main.labels[49], 64, 65, 0, 9);
                    if (noticeEndTime > now) {
                        SpriteLoader.drawText(g, 1, Main.labels[92], 64, 100, 0, 9 | (((Main.frameCounter & 3) / 2) << 8));
                        SpriteLoader.drawText(g, 1, noticeText, 64, 109, 0, 9);
                    }
                    break;
                case 4:  // Podio de carrera
                    SpriteLoader.drawText(g, 0, Main.labels[50], 64, 14, 0, 9);
                    // selectedChoice 2 shows a single result line; the other modes show up to six
                    // placement cards.
                    if (GameScreen.selectedChoice == 2) {
                        SpriteLoader.drawText(g, 1, Main.labels[52], 64, 40, 0, 9);
                        g.setColor(0);
                        g.fillRect(0, 41, 128, cardHeight);
                        SpriteLoader.drawText(g, 0, resultText, 64, 51, 0, 9);
                    } else {
                        // placements holds a car index per place. Index 5, the player's slot in
                        // cars, is made to blink.
                        for (int i = 0; i < RACER_COUNT; i++) {
                            if (ChampionshipScreen.placements[i] == -1) continue;
                            SpriteLoader.drawSprite(37, carSlideOffsets[i] + 3, 36 + i * 18 - 10, 0, 0);
                            g.setColor(0);
                            g.fillRect(carSlideOffsets[i] + 3 + cardWidth, 36 + i * 18 - 10, 128 - (3 + cardWidth), cardHeight);
                            SpriteLoader.drawText(g, 0, formatLabels[i], carSlideOffsets[i] + 12, 36 + i * 18, 0,
                                    9 | ((ChampionshipScreen.placements[i] == 5 ? ((Main.frameCounter & 3) >> 1) : 0) << 8));
                            SpriteLoader.drawText(g, 1, ChampionshipScreen.driverNames[ChampionshipScreen.driverOrder[ChampionshipScreen.placements[i]]], carSlideOffsets[i] + 31, 36 + i * 18, 0,
                                    8 | (((ChampionshipScreen.placements[i] == 5) ? ((Main.frameCounter & 3) >> 1) : 0) << 8));
                            SpriteLoader.drawSprite(109, carSlideOffsets[i] + 120, 36 + i * 18 + 0, ChampionshipScreen.carFrames[ChampionshipScreen.placements[i]], 0);
                            // A card still at 128 starts moving, and the loop stops there, so
                            // later cards wait until it has started and enter one after another.
                            // Each card needs 8 frames to reach 0: 128, 111 and so on to 9, then
                            // -8, clamped to 0.
                            if (carSlideOffsets[i] == 128) {
                                carSlideOffsets[i] -= 17;
                                break;
                            } else {
                                carSlideOffsets[i] -= 17;
                                if (carSlideOffsets[i] < 0) carSlideOffsets[i] = 0;
                            }
                        }
                    }
                    // The confirm softkey appears after 5 s, the same delay handleInput requires.
                    if (now - phaseStartTime > 5000 && !transitionActive)
                        GameScreen.drawSoftkeys(177, 0);
                    break;
                default:
                    break;
            }
            if (pauseMenuShown) renderOverlay(g);
            frameDirty = false;
        }
        // Completes the handshake that update waits for.
        if (repaintRequested) transitionReady = true;
    }

    /**
     * Stores the view constants that projectToScreen and projectSegment interpolate between.
     */
    private static void projectSetup(int dist, int dep, int ang, int sx, int sy, int nx, int ny, int x, int y) {
        farDepth = dist;
        nearDepth = dep;
        // farHalfWidth = tan(ang / 2)·dist. ang / 2 is integer division, so 45 gives 22°. The table
        // gives sin ≈ 374259 and cos ≈ 926338, hence tan ≈ 0.404 and farHalfWidth ≈ 11794.
        farHalfWidth = (int) (divFixed(sineFixed(toFixed(ang / 2)), cosFixed(toFixed(ang / 2))) * farDepth / SCALE);
        screenLeftX = sx;
        farRow = sy;
        screenRightX = nx;
        nearRow = ny;
        // With the values show() passes, screenMidX = (128 + 0) / 2 = 64, the screen centre column.
        screenMidX = (screenRightX + screenLeftX) / 2;
    }

    /**
     * Straight line through (x0, y0) and (x1, y1); x0 equal to x1 divides by zero.
     */
    private static long linearInterp(long val, long x0, long x1, long y0, long y1) {
        return y0 + (y1 - y0) * (val - x0) / (x1 - x0);
    }

    /**
     * Parabola with its vertex at x0: it gives y0 at x0 and y1 at x1. With the setup values the
     * row goes from 100 at the far limit to 144 near, changing fastest near the camera.
     */
    private static long quadInterp(long val, long x0, long x1, long y0, long y1) {
        return y0 + (y1 - y0) * (val - x0) * (val - x0) / ((x1 - x0) * (x1 - x0));
    }

    /**
     * Maps a lateral offset and a depth to a screen column and row; entry [3] is left as it was.
     * The array returned is one of the four cache rows and is overwritten four calls later.
     */
    public static int[] projectToScreen(int lateralOffset, int worldDistance) {
        try {
            cacheIndex++;
            projected = projectionCache[cacheIndex & 3];

            // The visible half-width grows linearly with depth, from 0 at viewNear to farHalfWidth
            // at the far limit.
            halfWidth = (int) (linearInterp(worldDistance, viewNear, viewNear + farDepth, 0, farHalfWidth));
            // focusLateral maps to screenMidX and focusLateral + halfWidth to screenRightX, so the
            // column depends on the offset as a share of the visible width.
            projected[0] = (int) (linearInterp(lateralOffset, focusLateral + halfWidth, focusLateral, screenRightX, screenMidX));
            projected[1] = (int) (quadInterp(worldDistance, viewNear + farDepth, viewNear + nearDepth, farRow, nearRow));
            projected[2] = worldDistance;

        } catch (Exception e) {
        }
        return projected;
    }

    /**
     * Particle pool. particleIds is a permutation of slots, with live particles in its first
     * particleCount entries; removal swaps entries instead of moving data.
     */
    public final static int MAX_PARTICLES = 255;
    public final static char[] particleIds = new char[MAX_PARTICLES];

    static {
        // Starts as the identity permutation; the swaps in updateParticles keep it a permutation.
        for (int i = 0; i < MAX_PARTICLES; i++) particleIds[i] = (char) i;
    }

    /**
     * Number of live particles, at most MAX_PARTICLES - 1 because addParticle refuses when count +
     * 1 reaches the limit.
     */
    public static int particleCount = 0;

    static int[] particleAge = new int[MAX_PARTICLES];

    static int[] particleLife = new int[MAX_PARTICLES];

    static int particleX[] = new int[MAX_PARTICLES];

    static int[] particleY = new int[MAX_PARTICLES];

    /**
     * Velocities and accelerations are bytes: the velocity grows by the acceleration each frame
     * and the position by the velocity.
     */
    static byte particleVx[] = new byte[MAX_PARTICLES];

    static byte[] particleVy = new byte[MAX_PARTICLES];
    static byte particleAx[] = new byte[MAX_PARTICLES];

    static byte[] particleAy = new byte[MAX_PARTICLES];
    static byte particleW[] = new byte[MAX_PARTICLES];
    static byte[] particleH = new byte[MAX_PARTICLES];
    static int[] particleColor = new int[MAX_PARTICLES];

    /**
     * Drops all particles by resetting only the count; slot data is overwritten by the next
     * addParticle.
     */
    static void clearParticles() {
        particleCount = 0;
    }

    /**
     * Appends into the slot named by particleIds[particleCount]. Beyond 254 live particles new
     * ones are ignored. life is the age a particle may exceed once, so a particle lives life + 2
     * updates.
     */
    static void addParticle(int x, int y, byte vx, byte vy, byte ax, byte ay, byte w, byte h, byte life, int color) {
        if (particleCount + 1 >= MAX_PARTICLES) return;
        char n = particleIds[particleCount];
        particleAge[n] = 0;
        particleLife[n] = life;
        particleX[n] = x;
        particleY[n] = y;
        particleVx[n] = vx;
        particleVy[n] = vy;
        particleAx[n] = ax;
        particleAy[n] = ay;
        particleW[n] = w;
        particleH[n] = h;
        particleColor[n] = color;
        particleCount++;
    }

    /**
     * Draws every live particle and, when not paused, ages and moves it. Removing a particle
     * changes the order of particleIds.
     */
    static void updateParticles(Graphics g) {
        // Clips to the play area below the HUD (rows 20 to 139) only when the race screen is
        // current. The clip is reset to the full screen at the end.
        if (Main.currentScreen instanceof RoadRaceScreen) g.setClip(0, 20, 128, 120);
        int i = 0;
        while (i < particleCount) {
            char n = particleIds[i];
            g.setColor(particleColor[n]);
            g.fillRect(particleX[n], particleY[n], particleW[n], particleH[n]);
            if (!pauseMenuShown) {
                // Dead particles swap with the last live one and i does not advance, so the
                // swapped-in particle is drawn this frame too. Motion stops while the pause menu is up.
                if (particleAge[n]++ > particleLife[n]) {
                    // La partícula muerta se intercambia con la última activa.
                    char c = particleIds[i];
                    // The dead slot id moves to the end of the live range, so it is reused by the
                    // next addParticle.
                    particleIds[i] = particleIds[particleCount - 1];
                    particleIds[particleCount - 1] = c;
                    particleCount--;
                    continue;
                }
                // Velocity changes first, then position moves by the new velocity.
                particleX[n] += (particleVx[n] += particleAx[n]);
                particleY[n] += (particleVy[n] += particleAy[n]);
            }
            i++;
        }
        // Restores the full-screen clip so later drawing is not cut off.
        g.setClip(0, 0, GameCanvas.GAME_WIDTH, GameCanvas.GAME_HEIGHT);
    }

    /**
     * Adds two falling particles per call above the visible area: a grey 1x5 streak falling 10
     * pixels per frame and a blue 1x3 one falling 7, both speeding up by 1 each frame.
     */
    private static void spawnSparks() {
        for (int ext = 0; ext < Main.frameCounter % 1 + 1; ext++) {
            // Java's % keeps the sign, so x lies in 1..127 and y in -34..-6, above the clip, until
            // the particles fall into view.
            addParticle(64 + GameCanvas.random.nextInt() % 64,
                    -20 + GameCanvas.random.nextInt() % 15,
                    (byte) (GameCanvas.random.nextInt() % 2),
                    (byte) 10,
                    (byte) 0,
                    (byte) 1,
                    (byte) 1,
                    (byte) 5,
                    (byte) 19,
                    0xa5a6a6);
            // The second streak is slower and shorter, with no sideways drift.
            addParticle(64 + GameCanvas.random.nextInt() % 64,
                    -20 + GameCanvas.random.nextInt() % 15,
                    (byte) 0,
                    (byte) 7,
                    (byte) 0,
                    (byte) 1,
                    (byte) 1,
                    (byte) 3,
                    (byte) 21,
                    0x8080FF);
        }
    }

    /**
     * Shows the four-item pause panel with the cursor on the first item and the Sound and
     * Vibration choices set to the current settings. It also starts timing the pause.
     */
    static void openPauseMenu() {
        GameScreen.showPanel(59, 0, pauseMenuLabels, 70);
        CarSelector.cursor = 0; // Cursor empieza en "Seguir"
        // Choice 0 shows on and 1 off for sound.
        CarSelector.setValue(1, GameCanvas.soundEnabled ? 0 : 1);
        // Vibration takes choice 2 when the device cannot vibrate.
        CarSelector.setValue(2, GameCanvas.vibrateSupported ? (GameCanvas.vibrateOn ? 0 : 1) : 2);
        // Coming back from the quit prompt keeps the first pauseStart, so the whole time in both
        // panels is later added to pausedTime.
        if (!quitPromptShown)
            pauseStart = System.currentTimeMillis();
        pauseMenuShown = true;
        quitPromptShown = false;
        fullRedraw = false;
    }

    private static void resumeRace() {
        // Adds the paused interval so the HUD clock leaves it out.
        pausedTime += System.currentTimeMillis() - pauseStart;
        pauseMenuShown = false;
        hudDirty = true;
        fullRedraw = true;
    }


    /**
     * Set by handleInput and cleared by releaseInput; other code reads these flags.
     */
    static boolean leftHeld;
    static boolean rightHeld;
    static boolean upHeld;
    static boolean downHeld;

    /**
     * Reads the keys for one tick: the pause key, direction flags, pause menu moves, and the
     * podium confirm that picks the next screen.
     */
    public final void handleInput() {
        // The pause key works only while racing. It opens the menu, goes back from the quit prompt
        // to the menu with the cursor on Salir, or resumes.
        if (GameScreen.checkAction(5) && phase == 1) {
            if (!pauseMenuShown) {
                GameCanvas.playSound(7, 1);
                openPauseMenu();
                return;
            }
            GameCanvas.playSound(7, 1);
            if (quitPromptShown) {
                openPauseMenu();
                CarSelector.cursor = 3;
                return;
            }
            resumeRace();
            return;
        }

        boolean handled = false;
        // Keys 4 and 6, then 8 and 2, set the flags first; left wins over right and down over up.
        // If any number key is held, the direction actions are not checked.
        if (GameCanvas.isKeyHeld(Canvas.KEY_NUM4, false)) {
            handled = leftHeld = true;
        } else if (GameCanvas.isKeyHeld(Canvas.KEY_NUM6, false)) {
            handled = rightHeld = true;
        }
        if (GameCanvas.isKeyHeld(Canvas.KEY_NUM8, false)) {
            handled = downHeld = true;
        } else if (GameCanvas.isKeyHeld(Canvas.KEY_NUM2, false)) {
            handled = upHeld = true;
        }
        // Without number keys the directional actions set the same flags, with the same priority.
        if (!handled) {
            if (GameCanvas.isActionHeld(Canvas.LEFT, false)) {
                leftHeld = true;
            } else if (GameCanvas.isActionHeld(Canvas.RIGHT, false)) {
                rightHeld = true;
            }
            if (GameCanvas.isActionHeld(Canvas.DOWN, false)) {
                downHeld = true;
            } else if (GameCanvas.isActionHeld(Canvas.UP, false)) {
                upHeld = true;
            }
        }

        // Moving or confirming on item 2 toggles vibration and buzzes when supported; otherwise
        // the choice is pinned at 2, not available.
        if (pauseMenuShown) {
            CarSelector.update();
            // Vibration is handled here, not in update, so it toggles on both a move and a
            // confirm.
            if (CarSelector.cursor == 2 && !quitPromptShown && (CarSelector.locked || CarSelector.moved)) {
                if (GameCanvas.vibrateSupported) {
                    GameCanvas.vibrateOn = !GameCanvas.vibrateOn;
                    CarSelector.choices[CarSelector.cursor] = (byte) (GameCanvas.vibrateOn ? 0 : 1);
                    GameCanvas.vibrate();
                } else {
                    CarSelector.setValue(2, 2);
                }
            }
            arrowSpread = SpriteLoader.measureText(
                    CarSelector.fontId,
                    Main.labels[CarSelector.options[CarSelector.cursor][CarSelector.choices[CarSelector.cursor]]],
                    CarSelector.letterSpacing
            ) / 2 + 2;
        }

        // Confirming on the podium is accepted only 5 s after it starts. Each mode starts the
        // transition and sets nextScreen, which the update after the next paint opens.
        if (phase != 1 && GameScreen.checkAction(4) && phase == 4 && now - phaseStartTime > 5000) {
            GameCanvas.playSound(0, 1);
            int next;
            // 0 is the championship, which fills the remaining places and scores them before
            // opening screen 7. 1 goes back to GameScreen, and 2 opens screen 4.
            switch (GameScreen.selectedChoice) {
                case 0: {
                    // Completa los puestos restantes del campeonato.
                    int nj = 0;
                    // Fills the remaining places in order with cars that have no points yet. nj is
                    // not reset, so each car is used once. Each gets rankPoints[k].
                    for (int k = nextCarIndex; k < RACER_COUNT; k++) {
                        for (; nj < RACER_COUNT && ChampionshipScreen.placementPoints[nj] != -1; nj++) ;
                        ChampionshipScreen.placements[k] = nj;
                        ChampionshipScreen.placementPoints[nj] = ChampionshipScreen.rankPoints[k];
                        ChampionshipScreen.score[nj] += ChampionshipScreen.placementPoints[nj];
                    }
                    startTransition(6);
                    next = 7;
                    break;
                }
                // Mode 1 returns to GameScreen; nextScreen -1 selects it in update.
                case 1:
                    startTransition(6);
                    next = -1;
                    break;
                // Mode 2 opens ChampionshipScreen with value 4.
                case 2:
                    startTransition(6);
                    next = 4;
                    break;
                default:
                    return;
            }
            nextScreen = next;
        }
    }

    /**
     * Clears each direction flag once its game action is no longer held; only actions are checked
     * here, not number keys.
     */
    public final void releaseInput() {
        // A flag set by key 4 stays on only while the LEFT action still reports held.
        if (!GameCanvas.isActionHeld(Canvas.LEFT, false))
            leftHeld = false;
        if (!GameCanvas.isActionHeld(Canvas.RIGHT, false))
            rightHeld = false;
        if (!GameCanvas.isActionHeld(Canvas.DOWN, false))
            downHeld = false;
        if (!GameCanvas.isActionHeld(Canvas.UP, false))
            upHeld = false;
    }

}
