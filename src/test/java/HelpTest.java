/*
 * Walks the help pages with SELECT, one page per press, until one more press returns to the main
 * menu. It then checks that reopening help starts again at page 0 and that BACK leaves at once.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class HelpTest {

    @Test
    public void pagesFollowOneAnotherThenBackToTheMenu() throws Exception {
        Phone.toMainMenu();
        Phone.openMenuItem(4);
        for (int page = 1; page < GameScreen.helpPages.length; page++) {
            Phone.press(Phone.SELECT);
            assertEquals(page, GameScreen.helpPage);
        }
        Phone.press(Phone.SELECT);
        Phone.waitFor("the main menu", Phone::inMainMenu);

        Phone.openMenuItem(4);
        assertEquals(0, GameScreen.helpPage);
        Phone.press(Phone.BACK);
        Phone.waitFor("the main menu", Phone::inMainMenu);
    }
}
