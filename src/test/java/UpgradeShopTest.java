/*
 * Buys upgrade steps in the garage with the 10000 cash the 1979 cheat leaves. After each purchase
 * it checks the cash, the owned steps and the fitted steps, then a refusal and a free refit, and
 * finally that all of it survives a reload of the save.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UpgradeShopTest {

    /**
     * Returns the game's live array, so writing to an element changes the game's state.
     */
    static int[] steps(String field) throws Exception {
        return (int[]) GameHarness.get("MainCanvas", field);
    }

    @Test
    public void buyingRefusingAndFittingStepsIsSaved() throws Exception {
        GameHarness.toMainMenu();
        GameHarness.cheat("1979");
        GameHarness.toGarage();
        GameHarness.choose(156);
        GameHarness.atScreen(-11);
        // One step of the first upgrade: 500.
        GameHarness.press(GameHarness.UP, GameHarness.SELECT);
        GameHarness.atScreen(-14);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.atScreen(-11);
        // The first step costs 500, so 10000 drops to 9500; one step is now owned and fitted.
        assertEquals(9500, GameHarness.getInt("MainCanvas", "cash"));
        assertEquals(1, steps("unlockFlags")[0]);
        assertEquals(1, steps("levelStars")[0]);
        // All four steps of the second at once: 6250.
        GameHarness.press(GameHarness.RIGHT, GameHarness.UP, GameHarness.UP, GameHarness.UP, GameHarness.UP, GameHarness.SELECT);
        GameHarness.atScreen(-14);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.atScreen(-11);
        // 9500 - 6250 leaves 3250.
        assertEquals(3250, GameHarness.getInt("MainCanvas", "cash"));
        assertEquals(4, steps("unlockFlags")[1]);
        // All of the fourth costs more than is left: refused.
        GameHarness.press(GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.UP, GameHarness.UP, GameHarness.UP, GameHarness.UP, GameHarness.SELECT);
        GameHarness.atScreen(-12);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.atScreen(-11);
        assertEquals(0, steps("unlockFlags")[3]);
        // An owned step is fitted without paying.
        GameHarness.press(GameHarness.LEFT, GameHarness.LEFT, GameHarness.DOWN, GameHarness.SELECT);
        assertEquals(3, steps("levelStars")[1]);
        assertEquals(3250, GameHarness.getInt("MainCanvas", "cash"));
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.atScreen(-35);
        // Clears the owned count in memory only; the reload must bring back 4 from the save.
        steps("unlockFlags")[1] = 0;
        GameHarness.reloadSave();
        assertEquals(3250, GameHarness.getInt("MainCanvas", "cash"));
        assertEquals(4, steps("unlockFlags")[1]);
        assertEquals(3, steps("levelStars")[1]);
    }
}
