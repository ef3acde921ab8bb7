/*
 * Follows a first start from loading to the main menu. The language screen shows five items once
 * loading reaches 100, the three splashes advance by themselves, and SOFT_RIGHT on the sound
 * prompt turns soundOn from false to true.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchTest {

    @Test
    public void firstStartShowsTheLanguagesThenTheSplashesTheSoundPromptAndTheMainMenu() throws Exception {
        GameHarness.start();
        // Loading ran to its end before the first screen.
        GameHarness.atScreen(-29);
        assertEquals(100, GameHarness.getInt("MainCanvas", "loadProgress"));
        assertEquals(5, GameHarness.menuInt("itemCount"));
        GameHarness.press(GameHarness.SELECT);
        // The three splashes follow each other on their own.
        GameHarness.waitFor("the second splash", () -> GameHarness.getInt("MainCanvas", "splashIndex") == 1, 5000);
        GameHarness.waitFor("the third splash", () -> GameHarness.getInt("MainCanvas", "splashIndex") == 2, 5000);
        GameHarness.atScreen(-24);
        assertEquals(Boolean.FALSE, GameHarness.get("MainCanvas", "soundOn"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.atScreen(-1);
        assertTrue((Boolean) GameHarness.get("MainCanvas", "soundOn"));
        // Without a catalog URL in the JAD the main menu holds six items.
        assertEquals(6, GameHarness.menuInt("itemCount"));
    }
}
