/**
 * One class serves every actor kind; kind selects the behaviour in configure, tick and
 * updateWithTarget. The static fields are shared by all instances. tempX, tempY, tempDist and
 * distSquared are scratch values that each call overwrites. momentum, steer, slideLevel, fuel,
 * brakeLevel and the other driving values are written by the kind 1 update, so they describe one
 * player only.
 */
public final class Actor
{
    /**
     * Read here only from the player, by kind 10, where a negative value lowers lift in stage 1
     * and pace in stage 2.
     */
    public int verticalSpeed;
    /**
     * Applied to the sheet right before this actor's frame is drawn. The constructor sets it to 0,
     * and kind 10 takes TrackRenderer.stageIndex instead.
     */
    public int palette;
    /**
     * While it is null, updateFrame, setAnimIndex and update return at once. draw and
     * updateWithTarget do not check it.
     */
    public SpriteAnimation sheet;
    /**
     * For track actors this is the sideways track position, and for the player it is clamped to
     * roadHalfWidth + 10. draw() uses it directly as the screen x, and kind 10 adds it to the
     * player's screen x.
     */
    public int lateral;
    public int heightOffset;
    /**
     * updateWithTarget uses it shifted by 8 against the camera and the target. draw() uses it
     * directly as the screen y, which is how the shared shadow and the spawned effects use it.
     */
    public int altitude;
    /**
     * Track position along the lap. The player's value drops by the track length at each lap wrap,
     * and every registered actor is shifted with it.
     */
    public int distance;
    /**
     * Passed to drawFrame as the last argument. A targeted actor gets 61440 divided by its
     * distance to the target, and the player gets 255. Kind 2 also lifts its sprite by alpha / 50
     * pixels.
     */
    public int alpha;
    /**
     * Added to the relative lateral before the animation column is chosen. A target's speedBias
     * also moves every actor's screen row by speedBias * 224 / 256.
     */
    public int speedBias;
    /**
     * The screen column is 64 + baseOffset for every actor drawn by updateWithTarget.
     */
    public int baseOffset;
    /**
     * Set from params, from carData byte 42 for kind 4, or from the sheet's first frame width. In
     * the code here it is read only from the player by kind 5 stage 0.
     */
    public int halfWidth;
    /**
     * Added to distance each tick. For the player it is fixed point with 8 fraction bits: speed >>
     * 8 scales curve drift and steering, and speed >> 9 feeds the bonus bands.
     */
    public int speed;
    public int highSpeedTicks;
    public int topSpeedTicks;
    /**
     * -1 means no crash is running. The kind 4 edge check sets it to 30, and each tick lowers it
     * until it is back at -1, after which another edge hit can score again.
     */
    public int crashTimer = -1;
    /**
     * Only grows here, and it is floored at 0 at the end of the player's tick. A kind 4 actor's
     * state[1] push is added to it instead of to distance.
     */
    public int shake;
    /**
     * For the player it rises near and past the road edge and when out of fuel, is capped at 4096,
     * and decays by thresholds[5] each tick. For kind 4 it comes from params[3], and tick compares
     * it with the player's.
     */
    public int tension;
    public int animIndex;
    public int frameStep;
    /**
     * Index of the current step's 5-byte entry in animSteps. update reads the delay byte at
     * tableOffset + 2, so it must be refreshed by updateFrame before update runs.
     */
    public int tableOffset;
    /**
     * Grows by 3 for each update call and is compared with the current step's delay byte.
     */
    public int frameTick;
    /**
     * Holds only the top 3 bits of the step's second byte, so it is always a multiple of 0x20 from
     * 0 to 0xE0.
     */
    public int flipBits;
    public int frame;
    /**
     * Bit set shared by tick, applyThrust, spawnTrail and the drawing code. Examples: 0x20 hides
     * the actor, 0x10000 picks the +15 animation set, 0x80000 and 0x100000 are the two slide
     * states, and 0x4000000 is set when fuel runs out. spawnTrail clears bits 0x100 to 0x4000 on
     * every call.
     */
    public int flags;
    public int ended;
    /**
     * Taken from params[0]. A kind 4 actor uses it as its opponentData row (group * 7) and as the
     * shift applied to its starting distance, and copies it into rank.
     */
    public int group;
    public int kind;
    /**
     * The meaning of state[] depends on kind. Kind 1: [0] lateral push, [1] target speed, [2]
     * boost tick counter, [3] boost charges left, [5] trail tick counter. Kind 4: [0] lateral
     * push, [1] shake push, [2] lane index into spawners, [3] distance of the next lane change,
     * [4] carData row, [5] per-tick acceleration, [6] gear index, [7] speed cap, [8] smoothed
     * speed offset from the player. Kinds 2, 3 and 6 use [0] and [1] as decaying lateral and
     * distance pushes.
     */
    public int[] state = new int[10];
    /**
     * Frame used in animation 9 of sprites[36] when this actor is the nearest rival and is ahead
     * of the player.
     */
    public int rank;
    /**
     * Step counter for the kind 5 and kind 10 state machines. 98 means leaving and 99 means
     * retiring, and any value of 99 or more stops updateWithTarget from drawing.
     */
    public int stage;
    public int stageTicks;
    public int hoverTicks;
    public int color;
    public int steerAverage;
    /**
     * Per-tick sideways step. Kind 5 stage 2 keeps it within ±25, and kind 10 uses ±2 while it
     * leaves.
     */
    public int lateralStep;
    /**
     * Counter of pending speed steps for kind 5 and of vertical velocity for kind 10 stage 2.
     * Positive and negative values each move toward 0 by one per tick.
     */
    public int pace;
    /**
     * Vertical screen offset added to the drawn row. For kind 10 it is the absolute screen row of
     * the sprite instead.
     */
    public int lift;
    public boolean removed = false;
    public static int tempX;
    public static int tempY;
    public static int tempDist;
    public static int spawnCount;
    public static int distSquared;
    /**
     * Latest actor created by updateWithTarget, tick or spawnTrail. Each new spawn overwrites it.
     */
    public static Actor spawned;
    /**
     * Single shared actor drawn under the player, kind 2 actors and kind 4 actors without 0x100.
     * updateWithTarget dereferences it without a null check on those paths.
     */
    public static Actor shadow;
    /**
     * Screen row source for the shadow while the drawn actor has flag 0x20000.
     */
    public static int groundAltitude;
    /**
     * Ticks left for the second key of a combo. It is opened at 5 and counted down once per player
     * tick while speed is above maxSpeed >> 4.
     */
    public static int comboWindow;
    /**
     * Keys that complete the open combo. Releasing them, or the fixed set beside them, ends the
     * 0x80000 slide.
     */
    public static int keyMask;
    /**
     * Player's sideways step for this tick, derived in applyThrust from momentum, the gear's
     * steering byte and speed. Kind 10 follows it, and the shadow is shifted by slideLevel in its
     * sign.
     */
    public static int steer;
    /**
     * Steering momentum built by applyThrust. Holding a direction caps it at ±240, and releasing
     * steering moves it back toward 0 without crossing 0.
     */
    public static int momentum;
    /**
     * Brake strength. While braking, or after finishPlace is set, it rises by 4 per tick while
     * below 64, and it drops by 8 per tick otherwise while positive. It scales the target-speed
     * cut and also weakens curve drift.
     */
    public static int brakeLevel;
    /**
     * Slide amount. It grows toward carData byte 47 in the 0x80000-only state and shrinks to 0 in
     * the other slide states. It is 0 whenever neither slide bit is set.
     */
    public static int slideLevel;
    /**
     * Acceleration of the player's current gear: carData gear byte 0 shifted left by 5.
     */
    public static int accel;
    /**
     * Player's speed cap from configure. The boost target may reach 6/5 of it, and kind 4 actors
     * use half of it as their gear-shift floor.
     */
    public static int maxSpeed;
    public static int weight;
    /**
     * Both are set from the player's carData row. Fuel drops by 4 per off-road tick and refills
     * each tick below fuelMax at one of two rates, so it can end above fuelMax by less than one
     * refill step.
     */
    public static int fuelMax;
    public static int fuel;
    /**
     * Set to 20 when fuel refills after running out. While it counts down, the player is skipped
     * on ticks that leave an odd count, so it shows on every other frame.
     */
    public static int cooldown;
    /**
     * Delay byte of the current step, read by update. It is overwritten on each call.
     */
    public static int frameDelay;
    /**
     * True while kind 5 is in stage 2 or kind 10 is active. While true, the player's off-road
     * speed loss is not floored at a quarter of the target.
     */
    public static boolean engaged;
    public static int drawFlags;
    /**
     * Effect bit handled by the last spawnTrail call, or 0 when only the default branch ran.
     */
    public static int lastSpriteFlag = 0;
    
    /**
     * Turns animIndex and frameStep into the sheet frame number, flip bits and table offset. It
     * returns with nothing changed while the sheet or its off_size table is null.
     */
    public final void updateFrame() {
        if (this.sheet == null) {
            return;
        }
        if (this.sheet.off_size == null) {
            return;
        }
        // The wrap check runs before the lookup, so frameStep may sit one past the last frame
        // until the next call. ended counts completed loops.
        if (this.frameStep >= (this.sheet.animLength[this.animIndex] & 0xFF)) {
            this.frameStep = 0;
            ++this.ended;
        }
        // frame briefly holds the global step index (animStart plus step), and tableOffset keeps
        // that index times 5. Both are needed before frame is replaced by the decoded frame number
        // below.
        this.frame = this.sheet.animStart[this.animIndex] + this.frameStep;
        this.tableOffset = this.frame * 5;
        // Each frameMeta entry is 5 bytes. Byte 0 and the low 5 bits of byte 1 form a 13-bit frame
        // number, the top 3 bits of byte 1 are flip bits, and byte 2 is the delay read by
        // update. Bytes 0x34 and 0x41 give frame 0x134 (308) with flipBits 0x40.
        this.frame = (this.byteAt(this.sheet.animSteps, this.tableOffset + 0) & 0xFF | (this.byteAt(this.sheet.animSteps, this.tableOffset + 1) & 0x1F) << 8);
        this.flipBits = (this.byteAt(this.sheet.animSteps, this.tableOffset + 1) & 0xE0);
    }
    
    /**
     * Out-of-range requests fall back to animation 0: with 20 entries in animStart, a request for
     * 30 plays 0. Asking again for the current index keeps the running step and timer, which lets
     * updateWithTarget call this every frame without restarting the animation.
     */
    public final void setAnimIndex(final int animIndex) {
        if (this.sheet == null) {
            return;
        }
        int index;
        if (animIndex >= this.sheet.animStart.length) {
            index = 0;
        }
        else {
            index = animIndex;
        }
        if (index != this.animIndex) {
            this.frameTick = 0;
            this.frameStep = 0;
            this.ended = 0;
        }
        this.animIndex = index;
        this.updateFrame();
    }
    
    /**
     * Advances the animation by one call's worth of time. A step whose delay byte is 0 holds its
     * frame forever.
     */
    public final void update() {
        if (this.sheet == null) {
            return;
        }
        // Reads the raw table without the off_size check that updateFrame makes. It relies on
        // tableOffset from the last updateFrame.
        Actor.frameDelay = (this.sheet.animSteps[this.tableOffset + 2] & 0xFF);
        if (Actor.frameDelay == 0) {
            return;
        }
        // Each call adds 3, so a delay of 9 moves the step on every third call (3, 6, 9), and a
        // delay of 10 on every fourth call.
        this.frameTick += 3;
        if (this.frameTick < Actor.frameDelay) {
            return;
        }
        // The timer restarts at 0 rather than carrying the remainder, so the delay is rounded up
        // to a multiple of 3 calls.
        this.frameTick = 0;
        ++this.frameStep;
        this.updateFrame();
    }
    
    /**
     * configure runs before the game mode check because state[0] is only filled there; kind 12
     * copies it from params. In game mode 1, an actor whose state[0] is 2 is neither registered
     * nor given the lift and stage reset at the end. A spawned kind 4 actor with group 0 stores
     * its registration result in GameEngine.actorBase.
     */
    public Actor(final SpriteAnimation sheet, final int kind, final int[] params, final boolean spawn) {
        this.palette = 0;
        this.removed = false;
        this.sheet = sheet;
        // Runs with animIndex 0 before configure, so frame and tableOffset are valid even for
        // kinds that never choose an animation.
        this.updateFrame();
        if (kind != -1) {
            this.configure(kind, params);
        }
        if (GameEngine.gameMode == 1 && this.state[0] == 2) {
            return;
        }
        if (spawn) {
            if (kind == 4 && this.group == 0) {
                // registerActor's return value is stored only for a group 0 kind 4 actor. Every
                // other spawned actor discards it.
                GameEngine.actorBase = GameEngine.registerActor(this);
            }
            else {
                GameEngine.registerActor(this);
            }
        }
        // Kinds 5 and 10 restart at speed 0. Kind 10 also takes the stage's palette, which
        // overrides the 0 set at the top.
        if (kind == 5 || kind == 10) {
            this.stage = 0;
            this.speed = 0;
            if (kind == 10) {
                this.palette = TrackRenderer.stageIndex;
            }
        }
        // Every actor that gets this far starts with lift 0 and stage 0, so kinds 5 and 10 begin
        // their state machines at the placement step.
        this.lift = 0;
        this.stage = 0;
    }
    
    /**
     * Positions and draws this actor for one frame. With a target it is placed relative to that
     * actor; with null it is drawn as the player, from track slope and momentum. It returns at
     * once when flag 0x20 is set or stage is 99 or above. tempX and tempY carry the screen
     * position from step to step, so spawnTrail, the shadow draw and the main draw must keep
     * this order.
     */
    public final void updateWithTarget(final Actor target) {
        // Hidden actors skip all positioning and drawing, including the shadow and any trail.
        if ((this.flags & 0x20) != 0x0) {
            return;
        }
        if (this.stage >= 99) {
            return;
        }
        if (target != null) {
            // Lateral is compared unscaled, while altitude and distance are shifted right by 8
            // first. The first two values only choose the animation.
            Actor.tempX = this.lateral - target.lateral;
            Actor.tempY = this.altitude - target.altitude >> 8;
            Actor.tempDist = this.distance - target.distance >> 8;
            Actor.distSquared = Actor.tempX * Actor.tempX + Actor.tempY * Actor.tempY + Actor.tempDist * Actor.tempDist;
            // A non-positive sum, such as an actor at exactly the target's point, leaves the actor
            // undrawn for this frame.
            if (Actor.distSquared <= 0) {
                return;
            }
            if (Actor.tempDist == 0) {
                Actor.tempDist = 1;
            }
            Actor.tempDist = GameEngine.magnitude(Actor.distSquared);
            // For example, a magnitude of 240 gives alpha 256, and doubling the magnitude halves
            // alpha.
            this.alpha = 61440 / Actor.tempDist;
            if (this.kind == 2 || this.kind == 4) {
                // Dividing by the magnitude shifted right by 8 turns the sideways offset into a
                // viewing angle. The division is skipped while that quotient would be 0.
                if (Actor.tempDist >> 8 != 0) {
                    Actor.tempX /= Actor.tempDist >> 8;
                }
                Actor.tempX += this.speedBias;
                Actor.tempX *= 2;
                if (Math.abs(Actor.tempX) > 15) {
                    Actor.tempX = 15 * ((Actor.tempX > 0) ? 1 : ((Actor.tempX < 0) ? -1 : 0));
                }
                if (Actor.tempY > 255) {
                    Actor.tempY = 255;
                }
                if (Actor.tempY < 0) {
                    Actor.tempY = 0;
                }
                // tempX / 15 is -1, 0 or 1 and tempY / 127 is 0, 1 or 2, so the index falls from 1
                // to 13, plus 15 when 0x10000 is set. For example, tempX -15 and tempY 200 give 2
                // + 1 + 5 = 8.
                this.setAnimIndex(2 - Actor.tempX / 15 + 5 * (Actor.tempY / 127) + (((this.flags & 0x10000) != 0x0) ? 15 : 0));
            }
            // The distance is now shifted by 7 rather than 8 and serves as the perspective
            // divisor. A zero gap is replaced by 1 to avoid dividing by zero.
            Actor.tempDist = this.distance - target.distance >> 7;
            if (Actor.tempDist == 0) {
                Actor.tempDist = 1;
            }
            // Screen row: 73, plus 224/256 of the target's speedBias, plus the height gap (the
            // frame height shifted left by 9) divided by the distance. For example, a gap of 25600
            // at divisor 100 adds 256.
            Actor.tempY = target.speedBias * 224 / 256 + 73 + (TrackRenderer.cameraY - this.altitude - ((this.sheet.frames_height[this.frame] & 0xFF) << 9)) / Actor.tempDist;
            // A kind 6 actor with flag 1 and animation 0 is replaced by a kind 7 effect from
            // sprites[34]. The effect uses variant 0 to 2 and a jitter of up to 14 pixels on each
            // axis around the actor's screen point. The actor is retired and not drawn, and
            // animation 1 moves on to 2.
            if (this.kind == 6 && (this.flags & 0x1) != 0x0) {
                if (this.animIndex == 0) {
                    Actor.spawned = new Actor(GameEngine.sprites[34], 7, null, false);
                    Actor.spawned.setAnimIndex(Math.abs(GameEngine.random.nextInt() % 3));
                    Actor.spawned.lateral = 64 + this.baseOffset + GameEngine.random.nextInt() % 15;
                    Actor.spawned.altitude = Actor.tempY + GameEngine.random.nextInt() % 15 - 16;
                    Actor.spawned.distance = -1;
                    GameEngine.spawnActor(Actor.spawned);
                    GameEngine.retireActor(this);
                    return;
                }
                if (this.animIndex == 1) {
                    this.setAnimIndex(2);
                }
            }
        }
        else {
            // The player path returns without drawing on ticks that leave cooldown odd. With
            // cooldown 20, the next tick gives 19 and is skipped, and the tick after gives 18 and
            // is drawn.
            if (Actor.cooldown != 0) {
                --Actor.cooldown;
                if ((Actor.cooldown & 0x1) != 0x0) {
                    return;
                }
            }
            this.alpha = 255;
            // Slope of the current track segment: height change times 32 divided by distance
            // change. It is then reduced to its sign, -1, 0 or 1.
            Actor.tempY = TrackRenderer.heightValues[TrackRenderer.segmentIndex + 1] - TrackRenderer.heightValues[TrackRenderer.segmentIndex];
            Actor.tempDist = TrackRenderer.distanceValues[TrackRenderer.segmentIndex + 1] - TrackRenderer.distanceValues[TrackRenderer.segmentIndex];
            Actor.tempDist = Actor.tempY * 32 / Actor.tempDist;
            if (Math.abs(Actor.tempDist) > 1) {
                Actor.tempDist = ((Actor.tempDist > 0) ? 1 : ((Actor.tempDist < 0) ? -1 : 0));
            }
            // Lean column: with no slide bit, ±1 only when |momentum| is over 80; with 0x80000,
            // ±2; with 0x100000 alone, 1 + slideLevel * 2 / cap. For example, cap 100 and
            // slideLevel 49 give 1, and slideLevel 50 gives 2.
            if ((this.flags & 0x180000) == 0x0) {
                if (Math.abs(Actor.momentum) > 80) {
                    Actor.tempX = ((Actor.momentum > 0) ? 1 : ((Actor.momentum < 0) ? -1 : 0));
                }
                else {
                    Actor.tempX = 0;
                }
            }
            else if ((this.flags & 0x80000) != 0x0) {
                Actor.tempX = 2 * ((Actor.momentum > 0) ? 1 : ((Actor.momentum < 0) ? -1 : 0));
            }
            else {
                Actor.tempX = (Actor.momentum > 0) ? 1 : ((Actor.momentum < 0) ? -1 : 0);
                Actor.tempX *= 1 + Actor.slideLevel * 2 / (GameEngine.carData[GameEngine.carIndex * 65 + 47] & 0xFF);
                if (Math.abs(Actor.tempX) > 2) {
                    Actor.tempX = 2 * ((Actor.tempX > 0) ? 1 : ((Actor.tempX < 0) ? -1 : 0));
                }
            }
            if ((this.flags & 0x4000000) != 0x0) {
                this.setAnimIndex(30);
            }
            else {
                // Lean -2 to 2 picks a column 0 to 4, and slope -1 to 1 picks a row offset of 0, 5
                // or 10, which gives 0 to 14, plus 15 when braking. For example, lean -2 on slope
                // 1 gives animation 10.
                this.setAnimIndex(2 + Actor.tempX + 5 * (1 + Actor.tempDist) + (((this.flags & 0x10000) != 0x0) ? 15 : 0));
            }
            // The player's screen row comes from the camera, not from a target. While boosting, it
            // is lifted by (100 - state[2]) * 5 / 100, which is 4 pixels at state[2] 1 and 3
            // pixels at state[2] 30.
            Actor.tempY = 106 + (TrackRenderer.cameraY - this.altitude >> 8) - TrackRenderer.cameraOffset;
            if (this.state[2] != 0) {
                Actor.tempY -= (100 - this.state[2]) * 5 / 100;
            }
        }
        // Every path overwrites tempX with the fixed screen column here, so the relative lateral
        // computed above only affects the animation choice.
        Actor.tempX = 64 + this.baseOffset;
        // The shared shadow is drawn for the player, for kind 2 and for kind 4 without 0x100. It
        // uses the same animation modulo 15, so it never takes the 0x10000 set. Being one static
        // instance, its position and animation are overwritten on every such call.
        if (target == null || this.kind == 2 || (this.kind == 4 && (this.flags & 0x100) == 0x0)) {
            Actor.shadow.setAnimIndex(this.animIndex % 15);
            Actor.shadow.alpha = this.alpha;
            if (target == null) {
                // The player's column moves by slideLevel in the direction of steer. While
                // state[2] is 1, 3 or 5, it moves one more pixel, which gives a short jitter at
                // the start of a boost.
                Actor.tempX += ((Actor.steer > 0) ? 1 : ((Actor.steer < 0) ? -1 : 0)) * Actor.slideLevel;
                if (this.state[2] <= 6) {
                    Actor.tempX += (this.state[2] & 0x1);
                }
                // spawnTrail must run before the shadow and the main draw. It places its effects
                // at tempX and tempY, and it may nudge tempX or tempY, which then feed both draws.
                this.spawnTrail();
                // Overrides the shadow's alpha with 255 for the player only.
                Actor.shadow.alpha = 255;
            }
            if ((this.flags & 0x20000) != 0x0) {
                // With 0x20000 set, the shadow row follows Actor.groundAltitude instead of the actor's
                // own row.
                Actor.shadow.altitude = 106 + (TrackRenderer.cameraY - Actor.groundAltitude >> 8) - TrackRenderer.cameraOffset - 16;
            }
            else {
                Actor.shadow.altitude = Actor.tempY - 16;
            }
            Actor.shadow.lateral = Actor.tempX;
            if (this.kind == 2) {
                // Kind 2's shadow is raised by the same alpha / 50 as its main sprite, so the two
                // stay together.
                Actor.shadow.altitude -= Actor.shadow.alpha / 50;
            }
            Actor.shadow.draw();
        }
        // XOR lets an actor's own 0xC0 flag bits invert the flip stored in the frame table, rather
        // than just adding to it.
        Actor.drawFlags = ((this.flipBits & 0xC0) ^ (this.flags & 0xC0));
        if (this.kind == 10) {
            // line from this actor towards the player sprite
            Actor.tempDist = 64 + GameEngine.player.baseOffset;
            Actor.distSquared = 106 + (TrackRenderer.cameraY - GameEngine.player.altitude >> 8) - TrackRenderer.cameraOffset - 5;
            Actor.tempX = Actor.tempDist;
            Actor.tempX += ((Actor.steer > 0) ? 1 : ((Actor.steer < 0) ? -1 : 0)) * Actor.slideLevel;
            Actor.tempX += this.lateral;
            // Kind 10 is drawn at row lift, rather than at an offset from a track-derived row.
            Actor.tempY = this.lift;
            // The line is drawn only while hoverTicks is positive, from 16 pixels above this
            // sprite's point to 16 pixels above the player's point.
            if (this.hoverTicks > 0) {
                SpriteAnimation.graphics.setColor(this.color);
                SpriteAnimation.graphics.drawLine(Actor.tempX, Actor.tempY - 16, Actor.tempDist, Actor.distSquared - 16);
            }
        }
        else {
            // Every other kind treats lift as an extra vertical offset.
            Actor.tempY += this.lift;
        }
        this.sheet.setPalette(this.palette);
        // Kind 2 sits alpha / 50 pixels higher, for example 5 pixels at alpha 255, to match its
        // shadow.
        if (this.kind != 4 || (this.flags & 0x100) == 0x0) {
            if (this.kind == 2) {
                this.sheet.drawFrame(this.frame, Actor.tempX, Actor.tempY - 16 - this.alpha / 50, Actor.drawFlags, this.alpha);
            }
            else {
                this.sheet.drawFrame(this.frame, Actor.tempX, Actor.tempY - 16, Actor.drawFlags, this.alpha);
            }
        }
        // Kind 4 actors with flag 0x100 are not drawn themselves; a marker from sprites[36] is
        // drawn in their place. The rival uses animation 9 at frame rank while it is ahead of
        // the player; otherwise animation 10 is used.
        if (this.kind == 4 && (this.flags & 0x100) != 0x0) {
            if (this != GameEngine.nearest || this.distance <= GameEngine.player.distance) {
                // sprites[36] animation 10 frame 0 is the marker for every flagged kind 4 actor
                // except a nearest rival that is ahead of the player.
                Actor.tempDist = GameEngine.sprites[36].frameIndex(10, 0);
            }
            else {
                Actor.tempDist = GameEngine.sprites[36].frameIndex(9, this.rank);
            }
            // The marker is raised by a quarter of alpha and drawn with flags 0 and alpha 0.
            GameEngine.sprites[36].drawFrame(Actor.tempDist, Actor.tempX, Actor.tempY - (this.alpha >> 2) - 16, 0, 0);
        }
    }
    
    /**
     * Draws the current frame with lateral and altitude taken directly as screen coordinates. Only
     * flag 0x20 suppresses it.
     */
    public final void draw() {
        if ((this.flags & 0x20) != 0x0) {
            return;
        }
        Actor.drawFlags = ((this.flipBits & 0xC0) ^ (this.flags & 0xC0));
        this.sheet.drawFrame(this.frame, this.lateral, this.altitude, Actor.drawFlags, this.alpha);
    }
    
    /**
     * Plain array read, used by configure to read params.
     */
    public final int valueAt(final int[] array, final int index) {
        return array[index];
    }
    
    /**
     * Returns the byte sign-extended, so callers mask it with 0xFF when they need 0 to 255.
     */
    public final int byteAt(final byte[] array, final int index) {
        return array[index];
    }
    
    /**
     * Kind 4 needs params with at least 6 entries and kind 12 needs at least 5. When params is
     * given, altitude starts at -10. Kinds 5, 10 and 11 read frames_width from the sheet.
     */
    public final void configure(final int kind, final int[] params) {
        this.kind = kind;
        if (params != null) {
            // group and params[0] are the same value, so kind 12 also copies it into state[0],
            // which the constructor checks against 2 in game mode 1.
            this.group = this.valueAt(params, 0);
            this.halfWidth = this.valueAt(params, 1);
            this.speed = this.valueAt(params, 2);
            this.altitude = -10;
        }
        if (kind == 4) {
            this.tension = this.valueAt(params, 3);
            // Half the tension is the first lane-change distance, which tick later compares with
            // distance.
            this.state[3] = this.tension >> 1;
            this.state[2] = this.valueAt(params, 4);
            this.state[4] = this.valueAt(params, 5);
            // carData rows are 65 bytes, and from byte 5 each gear has 5 bytes. Byte 0 of a
            // gear, shifted by 5, is its acceleration; byte 1, shifted by 10, is its speed limit.
            // Gear 0 seeds state[5], and state[7] takes the limit of the gear whose index is byte
            // 4.
            this.state[5] = (GameEngine.carData[this.state[4] * 65 + 5] & 0xFF) << 5;
            final int carRow = this.state[4];
            // For example, with byte 4 equal to 3, the limit comes from gear 3's byte 1 at row
            // offset 5 + 15 + 1, and a value of 200 gives 204800.
            this.state[7] = (GameEngine.carData[carRow * 65 + 5 + GameEngine.carData[carRow * 65 + 4] * 5 + 1] & 0xFF) << 10;
            // Read without masking, so it keeps the sign of the byte.
            this.halfWidth = GameEngine.carData[this.state[4] * 65 + 42];
            // spawners values are scaled by 4 to lateral units, here and in the lane steering.
            this.lateral = TrackRenderer.spawners[this.state[2]][0] << 2;
            if (GameEngine.gameMode == 1) {
                // The shift binds after the additions, so the whole sum is shifted left by 4 -
                // group: group 0 spawns at 16 times the sum and group 1 at 8 times. The other mode
                // uses 9 - group.
                this.distance = GameEngine.player.distance + 12800 + 55040 + TrackRenderer.viewDistance << 4 - this.group;
                this.tension /= 2;
            }
            else {
                this.distance = GameEngine.player.distance + 12800 + 55040 + TrackRenderer.viewDistance << 9 - this.group;
            }
            this.rank = this.group;
            // Gear 0 seeded the acceleration above, but the gear index starts at 1, so the first
            // shift check in tick compares against gear 1's limit.
            this.state[6] = 1;
            this.state[8] = 0;
            this.crashTimer = -1;
        }
        else if (kind == 1) {
            // Five boost charges, spent one per boost in tick.
            this.state[3] = 5;
            // The player's speed cap, weight and fuel come from its parameter row, and fuel
            // starts full.
            Actor.maxSpeed = (GameEngine.carData[GameEngine.carIndex * 65 + 5 + GameEngine.carData[GameEngine.carIndex * 65 + 4] * 5 + 1] & 0xFF) << 10;
            Actor.weight = (GameEngine.carData[GameEngine.carIndex * 65 + 49] & 0xFF);
            Actor.fuelMax = (GameEngine.carData[GameEngine.carIndex * 65 + 50] & 0xFF);
            Actor.fuel = Actor.fuelMax;
        }
        else if (kind == 12) {
            // Only kind 12 fills state[0] from params, and it uses its third param as the starting
            // animation.
            this.state[0] = params[0];
            this.lateral = params[3];
            this.halfWidth = params[4];
            this.setAnimIndex(params[2]);
        }
        else if (this.kind == 11) {
            // state[0] set to 11 is never 2, so kind 11 actors always register in game mode 1.
            this.state[0] = 11;
            this.halfWidth = this.sheet.frames_width[0];
        }
        else if (this.kind == 5 || this.kind == 10) {
            this.stageTicks = 0;
            this.hoverTicks = 0;
            this.color = 0;
            this.steerAverage = 0;
            this.halfWidth = this.sheet.frames_width[0];
        }
    }
    
    /**
     * Turns one tick of steering input into momentum, slide and lateral movement for the player.
     * direction is 1, -1 or 0. Nothing happens below speed 256 or while 0x20000 is set. The last
     * step derives steer from momentum, the current gear's steering byte and currentSpeed, then
     * moves lateral by it.
     */
    public final void applyThrust(final int direction, final int currentSpeed) {
        if (this.speed < 256 || (this.flags & 0x20000) != 0x0) {
            return;
        }
        if (direction == 0) {
            // With no input, momentum eases toward 0 by carData byte 44 per tick, but not while
            // the 0x100000 slide holds it.
            if (Actor.momentum == 0) {
                return;
            }
            if ((this.flags & 0x100000) == 0x0) {
                Actor.tempX = ((Actor.momentum > 0) ? 1 : ((Actor.momentum < 0) ? -1 : 0));
                // If one more step would reach or cross 0, momentum is set to 0. For example,
                // momentum 5 with a step of 8 would give -3, whose sign differs, so momentum
                // becomes 0.
                if (((Actor.momentum - Actor.tempX * GameEngine.carData[GameEngine.carIndex * 65 + 44] > 0) ? 1 : ((Actor.momentum - Actor.tempX * GameEngine.carData[GameEngine.carIndex * 65 + 44] < 0) ? -1 : 0)) != Actor.tempX) {
                    Actor.momentum = 0;
                }
                else {
                    Actor.momentum -= Actor.tempX * GameEngine.carData[GameEngine.carIndex * 65 + 44];
                }
            }
        }
        else if (Actor.steer == 0 || direction == ((Actor.steer > 0) ? 1 : ((Actor.steer < 0) ? -1 : 0))) {
            if ((this.flags & 0x180000) == 0x80000) {
                Actor.slideLevel += GameEngine.carData[GameEngine.carIndex * 65 + 45];
                if (Actor.slideLevel >= (GameEngine.carData[GameEngine.carIndex * 65 + 47] & 0xFF)) {
                    // Reaching the cap adds 0x100000, so both slide bits are now set and this
                    // growth branch no longer matches.
                    this.flags |= 1048576;
                    Actor.slideLevel = (GameEngine.carData[GameEngine.carIndex * 65 + 47] & 0xFF);
                }
            }
            Actor.momentum += GameEngine.carData[GameEngine.carIndex * 65 + 43] * direction;
            // The clamp uses direction, so overshooting ±240 sets momentum to that side's limit.
            if (Math.abs(Actor.momentum) > 240) {
                Actor.momentum = direction * 240;
            }
        }
        else if ((this.flags & 0x180000) != 0x0) {
            if ((this.flags & 0x100) != 0x0) {
                Actor.slideLevel -= GameEngine.carData[GameEngine.carIndex * 65 + 45];
            }
            else {
                Actor.slideLevel -= GameEngine.carData[GameEngine.carIndex * 65 + 45] >> 1;
            }
            if (Actor.slideLevel <= 0) {
                Actor.slideLevel = 0;
                this.flags &= 0xFFE7FFFF;
            }
        }
        else {
            // Steering against steer without a slide adds byte 44 in the new direction, so
            // reversing is as quick as releasing.
            Actor.momentum += GameEngine.carData[GameEngine.carIndex * 65 + 44] * direction;
        }
        // For example, momentum 240, steering byte 20 and currentSpeed 25600 (100 after shifting)
        // give 480000 >> 14, which is 29.
        Actor.steer = Actor.momentum * GameEngine.carData[GameEngine.carIndex * 65 + 5 + GameEngine.gearIndex * 5 + 4] * (currentSpeed >> 8) >> 14;
        Actor.tempX = this.lateral;
        if ((this.flags & 0x100000) != 0x0) {
            // While 0x100000 is set, the step grows by steer * slideLevel * byte 48 / (cap << 6).
            // With slideLevel at cap 100 and byte 48 equal to 64, a steer of 29 adds another 29
            // and doubles the move.
            this.lateral += Actor.steer + Actor.steer * Actor.slideLevel * (GameEngine.carData[GameEngine.carIndex * 65 + 48] & 0xFF) / ((GameEngine.carData[GameEngine.carIndex * 65 + 47] & 0xFF) << 6);
        }
        else {
            this.lateral += Actor.steer;
        }
        // With 0x100000 alone, the slide winds down by byte 46 per tick, twice as fast with 0x100.
        // Reaching 0 ends it.
        if ((this.flags & 0x180000) == 0x100000) {
            if ((this.flags & 0x100) != 0x0) {
                Actor.slideLevel -= GameEngine.carData[GameEngine.carIndex * 65 + 46] << 1;
            }
            else {
                Actor.slideLevel -= GameEngine.carData[GameEngine.carIndex * 65 + 46];
            }
            if (Actor.slideLevel <= 0) {
                Actor.slideLevel = 0;
                this.flags &= 0xFFEFFFFF;
            }
        }
        else if ((this.flags & 0x180000) == 0x0 && Actor.slideLevel != 0) {
            Actor.slideLevel = 0;
        }
    }
    
    /**
     * Advances this actor one tick according to its kind. index is this actor's position in
     * GameEngine.visibleActors and is read only by kind 4.
     */
    public final void tick(int index) {
        exitSwitch: {
            switch (this.kind) {
                default: {
                    break exitSwitch;
                }
                case 1: {
                    // While out of fuel (0x4000000) or with 0x20000 set, the player's speed and
                    // target are left as they are.
                    if ((this.flags & 0x4020000) == 0x0) {
                        if ((this.flags & 0x2000000) != 0x0) {
                            // With 0x2000000 set, speed halves every tick, and screen 15 is
                            // raised while it is 0.
                            if (this.speed > 0) {
                                this.speed /= 2;
                            }
                            else {
                                GameEngine.screen = 15;
                            }
                        }
                        else {
                            if (this.speed > Actor.maxSpeed >> 4) {
                                // Above a sixteenth of maxSpeed, a key in 0x14500 starts a slide
                                // at once, and combos can start one too. Both cancel any boost and
                                // set 0x80000 with the 0x400 trail bit.
                                if ((this.flags & 0x180000) == 0x0 && (GameEngine.pressedKeys & 0x14500) != 0x0) {
                                    this.state[2] = 0;
                                    GameEngine.redrawGauge = true;
                                    this.flags |= 0x80400;
                                }
                                // While a combo window is open, new key presses cannot open
                                // another one. A key from keyMask within the 5 ticks also sets
                                // 0x800000 and closes the window.
                                if (Actor.comboWindow > 0) {
                                    --Actor.comboWindow;
                                    if ((this.flags & 0x180000) == 0x0 && (GameEngine.pressedKeys & Actor.keyMask) != 0x0) {
                                        this.state[2] = 0;
                                        GameEngine.redrawGauge = true;
                                        this.flags |= 0x880400;
                                        Actor.comboWindow = 0;
                                    }
                                }
                                else if ((GameEngine.pressedKeys & 0x8002) != 0x0) {
                                    Actor.comboWindow = 5;
                                    Actor.keyMask = 10252;
                                }
                                else if ((GameEngine.pressedKeys & 0x280C) != 0x0) {
                                    Actor.comboWindow = 5;
                                    Actor.keyMask = GameEngine.pressedKeys;
                                }
                                else if ((this.flags & 0x80000) != 0x0 && (GameEngine.releasedKeys & (Actor.keyMask | 0x100 | 0x400 | 0x4000 | 0x10000)) != 0x0) {
                                    if ((this.flags & 0x800000) != 0x0) {
                                        this.flags &= 0xFF7FFFFF;
                                    }
                                    this.flags &= 0xFFF7FFFF;
                                }
                            }
                            // Once finishPlace is set, the player always brakes. For example,
                            // brakeLevel 64 with byte 40 equal to 10 cuts the target by 640 and
                            // the speed by 1280 per tick, both floored at 0.
                            if (GameEngine.finishPlace != -1) {
                                if (Actor.brakeLevel < 64) {
                                    Actor.brakeLevel += 4;
                                }
                                this.flags |= 0x10000;
                                this.state[1] -= Actor.brakeLevel * GameEngine.carData[GameEngine.carIndex * 65 + 40];
                                if (this.state[1] < 0) {
                                    this.state[1] = 0;
                                }
                                this.speed -= Actor.brakeLevel * GameEngine.carData[GameEngine.carIndex * 65 + 40] << 1;
                                if (this.speed < 0) {
                                    this.speed = 0;
                                }
                            }
                            else {
                                this.flags &= 0xFFFEFFFF;
                                Actor.accel = (GameEngine.carData[GameEngine.carIndex * 65 + 5 + GameEngine.gearIndex * 5] & 0xFF) << 5;
                                // A boost starts only with a charge left and no boost running.
                                // state[2] becomes 1, and the block below raises it on the same
                                // tick.
                                if ((GameEngine.pressedKeys & 0x1211) != 0x0 && this.state[3] != 0 && this.state[2] == 0) {
                                    if (this.state[3] != 0) {
                                        --this.state[3];
                                    }
                                    ++this.state[2];
                                    GameEngine.redrawGauge = true;
                                }
                                // state[2] counts 2 to 31 and then resets, so a boost lasts 30
                                // ticks. Each tick adds twice the acceleration to the target,
                                // capped at 6/5 of maxSpeed (245760 for a maxSpeed of 204800).
                                if (this.state[2] != 0) {
                                    this.shake += 256;
                                    this.flags |= 0x200;
                                    ++this.state[2];
                                    if (this.state[2] > 30) {
                                        this.state[2] = 0;
                                    }
                                    this.state[1] += Actor.accel * 2;
                                    this.speed += Actor.accel;
                                    if (this.state[1] > Actor.maxSpeed * 6 / 5) {
                                        this.state[1] = Actor.maxSpeed * 6 / 5;
                                    }
                                    GameEngine.redrawGauge = true;
                                }
                                else {
                                    // Outside a boost the target is capped at maxSpeed, so a
                                    // boosted target falls back at once on the next ordinary tick.
                                    this.state[1] += Actor.accel;
                                    if (this.state[1] > Actor.maxSpeed) {
                                        this.state[1] = Actor.maxSpeed;
                                    }
                                }
                                // Holding a brake key also cancels a running boost.
                                if ((GameEngine.heldKeys & 0x1C002) != 0x0) {
                                    this.state[2] = 0;
                                    GameEngine.redrawGauge = true;
                                    if (Actor.brakeLevel < 64) {
                                        Actor.brakeLevel += 4;
                                    }
                                    this.flags |= 0x10000;
                                    this.state[1] -= Actor.brakeLevel * GameEngine.carData[GameEngine.carIndex * 65 + 40];
                                    if (this.state[1] < 0) {
                                        this.state[1] = 0;
                                    }
                                }
                                else if (Actor.brakeLevel > 0) {
                                    Actor.brakeLevel -= 8;
                                }
                                // Speed climbs by one gear step while below the target, so it can
                                // end up one step above it. The drop by byte 40 shifted left by 4
                                // then pulls it back.
                                if (this.speed < this.state[1]) {
                                    this.speed += Actor.accel;
                                }
                            }
                            if (this.speed > this.state[1]) {
                                this.speed -= GameEngine.carData[GameEngine.carIndex * 65 + 40] << 4;
                            }
                            if (this.speed < 0) {
                                this.speed = 0;
                            }
                        }
                    }
                    // tempX is the point viewDistance << 11 ahead of the player, and tempY is the
                    // track length (the last distanceValues entry << 8). The marker is spawned
                    // only on the tick that point steps over the end, so it is created once per
                    // lap.
                    Actor.tempX = this.distance + (TrackRenderer.viewDistance << 11);
                    Actor.tempY = TrackRenderer.distanceValues[TrackRenderer.distanceValues.length - 1] << 8;
                    // The spawned marker is a registered kind 9 actor at animation 4. Kind 9
                    // retires once the player passes it.
                    if (Actor.tempX < Actor.tempY && Actor.tempX + this.speed > Actor.tempY) {
                        (Actor.spawned = new Actor(GameEngine.sprites[32], 9, null, true)).setAnimIndex(4);
                        Actor.spawned.lateral = 0;
                        Actor.spawned.distance = Actor.tempX;
                    }
                    this.distance += this.speed;
                    // lap wrap: shift every actor back by the track length
                    if (this.distance > Actor.tempY) {
                        TrackRenderer.sectionIndex = 0;
                        GameEngine.lapCrossed = true;
                        // Every registered actor, this one included, is shifted back by the same
                        // track length, so relative gaps survive the wrap. Kind 4 lane-change
                        // points are reset to 0.
                        for (int slot = 0; slot < GameEngine.actorCount; ++slot) {
                            GameEngine.actors[slot].distance -= Actor.tempY;
                            if (GameEngine.actors[slot].kind == 4) {
                                GameEngine.actors[slot].state[3] = 0;
                            }
                        }
                        // All track cursors restart at their first entries for the new lap.
                        GameEngine.track.eventIndex = 0;
                        TrackRenderer.segmentIndex = 0;
                        TrackRenderer.curveIndex = 0;
                        TrackRenderer.obstacleIndex = 0;
                        TrackRenderer.pickupIndex = 0;
                        // Entries whose pickupData type is 2 keep their blocked state across
                        // laps; all others are unblocked for the new lap.
                        for (int slot = 0; slot < TrackRenderer.pickupTaken.length; ++slot) {
                            if (TrackRenderer.pickupData[slot * 5 + 0] != 2) {
                                TrackRenderer.pickupTaken[slot] = false;
                            }
                        }
                    }
                    // Halving with an arithmetic shift leaves a negative push stuck at -1, so -1
                    // is forced to 0. For example, -5 goes -3, -2, -1, then 0, and 5 goes 2, 1,
                    // then 0.
                    if (this.state[0] != 0) {
                        this.lateral += this.state[0];
                        this.state[0] = this.state[0] >> 1;
                        if (this.state[0] == -1) {
                            this.state[0] = 0;
                        }
                    }
                    // Steering input is read here. Keys in 0x4904 steer one way, keys in 0x12408
                    // the other, and with neither, momentum relaxes.
                    if ((this.flags & 0x20000) == 0x0) {
                        if ((GameEngine.heldKeys & 0x4904) != 0x0) {
                            this.applyThrust(1, this.speed);
                        }
                        else if ((GameEngine.heldKeys & 0x12408) != 0x0) {
                            this.applyThrust(-1, this.speed);
                        }
                        else {
                            this.applyThrust(0, this.speed);
                        }
                    }
                    // Curve strength scaled by 82/100 and clamped to ±256 selects an entry of
                    // tableShorts[0]. For example, 256 gives index 0, 0 gives 768 and -256 gives
                    // 512. The entry times (speed >> 8) / 32767, divided by 4, is the sideways
                    // drift for this tick.
                    Actor.tempY = TrackRenderer.curveValues[TrackRenderer.curveIndex];
                    Actor.tempY *= 82;
                    Actor.tempY /= 100;
                    if (Math.abs(Actor.tempY) > 256) {
                        Actor.tempY = 256 * ((Actor.tempY > 0) ? 1 : ((Actor.tempY < 0) ? -1 : 0));
                    }
                    Actor.tempDist = GameEngine.tableShorts[0][Actor.tempY - 256 & 0x3FF] * (this.speed >> 8) / 32767;
                    Actor.tempDist >>= 2;
                    if (Actor.brakeLevel > 0) {
                        // Braking weakens the drift by brakeLevel / 128: at 64, half the drift is
                        // removed.
                        Actor.tempDist -= Actor.tempDist * Actor.brakeLevel >> 7;
                    }
                    Actor.tempX = this.distance;
                    // Distance loses drift * lateral * (speed >> 8) >> 9 using the lateral from
                    // before the drift is applied, so the order of these two lines matters.
                    this.distance -= Actor.tempDist * this.lateral * (this.speed >> 8) >> 9;
                    this.lateral += Actor.tempDist;
                    if ((this.flags & 0x20000) == 0x0 && Actor.steer != 0) {
                        // While steering into a curve with the nearest rival more than 511 units
                        // ahead (after shifting by 8), steering more than 10 below the drift still
                        // adds to shake in proportion to speed.
                        Actor.tempDist = Math.abs(Actor.steer) - Math.abs(Actor.tempDist);
                        if (Actor.tempY != 0) {
                            if (GameEngine.nearest != null && GameEngine.nearest.distance - this.distance >> 8 > 511) {
                                if (Actor.tempDist > -10) {
                                    this.shake += (Actor.tempDist + 10) * this.speed >> 8;
                                }
                                else if (Math.abs(Actor.momentum) <= 60) {
                                    // Subtracting a negative value raises shake. For example, at
                                    // speed 25600, (-10 * 25600) >> 7 is -2000, so shake rises by
                                    // 2000.
                                    this.shake -= -10 * this.speed >> 7;
                                }
                            }
                        }
                    }
                    else {
                        // Without steering, or with 0x20000 set, shake grows with the curve
                        // strength and the speed instead.
                        this.shake += (Math.abs(TrackRenderer.curveValues[TrackRenderer.curveIndex]) + 10) * this.speed >> 9;
                    }
                    if (Math.abs(this.lateral) >= TrackRenderer.roadHalfWidth - 96) {
                        // Within 96 of the edge, tension rises by thresholds[2] only when on the
                        // left side of a left-valued curve. Otherwise it falls by a quarter of
                        // that.
                        if (TrackRenderer.curveValues[TrackRenderer.curveIndex] < 0 && this.lateral < 0) {
                            this.tension += TrackRenderer.thresholds[2];
                        }
                        else {
                            this.tension -= TrackRenderer.thresholds[2] / 4;
                        }
                    }
                    // At or past roadHalfWidth the speed loses a sixteenth per tick, but not below a
                    // quarter of the target unless engaged. Fuel drops by 4, and 0x200000 suspends
                    // this tick's tension decay.
                    if (Math.abs(this.lateral) >= TrackRenderer.roadHalfWidth) {
                        if (this.speed > 256) {
                            // 0x100 marks off-road only above speed 256, and it drives the
                            // spawnTrail dust and applyThrust's faster slide decay.
                            this.flags |= 0x100;
                        }
                        this.flags &= 0xFF7FFFFF;
                        this.tension += TrackRenderer.thresholds[1];
                        this.flags |= 0x200000;
                        // Off road, lateral drifts on by half of steer, on top of the steer
                        // already applied in applyThrust.
                        this.lateral += Actor.steer >> 1;
                        this.speed -= this.speed >> 4;
                        if (!Actor.engaged && this.speed < this.state[1] / 4) {
                            this.speed = this.state[1] / 4;
                        }
                        if ((this.flags & 0x4000000) == 0x0) {
                            Actor.fuel -= 4;
                        }
                    }
                    // Lateral is held at most 10 beyond roadHalfWidth on either side.
                    if (Math.abs(this.lateral) > TrackRenderer.roadHalfWidth + 10) {
                        this.lateral = (TrackRenderer.roadHalfWidth + 10) * ((this.lateral > 0) ? 1 : ((this.lateral < 0) ? -1 : 0));
                    }
                    // The renderer's camera follows the player's final lateral and distance for
                    // this tick.
                    TrackRenderer.centerOffset = this.lateral;
                    TrackRenderer.cameraPosition = this.distance;
                    if (this.tension > 4096) {
                        this.tension = 4096;
                    }
                    if ((this.flags & 0x200000) == 0x0) {
                        if (this.tension > TrackRenderer.thresholds[5]) {
                            this.tension -= TrackRenderer.thresholds[5];
                        }
                        else {
                            this.tension = 0;
                        }
                    }
                    else {
                        // 0x200000 only stops one tick's tension decay. It is cleared here and set
                        // again by each off-road tick.
                        this.flags &= 0xFFDFFFFF;
                    }
                    if (this.shake < 0) {
                        this.shake = 0;
                    }
                    // speed >> 9 from 201 to 299 (speed 102912 and up) counts highSpeedTicks, and 300
                    // or more counts topSpeedTicks. 26 consecutive ticks in one band pay that band's
                    // bonus and restart the count; dropping to 200 or below resets both counters.
                    Actor.tempX = this.speed >> 9;
                    if (Actor.tempX > 200) {
                        if (Actor.tempX < 300) {
                            ++this.highSpeedTicks;
                            this.topSpeedTicks = 0;
                            if (this.highSpeedTicks > 25) {
                                this.highSpeedTicks = 0;
                                ++GameEngine.tallies[4];
                                // doublePoints doubles the band bonus, here and in the top band
                                // below.
                                GameEngine.roundScore += (GameEngine.doublePoints ? 200 : 100);
                                GameEngine.targetSpeed += 15;
                                GameEngine.redrawScore = true;
                                GameEngine.setCombo(39, 12);
                            }
                        }
                        else {
                            this.highSpeedTicks = 0;
                            ++this.topSpeedTicks;
                            if (this.topSpeedTicks > 25) {
                                this.topSpeedTicks = 0;
                                ++GameEngine.tallies[5];
                                GameEngine.roundScore += (GameEngine.doublePoints ? 400 : 200);
                                GameEngine.targetSpeed += 25;
                                GameEngine.redrawScore = true;
                                GameEngine.setCombo(41, 12);
                            }
                        }
                    }
                    else {
                        this.highSpeedTicks = 0;
                        this.topSpeedTicks = 0;
                    }
                    // Running dry sets 0x4000000, which freezes the speed update and picks
                    // animation 30. The banner is only raised on the tick the flag first appears.
                    if (Actor.fuel <= 0) {
                        this.tension += TrackRenderer.thresholds[4];
                        Actor.slideLevel = 0;
                        if ((this.flags & 0x4000000) == 0x0) {
                            GameEngine.banner = null;
                            GameEngine.bannerId = 30;
                            GameEngine.bannerTimer = 20;
                        }
                        this.flags |= 0x4000000;
                    }
                    // The refill rate is byte 51 normally and byte 52 while the car is stalled.
                    if (Actor.fuel < Actor.fuelMax) {
                        if ((this.flags & 0x4000000) == 0x0) {
                            Actor.fuel += GameEngine.carData[GameEngine.carIndex * 65 + 51];
                        }
                        else {
                            Actor.fuel += GameEngine.carData[GameEngine.carIndex * 65 + 52];
                        }
                    }
                    else if ((this.flags & 0x4000000) != 0x0) {
                        this.lateral = 0;
                        Actor.cooldown = 20;
                        this.flags &= 0xFBFFFFFF;
                        this.speed = 256;
                        Actor.steer = 0;
                        this.state[0] = 0;
                        this.flags &= 0xFFE7FFFF;
                    }
                    break;
                }
                case 2: {
                    // Kind 2 moves at its own speed plus two thirds of the player's. It is retired
                    // once more than 256 behind the player or beyond viewDistance << 11 ahead.
                    this.distance += this.speed + GameEngine.player.speed * 2 / 3;
                    // The distance push halves like the lateral push. A stuck -1 is forced to 0.
                    if (this.state[1] != 0) {
                        this.distance += this.state[1];
                        this.state[1] >>= 1;
                        if (this.state[1] == -1) {
                            this.state[1] = 0;
                        }
                    }
                    if (this.state[0] != 0) {
                        this.lateral += this.state[0];
                        this.state[0] = this.state[0] >> 1;
                        if (this.state[0] == -1) {
                            this.state[0] = 0;
                        }
                    }
                    if (this.distance < GameEngine.player.distance - 256 || this.distance > GameEngine.player.distance + (TrackRenderer.viewDistance << 11)) {
                        GameEngine.retireActor(this);
                        return;
                    }
                    break;
                }
                case 3: {
                    // Kind 3 always moves backwards by at least 1 per tick. For example, its speed
                    // 0 with player speed 10000 gives 5000, which is capped to -1, while -30000
                    // with 40000 gives -10000.
                    Actor.tempX = this.speed + GameEngine.player.speed / 2;
                    if (Actor.tempX > -1) {
                        Actor.tempX = -1;
                    }
                    this.distance += Actor.tempX;
                    if (this.state[1] != 0) {
                        this.distance += this.state[1];
                        this.state[1] >>= 1;
                        if (this.state[1] == -1) {
                            this.state[1] = 0;
                        }
                    }
                    if (this.state[0] != 0) {
                        this.lateral += this.state[0];
                        this.state[0] = this.state[0] >> 1;
                        if (this.state[0] == -1) {
                            this.state[0] = 0;
                        }
                    }
                    // Retired by the same window as kind 2: more than 256 behind, or more than
                    // viewDistance << 11 ahead of the player.
                    if (this.distance < GameEngine.player.distance - 256 || this.distance > GameEngine.player.distance + (TrackRenderer.viewDistance << 11)) {
                        GameEngine.retireActor(this);
                        return;
                    }
                    break;
                }
                case 4: {
                    // state[8] is averaged with a target of player speed times a speedFactors entry
                    // >> 8. The factor is picked by the player's boost and by the player's tension
                    // against this actor's. When no case matches, state[8] halves toward 0, and
                    // before the race starts negative values halve again.
                    if (GameEngine.player.state[2] != 0) {
                        this.state[8] = (this.state[8] + (GameEngine.player.speed * TrackRenderer.speedFactors[0] >> 8) >> 1);
                    }
                    else if (GameEngine.player.tension > this.tension >> 1 && GameEngine.player.tension < this.tension) {
                        this.state[8] = (this.state[8] + (GameEngine.player.speed * TrackRenderer.speedFactors[2] >> 8) >> 1);
                    }
                    else if (GameEngine.player.tension <= this.tension) {
                        this.state[8] = (this.state[8] + (GameEngine.player.speed * TrackRenderer.speedFactors[3] >> 8) >> 1);
                    }
                    else if (this.distance < GameEngine.player.distance && GameEngine.player.tension > this.tension) {
                        this.state[8] = (this.state[8] + (GameEngine.player.speed * TrackRenderer.speedFactors[1] >> 8) >> 1);
                    }
                    else {
                        this.state[8] >>= 1;
                    }
                    // At difficulty 0, a negative offset is halved a second time, so rivals fall
                    // behind more gently.
                    if (GameEngine.difficulty == 0 && this.state[8] < 0) {
                        this.state[8] >>= 1;
                    }
                    // Non-rival kind 4 actors match the player's speed while the player has
                    // 0x400000. Within viewDistance << 8 of the point 51200 behind the player, the
                    // offset is scaled by that gap.
                    if ((GameEngine.player.flags & 0x400000) != 0x0 && GameEngine.nearest != this) {
                        this.speed = GameEngine.player.speed;
                    }
                    else if (GameEngine.player.state[2] == 0 && this.distance - GameEngine.player.distance + 51200 < TrackRenderer.viewDistance << 8) {
                        // For example, state[8] 2560 (10 after shifting), a gap of 10000 and
                        // viewDistance 100 give the player's speed plus 10 * 10000 / 200, which is
                        // 500.
                        this.speed = GameEngine.player.speed + (this.state[8] >> 8) * Math.abs(this.distance - GameEngine.player.distance + 51200) / (TrackRenderer.viewDistance << 1);
                    }
                    else {
                        this.speed = GameEngine.player.speed + this.state[8];
                    }
                    // Below half the player's maxSpeed, the actor accelerates by its own gear. The
                    // gear index starts at 1 and shifts up once past gear 1's limit, and from gear
                    // 2 on the speed is raised straight to the floor.
                    if (this.speed < Actor.maxSpeed >> 1) {
                        if (this.state[6] >= 2) {
                            this.speed = Actor.maxSpeed >> 1;
                        }
                        else {
                            Actor.tempX = this.state[4] * 65 + 5;
                            if (this.speed > (GameEngine.carData[Actor.tempX + this.state[6] * 5 + 1] & 0xFF) << 10) {
                                ++this.state[6];
                                this.state[5] = (GameEngine.carData[Actor.tempX + this.state[6] * 5] & 0xFF) << 5;
                            }
                            this.speed += this.state[5];
                        }
                    }
                    // Near the edge, outside the first 10 ticks of a crash, the actor loses a
                    // sixteenth of its speed, and its next lane change is brought closer by that
                    // speed.
                    if (Math.abs(this.lateral) >= TrackRenderer.roadHalfWidth - 3 && this.crashTimer < 20) {
                        this.state[3] -= this.speed;
                        this.speed -= this.speed >> 4;
                    }
                    if (this.speed > this.state[7]) {
                        this.speed = this.state[7];
                    }
                    this.distance += this.speed;
                    // For kind 4, the state[1] push feeds shake rather than distance.
                    if (this.state[1] != 0) {
                        this.shake += this.state[1];
                        this.state[1] >>= 1;
                        if (this.state[1] == -1) {
                            this.state[1] = 0;
                        }
                    }
                    if (this.state[0] != 0) {
                        this.lateral += this.state[0];
                        this.state[0] -= this.state[0] >> 2;
                        // A quarter of 1 to 3 shifts to 0, so those are forced to 0.
                        if (this.state[0] >> 2 == 0) {
                            this.state[0] = 0;
                        }
                        if (this.state[0] == 0) {
                            this.flags &= 0xFFFBFFFF;
                        }
                    }
                    // look ahead for an actor in the same lane and pick another lane
                    Actor.tempY = 4095;
                    // tempDist is the current lane's lateral in lateral units. tempX starts at the
                    // next entry after this actor in visibleActors.
                    Actor.tempDist = TrackRenderer.spawners[this.state[2]][0] << 2;
                    Actor.distSquared = this.state[2];
                    Actor.tempX = index + 1;
                    // The scan stops at the first entry more than 512000 ahead, so visibleActors is
                    // expected in ascending distance order. tempY ends as the lateral of the
                    // scanned entry nearest this lane.
                    while (Actor.tempX < GameEngine.visibleCount && GameEngine.visibleActors[Actor.tempX].distance - this.distance <= 512000) {
                        // When an actor ahead sits exactly in this lane, tempY >> 2 brings the
                        // nearest lateral into spawners units and the lane within 2 of it is
                        // found. state[2] then steps one lane away from it, kept from
                        // opponentData[group * 7 + 4] to opponentData[group * 7 + 5], both included.
                        if (GameEngine.visibleActors[Actor.tempX].distance - this.distance > 0 && GameEngine.visibleActors[Actor.tempX].lateral == Actor.tempDist) {
                            Actor.tempY >>= 2;
                            Actor.tempX = 0;
                            while (Actor.tempX < TrackRenderer.sideCount) {
                                if (Math.abs(TrackRenderer.spawners[Actor.tempX][0] - Actor.tempY) < 2) {
                                    if (this.state[2] < Actor.tempX) {
                                        --this.state[2];
                                        if (this.state[2] < TrackRenderer.opponentData[this.group * 7 + 4]) {
                                            this.state[2] = TrackRenderer.opponentData[this.group * 7 + 4] + 1;
                                        }
                                        break;
                                    }
                                    if (this.state[2] >= Actor.tempX) {
                                        ++this.state[2];
                                        if (this.state[2] > TrackRenderer.opponentData[this.group * 7 + 5]) {
                                            this.state[2] = TrackRenderer.opponentData[this.group * 7 + 5] - 1;
                                        }
                                        break;
                                    }
                                    break;
                                }
                                else {
                                    ++Actor.tempX;
                                }
                            }
                            if (Actor.tempX == TrackRenderer.sideCount) {
                                // With no lane within 2, the step is random. nextInt() % 2 gives
                                // -1, 0 or 1, and 0 becomes 1, so about three times in four the
                                // lane index goes up.
                                Actor.tempX = GameEngine.random.nextInt() % 2;
                                if (Actor.tempX == 0) {
                                    Actor.tempX = 1;
                                }
                                this.state[2] += Actor.tempX;
                                if (this.state[2] < TrackRenderer.opponentData[this.group * 7 + 4]) {
                                    this.state[2] = TrackRenderer.opponentData[this.group * 7 + 4] + 1;
                                }
                                if (this.state[2] > TrackRenderer.opponentData[this.group * 7 + 5]) {
                                    this.state[2] = TrackRenderer.opponentData[this.group * 7 + 5] - 1;
                                }
                                break;
                            }
                            break;
                        }
                        else {
                            // Actors ahead that are not in this exact lane only update tempY,
                            // which is then used if a later actor blocks the lane.
                            if (Math.abs(Actor.tempY - Actor.tempDist) > Math.abs(GameEngine.visibleActors[Actor.tempX].lateral - Actor.tempDist)) {
                                Actor.tempY = GameEngine.visibleActors[Actor.tempX].lateral;
                            }
                            ++Actor.tempX;
                        }
                    }
                    if (this.distance > this.state[3]) {
                        // The next change point lies ahead by four times the gap to the player
                        // plus 0 to 65535. For example, a gap of 10000 adds 40000 plus the random
                        // part. The lane then moves by -1, 0 or 1.
                        this.state[3] = this.distance + (Math.abs(this.distance - GameEngine.player.distance) << 2) + (GameEngine.random.nextInt() & 0xFFFF);
                        Actor.tempX = GameEngine.random.nextInt() % 2;
                        this.state[2] += Actor.tempX;
                        if (this.state[2] < TrackRenderer.opponentData[this.group * 7 + 4]) {
                            this.state[2] = TrackRenderer.opponentData[this.group * 7 + 4] + 1;
                        }
                        if (this.state[2] > TrackRenderer.opponentData[this.group * 7 + 5]) {
                            this.state[2] = TrackRenderer.opponentData[this.group * 7 + 5] - 1;
                        }
                    }
                    if ((this.flags & 0x40000) != 0x0) {
                        // Lane steering works in spawners units: the gap is lane minus lateral /
                        // 4, and a part of it is added to lateral. For example, lane 50 with
                        // lateral 0 adds 25, or only 6 while 0x40000 marks a push.
                        this.lateral += TrackRenderer.spawners[this.state[2]][0] - (this.lateral >> 2) >> 3;
                    }
                    else {
                        this.lateral += TrackRenderer.spawners[this.state[2]][0] - (this.lateral >> 2) >> 1;
                    }
                    if (Math.abs(this.lateral) >= TrackRenderer.roadHalfWidth - 3 && this.crashTimer == -1) {
                        // Hitting the edge with no crash running stops the actor dead and pays the
                        // crash bonus, doubled under doublePoints, with a flash.
                        this.crashTimer = 30;
                        this.speed = 0;
                        ++GameEngine.tallies[1];
                        GameEngine.roundScore += (GameEngine.doublePoints ? 5000 : 2500);
                        GameEngine.targetSpeed += 50;
                        GameEngine.redrawScore = true;
                        GameEngine.setCombo(31, 12);
                        GameEngine.flashColor = 11527664;
                        GameEngine.flashTimer = 1;
                    }
                    if (this.crashTimer >= 0) {
                        --this.crashTimer;
                        return;
                    }
                    break;
                }
                case 5: {
                    ++this.stageTicks;
                    // Any stage below 98 times out after 100 ticks into the leaving stage.
                    if (this.stage < 98 && this.stageTicks > 100) {
                        this.setAnimIndex(1);
                        this.stage = 98;
                        this.pace = -1536;
                    }
                    switch (this.stage) {
                        case 0: {
                            this.setAnimIndex(0);
                            this.sheet.selectFrame(0);
                            // halfWidth is a quarter of SpriteAnimation.curWidth as it stands
                            // after selectFrame(0).
                            this.halfWidth = SpriteAnimation.curWidth / 4;
                            this.speed = 17920;
                            if (Math.abs(GameEngine.player.lateral) < GameEngine.player.halfWidth) {
                                this.lateral = GameEngine.player.lateral + 2 * GameEngine.player.halfWidth;
                            }
                            else {
                                this.lateral = 0;
                            }
                            this.altitude = 0;
                            // For kind 5, speed is the gap ahead of the player (12800 + speed)
                            // rather than a movement added to distance.
                            this.distance = GameEngine.player.distance + 12800 + this.speed;
                            this.lift = 0;
                            this.stageTicks = 0;
                            this.stage = 1;
                            return;
                        }
                        case 1: {
                            this.lateral = 0;
                            this.altitude = 0;
                            this.lift = 0;
                            this.distance = GameEngine.player.distance + 12800 + this.speed;
                            // A boosting player pushes it back three times per tick: the first
                            // step, one pace step, and the second step, which is 4608 in all. It
                            // then leaves pace at -5 for later ticks.
                            if (GameEngine.player.state[2] != 0) {
                                this.pace = -20;
                                this.speed -= 1536;
                            }
                            // From 17920 with no boost, the gap grows by 1536 per tick, passes
                            // 37376 after 13 ticks (at 37888), and stage 2 starts on the next
                            // tick.
                            if (this.speed > 37376) {
                                this.flags &= 0xFFFBFFFF;
                                this.state[0] = 0;
                                this.stage = 2;
                            }
                            else if (this.pace == 0) {
                                this.pace = 1;
                            }
                            if (this.pace > 0) {
                                --this.pace;
                                this.speed += 1536;
                            }
                            else if (this.pace < 0) {
                                ++this.pace;
                                this.speed -= 1536;
                            }
                            if (GameEngine.player.state[2] != 0) {
                                this.pace = -5;
                                this.speed -= 1536;
                            }
                            if (this.speed > 55040) {
                                this.speed = 55040;
                                return;
                            }
                            // Pushed back to 17920 before engaging, it escapes to stage 99 with no
                            // award.
                            if (this.speed < 17920) {
                                this.speed = 17920;
                                this.stage = 99;
                                return;
                            }
                            break exitSwitch;
                        }
                        case 2: {
                            Actor.engaged = true;
                            // While engaged, a player at or past the road edge loses a quarter of
                            // its speed each tick.
                            if (Math.abs(GameEngine.player.lateral) >= TrackRenderer.roadHalfWidth) {
                                GameEngine.player.speed *= 6;
                                GameEngine.player.speed /= 8;
                            }
                            // Stage 2 ends with screen 16 once the player's speed / 512 is 20
                            // or less, which is a speed below 10752.
                            if (GameEngine.player.speed / 512 <= 20) {
                                this.setAnimIndex(1);
                                GameEngine.screen = 16;
                                this.stage = 98;
                                this.pace = -1536;
                                return;
                            }
                            // Without 0x40000, lateralStep steers toward the player by 5 per tick.
                            // After a hit, the push in state[0] is applied once as a third, then
                            // decays by 7/8 per tick until reaching 0 clears 0x40000. lateralStep
                            // stays within ±25.
                            if ((this.flags & 0x40000) == 0x0) {
                                if (this.lateral < GameEngine.player.lateral) {
                                    this.lateralStep += 5;
                                }
                                else if (this.lateral > GameEngine.player.lateral) {
                                    this.lateralStep -= 5;
                                }
                            }
                            else if (this.state[0] != 0) {
                                this.lateralStep = this.state[0] / 3;
                                this.state[0] = 0;
                            }
                            else {
                                this.lateralStep *= 7;
                                this.lateralStep /= 8;
                                if (this.lateralStep == 0) {
                                    this.flags &= 0xFFFBFFFF;
                                }
                            }
                            if (this.lateralStep > 25) {
                                this.lateralStep = 25;
                            }
                            else if (this.lateralStep < -25) {
                                this.lateralStep = -25;
                            }
                            this.lateral += this.lateralStep;
                            if (Math.abs(this.lateral) >= TrackRenderer.roadHalfWidth - 5) {
                                if (this.lateral < 0) {
                                    ++this.lateralStep;
                                }
                                else {
                                    this.lateralStep -= 2;
                                }
                            }
                            this.altitude = 0;
                            this.lift = 0;
                            // A boost pushes it back, a braking player (0x10000) draws it forward,
                            // and pace then steers its gap toward 37376 within ±10 steps of 256.
                            if (GameEngine.player.state[2] != 0) {
                                this.pace = -5;
                                this.speed -= 1536;
                            }
                            else if ((GameEngine.player.flags & 0x10000) != 0x0) {
                                this.pace = 0;
                                this.speed += 1536;
                            }
                            if (this.speed > 37376) {
                                --this.pace;
                            }
                            else {
                                ++this.pace;
                            }
                            if (this.pace > 10) {
                                this.pace = 10;
                            }
                            else if (this.pace < -10) {
                                this.pace = -10;
                            }
                            if (this.pace > 0) {
                                --this.pace;
                                this.speed += 256;
                                if (this.animIndex != 0) {
                                    this.setAnimIndex(0);
                                }
                            }
                            else if (this.pace < 0) {
                                ++this.pace;
                                this.speed -= 256;
                            }
                            if (this.speed > 55040) {
                                this.speed = 55040;
                                if (this.pace > 0) {
                                    this.pace = 0;
                                }
                            }
                            else if (this.speed < 17920) {
                                // Outrun down to 17920, it escapes while paying 5000 and raising
                                // targetSpeed.
                                this.speed = 17920;
                                this.stage = 99;
                                ++GameEngine.tallies[0];
                                GameEngine.roundScore += 5000;
                                // targetSpeed rounds up to the next multiple of 200: 350 becomes
                                // 400, and 400 becomes 600.
                                GameEngine.targetSpeed = (GameEngine.targetSpeed / 200 + 1) * 200;
                                GameEngine.redrawScore = true;
                                GameEngine.setCombo(37, 12);
                            }
                            this.distance = GameEngine.player.distance + 12800 + this.speed;
                            // Being pushed past roadHalfWidth + 3 pays the same award as being
                            // outrun.
                            if (Math.abs(this.lateral) >= TrackRenderer.roadHalfWidth + 3) {
                                this.stage = 98;
                                this.pace = -1536;
                                this.setAnimIndex(1);
                                ++GameEngine.tallies[0];
                                GameEngine.roundScore += 5000;
                                GameEngine.targetSpeed = (GameEngine.targetSpeed / 200 + 1) * 200;
                                GameEngine.redrawScore = true;
                                GameEngine.setCombo(37, 12);
                                return;
                            }
                            break exitSwitch;
                        }
                        case 98: {
                            Actor.engaged = false;
                            // Stage 98 drifts to the centre by 1 per tick and closes the gap by
                            // 1536 per tick until it is at 17920.
                            if (this.lateral > 0) {
                                --this.lateral;
                            }
                            else if (this.lateral < 0) {
                                ++this.lateral;
                            }
                            this.distance = GameEngine.player.distance + 12800 + this.speed;
                            this.speed -= 1536;
                            if (this.speed < 17920) {
                                this.speed = 17920;
                                this.stage = 99;
                                return;
                            }
                            break exitSwitch;
                        }
                        case 99: {
                            // Stage 99 retires the actor and releases bonusActor, engaged and
                            // spawnTimer; kind 10 ends the same way.
                            GameEngine.retireActor(this);
                            GameEngine.bonusActor = null;
                            Actor.engaged = false;
                            GameEngine.spawnTimer = 0;
                            break;
                        }
                    }
                    return;
                }
                case 6: {
                    // Both pushes decay by a sixteenth per tick, instead of halving as for kinds 2
                    // and 3.
                    if (this.state[1] != 0) {
                        this.distance += this.state[1];
                        this.state[1] -= this.state[1] >> 4;
                        // A sixteenth of 1 to 15 shifts to 0, so those are forced to 0.
                        if (this.state[1] >> 4 == 0) {
                            this.state[1] = 0;
                        }
                    }
                    if (this.state[0] != 0) {
                        this.lateral += this.state[0];
                        this.state[0] -= this.state[0] >> 4;
                        if (this.state[0] >> 4 == 0) {
                            this.state[0] = 0;
                        }
                    }
                    if (this.distance < GameEngine.player.distance - 256 || this.distance > GameEngine.player.distance + (TrackRenderer.viewDistance << 11)) {
                        GameEngine.retireActor(this);
                        return;
                    }
                    break;
                }
                case 8:
                case 9: {
                    // Kinds 8 and 9, including the lap marker, retire as soon as the player passes
                    // them.
                    if (this.distance < GameEngine.player.distance) {
                        GameEngine.retireActor(this);
                        return;
                    }
                    break;
                }
                case 10: {
                    ++this.stageTicks;
                    if (this.stage < 98) {
                        // Kind 10 leaves after 300 ticks, drifting away by lateralStep according to
                        // its facing. Before that, near an obstacle it goes to stage 50 or 51.
                        if (this.stageTicks <= 300) {
                            if (TrackRenderer.nearObstacle) {
                                // The choice reads byte 3 of the obstacle entry just passed: below
                                // 50 gives stage 50, otherwise stage 51. This check repeats every
                                // tick below stage 98.
                                if (TrackRenderer.obstacleTable[(TrackRenderer.obstacleIndex - 1) * 6 + 3] < 50) {
                                    this.stage = 50;
                                }
                                else {
                                    this.stage = 51;
                                }
                            }
                        }
                        else {
                            if (this.animIndex == 0) {
                                this.lateralStep = 2;
                            }
                            else {
                                this.lateralStep = -2;
                            }
                            this.stage = 98;
                        }
                    }
                    switch (this.stage) {
                        case 0: {
                            this.setAnimIndex(0);
                            // flags is replaced rather than ORed, so only bit 1 remains set.
                            this.flags = 1;
                            this.lateral = 128;
                            this.lift = 20;
                            this.distance = GameEngine.player.distance + 25600 + 300;
                            this.speed = GameEngine.player.speed;
                            this.lateralStep = 2;
                            this.stageTicks = 0;
                            this.hoverTicks = 0;
                            this.stage = 1;
                            Actor.engaged = true;
                            this.steerAverage = 0;
                            return;
                        }
                        case 1: {
                            this.distance = GameEngine.player.distance + 25600 + 200;
                            if (Actor.momentum < 0) {
                                // Lateral follows the change in steer, with steerAverage as the running
                                // average of steer. The step applies only while momentum is
                                // nonzero, and the 13/16 scaling each tick pulls lateral back
                                // toward 0.
                                this.lateral += (Actor.steer - this.steerAverage) * 3 / 2;
                            }
                            else if (Actor.momentum > 0) {
                                this.lateral += (Actor.steer - this.steerAverage) * 3 / 2;
                            }
                            this.steerAverage = (this.steerAverage + Actor.steer) / 2;
                            this.lateral *= 13;
                            this.lateral /= 16;
                            if (Actor.steer > 0) {
                                this.setAnimIndex(0);
                            }
                            else if (Actor.steer < 0) {
                                this.setAnimIndex(1);
                            }
                            // Player's screen row, the same as updateWithTarget's player row
                            // without the boost lift.
                            Actor.tempY = 106 + (TrackRenderer.cameraY - GameEngine.player.altitude >> 8) - TrackRenderer.cameraOffset;
                            // Lift rises by 2 per tick until it is within 50 of that row, and
                            // stage 2 then takes over.
                            if (Actor.tempY - this.lift > 50) {
                                this.lift += 2;
                            }
                            else {
                                this.stage = 2;
                            }
                            if (GameEngine.player.verticalSpeed < 0) {
                                --this.lift;
                            }
                            // A boost drops it by 5 and skips the rest of the tick.
                            if (GameEngine.player.state[2] != 0) {
                                this.lift -= 5;
                                return;
                            }
                            break exitSwitch;
                        }
                        case 2: {
                            this.distance = GameEngine.player.distance + 25600 + 200;
                            if (Actor.momentum < 0) {
                                this.lateral += (Actor.steer - this.steerAverage) / 2;
                            }
                            else if (Actor.momentum > 0) {
                                this.lateral += (Actor.steer - this.steerAverage) / 2;
                            }
                            this.steerAverage = (this.steerAverage + Actor.steer) / 2;
                            this.lateral *= 13;
                            this.lateral /= 16;
                            if (Actor.steer > 0) {
                                this.setAnimIndex(0);
                            }
                            else if (Actor.steer < 0) {
                                this.setAnimIndex(1);
                            }
                            if (this.pace > 0) {
                                --this.pace;
                            }
                            else if (this.pace < 0) {
                                ++this.pace;
                            }
                            // pace first eases toward 0, then takes the segment slope divided by
                            // 32, then is pulled toward row - 50 (minus 1 when greater, plus 2
                            // when smaller).
                            this.pace += (TrackRenderer.heightValues[TrackRenderer.segmentIndex + 1] - TrackRenderer.heightValues[TrackRenderer.segmentIndex]) / 32;
                            Actor.tempY = 106 + (TrackRenderer.cameraY - GameEngine.player.altitude >> 8) - TrackRenderer.cameraOffset;
                            if (this.lift > Actor.tempY - 50) {
                                --this.pace;
                            }
                            else if (this.lift < Actor.tempY - 50) {
                                this.pace += 2;
                            }
                            if (GameEngine.player.verticalSpeed < 0) {
                                --this.pace;
                            }
                            // During a boost, lift drops by 10 and is kept between row - 70 and
                            // row - 35 with pace zeroed. Otherwise it moves by pace within row -
                            // 65 and row - 35.
                            if (GameEngine.player.state[2] != 0) {
                                this.lift -= 10;
                                this.pace = 0;
                                if (this.lift > Actor.tempY - 35) {
                                    this.lift = Actor.tempY - 35;
                                }
                                else if (this.lift < Actor.tempY - 70) {
                                    this.lift = Actor.tempY - 70;
                                }
                            }
                            else {
                                this.lift += this.pace;
                                if (this.lift > Actor.tempY - 35) {
                                    this.lift = Actor.tempY - 35;
                                    this.pace = 0;
                                }
                                else if (this.lift < Actor.tempY - 65) {
                                    this.lift = Actor.tempY - 65;
                                    this.pace = 0;
                                }
                            }
                            // hoverTicks counts consecutive ticks that are both close above the
                            // player (lift > row - 57) and near centre (|lateral| < 10); any other
                            // tick resets it. Past 26 it sets the player's 0x2000000, which halves
                            // the player's speed each tick, and the actor leaves.
                            if (this.lift > Actor.tempY - 57 && Math.abs(this.lateral) < 10) {
                                ++this.hoverTicks;
                                if (this.hoverTicks > 26) {
                                    if ((GameEngine.player.flags & 0x2000000) == 0x0) {
                                        GameEngine.player.flags |= 0x2000000;
                                    }
                                    // It leaves against its facing here (animation 0 gives -2),
                                    // while the 300-tick timeout leaves with it (animation 0 gives
                                    // +2).
                                    this.stage = 98;
                                    if (this.animIndex == 0) {
                                        this.lateralStep = -2;
                                        return;
                                    }
                                    this.lateralStep = 2;
                                    return;
                                }
                                else {
                                    // color steps through five fixed values as hoverTicks passes
                                    // 4, 8, 12 and 16. updateWithTarget draws its line in that
                                    // color.
                                    if (this.hoverTicks > 16) {
                                        this.color = 16777215;
                                        return;
                                    }
                                    if (this.hoverTicks > 12) {
                                        this.color = 16711680;
                                        return;
                                    }
                                    if (this.hoverTicks > 8) {
                                        this.color = 16744192;
                                        return;
                                    }
                                    if (this.hoverTicks > 4) {
                                        this.color = 16776960;
                                        return;
                                    }
                                    this.color = 65280;
                                    return;
                                }
                            }
                            else {
                                this.hoverTicks = 0;
                                return;
                            }
                        }
                        case 50: {
                            this.hoverTicks = 0;
                            // Obstacle stages follow the full change in steer, without the 3/2 or
                            // 1/2 factor of stages 1 and 2.
                            if (Actor.momentum < 0) {
                                this.lateral += Actor.steer - this.steerAverage;
                            }
                            else if (Actor.momentum > 0) {
                                this.lateral += Actor.steer - this.steerAverage;
                            }
                            this.steerAverage = (this.steerAverage + Actor.steer) / 2;
                            this.lateral *= 13;
                            this.lateral /= 16;
                            if (Actor.steer > 0) {
                                this.setAnimIndex(0);
                            }
                            else if (Actor.steer < 0) {
                                this.setAnimIndex(1);
                            }
                            // Stage 50 sinks by 5 per tick down to 20 and returns to stage 1 once
                            // the obstacle is gone.
                            if (this.lift > 20) {
                                this.lift -= 5;
                            }
                            this.distance = GameEngine.player.distance + 25600 + 200;
                            if (!TrackRenderer.nearObstacle) {
                                this.stage = 1;
                                return;
                            }
                            break exitSwitch;
                        }
                        case 51: {
                            this.hoverTicks = 0;
                            if (Actor.momentum < 0) {
                                this.lateral += Actor.steer - this.steerAverage;
                            }
                            else if (Actor.momentum > 0) {
                                this.lateral += Actor.steer - this.steerAverage;
                            }
                            this.steerAverage = (this.steerAverage + Actor.steer) / 2;
                            this.lateral *= 13;
                            this.lateral /= 16;
                            if (Actor.steer > 0) {
                                this.setAnimIndex(0);
                            }
                            else if (Actor.steer < 0) {
                                this.setAnimIndex(1);
                            }
                            // Stage 51 rises by 5 per tick up to row - 20 and returns to stage 2
                            // once the obstacle is gone.
                            this.lift += 5;
                            Actor.tempY = 106 + (TrackRenderer.cameraY - GameEngine.player.altitude >> 8) - TrackRenderer.cameraOffset;
                            if (this.lift > Actor.tempY - 20) {
                                this.lift = Actor.tempY - 20;
                            }
                            this.distance = GameEngine.player.distance + 25600 + 200;
                            if (!TrackRenderer.nearObstacle) {
                                this.stage = 2;
                                return;
                            }
                            break exitSwitch;
                        }
                        case 98: {
                            Actor.engaged = false;
                            this.hoverTicks = 0;
                            this.distance = GameEngine.player.distance + 25600 + 200;
                            // Stage 98 sinks 3 per tick and slides by lateralStep until lift reaches
                            // 20.
                            if (this.lift > 20) {
                                this.lift -= 3;
                                this.lateral += this.lateralStep;
                                return;
                            }
                            this.stage = 99;
                            return;
                        }
                        case 99: {
                            GameEngine.retireActor(this);
                            GameEngine.bonusActor = null;
                            Actor.engaged = false;
                            GameEngine.spawnTimer = 0;
                            break;
                        }
                    }
                    return;
                }
                case 11: {
                    // Kinds 11 and 12 move at 80% of the player's speed, so the player gains a
                    // fifth of its speed on them each tick. Kind 11 retires once more than 256
                    // behind, and kind 12 as soon as it is behind.
                    this.distance += GameEngine.player.speed * 80 / 100;
                    if (this.distance < GameEngine.player.distance - 256) {
                        GameEngine.retireActor(this);
                        return;
                    }
                    break;
                }
                case 12: {
                    this.distance += GameEngine.player.speed * 80 / 100;
                    if (this.distance < GameEngine.player.distance) {
                        GameEngine.retireActor(this);
                        break;
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Runs once per player draw, between the player path's placement and the shadow draw. It
     * handles the first set effect bit in a fixed order and creates kind 7 effects at the screen
     * point in tempX and tempY. It then advances the state[5] tick counter and clears bits 0x100
     * to 0x4000, so those effects show only while tick keeps setting them.
     */
    public final void spawnTrail() {
        int lastSpriteFlag = 0;
        // Braking takes priority only before the finish. It spawns nothing but blocks every later
        // effect.
        if ((this.flags & 0x10000) != 0x0 && GameEngine.finishPlace == -1) {
            lastSpriteFlag = 65536;
        }
        else if ((this.flags & 0x100) != 0x0) {
            lastSpriteFlag = 256;
            // Off road, the row jitters by 2 on odd ticks, and a dust effect appears every 8th
            // tick, using animation 3 left of centre and 2 otherwise.
            Actor.tempY += (this.state[5] & 0x1) << 1;
            if ((this.state[5] & 0x7) == 0x0) {
                (Actor.spawned = new Actor(GameEngine.sprites[33], 7, null, false)).setAnimIndex((this.lateral < 0) ? 3 : 2);
                Actor.spawned.lateral = Actor.tempX;
                Actor.spawned.altitude = Actor.tempY - 16;
                Actor.spawned.distance = -1;
                GameEngine.spawnActor(Actor.spawned);
            }
        }
        else if ((this.flags & 0x1800) != 0x0) {
            lastSpriteFlag = 6144;
            // The column jitters by 2 on odd ticks. 0x800 and 0x1000 each add a side effect, one
            // pixel right or left, whose variant depends on 0x2000.
            Actor.tempX += (this.state[5] & 0x1) << 1;
            if ((this.flags & 0x800) != 0x0) {
                (Actor.spawned = new Actor(GameEngine.sprites[33], 7, null, false)).setAnimIndex(((this.flags & 0x2000) != 0x0) ? 5 : 6);
                Actor.spawned.lateral = Actor.tempX + 1;
                Actor.spawned.altitude = Actor.tempY - 8;
                Actor.spawned.distance = 1;
                GameEngine.spawnActor(Actor.spawned);
            }
            if ((this.flags & 0x1000) != 0x0) {
                (Actor.spawned = new Actor(GameEngine.sprites[33], 7, null, false)).setAnimIndex(((this.flags & 0x2000) != 0x0) ? 7 : 8);
                Actor.spawned.lateral = Actor.tempX - 1;
                Actor.spawned.altitude = Actor.tempY - 8;
                Actor.spawned.distance = 1;
                GameEngine.spawnActor(Actor.spawned);
            }
        }
        else if ((this.flags & 0x400) != 0x0) {
            lastSpriteFlag = 1024;
            // The 0x400 trail spawns only while the 0x80000 slide is active, and its variant
            // depends on whether a key in 0x904 was pressed.
            if ((this.flags & 0x80000) != 0x0) {
                (Actor.spawned = new Actor(GameEngine.sprites[33], 7, null, false)).setAnimIndex(((GameEngine.pressedKeys & 0x904) != 0x0) ? 0 : 1);
                Actor.spawned.lateral = Actor.tempX;
                Actor.spawned.altitude = Actor.tempY - 16;
                Actor.spawned.distance = -1;
                GameEngine.spawnActor(Actor.spawned);
            }
        }
        else if ((this.flags & 0x4000) != 0x0) {
            lastSpriteFlag = 16384;
            (Actor.spawned = new Actor(GameEngine.sprites[33], 7, null, false)).setAnimIndex(15);
            Actor.spawned.lateral = Actor.tempX;
            Actor.spawned.altitude = Actor.tempY - 16;
            Actor.spawned.distance = -1;
            GameEngine.spawnActor(Actor.spawned);
        }
        else if ((this.flags & 0x200) != 0x0) {
            lastSpriteFlag = 512;
            // The boost effect (0x200) appears every second tick.
            if ((this.state[5] & 0x1) == 0x0) {
                (Actor.spawned = new Actor(GameEngine.sprites[33], 7, null, false)).setAnimIndex(9);
                Actor.spawned.lateral = Actor.tempX;
                Actor.spawned.altitude = Actor.tempY - 16;
                Actor.spawned.distance = -1;
                GameEngine.spawnActor(Actor.spawned);
            }
        }
        else if ((this.flags & 0x2000000) != 0x0) {
            // The variant is frameTick % 5.
            Actor.spawned = new Actor(GameEngine.sprites[35], 7, null, false);
            Actor.spawned.setAnimIndex(GameEngine.frameTick % 5);
            Actor.spawned.lateral = Actor.tempX;
            GameEngine.sprites[35].selectFrame(0);
            Actor.spawned.altitude = Actor.tempY - 16;
            Actor.spawned.distance = -1;
            GameEngine.spawnActor(Actor.spawned);
        }
        else {
            // With no effect bit, the row bumps down by 1 every tempDist ticks, at least every
            // 2nd. For example, maxSpeed 204800 and speed 122880 give 81920 / 8191 = 10, and a
            // speed near or above maxSpeed bumps every 2nd tick.
            Actor.tempDist = (Actor.maxSpeed - this.speed) / 8191;
            if (Actor.tempDist < 2) {
                Actor.tempDist = 2;
            }
            if (this.state[5] % Actor.tempDist == 0) {
                ++Actor.tempY;
            }
        }
        ++this.state[5];
        // Clears 0x100 through 0x4000 in one mask: 0x100, 0x200, 0x400, 0x800, 0x1000, 0x2000 and
        // 0x4000.
        this.flags &= 0xFFFF80FF;
        // The local variable shadows the static one, and only this final copy publishes the chosen
        // bit.
        Actor.lastSpriteFlag = lastSpriteFlag;
    }
}
