/*
 * Opens the exit prompt twice. SELECT on the first choice returns to the main menu. DOWN then
 * SELECT stops the game, which clears Main.instance and leaves a first record of 173 bytes in the
 * record store JB.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ExitTest {

    @Test
    public void noStaysYesEndsTheLoopAndSavesProgress() throws Exception {
        Phone.toMainMenu();
        Phone.openMenuItem(6);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the main menu", Phone::inMainMenu);

        Phone.openMenuItem(6);
        Phone.press(Phone.key(Canvas.DOWN));
        Phone.press(Phone.SELECT);
        Phone.waitFor("the game to end", () -> Main.instance == null);

        RecordStore store = RecordStore.openRecordStore("JB", false);
        assertEquals(173, store.getRecordSize(1));
        store.closeRecordStore();
    }
}
