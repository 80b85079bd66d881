/*
 * Starts a quick race and, once it runs, opens the pause menu with BACK and checks that the cars
 * stop advancing. In that menu it toggles sound and vibration and continues the race. It then
 * pauses the game through pauseApp, which must bring up the pause menu and suspend the loop until
 * startApp resumes it. Last, it declines the quit prompt once and then confirms it to reach the
 * main menu.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PauseTest {

    @Test
    public void pauseMenuContinuesTogglesAndQuitsAfterConfirmation() throws Exception {
        Phone.toMainMenu();
        Phone.openMenuItem(1);
        Phone.press(Phone.SELECT);
        Phone.waitForCountdown();
        Phone.waitFor("the start", () -> RoadRaceScreen.phase == 1);

        Phone.press(Phone.BACK);
        assertTrue("the pause menu is up", RoadRaceScreen.pauseMenuShown);
        int distance = RoadRaceScreen.cars[0].totalDistance;
        // An unchanged totalDistance after half a second shows the loop is not moving the cars
        // while the menu is up.
        Thread.sleep(500);
        assertEquals("the cars stand still", distance, RoadRaceScreen.cars[0].totalDistance);
        Phone.press(Phone.key(Canvas.DOWN));
        Phone.press(Phone.SELECT);
        assertTrue(GameCanvas.soundEnabled);
        Phone.press(Phone.key(Canvas.DOWN));
        Phone.press(Phone.SELECT);
        assertFalse(GameCanvas.vibrateOn);
        Phone.press(Phone.key(Canvas.UP), 2);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the race again", () -> !RoadRaceScreen.pauseMenuShown);

        Main.instance.pauseApp();
        Phone.waitFor("the pause menu after the phone paused the game", () -> RoadRaceScreen.pauseMenuShown && Main.suspended);
        Main.instance.startApp();
        Phone.waitFor("the game loop again", () -> !Main.suspended);
        Phone.press(Phone.key(Canvas.UP));
        Phone.press(Phone.SELECT);
        Phone.waitFor("the quit prompt", () -> RoadRaceScreen.quitPromptShown);
        Phone.press(Phone.SELECT);
        // Declining leaves the cursor on item 3 of the pause menu, so the next SELECT reopens the
        // prompt, and DOWN then SELECT takes the other answer.
        Phone.waitFor("the pause menu again", () -> !RoadRaceScreen.quitPromptShown && CarSelector.cursor == 3);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.key(Canvas.DOWN));
        Phone.press(Phone.SELECT);
        Phone.waitFor("the main menu", Phone::inMainMenu);
    }
}
