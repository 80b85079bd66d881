/*
 * Plays the first class of the championship from start to end. Each of the four races runs with
 * its lap count forced to zero. After each race the standings must award 8, 6, 4, 2, 1 and 0
 * points by place, and the scores must grow by 21 in total. After the last race the season is no
 * longer in progress, and the ending state depends on which car heads the standings.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ChampionshipTest {

    @Test
    public void fourRacesWithStandingsAfterEachThenTheEnding() throws Exception {
        Phone.toMainMenu();
        Phone.openMenuItem(0);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the class list", () -> ChampionshipScreen.state == 0);
        Phone.press(Phone.SELECT);

        for (int race = 0; race < 4; race++) {
            final int slot = race;
            // Race n of the class must come up at matchSlot n with track roundTracks[0][n].
            Phone.waitFor("the next race", () -> ChampionshipScreen.state == 2 && ChampionshipScreen.matchSlot == slot);
            assertEquals(ChampionshipScreen.roundTracks[0][race], ChampionshipScreen.selectedTrack);
            Phone.press(Phone.SELECT);
            Phone.raceLaps(0);
            Phone.leaveResults();
            Phone.waitFor("the standings", () -> Main.currentScreen instanceof ChampionshipScreen && ChampionshipScreen.state == 7);
            for (int place = 0; place < 6; place++) {
                int car = ChampionshipScreen.placements[place];
                assertEquals(new int[] {8, 6, 4, 2, 1, 0}[place], ChampionshipScreen.placementPoints[car]);
            }
            int total = 0;
            for (int car = 0; car < 6; car++) {
                total += ChampionshipScreen.score[car];
            }
            // The points per race sum to 8+6+4+2+1+0 = 21, so after the second race the six scores
            // total 42 whatever the finishing order.
            assertEquals(21 * (race + 1), total);
            Phone.press(Phone.SELECT);
            if (race < 3) {
                Phone.waitFor("the progress saved", () -> ChampionshipScreen.championshipInProgress);
            }
        }

        Phone.waitFor("the ending", () -> ChampionshipScreen.state >= 102);
        assertFalse(ChampionshipScreen.championshipInProgress);
        // The ending is state 102 when car 5 heads the standings and 103 otherwise.
        assertEquals(ChampionshipScreen.standingsOrder[0] == 5 ? 102 : 103, ChampionshipScreen.state);
        // Presses SELECT until the ending screen is left, at most 50 times, so a stuck ending ends
        // in waitFor's timeout instead of an endless loop.
        for (int key = 0; key < 50 && Main.currentScreen instanceof ChampionshipScreen; key++) {
            Phone.press(Phone.SELECT);
        }
        Phone.waitFor("the main menu", Phone::inMainMenu);
    }
}
