/*
 * Points the community login at a port where nothing listens, and checks that the game falls back
 * to offline play.
 */
import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.Test;

public class CommunityDownTest {

    @Test
    public void withTheServerDownTheLoginFailsRetriesAndPlaysOffline() throws Exception {
        int port;
        // A ServerSocket on port 0 takes a free port, and closing it at once leaves that port
        // unbound, so the game's connections are refused.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        GameHarness.toCommunity(port);
        GameHarness.atScreen(-42);
        // Retrying fails again on screen -42; SELECT then reaches the main menu with six items and
        // isCngOperator false.
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.atScreen(-42);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.atScreen(-1);
        assertEquals(Boolean.FALSE, GameHarness.get("GameSession", "isCngOperator"));
        assertEquals(6, GameHarness.menuInt("itemCount"));
    }
}
