/*
 * Sets up progress with the 1979 cheat, opens the stats screen and goes back, then starts a new
 * career from the main menu. It checks that the career begins at the first tutorial with no cash
 * and level 0, both in memory and after the save is reloaded.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StatsAndNewGameTest {

    @Test
    public void statsShowAndNewGameResetsTheSavedProgress() throws Exception {
        GameHarness.toMainMenu();
        GameHarness.cheat("1979");
        GameHarness.toCareerMenu();
        GameHarness.choose(81);
        GameHarness.atScreen(-25);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.atScreen(-7);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.atScreen(-1);
        GameHarness.choose(99);
        GameHarness.atScreen(-13);
        GameHarness.choose(24);
        // The new game starts with the first tutorial run, from nothing.
        GameHarness.waitFor("the tutorial's start", () -> GameHarness.getInt("MainCanvas", "gameState") == 6, 15000);
        assertEquals(4, GameHarness.getInt("RaceGame", "gameMode"));
        assertEquals(0, GameHarness.getInt("MainCanvas", "cash"));
        assertEquals(0, GameHarness.getInt("MainCanvas", "levelIndex"));
        // The reload shows that the reset reached the stored save, not just the fields in memory.
        GameHarness.reloadSave();
        assertEquals(0, GameHarness.getInt("MainCanvas", "cash"));
        assertEquals(0, GameHarness.getInt("MainCanvas", "levelIndex"));
    }
}
