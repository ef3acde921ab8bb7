/*
 * Stand-in for the operator community's server, answering the community SDK (stubs/unity) and
 * GameSession. It keeps everything in memory: players and nicknames for all games, scores and
 * ratings per game. Run with: java stubs/server/CommunityServer.java <port>
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CommunityServer {

    /** A registered player. */
    static class Player {

        String nickname;

        String code;
    }

    /** A player's best score in one game; order is when it was submitted, to break ties. */
    static class Score {

        String player;

        int value;

        long order;
    }

    /** Players by handset id. */
    static final Map<String, Player> players = new HashMap<>();

    /** Best scores by game, then by handset id. */
    static final Map<String, Map<String, Score>> scores = new HashMap<>();

    /** Ratings (1 to 10) by game, then by handset id. */
    static final Map<String, Map<String, Integer>> ratings = new HashMap<>();

    static long submissions = 0;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", CommunityServer::handle);
        server.start();
        System.out.println("community server on 127.0.0.1:" + port);
    }

    static void handle(HttpExchange exchange) throws IOException {
        byte[] reply = null;
        try {
            if (exchange.getRequestMethod().equals("POST")) {
                byte[] body = exchange.getRequestBody().readAllBytes();
                reply = answer(new DataInputStream(new ByteArrayInputStream(body)));
            }
        } catch (IOException e) {
            // Unreadable request: answered 400 below.
        }
        if (reply == null) {
            exchange.sendResponseHeaders(400, -1);
        } else {
            exchange.sendResponseHeaders(200, reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
        }
        exchange.close();
    }

    /** Reads one request and returns the reply body, or null for a bad request. */
    static synchronized byte[] answer(DataInputStream in) throws IOException {
        if (in.readInt() != 1) {
            return null;
        }
        String game = in.readUTF();
        String player = in.readUTF();
        String command = in.readUTF();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (command.equals("GetProperty") || command.equals("Leaderboard") || command.equals("SubmitScore")) {
            String text = in.readUTF();
            int first = in.readInt();
            int second = in.readInt();
            if (command.equals("GetProperty")) {
                getProperty(player, text, out);
            } else if (command.equals("Leaderboard")) {
                leaderboard(game, player, first, second, out);
            } else {
                submitScore(game, player, first, out);
            }
        } else if (command.equals("M7Register")) {
            out.writeInt(register(player, in.readUTF(), in.readUTF()));
        } else if (command.equals("M7RateGame")) {
            out.writeInt(rate(game, player, in.readInt()));
        } else if (command.equals("M7RecommendGame")) {
            recommend(game, out);
        } else {
            return null;
        }
        return bytes.toByteArray();
    }

    /** 1 and the nickname if the player has one, else -40; "nickname" is the only key. */
    static void getProperty(String player, String key, DataOutputStream out) throws IOException {
        Player p = players.get(player);
        if (key.equals("nickname") && p != null) {
            out.writeInt(1);
            out.writeUTF(p.nickname);
        } else {
            out.writeInt(-40);
        }
    }

    /** The game's best scores, best first and earlier first on ties. */
    static List<Score> ranking(String game) {
        List<Score> list = new ArrayList<>(scores.getOrDefault(game, new HashMap<>()).values());
        list.sort((a, b) -> a.value != b.value ? Integer.compare(b.value, a.value) : Long.compare(a.order, b.order));
        return list;
    }

    /** The player's rank from 1, or 0 without a score. */
    static int rank(List<Score> list, String player) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).player.equals(player)) {
                return i + 1;
            }
        }
        return 0;
    }

    /** n entries after skipping skip, then the player's rank and the number of ranked players. */
    static void leaderboard(String game, String player, int skip, int count, DataOutputStream out) throws IOException {
        List<Score> list = ranking(game);
        int from = Math.min(Math.max(skip, 0), list.size());
        int to = from + Math.min(Math.max(count, 0), list.size() - from);
        out.writeInt(to - from);
        for (int i = from; i < to; i++) {
            out.writeUTF(players.get(list.get(i).player).nickname);
            out.writeInt(list.get(i).value);
        }
        out.writeInt(rank(list, player));
        out.writeInt(list.size());
    }

    /** Keeps the player's best score; replies their rank, or -1 for an unregistered player. */
    static void submitScore(String game, String player, int value, DataOutputStream out) throws IOException {
        if (!players.containsKey(player)) {
            out.writeInt(-1);
            return;
        }
        Map<String, Score> best = scores.computeIfAbsent(game, g -> new HashMap<>());
        Score score = best.get(player);
        if (score == null || value > score.value) {
            score = new Score();
            score.player = player;
            score.value = value;
            score.order = submissions++;
            best.put(player, score);
        }
        out.writeInt(rank(ranking(game), player));
    }

    /** 1 when registered; -1001 bad nickname, -1002 bad code, -1003 has one, -1000 taken. */
    static int register(String player, String nickname, String code) {
        if (!nickname.matches("[A-Za-z0-9_]{3,15}")) {
            return -1001;
        }
        if (!code.matches("[0-9]{4,10}")) {
            return -1002;
        }
        if (players.containsKey(player)) {
            return -1003;
        }
        for (Player p : players.values()) {
            if (p.nickname.equalsIgnoreCase(nickname)) {
                return -1000;
            }
        }
        Player p = new Player();
        p.nickname = nickname;
        p.code = code;
        players.put(player, p);
        return 1;
    }

    /** Stores a rating of 1 to 10 and replies the game's number of ratings; 0 when out of range. */
    static int rate(String game, String player, int rating) {
        if (rating < 1 || rating > 10) {
            return 0;
        }
        Map<String, Integer> votes = ratings.computeIfAbsent(game, g -> new HashMap<>());
        votes.put(player, rating);
        return votes.size();
    }

    static long sum(String game) {
        long total = 0;
        for (int rating : ratings.get(game).values()) {
            total += rating;
        }
        return total;
    }

    /** The other rated games, best average first, then by name: count, and if any, size and names. */
    static void recommend(String game, DataOutputStream out) throws IOException {
        List<String> games = new ArrayList<>();
        for (String other : ratings.keySet()) {
            if (!other.equals(game) && !ratings.get(other).isEmpty()) {
                games.add(other);
            }
        }
        // Averages compared exactly: sumA / countA against sumB / countB.
        games.sort((a, b) -> {
            long left = sum(b) * ratings.get(a).size();
            long right = sum(a) * ratings.get(b).size();
            return left != right ? Long.compare(left, right) : a.compareTo(b);
        });
        out.writeInt(games.size());
        if (!games.isEmpty()) {
            out.writeInt(games.size());
            for (String name : games) {
                out.writeUTF(name);
            }
        }
    }
}
