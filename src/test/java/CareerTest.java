import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareerTest {

    @Test
    public void stagesOpenOneAfterAnotherThroughWinsOfEachModeAndAreSaved() throws Exception {
        GameHarness.toMainMenu();
        GameHarness.choose(99);
        GameHarness.atState(6);
        GameHarness.press(GameHarness.SELECT);
        // Leaving the tutorial's first tip quits it to the career menu.
        GameHarness.atScreen(-23);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.atScreen(-7);
        GameHarness.choose(29);
        GameHarness.atScreen(-22);
        assertEquals(2, GameHarness.menuInt("itemCount"));
        // The second group of stages is locked: choosing there starts nothing.
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(0, GameHarness.menuInt("itemCount"));
        GameHarness.press(GameHarness.SELECT);
        GameHarness.atScreen(-22);
        while (GameHarness.menuInt("selectedIndex") != 0) {
            GameHarness.press(GameHarness.LEFT);
        }
        // Stage 1, a race: won.
        GameHarness.stage(35);
        assertEquals(1, GameHarness.getInt("RaceGame", "gameMode"));
        GameHarness.cheat("0999");
        GameHarness.atScreen(-8);
        assertEquals(1, GameHarness.getInt("MainCanvas", "levelIndex"));
        int money = GameHarness.getInt("MainCanvas", "cash");
        assertTrue(money >= 100);
        GameHarness.reloadSave();
        assertEquals(money, GameHarness.getInt("MainCanvas", "cash"));
        // Stage 2, a drift challenge: more points than its target of 600 win.
        GameHarness.choose(68);
        GameHarness.atScreen(-22);
        assertEquals(3, GameHarness.menuInt("itemCount"));
        GameHarness.stage(18);
        assertEquals(2, GameHarness.getInt("RaceGame", "gameMode"));
        // Points added on the pause menu, where the clock stands still.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.atScreen(-4);
        while ((Integer) GameHarness.car("extraScore") <= 600) {
            GameHarness.cheat("1212");
        }
        GameHarness.choose(15);
        GameHarness.atState(0);
        GameHarness.cheat("0383");
        GameHarness.atScreen(-8);
        assertEquals(2, GameHarness.getInt("MainCanvas", "levelIndex"));
        // Stage 3, a drift duel against one rival: no more points than the rival loses.
        GameHarness.choose(68);
        GameHarness.atScreen(-22);
        GameHarness.stage(19);
        assertEquals(1, GameHarness.getInt("RaceGame", "aiCarCount"));
        GameHarness.cheat("0383");
        GameHarness.atScreen(-9);
        assertEquals(2, GameHarness.getInt("MainCanvas", "levelIndex"));
    }
}
