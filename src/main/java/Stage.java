/*
 * Loads one stage's track description from a pak stream into static tables. Each frame, it
 * projects that track onto screen rows by casting a ray per pair of rows against a profile of
 * connected segments, then draws pre-scaled strip images from far to near. The constructor runs
 * loadStage and then buildImages, which needs the road colour and start lane that the load reads.
 * updateCamera advances the shared segment and slope cursors and the camera fields; render calls
 * computeSlices and updateObjects and then paints skyline, strips, scene bars and sprites. Much
 * state is static, including scratch values such as tempIdx, tempC and tempX that render sets and
 * drawBar reads, so the order of these calls matters.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Stage {

    public static int stageIndex;
    public static int lapOffset;
    /**
     * Fixed point with 8 fraction bits; updateCamera uses cameraY>>8 minus 50 as the ray origin on
     * the yTable axis.
     */
    public static int cameraY;
    /**
     * Fixed point with 8 fraction bits; computeSlices takes cameraX>>8 as the ray origin's
     * xTable-axis coordinate, and updateCamera sets it from the interpolated xTable value at
     * horizonY plus cameraHeight<<8 before letting it follow the sprite's vertical motion.
     */
    public static int cameraX;
    /**
     * Track distance, in whole units, that rays start from; both computeSlices and updateObjects
     * measure perspective depth from it.
     */
    public static int horizonY;
    /**
     * Offset added to the start angle in computeSlices and updateObjects; updateCamera resets it
     * to -10 on every call.
     */
    public static int speed;
    /**
     * Horizontal skyline scroll, kept in [0, 240) by updateCamera.
     */
    public static int roadOffset;
    public static int unitCount;
    public static int timeLimit;
    // length of the view ray cast for each screen row
    public static int viewDistance = 800;
    /**
     * Numerator of every perspective division: strip index, lateral shift and sprite depth are all
     * value*projectionScale/depth.
     */
    public static int projectionScale = 264;
    public static int cameraHeight = 152;
    /**
     * Written by intersectSegment only when it returns true; computeSlices and updateObjects use
     * hitY as the distance along the track being projected.
     */
    public static int hitX;
    public static int hitY;
    public static int loadedFlag;
    public static int partIndex;
    public static boolean dirtyFlag;
    /**
     * Taken from Engine.trigTables[2]; every lookup masks its index with & 1023, so angles repeat
     * every 1024 steps.
     */
    public static short[] sinTable;
    public static int[] lineBuffer;
    public static SpriteSheet skyline;
    public static Image frameImage = null;
    public static byte skylineId;
    public static int rate;
    public static int roadColor;
    public static int spanWidth;
    public static byte startLane;
    public static int skyColor;
    public static int stripeColorA;
    public static int stripeColorB;

    /**
     * Scratch terms of intersectSegment; crossProduct is reused by computeSlices and updateObjects
     * to hold the perspective depth.
     */
    public int segDx;
    public int segDy;
    public int startDx;
    public int startDy;
    public int endDx;
    public int endDy;
    public int crossProduct;
    public int hitParam;

    // Intersects segment (x1,y1)-(x2,y2) with (x3,y3)-(x4,y4) in 8-bit fixed point; the hit goes to hitX/hitY.
    public boolean intersectSegment(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        // The first segment is (x1,y1)+t*seg and the second (x3,y3)+u*end; crossProduct is
        // seg×end, and a zero value (parallel or degenerate segments) never counts as a hit.
        segDx = (x2) - (x1);
        segDy = (y2) - (y1);
        startDx = (x1) - (x3);
        startDy = (y1) - (y3);
        endDx = (x4) - (x3);
        endDy = (y4) - (y3);
        crossProduct = (endDy)*segDx - (endDx)*segDy;
        if (crossProduct == 0) {
            return false;
        }
        // u along the second segment is tested first, then t along the first, both as fractions of
        // 256 that must lie in [0,256), so the far endpoints are excluded; division truncates
        // toward zero, so tiny negative values become 0 and pass. Example: (0,0)-(0,100) against
        // (-50,50)-(50,50) gives crossProduct -10000, u = 128 and t = 128, so hitX = 0 and hitY =
        // 50.
        if (((hitParam = (segDx*startDy - segDy*startDx << 8) / crossProduct) >= 0) && (hitParam < 256)) {
            hitParam = (endDx*startDy - endDy*startDx << 8) / crossProduct;
            if ((hitParam >= 0) && (hitParam < 256)) {
                hitX = (x1) + (hitParam * segDx >> 8);
                hitY = (y1) + (hitParam * segDy >> 8);
                return true;
            }
            return false;
        }
        return false;
    }
    /**
     * Number of frame sets made by the previous buildImages call, used to drop them before
     * building new ones.
     */
    public int lastLength;

    /**
     * accum is one slope stretch's bend (rate times length), curveOffset the lateral drift summed
     * so far, and lastY the track distance up to which drift has been summed.
     */
    public int accum;
    public int curveOffset;
    public int lastY;
    /**
     * Row count of the current tileMaps, so loadStage can drop the previous rows.
     */
    public int loadedTiles = 0;
    public static byte[] paletteBytes = new byte[5];
    /**
     * Seven 16-bit values read from the stage; loadStage halves entry 5 when Engine.difficulty is
     * 1.
     */
    public static int[] tuning = new int[7];
    /**
     * Cursor into xTable/yTable, advanced by updateCamera; computeSlices and updateObjects start
     * their own forward walks from it.
     */
    public static int segIndex;
    public static int tileCount;
    public static int markCount;
    /**
     * Set by computeSlices to the first row whose ray found no segment in range; render draws only
     * rows below it.
     */
    public static int visibleCount;
    /**
     * One array of 96 strip images per sheet frame, indexed by projected size; spriteFrames and
     * secondFrames are sets 0 and 1, and currentFrames is the set being built or drawn.
     */
    public Image[][] imageSets;
    public Image[] spriteFrames;
    public Image[] secondFrames;
    public Image[] currentFrames;
    /**
     * Track profile: yTable holds non-decreasing distances and xTable the matching other
     * coordinate, both times 8. An index at or past the end wraps to the start, and wrapped yTable
     * values get the last entry added, so the track repeats.
     */
    public static int[] xTable;
    public static int[] yTable;
    public static byte[] rawBuf;
    /**
     * Shared scratch values; render leaves the current row in tempIdx and the shake offsets in
     * tempC and tempX for drawBar to read.
     */
    public static int tempC;
    public static int tempX;
    public static int tempIdx;
    public static int tempY;
    /**
     * Cursor into slopeKeys/slopeValues, advanced by updateCamera.
     */
    public static int slopeIndex;
    /**
     * Per-row results of computeSlices, written only at even indices: strip x position, strip
     * image index (-1 for none) and hit distance.
     */
    public static int[] columnX;
    public static int[] columnSprite;
    public static int[] columnZ;
    /**
     * Bend profile: slopeKeys are non-decreasing distances times 8 and slopeValues are signed bend
     * rates; indices past the end wrap like the track tables.
     */
    public static int[] slopeValues;
    public static int[] slopeKeys;
    /**
     * Scene records of six ints each. A zero distance in slot 5 ends the lookahead in
     * updateCamera, which relies on entries past the last record keeping their initial zero.
     */
    public static int[] sceneData;
    /**
     * Its parity picks the stripe colour while loading, and it serves as the record cursor while
     * rendering.
     */
    public static int spanIndex;
    /**
     * Farthest scene record within lookahead of the player; render draws bars from it downward.
     */
    public static int visibleObj;
    public static byte[] objectData;
    public static int objectTotal;
    /**
     * Five ints per entry; spriteDist holds each entry's 32-bit distance shifted left by 11.
     */
    public static int[] spriteData;
    public static int[] spriteDist;
    public static boolean[] spriteFlags;
    public static byte[] tileData;
    public static byte[] tileTable;
    /**
     * Running sums of 16-bit deltas, one flag byte each in columnFlags.
     */
    public static int[] columnHeight;
    public static byte[] columnFlags;
    public int[] heightIndex;
    public byte[] heightKinds;
    public int frameCounter;
    /**
     * Per-entry fields unpacked from four-byte records in loadStage.
     */
    public static byte[] spriteKind;
    public static byte[] spriteFrame;
    public static byte[] spriteTint;
    public static short[] spriteOffset;
    public static byte[] spriteLayer;
    public static byte tileTableSize;
    /**
     * One eight-byte record per tile slot; byte 1 set to -1 marks a slot with no definition, and
     * byte 0 is remapped through tileTable.
     */
    public static byte[][] tileMaps;
    /**
     * Three ints per tile slot; loadStage fills the second and third from byte 6 of the slot's
     * record.
     */
    public static int[] tileTiming;
    /**
     * One 32-bit value per definition row; defData holds tileTableSize bytes per row, each -1 or
     * an index into tileData.
     */
    public static int[] defTicks;
    public static byte[] defData;

    public void computeSlices() {
        // Rows are handled bottom-up in steps of two, one ray per pair, with the angle advancing
        // by 2 each time. seg and slope only move forward across rows, so each ray resumes the
        // search from the previous hit.
        int camX = cameraX >> 8;
        int seg = segIndex;
        int slope = slopeIndex;
		// Start angle; sinTable[(angle-256)&1023] and sinTable[angle&1023] give the two ray
		// direction components, each multiplied by viewDistance and divided by 4095.
		int angle = (1024 + speed)-67;

        accum = 0;
        curveOffset = 0;

        lastY = cameraY >> 8;

        sinTable = Engine.trigTables[2];
        for (int col = 0; col < 320; col += 2) {
            // Fetch segment seg as (tempIdx,tempY)-(tempC,tempX); past the end the index wraps and
            // yTable values get the last entry added.
            if (seg + 1 >= yTable.length) {
                if (seg >= yTable.length) {
                    tempIdx = xTable[seg - xTable.length];
                    tempY = (yTable[yTable.length - 1]) + (yTable[seg - yTable.length]);
                } else {
                    tempIdx = xTable[seg];
                    tempY = yTable[seg];
                }

                tempC = xTable[seg + 1 - xTable.length];
                tempX = (yTable[yTable.length - 1]) + (yTable[seg + 1 - yTable.length]);
            } else {
                tempIdx = xTable[seg];
                tempY = yTable[seg];
                tempC = xTable[seg + 1];
                tempX = yTable[seg + 1];
            }
            // Try successive segments until the ray hits one. The search gives up once a segment
            // start lies more than viewDistance<<3 beyond segIndex's start; it records the row as
            // visibleCount and leaves the later rows unwritten.
            while (!intersectSegment(camX, horizonY, camX + viewDistance * sinTable[(angle - 256) & 1023] / 4095, horizonY + viewDistance * sinTable[(angle) & 1023] / 4095, tempIdx, tempY, tempC, tempX)) {
                if (tempY - yTable[segIndex] > viewDistance << 3) {
                    visibleCount = col;
                    return;
                }

                seg++;
                if (seg + 1 >= yTable.length) {
                    if (seg >= yTable.length) {
                        tempIdx = xTable[seg - xTable.length];
                        tempY = (yTable[yTable.length - 1]) + (yTable[seg - yTable.length]);
                    } else {
                        tempIdx = xTable[seg];
                        tempY = yTable[seg];
                    }

                    tempC = xTable[seg + 1 - xTable.length];
                    tempX = (yTable[yTable.length - 1]) + (yTable[seg + 1 - yTable.length]);
                } else {
                    tempIdx = xTable[seg];
                    tempY = yTable[seg];
                    tempC = xTable[seg + 1];
                    tempX = yTable[seg + 1];
                }
            }
            // Perspective depth of the hit from its distance past horizonY, corrected by the ratio
            // of two sine lookups. 96*projectionScale/depth then picks the strip image, so nearer
            // hits get larger indices; with the default scale 264 a depth of 528 picks image 48.
            crossProduct = ((hitY - horizonY) * 32767 / sinTable[Math.abs(67 + angle) & 1023] * sinTable[(angle) & 1023] / 32767);
            tempIdx = 96 * projectionScale / crossProduct;

            // Current slope stretch: tempY is its bend rate and tempC the distance where it ends.
            if (slope + 1 >= slopeKeys.length) {
                if (slope >= slopeKeys.length) {
                    tempY = slopeValues[slope - slopeValues.length];
                } else {
                    tempY = slopeValues[slope];
                }

                tempC = slopeKeys[slopeKeys.length - 1] + slopeKeys[slope + 1 - slopeKeys.length];
            } else {
                tempY = slopeValues[slope];
                tempC = slopeKeys[slope + 1];
            }
            // Each stretch ending before the hit adds its drift. accum is the rate times the
            // length covered since lastY, and accum>>9 is used as an angle. The drift is the sign
            // of accum times 50 times the length of the vector (32767 minus sin, sin shifted back
            // 256 steps), divided by 4095.
            while (hitY > tempC) {
                accum = tempY * (tempC - lastY);

                lastY = tempC;

                tempY = 32767 - sinTable[((accum >> 9)) & 0x3ff];
                tempC = sinTable[((accum >> 9) - 256) & 0x3ff];

                curveOffset += ((accum > 0 ? 1 : (accum < 0 ? -1 : 0)) * 50 * Engine.sqrt(((tempY * tempY) + (tempC * tempC))) / 4095);
                slope++;

                if (slope + 1 >= slopeKeys.length) {
                    if (slope >= slopeKeys.length) {
                        tempY = slopeValues[slope - slopeValues.length];
                    } else {
                        tempY = slopeValues[slope];
                    }

                    tempC = slopeKeys[slopeKeys.length - 1] + slopeKeys[slope + 1 - slopeKeys.length];
                } else {
                    tempY = slopeValues[slope];
                    tempC = slopeKeys[slope + 1];
                }
            }

            // Drift for the partial stretch from lastY up to the hit itself.
            accum = tempY * (hitY - lastY);

            lastY = hitY;

            tempY = 32767 - sinTable[((accum >> 9)) & 0x3ff];
            tempC = sinTable[((accum >> 9) - 256) & 0x3ff];

            curveOffset += ((accum > 0 ? 1 : (accum < 0 ? -1 : 0)) * 50 * Engine.sqrt(((tempY * tempY) + (tempC * tempC))) / 4095);

            // An index past the set means no strip for this row; otherwise step down to the
            // nearest built image, because buildImages leaves many slots null.
            if (tempIdx < spriteFrames.length) {
                while ((spriteFrames[tempIdx] == null)
                        && (tempIdx > 0)) {
                    tempIdx--;
                }


                columnSprite[col] = tempIdx;
                // Centre the strip, shift it by lapOffset in perspective, then by the accumulated
                // drift divided by 16.
                columnX[col] = ((240 - spriteFrames[tempIdx].getWidth() >> 1)) + lapOffset * projectionScale / crossProduct + (curveOffset >> 4);
                columnZ[col] = hitY;
            } else {
                columnSprite[col] = -1;
            }
            angle += 2;
        }
    }

    public void updateObjects(Sprite[] sprites, int count) {
        // Places each sprite using the same drift and depth maths as computeSlices. The segment
        // and slope cursors only move forward across sprites, so sprites must come in rising
        // worldX>>8 for each to use the segment under it.
        int seg = segIndex;
        int slope = slopeIndex;
		int angle = -1024 + speed;
		
        curveOffset = 0;

        lastY = cameraY >> 8;
        sinTable = Engine.trigTables[2];

        for (int i = 0; i < count; i++) {
            Sprite sprite = sprites[i];
            // A sprite's track distance is worldX>>8; seg advances until the segment ending at
            // yTable[seg+1] reaches it.
            hitY = sprite.worldX >> 8;
            if (seg + 1 >= yTable.length) {
                tempX = (yTable[yTable.length - 1]) + (yTable[seg + 1 - yTable.length]);
            } else {
                tempX = yTable[seg + 1];
            }
            while (hitY > tempX) {
                seg++;
                if (seg + 1 >= yTable.length) {
                    tempX = (yTable[yTable.length - 1]) + (yTable[seg + 1 - yTable.length]);
                } else {
                    tempX = yTable[seg + 1];
                }
            }

            // Ground value under the sprite in 8-bit fixed point, lowered by 10240 and raised by
            // spawnY<<8.
            tempIdx = interpolate(yTable, xTable, seg, hitY) << 8;
            tempIdx = tempIdx - 10240;
            tempIdx = tempIdx + (sprite.spawnY << 8);
            sprite.baseY = tempIdx;

            crossProduct = ((hitY - horizonY) * 32767 / sinTable[Math.abs(67 + angle) & 1023] * sinTable[(angle) & 1023] / 32767);

            // Depth can round to zero, for example for a sprite exactly at horizonY; clamping to 1
            // keeps the divisions below defined.
            if (crossProduct == 0) {
                crossProduct = 1;
            }

			
            tempIdx = 96 * projectionScale / crossProduct;
			
            if (slope + 1 >= slopeKeys.length) {
                if (slope >= slopeKeys.length) {
                    tempY = slopeValues[slope - slopeValues.length];
                } else {
                    tempY = slopeValues[slope];
                }

                tempC = slopeKeys[slopeKeys.length - 1] + slopeKeys[slope + 1 - slopeKeys.length];
            } else {
                tempY = slopeValues[slope];
                tempC = slopeKeys[slope + 1];
            }
            while (hitY > tempC) {
                accum = tempY * (tempC - lastY);

                lastY = tempC;
                // large bends are applied in steps so the table index stays in range
                while (java.lang.Math.abs(accum >> 7) > 1024) {
                    // Example: accum 300000 applies 131072 twice, leaving 37856, whose >>7 is 295,
                    // so the loop ends and the rest is applied below.
                    tempX = accum - ((accum > 0 ? 1 : (accum < 0 ? -1 : 0)) << 17);
                    accum = ((accum > 0 ? 1 : (accum < 0 ? -1 : 0)) << 17);
                    tempY = 32767 - sinTable[((accum >> 9)) & 0x3ff];
                    tempC = sinTable[((accum >> 9) - 256) & 0x3ff];

                    curveOffset += ((accum > 0 ? 1 : (accum < 0 ? -1 : 0)) * 50 * Engine.sqrt(((tempY * tempY) + (tempC * tempC))) / 4095);
                    accum = tempX;
                }
                tempY = 32767 - sinTable[((accum >> 9)) & 0x3ff];
                tempC = sinTable[((accum >> 9) - 256) & 0x3ff];

                curveOffset += ((accum > 0 ? 1 : (accum < 0 ? -1 : 0)) * 50 * Engine.sqrt(((tempY * tempY) + (tempC * tempC))) / 4095);
                slope++;

                if (slope + 1 >= slopeKeys.length) {
                    if (slope >= slopeKeys.length) {
                        tempY = slopeValues[slope - slopeValues.length];
                    } else {
                        tempY = slopeValues[slope];
                    }

                    tempC = slopeKeys[slopeKeys.length - 1] + slopeKeys[slope + 1 - slopeKeys.length];
                } else {
                    tempY = slopeValues[slope];
                    tempC = slopeKeys[slope + 1];
                }
            }
            // Bit 0x10000 is cleared only when the stretch under the sprite has zero bend and
            // Engine.mode is -1; -65537 is the mask with just that bit clear.
            if ((tempY == 0) && (Engine.mode == -1)) {
                sprite.stateFlags &= -65537;
            } else {
                sprite.stateFlags |= 65536;
            }

            accum = tempY * (hitY - lastY);

            lastY = hitY;
            while (java.lang.Math.abs(accum >> 7) > 1024) {
                tempX = accum - ((accum > 0 ? 1 : (accum < 0 ? -1 : 0)) << 17);
                accum = ((accum > 0 ? 1 : (accum < 0 ? -1 : 0)) << 17);
				
                tempY = 32767 - sinTable[((accum >> 9)) & 0x3ff];
                tempC = sinTable[((accum >> 9) - 256) & 0x3ff];
				
				
                curveOffset += ((accum > 0 ? 1 : (accum < 0 ? -1 : 0)) * 50 * Engine.sqrt(((tempY * tempY) + (tempC * tempC))) / 4095);
                accum = tempX;
            }

            tempY = 32767 - sinTable[((accum >> 9)) & 0x3ff];
            tempC = sinTable[((accum >> 9) - 256) & 0x3ff];

            curveOffset += ((accum > 0 ? 1 : (accum < 0 ? -1 : 0)) * 50 * Engine.sqrt(((tempY * tempY) + (tempC * tempC))) / 4095);

            // Drift divided by 16 minus the perspective-scaled vertical gap to the player; bias
            // keeps the drift divided by 4.
            sprite.depth = (curveOffset >> 4) - ((sprite.verticalPos - Engine.player.verticalPos) * projectionScale / crossProduct);

            sprite.bias = curveOffset >> 2;

        }
    }

    /**
     * Linear interpolation at key between entries index and index+1; past the end, keys wrap with
     * the last key added but values do not. Example: keys {16,80,160}, values {10,20,30}, index 2
     * and key 168 give keyB 176, valueB 10 and a result of 30 + (-20*8)/16 = 20.
     */
    public int interpolate(int[] keys, int[] values, int index, int key) {
        int valueA;
        int keyA;
        int valueB;
        int keyB;

        if (index + 1 >= keys.length) {
            if (index >= keys.length) {
                valueA = values[index - values.length];
                keyA = (keys[keys.length - 1]) + (keys[index - keys.length]);
            } else {
                valueA = values[index];
                keyA = keys[index];
            }

            valueB = values[index + 1 - values.length];
            keyB = keys[keys.length - 1] + keys[index + 1 - keys.length];
        } else {
            valueA = values[index];
            keyA = keys[index];
            valueB = values[index + 1];
            keyB = keys[index + 1];
        }

        return (valueA) + ((((valueB) - (valueA)) * ((key) - (keyA))) / ((keyB) - (keyA)));
    }

    /**
     * Returns the slope between entries index and index+1 times key, with no base value added;
     * equal keys are pushed one apart so the division is defined. Example: values 10 to 30 over
     * keys 16 to 80 with key 32 give 20*32/64 = 10.
     */
    public int interpolateSlope(int[] keys, int[] values, int index, int key) {
        int valueA;
        int keyA;
        int valueB;
        int keyB;

        if (index + 1 >= keys.length) {
            if (index >= keys.length) {
                valueA = values[index - values.length];
                keyA = (keys[keys.length - 1]) + (keys[index - keys.length]);
            } else {
                valueA = values[index];
                keyA = keys[index];
            }

            valueB = values[index + 1 - values.length];
            keyB = keys[keys.length - 1] + keys[index + 1 - keys.length];
        } else {
            valueA = values[index];
            keyA = keys[index];
            valueB = values[index + 1];
            keyB = keys[index + 1];
        }

        if (keyB == keyA) {
            keyB++;
        }

        return ((valueB - valueA) * key / (keyB - keyA));
    }

    /**
     * Reads one entry of STAGE.pak section by section in a fixed order, with multi-byte numbers
     * little endian. Any exception ends loading silently and leaves the later tables as they were,
     * and loadedFlag reaches 1 only after the tile maps are built.
     */
    public void loadStage(int stage) {
        stageIndex = stage;

        // The row arrays persist across stages and are made again only after releaseData has set
        // them to null.
        if (columnSprite == null) {
            columnSprite = new int[320];
            columnX = new int[320];
            columnZ = new int[320];
        }
        try {
            Engine.openPak("/" + "STAGE" + ".pak", stage);


            tileTableSize = (byte) Engine.pakStream.read();
            tileTable = new byte[tileTableSize];
            for (tempIdx = 0; tempIdx < tileTableSize; tempIdx++) {
                tileTable[tempIdx] = (byte) Engine.pakStream.read();
            }
            // Tile records are eight bytes each.
            tileCount = (Engine.pakStream.read() & 0xff);
            tileData = new byte[tileCount * 8];
            Engine.pakStream.read(tileData);
            // Signed bias added to every xTable entry.
            int slen = (Engine.pakStream.read() & 0xff);

            tempIdx = (Engine.pakStream.read() & 0xff)
                    | ((Engine.pakStream.read() & 0xff) << 8);
            xTable = new int[tempIdx];
            yTable = new int[tempIdx];
            rawBuf = new byte[tempIdx];
            tempC = 0;
            Engine.pakStream.read(rawBuf);
            // yTable entries are running sums of unsigned byte deltas times 8, so they never
            // decrease; deltas 3 and 5 give 24 and 64.
            for (tempY = 0; tempY < (tempIdx); tempY++) {
                tempC += (rawBuf[tempY] & 0xff);
                yTable[tempY] = tempC << 3;
            }
            tempC = 0;
            Engine.pakStream.read(rawBuf);
            // xTable entries are running sums of signed deltas plus slen, times 8.
            for (tempY = 0; tempY < (tempIdx); tempY++) {
                tempC += rawBuf[tempY];
                xTable[tempY] = (tempC + slen) << 3;
            }
            tempIdx = (Engine.pakStream.read() & 0xff)
                    | ((Engine.pakStream.read() & 0xff) << 8);

            slopeKeys = new int[tempIdx];
            slopeValues = new int[tempIdx];
            rawBuf = new byte[tempIdx];
            tempC = 0;
            Engine.pakStream.read(rawBuf);
            // slopeKeys use the same unsigned running sum; slopeValues are taken as signed bytes
            // without summing.
            for (tempY = 0; tempY < (tempIdx); tempY++) {
                tempC += (rawBuf[tempY] & 0xff);
                slopeKeys[tempY] = tempC << 3;
            }
            Engine.pakStream.read(rawBuf);
            for (tempY = 0; tempY < (tempIdx); tempY++) {
                slopeValues[tempY] = rawBuf[tempY];
            }

            skyColor = (Engine.pakStream.read() & 0xff)
                    | ((Engine.pakStream.read() & 0xff) << 8) | ((Engine.pakStream.read() & 0xff) << 16) | ((Engine.pakStream.read() & 0xff) << 24);
            stripeColorA = (Engine.pakStream.read() & 0xff)
                    | ((Engine.pakStream.read() & 0xff) << 8) | ((Engine.pakStream.read() & 0xff) << 16) | ((Engine.pakStream.read() & 0xff) << 24);

            stripeColorB = (Engine.pakStream.read() & 0xff)
                    | ((Engine.pakStream.read() & 0xff) << 8) | ((Engine.pakStream.read() & 0xff) << 16) | ((Engine.pakStream.read() & 0xff) << 24);
            tempIdx = (Engine.pakStream.read() & 0xff)
                    | ((Engine.pakStream.read() & 0xff) << 8);
            sceneData = new int[tempIdx * 5 * 2];
            // Number of scene entries to read, where each gap entry counts as one.
            tempIdx = (Engine.pakStream.read() & 0xff)
                    | ((Engine.pakStream.read() & 0xff) << 8);

            // scene records are six ints each: four sizes, a colour and the distance
            tempC = 0;
            int[] shb = new int[5];
            int id = 0;

            // Each entry starts with a tag byte. Tag 0 entries each carry a 32-bit gap that only
            // moves the running distance tempC, and tag 1 gives the current record the sky colour.
            // A 32-bit span length and five 16-bit sizes follow.
            for (tempY = 0; tempY < (tempIdx);) {
                tempX = Engine.pakStream.read();


                if (tempX == 0) {
                    do {
                        tempY++;

                        int gap = (Engine.pakStream.read() & 0xff)
                                | ((Engine.pakStream.read() & 0xff) << 8) | ((Engine.pakStream.read() & 0xff) << 16) | ((Engine.pakStream.read() & 0xff) << 24);

                        tempC += gap << 3;
                    } while ((tempY < (tempIdx)) && ((tempX = Engine.pakStream.read()) == 0));
                    if (tempY >= (tempIdx)) {
                        break;
                    }
                }
                // This overwrites the stripe colour that the previous piece stored in this slot.
                if (tempX == 1) {
                    sceneData[id + 4] = skyColor;
                }

                tempX = (Engine.pakStream.read() & 0xff)
                        | ((Engine.pakStream.read() & 0xff) << 8) | ((Engine.pakStream.read() & 0xff) << 16) | ((Engine.pakStream.read() & 0xff) << 24);

                shb[0] = (Engine.pakStream.read() & 0xff)
                        | ((Engine.pakStream.read() & 0xff) << 8);
                shb[1] = (Engine.pakStream.read() & 0xff)
                        | ((Engine.pakStream.read() & 0xff) << 8);

                shb[2] = (Engine.pakStream.read() & 0xff)
                        | ((Engine.pakStream.read() & 0xff) << 8);
                shb[3] = (Engine.pakStream.read() & 0xff)
                        | ((Engine.pakStream.read() & 0xff) << 8);

                shb[4] = (Engine.pakStream.read() & 0xff)
                        | ((Engine.pakStream.read() & 0xff) << 8);

                // The span is split into pieces of shb[0] units, one six-int record each, and
                // every piece stores the alternating stripe colour of the record after it.
                // Example: span 25 with shb[0] 10 writes records at tempC and tempC+80, then adds
                // 40 more and stops.
                while (true) {
                    sceneData[id + 5] = tempC;
                    sceneData[id + 0] = shb[1];
                    sceneData[id + 1] = shb[2];
                    sceneData[id + 2] = shb[3];
                    sceneData[id + 3] = shb[4];

                    id += 6;
                    if ((spanIndex & 1) == 0) {
                        sceneData[id + 4] = (stripeColorA);
                    } else {
                        sceneData[id + 4] = (stripeColorB);
                    }
                    spanIndex++;
                    tempX -= shb[0];

                    if (tempX < shb[0]) {
                        tempC += tempX << 3;
                        tempY++;
                        break;
                    }
                    tempC += shb[0] << 3;
                }

            }


            // Object records are seven bytes each.
            tempIdx = (Engine.pakStream.read() & 0xff);

            tempIdx *= 7;
            objectData = new byte[tempIdx];
            Engine.pakStream.read(objectData);

            tempIdx = Engine.pakStream.read() & 0xff;
            spriteData = new int[tempIdx * 5];
            spriteDist = new int[tempIdx];
            spriteFlags = new boolean[tempIdx];
            for (tempY = 0; tempY < tempIdx; tempY++) {
                spriteData[(tempY * 5) + 0] = Engine.pakStream.read() & 0xff;
                spriteData[(tempY * 5) + 1] = Engine.pakStream.read() & 0xff;
                spriteData[(tempY * 5) + 2] = Engine.pakStream.read() & 0xff;
                // The fourth byte is sign-extended and the fifth taken unsigned, both doubled.
                spriteData[(tempY * 5) + 3] = ((byte) (Engine.pakStream.read() & 0xff)) << 1;
                spriteData[(tempY * 5) + 4] = ((Engine.pakStream.read() & 0xff)) << 1;
                spriteDist[tempY] = ((Engine.pakStream.read() & 0xff)
                        | ((Engine.pakStream.read() & 0xff) << 8) | ((Engine.pakStream.read() & 0xff) << 16) | ((Engine.pakStream.read() & 0xff) << 24)) << 11;
            }

            tempIdx = (Engine.pakStream.read() & 0xff)
                    | ((Engine.pakStream.read() & 0xff) << 8);
            columnHeight = new int[tempIdx];
            columnFlags = new byte[tempIdx];
            tempC = 0;
            for (tempY = 0; tempY < tempIdx; tempY++) {

                tempC += (Engine.pakStream.read() & 0xff)
                        | ((Engine.pakStream.read() & 0xff) << 8);
                columnHeight[tempY] = tempC;
            }
            Engine.pakStream.read(columnFlags);

            partIndex = 0;

            tempIdx = (Engine.pakStream.read() & 0xff)
                    | ((Engine.pakStream.read() & 0xff) << 8);
            heightIndex = new int[tempIdx];
            heightKinds = new byte[tempIdx];
            tempC = 0;
            for (tempY = 0; tempY < tempIdx; tempY++) {

                tempC += (Engine.pakStream.read() & 0xff)
                        | ((Engine.pakStream.read() & 0xff) << 8);
                heightIndex[tempY] = tempC;
            }
            Engine.pakStream.read(heightKinds);

            frameCounter = 0;

            tempIdx = (Engine.pakStream.read() & 0xff)
                    | ((Engine.pakStream.read() & 0xff) << 8);
            if (tempIdx > 0) {
                spriteKind = new byte[tempIdx];
                spriteFrame = new byte[tempIdx];
                spriteTint = new byte[tempIdx];
                spriteOffset = new short[tempIdx];
                spriteLayer = new byte[tempIdx];
                rawBuf = new byte[tempIdx * 4];


                Engine.pakStream.read(rawBuf);

                for (tempY = 0; tempY < tempIdx; tempY++) {
                    // The low six bits of byte 0 are the kind and the top two the layer. Byte 1
                    // packs the frame in its low nibble and the tint in its high one. Bytes 2-3
                    // form a 16-bit offset that the short cast turns negative above 32767.
                    spriteKind[tempY] = (byte) (rawBuf[(tempY * 4) + 0] & 0x3f);
                    spriteFrame[tempY] = (byte) (rawBuf[(tempY * 4) + 1] & 0x0f);
                    spriteTint[tempY] = (byte) ((rawBuf[(tempY * 4) + 1] & 0xf0) >> 4);
                    spriteOffset[tempY] = (short) ((rawBuf[(tempY * 4) + 2] & 0xff) + ((rawBuf[(tempY * 4) + 3] & 0xff) << 8));
                    spriteLayer[tempY] = (byte) ((rawBuf[(tempY * 4) + 0] & 0xc0) >> 6);
                }

            }
            skylineId = (byte) Engine.pakStream.read();
            rate = (Engine.pakStream.read() & 0xff)
                    | ((Engine.pakStream.read() & 0xff) << 8) | ((Engine.pakStream.read() & 0xff) << 16) | ((Engine.pakStream.read() & 0xff) << 24);
            roadColor = (Engine.pakStream.read() & 0xff)
                    | ((Engine.pakStream.read() & 0xff) << 8) | ((Engine.pakStream.read() & 0xff) << 16) | ((Engine.pakStream.read() & 0xff) << 24);
            spanWidth = (Engine.pakStream.read() & 0xff)
                    | ((Engine.pakStream.read() & 0xff) << 8) | ((Engine.pakStream.read() & 0xff) << 16) | ((Engine.pakStream.read() & 0xff) << 24);
        
            startLane= (byte) Engine.pakStream.read();
            unitCount = Engine.pakStream.read() & 0xff;
            // timeLimit is the stored byte times 100.
            timeLimit = (Engine.pakStream.read() & 0xff) * 100;
            Engine.pakStream.read(paletteBytes);
	 
           for (tempIdx = 0; tempIdx < 7; tempIdx++) {
                tuning[tempIdx] = (Engine.pakStream.read() & 0xff) | ((Engine.pakStream.read() & 0xff) << 8);
            }
			if(Engine.difficulty==1)
			tuning[5]/=2 ;
			
            // The previous stage's tile rows are dropped before one eight-byte row is made per
            // slot.
            if (tileMaps != null) {
                for (tempIdx = 0; tempIdx < loadedTiles; tempIdx++) {
                    tileMaps[tempIdx] = null;
                }
                tileMaps = null;
            }
            loadedTiles = tileTableSize;
            tileMaps = new byte[tileTableSize][];
            for (tempIdx = 0; tempIdx < tileTableSize; tempIdx++) {
                tileMaps[tempIdx] = new byte[8];
            }
            tileTiming = new int[tileTableSize * 3];
            // Number of definition rows; each has a 32-bit value in defTicks and tileTableSize
            // bytes in defData.
            tempY = Engine.pakStream.read();
            defTicks = new int[tempY];
            for (tempIdx = 0; tempIdx < tempY; tempIdx++) {
                defTicks[tempIdx] =
                        (Engine.pakStream.read() & 0xff)
                        | ((Engine.pakStream.read() & 0xff) << 8) | ((Engine.pakStream.read() & 0xff) << 16) | ((Engine.pakStream.read() & 0xff) << 24);
            }
            defData = new byte[tempY * tileTableSize];
            Engine.pakStream.read(defData);
            for (tempIdx = 0; tempIdx < tempY; tempIdx++) {
                String s = "Def at " + defTicks[tempIdx] + " ";
                for (tempC = 0; tempC < tileTableSize; tempC++) {
                    s = s + defData[tempIdx * tileTableSize + tempC] + " ";
                }
            }
            // Only the first definition row fills the tile maps. A byte of -1 marks the slot empty
            // through byte 1; otherwise the tileData record it names is copied and its first byte
            // remapped through tileTable.
            for (tempIdx = 0; tempIdx < tileTableSize; tempIdx++) {
                if (defData[tempIdx] != -1) {
                    System.arraycopy(tileData, (defData[tempIdx] & 0xff) * 8,
                            tileMaps[tempIdx], 0, 8);
                    tileMaps[tempIdx][0] = tileTable[tileMaps[tempIdx][0]];
                } else {
                    tileMaps[tempIdx][1] = -1;
                }
            }
            loadedFlag = 1;
            rawBuf = null;


            // Timing slots 1 and 2 start at minus and plus byte 6 of the tile record in 8-bit
            // fixed point; empty slots have 0 there.
            for (tempIdx = 0; tempIdx < tileTableSize; tempIdx++) {
                tileTiming[tempIdx * 3 + 2] = (tileMaps[tempIdx][6] & 0xff) << 8;
                tileTiming[tempIdx * 3 + 1] = -(tileMaps[tempIdx][6] & 0xff) << 8;
            }

            try {
                Engine.pakStream.close();
                Engine.pakStream = null;
            } catch (Exception err) {
            }
            // The skyline sheet comes from SKYLINE.pak at the entry number read above, after the
            // stage stream is closed and cleared.
            Engine.openPak("/" + "SKYLINE" + ".pak", skylineId);
            skyline = new SpriteSheet();
            skyline.load(Engine.pakStream);
            try {
                Engine.pakStream.close();
                Engine.pakStream = null;
            } catch (Exception e) {
            }
            skyline.select(0);
            frameImage = Image.createImage(skyline.widths[0] & 0xff, skyline.heights[0] & 0xff);
            // render the skyline once into an offscreen image
            Graphics graphics=SpriteSheet.targetGraphics;
            System.out.println("["+(graphics==null)+"]");
            // SpriteSheet draws into the static targetGraphics, so it points at the image for this
            // one draw and is restored right after, and later draws go back to the previous
            // target.
            SpriteSheet.targetGraphics=frameImage.getGraphics();
            skyline.draw(0, 0, frameImage.getHeight() - 1, 0, 0);
            SpriteSheet.targetGraphics=graphics;

            // The sheet is released once its frame is held in frameImage.
            skyline.release();

        } catch (Exception err) {
        }
    }

    public void updateCamera(Sprite sprite) {
        // The ray origin sits 50 units behind cameraY>>8. segIndex advances to the segment holding
        // it but stops two short of the end, so this walk never wraps.
        tempIdx = (cameraY >> 8) - 50;
        while ((segIndex + 2 < yTable.length)
                && (tempIdx > yTable[segIndex + 1])) {
            segIndex++;
        }
        horizonY = tempIdx;

        // visibleObj advances while the next scene record lies within viewDistance<<4 of the
        // sprite; a zero distance ends the walk.
        while ((sceneData[(visibleObj + 1) * 6 + 5] != 0) && (sceneData[(visibleObj + 1) * 6 + 5] <= ((sprite.worldX >> 8) + (viewDistance << 4)))) {
            visibleObj++;
        }

        // tempY is the ground value under the sprite and tempC the one at the ray origin, both in
        // 8-bit fixed point.
        tempY = interpolate(yTable, xTable, segIndex, sprite.worldX >> 8) << 8;
        tempC = interpolate(yTable, xTable, segIndex, tempIdx) << 8;

        Sprite.groundY = tempY;
        // 0x20000 marks the sprite as off the ground; while it is clear, the vertical step follows
        // the previous segment's slope scaled by half the sprite's speed.
        if ((sprite.stateFlags & 0x20000) == 0) {
            if (segIndex - 1 >= 0) {
                sprite.directionX = interpolateSlope(yTable, xTable, segIndex - 1, sprite.speed >> 1);
            }

            // If that step would lift the sprite more than 1920 above the ground, it becomes
            // airborne and 0x40000 is cleared; otherwise the sprite and the camera stay on the
            // ground.
            if (sprite.baseY + sprite.directionX > tempY + 1920) {
				
                sprite.stateFlags |= 0x20000;
                sprite.stateFlags &= -262145;
            } else {
                sprite.baseY = tempY;
               cameraX = tempC+ (cameraHeight<< 8) ;
            }
        }

        // The vertical step shrinks on each call: for speed 256 and Sprite.rate 100 it drops by
        // (4*257*100/100)>>8 = 4.
        sprite.directionX -= 4 * (1 + sprite.speed) * Sprite.rate / 100 >> 8;
        sprite.baseY += sprite.directionX;
        // The camera follows 3/4 of an upward step and 19*rate/2000 of a downward one, which is
        // 95% at rate 100.
        if (sprite.directionX > 0) {
            cameraX += sprite.directionX * 3 / 4;
        } else {
            cameraX += sprite.directionX * 19 * Sprite.rate / 2000;
        }

        // Airborne sprites advance 256 in worldX, and the camera may not drop below its on-ground
        // height.
        if ((sprite.stateFlags & 0x20000) != 0) {
            sprite.worldX += 256;
            if (cameraX < tempC + (cameraHeight << 8)) {
                cameraX = tempC + (cameraHeight << 8);
            }
        }

        // Within 3840 of the ground 0x40000 is set. Reaching the ground snaps the sprite and
        // camera back and stops vertical motion; it also sets 0x4000 if the sprite was airborne
        // and clears 0x20000.
        if ((sprite.baseY - (tempY)) < (1920 * 2)) {
            sprite.stateFlags |= 0x40000;
            if (sprite.baseY <= tempY) {
                cameraX = tempC + ((cameraHeight) << 8);
                sprite.baseY = tempY;
                sprite.directionX = 0;
                if ((sprite.stateFlags & 0x20000) != 0) {
                    sprite.stateFlags |= 0x4000;
                }
                sprite.stateFlags &= -131073;
            }

        }
        // slopeIndex walks forward, without wrapping, to the stretch holding the ray origin.
        while (tempIdx > slopeKeys[slopeIndex + 1]) {
            slopeIndex++;
        }

        // The skyline scrolls by the bend rate times speed>>8, weighted by 240 plus or minus
        // Sprite.screenOffset depending on the bend's sign.
        if (slopeValues[slopeIndex] > 0)
        {
            roadOffset += ((-slopeValues[slopeIndex] * ((240 + Sprite.screenOffset) * (sprite.speed >> 8))) >> 20);
        } else {
            roadOffset += ((slopeValues[slopeIndex] * ((Sprite.screenOffset - 240) * (sprite.speed >> 8))) >> 20);
        }

        // A single correction brings roadOffset back into [0, 240) only if one call moved it by
        // less than 240.
        if (roadOffset < 0) {
            roadOffset += (240);
        }
        if (roadOffset >= (240)) {
            roadOffset -= (240);
        }

        // Stage.speed is reset here and copied into the sprite's bias; computeSlices and
        // updateObjects add it to their start angles.
        speed = -10;




        sprite.bias= speed;

    }

    /**
     * Drops every stage table and image and zeroes the cursors and counters, so loadStage must run
     * before the next frame; loadStage then rebuilds the column arrays because they are null
     * again.
     */
    public void releaseData() {
        rawBuf = null;
        sinTable = null;
        lineBuffer = null;
        imageSets = null;
        frameImage = null;
        spriteKind = null;
        spriteFrame = null;
        spriteTint = null;
        spriteOffset = null;
        spriteLayer = null;
        slopeValues = null;
        slopeKeys = null;

        sceneData = null;
        yTable = null;
        xTable = null;
        columnSprite = null;
        columnX = null;
        columnZ = null;
        skyline = null;
        objectData = null;

        tileData = null;

        tileTable = null;
        defTicks = null;
        defData = null;
        heightIndex = null;
        heightKinds = null;
        tileMaps = null;
        tileTiming = null;
        spriteData = null;

        spriteDist = null;
        spriteFlags = null;


        objectTotal = 0;
        lapOffset = 0;
        cameraY = 0;
        speed = 0;
        segIndex = 0;
        visibleCount = 0;
        slopeIndex = 0;

        markCount = 0;
        cameraX = 0;
        horizonY = 0;
        roadOffset = 0;
        unitCount = 0;
        timeLimit = 0;
        hitX = 0;
        hitY = 0;
        tileCount = 0;

        loadedFlag = 0;
        partIndex = 0;
        frameCounter = 0;

        visibleObj = 0;
    }

    /**
     * loadStage runs first because buildImages needs startLane and roadColor from the stage data.
     */
    public Stage(int stage) {
        loadStage(stage);
        buildImages(startLane);

    }
	
    public void render(Graphics graphics, Sprite[] sprites, int count) {
        boolean drawBarFlag = false;
        // Both passes must run before drawing, which reads their column arrays and lastY;
        // updateObjects leaves lastY at the last sprite's distance, or at cameraY>>8 when count is
        // zero.
        computeSlices();
        updateObjects(sprites, count);

        tempIdx = interpolate(yTable, xTable, segIndex, lastY) >> 8;

        // The skyline base comes from the ground value at lastY, capped at 320 - visibleCount - 23
        // so the road fill below starts no lower than the first row without a strip.
        tempY = 180 + tempIdx - 33 + frameImage.getHeight() - 23;
        if (tempY > (320 - visibleCount - 23)) {
            tempY = 320 - visibleCount - 23;
        }
        graphics.setColor(roadColor);
        graphics.setClip(0, tempY, 240, (320 - tempY) - 23);
        graphics.fillRect(0, tempY, 240, (320 - tempY) - 23);
        graphics.setClip(0, 38, 240, 320 - visibleCount - 61);
        {
            // roadOffset stays in [0,240), so the skyline is drawn at that x and again 240 to the
            // left to cover the wrap; its y moves by one with the low bit of player.params[2].
            tempC = roadOffset % 480;
            tempY = 205 + tempIdx + 33 - (Engine.player.params[2] & 1) - 23;
        }
        graphics.drawImage(frameImage, tempC, tempY, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(frameImage, tempC - (240), tempY, Graphics.BOTTOM | Graphics.LEFT);

        graphics.setClip(0, 38, 240, 259);
        int m = count - 1;

        // screen shake while the player is hit
        if (Engine.player.params[2] != 0 && (Engine.player.stateFlags & 256) != 0) {
            if ((Engine.player.params[2] & 7) == 0) {
                Engine.rumble(500, 1500);
            }

            // nextInt()%2 is -1, 0 or 1, so the shake offsets are -2, 0 or 2; a rumble starts each
            // time params[2] is a multiple of 8.
            tempC = (Engine.random.nextInt() % 2) << 1;
            tempX = (Engine.random.nextInt() % 2) << 1;
        } else {
            tempX = 0;
            tempC = 0;
        }
        // Rows go from farthest (highest index) to nearest. Before each row, every scene bar and
        // sprite lying beyond that row's hit distance is drawn, so nearer items cover farther
        // ones.
        spanIndex = visibleObj;
        dirtyFlag = false;
        int temp = visibleCount - 2;
        for (tempIdx = temp; (tempIdx >= 0) && (columnSprite[tempIdx] >= 0); tempIdx -= 2) {
            while ((spanIndex >= 0) && (sceneData[spanIndex * 6 + 5] > columnZ[tempIdx])) {
                drawBarFlag = true;
                drawBar(graphics);
                spanIndex--;
            }

            while ((m >= 0) && (sprites[m].worldX >> 8 > columnZ[tempIdx])) {
                sprites[m--].draw(Engine.player);
            }

            // The strip texture switches between the two frame sets every 512 units of distance,
            // following bit 9 of the hit distance.
            if (((columnZ[tempIdx] >> 9) & 1) == 0) {
                currentFrames = spriteFrames;
            } else {
                currentFrames = secondFrames;
            }
            graphics.drawImage(currentFrames[columnSprite[tempIdx]], columnX[tempIdx] + tempC, 320 - tempIdx - 1 + tempX - 23, Graphics.TOP | Graphics.LEFT);
        }
        // Once any bar has been drawn, the rows from where the loop stopped down to the bottom are
        // painted in road colour.
        if (drawBarFlag) {
            graphics.setColor(roadColor);
            graphics.fillRect(0, 320 - tempIdx - 1 + tempX - 23, 240, (tempIdx + 1) - tempX);

        }

        // Sprites nearer than every row are drawn last; then type-4 sprites are drawn once more
        // with flag 256 set for that draw only.
        while (m >= 0) {
            sprites[m--].draw(Engine.player);
        }
        for (m = count - 1; m >= 0;) {
            if (sprites[m].type == 4) {
                sprites[m].stateFlags |= 256;
                sprites[m].draw(Engine.player);
                sprites[m].stateFlags &= -257;
            }
            m--;
        }
    }

    public void drawBar(Graphics graphics) {
        // Reads the render loop's row in tempIdx, the shake offsets in tempC and tempX, and the
        // record in spanIndex. Sizes scale by 192/distance, so a size of 100 at distance 192 stays
        // 100.
        int distance = sceneData[spanIndex * 6 + 5] - (Engine.player.worldX >> 8);
        int pS1 = (sceneData[spanIndex * 6 + 0] * 192) / distance;
        int pSy1 = (sceneData[spanIndex * 6 + 1] * 192) / distance;
        int pS2 = (sceneData[spanIndex * 6 + 2] * 192) / distance;
        int pSy2 = (sceneData[spanIndex * 6 + 3] * 192) / distance;
        int x1 = columnX[tempIdx] + tempC + (spriteFrames[columnSprite[tempIdx]].getWidth() >> 1);

        // dirtyFlag is raised when the two projected heights differ for a bar within
        // viewDistance<<3.
        if ((pSy1 != pSy2) && (distance < viewDistance << 3)) {
            dirtyFlag = true;
        }

        graphics.setColor(sceneData[spanIndex * 6 + 4]);
        int y1 = 320 - tempIdx - 1 + tempX - 23;

        // Draws a crossbar of half-width pS2 between heights pSy1 and pSy2 above the row, then two
        // side posts of width pS1-pS2. The posts reach below the row only for non-sky colours;
        // sky-coloured bars get a road-coloured block below the row instead.
        graphics.fillRect(x1 - pS2, y1 - pSy1, pS2 << 1, pSy1 - pSy2);
        if (sceneData[spanIndex * 6 + 4] != skyColor) {
            graphics.fillRect(x1 - pS1, y1 - pSy1, pS1 - pS2, pSy1 << 1);
            graphics.fillRect(x1 + pS2, y1 - pSy1, pS1 - pS2, pSy1 << 1);
        } else {
            graphics.fillRect(x1 - pS1, y1 - pSy1, pS1 - pS2, pSy1);
            graphics.fillRect(x1 + pS2, y1 - pSy1, pS1 - pS2, pSy1);
            graphics.setColor(roadColor);

            graphics.fillRect(x1 - pS1, y1, (pS1 << 1), pSy1);
        }

    }

    /**
     * For every frame of the chosen sheet, builds 96 strip images from widest to narrowest,
     * recolouring the palette by size. Sets 0 and 1 become spriteFrames and secondFrames, so the
     * sheet needs at least two frames.
     */
    public void buildImages(int sheetIndex) {
        short percent = 0;

        SpriteSheet sheet = Engine.sheets[sheetIndex];
        int count = sheet.frameData.length;
        int[] startColors = sheet.palettes[0];
        int[] endColors = sheet.palettes[1];

        // The previous sets are dropped using the count recorded last time.
        if (imageSets != null) {
            for (tempIdx = 0; tempIdx < lastLength; tempIdx++) {
                imageSets[tempIdx] = null;
            }
            imageSets = null;
        }
        lastLength = count;
        imageSets = new Image[count][];
        for (tempIdx = 0; tempIdx < count; tempIdx++) {
            sheet.select(tempIdx);
            // Sized after select because rowWidth depends on the chosen frame; it holds two output
            // rows.
            lineBuffer = new int[(SpriteSheet.rowWidth << 1) * 2];
            imageSets[tempIdx] = new Image[96];
            currentFrames = imageSets[tempIdx];
            int[] colors = new int[sheet.palettes[0].length];

            // distant rows fade in from the road colour, blend across the palette, then fade back out
            for (tempY = 0; tempY < 96; tempY += 2) {
                for (tempC = (SpriteSheet.rowWidth << 1) - 1; tempC >= 0; tempC--) {
                    lineBuffer[tempC] = 0;
                }
                // Only slots 96-tempY-1 are filled, all of them odd, and for tempY up to 48 every
                // multiple of 4 is left null too; computeSlices steps down past these gaps.
                // Example percents: tempY 46 gives 95, 50 gives 7 and 94 gives 94.
                if (tempY <= 48) {

                    if ((tempY & 3) == 0) {
                        currentFrames[96 - tempY - 1] = null;
                        continue;

                    }
                    percent = (short) ((100 * tempY) / 48);
                    if (percent > 100) {
                        percent = 100;
                    }
                    for (tempC = 0; tempC < colors.length; tempC++) {

                        colors[tempC] = Engine.blendColor(roadColor,
                                startColors[tempC], percent);
                    }

                } else if (tempY <= 76) {
                    percent = (short) ((100 * (tempY - 48)) / 28);
                    if (percent > 100) {
                        percent = 100;
                    }

                    for (tempC = 0; tempC < colors.length; tempC++) {
                        colors[tempC] = Engine.blendColor(startColors[tempC], endColors[tempC],
                                percent);
                    }
                } else {
                    percent = (short) ((100 * (tempY - 76)) / 19);
                    if (percent > 100) {
                        percent = 100;
                    }

                    for (tempC = 0; tempC < colors.length; tempC++) {
                        colors[tempC] = Engine.blendColor(endColors[tempC], roadColor, percent);
                    }
                }
                sheet.setPalette(colors, null);

                sheet.decodeRow(tempIdx, SpriteSheet.rowWidth * SpriteSheet.rowIndex);

                int x1 = 1;
                // tempC is the 8.8 source step for an output half-width that shrinks linearly from
                // rowWidth at tempY 0 toward 1. Example: rowWidth 64 and tempY 48 give a target of
                // 32, a step of 512 and rem 31.
                tempC = (SpriteSheet.rowWidth << 8) / ((SpriteSheet.rowWidth * (96 - tempY) + x1 * tempY) / 96);
                int x = 0;
                int x2 = (SpriteSheet.rowWidth - 1) << 8;
                int rem = ((SpriteSheet.rowWidth << 8) / tempC) - 1;
                // Source pixels are written outward from index rem in both directions, so each
                // strip is mirrored about its centre; in the example, x runs from 0 to 31.
                while (x2 >= 0) {

                    lineBuffer[rem - x] = SpriteSheet.rowPixels[x2 >> 8];
                    lineBuffer[rem + x] = SpriteSheet.rowPixels[x2 >> 8];
                    x2 -= tempC;
                    x++;
                }
                // Copying the first row after itself gives the two-row image, rem*2 pixels wide
                // and without alpha.
                System.arraycopy(lineBuffer, 0, lineBuffer, rem << 1, rem << 1);
                currentFrames[96 - tempY - 1] = Image.createRGBImage(lineBuffer, rem * 2, 2, false);

            }
        }
        spriteFrames = imageSets[0];
        secondFrames = imageSets[1];

    }
}
