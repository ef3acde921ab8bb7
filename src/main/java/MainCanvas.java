/*
 * Runs the whole application on one canvas. A thread started by startThread calls initGame once
 * and then loops about every 20 ms through updateFrame, which handles input and logic for the
 * current gameState and then repaints; paint draws the screen for that same state. Key events
 * become action indices through a map read from /keys.properties and land in three shared flag
 * arrays that game code polls and consumes. A tick clock advances by each frame's measured length
 * only while timeRunning is set. Static fields hold career progress, which loadProgress and
 * saveProgress move to and from a record store in a fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state is static and is set up by the constructor and initGame, so a second instance
 * would overwrite the first one's key map, flag arrays and midlet reference.
 */
public final class MainCanvas extends LaunchCanvas implements Runnable, CommandListener {
    static final int STATE_EXIT = 4;
    static final int STATE_INTRO = 5;
    static final int STATE_MENU = 1;
    static final int STATE_GAME = 0;
    static final int STATE_LOADING = 7;
    static final int STATE_LEVEL_START = 6;
    static final int STATE_RACE_LOADING = 2;
    static final int STATE_RACE_UNLOADING = 3;

    /**
     * In this class gameState is written only by setGameState, which also updates the menu hints.
     * initGame switches to STATE_LOADING before anything is drawn.
     */
    public static int gameState = STATE_INTRO;

    public static int bestScore = 0;
    public static int totalScore = 0;
    public static int coinCount = 0;
    public static int totalDriftPoints = 0;
    public static int respectPoints = 0;
    public static int raceDriftPoints = 0;
    public static int cash = 0;
    public static int topSpeed = 0;
    public static int topDriftSpeed = 0;
    public static int bestDriftBonus = 0;
    /**
     * The lengths of unlockFlags and levelStars fix how many ints loadProgress and saveProgress
     * read and write, so changing them shifts every later field in an existing save.
     */
    public static int[] unlockFlags = new int[5];
    public static int[] levelStars = new int[4];
    /**
     * -1 until a stage is reached. The 1980 cheat sets it to the last stage index.
     */
    static int levelIndex = -1;
    static int arcadeTrack = 0;
    static int returnScreenId = 0;
    /**
     * initGame replaces this with the CheatsOn application property, which defaults to true.
     */
    public static boolean cheatsEnabled = true;
    static boolean useMph = true;
    public static boolean vibrationOn = false;
    public static boolean helpShown = false;
    public static boolean quitRequested = false;
    // A career race is on.
    static boolean careerRace = false;
    // Upgrades and fitted parts count in this race.
    static boolean upgradesApply = false;
    // Points of the fitted parts.
    static int carSpec = 0;
    // The record before this run, modes 5 and 7.
    static int previousBestTime = -1;
    static int previousSavedScore = -1;
    static Image stageImage = null;
    static int introTextId = -1;
    static int partPrice = 0;
    static int pendingState = 0;
    // Sound on; off until the player says yes.
    static boolean soundOn = false;

    public static int screenWidth;
    public static int screenHeight;

    public static MenuScreen menuScreen;
    public static SpriteSet menuFont;
    public static Image titleImage;
    public static Image backgroundImage;
    public static int currentLevel = -1;
    public static String[] strings = null;
    public static Image logoImage;
    public static Class resourceClass = null;
    public static RaceGame currentScreen = null;
    public static int menuChoice;
    /**
     * Starts at noKeyCode; keyPressed stores the absolute value of each key code here.
     */
    public static int lastKeyCodeRaw = -999;
    public static int noKeyCode = -999;
    /**
     * These are the standard MIDP numeric key codes, the character values of '0' to '9'.
     */
    public static int keyZero = 48;
    public static int keyOne = 49;
    public static int keyTwo = 50;
    public static int keyThree = 51;
    public static int keyFour = 52;
    public static int keyFive = 53;
    public static int keySix = 54;
    public static int keySeven = 55;
    public static int keyEight = 56;
    public static int keyNine = 57;
    public static int softLeftKey = 2;
    public static int softRightKey = 6;
    public static boolean hardwareKeyMode = true;
    public static int maxKeyRepeat = 5;

    /**
     * The order matters. resourceClass and invertedKeys must be set before loadKeyMap, because
     * readLines opens the file through resourceClass and the swap of actions 1 and 2 checks
     * invertedKeys. The flag arrays can only be sized after keyMap exists.
     */
    protected MainCanvas(Display display, FF3 mainMidlet) {
        midlet = mainMidlet;
        RaceGame.resourceClass = resourceClass = getClass();
        invertedKeys = true;
        loadKeyMap();
        keyHeld = new boolean[keyMap.length / 2];
        keyReleased = new boolean[keyMap.length / 2];
        keyRepeated = new boolean[keyMap.length / 2];
        display.setCurrent(this);
    }


    /**
     * Only a present value of exactly "Y" or "y", after trimming, gives true. Any other present
     * value gives false even when the default is true, so "yes" or "N" both yield false. The
     * default applies only when the property is absent.
     */
    boolean readBooleanProperty(String key, boolean defaultValue) {
        boolean result = defaultValue;
        String value = midlet.getAppProperty(key);
        if (value != null) {
            value = value.trim();
            result = value.equals("Y") || value.equals("y");
        }
        return result;
    }

    // Screen flags & pause
    public static boolean wasHidden = false;
    /**
     * While this is set, showNotify leaves the game clock stopped. The race-unloading state clears
     * it on every frame.
     */
    public static boolean resumedFromPause = false;
    public static boolean pausedByHide = false;

    // Timing
    protected static long startTime = System.currentTimeMillis();
    /**
     * The huge start value never reaches the clock. On the first loop lastTickTime is still 0, so
     * it is not remeasured and is capped to 200 instead, and the first frame adds 200 ticks.
     */
    protected static long frameMillis = 10000000L;
    protected static long lastTickTime = 0L;
    /**
     * Game time in milliseconds. It advances only while timeRunning is true, so time spent paused
     * or hidden is not counted.
     */
    protected static long elapsedTicks = 0L;
    protected static boolean timeRunning = true;
    public static int tickCount = 0;

    protected static String appVersion = "0.0.0";
    protected static boolean deployedFlag;
    protected static boolean soundPresent;
    protected static boolean soundDefault;
    protected static boolean invertedKeys;
    protected static String catalogUrl;

    /**
     * initGame clears this to null before loadProgress. A successful load, the UNITYFORCELANGUAGE
     * property or the "EN" fallback then supplies the real value.
     */
    static String languageCode = "EN-FR-IT-DE-ES";
    static boolean languageFromDefault = false;
    static boolean languageForced = false;
    // cheats
    static boolean cheatMenuOpen = false;
    static int upgradePrice = -1;
    static int modeTextId = -1;
    static int modeTitleId = -1;
    /**
     * Toggled by the 2005 key code. When on, paint shows the frame rate.
     */
    private static boolean debugOverlay = false;

    /**
     * fpsDisplay holds the number of frames in the last 10000-tick window. fpsWindowFrames is the
     * tickCount at that window's start.
     */
    int fpsDisplay = 0;
    int fpsWindowStart = 0;
    int fpsWindowFrames = 0;
    protected static Thread gameThread;
    final String[] splashImagePaths = {"/splash1.png", "/splash2.png", "/menucar.png"};
    int keyBufferIndex = 0;
    protected static FF3 midlet = null;
    /**
     * Indexed by splashIndex from 0 to 2 when the intro screen is painted.
     */
    final int[] splashBackgroundColors = {16777215, 16777215, 0};
    static Image splashImage = null;
    /**
     * -1 means no splash has been shown yet, which makes the first intro frame advance at once.
     */
    static int splashIndex = -1;
    int splashStartTime = -1;
    static String fontGlyphs = null;
    static SpriteSet fontBank = null;
    static int fontSpacing = 0;
    static int fontHeight = 0;
    /**
     * Set by drawWrappedText to the number of lines that fell below maxHeight and were only
     * measured.
     */
    static int wrapLineCount;
    /**
     * Indexed by the action numbers from the key map and sized in the constructor to the number of
     * lines in the key file. Entries in keyReleased are applied at the end of each frame.
     */
    static boolean[] keyHeld;
    static boolean[] keyReleased;
    static boolean[] keyRepeated;
    static Command okCommand = null;
    static Command backCommand = null;

    /**
     * Runs on the game thread before the first frame. The steps follow the loading bar: properties
     * and screen size, saved progress, menu resources, the font, then sounds and car tables. The
     * last step picks the first screen.
     */
    protected void initGame() {
        // Starts the clock so getElapsedTicks advances during loading.
        setPauseFlag(true);
        // read properties from JAR file
        String version = midlet.getAppProperty("MIDlet-Version");
        if (version != null) appVersion = version.trim();

        deployedFlag = readBooleanProperty("UNITYDEPLOYED", false);
        soundPresent = readBooleanProperty("SOUNDPRESENT", false);
        soundDefault = readBooleanProperty("SOUNDDEFAULT", false);
        cheatsEnabled = readBooleanProperty("CheatsOn", true);

        // Full-screen mode is set before the size is read, so screenWidth and screenHeight are the
        // full-screen size unless the FORCEDSCREENWIDTH and FORCEDSCREENHEIGHT properties override
        // them.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        String forcedWidth = midlet.getAppProperty("FORCEDSCREENWIDTH");
        if (forcedWidth != null) screenWidth = Integer.parseInt(forcedWidth.trim());
        // Entering STATE_LOADING before the first setProgress makes paint draw the progress bar
        // for each of the five progress steps.
        setGameState(STATE_LOADING);
        setProgress(0);

        String forcedHeight = midlet.getAppProperty("FORCEDSCREENHEIGHT");
        if (forcedHeight != null) screenHeight = Integer.parseInt(forcedHeight.trim());

        catalogUrl = midlet.getAppProperty("UNITYGAMECATALOGURL");
        String forcedLanguage = null;
        // languageCode is null here, so after loadProgress a non-null value shows that a save
        // supplied it.
        languageCode = forcedLanguage;

        // Both arrays default to -1 so that, without a saved record, they still hold -1 after
        // loadProgress fails.
        for (int i = 0; i < 7; ++i) {
            savedTimes[i] = -1;
            savedScores[i] = -1;
        }

        loadProgress();
        setProgress(20);
        forcedLanguage = midlet.getAppProperty("UNITYFORCELANGUAGE");

        // With no forced language and no language from a save, "EN" is used and languageForced is
        // set. That sends the player straight to menu screen -29 below instead of the intro.
        if (forcedLanguage == null) {
            languageFromDefault = true;
            if (languageCode == null) {
                languageForced = true;
                languageCode = "EN";
            }
        } else {
            languageCode = forcedLanguage;
        }

        setProgress(40);
        menuScreen = new MenuScreen();
        menuScreen.loadResources();
        setProgress(60);
        RaceGame.loadStageFile("/menuimages.pak", 5);
        menuFont = new SpriteSet();
        menuFont.setImage(0, fontImage0);
        menuFont.setImage(1, fontImage1);
        menuFont.setImage(2, fontImage2);
        // The three frame images now belong to menuFont, so the static references are dropped.
        fontImage0 = fontImage1 = fontImage2 = null;
        setProgress(80);
        DataInputStream dataStream = RaceGame.openStreamAt("/data.pak", 8);
        menuFont.load(dataStream);
        // Shifts the font by the offset of frame 0, so glyphs drawn at a point start at that
        // point.
        int cx = menuFont.getScreenX(0, 0, false);
        int cy = menuFont.getScreenY(0, 0);

        menuFont.shift(cx, cy);
        menuFont.setMirrored(false);
        // Each character's position in this string is its frame index in menuFont. drawChar relies
        // on that order, so glyphs and frames must stay aligned.
        setFont("0123456789'\",()/\\?\u00bf.:!\u00a1+-#%$@\u00a9\u00baABCDEFGHIJKLMNOPQRSTUVWXYZ\u00df\u00c2\u00ca\u00ce\u00d4\u00db\u00c1\u00c9\u00cd\u00d3\u00da\u00c0\u00c8\u00cc\u00d2\u00d9\u00c4\u00cb\u00cf\u00d6\u00dc\u00d1\u00c7\u00e7abcdefghijklmnopqrstuvwxyz\u00e2\u00ea\u00ee\u00f4\u00fb\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e4\u00eb\u00ef\u00f6\u00fc\u00f1_",
                menuFont, 1);
        dataStream = null;
        setProgress(100);
        SoundPlayer.loadSounds(dataStream);
        SoundPlayer.playSound(1, 1);
        Car.loadTables();

        // Sets how many text lines fit between 25% and 75% of the screen height. For screenHeight
        // 320 and fontHeight 12, the slide height is 16 and ratingStep is (240 - 80) / 16 = 10.
        if (GameSession.isCngOperator) {
            int slideHeight = fontHeight + 2 * 2;
            GameSession.ratingStep = (screenHeight * 15 / 20 - screenHeight * 5 / 20) / slideHeight;
        }
        if (languageForced) {
            setGameState(STATE_MENU);
            menuScreen.enterScreen(-29);
        } else {
            setGameState(STATE_INTRO);
        }
    }

    /**
     * Starts the loop thread only once. Later calls do nothing while gameThread is set.
     */
    void startThread() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }


    /**
     * Never returns. Each pass sleeps for whatever is left of 20 ms after updateFrame, so a 12 ms
     * frame sleeps 8 ms and a 25 ms frame does not sleep. The wall time between passes becomes
     * frameMillis.
     */
    public final void run() {
        initGame();
        long loopStart, loopDuration;
        while (true) {
            loopStart = System.currentTimeMillis();
            updateFrame();
            loopDuration = 20 - (System.currentTimeMillis() - loopStart);
            if (loopDuration > 0)
                try {
                    Thread.sleep(loopDuration);
                } catch (InterruptedException ignored) {
                }

            // frameMillis is the full wall time since the previous pass, sleep included.
            if (lastTickTime != 0) {
                frameMillis = System.currentTimeMillis() - lastTickTime;
            }
            // The cap keeps a long stall, such as time spent hidden, from making game time jump by
            // more than 200 ms in one frame.
            if (frameMillis > 200L) {
                frameMillis = 200L;
            }
            if (timeRunning) {
                elapsedTicks += frameMillis;
            }
            lastTickTime = System.currentTimeMillis();
        }
    }

    /**
     * Looks for '#' (key code 35) in the oldest slot of the five-key ring, followed by four
     * digits. For the keys #, 1, 9, 7, 9 it builds digitSum 1979. Any non-digit clears the '#'
     * slot and stops, and a match clears it too, so the same sequence is read only once.
     */
    void processCheatCode() {
        int keyIndex = keyBufferIndex;
        // keyBufferIndex is the next slot keyPressed will write, which is the slot holding the
        // oldest key.
        if (keyBuffer[keyIndex] == 35) {
            int startIndex = keyIndex;
            int digitSum = 0;
            for (int i = 1; i < 5; i++) {
                // Wraps the read index round the ring. With keyBufferIndex 2, the digits come from
                // slots 3, 4, 0 and 1.
                if (keyIndex + i == 5) {
                    keyIndex -= 5;
                }
                int digit = keyBuffer[keyIndex + i] - 48;
                if (digit >= 0 && digit <= 9) {
                    digitSum = digitSum * 10 + digit;
                } else {
                    keyBuffer[startIndex] = 0;
                    return;
                }
            }
            if (digitSum == 2005) {
                debugOverlay = !debugOverlay;
            }
            if (cheatsEnabled && digitSum == 1979) {
                cash += 10000;
            }
            // Unlike the cash and level codes, this one and 2005 and 2050 also work when
            // cheatsEnabled is false.
            if (digitSum == 1212) {
                RaceGame.playerCar.extraScore += 45;
            }
            if (digitSum == 2050) {
                RaceGame.clearState();
            }
            if (cheatsEnabled && digitSum == 1980 && menuScreen != null) {
                // There are ten stageTable entries per stage and six arcadeTrackTable entries per
                // track. levelIndex becomes the last stage.
                levelIndex = RaceGame.stageTable.length / 10 - 1;
                RaceGame.maxTier = RaceGame.arcadeTrackTable.length / 6;
                menuScreen.handleAction(-1);
            }
            // Opens the cheat menu and ends any running race by setting raceFinished.
            if (cheatsEnabled && digitSum == 999) {
                cheatMenuOpen = true;
                if (currentScreen != null) {
                    RaceGame.raceFinished = true;
                }
            }
            if (cheatsEnabled && digitSum == 383 && currentScreen != null) {
                RaceGame.raceFinished = true;
            }
            keyBuffer[startIndex] = 0;
        }
    }

    /**
     * Picks the menu hints for the new state. Level start uses 8. The game state uses 9, plus 11
     * in mode 0 or in mode 4 with challenge 5. Every other state clears both hints to 0.
     */
    public static void setGameState(int state) {
        int primaryHint = 0;
        int secondaryHint = 0;

        if (state == STATE_LEVEL_START) {
            primaryHint = 8;
        }

        if (state == STATE_GAME) {
            primaryHint = 9;
            // && binds tighter than ||, so challengeIndex is checked only for mode 4.
            if (RaceGame.gameMode == 0 || RaceGame.gameMode == 4 && RaceGame.challengeIndex == 5) {
                secondaryHint = 11;
            }
        }

        gameState = state;
        MenuScreen.setHints(primaryHint, secondaryHint);
    }

    /**
     * One frame: the cheat check, the state's input and logic, applying key releases, then a
     * synchronous repaint. More than one of the later if blocks can run in a frame when an earlier
     * block changes gameState.
     */
    private void updateFrame() {
        processCheatCode();
        if (gameState == STATE_MENU) {
            menuScreen.handleInput();
        } else if (gameState == STATE_GAME) {
            // wasHidden is raised by hideNotify only in the game and race-loading states.
            if (wasHidden) {
                RaceGame.openScreen(-4);
            }

            // updateTicks covers input and race logic in game ticks, so it reads 0 while the clock
            // is stopped.
            int tickStart = getElapsedTicks();
            currentScreen.handleInput();
            RaceGame.updateRace();
            RaceGame.updateTicks = getElapsedTicks() - tickStart;
        } else if (gameState == STATE_EXIT) {
            midlet.destroyApp(true);
        } else if (gameState == STATE_INTRO && (consumeAnyKey() || splashIndex == -1
                || splashStartTime != -1 && getElapsedTicks() - splashStartTime > 2000)) {
            splashIndex++;
            if (splashIndex == 3) {
                setGameState(STATE_MENU);
                if (GameSession.isCngOperator) {
                    menuScreen.enterScreen(-66);
                } else {
                    menuScreen.enterScreen(-24);
                }
            } else {
                // Splash steps 0, 1 and 2 load stage files 3, 4 and 7 of /menuimages.pak. Step 3
                // leaves the intro for the menu.
                int imageIndex = 3;
                if (splashIndex == 1) {
                    imageIndex = 4;
                }
                if (splashIndex >= 2) {
                    imageIndex = 7;
                }
                RaceGame.loadStageFile("/menuimages.pak", imageIndex);
                splashStartTime = getElapsedTicks();
            }
        }
        // Level-start waits for action 1, 7 or 13. consumeKey clears whichever it finds, and ||
        // stops at the first one found.
        if (gameState == STATE_LEVEL_START && (consumeKey(1) || consumeKey(7) || consumeKey(13))) {
            RaceGame.resetRace();
            if (RaceGame.gameMode == 4 || RaceGame.gameMode == 0) {
                RaceGame.openScreen(-23);
            }
        }
        if (gameState == STATE_RACE_LOADING) {
            // Being hidden during loading opens screen -5 and sets pausedByHide. Loading still
            // advances by one step this frame.
            if (wasHidden) {
                RaceGame.openScreen(-5);
                pausedByHide = true;
            }
            RaceGame.loadNextStep();
        }
        if (gameState == STATE_RACE_UNLOADING) {
            resumedFromPause = false;
            RaceGame.unloadNextStep();
        }
        // A release clears all three flags only here, after the frame has read them, so a key
        // pressed and released between two frames is still seen once.
        for (int i = 0; i < keyHeld.length; i++) {
            if (keyReleased[i]) {
                keyHeld[i] = keyReleased[i] = keyRepeated[i] = false;
            }
        }
        // paintTicks and updateTicks are measured in game ticks, which do not advance while the
        // clock is paused.
        int paintStart = getElapsedTicks();
        repaint();
        serviceRepaints();
        RaceGame.paintTicks = getElapsedTicks() - paintStart;
        tickCount++;
        // Every 10000 ticks (10 s of game time) the frame count of the window is stored. 253
        // frames means 25.3 frames per second, which paint shows with that decimal point.
        if (getElapsedTicks() - fpsWindowStart > 10000) {
            fpsWindowStart = getElapsedTicks();
            fpsDisplay = tickCount - fpsWindowFrames;
            fpsWindowFrames = tickCount;
        }
    }

    /**
     * Returns the length of the last frame in milliseconds, capped at 200, not a running total.
     * For the running total use getElapsedTicks.
     */
    protected static final int getElapsedMillis() {
        return (int) frameMillis;
    }

    private static int loadProgress = 0;

    /**
     * Stores the progress value without repainting, then asks the runtime to collect garbage.
     */
    static void requestGc(int progress) {
        loadProgress = progress;
        System.gc();
    }

    /**
     * Repaints and waits for it, so the loading bar updates while initGame runs on the game
     * thread.
     */
    void setProgress(int progress) {
        loadProgress = progress;
        repaint();
        serviceRepaints();
    }


    /**
     * The splash image is drawn with its right edge at the screen centre, then drawSpriteFlipped
     * draws it again from the centre rightward. The overlay is centred.
     */
    static void drawLogos(Graphics graphics, boolean drawSplashImage, boolean drawOverlayImage) {
        if (drawSplashImage && splashImage != null) {
            // Centres on 108% of the screen height, which puts the image a little below the
            // middle. For height 320 and an image 100 high, yPos is (345 - 100) / 2 = 122.
            int yPos = (screenHeight * 108 / 100 - splashImage.getHeight()) / 2;
            graphics.drawImage(splashImage, screenWidth / 2 - splashImage.getWidth(), yPos, 0);
            drawSpriteFlipped(graphics, splashImage, screenWidth / 2, yPos, true);
        }
        if (drawOverlayImage && overlayImage != null) {
            graphics.drawImage(overlayImage, (screenWidth - overlayImage.getWidth()) / 2, (screenHeight - overlayImage.getHeight()) / 2, 0);
        }
    }

    /**
     * Draws the screen for gameState. A frame can only draw what the game thread has already
     * loaded for that state.
     */
    public void paint(Graphics graphics) {
        int progressBarWidth;
        int progressBarHeight;
        int yPosition;
        if (gameState == STATE_LOADING) {
            // The bar spans 90% of the width at 100%. With width 240 and loadProgress 60, the fill
            // is 60 * 216 / 100 = 129 pixels.
            progressBarWidth = screenWidth * 9 / 10;
            progressBarHeight = screenHeight / 20;
            yPosition = screenHeight - progressBarHeight;
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, yPosition, screenWidth, progressBarHeight);
            graphics.setColor(12294400);
            graphics.fillRect(0, yPosition, loadProgress * progressBarWidth / 100, progressBarHeight);
            graphics.setColor(0);
            graphics.drawRect(0, yPosition, screenWidth, progressBarHeight);
        }
        if (gameState == STATE_GAME) {
            RaceGame.render(graphics);
        }
        if (gameState == STATE_MENU) {
            menuScreen.paintScreen(graphics);
        }
        // splashIndex is -1 until the first intro frame, so nothing is drawn before it. The third
        // splash adds the logo and drawLogos, and the first two centre splashImage.
        if (gameState == STATE_INTRO && splashIndex >= 0) {
            graphics.setColor(splashBackgroundColors[splashIndex]);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (splashIndex >= 2) {
                graphics.drawImage(logoImage, (screenWidth - logoImage.getWidth()) / 2, 1, 0);
                drawLogos(graphics, true, true);
            } else {
                graphics.drawImage(splashImage, (screenWidth - splashImage.getWidth()) / 2, (screenHeight - splashImage.getHeight()) / 2, 0);
            }
        }
        if (gameState == STATE_RACE_LOADING || gameState == STATE_RACE_UNLOADING || gameState == STATE_LEVEL_START) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (gameState == STATE_RACE_LOADING || gameState == STATE_LEVEL_START) {
                MenuScreen.drawBackdrop(graphics, modeTitleId, modeTextId);
                if (gameState == STATE_LEVEL_START) {
                    MenuScreen.drawBottomHints(graphics);
                }
            }
            if (gameState == STATE_RACE_UNLOADING) {
                drawAlignedText(graphics, strings[186], screenWidth / 2, screenHeight * 9 / 10 - fontHeight - 5, 1);
            }
            // The race-loading bar runs across the bottom tenth of the screen and grows with
            // loadProgress to the full width at 100.
            if (loadProgress < 101) {
                graphics.setColor(12294400);
                graphics.fillRect(0, screenHeight * 9 / 10, loadProgress * screenWidth / 100, screenHeight / 10);
            }
            System.gc();
        }
        if (debugOverlay) {
            graphics.setColor(16777215);
            String fps = Integer.toString(fpsDisplay);
            String formatted;
            if (fpsDisplay < 10) {
                formatted = "0." + fps;
            } else {
                // Puts a decimal point before the last digit of the 10-second frame count, so 253
                // reads "25.3". Counts below 10 are shown as "0." plus the digit.
                formatted = fps.substring(0, fps.length() - 1) + "." + fps.substring(fps.length() - 1, fps.length());
            }
            graphics.drawString(formatted, 0, screenHeight * 4 / 5, Graphics.BOTTOM | Graphics.LEFT);
        }
    }


    // Ring buffer of the last key codes, used for cheat codes
    int[] keyBuffer = new int[5];
    public static Image fontImage0 = null;
    public static Image fontImage1 = null;
    public static Image fontImage2 = null;
    public static Image overlayImage;

    /**
     * The raw signed code goes into the cheat ring. The action lookup uses the absolute value, so
     * a negative code maps the same as its positive form.
     */
    protected void keyPressed(int keyCode) {
        lastKeyCodeRaw = Math.abs(keyCode);
        keyBuffer[keyBufferIndex] = keyCode;
        keyBufferIndex++;
        if (keyBufferIndex == 5) {
            keyBufferIndex = 0;
        }
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        // Codes that are not in the map give action 0, so keyHeld[0] is set.
        byte action = mapKey(keyCode);
        keyHeld[action] = true;
    }

    protected void keyRepeated(int keyCode) {
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        byte action = mapKey(keyCode);
        keyRepeated[action] = true;
    }

    protected void keyReleased(int keyCode) {
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        byte action = mapKey(keyCode);
        keyReleased[action] = true;
    }

    /**
     * keyReleased is left as it is, so releases that are still pending are applied at the end of
     * the frame.
     */
    public static void clearKeys() {
        for (int i = 0; i < keyHeld.length; i++) {
            keyHeld[i] = false;
            keyRepeated[i] = false;
        }
    }

    static boolean isKeyHeld(int index) {
        return keyHeld[index];
    }

    static boolean isKeyHeldOrRepeated(int index) {
        return keyHeld[index] || keyRepeated[index];
    }

    /**
     * Reports only keyHeld, ignoring keyRepeated, but clears both so that one press is acted on
     * once.
     */
    static boolean consumeKey(int index) {
        boolean pressed = keyHeld[index];
        keyHeld[index] = false;
        keyRepeated[index] = false;
        return pressed;
    }

    /**
     * Clears every held flag, not just the first one found, and returns whether any was set.
     */
    static boolean consumeAnyKey() {
        boolean any = false;
        for (int i = 0; i < keyHeld.length; i++) {
            if (keyHeld[i]) {
                keyHeld[i] = false;
                any = true;
            }
        }
        return any;
    }

    /**
     * Returns null if the image cannot be created.
     */
    protected static Image loadImage(String resourceName) {
        Image image = null;
        try {
            image = Image.createImage(resourceName);
        } catch (Exception e) {
        }
        return image;
    }

    /**
     * fontHeight is taken from frame 0 of the bank. Line heights in drawWrappedText and callers
     * that use fontHeight depend on it.
     */
    static final void setFont(String glyphs, SpriteSet fontImage, int letterSpacing) {
        fontGlyphs = glyphs;
        fontBank = fontImage;
        fontSpacing = letterSpacing;
        fontHeight = fontImage.getHeight(0);
    }

    /**
     * Alignment 1 centres the text on the screen width and ignores x. Alignment 2 ends the text at
     * x. Any other value starts it at x.
     */
    protected static final void drawAlignedText(Graphics graphics, String text, int x, int y, int alignment) {
        int drawX = x;
        if (alignment == 1) {
            drawX = (screenWidth - measureTextReversed(text)) / 2;
        }
        if (alignment == 2) {
            drawX -= measureTextReversed(text);
        }
        drawText(graphics, text, drawX, y);
    }

    /**
     * Each character advances the pen by its width plus spacing. A space advances by frame 0's
     * width, and a character that is not in the font adds nothing.
     */
    protected static final void drawText(Graphics graphics, String text, int x, int y) {
        int drawX = x;
        for (int i = 0; i < text.length(); i++) {
            drawX += drawChar(graphics, text.charAt(i), drawX, y);
        }
    }

    /**
     * Measures by calling drawChar without Graphics, so it matches what drawText advances.
     */
    public static int measureText(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += drawChar(null, text.charAt(i), 0, 0);
        }
        return width;
    }

    /**
     * Wraps at spaces to fit maxWidth minus offsetX on both sides. The first skipLines lines are
     * consumed without moving down, for scrolling. Lines whose bottom would pass maxHeight (0
     * means no limit) are only measured and counted in wrapLineCount, and every later line too.
     */
    protected static final int drawWrappedText(Graphics graphics, String text, int offsetX, int offsetY, int lineSpacing, int maxWidth, boolean centered, int skipLines, int maxHeight) {
        int currentWidth = 0;
        int currentY = offsetY;
        int lineStartIndex = 0;
        int lineEndIndex = 0;
        int wordStartIndex = 0;
        int wordStartX = 0;
        int linebreakNeeded = 0;

        wrapLineCount = 0;
        fontBank.setDrawFrame(false);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int charSpacing = drawChar(null, c, 0, 0); // Calculate width of each character
            // A break happens only after a space has been seen on the line, so a single word wider
            // than the line is not split and runs past the edge.
            if (currentWidth + charSpacing >= maxWidth - offsetX * 2 && wordStartX != 0) {
                lineEndIndex = wordStartIndex;
                // Rewinds the scan so that the next step starts at the word's first character and
                // the word is measured again on the next line.
                i = wordStartIndex - 1;
                linebreakNeeded = 1;
                currentWidth = wordStartX - fontBank.getWidth(0);
            }
            if (c == ' ') {
                wordStartIndex = i + 1;
                wordStartX = currentWidth;
                currentWidth += charSpacing;
            } else if (c == '\n') {
                lineEndIndex = i + 1;
                linebreakNeeded = 1;
            } else {
                currentWidth += charSpacing;
            }
            // end line of text
            if (i == text.length() - 1) {
                lineEndIndex = i + 1;
                linebreakNeeded = 1;
            }
            if (linebreakNeeded == 1) {
                int startX = lineStartIndex;
                lineStartIndex = lineEndIndex;
                // skipping during scroll
                if (skipLines > 0) {
                    skipLines--;
                } else {
                    // stop drawing once the line's glyphs pass the bottom of the viewport
                    if (maxHeight != 0 && currentY + fontHeight > maxHeight) {
                        // Once graphics is null, every later line in this call is also only
                        // measured.
                        graphics = null;
                        wrapLineCount++;
                    }
                    // With centring, the left offset is half of the width left over on the line.
                    int startOffset = centered ? (maxWidth - offsetX * 2 - currentWidth) / 2 : 0;
                    // Drops one trailing space so it is not drawn.
                    if (lineEndIndex != 0 && text.charAt(lineEndIndex - 1) == ' ') {
                        lineEndIndex--;
                    }
                    for (int j = startX; j < lineEndIndex; j++) {
                        startOffset += drawChar(graphics, text.charAt(j), offsetX + startOffset, currentY);
                    }
                    // next line
                    currentY += fontHeight + lineSpacing;
                }
                // reset line metrics
                currentWidth = 0;
                wordStartX = 0;
                linebreakNeeded = 0;
            }
        }
        fontBank.setDrawFrame(true);
        if (graphics != null) {
            setClipRect(graphics, 0, 0, screenWidth, screenHeight);
        }
        // Returns the y just below the last line. With offsetY 10, fontHeight 12, lineSpacing 2
        // and three lines, currentY is 52 and the result is 50.
        return currentY - lineSpacing;
    }

    /**
     * Returns the pen advance and draws only when graphics is non-null, so measuring and drawing
     * share the same widths.
     */
    protected static final int drawChar(Graphics graphics, char character, int x, int y) {
        if (character == ' ') {
            return fontBank.getWidth(0);
        }
        int charIndex = fontGlyphs.indexOf(character);
        if (charIndex == -1) {
            return 0;
        }
        int totalWidth = fontBank.getWidth(charIndex) + fontSpacing;
        if (graphics != null) {
            fontBank.draw(graphics, charIndex, x, y, false);
        }
        return totalWidth;
    }

    /**
     * Gives the same width as measureText, but reads the font tables directly instead of going
     * through drawChar.
     */
    protected static final int measureTextReversed(String text) {
        int width = 0;
        for (int i = text.length(); i-- > 0; ) {
            char c = text.charAt(i);
            if (c == ' ') {
                width += fontBank.getWidth(0);
            } else {
                int charIndex = fontGlyphs.indexOf(c);
                if (charIndex != -1) {
                    width += fontBank.getWidth(charIndex) + fontSpacing;
                }
            }
        }
        return width;
    }

    /**
     * Wall time since the class was loaded. It keeps running while the game is paused, unlike
     * getElapsedTicks.
     */
    protected static final int getUptimeMillis() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    protected static final int getElapsedTicks() {
        return (int) elapsedTicks;
    }

    /**
     * Passing true starts the tick clock and false stops it. The parameter is named for the
     * running state, not the pause.
     */
    public static final void setPauseFlag(boolean running) {
        timeRunning = running;
    }

    /**
     * Format: the first line is the line count, then that many lines. CR bytes are dropped, LF or
     * the end of the file ends a line, and each byte becomes one char. Any failure is swallowed,
     * returning null or a partly filled array.
     */
    private static final String[] readLines(String name) {
        DataInputStream dataStream = null;
        String[] lines = null;
        StringBuffer lineBuilder = new StringBuffer();
        int currentLine = 0;
        int totalLines = -1;
        try {
            dataStream = new DataInputStream(resourceClass.getResourceAsStream(name));
            // The loop stops once the declared count is reached. A count of 0 ends at once with an
            // empty array.
            while (currentLine != totalLines) {
                boolean lineComplete = false;
                lineBuilder.setLength(0);
                while (lineComplete == false) {
                    // After the end of the stream read keeps returning -1, which ends each line,
                    // so missing lines come back as empty strings.
                    int b = dataStream.read();
                    switch (b) {
                        case 13:
                            break;

                        case -1:
                        case 10:
                            lineComplete = true;
                            break;

                        default:
                            lineBuilder.append((char) (b & 255));
                            break;
                    }
                }
                // The first line read is the count.
                if (totalLines == -1) {
                    totalLines = Integer.parseInt(lineBuilder.toString().trim());
                    lines = new String[totalLines];
                } else {
                    lines[currentLine++] = lineBuilder.toString();
                }
            }
            dataStream.close();
            dataStream = null;
            System.gc();
        } catch (Throwable t) {}
        return lines;
    }

    /**
     * Scans every entry for the code. It returns at once for an action of 1 or 2, for an action of
     * 8 or more in the game state, or for one below 8 elsewhere. Otherwise it returns the last
     * action found, or 0 if none matched. One code can therefore carry a menu action and a game
     * action.
     */
    private static final byte mapKey(int keyCode) {
        byte mappedKey = 0;
        for (int i = 0; i < keyMap.length; i += 2) {
            if (keyCode == keyMap[i]) {
                mappedKey = keyMap[i + 1];
                if (mappedKey == 1 || mappedKey == 2 || gameState == STATE_GAME && mappedKey >= 8 || gameState != STATE_GAME && mappedKey < 8) {
                    return mappedKey;
                }
            }
        }
        return mappedKey;
    }

    private static byte[] keyMap;

    private static final void loadKeyMap() {
        String[] keyMapLines = readLines("/keys.properties");
        // Sized by line count, so empty lines leave pairs of zeros at the end, and the flag arrays
        // get one slot per line. Every action value must be below that line count.
        keyMap = new byte[keyMapLines.length * 2];
        int keyMapIndex = 0;
        for (int i = 0; i < keyMapLines.length; i++) {
            if (keyMapLines[i].length() > 0) {
                int separatorIndex = keyMapLines[i].indexOf('=');
                String keyCodeStr = keyMapLines[i].substring(0, separatorIndex).trim();
                String actionStr = keyMapLines[i].substring(separatorIndex + 1).trim();
                // Both sides are parsed as bytes. keyPressed passes only absolute codes, so
                // entries from 0 to 127 are the ones that can match.
                keyMap[keyMapIndex++] = Byte.parseByte(keyCodeStr);
                keyMap[keyMapIndex++] = Byte.parseByte(actionStr);
                // Swaps actions 1 and 2 when keys are inverted. commandAction swaps the two soft
                // commands the same way.
                if (invertedKeys) {
                    switch (keyMap[keyMapIndex - 1]) {
                        case 1:
                            keyMap[keyMapIndex - 1] = 2;
                            break;

                        case 2:
                            keyMap[keyMapIndex - 1] = 1;
                            break;

                        default:
                            break;
                    }
                }
            }
        }
        keyMapLines = null;
        System.gc();
    }

    /**
     * Reads "/" + name + ".bin": a signed short count, then that many readUTF strings. Entry 79
     * then gets the MIDlet-Name, MIDlet-Vendor and appVersion prepended, each on its own line, so
     * the file must hold at least 80 strings.
     */
    public static final String[] loadStrings(String name) {
        DataInputStream dataStream = null;
        String[] strArray = null;
        try {
            dataStream = new DataInputStream(new Object().getClass().getResourceAsStream("/" + name + ".bin"));
            short count = dataStream.readShort();
            strArray = new String[count];
            for (int i = 0; i < count; i++) {
                strArray[i] = dataStream.readUTF();
            }
            dataStream.close();
            dataStream = null;
        } catch (Throwable th) {
        }
        strArray[79] = midlet.getAppProperty("MIDlet-Name") + "\n" + midlet.getAppProperty("MIDlet-Vendor") + "\n" + appVersion + "\n" + strArray[79];
        return strArray;
    }

    /**
     * Turns the soft commands into the same action flags as keys 1 and 2, swapped when
     * invertedKeys is set.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == (invertedKeys ? backCommand : okCommand)) {
            keyHeld[1] = true;
        }
        if (command == (invertedKeys ? okCommand : backCommand)) {
            keyHeld[2] = true;
        }
    }

    /**
     * Sound stops and wasHidden is raised only in the game and race-loading states. The game clock
     * stops in every state.
     */
    protected void hideNotify() {
        if (gameState == STATE_GAME || gameState == STATE_RACE_LOADING) {
            SoundPlayer.stopSound();
            SoundPlayer.init();
            wasHidden = true;
        }
        setPauseFlag(false);
    }

    /**
     * Restarts the clock unless resumedFromPause is set. Keys are cleared so that a key held while
     * hidden does not stay down.
     */
    protected void showNotify() {
        if (!resumedFromPause) {
            setPauseFlag(true);
        }
        clearKeys();
    }

    /**
     * Zeroes the career fields and owned parts and saves at once. This method does not touch
     * useMph, languageCode or the saved times and scores.
     */
    static void resetProgressState() {
        levelIndex = -1;
        cash = 0;
        totalScore = 0;
        totalDriftPoints = 0;
        bestScore = 0;
        for (int i = 0; i < unlockFlags.length; i++) {
            unlockFlags[i] = 0;
        }
        for (int i = 0; i < levelStars.length; i++) {
            levelStars[i] = 0;
        }
        bestDriftBonus = 0;
        topDriftSpeed = 0;
        topSpeed = 0;
        CarShop.reset();
        saveProgress();
    }

    private static RecordStore recordStore = null;
    /**
     * One time and one score per index, 0 to 6, stored in pairs in the saved record.
     */
    static int[] savedTimes = new int[7];
    static int[] savedScores = new int[7];

    /**
     * Reads record 1 of the "FF3" store in the order saveProgress writes it, so the two methods
     * must change together. Opening without create fails when there is no save, and then this
     * returns false with the defaults untouched. A short record stops at the field where it runs
     * out, with earlier fields already set.
     */
    protected static final boolean loadProgress() {
        try {
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore("FF3", false);
            }
            if (recordStore == null) {
                return false;
            }
            byte[] data = recordStore.getRecord(1);
            DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(data));
            cash = dataInput.readInt();
            // totalScore and bestScore are not stored. On load they copy cash and
            // totalDriftPoints.
            totalScore = cash;
            totalDriftPoints = dataInput.readInt();
            bestScore = totalDriftPoints;
            useMph = dataInput.readBoolean();
            for (int i = 0; i < unlockFlags.length; i++) {
                unlockFlags[i] = dataInput.readInt();
            }
            for (int i = 0; i < levelStars.length; i++) {
                levelStars[i] = dataInput.readInt();
            }
            levelIndex = dataInput.readInt();
            topSpeed = dataInput.readInt();
            topDriftSpeed = dataInput.readInt();
            bestDriftBonus = dataInput.readInt();
            languageCode = dataInput.readUTF();
            for (int i = 0; i < 7; i++) {
                savedTimes[i] = dataInput.readInt();
                savedScores[i] = dataInput.readInt();
            }
            for (int i = 0; i < CarShop.owned.length; i++) {
                CarShop.owned[i] = dataInput.readInt();
            }
            for (int i = 0; i < CarShop.equipped.length; i++) {
                CarShop.equipped[i] = dataInput.readInt();
            }
            RaceGame.maxTier = dataInput.readInt();
            dataInput.close();
            dataInput = null;
            recordStore.closeRecordStore();
            recordStore = null;
            System.gc();
            return true;
        } catch (Exception ex) {
            closeStore();
            return false;
        }
    }

    /**
     * Opens "FF3" with create, writes all fields into one byte array and stores it as record 1,
     * adding the record the first time. Any failure is swallowed, and the store reference is
     * always dropped afterwards.
     */
    protected static final void saveProgress() {
        try {
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore("FF3", true);
            }
            if (recordStore != null) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(byteArrayOutputStream);
                dos.writeInt(cash);
                dos.writeInt(totalDriftPoints);
                dos.writeBoolean(useMph);
                for (int i = 0; i < unlockFlags.length; i++) {
                    dos.writeInt(unlockFlags[i]);
                }
                for (int i = 0; i < levelStars.length; i++) {
                    dos.writeInt(levelStars[i]);
                }
                dos.writeInt(levelIndex);
                dos.writeInt(topSpeed);
                dos.writeInt(topDriftSpeed);
                dos.writeInt(bestDriftBonus);
                dos.writeUTF(languageCode);
                for (int i = 0; i < 7; i++) {
                    dos.writeInt(savedTimes[i]);
                    dos.writeInt(savedScores[i]);
                }
                for (int i = 0; i < CarShop.owned.length; i++) {
                    dos.writeInt(CarShop.owned[i]);
                }
                for (int i = 0; i < CarShop.equipped.length; i++) {
                    dos.writeInt(CarShop.equipped[i]);
                }
                dos.writeInt(RaceGame.maxTier);
                dos.flush();
                byte[] data = byteArrayOutputStream.toByteArray();
                dos.close();
                // On an empty store addRecord creates the first record, which gets ID 1, so later
                // saves can replace record 1.
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            }
            recordStore.closeRecordStore();
        } catch (Exception ignored) {
            closeStore();
        }
        recordStore = null;
        System.gc();
    }

    /**
     * Reads the nickname from record 1 of "FF3USERNAME". Returns false, leaving
     * GameSession.nickname as it is, when the store is missing or unreadable.
     */
    protected static final boolean loadUsername() {
        try {
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore("FF3USERNAME", false);
            }
            if (recordStore == null) {
                return false;
            }
            byte[] data = recordStore.getRecord(1);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            GameSession.nickname = dis.readUTF();
            dis.close();
            dis = null;
            recordStore.closeRecordStore();
            recordStore = null;
            System.gc();
            return true;
        } catch (Exception ignored) {
            closeStore();
            return false;
        }
    }


    /**
     * Writes the nickname as a single UTF string in record 1 of "FF3USERNAME", creating the store
     * and record when needed.
     */
    protected static final void saveUsername() {
        try {
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore("FF3USERNAME", true);
            }
            if (recordStore != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                dos.writeUTF(GameSession.nickname);
                dos.flush();
                byte[] buffer = bos.toByteArray();
                dos.close();
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(buffer, 0, buffer.length);
                } else {
                    recordStore.setRecord(1, buffer, 0, buffer.length);
                }
            }
            recordStore.closeRecordStore();
        } catch (Exception ignored) {
            closeStore();
        }
        recordStore = null;
        System.gc();
    }

    /**
     * Writes respectPoints as a single int in record 1 of "FF3RESPECT", in the same open, write
     * and close pattern as the other saves.
     */
    protected static final void saveRespect() {
        try {
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore("FF3RESPECT", true);
            }

            if (recordStore != null) {
                ByteArrayOutputStream respectBytes = new ByteArrayOutputStream();
                DataOutputStream respectStream = new DataOutputStream(respectBytes);
                respectStream.writeInt(respectPoints);
                respectStream.flush();
                byte[] data = respectBytes.toByteArray();
                respectStream.close();
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            }
            recordStore.closeRecordStore();
        } catch (Exception ignored) {
            closeStore();
        }
        recordStore = null;
        System.gc();
    }

    /** After a failed read or write: closes the shared store, ignoring any failure, and drops it. */
    private static void closeStore() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception ignored) {
        }
        recordStore = null;
    }

    /**
     * One byte block per palette, filled once by loadPalettes.
     */
    public static byte[][] palettes = null;

    /**
     * Loads only while palettes is null. /palettes.pak holds a short count, then per entry an
     * ignored int, a size int and that many bytes. If a read fails after the array was created,
     * the remaining entries stay null and no second load is tried.
     */
    public static final void loadPalettes() {
        if (palettes == null) {
            try {
                DataInputStream skinPak = new DataInputStream(RaceGame.resourceClass.getResourceAsStream("/palettes.pak"));
                short skinCount = skinPak.readShort();
                palettes = new byte[skinCount][];
                for (int i = 0; i < skinCount; i++) {
                    skinPak.readInt();
                    int imageSize = skinPak.readInt();
                    palettes[i] = new byte[imageSize];
                    skinPak.readFully(palettes[i]);
                }
                skinPak.close();
            } catch (Throwable th) {
            }
        }
    }

    static void setClipRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    /**
     * Needs loadPalettes to have run first, since it reads from the array directly.
     */
    public static final byte[] paletteAt(int index) {
        return palettes[index];
    }

    /**
     * The resource holds an int byte count, an int offset, then the bytes. The palette is spliced
     * in at that offset before decoding. Any failure prints a message and returns null.
     */
    protected static final Image loadImageWithPalette(String resourceName, byte[] palette) {
        DataInputStream resourceStream = null;
        byte[] imageBytes = null;
        Image image = null;
        try {
            resourceStream = new DataInputStream(resourceClass.getResourceAsStream(resourceName));
            int imageSize = resourceStream.readInt();
            int paletteOffset = resourceStream.readInt();
            imageBytes = new byte[imageSize];
            resourceStream.readFully(imageBytes);
            resourceStream.close();
            resourceStream = null;
            // Example: 1000 image bytes, offset 41 and a 48-byte palette give 1048 bytes. Bytes 0
            // to 40 come from the image, 41 to 88 from the palette, and 89 to 1047 from the rest
            // of the image.
            byte[] combinedBuffer = new byte[imageBytes.length + palette.length];
            System.arraycopy(imageBytes, 0, combinedBuffer, 0, paletteOffset);
            System.arraycopy(palette, 0, combinedBuffer, paletteOffset, palette.length);
            System.arraycopy(imageBytes, paletteOffset, combinedBuffer, paletteOffset + palette.length, imageBytes.length - paletteOffset);
            imageBytes = null;
            palette = null;
            image = Image.createImage(combinedBuffer, 0, combinedBuffer.length);
            combinedBuffer = null;
            System.gc();
        } catch (Throwable t) {
            System.out.println("ERROR in loadImage(" + resourceName + ": " + t);
        }
        return image;
    }
}
