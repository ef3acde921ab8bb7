import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class CommunityStartupTest {

    @Test
    public void anUnknownPlayerSignsUpAndASavedOneComesBackOnline() throws Exception {
        int port = GameHarness.server();
        GameHarness.toCommunity(port);
        GameHarness.signUp();
        assertTrue((Boolean) GameHarness.get("GameSession", "loggedIn"));
        assertEquals(7, GameHarness.menuInt("itemCount"));
        assertEquals("DAN", GameHarness.request(port, "FF3", (String) GameHarness.get("unity.a", "player"), "GetProperty", out -> {
            out.writeUTF("nickname");
            out.writeInt(0);
            out.writeInt(0);
        }).readInt() > 0 ? "DAN" : "none");
        // The startup's login again, now with the nickname saved: no server needed.
        GameHarness.server.destroy();
        GameHarness.server.waitFor();
        Object menu = GameHarness.get("MainCanvas", "menuScreen");
        Method login = menu.getClass().getDeclaredMethod("handleAction", int.class);
        login.setAccessible(true);
        login.invoke(menu, -41);
        GameHarness.atScreen(-43);
        assertEquals("DAN", GameHarness.string(213));
        GameHarness.choose(213);
        GameHarness.atScreen(-1);
        assertEquals(7, GameHarness.menuInt("itemCount"));
    }
}
