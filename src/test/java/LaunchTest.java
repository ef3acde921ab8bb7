import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LaunchTest {

    @Test
    public void midletStartsItsGameThreadInTheLoadingState() throws Exception {
        GameHarness.start();
        GameHarness.waitFor("the game thread", () -> GameHarness.get("MainCanvas", "gameThread") != null, 10000);
        assertEquals(7, GameHarness.getInt("MainCanvas", "gameState"));
    }
}
