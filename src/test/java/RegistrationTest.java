import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RegistrationTest {

    static String field(String name) throws Exception {
        return GameHarness.get("GameSession", name).toString();
    }

    /** Sends the typed nickname and code, expects the refusal's screen, and goes back to typing. */
    static void refused(int screen) throws Exception {
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.atScreen(screen);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.atScreen(-44);
    }

    @Test
    public void multitapEntryAndEachRefusalOnItsOwnScreen() throws Exception {
        int port = GameHarness.server();
        GameHarness.toCommunity(port);
        GameHarness.atScreen(-43);
        GameHarness.choose(213);
        GameHarness.atScreen(-44);
        // The code field first; key 1 switches to the nickname (typing its 1), the delete key drops it.
        GameHarness.press('2', '3', '1', GameHarness.DOWN, '3', '2', '6', '6');
        assertEquals("23", field("codeBuffer"));
        assertEquals("DAN", field("nameBuffer"));
        refused(-48);
        GameHarness.press('1', '4', '5', '1');
        assertEquals("23145", field("codeBuffer"));
        assertEquals("DAN1", field("nameBuffer"));
        // Taken by another player.
        GameHarness.request(port, "FF3", "another", "M7Register", out -> {
            out.writeUTF("DAN1");
            out.writeUTF("9999");
        });
        refused(-46);
        GameHarness.press(GameHarness.DOWN, GameHarness.DOWN);
        assertEquals("DA", field("nameBuffer"));
        refused(-47);
        // At most 15 letters and 10 digits.
        for (int i = 0; i < 8; i++) {
            GameHarness.press('2', '3');
        }
        assertEquals(15, field("nameBuffer").length());
        GameHarness.press('1', '2', '3', '4', '5', '6', '7');
        assertEquals(10, field("codeBuffer").length());
        // This phone already has a nickname.
        GameHarness.request(port, "FF3", (String) GameHarness.get("unity.a", "player"), "M7Register", out -> {
            out.writeUTF("ZED");
            out.writeUTF("4444");
        });
        refused(-49);
        // The server is down.
        GameHarness.server.destroy();
        GameHarness.server.waitFor();
        refused(-50);
    }
}
