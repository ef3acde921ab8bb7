/*
 * Opens practice from the career menu and checks its tips: the first shows on entry, and each
 * press of the tips key during the race opens the next one.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PracticeTest {

    /**
     * The selected index of the current screen is the tip on show; the field is read by reflection
     * with access forced.
     */
    static int tip() throws Exception {
        Object race = GameHarness.get("MainCanvas", "currentScreen");
        java.lang.reflect.Field f = race.getClass().getDeclaredField("selectedIndex");
        f.setAccessible(true);
        return f.getInt(race);
    }

    @Test
    public void practiceShowsItsTipsInTurnWhenAsked() throws Exception {
        GameHarness.toMainMenu();
        GameHarness.toCareerMenu();
        GameHarness.choose(29);
        GameHarness.atScreen(-22);
        GameHarness.choose(27);
        GameHarness.atState(6);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.atScreen(-23);
        assertEquals(0, GameHarness.getInt("RaceGame", "gameMode"));
        assertEquals(0, tip());
        GameHarness.press(GameHarness.SELECT);
        GameHarness.atState(0);
        // The tips key opens the next tip, round the six and back to the second.
        for (int expected = 1; expected < 8; expected++) {
            GameHarness.press(GameHarness.SOFT_LEFT);
            GameHarness.atScreen(-23);
            // For expected 1 to 7 the tips read 1, 2, 3, 4, 5, 1, 2: after index 5 they wrap to
            // index 1, not 0.
            assertEquals(expected == 6 ? 1 : expected == 7 ? 2 : expected, tip());
            GameHarness.press(GameHarness.SELECT);
            GameHarness.atState(0);
        }
    }
}
