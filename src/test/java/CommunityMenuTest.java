import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

public class CommunityMenuTest {

    @Test
    public void leaderboardPagesRatingAndRecommendations() throws Exception {
        int port = GameHarness.server();
        String[] names = { "Ace", "Bea", "Cid", "Dot", "Eve", "Fox" };
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            // Scores run 900, 800, down to 400, so Ace, registered first, tops the list and
            // shown[0] is Ace.
            int score = 900 - i * 100;
            GameHarness.request(port, "FF3", name, "M7Register", out -> {
                out.writeUTF(name);
                out.writeUTF("1234");
            });
            GameHarness.request(port, "FF3", name, "SubmitScore", out -> {
                out.writeUTF("");
                out.writeInt(score);
                out.writeInt(0);
            });
        }
        // Ace rates another game, Other, with 5, so a recommendation list can hold two games.
        GameHarness.request(port, "Other", "Ace", "M7RateGame", out -> out.writeInt(5));
        GameHarness.toCommunity(port);
        GameHarness.signUp();
        GameHarness.choose(199);
        GameHarness.atScreen(-52);
        // The leaderboard: two pages of the six scores.
        GameHarness.choose(209);
        GameHarness.atScreen(-53);
        Object client = GameHarness.session("client");
        String[] shown = (String[]) client.getClass().getField("names").get(client);
        assertEquals(6, shown.length);
        assertEquals("Ace", shown[0]);
        // Each SELECT on the leaderboard moves ratingStep, from 0 to 1 and back to 0.
        GameHarness.press(GameHarness.SELECT);
        assertEquals(1, GameHarness.getInt("GameSession", "ratingStep"));
        GameHarness.press(GameHarness.SELECT);
        assertEquals(0, GameHarness.getInt("GameSession", "ratingStep"));
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.atScreen(-52);
        // A rating of 3 (two below the 5 offered first) reaches the server.
        GameHarness.choose(210);
        GameHarness.atScreen(-56);
        GameHarness.press(GameHarness.DOWN, GameHarness.DOWN, GameHarness.SELECT);
        GameHarness.atScreen(-58);
        // Bea asks from a third game and gets two games back, Other and then FF3; the int between
        // the count and the names is skipped.
        DataInputStream games = GameHarness.request(port, "Third", "Bea", "M7RecommendGame", out -> { });
        assertEquals(2, games.readInt());
        games.readInt();
        assertEquals("Other", games.readUTF());
        assertEquals("FF3", games.readUTF());
        GameHarness.press(GameHarness.SELECT);
        GameHarness.atScreen(-52);
        GameHarness.choose(208);
        GameHarness.atScreen(-61);
    }
}
