/*
 * Starts the game with the JAD property CheatsOn: N and checks that the money and stage cheats
 * change nothing, while #2005 still turns on debugOverlay.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatsOffTest {

    @Test
    public void cheatsOnNTurnsOffTheMoneyAndStageCheats() throws Exception {
        GameHarness.toMainMenu("CheatsOn: N");
        GameHarness.cheat("1979");
        GameHarness.cheat("1980");
        assertEquals(0, GameHarness.getInt("MainCanvas", "cash"));
        assertEquals(-1, GameHarness.getInt("MainCanvas", "levelIndex"));
        GameHarness.cheat("2005");
        assertTrue((Boolean) GameHarness.get("MainCanvas", "debugOverlay"));
    }
}
