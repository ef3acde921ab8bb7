/*
 * Runs the game's menu system. enterScreen loads a screen's layout row and its item actions from
 * screenTable and screenActions, addressed by negative screen ids; screen -1 is the main menu and
 * is built at run time. Each frame, paintScreen draws the current screen. Most screens use a band
 * that grows from screenStartTime and reveals items; a few special screens draw their own timed
 * reveal. handleInput reads keys to move the cursor, the left/right selectedIndex and the up/down
 * subSelection, and hands item and back actions to handleAction. handleAction treats negative
 * codes as screen changes and positive codes as commands that start races, buy upgrades or parts,
 * change settings or drive the online session, working on shared static state in MainCanvas,
 * RaceGame, CarShop and GameSession.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * enterScreen resets cursor, screenId, screenData, itemActions and itemCount on every screen
 * change. selectedIndex, maxIndex, subSelection, inputLocked and returnIndex carry over between
 * screens unless a particular screen entry or action sets them.
 */
public final class MenuScreen {
    // Each row: back action, left hint, right hint, title text, body text, layout, then the item text ids
    final int[][] screenTable;
    /**
     * Matches screenTable row for row, with one action per item. A negative value is a screen id
     * that handleAction passes to enterScreen; a positive value is a command code handled later in
     * handleAction. Row 1 (screen -2) holds 50 and 51, the two toggle items that handleInput
     * routes to toggleOption instead of handleAction.
     */
    final int[][] screenActions;
    /**
     * loadResources gives panel this image as image 0, and releaseResources clears it.
     */
    Image background;
    /**
     * Before a purchase confirm screen (-12, -14, -37, -38), the category index is stored here so
     * that returning to -11 or -36 can restore selectedIndex.
     */
    int returnIndex;
    /**
     * While set, the left/right and per-screen up/down keys in handleInput are ignored. It is set
     * during purchase confirmation and after an arcade track is picked, and cleared on re-entering
     * -11, -36 or -31 and after buying a part.
     */
    boolean inputLocked;
    /**
     * Left/right selection, wrapping over 0..maxIndex. On -22 it is the level group, on -31 the
     * arcade track, on -11 the upgrade category (4 being the one without curves) and on -36 the
     * part category.
     */
    int selectedIndex;
    /**
     * Upper bound for the selectedIndex wrap: 5 on -22, 6 on -31, levelCosts.length - 1 on -11,
     * and the last category index on -36.
     */
    int maxIndex;
    /**
     * Up/down value whose meaning depends on the screen: the upgrade step on -11, the part option
     * on -36, and elsewhere the first wrapped line shown when body text scrolls.
     */
    int subSelection;
    /**
     * In the drawing code, frame 0 is drawn twice as side arrows, frame 1 above a scrollable area
     * and frame 2 below it.
     */
    private SpriteSet panel;
    /**
     * Upper bound for subSelection. updateHint sets it to the number of steps, updatePartSelection
     * to the number of options, and the measuring pass of drawWrappedText to the wrapped line
     * count.
     */
    int optionCount;
    /**
     * animCol1/animRow1 and animCol2/animRow2 hold the grid cells of the two squares in
     * drawCheckerboard. Each pair is re-rolled at random when its square shrinks to zero.
     */
    private int animCol1;
    private int animCol2;
    private int animRow1;
    private int animRow2;
    /**
     * Start of the current 2000 ms cycle in drawCheckerboard, restarted once the cycle is
     * exceeded.
     */
    private int animStartTime;
    static final String[] characterImages = { "/Billy.png", "/DK.png", "/Neela.png", "/morimoto.png", "/twinki.png" };
    static final int[] screenTextIds;
    /**
     * Screen id whose body text height is held in textHeight. Any value other than the current
     * screenId, such as 0, makes drawWrappedText measure again.
     */
    static int cachedScreenId;
    /**
     * Height of the measured body text; -1 until the first measurement.
     */
    int textHeight;
    int counter;
    /**
     * Price of each upgrade step per category, with the row length giving the number of buyable
     * steps. Row 4 has three entries, which matches the "< 3" checks for category 4 in updateHint
     * and handleAction.
     */
    final int[][] levelCosts;
    /**
     * Current screen id, always zero or negative; -1 is the main menu.
     */
    int screenId;
    /**
     * Set by enterScreen. The timed reveals in drawBackdrop, drawBodyShop, drawUpgradeScreen and
     * drawMenuBand measure elapsed time from it.
     */
    static int screenStartTime;
    /**
     * Highlighted item, an index into itemActions. It wraps over 0..itemCount-1 in handleInput.
     */
    int cursor;
    /**
     * On screens other than -1 this is the screenTable row itself, not a copy. Screen -1 gets a
     * new array.
     */
    int[] screenData;
    int[] itemActions;
    /**
     * Number of selectable items. resetScroll can lower it on -22 and -31 for locked or partly
     * unlocked groups.
     */
    int itemCount;
    /**
     * String ids of the bottom-left and bottom-right labels; 0 hides a label. updateHint and
     * updatePartSelection overwrite what enterScreen set from the row.
     */
    private static int leftHintIndex;
    private static int rightHintIndex;
    /**
     * Screen that was asked for before handleAction redirected to -63. Actions 45 and 46 go there
     * afterwards.
     */
    int pendingScreenId;
    /**
     * curveBaseA to curveBaseD give, per step, the parameter drawCurve uses for upgrade categories
     * 0 to 3.
     */
    private static final int[] curveBaseA;
    private static final int[] curveBaseB;
    private static final int[] curveBaseC;
    private static final int[] curveBaseD;
    
    public MenuScreen() {
        // Both ids start at -1, so no screen is active and no pending redirect exists until
        // enterScreen and handleAction set them.
        this.pendingScreenId = -1;
        this.screenId = -1;
        this.screenTable = new int[][] { { -6, 8, 1, -1, 0, 4, 17, 99, 113, 0, 82, 1 }, { -1, 41, 10, 0, 0, 0, 2, 3 }, { -1, 8, 10, 82, 0, 0, 83, 84, 11, 85, 98, 106 }, { 0, 8, 10, 12, 0, 0, 15, 13, 0, 14 }, { 0, 8, 10, 12, 0, 0, 15, 0, 14 }, { -1, 8, 10, 1, 26, 0, 25, 24 }, { -1, 8, 10, 16, 0, 0, 29, 30, 81 }, { 0, 8, 0, 22, 0, 0, 68, 30 }, { 29, 8, 56, 28, 0, 0, 31, 30 }, { 0, 8, 0, 84, 76, 3 }, { -35, 104, 10, -1, 0, 1 }, { 0, 8, 0, 93, 92, 0 }, { -1, 8, 10, 26, 94, 0, 24, 25 }, { -11, 8, 10, 26, 95, 0, 24, 25 }, { 0, 8, 0, 83, 194, 3 }, { 0, 8, 0, 11, 77, 3 }, { 0, 8, 0, 85, 79, 3 }, { 0, 8, 0, 98, 78, 3 }, { 0, 8, 0, 106, 105, 3 }, { 0, 8, 0, 36, 37, 0 }, { -22, 8, 10, -1, 0, 0 }, { -7, 8, 10, 45, 0, 0, 27, 35, 18, 19 }, { 0, 74, 73, 11, 51, 0 }, { -1, 24, 25, 49, 102, 0 }, { 0, 8, 0, 81, 103, 3 }, { -4, 24, 25, 26, 71, 0 }, { -4, 24, 25, 26, 71, 0 }, { 0, 8, 0, 17, 58, 0 }, { 0, 8, 0, 112, 0, 0, 107, 108, 109, 110, 111 }, { -1, 41, 10, 0, 0, 0, 112, 2, 3 }, { -1, 8, 10, 45, 0, 5, 114, 116, 115, 117 }, { -31, 122, 10, 137, 0, 0 }, { -32, 24, 25, 117, 118, 0 }, { 0, 8, 0, 139, 0, 0, 31, 113, 14 }, { -7, 8, 10, 30, 0, 0, 156, 155 }, { -35, 104, 10, -1, 0, 0 }, { 0, 8, 0, 93, 92, 0 }, { -36, 8, 10, 26, 175, 0, 24, 25 }, { 0, 8, 10, 12, 0, 0, 15, 13, 0, 82, 14 }, { 0, 8, 0, 22, 0, 0, 68 }, { 0, 0, 0, 134, 135, 0 }, { -41, 8, 31, 134, 136, 0 }, { 0, 8, 0, 123, 0, 0, 213, 125 }, { -43, 8, 10, 211, 0, 0 }, { 0, 0, 0, 134, 135, 0 }, { -44, 215, 31, 213, 140, 0 }, { -44, 215, 31, 213, 141, 0 }, { -44, 215, 31, 213, 142, 0 }, { -44, 215, 31, 213, 143, 0 }, { -44, 215, 31, 213, 144, 0 }, { 0, 8, 0, 213, 145, 0 }, { -1, 8, 10, 199, 0, 0, 209, 210, 208 }, { -52, 8, 10, 159, 0, 0 }, { 0, 0, 0, 134, 135, 0 }, { 0, 8, 0, 159, 158, 0 }, { -52, 8, 10, 210, 0, 0 }, { 0, 0, 0, 134, 135, 0 }, { 0, 8, 0, 210, 148, 0 }, { 0, 8, 0, 210, 149, 0 }, { 0, 0, 0, 134, 135, 0 }, { 0, 8, 0, 208, 146, 0 }, { 0, 8, 0, 208, 147, 0 }, { 0, 0, 0, 134, 135, 0 }, { 0, 8, 0, 165, 166, 0 }, { 46, 31, 10, 165, 167, 0 }, { -41, 24, 25, 49, 102, 0 }, { -1, 8, 10, 195, 26, 0, 25, 24 }, { -52, 204, 10, 210, 200, 0, 202, 203 } };
        this.screenActions = new int[][] { { 14, -13, 42, -2, -3, -6 }, { 50, 51 }, { -15, -10, -16, -17, -18, -19 }, { 11, -26, -2, -27 }, { 8, -2, 12 }, { -1, 5 }, { -22, -35, -25 }, { 25, -35 }, { 10, 13 }, { -3 }, { 22 }, { -11 }, { 17, -1 }, { 23, -11 }, { -3 }, { -3 }, { -3 }, { -3 }, { -3 }, { -1 }, { 24 }, { 9, 26, 26, 26 }, { 11 }, { 30 }, { -7 }, { 10 }, { 12 }, { -1 }, { 31, 31, 31, 31, 31 }, { -29, 50, 51 }, { 33, 34, 35, 37 }, { -33 }, { 32 }, { 10, 36, 12 }, { -11, -36 }, { 38 }, { -36 }, { 39, -36 }, { 11, -26, -2, -3, -27 }, { 25 }, { -1 }, { -1 }, { -44, 43 }, { -45 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -54, -56, -60 }, { 44 }, { -1 }, { -52 }, { -57 }, { -1 }, { -52 }, { -52 }, { -1 }, { -52 }, { -52 }, { -1 }, { 45 }, { 45 }, { 30 }, { -1, 41 }, { -1, -56 } };
        // Starts the first checkerboard cycle at construction time.
        this.animStartTime = MainCanvas.getUptimeMillis();
        this.textHeight = -1;
        this.counter = 0;
        this.levelCosts = new int[][] { { 500, 1000, 1750, 3000 }, { 500, 1000, 1750, 3000 }, { 400, 550, 800 }, { 500, 1000, 1750, 3000 }, { 600, 600, 600 } };
    }
    
    public void loadResources() {
        final DataInputStream dis = null;
        // The menu image stage is loaded before the panel is built, so panel gets whatever
        // background holds at that point as image 0.
        RaceGame.loadStageFile("/menuimages.pak", 2);
        // panel reads its frame layout from entry 7 of /data.pak.
        final DataInputStream dis2 = RaceGame.openStreamAt("/data.pak", 7);
        (this.panel = new SpriteSet()).setImage(0, this.background);
        this.panel.load(dis2);
        this.panel.shift(0, 0);
        this.panel.setMirrored(false);
        // Strings are reloaded for the current languageCode, so text ids index the language chosen
        // last.
        MainCanvas.strings = MainCanvas.loadStrings(MainCanvas.languageCode);
        RaceGame.loadStageFile("/menuimages.pak", 7);
        MainCanvas.loadPalettes();
        CarShop.loadParts();
    }
    
    /**
     * Afterwards, loadResources must run again before drawing anything that uses panel.
     * drawWrappedText checks panel for null, but drawNavArrows and drawRatingList do not.
     */
    public void releaseResources() {
        // With screenData null, handleInput returns at once until enterScreen assigns a row again.
        this.screenData = null;
        MainCanvas.logoImage = null;
        this.background = null;
        this.panel = null;
        MainCanvas.splashImage = null;
        MainCanvas.overlayImage = null;
        CarShop.unload();
    }
    
    /**
     * Turns milliseconds into "MM:SS:FF", where the last field counts sixtieths of a second. For
     * 75500, n2 is 75, so the minutes field is 01 and the seconds field 15; i = 4530 % 60 = 30,
     * giving "01:15:30". Minutes are not capped, so 6000000 ms prints as "100:00:00".
     */
    static String formatTime(final int n) {
        // n * 60 / 1000 counts sixtieths of a second, and % 60 keeps only those within the current
        // second.
        int i = n * 60 / 1000 % 60;
        // Each field of one digit gets a leading "0" below, so every field has at least two
        // digits.
        final int n2 = n / 1000;
        String s = "";
        if (n2 / 60 < 10) {
            s = new StringBuffer().append(s).append("0").toString();
        }
        String s2 = new StringBuffer().append(s).append(n2 / 60).append(":").toString();
        if (n2 % 60 < 10) {
            s2 = new StringBuffer().append(s2).append("0").toString();
        }
        String s3 = new StringBuffer().append(s2).append(n2 % 60).append(":").toString();
        if (i < 10) {
            s3 = new StringBuffer().append(s3).append("0").toString();
        }
        return new StringBuffer().append(s3).append(i).toString();
    }
    
    /**
     * Shows the best time and best score of the arcade track as two labelled blocks separated by a
     * blank line. The text is then placed through drawWrappedText, and the y that method returns
     * is passed back to paintScreen.
     */
    protected final int drawTimeStats(final Graphics graphics, int n) {
        // -1 in savedTimes and savedScores marks a missing record, which is shown here as 00:00:00.
        int n2 = MainCanvas.savedTimes[MainCanvas.arcadeTrack];
        if (n2 == -1) {
            n2 = 0;
        }
        // Records are formatted with formatTime even though one label is string 152, so both
        // appear in clock form.
        final String formatTime = formatTime(n2);
        String s = new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(MainCanvas.strings[151]).append("\n").toString()).append(formatTime).toString()).append("\n\n").toString();
        int n3 = MainCanvas.savedScores[MainCanvas.arcadeTrack];
        if (n3 == -1) {
            n3 = 0;
        }
        final String formatTime2 = formatTime(n3);
        final String s2 = new StringBuffer().append(new StringBuffer().append(s).append(MainCanvas.strings[152]).append("\n").toString()).append(formatTime2).toString();
        // The label text is not the screen's own body text, so the cached height is invalidated.
        // drawWrappedText then measures this string each call instead of reusing the screen text's
        // height.
        MenuScreen.cachedScreenId = 0;
        n = this.drawWrappedText(graphics, s2, n);
        return n;
    }
    
    /**
     * Builds the result text for the arcade modes and lays it out through drawWrappedText. Mode 5
     * shows the finish time, mode 6 the win or place text, and mode 7 the finish time against the
     * stored score. Any other mode passes an empty string, which is not null, so the screen's body
     * text is not used in its place.
     */
    protected final int drawInfoText(final Graphics graphics, int n) {
        String s = "";
        // Mode 5: string 154 plus finish time on its own line. A loss adds string 67 and a space,
        // so the previous best sits on the same line; a win adds string 198 and a newline, so it
        // moves to the next line.
        if (RaceGame.gameMode == 5) {
            String s2 = new StringBuffer().append(s).append(MainCanvas.strings[154]).append(" ").append(formatTime(RaceGame.finishTime)).append("\n").toString();
            if (!RaceGame.raceWon) {
                s2 = new StringBuffer().append(s2).append(MainCanvas.strings[67]).append(" ").toString();
            }
            else {
                s2 = new StringBuffer().append(s2).append(MainCanvas.strings[198]).append("\n").toString();
            }
            s = new StringBuffer().append(s2).append(formatTime(MainCanvas.previousBestTime)).toString();
        }
        // Mode 6 names no time. The place text comes from string 58 + racePlace - 1, so third
        // place reads string 60.
        if (RaceGame.gameMode == 6) {
            if (RaceGame.raceWon) {
                s = MainCanvas.strings[163];
            }
            else {
                s = MainCanvas.strings[58 + RaceGame.racePlace - 1];
            }
        }
        // Mode 7 follows the same pattern as mode 5, with string 153 and previousSavedScore as the
        // reference time.
        if (RaceGame.gameMode == 7) {
            String s3 = new StringBuffer().append(s).append(MainCanvas.strings[153]).append(" ").append(formatTime(RaceGame.finishTime)).append("\n").toString();
            if (!RaceGame.raceWon) {
                s3 = new StringBuffer().append(s3).append(MainCanvas.strings[67]).append(" ").toString();
            }
            else {
                s3 = new StringBuffer().append(s3).append(MainCanvas.strings[198]).append("\n").toString();
            }
            s = new StringBuffer().append(s3).append(formatTime(MainCanvas.previousSavedScore)).toString();
        }
        // Forces a fresh measurement, as drawTimeStats does, because this text differs from the
        // screen's own body text.
        MenuScreen.cachedScreenId = 0;
        n = this.drawWrappedText(graphics, s, n);
        return n;
    }
    
    /**
     * Writes cash near the top, then builds the race result lines for career modes 1 to 3 and the
     * drift point totals, and lays them out through drawWrappedText. paintScreen passes b as false
     * only on screen -9, where mode 1 adds string 62 and mode 3 draws the place at the top instead
     * of string 66.
     */
    protected final int drawScreenInfo(final Graphics graphics, final boolean b, int n) {
        String s = "";
        // Cash is drawn at x = screenWidth with alignment 2 and at y = 3/20 of the screen height,
        // apart from the wrapped text.
        MainCanvas.drawAlignedText(graphics, new StringBuffer().append("$").append(MainCanvas.cash).toString(), MainCanvas.screenWidth, MainCanvas.screenHeight * 3 / 20, 2);
        // Mode 1 starts with the place text, so place 2 reads string 59.
        if (RaceGame.gameMode == 1) {
            s = new StringBuffer().append(MainCanvas.strings[58 + RaceGame.racePlace - 1]).append("\n").toString();
            if (!b) {
                s = new StringBuffer().append(s).append(MainCanvas.strings[62]).append("\n").toString();
            }
        }
        if (RaceGame.gameMode == 2) {
            s = new StringBuffer().append(MainCanvas.strings[67]).append(" ").append(RaceGame.energyUnit).append("\n").toString();
        }
        // In mode 3 with b false, the place goes to the top line with alignment 1 instead of into
        // the text. paintScreen also skips the screen title there.
        if (RaceGame.gameMode == 3) {
            if (b) {
                s = new StringBuffer().append(MainCanvas.strings[66]).append("\n").toString();
            }
            else {
                MainCanvas.drawAlignedText(graphics, new StringBuffer().append(MainCanvas.strings[58 + RaceGame.racePlace - 1]).append("\n").toString(), 0, MainCanvas.screenHeight / 40, 1);
            }
            s = new StringBuffer().append(s).append(MainCanvas.strings[69]).append(" ").append(RaceGame.rivalScore).append("\n").toString();
        }
        // The race drift points line appears in every case except mode 1 with b false.
        if (RaceGame.gameMode != 1 || b) {
            s = new StringBuffer().append(s).append(MainCanvas.strings[63]).append(" ").append(MainCanvas.raceDriftPoints).append("\n").toString();
        }
        // A blank line always separates the total drift points from the lines above.
        final String s2 = new StringBuffer().append(s).append("\n").append(MainCanvas.strings[65]).append(" ").append(MainCanvas.totalDriftPoints).append("\n").toString();
        MenuScreen.cachedScreenId = 0;
        n = this.drawWrappedText(graphics, s2, n);
        return n;
    }
    
    /**
     * Draws a stepped frame line along the top and bottom of a band. n and n2 are the band's top
     * and bottom y, n3 is the step position in units of screenWidth/9, and n4 is the inset. With
     * screenWidth 180 the unit is 20, so for n3 = 2 the top line runs from x 60 to 180, slopes
     * down to x 40 and continues one unit lower to x 0. The bottom line mirrors this from the
     * right, stepping between three and two units from the right edge.
     */
    protected static final void drawDivider(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        final int n5 = MainCanvas.screenWidth / 9;
        graphics.drawLine(n5 * (n3 + 1), n + n4, MainCanvas.screenWidth, n + n4);
        graphics.drawLine(0, n + n4 + n5, n5 * n3, n + n4 + n5);
        graphics.drawLine(n5 * n3, n + n4 + n5, n5 * (n3 + 1), n + n4);
        // The bottom line always steps at fixed positions three and two units from the right,
        // whatever n3 is.
        graphics.drawLine(0, n2 - n4, MainCanvas.screenWidth - n5 * 3, n2 - n4);
        graphics.drawLine(MainCanvas.screenWidth - n5 * 2, n2 - n4 - n5, MainCanvas.screenWidth, n2 - n4 - n5);
        graphics.drawLine(MainCanvas.screenWidth - n5 * 3, n2 - n4, MainCanvas.screenWidth - n5 * 2, n2 - n4 - n5);
    }
    
    /**
     * Intro screen for a race, shown on -21 with the mode title id n and the body text id n2; -1
     * skips either one. After 50 ms three bars slide in from the right over 200 ms. After another
     * 50 ms, every further 50 ms reveals one more element: stage image, title, body text. At 200
     * ms the bars are three quarters wide and n10 is 2, so only the image shows. At 300 ms the
     * bars are full width and n10 is 4, so everything shows.
     */
    protected static final void drawBackdrop(final Graphics graphics, final int n, final int n2) {
        // n3 is a margin of 1/40 of the height, and n4 is the bottom of the grey area, leaving the
        // lower tenth black for the hint labels.
        final int n3 = MainCanvas.screenHeight / 40;
        final int n4 = MainCanvas.screenHeight * 9 / 10;
        graphics.setColor(0);
        graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        graphics.setColor(3355426);
        graphics.fillRect(0, 0, MainCanvas.screenWidth, n4);
        graphics.setColor(12294400);
        drawDivider(graphics, 0, n4 - n3, 2, MainCanvas.screenHeight / 60);
        // Elapsed time since enterScreen; nothing beyond the base layers appears in the first 50
        // ms.
        int n5 = MainCanvas.getUptimeMillis() - MenuScreen.screenStartTime;
        if (n5 > 50) {
            n5 -= 50;
            // Bar width grows linearly and is capped at the screen width.
            int n6 = n5 * MainCanvas.screenWidth / 200;
            if (n6 > MainCanvas.screenWidth) {
                n6 = MainCanvas.screenWidth;
            }
            final int n7 = MainCanvas.screenHeight / 5;
            final int n8 = MainCanvas.screenHeight / 80;
            final int n9 = MainCanvas.screenHeight / 10;
            graphics.setColor(6715255);
            graphics.fillRect(MainCanvas.screenWidth - n6, n7, n6, n8);
            graphics.fillRect(MainCanvas.screenWidth - n6, n7 + n8 * 2, n6, n9);
            graphics.fillRect(MainCanvas.screenWidth - n6, n7 + n8 * 3 + n9, n6, n8);
            // This time-stage is counted from 100 ms after screen entry; n10 is the number of 50
            // ms steps since then.
            if (n5 > 50) {
                n5 -= 50;
                final int n10 = n5 / 50;
                final int n11 = n7 + n8 * 2 + n9 / 2;
                int n12 = 0;
                // Without a stage image, the body text starts below the bars and the title sits at
                // the left margin. With an image, the title moves right by its width and the text
                // starts below the image.
                int n13 = n7 + n8 * 5 + n9 + n3;
                if (MainCanvas.stageImage != null) {
                    n12 = MainCanvas.stageImage.getWidth();
                    n13 = n11 + MainCanvas.stageImage.getHeight() / 2 + n3;
                    if (n10 > 1 && MainCanvas.stageImage != null) {
                        graphics.drawImage(MainCanvas.stageImage, n3, n11 - MainCanvas.stageImage.getHeight() / 2, 0);
                    }
                }
                // Titles and text with id -1 are skipped even once their time step has passed.
                if (n10 > 2 && n != -1) {
                    MainCanvas.drawAlignedText(graphics, MainCanvas.strings[n], n12 + n3 * 2, n11 - MainCanvas.fontHeight / 2, 0);
                }
                if (n10 > 3 && n2 != -1) {
                    MainCanvas.drawWrappedText(graphics, MainCanvas.strings[n2], n3, n13, 2, MainCanvas.screenWidth, false, 0, 0);
                }
                final int n14 = MainCanvas.screenHeight / 15;
                final int n15 = MainCanvas.screenWidth * 19 / 20;
                // In arcade modes 5 and 7, the stored record for arcadeTrack is shown at the top
                // right unless it is -1 (no record).
                if (RaceGame.gameMode == 5) {
                    final int n16 = MainCanvas.savedTimes[MainCanvas.arcadeTrack];
                    if (n16 != -1) {
                        MainCanvas.drawAlignedText(graphics, new StringBuffer().append(MainCanvas.strings[67]).append(" ").append(formatTime(n16)).toString(), n15, n14, 2);
                    }
                }
                if (RaceGame.gameMode == 7) {
                    final int n17 = MainCanvas.savedScores[MainCanvas.arcadeTrack];
                    if (n17 != -1) {
                        MainCanvas.drawAlignedText(graphics, new StringBuffer().append(MainCanvas.strings[67]).append(" ").append(formatTime(n17)).toString(), n15, n14, 2);
                    }
                }
            }
        }
    }
    
    /**
     * Draws panel frame 0 at x = n and again flush with the right edge minus n, with the last draw
     * argument set to true on the left copy and false on the right copy. Passing -1 for n2 centres
     * both copies on the screen's vertical middle.
     */
    void drawNavArrows(final Graphics graphics, final int n, int n2) {
        if (n2 == -1) {
            n2 = MainCanvas.screenHeight / 2;
        }
        // The arrows are centred on y = n2 by subtracting half the frame height.
        final int n3 = n2 - this.panel.getHeight(0) / 2;
        this.panel.draw(graphics, 0, n, n3, true);
        this.panel.draw(graphics, 0, MainCanvas.screenWidth - n - this.panel.getWidth(0), n3, false);
    }
    
    /**
     * Body shop screen (-36), timed from screenStartTime. After 50 ms a band in the top half grows
     * from its centre over 400 ms and is white for its first 100 ms. After 450 ms a lower panel
     * rises from the bottom over 400 ms. Only once that rise is complete are the car, points bar,
     * item, category name, cash and price drawn. With screenHeight 200 and 250 ms elapsed, the
     * band is 50 high and starts at y 25.
     */
    void drawBodyShop(final Graphics graphics) {
        final int n = MainCanvas.screenHeight / 60;
        final int n2 = MainCanvas.getUptimeMillis() - MenuScreen.screenStartTime;
        graphics.setColor(5588002);
        graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        final int n3 = MainCanvas.screenHeight / 2;
        // n6 scales the half-height n3 by progress out of 400, and i keeps the band centred on y =
        // n3/2.
        if (n2 > 50) {
            int n5 = n2 - 50;
            if (n5 > 400) {
                n5 = 400;
            }
            final int n6 = n3 * n5 / 400;
            final int i = 0 + n3 / 2 - n6 / 2;
            if (n5 < 100) {
                graphics.setColor(16777215);
            }
            graphics.fillRect(0, i, MainCanvas.screenWidth, n6);
            graphics.setColor(11184810);
            drawDivider(graphics, i, i + n6, 3, n);
        }
        // n9 is the full height the lower panel reaches: the bottom half minus a gap of 1/30 of
        // the height.
        final int n7 = MainCanvas.screenHeight / 30;
        final int n9 = MainCanvas.screenHeight - n3 - n7;
        if (n2 > 450) {
            int n10 = 0;
            int n11 = n2 - 450;
            // n10 turns on only after the rise has finished, so the details never appear over a
            // half-drawn panel.
            if (n11 > 400) {
                n11 = 400;
                n10 = 1;
            }
            final int n12 = n9 * n11 / 400;
            graphics.setColor(6697728);
            graphics.fillRect(0, MainCanvas.screenHeight - n12, MainCanvas.screenWidth, n12);
            graphics.setColor(11184810);
            graphics.drawLine(0, MainCanvas.screenHeight - n12, MainCanvas.screenWidth, MainCanvas.screenHeight - n12);
            final int n13 = MainCanvas.screenHeight * 9 / 10;
            graphics.setColor(0);
            graphics.fillRect(0, n13, MainCanvas.screenWidth, MainCanvas.screenHeight - n13);
            graphics.setColor(11184810);
            graphics.drawLine(0, n13, MainCanvas.screenWidth, n13);
            if (n10 != 0) {
                final int n14 = (n3 - 0) / 2 + 0;
                CarShop.drawCar(graphics, MainCanvas.screenWidth / 2, n14);
                CarShop.drawPointsBar(graphics, MainCanvas.screenWidth * 1 / 20, 0 + n3 - n * 2);
                final int n15 = (MainCanvas.screenHeight - n9) / 2 + n9;
                CarShop.drawItem(graphics, MainCanvas.screenWidth / 2, n15);
                // selectedIndex indexes CarShop.categoryTextIds here, matching the maxIndex set on
                // entering -36.
                MainCanvas.drawText(graphics, MainCanvas.strings[CarShop.categoryTextIds[this.selectedIndex]], 2, MainCanvas.screenHeight - n12 + n7);
                MainCanvas.drawAlignedText(graphics, new StringBuffer().append("$").append(MainCanvas.cash).toString(), 2, 0 + n, 0);
                // Only a positive partPrice is shown. The -1 and -2 values that
                // updatePartSelection can set for owned items show no price.
                if (MainCanvas.partPrice > 0) {
                    MainCanvas.drawAlignedText(graphics, new StringBuffer().append("$").append(MainCanvas.partPrice).toString(), MainCanvas.screenWidth, 0 + n3 - n - MainCanvas.fontHeight, 2);
                }
            }
        }
    }
    
    /**
     * Upgrade screen (-11). The first 450 ms build a three-row text band and an upper frame. Once
     * the upper frame has finished at 850 ms, stage counts 100 ms steps since 450 ms, so it jumps
     * straight to 4 and reaches 5 at 950 ms. Stages above 0 to 3 therefore all appear together
     * with the arrows, grid, category name, level line and price, while cash waits for stage 5. At
     * 900 ms elapsed, stage is 4.
     */
    protected final void drawUpgradeScreen(final Graphics graphics) {
        final int n = MainCanvas.screenHeight / 60;
        final int n2 = MainCanvas.getUptimeMillis() - MenuScreen.screenStartTime;
        int stage = 0;
        // n3 is a third of a text row, used as the top margin n12 and as row spacing; n5 is one
        // row with that spacing.
        final int n3 = (0 + MainCanvas.fontHeight) / 3;
        final int n4 = MainCanvas.screenHeight * 9 / 10;
        final int n5 = MainCanvas.fontHeight + n3;
        graphics.setColor(3355426);
        graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight * 9 / 10);
        graphics.setColor(0);
        graphics.fillRect(0, n4, MainCanvas.screenWidth, MainCanvas.screenHeight * 1 / 10);
        // n6 holds three text rows, and n7 is where they start so that they end at the black
        // bottom tenth.
        final int n6 = n5 * 3;
        final int n7 = n4 - n6;
        // The text band grows from its centre over 400 ms and is white for its first 100 ms, as in
        // drawBodyShop.
        if (n2 > 50) {
            int n8 = n2 - 50;
            if (n8 > 400) {
                n8 = 400;
            }
            final int n9 = n6 * n8 / 400;
            final int n10 = n7 + n6 / 2 - n9 / 2;
            graphics.setColor(5588036);
            if (n8 < 100) {
                graphics.setColor(16777215);
            }
            graphics.fillRect(0, n10, MainCanvas.screenWidth, n9);
            graphics.setColor(14540270);
            graphics.drawLine(0, n10, MainCanvas.screenWidth, n10);
            graphics.drawLine(0, n10 + n9, MainCanvas.screenWidth, n10 + n9);
        }
        final int n11 = MainCanvas.screenWidth * 2 / 15;
        final int n12 = n3;
        final int n13 = n7 - n;
        // The upper frame between n12 and n13 opens from its middle over the next 400 ms. It is a
        // white block for the first 100 ms and then the stepped divider.
        if (n2 > 450) {
            int n14 = n2 - 50 - 400;
            if (n14 > 400) {
                n14 = 400;
                // stage is set only inside this cap branch, so it stays 0 until the frame is fully
                // open.
                stage = (n2 - 50 - 400) / 100;
            }
            final int n15 = n14 * 100 / 400;
            final int n16 = n13 - n12;
            final int n17 = n16 * n15 / 100;
            final int n18 = n12 + n16 / 2 - n17 / 2;
            final int n19 = n13 - n16 / 2 + n17 / 2;
            if (n14 < 100) {
                graphics.setColor(16777215);
                graphics.fillRect(0, n18, MainCanvas.screenWidth, n19 - n18);
            }
            else {
                graphics.setColor(12294400);
                drawDivider(graphics, n18, n19, 3, n);
            }
        }
        // n21 and n22 are the top and height of the grid box, inset from the frame by two margins
        // and one arrow unit on each side.
        final int n20 = MainCanvas.screenWidth / 9;
        final int n21 = n12 + n * 2 + n20;
        final int n22 = n13 - n * 2 - n20 - n21;
        if (stage > 0) {
            this.drawNavArrows(graphics, 0, n21 + n22 / 2);
            // Category 4 has no steps to scroll, so the up and down markers around the grid are
            // left out.
            if (this.selectedIndex != 4) {
                final int n23 = MainCanvas.screenHeight / 30;
                final int n24 = (MainCanvas.screenWidth - this.panel.getWidth(1)) / 2;
                this.panel.draw(graphics, 1, n24, n21 - this.panel.getHeight(1) - n23, false);
                this.panel.draw(graphics, 2, n24, n21 + n22 + n23, true);
            }
            this.drawGrid(this.selectedIndex, graphics, n11, n21, MainCanvas.screenWidth - n11 * 2, n22);
            if (this.selectedIndex == 4) {
                // Category 4 shows a nitro bar inside the grid, centred using the width and height
                // of titleImage, instead of curves.
                RaceGame.drawNitroBar(graphics, MainCanvas.screenWidth / 2 - MainCanvas.titleImage.getWidth() / 2, n21 + (n22 + MainCanvas.titleImage.getHeight()) / 2, MainCanvas.unlockFlags[4]);
            }
        }
        if (stage > 1) {
            MainCanvas.drawAlignedText(graphics, MainCanvas.strings[86 + this.selectedIndex], 0, n4 - n5 * 2 - n5 / 2, 1);
        }
        if (stage > 2) {
            String s;
            // For category 4 the owned count is shown out of 3. Other categories show the active
            // step (levelStars) and the owned step (unlockFlags), both one-based, so a stored 0
            // reads as 1.
            if (this.selectedIndex == 4) {
                s = new StringBuffer().append("").append(MainCanvas.unlockFlags[this.selectedIndex]).append(" / ").append(3).toString();
            }
            else {
                s = new StringBuffer().append(MainCanvas.strings[91]).append(" ").append(MainCanvas.levelStars[this.selectedIndex] + 1).append(". ").append(MainCanvas.strings[96]).append(" ").append(MainCanvas.unlockFlags[this.selectedIndex] + 1).append(".").toString();
            }
            MainCanvas.drawAlignedText(graphics, s, 0, n4 - n5 - n5 / 2, 1);
        }
        // The price is shown only while a further step exists and updateHint has put a nonzero
        // total in upgradePrice.
        if (stage > 3 && MainCanvas.unlockFlags[this.selectedIndex] < this.levelCosts[this.selectedIndex].length && MainCanvas.upgradePrice != 0) {
            MainCanvas.drawAlignedText(graphics, new StringBuffer().append("$").append(MainCanvas.upgradePrice).toString(), MainCanvas.screenWidth, n7 - n5 - n5 / 2, 2);
        }
        if (stage > 4) {
            MainCanvas.drawAlignedText(graphics, new StringBuffer().append("$").append(MainCanvas.cash).toString(), n12 + n, 2, 0);
        }
    }
    
    /**
     * Draws the growing band used by ordinary menu screens and returns how many items may be
     * shown. The band reaches 80% of the screen height 200 ms after a 50 ms delay and returns 0
     * until then. After that it returns (elapsed - 50) / 100, which starts at 2 and rises by one
     * every 100 ms: 260 ms gives 2, 360 ms gives 3. n is the lowest allowed top edge, and 0 means
     * no limit.
     */
    protected final int drawMenuBand(final Graphics graphics, final int n) {
        final int n2 = MainCanvas.screenHeight / 60;
        final int n3 = MainCanvas.getUptimeMillis() - MenuScreen.screenStartTime;
        int n4 = 0;
        graphics.setColor(0);
        graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // The checkerboard and border lines come later: the checkerboard once the band is full,
        // the border once it is taller than 1/8 of the screen.
        if (n3 > 50) {
            int n6 = n3 - 50;
            if (n6 > 200) {
                n6 = 200;
                // n4 is set only when the growth cap is hit, so items never appear while the band
                // is still growing.
                n4 = (n3 - 50) / 100;
            }
            final int n7 = n6 * 100 / 200;
            final int n8 = MainCanvas.screenHeight * 8 / 10 * n7 / 100;
            final int n9 = MainCanvas.screenHeight / 8;
            int n10 = 15645440;
            // The fill colour changes once the band passes 1/8 of the screen height, at the same
            // point where the border lines start.
            if (n8 > n9) {
                n10 = 7816192;
            }
            int n11 = MainCanvas.screenHeight / 2 - n8 / 2;
            final int n12 = n11 + n8;
            int n13 = 0;
            // When the band would start above n (below the logo on layout 4), its top is pushed
            // down to n and its filled height shrinks by the same amount. n12 still marks the
            // band's own bottom.
            if (n != 0 && n11 < n) {
                n13 = n - n11;
                n11 = n;
            }
            graphics.setColor(n10);
            graphics.fillRect(0, n11, MainCanvas.screenWidth, n8 - n13);
            if (n4 > 0) {
                this.drawCheckerboard(graphics, 5583616, n11, n12);
            }
            if (n8 > n9) {
                graphics.setColor(15645440);
                graphics.drawLine(0, n11, MainCanvas.screenWidth, n11);
                graphics.drawLine(0, n12, MainCanvas.screenWidth, n12);
                graphics.setColor(11167266);
                drawDivider(graphics, n11, n12, 2, n2);
            }
        }
        return n4;
    }
    
    /**
     * Animates two squares on a grid of cells screenWidth/6 wide between y n2 and n3, following a
     * sine over 2000 ms. The second square's size is the cell size minus the first's, so one grows
     * while the other shrinks. Each square is centred in its cell and jumps to a random cell when
     * its size reaches 0.
     */
    void drawCheckerboard(final Graphics graphics, final int n, final int n2, final int n3) {
        final int n4 = MainCanvas.screenWidth / 6;
        // n5 is the number of whole cell rows that fit in the band, which limits the random row
        // choice.
        final int n5 = (n3 - n2) / n4;
        // animStartTime is restarted once 2000 ms have passed, so the sine angle n6 * 360 / 2000
        // runs through one full turn per cycle.
        int n6 = MainCanvas.getUptimeMillis() - this.animStartTime;
        if (n6 > 2000) {
            this.animStartTime = MainCanvas.getUptimeMillis();
            n6 = 0;
        }
        graphics.setColor(n);
        final int n7 = (256 + Car.sin(n6 * 360 / 2000)) * n4 / 512;
        // A new cell is picked only at the moment the square's size is 0, so the square never
        // jumps while visible.
        if (n7 == 0) {
            this.animCol1 = RaceGame.randomInt(6);
            this.animRow1 = RaceGame.randomInt(n5);
        }
        // Offsetting by half the unused cell space centres the square; the second square uses n7 /
        // 2, which equals (n4 - n9) / 2.
        final int n8 = (n4 - n7) / 2;
        graphics.fillRect(this.animCol1 * n4 + n8, n2 + this.animRow1 * n4 + n8, n7, n7);
        final int n9 = n4 - n7;
        if (n9 == 0) {
            this.animCol2 = RaceGame.randomInt(6);
            this.animRow2 = RaceGame.randomInt(n5);
        }
        graphics.fillRect(this.animCol2 * n4 + n7 / 2, n2 + this.animRow2 * n4 + n7 / 2, n9, n9);
    }
    
    /**
     * Lays out a screen's body text in the window from 5/20 to 15/20 of the screen height and
     * returns the y that MainCanvas.drawWrappedText returns, which paintScreen uses to place items
     * below. With null graphics it only measures and stores the line count in optionCount;
     * handleAction does this after entering most screens. wrappedText is the height reserved for
     * the items that follow. Text taller than the window scrolls from the top by subSelection
     * lines; shorter text is centred together with that reserved height.
     */
    int drawWrappedText(final Graphics graphics, String s, int wrappedText) {
        // Layout 3 switches this flag off for every MainCanvas.drawWrappedText call here.
        final boolean b = this.screenData[5] != 3;
        final int n = MainCanvas.screenHeight * 5 / 20;
        final int n2 = MainCanvas.screenHeight * 15 / 20;
        int n3 = 0;
        // null stands for the screen's own body text, screenData[4].
        if (s == null) {
            s = MainCanvas.strings[this.screenData[4]];
        }
        // Some screens replace the text: -23 picks from screenTextIds using
        // MainCanvas.currentScreen.selectedIndex, -28 shows the race place, and -64 adds or swaps
        // text by the submitted rank.
        if (this.screenId == -23) {
            s = MainCanvas.strings[MenuScreen.screenTextIds[MainCanvas.currentScreen.selectedIndex]];
        }
        if (this.screenId == -28) {
            s = new StringBuffer().append(" ").append(MainCanvas.strings[58 + RaceGame.racePlace - 1]).toString();
        }
        // A submitted rank of 1 to 10 appends string 197 to the body text; any other rank, 0
        // included, shows string 196 alone.
        if (this.screenId == -64) {
            if (FF3.session.submittedRank > 0 && FF3.session.submittedRank < 11) {
                s = new StringBuffer().append(s).append(" ").append(MainCanvas.strings[197]).toString();
            }
            else {
                s = MainCanvas.strings[196];
            }
        }
        // Screen -68 stacks three texts 5 px apart, with the middle one showing 10 - ratingIndex
        // and rating string 176 + ratingIndex. It returns the y after the second text plus 12 and
        // skips caching and scrolling.
        if (this.screenId == -68) {
            final int n4 = MainCanvas.screenHeight * 5 / 20;
            final int n6 = 5;
            wrappedText = MainCanvas.drawWrappedText(graphics, MainCanvas.strings[200], 5, n4, 2, MainCanvas.screenWidth, b, 0, n2) + n6;
            wrappedText = MainCanvas.drawWrappedText(graphics, new StringBuffer().append(new StringBuffer().append(10 - GameSession.ratingIndex).append(" ").toString()).append(MainCanvas.strings[176 + GameSession.ratingIndex]).toString(), 5, wrappedText, 2, MainCanvas.screenWidth, b, 0, n2) + n6;
            MainCanvas.drawWrappedText(graphics, MainCanvas.strings[201], 5, wrappedText, 2, MainCanvas.screenWidth, b, 0, n2);
            wrappedText += 12;
            return wrappedText;
        }
        // The measurement is reused only while the same screen is drawn with no reserved height. A
        // nonzero wrappedText re-measures on every call, and measuring at y 0 with null graphics
        // draws nothing.
        if (MenuScreen.cachedScreenId != this.screenId || wrappedText != 0) {
            final int wrappedTextHeight = MainCanvas.drawWrappedText(null, s, 5, 0, 2, MainCanvas.screenWidth, b, 0, 0);
            MenuScreen.cachedScreenId = this.screenId;
            this.textHeight = wrappedTextHeight;
        }
        int n7;
        // Scrolling is chosen only when the measured height is larger than the window's height.
        if (this.textHeight > n2 - n) {
            n3 = 1;
        }
        int subSelection = 0;
        // A scrolled view starts at the window top and passes subSelection as the first line to
        // draw. The up marker appears once it is above 0, and the down marker appears after
        // drawing while wrapLineCount is nonzero.
        if (n3 != 0) {
            n7 = n;
            subSelection = this.subSelection;
            if (graphics != null && this.panel != null && subSelection != 0) {
                final int n8 = (MainCanvas.screenWidth - this.panel.getWidth(1)) / 2;
                this.panel.draw(graphics, 1, n8, n7 - this.panel.getHeight(1) * 2, false);
            }
        }
        else {
            // Centres text and reserved block together. With screenHeight 200 the window is
            // 50..150, so a 40 px text and a 20 px block give n7 = (150 - 50 - 40 - 20) / 2 + 50 =
            // 70.
            n7 = (n2 - n - this.textHeight - wrappedText) / 2 + n;
        }
        wrappedText = MainCanvas.drawWrappedText(graphics, s, 5, n7, 2, MainCanvas.screenWidth, b, subSelection, n2);
        // Only the measuring pass records the line count; subSelection scrolling in handleInput is
        // clamped to it.
        if (graphics == null) {
            this.optionCount = MainCanvas.wrapLineCount;
        }
        else if (n3 != 0 && this.panel != null && MainCanvas.wrapLineCount != 0) {
            this.panel.draw(graphics, 2, (MainCanvas.screenWidth - this.panel.getWidth(1)) / 2, n2, false);
        }
        // Screen -25 adds a right-aligned column of values at x = screenWidth - 5, one row per
        // fontHeight + 2 px, next to the body text lines.
        if (this.screenId == -25) {
            int n9 = n7;
            MainCanvas.drawAlignedText(graphics, new StringBuffer().append("").append(MainCanvas.totalDriftPoints).toString(), MainCanvas.screenWidth - 5, n9, 2);
            n9 += (2 + MainCanvas.fontHeight);
            MainCanvas.drawAlignedText(graphics, new StringBuffer().append("$").append(MainCanvas.cash).toString(), MainCanvas.screenWidth - 5, n9, 2);
            n9 += (2 + MainCanvas.fontHeight);
            // The progress value is the level group out of 6: levelIndex 7 is group 2, shown as
            // "3/6".
            MainCanvas.drawAlignedText(graphics, new StringBuffer().append("").append(MainCanvas.levelIndex / 3 + 1).append("/").append(6).toString(), MainCanvas.screenWidth - 5, n9, 2);
            n9 += (2 + MainCanvas.fontHeight);
            int n10 = MainCanvas.topSpeed;
            int n11 = MainCanvas.topDriftSpeed;
            // With useMph both values are shown at 62%, so 50 becomes 31.
            if (MainCanvas.useMph) {
                n10 = n10 * 62 / 100;
                n11 = n11 * 62 / 100;
            }
            MainCanvas.drawAlignedText(graphics, new StringBuffer().append("").append(n10).toString(), MainCanvas.screenWidth - 5, n9, 2);
            n9 += (2 + MainCanvas.fontHeight);
            MainCanvas.drawAlignedText(graphics, new StringBuffer().append("").append(n11).toString(), MainCanvas.screenWidth - 5, n9, 2);
            n9 += (2 + MainCanvas.fontHeight);
            MainCanvas.drawAlignedText(graphics, new StringBuffer().append("").append(MainCanvas.bestDriftBonus).toString(), MainCanvas.screenWidth - 5, n9, 2);
        }
        return wrappedText;
    }
    
    /**
     * n is the first visible item, the local itemCount is the highlighted row within the visible
     * window, and itemCount2 is the end index. On the generic path, items appear as
     * drawMenuBand reveals them, and the highlight b is drawn only once all of them are
     * visible.
     */
    protected final void paintScreen(final Graphics graphics) {
        // n is the first visible item and n3 the running y. itemCount is the highlighted row
        // within the visible window, and itemCount2 ends the item loop.
        int n = 0;
        int itemCount = this.cursor;
        int fontHeight = MainCanvas.screenHeight / 2;
        final int n2 = MainCanvas.fontHeight + 4;
        boolean b = true;
        int itemCount2 = this.itemCount;
        boolean b2 = true;
        int n3 = 1;
        // The three special screens draw their own backgrounds with timed reveals. They leave b
        // and b2 true, so items, highlight and body text are drawn from the first frame.
        if (this.screenId == -21) {
            drawBackdrop(graphics, MainCanvas.modeTitleId, MainCanvas.introTextId);
        }
        else if (this.screenId == -11) {
            this.drawUpgradeScreen(graphics);
        }
        else if (this.screenId == -36) {
            this.drawBodyShop(graphics);
        }
        else {
            int offset = 0;
            // Layout 4 keeps the band below the logo, at 110% of the logo height plus 1. A 40 px
            // logo gives 45. Other layouts start their content at 1/8 of the height.
            if (this.screenData[5] == 4) {
                offset = MainCanvas.logoImage.getHeight() * 110 / 100 + 1;
            }
            else {
                n3 = MainCanvas.screenHeight / 8;
            }
            b = false;
            // The reveal count from drawMenuBand limits the item loop. b2 holds body text back
            // until the first items appear.
            itemCount2 = this.drawMenuBand(graphics, offset);
            b2 = itemCount2 > 0;
            if (itemCount2 > this.itemCount) {
                b = true;
                itemCount2 = this.itemCount;
            }
        }
        // Each item row is fontHeight + 5 px high, while the highlight bar n2 is fontHeight + 4.
        final int n4 = MainCanvas.fontHeight + 5;
        int n6 = 1;
        // On layout 4 the logo is drawn centred and items are centred between the logo bottom and
        // the black bottom tenth; other screens centre items on half the height.
        if (this.screenData[5] == 4) {
            graphics.drawImage(MainCanvas.logoImage, (MainCanvas.screenWidth - MainCanvas.logoImage.getWidth()) / 2, n3, 0);
            n3 += MainCanvas.logoImage.getHeight();
            fontHeight = n3 + (MainCanvas.screenHeight * 9 / 10 - n3) / 2;
        }
        else if (this.screenData[3] != -1) {
            int n7 = this.screenData[3];
            if (this.screenId == -34) {
                if (!RaceGame.raceWon) {
                    n7 = 138;
                }
                else if (RaceGame.gameMode == 6) {
                    n7 = 22;
                }
            }
            // The level and track pickers use the selected level name as title, drawn with
            // alignment 0 instead of 1. A counter out of 6 groups or 7 tracks goes at the top
            // right.
            if (this.screenId == -22) {
                n6 = 0;
                final String sText = new StringBuffer().append("").append(this.selectedIndex + 1).append("/").append(6).toString();
                n7 = RaceGame.getLevelNameTextId(this.selectedIndex, false);
                MainCanvas.drawAlignedText(graphics, sText, MainCanvas.screenWidth - 5, MainCanvas.screenHeight / 40, 2);
            }
            if (this.screenId == -31) {
                n6 = 0;
                final String sText2 = new StringBuffer().append("").append(this.selectedIndex + 1).append("/").append(7).toString();
                n7 = RaceGame.getLevelNameTextId(this.selectedIndex, true);
                MainCanvas.drawAlignedText(graphics, sText2, MainCanvas.screenWidth - 5, MainCanvas.screenHeight / 40, 2);
            }
            // Screen -9 in mode 3 draws no title because drawScreenInfo puts the place text on
            // that line.
            if (this.screenId != -9 || RaceGame.gameMode != 3) {
                String s = MainCanvas.strings[n7];
                // -32 and -33 title the page with the arcade track name, and -32 appends its own
                // table title.
                if (this.screenId == -32 || this.screenId == -33) {
                    s = MainCanvas.strings[RaceGame.getLevelNameTextId(this.selectedIndex, true)];
                    if (this.screenId == -32) {
                        s = new StringBuffer().append(s).append(" ").append(MainCanvas.strings[n7]).toString();
                    }
                }
                MainCanvas.drawAlignedText(graphics, s, 0, MainCanvas.screenHeight / 40, n6);
            }
        }
        if (this.screenId == -7 || this.screenId == -24 || this.screenId == -66) {
            MainCanvas.drawLogos(graphics, true, true);
        }
        if (this.screenId == -35) {
            MainCanvas.drawLogos(graphics, true, false);
        }
        if (this.screenId == -32 || this.screenId == -25) {
            MainCanvas.drawLogos(graphics, false, true);
        }
        int n8 = 0;
        // n8 is the height of the item block. Past half the screen height the list scrolls: it
        // shows H/2/n4 rows and keeps the cursor on the last visible row. With H 200 and
        // fontHeight 10, n4 is 15 and 6 rows fit. A cursor of 8 makes n = 3, so items 3..8 show
        // with row 5 highlighted.
        if (this.itemCount != 0) {
            n8 = this.itemCount * n4 - 5;
            if (this.screenData[5] == 5) {
                n8 += n4;
            }
            if (n8 > MainCanvas.screenHeight * 5 / 10) {
                itemCount2 = MainCanvas.screenHeight * 5 / 10 / n4;
                n8 = itemCount2 * n4 - 5;
                final int n9 = (MainCanvas.screenWidth - this.panel.getWidth(1)) / 2;
                // The down marker hides once the cursor is on the last item, and the up marker
                // shows once the cursor is beyond the first window.
                if (this.cursor != this.itemCount - 1) {
                    this.panel.draw(graphics, 2, n9, MainCanvas.screenHeight * 8 / 10, false);
                }
                if (this.cursor >= itemCount2) {
                    n = this.cursor - itemCount2 + 1;
                    itemCount = itemCount2 - 1;
                    itemCount2 += n;
                    this.panel.draw(graphics, 1, n9, MainCanvas.screenHeight * 5 / 20, false);
                }
            }
            // The item block is centred on the y held in fontHeight, which is half the screen or
            // the logo-based centre.
            n3 = fontHeight - n8 / 2;
        }
        // b2 holds the body text back until drawMenuBand starts revealing items. The special
        // screens drawn above keep it true.
        if (b2) {
            // Body text is laid out with n8 reserved, and n3 then moves below the text plus one
            // row, so the items follow it.
            if (this.screenId == -8 || this.screenId == -40 || this.screenId == -9) {
                n3 = n4 + this.drawScreenInfo(graphics, this.screenId != -9, n8);
            }
            if (this.screenData[4] != 0) {
                n3 = n4 + this.drawWrappedText(graphics, null, n8);
            }
            if (this.screenId == -34) {
                n3 = n4 + this.drawInfoText(graphics, n8);
            }
            if (this.screenId == -32) {
                n3 = n4 + this.drawTimeStats(graphics, n8);
            }
        }
        if (this.screenData != null && itemCount2 != 0) {
            if (b) {
                // The highlight row is the visible index times the row height. Layout 5 shifts it
                // one extra row when it falls on index 3, matching the gap the loop inserts.
                int n10 = n3 + itemCount * n4 - 2;
                if (this.screenData[5] == 5 && itemCount == 3) {
                    n10 += n4;
                }
                graphics.setColor(11176004);
                graphics.fillRect(0, n10, MainCanvas.screenWidth, n2);
            }
            for (int i = n; i < itemCount2; ++i) {
                String str = MainCanvas.strings[this.screenData[6 + i]];
                if (this.screenData[5] == 5 && i == 3) {
                    n3 += n4;
                }
                // Toggle items get a state word. Sound appends string 5 when on and 4 when off;
                // units append string 6 when useMph is set and 7 otherwise.
                if (this.itemActions[i] >= 50 && this.itemActions[i] < 52) {
                    if (this.itemActions[i] == 50) {
                        str = new StringBuffer().append(str).append(" ").append(MainCanvas.strings[4 + (MainCanvas.soundOn ? 1 : 0)]).toString();
                    }
                    if (this.itemActions[i] == 51) {
                        str = new StringBuffer().append(str).append(" ").append(MainCanvas.strings[6 + (MainCanvas.useMph ? 0 : 1)]).toString();
                    }
                }
                MainCanvas.drawAlignedText(graphics, str, 0, n3, 1);
                n3 += n4;
            }
            n3 -= 5;
        }
        // On the pickers, a locked group or track has no items, and string 101 is shown centred
        // instead.
        if (this.screenId == -22 || this.screenId == -31) {
            this.drawNavArrows(graphics, 0, -1);
            if (this.itemCount == 0) {
                MainCanvas.drawAlignedText(graphics, MainCanvas.strings[101], MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, 1);
            }
        }
        // The online screens below are drawn only while GameSession.isCngOperator is set.
        if (GameSession.isCngOperator) {
            if (this.screenId == -56) {
                this.drawRatingList(graphics);
            }
            if (this.screenId == -44) {
                // -44 is a two-field form with 20 px rows. Each field gets a black 15 px box, 10
                // px in from either side, when it is the active field.
                final int n11 = 20;
                final int n12 = n11 >> 1;
                final int n13 = (MainCanvas.screenHeight >> 1) - 40;
                final int n14 = 20;
                final int n15 = MainCanvas.screenWidth - n11;
                final int n16 = 15;
                final String sText3 = GameSession.nameBuffer.toString();
                final String sText4 = GameSession.codeBuffer.toString();
                MainCanvas.drawAlignedText(graphics, MainCanvas.strings[214], MainCanvas.screenWidth / 2, n13, 1);
                final int n17 = n13 + n14;
                // editingNickname picks the active field: the nickname when true, the code when
                // false.
                if (GameSession.editingNickname) {
                    graphics.setColor(0);
                    graphics.fillRect(n12, n17 - 3, n15, n16);
                    // caretPos cycles 0..9 through handleInput, so the caret "_" shows on 8 of
                    // every 10 input calls and hides on 2.
                    if (GameSession.caretPos < 8) {
                        int n18 = 0;
                        if (sText3.length() > 0) {
                            // While lastKeyPos is 0 or more, the caret sits before the last
                            // character of the nickname rather than after it.
                            n18 = GameSession.lastKeyPos >= 0 ? 1 : 0;
                        }
                        MainCanvas.drawAlignedText(graphics, "_", n12 + 15 + MainCanvas.measureText(sText3.substring(0, sText3.length() - n18)), n17 + 1, 0);
                    }
                }
                MainCanvas.drawAlignedText(graphics, sText3, n12 + 15, n17, 0);
                final int n19 = n17 + n14;
                MainCanvas.drawAlignedText(graphics, MainCanvas.strings[212], MainCanvas.screenWidth / 2, n19, 1);
                final int n20 = n19 + n14;
                if (!GameSession.editingNickname) {
                    graphics.setColor(0);
                    graphics.fillRect(n12, n20 - 3, n15, n16);
                    if (GameSession.caretPos < 8) {
                        MainCanvas.drawAlignedText(graphics, "_", n12 + 40 + MainCanvas.measureText(sText4), n20 + 1, 0);
                    }
                }
                MainCanvas.drawAlignedText(graphics, sText4, n12 + 40, n20, 0);
            }
            // Leaderboard page: ratingStep 0, 1 and 2 show entries 0-3, 4-7 and 8-9, each limited
            // by the number of names. Every entry takes two 15 px lines, one for name and one for
            // score. A result below 1 shows string 162 only.
            if (this.screenId == -53) {
                final int n21 = MainCanvas.screenWidth >> 1;
                int n22 = 40;
                final int n23 = 15;
                if (FF3.session.leaderboardResult < 1) {
                    MainCanvas.drawAlignedText(graphics, MainCanvas.strings[162], n21, MainCanvas.screenHeight >> 1, 1);
                }
                else {
                    int i = 0;
                    int length = 0;
                    switch (GameSession.ratingStep) {
                        case 0: {
                            i = 0;
                            length = ((FF3.session.client.names.length > 4) ? 4 : FF3.session.client.names.length);
                            break;
                        }
                        case 1: {
                            i = 4;
                            length = ((FF3.session.client.names.length > 8) ? 8 : FF3.session.client.names.length);
                            break;
                        }
                        case 2: {
                            i = 8;
                            length = ((FF3.session.client.names.length > 10) ? 10 : FF3.session.client.names.length);
                            break;
                        }
                    }
                    while (i < length) {
                        MainCanvas.drawAlignedText(graphics, new StringBuffer().append("").append(i + 1).append(". ").append(FF3.session.client.names[i]).toString(), 10, n22, 0);
                        n22 += n23;
                        MainCanvas.drawAlignedText(graphics, new StringBuffer().append(MainCanvas.strings[161]).append(" ").append(FF3.session.client.scores[i]).toString(), n21, n22, 1);
                        n22 += n23;
                        ++i;
                    }
                    String s2 = new StringBuffer().append(MainCanvas.strings[164]).append(" ").append(FF3.session.client.rank).append(" of ").append(FF3.session.client.total).toString();
                    // A rank below 1 replaces the "rank of total" line with string 168.
                    if (FF3.session.client.rank < 1) {
                        s2 = MainCanvas.strings[168];
                    }
                    MainCanvas.drawAlignedText(graphics, s2, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight - MainCanvas.fontHeight - 30, 1);
                }
            }
        }
        // The row's left hint id decides whether the labels are drawn at all. The labels drawn are
        // the current static hints, which updateHint or updatePartSelection may have changed.
        if (this.screenData != null && this.screenData[1] != 0) {
            drawBottomHints(graphics);
        }
    }
    
    /**
     * Draws the left and right soft key labels along the bottom, skipping a label whose id is 0.
     * The left label goes at x 2 and the right one flush right; hardwareKeyMode swaps the sides.
     */
    static void drawBottomHints(final Graphics graphics) {
        if (MenuScreen.leftHintIndex != 0) {
            final String s = MainCanvas.strings[MenuScreen.leftHintIndex];
            int n = 2;
            if (MainCanvas.hardwareKeyMode) {
                n = MainCanvas.screenWidth - MainCanvas.measureTextReversed(s) - 2;
            }
            MainCanvas.drawText(graphics, s, n, MainCanvas.screenHeight - MainCanvas.fontHeight - 2);
        }
        if (MenuScreen.rightHintIndex != 0) {
            final String s2 = MainCanvas.strings[MenuScreen.rightHintIndex];
            int n2 = 2;
            if (!MainCanvas.hardwareKeyMode) {
                n2 = MainCanvas.screenWidth - MainCanvas.measureTextReversed(s2) - 2;
            }
            MainCanvas.drawText(graphics, s2, n2, MainCanvas.screenHeight - MainCanvas.fontHeight - 2);
        }
    }
    
    /**
     * Flips the option of the highlighted item: 50 toggles sound, starting a sound when turned on
     * and stopping playback when turned off; 51 toggles useMph. Other actions are ignored.
     */
    void toggleOption() {
        final int n = this.itemActions[this.cursor];
        if (n == 50) {
            MainCanvas.soundOn = !MainCanvas.soundOn;
            if (MainCanvas.soundOn) {
                SoundPlayer.playSound(2, 1 | SoundPlayer.beatTicks);
            }
            else {
                SoundPlayer.stopSound();
            }
        }
        if (n == 51) {
            MainCanvas.useMph = !MainCanvas.useMph;
        }
    }
    
    /**
     * Handles one frame of keys for the current screen. Online screens are handled first, then the
     * cursor keys 5 and 6 and the select keys 1 and 7, the back key 2, the selection keys 3 and 4,
     * and finally screen-specific up and down. consumeKey clears a press once read, so each check
     * in the order below takes a key before later ones see it.
     */
    protected final void handleInput() {
        boolean b = false;
        if (this.screenData == null) {
            return;
        }
        // These are the screens on which handleAction starts a session request, so keys are
        // ignored on them while online.
        if (GameSession.isCngOperator && (this.screenId == -54 || this.screenId == -57 || this.screenId == -60 || this.screenId == -45 || this.screenId == -63)) {
            return;
        }
        if (GameSession.isCngOperator) {
            // On the rating list, keys 11 and 6 move the highlight down and 10 and 5 move it up,
            // scrolling the window when the highlight leaves it. Entering -56 sets index 5 and
            // scroll 2, so one press of key 6 gives index 6, and if ratingBase is 6 or less the
            // scroll becomes 3.
            if (this.screenId == -56) {
                if (MainCanvas.consumeKey(11) || MainCanvas.consumeKey(6)) {
                    ++GameSession.ratingIndex;
                    if (GameSession.ratingIndex > 9) {
                        GameSession.ratingIndex = 9;
                    }
                    // ratingIndex stays in 0..9 and ratingScroll in 0..10 - ratingBase, the range
                    // drawRatingList can show.
                    if (GameSession.ratingIndex > GameSession.ratingBase - 1) {
                        ++GameSession.ratingScroll;
                        if (GameSession.ratingScroll > 10 - GameSession.ratingBase) {
                            GameSession.ratingScroll = 10 - GameSession.ratingBase;
                        }
                    }
                }
                else if (MainCanvas.consumeKey(10) || MainCanvas.consumeKey(5)) {
                    --GameSession.ratingIndex;
                    if (GameSession.ratingIndex < 0) {
                        GameSession.ratingIndex = 0;
                    }
                    if (GameSession.ratingIndex < 10 - GameSession.ratingBase) {
                        --GameSession.ratingScroll;
                        if (GameSession.ratingScroll < 0) {
                            GameSession.ratingScroll = 0;
                        }
                    }
                }
                // Back runs the row's back action when nonzero, and select runs the highlighted
                // item's action; the general handling below is skipped for this screen.
                if (MainCanvas.consumeKey(2) && this.screenData[0] != 0) {
                    this.handleAction(this.screenData[0]);
                }
                if (MainCanvas.consumeKey(1) || MainCanvas.consumeKey(7)) {
                    this.handleAction(this.itemActions[this.cursor]);
                }
                return;
            }
            if (this.screenId == -44) {
                if (GameSession.editingNickname && GameSession.lastKeyPos >= 0 && --GameSession.lastKeyPos < 0) {
                    GameSession.networkError = true;
                    GameSession.phase = -1;
                }
                // caretPos goes 0 to 9 and then restarts at 0, a ten-call cycle used for the caret
                // blink in paintScreen.
                if (GameSession.caretPos++ > 8) {
                    GameSession.caretPos = 0;
                }
                // keyOne or keyEight switches the active field between nickname and code; other
                // keys go to handleKey for the active buffer.
                if (MainCanvas.lastKeyCodeRaw == MainCanvas.keyOne || MainCanvas.lastKeyCodeRaw == MainCanvas.keyEight) {
                    GameSession.editingNickname = !GameSession.editingNickname;
                }
                if (GameSession.editingNickname) {
                    FF3.session.handleKey(GameSession.nameBuffer);
                }
                else {
                    FF3.session.handleKey(GameSession.codeBuffer);
                }
                // Clearing the raw code keeps the same press from reaching handleKey again on the
                // next call.
                MainCanvas.lastKeyCodeRaw = MainCanvas.noKeyCode;
                if (MainCanvas.consumeKey(2) && this.screenData[0] != 0) {
                    this.handleAction(this.screenData[0]);
                }
                if (MainCanvas.consumeKey(1)) {
                    this.handleAction(this.itemActions[this.cursor]);
                }
                return;
            }
        }
        // The cursor wraps: key 5 on item 0 goes to the last item, key 6 on the last goes to 0.
        // With no items the cursor stays put.
        if (this.itemCount > 0) {
            if (MainCanvas.consumeKey(5)) {
                if (--this.cursor < 0) {
                    this.cursor = this.itemCount - 1;
                }
            }
            else if (MainCanvas.consumeKey(6) && ++this.cursor == this.itemCount) {
                this.cursor = 0;
            }
        }
        // On toggle items the select keys flip the option in place instead of dispatching through
        // handleAction.
        if (this.itemActions[this.cursor] >= 50 && this.itemActions[this.cursor] < 52) {
            if (MainCanvas.consumeKey(1) || MainCanvas.consumeKey(7)) {
                this.toggleOption();
            }
        }
        else if (MainCanvas.consumeKey(7) || MainCanvas.consumeKey(1)) {
            this.handleAction(this.itemActions[this.cursor]);
        }
        // Back from -11, -30 or -2 saves progress first. When resumed from pause, -4 and -39 go
        // straight back to the game and -5 and -23 run action 29; otherwise the row's back action
        // runs when nonzero.
        if (MainCanvas.consumeKey(2)) {
            if (this.screenId == -11 || this.screenId == -30 || this.screenId == -2) {
                MainCanvas.saveProgress();
            }
            if (MainCanvas.resumedFromPause && (this.screenId == -4 || this.screenId == -39)) {
                RaceGame.changeState(MainCanvas.STATE_GAME);
            }
            else if (MainCanvas.resumedFromPause && (this.screenId == -5 || this.screenId == -23)) {
                this.handleAction(29);
            }
            else if (this.screenData[0] != 0) {
                this.handleAction(this.screenData[0]);
            }
        }
        // b records a change of selectedIndex, which the upgrade screen, body shop and pickers
        // react to below.
        if (MainCanvas.consumeKey(3) && !this.inputLocked) {
            --this.selectedIndex;
            b = true;
            if (this.selectedIndex < 0) {
                this.selectedIndex = this.maxIndex;
            }
        }
        if (MainCanvas.consumeKey(4) && !this.inputLocked) {
            ++this.selectedIndex;
            b = true;
            if (this.selectedIndex > this.maxIndex) {
                this.selectedIndex = 0;
            }
        }
        // On the upgrade screen, changing category sets subSelection to the active step, or 0 for
        // category 4. Key 6 lowers the step and key 5 raises it, wrapping over 0..optionCount.
        // updateHint runs on every call so that price and hints follow the step.
        if (this.screenId == -11) {
            if (b) {
                if (this.selectedIndex != 4) {
                    this.subSelection = MainCanvas.levelStars[this.selectedIndex];
                }
                else {
                    this.subSelection = 0;
                }
            }
            if (MainCanvas.consumeKey(6) && !this.inputLocked) {
                --this.subSelection;
                if (this.subSelection < 0) {
                    this.subSelection = this.optionCount;
                }
            }
            if (MainCanvas.consumeKey(5) && !this.inputLocked) {
                ++this.subSelection;
                if (this.subSelection > this.optionCount) {
                    this.subSelection = 0;
                }
            }
            this.updateHint();
        }
        else if (this.screenId == -36) {
            boolean b2 = false;
            if (MainCanvas.consumeKey(5) && !this.inputLocked) {
                --this.subSelection;
                b2 = true;
                if (this.subSelection < 0) {
                    this.subSelection = this.optionCount;
                }
            }
            if (MainCanvas.consumeKey(6) && !this.inputLocked) {
                ++this.subSelection;
                b2 = true;
                if (this.subSelection > this.optionCount) {
                    this.subSelection = 0;
                }
            }
            if (b || b2) {
                this.updatePartSelection(b);
            }
        }
        else {
            // Elsewhere, held keys scroll wrapped text one line per call, clamped to
            // 0..optionCount, with no wrap.
            if (MainCanvas.isKeyHeld(5) && --this.subSelection < 0) {
                this.subSelection = 0;
            }
            if (MainCanvas.isKeyHeld(6) && ++this.subSelection > this.optionCount) {
                this.subSelection = this.optionCount;
            }
        }
        // A new group or track on the pickers recomputes the items and the cursor.
        if (b && (this.screenId == -22 || this.screenId == -31)) {
            this.resetScroll(this.screenId);
        }
    }
    
    /**
     * Prepares the upgrade screen for the current category and step. It sets optionCount to the
     * number of steps, upgradePrice to what the chosen step costs, and the left hint to 97 when a
     * purchase is pending or 104 otherwise. For categories 0 to 3 the price sums every step from
     * the owned one up to the selected one: owning step 1 and selecting step 3 in category 0 costs
     * 1000 + 1750 = 2750.
     */
    void updateHint() {
        this.optionCount = 0;
        if (this.selectedIndex != 4) {
            this.optionCount = this.levelCosts[this.selectedIndex].length;
        }
        int n = 104;
        MainCanvas.upgradePrice = 0;
        // Category 4 is always the buy hint and costs its next step while fewer than 3 are owned.
        // Once 3 are owned the price stays 0 and paintScreen shows none.
        if (this.selectedIndex == 4) {
            n = 97;
            if (MainCanvas.unlockFlags[4] < 3) {
                MainCanvas.upgradePrice = this.levelCosts[4][MainCanvas.unlockFlags[4]];
            }
        }
        else if (this.subSelection > MainCanvas.unlockFlags[this.selectedIndex]) {
            for (int i = MainCanvas.unlockFlags[this.selectedIndex]; i < this.subSelection; ++i) {
                MainCanvas.upgradePrice += this.levelCosts[this.selectedIndex][i];
            }
            // pendingState keeps the step that action 23 applies after a purchase is confirmed.
            MainCanvas.pendingState = this.subSelection;
            n = 97;
        }
        // setHints runs only when the left label actually changes.
        if (MenuScreen.leftHintIndex != n) {
            setHints(n, 10);
        }
    }
    
    /**
     * Previews the selected part option through CarShop and refreshes optionCount, partPrice and
     * the hints. With b set, as after a category change, the option first jumps to the equipped
     * one. The left hint is 97 when a price is due, 0 (hidden) when the option is the equipped one
     * and nothing is due, and 188 otherwise.
     */
    void updatePartSelection(final boolean b) {
        if (b) {
            this.subSelection = CarShop.equipped[this.selectedIndex] - 0;
        }
        CarShop.select(this.selectedIndex, this.subSelection);
        this.optionCount = CarShop.prices[this.selectedIndex].length;
        // Category 0 has one fewer option step than its price list length.
        if (this.selectedIndex == 0) {
            --this.optionCount;
        }
        int n = 188;
        MainCanvas.partPrice = CarShop.getPrice();
        if (MainCanvas.partPrice > 0) {
            n = 97;
        }
        else if (CarShop.equipped[this.selectedIndex] == this.subSelection) {
            n = 0;
        }
        setHints(n, 10);
    }
    
    /**
     * A level group on -22 is locked past the player's current group: levelIndex 4 is group 1, so
     * groups 2 to 5 are locked. A track on -31 is locked from maxTier onward.
     */
    boolean isLocked() {
        boolean b = false;
        if (this.screenId == -22 && MainCanvas.levelIndex / 3 < this.selectedIndex) {
            b = true;
        }
        if (this.screenId == -31 && RaceGame.maxTier <= this.selectedIndex) {
            b = true;
        }
        return b;
    }
    
    /**
     * Sets the item list of the pickers for the current selection: all row items, none when
     * locked, or for the player's current group on -22 only levelIndex % 3 + 2 items with the
     * cursor on the last. levelIndex 7 gives 3 items and cursor 2, which setupRace turns back into
     * level 2 * 3 + 2 - 1 = 7.
     */
    void resetScroll(final int n) {
        this.cursor = 0;
        this.itemCount = this.screenData.length - 6;
        if (this.isLocked()) {
            this.itemCount = 0;
        }
        if (n == -22 && MainCanvas.levelIndex / 3 == this.selectedIndex) {
            this.itemCount = MainCanvas.levelIndex % 3 + 2;
            this.cursor = this.itemCount - 1;
        }
    }
    
    void enterScreen(int pause) {
        // When online and loaded, -43 puts nickname into string 213, the title of the screens
        // that follow, and -44 is replaced by the main menu.
        if (GameSession.isCngOperator && GameSession.loggedIn) {
            GameSession.ratingStep = 0;
            if (pause == -43) {
                MainCanvas.strings[213] = GameSession.nickname;
            }
            if (pause == -44) {
                this.enterScreen(-1);
                return;
            }
        }
        // Every screen change restarts the reveal timing.
        MenuScreen.screenStartTime = MainCanvas.getUptimeMillis();
        // When resumed from pause, the main menu becomes the pause screen: -5 if the pause came
        // from hiding, otherwise -4.
        if (pause == -1 && MainCanvas.resumedFromPause) {
            if (MainCanvas.pausedByHide) {
                pause = -5;
            }
            else {
                pause = -4;
            }
        }
        // With invertedKeys, -2 opens -30 unless resumed from pause.
        if (MainCanvas.invertedKeys && pause == -2 && !MainCanvas.resumedFromPause) {
            pause = -30;
        }
        this.cursor = 0;
        this.screenId = pause;
        // Leaving the online session state off unless logged in means only a logged-in player
        // keeps the online items and screens.
        if (pause == -1) {
            if (!GameSession.loggedIn) {
                GameSession.isCngOperator = false;
            }
            this.screenData = null;
            this.itemActions = null;
            System.gc();
            // Row 0 lists 6 fixed items, and up to three more are added. They are filled in this
            // order: 17, 100 (only with saved progress), 99, 113, 195 (only with catalogUrl), 199
            // (only online), 0, 82 and 1. Each ++n2 keeps screenData and itemActions aligned item
            // by item.
            int itemCount = this.screenTable[0].length - 6;
            if (MainCanvas.levelIndex != -1) {
                ++itemCount;
            }
            if (MainCanvas.catalogUrl != null) {
                ++itemCount;
            }
            if (GameSession.isCngOperator) {
                ++itemCount;
            }
            this.itemCount = itemCount;
            this.screenData = new int[6 + itemCount];
            this.itemActions = new int[itemCount];
            for (int n = 0; n < 6; ++n) {
                this.screenData[n] = this.screenTable[0][n];
            }
            int n2 = 0;
            this.screenData[n2 + 6] = 17;
            this.itemActions[n2] = 14;
            ++n2;
            if (MainCanvas.levelIndex != -1) {
                this.screenData[n2 + 6] = 100;
                this.itemActions[n2] = -7;
                ++n2;
            }
            this.screenData[n2 + 6] = 99;
            // With saved progress, item 99 goes to screen -13; without it, it runs action 17
            // directly.
            if (MainCanvas.levelIndex != -1) {
                this.itemActions[n2] = -13;
            }
            else {
                this.itemActions[n2] = 17;
            }
            ++n2;
            this.screenData[n2 + 6] = 113;
            this.itemActions[n2] = -31;
            ++n2;
            if (MainCanvas.catalogUrl != null) {
                this.screenData[n2 + 6] = 195;
                this.itemActions[n2] = -67;
                ++n2;
            }
            if (GameSession.isCngOperator) {
                this.screenData[n2 + 6] = 199;
                this.itemActions[n2] = -52;
                ++n2;
            }
            this.screenData[n2 + 6] = 0;
            this.itemActions[n2] = -2;
            ++n2;
            this.screenData[n2 + 6] = 82;
            this.itemActions[n2] = -3;
            ++n2;
            this.screenData[n2 + 6] = 1;
            this.itemActions[n2] = -6;
            ++n2;
        }
        else {
            // Other screens share their screenTable and screenActions rows, indexed by -pause - 1.
            this.screenData = this.screenTable[-pause - 1];
            this.itemCount = this.screenData.length - 6;
            this.itemActions = this.screenActions[-pause - 1];
        }
        if (this.screenId == -22 || this.screenId == -31) {
            if (this.screenId == -22) {
                // -22 opens on the player's current group. -31 keeps the selectedIndex that
                // handleAction set from arcadeTrack, raised to 0 if negative.
                this.selectedIndex = MainCanvas.levelIndex / 3;
                this.maxIndex = 5;
            }
            if (this.screenId == -31) {
                this.maxIndex = 6;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 0;
                }
            }
            this.resetScroll(this.screenId);
        }
        // Default labels come from the row; update methods may replace them later.
        setHints(this.screenData[1], this.screenData[2]);
    }
    
    static void setHints(final int leftHintIndex, final int rightHintIndex) {
        MenuScreen.leftHintIndex = leftHintIndex;
        MenuScreen.rightHintIndex = rightHintIndex;
    }
    
    /**
     * Runs one action code, always playing the select sound first. Negative codes enter a screen
     * after a few online redirects and then do that screen's setup or session request. Positive
     * codes are commands checked one by one below, so a single call can match just one. Many
     * commands finish by calling handleAction again with a screen id.
     */
    protected final void handleAction(int gameMode) {
        SoundPlayer.playSound(0, 2 | SoundPlayer.beatTicks);
        if (gameMode < 0) {
            if (GameSession.isCngOperator) {
                if (GameSession.loggedIn) {
                    // An unregistered player whose total has grown past respectPoints, the total
                    // last uploaded, is sent to -63. The intended screen is kept in
                    // pendingScreenId so actions 45 and 46 can resume it.
                    if (!GameSession.registered && (gameMode == -8 || gameMode == -40) && MainCanvas.respectPoints < MainCanvas.totalDriftPoints) {
                        this.pendingScreenId = gameMode;
                        gameMode = -63;
                    }
                }
                // The rating list opens with index 5 highlighted and scroll at 2.
                if (gameMode == -56) {
                    GameSession.ratingScroll = 2;
                    GameSession.ratingIndex = 5;
                }
            }
            else if (gameMode == -41) {
                gameMode = -1;
            }
            // The track picker opens on the last arcade track played and unlocks input.
            if (gameMode == -31) {
                this.selectedIndex = MainCanvas.arcadeTrack;
                this.inputLocked = false;
            }
            this.enterScreen(gameMode);
            // The -36 and -11 screens get back the selection saved in returnIndex before the
            // confirm screen. returnIndex is then cleared, so it is used once, and the step
            // selection restarts on the equipped step.
            if (gameMode == -36) {
                this.selectedIndex = this.returnIndex;
                this.returnIndex = 0;
                this.inputLocked = false;
                this.maxIndex = CarShop.categoryTextIds.length - 1;
                this.updatePartSelection(true);
            }
            else if (gameMode == -11) {
                this.selectedIndex = this.returnIndex;
                this.returnIndex = 0;
                this.inputLocked = false;
                this.subSelection = this.selectedIndex != 4 ? MainCanvas.levelStars[this.selectedIndex] : 0;
                this.maxIndex = this.levelCosts.length - 1;
                this.updateHint();
            }
            else if (gameMode == -41) {
                FF3.session.fetchNickname();
            }
            else if (gameMode == -45) {
                FF3.session.registerUser();
            }
            else if (gameMode == -63) {
                FF3.session.submitScore();
            }
            else if (gameMode == -60) {
                FF3.session.fetchRecommendations();
            }
            else if (gameMode == -57) {
                FF3.session.rateGame();
            }
            else if (gameMode == -54) {
                FF3.session.fetchLeaderboard();
            }
            else {
                // All other screens restart text scrolling and run a measuring pass with null
                // graphics, refreshing textHeight and optionCount for the new text.
                this.subSelection = 0;
                this.drawWrappedText(null, null, 0);
            }
        }
        // When the current picker selection is locked it moves one step on, wrapping, and the
        // items are recomputed. This check also keeps a locked selection from starting a race
        // through the branch below.
        if (this.isLocked()) {
            ++this.selectedIndex;
            if (this.selectedIndex > this.maxIndex) {
                this.selectedIndex = 0;
            }
            this.resetScroll(this.screenId);
        }
        else if (gameMode != 9 && gameMode != 14 && gameMode != 24) {
            if (gameMode == 33 || gameMode == 34 || gameMode == 35) {
                this.setupArcadeRace(gameMode);
                RaceGame.loadStep = 0;
                RaceGame.loadNextStep();
            }
        }
        else {
            if (GameSession.isCngOperator) {
                GameSession.registered = false;
            }
            if (gameMode != 24) {
                this.setupRace(gameMode);
            }
            RaceGame.loadStep = 0;
            RaceGame.loadNextStep();
        }
        // Action 28 restarts from level 0, saves, and sets up and loads the mode 4 run.
        if (gameMode == 28) {
            MainCanvas.levelIndex = 0;
            MainCanvas.saveProgress();
            this.setupRace(28);
            RaceGame.loadStep = 0;
            RaceGame.loadNextStep();
        }
        // Action 26 only proceeds for an unlocked group: it prepares the career race and shows the
        // -21 intro.
        if (gameMode == 26 && MainCanvas.levelIndex / 3 >= this.selectedIndex) {
            this.setupRace(24);
            this.handleAction(-21);
        }
        if (gameMode == 5) {
            MainCanvas.setGameState(MainCanvas.STATE_EXIT);
        }
        // Action 8 goes to race loading and clears pausedByHide, so a later pause is not taken as
        // one caused by hiding.
        if (gameMode == 8) {
            RaceGame.changeState(MainCanvas.STATE_RACE_LOADING);
            MainCanvas.pausedByHide = false;
        }
        if (gameMode == 11) {
            // The first part of a mode-4 run moves on to the next intro text (screenTextIds via
            // selectedIndex) instead of ending. cachedScreenId 0 forces that text to be measured.
            if (RaceGame.gameMode == 4 && RaceGame.challengeIndex == 0) {
                MenuScreen.cachedScreenId = 0;
                ++RaceGame.challengeIndex;
                ++MainCanvas.currentScreen.selectedIndex;
            }
            else {
                RaceGame.changeState(MainCanvas.STATE_GAME);
            }
        }
        if (gameMode == 10) {
            RaceGame.changeState(MainCanvas.STATE_LEVEL_START);
        }
        // These actions unload the race and set the screen to return to: 12 goes to -1, 29 to -7,
        // 13 to -35 and 36 to -31.
        if (gameMode == 12 || gameMode == 29 || gameMode == 13 || gameMode == 36) {
            MainCanvas.setPauseFlag(true);
            MainCanvas.setGameState(MainCanvas.STATE_RACE_UNLOADING);
            MainCanvas.returnScreenId = -1;
            if (gameMode == 29) {
                MainCanvas.returnScreenId = -7;
            }
            if (gameMode == 13) {
                MainCanvas.returnScreenId = -35;
            }
            if (gameMode == 36) {
                MainCanvas.returnScreenId = -31;
            }
        }
        // Action 23 completes a confirmed upgrade. Category 4 gains one step. Categories 0 to 3
        // jump to pendingState and make it active, so owning 1 with pending 3 gives owned, active
        // and subSelection all 3. upgradePrice is then taken from cash and the upgrade screen is
        // re-entered.
        if (gameMode == 23) {
            ++MainCanvas.unlockFlags[this.selectedIndex];
            if (this.selectedIndex != 4) {
                MainCanvas.unlockFlags[this.selectedIndex] = MainCanvas.pendingState;
                this.subSelection = (MainCanvas.levelStars[this.selectedIndex] = MainCanvas.unlockFlags[this.selectedIndex]);
            }
            MainCanvas.cash -= MainCanvas.upgradePrice;
            this.handleAction(-11);
        }
        // Action 22 makes an owned step active. A step beyond the owned one starts a purchase
        // unless category 4 is full: input is locked, the category saved, and -14 opens when cash
        // covers the price or -12 otherwise.
        if (gameMode == 22) {
            if (this.subSelection <= MainCanvas.unlockFlags[this.selectedIndex] && this.selectedIndex != 4) {
                MainCanvas.levelStars[this.selectedIndex] = this.subSelection;
            }
            else if (this.selectedIndex != 4 || MainCanvas.unlockFlags[4] < 3) {
                this.inputLocked = true;
                this.returnIndex = this.selectedIndex;
                if (MainCanvas.cash >= MainCanvas.upgradePrice) {
                    this.handleAction(-14);
                }
                else {
                    this.handleAction(-12);
                }
            }
        }
        if (gameMode == 17) {
            MainCanvas.resetProgressState();
            this.handleAction(28);
        }
        // Action 25 continues after a race: in career, -20 once all stages are done (clearing the
        // flag) or the group picker otherwise; outside career, the main menu.
        if (gameMode == 25) {
            if (MainCanvas.careerRace) {
                if (RaceGame.allStagesDone) {
                    this.handleAction(-20);
                    RaceGame.allStagesDone = false;
                }
                else {
                    this.handleAction(-22);
                }
            }
            else {
                this.handleAction(-1);
            }
        }
        // Action 30 turns sound on and goes to -41 when online, otherwise to the main menu.
        if (gameMode == 30) {
            MainCanvas.soundOn = true;
            SoundPlayer.playSound(1, 1);
            if (GameSession.isCngOperator) {
                this.handleAction(-41);
            }
            else {
                this.handleAction(-1);
            }
        }
        // The cursor picks the language code. The old string table is dropped before the new one
        // loads. With splashIndex -1 the game goes to the intro state, otherwise to screen -30.
        if (gameMode == 31) {
            final String[] array = { "EN", "DE", "ES", "FR", "IT" };
            MainCanvas.strings = null;
            System.gc();
            MainCanvas.languageCode = array[this.cursor];
            MainCanvas.strings = MainCanvas.loadStrings(MainCanvas.languageCode);
            MainCanvas.saveProgress();
            if (MainCanvas.splashIndex == -1) {
                MainCanvas.setGameState(MainCanvas.STATE_INTRO);
            }
            else {
                this.enterScreen(-30);
            }
        }
        // Action 32 clears both records of the selected track with -1, saves, and reopens the
        // track picker.
        if (gameMode == 32) {
            MainCanvas.savedTimes[this.selectedIndex] = -1;
            MainCanvas.savedScores[this.selectedIndex] = -1;
            MainCanvas.saveProgress();
            this.handleAction(-31);
        }
        // Action 37 fixes the arcade track to the selection and opens -32 with input locked.
        if (gameMode == 37) {
            MainCanvas.arcadeTrack = this.selectedIndex;
            this.inputLocked = true;
            this.enterScreen(-32);
        }
        if (gameMode == 38) {
            // partPrice values of -1 and -2 equip and unequip an owned item. Any other value is a
            // price, checked against cash to choose screen -37 or -38.
            if (MainCanvas.partPrice == -1) {
                CarShop.equipSelected(true);
                MainCanvas.saveProgress();
            }
            else if (MainCanvas.partPrice == -2) {
                CarShop.equipSelected(false);
                MainCanvas.saveProgress();
            }
            else {
                this.returnIndex = this.selectedIndex;
                this.inputLocked = true;
                if (MainCanvas.cash < MainCanvas.partPrice) {
                    this.handleAction(-37);
                }
                else {
                    this.handleAction(-38);
                }
            }
        }
        // Action 39 completes a confirmed part purchase, saves, unlocks input and re-enters the
        // body shop, where returnIndex restores the category.
        if (gameMode == 39) {
            MainCanvas.cash -= MainCanvas.partPrice;
            CarShop.buySelected();
            MainCanvas.saveProgress();
            this.inputLocked = false;
            this.handleAction(-36);
        }
        // Action 41 opens the catalog through the midlet and then returns to the main menu.
        if (gameMode == 41) {
            MainCanvas.midlet.openUrlAndExit();
            this.handleAction(-1);
        }
        if (gameMode == 42) {
            this.handleAction(-31);
            // Entering -31 sets selectedIndex from arcadeTrack, so this override must come after
            // it.
            this.selectedIndex = RaceGame.maxTier - 1;
        }
        // Action 43 ends the online session and returns to the main menu.
        if (gameMode == 43) {
            GameSession.isCngOperator = false;
            GameSession.loggedIn = false;
            this.handleAction(-1);
        }
        if (GameSession.isCngOperator) {
            if (gameMode == 45) {
                this.handleAction(this.pendingScreenId);
            }
            if (gameMode == 46) {
                GameSession.registered = true;
                this.handleAction(this.pendingScreenId);
            }
            // length is the index of the last leaderboard page: 0 for up to 4 names, 1 for 5 to 8,
            // 2 for more. With 10 names ratingStep cycles 0, 1, 2, 0. With 4 names or fewer there
            // is one page, so the action goes on to -52.
            if (gameMode == 44) {
                if (FF3.session.leaderboardResult > 0) {
                    int length = 0;
                    if (FF3.session.client.names.length > 4) {
                        ++length;
                    }
                    if (FF3.session.client.names.length > 8) {
                        ++length;
                    }
                    // Step to the next page of results, wrapping after the last one
                    if (GameSession.ratingStep++ >= length) {
                        GameSession.ratingStep = 0;
                    }
                    if (length == 0) {
                        this.handleAction(-52);
                    }
                }
                else {
                    this.handleAction(-52);
                }
            }
        }
    }
    
    static void setHintsFromStage(final int n) {
    }
    
    /**
     * Prepares a career race from an action code: 9 for the first level of the selected group in
     * mode 0 with 3 laps, 14 for mode 1, 24 for the level picked on -22, 28 for the mode 4 run.
     * currentLevel is settled before the getStageValue calls that follow, and modeTitleId and
     * modeTextId are then chosen from the resulting mode.
     */
    void setupRace(int gameMode) {
        MainCanvas.introTextId = -1;
        MainCanvas.stageImage = null;
        // currentLevel defaults to the first level of the current group.
        MainCanvas.currentLevel = MainCanvas.levelIndex / 3 * 3;
        // Action 9 starts at the first level of the selected group rather than the player's group.
        if (gameMode == 9) {
            RaceGame.gameMode = 0;
            MainCanvas.currentLevel = this.selectedIndex * 3;
        }
        if (gameMode == 14) {
            RaceGame.gameMode = 1;
        }
        MainCanvas.careerRace = (gameMode == 24);
        if (MainCanvas.careerRace) {
            // The -22 item list puts action 9 at cursor 0, so cursor 1 maps to the first level of
            // the group: selectedIndex 2 and cursor 1 give level 6.
            MainCanvas.currentLevel = this.selectedIndex * 3 + this.cursor - 1;
            RaceGame.gameMode = RaceGame.getStageValue(0);
        }
        RaceGame.levelIndex = RaceGame.getStageValue(1);
        MainCanvas.introTextId = RaceGame.getStageValue(5);
        setHintsFromStage(RaceGame.getStageValue(4));
        RaceGame.totalLaps = RaceGame.getStageValue(8);
        MainCanvas.modeTextId = -1;
        MainCanvas.modeTitleId = -1;
        RaceGame.energyUnit = RaceGame.getStageValue(3);
        // Action 28 overrides the stage values with mode 4, level 0 and 3 laps, and starts at the
        // first challenge part.
        if (gameMode == 28) {
            RaceGame.gameMode = 4;
            MainCanvas.modeTitleId = 47;
            MainCanvas.modeTextId = 48;
            RaceGame.levelIndex = 0;
            RaceGame.totalLaps = 3;
            RaceGame.challengeIndex = 0;
        }
        if (gameMode == 9) {
            RaceGame.totalLaps = 3;
        }
        // modeTitleId is the title id that paintScreen passes to drawBackdrop on screen -21; -1
        // hides it.
        if (RaceGame.gameMode == 1) {
            MainCanvas.modeTitleId = 35;
            MainCanvas.modeTextId = 34;
        }
        if (RaceGame.gameMode == 2) {
            MainCanvas.modeTitleId = 18;
            MainCanvas.modeTextId = 33;
        }
        if (RaceGame.gameMode == 3) {
            MainCanvas.modeTitleId = 19;
            MainCanvas.modeTextId = 32;
        }
        if (RaceGame.gameMode == 0) {
            MainCanvas.modeTitleId = 27;
            MainCanvas.modeTextId = 55;
        }
        // upgradesApply is true for career races, while setupArcadeRace sets it false.
        RaceGame.aiSpeedScale = RaceGame.getStageValue(2);
        this.setupCarAndTrack();
        MainCanvas.upgradesApply = true;
    }
    
    /**
     * Takes the car spec from the shop points and picks the track set from levelIndex: 0, 3 and 4
     * use set 0, 5 and 6 use set 2, all others set 1.
     */
    void setupCarAndTrack() {
        MainCanvas.carSpec = CarShop.getTotalPoints();
        RaceGame.trackIndex = 1;
        if (RaceGame.levelIndex == 0 || RaceGame.levelIndex == 3 || RaceGame.levelIndex == 4) {
            RaceGame.trackIndex = 0;
        }
        if (RaceGame.levelIndex == 5 || RaceGame.levelIndex == 6) {
            RaceGame.trackIndex = 2;
        }
    }
    
    /**
     * Prepares an arcade race on the selected track with no intro text or stage image: 33 is mode
     * 5 with totalLaps -1, 34 mode 6 with 3 laps, 35 mode 7 with 3 laps.
     */
    void setupArcadeRace(final int gameMode) {
        MainCanvas.introTextId = -1;
        MainCanvas.stageImage = null;
        MainCanvas.modeTextId = -1;
        MainCanvas.modeTitleId = -1;
        // arcadeTrack keeps selectedIndex as the index into savedTimes and savedScores for the
        // result screens.
        MainCanvas.arcadeTrack = this.selectedIndex;
        RaceGame.levelIndex = RaceGame.getArcadeTrackValue(0);
        setHintsFromStage(RaceGame.getArcadeTrackValue(5));
        MainCanvas.careerRace = false;
        if (gameMode == 33) {
            RaceGame.totalLaps = -1;
            RaceGame.gameMode = 5;
            MainCanvas.modeTitleId = 114;
            MainCanvas.modeTextId = 119;
        }
        if (gameMode == 34) {
            RaceGame.totalLaps = 3;
            RaceGame.gameMode = 6;
            MainCanvas.modeTitleId = 116;
            MainCanvas.modeTextId = 120;
        }
        if (gameMode == 35) {
            RaceGame.totalLaps = 3;
            RaceGame.gameMode = 7;
            MainCanvas.modeTitleId = 115;
            MainCanvas.modeTextId = 121;
        }
        RaceGame.aiSpeedScale = RaceGame.getArcadeTrackValue(4);
        this.setupCarAndTrack();
        MainCanvas.upgradesApply = false;
    }
    
    /**
     * Draws a 20-segment polyline across a box at x n2, y n3, width n4 and height n5, with n
     * choosing the shape and n6 its parameter. Type 0 starts at the bottom and decays toward one
     * quarter from the top, multiplying its value by 100 / (100 + n6) each step. Type 1 rises
     * toward a limit: with n6 150 the value goes 6666 on the first step and tends to 20000, about
     * 0.3 of the height. Type 2 starts near the quarter line and moves down by a factor of 1.4
     * each step. Type 3 rises by n6 * n5 / 65536 per step. Points outside the box are cut by the
     * clip drawGrid sets.
     */
    private static void drawCurve(final int n, final Graphics graphics, final int n2, final int n3, final int n4, final int n5, final int n6) {
        int n7 = n2;
        if (n == 0) {
            int n8 = 65536;
            int i = n3 + n5;
            final int n9 = n5 / 4;
            for (int j = 1; j < 21; ++j) {
                // The first segment starts at the box bottom, since a value of 65536 gives n5 / 4
                // + 3 * n5 / 4 = n5.
                n8 = n8 * 100 / (100 + n6);
                final int n11 = n2 + j * n4 / 20;
                final int n12 = n3 + n9 + n8 * 3 * n5 / 262144;
                graphics.drawLine(n7, i, n11, n12);
                n7 = n11;
                i = n12;
            }
        }
        if (n == 1) {
            final int n13 = n3 + n5;
            int n14 = 0;
            int k = n13;
            for (int l = 1; l < 21; ++l) {
                n14 = (n14 + 10000) * 100 / n6;
                final int n17 = n2 + l * n4 / 20;
                final int n18 = n13 - n14 * n5 / 65536;
                graphics.drawLine(n7, k, n17, n18);
                n7 = n17;
                k = n18;
            }
        }
        if (n == 2) {
            final int n19 = n3 + n5 / 4;
            int n20 = n6;
            int n21 = n19 + n20 * 3 * n5 / 262144;
            for (int n23 = 1; n23 < 21; ++n23) {
                n20 = n20 * 140 / 100;
                final int n25 = n2 + n23 * n4 / 20;
                final int n26 = n19 + n20 * 3 * n5 / 262144;
                graphics.drawLine(n7, n21, n25, n26);
                n7 = n25;
                n21 = n26;
            }
        }
        if (n == 3) {
            final int n27 = n3 + n5;
            int n28 = 0;
            int n29 = n27;
            for (int n31 = 1; n31 < 21; ++n31) {
                n28 += n6;
                final int n33 = n2 + n31 * n4 / 20;
                final int n34 = n27 - n28 * n5 / 65536;
                graphics.drawLine(n7, n29, n33, n34);
                n7 = n33;
                n29 = n34;
            }
        }
    }
    
    /**
     * Draws every step curve of category n. Each curve gets a 3 px wide dark pass and then a 1 px
     * bright pass on top, and steps beyond the owned one switch to dimmer colours for the rest of
     * the loop. The selected step and then the active step are drawn last so they lie on top.
     * subSelection goes up to the levelCosts row length, which is one less than each curve array's
     * length, so array[subSelection] stays in range.
     */
    private void drawCurveSet(final int n, final int[] array, final Graphics graphics, final int n2, final int n3, final int n4, final int n5) {
        final int n6 = MainCanvas.levelStars[n];
        final int n7 = MainCanvas.unlockFlags[n];
        final int subSelection = this.subSelection;
        graphics.setColor(11167232);
        for (int i = 0; i < array.length; ++i) {
            if (i > n7) {
                graphics.setColor(8930321);
            }
            if (i != n6 && i != subSelection) {
                final int m = array[i];
                drawCurve(n, graphics, n2, n3 - 1, n4, n5, m);
                drawCurve(n, graphics, n2, n3 + 1, n4, n5, m);
            }
        }
        final int m2 = array[subSelection];
        graphics.setColor(13378065);
        drawCurve(n, graphics, n2, n3 - 1, n4, n5, m2);
        drawCurve(n, graphics, n2, n3 + 1, n4, n5, m2);
        final int m3 = array[n6];
        graphics.setColor(39168);
        drawCurve(n, graphics, n2, n3 - 1, n4, n5, m3);
        drawCurve(n, graphics, n2, n3 + 1, n4, n5, m3);
        graphics.setColor(15645440);
        for (int j = 0; j < array.length; ++j) {
            if (j > n7) {
                graphics.setColor(10048768);
            }
            if (j != n6 && j != subSelection) {
                drawCurve(n, graphics, n2, n3, n4, n5, array[j]);
            }
        }
        graphics.setColor(16737860);
        drawCurve(n, graphics, n2, n3, n4, n5, array[subSelection]);
        graphics.setColor(65280);
        drawCurve(n, graphics, n2, n3, n4, n5, array[n6]);
    }
    
    /**
     * Clips to the box, draws a 12 by 6 grid, and adds the step curves for categories 0 to 3;
     * category 4 gets only the grid.
     */
    private void drawGrid(final int n, final Graphics graphics, final int n2, final int n3, final int n4, final int n5) {
        final int n6 = n2 + n4 - 1;
        final int n7 = n3 + n5 - 1;
        MainCanvas.setClipRect(graphics, n2, n3, n4 + 1, n5 + 1);
        graphics.setColor(6706500);
        for (int i = 0; i < 13; ++i) {
            final int n8 = n2 + i * n4 / 12;
            graphics.drawLine(n8, n3, n8, n7);
        }
        for (int j = 0; j < 7; ++j) {
            final int n9 = n3 + j * n5 / 6;
            graphics.drawLine(n2, n9, n6, n9);
        }
        if (n != 4) {
            if (n == 0) {
                this.drawCurveSet(n, MenuScreen.curveBaseA, graphics, n2, n3, n4, n5);
            }
            if (n == 1) {
                this.drawCurveSet(n, MenuScreen.curveBaseB, graphics, n2, n3, n4, n5);
            }
            if (n == 2) {
                this.drawCurveSet(n, MenuScreen.curveBaseC, graphics, n2, n3, n4, n5);
            }
            if (n == 3) {
                this.drawCurveSet(n, MenuScreen.curveBaseD, graphics, n2, n3, n4, n5);
            }
        }
    }
    
    /**
     * Draws the visible part of the rating list, rows ratingScroll up to ratingScroll + ratingBase
     * and at most 10, with row i labelled 10 - i and string 176 + i. Scroll 2 with base 4 shows
     * rows 2 to 5 labelled 8 to 5. The up marker shows when scrolled and the down marker below the
     * last row while more rows remain.
     */
    public void drawRatingList(final Graphics graphics) {
        final int n = (MainCanvas.screenWidth - this.panel.getWidth(1)) / 2;
        final int n2 = MainCanvas.screenHeight * 5 / 20;
        final int n3 = MainCanvas.screenHeight * 15 / 20;
        final int n4 = GameSession.ratingScroll + GameSession.ratingBase;
        final int n5 = MainCanvas.fontHeight + 4;
        int n6 = n2;
        final int n7 = (n4 >= 10) ? 10 : n4;
        if (GameSession.ratingScroll > 0) {
            this.panel.draw(graphics, 1, n, n6, false);
        }
        for (int i = GameSession.ratingScroll; i < n7; ++i) {
            n6 = n2 + n5 + (i - GameSession.ratingScroll) * n5;
            if (i == GameSession.ratingIndex) {
                graphics.setColor(11176004);
                graphics.fillRect(0, n6 - 2, MainCanvas.screenWidth, n5);
            }
            final String string = new StringBuffer().append("").append(10 - i).append(" - ").append(MainCanvas.strings[176 + i]).toString();
            MainCanvas.drawWrappedText(graphics, string, 0, n6, 2, MainCanvas.screenWidth, true, 0, 0);
        }
        final int n8 = n6 + n5;
        if (GameSession.ratingScroll < 10 - GameSession.ratingBase) {
            this.panel.draw(graphics, 2, n, n8, false);
        }
    }
    
    static {
        MenuScreen.screenStartTime = 0;
        MenuScreen.leftHintIndex = 0;
        MenuScreen.rightHintIndex = 0;
        // Indexed by currentScreen.selectedIndex to pick the body text of screen -23.
        screenTextIds = new int[] { 192, 51, 52, 53, 54, 193 };
        MenuScreen.cachedScreenId = 0;
        // Each curve array has one more entry than the matching levelCosts row, covering every
        // subSelection value from 0 to the step count.
        curveBaseA = new int[] { 5, 10, 20, 35, 50 };
        curveBaseB = new int[] { 150, 132, 125, 120, 115 };
        curveBaseC = new int[] { 100, 300, 600, 1000 };
        curveBaseD = new int[] { 1500, 2500, 4000, 5000, 6000 };
    }
}
