/*
 * Plays MIDI sound effects through MIDP media Players, one per slot, with at most one current
 * player. loadSounds fills the slot table once; playSound, stopSound and releaseSound share the
 * players array and currentPlayer, so loadSounds has to run before any call indexes the array.
 */
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer {

    private static int playerCount;

    public static int beatTicks = 64;

    private static int lastTick;

    private static Player[] players;

    private static boolean loaded = false;

    private static Player currentPlayer = null;

    public static void loadSounds(DataInputStream dis) {
        if (!loaded) {
            try {
                // Slot positions are the sound ids used by playSound; null entries create no
                // player, so those ids play nothing.
                String[] paths = { "/menusel", "/tune", "/count", "/go", "/lapcount", "/nitro", null, null, null, null, null, "/win", "/loose" };

                playerCount = paths.length;
                players = new Player[playerCount];
                for (int idx = 0; idx < playerCount; idx++) {
                    if (paths[idx] != null) {
                        try {
                            players[idx] = Manager.createPlayer(RaceGame.resourceClass.getResourceAsStream(paths[idx]), "audio/midi");
                        } catch (Throwable t) {
                        }
                        if (players[idx] != null) {
                        }
                    }
                }
            } catch (Throwable e) {
            }
            // Set even when loading failed, so a failed slot is not retried by later calls.
            loaded = true;
        }
    }

    protected static final void playSound(int id, int tick) {
        // Example with beatTicks 64: tick 70 has bit 64 set, so isBeat is true and beatTick is 6;
        // tick 130 gives false and 2.
        boolean isBeat = (tick & beatTicks) == beatTicks;
        int beatTick = tick % beatTicks;
        boolean canPlay = true;
        if (!MainCanvas.soundOn) {
            canPlay = false;
        }
        if (canPlay) {
            boolean prepared = true;
            Player player = players[id];
            if (player == null) {
                prepared = false;
            }
            // A new sound is refused while the current one still plays and the beat position has
            // moved past the last start.
            if (currentPlayer != null && beatTick > lastTick && Player.STARTED == currentPlayer.getState()) {
                prepared = false;
            }
            if (prepared == true && player != null) {
                try {
                    stopSound();
                    // The old player is deallocated when a different sound replaces it, or on a
                    // beat even for the same sound; otherwise it is restarted as it is.
                    if (currentPlayer != null && (currentPlayer != player || isBeat)) {
                        currentPlayer.deallocate();
                    }
                    currentPlayer = player;
                    currentPlayer.realize();
                    currentPlayer.start();
                    lastTick = beatTick;
                } catch (Exception e) {
                }
            }
        }
    }

    public static final void stopSound() {
        if (null != currentPlayer) {
            try {
                currentPlayer.stop();
            } catch (Exception e) {
                // A player that fails to stop is dropped as the current one.
                currentPlayer = null;
            }
        }
    }

    public static final void init() {
    }

    /**
     * Also stops whichever sound is current, then frees the slot, so later playSound calls with
     * this id do nothing.
     */
    public static final void releaseSound(int id) {
        if (players[id] != null) {
            stopSound();
            players[id].deallocate();
            players[id] = null;
            System.gc();
        }
    }
}
