/*
 * Simulates one car as two linked points, each with its own velocity, and draws it with skid marks
 * and tyre trails. initialize sets the pose and picks tuning from upgrade tables. update then
 * builds a steering-dependent force for each point in the car's local frame, turns it into a world
 * vector and integrates it. integrate resolves wall hits through the track's collision codes and
 * car hits through the rival list. After every move, refreshState re-derives heading, sprite frame
 * and six corner points, which feed collisions, marks and trails. loadTables must run before any
 * trig or normalize call, loadAssets or copyFrom before initialize, and reset before marks or
 * trails are updated or drawn.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Car {

    /** Start position from track. */
    private int startX, startY, dirX, dirY;

    /**
     * markEnabled gates the 12-slot skid-mark pool (allocated in reset, aged in updateTrails,
     * drawn by paintMarks); trailEnabled gates the 20-slot trail-line pool the same way.
     */
    private boolean markEnabled, trailEnabled;
    /**
     * AI cars get weight 300 instead of 100, have powerScale multiplied by difficulty in update,
     * and never set throttleLatched in throttle.
     */
    private boolean aiControlled;

    // Upgrade tables, indexed by upgrade level
    private static final int[] accelTable = {100, 110, 120, 135, 150};
    /**
     * Only four brake levels exist, so levelStars[2] must stay within 0..3 while the other tables
     * accept 0..4.
     */
    private static final int[] brakeTable = {30, 40, 55, 70};
    /**
     * Read with the same index as maxSpeedTable (levelStars[1]) into rangeLimit.
     */
    private static final int[] trackRangeTable = {
        0x90, 0xb0, 0xc8, 0xe0, 0x110
    };
    /**
     * maxEnergy per level: 2900, 3000, 3100, 3250 and 3400; energy is capped there unless a nitro
     * boost raises energyLimit.
     */
    private static final int[] maxSpeedTable = {
        0xB54, 0xBB8, 0xC1C, 0xCB2, 0xD48
    };
    /**
     * steerLimit per level, 175 to 220; while sliding, update multiplies the basePos force by 100
     * / steerLimit, so a higher level keeps less of it.
     */
    private static final int[] steerTable = {
        0xAF, 0xB9, 0xC3, 0xCD, 0xDC
    };
    /**
     * These three are the same at every level; with steerDamp 150 a drifting car keeps 100/150 of
     * its sideways worldPos force.
     */
    private static final int[] steerDampTable = {150, 150, 150, 150, 150};
    private static final int[] slipTable = {2500, 2500, 2500, 2500, 2500};
    private static final int[] gripTable = {6144, 6144, 6144, 6144, 6144};

    /**
     * Tick of the last true result from isIntervalElapsed.
     */
    private int lastIntervalTime = 0;

    /**
     * Set by integrate each step: true when a corner was reflected off a wall it was moving into.
     */
    boolean wallHit;
    /**
     * Index in rivals of the car this one touches, or -1.
     */
    private int collidingIndex;
    /**
     * Which own corner pair lies inside the other car: pairs 0, 1, 2 and 3 map to 0, 1, 3 and 2;
     * -1 when none.
     */
    private int collisionEdge;

    // Wall normals and offsets for collision codes 45..73
    private static final short[] dirTableX = {
        229, 229, -229, -229, 229, 229, 181, -181, 181, -181,
        0, -256, 0, 256, 0, -181, 181, 181, -181, -229, -229,
        114, 114, -114, -114, -114, -114, 114, 114
    };
    /**
     * Each (dirTableX, dirTableY) pair has length close to 256, for example 229 and 114 give about
     * 255.8, so reflect's scaleFactor comes out near 256.
     */
    private static final short[] dirTableY = {
        114, 114, -114, -114, -114, -114, 181, -181, -181, 181,
        0, 0, -256, 0, 256, -181, -181, 181, 181, 114, 114,
        229, 229, -229, -229, 229, 229, -229, -229
    };
    /**
     * offsetTableX and offsetTableY shift the in-tile point by 0, -128 or -256 before it is
     * measured along the normal.
     */
    private static final short[] offsetTableX = {
        -256, -128, -256, -128, 0, -128, -256, -256, 0, 0,
        0, 0, 0, -256, 0, 0, -256, -256, 0, 0, -128,
        0, 0, 0, 0, 0, 0, 0, 0
    };
    private static final short[] offsetTableY = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, -256, 0, 0, -256, -256, 0, 0,
        -256, -128, -256, -128, 0, -128, 0, -128
    };

    /**
     * Cleared in integrate whenever no wall hit was reflected, so a push never carries into the
     * next step.
     */
    private int offsetX = 0;
    private int offsetY = 0;

    /**
     * Link length: updateVelocity sets worldPos to basePos + dir * 65536 / 256, which with dir at
     * length 256 puts the points 65536 units apart.
     */
    private final int fixedOne = 65536;

    /**
     * Two ends of the car; integrate moves them separately and refreshState re-links them, with
     * dir pointing from basePos to worldPos.
     */
    public int[] basePos;
    public int[] worldPos;
    /**
     * worldVel moves worldPos and baseVel moves basePos; integrate adds velocity * dt / 1000 with
     * dt in milliseconds, so they are units per second.
     */
    private int[] baseVel;
    private int[] worldVel;
    /**
     * Heading of length 256; perp is dir turned a quarter, (dir[1], -dir[0]).
     */
    public final int[] dir;
    public int[] perp;

    /**
     * Per-frame screen offsets of six corner points, stored corner-major: entry frameIndex +
     * corner * frames.
     */
    private byte[] heights;
    private byte[] depths;
    /**
     * In 1/256 degree; integrate drifts it back toward zero each step.
     */
    public int steerAngle;
    /**
     * Clamped by setEnergy to minEnergy..energyLimit; update turns energy * powerScale into the
     * forward speed both ends are pulled toward.
     */
    public int energy;
    private boolean spun;
    public SpriteSet sprite;
    /**
     * Number of heading frames: the byte count read in loadAssets divided by six.
     */
    private int frames;
    private int[] altFrames;
    private SpriteSet[] decalSprites;
    /**
     * True when the sprite holds fewer frames than headings; paint then draws the upper half as
     * flipped lower frames.
     */
    private boolean mirrored;
    /**
     * Six world points as x,y pairs: pairs 0 and 1 are checked against walls with worldVel, pairs
     * 2 and 3 with baseVel, and pairs 4 and 5 are the tail points for marks and trails.
     */
    private int[] corners;
    /**
     * The same six points in screen coordinates, before toWorldX and toWorldY.
     */
    private int[] cornerRaw;
    private int drawX, drawY;
    /**
     * True for a step that ended in a wall or car contact; isIntervalElapsed only fires while it
     * is set.
     */
    private boolean moving;
    public boolean touchingCar;
    /**
     * Loaded by loadTables; each entry is 0..255 and covers whole degrees below 88, while sin
     * returns 256 for 88..90.
     */
    public static short[] sinTable;
    /**
     * Signed bytes; lookupNorm adds 256, so every length it returns lies between 128 and 383.
     */
    private static byte[] normTable;
    /**
     * Static and rebuilt by each loadAssets call, so every car uses the table built for the car
     * loaded last.
     */
    public static int[] headingCos = null;

    /**
     * steerRate is the steering step per 50 ms of input, steerReturnRate the self-centering speed,
     * maxSteerAngle the lock.
     */
    public int steerRate, steerReturnRate, maxSteerAngle;
    /**
     * accelGain and brakeGain set the energy change per 50 ms of throttle or brake; turnRate
     * multiplies the along-heading part of the worldPos force.
     */
    public int accelGain, brakeGain, turnRate;
    public int minEnergy, maxEnergy;
    public int nitro;
    /**
     * Sliding needs energy above slipLimit and steering beyond gripLimit.
     */
    public int slipLimit, gripLimit;
    /**
     * Multipliers used in update: lateralScale and turnRate on the worldPos force, brakeScale and
     * forwardScale on the basePos force, powerScale on energy.
     */
    public int powerScale, lateralScale, forwardScale, brakeScale, sideScale;
    public int steerLimit, steerDamp, rangeLimit;

    /**
     * collideWith compares the two cars' weights.
     */
    private int weight;
    /**
     * Recomputed at the start of each update and read by slipAmount.
     */
    private boolean sliding;
    /**
     * Heading frame from currentFrame, used for drawing and for indexing the corner offsets.
     */
    public int frameIndex;
    public int currentLap;
    public int extraScore;
    public int lastBumpTime;
    private int lastSpinTime;
    private int lastMarkTime;
    /**
     * Tick when continuous slipping began, -1 while not slipping.
     */
    public int slipStart;
    /**
     * markAge -1 marks a free slot; otherwise it counts 200-tick agings, and markLife is the age
     * at which the slot is freed.
     */
    private int[] markAge;
    private int[] markLife;
    /**
     * Grows by one per 300 ticks of sustained slipping and is set to 2 when slipping stops; each
     * new mark takes it as its lifetime.
     */
    private int spinCount;
    private int lastSkidTime;
    private int[] markX;
    private int[] markY;
    /**
     * Mark sprite frame for each age; its length of 7 also caps mark age.
     */
    private final int[] frameOrder;
    public int lastGroundTime;
    public int lastSnapTime;
    private final int maxFrameLimit;
    private final int minFrame;
    private final int stepFrame;
    /**
     * Slot i holds a segment start and slot i + 1 its end, for side 0 and side 1; only even slots
     * carry age and active flags.
     */
    private int[][] trailX;
    private int[][] trailY;
    private boolean[] trailActive;
    private int[] trailAge;
    private int lastTrailTime;
    private int trailIndex;
    private int lastFadeTime;
    private boolean hasTrail;
    /**
     * Last recorded tail points, used as the start of the next trail segment.
     */
    private int[] trailPrevX;
    private int[] trailPrevY;
    /**
     * Other cars checked for contact, in insertion order; collidingIndex indexes into it.
     */
    private Vector rivals;
    public int rank;
    /**
     * Static hand-off to loadAssets: shadowImage and detailImage must be set before a call with
     * hasDetail, and all three are cleared during it.
     */
    public static Image bodyImage;
    public static Image shadowImage;
    public static Image detailImage;
    /**
     * Percent applied to powerScale for AI cars only.
     */
    public int difficulty;
    /**
     * Nitro state: boosting lasts up to 3000 ticks, then recovering lasts 1500; boostStart times
     * both phases and energyLimit is the current cap.
     */
    private boolean boosting;
    private boolean recovering;
    private int boostStart;
    private int energyLimit;
    /**
     * findCollider skips inactive cars.
     */
    public boolean active;
    /**
     * Cleared by applyBrakes, by a bump that leaves energy below 500, and by resetState.
     */
    private boolean throttleLatched;

    /**
     * Returns the car to the pose given to initialize: worldPos goes 256 * dir ahead of basePos,
     * both ends stop, energy and steering go to zero, and refreshState re-derives heading, frame
     * and corners.
     */
    private void resetState() {
        dir[0] = dirX;
        dir[1] = dirY;
        basePos[0] = startX;
        basePos[1] = startY;
        worldPos[0] = basePos[0] + ((fixedOne * dir[0]) / 256);
        worldPos[1] = basePos[1] + ((fixedOne * dir[1]) / 256);
        baseVel[0] = 0;
        baseVel[1] = 0;
        worldVel[0] = baseVel[0];
        worldVel[1] = baseVel[1];
        steerAngle = 0;
        energy = 0;
        spun = false;
        moving = false;
        lastBumpTime = 0;
        throttleLatched = false;
        refreshState();
    }

    /**
     * The order matters: updateDirection needs the moved points, updateVelocity re-pins worldPos
     * from the new dir, currentFrame reads dir, and updateCorners reads frameIndex and worldPos.
     */
    public void refreshState() {
        updateDirection();
        updateVelocity();
        frameIndex = currentFrame();
        updateCorners();
    }

    /**
     * resetState, called from initialize, overwrites the positions, velocities and energy set
     * here; weight, the enable flags, frameOrder and the allocated arrays are what remain.
     */
    public Car(boolean aiControlled, int rivalIndex, boolean markEnabled, boolean trailEnabled) {
        this.basePos = new int[]{ 0, 0 };
        this.worldPos = new int[]{ this.basePos[0] + fixedOne, 0 };
        this.baseVel = new int[]{ 288000, 0 };
        this.worldVel = new int[]{ 288000, 0 };
        this.dir = new int[]{ 0, 0 };
        this.perp = new int[]{ 0, 0 };
        this.heights = null;
        this.depths = null;
        this.steerAngle = 0;
        this.energy = 4100;
        this.spun = false;
        this.sprite = null;
        this.frames = 0;
        this.altFrames = null;
        this.decalSprites = null;
        this.mirrored = false;
        this.corners = new int[12];
        this.cornerRaw = new int[12];
        this.frameIndex = 0;
        this.slipStart = -1;
        this.frameOrder = new int[]{ 0, 1, 2, 3, 4, 5, 6 };
        this.maxFrameLimit = 5;
        this.minFrame = 0;
        this.stepFrame = 1;
        this.hasTrail = false;
        this.rivals = null;
        this.difficulty = 100;
        this.active = true;
        this.aiControlled = aiControlled;
        this.markEnabled = markEnabled;
        this.trailEnabled = trailEnabled;
        if (this.aiControlled) {
            weight = 300;
        } else {
            weight = 100;
        }
    }

    /**
     * Must follow loadAssets or copyFrom, because resetState reaches currentFrame and
     * updateCorners, which read headingCos, heights and depths.
     */
    public void initialize(int startX, int startY, int dirX, int dirY) {
        this.startX = startX;
        this.startY = startY;
        this.dirX = dirX;
        this.dirY = dirY;
        resetState();
        turnRate = 3;
        lateralScale = 6;
        forwardScale = 3;
        brakeScale = 3;

        // levelStars[0] picks accelGain, [1] maxEnergy and rangeLimit, [2] brakeGain, [3] the
        // steering and slip tables; at level 0 that is accelGain 100, brakeGain 30, maxEnergy 2900
        // and steerLimit 175.
        int speedIdx = MainCanvas.levelStars[0];
        int energyIdx = MainCanvas.levelStars[2];
        int accelIdx = MainCanvas.levelStars[1];
        int rangeIdx = MainCanvas.levelStars[3];
        nitro = MainCanvas.unlockFlags[4];

        // Without upgradesApply every upgrade falls back to level 0 with no nitro.
        if (!MainCanvas.upgradesApply) {
            speedIdx = 0;
            energyIdx = 0;
            accelIdx = 0;
            rangeIdx = 0;
            nitro = 0;
        }

        boosting = false;
        recovering = false;
        if (aiControlled) {
        }
        powerScale = 50 + 0;
        steerRate = 6400;
        steerReturnRate = 6500;
        maxSteerAngle = 6400;
        sideScale = 64;
        minEnergy = -2000;
        accelGain = accelTable[speedIdx];
        brakeGain = brakeTable[energyIdx];
        maxEnergy = maxSpeedTable[accelIdx];
        rangeLimit = trackRangeTable[accelIdx];
        // energyLimit starts at maxEnergy; only useNitro raises it.
        energyLimit = maxEnergy;
        steerLimit = steerTable[rangeIdx];
        steerDamp = steerDampTable[rangeIdx];
        slipLimit = slipTable[rangeIdx];
        gripLimit = gripTable[rangeIdx];
    }

    /**
     * Clamps to ±maxSteerAngle, 6400, which is 25 degrees at 1/256 degree.
     */
    public void setSteerAngle(int steerAngle) {
        if (steerAngle < -maxSteerAngle) {
            steerAngle = -maxSteerAngle;
        } else if (steerAngle > maxSteerAngle) {
            steerAngle = maxSteerAngle;
        }
        this.steerAngle = steerAngle;
    }

    public final int getEnergy() {
        return energy;
    }

    /**
     * Clamps to minEnergy (-2000) below and energyLimit above; callers change energy first and
     * then pass it here.
     */
    private void setEnergy(int energy) {
        this.energy = energy;
        if (this.energy <= minEnergy) {
            this.energy = minEnergy;
        }
        if (this.energy > energyLimit) {
            this.energy = energyLimit;
        }
    }

    public final int[] getWorldPos() {
        return worldPos;
    }

    public final int[] getBasePos() {
        return basePos;
    }

    /**
     * Shares the other car's sprite and corner-offset arrays by reference, so assets loaded once
     * can serve several cars; decal layers are already merged into that sprite.
     */
    public final void copyFrom(Car other) {
        sprite = other.sprite;
        frames = other.frames;
        heights = other.heights;
        depths = other.depths;
        mirrored = other.mirrored;
    }

    /**
    * Loads the car sprite and merges the optional decal, spoiler and air layers
    * into it, each recoloured with the palette chosen by paletteIdx.
    *
    * @param hasDetail   also attach the shadow and detail images
    * @param bodyImages  body image paths; the first one is used
    * @param dataFile    sprite data file
    * @param unused      not used
    * @param paletteIdx  colour index into the palette tables
    * @param img0Idx     spoiler variant, -1 for none
    * @param img1Idx     decal variant, -1 for none
    * @param img2Idx     air variant (0 and 1 are swapped), -1 for none
    * @param isGoCart    selects RaceGame.carPaletteIds instead of RaceGame.carIndices
    */
    public final void loadAssets(boolean hasDetail, String[] bodyImages,
                                  String dataFile, String unused,
                                  int paletteIdx, int img0Idx, int img1Idx, int img2Idx, boolean isGoCart) {
        // Any exception, including a missing resource, is caught and ignored, leaving the car
        // partly loaded; buildHeadingTable then does not run.
        try {
            // Caller variant 0 becomes 1 and 1 becomes 0, so caller 0 loads /air_1.img recoloured
            // and caller 1 the plain /air_0.png.
            if (img2Idx == 0) {
                img2Idx = 1;
            } else if (img2Idx == 1) {
                img2Idx = 0;
            }

            Class clazz = MainCanvas.resourceClass;
            // Entry 5 of the pack starts with an unsigned count byte, followed by the two
            // corner-offset arrays of that length.
            DataInputStream dis = RaceGame.openStreamAt("/data.pak", 5);
            int headerVal = dis.readByte();
            // readByte is signed, so a stored 200 arrives as -56 and adding 256 restores it.
            if (headerVal < 0) {
                headerVal += 256;
            }

            heights = new byte[headerVal];
            depths = new byte[headerVal];
            RaceGame.readByteArrays(dis, heights, depths, headerVal);
            dis.close();
            // Six corner offsets per heading frame, so 96 bytes give 16 frames.
            frames = headerVal / 6;

            byte[] palette;

            // Load body image with palette recoloring
            if (isGoCart) {
                palette = MainCanvas.paletteAt(RaceGame.carPaletteIds[paletteIdx]);
            } else {
                palette = MainCanvas.paletteAt(RaceGame.carIndices[paletteIdx]);
            }
            Car.bodyImage = MainCanvas.loadImageWithPalette(bodyImages[0], palette);

            sprite = new SpriteSet();
            sprite.setImage(0, Car.bodyImage);

            // Optional shadow and detail layers
            if (hasDetail) {
                sprite.setImage(1, Car.shadowImage);
                sprite.setImage(2, Car.detailImage);
            }

            // Load binary sprite data
            Car.detailImage = null;
            Car.shadowImage = null;
            Car.bodyImage = null;
            DataInputStream dataStream = new DataInputStream(
                clazz.getResourceAsStream(dataFile));
            sprite.load(dataStream);
            dataStream.close();

            int spriteCount = sprite.getCount();
            Car.detailImage = null;
            Car.shadowImage = null;
            Car.bodyImage = null;
            mirrored = true;

            // Fewer sprite frames than headings: the second half is drawn mirrored
            mirrored = spriteCount != frames;
            if (mirrored && spriteCount != 1 + (frames / 2)) {
            }

            // Load alternate decal sprites
            int decalCount = 0;
            // decalSprites gets one slot per requested layer; each slot is set back to null right
            // after its layer is merged, so paint ends up drawing only the merged body.
            if (img0Idx > -1) decalCount++;
            if (img1Idx > -1) decalCount++;
            if (img2Idx > -1) decalCount++;
            decalSprites = new SpriteSet[decalCount];

            int decalIdx = 0;
            // Layers merge in a fixed order: decal (img1Idx), then spoiler (img0Idx), then air,
            // each merged into the result so far.
            if (img1Idx > -1) {
                Image decalImage = null;
                // Palette ids are indexed by variant, then by paletteIdx, which must be 0..5 to
                // fit the six columns.
                palette = MainCanvas.paletteAt(decalPaletteIds[img1Idx][paletteIdx]);
                decalImage = MainCanvas.loadImageWithPalette(decalImagePaths[img1Idx], palette);
                decalSprites[decalIdx] = new SpriteSet();
                decalSprites[decalIdx].setImage(0, decalImage);

                DataInputStream decalDis = new DataInputStream(
                    clazz.getResourceAsStream(decalDataPaths[img1Idx]));
                decalSprites[decalIdx].load(decalDis);
                decalDis.close();

                decalDis = null;
                System.gc();

                // Merge: combine body+decal into single spriteset
                Image merged = LaunchCanvas.mergeSprites(sprite, decalSprites[decalIdx]);
                // The merged image replaces sprite image 0 and the temporary layer is dropped.
                decalSprites[decalIdx] = null;
                sprite.setImage(0, merged);

                decalIdx++;
            }

            if (img0Idx > -1) {
                Image decalImage = null;
                palette = MainCanvas.paletteAt(spoilerPaletteIds[img0Idx][paletteIdx]);
                decalImage = MainCanvas.loadImageWithPalette(spoilerImagePaths[img0Idx], palette);
                decalSprites[decalIdx] = new SpriteSet();
                decalSprites[decalIdx].setImage(0, decalImage);

                DataInputStream decalDis = new DataInputStream(
                    clazz.getResourceAsStream(spoilerDataPaths[img0Idx]));
                decalSprites[decalIdx].load(decalDis);
                decalDis.close();

                decalDis = null;

                Image merged = LaunchCanvas.mergeSprites(sprite, decalSprites[decalIdx]);
                decalSprites[decalIdx] = null;
                sprite.setImage(0, merged);

                decalIdx++;
            }

            // Load air decal
            if (img2Idx > -1) {
                Image decalImage = null;
                // After the swap, variant 0 is an unrecoloured PNG and variant 1 is recoloured
                // with paletteIds[paletteIdx].
                if (img2Idx == 0) {
                    decalImage = Image.createImage(airImagePaths[img2Idx]);
                } else if (img2Idx == 1) {
                    palette = MainCanvas.paletteAt(paletteIds[paletteIdx]);
                    decalImage = MainCanvas.loadImageWithPalette(airImagePaths[img2Idx], palette);
                }
                decalSprites[decalIdx] = new SpriteSet();
                decalSprites[decalIdx].setImage(0, decalImage);

                DataInputStream decalDis = new DataInputStream(
                    clazz.getResourceAsStream(airDataPaths[img2Idx]));
                decalSprites[decalIdx].load(decalDis);
                decalDis.close();

                decalDis = null;

                Image merged = LaunchCanvas.mergeSprites(sprite, decalSprites[decalIdx]);
                decalSprites[decalIdx] = null;
                sprite.setImage(0, merged);

                decalIdx++;
            }

            // Needs frames from the data read above.
            buildHeadingTable();
        } catch (Throwable t) {
        }
    }

    public final void paintTrail(Graphics g) {
        if (trailEnabled && hasTrail) {
            paintTrails(g);
        }
    }

    public final void paintMarks(Graphics g) {
        if (markEnabled) {
            paintMarkers(g);
        }
    }

    /**
     * With a mirrored set of 16 frames, frameIndex 12 draws frame 4 flipped and frameIndex 8 draws
     * frame 8 flipped, so the set needs frames 0..8.
     */
    public final void paint(Graphics g) {
        boolean flip = false;
        int drawFrame = frameIndex;

        if (mirrored) {
            flip = frameIndex >= (frames / 2);
            if (flip) {
                drawFrame = frames - frameIndex;
            }
        }

        sprite.draw(g, drawFrame, drawX, drawY, flip);

        if (decalSprites != null) {
            for (int i = 0; i < decalSprites.length; i++) {
                if (decalSprites[i] != null) {
                    decalSprites[i].draw(g, drawFrame, drawX, drawY, flip);
                }
            }
        }
    }

    /**
     * corner is 0..5 and frameIndex must be below frames.
     */
    private final int heightAt(int corner) {
        return heights[frameIndex + (corner * frames)];
    }

    private final int depthAt(int corner) {
        return depths[frameIndex + (corner * frames)];
    }

    /**
     * Places the sprite so the midpoint of offsets 0 and 1 lands on worldPos's screen point, then
     * builds six screen corners and converts each to world coordinates. Offsets 2 and 3, and 4 and
     * 5, are stored swapped, so pairs 2 and 3 hold offsets 3 and 2 and pairs 4 and 5 hold offsets
     * 5 and 4.
     */
    private final void updateCorners() {
        int centerH = (heightAt(0) + heightAt(1)) / 2;
        int centerD = (depthAt(0) + depthAt(1)) / 2;
        int[] screen = RaceGame.toScreenCoords(worldPos[0], worldPos[1]);
        drawX = screen[0] - centerH;
        drawY = screen[1] - centerD;

        cornerRaw[0] = drawX + heightAt(0);
        cornerRaw[1] = drawY + depthAt(0);
        cornerRaw[2] = drawX + heightAt(1);
        cornerRaw[3] = drawY + depthAt(1);
        cornerRaw[4] = drawX + heightAt(3);
        cornerRaw[5] = drawY + depthAt(3);
        cornerRaw[6] = drawX + heightAt(2);
        cornerRaw[7] = drawY + depthAt(2);
        cornerRaw[8] = drawX + heightAt(5);
        cornerRaw[9] = drawY + depthAt(5);
        cornerRaw[10] = drawX + heightAt(4);
        cornerRaw[11] = drawY + depthAt(4);

        corners[0] = RaceGame.toWorldX(cornerRaw[0]);
        corners[1] = RaceGame.toWorldY(cornerRaw[1]);
        corners[2] = RaceGame.toWorldX(cornerRaw[2]);
        corners[3] = RaceGame.toWorldY(cornerRaw[3]);
        corners[4] = RaceGame.toWorldX(cornerRaw[4]);
        corners[5] = RaceGame.toWorldY(cornerRaw[5]);
        corners[6] = RaceGame.toWorldX(cornerRaw[6]);
        corners[7] = RaceGame.toWorldY(cornerRaw[7]);
        corners[8] = RaceGame.toWorldX(cornerRaw[8]);
        corners[9] = RaceGame.toWorldY(cornerRaw[9]);
        corners[10] = RaceGame.toWorldX(cornerRaw[10]);
        corners[11] = RaceGame.toWorldY(cornerRaw[11]);
    }

    /**
     * powerScale is 65 when the last frame took under 80 ms and 50 otherwise. For a rival car it is
     * then scaled by difficulty as a percentage; difficulty 80 gives 52 or 40.
     */
    public void update() {
        if (MainCanvas.getElapsedMillis() < 80) {
            powerScale = 50 + 15;
        } else {
            powerScale = 50 + 0;
        }

        if (aiControlled) {
            powerScale = powerScale * difficulty / 100;
        }

        // fromInput false bypasses the latch check, so a latched throttle keeps accelerating
        // without input.
        if (throttleLatched) {
            throttle(MainCanvas.getElapsedMillis(), false);
        }

        // Runs before the forces are built, so this step already uses the current energyLimit and
        // any boost throttle.
        updateRecovery();
        // Sliding needs energy above slipLimit (2500) and steering past gripLimit (6144, 24
        // degrees); with maxSteerAngle 6400 that leaves only the last degree of lock.
        sliding = energy > slipLimit && Math.abs(steerAngle) > gripLimit;
        // slipAmount reads the sliding flag just set: it is 0 unless sliding, otherwise 65536
        // minus the dot of unit velocity and dir, so 15 is a very small angle.
        boolean driftAlt = slipAmount() > 15;
        // driveForce acts on worldPos and sideForce on basePos, each as (perp, dir) components: x
        // is the sideways part and y the along-heading part.
        int[] driveForce = driveForce();
        driveForce[0] *= lateralScale;
        driveForce[1] *= turnRate;

        if (sliding && driftAlt && !spun) {
            // With steerDamp 150, a drifting car keeps two thirds of its sideways worldPos force.
            driveForce[0] *= 100;
            driveForce[0] /= steerDamp;
        }

        int[] sideForce = sideForce();
        sideForce[0] *= brakeScale;
        sideForce[1] *= forwardScale;

        if (sliding && !spun) {
            // Scales both basePos components by 100 / steerLimit: 57% at level 0 (175), 45% at
            // level 4 (220).
            scale(sideForce, 100);
            divide(sideForce, steerLimit);
        }

        // Both along-heading components become the same sum, so the two ends share one forward
        // push while their sideways pushes stay separate.
        int temp = driveForce[1];
        driveForce[1] += sideForce[1];
        sideForce[1] += temp;

        int[] driveDir = new int[2];
        // computeForce turns the local components into world vectors; integrate applies driveDir
        // to worldVel and sideDir to baseVel.
        computeForce(driveForce, driveDir);

        int[] sideDir = new int[2];
        computeForce(sideForce, sideDir);

        integrate(driveDir, sideDir);
    }

    /**
     * dir becomes worldPos minus basePos at length 256; dir (0,256) gives perp (256,0).
     */
    void updateDirection() {
        assign(dir, worldPos);
        subtract(dir, basePos);
        normalize(dir);
        perp[0] = dir[1];
        perp[1] = -dir[0];
    }

    /**
     * Keeps the two ends rigidly linked: worldPos is put back exactly 256 * dir ahead of basePos,
     * and worldVel's along-dir part is replaced by baseVel's while its sideways part is kept. With
     * dir (0,256), baseVel (0,500) and worldVel (80,300), worldVel becomes (80,500).
     */
    private void updateVelocity() {
        assign(worldPos, dir);
        scale(worldPos, fixedOne);
        divide(worldPos, 256);
        add(worldPos, basePos);

        int speedAlong = dot(baseVel, dir) / 256;
        int[] baseDir = new int[2];
        assign(baseDir, dir);
        scale(baseDir, speedAlong);
        divide(baseDir, 256);

        int worldAlong = dot(worldVel, dir) / 256;
        int[] worldDir = new int[2];
        assign(worldDir, dir);
        scale(worldDir, worldAlong);
        divide(worldDir, 256);

        int[] diff = new int[2];
        assign(diff, worldVel);
        subtract(diff, worldDir);
        assign(worldVel, baseDir);
        add(worldVel, diff);
    }

    /**
     * Rotates (sideways, along) components into the world frame: dir * source[1] / 256 + perp *
     * source[0] / 256; with dir (256,0), perp (0,-256) and source (10,20) the result is (20,-10).
     */
    private final void computeForce(int[] source, int[] target) {
        assign(target, dir);
        scale(target, source[1]);
        divide(target, 256);

        int[] scaledPerp = new int[2];
        assign(scaledPerp, perp);
        scale(scaledPerp, source[0]);
        divide(scaledPerp, 256);

        add(target, scaledPerp);
    }

    /**
     * Returns the gap between the steered target velocity and worldVel in (perp, dir) components.
     * The target lies steerAngle/256 degrees off dir; with energy 2900, powerScale 50 and no
     * steering its along part is 256 * (145000 / 256) = 144896.
     */
    private final int[] driveForce() {
        int driveEnergy = energy * powerScale;
        // steerAngle is in 1/256 degrees, since sin and cos take whole degrees; maxSteerAngle 6400
        // is 25 degrees.
        int angle = steerAngle / 256;
        int[] heading = new int[2];
        heading[0] = sin(angle);
        heading[1] = cos(angle);
        scale(heading, driveEnergy / 256);

        int[] targetSpeed = new int[2];
        // Holds worldVel resolved onto perp and dir, so the result is a velocity error and the
        // force fades as worldVel nears the target.
        targetSpeed[0] = dot(worldVel, perp) / 256;
        targetSpeed[1] = dot(worldVel, dir) / 256;

        int[] drive = new int[2];
        assign(drive, heading);
        subtract(drive, targetSpeed);

        if (!aiControlled && Math.abs(steerAngle) < 1024) {
            drive[0] *= 1;
        }

        return drive;
    }

    /**
     * Same error form for basePos: the target is straight along dir at energy * powerScale with no
     * sideways part, so any sideways basePos velocity is pushed back to zero.
     */
    private final int[] sideForce() {
        int sideEnergy = energy * powerScale;
        int[] lateral = new int[2];
        lateral[0] = 0;
        lateral[1] = sideEnergy;

        int[] projection = new int[2];
        projection[0] = dot(baseVel, perp) / 256;
        projection[1] = dot(baseVel, dir) / 256;

        int[] sideForce = new int[2];
        assign(sideForce, lateral);
        subtract(sideForce, projection);

        if (!aiControlled && Math.abs(steerAngle) < 1024) {
            sideForce[0] *= 1;
        }

        return sideForce;
    }

    /**
     * True at most once per 1000 ticks, and only after a step that ended in a wall or car contact.
     */
    public boolean isIntervalElapsed() {
        if (moving && 0 + (MainCanvas.getElapsedTicks() - lastIntervalTime) > 1000) {
            lastIntervalTime = MainCanvas.getElapsedTicks();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Euler step with dt in milliseconds: at dt 40 a velocity of 145000 moves its point 5800
     * units. refreshState runs before the collision checks so the corners match the new pose.
     */
    private void integrate(int[] worldAccel, int[] baseAccel) {
        int dt = MainCanvas.getElapsedMillis();
        worldVel[0] += worldAccel[0] * dt / 1000;
        worldVel[1] += worldAccel[1] * dt / 1000;
        baseVel[0] += baseAccel[0] * dt / 1000;
        baseVel[1] += baseAccel[1] * dt / 1000;

        // Pre-step positions are kept so that a contact step can be redone from them with the
        // corrected velocity.
        int oldWx = worldPos[0];
        int oldWy = worldPos[1];
        int oldBx = basePos[0];
        int oldBy = basePos[1];
        worldPos[0] += worldVel[0] * dt / 1000;
        worldPos[1] += worldVel[1] * dt / 1000;
        basePos[0] += baseVel[0] * dt / 1000;
        basePos[1] += baseVel[1] * dt / 1000;

        refreshState();
        // collidesWithTrack may reflect worldVel or baseVel and sets offsetX/Y; a corner inside a
        // wall but already moving out also sets the offsets yet leaves wallHit false, so they are
        // cleared below.
        wallHit = collidesWithTrack();
        findCollider();
        touchingCar = collidingIndex != -1;
        if (!wallHit) {
            offsetX = 0;
            offsetY = 0;
        }

        // The push collideWith gives this car is added to the offsets, since the redo below starts
        // from the old positions.
        if (touchingCar) {
            int pushX = worldPos[0];
            int pushY = worldPos[1];
            collideWith((Car) rivals.elementAt(collidingIndex));
            offsetX += worldPos[0] - pushX;
            offsetY += worldPos[1] - pushY;
        }

        moving = wallHit || touchingCar;

        // offsetX and offsetY hold this step's push-out: resolveEdge's after a wall hit, plus
        // collideWith's after a car hit.
        if (moving) {
            // Both ends get the same offset plus one step of the new velocity; refreshState then
            // re-derives heading and corners.
            worldPos[0] = oldWx + offsetX + worldVel[0] * dt / 1000;
            worldPos[1] = oldWy + offsetY + worldVel[1] * dt / 1000;
            basePos[0] = oldBx + offsetX + baseVel[0] * dt / 1000;
            basePos[1] = oldBy + offsetY + baseVel[1] * dt / 1000;
            refreshState();
        }

        // Steering returns toward zero by dt * steerReturnRate / 256 per step and never crosses
        // zero; with steerReturnRate 6500 and dt 40 that is 1015.
        int drag = dt * steerReturnRate / 256;
        int newAngle = steerAngle - sign(steerAngle) * drag;
        if (newAngle * steerAngle < 0) {
            steerAngle = 0;
        } else {
            steerAngle = newAngle;
        }

        // Reapplies the clamp, which takes effect here when updateRecovery lowered energyLimit
        // this step.
        setEnergy(energy);
    }

    /**
     * Tests corner pairs 0 and 1 with worldVel, then pairs 2 and 3 with baseVel, and stops at the
     * first one resolveEdge reflects (returns 0).
     */
    private final boolean collidesWithTrack() {
        int[] cornerPos = new int[2];
        cornerPos[0] = corners[0];
        cornerPos[1] = corners[1];

        if (resolveEdge(RaceGame.getCollision(cornerPos[0], cornerPos[1]), cornerPos, worldPos, basePos, worldVel) == 0) {
            return true;
        }

        cornerPos[0] = corners[2];
        cornerPos[1] = corners[3];
        if (resolveEdge(RaceGame.getCollision(cornerPos[0], cornerPos[1]), cornerPos, worldPos, basePos, worldVel) == 0) {
            return true;
        }

        cornerPos[0] = corners[4];
        cornerPos[1] = corners[5];
        if (resolveEdge(RaceGame.getCollision(cornerPos[0], cornerPos[1]), cornerPos, basePos, worldPos, baseVel) == 0) {
            return true;
        }

        cornerPos[0] = corners[6];
        cornerPos[1] = corners[7];
        if (resolveEdge(RaceGame.getCollision(cornerPos[0], cornerPos[1]), cornerPos, basePos, worldPos, baseVel) == 0) {
            return true;
        }

        return false;
    }

    /**
     * Finds the first active rival, in list order, whose quad contains one of this car's first
     * four corners, checked pair 0 to pair 3.
     */
    private final void findCollider() {
        collidingIndex = -1;
        collisionEdge = -1;
        if (rivals == null) {
            return;
        }

        int size = rivals.size();
        for (int i = 0; i < size; i++) {
            Car other = (Car) rivals.elementAt(i);
            if (other.active) {
                if (other.containsPoint(corners[0], corners[1])) {
                    collidingIndex = i;
                    collisionEdge = 0;
                    return;
                }
                if (other.containsPoint(corners[2], corners[3])) {
                    collidingIndex = i;
                    collisionEdge = 1;
                    return;
                }
                if (other.containsPoint(corners[4], corners[5])) {
                    collidingIndex = i;
                    collisionEdge = 3;
                    return;
                }
                if (other.containsPoint(corners[6], corners[7])) {
                    collidingIndex = i;
                    collisionEdge = 2;
                    return;
                }
            }
        }
    }

    /**
     * Returns 1 for a code outside 45..73, 2 when the point is on the open side of that wall, 3
     * when it is inside but already moving away, and 0 after bumping and reflecting vel. Code 45
     * uses table index 0 and normal (229,114).
     */
    private final int resolveEdge(int edge, int[] point, int[] moving, int[] updated, int[] vel) {
        if (edge < 45 || edge > 73) {
            return 1;
        }

        int dx = dirTableX[edge - 45];
        int dy = dirTableY[edge - 45];
        int offX = offsetTableX[edge - 45];
        int offY = offsetTableY[edge - 45];

        int[] tile = RaceGame.toTileCoords(point[0], point[1]);
        int tileX = tile[0];
        int tileY = tile[1];
        int tileZ = tile[2];
        // dist is minus the dot of the normal with (tile[1] + offX, tile[3] + offY); zero or more
        // counts as inside the wall.
        int dist = -(tileY + offX) * dx - (tile[3] + offY) * dy;

        if (dist >= 0) {
            // Push along the normal by dist plus a margin of 1638: dist 0 with normal (0,256)
            // gives offsetY 1638.
            offsetX = (dist + 1638) * dx / 256;
            offsetY = (dist + 1638) * dy / 256;
            int dot = (dx * vel[0] + dy * vel[1]) / 256;

            // dot >= 0 means the velocity already leaves the wall, so it is not reflected.
            if (!(dot < 0)) {
                return 3;
            }

            applyBump(vel, dx, dy);
            reflect(vel, dot, dx, dy);
            return 0;
        }

        return 2;
    }

    /**
     * Mirrors vec across the wall as v - 2 (v.n) n / |n|^2, with dot already holding v.n / 256.
     * Normal (0,256) and v (100,-300) give dot -300, scaleFactor 256 and result (100,300).
     */
    private static final void reflect(int[] vec, int dot, int dx, int dy) {
        int scaleFactor = (dx * dx + dy * dy) / 256;
        int newX = vec[0] - 2 * dot * dx / scaleFactor;
        int newY = vec[1] - 2 * dot * dy / scaleFactor;
        vec[0] = newX;
        vec[1] = newY;
    }

    /**
     * Runs at most once per 200 ticks. factor is 256 plus the cosine between velocity and normal
     * at scale 256; it is only called for velocity into the wall, so a glancing hit gives about
     * 256 and keeps energy, while a head-on hit gives about 0 and zeroes it.
     */
    private final void applyBump(int[] vec, int dx, int dy) {
        if (MainCanvas.getElapsedTicks() - lastBumpTime > 200) {
            int[] normalized = new int[2];
            assign(normalized, vec);
            normalize(normalized);

            int factor = 256 + (normalized[0] * dx + normalized[1] * dy) / 256;
            int scale = scaleSpeed(factor);
            setEnergy(getEnergy() * scale / 256);

            if (energy < 500) {
                throttleLatched = false;
            }

            lastBumpTime = MainCanvas.getElapsedTicks();
        }
    }

    /**
     * Separates the cars along the line between their summed end positions: each end of this car
     * moves 10 * dir, about 2560 units, away, and each end of the other car moves the same amount
     * back. Only this car's velocity changes.
     */
    private final void collideWith(Car other) {
        int[] dir = new int[2];
        // This local dir hides the heading field.
        dir[0] = worldPos[0] + basePos[0] - other.worldPos[0] - other.basePos[0];
        dir[1] = worldPos[1] + basePos[1] - other.worldPos[1] - other.basePos[1];
        normalize(dir);

        worldPos[0] += dir[0] * 10;
        worldPos[1] += dir[1] * 10;
        basePos[0] += dir[0] * 10;
        basePos[1] += dir[1] * 10;
        other.worldPos[0] -= dir[0] * 10;
        other.worldPos[1] -= dir[1] * 10;
        other.basePos[0] -= dir[0] * 10;
        other.basePos[1] -= dir[1] * 10;

        int[] avgVel = new int[2];
        avgVel[0] = (other.worldVel[0] + other.baseVel[0]) / 2;
        avgVel[1] = (other.worldVel[1] + other.baseVel[1]) / 2;

        // Corners 0 and 1 go with worldVel and corners 2 and 3 with baseVel, as in
        // collidesWithTrack.
        int[] vel = (collisionEdge == 0 || collisionEdge == 1) ? worldVel : baseVel;
        int[] rel = new int[2];
        rel[0] = vel[0] - avgVel[0];
        rel[1] = vel[1] - avgVel[1];

        // The velocity relative to the other car's mean velocity is mirrored about the contact
        // direction. It is then pushed out by 300 * dir, scaled by this car's weight (300 rival,
        // 100 player) when the two weights differ.
        reflect(rel, (dir[0] * rel[0] + dir[1] * rel[1]) / 256, dir[0], dir[1]);

        int weightPct;
        if (weight == other.weight) {
            weightPct = 100;
        } else {
            weightPct = weight;
        }

        // With dir at length 256 and equal weights, this adds 76800 to the relative speed; a rival
        // striking the player adds 230400.
        rel[0] += dir[0] * 300 * weightPct / 100;
        rel[1] += dir[1] * 300 * weightPct / 100;
        vel[0] = rel[0] + avgVel[0];
        vel[1] = rel[1] + avgVel[1];
    }

    /**
     * Piecewise linear map from bump factor to an energy scale where 256 means unchanged: 0 gives
     * 0, 15 gives 100, 30 gives 200 and 256 gives 256.
     */
    private static int scaleSpeed(int o) {
        int result;
        if (o < 30) {
            result = o * 200 / 30;
        } else {
            result = 200 + (o - 30) * 56 / (256 - 30);
        }
        return result;
    }

    /**
     * Point-in-quad test against the car's first four corners, taken in the order pair 0, pair 1,
     * pair 3, pair 2, with all coordinates divided by 256 first. Each edge rejects points strictly
     * on one side of its line, so points on an edge count as inside.
     */
    public boolean containsPoint(int rx, int ry) {
        int px = rx / 256;
        int py = ry / 256;
        int x2 = corners[2] / 256;
        int y2 = corners[3] / 256;
        int x0 = corners[0] / 256;
        int y0 = corners[1] / 256;

        int nx1 = x2 - x0;
        int ny1 = -(y2 - y0);
        if (ny1 * px + nx1 * py < ny1 * x2 + nx1 * y2) {
            return false;
        }

        int x4 = corners[4] / 256;
        int y4 = corners[5] / 256;
        int x6 = corners[6] / 256;
        int y6 = corners[7] / 256;

        int nx2 = x4 - x6;
        int ny2 = -(y4 - y6);
        if (ny2 * px + nx2 * py < ny2 * x4 + nx2 * y4) {
            return false;
        }

        x6 = corners[6] / 256;
        y6 = corners[7] / 256;
        x2 = corners[2] / 256;
        y2 = corners[3] / 256;

        int nx3 = x6 - x2;
        int ny3 = -(y6 - y2);
        if (ny3 * px + nx3 * py < ny3 * x6 + nx3 * y6) {
            return false;
        }

        x0 = corners[0] / 256;
        y0 = corners[1] / 256;
        x4 = corners[4] / 256;
        y4 = corners[5] / 256;

        int nx4 = x0 - x4;
        int ny4 = -(y0 - y4);
        if (ny4 * px + nx4 * py < ny4 * x0 + nx4 * y0) {
            return false;
        }

        return true;
    }

    public int[] getCorners() {
        return corners;
    }

    /**
     * Two vectors of length 256 pointing the same way give 65536, so callers divide by 256 to
     * return to that scale.
     */
    public static final int dot(int[] a, int[] b) {
        return a[0] * b[0] + a[1] * b[1];
    }

    /**
     * Scales vec to length about 256: the larger component becomes ±256, the squared length over
     * 256 goes through lookupNorm, and both parts are divided by that length. A (0,0) vector
     * divides by zero and throws ArithmeticException.
     */
    public static final void normalize(int[] vec) {
        int absX = Math.abs(vec[0]);
        int absY = Math.abs(vec[1]);
        int norm2;

        if (absX > absY) {
            vec[1] = vec[1] * 256 / absX;
            vec[0] = (vec[0] < 0) ? -256 : 256;
            // The smaller component is at most 256 here, so norm2 always lies in 256..512.
            norm2 = 256 + (vec[1] * vec[1] >> 8);
        } else {
            vec[0] = vec[0] * 256 / absY;
            vec[1] = (vec[1] < 0) ? -256 : 256;
            norm2 = 256 + (vec[0] * vec[0] >> 8);
        }

        int len = lookupNorm(norm2);
        vec[0] = 256 * vec[0] / len;
        vec[1] = 256 * vec[1] / len;

        if (vec[0] == 256 && vec[1] == 256) {
        }
    }

    public static final void assign(int[] dst, int[] src) {
        dst[0] = src[0];
        dst[1] = src[1];
    }

    public static final void scale(int[] vec, int factor) {
        vec[0] *= factor;
        vec[1] *= factor;
    }

    public static final void divide(int[] vec, int factor) {
        vec[0] /= factor;
        vec[1] /= factor;
    }

    public static final void add(int[] dst, int[] src) {
        dst[0] += src[0];
        dst[1] += src[1];
    }

    public static final void subtract(int[] dst, int[] src) {
        dst[0] -= src[0];
        dst[1] -= src[1];
    }

    /**
     * Reads mathtables.dat: a short count and that many unsigned sine bytes, then a short count
     * and that many signed norm bytes. Must run before sin, cos, normalize or any pose update;
     * read errors are caught and ignored.
     */
    public static final void loadTables() {
        try {
            DataInputStream dis = new DataInputStream(
                RaceGame.resourceClass.getResourceAsStream("mathtables.dat"));

            short size = dis.readShort();
            sinTable = new short[size];
            for (int i = 0; i < size; i++) {
                // readByte is signed, so a stored 200 arrives as -56 and is restored to 200.
                short value = dis.readByte();
                if (value < 0) {
                    value = (short) (value + 256);
                }
                sinTable[i] = value;
            }

            size = dis.readShort();
            normTable = new byte[size];
            for (int i = 0; i < size; i++) {
                normTable[i] = dis.readByte();
            }
            dis.close();
        } catch (Throwable t) {
        }
    }

    public static final int cos(int angle) {
        return sin(angle + 90);
    }

    /**
     * angle is in whole degrees and is folded into 0..90 with a sign: -100 becomes 80 negated, and
     * 250 becomes 70 negated.
     */
    public static final int sin(int angle) {
        boolean sign = false;

        if (angle < 0) {
            angle = -angle;
            sign = !sign;
        }

        // 360 itself is not reduced here but folds to 0 below.
        if (angle > 360) {
            angle %= 360;
        }

        if (angle > 180) {
            angle -= 180;
            sign = !sign;
        }

        if (angle > 90) {
            angle = 180 - angle;
        }

        short value = 256;
        if (angle < 88) {
            value = sinTable[angle];
        }

        if (sign) {
            return -value;
        }

        return value;
    }

    /**
     * Values 256..512 map to table entries 0..256, so normTable needs at least 257 bytes; inputs
     * outside that range are clamped.
     */
    public static final int lookupNorm(int value) {
        if (value < 256) {
            value = 256;
        } else if (value > 512) {
            value = 512;
        }

        return normTable[value - 256] + 256;
    }

    public static final int sign(int value) {
        int sign = 0;
        if (value < 0) {
            sign = -1;
        } else if (value > 0) {
            sign = 1;
        }

        return sign;
    }

    /**
     * headingCos[i] is the cosine at the boundary after frame i, offset by half a sector; with 16
     * frames the angles are 11, 33, 56, 78, 101, 123, 146 and 168 degrees.
     */
    private final void buildHeadingTable() {
        int half = frames / 2;
        headingCos = new int[half];
        int offset = 180 / frames;

        for (int i = 0; i < half; i++) {
            int cosValue = cos(offset + i * 360 / frames);
            headingCos[i] = cosValue;
        }
    }

    /**
     * Picks the first frame whose boundary cosine is at or below -dir[1]. With 16 frames, dir
     * (0,-256) qualifies at the first boundary and gives frame 0, while dir (0,256) qualifies at
     * none and gives frames/2. A negative dir[0] mirrors the choice to frames - best.
     */
    public final int currentFrame() {
        int negDirY = -dir[1];
        int half = frames / 2;
        int best = half;

        for (int i = 0; i < half; i++) {
            if (headingCos[i] <= negDirY) {
                best = i;
                break;
            }
        }

        if (dir[0] < 0 && best > 0) {
            best = frames - best;
        }

        return best;
    }

    /**
     * 0 unless sliding; otherwise 0 when moving straight along dir and 65536 when moving sideways.
     */
    public final int slipAmount() {
        if (!sliding || spun) {
            return 0;
        }

        int[] vec = new int[2];
        assign(vec, worldVel);
        normalize(vec);
        return fixedOne - dot(vec, dir);
    }

    /**
     * Allocates the mark and trail pools, so it must run before updateTrails, paintMarks or
     * paintTrail on a car with those enabled.
     */
    public void reset() {
        slipStart = -1;

        if (markEnabled) {
            lastSpinTime = -1;
            spinCount = 0;
            lastMarkTime = -1;
            lastSkidTime = -1;
            markX = new int[12];
            markY = new int[12];
            markAge = new int[12];
            markLife = new int[12];

            // -1 marks a slot as free for addMark.
            for (int i = 0; i < 12; i++) {
                markAge[i] = -1;
            }
        }

        if (trailEnabled) {
            lastTrailTime = MainCanvas.getElapsedTicks();
            lastFadeTime = MainCanvas.getElapsedTicks();
            trailPrevX = new int[2];
            trailPrevY = new int[2];
            trailX = new int[20][2];
            trailY = new int[20][2];
            trailAge = new int[20];
            trailActive = new boolean[20];
            trailIndex = 0;

            for (int i = 0; i < 20; i++) {
                trailX[i][0] = -1;
                trailY[i][0] = -1;
                trailX[i][1] = -1;
                trailY[i][1] = -1;
                trailActive[i] = false;
            }

            hasTrail = false;
        }
    }

    /**
     * Called per frame to age marks, track slipping, and lay marks and trail segments at the tail
     * corner pairs 4 and 5. Slipping counts until 3 ticks of tickCount after the last nonzero
     * slipAmount, which bridges short gaps.
     */
    public void updateTrails() {
        int tailX0 = corners[8];
        int tailY0 = corners[9];
        int tailX1 = corners[10];
        int tailY1 = corners[11];

        if (markEnabled && 0 + (MainCanvas.getElapsedTicks() - lastMarkTime) > 200) {
            ageMarks();
            lastMarkTime = MainCanvas.getElapsedTicks();
        }

        if (slipAmount() > 0) {
            lastGroundTime = MainCanvas.tickCount;
        }

        if (MainCanvas.tickCount - lastGroundTime < 3) {
            if (slipStart == -1) {
                slipStart = MainCanvas.getElapsedTicks();
            } else if (markEnabled && 0 + (MainCanvas.getElapsedTicks() - slipStart) > 600 && MainCanvas.getElapsedTicks() - lastSkidTime > 200) {
                // Marks start only after 600 ticks of slipping, then come at most every 200 ticks,
                // and only for slipAmount above 10.
                if (slipAmount() > 10) {
                    lastSkidTime = MainCanvas.getElapsedTicks();
                    addMark(tailX0, tailY0);
                    addMark(tailX1, tailY1);
                }

                // spinCount grows once per 300 ticks of slipping, so later marks last longer, up
                // to 7 agings.
                if (MainCanvas.getElapsedTicks() - lastSpinTime > 300) {
                    spinCount++;
                    lastSpinTime = MainCanvas.getElapsedTicks();
                }
            }
        } else {
            slipStart = -1;
            // The first mark of the next slip lasts two agings.
            spinCount = 2;
        }

        if (trailEnabled && 0 + (MainCanvas.getElapsedTicks() - lastFadeTime) > 200) {
            fadeTrails();
            lastFadeTime = MainCanvas.getElapsedTicks();
        }

        if (slipAmount() > 0) {
            lastGroundTime = MainCanvas.tickCount;
        }

        if (lastSnapTime == -1) {
            lastSnapTime = MainCanvas.getElapsedTicks();
        }

        if (MainCanvas.tickCount - lastGroundTime < 3) {
            if (MainCanvas.getElapsedTicks() - lastTrailTime > 200 && trailEnabled) {
                fadeTrails();
                // Seeding with the current tail points makes the first segment after reset zero
                // length.
                if (!hasTrail) {
                    trailPrevX[0] = tailX0;
                    trailPrevY[0] = tailY0;
                    trailPrevX[1] = tailX1;
                    trailPrevY[1] = tailY1;
                }

                addTrailSegment(trailPrevX[0], trailPrevY[0], tailX0, tailY0, 0);
                addTrailSegment(trailPrevX[1], trailPrevY[1], tailX1, tailY1, 1);

                // Slots advance by two and wrap from 20 to 0, so the ten segment pairs are reused
                // oldest first.
                trailIndex += 2;
                if (trailIndex > 18) {
                    trailIndex = 0;
                }
                lastTrailTime = MainCanvas.getElapsedTicks();
                trailPrevX[0] = tailX0;
                trailPrevY[0] = tailY0;
                trailPrevX[1] = tailX1;
                trailPrevY[1] = tailY1;
            }
        } else {
            // While not slipping, the start point follows the tail, so the next trail begins where
            // slipping resumes.
            if (trailEnabled) {
                trailPrevX[0] = tailX0;
                trailPrevY[0] = tailY0;
                trailPrevX[1] = tailX1;
                trailPrevY[1] = tailY1;
            }
            lastSnapTime = -1;
        }
    }

    /**
     * Fills the first free slot; when all 12 are in use the mark is dropped.
     */
    private final void addMark(int x, int y) {
        int i = 0;
        while (i < 12) {
            if (markAge[i] != -1) {
                i++;
            } else {
                markX[i] = x;
                markY[i] = y;
                markAge[i] = 0;
                markLife[i] = spinCount;
                break;
            }
        }
    }

    /**
     * A mark is freed when its age reaches 7, frameOrder's length, or its markLife, whichever
     * comes first; with markLife 4 it is drawn at ages 0 to 3.
     */
    private final void ageMarks() {
        for (int i = 0; i < 12; i++) {
            if (markAge[i] != -1) {
                markAge[i]++;
                if (markAge[i] >= frameOrder.length) {
                    markAge[i] = -1;
                }
                if (markAge[i] >= markLife[i]) {
                    markAge[i] = -1;
                }
            }
        }
    }

    /**
     * Draws each live mark with frameOrder[age], offset by the size of that age's sprite, only
     * when RaceGame.isInView accepts it.
     */
    public final void paintMarkers(Graphics g) {
        for (int i = 0; i < 12; i++) {
            if (markAge[i] != -1) {
                int frameNo = frameOrder[markAge[i]];
                if (RaceGame.isInView(markX[i], markY[i], RaceGame.markSprites.getWidth(markAge[i]), RaceGame.markSprites.getHeight(markAge[i]))) {
                    RaceGame.markSprites.draw(
                        g,
                        frameNo,
                        RaceGame.toScreenX(markX[i]) - RaceGame.markSprites.getWidth(markAge[i]) / 1,
                        RaceGame.toScreenY(markY[i]) - RaceGame.markSprites.getHeight(markAge[i]) / 1,
                        false
                    );
                }
            }
        }
    }

    /**
     * Writes the start into slot trailIndex and the end into trailIndex + 1 for the given side,
     * and restarts the even slot's age at 0.
     */
    private final void addTrailSegment(int prevX0, int prevY0, int tailX0, int tailY0, int side) {
        hasTrail = true;
        trailX[trailIndex][side] = prevX0;
        trailY[trailIndex][side] = prevY0;
        trailX[trailIndex + 1][side] = tailX0;
        trailY[trailIndex + 1][side] = tailY0;
        trailAge[trailIndex] = 0;
        trailActive[trailIndex] = true;
    }

    /**
     * Age grows by 5 per call and doubles as the grey shade in paintTrails. A segment ends once
     * its age reaches trailMaxAge for the current track.
     */
    private final void fadeTrails() {
        for (int i = 0; i < 20; i++) {
            if (trailActive[i]) {
                trailAge[i] += 5;
                if (trailAge[i] >= RaceGame.trailMaxAge[RaceGame.trackIndex]) {
                    trailActive[i] = false;
                }
            }
        }
    }

    /**
     * Draws each active segment as a grey line shaded by its age, then, while slipping, joins each
     * tail corner to the end of the newest segment in black. setColor accepts only 0..255, so
     * trailMaxAge must keep active ages in that range.
     */
    private final void paintTrails(Graphics g) {
        g.setColor(40, 40, 40);
        int last = trailIndex - 1;
        if (last < 0) {
            last += 20;
        }
        MainCanvas.setClipRect(g, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

        for (int i = 0; i < 19; i += 2) {
            if (trailActive[i]) {
                int shade = trailAge[i];
                g.setColor(shade, shade, shade);

                for (int j = 0; j < 2; j++) {
                    if (trailActive[i]) {
                        int sx1 = RaceGame.toScreenX(trailX[i][j]);
                        int sy1 = RaceGame.toScreenY(trailY[i][j]);
                        int sx2 = RaceGame.toScreenX(trailX[i + 1][j]);
                        int sy2 = RaceGame.toScreenY(trailY[i + 1][j]);

                        if ((sx1 > 0 || sx1 < MainCanvas.screenWidth || sx2 > 0 || sx2 < MainCanvas.screenWidth) &&
                            (sy1 > 0 || sy1 < MainCanvas.screenHeight || sy2 > 0 || sy2 < MainCanvas.screenHeight)) {
                            g.drawLine(sx1, sy1, sx2, sy2);
                        }
                    }
                }
            }
        }

        if (hasTrail && MainCanvas.tickCount - lastGroundTime < 3) {
            // trailIndex has already moved past the newest segment, so trailIndex - 1 is its end
            // slot: after slots 18 and 19 are written the index is 0 and this gives 19.
            int lastSeg = trailIndex - 1;
            if (lastSeg < 0) {
                lastSeg += 20;
            }
            g.setColor(0);
            int[] tailCorners = getCorners();
            int cornerX0 = RaceGame.toScreenX(tailCorners[8]);
            int cornerY0 = RaceGame.toScreenY(tailCorners[9]);
            int cornerX1 = RaceGame.toScreenX(tailCorners[10]);
            int cornerY1 = RaceGame.toScreenY(tailCorners[11]);
            int lastX0 = RaceGame.toScreenX(trailX[lastSeg][0]);
            int lastY0 = RaceGame.toScreenY(trailY[lastSeg][0]);
            int lastX1 = RaceGame.toScreenX(trailX[lastSeg][1]);
            int lastY1 = RaceGame.toScreenY(trailY[lastSeg][1]);
            g.drawLine(cornerX0, cornerY0, lastX0, lastY0);
            g.drawLine(cornerX1, cornerY1, lastX1, lastY1);
        }
    }

    /**
     * A negative value is flipped to positive rather than stepped. Otherwise each call adds
     * steerRate * dt / 50, which is 6400 (full lock) at dt 50. steerRight mirrors this.
     */
    public void steerLeft(int dt) {
        if (steerAngle < 0) {
            steerAngle = -steerAngle;
        } else {
            int delta = steerRate * dt / 50;
            steerAngle += delta;
        }

        setSteerAngle(steerAngle);
    }

    /**
     * Turning right from a left angle first flips it, so 3000 becomes -3000 before any step is
     * taken.
     */
    public void steerRight(int dt) {
        if (steerAngle > 0) {
            steerAngle = -steerAngle;
        } else {
            int delta = steerRate * dt / 50;
            steerAngle -= delta;
        }

        setSteerAngle(steerAngle);
    }

    /**
     * Braking grows stronger as energy falls: multiplier is 128 at maxEnergy and 256 at energy
     * 1000. With brakeGain 30, dt 50 and maxEnergy 2900, energy 2900 loses 15 and energy -2000
     * loses 53. Braking also ends a boost and clears the throttle latch.
     */
    public void applyBrakes(int dt) {
        int multiplier = 128 + (maxEnergy - energy) * 128 / (maxEnergy - 1000);
        int decay = brakeGain * dt / 50 * multiplier / 256;
        energy -= decay;
        setEnergy(energy);
        endBoost();
        throttleLatched = false;
    }

    /**
     * Skipped during the post-boost phase, and when throttleLatched is set and fromInput is true.
     * The player's car sets throttleLatched, so update keeps calling this every frame. The gain
     * shrinks as energy nears energyLimit: with energyLimit 2900, energy 0, accelGain 100 and dt
     * 50, headroom is 390 and the gain is 152.
     */
    public void throttle(int dt, boolean fromInput) {
        boolean blocked = throttleLatched && fromInput;
        if (recovering || blocked) {
            return;
        }

        if (!this.aiControlled) {
            throttleLatched = true;
        }

        // At energy 1000 headroom is 256 and the full accelGain per 50 ms is added; at energyLimit
        // it is 0.
        int headroom = (energyLimit - energy) * 256 / (energyLimit - 1000);
        int recovery = accelGain * dt / 50 * headroom / 256;
        energy += recovery;
        setEnergy(energy);
    }

    public int getNitro() {
        return nitro;
    }

    /**
     * Spends one nitro unless none is left or a boost is running; raising energyLimit to 170%
     * takes 2900 to 4930. It also cancels a running recovery phase.
     */
    public boolean useNitro() {
        if (nitro < 1 || boosting) {
            return false;
        }

        nitro--;
        boosting = true;
        recovering = false;
        boostStart = MainCanvas.getElapsedTicks();
        energyLimit = maxEnergy * 170 / 100;
        return true;
    }

    /**
     * During a boost, update throttles automatically until 3000 ticks pass; endBoost then starts a
     * 1500-tick recovery that cuts energy each step by dt * (energyLimit - maxEnergy) / 1500,
     * which is 54 with a 2030 margin and dt 40. energyLimit stays raised until recovery ends, and
     * integrate's setEnergy then clamps to maxEnergy.
     */
    private void updateRecovery() {
        if (!(boosting || recovering)) {
            energyLimit = maxEnergy;
        } else if (boosting) {
            if (MainCanvas.getElapsedTicks() - boostStart > 3000) {
                endBoost();
            } else {
                throttle(MainCanvas.getElapsedMillis(), false);
            }
        } else if (MainCanvas.getElapsedTicks() - boostStart > 1500) {
            recovering = false;
            energyLimit = maxEnergy;
        } else {
            int decay = MainCanvas.getElapsedMillis() * (energyLimit - maxEnergy) / 1500;
            energy -= decay;
            setEnergy(energy);
        }
    }

    /**
     * Only acts on a running boost; boostStart is reused as the start time of recovery.
     */
    private void endBoost() {
        if (boosting) {
            boosting = false;
            recovering = true;
            boostStart = MainCanvas.getElapsedTicks();
        }
    }

    /**
     * Rivals keep insertion order, which is the order findCollider checks them in.
     */
    public void addRival(Car car) {
        if (rivals == null) {
            rivals = new Vector();
        }
        rivals.addElement(car);
    }

    /**
     * Air layer files, indexed by the variant after loadAssets' swap.
     */
    public static final String[] airImagePaths = {"/air_0.png","/air_1.img"};
    public static final String[] airDataPaths = {"/air_0.dat","/air_1.dat"};
    public static final String airPalettes[] = {"/air_1_red.plt","/air_1_blue.plt","/air_1_green.plt","/air_1_gold.plt","/air_1_pink.plt","/air_1_silver.plt"};
    /**
     * Palette ids for the recoloured air layer, indexed by paletteIdx.
     */
    public static final int paletteIds[] = {7,3,5,4,6,8};
    public static final String spoilerImagePaths[] = {"/spoiler_0.img","/spoiler_1.img","/spoiler_2.img"};
    public static final String spoilerDataPaths[] = {"/spoiler_0.dat","/spoiler_1.dat","/spoiler_2.dat"};
    /**
     * Spoiler palette file names: one row per spoiler variant, one column per colour index.
     */
    public static final String spoilerPalettes[][] = {{"/spoiler_0_red.plt","/spoiler_0_blue.plt","/spoiler_0_green.plt","/spoiler_0_gold.plt","/spoiler_0_pink.plt","/spoiler_0_silver.plt"},{"/spoiler_1_red.plt","/spoiler_1_blue.plt","/spoiler_1_green.plt","/spoiler_1_gold.plt","/spoiler_1_pink.plt","/spoiler_1_silver.plt"},{"/spoiler_2_red.plt","/spoiler_2_blue.plt","/spoiler_2_green.plt","/spoiler_2_gold.plt","/spoiler_2_pink.plt","/spoiler_2_silver.plt"}};
    /**
     * Palette ids by spoiler variant, then paletteIdx.
     */
    public static final int spoilerPaletteIds[][] = {{49,45,47,46,48,50},{55,51,53,52,54,56},{61,57,59,58,60,62}};
    public static final String decalImagePaths[] = {"/decals_0.img","/decals_1.img","/decals_2.img","/decals_3.img"};
    public static final String decalDataPaths[] = {"/decals_0.dat","/decals_1.dat","/decals_2.dat","/decals_3.dat"};
    public static final String decalPalettes[][] = {{"/decals_0_red.plt","/decals_0_blue.plt","/decals_0_green.plt","/decals_0_gold.plt","/decals_0_pink.plt","/decals_0_silver.plt"},{"/decals_1_red.plt","/decals_1_blue.plt","/decals_1_green.plt","/decals_1_gold.plt","/decals_1_pink.plt","/decals_1_silver.plt"},{"/decals_2_red.plt","/decals_2_blue.plt","/decals_2_green.plt","/decals_2_gold.plt","/decals_2_pink.plt","/decals_2_silver.plt"},{"/decals_3_red.plt","/decals_3_blue.plt","/decals_3_green.plt","/decals_3_gold.plt","/decals_3_pink.plt","/decals_3_silver.plt"}};
    /**
     * Palette ids by decal variant, then paletteIdx; loadAssets passes them to
     * MainCanvas.paletteAt.
     */
    public static final int decalPaletteIds[][] = {{19,15,17,16,18,20},{25,21,23,22,24,26},{31,27,29,28,30,32},{37,33,35,34,36,38}};
}
