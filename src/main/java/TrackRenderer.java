/*
 * Draws a pseudo-3D road inside a 128-pixel-wide clip, and moves the camera and racers along a
 * stage read from /STAGE.pak. loadStage parses one stage into static arrays: cumulative segment
 * distances and heights, curve sections, obstacle records, pickups and spawner data.
 * buildSpriteSet then turns a sprite's frames into road strips, one per scale. stepRacer advances
 * the camera's segment, curve and obstacle indices along the track. render calls layoutRows, which
 * casts one ray per screen row against the height profile, then calls updateRacers to place the
 * actors, and finally draws rows, obstacles and actors from far to near. curHeight, curDist,
 * nextHeight and nextDist are static scratch values that every method overwrites, so render and
 * drawObstacle depend on what the other leaves in them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrackRenderer {
    /**
     * Scales obstacle record sizes by ROAD_WIDTH / depth in drawObstacle. Example: a size of 48 at
     * depth 96 draws as 48 * 192 / 96 = 96 pixels.
     */
    private static final int ROAD_WIDTH = 192;
    /**
     * segDx/segDy is the ray direction, relX/relY is the ray start minus the target segment start,
     * and crossX/crossY is the target segment direction. All of them are working values of
     * segmentHit.
     */
    public int segDx;
    public int segDy;
    public int relX;
    public int relY;
    public int crossX;
    public int crossY;
    /**
     * Holds the cross product in segmentHit, then the view depth of a row or actor in layoutRows
     * and updateRacers, and briefly the base height byte in loadStage.
     */
    public int segmentScale;
    /**
     * After a successful segmentHit, holds the hit position along the ray as a fraction from 0 to
     * 255 out of 256.
     */
    public int hitFraction;
    /**
     * forceAccum is a curve value times the distance covered in one step; its value >> 9 indexes
     * the sine table as an angle. bumpAccum sums the lateral shift over all steps from the camera
     * outward.
     */
    public int forceAccum;
    public int bumpAccum;
    /**
     * The distance up to which curve shift has already been summed. It carries from row to row and
     * from actor to actor, so each step adds only the new gap.
     */
    public int lastDist;
    /**
     * Static scratch values reused by every method. Their meaning changes from line to line, so
     * only the surrounding code says what they hold at any point.
     */
    public static int curHeight;
    public static int curDist;
    public static int nextHeight;
    public static int nextDist;
    /**
     * The obstacle record that render is currently drawing. render counts it down from
     * obstacleIndex; loadStage's parity test also reads it.
     */
    public static int obstacleSlot;
    public static byte[] scratchBytes;
    public static short[] sineTable;
    /**
     * Camera distance scaled by 256. Callers shift it right by 8 to compare it with track
     * distances.
     */
    public static int cameraPosition;
    public static int[] rowBuffer;
    public static int heading;
    public Image[][] frameImages;
    public int frameCount;
    public Image[] roadImagesA;
    public Image[] roadImagesB;
    public Image[] currentImages;
    /**
     * Parallel arrays giving height and cumulative distance at each profile point, both multiplied
     * by 8 on load. Distances increase along the array.
     */
    public static int[] heightValues;
    public static int[] distanceValues;
    public static int segmentIndex;
    /**
     * One entry per screen row, from row 0 (lowest, y 99) to row 115. rowImageIndex is -1 for a
     * row that is too near to draw.
     */
    public static int[] rowImageIndex;
    public static int[] rowScreenX;
    /**
     * A horizontal offset that layoutRows scales by focalLength / depth, so near rows move further
     * than far ones.
     */
    public static int centerOffset;
    public static int[] rowDistance;
    public static int visibleRowCount;
    /**
     * curveValues holds one signed curve value per section, and curveDistances holds the
     * cumulative start distance of each section, multiplied by 8.
     */
    public static int[] curveValues;
    public static int[] curveDistances;
    public static int curveIndex;
    public static SpriteAnimation spriteSet;
    public static byte[] opponentData;
    public static byte spriteSetIndex;
    /**
     * Eye height scaled by 256; layoutRows shifts it right by 8 to start its rays.
     */
    public static int cameraY;
    /**
     * The distance where rays begin, which stepRacer sets 50 units behind the camera.
     */
    public static int viewStart;
    /**
     * Sky scroll position, which stepRacer keeps in the range 0..127.
     */
    public static int cameraAngle;
    public static int roadHalfWidth;
    public static int timeLimit;
    /**
     * Six ints per record: outer half width, top, inner half width, bottom, color and distance. A
     * record with distance 0 ends the list.
     */
    public static int[] obstacleTable;
    /**
     * The last obstacle record admitted ahead of the camera. render draws from here back to record
     * 0.
     */
    public static int obstacleIndex;
    public static int[] pickupData;
    /**
     * Set by drawObstacle when a record with height lies within viewDistance * 8 of the player.
     */
    public static boolean nearObstacle;
    public static byte trackType;
    /**
     * Positions are scaled by 2048 on load. pickupTaken has one flag per pickup.
     */
    public static int[] pickupPositions;
    public static boolean[] pickupTaken;
    public int eventIndex;
    public int cellCount = 0;
    /**
     * Three ints per side. loadStage fills slots 1 and 2 from byte 6 of that side's spawner row.
     */
    public static int[] spawnerTimers;
    public static int[] defOffsets;
    /**
     * Rows of sideCount bytes, one row per entry of defOffsets. Row 0 sets up the spawners at load
     * time.
     */
    public static byte[] defGrid;
    /**
     * The distance at which the last ray hit, or the distance of the actor being placed, divided
     * by 256.
     */
    public static int worldX;
    public static int tileCount;
    public static byte[] tileData;
    public static byte[] tileMap;
    public static byte sideCount;
    public static int sectionIndex;
    public static byte[] speedFactors;
    public int[] stageOffsets;
    public byte[] stageFlags;
    public static int stageIndex;
    /**
     * One 8-byte row per side, copied from tileData. Byte 0 is remapped through tileMap; a byte 1
     * of -1 marks an empty side.
     */
    public static byte[][] spawners;
    public static int palette;
    public static int startPosition;
    public static int[] thresholds;
    public static int groundColor;
    public static int defaultColor;
    public static int evenColor;
    public static int oddColor;
    public static int pickupIndex;
    public static int cameraOffset;
    public static int viewDistance;
    public static int focalLength;

    /**
     * Intersects the ray from (x1, y1) to (x2, y2) with the segment from (x3, y3) to (x4, y4),
     * using 8-bit fixed-point fractions. Each fraction must lie in 0..255, so a crossing exactly
     * at the far end of either segment misses. Example: the ray (0,0)-(0,100) and the segment
     * (-10,50)-(10,50) give both fractions 128 and set worldX to 50.
     */
    public final boolean segmentHit(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        this.segDx = x2 - x1;
        this.segDy = y2 - y1;
        this.relX = x1 - x3;
        this.relY = y1 - y3;
        this.crossX = x4 - x3;
        this.crossY = y4 - y3;
        // A zero cross product means the two lines are parallel, so there is no single crossing
        // and the method returns false before dividing.
        this.segmentScale = this.crossY * this.segDx - this.crossX * this.segDy;
        if (this.segmentScale == 0) {
            return false;
        }
        // Fraction along the target segment (x3..x4). The shift binds after the subtraction, so
        // the whole difference is scaled by 256 before dividing.
        this.hitFraction = (this.segDx * this.relY - this.segDy * this.relX << 8) / this.segmentScale;
        if (this.hitFraction < 0 || this.hitFraction >= 256) {
            return false;
        }
        // Fraction along the ray, kept in hitFraction. This is the value used to find the crossing
        // point.
        this.hitFraction = (this.crossX * this.relY - this.crossY * this.relX << 8) / this.segmentScale;
        if (this.hitFraction < 0 || this.hitFraction >= 256) {
            return false;
        }
        // Moves from y1 along the ray by that fraction to get the y of the crossing. In layoutRows
        // y is distance, so worldX becomes the hit distance.
        worldX = y1 + (this.hitFraction * this.segDy >> 8);
        return true;
    }

    /**
     * Fills the three row arrays, starting at row 0 and working upward. The local segment and
     * curve indices only move forward, so each row's search starts at the segment and curve
     * section where the previous row's hit was. The rays fan out one table step apart, and
     * lastDist and bumpAccum carry the curve shift upward from row to row.
     */
    public final void layoutRows() {
        int eyeHeight = cameraY >> 8;
        int segment = segmentIndex;
        int curve = curveIndex;
        // The sine table has 1024 entries per turn (mask 0x3FF), and angle grows by one entry per
        // row. Subtracting 256 from an index reads a quarter turn earlier.
        int angle = 1024 + heading - 43;
        this.forceAccum = 0;
        this.bumpAccum = 0;
        // Curve shift is summed from the camera's distance, so a row's bumpAccum is the shift
        // built up between the camera and that row's hit.
        this.lastDist = cameraPosition >> 8;
        sineTable = GameEngine.tableShorts[0];
        int row = 0;
        while (row < 116) {
            // Reads the profile with a one-lap wrap. At the last index the end point is
            // heightValues[0] at the last distance plus distanceValues[0]. Indices past the end
            // map back by the array length, with the last distance added, which stays valid up to
            // index 2 * length - 2.
            if (segment + 1 < distanceValues.length) {
                curHeight = heightValues[segment];
                curDist = distanceValues[segment];
                nextHeight = heightValues[segment + 1];
                nextDist = distanceValues[segment + 1];
            } else if (segment < distanceValues.length) {
                curHeight = heightValues[segment];
                curDist = distanceValues[segment];
                nextHeight = heightValues[segment + 1 - heightValues.length];
                nextDist = distanceValues[distanceValues.length - 1] + distanceValues[segment + 1 - distanceValues.length];
            } else {
                curHeight = heightValues[segment - heightValues.length];
                curDist = distanceValues[distanceValues.length - 1] + distanceValues[segment - distanceValues.length];
                nextHeight = heightValues[segment + 1 - heightValues.length];
                nextDist = distanceValues[distanceValues.length - 1] + distanceValues[segment + 1 - distanceValues.length];
            }
            // Rays start at (eye height, viewStart) and reach viewDistance along angle. x is height
            // and y is distance, matching the segment points.
            while (!this.segmentHit(eyeHeight, viewStart, eyeHeight + viewDistance * sineTable[angle - 256 & 0x3FF] / 4095, viewStart + viewDistance * sineTable[angle & 0x3FF] / 4095, curHeight, curDist, nextHeight, nextDist)) {
                // Gives up once the candidate segment starts more than viewDistance * 8 past the
                // current one, which is 4000 at the default 500. visibleRowCount then marks how
                // many rows were laid out.
                if (curDist - distanceValues[segmentIndex] > viewDistance << 3) {
                    visibleRowCount = row;
                    return;
                }
                // No hit on this segment, so the search moves to the next one with the same wrap
                // and retries the same ray.
                if (++segment + 1 < distanceValues.length) {
                    curHeight = heightValues[segment];
                    curDist = distanceValues[segment];
                    nextHeight = heightValues[segment + 1];
                    nextDist = distanceValues[segment + 1];
                    continue;
                }
                if (segment < distanceValues.length) {
                    curHeight = heightValues[segment];
                    curDist = distanceValues[segment];
                    nextHeight = heightValues[segment + 1 - heightValues.length];
                    nextDist = distanceValues[distanceValues.length - 1] + distanceValues[segment + 1 - distanceValues.length];
                    continue;
                }
                curHeight = heightValues[segment - heightValues.length];
                curDist = distanceValues[distanceValues.length - 1] + distanceValues[segment - distanceValues.length];
                nextHeight = heightValues[segment + 1 - heightValues.length];
                nextDist = distanceValues[distanceValues.length - 1] + distanceValues[segment + 1 - distanceValues.length];
            }
            // The hit distance from viewStart is corrected by the ratio of two sine entries. The
            // result is the row's depth along the view, which later divides the scale and offset.
            this.segmentScale = (worldX - viewStart) * 32767 / sineTable[Math.abs(43 + angle) & 0x3FF];
            this.segmentScale = this.segmentScale * sineTable[angle & 0x3FF] / 32767;
            // The image index grows as depth shrinks. With focalLength 264, depth 528 gives 96 *
            // 264 / 528 = 48, and any depth of 264 or less gives 96 or more, which falls past the
            // 96-slot array.
            curHeight = 96 * focalLength / this.segmentScale;
            // Loads the current curve section, with the same wrap as the profile: curDist holds
            // its value and nextHeight its end distance.
            if (curve + 1 < curveDistances.length) {
                curDist = curveValues[curve];
                nextHeight = curveDistances[curve + 1];
            } else if (curve < curveDistances.length) {
                curDist = curveValues[curve];
                nextHeight = curveDistances[curveDistances.length - 1] + curveDistances[curve + 1 - curveDistances.length];
            } else {
                curDist = curveValues[curve - curveValues.length];
                nextHeight = curveDistances[curveDistances.length - 1] + curveDistances[curve + 1 - curveDistances.length];
            }
            // Every section that ends before the hit distance adds its own curve value times the
            // part of it between lastDist and its end. A single row can cross several sections
            // this way.
            while (worldX > nextHeight) {
                this.forceAccum = curDist * (nextHeight - this.lastDist);
                this.lastDist = nextHeight;
                curDist = 32767 - sineTable[this.forceAccum >> 9 & 0x3FF];
                nextHeight = sineTable[(this.forceAccum >> 9) - 256 & 0x3FF];
                // Adds 50 times the sign of forceAccum times GameEngine.magnitude of the two sine
                // terms, divided by 4095. A zero curve value leaves bumpAccum unchanged.
                this.bumpAccum += 50 * (this.forceAccum > 0 ? 1 : (this.forceAccum < 0 ? -1 : 0)) * GameEngine.magnitude(curDist * curDist + nextHeight * nextHeight) / 4095;
                if (++curve + 1 < curveDistances.length) {
                    curDist = curveValues[curve];
                    nextHeight = curveDistances[curve + 1];
                    continue;
                }
                if (curve < curveDistances.length) {
                    curDist = curveValues[curve];
                    nextHeight = curveDistances[curveDistances.length - 1] + curveDistances[curve + 1 - curveDistances.length];
                    continue;
                }
                curDist = curveValues[curve - curveValues.length];
                nextHeight = curveDistances[curveDistances.length - 1] + curveDistances[curve + 1 - curveDistances.length];
            }
            // Adds the part of the current section from lastDist up to the hit. lastDist then
            // becomes worldX, so the next row starts from here.
            this.forceAccum = curDist * (worldX - this.lastDist);
            this.lastDist = worldX;
            curDist = 32767 - sineTable[this.forceAccum >> 9 & 0x3FF];
            nextHeight = sineTable[(this.forceAccum >> 9) - 256 & 0x3FF];
            this.bumpAccum += 50 * (this.forceAccum > 0 ? 1 : (this.forceAccum < 0 ? -1 : 0)) * GameEngine.magnitude(curDist * curDist + nextHeight * nextHeight) / 4095;
            // A row too near for any image gets -1, and render stops drawing rows at the first
            // such row.
            if (curHeight < this.roadImagesA.length) {
                // Steps down to the nearest built image, because buildSpriteSet leaves some slots
                // null.
                while (this.roadImagesA[curHeight] == null && curHeight > 0) {
                    --curHeight;
                }
                rowImageIndex[row] = curHeight;
                // Centres the strip on the 128-pixel width, then adds centerOffset scaled by
                // focalLength over depth and one sixteenth of bumpAccum.
                rowScreenX[row] = (128 - this.roadImagesA[curHeight].getWidth() >> 1) + centerOffset * focalLength / this.segmentScale + (this.bumpAccum >> 4);
                rowDistance[row] = worldX;
            } else {
                rowImageIndex[row] = -1;
            }
            ++row;
            ++angle;
        }
    }

    /**
     * Projects each actor with the same segment and curve walk as layoutRows. segment and curve
     * only advance, and lastDist and bumpAccum carry from one actor to the next. So actors must be
     * in increasing distance, none behind cameraPosition >> 8.
     */
    public final void updateRacers(Actor[] actors, int count) {
        int segment = segmentIndex;
        int curve = curveIndex;
        int angle = -1024 + heading;
        this.bumpAccum = 0;
        this.lastDist = cameraPosition >> 8;
        sineTable = GameEngine.tableShorts[0];
        int index = 0;
        while (index < count) {
            Actor actor = actors[index];
            worldX = actor.distance >> 8;
            // End of the actor's current segment, using the same wrap as layoutRows. The loop
            // moves the segment forward until the actor's distance lies inside it.
            nextDist = segment + 1 < distanceValues.length ? distanceValues[segment + 1] : (distanceValues[distanceValues.length - 1] + distanceValues[segment + 1 - distanceValues.length]);
            while (worldX > nextDist) {
                nextDist = ++segment + 1 < distanceValues.length ? distanceValues[segment + 1] : (distanceValues[distanceValues.length - 1] + distanceValues[segment + 1 - distanceValues.length]);
            }
            // Ground height at the actor, scaled by 256, minus 10240 (40 units), plus the actor's
            // heightOffset scaled by 256.
            curHeight = (this.interpolateValue(distanceValues, heightValues, segment, worldX) << 8) - 10240 + (actor.heightOffset << 8);
            actor.altitude = curHeight;
            this.segmentScale = (worldX - viewStart) * 32767 / sineTable[Math.abs(43 + angle) & 0x3FF];
            this.segmentScale = this.segmentScale * sineTable[angle & 0x3FF] / 32767;
            // A depth of 0 is raised to 1 so that the scale here and the lateral offset below can
            // be divided.
            if (this.segmentScale == 0) {
                this.segmentScale = 1;
            }
            curHeight = 96 * focalLength / this.segmentScale;
            if (curve + 1 < curveDistances.length) {
                curDist = curveValues[curve];
                nextHeight = curveDistances[curve + 1];
            } else if (curve < curveDistances.length) {
                curDist = curveValues[curve];
                nextHeight = curveDistances[curveDistances.length - 1] + curveDistances[curve + 1 - curveDistances.length];
            } else {
                curDist = curveValues[curve - curveValues.length];
                nextHeight = curveDistances[curveDistances.length - 1] + curveDistances[curve + 1 - curveDistances.length];
            }
            while (worldX > nextHeight) {
                this.forceAccum = curDist * (nextHeight - this.lastDist);
                this.lastDist = nextHeight;
                // Splits a large forceAccum into chunks of plus or minus 131072, which is 256
                // table steps, and adds the bump for each chunk. Example: 300000 yields two chunks
                // of 131072, and the remaining 37856 goes to the final step after the loop.
                while (Math.abs(this.forceAccum >> 7) > 1024) {
                    nextDist = this.forceAccum - (this.forceAccum > 0 ? 1 : (this.forceAccum < 0 ? -1 : 0)) * 131072;
                    this.forceAccum = (this.forceAccum > 0 ? 1 : (this.forceAccum < 0 ? -1 : 0)) * 131072;
                    curDist = 0x7FFF - sineTable[this.forceAccum >> 9 & 0x3FF];
                    nextHeight = sineTable[(this.forceAccum >> 9) - 256 & 0x3FF];
                    this.bumpAccum += 50 * (this.forceAccum > 0 ? 1 : (this.forceAccum < 0 ? -1 : 0)) * GameEngine.magnitude(curDist * curDist + nextHeight * nextHeight) / 4095;
                    this.forceAccum = nextDist;
                }
                curDist = 0x7FFF - sineTable[this.forceAccum >> 9 & 0x3FF];
                nextHeight = sineTable[(this.forceAccum >> 9) - 256 & 0x3FF];
                this.bumpAccum += 50 * (this.forceAccum > 0 ? 1 : (this.forceAccum < 0 ? -1 : 0)) * GameEngine.magnitude(curDist * curDist + nextHeight * nextHeight) / 4095;
                if (++curve + 1 < curveDistances.length) {
                    curDist = curveValues[curve];
                    nextHeight = curveDistances[curve + 1];
                    continue;
                }
                if (curve < curveDistances.length) {
                    curDist = curveValues[curve];
                    nextHeight = curveDistances[curveDistances.length - 1] + curveDistances[curve + 1 - curveDistances.length];
                    continue;
                }
                curDist = curveValues[curve - curveValues.length];
                nextHeight = curveDistances[curveDistances.length - 1] + curveDistances[curve + 1 - curveDistances.length];
            }
            // Flag 0x10000 is cleared only when the actor's curve section has value 0 and
            // GameEngine.finishPlace is -1; otherwise it is set.
            if (curDist == 0 && GameEngine.finishPlace == -1) {
                actor.flags &= 0xFFFEFFFF;
            } else {
                actor.flags |= 0x10000;
            }
            this.forceAccum = curDist * (worldX - this.lastDist);
            this.lastDist = worldX;
            while (Math.abs(this.forceAccum >> 7) > 1024) {
                nextDist = this.forceAccum - (this.forceAccum > 0 ? 1 : (this.forceAccum < 0 ? -1 : 0)) * 131072;
                this.forceAccum = (this.forceAccum > 0 ? 1 : (this.forceAccum < 0 ? -1 : 0)) * 131072;
                curDist = 0x7FFF - sineTable[this.forceAccum >> 9 & 0x3FF];
                nextHeight = sineTable[(this.forceAccum >> 9) - 256 & 0x3FF];
                this.bumpAccum += 50 * (this.forceAccum > 0 ? 1 : (this.forceAccum < 0 ? -1 : 0)) * GameEngine.magnitude(curDist * curDist + nextHeight * nextHeight) / 4095;
                this.forceAccum = nextDist;
            }
            curDist = 0x7FFF - sineTable[this.forceAccum >> 9 & 0x3FF];
            nextHeight = sineTable[(this.forceAccum >> 9) - 256 & 0x3FF];
            this.bumpAccum += 50 * (this.forceAccum > 0 ? 1 : (this.forceAccum < 0 ? -1 : 0)) * GameEngine.magnitude(curDist * curDist + nextHeight * nextHeight) / 4095;
            // Screen offset is the curve shift divided by 16, minus the actor's lateral distance
            // from the player scaled by focalLength over depth. speedBias stores a quarter of the
            // same shift.
            actor.baseOffset = (this.bumpAccum >> 4) - (actor.lateral - GameEngine.player.lateral) * focalLength / this.segmentScale;
            actor.speedBias = this.bumpAccum >> 2;
            ++index;
        }
    }

    // Renders the sky, road rows, obstacles and actors from back to front
    public final void render(Graphics graphics, Actor[] actors, int count) {
        // layoutRows must run first: updateRacers resets bumpAccum and lastDist and reuses the
        // scratch fields. The next line reads the lastDist left by updateRacers, which is the last
        // actor's distance, or the camera distance when count is 0.
        this.layoutRows();
        this.updateRacers(actors, count);
        curHeight = this.interpolateValue(distanceValues, heightValues, segmentIndex, this.lastDist) >> 8;
        // Sky y is 60 plus the ground height at lastDist divided by 256, minus the low bit of the
        // player's state[2]. The constants 58 + 4 + 14 - 16 sum to 60.
        curDist = 58 + curHeight + 4 + 14 - (GameEngine.player.state[2] & 1) - 16;
        // The sky clip ends at y = 100 - visibleRowCount, just above the farthest road row.
        // Example: 40 rows gives height 37, sky on y 23..59, and row 39 drawn at y 60.
        graphics.setClip(0, 23, 128, 116 - visibleRowCount - 39);
        // Two copies of the sky are drawn 128 pixels apart. Because stepRacer keeps cameraAngle in
        // 0..127, together they cover the full width.
        spriteSet.drawFrame(0, cameraAngle % 256, curDist, 0, 0);
        spriteSet.drawFrame(0, cameraAngle % 256 - 128, curDist, 0, 0);
        // Rows, obstacles and actors are clipped to y 23..99.
        graphics.setClip(0, 23, 128, 77);
        // screen shake
        if (GameEngine.player.state[2] != 0 && (GameEngine.player.flags & 0x100) != 0) {
            // nextInt() % 2 is -1, 0 or 1, so each shake offset is -2, 0 or 2 pixels. nextHeight
            // is the x offset and nextDist the y offset.
            nextHeight = GameEngine.random.nextInt() % 2 << 1;
            nextDist = GameEngine.random.nextInt() % 2 << 1;
        } else {
            nextDist = 0;
            nextHeight = 0;
        }
        // Obstacles are drawn from obstacleIndex down to record 0, which gives far-to-near order
        // only because loadStage writes the records in increasing distance.
        obstacleSlot = obstacleIndex;
        nearObstacle = false;
        curDist = count - 1;
        curHeight = visibleRowCount - 1;
        // Starts at the farthest laid-out row and walks down the screen. It stops at the first row
        // marked -1, or when no rows are left.
        while (curHeight >= 0 && rowImageIndex[curHeight] >= 0) {
            // Before each row, draws every obstacle beyond that row's distance, so the nearer road
            // row paints over it.
            while (obstacleSlot >= 0 && obstacleTable[obstacleSlot * 6 + 5] > rowDistance[curHeight]) {
                this.drawObstacle(graphics);
                --obstacleSlot;
            }
            // Actors beyond the row are drawn the same way. This needs the actors sorted by
            // increasing distance, as updateRacers also requires.
            while (curDist >= 0 && actors[curDist].distance >> 8 > rowDistance[curHeight]) {
                actors[curDist--].updateWithTarget(GameEngine.player);
            }
            // The road texture switches between the two strip sets every 512 distance units.
            // Example: rowDistance 700 has bit 9 set, so it uses roadImagesB.
            if ((rowDistance[curHeight] >> 9 & 1) == 0) {
                this.currentImages = this.roadImagesA;
            } else {
                this.currentImages = this.roadImagesB;
            }
            // Anchor 20 is Graphics.TOP | LEFT. The y value is 99 minus the row number plus the
            // shake, which puts row 0 at the bottom of the clip.
            graphics.drawImage(this.currentImages[rowImageIndex[curHeight]], rowScreenX[curHeight] + nextHeight, 116 - curHeight - 1 + nextDist - 16, 20);
            --curHeight;
        }
        graphics.setColor(groundColor);
        // Fills from the first row that was not drawn down to y 100 with groundColor, covering the
        // rows too near to have an image.
        graphics.fillRect(0, 116 - curHeight - 1 + nextDist - 16, 128, curHeight + 1 - nextDist);
        // Actors nearer than every drawn row are painted last, over the ground fill.
        while (curDist >= 0) {
            actors[curDist--].updateWithTarget(GameEngine.player);
        }
        // Actors of kind 4 are drawn again on top of everything, with flag 0x100 set only for that
        // call.
        curDist = count - 1;
        while (curDist >= 0) {
            if (actors[curDist].kind == 4) {
                actors[curDist].flags |= 0x100;
                actors[curDist].updateWithTarget(GameEngine.player);
                actors[curDist].flags &= 0xFFFFFEFF;
            }
            --curDist;
        }
    }

    /**
     * Reads curHeight as the current row and nextHeight and nextDist as the shake offsets, all
     * left by render's loop, so it works only when called from inside that loop.
     */
    public final void drawObstacle(Graphics graphics) {
        // Depth is measured from the player's distance, and every size in the record is scaled by
        // ROAD_WIDTH / depth.
        int depth = obstacleTable[obstacleSlot * 6 + 5] - (GameEngine.player.distance >> 8);
        int outerHalfWidth = obstacleTable[obstacleSlot * 6 + 0] * ROAD_WIDTH / depth;
        int top = obstacleTable[obstacleSlot * 6 + 1] * ROAD_WIDTH / depth;
        int innerHalfWidth = obstacleTable[obstacleSlot * 6 + 2] * ROAD_WIDTH / depth;
        int bottom = obstacleTable[obstacleSlot * 6 + 3] * ROAD_WIDTH / depth;
        // Centre x is the row's left edge plus the x shake plus half the width of the row's road
        // strip.
        int centerX = rowScreenX[curHeight] + nextHeight + (this.roadImagesA[rowImageIndex[curHeight]].getWidth() >> 1);
        // Only records with height (top != bottom) within viewDistance * 8 count as near.
        if (top != bottom && depth < viewDistance << 3) {
            nearObstacle = true;
        }
        graphics.setClip(0, 23, 128, 77);
        graphics.setColor(obstacleTable[obstacleSlot * 6 + 4]);
        int baseY = 116 - curHeight - 1 + nextDist - 16;
        // Draws the inner block, starting top pixels above the row and extending top - bottom
        // pixels down.
        graphics.fillRect(centerX - innerHalfWidth, baseY - top, innerHalfWidth << 1, top - bottom);
        // A record colored other than defaultColor gets two side bars, 2 * top tall, one on each
        // side of the block. A record in defaultColor gets side bars only top tall, plus a
        // groundColor band 2 * outerHalfWidth wide below the row.
        if (obstacleTable[obstacleSlot * 6 + 4] != defaultColor) {
            graphics.fillRect(centerX - outerHalfWidth, baseY - top, outerHalfWidth - innerHalfWidth, top << 1);
            graphics.fillRect(centerX + innerHalfWidth, baseY - top, outerHalfWidth - innerHalfWidth, top << 1);
        } else {
            graphics.fillRect(centerX - outerHalfWidth, baseY - top, outerHalfWidth - innerHalfWidth, top);
            graphics.fillRect(centerX + innerHalfWidth, baseY - top, outerHalfWidth - innerHalfWidth, top);
            graphics.setColor(groundColor);
            graphics.fillRect(centerX - outerHalfWidth, baseY, outerHalfWidth << 1, top);
        }
    }

    /**
     * Linear interpolation with the same one-lap wrap as layoutRows. Consecutive positions must
     * differ. Example: positions 0 and 80, values 100 and 200, position 20 gives 125.
     */
    public final int interpolateValue(int[] positions, int[] values, int index, int position) {
        int endPos;
        int startPos;
        int endValue;
        int startValue;
        if (index + 1 < positions.length) {
            startValue = values[index];
            startPos = positions[index];
            endValue = values[index + 1];
            endPos = positions[index + 1];
        } else if (index < positions.length) {
            startValue = values[index];
            startPos = positions[index];
            endValue = values[index + 1 - values.length];
            endPos = positions[positions.length - 1] + positions[index + 1 - positions.length];
        } else {
            startValue = values[index - values.length];
            startPos = positions[positions.length - 1] + positions[index - positions.length];
            endValue = values[index + 1 - values.length];
            endPos = positions[positions.length - 1] + positions[index + 1 - positions.length];
        }
        return startValue + (endValue - startValue) * (position - startPos) / (endPos - startPos);
    }

    /**
     * Uses the same lookup and wrap as interpolateValue and returns the value change times amount
     * over the position change. A zero-length segment counts as length 1. Example: positions 0 and
     * 80, values 100 and 200, amount 40 give 50.
     */
    public final int slopeAt(int[] positions, int[] values, int index, int amount) {
        int endPos;
        int startPos;
        int endValue;
        int startValue;
        if (index + 1 < positions.length) {
            startValue = values[index];
            startPos = positions[index];
            endValue = values[index + 1];
            endPos = positions[index + 1];
        } else if (index < positions.length) {
            startValue = values[index];
            startPos = positions[index];
            endValue = values[index + 1 - values.length];
            endPos = positions[positions.length - 1] + positions[index + 1 - positions.length];
        } else {
            startValue = values[index - values.length];
            startPos = positions[positions.length - 1] + positions[index - positions.length];
            endValue = values[index + 1 - values.length];
            endPos = positions[positions.length - 1] + positions[index + 1 - positions.length];
        }
        if (endPos == startPos) {
            ++endPos;
        }
        return (endValue - startValue) * amount / (endPos - startPos);
    }

    /**
     * Builds 96 strip slots for every frame of a sprite. Slot 95 - d is built for even d from 0 to
     * 94, so only odd slots are filled, and for d up to 48 that is divisible by 4 the slot stays
     * null. Frames 0 and 1 become roadImagesA and roadImagesB, so the sprite needs at least two
     * frames.
     */
    public final void buildSpriteSet(int index) {
        SpriteAnimation spriteAnimation = GameEngine.sprites[index];
        int frames = spriteAnimation.frameCount;
        int[] firstPalette = spriteAnimation.palIndexes[0];
        int[] secondPalette = spriteAnimation.palIndexes[1];
        // Drops the references held by the previous set before the new one is built.
        if (this.frameImages != null) {
            curHeight = 0;
            while (curHeight < this.frameCount) {
                this.frameImages[curHeight] = null;
                ++curHeight;
            }
            this.frameImages = null;
        }
        this.frameCount = frames;
        this.frameImages = new Image[frames][];
        curHeight = 0;
        while (curHeight < frames) {
            spriteAnimation.selectFrame(curHeight);
            // Sized for two rows of up to twice the frame width, which is the most the mirrored
            // strip uses.
            rowBuffer = new int[SpriteAnimation.curWidth * 2 * 2];
            this.frameImages[curHeight] = new Image[96];
            this.currentImages = this.frameImages[curHeight];
            int[] blended = new int[spriteAnimation.palIndexes[0].length];
            curDist = 0;
            while (curDist < 96) {
                int percent;
                for (nextHeight = SpriteAnimation.curWidth * 2 - 1; nextHeight >= 0; --nextHeight) {
                    TrackRenderer.rowBuffer[nextHeight] = 0;
                }
                // Three colour bands by d: ground to first palette over 0..48, first to second
                // palette over 49..76, and second palette to ground over 77..94.
                if (curDist <= 48) {
                    if ((curDist & 3) == 0) {
                        this.currentImages[96 - curDist - 1] = null;
                        curDist += 2;
                        continue;
                    }
                    // Example: d 24 gives 100 * 24 / 48 = 50 percent.
                    percent = 100 * curDist / 48;
                    if (percent > 100) {
                        percent = 100;
                    }
                    for (nextHeight = 0; nextHeight < blended.length; ++nextHeight) {
                        blended[nextHeight] = GameEngine.blendColor(groundColor, firstPalette[nextHeight], percent);
                    }
                } else if (curDist <= 76) {
                    // Example: d 62 gives 100 * 14 / 28 = 50 percent.
                    percent = 100 * (curDist - 48) / 28;
                    if (percent > 100) {
                        percent = 100;
                    }
                    for (nextHeight = 0; nextHeight < blended.length; ++nextHeight) {
                        blended[nextHeight] = GameEngine.blendColor(firstPalette[nextHeight], secondPalette[nextHeight], percent);
                    }
                } else {
                    // Example: d 94 gives 100 * 18 / 19 = 94 percent, so the farthest band never
                    // quite reaches 100.
                    percent = 100 * (curDist - 76) / 19;
                    if (percent > 100) {
                        percent = 100;
                    }
                    for (nextHeight = 0; nextHeight < blended.length; ++nextHeight) {
                        blended[nextHeight] = GameEngine.blendColor(secondPalette[nextHeight], groundColor, percent);
                    }
                }
                // Frame 0 is blended with 0 and other frames with -1 (all bits set), each by a
                // per-stage amount from tableBytes.
                if (curHeight != 0) {
                    for (nextHeight = 0; nextHeight < blended.length; ++nextHeight) {
                        blended[nextHeight] = GameEngine.blendColor(blended[nextHeight], -1, GameEngine.tableBytes[1][stageIndex * 2]);
                    }
                } else {
                    for (nextHeight = 0; nextHeight < blended.length; ++nextHeight) {
                        blended[nextHeight] = GameEngine.blendColor(blended[nextHeight], 0, GameEngine.tableBytes[1][stageIndex * 2 + 1]);
                    }
                }
                // The blended palette is set before decodeRle for each slot, so every slot decodes
                // the frame afresh.
                spriteAnimation.setPalette(blended, null);
                spriteAnimation.decodeRle(curHeight, SpriteAnimation.curWidth * SpriteAnimation.curHeight);
                // Step through the source row in 8.8 fixed point, sized for a target width of
                // (width * (96 - d) + d) / 96. Example: width 64 and d 48 give a target width of
                // 32 and a step of 512.
                nextHeight = SpriteAnimation.curWidth << 8;
                nextHeight = nextHeight / ((SpriteAnimation.curWidth * (96 - curDist) + 1 * curDist) / 96);
                int scaledStep;
                if ((scaledStep = nextHeight * (8 * curDist / 480)) >= 256) {
                    nextHeight = scaledStep;
                }
                int offset = 0;
                // Walks from the last source pixel. center is the target width minus 1, which is
                // 31 in the example.
                int source = SpriteAnimation.curWidth - 1 << 8;
                int center = (SpriteAnimation.curWidth << 8) / nextHeight - 1;
                // mirror the scaled row around its center
                while (source >= 0) {
                    // Only the first curWidth decoded pixels are read, so each strip comes from
                    // the frame's top row.
                    TrackRenderer.rowBuffer[center - offset] = SpriteAnimation.pixels[source >> 8];
                    TrackRenderer.rowBuffer[center + offset] = SpriteAnimation.pixels[source >> 8];
                    source -= nextHeight;
                    ++offset;
                }
                // Copies the first row into the second, making a strip 2 pixels tall and center *
                // 2 pixels wide.
                System.arraycopy(TrackRenderer.rowBuffer, 0, TrackRenderer.rowBuffer, center << 1, center << 1);
                this.currentImages[96 - curDist - 1] = Image.createRGBImage(TrackRenderer.rowBuffer, center * 2, 2, false);
                curDist += 2;
            }
            ++curHeight;
        }
        // Frame 0 supplies the strips for even 512-unit bands and frame 1 those for odd bands;
        // render chooses between them by distance.
        this.roadImagesA = this.frameImages[0];
        this.roadImagesB = this.frameImages[1];
    }

    /**
     * Reads one stage from /STAGE.pak; multi-byte values are little-endian. Any exception ends
     * parsing silently, leaving fields read so far in place and sectionIndex unchanged, since it becomes
     * 1 only near the end.
     */
    public final void loadStage(int stage) {
        int index;
        stageIndex = stage;
        // The row arrays are allocated once and kept across stages; release clears them so that
        // the next load allocates them again.
        if (rowImageIndex == null) {
            rowImageIndex = new int[116];
            rowScreenX = new int[116];
            rowDistance = new int[116];
        }
        // Parse level data from .pak file
        try {
            // GameEngine.stream is then read field by field, in the order below, for the chosen
            // stage.
            GameEngine.openPak("/STAGE.pak", stage);
            // Read as a signed byte; tileMap gets one byte per side.
            sideCount = (byte)GameEngine.stream.read();
            tileMap = new byte[sideCount];
            index = 0;
            while (index < sideCount) {
                TrackRenderer.tileMap[index] = (byte)GameEngine.stream.read();
                ++index;
            }
            // Eight bytes per tile; spawner rows are copied from here.
            tileCount = GameEngine.stream.read() & 0xFF;
            tileData = new byte[tileCount * 8];
            GameEngine.stream.read(tileData);
            // A base height byte, added to every cumulative height below.
            this.segmentScale = GameEngine.stream.read() & 0xFF;
            // A 16-bit count of profile points. Distances and heights are each stored as one delta
            // byte per point.
            curHeight = GameEngine.stream.read() & 0xFF | (GameEngine.stream.read() & 0xFF) << 8;
            heightValues = new int[curHeight];
            distanceValues = new int[curHeight];
            scratchBytes = new byte[curHeight];
            nextHeight = 0;
            GameEngine.stream.read(scratchBytes);
            index = 0;
            // Distances sum unsigned deltas and are multiplied by 8. Example: deltas 10 and 20
            // give 80 and 240.
            while (index < curHeight) {
                nextHeight += scratchBytes[index] & 0xFF;
                TrackRenderer.distanceValues[index] = nextHeight << 3;
                ++index;
            }
            nextHeight = 0;
            GameEngine.stream.read(scratchBytes);
            index = 0;
            // Heights sum signed deltas on top of the base and are multiplied by 8. Example: base
            // 100 with deltas 5 and -3 gives 840 and 816.
            while (index < curHeight) {
                nextHeight += scratchBytes[index];
                TrackRenderer.heightValues[index] = this.segmentScale + nextHeight << 3;
                ++index;
            }
            curHeight = GameEngine.stream.read() & 0xFF | (GameEngine.stream.read() & 0xFF) << 8;
            curveDistances = new int[curHeight];
            curveValues = new int[curHeight];
            scratchBytes = new byte[curHeight];
            nextHeight = 0;
            GameEngine.stream.read(scratchBytes);
            index = 0;
            // Curve section starts are stored like distances; curve values are kept as raw signed
            // bytes.
            while (index < curHeight) {
                nextHeight += scratchBytes[index] & 0xFF;
                TrackRenderer.curveDistances[index] = nextHeight << 3;
                ++index;
            }
            GameEngine.stream.read(scratchBytes);
            index = 0;
            while (index < curHeight) {
                TrackRenderer.curveValues[index] = scratchBytes[index];
                ++index;
            }
            int[] header = new int[5];
            int offset = 0;
            // Three 4-byte colors: one for type-1 obstacles and two that alternate between the
            // other records.
            defaultColor = GameEngine.stream.read() & 0xFF | (GameEngine.stream.read() & 0xFF) << 8 | (GameEngine.stream.read() & 0xFF) << 16 | (GameEngine.stream.read() & 0xFF) << 24;
            evenColor = GameEngine.stream.read() & 0xFF | (GameEngine.stream.read() & 0xFF) << 8 | (GameEngine.stream.read() & 0xFF) << 16 | (GameEngine.stream.read() & 0xFF) << 24;
            oddColor = GameEngine.stream.read() & 0xFF | (GameEngine.stream.read() & 0xFF) << 8 | (GameEngine.stream.read() & 0xFF) << 16 | (GameEngine.stream.read() & 0xFF) << 24;
            curHeight = GameEngine.stream.read() & 0xFF | (GameEngine.stream.read() & 0xFF) << 8;
            // Allots 10 ints per declared count, while each record uses 6. Trailing slots stay 0,
            // and a 0 distance is where stepRacer's scan stops.
            TrackRenderer.obstacleTable = new int[curHeight *= 5 * 2];
            curHeight = GameEngine.stream.read() & 0xFF | (GameEngine.stream.read() & 0xFF) << 8;
            nextHeight = 0;
            index = 0;
            entries:
            while (index < curHeight) {
                // Entry type byte. Type 0 is a gap that only moves the distance on by its 4-byte
                // length times 8, and consecutive gaps are consumed together.
                nextDist = GameEngine.stream.read();
                if (nextDist == 0) {
                    // empty entries only advance the distance
                    while (true) {
                        ++index;
                        nextHeight += (GameEngine.stream.read() & 0xFF | (GameEngine.stream.read() & 0xFF) << 8 | (GameEngine.stream.read() & 0xFF) << 16 | (GameEngine.stream.read() & 0xFF) << 24) << 3;
                        if (index < curHeight) {
                            nextDist = GameEngine.stream.read();
                            if (nextDist == 0) {
                                continue;
                            }
                        }
                        if (index >= curHeight) {
                            break entries;
                        }
                        break;
                    }
                }
                // Each record's color slot is filled while the previous record is written. A
                // type-1 entry overwrites its own slot with defaultColor before its records go in.
                if (nextDist == 1) {
                    TrackRenderer.obstacleTable[offset + 4] = defaultColor;
                }
                // The run length, then five 16-bit values: header[0] is the spacing, and
                // header[1..4] are outer half width, top, inner half width and bottom.
                nextDist = GameEngine.stream.read() & 0xFF | (GameEngine.stream.read() & 0xFF) << 8 | (GameEngine.stream.read() & 0xFF) << 16 | (GameEngine.stream.read() & 0xFF) << 24;
                header[0] = GameEngine.stream.read() & 0xFF | (GameEngine.stream.read() & 0xFF) << 8;
                header[1] = GameEngine.stream.read() & 0xFF | (GameEngine.stream.read() & 0xFF) << 8;
                header[2] = GameEngine.stream.read() & 0xFF | (GameEngine.stream.read() & 0xFF) << 8;
                header[3] = GameEngine.stream.read() & 0xFF | (GameEngine.stream.read() & 0xFF) << 8;
                header[4] = GameEngine.stream.read() & 0xFF | (GameEngine.stream.read() & 0xFF) << 8;
                // Writes one record every header[0] units until less than one spacing remains.
                // Example: length 10 with spacing 4 writes records at d and d + 32, then moves on
                // to d + 48.
                while (true) {
                    TrackRenderer.obstacleTable[offset + 5] = nextHeight;
                    TrackRenderer.obstacleTable[offset + 0] = header[1];
                    TrackRenderer.obstacleTable[offset + 1] = header[2];
                    TrackRenderer.obstacleTable[offset + 2] = header[3];
                    TrackRenderer.obstacleTable[offset + 3] = header[4];
                    offset += 6;
                    // The color goes into the next record's slot and alternates between evenColor
                    // and oddColor with the parity of obstacleSlot.
                    if ((obstacleSlot & 1) == 0) {
                        TrackRenderer.obstacleTable[offset + 4] = evenColor;
                    } else {
                        TrackRenderer.obstacleTable[offset + 4] = oddColor;
                    }
                    ++obstacleSlot;
                    nextDist -= header[0];
                    if (nextDist < header[0]) {
                        nextHeight += nextDist << 3;
                        ++index;
                        break;
                    }
                    nextHeight += header[0] << 3;
                }
            }
            // Seven bytes of opponent data per opponent, with the count taken from one byte.
            curHeight = GameEngine.stream.read() & 0xFF;
            curHeight *= 7;
            TrackRenderer.opponentData = new byte[curHeight];
            GameEngine.stream.read(TrackRenderer.opponentData);
            curHeight = GameEngine.stream.read() & 0xFF;
            // Five ints per pickup. Field 3 is a signed byte doubled, field 4 an unsigned byte
            // doubled, and the 4-byte position is multiplied by 2048.
            TrackRenderer.pickupData = new int[curHeight * 5];
            TrackRenderer.pickupPositions = new int[curHeight];
            TrackRenderer.pickupTaken = new boolean[curHeight];
            index = 0;
            while (index < curHeight) {
                TrackRenderer.pickupData[index * 5 + 0] = GameEngine.stream.read() & 0xFF;
                TrackRenderer.pickupData[index * 5 + 1] = GameEngine.stream.read() & 0xFF;
                TrackRenderer.pickupData[index * 5 + 2] = GameEngine.stream.read() & 0xFF;
                TrackRenderer.pickupData[index * 5 + 3] = (byte)GameEngine.stream.read() << 1;
                TrackRenderer.pickupData[index * 5 + 4] = (GameEngine.stream.read() & 0xFF) << 1;
                TrackRenderer.pickupPositions[index] = (GameEngine.stream.read() & 0xFF | (GameEngine.stream.read() & 0xFF) << 8 | (GameEngine.stream.read() & 0xFF) << 16 | (GameEngine.stream.read() & 0xFF) << 24) << 11;
                ++index;
            }
            curHeight = GameEngine.stream.read() & 0xFF | (GameEngine.stream.read() & 0xFF) << 8;
            this.stageOffsets = new int[curHeight];
            this.stageFlags = new byte[curHeight];
            nextHeight = 0;
            index = 0;
            // Stage offsets are cumulative 16-bit deltas, followed by one flag byte per offset.
            while (index < curHeight) {
                nextHeight += GameEngine.stream.read() & 0xFF | (GameEngine.stream.read() & 0xFF) << 8;
                this.stageOffsets[index] = nextHeight;
                ++index;
            }
            GameEngine.stream.read(this.stageFlags);
            this.eventIndex = 0;
            curHeight = GameEngine.stream.read() & 0xFF | (GameEngine.stream.read() & 0xFF) << 8;
            // Selects the entry of GameEngine.stageSprites used for the sky.
            spriteSetIndex = (byte)GameEngine.stream.read();
            palette = GameEngine.stream.read() & 0xFF;
            palette = palette | (GameEngine.stream.read() & 0xFF) << 8;
            palette = palette | (GameEngine.stream.read() & 0xFF) << 16;
            palette |= (GameEngine.stream.read() & 0xFF) << 24;
            groundColor = GameEngine.stream.read() & 0xFF;
            groundColor = groundColor | (GameEngine.stream.read() & 0xFF) << 8;
            groundColor = groundColor | (GameEngine.stream.read() & 0xFF) << 16;
            groundColor |= (GameEngine.stream.read() & 0xFF) << 24;
            startPosition = GameEngine.stream.read() & 0xFF;
            startPosition = startPosition | (GameEngine.stream.read() & 0xFF) << 8;
            startPosition = startPosition | (GameEngine.stream.read() & 0xFF) << 16;
            startPosition |= (GameEngine.stream.read() & 0xFF) << 24;
            trackType = (byte)GameEngine.stream.read();
            roadHalfWidth = GameEngine.stream.read() & 0xFF;
            // The stored byte is multiplied by 100. Example: 90 gives 9000.
            timeLimit = GameEngine.stream.read() & 0xFF;
            timeLimit *= 100;
            // speedFactors is the fixed 5-byte buffer from the static initializer; it takes the
            // opponents' speed factors, which Actor reads and the race start lowers.
            GameEngine.stream.read(speedFactors);
            index = 0;
            while (index < 7) {
                // Seven 16-bit thresholds. On difficulty 1, entry 5 is halved.
                thresholds[index] = GameEngine.stream.read() & 0xFF | (GameEngine.stream.read() & 0xFF) << 8;
                ++index;
            }
            if (GameEngine.difficulty == 1) {
                TrackRenderer.thresholds[5] = TrackRenderer.thresholds[5] / 2;
            }
            // Clears the previous stage's spawner rows before sideCount new rows are allocated.
            if (spawners != null) {
                index = 0;
                while (index < this.cellCount) {
                    TrackRenderer.spawners[index] = null;
                    ++index;
                }
                spawners = null;
            }
            this.cellCount = sideCount;
            TrackRenderer.spawners = new byte[sideCount][];
            index = 0;
            while (index < sideCount) {
                TrackRenderer.spawners[index] = new byte[8];
                ++index;
            }
            TrackRenderer.spawnerTimers = new int[sideCount * 3];
            // read() gives 0..255 here, which is the number of rows in defGrid.
            curDist = GameEngine.stream.read();
            TrackRenderer.defOffsets = new int[curDist];
            index = 0;
            while (index < curDist) {
                TrackRenderer.defOffsets[index] = GameEngine.stream.read() & 0xFF | (GameEngine.stream.read() & 0xFF) << 8 | (GameEngine.stream.read() & 0xFF) << 16 | (GameEngine.stream.read() & 0xFF) << 24;
                ++index;
            }
            TrackRenderer.defGrid = new byte[curDist * sideCount];
            GameEngine.stream.read(TrackRenderer.defGrid);
            index = 0;
            while (index < curDist) {
                String line = String.valueOf(new StringBuffer("Def at ").append(defOffsets[index]).append(" "));
                int column = 0;
                while (column < sideCount) {
                    line = String.valueOf(line).concat(String.valueOf(String.valueOf(defGrid[column + index * sideCount]) + " "));
                    ++column;
                }
                ++index;
            }
            // Only defGrid row 0 is used at load: each side copies its tile's 8 bytes and maps
            // byte 0 through tileMap, or marks itself empty with byte 1 set to -1.
            index = 0;
            while (index < sideCount) {
                if (TrackRenderer.defGrid[index] != -1) {
                    System.arraycopy(TrackRenderer.tileData, (defGrid[index] & 0xFF) * 8, TrackRenderer.spawners[index], 0, 8);
                    TrackRenderer.spawners[index][0] = TrackRenderer.tileMap[TrackRenderer.spawners[index][0]];
                } else {
                    TrackRenderer.spawners[index][1] = -1;
                }
                ++index;
            }
            sectionIndex = 1;
            scratchBytes = null;
            index = 0;
            while (index < sideCount) {
                // Slot 2 gets byte 6 times 256 and slot 1 its negative; slot 0 keeps its zero from
                // allocation.
                TrackRenderer.spawnerTimers[index * 3 + 2] = (spawners[index][6] & 0xFF) << 8;
                TrackRenderer.spawnerTimers[index * 3 + 1] = -(spawners[index][6] & 0xFF) << 8;
                ++index;
            }
            try {
                // A failure to close the stream is ignored, so the stage stays loaded.
                GameEngine.stream.close();
                GameEngine.stream = null;
            } catch (Exception exception) {
            }
            spriteSet = GameEngine.stageSprites[spriteSetIndex];
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * viewStart is set 50 units behind the camera. segmentIndex only moves forward and stops at
     * length - 3, so layoutRows and interpolateValue always have a following point.
     */
    public final void stepRacer(Actor actor) {
        curHeight = (cameraPosition >> 8) - 50;
        while (segmentIndex + 2 < distanceValues.length) {
            if (curHeight <= distanceValues[segmentIndex + 1]) break;
            ++segmentIndex;
        }
        viewStart = curHeight;
        // Admits obstacles up to viewDistance * 16 ahead (8000 at the default). A zero distance ends
        // the scan.
        while (obstacleTable[(obstacleIndex + 1) * 6 + 5] != 0) {
            if (obstacleTable[(obstacleIndex + 1) * 6 + 5] > (actor.distance >> 8) + (viewDistance << 4)) break;
            ++obstacleIndex;
        }
        // Ground heights are scaled by 256: curDist at the actor and nextHeight at viewStart,
        // which sets the camera's base height.
        curDist = this.interpolateValue(distanceValues, heightValues, segmentIndex, actor.distance >> 8) << 8;
        nextHeight = this.interpolateValue(distanceValues, heightValues, segmentIndex, curHeight) << 8;
        Actor.groundAltitude = curDist;
        // With flag 0x20000 clear, the actor follows the ground.
        if ((actor.flags & 0x20000) == 0) {
            if (segmentIndex - 1 >= 0) {
                // Vertical speed is the previous segment's slope times half the speed, computed by
                // slopeAt.
                actor.verticalSpeed = this.slopeAt(distanceValues, heightValues, segmentIndex - 1, actor.speed >> 1);
            }
            // The actor leaves the ground once its next altitude would exceed the ground by more
            // than 2560 (10 units); otherwise it is held on the ground and the camera follows it.
            if (actor.altitude + actor.verticalSpeed > curDist + 2560) {
                actor.flags |= 0x20000;
                actor.flags &= 0xFFFBFFFF;
            } else {
                actor.altitude = curDist;
                cameraY = nextHeight + (cameraOffset << 8);
            }
        }
        // Gravity grows with speed and Actor.weight. Example: speed 2559 and weight 100 give 6 *
        // 2560 * 100 / 100 = 15360, shifted to 60.
        actor.verticalSpeed -= 6 * (1 + actor.speed) * Actor.weight / 100 >> 8;
        actor.altitude += actor.verticalSpeed;
        // The camera follows a rise at 3/4 of the speed and a fall at 19 * weight / 2000 of it.
        if (actor.verticalSpeed > 0) {
            cameraY += actor.verticalSpeed * 3 / 4;
        } else {
            cameraY += actor.verticalSpeed * 19 * Actor.weight / 2000;
        }
        // While 0x20000 is set, the actor moves 256 each call and the camera is kept no lower than
        // ground eye level. With zero speed, the actor's altitude is held on the ground.
        if ((actor.flags & 0x20000) != 0) {
            actor.distance += 256;
            if (cameraY < nextHeight + (cameraOffset << 8)) {
                cameraY = nextHeight + (cameraOffset << 8);
            }
            if (actor.speed == 0) {
                actor.altitude = curDist;
            }
        }
        // Within 5120 (20 units) of the ground, flag 0x40000 is set. On touching, the actor snaps
        // to the ground, vertical speed is zeroed, 0x4000 is set if it was airborne, and 0x20000
        // is cleared.
        if (actor.altitude - curDist < 5120) {
            actor.flags |= 0x40000;
            if (actor.altitude <= curDist) {
                cameraY = nextHeight + (cameraOffset << 8);
                actor.altitude = curDist;
                actor.verticalSpeed = 0;
                if ((actor.flags & 0x20000) != 0) {
                    actor.flags |= 0x4000;
                }
                actor.flags &= 0xFFFDFFFF;
            }
        }
        // Reads curveDistances[curveIndex + 1] directly, with no wrap, to find the section at
        // viewStart.
        while (curHeight > curveDistances[curveIndex + 1]) {
            ++curveIndex;
        }
        // The curve value times speed / 256, times 240 plus or minus Actor.steer, shifted right by
        // 20, turns the sky. Positive and negative curves use opposite steer terms.
        if (curveValues[curveIndex] > 0) {
            cameraAngle += -curveValues[curveIndex] * ((240 + Actor.steer) * (actor.speed >> 8)) >> 20;
        } else {
            cameraAngle += curveValues[curveIndex] * ((Actor.steer - 240) * (actor.speed >> 8)) >> 20;
        }
        // A single correction per bound wraps the angle into 0..127, so one call's change has to
        // stay within 128.
        if (cameraAngle < 0) {
            cameraAngle += 128;
        }
        if (cameraAngle >= 128) {
            cameraAngle -= 128;
        }
        actor.speedBias = heading = 0;
    }

    /**
     * Drops all stage data. thresholds and speedFactors stay, because loadStage fills them in place,
     * and loadStage reallocates the row arrays when they are null.
     */
    public final void release() {
        scratchBytes = null;
        sineTable = null;
        rowBuffer = null;
        this.frameImages = null;
        curveValues = null;
        curveDistances = null;
        obstacleTable = null;
        distanceValues = null;
        heightValues = null;
        rowImageIndex = null;
        rowScreenX = null;
        rowDistance = null;
        spriteSet = null;
        opponentData = null;
        tileData = null;
        tileMap = null;
        defOffsets = null;
        defGrid = null;
        this.stageOffsets = null;
        this.stageFlags = null;
        spawners = null;
        spawnerTimers = null;
        pickupData = null;
        pickupPositions = null;
        pickupTaken = null;
        pickupIndex = 0;
        centerOffset = cameraPosition = heading = 0;
        segmentIndex = visibleRowCount = 0;
        curveIndex = 0;
        cameraY = viewStart = cameraAngle = 0;
        roadHalfWidth = timeLimit = 0;
        worldX = 0;
        tileCount = sectionIndex = 0;
        this.eventIndex = 0;
        obstacleIndex = 0;
    }

    /**
     * Loads the stage only. buildSpriteSet still has to run before layoutRows, which reads
     * roadImagesA.length.
     */
    public TrackRenderer(int stage) {
        this.loadStage(stage);
    }

    static {
        // viewDistance 500 sets the layout cutoff at 4000 and the obstacle look-ahead at 8000.
        viewDistance = 500;
        // focalLength scales depth into the strip index and offsets; cameraOffset times 256 is the
        // eye height above the ground in stepRacer.
        focalLength = 264;
        cameraOffset = 58;
        // These two buffers are made once and refilled in place by each loadStage, which is why
        // release leaves them alone.
        speedFactors = new byte[5];
        thresholds = new int[7];
    }
}
