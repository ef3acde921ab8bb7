/*
 * Runs one race of a top-down driving game: it loads track, car and HUD resources over many
 * frames, advances the race each frame, decides the result and draws the scene. Almost all state
 * is static and shared, and positions are 16.16 fixed point. loadNextStep must pass steps 0 to 9
 * before resetRace. After that, updateRace moves the cars, counts checkpoints and laps, steers the
 * rivals along waypoints and moves the camera that render then reads. Collision-grid values 133 to
 * 232 are checkpoints: player laps, rival laps, the progress bar and challenge 2 all use them.
 * unloadNextStep releases everything step by step and returns to the menu.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The only instance state is selectedIndex, and checkChallenge is reached through
 * MainCanvas.currentScreen. Everything else lives in static fields, so a new instance from
 * loadNextStep step 0 shares the race state of any earlier instance.
 */
public final class RaceGame {
    /**
     * Set by evaluateRace when the last stage in stageTable is won. After that, each career win
     * returns to screen -40 instead of -8.
     */
    static boolean allStagesDone = false;
    /**
     * Raised on a career win to 1 + levelIndex / 3. For example, unlocking stage 6 gives 6 / 3 = 2
     * > maxTier - 1, so maxTier becomes 3.
     */
    static int maxTier = 1;
    /**
     * Used only in game mode 4. checkChallenge checks goals 1 to 4 and advances the index on
     * success; at 5, handleInput lets key 2 open screen -23.
     */
    static int challengeIndex;
    /**
     * Makes the mode-2 time-up sound play once per race. resetRace clears it.
     */
    static boolean timeWarningSent;
    /**
     * createPlayerCar passes the whole list to loadAssets, with the palette chosen by
     * CarShop.equipped[0].
     */
    public static final String[] playerCarImages = {"/playercar0.img", "/playercar1.img", "/playercar2.img"};
    /**
     * createAiCars loads these only for the first rival, and the others copy that car with
     * copyFrom.
     */
    public static final String[] aiCarImages = {"/aicar0.img", "/aicar1.img", "/aicar2.img"};
    public static final String[] playerCarPalettes = {"/playercar_red.plt", "/playercar_blue.plt", "/playercar_green.plt", "/playercar_gold.plt", "/playercar_pink.plt", "/playercar_silver.plt"};
    public static final int[] carPaletteIds = {43, 39, 41, 40, 42, 44};
    public static final String[] aiCarPalettes = {"/aicara.plt", "/aicarb.plt", "/aicarc.plt"};
    public static final int[] carIndices = {0, 1, 2};
    /**
     * Screen size in world units, screen pixels times fixedScale, set in bindCarCollisions and
     * used by isInView.
     */
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Car the camera follows. updateCamera falls back to playerCar when it is null, and unloading
     * clears it.
     */
    private static Car focusCar;
    /**
     * Score unit. In mode 5, resetRace takes it from arcade field 1. It sets the score decay in
     * updateScores, the mode-2 win threshold and the size of the HUD bar segments.
     */
    public static int energyUnit;
    /**
     * Copy of the single rival's score, taken when a mode-3 race is evaluated.
     */
    public static int rivalScore;
    /**
     * False until the first resetRace finishes. While false, resetRace and placeCars skip the car
     * update calls; unloadNextStep clears it again.
     */
    private static boolean raceActive = false;
    public static int paintTicks = 0;
    public static int updateTicks = 0;
    /**
     * Percentage applied to each rival's target speed every time updateAiCars recomputes it.
     */
    static int aiSpeedScale;
    /**
     * Indexed by getLevelNameTextId, whose table values must stay in 0..6.
     */
    static final int[] levelNameTextIds = {46, 44, 43, 45, 174, 190, 191};
    /**
     * tickCount when placeCars last ran. drawProgressMarker keeps markers at the bar start for two
     * ticks after it.
     */
    private static int startTick = 0;
    public static final String[] trackRandomData = {"/docksrnd.dat", "/shibrnd.dat", "/hararnd.dat", "/fishrnd.dat", "/wharfrnd.dat", "/dragonrnd.dat", "/hillrnd.dat"};
    public static final String[] trackCollisionData = {"/dockscol.dat", "/shibcol.dat", "/haracol.dat", "/fishcol.dat", "/wharfcol.dat", "/dragoncol.dat", "/hillcol.dat"};
    public static final String[] trackAiData = {"/docksai.dat", "/shibai.dat", "/haraai.dat", "/fishai.dat", "/wharfai.dat", "/dragonai.dat", "/hillai.dat"};
    public static final String[] trackObjectData = {"/docksobj.dat", "/shibobj.dat", "/haraobj.dat", "/fishobj.dat", "/wharfobj.dat", "/dragonobj.dat", "/hillobj.dat"};
    public static final String[] tileDataPaths = {"/fishtileprops.dat", "/toktileprops.dat", "/hilltileprops.dat", "/cone.dat", "/box.dat", "/collision.dat", "/smoke.dat", "/arrowsNew.dat", "/fontstripNew.dat", "/hudfontNew.dat"};
    // Ten values per stage.
    public static final int[] stageTable = {1, 2, 70, 520, 4, 38, 0, 100, 1, 100, 2, 2, 60, 600, 4, 39, 60, 200, 1, 100, 3, 2, 78, 520, 0, 40, 0, 300, 1, 105, 1, 4, 90, 750, 4, 38, 0, 350, 1, 100, 2, 4, 80, 825, 4, 39, 60, 350, 1, 100, 3, 4, 87, 750, 0, 40, 0, 400, 1, 120, 1, 6, 100, 775, 4, 38, 0, 450, 1, 100, 2, 6, 100, 1150, 4, 39, 75, 500, 1, 100, 3, 6, 95, 775, 0, 40, 0, 600, 1, 105, 1, 1, 110, 1600, 3, 38, 0, 700, 1, 100, 2, 1, 110, 1700, 0, 39, 75, 850, 1, 100, 3, 1, 104, 1600, 3, 40, 0, 1000, 1, 103, 1, 3, 120, 1000, 2, 38, 0, 1100, 1, 100, 2, 3, 120, 1900, 2, 39, 65, 1300, 1, 100, 3, 3, 118, 1000, 1, 40, 0, 1500, 1, 100, 1, 5, 117, 1100, 4, 38, 0, 2000, 1, 100, 2, 5, 120, 2200, 4, 39, 60, 3000, 1, 100, 3, 5, 115, 1100, 0, 40, 0, 6000, 1, 135};
    // Six values per arcade track.
    public static final int[] arcadeTrackTable = {0, 1000, 5, 120, 85, 1, 2, 1000, 5, 115, 95, 3, 4, 1000, 4, 113, 100, 0, 6, 1000, 4, 110, 100, 0, 1, 1000, 4, 105, 110, 2, 3, 1000, 4, 100, 123, 1, 5, 1000, 4, 100, 117, 3};
    public static final String[] obstacleImagePaths = {"/cone.png", "/box.png"};
    /**
     * Indexed by trackIndex. loadRaceAssets builds tile file names as prefix + image number +
     * ".png", so trackIndex must be 0..2 here.
     */
    public static final String[] trackPrefixes = {"/fish", "/tok", "/hill"};
    /**
     * Highest tile code in the tile table. Dividing by 10 and adding 1 gives the number of tile
     * images; a maximum of 57 loads six images.
     */
    private static int maxTileCode;
    /**
     * Selects the race rules. Modes 1 and 6 have three rivals and mode 3 has one. Modes 5, 6 and 7
     * end in evaluateTimeRace, modes 0 and 4 leave for screen -7, and the rest use evaluateRace.
     */
    public static int gameMode = 0;
    public static int trackIndex;
    /**
     * Selects entries in /levels.pak: the track grid at levelIndex, the collision grid at +7, the
     * waypoint paths at +14 and one more entry at +21.
     */
    public static int levelIndex;
    /**
     * Incremented through MainCanvas.currentScreen after a challenge and wrapped back to 1 when it
     * reaches MenuScreen.screenTextIds.length.
     */
    int selectedIndex = 0;
    public static int prevPosition;
    public static int cachedRank;
    /**
     * Player's checkpoint number (collision value minus 133). It is -1 until the first checkpoint
     * cell after resetRace.
     */
    public static int currentPosition;
    /**
     * Highest checkpoint number in the collision grid. drawProgressMarker divides by it to scale
     * lap progress.
     */
    public static int maxLapIndex;
    /**
     * tickCount deadline for the wrong-way text that render draws from strings[42].
     */
    public static int wrongWayUntil = 0;
    /**
     * Deadline on the getElapsedTicks clock for the final-lap text, set 2000 ahead when the player
     * starts the last lap.
     */
    public static long finalLapUntil = 0L;
    /**
     * Counts checkpoint steps taken backwards. Above 2, updateLapProgress shows the wrong-way
     * text, and any forward step resets it.
     */
    private static int stuckCounter = 0;
    /**
     * Highest lapCount reached, reset to -1. Mode-7 lap timing, mode-6 elimination checks and the
     * bestLap update act only when lapCount passes this value, so losing a lap backwards and
     * regaining it does not repeat them.
     */
    public static int bestLap = 0;
    /**
     * Goes up when the player crosses the line forwards and down when crossing it backwards, so it
     * can fall below 0.
     */
    public static int lapCount = 0;
    /**
     * Player's place, 1 + the number of rivals counted as ahead by countLeaders.
     */
    public static int racePlace;
    /**
     * Laps needed to finish. A value of -1 turns off the lap-count finish.
     */
    public static int totalLaps = 1;
    public static boolean raceFinished = false;
    /**
     * In mode 5 it holds the time survived. In mode 7 it holds the best lap time, with -1 meaning
     * no lap has been timed.
     */
    public static int finishTime;
    /**
     * Mode 7 start time of the lap being driven, or -1 before the first crossing.
     */
    public static int lapStartTime;
    public static String statusText = "";
    private static int countdownStart;
    /**
     * getElapsedTicks value when the countdown ended, or -1 while it runs. Mode 2 and mode 5
     * timers count from it.
     */
    private static int raceStartTime;
    /**
     * 1 during the countdown, when cars are held on the grid, and 2 while racing. resetRace
     * switches it briefly to run one racing update.
     */
    private static int racePhase;
    /**
     * Only holds the decoded font image between loadStageFile and loadRaceAssets, which hands it
     * to hudFont and clears it.
     */
    public static Image hudFontImage;
    public static SpriteSet hudFont;
    public static Image tileImage = null;
    public static boolean raceWon;
    public static Image markImage = null;
    public static SpriteSet markSprites = null;
    /**
     * Sum of drift popups that reached the screen edge. A career race adds it to cash and draws it
     * at the bottom right.
     */
    private static int bonusScore = 0;
    /**
     * Part of the mode-5 drain below 200 that carries over to the next frame.
     */
    private static int drainCarry = 0;
    private static int digitWidth;
    /**
     * Height of one cell on the digit sheet, a single column of 11 cells: digits 0 to 9 and cell
     * 10, drawn in front of every number.
     */
    private static int digitHeight;
    /**
     * Lowest y the HUD may use. It is raised by one and a half font heights when
     * MainCanvas.invertedKeys is set.
     */
    private static int hudBottomY;
    private static int popupX = 0;
    private static int popupY = 0;
    /**
     * Value of the drift popup. startPopup sets it, and it moves into bonusScore when the popup
     * leaves the screen.
     */
    private static int popupValue = 40;
    private static boolean popupVisible = false;
    /**
     * Number of 50-unit steps in the last frame time, at least 1. It sets how far the popup moves
     * per frame.
     */
    private static int popupStep;
    private static int cachedOffset;
    private static SpriteSet[] backgroundLayers = null;
    private static final int[] laneIndices = {0, 1, 2, 3, 4, 5};
    private static final int[] lapStepTable = {1, 1, 2, 2};
    private static final int[] rangeTable = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
    private static final int[] sectorTable = {4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
    private static final int[] sectorTable2 = {5, 5};
    private static int startIndex = 0;
    /**
     * getElapsedTicks value when rival target speeds were last recomputed; updateAiCars recomputes
     * them every 7000.
     */
    private static int lastTimerRefresh = 0;
    /**
     * Waypoint x per path, at tile centres in fixed point. Rival j follows path j, and the player
     * starts on path 0.
     */
    private static int[][] pathX;
    private static int[][] pathY;
    /**
     * Laps per rival. They are updated the same way as lapCount, with a forward line crossing
     * adding one and a backward crossing taking one away.
     */
    private static int[] lapsCompleted;
    /**
     * Last checkpoint number each rival touched. It keeps its value between checkpoint cells.
     */
    private static int[] checkpointIndex;
    private static int[] previousCheckpoint;
    /**
     * Speed goal for each rival, given to Car.difficulty every frame and recomputed every 7000
     * ticks.
     */
    private static int[] aiTargetSpeed;
    /**
     * Set for a mode-6 rival that is eliminated. From then on it only brakes and is deactivated
     * once it is off screen.
     */
    private static boolean[] aiStopped;
    /**
     * Counts a rival's backward checkpoint steps, reset by a forward one.
     */
    private static int[] aiStuckTicks;
    /**
     * Point ahead of each rival's nose that updateAiCars checks for nearby cars.
     */
    static int[] targetX = new int[3];
    static int[] targetY = new int[3];
    static int[] aiOffsetA = new int[3];
    static int[] laneOffset = new int[3];
    static int[] sideOffset = new int[3];
    static int[] penalty = new int[3];
    private static Car[] aiCars;
    private static int aiCarCount;
    private static int[] pathLengths;
    /**
     * Waypoint each rival last passed. Its target is the next waypoint in its path.
     */
    private static int[] pathIndex;
    /**
     * Set once a rival has passed its target waypoint along x, in the direction of travel from the
     * previous waypoint. Both flags are cleared when the target advances.
     */
    private static boolean[] reachedX;
    private static boolean[] reachedY;
    protected static int textFlags = 0;
    public static final int[] trailMaxAge = {68, 85, 85};
    private static int savedOffset;
    /**
     * World units per screen pixel, 65536 / tileSize; 32-pixel tiles give 2048.
     */
    public static int fixedScale;
    private static final Random random = new Random();
    /**
     * Class whose getResourceAsStream opens the pak files in loadNextStep and openStreamAt.
     */
    public static Class resourceClass;
    /**
     * Track tile numbers as [x][y]. Byte-format grids can store negative values, which drawTrack
     * shifts by 256.
     */
    public static int[][] trackCells = null;
    /**
     * Per-cell surface values as [x][y]. getCollision reads it; 133..232 are checkpoints, and 0 is
     * returned outside the grid.
     */
    public static int[][] collisionGrid = null;
    /**
     * Per tile, the tile drawn over the cars in the second track pass, or -1 for none.
     */
    public static int[] tileLinks = null;
    public static int[] tileRotations = null;
    public static int[] tileMirrors = null;
    /**
     * Raw tile codes. tileOffsets (code / 10) picks the image and tileVariant (code % 10) picks
     * the cell within it.
     */
    public static int[] tileCodes = null;
    public static int[] tileImageIndex = null;
    public static int[] tileOffsets = null;
    public static int[] tileVariant = null;
    // World coordinates are 16.16 fixed point; one tile is 65536 units.
    public static int cameraX = 0;
    /**
     * Camera centre in world units. smoothCamera moves it and render scrolls by it.
     */
    public static int cameraY = 0;
    /**
     * World position of the screen's top-left corner, from cameraX minus half a screen in world
     * units. isInView tests against it.
     */
    public static int viewLeft = 0;
    public static int viewTop = 0;
    /**
     * Focus car centre from the last frame; 0 means unset, so smoothCamera then uses the current
     * centre.
     */
    private static int prevCarX;
    private static int prevCarY;
    /**
     * Offset the camera tries to keep from the car: ahead in the driving direction, growing with
     * speed.
     */
    private static int lookOffsetX = -1;
    private static int lookOffsetY = -1;
    /**
     * Screen centre in pixels, set by the constructor and used by every world-to-screen
     * conversion.
     */
    public static int screenOriginX = 0;
    public static int screenOriginY = 0;
    /**
     * Pixel width of the first tile image. Every tile is drawn at this size, and fixedScale comes
     * from it.
     */
    public static int tileSize;
    /**
     * Tile image height divided by width, which is the number of square cells stacked in that
     * image.
     */
    public static int[] imageAspects = null;
    /**
     * Set by the last readGrid call, so the collision grid's size is the one kept. drawTrack and
     * getCollision use it for both grids.
     */
    private static int gridWidth;
    private static int gridHeight;
    public static Image[] trackTiles = null;
    private static Image rankIcon = null;
    private static Image hudFillTile = null;
    private static Image hudEndCap = null;
    private static Image hudBarDefault = null;
    private static Image hudBarMode3 = null;
    private static Image hudBarMode7 = null;
    private static Image digitSheet = null;
    public static Car playerCar = null;
    /**
     * Next case for loadNextStep. It keeps counting past 9, and the later calls do nothing until
     * unloading resets it.
     */
    static int loadStep = 0;
    static int unloadStep = 0;
    static int lastHudValue = -1;
    /**
     * Holds two background-layer images only during loadRaceAssets, which clears it afterwards.
     */
    static Image[] raceImages;
    /**
     * Last whole-second countdown value that played a beep, so each value beeps once.
     */
    static int lastCountdown = 0;

    /**
     * b true reads field 0 of arcade track n. b false reads field 1 of stage 3n. Either value
     * indexes levelNameTextIds, so it must be in 0..6.
     */
    static final int getLevelNameTextId(final int n, final boolean b) {
        int n2;
        if (b) {
            // Arcade track 1 reads index 6, value 2, which gives text id 43.
            n2 = RaceGame.arcadeTrackTable[n * 6 + 0];
        } else {
            // For n = 2 this reads index 61, the stage-6 field 1, value 6, which gives text id
            // 191.
            n2 = RaceGame.stageTable[n * 3 * 10 + 1];
        }
        return RaceGame.levelNameTextIds[n2];
    }

    /**
     * The stage index comes from MainCanvas.currentLevel, and the arcade track index from
     * MainCanvas.arcadeTrack.
     */
    public static final int getStageValue(final int n) {
        // This class reads field 6 (time limit in seconds for mode 2), field 7 (cash for a win)
        // and field 9 (scale for rival slip scores). For stage 1, field 6 is 60, which is 60000 on
        // the race clock.
        return RaceGame.stageTable[MainCanvas.currentLevel * 10 + n];
    }

    /**
     * This class reads field 1 (score unit), field 2 (starting-score multiplier) and field 3
     * (drain divisor). Track 0 gives 1000, 5 and 120.
     */
    public static final int getArcadeTrackValue(final int n) {
        return RaceGame.arcadeTrackTable[MainCanvas.arcadeTrack * 6 + n];
    }

    public static void clearState() {
    }

    protected RaceGame() {
        // On a 176 by 208 screen the origin is (88, 104), and the camera centre is drawn there.
        RaceGame.screenOriginX = MainCanvas.screenWidth / 2;
        RaceGame.screenOriginY = MainCanvas.screenHeight / 2;
    }

    /**
     * Loading is split into one step per call; each call runs a single case and then advances
     * loadStep. The order matters: step 2 fills tileCodes for findMaxTileCode in step 3, step 3
     * creates the hudFont SpriteSet that step 9 loads, and step 8 needs the cars built in steps 1
     * and 3.
     */
    protected static final void loadNextStep() {
        // Zeroed so that an unload started later begins at its first step.
        RaceGame.unloadStep = 0;
        switch (RaceGame.loadStep) {
            case 0: {
                SoundPlayer.stopSound();
                SoundPlayer.releaseSound(1);
                MainCanvas.menuScreen.releaseResources();
                MainCanvas.menuScreen = null;
                MainCanvas.currentScreen = new RaceGame();

                // The rival count must be fixed here, before step 3 sizes the rival arrays and
                // step 8 pairs cars for collisions.
                RaceGame.aiCarCount = 0;
                if (RaceGame.gameMode == 3) {
                    RaceGame.aiCarCount = 1;
                }
                if (RaceGame.gameMode == 1) {
                    RaceGame.aiCarCount = 3;
                }
                if (RaceGame.gameMode == 6) {
                    RaceGame.aiCarCount = 3;
                }

                MainCanvas.setGameState(MainCanvas.STATE_RACE_LOADING);
                MainCanvas.requestGc(0);
                break;
            }
            case 1: {
                boolean b = true;
                if (RaceGame.gameMode == 1) {
                }
                boolean b2 = true;
                if (RaceGame.gameMode == 1) {
                }
                // Only the object is made here. Step 3 loads its images through createPlayerCar.
                RaceGame.playerCar = new Car(false, -1, b, b2);
                MainCanvas.requestGc(15);
                break;
            }
            case 2: {
                // The first entries of data.pak are per-track tile tables; entries 3 and 4 hold
                // background layers and entry 6 holds marks.
                readTileTable(RaceGame.openStreamAt("/data.pak", 0 + RaceGame.trackIndex));
                MainCanvas.requestGc(30);
                break;
            }
            case 3: {
                // Must come before loadRaceAssets, which sizes trackTiles from maxTileCode.
                RaceGame.maxTileCode = findMaxTileCode();
                loadRaceAssets();
                MainCanvas.requestGc(45);
                break;
            }
            case 4: {
                RaceGame.trackCells = readGrid(RaceGame.openStreamAt("/levels.pak", RaceGame.levelIndex));
                break;
            }
            case 5: {
                // readGrid overwrites gridWidth and gridHeight, so this second grid sets the size
                // that drawing and collisions use.
                RaceGame.collisionGrid = readGrid(RaceGame.openStreamAt("/levels.pak", RaceGame.levelIndex + 7));
                // Needs the collision grid from the line before, and sets the progress-bar scale.
                computeMaxLapIndex();
                MainCanvas.requestGc(60);
                break;
            }
            case 6: {
                readPathTable(RaceGame.openStreamAt("/levels.pak", RaceGame.levelIndex + 14));
                MainCanvas.requestGc(75);
                break;
            }
            case 7: {
                // Step 7 opens entry levelIndex + 21 and closes it without reading its contents.
                closeStream(RaceGame.openStreamAt("/levels.pak", RaceGame.levelIndex + 21));
                MainCanvas.requestGc(75);
                break;
            }
            case 8: {
                // Needs every car from steps 1 and 3 and the fixedScale computed in step 3.
                bindCarCollisions();
                MainCanvas.requestGc(100);
                break;
            }
            case 9: {
                final DataInputStream dataInputStream = new DataInputStream(RaceGame.resourceClass.getResourceAsStream("/hudfontNew.dat"));
                // The SpriteSet was created and given its image in step 3; this reads its glyph
                // data.
                RaceGame.hudFont.load(dataInputStream);
                MainCanvas.requestGc(101);
                MainCanvas.setGameState(MainCanvas.STATE_LEVEL_START);
                SoundPlayer.loadSounds(new DataInputStream(RaceGame.resourceClass.getResourceAsStream("/audio.pak")));
                break;
            }
            default:
                break;
        }
        RaceGame.loadStep++;
    }

    public static void unloadNextStep() {
        // Clearing raceActive stops resetRace and placeCars from updating cars while resources go
        // away, and zeroing loadStep lets the next race load from step 0.
        RaceGame.raceActive = false;
        RaceGame.loadStep = 0;
        switch (RaceGame.unloadStep) {
            case 0: {
                MainCanvas.setGameState(MainCanvas.STATE_RACE_UNLOADING);
                MainCanvas.requestGc(0);
                RaceGame.hudFont = null;
                break;
            }
            case 1: {
                MainCanvas.requestGc(10);
                break;
            }
            case 2: {
                // Assumes step 3 of loading ran, since trackTiles is read without a null check.
                for (int i = 0; i < RaceGame.trackTiles.length; ++i) {
                    RaceGame.trackTiles[i] = null;
                }
                RaceGame.trackTiles = null;
                RaceGame.rankIcon = null;
                RaceGame.hudBarMode3 = null;
                RaceGame.hudBarMode7 = null;
                RaceGame.hudBarDefault = null;
                RaceGame.hudFillTile = null;
                RaceGame.hudEndCap = null;
                if (RaceGame.backgroundLayers != null) {
                    for (int j = 0; j < RaceGame.backgroundLayers.length; ++j) {
                        RaceGame.backgroundLayers[j] = null;
                    }
                    RaceGame.backgroundLayers = null;
                }
                RaceGame.markSprites = null;
                MainCanvas.requestGc(20);
                break;
            }
            case 3: {
                RaceGame.trackCells = null;
                RaceGame.tileLinks = null;
                RaceGame.tileRotations = null;
                RaceGame.tileMirrors = null;
                MainCanvas.requestGc(50);
                break;
            }
            case 4: {
                RaceGame.collisionGrid = null;
                MainCanvas.requestGc(65);
                break;
            }
            case 5: {
                RaceGame.pathX = null;
                RaceGame.pathY = null;
                MainCanvas.requestGc(80);
                break;
            }
            case 6: {
                RaceGame.focusCar = null;
                if (RaceGame.playerCar != null) {
                    RaceGame.playerCar = null;
                }
                Car.headingCos = null;
                if (RaceGame.aiCars != null) {
                    for (int k = 0; k < RaceGame.aiCarCount; ++k) {
                        RaceGame.aiCars[k] = null;
                    }
                    RaceGame.aiCars = null;
                }
                // falls through
            }
            case 7: {
                MainCanvas.currentScreen = null;
                MainCanvas.resumedFromPause = false;
                RaceGame.reachedX = null;
                RaceGame.reachedY = null;
                RaceGame.pathIndex = null;
                MainCanvas.requestGc(90);
                break;
            }
            case 8: {
                // The menu must exist before step 9 calls handleAction on it.
                MainCanvas.menuScreen = new MenuScreen();
                MainCanvas.menuScreen.loadResources();
                MainCanvas.requestGc(100);
                break;
            }
            case 9: {
                MainCanvas.saveProgress();
                // When the session is not logged in, isCngOperator is cleared before the saved
                // return screen opens.
                if (!MainCanvas.midlet.session.loggedIn) {
                    MainCanvas.midlet.session.isCngOperator = false;
                }
                MainCanvas.setGameState(MainCanvas.STATE_MENU);
                MainCanvas.menuScreen.handleAction(MainCanvas.returnScreenId);
                break;
            }
            default:
                break;
        }
        ++RaceGame.unloadStep;
    }

    public static final void resetRace() {
        // Zeroing these makes smoothCamera take the current car centre, so no jump carries over
        // from the last race.
        RaceGame.prevCarX = 0;
        RaceGame.prevCarY = 0;
        placeCars();
        RaceGame.stuckCounter = 0;
        RaceGame.raceFinished = false;
        RaceGame.lapCount = 0;
        // Starting at -1 lets the first forward crossing count as a new lap for bestLap checks.
        RaceGame.bestLap = -1;
        RaceGame.racePlace = 1;
        RaceGame.wrongWayUntil = 0;
        RaceGame.finalLapUntil = 0L;

        RaceGame.prevPosition = -1;
        RaceGame.cachedRank = -1;
        RaceGame.currentPosition = -1;

        if (RaceGame.raceActive) {
            RaceGame.playerCar.update();
        }
        MainCanvas.wasHidden = false;
        MainCanvas.pausedByHide = false;
        MainCanvas.resumedFromPause = false;
        MainCanvas.setPauseFlag(true);
        MainCanvas.setGameState(MainCanvas.STATE_GAME);
        RaceGame.racePhase = 1;
        // Starts the 3000-tick countdown that updateRace measures.
        RaceGame.countdownStart = MainCanvas.getElapsedTicks();
        RaceGame.raceStartTime = -1;
        // A countdown update: cars are placed on the grid and the camera is positioned before it
        // is snapped below.
        updateRace();
        MainCanvas.clearKeys();
        final int carCenterX = getCarCenterX(RaceGame.focusCar);
        final int carCenterY = getCarCenterY(RaceGame.focusCar);
        // The camera starts centred on the car with its lead equal to that centre, so the first
        // frame does not pan across the track.
        RaceGame.lookOffsetX = carCenterX;
        RaceGame.lookOffsetY = carCenterY;
        RaceGame.cameraX = carCenterX;
        RaceGame.cameraY = carCenterY;
        RaceGame.playerCar.refreshState();
        for (int i = 0; i < RaceGame.aiCarCount; ++i) {
            RaceGame.aiCars[i].refreshState();
            RaceGame.pathIndex[i] = 0;
            RaceGame.aiStopped[i] = false;
            RaceGame.aiStuckTicks[i] = 0;
            RaceGame.aiCars[i].active = true;
        }
        RaceGame.raceActive = true;
        RaceGame.popupVisible = false;
        RaceGame.bonusScore = 0;
        RaceGame.playerCar.extraScore = 0;
        // Mode 5 starts from 4 + energyUnit * track field 2 / 8. With table values 1000 and 5 that
        // is 629.
        if (RaceGame.gameMode == 5) {
            RaceGame.energyUnit = getArcadeTrackValue(1);
            RaceGame.playerCar.extraScore = 4 + RaceGame.energyUnit * getArcadeTrackValue(2) / 8;
        }
        // -1 tells drawHud and updateLapProgress that no lap has been timed yet.
        if (RaceGame.gameMode == 7) {
            RaceGame.finishTime = -1;
            RaceGame.lapStartTime = -1;
        }
        // One racing-phase update runs with the fresh state, covering scores, laps, rivals, camera
        // and car refresh. Switching back to phase 1 then calls placeCars again, putting the cars
        // back on the grid.
        RaceGame.racePhase = 2;
        updateRace();
        RaceGame.racePhase = 1;
        updateRace();
        RaceGame.timeWarningSent = false;
    }

    private static final void placeCars() {
        RaceGame.startTick = MainCanvas.tickCount;
        // The player starts two tiles right of and two tiles below waypoint startIndex of path 0.
        int dx = RaceGame.pathX[0][RaceGame.startIndex] + 131072;
        int dy = RaceGame.pathY[0][RaceGame.startIndex] + 131072;
        if (RaceGame.gameMode == 1) {
        }
        RaceGame.playerCar.initialize(dx, dy, 0, -255);
        RaceGame.playerCar.reset();
        for (int i = 0; i < RaceGame.aiCarCount; ++i) {
            // Rivals start two tiles below the same waypoint, offset right by 0, 43690 and 87381
            // units: about 0, 2/3 and 4/3 of a tile.
            dx = RaceGame.pathX[0][RaceGame.startIndex];
            dy = RaceGame.pathY[0][RaceGame.startIndex] + 131072;
            if (i == 1) {
                dx += 43690;
            } else if (i == 2) {
                dx += 87381;
            }
            RaceGame.aiCars[i].initialize(dx, dy, 0, -255);
            RaceGame.reachedX[i] = false;
            RaceGame.reachedY[i] = false;
            RaceGame.aiCars[i].extraScore = 0;
            RaceGame.aiCars[i].reset();
            RaceGame.previousCheckpoint[i] = 0;
            RaceGame.checkpointIndex[i] = 0;
            // Only after the first resetRace, and only for active rivals, is the car stepped once
            // at its new place.
            if (RaceGame.raceActive && RaceGame.aiCars[i].active) {
                RaceGame.aiCars[i].update();
            }
            RaceGame.lapsCompleted[i] = 0;
        }
    }

    private static final void bindCarCollisions() {
        // Each rival gets the player and every other rival as collision partners, and the player
        // gets each rival. With three rivals, each car has three.
        for (int i = 0; i < RaceGame.aiCarCount; ++i) {
            RaceGame.aiCars[i].addRival(RaceGame.playerCar);
            RaceGame.playerCar.addRival(RaceGame.aiCars[i]);
            for (int j = 0; j < RaceGame.aiCarCount; ++j) {
                if (i != j) {
                    RaceGame.aiCars[i].addRival(RaceGame.aiCars[j]);
                }
            }
        }
        RaceGame.viewWidth = MainCanvas.screenWidth * RaceGame.fixedScale;
        RaceGame.viewHeight = MainCanvas.screenHeight * RaceGame.fixedScale;
        RaceGame.cachedOffset = RaceGame.savedOffset;
        // The copy from savedOffset is overwritten, so cachedOffset always ends at 0.
        RaceGame.cachedOffset = 0;
    }

    private static final void createAiCars() {
        RaceGame.aiCars = null;
        // With no rivals, aiCars stays null and no per-rival arrays are made. Loops over
        // aiCarCount then do nothing.
        if (RaceGame.aiCarCount > 0) {
            RaceGame.aiCars = new Car[RaceGame.aiCarCount];
            RaceGame.pathIndex = new int[RaceGame.aiCarCount];
            RaceGame.aiTargetSpeed = new int[RaceGame.aiCarCount];
            RaceGame.aiStopped = new boolean[RaceGame.aiCarCount];
            RaceGame.aiStuckTicks = new int[RaceGame.aiCarCount];
            RaceGame.reachedX = new boolean[RaceGame.aiCarCount];
            RaceGame.reachedY = new boolean[RaceGame.aiCarCount];
        }
        for (int i = 0; i < RaceGame.aiCarCount; ++i) {
            boolean b = true;
            if (RaceGame.gameMode == 1) {
            }
            boolean b2 = true;
            if (RaceGame.gameMode == 1) {
            }
            RaceGame.aiCars[i] = new Car(true, i, b, b2);
            if (i == 0) {
                RaceGame.aiCars[i].loadAssets(false, RaceGame.aiCarImages, "/aicar.dat", RaceGame.aiCarPalettes[i], i, -1, -1, -1, false);
            } else {
                // Later rivals copy the first rival's loaded assets instead of reading the files
                // again.
                RaceGame.aiCars[i].copyFrom(RaceGame.aiCars[0]);
            }
        }
    }

    private static final void createPlayerCar() {
        // Equipped slots 1 to 3 are passed one lower, so 0 becomes -1. Slot 0 picks the palette
        // directly: {2, 1, 0, 3} gives the green palette, n3 = 0, n2 = -1 and n = 2.
        int n = CarShop.equipped[3] - 1;
        int n2 = CarShop.equipped[2] - 1;
        int n3 = CarShop.equipped[1] - 1;
        int n4 = CarShop.equipped[0];
        String s = RaceGame.playerCarPalettes[n4];
        RaceGame.playerCar.loadAssets(false, RaceGame.playerCarImages, "/playercar.dat", s, n4, n3, n2, n, true);
    }

    public static void openScreen(final int screenId) {
        showMenuScreen(screenId);
        // Setting resumedFromPause makes updateRace and render return at once, freezing the race
        // behind the menu screen.
        MainCanvas.resumedFromPause = true;
        MainCanvas.wasHidden = false;
        MainCanvas.setPauseFlag(false);
        MainCanvas.clearKeys();
    }

    public static void changeState(final int gameState) {
        MainCanvas.menuScreen = null;
        // The menu is dropped and collected before the state changes.
        System.gc();
        MainCanvas.setGameState(gameState);
        MainCanvas.resumedFromPause = false;
        MainCanvas.setPauseFlag(true);
    }

    static void evaluateRace() {
        raceWon = false;
        // With cheats on and the cheat menu open, the race counts as won and the flag is cleared.
        if (MainCanvas.cheatsEnabled && MainCanvas.cheatMenuOpen) {
            raceWon = true;
            MainCanvas.cheatMenuOpen = false;
        }

        if (gameMode == 1 && racePlace == 1) {
            raceWon = true;
        }
        // Mode 3 needs first place and a higher score than the single rival.
        if (gameMode == 3) {
            rivalScore = aiCars[0].extraScore;
            if (playerCar.extraScore > rivalScore && racePlace == 1) {
                raceWon = true;
            }
        }
        // Mode 2 needs a score above energyUnit within the stage limit; field 6 of 60 allows 60000
        // after raceStartTime.
        if (gameMode == 2 && playerCar.extraScore > energyUnit) {
            final int n = getStageValue(6) * 1000;
            if (MainCanvas.getElapsedTicks() - raceStartTime <= n) {
                raceWon = true;
            }
        }
        MainCanvas.raceDriftPoints = RaceGame.playerCar.extraScore;
        if (MainCanvas.careerRace) {
            // In career races, collected popups and drift points are kept whether or not the race
            // is won.
            MainCanvas.cash += RaceGame.bonusScore;
            MainCanvas.totalDriftPoints += RaceGame.playerCar.extraScore;
        }
        if (RaceGame.raceWon) {
            if (MainCanvas.careerRace) {
                MainCanvas.cash += getStageValue(7);
                // A new stage opens only when the player wins the latest unlocked stage, not when
                // replaying an older one.
                if (MainCanvas.currentLevel == MainCanvas.levelIndex) {
                    ++MainCanvas.levelIndex;
                    if (MainCanvas.levelIndex / 3 > RaceGame.maxTier - 1) {
                        RaceGame.maxTier = 1 + MainCanvas.levelIndex / 3;
                    }
                    // stageTable has 180 values, 18 stages. Winning stage 17 makes levelIndex 18,
                    // which is pulled back to 17 and marks all stages done.
                    if (MainCanvas.levelIndex == RaceGame.stageTable.length / 10) {
                        --MainCanvas.levelIndex;
                        RaceGame.allStagesDone = true;
                    }
                }
                if (RaceGame.allStagesDone) {
                    MainCanvas.returnScreenId = -40;
                } else {
                    MainCanvas.returnScreenId = -8;
                }
            } else {
                MainCanvas.returnScreenId = -28;
            }
            MainCanvas.setGameState(MainCanvas.STATE_RACE_UNLOADING);
            SoundPlayer.playSound(11, 1);
        } else {
            SoundPlayer.playSound(12, 1);
            if (MainCanvas.careerRace) {
                // A lost career race goes straight to menu screen -9 rather than to
                // STATE_RACE_UNLOADING.
                showMenuScreen(-9);
            } else {
                MainCanvas.setGameState(MainCanvas.STATE_RACE_UNLOADING);
                MainCanvas.returnScreenId = -28;
            }
        }

        SoundPlayer.stopSound();

    }

    static void evaluateTimeRace() {
        raceWon = false;

        if (gameMode == 5) {
            MainCanvas.previousBestTime = MainCanvas.savedTimes[MainCanvas.arcadeTrack];
            // Mode 5 keeps the longest survival time and mode 7 keeps the shortest lap. -1 means
            // no record yet, so any result wins. The old value is copied first for the result
            // screen.
            if (MainCanvas.savedTimes[MainCanvas.arcadeTrack] == -1 || MainCanvas.savedTimes[MainCanvas.arcadeTrack] < finishTime) {
                raceWon = true;
                MainCanvas.savedTimes[MainCanvas.arcadeTrack] = finishTime;
            }
        }
        if (gameMode == 6 && racePlace == 1) {
            raceWon = true;
        }
        if (gameMode == 7) {
            MainCanvas.previousSavedScore = MainCanvas.savedScores[MainCanvas.arcadeTrack];
            if (MainCanvas.savedScores[MainCanvas.arcadeTrack] == -1 || MainCanvas.savedScores[MainCanvas.arcadeTrack] > finishTime) {
                raceWon = true;
                MainCanvas.savedScores[MainCanvas.arcadeTrack] = finishTime;
            }
        }
        if (raceWon) {
            SoundPlayer.playSound(11, 1);
        } else {
            SoundPlayer.playSound(12, 1);
        }
        // Every time-race result leads to menu screen -34.
        showMenuScreen(-34);

        SoundPlayer.stopSound();

    }

    static void showMenuScreen(final int screenId) {
        MainCanvas.menuScreen = new MenuScreen();
        MainCanvas.setGameState(MainCanvas.STATE_MENU);
        MainCanvas.menuScreen.enterScreen(screenId);
    }

    void handleInput() {

        if (MainCanvas.consumeKey(1)) {
            openScreen(-4);
        }
        // Key 2 opens screen -23 only in mode 0 or after all mode-4 challenges, and advances the
        // selection, wrapping to 1.
        if (MainCanvas.consumeKey(2) && ((RaceGame.gameMode == 4 && RaceGame.challengeIndex == 5) || RaceGame.gameMode == 0)) {
            openScreen(-23);
            MenuScreen.cachedScreenId = 0;
            MainCanvas.currentScreen.selectedIndex++;
            if (selectedIndex == MenuScreen.screenTextIds.length) {
                selectedIndex = 1;
            }
        }
        // Driving keys are ignored during the countdown. The menu keys above still work.
        if (RaceGame.racePhase == 1) {
            return;
        }
        // The frame time is passed to each car control so that the effect scales with frame
        // length.
        final int key = MainCanvas.getElapsedMillis();
        if (MainCanvas.consumeKey(13)) {
            if (RaceGame.playerCar.useNitro()) {
                SoundPlayer.playSound(5, 2);
            }
        }
        if (MainCanvas.isKeyHeld(11)) {
            RaceGame.playerCar.applyBrakes(key);
        }
        // Both steer keys are checked separately, so holding both applies both turns in one frame.
        if (MainCanvas.isKeyHeldOrRepeated(8)) {
            RaceGame.playerCar.steerLeft(key);
        }
        if (MainCanvas.isKeyHeldOrRepeated(9)) {
            RaceGame.playerCar.steerRight(key);
        }
        if (MainCanvas.isKeyHeld(10)) {
            RaceGame.playerCar.throttle(key, true);
        }
    }

    /**
     * Reads n records, each a signed count byte followed by that many byte pairs. Only the last
     * pair of a record stays in array[i] and array2[i]. A count of 0 or below leaves the slot
     * unchanged, and read errors end the loop quietly.
     */
    public static final void readByteArrays(final DataInputStream dataInputStream, final byte[] array, final byte[] array2, final int n) {
        try {
            for (int i = 0; i < n; ++i) {
                final byte byte1 = dataInputStream.readByte();
                for (int j = 0; j < byte1; ++j) {
                    array[i] = dataInputStream.readByte();
                    array2[i] = dataInputStream.readByte();
                }
            }
        } catch (Throwable t) {
        }
    }

    private static final void loadRaceAssets() {
        createPlayerCar();
        createAiCars();
        // One image per ten tile codes; a maximum code of 57 loads prefix0.png to prefix5.png.
        final int n = RaceGame.maxTileCode / 10 + 1;
        RaceGame.imageAspects = new int[n];
        RaceGame.trackTiles = new Image[n];
        for (int i = 0; i < n; ++i) {
            RaceGame.trackTiles[i] = MainCanvas.loadImage(RaceGame.trackPrefixes[RaceGame.trackIndex] + i + ".png");
            // Integer height over width gives the cell count; a 24 by 96 image holds four cells.
            RaceGame.imageAspects[i] = RaceGame.trackTiles[i].getHeight() / RaceGame.trackTiles[i].getWidth();
        }
        RaceGame.tileSize = RaceGame.trackTiles[0].getWidth();
        // With 24-pixel tiles this is 65536 / 24 = 2730 world units per pixel.
        RaceGame.fixedScale = 65536 / RaceGame.tileSize;
        RaceGame.tileImage = MainCanvas.loadImage(TextureTable.textures[RaceGame.trackIndex]);
        RaceGame.raceImages = new Image[2];
        // Case 1 of loadStageFile fills the HUD images, hudFontImage, digitSheet and markImage
        // that the lines below read.
        loadStageFile("/raceimages.pak", 1);
        RaceGame.digitWidth = RaceGame.digitSheet.getWidth();
        RaceGame.digitHeight = RaceGame.digitSheet.getHeight() / 11;
        RaceGame.hudBottomY = MainCanvas.screenHeight;
        if (MainCanvas.invertedKeys) {
            RaceGame.hudBottomY -= MainCanvas.fontHeight;
            RaceGame.hudBottomY -= MainCanvas.fontHeight / 2;
        }
        // Only the image is attached here; loading step 9 reads the glyph data.
        RaceGame.hudFont = new SpriteSet();
        RaceGame.hudFont.setImage(0, RaceGame.hudFontImage);
        RaceGame.hudFontImage = null;
        RaceGame.markSprites = new SpriteSet();
        RaceGame.markSprites.setImage(0, RaceGame.markImage);
        final Class resourceClass = MainCanvas.resourceClass;
        final DataInputStream openStreamAt = RaceGame.openStreamAt("/data.pak", 6);
        RaceGame.markSprites.load(openStreamAt);
        RaceGame.backgroundLayers = new SpriteSet[2];
        for (int j = 0; j < 2; ++j) {
            if (j == 0 || j == 1) {
                RaceGame.backgroundLayers[j] = new SpriteSet();
                RaceGame.backgroundLayers[j].setImage(0, RaceGame.raceImages[j]);
                final DataInputStream openStreamAt2 = RaceGame.openStreamAt("/data.pak", 3 + j);
                RaceGame.backgroundLayers[j].load(openStreamAt2);
            }
        }
        // Each SpriteSet received its image above, so this reference is no longer needed.
        RaceGame.raceImages = null;
    }

    private static final int[][] readGrid(final DataInputStream dataInputStream) {
        int[][] array = null;
        try {
            // Header: width, height, then a format flag. 0 means one signed byte per cell, and any
            // other value one short. Cells are read column by column, x outermost.
            RaceGame.gridWidth = dataInputStream.readInt();
            RaceGame.gridHeight = dataInputStream.readInt();
            final int int1 = dataInputStream.readInt();
            array = new int[RaceGame.gridWidth][RaceGame.gridHeight];
            for (int i = 0; i < RaceGame.gridWidth; ++i) {
                for (int j = 0; j < RaceGame.gridHeight; ++j) {
                    // On a read error the array may be partly filled, or null if allocation was
                    // not reached; the error is swallowed.
                    if (int1 == 0) {
                        array[i][j] = dataInputStream.readByte();
                    } else {
                        array[i][j] = dataInputStream.readShort();
                    }
                }
            }
            dataInputStream.close();
        } catch (Throwable t) {
        }
        return array;
    }

    private static final void readTileTable(final DataInputStream dataInputStream) {
        // All four arrays are cleared before reading, so a failed read leaves them null or partly
        // filled.
        RaceGame.tileLinks = null;
        RaceGame.tileRotations = null;
        RaceGame.tileMirrors = null;
        RaceGame.tileCodes = null;
        try {
            final int int1 = dataInputStream.readInt();
            RaceGame.tileLinks = new int[int1];
            RaceGame.tileRotations = new int[int1];
            RaceGame.tileMirrors = new int[int1];
            RaceGame.tileCodes = new int[int1];
            RaceGame.tileOffsets = new int[int1];
            RaceGame.tileVariant = new int[int1];
            for (int i = 0; i < int1; ++i) {
                // Each record is a short code, a short link, a rotation byte and a mirror byte.
                RaceGame.tileCodes[i] = dataInputStream.readShort();
                RaceGame.tileLinks[i] = dataInputStream.readShort();
                RaceGame.tileRotations[i] = dataInputStream.readByte();
                RaceGame.tileMirrors[i] = dataInputStream.readByte();
                // Code 57 gives image 5 and cell 7. Code -1 gives image 0 and variant -1, which
                // drawWrappedTile treats as an empty cell.
                RaceGame.tileOffsets[i] = RaceGame.tileCodes[i] / 10;
                RaceGame.tileVariant[i] = RaceGame.tileCodes[i] - RaceGame.tileOffsets[i] * 10;
            }
            dataInputStream.close();
        } catch (Throwable t) {
        }
    }

    private static final void readPathTable(final DataInputStream dataInputStream) {
        try {
            // Exactly three paths are read whatever the rival count, so pathX[0] always exists for
            // placeCars.
            final int n = 3;
            RaceGame.pathLengths = new int[n];
            RaceGame.checkpointIndex = new int[n];
            RaceGame.previousCheckpoint = new int[n];
            RaceGame.lapsCompleted = new int[n];
            RaceGame.pathX = new int[n][];
            RaceGame.pathY = new int[n][];
            for (int i = 0; i < n; ++i) {
                RaceGame.pathLengths[i] = dataInputStream.readShort();
                RaceGame.pathX[i] = new int[RaceGame.pathLengths[i]];
                RaceGame.pathY[i] = new int[RaceGame.pathLengths[i]];
                for (int j = 0; j < RaceGame.pathLengths[i]; ++j) {
                    final short short1 = dataInputStream.readShort();
                    final short short2 = dataInputStream.readShort();
                    // Waypoints are stored in whole tiles and moved to the tile centre; tile 5
                    // becomes 5 * 65536 + 32768 = 360448.
                    RaceGame.pathX[i][j] = short1 * 65536 + 32768;
                    RaceGame.pathY[i][j] = short2 * 65536 + 32768;
                }
            }
            dataInputStream.close();
        } catch (Throwable t) {
        }
    }

    private static final void closeStream(final DataInputStream dataInputStream) {
        try {
            dataInputStream.close();
        } catch (Throwable t) {
        }
    }

    static void updateScores() {
        // Decay per interval is energyUnit / 14, which is 71 for 1000.
        final int i = RaceGame.energyUnit / 7 / 2;
        final int n = RaceGame.playerCar.slipAmount() / 256;
        final int key = MainCanvas.getElapsedMillis();
        if (RaceGame.playerCar.isIntervalElapsed()) {
            RaceGame.playerCar.extraScore -= i;
            if (RaceGame.playerCar.extraScore < 0) {
                RaceGame.playerCar.extraScore = 0;
            }
            if (RaceGame.playerCar.wallHit) {
                SoundPlayer.playSound(7, 1);
            }
            if (RaceGame.playerCar.touchingCar) {
                SoundPlayer.playSound(6, 1);
            }
        }
        // Slip points are paid only after 500 ticks without a bump. For slip 10 and frame time 100
        // this adds 10 * 100 / 200 = 5.
        if (MainCanvas.getElapsedTicks() - RaceGame.playerCar.lastBumpTime > 500) {
            RaceGame.playerCar.extraScore += n * key / 200;
            if (MainCanvas.upgradesApply) {
                // With upgrades, an extra carSpec percent (the fitted parts' points) of the slip
                // score is added.
                RaceGame.playerCar.extraScore += n * key * MainCanvas.carSpec / 100 / 200;
            }
        }
        // The top drift speed record updates only while the player is slipping.
        if (n != 0) {
            final int n2 = RaceGame.playerCar.getEnergy() * RaceGame.playerCar.rangeLimit / RaceGame.playerCar.maxEnergy;
            if (n2 > MainCanvas.topDriftSpeed && MainCanvas.careerRace) {
                MainCanvas.topDriftSpeed = n2;
            }
        }
        if (RaceGame.aiCars != null && MainCanvas.careerRace) {
            for (int j = 0; j < RaceGame.aiCarCount; ++j) {
                final int n3 = RaceGame.aiCars[j].slipAmount() / 256;
                final Car car = RaceGame.aiCars[j];
                // Rival slip points are scaled by stage field 9; slip 10, frame time 100 and field
                // 100 give 5.
                car.extraScore += n3 * key * getStageValue(9) / 20000;
                if (RaceGame.aiCars[j].isIntervalElapsed()) {
                    final Car car2 = RaceGame.aiCars[j];
                    car2.extraScore -= i;
                    if (RaceGame.aiCars[j].extraScore < 0) {
                        RaceGame.aiCars[j].extraScore = 0;
                    }
                }
            }
        }
        if (RaceGame.gameMode == 5) {
            final Car playerCar = RaceGame.playerCar;
            // Mode 5 drains score every frame. For example, energyUnit 1000, track field 3 of 120
            // and a value of 50 drain 2. The part of a point left over carries to the next frame,
            // so short frames drain too. Reaching 0 ends the race and records the time survived.
            RaceGame.drainCarry += RaceGame.energyUnit * key / getArcadeTrackValue(3);
            playerCar.extraScore -= RaceGame.drainCarry / 200;
            RaceGame.drainCarry %= 200;
            if (RaceGame.playerCar.extraScore < 0) {
                RaceGame.playerCar.extraScore = 0;
                RaceGame.raceFinished = true;
                RaceGame.finishTime = MainCanvas.getElapsedTicks() - RaceGame.raceStartTime;
            }
        }
    }

    private void checkChallenge() {
        boolean b = false;
        if (RaceGame.gameMode != 4) {
            return;
        }
        // Challenge 1 needs a displayed speed of at least 135, computed the same way as the HUD
        // speedometer.
        if (RaceGame.challengeIndex == 1 && RaceGame.playerCar.getEnergy() * RaceGame.playerCar.rangeLimit / RaceGame.playerCar.maxEnergy >= 135) {
            b = true;
        }
        if (RaceGame.challengeIndex == 2) {
            final int value = getCollision(RaceGame.playerCar.getCorners()[0], RaceGame.playerCar.getCorners()[1]);
            // Challenge 2 needs the player on checkpoint 13 or later, and it zeroes the score when
            // met.
            if (value >= 133 && value <= 232 && value - 133 >= 13) {
                b = true;
                RaceGame.playerCar.extraScore = 0;
            }
        }
        if (RaceGame.challengeIndex == 3 && RaceGame.playerCar.extraScore >= 50) {
            b = true;
        }
        if (RaceGame.challengeIndex == 4 && RaceGame.playerCar.extraScore >= 300) {
            b = true;
        }
        if (b) {
            MenuScreen.cachedScreenId = 0;
            RaceGame.challengeIndex++;
            // Goes through MainCanvas.currentScreen, as handleInput does. Opening screen -23
            // afterwards pauses the race behind the menu.
            MainCanvas.currentScreen.selectedIndex++;
            if (selectedIndex == MenuScreen.screenTextIds.length) {
                selectedIndex = 1;
            }
            openScreen(-23);
        }
    }

    protected static final void updateRace() {
        if (MainCanvas.resumedFromPause) {
            return;
        }
        // Fires once, on the first frame after the mode-2 time limit has passed.
        if (RaceGame.gameMode == 2 && !RaceGame.timeWarningSent && getStageValue(6) * 1000 - (MainCanvas.getElapsedTicks() - RaceGame.raceStartTime) < 0) {
            SoundPlayer.playSound(2, 1);
            RaceGame.timeWarningSent = true;
        }
        if (RaceGame.raceFinished) {
            // Modes 0 and 4 have no result check and go straight to unloading, returning to screen
            // -7.
            if (RaceGame.gameMode == 4 || RaceGame.gameMode == 0) {
                MainCanvas.setGameState(MainCanvas.STATE_RACE_UNLOADING);
                MainCanvas.returnScreenId = -7;
            } else if (RaceGame.gameMode == 5 || RaceGame.gameMode == 6 || RaceGame.gameMode == 7) {
                evaluateTimeRace();
            } else {
                evaluateRace();
            }
        } else {
            if (RaceGame.racePhase == 2) {
                // Order matters: scores use the previous frame's slip, and updateLapProgress steps
                // the player car before its checkpoint is read. The camera follows only after
                // every car has moved.
                updateScores();
                MainCanvas.currentScreen.checkChallenge();
                updateLapProgress();
                RaceGame.playerCar.updateDirection();
                updateAiCars();
                updateCamera();
                if (MainCanvas.careerRace) {
                    updatePopup();
                }
                RaceGame.playerCar.refreshState();
            }
            if (RaceGame.racePhase == 1) {
                // During the countdown the cars are put back on the grid every frame, so inputs
                // cannot move them.
                placeCars();
                updateCamera();
                if (MainCanvas.getElapsedTicks() - RaceGame.countdownStart > 3000) {
                    SoundPlayer.playSound(3, 0x2 | SoundPlayer.beatTicks);
                    RaceGame.racePhase = 2;
                    RaceGame.raceStartTime = MainCanvas.getElapsedTicks();
                } else {
                    // Whole seconds left, rounded down: 2 from 0 to 999 ticks, then 1, then 0.
                    // Each change beeps once.
                    final int n = (3000 - MainCanvas.getElapsedTicks() + RaceGame.countdownStart) / 1000;
                    if (n != RaceGame.lastCountdown) {
                        RaceGame.lastCountdown = n;
                        SoundPlayer.playSound(2, 0x2 | SoundPlayer.beatTicks);
                    }
                }
            }
        }
    }

    private static final int countLeaders() {
        int n = 1;
        for (int i = 0; i < RaceGame.aiCarCount; ++i) {
            // A rival counts as ahead with more laps, or the same laps and a checkpoint at or past
            // the player's, so ties count against the player. Player lap 1 at checkpoint 20 and a
            // rival at the same spot give place 2.
            if (RaceGame.lapsCompleted[i] > RaceGame.lapCount || (RaceGame.lapsCompleted[i] >= RaceGame.lapCount && RaceGame.checkpointIndex[i] >= RaceGame.currentPosition)) {
                ++n;
            }
        }
        return n;
    }

    private static final int getCarRank(final int n) {
        int n2 = 1;
        for (int i = 0; i < RaceGame.aiCarCount; ++i) {
            // Ranks rival n against the other rivals and the player by the same rule, with ties
            // counted as ahead of n.
            if (i != n && (RaceGame.lapsCompleted[i] > RaceGame.lapsCompleted[n] || (RaceGame.lapsCompleted[i] == RaceGame.lapsCompleted[n] && RaceGame.checkpointIndex[i] >= RaceGame.checkpointIndex[n]))) {
                ++n2;
            }
        }
        if (RaceGame.lapCount > RaceGame.lapsCompleted[n] || (RaceGame.lapCount == RaceGame.lapsCompleted[n] && RaceGame.currentPosition >= RaceGame.checkpointIndex[n])) {
            ++n2;
        }
        return n2;
    }

    private static final void updateLapProgress() {
        RaceGame.playerCar.update();
        // A drift bonus is given when the ground time equals tickCount - 3 after a slip that
        // lasted over 4000 ticks.
        if (RaceGame.playerCar.lastGroundTime == MainCanvas.tickCount - 3 && RaceGame.playerCar.slipStart != -1 && MainCanvas.getElapsedTicks() - RaceGame.playerCar.slipStart > 4000) {
            // Rounded down to tens: 7000 ticks gives 7000 / 150 = 46, then 40.
            final int n = (MainCanvas.getElapsedTicks() - RaceGame.playerCar.slipStart) / 150 / 10 * 10;
            if (MainCanvas.careerRace) {
                startPopup(n);
                // Compares against popupValue, which keeps the older value if a popup was already
                // showing.
                if (MainCanvas.bestDriftBonus < RaceGame.popupValue && MainCanvas.careerRace) {
                    MainCanvas.bestDriftBonus = RaceGame.popupValue;
                }
            }
        }
        final int collision = getCollision(RaceGame.playerCar.getCorners()[0], RaceGame.playerCar.getCorners()[1]);
        // Collision values 133..232 mark the checkpoints along the lap.
        if (collision >= 133 && collision <= 232) {
            final int n2 = collision - 133;
            RaceGame.prevPosition = RaceGame.currentPosition;
            RaceGame.currentPosition = n2;
            // A drop of more than 10 checkpoints means the line was crossed forwards, for example
            // from 45 to 0.
            if (RaceGame.prevPosition - RaceGame.currentPosition > 10) {
                ++RaceGame.lapCount;
                RaceGame.stuckCounter = 0;
                if (RaceGame.lapCount == RaceGame.totalLaps - 1 && RaceGame.totalLaps > 1) {
                    RaceGame.finalLapUntil = MainCanvas.getElapsedTicks() + 2000;
                }
                if (RaceGame.gameMode == 7) {
                    if (RaceGame.bestLap < RaceGame.lapCount && RaceGame.lapCount > 0) {
                        // Lap time runs from lapStartTime to now, and only a shorter time replaces
                        // finishTime.
                        final int n3 = MainCanvas.getElapsedTicks() - RaceGame.lapStartTime;
                        if (n3 < RaceGame.finishTime || RaceGame.finishTime == -1) {
                            RaceGame.finishTime = n3;
                        }
                    }
                    if (RaceGame.bestLap < RaceGame.lapCount) {
                        RaceGame.lapStartTime = MainCanvas.getElapsedTicks();
                    }
                }
                if (RaceGame.lapCount >= RaceGame.totalLaps && RaceGame.totalLaps != -1) {
                    RaceGame.raceFinished = true;
                } else if (RaceGame.lapCount > 0) {
                    if (RaceGame.gameMode == 6 && RaceGame.bestLap < RaceGame.lapCount) {
                        // Mode-6 elimination: with three rivals, the limit is 4 after lap 1, 3
                        // after lap 2 and 2 after lap 3. A place at or below the limit ends the
                        // player's race, and evaluateTimeRace then wins only on first place.
                        final int n4 = RaceGame.aiCarCount + 1 - (RaceGame.lapCount - 1);
                        if (countLeaders() >= n4) {
                            RaceGame.raceFinished = true;
                        }
                    }
                    if (!RaceGame.raceFinished) {
                        SoundPlayer.playSound(4, 0x1 | SoundPlayer.beatTicks);
                    }
                }
                if (RaceGame.bestLap < RaceGame.lapCount) {
                    RaceGame.bestLap = RaceGame.lapCount;
                }
            } else if (RaceGame.currentPosition - RaceGame.prevPosition > 10) {

                RaceGame.stuckCounter++;

                --RaceGame.lapCount;
            } else if (RaceGame.currentPosition < RaceGame.prevPosition) {

                RaceGame.stuckCounter++;

            } else if (RaceGame.currentPosition > RaceGame.prevPosition) {
                RaceGame.stuckCounter = 0;
            }
            // After three backward steps the wrong-way text shows for 10 ticks, renewed while it
            // continues, except in mode 0.
            if (RaceGame.stuckCounter > 2) {
                if (RaceGame.gameMode != 0) {
                    RaceGame.wrongWayUntil = MainCanvas.tickCount + 10;
                }
            }
            if (RaceGame.currentPosition != RaceGame.prevPosition) {
                // Place is recounted only when the checkpoint changes.
                RaceGame.racePlace = countLeaders();
            }
        }
        final int n5 = RaceGame.playerCar.getEnergy() * RaceGame.playerCar.rangeLimit / RaceGame.playerCar.maxEnergy;
        if (n5 > MainCanvas.topSpeed && MainCanvas.careerRace) {
            MainCanvas.topSpeed = n5;
        }
    }

    public static final void updateCamera() {
        if (RaceGame.focusCar == null) {
            RaceGame.focusCar = RaceGame.playerCar;
        }
        smoothCamera();
        // Subtracts half the screen in world units, giving the world point at the screen's
        // top-left corner.
        RaceGame.viewLeft = RaceGame.cameraX - RaceGame.screenOriginX * RaceGame.fixedScale;
        RaceGame.viewTop = RaceGame.cameraY - RaceGame.screenOriginY * RaceGame.fixedScale;
    }

    private static final void smoothCamera() {
        final int carCenterX = getCarCenterX(RaceGame.focusCar);
        final int carCenterY = getCarCenterY(RaceGame.focusCar);
        if (RaceGame.prevCarX == 0) {
            RaceGame.prevCarX = carCenterX;
        }
        if (RaceGame.prevCarY == 0) {
            RaceGame.prevCarY = carCenterY;
        }
        final int n = MainCanvas.screenWidth / 4 * RaceGame.fixedScale;
        final int n2 = MainCanvas.screenHeight / 4 * RaceGame.fixedScale;
        // The lead distance grows with speed up to a quarter of the screen, and dir is read as a
        // vector scaled by 256.
        final int n3 = n * RaceGame.focusCar.energy / RaceGame.focusCar.maxEnergy;
        final int n4 = n2 * RaceGame.focusCar.energy / RaceGame.focusCar.maxEnergy;
        final int n5 = RaceGame.focusCar.dir[0];
        final int n6 = RaceGame.focusCar.dir[1];
        RaceGame.lookOffsetX = n5 * n3 / 256;
        RaceGame.lookOffsetY = n6 * n4 / 256;
        final int n7 = RaceGame.tileSize / 8 * RaceGame.fixedScale;
        // The offset moves toward the lead by an eighth of a tile per 300 ms; a 60 ms frame moves
        // 8192 * 60 / 300 = 1638 units with 24-pixel tiles.
        final int n8 = MainCanvas.getElapsedMillis() * n7 / 300;
        int n9 = RaceGame.cameraX - carCenterX;
        int n10 = RaceGame.cameraY - carCenterY;
        if (n9 < RaceGame.lookOffsetX) {
            n9 += n8;
            // Clamped so the offset stops at the lead instead of passing it.
            if (n9 > RaceGame.lookOffsetX) {
                n9 = RaceGame.lookOffsetX;
            }
        } else if (n9 > RaceGame.lookOffsetX) {
            n9 -= n8;
            if (n9 < RaceGame.lookOffsetX) {
                n9 = RaceGame.lookOffsetX;
            }
        }
        if (n10 < RaceGame.lookOffsetY) {
            n10 += n8;
            if (n10 > RaceGame.lookOffsetY) {
                n10 = RaceGame.lookOffsetY;
            }
        } else if (n10 > RaceGame.lookOffsetY) {
            n10 -= n8;
            if (n10 < RaceGame.lookOffsetY) {
                n10 = RaceGame.lookOffsetY;
            }
        }
        // The car's movement since the last frame is added once more, so the camera runs one frame
        // ahead of the car.
        RaceGame.cameraX = n9 + carCenterX + (carCenterX - RaceGame.prevCarX);
        RaceGame.cameraY = n10 + carCenterY + (carCenterY - RaceGame.prevCarY);
        RaceGame.prevCarX = carCenterX;
        RaceGame.prevCarY = carCenterY;
    }

    private static final boolean isCarOnScreen(final Car car) {
        boolean b = true;
        final int screenX = toScreenX(getCarCenterX(car));
        final int screenY = toScreenY(getCarCenterY(car));
        System.out.println("isCarOnScreen screen coords of car: " + screenX + "," + screenY);
        // Counts as on screen if the centre is within one tile outside any edge.
        if (screenX < -RaceGame.tileSize || screenX > MainCanvas.screenWidth + RaceGame.tileSize || screenY < -RaceGame.tileSize || screenY > MainCanvas.screenHeight + RaceGame.tileSize) {
            b = false;
        }
        return b;
    }

    private static void markAiStopped(final int n) {

        RaceGame.aiStopped[n] = true;
    }

    private static final void updateAiCars() {
        long n = 0L;
        long n2 = 0L;
        if (MainCanvas.getElapsedTicks() - RaceGame.lastTimerRefresh > 7000) {
            RaceGame.lastTimerRefresh = MainCanvas.getElapsedTicks();
            for (int i = 0; i < RaceGame.aiCarCount; ++i) {
                if (RaceGame.aiCars[i].active) {
                    // Positive means the rival is ahead of the player in checkpoints.
                    final int n3 = RaceGame.checkpointIndex[i] - RaceGame.currentPosition;
                    if (n3 > 2) {
                        RaceGame.aiTargetSpeed[i] = 80;
                    } else if (n3 < -2) {
                        RaceGame.aiTargetSpeed[i] = 120;
                    } else {
                        RaceGame.aiTargetSpeed[i] = 100;
                    }
                    // randomInt(10) - 5 adds -5 to 4; with several rivals the slots add -20, -10
                    // and 0. A rival 5 checkpoints behind with random 7 in slot 0 gets 120 + 2 -
                    // 20 = 102, and 91 at aiSpeedScale 90.
                    RaceGame.aiTargetSpeed[i] += randomInt(10) - 5;
                    if (RaceGame.aiCarCount > 1) {
                        RaceGame.aiTargetSpeed[i] += i * 10 - 20;
                    }
                    final int[] aiTargetSpeed = RaceGame.aiTargetSpeed;
                    final int n4 = i;
                    aiTargetSpeed[n4] = aiTargetSpeed[n4] * RaceGame.aiSpeedScale / 100;
                }
            }
        }
        for (int j = 0; j < RaceGame.aiCarCount; ++j) {
            if (RaceGame.aiCars[j].active) {
                if (RaceGame.aiStopped[j]) {
                    // An eliminated rival stays active until it drives more than a tile off
                    // screen.
                    if (!isCarOnScreen(RaceGame.aiCars[j])) {
                        RaceGame.aiCars[j].active = false;
                    }
                }
                final Car car = RaceGame.aiCars[j];
                // A driving rival gets minEnergy -2000. The finished branch below raises it to 0.
                car.minEnergy = -2000;
                car.difficulty = RaceGame.aiTargetSpeed[j];
                final int[] corners = car.getCorners();
                final int n5 = corners[0];
                final int n6 = corners[1];
                final int n7 = corners[2];
                final int n8 = corners[3];
                int collision = getCollision(n5, n6);
                if (collision >= 133 && collision <= 232) {
                    collision -= 133;
                    RaceGame.previousCheckpoint[j] = RaceGame.checkpointIndex[j];
                    RaceGame.checkpointIndex[j] = collision;
                    // Same lap rule as for the player: a drop over 10 checkpoints is a forward
                    // crossing and a rise over 10 a backward one.
                    if (RaceGame.previousCheckpoint[j] - RaceGame.checkpointIndex[j] > 10) {
                        RaceGame.lapsCompleted[j]++;
                        if (RaceGame.gameMode == 6) {
                            final int n10 = RaceGame.aiCarCount + 1 - (RaceGame.lapsCompleted[j] - 1);
                            if (getCarRank(j) >= n10) {
                                markAiStopped(j);
                            }
                        }
                    } else if (RaceGame.checkpointIndex[j] - RaceGame.previousCheckpoint[j] > 10) {
                        RaceGame.lapsCompleted[j]--;
                    }
                    if (RaceGame.previousCheckpoint[j] != RaceGame.checkpointIndex[j]) {
                        RaceGame.racePlace = countLeaders();
                    }
                }
                // Compares with the last checkpoint even away from checkpoint cells, so a backward
                // step keeps counting each frame until the rival moves forward again.
                if (RaceGame.checkpointIndex[j] - RaceGame.previousCheckpoint[j] > 10) {
                    RaceGame.aiStuckTicks[j]++;
                } else if (RaceGame.checkpointIndex[j] < RaceGame.previousCheckpoint[j]) {
                    RaceGame.aiStuckTicks[j]++;
                } else if (RaceGame.checkpointIndex[j] > RaceGame.previousCheckpoint[j]) {
                    RaceGame.aiStuckTicks[j] = 0;
                }
                int i2 = RaceGame.pathIndex[j];
                int n11 = i2 + 1;
                // The target wraps to 0 once i2 + 1 reaches the last index; with 20 waypoints,
                // pathIndex 18 or 19 targets waypoint 0.
                if (n11 >= RaceGame.pathLengths[j] - 1) {
                    n11 = 0;
                }
                n = RaceGame.pathX[j][n11] - getCarCenterX(car);
                n2 = RaceGame.pathY[j][n11] - getCarCenterY(car);
                final long n12 = Math.abs(n) + Math.abs(n2);
                // The direction to the target is scaled to a Manhattan length of 7,000,000 before
                // Car.normalize.
                final long n15 = n * 700L * 10000L / n12;
                final long n16 = n2 * 700L * 10000L / n12;
                if (RaceGame.lapsCompleted[j] < RaceGame.totalLaps && !RaceGame.aiStopped[j]) {
                    final int[] array = { (int) n15, (int) n16 };
                    Car.normalize(array);
                    // Projections of the target direction on the car's side and forward axes; n18
                    // below 0 means the target is behind.
                    final int n17 = (car.perp[0] * array[0] + car.perp[1] * array[1]) / 512;
                    final int n18 = (car.dir[0] * array[0] + car.dir[1] * array[1]) / 512;
                    final boolean b = false;
                    boolean b2 = false;
                    boolean stuck = false;
                    boolean b4 = false;
                    final int n19 = car.dir[0] * 65536 / 512;
                    final int n20 = car.dir[1] * 65536 / 512;
                    // The point ahead is the midpoint of the two getCorners points moved along
                    // dir.
                    RaceGame.targetX[j] = (n5 + n7) / 2 + n19;
                    RaceGame.targetY[j] = (n6 + n8) / 2 + n20;
                    boolean b5 = false;
                    for (int k = 0; k < RaceGame.aiCarCount; ++k) {
                        // Checks for any other rival whose centre is within half a tile of that
                        // point on both axes.
                        if (k != j && Math.abs(RaceGame.targetX[j] - getCarCenterX(RaceGame.aiCars[k])) < 32768 && Math.abs(RaceGame.targetY[j] - getCarCenterY(RaceGame.aiCars[k])) < 32768) {
                            b5 = true;
                        }
                    }
                    if (!b) {
                        final int n21 = (RaceGame.playerCar.getWorldPos()[0] + RaceGame.playerCar.getBasePos()[0]) / 2;
                        final int n22 = (RaceGame.playerCar.getWorldPos()[1] + RaceGame.playerCar.getBasePos()[1]) / 2;
                        if (Math.abs(RaceGame.targetX[j] - n21) < 32768 && Math.abs(RaceGame.targetY[j] - n22) < 32768) {
                            b5 = true;
                        }
                    }
                    if (b5) {
                        b2 = true;
                    }
                    if (RaceGame.aiStuckTicks[j] > 2) {
                        stuck = true;
                    }
                    boolean b6 = false;
                    boolean b7 = false;
                    // Past 20 on the side axis, or behind the car, picks a turn direction; within
                    // 20 and ahead, no steer key is pressed.
                    if (n17 < -20 || (n17 < 0 && n18 < 0)) {
                        b6 = true;
                    } else if (n17 > 20 || (n17 >= 0 && n18 < 0)) {
                        b7 = true;
                    }
                    if (Math.abs(n17) < 40 || car.energy < car.maxEnergy / 3) {
                        b4 = true;
                    }
                    // Rivals always throttle and then steer at most one way.
                    car.throttle(MainCanvas.getElapsedMillis(), true);
                    if (b7) {
                        car.steerLeft(MainCanvas.getElapsedMillis());
                    } else if (b6) {
                        car.steerRight(MainCanvas.getElapsedMillis());
                    }
                } else {
                    // Rivals that have finished or been eliminated only get applyBrakes, with
                    // minEnergy raised to 0.
                    car.minEnergy = 0;
                    car.applyBrakes(MainCanvas.getElapsedMillis());
                }
                car.update();
                final int n23 = RaceGame.pathX[j][n11] - getCarCenterX(car);
                final int n24 = RaceGame.pathY[j][n11] - getCarCenterY(car);
                final int n25 = (n23 == 0) ? 0 : (n23 / Math.abs(n23));
                final int n26 = (n24 == 0) ? 0 : (n24 / Math.abs(n24));
                int n27 = 0;
                int n28 = 0;
                // Reached is judged per axis along the segment from the previous waypoint. An axis
                // with no change counts as reached, and moving right means x at or past the
                // target.
                if (RaceGame.pathX[j][n11] > RaceGame.pathX[j][i2]) {
                    n27 = 1;
                } else if (RaceGame.pathX[j][n11] < RaceGame.pathX[j][i2]) {
                    n27 = -1;
                }
                if (n27 == 0) {
                    RaceGame.reachedX[j] = true;
                } else if (n27 == 1 && getCarCenterX(car) >= RaceGame.pathX[j][n11]) {
                    RaceGame.reachedX[j] = true;
                } else if (n27 == -1 && getCarCenterX(car) <= RaceGame.pathX[j][n11]) {
                    RaceGame.reachedX[j] = true;
                }
                if (RaceGame.pathY[j][n11] > RaceGame.pathY[j][i2]) {
                    n28 = 1;
                } else if (RaceGame.pathY[j][n11] < RaceGame.pathY[j][i2]) {
                    n28 = -1;
                }
                if (n28 == 0) {
                    RaceGame.reachedY[j] = true;
                } else if (n28 == 1 && getCarCenterY(car) >= RaceGame.pathY[j][n11]) {
                    RaceGame.reachedY[j] = true;
                } else if (n28 == -1 && getCarCenterY(car) <= RaceGame.pathY[j][n11]) {
                    RaceGame.reachedY[j] = true;
                }
                // Also advances when the pre-move distance was under two tiles on both axes, so a
                // rival that drives slightly wide still moves on.
                if ((RaceGame.reachedX[j] && RaceGame.reachedY[j]) || (Math.abs(n) < 131072L && Math.abs(n2) < 131072L)) {
                    i2++;
                    if (i2 >= RaceGame.pathLengths[j]) {
                        i2 = 0;
                    }
                    RaceGame.reachedX[j] = false;
                    RaceGame.reachedY[j] = false;
                    RaceGame.pathIndex[j] = i2;
                }
                car.updateDirection();
            }
        }
    }

    private static final int getCarCenterX(final Car car) {
        // Centre is the midpoint of the car's world and base positions.
        return (car.getWorldPos()[0] + car.getBasePos()[0]) / 2;
    }

    private static final int getCarCenterY(final Car car) {
        return (car.getWorldPos()[1] + car.getBasePos()[1]) / 2;
    }

    public static void render(final Graphics graphics) {
        if (MainCanvas.resumedFromPause) {
            return;
        }
        // The texture behind the track scrolls by the camera's pixel position.
        drawClipped(graphics, RaceGame.cameraX / RaceGame.fixedScale, RaceGame.cameraY / RaceGame.fixedScale, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        MainCanvas.setClipRect(graphics, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        drawTrack(graphics, true);
        RaceGame.playerCar.paintTrail(graphics);
        // Trails and marks are drawn for every rival, but bodies only for active ones.
        for (int i = 0; i < RaceGame.aiCarCount; ++i) {
            RaceGame.aiCars[i].paintTrail(graphics);
        }

        RaceGame.playerCar.paint(graphics);
        for (int i = 0; i < RaceGame.aiCarCount; ++i) {
            if (RaceGame.aiCars[i].active) {
                RaceGame.aiCars[i].paint(graphics);
            }
        }
        RaceGame.playerCar.paintMarks(graphics);
        for (int i = 0; i < RaceGame.aiCarCount; ++i) {
            RaceGame.aiCars[i].paintMarks(graphics);
        }
        // drawTrack clips to single tiles, so the full-screen clip is restored before each later
        // layer.
        MainCanvas.setClipRect(graphics, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        if (RaceGame.trackIndex == 0) {
            // Only track 0 draws the linked overlay tiles above the cars.
            drawTrack(graphics, false);
        } else {
            if (RaceGame.trackIndex == 1) {

            }
            if (RaceGame.trackIndex == 2) {

            }
        }
        drawHud(graphics);
        if (MainCanvas.careerRace) {
            drawScoreBoard(graphics);
        }
        MainCanvas.setClipRect(graphics, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        graphics.setColor(16777215);
        if (RaceGame.wrongWayUntil > MainCanvas.tickCount) {
            MainCanvas.drawAlignedText(graphics, MainCanvas.strings[42], 0, MainCanvas.screenHeight / 2, 1);
        }
        if (RaceGame.finalLapUntil > MainCanvas.getElapsedTicks()) {
            MainCanvas.drawAlignedText(graphics, MainCanvas.strings[72], 0, MainCanvas.screenHeight / 2, 1);
        }
        MenuScreen.drawBottomHints(graphics);
    }

    private static final void drawScoreBoard(final Graphics graphics) {
        if (RaceGame.popupVisible) {
            drawNumber(graphics, RaceGame.popupValue, RaceGame.popupX, RaceGame.popupY);
        }
        final int length = Integer.toString(RaceGame.bonusScore).length();
        // Right-aligned with room for cell 10 plus each digit: 120 with 7-pixel digits starts 4 *
        // 8 + 1 = 33 pixels from the right edge.
        drawNumber(graphics, RaceGame.bonusScore, MainCanvas.screenWidth - ((length + 1) * (RaceGame.digitWidth + 1) + 1), RaceGame.hudBottomY - (RaceGame.digitHeight + 1));
    }

    private static final void drawNumber(final Graphics graphics, final int n, final int n2, final int n3) {
        final String string = Integer.toString(n);
        final int length = string.length();
        // Cell 10 is drawn first, then each decimal digit, every cell digitWidth + 1 apart.
        drawDigit(graphics, 10, n2, n3);
        int n4 = n2 + (RaceGame.digitWidth + 1);
        for (int i = 0; i < length; ++i) {
            drawDigit(graphics, Integer.parseInt(string.substring(i, i + 1)), n4, n3);
            n4 += RaceGame.digitWidth + 1;
        }
    }

    private static final void drawDigit(final Graphics graphics, final int n, final int n2, final int n3) {
        MainCanvas.setClipRect(graphics, n2, n3, RaceGame.digitWidth, RaceGame.digitHeight);
        // The clip shows one cell while the sheet is drawn n cells higher, so cell n lands in
        // view; anchor 20 is top-left.
        graphics.drawImage(RaceGame.digitSheet, n2, n3 - n * RaceGame.digitHeight, 20);
    }

    private static final void startPopup(final int popupValue) {
        // A second bonus while one is showing is ignored; the popup starts at the screen centre.
        if (!RaceGame.popupVisible) {
            RaceGame.popupVisible = true;
            RaceGame.popupValue = popupValue;
            RaceGame.popupX = MainCanvas.screenWidth / 2 - RaceGame.digitWidth / 2;
            RaceGame.popupY = MainCanvas.screenHeight / 2 - RaceGame.digitHeight / 2;
        }
    }

    private static final void updatePopup() {
        RaceGame.popupStep = MainCanvas.getElapsedMillis() / 50;
        if (RaceGame.popupStep < 1) {
            RaceGame.popupStep = 1;
        }
        // Moves diagonally 3 pixels per step even while hidden; a 120 ms frame is 2 steps, 6
        // pixels.
        RaceGame.popupX += 3 * RaceGame.popupStep;
        RaceGame.popupY += 3 * RaceGame.popupStep;
        // When the popup nears the right edge or hudBottomY, it disappears and its value goes to
        // bonusScore.
        if (RaceGame.popupVisible && (RaceGame.popupX + RaceGame.digitWidth * 2 > MainCanvas.screenWidth || RaceGame.popupY + RaceGame.digitHeight * 2 > RaceGame.hudBottomY)) {
            RaceGame.popupVisible = false;
            RaceGame.bonusScore += RaceGame.popupValue;
        }
    }

    private static final void drawHud(final Graphics graphics) {
        MainCanvas.setFont("0123456789:", RaceGame.hudFont, 1);
        int n = 0;
        int n2 = 0;
        final int n3 = MainCanvas.screenWidth * 13 / 20;
        Image hudBarImage;
        if (RaceGame.gameMode == 7) {
            hudBarImage = RaceGame.hudBarMode7;
        } else if (RaceGame.gameMode == 3) {
            hudBarImage = RaceGame.hudBarMode3;
        } else {
            hudBarImage = RaceGame.hudBarDefault;
        }
        final int n5 = MainCanvas.screenWidth - hudBarImage.getWidth();
        MainCanvas.setClipRect(graphics, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        if (RaceGame.gameMode == 3) {
            // Mode 3 splits a 60-pixel bar by share of the two scores, with 10 added to each.
            // Player 30 and rival 10 give 100 * 40 / 60 = 66, so 39 pixels. Equal scores give 30.
            final int n6 = 60 * (100 * (10 + RaceGame.playerCar.extraScore) / (20 + RaceGame.playerCar.extraScore + RaceGame.aiCars[0].extraScore)) / 100;
            final int n7 = 7;
            graphics.setColor(4521728);
            graphics.fillRect(n5 + n7, 7, n6, 7);
            graphics.setColor(16737792);
            graphics.fillRect(n5 + n7 + n6, 7, 60 - n6, 7);
        } else {
            graphics.setColor(0);
            graphics.fillRect(n5 + 7, 4, 69, 11);
            if (RaceGame.gameMode == 2 || RaceGame.gameMode == 5 || RaceGame.gameMode == 4) {
                graphics.setColor(15662848);
                final int extraScore = RaceGame.playerCar.extraScore;
                // Past one unit the colour changes, and between one and two units the box is
                // filled first.
                if (extraScore >= RaceGame.energyUnit) {
                    if (extraScore < RaceGame.energyUnit * 2) {
                        graphics.fillRect(n5 + 7, 4, 69, 11);
                    }
                    graphics.setColor(3407616);
                }
                int a = extraScore % RaceGame.energyUnit;
                if (a > RaceGame.energyUnit) {
                    a = RaceGame.energyUnit;
                }
                final int n8 = RaceGame.energyUnit / 8;
                // Eight 9-pixel segments show whole eighths of a unit, and n is the part of the
                // current eighth on 69 pixels. With unit 1000 and score 430 that is 3 segments (27
                // pixels) and 55 * 69 / 125 = 30 pixels.
                int n9 = a * 8 / RaceGame.energyUnit;
                n = a % n8 * 69 / n8;
                if (n9 < 0) {
                    n9 = 0;
                }
                if (n9 > 7) {
                    n9 = 7;
                }
                graphics.fillRect(n5 + 7, 4, 9 * n9, 7);
            }
        }
        // A null Graphics only measures, here the width of '0' in the HUD font.
        final int n12 = MainCanvas.drawChar(null, '0', 0, 0);
        final int n13 = MainCanvas.screenWidth / 2 + n12 * 3 / 2;
        if (RaceGame.gameMode == 3 || RaceGame.gameMode == 1 || RaceGame.gameMode == 6) {
            graphics.drawImage(RaceGame.rankIcon, 0, 0, 20);
            n2 += RaceGame.rankIcon.getWidth();
            MainCanvas.drawChar(graphics, (char) (48 + RaceGame.racePlace), 0, 3);
        }
        // Fill tiles repeat from the rank icon to where the end cap starts, then the mode bar sits
        // at the right edge.
        for (; n2 < MainCanvas.screenWidth - hudBarImage.getWidth() - RaceGame.hudEndCap.getWidth(); n2 += RaceGame.hudFillTile.getWidth()) {
            graphics.drawImage(RaceGame.hudFillTile, n2, 0, 20);
        }
        int n15 = n5 - RaceGame.hudEndCap.getWidth();
        graphics.drawImage(RaceGame.hudEndCap, n15, 0, 20);
        graphics.drawImage(hudBarImage, n5, 0, 20);
        final int n16 = n5;
        if (n != 0) {
            if (RaceGame.playerCar.extraScore > RaceGame.energyUnit) {
                graphics.setColor(3407616);
            }
            graphics.fillRect(n5 + 7, 16, n, 3);
        }
        drawNitroBar(graphics, 0, MainCanvas.screenHeight - MainCanvas.fontHeight, RaceGame.playerCar.getNitro());
        // Speed is shown as three digits right to left, left of the bar. With mph, 150 becomes 150
        // * 62 / 100 = 93.
        int n18 = RaceGame.playerCar.getEnergy() * RaceGame.playerCar.rangeLimit / RaceGame.playerCar.maxEnergy;
        if (n18 < 0) {
            n18 = 0;
        }
        if (MainCanvas.useMph) {
            n18 = n18 * 62 / 100;
        }
        final int n19 = n16 - (7 + n12);
        MainCanvas.drawChar(graphics, (char) (48 + n18 % 10), n19, 3);
        final int n20 = n18 / 10;
        final int n21 = n19 - n12;
        MainCanvas.drawChar(graphics, (char) (48 + n20 % 10), n21, 3);
        MainCanvas.drawChar(graphics, (char) (48 + n20 / 10 % 10), n21 - n12, 3);
        if (RaceGame.racePhase == 1) {
            // Shows '3', '2', '1': at 500 ticks into the countdown, 2500 / 1000 = 2 gives '3'.
            final char c = (char) (49 + (3000 - MainCanvas.getElapsedTicks() + RaceGame.countdownStart) / 1000);
            MainCanvas.drawChar(graphics, c, MainCanvas.screenWidth / 2 - MainCanvas.drawChar(null, c, 0, 0) / 2, MainCanvas.screenHeight * 5 / 6 - MainCanvas.fontHeight / 2);
        }
        if (RaceGame.aiCarCount != 0) {
            // Progress bar across the middle 30 percent of the screen near the bottom. Rival
            // markers are drawn first, so the player's marker lies on top.
            final int n22 = MainCanvas.screenHeight * 19 / 20;
            final int n23 = MainCanvas.screenHeight / 40;
            final int n24 = MainCanvas.screenHeight / 70;
            final int n25 = MainCanvas.screenWidth * 3 / 10;
            final int n26 = (MainCanvas.screenWidth - n25) / 2;
            final int n27 = (n23 - n24) / 2;
            graphics.setColor(0);
            graphics.fillRect(n26, n22, n25, n23);
            graphics.setColor(16777215);
            graphics.fillRect(n26 + n27, n22 + n27, n25 - n27 * 2, n24);
            graphics.setColor(65280);
            for (int n28 = 0; n28 < RaceGame.aiCarCount; ++n28) {
                if (RaceGame.aiCars[n28].active) {
                    drawProgressMarker(graphics, RaceGame.aiCars[n28], RaceGame.lapsCompleted[n28], n26, n22, n25, 65280);
                }
            }
            drawProgressMarker(graphics, RaceGame.playerCar, RaceGame.lapCount, n26, n22, n25, 16711680);
        }
        final int n29 = MainCanvas.screenHeight * 9 / 10;
        if (RaceGame.gameMode == 2 && RaceGame.raceStartTime != -1) {
            // Mode 2 counts down to the limit and stops at 0.
            int n30 = getStageValue(6) * 1000 - (MainCanvas.getElapsedTicks() - RaceGame.raceStartTime);
            if (n30 < 0) {
                n30 = 0;
            }
            drawTimer(graphics, n30, MainCanvas.screenWidth / 2, n29, true);
        }
        if (RaceGame.racePhase != 1) {
            if (RaceGame.gameMode == 5) {
                drawTimer(graphics, MainCanvas.getElapsedTicks() - RaceGame.raceStartTime, MainCanvas.screenWidth / 2, n29, true);
            }
            if (RaceGame.gameMode == 7 && RaceGame.lapStartTime != -1) {
                drawTimer(graphics, MainCanvas.getElapsedTicks() - RaceGame.lapStartTime, MainCanvas.screenWidth / 2, n29, true);
            }
        }
        // The menu font is restored for later text, and mode 7's best lap is drawn top right in
        // it.
        MainCanvas.setFont("0123456789'\",()/\\?¿.:!¡+-#%$@©ºABCDEFGHIJKLMNOPQRSTUVWXYZßÂÊÎÔÛÁÉÍÓÚÀÈÌÒÙÄËÏÖÜÑÇçabcdefghijklmnopqrstuvwxyzâêîôûáéíóúàèìòùäëïöüñ_", MainCanvas.menuFont, 1);
        if (RaceGame.gameMode == 7 && RaceGame.gameMode == 7 && RaceGame.finishTime != -1) {
            drawTimer(graphics, RaceGame.finishTime, MainCanvas.screenWidth * 27 / 40, MainCanvas.screenHeight / 28, false);
        }
    }

    static void drawTimer(final Graphics graphics, int n, int n2, final int n3, final boolean b) {
        // Format is MM:SS:FF with FF in sixtieths of a second; 83500 shows 01:23:30.
        final int n4 = n * 60 / 1000 % 60;
        final int n5 = n / 1000;
        final int n6 = n5 / 60;
        final int n7 = n5 % 60;
        final int n8 = MainCanvas.drawChar(null, '0', 0, 0);
        final int n9 = MainCanvas.drawChar(null, ':', 0, 0);
        // Width of six digits and two colons; when b is set, x moves back by half of it to centre
        // the text.
        n = n8 * 6 + n9 * 2;
        if (b) {
            n2 -= n / 2;
        }
        MainCanvas.drawChar(graphics, (char) (48 + n6 / 10), n2, n3);
        n2 += n8;
        MainCanvas.drawChar(graphics, (char) (48 + n6 % 10), n2, n3);
        n2 += n8;
        MainCanvas.drawChar(graphics, ':', n2, n3);
        n2 += n9;
        MainCanvas.drawChar(graphics, (char) (48 + n7 / 10), n2, n3);
        n2 += n8;
        MainCanvas.drawChar(graphics, (char) (48 + n7 % 10), n2, n3);
        n2 += n8;
        MainCanvas.drawChar(graphics, ':', n2, n3);
        n2 += n9;
        MainCanvas.drawChar(graphics, (char) (48 + n4 / 10), n2, n3);
        MainCanvas.drawChar(graphics, (char) (48 + n4 % 10), n2 + n8, n3);
    }

    static void drawProgressMarker(final Graphics graphics, final Car car, final int n, final int n2, final int n3, final int n4, final int n5) {
        int i = 0;
        final int collision = getCollision(car.getCorners()[0], car.getCorners()[1]);
        int n6;
        if (collision >= 133 && collision <= 232) {
            n6 = collision - 133;
        } else {
            // Off checkpoint cells, the last checkpoint kept in car.currentLap is used, and it is
            // only written while racing.
            n6 = car.currentLap;
        }
        if (RaceGame.racePhase == 2) {
            car.currentLap = n6;
        }
        final int n7 = MainCanvas.screenHeight / 25;
        // Width 53, maxLapIndex 40, 3 laps, lap 1 at checkpoint 20 gives 53 * 60 / 120 = 26.
        i = n4 * (n * RaceGame.maxLapIndex + n6) / (RaceGame.maxLapIndex * RaceGame.totalLaps);
        if (i < 0) {
            i = 0;
        }
        if (i > n4) {
            i = n4;
        }
        // Markers stay at the start during the countdown and for two ticks after placeCars.
        if (RaceGame.racePhase != 2 || RaceGame.startTick + 2 > MainCanvas.tickCount) {
            i = 0;
        }
        graphics.setColor(0);
        // A one-pixel outline in black under a square of size screenHeight / 25, raised by a third
        // of its size.
        graphics.fillRect(n2 + i - n7 / 2 - 1, n3 - 1 - n7 / 3, n7 + 2, n7 + 2);
        graphics.setColor(n5);
        graphics.fillRect(n2 + i - n7 / 2, n3 - n7 / 3, n7, n7);
    }

    static void drawNitroBar(final Graphics graphics, final int n, final int n2, final int n3) {
        graphics.setColor(0);
        graphics.fillRect(n, n2 - 3 - 30, MainCanvas.titleImage.getWidth(), 30);
        graphics.setColor(15662848);
        // A 30-pixel column above y - 3, filled 10 pixels per nitro unit, so 3 units fill it.
        graphics.fillRect(n, n2 - 3 - 10 * n3, MainCanvas.titleImage.getWidth(), 10 * n3);
        graphics.drawImage(MainCanvas.titleImage, n, n2 - MainCanvas.titleImage.getHeight(), 20);
    }

    private static final void drawTrack(final Graphics graphics, final boolean b) {
        // Tile under the camera and the camera's offset within it.
        final int n = RaceGame.cameraX / 65536;
        final int n2 = RaceGame.cameraY / 65536;
        final int n3 = RaceGame.cameraX % 65536;
        final int n4 = RaceGame.cameraY % 65536;
        // Two extra tiles on each side cover the partial tiles at the screen edges.
        final int n5 = MainCanvas.screenWidth / RaceGame.tileSize + 4;
        final int n6 = MainCanvas.screenHeight / RaceGame.tileSize + 4;
        int n7 = 0;
        for (int i = -n5 / 2; i < n5 / 2; ++i) {
            for (int j = -n6 / 2; j < n6 / 2; ++j) {
                int n8 = i + n;
                int n9 = j + n2;
                // Tile indices wrap around the grid edges, so the map repeats.
                if (n8 >= RaceGame.gridWidth) {
                    n8 -= RaceGame.gridWidth;
                } else if (n8 < 0) {
                    n8 += RaceGame.gridWidth;
                }
                if (n9 >= RaceGame.gridHeight) {
                    n9 -= RaceGame.gridHeight;
                }
                if (n9 < 0) {
                    n9 += RaceGame.gridHeight;
                }
                if (n8 >= 0 && n8 < RaceGame.gridWidth && n9 >= 0 && n9 < RaceGame.gridHeight) {
                    // Screen position is the origin plus whole tiles, minus the camera's offset in
                    // pixels.
                    final int n10 = RaceGame.screenOriginX + i * RaceGame.tileSize - n3 * RaceGame.tileSize / 65536;
                    final int n11 = RaceGame.screenOriginY + j * RaceGame.tileSize - n4 * RaceGame.tileSize / 65536;
                    if (n10 > -RaceGame.tileSize && n10 < MainCanvas.screenWidth && n11 > -RaceGame.tileSize && n11 < MainCanvas.screenHeight) {
                        MainCanvas.setClipRect(graphics, n10, n11, RaceGame.tileSize, RaceGame.tileSize);
                        int n12 = RaceGame.trackCells[n8][n9];
                        // Byte-format grids hold tile numbers above 127 as negatives, so 256 is
                        // added back.
                        if (n12 < 0) {
                            n12 += 256;
                        }
                        int tileLinks = RaceGame.tileCodes[n12];
                        boolean b2 = true;
                        if (!b) {
                            // The overlay pass draws the linked tile instead, and draws nothing
                            // when the link is -1.
                            tileLinks = RaceGame.tileLinks[n12];
                            if (tileLinks == -1) {
                                b2 = false;
                            } else {
                                n12 = tileLinks;
                                tileLinks = RaceGame.tileCodes[n12];
                            }
                        }
                        if (b2) {
                            final int n13 = RaceGame.tileMirrors[n12];
                            tileLinks = RaceGame.tileRotations[n12];
                            final int n14 = RaceGame.tileMirrors[n12];
                            final Graphics graphics2 = graphics;
                            final Image image = RaceGame.trackTiles[RaceGame.tileOffsets[n12]];
                            final int n15 = RaceGame.imageAspects[RaceGame.tileOffsets[n12]];
                            final int n16 = RaceGame.tileVariant[n12];
                            int n17;
                            // Colour 0 is passed only for a tile with no rotation or mirror bits;
                            // drawWrappedTile uses it only for variant -1.
                            if (tileLinks == 0 && n14 == 0) {
                                n17 = 0;
                            } else {
                                n17 = -1;
                            }
                            drawWrappedTile(graphics2, image, n15, n16, n13, n17, n10, n11);
                        }
                    }
                }
            }
        }
    }

    public static final void drawClipped(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        MainCanvas.setClipRect(graphics, n3, n4, n5, n6);
        drawTiledBackground(graphics, n, n2, n5, n6);
    }

    private static final void drawTiledBackground(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        // Start offset within one texture tile, with two extra rows and columns so the edges are
        // covered; x 100 on 64-pixel tiles starts at -36.
        final int n5 = -Math.abs(n % RaceGame.tileImage.getWidth());
        final int n6 = -Math.abs(n2 % RaceGame.tileImage.getHeight());
        final int n7 = n3 / RaceGame.tileImage.getWidth() + 2;
        final int n8 = n4 / RaceGame.tileImage.getHeight() + 2;
        for (int i = 0; i < n7; ++i) {
            for (int j = 0; j < n8; ++j) {
                final int n9 = n5 + i * RaceGame.tileImage.getWidth();
                final int n10 = n6 + j * RaceGame.tileImage.getHeight();
                // Only tiles that start past both the right and bottom edges are skipped.
                if (n9 < n3 || n10 < n4) {
                    graphics.drawImage(RaceGame.tileImage, n9, n10, 20);
                }
            }
        }
    }

    public static final void drawWrappedTile(final Graphics graphics, final Image image, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        // Variant -1 is an empty cell: it is filled with the colour when one is given, otherwise
        // nothing is drawn.
        if (n2 == -1) {
            if (n4 != -1) {
                graphics.setColor(n4);
                graphics.fillRect(n5, n6, RaceGame.tileSize, RaceGame.tileSize);
            }
            return;
        }
        final int n7 = n3 & 0x7;
        final boolean b = (n3 & 0x80) != 0x0;
        final boolean b2 = (n3 & 0x20) != 0x0;
        final boolean b3 = (n3 & 0x10) != 0x0;
        final boolean b4 = (n3 & 0x8) != 0x0;
        // With no flag bits above the low three, the strip is drawn plain, shifted up so cell n2
        // lands in the clip.
        if (n7 == n3) {
            graphics.drawImage(image, n5, n6 - n2 * RaceGame.tileSize, 20);
        } else if (b2 && b) {
            // In these flag cases the cell index counts from the far end of the strip, n - (n2 +
            // 1); four cells and variant 1 give 2. With 0x20 and 0x8 the shift is applied along x.
            LaunchCanvas.drawSpriteTransform(graphics, image, n5 - (n - (n2 + 1)) * RaceGame.tileSize, n6, 7);
        } else if (b3 && b) {
            LaunchCanvas.drawSpriteTransform(graphics, image, n5, n6 - (n - (n2 + 1)) * RaceGame.tileSize, 1);
        } else if (b4 && b) {
            LaunchCanvas.drawSpriteTransform(graphics, image, n5 - n2 * RaceGame.tileSize, n6, 4);
        } else if (b) {
            LaunchCanvas.drawSpriteTransform(graphics, image, n5, n6 - n2 * RaceGame.tileSize, 2);
        } else if (b2) {
            LaunchCanvas.drawSpriteTransform(graphics, image, n5 - (n - (n2 + 1)) * RaceGame.tileSize, n6, 5);
        } else if (b3) {
            LaunchCanvas.drawSpriteTransform(graphics, image, n5, n6 - (n - (n2 + 1)) * RaceGame.tileSize, 3);
        } else if (b4) {
            LaunchCanvas.drawSpriteTransform(graphics, image, n5 - n2 * RaceGame.tileSize, n6, 6);
        }
    }

    public static final int getCollision(final int n, final int n2) {
        // Converts fixed point to tile indices; anything outside the grid reads as 0, which is
        // never a checkpoint.
        final int n3 = n / 65536;
        final int n4 = n2 / 65536;
        if (n3 < 0 || n3 >= RaceGame.gridWidth) {
            return 0;
        }
        if (n4 < 0 || n4 >= RaceGame.gridHeight) {
            return 0;
        }
        return RaceGame.collisionGrid[n3][n4];
    }

    public static final int randomInt(final int n) {
        // Returns 0 to n - 1; n must not be 0.
        return Math.abs(RaceGame.random.nextInt() % n);
    }

    public static int[] toTileCoords(final int n, final int n2) {
        final int[] array = new int[4];
        final int n3 = n / 65536;
        final int n4 = n2 / 65536;
        final int n5 = n % 65536;
        final int n6 = n2 % 65536;
        array[0] = n3;
        // Fractions within a tile are cut to 0..255; 5.5 tiles (360448) gives tile 5, fraction
        // 128.
        array[1] = n5 / 256;
        array[2] = n4;
        array[3] = n6 / 256;
        return array;
    }

    public static int[] toScreenCoords(final int n, final int n2) {
        final int[] array = new int[2];
        // A point one tile right of the camera lands one tileSize right of screenOriginX.
        array[0] = RaceGame.screenOriginX + RaceGame.tileSize * (n - RaceGame.cameraX) / 65536;
        array[1] = RaceGame.screenOriginY + RaceGame.tileSize * (n2 - RaceGame.cameraY) / 65536;
        return array;
    }

    public static int toScreenX(final int n) {
        return RaceGame.screenOriginX + RaceGame.tileSize * (n - RaceGame.cameraX) / 65536;
    }

    public static int toScreenY(final int n) {
        return RaceGame.screenOriginY + RaceGame.tileSize * (n - RaceGame.cameraY) / 65536;
    }

    public static int toWorldX(final int n) {
        // Inverse of toScreenX, returning world units for a screen pixel.
        return RaceGame.cameraX + 65536 * (n - RaceGame.screenOriginX) / RaceGame.tileSize;
    }

    public static int toWorldY(final int n) {
        return RaceGame.cameraY + 65536 * (n - RaceGame.screenOriginY) / RaceGame.tileSize;
    }

    private static final void computeMaxLapIndex() {
        RaceGame.maxLapIndex = 0;
        for (int i = 0; i < RaceGame.gridWidth; ++i) {
            for (int j = 0; j < RaceGame.gridHeight; ++j) {
                final int n = RaceGame.collisionGrid[i][j];
                // Only checkpoint values count; a grid without them leaves maxLapIndex at 0.
                if (n >= 133 && n <= 232) {
                    final int n2 = n - 133;
                    if (n2 > RaceGame.maxLapIndex) {
                        RaceGame.maxLapIndex = n2;
                    }
                }
            }
        }
    }

    public static final void loadStageFile(final String str, final int n) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(MainCanvas.resourceClass.getResourceAsStream(str));
            // Pak files start with a short, then a length-prefixed image per slot. readImage
            // decodes the slots asked for and skips the rest, keeping the previous image for
            // those.
            dataInputStream.readShort();
            if (n == 6) {
                Car.bodyImage = readImage(dataInputStream, true, null);
                Car.shadowImage = readImage(dataInputStream, true, null);
                Car.detailImage = readImage(dataInputStream, true, null);
            }
            if (n == 1) {
                // The rank icon is skipped in mode 2; each HUD bar is decoded only for the mode
                // that draws it.
                RaceGame.rankIcon = readImage(dataInputStream, gameMode != 2, null);
                RaceGame.hudEndCap = readImage(dataInputStream, true, null);
                RaceGame.hudFillTile = readImage(dataInputStream, true, null);
                RaceGame.hudBarDefault = readImage(dataInputStream, RaceGame.gameMode != 3 && RaceGame.gameMode != 7, null);
                RaceGame.hudBarMode3 = readImage(dataInputStream, RaceGame.gameMode == 3, null);
                RaceGame.hudBarMode7 = readImage(dataInputStream, RaceGame.gameMode == 7, null);
                RaceGame.hudFontImage = readImage(dataInputStream, true, null);
                RaceGame.digitSheet = readImage(dataInputStream, true, null);
                boolean b = true;
                if (RaceGame.gameMode == 1) {
                }
                RaceGame.markImage = readImage(dataInputStream, b, null);
                final boolean b2 = false;
                // The two race images are skipped, so raceImages entries stay null.
                RaceGame.raceImages[0] = readImage(dataInputStream, b2, null);
                RaceGame.raceImages[1] = readImage(dataInputStream, b2, null);
            }
            if (n == 2 || n == 3 || n == 4 || n == 5 || n == 7 || n >= 8) {
                // Groups 2 to 5, 7 and 8 or more each decode a different subset of shared menu
                // images, and earlier images stay where a slot is skipped.
                MainCanvas.logoImage = readImage(dataInputStream, (n == 7) || (n == 2 && MainCanvas.logoImage == null), MainCanvas.logoImage);
                MainCanvas.menuScreen.background = readImage(dataInputStream, n == 2, MainCanvas.menuScreen.background);
                final boolean b5 = n == 5;
                MainCanvas.fontImage0 = readImage(dataInputStream, b5, MainCanvas.fontImage0);
                MainCanvas.fontImage1 = readImage(dataInputStream, b5, MainCanvas.fontImage1);
                MainCanvas.fontImage2 = readImage(dataInputStream, b5, MainCanvas.fontImage2);
                MainCanvas.titleImage = readImage(dataInputStream, b5, MainCanvas.titleImage);
                MainCanvas.splashImage = readImage(dataInputStream, n == 3, MainCanvas.splashImage);
                MainCanvas.splashImage = readImage(dataInputStream, n == 4, MainCanvas.splashImage);
                final boolean b6 = n == 7;
                MainCanvas.splashImage = readImage(dataInputStream, b6, MainCanvas.splashImage);
                MainCanvas.overlayImage = readImage(dataInputStream, b6, MainCanvas.overlayImage);
                if (n >= 8) {
                    // n 8 and above skip n - 8 further images and then take one background; 10
                    // skips two.
                    for (int i = 8; i < n; ++i) {
                        readImage(dataInputStream, false, null);
                    }
                    MainCanvas.backgroundImage = readImage(dataInputStream, true, null);
                }
            }
            dataInputStream.close();
            System.gc();
        } catch (Throwable t) {
        }
    }

    public static final DataInputStream openStreamAt(final String str, final int n) {
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(RaceGame.resourceClass.getResourceAsStream(str));
            dataInputStream.readShort();
            // Skips n length-prefixed entries, then reads entry n's length, so the stream starts
            // at its contents. n = 2 reads and skips two entries, then reads the third length.
            for (int i = 0; i < n; ++i) {
                final int int1 = dataInputStream.readInt();
                dataInputStream.skipBytes(int1);
            }
            dataInputStream.readInt();
        } catch (Throwable t) {
        }
        return dataInputStream;
    }

    private static Image readImage(final DataInputStream dataInputStream, final boolean b, final Image image) throws Exception {
        Image result = image;
        // Always reads the length first, so a skipped image still leaves the stream at the next
        // slot.
        final int int1 = dataInputStream.readInt();
        if (b) {
            final byte[] b2 = new byte[int1];
            for (int i = 0; i < int1; ++i) {
                b2[i] = dataInputStream.readByte();
            }
            result = Image.createImage(b2, 0, b2.length);
        } else {
            dataInputStream.skipBytes(int1);
        }
        return result;
    }

    public static final boolean isInView(final int n, final int n2, final int n3, final int n4) {
        final int n5 = n3 * RaceGame.fixedScale;
        final int n6 = n4 * RaceGame.fixedScale;
        final int viewLeft = RaceGame.viewLeft;
        final int viewTop = RaceGame.viewTop;
        final int n7 = viewLeft + RaceGame.viewWidth;
        final int n8 = viewTop + RaceGame.viewHeight;
        // True only when the whole span, from n minus n3 pixels in world units up to n, is inside
        // the view horizontally, and likewise vertically.
        return n <= n7 && n2 <= n8 && n - n5 >= viewLeft && n2 - n6 >= viewTop;
    }

    public static final boolean isOnScreen(final int n, final int n2, final int n3, final int n4) {
        // Pixel test allowing an object of size n3 by n4 to hang off the left or top edge.
        return n <= MainCanvas.screenWidth && n2 <= MainCanvas.screenHeight && n >= -n3 && n2 >= -n4;
    }

    private static final int findMaxTileCode() {
        // Starts at 0, so an empty table or codes all at or below 0 give 0 and one tile image.
        int max = 0;
        for (int i = 0; i < RaceGame.tileCodes.length; ++i) {
            if (RaceGame.tileCodes[i] > max) {
                max = RaceGame.tileCodes[i];
            }
        }
        return max;
    }
}
