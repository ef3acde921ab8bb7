/*
 * Buys upgrades, paint and a decal in the garage with cheat cash, then races twice to see which of
 * them reach the car. In the first race the car has the extra acceleration, a nitro that lifts its
 * energy limit when fired, and the paint and decal in its sprite pixels. The arcade race keeps the
 * base values. Between the two, a small sprite set built here checks that mergeSprites reads a
 * frame from the second row of its sheet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ShopEffectsTest {

    /**
     * Reads one pixel of the car sprite's first image, reached by reflection, and drops the alpha
     * byte so the result is plain 0xRRGGBB.
     */
    static int pixel(int x, int y) throws Exception {
        Object sprite = GameHarness.car("sprite");
        Field image = sprite.getClass().getDeclaredField("imageFirst");
        image.setAccessible(true);
        int[] rgb = new int[1];
        ((Image) image.get(sprite)).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** A sprite set of one item (draw offset, size, image, place in the sheet) over the given sheet. */
    static Object spriteSet(Image sheet, int... item) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeInt(0);
        out.writeInt(1);
        for (int field : item) {
            out.writeInt(field);
        }
        // load reads back the stream just written, then setImage puts the sheet in slot 0, the
        // image number each item here names.
        Object set = GameHarness.type("SpriteSet").newInstance();
        set.getClass().getMethod("load", DataInputStream.class).invoke(set, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        set.getClass().getMethod("setImage", int.class, Image.class).invoke(set, 0, sheet);
        return set;
    }

    @Test
    public void upgradesCountInCareerRacesAndTheFittedPaintAndPartsShow() throws Exception {
        GameHarness.toMainMenu();
        GameHarness.cheat("1979");
        GameHarness.toGarage();
        GameHarness.choose(156);
        GameHarness.atScreen(-11);
        // A step of acceleration and one nitro.
        GameHarness.press(GameHarness.UP, GameHarness.SELECT, GameHarness.SELECT);
        GameHarness.atScreen(-11);
        GameHarness.press(GameHarness.LEFT, GameHarness.SELECT, GameHarness.SELECT);
        GameHarness.atScreen(-11);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.atScreen(-35);
        GameHarness.choose(155);
        GameHarness.atScreen(-36);
        // Blue paint and the first decal.
        GameHarness.press(GameHarness.DOWN, GameHarness.SELECT, GameHarness.SELECT);
        GameHarness.atScreen(-36);
        GameHarness.press(GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.DOWN, GameHarness.SELECT, GameHarness.SELECT);
        GameHarness.atScreen(-36);
        GameHarness.press(GameHarness.SOFT_LEFT, GameHarness.SOFT_LEFT, GameHarness.SOFT_LEFT);
        GameHarness.atScreen(-1);
        GameHarness.choose(17);
        GameHarness.go();
        // One acceleration step raises the gain from the base 100, seen in the arcade race below,
        // to 110.
        assertEquals(110, GameHarness.car("accelGain"));
        assertEquals(1, GameHarness.car("nitro"));
        // Frame 0 faces up round (20, 20): blue body, the decal's light stripe down the middle.
        assertEquals(0x2850dc, pixel(14, 22));
        assertEquals(0xfafafa, pixel(20, 22));
        // A layer merges onto a frame that sits in the second row of its sheet.
        int red = 0xffff0000, blue = 0xff0000ff, green = 0xff00ff00;
        // The sheet is 2x4, with rows 0 and 1 red and rows 2 and 3 blue; the body item is a 2x2
        // frame placed at (0, 2), so all of it is blue.
        Object body = spriteSet(Image.createRGBImage(new int[] { red, red, red, red, blue, blue, blue, blue }, 2, 4, true), 0, 0, 2, 2, 0, 0, 2);
        // The decal item is the single green pixel, drawn at offset (1, 0).
        Object decal = spriteSet(Image.createRGBImage(new int[] { green }, 1, 1, true), 1, 0, 1, 1, 0, 0, 0);
        Image merged = (Image) GameHarness.type("LaunchCanvas").getMethod("mergeSprites", body.getClass(), body.getClass()).invoke(null, body, decal);
        int[] rgb = new int[4];
        merged.getRGB(rgb, 0, 2, 0, 0, 2, 2);
        // Read row-major, only (1, 0) turns green and the rest is blue; reading the frame from the
        // sheet's top would have given red.
        assertArrayEquals(new int[] { blue, green, blue, blue }, rgb);
        // Select fires the nitro: the count drops to 0 and the energy limit rises above the car's
        // maximum.
        GameHarness.press(GameHarness.SELECT);
        assertEquals(0, GameHarness.car("nitro"));
        assertTrue((Integer) GameHarness.car("energyLimit") > (Integer) GameHarness.car("maxEnergy"));
        // Arcade races leave the upgrades out.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.atScreen(-4);
        GameHarness.choose(14);
        GameHarness.atScreen(-27);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.atScreen(-1);
        GameHarness.choose(113);
        GameHarness.atScreen(-31);
        GameHarness.choose(114);
        GameHarness.go();
        assertEquals(100, GameHarness.car("accelGain"));
        assertEquals(0, GameHarness.car("nitro"));
    }
}
