import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts FF3 in MicroEmulator headless inside the test JVM, as the host does, presses keys on its
 * canvas and reads the game's statics. The game's classes live in MicroEmulator's class loader,
 * so they are reached by name.
 */
public final class GameHarness {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static MIDlet midlet;

    static Object canvas;

    /** Starts the game with target/FF3.jad plus the given "Key: value" properties. */
    static void start(String... properties) throws Exception {
        File jad = File.createTempFile("ff3", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            out.write(new String(Files.readAllBytes(Paths.get("target/FF3.jad")), "UTF-8"));
            for (String property : properties) {
                out.write(property + "\n");
            }
        }
        String[] args = { "--rms", "memory", "--propertiesjad", jad.getPath(), "--appclasspath", "target/classes", "FF3" };
        Thread host = new Thread(() -> Headless.main(args));
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 30000;
        while ((MIDletBridge.getCurrentMIDlet() == null || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("FF3")) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        waitFor("the canvas", () -> get("FF3", "gameCanvas") != null, 30000);
        canvas = get("FF3", "gameCanvas");
    }

    /** Presses and releases each key in turn, waiting a few frames after each. */
    static void press(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            key("keyPressed", keyCode);
            key("keyReleased", keyCode);
        }
    }

    /** Holds a key down for the given time. */
    static void hold(int keyCode, long millis) throws Exception {
        key("keyPressed", keyCode);
        Thread.sleep(millis);
        key("keyReleased", keyCode);
    }

    /** The player's car: a field of RaceGame.playerCar. */
    static Object car(String field) throws Exception {
        Object car = get("RaceGame", "playerCar");
        Field f = car.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(car);
    }

    /** Points round the track's loop, in tiles, driving from the start grid. */
    static final double[][] LAP = { { 3, 5 }, { 5, 3 }, { 11, 3 }, { 13, 5 }, { 13, 19 }, { 11, 21 }, { 5, 21 }, { 3, 19 }, { 3, 12 } };

    /**
     * Drives the player's car with the keys: throttle held, steering toward each point of the
     * route in turn, until the condition holds or the time runs out.
     */
    static void drive(double[][] route, Condition until, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        int next = 0, steering = 0;
        key("keyPressed", UP);
        try {
            while (!until.holds() && System.currentTimeMillis() < end) {
                int[] front = (int[]) car("worldPos"), dir = (int[]) car("dir");
                double x = front[0] / 65536.0, y = front[1] / 65536.0;
                double dx = route[next % route.length][0] - x, dy = route[next % route.length][1] - y;
                if (dx * dx + dy * dy < 2.5) {
                    next++;
                    continue;
                }
                double cross = (dir[0] * dy - dir[1] * dx) / Math.sqrt(dx * dx + dy * dy) / 256;
                int wanted = cross > 0.15 ? RIGHT : cross < -0.15 ? LEFT : 0;
                if (wanted != steering) {
                    if (steering != 0) {
                        key("keyReleased", steering);
                    }
                    if (wanted != 0) {
                        key("keyPressed", wanted);
                    }
                    steering = wanted;
                }
                Thread.sleep(30);
            }
        } finally {
            if (steering != 0) {
                key("keyReleased", steering);
            }
            key("keyReleased", UP);
        }
    }

    /** Types a cheat code: '#' and its four digits (#0383 for 383). */
    static void cheat(String digits) throws Exception {
        press('#');
        for (char digit : digits.toCharArray()) {
            press(digit);
        }
        Thread.sleep(100);
    }

    static void key(String callback, int keyCode) throws Exception {
        Method method = canvas.getClass().getDeclaredMethod(callback, int.class);
        method.setAccessible(true);
        method.invoke(canvas, keyCode);
        Thread.sleep(80);
    }

    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    static Object get(String className, String field) throws Exception {
        Field f = type(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static int getInt(String className, String field) throws Exception {
        return ((Number) get(className, field)).intValue();
    }

    static void set(String className, String field, Object value) throws Exception {
        Field f = type(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object call(String className, String method) throws Exception {
        Method m = type(className).getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(null);
    }

    /** A field of the menu screen now shown. */
    static Object menu(String field) throws Exception {
        Object screen = get("MainCanvas", "menuScreen");
        Field f = screen.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(screen);
    }

    /** A field of the game's session (FF3.session). */
    static Object session(String field) throws Exception {
        Object session = get("FF3", "session");
        Field f = session.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(session);
    }

    static int menuInt(String field) throws Exception {
        return ((Number) menu(field)).intValue();
    }

    static String string(int id) throws Exception {
        return ((String[]) get("MainCanvas", "strings"))[id];
    }

    /** Waits until the menu shows the screen. */
    static void atScreen(int screenId) throws Exception {
        waitFor("screen " + screenId, () -> get("MainCanvas", "menuScreen") != null && menuInt("screenId") == screenId && menu("screenData") != null && getInt("MainCanvas", "gameState") == 1, 15000);
        // The screen's arrays are filled right after its id is set.
        Thread.sleep(50);
    }

    /** Waits until the game is in the state (0 racing, 1 menu, 6 race start, ...). */
    static void atState(int state) throws Exception {
        waitFor("state " + state, () -> getInt("MainCanvas", "gameState") == state, 20000);
    }

    /** From the start screen of a race: starts it and waits for the countdown's end. */
    static void go() throws Exception {
        atState(6);
        press(SELECT);
        waitFor("the start", () -> getInt("RaceGame", "racePhase") == 2 && getInt("MainCanvas", "gameState") == 0, 10000);
    }

    /** From the level select: chooses the stage item, passes its intro and starts the race. */
    static void stage(int textId) throws Exception {
        choose(textId);
        atScreen(-21);
        press(SELECT);
        go();
    }

    /** From a first start: picks English, skips the splashes, says yes to sound: the main menu. */
    static void toMainMenu(String... properties) throws Exception {
        start(properties);
        atScreen(-29);
        press(SELECT);
        waitFor("the intro", () -> getInt("MainCanvas", "gameState") == 5, 5000);
        press(SELECT, SELECT, SELECT);
        atScreen(-24);
        press(SOFT_RIGHT);
        atScreen(-1);
    }

    /** From the main menu: opens every stage (#1980), then the career menu. */
    static void toCareerMenu() throws Exception {
        cheat("1980");
        choose(100);
        atScreen(-7);
    }

    /** From the main menu: opens every stage (#1980), then the career menu's garage. */
    static void toGarage() throws Exception {
        toCareerMenu();
        choose(30);
        atScreen(-35);
    }

    /** Moves the cursor to the item with the given text id and chooses it. */
    static void choose(int textId) throws Exception {
        int[] data = (int[]) menu("screenData");
        int item = 0;
        while (data[6 + item] != textId) {
            item++;
        }
        while (menuInt("cursor") != item) {
            press(DOWN);
        }
        press(SELECT);
    }

    /** The community server stand-in, started by server(). */
    static Process server;

    /** Starts the community server stand-in on a free port of this machine; it stops with the tests. */
    static int server() throws Exception {
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/CommunityServer.java", "" + port).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        return port;
    }

    interface Arguments {
        void write(DataOutputStream out) throws Exception;
    }

    /** Sends the server one request, as another handset or game would, and returns the reply. */
    static DataInputStream request(int port, String game, String player, String command, Arguments arguments) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeInt(1);
        out.writeUTF(game);
        out.writeUTF(player);
        out.writeUTF(command);
        arguments.write(out);
        connection.getOutputStream().write(body.toByteArray());
        return new DataInputStream(connection.getInputStream());
    }

    /** Starts the game for the community at this port and says yes to sound: the login follows. */
    static void toCommunity(int port) throws Exception {
        start("OPERATORCOMMUNITY: CNG", "UNITYCOMMUNITYURL: http://127.0.0.1:" + port + "/");
        atScreen(-29);
        press(SELECT);
        waitFor("the intro", () -> getInt("MainCanvas", "gameState") == 5, 5000);
        press(SELECT, SELECT, SELECT);
        atScreen(-66);
        press(SOFT_RIGHT);
    }

    /** From the welcome screen: signs up as DAN with code 2345, typed on the multitap keys. */
    static void signUp() throws Exception {
        atScreen(-43);
        choose(213);
        atScreen(-44);
        press('2', '3', '4', '5', '1', DOWN, '3', '2', '6', '6', SOFT_RIGHT);
        atScreen(-51);
        press(SOFT_RIGHT);
        atScreen(-1);
    }

    /** Reads the saved progress back into the game's fields, as a new start would. */
    static void reloadSave() throws Exception {
        set("MainCanvas", "cash", -1);
        assertTrue((Boolean) call("MainCanvas", "loadProgress"));
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits until the condition holds, failing with what was awaited after the timeout. */
    static void waitFor(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
