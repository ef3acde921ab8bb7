/*
 * Stand-in for the operator community SDK: the player's properties, leaderboard requests and
 * score submission, answered by the community server (stubs/server).
 */
package unity;

import java.io.DataInputStream;

import javax.microedition.io.HttpConnection;

public class c {

    int first;

    int count;

    /** Fetches the player's property key into out: above 0 found, -40 none yet, 0 failed. */
    public static int a(String key, StringBuffer out) {
        HttpConnection connection = null;
        try {
            connection = a.b();
            DataInputStream in = a.call(connection, "GetProperty", key, 0, 0);
            int result = in.readInt();
            if (result > 0) {
                out.append(in.readUTF());
            }
            return result;
        } catch (Exception e) {
            return 0;
        } finally {
            close(connection);
        }
    }

    /** A leaderboard request for count entries from rank first + 1; b.a sends it. */
    public static c a(int first, int count, Object filter) {
        c request = new c();
        request.first = first;
        request.count = count;
        return request;
    }

    /** Submits the player's score and returns their rank, below 0 on failure. */
    public static int a(int score, Object board, Object data, Object listener) {
        HttpConnection connection = null;
        try {
            connection = a.b();
            return a.call(connection, "SubmitScore", "", score, 0).readInt();
        } catch (Exception e) {
            return -1;
        } finally {
            close(connection);
        }
    }

    static void close(HttpConnection connection) {
        try {
            connection.close();
        } catch (Exception e) {
        }
    }
}
