/*
 * Stand-in for the operator community SDK: the leaderboard client, answered by the community
 * server (stubs/server).
 */
package unity;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;

public class b {

    public String[] names = new String[0];

    public int[] scores = new int[0];

    /** The player's rank, below 1 when unranked, and the number of ranked players. */
    public int rank;

    public int total;

    /** Fetches the entries the request asks for and returns how many came. */
    public int a(c request) throws IOException {
        HttpConnection connection = a.b();
        try {
            DataInputStream in = a.call(connection, "Leaderboard", "", request.first, request.count);
            int size = in.readInt();
            names = new String[size];
            scores = new int[size];
            for (int i = 0; i < size; i++) {
                names[i] = in.readUTF();
                scores[i] = in.readInt();
            }
            rank = in.readInt();
            total = in.readInt();
            return size;
        } finally {
            c.close(connection);
        }
    }
}
