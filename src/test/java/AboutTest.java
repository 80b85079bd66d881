/*
 * Opens menu item 5, enters UP, DOWN, LEFT, RIGHT three times, and checks that this sets
 * GameScreen.cheatDone and raises unlockedTracks from 1 to 6, then pages through the credits.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AboutTest {

    @Test
    public void creditPagesAndTheSequenceThatUnlocksEveryTrack() throws Exception {
        Phone.toMainMenu();
        Phone.openMenuItem(5);
        assertEquals(1, ChampionshipScreen.unlockedTracks);
        for (int round = 0; round < 3; round++) {
            Phone.press(Phone.key(Canvas.UP));
            Phone.press(Phone.key(Canvas.DOWN));
            Phone.press(Phone.key(Canvas.LEFT));
            Phone.press(Phone.key(Canvas.RIGHT));
        }
        assertTrue(GameScreen.cheatDone);
        assertEquals(6, ChampionshipScreen.unlockedTracks);

        // The screen opens on page 0, so n pages take n - 1 presses to reach the last one, and one
        // more press returns to the main menu.
        for (int page = 1; page < GameScreen.pageItems.length; page++) {
            Phone.press(Phone.SELECT);
            assertEquals(page, GameScreen.pageIndex);
        }
        Phone.press(Phone.SELECT);
        Phone.waitFor("the main menu", Phone::inMainMenu);
    }
}
