/*
 * Checks the race controls through key events and the car's fields: throttle, steering and the
 * wall from the grid, bumping a rival, braking back over the start line, and the pause menu,
 * opened by its key and by the MIDlet being paused. Each part after the first begins from a
 * restart, so earlier movement does not carry over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class RaceControlsTest {

    /**
     * worldPos is 16.16 fixed point, so 98304 reads as x = 1.5.
     */
    static double x() throws Exception {
        return ((int[]) GameHarness.car("worldPos"))[0] / 65536.0;
    }

    /** Restarts the race from the pause menu. */
    static void restart() throws Exception {
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.atScreen(-4);
        GameHarness.choose(13);
        GameHarness.atScreen(-26);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.go();
    }

    @Test
    public void throttleSteeringWallsRivalsBrakeLapsAndThePauseMenu() throws Exception {
        GameHarness.toMainMenu();
        GameHarness.choose(17);
        GameHarness.go();
        double startY = ((int[]) GameHarness.car("worldPos"))[1] / 65536.0;
        // Throttle and left from the grid, into the wall.
        GameHarness.key("keyPressed", GameHarness.UP);
        GameHarness.key("keyPressed", GameHarness.LEFT);
        boolean hitWall = false, turnedLeft = false;
        // Starts far above any x on the track, so the first sample sets the minimum.
        double leftmost = 99;
        int fastest = 0;
        // Samples 120 times, 25 ms apart, for about three seconds while both keys are held; each
        // flag stays true once set.
        for (int i = 0; i < 120; i++) {
            fastest = Math.max(fastest, (Integer) GameHarness.car("energy"));
            hitWall |= (Boolean) GameHarness.car("wallHit");
            turnedLeft |= ((int[]) GameHarness.car("dir"))[0] < -200;
            leftmost = Math.min(leftmost, x());
            Thread.sleep(25);
        }
        GameHarness.key("keyReleased", GameHarness.LEFT);
        GameHarness.key("keyReleased", GameHarness.UP);
        assertTrue(fastest > 1000);
        assertTrue(((int[]) GameHarness.car("worldPos"))[1] / 65536.0 < startY);
        assertTrue(turnedLeft);
        assertTrue(hitWall);
        assertTrue(leftmost > 1.0);
        // From a restart: once the rivals drive off, steering at the one on the right bumps it.
        restart();
        Object rival = ((Object[]) GameHarness.get("RaceGame", "aiCars"))[2];
        java.lang.reflect.Field position = rival.getClass().getField("worldPos");
        // Waits for the rival's y to drop below 14 (14 * 65536 in fixed point), meaning it has
        // driven off.
        GameHarness.waitFor("the rivals", () -> ((int[]) position.get(rival))[1] < 14 * 65536, 15000);
        // A one-point route for drive; the condition rewrites it from the rival's position on each
        // check, so the car chases the rival.
        double[][] rivalAt = { { 0, 0 } };
        boolean[] touched = { false };
        GameHarness.drive(rivalAt, () -> {
            int[] at = (int[]) position.get(rival);
            rivalAt[0][0] = at[0] / 65536.0;
            rivalAt[0][1] = at[1] / 65536.0;
            // The arrays let the lambda change these values; touched latches on the first contact,
            // which also ends the drive.
            return touched[0] |= (Boolean) GameHarness.car("touchingCar");
        }, 15000);
        assertTrue(touched[0]);
        // From a restart: braking into reverse back over the start line.
        restart();
        GameHarness.hold(GameHarness.DOWN, 5000);
        // Reversing over the line takes the lap count from 0 to -1; driving the lap route forward
        // crosses it again, bringing it back to 0.
        assertEquals(-1, GameHarness.getInt("RaceGame", "lapCount"));
        assertTrue(GameHarness.getInt("RaceGame", "stuckCounter") > 2);
        GameHarness.drive(GameHarness.LAP, () -> GameHarness.getInt("RaceGame", "lapCount") == 0, 10000);
        assertEquals(0, GameHarness.getInt("RaceGame", "lapCount"));
        // Resume from the pause menu; a hide of the window pauses too; quit.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.atScreen(-4);
        GameHarness.choose(15);
        GameHarness.atState(0);
        // Pausing and restarting the MIDlet must bring back the pause menu rather than the running
        // race.
        MIDletBridge.getMIDletAccess(GameHarness.midlet).pauseApp();
        MIDletBridge.getMIDletAccess(GameHarness.midlet).startApp();
        GameHarness.atScreen(-4);
        GameHarness.choose(14);
        GameHarness.atScreen(-27);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.atScreen(-1);
    }
}
