/*
 * Suspends the game loop once for the class, so the test thread can build screens itself without
 * the loop running alongside. One test shows each screen, including the ending for three rounds
 * and the race screen for six tracks. After each, every image marked as used must have all its
 * colour variants loaded. The other test checks each sound's byte count against soundInfo and that
 * its MIDI tracks hold no short messages.
 */
import javax.sound.midi.MidiSystem;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/** The blank placeholder art and silent sound, loaded the way the screens load them. */
public class PlaceholderTest {

    @BeforeClass
    public static void startTheGameAndHoldItsLoop() throws Exception {
        Phone.toMainMenu();
        Main.handlePause(true);
        Phone.waitFor("the game loop to hold", () -> Main.suspended);
    }

    @Test(timeout = 120000)
    public void everySheetAndColourVariantTheScreensLoad() {
        new SplashScreen().show();
        assertLoaded();
        new GameScreen().show();
        assertLoaded();
        new ChampionshipScreen(0).show();
        assertLoaded();
        for (int round = 0; round < 3; round++) {
            ChampionshipScreen.round = round;
            ChampionshipScreen ending = new ChampionshipScreen(102);
            ending.update();
            assertLoaded();
        }
        GameScreen.selectedChoice = 1;
        for (int track = 0; track < 6; track++) {
            ChampionshipScreen.selectedTrack = track;
            new RoadRaceScreen().show();
            assertLoaded();
        }
    }

    private static void assertLoaded() {
        for (int gfx = 0; gfx < SpriteLoader.gfxCount; gfx++) {
            // prevUsed packs 32 image flags per int, with image g at bit g & 31 of word g >> 5;
            // image 37, for example, is bit 5 of word 1.
            if ((SpriteLoader.prevUsed[gfx >> 5] & 1 << (gfx & 31)) != 0) {
                assertNotNull(SpriteLoader.gfxPaths[gfx], SpriteLoader.images[gfx]);
                for (int variant = 0; variant < SpriteLoader.images[gfx].length; variant++) {
                    assertNotNull(SpriteLoader.gfxPaths[gfx] + " variant " + variant, SpriteLoader.images[gfx][variant]);
                }
            }
        }
    }

    @Test
    public void everySoundIsASilentMidiFileOfItsRecordedSize() throws Exception {
        GameCanvas.soundEnabled = true;
        for (int sound = 0; sound < GameCanvas.soundFiles.length; sound++) {
            // When bit 0 of field 4 is set, the sound is read from a preloaded stream. Otherwise
            // the test runs a SoundThread on this thread to read it. Either way, field 1 must
            // equal the bytes available.
            if ((GameCanvas.soundInfo[sound][4] & 1) != 0) {
                assertEquals(GameCanvas.soundInfo[sound][1], GameCanvas.preloadStreams[sound].available());
            } else {
                SoundThread thread = new SoundThread((byte) sound, (byte) 1);
                thread.run();
                assertEquals(GameCanvas.soundFiles[sound], GameCanvas.soundInfo[sound][1], thread.dataStream.available());
            }
            for (Track track : MidiSystem.getSequence(getClass().getResourceAsStream(GameCanvas.soundFiles[sound])).getTracks()) {
                for (int event = 0; event < track.size(); event++) {
                    assertFalse("silent", track.get(event).getMessage() instanceof ShortMessage);
                }
            }
        }
    }
}
