import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextScreensTest {

    @Test
    public void aboutNamesTheGameAndLongHelpScrolls() throws Exception {
        GameHarness.toMainMenu();
        GameHarness.choose(82);
        GameHarness.atScreen(-3);
        GameHarness.choose(85);
        GameHarness.atScreen(-17);
        assertTrue(GameHarness.string(79).startsWith("FF3\nFF3 Team\n1.0.0\n"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.atScreen(-3);
        GameHarness.choose(84);
        GameHarness.atScreen(-10);
        assertTrue(GameHarness.menuInt("optionCount") > 0);
        GameHarness.hold(GameHarness.DOWN, 200);
        assertTrue(GameHarness.menuInt("subSelection") > 0);
        GameHarness.hold(GameHarness.UP, 400);
        assertEquals(0, GameHarness.menuInt("subSelection"));
    }
}
