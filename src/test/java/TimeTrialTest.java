/*
 * Runs a one-lap time trial with a single car, then checks that the lap set a record and that both
 * record screens return to the time trial menu. Menu item 2 and two SELECT presses reach a track,
 * steering runs until a timed lap, and BACK presses walk from state 4 to 3 and then to the main
 * menu.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TimeTrialTest {

    @Test
    public void aloneOneLapNewLapRecordThenTheRecordsOfTheTrack() throws Exception {
        Phone.toMainMenu();
        Phone.openMenuItem(2);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the track list", () -> ChampionshipScreen.state == 1);
        Phone.press(Phone.SELECT);
        Phone.raceLaps(1);
        assertEquals(1, RoadRaceScreen.carCount);
        Phone.steer();

        Phone.waitFor("a timed lap", () -> RoadRaceScreen.phase >= 3);
        int lap = ChampionshipScreen.bestRaceTimes[0];
        // A record shows as a time under 599999 with its notice still up, since noticeEndTime lies
        // past now.
        assertTrue("a new lap record", lap < 599999 && RoadRaceScreen.noticeEndTime > RoadRaceScreen.now);
        assertEquals(0, ChampionshipScreen.cursorRow);
        assertEquals(RoadRaceScreen.finishTime, ChampionshipScreen.bestLapTimes[0][0]);
        assertTrue(RoadRaceScreen.finishTime >= lap);

        Phone.leaveResults();
        Phone.waitFor("the records of the track", () -> Main.currentScreen instanceof ChampionshipScreen && ChampionshipScreen.state == 4);
        Phone.press(Phone.BACK);
        Phone.waitFor("the time trial menu", () -> ChampionshipScreen.state == 3);
        Phone.press(Phone.key(Canvas.DOWN));
        Phone.press(Phone.SELECT);
        Phone.waitFor("the records browser", () -> ChampionshipScreen.state == 4 && ChampionshipScreen.viewingRecords);
        Phone.press(Phone.BACK);
        Phone.waitFor("the time trial menu", () -> ChampionshipScreen.state == 3);
        Phone.press(Phone.BACK);
        Phone.waitFor("the main menu", Phone::inMainMenu);
    }
}
