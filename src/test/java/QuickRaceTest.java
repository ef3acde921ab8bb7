/*
 * Starts a quick race with three rivals, drives the lap route until the game state is no longer 0,
 * and checks that one lap was done in first place and the race won.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QuickRaceTest {

    @Test
    public void aLapDrivenAheadOfTheRivalsWinsFirstPlace() throws Exception {
        GameHarness.toMainMenu();
        GameHarness.choose(17);
        GameHarness.go();
        assertEquals(3, GameHarness.getInt("RaceGame", "aiCarCount"));
        GameHarness.drive(GameHarness.LAP, () -> GameHarness.getInt("MainCanvas", "gameState") != 0, 40000);
        GameHarness.atScreen(-28);
        assertEquals(1, GameHarness.getInt("RaceGame", "lapCount"));
        assertEquals(1, GameHarness.getInt("RaceGame", "racePlace"));
        assertEquals(Boolean.TRUE, GameHarness.get("RaceGame", "raceWon"));
    }
}
