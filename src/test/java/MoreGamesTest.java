/*
 * With a catalog URL in the JAD, the main menu gains a seventh item; choosing it and then item 24
 * ends the MIDlet and prints the URL.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MoreGamesTest {

    @Test
    public void moreGamesOpensTheCatalogAndExits() throws Exception {
        GameHarness.toMainMenu("UNITYGAMECATALOGURL: http://127.0.0.1/catalog");
        assertEquals(7, GameHarness.menuInt("itemCount"));
        GameHarness.choose(195);
        GameHarness.atScreen(-67);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // System.out is captured while the MIDlet closes, because the URL is expected in what was
        // printed; the finally block restores it even if the wait times out.
        System.setOut(new PrintStream(printed, true));
        try {
            GameHarness.choose(24);
            GameHarness.waitFor("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != GameHarness.midlet, 5000);
            // The pause gives the printing time to finish after the MIDlet has changed.
            Thread.sleep(300);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("http://127.0.0.1/catalog"));
    }
}
