/*
 * Races as car 5 and checks the driving through the cars' fields. Nothing moves during the
 * countdown, and the player shifts up to gear 3. Braking and accelerating change speed, and
 * steering moves the lateral position each way. A forced spin must end with the rival back on its
 * wheels, and a finish distance must appear ahead of the player.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RaceTest {

    @Test
    public void countdownThenTheCarsDriveShiftSteerAndShowOnTheMap() throws Exception {
        Phone.toMainMenu();
        Phone.openMenuItem(1);
        Phone.press(Phone.SELECT);
        Phone.waitForCountdown();
        RacerEntity player = RoadRaceScreen.cars[5];
        RacerEntity rival = RoadRaceScreen.cars[0];
        int start = rival.totalDistance;
        Thread.sleep(1000);
        assertEquals("nobody moves before the lights", start, rival.totalDistance);
        assertEquals(0, player.speed);

        Phone.waitFor("the start", () -> RoadRaceScreen.phase == 1);
        Phone.waitFor("a higher gear", () -> player.gearIndex >= 3);
        assertTrue(rival.totalDistance > start);
        int speed = player.speed;
        Phone.hold(Phone.key(Canvas.DOWN), 600);
        assertTrue("braking slows the car", player.speed < speed);
        speed = player.speed;
        Phone.hold(Phone.key(Canvas.UP), 600);
        assertTrue("up speeds it up again", player.speed > speed);

        int lateral = player.lateralPos;
        Phone.hold(Phone.key(Canvas.LEFT), 400);
        assertTrue("steering left", player.lateralPos < lateral);
        lateral = player.lateralPos;
        Phone.hold(Phone.key(Canvas.RIGHT), 800);
        assertTrue("steering right", player.lateralPos > lateral);

        // Sets a spin and puts the rival off its wheels directly; the race update must bring
        // spinRate back to 0 and set onWheels again.
        rival.spinRate = -15;
        rival.spinAngle = 75;
        rival.onWheels = false;
        Phone.waitFor("the rival back on its wheels after a spin", () -> rival.onWheels && rival.spinRate == 0);

        // The wait ends once finishDistance drops below 10,000,000, which the test reads as the
        // curve warning; that distance must lie ahead of the player.
        Phone.waitFor("the warning of the curve ahead", () -> RoadRaceScreen.finishDistance < 10000000);
        assertTrue(RoadRaceScreen.finishDistance > player.totalDistance);
    }
}
