/*
 * Walks the text screens: the about text, the help text scrolled down and back, a language choice,
 * and the new-career question, whose text fits its band exactly and so has nothing to scroll.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextScreensTest {

    @Test
    public void aboutNamesTheGameLongHelpScrollsAndAJustFittingTextShowsItsLastLine() throws Exception {
        GameHarness.toMainMenu();
        GameHarness.choose(82);
        GameHarness.atScreen(-3);
        GameHarness.choose(85);
        GameHarness.atScreen(-17);
        // The about text opens with the game's name, team and version, one per line.
        assertTrue(GameHarness.string(79).startsWith("FF3\nFF3 Team\n1.0.0\n"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.atScreen(-3);
        GameHarness.choose(84);
        GameHarness.atScreen(-10);
        assertTrue(GameHarness.menuInt("optionCount") > 0);
        GameHarness.hold(GameHarness.DOWN, 200);
        assertTrue(GameHarness.menuInt("subSelection") > 0);
        GameHarness.hold(GameHarness.UP, 400);
        // The longer hold up brings the scroll back to 0 and no further.
        assertEquals(0, GameHarness.menuInt("subSelection"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.atScreen(-3);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.atScreen(-1);
        GameHarness.choose(0);
        GameHarness.atScreen(-30);
        GameHarness.choose(112);
        GameHarness.atScreen(-29);
        // Three downs and a select pick the fourth entry; the height check at the end depends on
        // the text this choice gives.
        GameHarness.press(GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.SELECT);
        GameHarness.atScreen(-30);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.atScreen(-1);
        // With a save, a new career asks first. At 176x220 the French question is seven lines,
        // 110 pixels tall in a band of 110: it is centred, so no line is left to scroll to.
        GameHarness.cheat("1980");
        GameHarness.choose(99);
        GameHarness.atScreen(-13);
        assertEquals(110, GameHarness.menuInt("textHeight"));
        assertEquals(0, GameHarness.menuInt("optionCount"));
    }
}
