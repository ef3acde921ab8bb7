import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTutorialTest {

    /** Waits for the challenge's text; cheats add drift points while it shows. */
    static void challenge(int index, int cheats) throws Exception {
        GameHarness.atScreen(-23);
        assertEquals(index, GameHarness.getInt("RaceGame", "challengeIndex"));
        for (int i = 0; i < cheats; i++) {
            GameHarness.cheat("1212");
        }
        GameHarness.press(GameHarness.SELECT);
        GameHarness.waitFor("the race", () -> GameHarness.getInt("MainCanvas", "gameState") == 0 || GameHarness.getInt("RaceGame", "challengeIndex") > index, 10000);
    }

    @Test
    public void theFourChallengesOpenOneAfterAnother() throws Exception {
        GameHarness.toMainMenu();
        GameHarness.choose(99);
        GameHarness.atState(6);
        assertEquals(4, GameHarness.getInt("RaceGame", "gameMode"));
        GameHarness.press(GameHarness.SELECT);
        GameHarness.atScreen(-23);
        GameHarness.press(GameHarness.SELECT);
        // The welcome is followed by the first challenge's text.
        challenge(1, 0);
        // A speed of 135, then checkpoint 13, then 50 and 300 drift points.
        GameHarness.drive(GameHarness.LAP, () -> GameHarness.getInt("MainCanvas", "gameState") != 0, 20000);
        challenge(2, 0);
        GameHarness.drive(GameHarness.LAP, () -> GameHarness.getInt("MainCanvas", "gameState") != 0, 20000);
        challenge(3, 2);
        challenge(4, 5);
        GameHarness.atScreen(-23);
        assertEquals(5, GameHarness.getInt("RaceGame", "challengeIndex"));
    }
}
