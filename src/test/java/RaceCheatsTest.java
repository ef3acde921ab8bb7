/*
 * Checks three race cheats: 1212 sets the car's extra score to 45, 0383 ends the race, and in a
 * second quick race 0999 ends it as a win.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RaceCheatsTest {

    @Test
    public void raceCheatsAddScoreEndAndWin() throws Exception {
        GameHarness.toMainMenu();
        GameHarness.choose(17);
        GameHarness.go();
        GameHarness.cheat("1212");
        assertEquals(45, GameHarness.car("extraScore"));
        GameHarness.cheat("0383");
        GameHarness.atScreen(-28);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.atScreen(-1);
        GameHarness.choose(17);
        GameHarness.go();
        GameHarness.cheat("0999");
        GameHarness.atScreen(-28);
        assertEquals(Boolean.TRUE, GameHarness.get("RaceGame", "raceWon"));
    }
}
