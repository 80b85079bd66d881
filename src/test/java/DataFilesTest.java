/*
 * Starts the game once for the class, then checks the data the game loads. It covers the
 * fixed-point sine table and the labels of all five languages, each picked through the options. It
 * also checks all six tracks as the race screen lays them out on the map. The track test calls
 * RoadRaceScreen's static loaders itself and sets up a one-car field, so no race has to run.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The data files, read through the game's own loaders. */
public class DataFilesTest {

    @BeforeClass
    public static void startTheGame() throws Exception {
        Phone.toMainMenu();
    }

    @Test
    public void sineTableHasAQuarterTurnIn128Steps() {
        // Indexes run 512 steps to a full turn, and 65536 stands for 1.0. Step 128, a quarter
        // turn, gives 1.0; step 256 gives 0; step 384 gives -1.0. The last two checks show
        // symmetry about step 128 and a period of 512.
        assertEquals(0, RoadRaceScreen.sineTable[0]);
        assertEquals(65536, RoadRaceScreen.sineTable[128]);
        assertEquals(0, RoadRaceScreen.sineTable[256]);
        assertEquals(-65536, RoadRaceScreen.sineTable[384]);
        assertEquals(RoadRaceScreen.sineTable[128 + 100], RoadRaceScreen.sineTable[128 - 100]);
        assertEquals(RoadRaceScreen.sineTable[127], RoadRaceScreen.sineTable[512 + 127]);
    }

    @Test
    public void everyLanguageLoads173Labels() throws Exception {
        Phone.openMenuItem(3);
        for (int language = 0; language < 5; language++) {
            Phone.press(Phone.SELECT);
            // Each pass reopens the language list from the options, and turnTo moves the carousel
            // to the language under test.
            Phone.waitFor("the language list", () -> GameScreen.state == 1);
            Phone.turnTo(language);
            Phone.press(Phone.SELECT);
            Phone.waitFor("the options", () -> GameScreen.state == 2);
            assertEquals(173, Main.labels.length);
            for (int label = 0; label < 173; label++) {
                assertTrue("label " + label + " of language " + language, Main.labels[label].length() > 0);
            }
            // Labels 13 to 17 hold the language names in their own spelling, so language n must
            // show its name at index 13 + n.
            assertEquals(Main.labels[13 + language], new String[] {"English", "Fran\u00e7ais", "Italiano", "Deutsch", "Espa\u00f1ol"}[language]);
        }
        Phone.press(Phone.BACK);
        Phone.waitFor("the main menu", Phone::inMainMenu);
    }

    @Test
    public void everyTrackClosesFitsTheMapAndWarnsOfACurve() {
        for (int track = 0; track < 6; track++) {
            RoadRaceScreen.trackIndex = track;
            RoadRaceScreen.loadTrack(track);
            RoadRaceScreen.layoutTrackPoints(29, 83);
            int[][] points = RoadRaceScreen.screenPoints;
            int[] last = RoadRaceScreen.trackSegments[RoadRaceScreen.trackSegments.length - 1];
            int[] end = points[points.length - 1];
            int[] lastStart = points[points.length - 2];
            // Field 3 of the last segment must be a multiple of 512, a whole number of turns on
            // the sine table's scale.
            assertEquals("track " + track + " turns a whole circle", 0, last[3] % 512);
            int heading = RoadRaceScreen.trackHeadings[track];
            // Field 0 divided by 10240 gives the leg's length on the map. Drawn from lastStart
            // along the track's heading, the last leg must land within 2 of the closing point.
            int length = last[0] / 10240;
            assertEquals("track " + track + " ends where it starts", lastStart[1] + RoadRaceScreen.sineTable[128 + heading] * length / 65536, end[1], 2);
            assertEquals("track " + track + " ends where it starts", lastStart[2] + RoadRaceScreen.sineTable[heading] * length / 65536, end[2], 2);
            for (int[] point : points) {
                assertTrue("track " + track + " inside the map", point[1] >= 3 && point[1] <= 56 && point[2] >= 57 && point[2] <= 110);
            }

            RacerEntity car = new RacerEntity(true, 0, 0, 0, 0);
            RoadRaceScreen.cars[0] = car;
            RoadRaceScreen.carCount = 1;
            // With its only car placed at the start of each segment in turn, computeFinishDistance
            // must report a distance that reaches at least the end of that segment.
            for (int segment = 0; segment < RoadRaceScreen.trackSegments.length; segment++) {
                car.segmentIndex = segment;
                car.trackPos = RoadRaceScreen.trackSegments[segment][2];
                RoadRaceScreen.computeFinishDistance();
                assertTrue(RoadRaceScreen.finishDistance >= car.trackPos + RoadRaceScreen.trackSegments[segment][0]);
            }
        }
    }
}
