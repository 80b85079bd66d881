/*
 * Launches the game headlessly and follows it from the splash logos through loading, the language
 * list and the sound prompt to the main menu, checking each stage. Every step polls static screen
 * state with Phone.waitFor, so the stages must appear in this order.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest {

    @Test
    public void splashLoadingLanguageSoundPromptThenMenuWithTitleMusic() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "Main"});
        Phone.waitFor("the splash", () -> Main.currentScreen instanceof SplashScreen);
        Phone.waitFor("the last logo", () -> SplashScreen.logoIndex == 3 && SplashScreen.logoDrawn);
        // Taken when the logo at index 3 is drawn, so the check below times how long it stays up
        // before the game screen appears.
        long lastLogo = System.currentTimeMillis();
        Phone.waitFor("the game screen", () -> Main.currentScreen instanceof GameScreen);
        assertTrue("the last logo stays up over 2 s", System.currentTimeMillis() - lastLogo > 2000);
        Phone.waitFor("the loading bar", () -> Main.currentScreen instanceof GameScreen && GameScreen.state == 4);
        Phone.waitFor("the language list", () -> GameScreen.state == 1);
        assertEquals(5, CarSelector.slotCount);

        Phone.press(Phone.SELECT);
        Phone.waitFor("the sound prompt", () -> GameScreen.state == 9);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the main menu", Phone::inMainMenu);

        assertEquals(7, CarSelector.slotCount);
        assertTrue(GameCanvas.soundEnabled);
        assertEquals(GameCanvas.soundPriority[8], GameCanvas.currentPriority);
    }
}
