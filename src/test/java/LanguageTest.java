/*
 * Starts the game from scratch, turns the first-run language list two steps right, and checks that
 * the Italian labels load. Label 99 is checked too, since it is built from the MIDlet-Version
 * property. Then one step left in the options' language list must load the Spanish labels.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LanguageTest {

    @Test
    public void firstRunAndOptionsLoadTheChosenLanguage() throws Exception {
        Phone.start();
        Phone.press(Phone.key(Canvas.RIGHT), 2);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the sound prompt", () -> GameScreen.state == 9);
        assertEquals(173, Main.labels.length);
        assertEquals("Campionato", Main.labels[1]);
        assertEquals("v" + Main.instance.getAppProperty("MIDlet-Version"), Main.labels[99]);

        Phone.press(Phone.SELECT);
        Phone.waitFor("the main menu", Phone::inMainMenu);
        Phone.openMenuItem(3);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the language list", () -> GameScreen.state == 1);
        Phone.press(Phone.key(Canvas.LEFT));
        Phone.press(Phone.SELECT);
        Phone.waitFor("the options again", () -> GameScreen.state == 2);
        assertEquals("Espa\u00f1ol", Main.labels[17]);
        assertEquals("Campeonato", Main.labels[1]);
    }
}
