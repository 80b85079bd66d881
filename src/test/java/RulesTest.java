/*
 * Starts the game once, and each test goes from the main menu back to it, so values one test
 * leaves, such as unlocked tracks, carry into the next unless set first. Tests set
 * ChampionshipScreen's static fields and save them with Main.saveProgress. They then play through
 * the menus to check carousel wrap-around, standings order, leaving and restarting a season, class
 * unlocks, quick race classes and time trial records.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on; each test starts and ends in the main menu. */
public class RulesTest {

    @BeforeClass
    public static void startTheGame() throws Exception {
        Phone.toMainMenu();
    }

    @Test
    public void selectorsWrapAround() throws Exception {
        Phone.turnTo(0);
        // The main menu has seven items, 0 to 6, so LEFT from 0 wraps to 6 and RIGHT wraps back to
        // 0.
        Phone.press(Phone.key(Canvas.LEFT));
        assertEquals(6, CarSelector.cursor);
        Phone.press(Phone.key(Canvas.RIGHT));
        assertEquals(0, CarSelector.cursor);
        // After a second the carousel must have settled, with currentAngle equal to targetAngle.
        Thread.sleep(1000);
        assertEquals("the carousel comes to rest", CarSelector.targetAngle, CarSelector.currentAngle);

        Phone.openMenuItem(6);
        Phone.press(Phone.key(Canvas.UP));
        assertEquals(1, CarSelector.cursor);
        Phone.press(Phone.key(Canvas.DOWN));
        assertEquals(0, CarSelector.cursor);
        Phone.press(Phone.BACK);
        Phone.waitFor("the main menu", Phone::inMainMenu);
    }

    /**
     * Marks a season in progress at the given class, race slot and scores, then saves it, so the
     * championship menu's continue choice loads these values.
     */
    private static void savedChampionship(int round, int matchSlot, int[] score) {
        ChampionshipScreen.championshipInProgress = true;
        ChampionshipScreen.round = round;
        ChampionshipScreen.matchSlot = matchSlot;
        ChampionshipScreen.score = score;
        Main.saveProgress();
    }

    /**
     * The championship menu's second choice continues the saved season and must open its
     * standings, state 7.
     */
    private static void continueChampionship() throws Exception {
        Phone.openMenuItem(0);
        Phone.press(Phone.key(Canvas.DOWN));
        Phone.press(Phone.SELECT);
        Phone.waitFor("the standings", () -> ChampionshipScreen.state == 7);
    }

    private static void leaveTheClassList() throws Exception {
        Phone.press(Phone.BACK);
        Phone.waitFor("the championship menu", () -> ChampionshipScreen.state == 5);
        Phone.press(Phone.BACK);
        Phone.waitFor("the main menu", Phone::inMainMenu);
    }

    @Test
    public void standingsGoByPointsThePlayerLeadingATieAndTheSeasonCanBeLeftOrRestarted() throws Exception {
        // With scores 3, 10, 6, 0, 8, 10, cars 1 and 5 tie on 10 and car 5 goes first. Then come
        // car 4 (8), car 2 (6), car 0 (3) and car 3 (0), giving 5, 1, 4, 2, 0, 3.
        savedChampionship(0, 1, new int[] {3, 10, 6, 0, 8, 10});
        continueChampionship();
        assertArrayEquals(new int[] {5, 1, 4, 2, 0, 3}, ChampionshipScreen.standingsOrder);

        Phone.press(Phone.SELECT);
        Phone.waitFor("the next race", () -> ChampionshipScreen.state == 2);
        assertEquals(1, ChampionshipScreen.matchSlot);
        // matchSlot 1 was saved, so the next race is the second track of class 0.
        assertEquals(ChampionshipScreen.roundTracks[0][1], ChampionshipScreen.selectedTrack);
        // BACK before a race asks to quit. SELECT declines; DOWN then SELECT quits to the main
        // menu and keeps the season in progress.
        Phone.press(Phone.BACK);
        Phone.waitFor("the quit prompt", () -> ChampionshipScreen.state == 8);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the next race again", () -> ChampionshipScreen.state == 2);
        Phone.press(Phone.BACK);
        Phone.waitFor("the quit prompt", () -> ChampionshipScreen.state == 8);
        Phone.press(Phone.key(Canvas.DOWN));
        Phone.press(Phone.SELECT);
        Phone.waitFor("the main menu", Phone::inMainMenu);
        assertTrue(ChampionshipScreen.championshipInProgress);

        // With a season in progress, the first choice asks to restart, and confirming clears
        // championshipInProgress and all six scores.
        Phone.openMenuItem(0);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the restart prompt", () -> ChampionshipScreen.state == 6);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the class list", () -> ChampionshipScreen.state == 0);
        assertFalse(ChampionshipScreen.championshipInProgress);
        assertArrayEquals(new int[6], ChampionshipScreen.score);
        leaveTheClassList();
    }

    @Test
    public void winningAClassUnlocksTracksAndTheNextClass() throws Exception {
        ChampionshipScreen.unlockedTracks = 1;
        // Car 5 leads by 100 with only slot 3 left, and a race gives at most 8 points, so no rival
        // can catch up.
        savedChampionship(0, 3, new int[] {0, 0, 0, 0, 0, 100});
        continueChampionship();
        Phone.press(Phone.SELECT);
        Phone.waitFor("the last race", () -> ChampionshipScreen.state == 2);
        Phone.press(Phone.SELECT);
        Phone.raceLaps(0);
        Phone.leaveResults();
        Phone.waitFor("the standings", () -> Main.currentScreen instanceof ChampionshipScreen && ChampionshipScreen.state == 7);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the winner's ending", () -> ChampionshipScreen.state == 102);
        // The winner's ending sets unlockTarget to 2, and unlockedTracks must read 2 once back in
        // the main menu.
        assertEquals(2, ChampionshipScreen.unlockTarget);
        for (int key = 0; key < 50 && Main.currentScreen instanceof ChampionshipScreen; key++) {
            Phone.press(Phone.SELECT);
        }
        Phone.waitFor("the main menu", Phone::inMainMenu);
        assertEquals(2, ChampionshipScreen.unlockedTracks);

        Phone.openMenuItem(0);
        assertEquals(2, ChampionshipScreen.unlockedTracks);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the class list", () -> ChampionshipScreen.state == 0);
        // With two classes open, DOWN steps the class from 0 to 1 and then wraps back to 0.
        Phone.press(Phone.key(Canvas.DOWN));
        assertEquals(1, ChampionshipScreen.round);
        Phone.press(Phone.key(Canvas.DOWN));
        assertEquals("two classes open", 0, ChampionshipScreen.round);
        leaveTheClassList();
    }

    @Test
    public void aQuickRaceOffersTheClassWithMoreThanTwoTracksOpen() throws Exception {
        // With four tracks open, the quick race dialog opens on choice 1, and each RIGHT flips
        // round between two classes: r, then (r + 1) % 2, then r again.
        ChampionshipScreen.unlockedTracks = 4;
        Phone.openMenuItem(1);
        Phone.press(Phone.SELECT);
        assertEquals(1, ChampionshipScreen.dialogChoice);
        int round = ChampionshipScreen.round;
        Phone.press(Phone.key(Canvas.RIGHT));
        assertEquals((round + 1) % 2, ChampionshipScreen.round);
        Phone.press(Phone.key(Canvas.RIGHT));
        assertEquals(round, ChampionshipScreen.round);
        Phone.press(Phone.BACK);
        // The first BACK returns the dialog to choice 0, and the second leaves for the main menu.
        assertEquals(0, ChampionshipScreen.dialogChoice);
        Phone.press(Phone.BACK);
        Phone.waitFor("the main menu", Phone::inMainMenu);
    }

    @Test
    public void aTimeTrialRaceTakesItsPlaceAmongTheFiveBest() throws Exception {
        // A zero-lap run ends between 200 and 500000, so it must take index 2, reported in
        // cursorRow, and push 599999 off the end of the five.
        ChampionshipScreen.bestLapTimes[0] = new int[] {100, 200, 500000, 550000, 599999};
        Phone.openMenuItem(2);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the track list", () -> ChampionshipScreen.state == 1);
        Phone.press(Phone.SELECT);
        Phone.raceLaps(0);
        Phone.waitFor("the finish", () -> RoadRaceScreen.phase >= 3);
        assertEquals(2, ChampionshipScreen.cursorRow);
        assertArrayEquals(new int[] {100, 200, (int) RoadRaceScreen.finishTime, 500000, 550000}, ChampionshipScreen.bestLapTimes[0]);
        Phone.leaveResults();
        Phone.waitFor("the records", () -> Main.currentScreen instanceof ChampionshipScreen && ChampionshipScreen.state == 4);
        Phone.press(Phone.BACK);
        Phone.waitFor("the time trial menu", () -> ChampionshipScreen.state == 3);
        Phone.press(Phone.BACK);
        Phone.waitFor("the main menu", Phone::inMainMenu);
    }
}
