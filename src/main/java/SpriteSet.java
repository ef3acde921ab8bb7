/*
 * Describes a set of sprite pieces cut from up to three images, each piece having an offset, size,
 * image selector and anchor. load fills the per-piece arrays from a stream, shift moves every
 * offset, and draw places one piece relative to a base point, optionally mirrored horizontally,
 * clipping to that piece's rectangle.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSet {

    /**
     * Read from the stream and added to the base x when computing reversed positions.
     */
    private int mirrorOffset = 0;

    private int frameCount = 0;

    private Image imageFirst = null;

    private Image imageSecond = null;

    private Image imageThird = null;

    private int itemCount = 0;

    public short[] posX = null;

    public short[] posY = null;

    public short[] widths = null;

    public short[] heights = null;

    private short[] types = null;

    public short[] anchorX = null;

    public short[] anchorY = null;

    private boolean mirrored = true;

    private boolean drawFrame = true;

    public void setImage(int index, Image image) {
        if (index == 0) {
            imageFirst = image;
        } else if (index == 1) {
            imageSecond = image;
        } else if (index == 2) {
            imageThird = image;
        }
    }

    /**
     * Type 0 selects the first image, 1 the second, and any other value the third.
     */
    Image getImage(int index) {
        short type = types[index];
        if (type == 0) {
            return imageFirst;
        }
        if (type == 1) {
            return imageSecond;
        }
        return imageThird;
    }

    public int getWidth(int index) {
        return widths[index];
    }

    public int getHeight(int index) {
        return heights[index];
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public void setDrawFrame(boolean drawFrame) {
        this.drawFrame = drawFrame;
    }

    /**
     * Stream layout: item count, mirror offset and frame count as ints, then seven ints per item
     * (x, y, width, height, type, anchor x, anchor y), each narrowed to short. Any read error is
     * swallowed, leaving the remaining entries zero.
     */
    public void load(DataInputStream dis) {
        try {
            itemCount = dis.readInt();
            mirrorOffset = dis.readInt();
            frameCount = dis.readInt();
            posX = new short[itemCount];
            posY = new short[itemCount];
            widths = new short[itemCount];
            heights = new short[itemCount];
            types = new short[itemCount];
            anchorX = new short[itemCount];
            anchorY = new short[itemCount];
            for (int idx = 0; idx < itemCount; idx++) {
                posX[idx] = (short) dis.readInt();
                posY[idx] = (short) dis.readInt();
                widths[idx] = (short) dis.readInt();
                heights[idx] = (short) dis.readInt();
                types[idx] = (short) dis.readInt();
                anchorX[idx] = (short) dis.readInt();
                anchorY[idx] = (short) dis.readInt();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Subtracts, so positive arguments move every piece up and left.
     */
    public void shift(int shiftX, int shiftY) {
        for (int idx = 0; idx < posX.length; idx++) {
            posX[idx] = (short) (posX[idx] - shiftX);
            posY[idx] = (short) (posY[idx] - shiftY);
        }
    }

    /**
     * With mirrored off the piece offset is ignored. Example: baseX 100, mirrorOffset 40, posX 10,
     * width 8 gives 110 normally and 100 + 40 - 10 - 8 = 122 when reversed.
     */
    public int getScreenX(int baseX, int index, boolean reverse) {
        if (mirrored) {
            if (reverse) {
                return (baseX + mirrorOffset) - posX[index] - widths[index];
            }
            return baseX + posX[index];
        }
        return baseX;
    }

    public int getScreenY(int baseY, int index) {
        return baseY + posY[index];
    }

    public void draw(Graphics g, int index, int baseX, int baseY, boolean reverse) {
        short ax = anchorX[index];
        short ay = anchorY[index];
        short w = widths[index];
        short h = heights[index];
        int sx = getScreenX(baseX, index, reverse);
        int sy = getScreenY(baseY, index);
        Image img = getImage(index);
        // Pieces outside the screen are skipped without touching the clip.
        if (RaceGame.isOnScreen(sx, sy, w, h)) {
            MainCanvas.setClipRect(g, sx, sy, w, h);
            if (reverse) {
                LaunchCanvas.drawSpriteFlipped(g, img, (sx + ax) - img.getWidth() + w, sy - ay, true);
            } else {
                // Anchor 20 is TOP|LEFT; subtracting the anchor shifts the whole image so only the
                // piece's region falls inside the clip.
                g.drawImage(img, sx - ax, sy - ay, 20);
            }
            // When drawFrame is false the clip stays on this piece after drawing.
            if (drawFrame) {
                MainCanvas.setClipRect(g, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            }
        }
    }

    public final int getCount() {
        return itemCount;
    }
}
