/*
 * Keeps the shared static state for online features and keypad text entry, and runs each online
 * request on a background thread stored in worker. The rate, register and recommend requests write
 * a UTF command name and fields to an HttpConnection obtained through unity.a, read an int reply,
 * close everything, then report to MainCanvas.menuScreen with a negative action code. The
 * nickname, leaderboard and score requests go through c.a or client.a and report the same way.
 * handleKey and cycleCharacter do multi-tap entry into codeBuffer or nameBuffer, sharing
 * cycleIndex, lastKeyCode and dirty between presses.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;

import unity.c;

public final class GameSession {

    /**
     * Holds the most recently started request thread; each request method replaces it with a new
     * one.
     */
    Thread worker = null;

    /**
     * Set to true by the constructor when the OPERATORCOMMUNITY application property equals CNG;
     * only then is unity.a.a called with the MIDlet.
     */
    public static boolean isCngOperator = false;

    public static boolean loggedIn = false;

    public static boolean networkError = false;

    public static boolean editingNickname = false;

    public static boolean registered = false;

    public static String nickname = null;

    /**
     * Limited to 10 characters by handleKey and cycleCharacter; letter keys only ever add the last
     * entry of their table here, so it fills with digits.
     */
    public static StringBuffer codeBuffer = new StringBuffer(10);

    /**
     * Limited to 15 characters; here letter keys cycle through their whole table.
     */
    public static StringBuffer nameBuffer = new StringBuffer(15);

    public static boolean enabled = true;

    public static int lastKeyPos = -1;

    public static int caretPos = -1;

    /**
     * -1 means no letter is being cycled; otherwise the index, in the last key's table, of the
     * character most recently written to nameBuffer.
     */
    public static int cycleIndex = -1;

    /**
     * Compared with each new key so that switching keys starts a fresh character instead of
     * cycling the old one.
     */
    public static int lastKeyCode = -1;

    /**
     * When true the next letter key appends a character; when false it overwrites the last
     * character of nameBuffer. Deleting, key 1 and a key change set it, and cycleCharacter clears
     * it after writing a name character.
     */
    public static boolean dirty = true;

    /**
     * Each key table ends with that key's digit, the only entry codeBuffer ever receives; the
     * letter tables list uppercase, then lowercase, then the digit.
     */
    private static final char[] symbolChars = { '_', '0' };

    private static final char[] abcKeyChars = { 'A', 'B', 'C', 'a', 'b', 'c', '2' };

    private static final char[] defKeyChars = { 'D', 'E', 'F', 'd', 'e', 'f', '3' };

    private static final char[] ghiKeyChars = { 'G', 'H', 'I', 'g', 'h', 'i', '4' };

    private static final char[] jklKeyChars = { 'J', 'K', 'L', 'j', 'k', 'l', '5' };

    private static final char[] mnoKeyChars = { 'M', 'N', 'O', 'm', 'n', 'o', '6' };

    /**
     * Four letters, so a full cycle on keys 7 and 9 takes nine presses instead of seven.
     */
    private static final char[] pqrsKeyChars = { 'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '7' };

    private static final char[] tuvKeyChars = { 'T', 'U', 'V', 't', 'u', 'v', '8' };

    private static final char[] wxyzKeyChars = { 'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '9' };

    public static int ratingBase = 5;

    public static int ratingIndex = 0;

    public static int ratingScroll = 0;

    public static int ratingStep = 7;

    static int phase = 2;

    unity.b client = new unity.b();

    int submittedRank = 0;

    int leaderboardResult = 0;

    public GameSession(FF3 midlet) {
        // getAppProperty returns null when the attribute is absent, so the null check has to come
        // before the equals call.
        if (midlet.getAppProperty("OPERATORCOMMUNITY") != null && midlet.getAppProperty("OPERATORCOMMUNITY").equals("CNG")) {
            isCngOperator = true;
        }
        if (isCngOperator) {
            unity.a.a(midlet);
        }
    }

    /**
     * Runs on a new thread. A stored username skips the lookup and goes straight to screen -43 as
     * logged in; otherwise c.a is given an empty buffer and its int result picks the outcome.
     */
    void fetchNickname() {
        worker = new Thread() {

            public void run() {
                loggedIn = false;
                if (!MainCanvas.loadUsername()) {
                    StringBuffer nick = new StringBuffer();
                    int result = c.a("nickname", nick);
                    // Positive: the filled buffer becomes the nickname and is saved. Zero: action
                    // -42. -40: screen -43 without logging in. Any other negative value changes no
                    // screen and leaves loggedIn false.
                    if (result > 0) {
                        loggedIn = true;
                        nickname = nick.toString();
                        MainCanvas.saveUsername();
                        MainCanvas.menuScreen.enterScreen(-43);
                    } else if (result == 0) {
                        MainCanvas.menuScreen.handleAction(-42);
                    } else if (result == -40) {
                        MainCanvas.menuScreen.enterScreen(-43);
                    }
                } else {
                    loggedIn = true;
                    MainCanvas.menuScreen.enterScreen(-43);
                }
            }
        };
        worker.start();
    }

    /**
     * Stores the reply of client.a in leaderboardResult; the finally block reports -55 if any
     * exception was thrown and -53 otherwise.
     */
    void fetchLeaderboard() {
        worker = new Thread() {

            public void run() {
                networkError = false;
                try {
                    leaderboardResult = client.a(c.a(0, 10, null));
                } catch (Exception e) {
                    networkError = true;
                } finally {
                    if (networkError) {
                        MainCanvas.menuScreen.handleAction(-55);
                    } else {
                        MainCanvas.menuScreen.handleAction(-53);
                    }
                }
            }
        };
        worker.start();
    }

    public void rateGame() {
        worker = new Thread() {

            public void run() {
                HttpConnection htc = null;
                DataInputStream dis = null;
                DataOutputStream dos = null;
                // Stays 0 when any step fails, which the finally block reports as action -59.
                int response = 0;
                // The rating chosen on screen -56: entry ratingIndex is labelled 10 - ratingIndex.
                int starsEarned = 10 - ratingIndex;

                try {
                    // Request layout: the command name as UTF, then the star count as an int; the
                    // reply is a single int.
                    htc = unity.a.b();
                    dos = unity.a.a(htc, 1);
                    dos.writeUTF("M7RateGame");
                    dos.writeInt(starsEarned);
                    dis = unity.a.a(htc);
                    response = dis.readInt();
                } catch (Exception e) {
                } finally {
                    // Each resource is null-checked because an exception can leave the later ones
                    // unassigned; close errors are ignored so the outcome is still reported.
                    if (dos != null) {
                        try {
                            dos.close();
                        } catch (IOException e2) {
                        }
                    }
                    if (dis != null) {
                        try {
                            dis.close();
                        } catch (IOException e2) {
                        }
                    }
                    if (htc != null) {
                        try {
                            htc.close();
                        } catch (IOException e2) {
                        }
                    }
                    // A positive reply reports -58; zero, a negative value or no reply at all
                    // reports -59.
                    if (response <= 0) {
                        MainCanvas.menuScreen.handleAction(-59);
                    } else {
                        MainCanvas.menuScreen.handleAction(-58);
                    }
                }
            }
        };
        worker.start();
    }

    public void submitScore() {
        worker = new Thread() {

            public void run() {
                // Cleared before the request; nothing in this thread sets it again.
                registered = false;
                // A negative result reports -65; otherwise respect points are set to the total
                // drift points and saved before reporting -64.
                submittedRank = c.a(MainCanvas.totalDriftPoints, null, null, null);
                if (submittedRank < 0) {
                    MainCanvas.menuScreen.handleAction(-65);
                } else {
                    MainCanvas.respectPoints = MainCanvas.totalDriftPoints;
                    MainCanvas.saveRespect();
                    MainCanvas.menuScreen.handleAction(-64);
                }
            }
        };
        worker.start();
    }

    /**
     * Sends the typed nameBuffer and codeBuffer under the command M7Register and maps the int
     * reply to an action code.
     */
    public void registerUser() {
        worker = new Thread() {

            public void run() {
                HttpConnection htc = null;
                DataInputStream dis = null;
                DataOutputStream dos = null;
                // Starts at -1 so a failure before the reply is read falls to the default case and
                // reports -50.
                int response = -1;

                try {
                    htc = unity.a.b();
                    dos = unity.a.a(htc, 1);
                    dos.writeUTF("M7Register");
                    dos.writeUTF(nameBuffer.toString());
                    dos.writeUTF(codeBuffer.toString());
                    dis = unity.a.a(htc);
                    response = dis.readInt();
                } catch (Exception e) {
                } finally {
                    if (dos != null) {
                        try {
                            dos.close();
                        } catch (IOException e2) {
                        }
                    }
                    if (dis != null) {
                        try {
                            dis.close();
                        } catch (IOException e2) {
                        }
                    }
                    if (htc != null) {
                        try {
                            htc.close();
                        } catch (IOException e2) {
                        }
                    }
                    // Any non-negative reply counts as success: the typed name becomes the
                    // nickname, is saved, and -51 is reported.
                    if (response >= 0) {
                        loggedIn = true;
                        nickname = nameBuffer.toString();
                        MainCanvas.saveUsername();
                        MainCanvas.menuScreen.handleAction(-51);
                    } else {
                        loggedIn = false;
                        // Known error replies map one to one: -1000 to -46, -1001 to -47, -1002 to
                        // -48, -1003 to -49; any other negative reply gives -50.
                        switch (response) {
                            case -1001:
                                MainCanvas.menuScreen.handleAction(-47);
                                break;
                            case -1002:
                                MainCanvas.menuScreen.handleAction(-48);
                                break;
                            case -1003:
                                MainCanvas.menuScreen.handleAction(-49);
                                break;
                            case -1000:
                                MainCanvas.menuScreen.handleAction(-46);
                                break;
                            default:
                                MainCanvas.menuScreen.handleAction(-50);
                        }
                    }
                }
            }
        };
        worker.start();
    }

    /**
     * Sends M7RecommendGame; a positive reply is followed by an int count and that many UTF
     * strings, which are read and discarded.
     */
    public void fetchRecommendations() {
        worker = new Thread() {

            public void run() {
                HttpConnection htc = null;
                DataInputStream dis = null;
                DataOutputStream dos = null;
                int response = 0;
                try {
                    htc = unity.a.b();
                    dos = unity.a.a(htc, 1);
                    dos.writeUTF("M7RecommendGame");
                    dis = unity.a.a(htc);
                    response = dis.readInt();
                    if (response > 0) {
                        int listSize = dis.readInt();
                        // Reading the whole list means a stream that ends early throws, which
                        // resets response to 0 and reports -62.
                        for (int idx = 0; idx < listSize; idx++) {
                            dis.readUTF();
                        }
                    }
                } catch (Exception e) {
                    response = 0;
                } finally {
                    if (dos != null) {
                        try {
                            dos.close();
                        } catch (IOException e2) {
                        }
                    }
                    if (dis != null) {
                        try {
                            dis.close();
                        } catch (IOException e2) {
                        }
                    }
                    if (htc != null) {
                        try {
                            htc.close();
                        } catch (IOException e2) {
                        }
                    }
                    if (response > 0) {
                        MainCanvas.menuScreen.handleAction(-61);
                    } else {
                        MainCanvas.menuScreen.handleAction(-62);
                    }
                }
            }
        };
        worker.start();
    }

    /**
     * Reads the key from MainCanvas.lastKeyCodeRaw and edits target: soft-left deletes the last
     * character, key 1 appends a literal 1, and keys 0 and 2 to 9 go through cycleCharacter with
     * their own table.
     */
    public void handleKey(StringBuffer target) {
        if (MainCanvas.lastKeyCodeRaw == MainCanvas.noKeyCode) {
            return;
        }
        if (MainCanvas.lastKeyCodeRaw == MainCanvas.softLeftKey) {
            // Deleting from an empty buffer does nothing.
            if (target.length() > 0) {
                target.setLength(target.length() - 1);
                dirty = true;
            }
        } else if (MainCanvas.lastKeyCodeRaw == MainCanvas.keyZero) {
            // Pressing a different key while a letter is being cycled commits that letter:
            // cycleIndex resets and dirty forces the next character to be appended rather than
            // overwrite it.
            if (cycleIndex != -1 && lastKeyCode != MainCanvas.keyZero) {
                dirty = true;
                cycleIndex = -1;
            }
            cycleCharacter(symbolChars, target);
            lastKeyCode = MainCanvas.keyZero;
        } else if (MainCanvas.lastKeyCodeRaw == MainCanvas.keyOne) {
            // Key 1 has no letters, so it appends '1' directly within the buffer's limit; it
            // leaves cycleIndex alone, but the changed lastKeyCode resets it at the next letter
            // key.
            if (target == codeBuffer && target.length() < 10 || target == nameBuffer && target.length() < 15) {
                target.append('1');
            }
            lastKeyCode = MainCanvas.keyOne;
            dirty = true;
        } else if (MainCanvas.lastKeyCodeRaw == MainCanvas.keyTwo) {
            // Example on an empty nameBuffer: pressing 2, 2, 3 gives "A", then "B" as the second
            // press overwrites, then "BD" as the key change appends.
            if (cycleIndex != -1 && lastKeyCode != MainCanvas.keyTwo) {
                dirty = true;
                cycleIndex = -1;
            }
            cycleCharacter(abcKeyChars, target);
            lastKeyCode = MainCanvas.keyTwo;
        } else if (MainCanvas.lastKeyCodeRaw == MainCanvas.keyThree) {
            if (cycleIndex != -1 && lastKeyCode != MainCanvas.keyThree) {
                dirty = true;
                cycleIndex = -1;
            }
            cycleCharacter(defKeyChars, target);
            lastKeyCode = MainCanvas.keyThree;
        } else if (MainCanvas.lastKeyCodeRaw == MainCanvas.keyFour) {
            if (cycleIndex != -1 && lastKeyCode != MainCanvas.keyFour) {
                dirty = true;
                cycleIndex = -1;
            }
            cycleCharacter(ghiKeyChars, target);
            lastKeyCode = MainCanvas.keyFour;
        } else if (MainCanvas.lastKeyCodeRaw == MainCanvas.keyFive) {
            if (cycleIndex != -1 && lastKeyCode != MainCanvas.keyFive) {
                dirty = true;
                cycleIndex = -1;
            }
            cycleCharacter(jklKeyChars, target);
            lastKeyCode = MainCanvas.keyFive;
        } else if (MainCanvas.lastKeyCodeRaw == MainCanvas.keySix) {
            if (cycleIndex != -1 && lastKeyCode != MainCanvas.keySix) {
                dirty = true;
                cycleIndex = -1;
            }
            cycleCharacter(mnoKeyChars, target);
            lastKeyCode = MainCanvas.keySix;
        } else if (MainCanvas.lastKeyCodeRaw == MainCanvas.keySeven) {
            if (cycleIndex != -1 && lastKeyCode != MainCanvas.keySeven) {
                dirty = true;
                cycleIndex = -1;
            }
            cycleCharacter(pqrsKeyChars, target);
            lastKeyCode = MainCanvas.keySeven;
        } else if (MainCanvas.lastKeyCodeRaw == MainCanvas.keyEight) {
            if (cycleIndex != -1 && lastKeyCode != MainCanvas.keyEight) {
                dirty = true;
                cycleIndex = -1;
            }
            cycleCharacter(tuvKeyChars, target);
            lastKeyCode = MainCanvas.keyEight;
        } else if (MainCanvas.lastKeyCodeRaw == MainCanvas.keyNine) {
            if (cycleIndex != -1 && lastKeyCode != MainCanvas.keyNine) {
                dirty = true;
                cycleIndex = -1;
            }
            cycleCharacter(wxyzKeyChars, target);
            lastKeyCode = MainCanvas.keyNine;
        }
    }

    /**
     * Advances cycleIndex, wrapping to 0 past the table's end, then writes to target. codeBuffer
     * always gets the table's last entry (its digit) and cycleIndex returns to -1; nameBuffer gets
     * the entry at cycleIndex, appended when dirty and otherwise overwriting its last character.
     */
    private void cycleCharacter(char[] keyChars, StringBuffer target) {
        cycleIndex++;
        // Example: the eighth press of key 2 moves cycleIndex from 6 to 7, which wraps to 0 and
        // gives 'A' again.
        if (cycleIndex >= keyChars.length) {
            cycleIndex = 0;
        }
        if (target == codeBuffer) {
            if (codeBuffer.length() < 10) {
                codeBuffer.append(keyChars[keyChars.length - 1]);
            }
            cycleIndex = -1;
        } else {
            if (dirty) {
                // A full buffer ignores the new character, but dirty is still cleared, so the next
                // press of the same key overwrites the last character.
                if (target.length() < 15) {
                    target.append(keyChars[cycleIndex]);
                }
            } else {
                target.setCharAt(nameBuffer.length() - 1, keyChars[cycleIndex]);
            }
            caretPos = 16;
            // Cleared so repeated presses of the same key overwrite the character just written
            // rather than append another.
            dirty = false;
        }
    }
}
