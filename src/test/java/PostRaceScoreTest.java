/*
 * Wins a career race online with cheats and checks the score on both sides: the game keeps rank 1
 * from its submission and has a non-empty string 197, and the server's own leaderboard lists one
 * entry, DAN with 45.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PostRaceScoreTest {

    @Test
    public void aWonCareerRaceOnlineSubmitsTheScoreThenShowsTheWin() throws Exception {
        int port = GameHarness.server();
        GameHarness.toCommunity(port);
        GameHarness.signUp();
        GameHarness.toCareerMenu();
        GameHarness.choose(29);
        GameHarness.atScreen(-22);
        GameHarness.stage(35);
        GameHarness.cheat("1212");
        GameHarness.cheat("0999");
        GameHarness.atScreen(-64);
        assertEquals(1, GameHarness.session("submittedRank"));
        assertTrue(GameHarness.string(197).length() > 0);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.atScreen(-8);
        // Asks for ten entries from the top; the reply starts with their count, then gives each
        // nickname and score.
        java.io.DataInputStream board = GameHarness.request(port, "FF3", "someone", "Leaderboard", out -> {
            out.writeUTF("");
            out.writeInt(0);
            out.writeInt(10);
        });
        assertEquals(1, board.readInt());
        assertEquals("DAN", board.readUTF());
        assertEquals(45, board.readInt());
    }
}
