/*
 * Walks the options carousel. The second item toggles sound; turning sound on sets currentPriority
 * to soundPriority[8]. The third item toggles vibration, which starts on. The fourth item returns
 * to the main menu, as BACK does.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OptionsTest {

    @Test
    public void soundAndVibrationToggleAndBackLeaves() throws Exception {
        Phone.toMainMenu();
        Phone.openMenuItem(3);

        Phone.press(Phone.key(Canvas.RIGHT));
        Phone.press(Phone.SELECT);
        assertTrue(GameCanvas.soundEnabled);
        assertEquals(GameCanvas.soundPriority[8], GameCanvas.currentPriority);
        Phone.press(Phone.SELECT);
        assertFalse(GameCanvas.soundEnabled);

        Phone.press(Phone.key(Canvas.RIGHT));
        Phone.press(Phone.SELECT);
        assertFalse(GameCanvas.vibrateOn);
        // The selector's choice for item 2 reads 1 once vibration has been turned off.
        assertEquals(1, CarSelector.choices[2]);
        Phone.press(Phone.SELECT);
        assertTrue(GameCanvas.vibrateOn);

        Phone.press(Phone.key(Canvas.RIGHT));
        Phone.press(Phone.SELECT);
        Phone.waitFor("the main menu", Phone::inMainMenu);
        Phone.openMenuItem(3);
        Phone.press(Phone.BACK);
        Phone.waitFor("the main menu", Phone::inMainMenu);
    }
}
