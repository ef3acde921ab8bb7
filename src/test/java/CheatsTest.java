/*
 * Types three cheats on the main menu: #1979 sets cash to 10000, #1980 sets levelIndex to 17 and
 * maxTier to 7 with seven menu items, and #2005 sets debugOverlay.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatsTest {

    @Test
    public void menuCheatsAddMoneyOpenEveryStageAndShowTheFrameCounter() throws Exception {
        GameHarness.toMainMenu();
        GameHarness.cheat("1979");
        assertEquals(10000, GameHarness.getInt("MainCanvas", "cash"));
        GameHarness.cheat("1980");
        assertEquals(17, GameHarness.getInt("MainCanvas", "levelIndex"));
        assertEquals(7, GameHarness.getInt("RaceGame", "maxTier"));
        assertEquals(7, GameHarness.menuInt("itemCount"));
        GameHarness.cheat("2005");
        assertTrue((Boolean) GameHarness.get("MainCanvas", "debugOverlay"));
    }
}
