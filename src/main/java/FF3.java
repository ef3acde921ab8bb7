/*
 * MIDlet entry point: the constructor builds the shared GameSession, the first startApp creates a
 * MainCanvas on this MIDlet's Display and starts its thread, and later pause and resume calls are
 * forwarded to that same canvas.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class FF3 extends MIDlet {

    protected static MainCanvas gameCanvas = null;

    public static GameSession session = null;

    public FF3() {
        session = new GameSession(this);
    }

    /**
     * The canvas is created only once; a later startApp, as after a pause, just calls showNotify
     * on it.
     */
    protected void startApp() throws MIDletStateChangeException {
        if (gameCanvas == null) {
            Display display = Display.getDisplay(this);
            gameCanvas = new MainCanvas(display, this);
            gameCanvas.startThread();
            return;
        }
        gameCanvas.showNotify();
    }

    protected void pauseApp() {
        gameCanvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    void openUrlAndExit() {
        boolean status = false;
        int retries = 0;

        try {
            // The result of platformRequest and any exception are discarded, and the MIDlet is
            // asked to exit either way.
            status = platformRequest(MainCanvas.catalogUrl);
        } catch (ConnectionNotFoundException e) {
        } catch (Exception e) {
        }
        try {
            destroyApp(true);
        } catch (Exception e) {
        }
    }
}
