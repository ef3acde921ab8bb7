/*
 * Keeps the car-shop state and draws the shop view: category 0 picks a paint colour, and
 * categories 1 to 3 hold optional parts, with what the player owns and has equipped. select
 * records the current category and item and sets flags that getPrice, drawItem, drawCar and
 * drawPointsBar read afterwards. buySelected and equipSelected then change owned and equipped.
 * loadParts loads both sprite sets (the car through loadCar), so it must run before any draw
 * method, and unload drops them. All state is static and shared by every caller.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CarShop {
    /**
     * Car frames recoloured by palette: frame 0 is the colour tile icon, frame 1 the body, and
     * frames from 2 are part overlays in partIndex order.
     */
    static SpriteSet carSprites;
    static SpriteSet partSprites;
    /**
     * partIndex of the selected part, or -1 when a colour or the empty slot is selected.
     */
    private static int partFrame;
    private static boolean colorSelected;
    private static boolean noneSelected;
    private static int item;
    private static int category;
    static final String[] paletteFiles = {"/bs_car_red.plt", "/bs_car_blue.plt", "/bs_car_green.plt", "/bs_car_gold.plt", "/bs_car_pink.plt", "/bs_car_silver.plt"};
    /**
     * Palette ids passed to MainCanvas.paletteAt, indexed by colour item number.
     */
    static final int[] paletteIds = {13, 9, 11, 10, 12, 14};
    static int[] categoryTextIds = {169, 172, 170, 173};
    static int[] prices100 = {100, 100, 100, 100, 100, 100};
    static int[] prices500 = {500, 500, 500, 500};
    static int[] prices1000 = {1000, 1000, 1000};
    static int[] prices2000 = {2000, 2000};
    /**
     * One row per category: row 0 has 6 colours, row 1 three parts, row 2 four, row 3 two; row
     * lengths give item counts and feed partIndex.
     */
    static int[][] prices = {prices100, prices1000, prices500, prices2000};
    /**
     * Category 0 counts nothing, so loadCar's total is 0+20+30+40 = 90.
     */
    static int[] categoryPoints = {0, 20, 30, 40};
    /**
     * owned[0] stores the bought colour index; owned[c] for parts is a bitmask where item n uses
     * bit n-1.
     */
    static int[] owned = new int[prices.length];
    /**
     * equipped[0] is a colour index, while equipped[c] for parts is an item number where 0 means
     * the slot is empty.
     */
    static int[] equipped = new int[prices.length];
    /**
     * -1 matches no colour, so the first loadCar after startup or unload always reloads.
     */
    static int loadedColor = -1;
    /**
     * Set by loadCar; drawPointsBar divides by it, so it stays 0 until loadCar has run.
     */
    static int maxPoints = 0;

    static void select(int newCategory, int newItem) {
        colorSelected = false;
        noneSelected = false;
        partFrame = -1;
        category = newCategory;
        item = newItem;
        // Parts and the empty slot are previewed on the currently equipped paint; only category 0
        // swaps the palette.
        int carIndex = equipped[0];
        if (newCategory == 0) {
            colorSelected = true;
            carIndex = newItem;
        } else if (newItem == 0) {
            noneSelected = true;
        } else {
            partFrame = partIndex(newCategory, newItem);
        }
        loadCar(carIndex);
    }

    /**
     * Maps a part (item 1 or higher) to a running index over categories 1..partCategory-1; e.g.
     * category 2, item 3 gives 3 + 3 - 1 = 5, and category 3 items fill 7 and 8.
     */
    private static int partIndex(int partCategory, int partItem) {
        int index = 0;
        for (int c = 1; c < partCategory; c++) {
            index += prices[c].length;
        }
        return index + partItem + (-1);
    }

    /**
     * A colour purchase equips it at once and overwrites owned[0]; a part purchase sets its owned
     * bit and equips it through equipSelected.
     */
    static void buySelected() {
        if (category == 0) {
            equipped[0] = item;
            owned[0] = item;
            return;
        }
        owned[category] = owned[category] | (1 << (item + (-1)));
        equipSelected(true);
    }

    // Price of the selected item, -1 if nothing has to be bought, -2 for the empty slot.
    static int getPrice() {
        int price = -1;
        if (colorSelected) {
            if (equipped[0] == item) {
                price = -1;
            } else {
                price = prices[0][item];
            }
        } else if (noneSelected) {
            price = -2;
        } else if ((owned[category] & (1 << (item + (-1)))) == 0) {
            // E.g. category 2, item 3 with bit 2 clear costs prices[2][2] = 500.
            price = prices[category][item - 1];
        }
        return price;
    }

    static void equipSelected(boolean equip) {
        if (equip) {
            equipped[category] = item;
        } else {
            equipped[category] = 0;
        }
    }

    /**
     * Swaps the car sprites only when the palette changes, freeing the old set before loading the
     * new one to lower peak memory.
     */
    static void loadCar(int color) {
        if (loadedColor != color) {
            carSprites = null;
            System.gc();
            carSprites = new SpriteSet();
            Image img = MainCanvas.loadImageWithPalette("/bs_car.img", MainCanvas.paletteAt(paletteIds[color]));
            carSprites.setImage(0, img);
            DataInputStream is = new DataInputStream(MainCanvas.resourceClass.getResourceAsStream("/bs_car.dat"));
            carSprites.load(is);
            loadedColor = color;
            System.gc();
        }
        // Recomputed on every call, even when no reload was needed.
        maxPoints = 0;
        for (int c = 0; c < categoryPoints.length; c++) {
            maxPoints += categoryPoints[c];
        }
    }

    /**
     * Counts equipped points and preview points, where the preview swaps the selected category's
     * equipped state for the selected item. E.g. equipped parts {1,0,0} with category 3 item 2
     * selected give 20 equipped and 20 + 40 = 60 preview points.
     */
    static void drawPointsBar(Graphics g, int x, int y) {
        int equippedPoints = 0;
        int previewPoints = 0;
        for (int c = 1; c < equipped.length; c++) {
            if (equipped[c] != 0) {
                equippedPoints += categoryPoints[c];
            }
            // Selecting the empty slot in an equipped category subtracts its points; the else-if
            // below adds them back, so that category nets 0 in the preview.
            if (category == c && item == 0 && equipped[c] != 0) {
                previewPoints -= categoryPoints[c];
            }
            if (category == c && item != 0) {
                previewPoints += categoryPoints[c];
            } else if (equipped[c] != 0) {
                previewPoints += categoryPoints[c];
            }
        }
        int barWidth = MainCanvas.screenWidth / 16;
        // The bar is a quarter of the screen height; e.g. at 320 pixels it is 80 high, and 20 of
        // 90 points fill 80*20/90 = 17 pixels.
        int barHeight = (10 * MainCanvas.screenHeight) / 40;
        int narrowWidth = MainCanvas.screenWidth / 24;
        int equippedHeight = (barHeight * equippedPoints) / maxPoints;
        int previewHeight = (barHeight * previewPoints) / maxPoints;
        // Anchor 20 is TOP|LEFT, so the title image's bottom edge sits at y and the bar ends half
        // an image height above it.
        int iconY = y - MainCanvas.titleImage.getHeight();
        LaunchCanvas.drawSpriteTransform(g, MainCanvas.titleImage, x, iconY, 0);
        int barBottom = iconY - (MainCanvas.titleImage.getHeight() / 2);
        g.setColor(0);
        g.fillRect(x, barBottom - barHeight, barWidth, barHeight);
        g.setColor(15662848);
        g.fillRect(x, barBottom - equippedHeight, barWidth, equippedHeight);
        g.setColor(0);
        g.drawRect(x, barBottom - barHeight, barWidth, barHeight);
        g.setColor(16711680);
        // A red line marks the preview level over the filled equipped level.
        g.drawLine(x, barBottom - previewHeight, x + barWidth, barBottom - previewHeight);
    }

    /**
     * Centres the body (frame 1) on x,y, then overlays each part category with the previewed item
     * when selected, else with the equipped item. If the selected item is 0, that category is
     * hidden. Part frames are partIndex + 2, e.g. category 1 item 2 gives frame 3.
     */
    static void drawCar(Graphics g, int x, int y) {
        int carX = x - (carSprites.getWidth(1) / 2 + carSprites.getScreenX(0, 1, false));
        int carY = y - (carSprites.getHeight(1) / 2 + carSprites.getScreenY(0, 1));
        carSprites.draw(g, 1, carX, carY, false);
        for (int c = 1; c < equipped.length; c++) {
            // When equipped[c] is 0 this frame is never drawn unless the selected item replaces it
            // below.
            int frame = partIndex(c, equipped[c]) + 2;
            if ((c == category || equipped[c] != 0) && (c != category || item != 0)) {
                if (c == category && item != 0) {
                    frame = partIndex(c, item) + 2;
                }
                carSprites.draw(g, frame, carX, carY, false);
            }
        }
    }

    /**
     * Draws the selected item's tile: frame 3 if equipped, 2 if owned, 1 otherwise. Colours have
     * no owned state. Part icons start at frame 4, e.g. category 2 item 1 uses frame 4 + 3 = 7.
     */
    static void drawItem(Graphics g, int x, int y) {
        if (colorSelected) {
            if (equipped[category] == item) {
                drawCentered(g, partSprites, 3, x, y);
            } else {
                drawCentered(g, partSprites, 1, x, y);
            }
            drawCentered(g, carSprites, 0, x, y);
        } else if (noneSelected) {
            if (equipped[category] == 0) {
                drawCentered(g, partSprites, 3, x, y);
            } else {
                drawCentered(g, partSprites, 2, x, y);
            }
            // The empty slot shows the category's first part icon with frame 0 drawn over it.
            drawCentered(g, partSprites, partIndex(category, 1) + 4, x, y);
            drawCentered(g, partSprites, 0, x, y);
        } else {
            if (equipped[category] == item) {
                drawCentered(g, partSprites, 3, x, y);
            } else if ((owned[category] & (1 << (item + (-1)))) != 0) {
                drawCentered(g, partSprites, 2, x, y);
            } else {
                drawCentered(g, partSprites, 1, x, y);
            }
            int extraIndex = 4 + partFrame;
            drawCentered(g, partSprites, extraIndex, x, y);
        }
    }

    /**
     * Centres a frame's box on x,y after removing its own screen offset.
     */
    private static void drawCentered(Graphics g, SpriteSet spriteSet, int frame, int x, int y) {
        spriteSet.draw(g, frame, (x - spriteSet.getScreenX(0, frame, false)) - (spriteSet.getWidth(frame) / 2), (y - spriteSet.getScreenY(0, frame)) - (spriteSet.getHeight(frame) / 2), false);
    }

    /**
     * Resetting loadedColor makes the next loadCar reload even the same colour.
     */
    static void unload() {
        carSprites = null;
        partSprites = null;
        loadedColor = -1;
        System.gc();
    }

    /**
     * Clears purchases and equipment; equipped[0] = 0 selects colour 0, and the loaded sprites are
     * kept.
     */
    static void reset() {
        for (int c = 0; c < owned.length; c++) {
            owned[c] = 0;
        }
        for (int c = 0; c < equipped.length; c++) {
            equipped[c] = 0;
        }
    }

    /**
     * Sums points of categories 1 onward that have a part equipped; e.g. equipped {3,1,0,2} gives
     * 20 + 40 = 60.
     */
    static int getTotalPoints() {
        int total = 0;
        int next = 1;
        while (true) {
            int index = next;
            if (index >= equipped.length) {
                return total;
            }
            if (equipped[index] != 0) {
                total += categoryPoints[index];
            }
            next = index + 1;
        }
    }

    /**
     * Loading the car first also sets maxPoints before any points bar is drawn.
     */
    static void loadParts() {
        loadCar(equipped[0]);
        Image img = MainCanvas.loadImage("/bs_parts.png");
        partSprites = new SpriteSet();
        partSprites.setImage(0, img);
        DataInputStream is = new DataInputStream(MainCanvas.resourceClass.getResourceAsStream("/bs_parts.dat"));
        partSprites.load(is);
    }
}
