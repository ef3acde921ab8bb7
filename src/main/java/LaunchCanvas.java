/*
 * Gives static drawing helpers on a CanvasPlus subclass whose own paint draws nothing.
 * drawSpriteFlipped and drawSpriteTransform draw a whole image with its top-left corner at the
 * given point. mergeSprites flattens two SpriteSets that share frame numbers into one horizontal
 * strip. It reads both sheets into pixel arrays and sizes each merged cell so both frames fit.
 * Then it copies base pixels, rewrites the base set's frame tables, and paints the overlay pixels
 * on top.
 */
import com.alcatelonetouchx.CanvasPlus;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LaunchCanvas extends CanvasPlus {
    public static int savedIndex = -1;
    public static int savedState = -1;

    @Override // com.alcatelonetouchx.CanvasPlus
    public void paint(Graphics g) {
    }

    public static void drawSpriteFlipped(Graphics g, Image sprite, int x, int y, boolean flip) {
        // 2 is the MIDP Sprite.TRANS_MIRROR value, and anchor 20 is TOP|LEFT.
        int transform = 0;
        if (flip) {
            transform = 2;
        }
        g.drawRegion(sprite, 0, 0, sprite.getWidth(), sprite.getHeight(), transform, x, y, 20);
    }

    /**
     * The transform is passed straight to drawRegion, so it takes MIDP Sprite TRANS_* values.
     */
    public static final void drawSpriteTransform(Graphics g, Image sprite, int x, int y, int transform) {
        g.drawRegion(sprite, 0, 0, sprite.getWidth(), sprite.getHeight(), transform, x, y, 20);
    }

    /*
     * Draws every frame of the overlay set on top of the matching frame of the base set and
     * returns the combined image; the base set's frame tables are rewritten to describe it.
     * Returns null if anything fails.
     */
    public static final Image mergeSprites(SpriteSet base, SpriteSet overlay) {
        Image mergedSprite = null;
        try {
            // Each sheet is copied to an int array and its image dropped from the set before the
            // next array is allocated, which keeps the two images and arrays from all being held
            // at once.
            Image spriteImage = base.getImage(0);
            int spriteImageWidth = spriteImage.getWidth();
            int spriteImageHeight = spriteImage.getHeight();
            int[] spriteRGB = new int[spriteImageWidth * spriteImageHeight];
            spriteImage.getRGB(spriteRGB, 0, spriteImageWidth, 0, 0, spriteImageWidth, spriteImageHeight);
            spriteImage = null;
            base.setImage(0, null);
            System.gc();
            Image overlayImage = overlay.getImage(0);
            int overlayImageWidth = overlayImage.getWidth();
            int overlayImageHeight = overlayImage.getHeight();
            int[] overlayRGB = new int[overlayImageWidth * overlayImageHeight];
            overlayImage.getRGB(overlayRGB, 0, overlayImageWidth, 0, 0, overlayImageWidth, overlayImageHeight);
            overlayImage = null;
            overlay.setImage(0, null);
            System.gc();
            // Frame count comes from base, and overlay tables are read with the same indexes, so
            // overlay needs at least as many frames.
            int imageCount = base.getCount();
            // leftX and topY hold how far base pixels shift right and down inside a cell when the
            // overlay reaches left of or above the base frame.
            short[] leftX = new short[imageCount];
            short[] topY = new short[imageCount];
            short[] newX = new short[imageCount];
            short[] newY = new short[imageCount];
            short[] newWidth = new short[imageCount];
            short[] newHeight = new short[imageCount];
            short[] newDrawX = new short[imageCount];
            short[] newDrawY = new short[imageCount];
            int tempMinTopY = 0;
            // The strip height starts at the whole base sheet height and grows when an overlay
            // frame extends lower or higher.
            int tempMaxBottomY = spriteImageHeight;
            short nextX = 0;
            for (int frame = 0; frame < imageCount; frame++) {
                short w0 = base.widths[frame];
                short h0 = base.heights[frame];
                newX[frame] = nextX;
                newY[frame] = 0;
                newWidth[frame] = base.widths[frame];
                newHeight[frame] = base.heights[frame];
                newDrawX[frame] = base.posX[frame];
                newDrawY[frame] = base.posY[frame];
                short w1 = overlay.widths[frame];
                short h1 = overlay.heights[frame];
                short xOffset0 = base.posX[frame];
                short xOffset1 = overlay.posX[frame];
                short yOffset0 = base.posY[frame];
                short yOffset1 = overlay.posY[frame];
                // Offsets are relative to the base frame; e.g. base posX 5 width 10 with overlay
                // posX 3 width 14 gives dx -2 and right edge 12, so the cell widens to 12, then to
                // 14, with draw X 3 and base shifted 2 right.
                int xOffsetDiff = xOffset1 - xOffset0;
                int yOffsetDiff = yOffset1 - yOffset0;
                int drawImageOffsetX = xOffsetDiff;
                int overlayWidth = w1 + xOffsetDiff;
                int drawImageOffsetY = yOffsetDiff;
                int overlayHeight = h1 + yOffsetDiff;
                if (overlayWidth > w0) {
                    newWidth[frame] = (short) overlayWidth;
                }
                if (drawImageOffsetX < 0) {
                    newWidth[frame] = (short) (newWidth[frame] + (-drawImageOffsetX));
                    newDrawX[frame] = (short) (newDrawX[frame] + drawImageOffsetX);
                    leftX[frame] = (short) (-drawImageOffsetX);
                }
                if (overlayHeight > h0) {
                    newHeight[frame] = (short) overlayHeight;
                    if (overlayHeight > tempMaxBottomY) {
                        tempMaxBottomY = overlayHeight;
                    }
                }
                if (drawImageOffsetY < 0) {
                    newDrawY[frame] = (short) (newDrawY[frame] + drawImageOffsetY);
                    newHeight[frame] = (short) (newHeight[frame] - drawImageOffsetY);
                    topY[frame] = (short) (-drawImageOffsetY);
                    if (drawImageOffsetY < tempMinTopY) {
                        tempMinTopY = drawImageOffsetY;
                    }
                }
                // Cells sit side by side along the top row, each starting where the previous one
                // ends.
                nextX = (short) (nextX + newWidth[frame]);
            }
            int totalWidth = 0;
            int totalHeight = 0;
            // A negative top offset raises the strip height, while every cell keeps newY = 0.
            int mergedHeight = tempMaxBottomY - tempMinTopY;
            for (int frame = 0; frame < imageCount; frame++) {
                totalWidth += newWidth[frame];
            }
            // New int arrays start at 0, so uncovered pixels come out fully transparent in
            // createRGBImage with alpha on.
            int[] mergedRGB = new int[totalWidth * mergedHeight];
            for (int frame = 0; frame < imageCount; frame++) {
                short srcX = base.anchorX[frame];
                short srcY = base.anchorY[frame];
                short spriteWidth = base.widths[frame];
                short destX = newX[frame];
                // Base pixels are read from the frame's rectangle in the old sheet, starting at
                // its anchor.
                for (int y = srcY; y < srcY + base.heights[frame]; y++) {
                    for (int x = srcX; x < srcX + spriteWidth; x++) {
                        int mergedX = (x + (destX - srcX)) + leftX[frame];
                        int mergedY = (y - srcY) + topY[frame];
                        int spriteRGBValue = spriteRGB[x + (y * spriteImageWidth)];
                        // Only pixels with a zero alpha byte are skipped; any other pixel replaces
                        // the cell pixel as is, without blending.
                        int alpha = (spriteRGBValue & (-16777216)) >> 24;
                        if (alpha != 0) {
                            mergedRGB[mergedX + (mergedY * totalWidth)] = spriteRGBValue;
                        }
                    }
                }
            }
            // From here base describes the strip layout, but its image slot stays null; the strip
            // is only returned.
            base.anchorX = newX;
            base.anchorY = newY;
            base.widths = newWidth;
            base.heights = newHeight;
            base.posY = newDrawY;
            base.posX = newDrawX;
            spriteRGB = null;
            System.gc();
            for (int frame = 0; frame < imageCount; frame++) {
                short overlayFrameWidth = overlay.widths[frame];
                short overlayFrameHeight = overlay.heights[frame];
                short overlayX = overlay.anchorX[frame];
                short overlayY = overlay.anchorY[frame];
                short destX = newX[frame];
                short destY = newY[frame];
                short newDrawXValue = newDrawX[frame];
                int overlayDrawX = overlay.getScreenX(0, frame, false);
                short newDrawYValue = newDrawY[frame];
                int overlayDrawY = overlay.getScreenY(0, frame);
                // Shift is the overlay frame's screen position relative to the cell's new draw
                // offset, so overlay pixels keep their placement relative to the base.
                int shiftX = overlayDrawX - newDrawXValue;
                int shiftY = overlayDrawY - newDrawYValue;
                for (int x = 0; x < overlayFrameWidth; x++) {
                    for (int y = 0; y < overlayFrameHeight; y++) {
                        int mergedX = (x + shiftX) + destX;
                        int mergedY = (y + shiftY) + destY;
                        int spriteX = x + overlayX;
                        int spriteY = y + overlayY;
                        int overlayRGBValue = overlayRGB[x + overlayX + ((y + overlayY) * overlayImageWidth)];
                        int alpha = (overlayRGBValue & (-16777216)) >> 24;
                        if (alpha != 0) {
                            mergedRGB[mergedX + (mergedY * totalWidth)] = overlayRGB[spriteX + (spriteY * overlayImageWidth)];
                        }
                    }
                }
            }
            overlayRGB = null;
            System.gc();
            // The strip is totalWidth wide and mergedHeight high.
            mergedSprite = Image.createRGBImage(mergedRGB, totalWidth, mergedHeight, true);
            mergedRGB = null;
            System.gc();
        } catch (Throwable e) {
        }
        return mergedSprite;
    }
}
