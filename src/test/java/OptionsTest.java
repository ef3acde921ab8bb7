/*
 * Toggles sound and units on the options screen and switches the language on screen -29. It then
 * checks that a reload restores the saved language and units over values changed in memory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void soundUnitsAndLanguageChangeAndTheChoiceIsSaved() throws Exception {
        GameHarness.toMainMenu();
        // This English text is kept so the test can show that text 112 differs after the switch.
        String englishTitle = GameHarness.string(112);
        GameHarness.choose(0);
        GameHarness.atScreen(-30);
        GameHarness.choose(2);
        assertFalse((Boolean) GameHarness.get("MainCanvas", "soundOn"));
        GameHarness.choose(2);
        assertTrue((Boolean) GameHarness.get("MainCanvas", "soundOn"));
        GameHarness.choose(3);
        assertFalse((Boolean) GameHarness.get("MainCanvas", "useMph"));
        GameHarness.choose(112);
        GameHarness.atScreen(-29);
        // The second language item sets languageCode to DE and brings back screen -30.
        GameHarness.press(GameHarness.DOWN, GameHarness.SELECT);
        GameHarness.atScreen(-30);
        assertEquals("DE", GameHarness.get("MainCanvas", "languageCode"));
        assertTrue(!englishTitle.equals(GameHarness.string(112)));
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.atScreen(-1);
        // Overwriting both fields before the reload shows that DE and useMph false come from the
        // save.
        GameHarness.set("MainCanvas", "languageCode", null);
        GameHarness.set("MainCanvas", "useMph", true);
        GameHarness.reloadSave();
        assertEquals("DE", GameHarness.get("MainCanvas", "languageCode"));
        assertFalse((Boolean) GameHarness.get("MainCanvas", "useMph"));
    }
}
