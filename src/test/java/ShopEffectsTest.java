import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ShopEffectsTest {

    static int pixel(int x, int y) throws Exception {
        Object sprite = GameHarness.car("sprite");
        Field image = sprite.getClass().getDeclaredField("imageFirst");
        image.setAccessible(true);
        int[] rgb = new int[1];
        ((Image) image.get(sprite)).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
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
        assertEquals(110, GameHarness.car("accelGain"));
        assertEquals(1, GameHarness.car("nitro"));
        // Frame 0 faces up round (20, 20): blue body, the decal's light stripe down the middle.
        assertEquals(0x2850dc, pixel(14, 22));
        assertEquals(0xfafafa, pixel(20, 22));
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
