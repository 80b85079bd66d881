/*
 * Starts the headless phone directly, and while the splash is up sets progress fields to known
 * values, saves them, and then overwrites some in memory. Once the language list appears, every
 * saved value must be back, so the test needs the game to read its record store between the splash
 * and the language list.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ProgressTest {

    @Test
    public void theNextStartReadsBackWhatWasSavedInTheRecordStore() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "Main"});
        Phone.waitFor("the splash", () -> Main.currentScreen instanceof SplashScreen);
        GameCanvas.vibrateOn = false;
        ChampionshipScreen.unlockedTracks = 4;
        ChampionshipScreen.bestRaceTimes[2] = 61234;
        ChampionshipScreen.bestLapTimes[3] = new int[] {190000, 200000, 210000, 599999, 599999};
        ChampionshipScreen.championshipInProgress = true;
        ChampionshipScreen.round = 1;
        ChampionshipScreen.matchSlot = 2;
        ChampionshipScreen.score = new int[] {14, 6, 9, 0, 3, 10};
        ChampionshipScreen.driverOrder = new int[] {4, 0, 3, 1, 2, 5};
        Main.saveProgress();
        // These values differ from the saved ones, so the checks below can only pass if the start
        // reads the store back.
        GameCanvas.vibrateOn = true;
        ChampionshipScreen.bestRaceTimes[2] = 599999;
        ChampionshipScreen.score = new int[6];

        Phone.waitFor("the language list", () -> GameScreen.state == 1);
        assertFalse(GameCanvas.vibrateOn);
        assertEquals(4, ChampionshipScreen.unlockedTracks);
        assertEquals(61234, ChampionshipScreen.bestRaceTimes[2]);
        assertArrayEquals(new int[] {190000, 200000, 210000, 599999, 599999}, ChampionshipScreen.bestLapTimes[3]);
        assertTrue(ChampionshipScreen.championshipInProgress);
        assertEquals(1, ChampionshipScreen.round);
        assertEquals(2, ChampionshipScreen.matchSlot);
        assertArrayEquals(new int[] {14, 6, 9, 0, 3, 10}, ChampionshipScreen.score);
        assertArrayEquals(new int[] {4, 0, 3, 1, 2, 5}, ChampionshipScreen.driverOrder);
    }
}
