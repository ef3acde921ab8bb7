/*
 * Walks the garage shop through buying a colour without money and then with it, and buying,
 * removing and refitting a part, then checks that the save keeps it. The shop's state is held in
 * CarShop's static arrays equipped and owned, read through shop(), while the price and cash are
 * read from MainCanvas.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CarShopTest {

    static int[] shop(String field) throws Exception {
        return (int[]) GameHarness.get("CarShop", field);
    }

    @Test
    public void coloursAndPartsAreBoughtFittedRemovedAndSaved() throws Exception {
        GameHarness.toMainMenu();
        GameHarness.toGarage();
        GameHarness.choose(155);
        GameHarness.atScreen(-36);
        // The second colour costs 100, and there is no money yet.
        GameHarness.press(GameHarness.DOWN);
        assertEquals(100, GameHarness.getInt("MainCanvas", "partPrice"));
        // Without cash, buying leads to screen -37 instead, and SELECT returns to the shop with
        // nothing changed.
        GameHarness.press(GameHarness.SELECT);
        GameHarness.atScreen(-37);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.atScreen(-36);
        // The money cheat gives 10000, so after the colour at 100 the cash is 9900.
        GameHarness.cheat("1979");
        GameHarness.press(GameHarness.DOWN, GameHarness.SELECT);
        GameHarness.atScreen(-38);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.atScreen(-36);
        assertEquals(1, shop("equipped")[0]);
        assertEquals(9900, GameHarness.getInt("MainCanvas", "cash"));
        // The first part of the first group: bought and fitted, removed, fitted again for free.
        GameHarness.press(GameHarness.RIGHT, GameHarness.DOWN);
        assertEquals(1000, GameHarness.getInt("MainCanvas", "partPrice"));
        GameHarness.press(GameHarness.SELECT);
        GameHarness.atScreen(-38);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.atScreen(-36);
        assertEquals(1, shop("equipped")[1]);
        assertEquals(20, GameHarness.call("CarShop", "getTotalPoints"));
        // Refitting costs nothing: cash falls only by the part's 1000, from 9900 to 8900.
        GameHarness.press(GameHarness.UP, GameHarness.SELECT);
        assertEquals(0, shop("equipped")[1]);
        GameHarness.press(GameHarness.DOWN, GameHarness.SELECT);
        assertEquals(1, shop("equipped")[1]);
        assertEquals(8900, GameHarness.getInt("MainCanvas", "cash"));
        // This clears the part in memory only, so the reload must bring back both the fitted part
        // and its owned flag from the save.
        shop("equipped")[1] = 0;
        GameHarness.reloadSave();
        assertEquals(1, shop("equipped")[0]);
        assertEquals(1, shop("equipped")[1]);
        assertEquals(1, shop("owned")[1]);
    }
}
