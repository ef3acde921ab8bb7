/*
 * Plays the arcade modes end to end through GameHarness: one page of the track menu holds no items
 * while the other holds four, a survival run is played twice, a lap is timed by driving the LAP
 * route, an elimination race is lost, and then the records are reloaded and reset. The records
 * live in MainCanvas's static arrays savedTimes and savedScores, read and written in place. Each
 * step starts its mode from screen -31 by text id, so the steps must run in this order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArcadeTest {

    /**
     * Reflection hands back the game's own array, so writing an element changes the live record,
     * as the second survival run relies on.
     */
    static int[] records(String field) throws Exception {
        return (int[]) GameHarness.get("MainCanvas", field);
    }

    @Test
    public void lockedTracksRecordsKeptBeatenOrNotAndReset() throws Exception {
        GameHarness.toMainMenu();
        GameHarness.choose(113);
        GameHarness.atScreen(-31);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(0, GameHarness.menuInt("itemCount"));
        GameHarness.press(GameHarness.LEFT);
        assertEquals(4, GameHarness.menuInt("itemCount"));
        // Survival: the score drains away; the time it lasted is the first record.
        GameHarness.choose(114);
        GameHarness.go();
        assertEquals(5, GameHarness.getInt("RaceGame", "gameMode"));
        // gameState 1 is the menu state, so this returns once the run is over; the run must also
        // last over five seconds, as the next check asserts.
        GameHarness.waitFor("the survival's end", () -> GameHarness.getInt("MainCanvas", "gameState") == 1, 40000);
        GameHarness.atScreen(-34);
        int survived = records("savedTimes")[0];
        assertTrue(survived > 5000);
        assertEquals(Boolean.TRUE, GameHarness.get("RaceGame", "raceWon"));
        // A run shorter than the record leaves it standing.
        records("savedTimes")[0] = survived + 100000;
        GameHarness.choose(31);
        GameHarness.go();
        GameHarness.waitFor("the survival's end", () -> GameHarness.getInt("MainCanvas", "gameState") == 1, 40000);
        GameHarness.atScreen(-34);
        assertEquals(Boolean.FALSE, GameHarness.get("RaceGame", "raceWon"));
        // The raised record, survived + 100000, must stay as it was, because the shorter run is
        // not a win.
        assertEquals(survived + 100000, records("savedTimes")[0]);
        // Best lap: the second lap driven is timed.
        GameHarness.choose(113);
        GameHarness.atScreen(-31);
        GameHarness.choose(115);
        GameHarness.go();
        // Drives until lapCount reaches 2, then the 0383 cheat is typed and screen -34 follows;
        // the saved lap must lie between 5000 and 40000.
        GameHarness.drive(GameHarness.LAP, () -> GameHarness.getInt("RaceGame", "lapCount") == 2, 60000);
        GameHarness.cheat("0383");
        GameHarness.atScreen(-34);
        int lap = records("savedScores")[0];
        assertTrue(lap > 5000 && lap < 40000);
        // Elimination: a place behind the rivals loses.
        GameHarness.choose(113);
        GameHarness.atScreen(-31);
        GameHarness.choose(116);
        GameHarness.go();
        // Three AI cars race here, and typing the cheat at once leaves the player behind them, so
        // raceWon is false.
        assertEquals(3, GameHarness.getInt("RaceGame", "aiCarCount"));
        GameHarness.cheat("0383");
        GameHarness.atScreen(-34);
        assertEquals(Boolean.FALSE, GameHarness.get("RaceGame", "raceWon"));
        // The records are kept, shown and reset from the menu.
        GameHarness.choose(113);
        GameHarness.atScreen(-31);
        // reloadSave sets cash to -1 and then requires loadProgress to succeed, so a matching lap
        // proves it was written to the record store.
        GameHarness.reloadSave();
        assertEquals(lap, records("savedScores")[0]);
        GameHarness.choose(117);
        GameHarness.atScreen(-32);
        // Two SELECT presses pass screens -32 and -33 and return to -31, after which the first
        // entry of both records reads -1.
        GameHarness.press(GameHarness.SELECT);
        GameHarness.atScreen(-33);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.atScreen(-31);
        assertEquals(-1, records("savedTimes")[0]);
        assertEquals(-1, records("savedScores")[0]);
    }
}
