import javax.microedition.lcdui.Canvas;

import static org.junit.Assert.fail;

/**
 * Runs the MIDlet in MicroEmulator's headless phone (record store in memory, the game's classes on
 * the system class loader) and presses its keys the way a player does. Each test class runs in a
 * JVM of its own, so each starts the game afresh.
 */
final class Phone {
    static final int SELECT = -21;
    static final int BACK = -22;

    interface Check {
        boolean ok() throws Exception;
    }

    private Phone() {}

    /** Starts the game and waits for the first run's language list. */
    static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "Main"});
        waitFor("the language list", () -> GameScreen.state == 1);
    }

    /** Starts the game, picks English, answers the sound prompt and waits for the main menu. */
    static void toMainMenu() throws Exception {
        start();
        press(SELECT);
        waitFor("the sound prompt", () -> GameScreen.state == 9);
        press(key(Canvas.DOWN));
        press(SELECT);
        waitFor("the main menu", Phone::inMainMenu);
    }

    static boolean inMainMenu() {
        return Main.currentScreen instanceof GameScreen && GameScreen.state == 0;
    }

    /** Turns the selector's carousel right until item is current. */
    static void turnTo(int item) throws Exception {
        for (int turn = 0; CarSelector.cursor != item; turn++) {
            if (turn == CarSelector.slotCount) {
                fail("the carousel does not reach item " + item + ": " + state());
            }
            press(key(Canvas.RIGHT));
        }
    }

    /** Turns the main menu's carousel to item, selects it and waits for the screen it opens. */
    static void openMenuItem(int item) throws Exception {
        turnTo(item);
        press(SELECT);
        int opens = new int[] {5, 1, 3, 2, 8, 7, 6}[item];
        waitFor("menu item " + item, () -> item < 3
                ? Main.currentScreen instanceof ChampionshipScreen && ChampionshipScreen.state == opens
                : GameScreen.state == opens);
    }

    static String state() {
        return Main.currentScreen + " game " + GameScreen.state + " championship " + ChampionshipScreen.state
                + " race " + RoadRaceScreen.phase + " selector " + CarSelector.cursor + "/" + CarSelector.slotCount
                + (CarSelector.locked ? " locked" : "");
    }

    static int key(int gameAction) {
        return GameCanvas.instance.getKeyCode(gameAction);
    }

    static void press(int keyCode) throws Exception {
        hold(keyCode, 150);
    }

    static void press(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    static void hold(int keyCode, long millis) throws Exception {
        GameCanvas.instance.keyPressed(keyCode);
        Thread.sleep(millis);
        GameCanvas.instance.keyReleased(keyCode);
        Thread.sleep(150);
    }

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 180000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + ": " + state());
            }
            Thread.sleep(20);
        }
    }

    static void waitForCountdown() throws Exception {
        waitFor("the countdown", () -> Main.currentScreen instanceof RoadRaceScreen && RoadRaceScreen.phase == 2);
    }

    /** Waits for the race to start, then lets it end after the given laps (a test's shortcut). */
    static void raceLaps(int laps) throws Exception {
        waitForCountdown();
        RoadRaceScreen.lapsTotal = laps;
        waitFor("the start", () -> RoadRaceScreen.phase == 1);
    }

    /** Steers back towards the middle of the road whenever the car drifts off it, until the finish. */
    static void steer() {
        new Thread() {
            public void run() {
                int held = 0;
                while (RoadRaceScreen.phase == 1 || RoadRaceScreen.phase == 2) {
                    int lateral = RoadRaceScreen.cars[RoadRaceScreen.carCount - 1].lateralPos;
                    int wanted = lateral > 500 ? key(Canvas.LEFT) : lateral < -500 ? key(Canvas.RIGHT) : 0;
                    if (wanted != held) {
                        if (held != 0) {
                            GameCanvas.instance.keyReleased(held);
                        }
                        if (wanted != 0) {
                            GameCanvas.instance.keyPressed(wanted);
                        }
                        held = wanted;
                    }
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (held != 0) {
                    GameCanvas.instance.keyReleased(held);
                }
            }
        }.start();
    }

    /** Waits for the results and leaves them as soon as the game accepts the key. */
    static void leaveResults() throws Exception {
        waitFor("the results", () -> RoadRaceScreen.phase == 4);
        Thread.sleep(5200);
        press(SELECT);
    }
}
