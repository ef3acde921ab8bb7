/*
 * Stand-in for the operator community SDK: set-up and the HTTP transport to the community server
 * (stubs/server). Written from the game's calls; the server address comes from the MIDlet property
 * UNITYCOMMUNITYURL.
 */
package unity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class a {

    static String url;

    /** The game, as the MIDlet names itself; the server keeps scores and ratings per game. */
    static String game = "";

    /** This handset's id, made once and kept in a record store; the server knows players by it. */
    static String player = "";

    public static void a(MIDlet midlet) {
        url = midlet.getAppProperty("UNITYCOMMUNITYURL");
        game = midlet.getAppProperty("MIDlet-Name");
        try {
            RecordStore store = RecordStore.openRecordStore("UNITYSDK", true);
            if (store.getNumRecords() == 0) {
                byte[] id = Long.toString(Math.abs(new Random().nextLong()), 36).getBytes();
                store.addRecord(id, 0, id.length);
            }
            player = new String(store.getRecord(1));
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static HttpConnection b() throws IOException {
        HttpConnection connection = (HttpConnection) Connector.open(url);
        connection.setRequestMethod(HttpConnection.POST);
        return connection;
    }

    /** Opens the request body and writes its header: the protocol version, the game and the player. */
    public static DataOutputStream a(HttpConnection connection, int version) throws IOException {
        DataOutputStream out = connection.openDataOutputStream();
        out.writeInt(version);
        out.writeUTF(game);
        out.writeUTF(player);
        return out;
    }

    public static DataInputStream a(HttpConnection connection) throws IOException {
        if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        return connection.openDataInputStream();
    }

    /** Sends a request made of a command and its arguments and returns the reply. */
    static DataInputStream call(HttpConnection connection, String command, String text, int first, int second) throws IOException {
        DataOutputStream out = a(connection, 1);
        out.writeUTF(command);
        out.writeUTF(text);
        out.writeInt(first);
        out.writeInt(second);
        return a(connection);
    }
}
