import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class CommunityStartupTest {

    @Test
    public void anUnknownPlayerSignsUpAndASavedOneComesBackOnline() throws Exception {
        int port = GameHarness.server();
        GameHarness.toCommunity(port);
        GameHarness.signUp();
        assertTrue((Boolean) GameHarness.get("GameSession", "loggedIn"));
        assertEquals(7, GameHarness.menuInt("itemCount"));
        // GetProperty for the nickname must return a positive int; the ternary turns that into
        // DAN, so a failure reads as none.
        assertEquals("DAN", GameHarness.request(port, "FF3", (String) GameHarness.get("unity.a", "player"), "GetProperty", out -> {
            out.writeUTF("nickname");
            out.writeInt(0);
            out.writeInt(0);
        }).readInt() > 0 ? "DAN" : "none");
        // A progress save too short to read closes its store, so the login reads the nickname's.
        RecordStore progress = RecordStore.openRecordStore("FF3", true);
        // A four-byte record is too short to read, so loadProgress returns false.
        progress.setRecord(1, new byte[4], 0, 4);
        progress.closeRecordStore();
        assertFalse((Boolean) GameHarness.call("MainCanvas", "loadProgress"));
        // The startup's login again, now with the nickname saved: no server needed.
        GameHarness.server.destroy();
        GameHarness.server.waitFor();
        Object menu = GameHarness.get("MainCanvas", "menuScreen");
        Method login = menu.getClass().getDeclaredMethod("handleAction", int.class);
        login.setAccessible(true);
        // handleAction is called by reflection with -41, the action the startup login runs.
        login.invoke(menu, -41);
        GameHarness.atScreen(-43);
        assertEquals("DAN", GameHarness.string(213));
        GameHarness.choose(213);
        GameHarness.atScreen(-1);
        assertEquals(7, GameHarness.menuInt("itemCount"));
    }
}
