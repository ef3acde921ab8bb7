/*
 * Chooses exit from the main menu, backs out once with item 25, then confirms with item 24 and
 * waits until MicroEmulator no longer runs this MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitAsksFirstThenEndsTheMidlet() throws Exception {
        GameHarness.toMainMenu();
        GameHarness.choose(1);
        GameHarness.atScreen(-6);
        GameHarness.choose(25);
        GameHarness.atScreen(-1);
        GameHarness.choose(1);
        GameHarness.atScreen(-6);
        GameHarness.choose(24);
        // gameState reads 4 just after the confirm, while the MIDlet may still be current.
        assertEquals(4, GameHarness.getInt("MainCanvas", "gameState"));
        GameHarness.waitFor("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != GameHarness.midlet, 5000);
        assertNotSame(GameHarness.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
