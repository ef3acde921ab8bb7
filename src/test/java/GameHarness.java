import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Display;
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
        while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        waitFor("the canvas", () -> Display.getDisplay(midlet).getCurrent() != null, 10000);
    }

    /** Presses and releases a key, waiting a few frames after each. */
    static void press(int keyCode) throws Exception {
        key("keyPressed", keyCode);
        key("keyReleased", keyCode);
    }

    static void key(String callback, int keyCode) throws Exception {
        Object canvas = Display.getDisplay(midlet).getCurrent();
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
