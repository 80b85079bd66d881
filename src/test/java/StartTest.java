import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest {

    @Test
    public void splashLoadingLanguageSoundPromptThenMenuWithTitleMusic() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "Main"});
        Phone.waitFor("the splash", () -> Main.currentScreen instanceof SplashScreen);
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
