/*
 * Opens a quick race and checks that the second track is shown but locked. It returns to the first
 * track and races it with zero laps against five rivals. All six cars must reach the finish with
 * every placement filled in before the results lead back to the main menu.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class QuickRaceTest {

    @Test
    public void openTrackAgainstFiveRivalsThenResultsAndBackToTheMenu() throws Exception {
        Phone.toMainMenu();
        Phone.openMenuItem(1);

        Phone.press(Phone.key(Canvas.RIGHT));
        assertEquals(1, ChampionshipScreen.selectedTrack);
        Phone.press(Phone.SELECT);
        assertEquals("the next track is shown locked", 1, ChampionshipScreen.state);
        Phone.press(Phone.key(Canvas.RIGHT));
        assertEquals(0, ChampionshipScreen.selectedTrack);
        assertTrue(RoadRaceScreen.screenPoints.length > 4);

        Phone.press(Phone.SELECT);
        Phone.raceLaps(0);
        assertEquals(6, RoadRaceScreen.carCount);
        Phone.waitFor("every car at the finish", () -> RoadRaceScreen.nextCarIndex == 6);
        // Car 5, the last of the six, stands in lane 5.
        assertEquals(5, RoadRaceScreen.cars[5].laneIndex);
        for (int place = 0; place < 6; place++) {
            assertNotEquals(-1, ChampionshipScreen.placements[place]);
        }
        Phone.leaveResults();
        Phone.waitFor("the main menu", Phone::inMainMenu);
    }
}
