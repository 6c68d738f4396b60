/**
 * Holds the state and per-tick behaviour of everything on the road: the driven vehicle (type 1),
 * opponents (type 4), traffic and roadside objects, two special enemies (types 5 and 10) and
 * short-lived effects. Each tick updateState moves an object according to its type. draw then
 * either projects it against a viewing sprite or, when given null, places it at the fixed player
 * position, picks a lean animation and spawns effects. setAnimation, updateFrame and advanceFrame
 * read five-byte frame records from the object's Track. Static fields are shared by all instances:
 * some carry the driven vehicle's steering, heat and boost state between ticks, while tempDelta,
 * screenPos, loopIndex and distanceSq are scratch values that every method overwrites. setType
 * reads Game.player and the vehicle table, so both must be ready before an opponent is built.
 */
public final class Sprite
{
    /**
     * Chooses the branch in updateState and the drawing rules in draw and drawLite; any other
     * value, such as the 7 given to effects, gets no movement in updateState.
     */
    public int type;
    /**
     * Copied from data[0]; for opponents it reduces the starting shift in setType and selects a
     * seven-entry row of Stage.opponentData that holds the lane bounds.
     */
    public int variant;
    /**
     * Supplies the animation tables, frame records and drawing; when it is null, setAnimation,
     * updateFrame and advanceFrame do nothing.
     */
    public Track track;
    /**
     * For the driven vehicle it grows from boosts, cornering and curve travel and is floored at 0
     * each tick; for opponents it grows from the params[1] impulse.
     */
    public int score;
    /**
     * Counts consecutive ticks with speed >> 9 between 201 and 299; after 26 of them a bonus is
     * paid and the count restarts.
     */
    public int airTime;
    /**
     * Same counter for speed >> 9 of 300 or more; each counter is cleared whenever the other band
     * or a slower speed is seen.
     */
    public int lateTime;
    /**
     * Opponent wreck timer: -1 means it can be wrecked at the road edge, a wreck sets 30, and it
     * counts back down to -1.
     */
    public int cooldown;
    /**
     * Lateral position, 0 at the centre and ±Stage.roadWidth at the edges; for sprites drawn with
     * drawLite it is the screen x instead.
     */
    public int verticalPos;
    /**
     * Distance along the track, advanced by speed each tick and shifted back by the track length
     * when the driven vehicle completes a lap.
     */
    public int worldX;
    /**
     * Height used for the vertical projection in draw; for drawLite it is the screen y. Sprites
     * built from a data row start at -10.
     */
    public int baseY;
    /**
     * Set by draw from distance (255 at the player position), compared with 160 for palette
     * switching and passed as the last argument of drawFrame.
     */
    public int alpha;
    /**
     * Screen x offset from column 120 used by draw.
     */
    public int depth;
    public int attrib;
    public int tileY;
    /**
     * Holds the record number (animStarts plus frameNo) during updateFrame, then the 13-bit tile
     * number decoded from that record.
     */
    public int tileIndex;
    public int animIndex;
    public int frameNo;
    /**
     * Byte offset of the current five-byte record, kept so advanceFrame can read its duration
     * byte.
     */
    public int frameOffset;
    /**
     * Accumulates frameStep on each advanceFrame call until it reaches the frame's duration byte.
     */
    public int frameTimer;
    /**
     * Timer increment per advanceFrame call; the constructor sets 3.
     */
    public int frameStep;
    /**
     * Counts completed passes through the current animation and is reset when the animation
     * changes.
     */
    public int loopCount;
    /**
     * Top three bits of the record's second byte; draw XORs bits 0xC0 of these with the same bits
     * of stateFlags.
     */
    public int flipBits;
    /**
     * Bit flags shared by movement and drawing: 0x20 hides the sprite, 0x100 to 0x4000 are
     * one-draw effect requests cleared by spawnEffects, and 0x80000 and 0x100000 are the two
     * stages of the heat cycle in applyPhysics.
     */
    public int stateFlags;
    /**
     * Ten per-type slots. Driven vehicle: [0] lateral impulse, [1] target speed, [2] boost tick
     * count, [3] boost charges, [5] draw counter for spawnEffects. Opponent: [0] lateral impulse,
     * [1] forward impulse fed to score, [2] lane, [3] worldX of the next random lane change, [4]
     * vehicle row, [5] acceleration, [6] gear slot, [7] top speed, [8] catch-up amount.
     */
    public int[] params;
    /**
     * Step of the type 5 and type 10 state machines; 98 means leaving and 99 means removal, and
     * draw skips any phase of 99 or more.
     */
    public int phase;
    /**
     * Ticks since the type 5 or type 10 enemy started; past 300 or 500 respectively it is sent to
     * its leaving phase.
     */
    public int phaseTimer;
    /**
     * Consecutive ticks the beam has been on target; 16 in a row hit the driven vehicle.
     */
    public int hitsCounter;
    /**
     * Line colour for the beam, stepped by hitsCounter.
     */
    public int tintColor;
    /**
     * Running average of speedDelta that the beam subtracts, so it reacts to changes in steering
     * rather than to steady steering.
     */
    public int lastNudge;
    /**
     * For the beam, the absolute screen y of its point; for other types draw adds it to the
     * projected y.
     */
    public int sparkPos;
    public int directionX;
    public boolean dead;
    /**
     * Scratch shared by every method and instance, like tempDelta, loopIndex and distanceSq below;
     * none keeps its meaning past the code that set it, so after any call it holds whatever that
     * method left.
     */
    public static int screenPos;
    public static int distanceSq;
    public static int tempDelta;
    public static int loopIndex;
    /**
     * Palette value passed to track.setPalette for near types 2 and 3; the beam stores
     * Stage.beamPalette here, and the player's copy is overwritten from Game.playerPalette on each
     * player-position draw.
     */
    public int baseX;
    /**
     * Lateral offset added to the lean in draw; the viewing sprite's bias also shifts the
     * projected y by bias * 224 / 256.
     */
    public int bias;
    /**
     * Driven vehicle: rises off-road and when the gauge empties, capped at 4096 and eased back by
     * tiltRates[5] per on-road tick. Opponent: taken from data[3] and compared with the driven
     * vehicle's tilt to choose a catch-up rate.
     */
    public int tilt;
    /**
     * Amount added to worldX each tick for most types; speed >> 9 is compared with 200 and 300 for
     * bonuses. The type 5 enemy uses it as its gap ahead of the driven vehicle instead.
     */
    public int speed;
    /**
     * Braking ramp: grows by 4 per braking tick up to 64, falls by 8 per released tick while
     * positive, and scales braking and the curve push.
     */
    public static int fallSpeed;
    /**
     * Current gear's acceleration byte shifted left by 5, recomputed on each tick without the
     * brake key.
     */
    public static int stepSize;
    /**
     * From data[1], replaced by vehicle byte 42 for opponents and by data[4] for type 12.
     */
    public int threshold;
    /**
     * Per-tile width and height from the track when its 0x200 flag is set, otherwise the track
     * defaults.
     */
    public int paletteA;
    public int paletteB;
    public static int frameDuration;
    /**
     * Shared sprite that draw repositions and draws beneath each qualifying object, using its
     * animation index modulo 14.
     */
    public static Sprite drawSprite;
    public static int cameraX;
    /**
     * Ticks left in which pressing buttonMask starts the combined drift state 0x880400.
     */
    public static int jumpTimer;
    public int spawnVariant;
    /**
     * Most recently created effect or marker sprite; every spawn overwrites it.
     */
    public static Sprite effectSprite;
    /**
     * Builds while steering with the drift and decays afterwards, capped by vehicle byte 47; it
     * enlarges the lateral step and the lean frame.
     */
    public static int heat;
    /**
     * Steering velocity, limited to ±240 and decayed toward 0 when no steering key is held.
     */
    public static int velocityX;
    public static int buttonMask;
    /**
     * Lateral step per tick derived from velocityX, gear and speed; it persists between ticks and
     * is read by draw and the beam enemy.
     */
    public static int speedDelta;
    public static boolean wasJumping;
    /**
     * Top-gear speed limit of the chosen vehicle (byte shifted left by 10), set when the driven
     * vehicle is typed.
     */
    public static int maxSpeed;
    /**
     * Full value of the progress gauge, from vehicle byte 50.
     */
    public static int goalX;
    /**
     * Gauge drained by 4 per off-road tick; at 0 it triggers state 0x4000000, and it refills
     * toward goalX each tick.
     */
    public static int progress;
    /**
     * Flip flags for the next drawFrame call.
     */
    public static int drawFlags;
    /**
     * Draws left of blinking at the player position.
     */
    public static int blinkTimer;
    public static int shotCount;
    /**
     * Set while the type 5 or type 10 enemy is engaged; it suspends the off-road floor of a
     * quarter of the target speed.
     */
    public static boolean isLocked;
    /**
     * Lateral velocity of the type 5 enemy, limited to ±25, and the sideways drift of the leaving
     * beam.
     */
    public int vel2;
    /**
     * Set to 1 whenever a near type 2, 3 or 4 object is drawn; nothing here clears it.
     */
    public static int flashFlag = 0;
    /**
     * Queued speed steps for the type 5 enemy and the beam's vertical rate; one step is spent per
     * tick in either sign.
     */
    public int pendingStep;
    public static int frameCounter;
    public static int tileCount;
    public static int hitCount;

    /**
     * Adds effects for the driven vehicle at screen point (tempDelta, screenPos), which draw sets
     * just before the call, and may nudge those two values to shake the image drawn afterwards.
     * Only the first matching flag branch runs, in priority order 0x2000000, 0x200, 0x100, 0x1800,
     * 0x400, 0x4000. Each effect is a type 7 sprite not passed to addSprite, lifted by the same 23
     * pixels draw uses, and handed to Game.addEffect.
     */
    public void spawnEffects() {
        if ((stateFlags & 33554432) != 0) {
            tempDelta += Game.random.nextInt() % 1;
            screenPos += Game.random.nextInt() % 1;
            effectSprite = new Sprite(Game.spriteSheets[29], 7, null, false);
            // Cycles through five animations, one per game tick.
            effectSprite.setAnimation(0 + Game.tick % 5);
            effectSprite.verticalPos = tempDelta;
            Game.spriteSheets[29].prepare(0);
            effectSprite.baseY = screenPos - 23;
            effectSprite.worldX = -1;
            Game.addEffect(effectSprite);
        }
        else if ((stateFlags & 0x200) != 0x0) {
            tempDelta += Game.random.nextInt() % 1;
            screenPos += Game.random.nextInt() % 1;
            // params[5] counts draws, so this emits on every other draw.
            if ((params[5] & 0x1) == 0x0) {
                effectSprite = new Sprite(Game.spriteSheets[27], 7, null, false);
                effectSprite.setAnimation(9);
                // Shifted with steering: velocityX of 240 moves it 7 pixels.
                effectSprite.verticalPos = tempDelta + (velocityX >> 5);
                effectSprite.baseY = screenPos - 23;
                effectSprite.worldX = -1;
                Game.addEffect(effectSprite);
            }
        }
        else if ((stateFlags & 0x100) != 0x0) {
            // Shakes the image down 2 pixels on odd draws; an effect appears every eighth draw.
            screenPos += (params[5] & 0x1) << 1;
            if ((params[5] & 0x7) == 0x0) {
                effectSprite = new Sprite(Game.spriteSheets[27], 7, null, false);
                // The sign of verticalPos chooses which of two animations is used.
                if (verticalPos < 0) {
                    effectSprite.setAnimation(3);
                }
                else {
                    effectSprite.setAnimation(2);
                }
                effectSprite.verticalPos = tempDelta;
                effectSprite.baseY = screenPos - 23;
                effectSprite.worldX = -1;
                Game.addEffect(effectSprite);
            }
        }
        else if ((stateFlags & 0x1800) != 0x0) {
            Game.vibrate(500, 500);
            // Both sub-flags may be set, giving two effects in one draw; flag 0x2000 picks the
            // alternate animation of each.
            tempDelta += (params[5] & 0x1) << 1;
            if ((stateFlags & 0x800) != 0x0) {
                effectSprite = new Sprite(Game.spriteSheets[27], 7, null, false);
                if ((stateFlags & 0x2000) != 0x0) {
                    effectSprite.setAnimation(5);
                }
                else {
                    effectSprite.setAnimation(6);
                }
                effectSprite.verticalPos = tempDelta;
                effectSprite.baseY = screenPos - 23;
                effectSprite.worldX = 1;
                Game.addEffect(effectSprite);
            }
            if ((stateFlags & 0x1000) != 0x0) {
                effectSprite = new Sprite(Game.spriteSheets[27], 7, null, false);
                if ((stateFlags & 0x2000) != 0x0) {
                    effectSprite.setAnimation(7);
                }
                else {
                    effectSprite.setAnimation(8);
                }
                effectSprite.verticalPos = tempDelta;
                effectSprite.baseY = screenPos - 23;
                effectSprite.worldX = 1;
                Game.addEffect(effectSprite);
            }
        }
        else if ((stateFlags & 0x400) != 0x0) {
            // Only shown while drift stage 0x80000 is also set; the animation depends on whether a
            // drift key (mask 0x14500) was pressed this tick.
            if ((stateFlags & 0x80000) != 0x0) {
                effectSprite = new Sprite(Game.spriteSheets[27], 7, null, false);
                if ((Game.keysPressed & 0x14500) != 0x0) {
                    effectSprite.setAnimation(0);
                }
                else {
                    effectSprite.setAnimation(1);
                }
                effectSprite.verticalPos = tempDelta;
                effectSprite.baseY = screenPos - 23;
                effectSprite.worldX = -1;
                Game.addEffect(effectSprite);
            }
        }
        else if ((stateFlags & 0x4000) != 0x0) {
            effectSprite = new Sprite(Game.spriteSheets[27], 7, null, false);
            effectSprite.setAnimation(15);
            effectSprite.verticalPos = tempDelta;
            effectSprite.baseY = screenPos - 23;
            effectSprite.worldX = -1;
            Game.addEffect(effectSprite);
            Game.vibrate(1000, 500);
        }
        else {
            // With no flag set the image bumps down one pixel every loopIndex draws, and loopIndex
            // shrinks as speed nears maxSpeed. Example: maxSpeed − speed = 40955 gives 5, every
            // fifth draw; at top speed it is clamped to 2, every other draw.
            loopIndex = (maxSpeed - speed) / 8191;
            if (loopIndex < 2) {
                loopIndex = 2;
            }
            if (params[5] % loopIndex == 0) {
                ++screenPos;
            }
        }
        // Advances the draw counter and clears bits 0x100 to 0x4000, so those requests last one
        // draw and updateState must set them again; bit 0x2000000 is left set.
        ++params[5];
        stateFlags &= 0xFFFF80FF;
    }
    
    /**
     * Draws this object either projected against the viewing sprite passed in or, when that is
     * null, at the fixed player position. The projected path derives a scale from the 3D distance
     * and a screen y; the null path picks a lean and slope animation and calls spawnEffects. Both
     * then may draw the shared drawSprite and draw the body frame, with tempDelta as screen x and
     * screenPos as screen y.
     */
    public void draw(final Sprite sprite) {
        if ((stateFlags & 0x20) != 0x0) {
            return;
        }
        if (phase >= 99) {
            return;
        }
        int ratio;
        if (sprite != null) {
            // Offsets from the viewer: lateral difference unshifted, height and depth differences
            // shifted right by 8.
            tempDelta = verticalPos - sprite.verticalPos;
            screenPos = baseY - sprite.baseY >> 8;
            final int dz = worldX - sprite.worldX >> 8;
            distanceSq = tempDelta * tempDelta + screenPos * screenPos + dz * dz;
            // Zero when both sprites share a position; returning here keeps the square root and
            // the divisions by distance away from zero.
            if (distanceSq <= 0) {
                return;
            }
            final boolean sameDistance = dz == 0;
            final int distance = Game.sqrt(distanceSq);
            // Shrinks with distance: perspectiveScale 256 at distance 384 gives 128.
            alpha = 192 * Stage.perspectiveScale / distance;
            // Types 2 and 4 choose from a grid of views. tempDelta is divided by distance >> 8
            // (skipped when that is 0), biased, doubled and clamped to ±15, so tempDelta / 15 is
            // −1 only at −15, 1 only at 15, else 0, giving columns 3, 2 or 1; screenPos clamped to
            // 0..255 over 127 gives rows 0 to 2; braking flag 0x10000 adds 15. Example with bias
            // 0: 300 at distance 2560 gives 30, doubled 60, clamped 15, column 1; screenPos 130 is
            // row 1, animation 6.
            if (type == 2 || type == 4) {
                if (distance >> 8 != 0) {
                    tempDelta /= distance >> 8;
                }
                tempDelta += bias;
                tempDelta *= 2;
                if (Math.abs(tempDelta) > 15) {
                    tempDelta = 15 * ((tempDelta > 0) ? 1 : ((tempDelta < 0) ? -1 : 0));
                }
                if (screenPos > 255) {
                    screenPos = 255;
                }
                if (screenPos < 0) {
                    screenPos = 0;
                }
                setAnimation(2 - tempDelta / 15 + 5 * (screenPos / 127) + (((stateFlags & 0x10000) != 0x0) ? 15 : 0));
            }
            // Depth difference in coarser steps; 0 is forced to 1 so it can divide, and it is
            // negative for objects behind the viewer.
            ratio = worldX - sprite.worldX >> 7;
            if (ratio == 0) {
                ratio = 1;
            }
            // Screen y: 253 plus the viewer's scaled bias, plus the height gap less the current
            // tile's height shifted left by 9, divided by the depth ratio. Example: bias 0,
            // numerator −1000 and ratio 10 give 153.
            screenPos = sprite.bias * 224 / 256 + 120 + 133 + (Stage.cameraY - baseY - ((track.tileHeights[tileIndex] & 0xFF) << 9)) / ratio;
            // A type 6 object with flag 1 in animation 0 is replaced by one of three effect
            // animations, jittered up to 14 pixels each way, and removed, so nothing else is drawn
            // for it; in animation 1 it moves on to animation 2.
            if (type == 6 && (stateFlags & 0x1) != 0x0) {
                if (animIndex == 0) {
                    (effectSprite = new Sprite(Game.spriteSheets[28], 7, null, false)).setAnimation(0 + Math.abs(Game.random.nextInt() % 3));
                    effectSprite.verticalPos = 120 + depth + Game.random.nextInt() % 15;
                    effectSprite.baseY = screenPos + Game.random.nextInt() % 15 - 23;
                    effectSprite.worldX = -1;
                    Game.addEffect(effectSprite);
                    Game.removeSprite(this);
                    return;
                }
                if (animIndex == 1) {
                    setAnimation(2);
                }
            }
        }
        else {
            // blink while the timer runs
            if (blinkTimer != 0) {
                --blinkTimer;
                // Hiding on odd values after the decrement skips every other draw; 20 gives ten
                // hidden draws.
                if ((blinkTimer & 0x1) != 0x0) {
                    return;
                }
            }
            alpha = 255;
            // Slope of the current segment, rise times 32 over run, limited to −1..1, picks one of
            // three rows. Example: rise 10 over run 160 gives 2, limited to 1.
            screenPos = Stage.segmentHeights[Stage.currentSegment + 1] - Stage.segmentHeights[Stage.currentSegment];
            final int run = Stage.segmentPositions[Stage.currentSegment + 1] - Stage.segmentPositions[Stage.currentSegment];
            ratio = screenPos * 32 / run;
            if (Math.abs(ratio) > 1) {
                ratio = ((ratio > 0) ? 1 : ((ratio < 0) ? -1 : 0));
            }
            // Lean column: with neither heat stage set it is ±1 once |velocityX| passes 80, else
            // 0; in stage 0x80000 it is ±2; in stage 0x100000 alone it is ±(1 + heat * 2 / cap),
            // limited to ±2, so half the cap already gives 2. velocityX of 0 gives 0 in every
            // case.
            if ((stateFlags & 0x180000) == 0x0) {
                if (Math.abs(velocityX) > 80) {
                    tempDelta = ((velocityX > 0) ? 1 : ((velocityX < 0) ? -1 : 0));
                }
                else {
                    tempDelta = 0;
                }
            }
            else if ((stateFlags & 0x80000) != 0x0) {
                tempDelta = 2 * ((velocityX > 0) ? 1 : ((velocityX < 0) ? -1 : 0));
            }
            else {
                int lean = ((velocityX > 0) ? 1 : ((velocityX < 0) ? -1 : 0));
                lean *= 1 + Sprite.heat * 2 / (Game.vehicleData[Game.vehicleIndex * 65 + 47] & 0xFF);
                tempDelta = lean;
                if (Math.abs(tempDelta) > 2) {
                    tempDelta = 2 * ((tempDelta > 0) ? 1 : ((tempDelta < 0) ? -1 : 0));
                }
            }
            // Flag 0x4000000, set when the gauge empties, overrides the lean with animation 31.
            if ((stateFlags & 0x4000000) != 0x0) {
                setAnimation(31);
            }
            else {
                // Grid index 2 + lean + 5 × (1 + slope), plus 15 when braking: lean 1 on flat
                // ground while braking gives 23.
                setAnimation(2 + tempDelta + 5 * (1 + ratio) + (((stateFlags & 0x10000) != 0x0) ? 15 : 0));
            }
            // Player screen y: 310 plus the height gap shifted right by 8, less the horizon
            // offset; while boosting it is raised by (100 − params[2]) × 5 / 100, e.g. 4 pixels at
            // count 1.
            screenPos = 120 + 190 + (Stage.cameraY - baseY >> 8) - Stage.horizonOffset;
            if (params[2] != 0) {
                screenPos -= (100 - params[2]) * 5 / 100;
            }
        }
        // From here tempDelta is the screen x: column 120 plus depth.
        tempDelta = 120 + depth;
        // The shared drawSprite is drawn first, beneath the body, at the player position, for type
        // 2, and for type 4 unless flag 0x100 is set.
        if (sprite == null || type == 2 || (type == 4 && (stateFlags & 0x100) == 0x0)) {
            Sprite.drawSprite.setAnimation(animIndex % 14);
            Sprite.drawSprite.alpha = alpha;
            if (sprite == null) {
                // The player image shifts sideways by heat in the steering direction, and odd
                // boost counts from 1 to 5 add one pixel of shake.
                tempDelta += ((Sprite.speedDelta > 0) ? 1 : ((Sprite.speedDelta < 0) ? -1 : 0)) * Sprite.heat;
                if (params[2] <= 6) {
                    tempDelta += (params[2] & 0x1);
                }
                // spawnEffects reads and may nudge tempDelta and screenPos, so it must run after
                // they are set and before they are used for drawing.
                spawnEffects();
                Sprite.drawSprite.alpha = 255;
            }
            // With flag 0x20000 the drawSprite's y comes from the static cameraX instead of this
            // sprite's baseY.
            if ((stateFlags & 0x20000) != 0x0) {
                Sprite.drawSprite.baseY = 120 + 190 + (Stage.cameraY - Sprite.cameraX >> 8) - Stage.horizonOffset - 23;
            }
            else {
                Sprite.drawSprite.baseY = screenPos - 23;
            }
            Sprite.drawSprite.verticalPos = tempDelta;
            Sprite.drawSprite.drawLite();
        }
        // A set state bit in 0xC0 inverts the frame's own setting of that flip bit.
        drawFlags = flipBits & 0xC0 ^ stateFlags & 0xC0;
        // The beam starts from the player's screen x (kept in ratio) plus the same heat lean and
        // this sprite's verticalPos, at height sparkPos; while hitsCounter is positive a line in
        // tintColor joins that point to the player's screen point (kept in distanceSq), both
        // lifted 23 pixels.
        if (type == 10) {
            ratio = 120 + Game.player.depth;
            distanceSq = 120 + 190 + (Stage.cameraY - Game.player.baseY >> 8) - Stage.horizonOffset;
            tempDelta = ratio;
            tempDelta += ((Sprite.speedDelta > 0) ? 1 : ((Sprite.speedDelta < 0) ? -1 : 0)) * Sprite.heat;
            tempDelta += verticalPos;
            screenPos = sparkPos;
            if (hitsCounter > 0) {
                Track.graphics.setColor(tintColor);
                Track.graphics.drawLine(tempDelta, screenPos - 23, ratio, distanceSq - 23);
            }
        }
        else {
            // For other types sparkPos is an offset added to the projected y.
            screenPos += sparkPos;
        }
        // The player palette is reset from Game.playerPalette on each player-position draw.
        if (sprite == null) {
            Game.player.baseX = Game.playerPalette;
            track.setPalette(Game.player.baseX);
        }
        // Near objects of types 2, 3 and 4 (scale above 160) switch palette: opponents take the
        // chosen vehicle's palette, the others baseX.
        if ((type == 2 || type == 4 || type == 3) && alpha > 160) {
            Sprite.flashFlag = 1;
            if (type == 4) {
                track.setPalette(Game.vehiclePalettes[Game.vehicleIndex]);
            }
            else {
                track.setPalette(baseX);
            }
        }
        // The body is skipped for an opponent with flag 0x100, for type 5 when its tile height
        // over ratio is negative (only when ratio is negative), and whenever the lifted y is 120
        // or less, except for the beam.
        if ((type != 4 || (stateFlags & 0x100) == 0x0) && (type != 5 || ((track.tileHeights[tileIndex] & 0xFF) << 9) / ratio >= 0) && (screenPos - 23 > 120 || type == 10)) {
            track.drawFrame(tileIndex, tempDelta, screenPos - 23, drawFlags, alpha);
        }
        // An opponent with flag 0x100 is shown as one frame of sheet 38 raised by a quarter of its
        // scale: the rival ahead of the player uses animation 22 or 9 by display mode at frame
        // spawnVariant, any other case animation 10 frame 0.
        if (type == 4 && (stateFlags & 0x100) != 0x0) {
            int frame;
            if (this == Game.rival && worldX > Game.player.worldX) {
                if (Game.displayMode == 1) {
                    frame = Game.spriteSheets[38].frameAt(22, spawnVariant);
                }
                else {
                    frame = Game.spriteSheets[38].frameAt(9, spawnVariant);
                }
            }
            else {
                frame = Game.spriteSheets[38].frameAt(10, 0);
            }
            Game.spriteSheets[38].drawFrame(frame, tempDelta, screenPos - (alpha >> 2) - 23, 0, 0);
        }
    }
    
    /**
     * Draws at screen point (verticalPos, baseY) with no projection, as draw does for the shared
     * drawSprite; it keeps the same hide flag, flip bits and palette rules as draw, and skips a
     * baseY of 120 or less unless the type is 10.
     */
    public void drawLite() {
        if ((stateFlags & 0x20) != 0x0) {
            return;
        }
        drawFlags = flipBits & 0xC0 ^ stateFlags & 0xC0;
        // A type 1 sprite resets the player palette just as the player-position draw does.
        if (type == 1) {
            Game.player.baseX = Game.playerPalette;
            track.setPalette(Game.player.baseX);
        }
        if ((type == 2 || type == 4 || type == 3) && alpha > 160) {
            Sprite.flashFlag = 1;
            if (type == 4) {
                track.setPalette(Game.vehiclePalettes[Game.vehicleIndex]);
            }
            else {
                track.setPalette(baseX);
            }
        }
        if (baseY > 120 || type == 10) {
            track.drawFrame(tileIndex, verticalPos, baseY, drawFlags, alpha);
        }
    }
    
    /**
     * Loads the current frame record into tileIndex, attrib, tileY, flipBits and the two size
     * fields; with no track or a null track image nothing changes.
     */
    public void updateFrame() {
        if (track == null) {
            return;
        }
        if (this.track.image == null) {
            return;
        }
        // Running past the animation's length wraps to frame 0 and counts a loop; advanceFrame
        // relies on this after incrementing frameNo.
        if (this.frameNo >= (this.track.animLengths[this.animIndex] & 0xFF)) {
            this.frameNo = 0;
            ++this.loopCount;
        }
        // five bytes per frame: tile index with flip bits, duration, attribute, y
        this.tileIndex = track.animStarts[this.animIndex] + this.frameNo;
        // Example: animStarts 12 and frameNo 2 select record 14 at byte offset 70.
        this.frameOffset = 5 * this.tileIndex;
        // The tile number is byte 0 plus the low five bits of byte 1 as the high part, at most
        // 8191; bytes 0x34 and 0x42 give 0x234 = 564 with flip bits 0x40.
        this.tileIndex = readByteAt(track.frameData, this.frameOffset + 0) & 0xFF | (readByteAt(track.frameData, this.frameOffset + 1) & 0x1F) << 8;
        // Bytes 3 and 4 are read unmasked, so they arrive sign-extended in −128..127.
        this.attrib = readByteAt(track.frameData, this.frameOffset + 3);
        this.tileY = readByteAt(track.frameData, this.frameOffset + 4);
        this.flipBits = (readByteAt(track.frameData, this.frameOffset + 1) & 0xE0);
        if ((this.track.flags & 0x200L) != 0x0L) {
            this.paletteA = (this.track.tileWidths[this.tileIndex] & 0xFF);
            this.paletteB = (this.track.tileHeights[this.tileIndex] & 0xFF);
        }
        else {
            this.paletteA = this.track.defaultWidth;
            this.paletteB = this.track.defaultHeight;
        }
    }
    
    /**
     * Switches animation, using 0 for an index past the table. Timers restart only when the index
     * changes, so draw can call this every frame with the same index and the animation keeps
     * playing; the current frame is reloaded either way.
     */
    public void setAnimation(int anim) {
        if (this.track == null) {
            return;
        }
        if (anim >= this.track.animStarts.length) {
            anim = 0;
        }
        if (anim != this.animIndex) {
            this.frameTimer = 0;
            this.frameNo = 0;
            this.loopCount = 0;
        }
        this.animIndex = anim;
        this.updateFrame();
    }
    
    /**
     * Adds frameStep to the timer and moves to the next frame once the record's duration byte is
     * reached; a duration of 0 holds the frame. Example: duration 9 with step 3 changes frame
     * every third call. It reads the offset left by the last updateFrame.
     */
    public void advanceFrame() {
        if (this.track == null) {
            return;
        }
        Sprite.frameDuration = (this.track.frameData[this.frameOffset + 2] & 0xFF);
        if (Sprite.frameDuration == 0) {
            return;
        }
        this.frameTimer += this.frameStep;
        if (this.frameTimer < Sprite.frameDuration) {
            return;
        }
        this.frameTimer = 0;
        ++this.frameNo;
        this.updateFrame();
    }
    
    /**
     * Builds a sprite, loads its first frame, applies the type unless newType is −1, and registers
     * it with Game when asked; the first opponent with variant 0 has its slot saved in
     * Game.firstOpponentIndex.
     */
    public Sprite(final Track track, final int newType, final int[] data, final boolean register) {
        // −1 marks an opponent that can still be wrecked.
        this.cooldown = -1;
        this.params = new int[10];
        this.frameStep = 3;
        this.baseX = 0;
        this.dead = false;
        this.track = track;
        this.frameStep = 3;
        // Runs before setType so the frame fields are valid even for types that never call
        // setAnimation.
        this.updateFrame();
        if (newType != -1) {
            this.setType(newType, data);
        }
        // In game mode 1 a sprite whose params[0] became 2 (setType copies data[0] there only for
        // type 12) is neither registered nor given the resets below.
        if (Game.gameMode == 1 && this.params[0] == 2) {
            return;
        }
        if (register) {
            if (newType == 4 && this.variant == 0) {
                Game.firstOpponentIndex = Game.addSprite(this);
            }
            else {
                Game.addSprite(this);
            }
        }
        // Types 5 and 10 start their phase machine at 0 with no speed; the beam also takes
        // Stage.beamPalette as its palette.
        if (newType == 5 || newType == 10) {
            this.phase = 0;
            this.speed = 0;
            if (newType == 10) {
                this.baseX = Stage.beamPalette;
            }
        }
        this.sparkPos = 0;
        this.phase = 0;
    }
    
    public final int readIntAt(final int[] values, final int index) {
        return values[index];
    }
    
    /**
     * Java bytes are signed, so values 128..255 come back negative unless the caller masks with
     * 0xFF.
     */
    public final int readByteAt(final byte[] bytes, final int index) {
        return bytes[index];
    }
    
    /**
     * Applies a type and its data row. Common entries: [0] variant, [1] threshold, [2] speed.
     * Opponents also read [3] tilt, [4] lane and [5] vehicle row, so their row needs six entries;
     * type 12 reads [0] and [2] to [4].
     */
    public void setType(final int type, final int[] data) {
        this.type = type;
        if (data != null) {
            this.variant = readIntAt(data, 0);
            this.threshold = readIntAt(data, 1);
            this.speed = readIntAt(data, 2);
            this.baseY = -10;
        }
        if (type == 4) {
            this.tilt = readIntAt(data, 3);
            // params[3], the worldX of the first random lane change, starts at half the tilt.
            this.params[3] = this.tilt >> 1;
            this.params[2] = readIntAt(data, 4);
            this.params[4] = readIntAt(data, 5);
            // Vehicle rows are 65 bytes: byte 4 holds the gear count, and from byte 5 each gear
            // has five bytes, [0] acceleration and [1] speed limit. params[5] is the first gear's
            // acceleration shifted left by 5 and params[7] the limit of gear number count shifted
            // left by 10; a count of 4 reads byte 26.
            this.params[5] = (Game.vehicleData[this.params[4] * 65 + 5] & 0xFF) << 5;
            this.params[7] = (Game.vehicleData[this.params[4] * 65 + 5 + Game.vehicleData[this.params[4] * 65 + 4] * 5 + 1] & 0xFF) << 10;
            this.threshold = Game.vehicleData[this.params[4] * 65 + 42];
            // Lateral positions are four times the lane table value, matching the verticalPos >> 2
            // used when steering toward a lane.
            this.verticalPos = Stage.lanes[this.params[2]][0] << 2;
            if (Game.gameMode == 1) {
                // Addition binds before the shift, so the whole sum of worldX, 12800, 55040 and
                // segmentLength is shifted left by 4 − variant in mode 1 and by 9 − variant
                // otherwise; a higher variant gives a smaller shift.
                this.worldX = Game.player.worldX + 128 * 100 + 215 * 256 + Stage.segmentLength << 4 - this.variant;
                this.tilt /= 2;
            }
            else {
                this.worldX = Game.player.worldX + 128 * 100 + 215 * 256 + Stage.segmentLength << 9 - this.variant;
            }
            // Keeps the starting variant as the frame index draw uses for the rival's overlay.
            this.spawnVariant = this.variant;
            // Starts in gear slot 1 with no catch-up.
            this.params[6] = 1;
            this.params[8] = 0;
            this.cooldown = -1;
        }
        else if (type == 1) {
            // The driven vehicle gets five boost charges; maxSpeed is its top gear's limit shifted
            // left by 10, shotCount comes from byte 49, and the gauge starts full at byte 50.
            this.params[3] = 5;
            Sprite.maxSpeed = (Game.vehicleData[Game.vehicleIndex * 65 + 5 + Game.vehicleData[Game.vehicleIndex * 65 + 4] * 5 + 1] & 0xFF) << 10;
            Sprite.shotCount = (Game.vehicleData[Game.vehicleIndex * 65 + 49] & 0xFF);
            Sprite.goalX = (Game.vehicleData[Game.vehicleIndex * 65 + 50] & 0xFF);
            Sprite.progress = Sprite.goalX;
        }
        else if (type == 12) {
            // Type 12 uses its row directly: [0] into params[0], [3] as lateral position, [4]
            // replacing the threshold set above, and [2] as the animation.
            this.params[0] = data[0];
            this.verticalPos = data[3];
            this.threshold = data[4];
            this.setAnimation(data[2]);
        }
        else if (this.type == 11) {
            this.params[0] = 11;
        }
        else if (this.type == 5 || this.type == 10) {
            this.phaseTimer = 0;
            this.hitsCounter = 0;
            this.tintColor = 0;
            this.lastNudge = 0;
        }
    }
    
    /**
     * Steers the driven vehicle across the road. direction is +1, −1, or 0 when no steering key is
     * held; the method updates the shared velocityX, heat and speedDelta and moves verticalPos by
     * speedDelta. Vehicle bytes: 43 steering acceleration, 44 recovery step, 45 heat gain and
     * counter-steer loss, 46 heat decay, 47 heat cap, 48 heat amplification. Nothing happens below
     * speed 256 or with flag 0x20000.
     */
    public void applyPhysics(final int direction, final int currentSpeed) {
        if (this.speed < 256 || (this.stateFlags & 0x20000) != 0x0) {
            return;
        }
        // With no key, velocityX moves toward 0 by byte 44 and stops at 0 rather than crossing: 50
        // with step 30 gives 20, then 0. The early return at velocityX 0 leaves speedDelta,
        // verticalPos and heat as they were; during stage 0x100000 velocityX is held.
        if (direction == 0) {
            if (Sprite.velocityX == 0) {
                return;
            }
            if ((this.stateFlags & 0x100000) == 0x0) {
                Sprite.tempDelta = ((Sprite.velocityX > 0) ? 1 : ((Sprite.velocityX < 0) ? -1 : 0));
                final int remaining = Sprite.velocityX - Sprite.tempDelta * Game.vehicleData[Game.vehicleIndex * 65 + 44];
                final int remainingSign = (remaining > 0) ? 1 : ((remaining < 0) ? -1 : 0);
                if (remainingSign != Sprite.tempDelta) {
                    Sprite.velocityX = 0;
                }
                else {
                    Sprite.velocityX -= Sprite.tempDelta * Game.vehicleData[Game.vehicleIndex * 65 + 44];
                }
            }
        }
        else if (Sprite.speedDelta != 0 && direction != ((Sprite.speedDelta > 0) ? 1 : ((Sprite.speedDelta < 0) ? -1 : 0))) {
            if ((this.stateFlags & 0x180000) != 0x0) {
                if ((this.stateFlags & 0x100) != 0x0) {
                    Sprite.heat -= Game.vehicleData[Game.vehicleIndex * 65 + 45];
                }
                else {
                    Sprite.heat -= Game.vehicleData[Game.vehicleIndex * 65 + 45] >> 1;
                }
                if (Sprite.heat <= 0) {
                    Sprite.heat = 0;
                    this.stateFlags &= 0xFFE7FFFF;
                }
            }
            else {
                Sprite.velocityX += Game.vehicleData[Game.vehicleIndex * 65 + 44] * direction;
            }
        }
        else {
            // Steering with the current step, or from rest: in stage 0x80000 alone heat builds
            // and, on reaching the cap, stage 0x100000 is entered with heat held at the cap.
            // Steering acceleration then applies, and any |velocityX| over 240 is set to 240 in
            // the pressed direction.
            if ((this.stateFlags & 0x180000) == 0x80000) {
                Sprite.heat += Game.vehicleData[Game.vehicleIndex * 65 + 45];
                if (Sprite.heat >= (Game.vehicleData[Game.vehicleIndex * 65 + 47] & 0xFF)) {
                    this.stateFlags |= 0x100000;
                    Sprite.heat = (Game.vehicleData[Game.vehicleIndex * 65 + 47] & 0xFF);
                }
            }
            Sprite.velocityX += Game.vehicleData[Game.vehicleIndex * 65 + 43] * direction;
            if (Math.abs(Sprite.velocityX) > 240) {
                Sprite.velocityX = direction * 240;
            }
        }
        // Lateral step from velocityX, the current gear's fifth byte and speed in 256ths, over
        // 16384: velocityX 240, byte 8 and speed 25600 give 192000 >> 14 = 11.
        Sprite.speedDelta = Sprite.velocityX * Game.vehicleData[Game.vehicleIndex * 65 + 5 + Game.gear * 5 + 4] * (currentSpeed >> 8) >> 14;
        Sprite.tempDelta = this.verticalPos;
        if ((this.stateFlags & 0x100000) != 0x0) {
            // In stage 0x100000 the step is enlarged by heat: at full heat with byte 48 equal to
            // 64 it doubles.
            this.verticalPos += Sprite.speedDelta + Sprite.speedDelta * Sprite.heat * (Game.vehicleData[Game.vehicleIndex * 65 + 48] & 0xFF) / ((Game.vehicleData[Game.vehicleIndex * 65 + 47] & 0xFF) << 6);
        }
        else {
            this.verticalPos += Sprite.speedDelta;
        }
        // Stage 0x100000 alone decays heat each tick, twice as fast with flag 0x100, and ends at
        // 0; with neither stage set heat is forced to 0.
        if ((this.stateFlags & 0x180000) == 0x100000) {
            if ((this.stateFlags & 0x100) != 0x0) {
                Sprite.heat -= Game.vehicleData[Game.vehicleIndex * 65 + 46] << 1;
            }
            else {
                Sprite.heat -= Game.vehicleData[Game.vehicleIndex * 65 + 46];
            }
            if (Sprite.heat <= 0) {
                Sprite.heat = 0;
                this.stateFlags &= 0xFFEFFFFF;
            }
        }
        else if ((this.stateFlags & 0x180000) == 0x0 && Sprite.heat != 0) {
            Sprite.heat = 0;
        }
    }
    
    /**
     * Advances one object by one tick according to its type. objectIndex is the slot in
     * Game.objects after which an opponent scans for obstacles; other types ignore it. Branches
     * that remove the sprite return or break straight away, so no more of its state is touched.
     */
    public void updateState(final int objectIndex) {
        switch (this.type) {
            case 1: {
                // Reset each tick, so it is true only on the tick a jump-drift starts.
                Sprite.wasJumping = false;
                // Speed input is handled only when neither 0x4000000 nor 0x20000 is set.
                if ((this.stateFlags & 0x4020000) == 0x0) {
                    // After the beam hit (0x2000000) speed halves each tick; from 30720 it takes
                    // 15 ticks to reach 0, and the next tick sets game state 18.
                    if ((this.stateFlags & 0x2000000) != 0x0) {
                        if (this.speed > 0) {
                            this.speed /= 2;
                        }
                        else {
                            Game.gameState = 18;
                        }
                    }
                    else {
                        // Drift keys act only above a sixteenth of maxSpeed. Pressing mask 0x14500
                        // with no heat stage enters stage 0x80000 with effect request 0x400 and
                        // cancels any boost.
                        if (this.speed > Sprite.maxSpeed >> 4) {
                            if ((this.stateFlags & 0x180000) == 0x0 && (Game.keysPressed & 0x14500) != 0x0) {
                                this.params[2] = 0;
                                Game.boostChanged = true;
                                this.stateFlags |= 0x80400;
                            }
                            // While jumpTimer runs, pressing buttonMask enters the drift with
                            // extra bit 0x800000 and closes the window; without a window,
                            // releasing a drift key or buttonMask leaves stage 0x80000 and clears
                            // 0x800000. A reached stage 0x100000 is left for applyPhysics to
                            // decay.
                            if (Sprite.jumpTimer > 0) {
                                --Sprite.jumpTimer;
                                if ((this.stateFlags & 0x180000) == 0x0 && (Game.keysPressed & Sprite.buttonMask) != 0x0) {
                                    this.params[2] = 0;
                                    Game.boostChanged = true;
                                    this.stateFlags |= 0x880400;
                                    Sprite.jumpTimer = 0;
                                    Sprite.wasJumping = true;
                                }
                            }
                            else if ((this.stateFlags & 0x80000) != 0x0 && (Game.keysReleased & (Sprite.buttonMask | 0x100 | 0x400 | 0x4000 | 0x10000)) != 0x0) {
                                if ((this.stateFlags & 0x800000) != 0x0) {
                                    this.stateFlags &= 0xFF7FFFFF;
                                }
                                this.stateFlags &= 0xFFF7FFFF;
                            }
                        }
                        // Holding the brake ramps fallSpeed by 4 up to 64, sets braking flag
                        // 0x10000, and lowers the target by fallSpeed × byte 40 and the speed by
                        // twice that, both floored at 0. Example: 64 with byte 2 removes 128 and
                        // 256.
                        if (Game.brakeKey != -1) {
                            if (Sprite.fallSpeed < 64) {
                                Sprite.fallSpeed += 4;
                            }
                            this.stateFlags |= 0x10000;
                            this.params[1] -= Sprite.fallSpeed * Game.vehicleData[Game.vehicleIndex * 65 + 40];
                            if (this.params[1] < 0) {
                                this.params[1] = 0;
                            }
                            this.speed -= Sprite.fallSpeed * Game.vehicleData[Game.vehicleIndex * 65 + 40] << 1;
                            if (this.speed < 0) {
                                this.speed = 0;
                            }
                        }
                        else {
                            this.stateFlags &= 0xFFFEFFFF;
                            // Acceleration step for this tick from the current gear's first byte,
                            // shifted left by 5.
                            Sprite.stepSize = (Game.vehicleData[Game.vehicleIndex * 65 + 5 + Game.gear * 5] & 0xFF) << 5;
                            // A boost starts on keys 0x1211 when a charge is left and none is
                            // running, using one charge.
                            if ((Game.keysPressed & 0x1211) != 0x0 && this.params[3] != 0 && this.params[2] == 0) {
                                Game.playSound(11, 1, 100);
                                Game.vibrate(500, 1500);
                                if (this.params[3] != 0) {
                                    --this.params[3];
                                }
                                ++this.params[2];
                                Game.boostChanged = true;
                            }
                            // While boosting, params[2] counts from 1 to 30 and then resets, so a
                            // boost lasts 30 ticks: score gains 256 per tick, effect 0x200 is
                            // requested, and the target rises by twice the step up to 6/5 of
                            // maxSpeed. Otherwise it rises by one step up to maxSpeed. Example:
                            // maxSpeed 61440 allows a boosted target of 73728.
                            if (this.params[2] != 0) {
                                this.score += 256;
                                this.stateFlags |= 0x200;
                                ++this.params[2];
                                if (this.params[2] > 30) {
                                    this.params[2] = 0;
                                }
                                this.params[1] += Sprite.stepSize * 2;
                                this.speed += Sprite.stepSize;
                                if (this.params[1] > Sprite.maxSpeed * 6 / 5) {
                                    this.params[1] = Sprite.maxSpeed * 6 / 5;
                                }
                                Game.boostChanged = true;
                            }
                            else {
                                this.params[1] += Sprite.stepSize;
                                if (this.params[1] > Sprite.maxSpeed) {
                                    this.params[1] = Sprite.maxSpeed;
                                }
                            }
                            // Keys 0x1C002 lower the target like the brake and cancel a boost;
                            // with them released fallSpeed falls by 8 while positive.
                            if ((Game.keysHeld & 0x1C002) != 0x0) {
                                this.params[2] = 0;
                                Game.boostChanged = true;
                                if (Sprite.fallSpeed < 64) {
                                    Sprite.fallSpeed += 4;
                                }
                                this.stateFlags |= 0x10000;
                                this.params[1] -= Sprite.fallSpeed * Game.vehicleData[Game.vehicleIndex * 65 + 40];
                                if (this.params[1] < 0) {
                                    this.params[1] = 0;
                                }
                            }
                            else if (Sprite.fallSpeed > 0) {
                                Sprite.fallSpeed -= 8;
                            }
                            // Speed climbs toward the target by one step per tick.
                            if (this.speed < this.params[1]) {
                                this.speed += Sprite.stepSize;
                            }
                        }
                        // Above the target speed falls by byte 40 shifted left by 4 per tick, e.g.
                        // 32 for byte 2, and never goes below 0.
                        if (this.speed > this.params[1]) {
                            this.speed -= Game.vehicleData[Game.vehicleIndex * 65 + 40] << 4;
                        }
                        if (this.speed < 0) {
                            this.speed = 0;
                        }
                    }
                }
                // tempDelta is a look-ahead point segmentLength << 11 ahead and screenPos the
                // track length (last segment position shifted left by 8); when this tick's move
                // carries the look-ahead point across the end, a registered type 9 marker with
                // animation 4 is placed there.
                Sprite.tempDelta = this.worldX + (Stage.segmentLength << 11);
                Sprite.screenPos = Stage.segmentPositions[Stage.segmentPositions.length - 1] << 8;
                if (Sprite.tempDelta < Sprite.screenPos && Sprite.tempDelta + this.speed > Sprite.screenPos) {
                    (Sprite.effectSprite = new Sprite(Game.spriteSheets[26], 9, null, true)).setAnimation(4);
                    Sprite.effectSprite.verticalPos = 0;
                    Sprite.effectSprite.worldX = Sprite.tempDelta;
                }
                // Once worldX passes the end, every registered sprite moves back by the track
                // length so spacing is kept, opponents' lane-change points drop to 0, the stage
                // cursors restart, and objectSpawned is cleared for each object whose first data
                // entry is not 2.
                this.worldX += this.speed;
                if (this.worldX > Sprite.screenPos) {
                    Stage.scrollOffset = 0;
                    Game.lapCompleted = true;
                    for (Sprite.tempDelta = 0; Sprite.tempDelta < Game.spriteCount; ++Sprite.tempDelta) {
                        Game.sprites[Sprite.tempDelta].worldX -= Sprite.screenPos;
                        if (Game.sprites[Sprite.tempDelta].type == 4) {
                            Game.sprites[Sprite.tempDelta].params[3] = 0;
                        }
                    }
                    Game.stage.offset = 0;
                    Stage.currentSegment = 0;
                    Stage.curveIndex = 0;
                    Stage.eventIndex = 0;
                    Stage.spawnIndex = 0;
                    Sprite.loopIndex = 0;
                    while (Sprite.loopIndex < Stage.objectSpawned.length) {
                        if (Stage.objectData[Sprite.loopIndex * 5 + 0] != 2) {
                            Stage.objectSpawned[Sprite.loopIndex] = false;
                        }
                        ++Sprite.loopIndex;
                    }
                }
                // The lateral impulse halves each tick; −1 >> 1 stays −1, so −1 is forced to 0.
                // Example: −5 adds −5, −3, −2 and then ends.
                if (this.params[0] != 0) {
                    this.verticalPos += this.params[0];
                    this.params[0] = this.params[0] >> 1;
                    if (this.params[0] == -1) {
                        this.params[0] = 0;
                    }
                }
                // Keys 0x4904 steer with direction +1 and 0x12408 with −1; with neither,
                // applyPhysics gets 0 and the steering decays.
                if ((this.stateFlags & 0x20000) == 0x0) {
                    if ((Game.keysHeld & 0x4904) != 0x0) {
                        this.applyPhysics(1, this.speed);
                    }
                    else if ((Game.keysHeld & 0x12408) != 0x0) {
                        this.applyPhysics(-1, this.speed);
                    }
                    else {
                        this.applyPhysics(0, this.speed);
                    }
                }
                // Curve push: the curve value, limited to ±256, selects entry (curve − 256) &
                // 0x3FF of trigTable[2], scaled by speed in 256ths over 32767 and shifted right by
                // 2; braking cuts it by fallSpeed/128, half at 64. The push moves verticalPos and
                // changes worldX by push × verticalPos × (speed >> 8) >> 9.
                Sprite.screenPos = Stage.curves[Stage.curveIndex];
                if (Math.abs(Sprite.screenPos) > 256) {
                    Sprite.screenPos = 256 * ((Sprite.screenPos > 0) ? 1 : ((Sprite.screenPos < 0) ? -1 : 0));
                }
                Sprite.loopIndex = (this.speed >> 8) * Game.trigTable[2][Sprite.screenPos - 256 & 0x3FF] / 32767 >> 2;
                if (Sprite.fallSpeed > 0) {
                    Sprite.loopIndex -= Sprite.loopIndex * Sprite.fallSpeed >> 7;
                }
                Sprite.tempDelta = this.worldX;
                this.worldX -= Sprite.loopIndex * this.verticalPos * (this.speed >> 8) >> 9;
                this.verticalPos += Sprite.loopIndex;
                // Steering on a curve scores only when the rival is more than 511 (after >> 8)
                // ahead: loopIndex becomes |speedDelta| − |push|; above −10 it adds (loopIndex +
                // 10) × speed >> 8, otherwise with |velocityX| at most 60 it adds 10 × speed >> 7
                // by subtracting a negative, e.g. 2000 at speed 25600. With speedDelta 0 or flag
                // 0x20000, each tick adds (|curve| + 10) × speed >> 9, e.g. 500 on a straight at
                // 25600.
                if ((this.stateFlags & 0x20000) == 0x0 && Sprite.speedDelta != 0) {
                    Sprite.loopIndex = Math.abs(Sprite.speedDelta) - Math.abs(Sprite.loopIndex);
                    if (Sprite.screenPos != 0 && Game.rival != null && Game.rival.worldX - this.worldX >> 8 > 511) {
                        if (Sprite.loopIndex > -10) {
                            this.score += (Sprite.loopIndex - -10) * this.speed >> 8;
                        }
                        else if (Math.abs(Sprite.velocityX) <= 60) {
                            this.score -= -10 * this.speed >> 7;
                        }
                    }
                }
                else {
                    this.score += (Math.abs(Stage.curves[Stage.curveIndex]) - -10) * this.speed >> 9;
                }
                // Near the edge, tilt builds when drifting out on a left curve and eases by a
                // quarter of that otherwise.
                if (Math.abs(this.verticalPos) >= Stage.roadWidth - 96) {
                    if (Stage.curves[Stage.curveIndex] < 0 && this.verticalPos < 0) {
                        this.tilt += Stage.tiltRates[2];
                    }
                    else {
                        this.tilt -= Stage.tiltRates[2] / 4;
                    }
                }
                // Beyond the edge: above speed 256 it sets 0x100 (effect request and faster heat
                // loss in applyPhysics) and vibrates; it drops 0x800000, adds tilt, marks 0x200000
                // so the tilt decay below skips this tick, moves another half speedDelta and loses
                // a sixteenth of speed, floored at a quarter of the target unless isLocked. The
                // gauge loses 4 unless 0x4000000 is set. Example: 32000 drops to 30000.
                if (Math.abs(this.verticalPos) >= Stage.roadWidth) {
                    if (this.speed > 256) {
                        this.stateFlags |= 0x100;
                        Game.vibrate(1000, 500);
                    }
                    this.stateFlags &= 0xFF7FFFFF;
                    this.tilt += Stage.tiltRates[1];
                    this.stateFlags |= 0x200000;
                    this.verticalPos += Sprite.speedDelta >> 1;
                    this.speed -= this.speed >> 4;
                    if (!Sprite.isLocked && this.speed < this.params[1] / 4) {
                        this.speed = this.params[1] / 4;
                    }
                    if ((this.stateFlags & 0x4000000) == 0x0) {
                        Sprite.progress -= 4;
                    }
                }
                // Lateral position is held within roadWidth + 50 either side.
                if (Math.abs(this.verticalPos) > Stage.roadWidth + 50) {
                    this.verticalPos = (Stage.roadWidth + 50) * ((this.verticalPos > 0) ? 1 : ((this.verticalPos < 0) ? -1 : 0));
                }
                Stage.playerVerticalPos = this.verticalPos;
                Stage.playerWorldX = this.worldX;
                // Tilt is capped at 4096; after an on-road tick it eases by tiltRates[5] down to
                // 0, while an off-road tick only clears 0x200000 so easing resumes next tick.
                if (this.tilt > 4096) {
                    this.tilt = 4096;
                }
                if ((this.stateFlags & 0x200000) == 0x0) {
                    if (this.tilt > Stage.tiltRates[5]) {
                        this.tilt -= Stage.tiltRates[5];
                    }
                    else {
                        this.tilt = 0;
                    }
                }
                else {
                    this.stateFlags &= 0xFFDFFFFF;
                }
                if (this.score < 0) {
                    this.score = 0;
                }
                // Speed bands on speed >> 9: 201 to 299 feeds airTime, 300 and up feeds lateTime;
                // 26 ticks in a row in one band award a stat, points (doubled with bonusActive),
                // rating and a message, then the count restarts. Example: speed 120000 gives 234,
                // the lower band.
                Sprite.tempDelta = this.speed >> 9;
                if (Sprite.tempDelta > 200) {
                    if (Sprite.tempDelta < 300) {
                        ++this.airTime;
                        this.lateTime = 0;
                        if (this.airTime > 25) {
                            this.airTime = 0;
                            ++Game.stats[4];
                            Game.points += (Game.bonusActive ? 200 : 100);
                            Game.rating += 15;
                            Game.statsChanged = true;
                            Game.showMessage(40, 12);
                        }
                    }
                    else {
                        this.airTime = 0;
                        ++this.lateTime;
                        if (this.lateTime > 25) {
                            this.lateTime = 0;
                            ++Game.stats[5];
                            Game.points += (Game.bonusActive ? 400 : 200);
                            Game.rating += 25;
                            Game.statsChanged = true;
                            Game.showMessage(42, 12);
                        }
                    }
                }
                else {
                    this.airTime = 0;
                    this.lateTime = 0;
                }
                // An empty gauge adds tilt, clears heat and, on the first such tick only, shows
                // text 31 decoded as UTF-8 (a decoding failure keeps the old text) with sound and
                // vibration; 0x4000000 then stays set, which stops speed input and forces
                // animation 31 in draw.
                if (Sprite.progress <= 0) {
                    this.tilt += Stage.tiltRates[4];
                    Sprite.heat = 0;
                    if ((this.stateFlags & 0x4000000) == 0x0) {
                        Game.messageImage = null;
                        try {
                            Game.messageText = new String(Game.texts[31], "UTF-8");
                        }
                        catch (Exception ex) {}
                        Game.messageTimer = 20;
                        Game.playSound(12, 1, 100);
                        Game.vibrate(1000, 500);
                    }
                    this.stateFlags |= 0x4000000;
                }
                // The gauge refills each tick by byte 51, or by byte 52 while 0x4000000 is set.
                // When it is full again in that state the vehicle is restored at the centre,
                // blinking for 20 draws, at speed 30720 with no steering step or impulse and both
                // heat stages cleared.
                if (Sprite.progress < Sprite.goalX) {
                    if ((this.stateFlags & 0x4000000) == 0x0) {
                        Sprite.progress += Game.vehicleData[Game.vehicleIndex * 65 + 51];
                        break;
                    }
                    Sprite.progress += Game.vehicleData[Game.vehicleIndex * 65 + 52];
                    break;
                }
                else if ((this.stateFlags & 0x4000000) != 0x0) {
                    this.verticalPos = 0;
                    Sprite.blinkTimer = 20;
                    this.stateFlags &= 0xFBFFFFFF;
                    this.speed = 30720;
                    Sprite.speedDelta = 0;
                    this.params[0] = 0;
                    this.stateFlags &= 0xFFE7FFFF;
                    break;
                }
                break;
            }
            case 2: {
                // Moves by its own speed plus two thirds of the driven vehicle's, plus a forward
                // impulse in params[1] that halves each tick with −1 forced to 0.
                this.worldX += this.speed + Game.player.speed * 2 / 3;
                if (this.params[1] != 0) {
                    this.worldX += this.params[1];
                    this.params[1] >>= 1;
                    if (this.params[1] == -1) {
                        this.params[1] = 0;
                    }
                }
                // The lateral impulse decays the same way.
                if (this.params[0] != 0) {
                    this.verticalPos += this.params[0];
                    this.params[0] = this.params[0] >> 1;
                    if (this.params[0] == -1) {
                        this.params[0] = 0;
                    }
                }
                // Removed once more than 256 behind the camera or more than segmentLength << 11
                // ahead; the return skips the rest of the tick.
                if (this.worldX < Game.camera.worldX - 256 || this.worldX > Game.camera.worldX + (Stage.segmentLength << 11)) {
                    Game.removeSprite(this);
                    return;
                }
                break;
            }
            case 3: {
                // Net motion is its own speed plus half the driven vehicle's, capped at −1 so it
                // always moves back at least one unit. Example: −30000 with player speed 40000
                // gives −10000; with 70000 it would be 5000 and becomes −1.
                Sprite.tempDelta = this.speed + Game.player.speed / 2;
                if (Sprite.tempDelta > -1) {
                    Sprite.tempDelta = -1;
                }
                this.worldX += Sprite.tempDelta;
                if (this.params[1] != 0) {
                    this.worldX += this.params[1];
                    this.params[1] >>= 1;
                    if (this.params[1] == -1) {
                        this.params[1] = 0;
                    }
                }
                if (this.params[0] != 0) {
                    this.verticalPos += this.params[0];
                    this.params[0] = this.params[0] >> 1;
                    if (this.params[0] == -1) {
                        this.params[0] = 0;
                    }
                }
                // Same removal window as type 2.
                if (this.worldX < Game.camera.worldX - 256 || this.worldX > Game.camera.worldX + (Stage.segmentLength << 11)) {
                    Game.removeSprite(this);
                    return;
                }
                break;
            }
            case 4: {
                // Catch-up params[8] moves halfway each tick toward player speed × rate / 256, the
                // rate chosen from the driven vehicle's state: boosting uses rate 0, tilt between
                // half and all of this opponent's tilt rate 2, any other tilt up to this one rate
                // 3, a larger tilt with this opponent behind rate 1, otherwise it halves. Example:
                // from 0 with speed 40000 and rate 32 the aim is 5000, giving 2500, then 3750.
                if (Game.player.params[2] != 0) {
                    this.params[8] = this.params[8] + (Game.player.speed * Stage.catchUpRates[0] >> 8) >> 1;
                }
                else if (Game.player.tilt > this.tilt >> 1 && Game.player.tilt < this.tilt) {
                    this.params[8] = this.params[8] + (Game.player.speed * Stage.catchUpRates[2] >> 8) >> 1;
                }
                else if (Game.player.tilt <= this.tilt) {
                    this.params[8] = this.params[8] + (Game.player.speed * Stage.catchUpRates[3] >> 8) >> 1;
                }
                else if (this.worldX < Game.player.worldX && Game.player.tilt > this.tilt) {
                    this.params[8] = this.params[8] + (Game.player.speed * Stage.catchUpRates[1] >> 8) >> 1;
                }
                else {
                    this.params[8] >>= 1;
                }
                // On difficulty 0 a negative catch-up is halved again.
                if (Game.difficulty == 0 && this.params[8] < 0) {
                    this.params[8] >>= 1;
                }
                // Player flag 0x400000 makes every opponent except the rival match the player's
                // speed. Otherwise, with the player not boosting and this opponent less than
                // (segmentLength << 8) − 51200 ahead, the catch-up is scaled by the gap plus 51200
                // over segmentLength << 1; farther ahead it is added in full.
                if ((Game.player.stateFlags & 0x400000) != 0x0 && Game.rival != this) {
                    this.speed = Game.player.speed;
                }
                else if (Game.player.params[2] == 0 && this.worldX - Game.player.worldX + 51200 < Stage.segmentLength << 8) {
                    this.speed = Game.player.speed + (this.params[8] >> 8) * Math.abs(this.worldX - Game.player.worldX + 51200) / (Stage.segmentLength << 1);
                }
                else {
                    this.speed = Game.player.speed + this.params[8];
                }
                // Below half of maxSpeed: from gear slot 2 speed snaps to half; in slot 1 it adds
                // the gear's acceleration and shifts up once speed passes that gear's limit,
                // loading the next acceleration. Example: a limit byte of 40 shifts above 40960.
                if (this.speed < Sprite.maxSpeed >> 1) {
                    if (this.params[6] >= 2) {
                        this.speed = Sprite.maxSpeed >> 1;
                    }
                    else {
                        Sprite.tempDelta = this.params[4] * 65 + 5;
                        if (this.speed > (Game.vehicleData[Sprite.tempDelta + this.params[6] * 5 + 1] & 0xFF) << 10) {
                            ++this.params[6];
                            this.params[5] = (Game.vehicleData[Sprite.tempDelta + this.params[6] * 5 + 0] & 0xFF) << 5;
                        }
                        this.speed += this.params[5];
                    }
                }
                // Near the edge, before a wreck or late in its cooldown, the next lane change is
                // pulled closer by the speed and speed loses a sixteenth.
                if (Math.abs(this.verticalPos) >= Stage.roadWidth - 16 && this.cooldown < 20) {
                    this.params[3] -= this.speed;
                    this.speed -= this.speed >> 4;
                }
                // Top speed is the top gear's limit held in params[7].
                if (this.speed > this.params[7]) {
                    this.speed = this.params[7];
                }
                this.worldX += this.speed;
                // A forward impulse in params[1] goes into score, halving each tick.
                if (this.params[1] != 0) {
                    this.score += this.params[1];
                    this.params[1] >>= 1;
                    if (this.params[1] == -1) {
                        this.params[1] = 0;
                    }
                }
                // The lateral impulse loses a quarter each tick; once it is gone, flag 0x40000,
                // which slows lane steering below, is cleared.
                if (this.params[0] != 0) {
                    this.verticalPos += this.params[0];
                    this.params[0] -= this.params[0] >> 2;
                    // A quarter of 1 to 3 shifts to 0, so those are forced to 0.
                    if (this.params[0] >> 2 == 0) {
                        this.params[0] = 0;
                    }
                    if (this.params[0] == 0) {
                        this.stateFlags &= 0xFFFBFFFF;
                    }
                }
                // look ahead for an object in this lane and change lane to avoid it
                Sprite.screenPos = 4095;
                loopIndex = Stage.lanes[this.params[2]][0] << 2;
                distanceSq = this.params[2];
                Sprite.tempDelta = objectIndex + 1;
                // Scans objects after objectIndex up to 512000 ahead. At the first object ahead
                // sitting exactly on this lane, the nearest position seen before it, over 4, is
                // matched to the first lane within 2, and the opponent steps one lane away from
                // that lane. If the blocker is the first object scanned, that value is 4095 >> 2 =
                // 1023.
                while (Sprite.tempDelta < Game.objectCount && Game.objects[Sprite.tempDelta].worldX - this.worldX <= 512000) {
                    if (Game.objects[Sprite.tempDelta].worldX - this.worldX > 0 && Game.objects[Sprite.tempDelta].verticalPos == loopIndex) {
                        Sprite.screenPos >>= 2;
                        Sprite.tempDelta = 0;
                        while (Sprite.tempDelta < Stage.laneCount) {
                            if (Math.abs(Stage.lanes[Sprite.tempDelta][0] - Sprite.screenPos) >= 2) {
                                ++Sprite.tempDelta;
                                continue;
                            }
                            // Leaving the bounds in opponentData entries 4 and 5 puts it one lane
                            // inside the bound rather than on it.
                            if (this.params[2] < Sprite.tempDelta) {
                                --this.params[2];
                                if (this.params[2] < Stage.opponentData[this.variant * 7 + 4]) {
                                    this.params[2] = Stage.opponentData[this.variant * 7 + 4] + 1;
                                }
                            }
                            else if (this.params[2] >= Sprite.tempDelta) {
                                ++this.params[2];
                                if (this.params[2] > Stage.opponentData[this.variant * 7 + 5]) {
                                    this.params[2] = Stage.opponentData[this.variant * 7 + 5] - 1;
                                }
                            }
                            break;
                        }
                        // No lane near that position: nextInt() % 2 is −1, 0 or 1 and 0 becomes 1,
                        // so the step is −1 or +1, kept inside the bounds.
                        if (Sprite.tempDelta == Stage.laneCount) {
                            Sprite.tempDelta = Game.random.nextInt() % 2;
                            if (Sprite.tempDelta == 0) {
                                Sprite.tempDelta = 1;
                            }
                            this.params[2] += Sprite.tempDelta;
                            if (this.params[2] < Stage.opponentData[this.variant * 7 + 4]) {
                                this.params[2] = Stage.opponentData[this.variant * 7 + 4] + 1;
                            }
                            if (this.params[2] > Stage.opponentData[this.variant * 7 + 5]) {
                                this.params[2] = Stage.opponentData[this.variant * 7 + 5] - 1;
                            }
                        }
                        break;
                    }
                    if (Math.abs(Sprite.screenPos - loopIndex) > Math.abs(Game.objects[Sprite.tempDelta].verticalPos - loopIndex)) {
                        Sprite.screenPos = Game.objects[Sprite.tempDelta].verticalPos;
                    }
                    ++Sprite.tempDelta;
                }
                // Past its lane-change point the opponent sets the next one four times its
                // distance from the player plus up to 65535 ahead, and moves by −1, 0 or +1 lanes
                // inside the bounds.
                if (this.worldX > this.params[3]) {
                    this.params[3] = this.worldX + (Math.abs(this.worldX - Game.player.worldX) << 2) + (Game.random.nextInt() & 0xFFFF);
                    Sprite.tempDelta = Game.random.nextInt() % 2;
                    this.params[2] += Sprite.tempDelta;
                    if (this.params[2] < Stage.opponentData[this.variant * 7 + 4]) {
                        this.params[2] = Stage.opponentData[this.variant * 7 + 4] + 1;
                    }
                    if (this.params[2] > Stage.opponentData[this.variant * 7 + 5]) {
                        this.params[2] = Stage.opponentData[this.variant * 7 + 5] - 1;
                    }
                }
                // Steers toward four times the lane value by adding the gap in lane units, halved,
                // or an eighth while flag 0x40000 holds. Example: lane 40 from 100 adds (40 − 25)
                // >> 1 = 7 and settles at 160.
                if ((this.stateFlags & 0x40000) != 0x0) {
                    this.verticalPos += Stage.lanes[this.params[2]][0] - (this.verticalPos >> 2) >> 3;
                }
                else {
                    this.verticalPos += Stage.lanes[this.params[2]][0] - (this.verticalPos >> 2) >> 1;
                }
                // Reaching the edge while ready wrecks it: cooldown 30, speed 0, and a stat,
                // points (doubled with bonusActive), rating, message and screen flash.
                if (Math.abs(this.verticalPos) >= Stage.roadWidth - 16 && this.cooldown == -1) {
                    this.cooldown = 30;
                    this.speed = 0;
                    ++Game.stats[1];
                    Game.points += (Game.bonusActive ? 5000 : 2500);
                    Game.rating += 50;
                    Game.statsChanged = true;
                    Game.showMessage(32, 12);
                    Game.flashColor = 11527664;
                    Game.flashActive = 1;
                }
                // The cooldown counts down each tick until it is −1 again, after which another
                // wreck can count.
                if (this.cooldown >= 0) {
                    --this.cooldown;
                    break;
                }
                break;
            }
            case 5: {
                // A type 5 enemy older than 300 ticks leaves through phase 98.
                ++this.phaseTimer;
                if (this.phase < 98 && this.phaseTimer > 300) {
                    this.setAnimation(1);
                    this.phase = 98;
                    this.pendingStep = -2560;
                }
                switch (this.phase) {
                    case 0: {
                        // Setup. The speed field is a gap rather than motion: worldX is held at
                        // the player's plus 12800 plus speed. It starts at gap 17920 on the side
                        // opposite the player.
                        this.setAnimation(0);
                        this.track.prepare(0);
                        this.threshold = Track.baseSize / 4;
                        this.speed = 17920;
                        if (Game.player.verticalPos > 0) {
                            this.verticalPos = -20;
                        }
                        else {
                            this.verticalPos = 20;
                        }
                        this.baseY = 0;
                        this.worldX = Game.player.worldX + 12800 + this.speed;
                        this.sparkPos = 0;
                        this.phaseTimer = 0;
                        this.phase = 1;
                        break;
                    }
                    case 1: {
                        // The gap grows 2560 per tick while pendingStep is refilled to 1. A player
                        // boost takes 1536 twice plus a 2560 step and leaves five negative steps
                        // queued. Past 37376 it enters phase 2; the gap is capped at 55040, and
                        // below 17920 it goes to phase 99. Example: from 17920 it passes 37376
                        // after 8 steps.
                        this.baseY = 0;
                        this.sparkPos = 0;
                        this.worldX = Game.player.worldX + 12800 + this.speed;
                        if (Game.player.params[2] != 0) {
                            this.pendingStep = -20;
                            this.speed -= 1536;
                        }
                        if (this.speed > 37376) {
                            this.stateFlags &= 0xFFFBFFFF;
                            this.params[0] = 0;
                            this.phase = 2;
                        }
                        else if (this.pendingStep == 0) {
                            this.pendingStep = 1;
                        }
                        if (this.pendingStep > 0) {
                            --this.pendingStep;
                            this.speed += 2560;
                        }
                        else if (this.pendingStep < 0) {
                            ++this.pendingStep;
                            this.speed -= 2560;
                        }
                        if (Game.player.params[2] != 0) {
                            this.pendingStep = -5;
                            this.speed -= 1536;
                        }
                        if (this.speed > 55040) {
                            this.speed = 55040;
                            break;
                        }
                        if (this.speed < 17920) {
                            this.speed = 17920;
                            this.phase = 99;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        // Engaged: isLocked holds; a player off the road keeps five eighths of
                        // speed per tick, and once the player's speed over 512 is 20 or less the
                        // enemy leaves and game state 19 is set.
                        Sprite.isLocked = true;
                        if (Math.abs(Game.player.verticalPos) >= Stage.roadWidth) {
                            Game.player.speed *= 5;
                            Game.player.speed /= 8;
                        }
                        if (Game.player.speed / 512 <= 20) {
                            this.setAnimation(1);
                            Game.gameState = 19;
                            this.phase = 98;
                            this.pendingStep = -2560;
                            break;
                        }
                        // Without flag 0x40000 it homes on the player's lateral position by 15 per
                        // tick; with it, a pending impulse becomes half velocity once, then
                        // velocity shrinks to 7/8 per tick and the flag clears at 0. Velocity is
                        // held to ±25 and pushed back by 5 near the edge.
                        if ((this.stateFlags & 0x40000) == 0x0) {
                            if (this.verticalPos < Game.player.verticalPos) {
                                this.vel2 += 15;
                            }
                            else if (this.verticalPos > Game.player.verticalPos) {
                                this.vel2 -= 15;
                            }
                        }
                        else if (this.params[0] != 0) {
                            this.vel2 = this.params[0] / 2;
                            this.params[0] = 0;
                        }
                        else {
                            this.vel2 *= 7;
                            this.vel2 /= 8;
                            if (this.vel2 == 0) {
                                this.stateFlags &= 0xFFFBFFFF;
                            }
                        }
                        if (this.vel2 > 25) {
                            this.vel2 = 25;
                        }
                        else if (this.vel2 < -25) {
                            this.vel2 = -25;
                        }
                        this.verticalPos += this.vel2;
                        if (Math.abs(this.verticalPos) >= Stage.roadWidth - 25) {
                            if (this.verticalPos < 0) {
                                this.vel2 += 5;
                            }
                            else {
                                this.vel2 -= 5;
                            }
                        }
                        this.baseY = 0;
                        this.sparkPos = 0;
                        // Gap control: a boosting player pushes it back and queues −5; a braking
                        // player adds 2560. pendingStep drifts toward the 37376 gap, within ±20,
                        // and each tick spends one step: +768 (back to animation 0) or −256.
                        if (Game.player.params[2] != 0) {
                            this.pendingStep = -5;
                            this.speed -= 1536;
                        }
                        else if ((Game.player.stateFlags & 0x10000) != 0x0) {
                            this.pendingStep = 0;
                            this.speed += 2560;
                        }
                        if (this.speed > 37376) {
                            --this.pendingStep;
                        }
                        else {
                            ++this.pendingStep;
                        }
                        if (this.pendingStep > 20) {
                            this.pendingStep = 20;
                        }
                        else if (this.pendingStep < -20) {
                            this.pendingStep = -20;
                        }
                        if (this.pendingStep > 0) {
                            --this.pendingStep;
                            this.speed += 768;
                            if (this.animIndex != 0) {
                                this.setAnimation(0);
                            }
                        }
                        else if (this.pendingStep < 0) {
                            ++this.pendingStep;
                            this.speed -= 256;
                        }
                        // At the 55040 cap positive steps are dropped. Falling under 17920 pays
                        // the reward (stat 0, 5000 points, rating 70, message 38) and ends it;
                        // being pushed past roadWidth + 50 pays the same and leaves through phase
                        // 98.
                        if (this.speed > 55040) {
                            this.speed = 55040;
                            if (this.pendingStep > 0) {
                                this.pendingStep = 0;
                            }
                        }
                        else if (this.speed < 17920) {
                            this.speed = 17920;
                            this.phase = 99;
                            ++Game.stats[0];
                            Game.points += 5000;
                            Game.rating += 70;
                            Game.statsChanged = true;
                            Game.showMessage(38, 12);
                        }
                        this.worldX = Game.player.worldX + 12800 + this.speed;
                        if (Math.abs(this.verticalPos) < Stage.roadWidth + 50) {
                            break;
                        }
                        this.phase = 98;
                        this.pendingStep = -2560;
                        this.setAnimation(1);
                        ++Game.stats[0];
                        Game.points += 5000;
                        Game.rating += 70;
                        Game.statsChanged = true;
                        Game.showMessage(38, 12);
                        break;
                    }
                    case 98: {
                        // Leaving: the lock is released, it drifts one unit per tick toward the
                        // centre, and the gap shrinks 2560 per tick to 17920, then phase 99.
                        Sprite.isLocked = false;
                        if (this.verticalPos > 0) {
                            --this.verticalPos;
                        }
                        else if (this.verticalPos < 0) {
                            ++this.verticalPos;
                        }
                        this.worldX = Game.player.worldX + 12800 + this.speed;
                        this.speed -= 2560;
                        if (this.speed < 17920) {
                            this.speed = 17920;
                            this.phase = 99;
                            break;
                        }
                        break;
                    }
                    case 99: {
                        // Removal also clears Game.specialEnemy, isLocked and the special timer.
                        Game.removeSprite(this);
                        Game.specialEnemy = null;
                        Sprite.isLocked = false;
                        Game.specialTimer = 0;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 6:
            case 8: {
                // Forward and lateral impulses lose a sixteenth per tick; removal uses the same
                // window as type 2.
                if (this.params[1] != 0) {
                    this.worldX += this.params[1];
                    this.params[1] -= this.params[1] >> 4;
                    // A sixteenth of 1 to 15 shifts to 0, so those are forced to 0.
                    if (this.params[1] >> 4 == 0) {
                        this.params[1] = 0;
                    }
                }
                if (this.params[0] != 0) {
                    this.verticalPos += this.params[0];
                    this.params[0] -= this.params[0] >> 4;
                    if (this.params[0] >> 4 == 0) {
                        this.params[0] = 0;
                    }
                }
                if (this.worldX < Game.camera.worldX - 256 || this.worldX > Game.camera.worldX + (Stage.segmentLength << 11)) {
                    Game.removeSprite(this);
                    return;
                }
                break;
            }
            case 9: {
                // Markers are removed as soon as they fall behind the camera, with no 256 margin.
                if (this.worldX < Game.camera.worldX || this.worldX > Game.camera.worldX + (Stage.segmentLength << 11)) {
                    Game.removeSprite(this);
                    return;
                }
                break;
            }
            case 10: {
                // After 500 ticks the beam leaves, drifting sideways by ±4 depending on its
                // animation. While a stage event is active, each tick sets phase 50 or 51 by
                // whether entry 3 of the last event is under 350, overriding phases 0 to 2.
                ++this.phaseTimer;
                if (this.phase < 98) {
                    if (this.phaseTimer > 500) {
                        if (this.animIndex == 0) {
                            this.vel2 = 4;
                        }
                        else {
                            this.vel2 = -4;
                        }
                        this.phase = 98;
                    }
                    else if (Stage.eventActive) {
                        if (Stage.events[(Stage.eventIndex - 1) * 6 + 3] < 350) {
                            this.phase = 50;
                        }
                        else {
                            this.phase = 51;
                        }
                    }
                }
                switch (this.phase) {
                    case 0: {
                        // Setup: stateFlags is replaced by 1, the beam starts 240 to the side with
                        // its point at y 25, held 25900 ahead of the player, and isLocked is set.
                        this.setAnimation(0);
                        this.stateFlags = 1;
                        this.verticalPos = 240;
                        this.sparkPos = 25;
                        this.worldX = Game.player.worldX + 25600 + 300;
                        this.speed = Game.player.speed;
                        this.vel2 = 4;
                        this.phaseTimer = 0;
                        this.hitsCounter = 0;
                        this.phase = 1;
                        Sprite.isLocked = true;
                        this.lastNudge = 0;
                        break;
                    }
                    case 1: {
                        // Held 25800 ahead. While velocityX is nonzero the beam moves by 3/2 of
                        // speedDelta minus its running average lastNudge, then shrinks to 13/16
                        // toward the centre, e.g. 240, 195, 158.
                        this.worldX = Game.player.worldX + 25600 + 200;
                        if (Sprite.velocityX < 0) {
                            this.verticalPos += (Sprite.speedDelta - this.lastNudge) * 3 / 2;
                        }
                        else if (Sprite.velocityX > 0) {
                            this.verticalPos += (Sprite.speedDelta - this.lastNudge) * 3 / 2;
                        }
                        this.lastNudge = (this.lastNudge + Sprite.speedDelta) / 2;
                        this.verticalPos *= 13;
                        this.verticalPos /= 16;
                        if (Sprite.speedDelta > 0) {
                            this.setAnimation(0);
                        }
                        else if (Sprite.speedDelta < 0) {
                            this.setAnimation(1);
                        }
                        // screenPos is the player's screen y; sparkPos grows by 10 per tick until
                        // within 80 of it, then phase 2. A negative player directionX takes 1 off,
                        // a boost 5.
                        Sprite.screenPos = 120 + 190 + (Stage.cameraY - Game.player.baseY >> 8) - Stage.horizonOffset;
                        if (Sprite.screenPos - this.sparkPos > 80) {
                            this.sparkPos += 10;
                        }
                        else {
                            this.phase = 2;
                        }
                        if (Game.player.directionX < 0) {
                            --this.sparkPos;
                        }
                        if (Game.player.params[2] != 0) {
                            this.sparkPos -= 5;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        this.worldX = Game.player.worldX + 25600 + 200;
                        // Same tracking with half of the change in speedDelta.
                        if (Sprite.velocityX < 0) {
                            this.verticalPos += (Sprite.speedDelta - this.lastNudge) / 2;
                        }
                        else if (Sprite.velocityX > 0) {
                            this.verticalPos += (Sprite.speedDelta - this.lastNudge) / 2;
                        }
                        this.lastNudge = (this.lastNudge + Sprite.speedDelta) / 2;
                        this.verticalPos *= 13;
                        this.verticalPos /= 16;
                        if (Sprite.speedDelta > 0) {
                            this.setAnimation(0);
                        }
                        else if (Sprite.speedDelta < 0) {
                            this.setAnimation(1);
                        }
                        // pendingStep, the point's vertical rate, relaxes by 1 toward 0, gains a
                        // sixteenth of the segment's rise, and is pulled toward screenPos − 80: −1
                        // when sparkPos is past it, +2 when short of it, another −1 when
                        // directionX is negative.
                        if (this.pendingStep > 0) {
                            --this.pendingStep;
                        }
                        else if (this.pendingStep < 0) {
                            ++this.pendingStep;
                        }
                        this.pendingStep += (Stage.segmentHeights[Stage.currentSegment + 1] - Stage.segmentHeights[Stage.currentSegment]) / 16;
                        Sprite.screenPos = 120 + 190 + (Stage.cameraY - Game.player.baseY >> 8) - Stage.horizonOffset;
                        if (this.sparkPos > Sprite.screenPos - 80) {
                            --this.pendingStep;
                        }
                        else if (this.sparkPos < Sprite.screenPos - 80) {
                            this.pendingStep += 2;
                        }
                        if (Game.player.directionX < 0) {
                            --this.pendingStep;
                        }
                        // A boost takes 10 off sparkPos and stops it, within screenPos − 130 to −
                        // 64; otherwise it moves by pendingStep within − 110 to − 64, stopping at
                        // either bound.
                        if (Game.player.params[2] != 0) {
                            this.sparkPos -= 10;
                            this.pendingStep = 0;
                            if (this.sparkPos > Sprite.screenPos - 64) {
                                this.sparkPos = Sprite.screenPos - 64;
                            }
                            else if (this.sparkPos < Sprite.screenPos - 130) {
                                this.sparkPos = Sprite.screenPos - 130;
                            }
                        }
                        else {
                            this.sparkPos += this.pendingStep;
                            if (this.sparkPos > Sprite.screenPos - 64) {
                                this.sparkPos = Sprite.screenPos - 64;
                                this.pendingStep = 0;
                            }
                            else if (this.sparkPos < Sprite.screenPos - 110) {
                                this.sparkPos = Sprite.screenPos - 110;
                                this.pendingStep = 0;
                            }
                        }
                        // lock-on: the colour steps up while the beam stays on target
                        if (this.sparkPos > Sprite.screenPos - 95 && Math.abs(this.verticalPos) < 16) {
                            ++this.hitsCounter;
                            if (this.hitsCounter > 15) {
                                if ((Game.player.stateFlags & 0x2000000) == 0x0) {
                                    Game.player.stateFlags |= 0x2000000;
                                }
                                this.phase = 98;
                                if (this.animIndex == 0) {
                                    this.vel2 = -4;
                                    break;
                                }
                                this.vel2 = 4;
                                break;
                            }
                            if (this.hitsCounter > 10) {
                                this.tintColor = 16777215;
                                break;
                            }
                            if (this.hitsCounter > 7) {
                                this.tintColor = 16711680;
                                break;
                            }
                            if (this.hitsCounter > 5) {
                                this.tintColor = 16744192;
                                break;
                            }
                            if (this.hitsCounter > 2) {
                                this.tintColor = 16776960;
                                break;
                            }
                            this.tintColor = 65280;
                            break;
                        }
                        this.hitsCounter = 0;
                        break;
                    }
                    case 50: {
                        // During an event whose entry 3 is under 350 nothing counts toward a hit,
                        // tracking uses the full change, and sparkPos falls by 10 per tick toward
                        // 25; when the event ends it returns to phase 1 with its age reset.
                        this.hitsCounter = 0;
                        if (Sprite.velocityX < 0) {
                            this.verticalPos += Sprite.speedDelta - this.lastNudge;
                        }
                        else if (Sprite.velocityX > 0) {
                            this.verticalPos += Sprite.speedDelta - this.lastNudge;
                        }
                        this.lastNudge = (this.lastNudge + Sprite.speedDelta) / 2;
                        this.verticalPos *= 13;
                        this.verticalPos /= 16;
                        if (Sprite.speedDelta > 0) {
                            this.setAnimation(0);
                        }
                        else if (Sprite.speedDelta < 0) {
                            this.setAnimation(1);
                        }
                        if (this.sparkPos > 25) {
                            this.sparkPos -= 10;
                        }
                        this.worldX = Game.player.worldX + 25600 + 200;
                        if (!Stage.eventActive) {
                            this.phase = 1;
                            this.phaseTimer = 0;
                            break;
                        }
                        break;
                    }
                    case 51: {
                        // The other event kind adds 10 per tick to sparkPos up to screenPos − 48,
                        // and returns to phase 2 with its age kept.
                        this.hitsCounter = 0;
                        if (Sprite.velocityX < 0) {
                            this.verticalPos += Sprite.speedDelta - this.lastNudge;
                        }
                        else if (Sprite.velocityX > 0) {
                            this.verticalPos += Sprite.speedDelta - this.lastNudge;
                        }
                        this.lastNudge = (this.lastNudge + Sprite.speedDelta) / 2;
                        this.verticalPos *= 13;
                        this.verticalPos /= 16;
                        if (Sprite.speedDelta > 0) {
                            this.setAnimation(0);
                        }
                        else if (Sprite.speedDelta < 0) {
                            this.setAnimation(1);
                        }
                        this.sparkPos += 10;
                        Sprite.screenPos = 120 + 190 + (Stage.cameraY - Game.player.baseY >> 8) - Stage.horizonOffset;
                        if (this.sparkPos > Sprite.screenPos - 48) {
                            this.sparkPos = Sprite.screenPos - 48;
                        }
                        this.worldX = Game.player.worldX + 25600 + 200;
                        if (!Stage.eventActive) {
                            this.phase = 2;
                            break;
                        }
                        break;
                    }
                    case 98: {
                        // Leaving: sparkPos falls by 3 per tick while greater than 25, with the
                        // beam drifting sideways by vel2, then phase 99.
                        Sprite.isLocked = false;
                        this.hitsCounter = 0;
                        this.worldX = Game.player.worldX + 25600 + 200;
                        if (this.sparkPos > 25) {
                            this.sparkPos -= 3;
                            this.verticalPos += this.vel2;
                            break;
                        }
                        this.phase = 99;
                        break;
                    }
                    case 99: {
                        // Same cleanup as the type 5 enemy.
                        Game.removeSprite(this);
                        Game.specialEnemy = null;
                        Sprite.isLocked = false;
                        Game.specialTimer = 0;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 11: {
                // Types 11 and 12 move at 80% of the camera's speed; type 11 is removed once more
                // than 256 behind the camera.
                this.worldX += Game.camera.speed * 80 / 100;
                if (this.worldX < Game.camera.worldX - 256) {
                    Game.removeSprite(this);
                    break;
                }
                break;
            }
            case 12: {
                // Type 12 is removed as soon as it is behind the camera.
                this.worldX += Game.camera.speed * 80 / 100;
                if (this.worldX < Game.camera.worldX) {
                    Game.removeSprite(this);
                    break;
                }
                break;
            }
            default:
                break;
        }
    }
}
