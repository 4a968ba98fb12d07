/*
 * A racing truck: an animated body, a trail pickup, a heading, a speed model and race progress.
 * steer turns frameFixed at once and moves heading one unit toward it, and updateSpeed turns
 * throttle, gear, nitro, damage and crashes into moveLength. simulate moves three trucks together
 * in substeps, using computeMove for trial moves and collides plus corner tests for contacts.
 * syncBody then applies the whole-unit move in cellX and cellY to the body and keeps the fraction.
 * updateTargets rebuilds the bounding box from the frame. passWaypoint and updateDistance track
 * progress through the waypoint pairs in GameData.positions, which start at index 6.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Truck {

    public AnimatedSprite body;
    public Pickup trail;
    public Sprite sprite;
    public int type;
    public boolean active;
    public boolean ready;
    public int place;
    public int laps;
    public int slot;
    public int score;
    public boolean finished;
    public int finishTime;
    public int distance;
    public boolean needsCheck;
    public boolean wasHit;

    public boolean useGearBias;
    public int waypointIndex;
    public int lastStep;
    public int boundLeft;
    public int boundRight;
    public int boundTop;
    public int boundBottom;
    public int hitLeft;
    public int hitRight;
    public int hitTop;
    public int hitBottom;
    public int cellX;
    public int cellY;
    public int gear;
    public int moveLength;
    public int speedValue;
    public int frameMark;
    public int contactFlags;
    public int slideFrames;
    public int slideOffset;
    public int counter;
    public int nitroOn;

    /**
     * Fixed-point distance covered so far in the current simulate call.
     */
    private int velocity;
    /**
     * Set by simulate when a truck is stopped, and read by the next updateSpeed to brake harder
     * toward zero.
     */
    private boolean crashed;
    /**
     * Fixed-point share of moveLength that is added for each of the five substeps.
     */
    private int accel;
    private int baseSpeed;
    private int throttle;
    private int nitroBonus;
    private int gearBias;
    /**
     * Fixed-point remainder of the last move that syncBody kept, added to the next computeMove.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Units per direction frame: heading and frameFixed count in these units, so getFrame divides
     * by scale and a zero scale would fail there.
     */
    private int scale;
    private int bodyX;
    private int bodyY;
    /**
     * Direction of travel in scale units. It trails frameFixed by one unit per steer call, so
     * movement lags the drawn frame while turning.
     */
    private int heading;
    private int frameFixed;
    private int subFrame;

    private static final int turnStep = GfxUtil.toFixed(5);
    /**
     * angleCache and scratch are static buffers shared by all trucks, so collides and simulate
     * must not run on two trucks at once.
     */
    private static int[] angleCache = new int[4];
    private static int[] scratch = new int[24];

    /**
     * Sixteen direction pairs: entry 2 * dir is the x component and 2 * dir + 1 the y component,
     * as computeMove and angleOf read them.
     */
    public static final int[] dirOffsets = new int[]{
            GfxUtil.interpolate(1, 1, 0),
            0,
            GfxUtil.interpolate(1, 0, 9701),
            GfxUtil.interpolate(-1, 0, 2425),
            GfxUtil.interpolate(1, 0, 8944),
            GfxUtil.interpolate(-1, 0, 4472),
            GfxUtil.interpolate(1, 0, 4961),
            GfxUtil.interpolate(-1, 0, 8682),
            0,
            GfxUtil.interpolate(-1, 1, 0),
            GfxUtil.interpolate(-1, 0, 4961),
            GfxUtil.interpolate(-1, 0, 8682),
            GfxUtil.interpolate(-1, 0, 8944),
            GfxUtil.interpolate(-1, 0, 4472),
            GfxUtil.interpolate(-1, 0, 9701),
            GfxUtil.interpolate(-1, 0, 2425),
            GfxUtil.interpolate(-1, 1, 0),
            0,
            GfxUtil.interpolate(-1, 0, 9701),
            GfxUtil.interpolate(1, 0, 2425),
            GfxUtil.interpolate(-1, 0, 8944),
            GfxUtil.interpolate(1, 0, 4472),
            GfxUtil.interpolate(-1, 0, 4961),
            GfxUtil.interpolate(1, 0, 8682),
            0,
            GfxUtil.interpolate(1, 1, 0),
            GfxUtil.interpolate(1, 0, 4961),
            GfxUtil.interpolate(1, 0, 8682),
            GfxUtil.interpolate(1, 0, 8944),
            GfxUtil.interpolate(1, 0, 4472),
            GfxUtil.interpolate(1, 0, 9701),
            GfxUtil.interpolate(1, 0, 2425)
    };

    public static final int maxSpeed;
    /**
     * Sprite matched to the current waypoint pair, taken from GameData.sprites by pair number.
     */
    public Sprite road;

    // RaceScene's per-truck state: respawn, targets, steering locks, stuck counts and gate jitter.
    public boolean respawnPending;
    public int targetIndex;
    public boolean locked;
    public int lockFlags;
    public int cooldown;
    public boolean onGoal;
    public int boosted;
    public int heavy;
    public int stuckCount;
    public int slowTicks;
    public int jitterX;
    public int jitterY;
    public int lastContact;
    public Sprite lastRoad;
    public boolean controlled;

    static {
        maxSpeed = GfxUtil.interpolate(1, 0, 9999);
    }

    public Truck(int type) {
        initBody(type);
    }

    /**
     * slot indexes GameData.damage and GameData.maxDamage; once the damage reaches its maximum the
     * target speed is zero.
     */
    public final void updateSpeed(int slot) {
        // Normal acceleration per call is throttle; nitro raises it to 20 and adds nitroBonus to
        // the target.
        int step = throttle;
        int targetSpeed;
        if (GameData.damage[slot] >= GameData.maxDamage[slot]) {
            targetSpeed = 0;
        } else {
            targetSpeed = baseSpeed + gear + 0;
        }
        int decel = 2;
        if (crashed) {
            targetSpeed = 0;
            decel = 10;
        }

        if (nitroOn != 0) {
            step = 20;
            targetSpeed += nitroBonus;
        }

        if (targetSpeed < 0) {
            targetSpeed = 0;
        }

        // Below the target, speed rises by step but never past the target. Above it, speed falls
        // by decel toward zero. Example: speed 30, target 20 and decel 2 give 28.
        int newSpeed = Math.min(speedValue + step, targetSpeed);
        if (speedValue <= targetSpeed) {
            speedValue = newSpeed;
        } else {
            newSpeed = Math.max(speedValue - decel, 0);
            speedValue = newSpeed;
        }

        int bias = 0;
        if (useGearBias) {
            bias = gearBias;
        }

        // The remainder of each division by five carries over. Example: speed 12, subFrame 4 and
        // no bias give 16, so moveLength 3 and subFrame 1.
        int frameVal = speedValue + subFrame + bias;
        if (frameVal < 0) {
            frameVal = 0;
        }

        subFrame = frameVal % 5;
        moveLength = frameVal / 5;
    }

    // Moves the three trucks in five substeps, stopping any truck that runs
    // into the next one or into the track.
    public static final void simulate(Truck[] trucks) {
        int i;
        Truck t0;
        // Handles exactly three trucks. accel is moveLength divided by turnStep (five), and
        // velocity gains accel per substep, so the substeps try one fifth up to the whole move.
        // Example: moveLength 10 tries offsets 2, 4, 6, 8 and 10.
        for (i = 0; i < 3; i++) {
            t0 = trucks[i];
            t0.velocity = 0;
            t0.accel = GfxUtil.fixedDivide(GfxUtil.toFixed(t0.moveLength), turnStep);
            t0.crashed = false;
        }

        for (i = 0; i < 5; i++) {
            int j;
            Truck t1;
            for (j = 0; j < 3; j++) {
                t1 = trucks[j];
                if (!t1.crashed) {
                    // moveLength holds the trial offset only while computeMove works out the move, then
                    // is restored.
                    int saved = t1.moveLength;
                    t1.moveLength = GfxUtil.fromFixed(t1.velocity + t1.accel);
                    t1.computeMove(t1.getDirection());
                    t1.moveLength = saved;
                }
            }

            for (j = 0; j < 3; j++) {
                t1 = trucks[j];
                // Each truck is paired with the next one modulo three, so the pairs 0-1, 1-2 and
                // 2-0 are each tested once per substep.
                Truck t2 = trucks[(j + 1) % 3];
                int frameOdd = t1.getFrame();
                int frameEven = t2.getFrame();
                // Corner tests only run when both truck types are enabled in
                // GameData.enabledFlags.
                if (GameData.enabledFlags[t1.type] && GameData.enabledFlags[t2.type]) {
                    RaceScene.fillCornerAll(scratch, t2, frameEven);
                    int res = 0;

                    for (int k = 0; k < 4; k++) {
                        RaceScene.fillCornerSet(angleCache, t1, frameOdd, k);
                        res |= GfxUtil.findSector(angleCache, scratch);
                    }

                    // When the corner sets meet, each truck whose move (cellX, cellY) has a
                    // non-negative dot product with the centre difference t2 minus t1 is stopped;
                    // for t1 that means a move toward t2 or across it.
                    if ((res & 2) != 0) {
                        int dx = t2.body.getCenterX() - t1.body.getCenterX();
                        int dy = t2.body.getCenterY() - t1.body.getCenterY();
                        int dot = t1.cellX * dx + t1.cellY * dy;
                        if (dot >= 0) {
                            t1.crashed = true;
                        }

                        dot = t2.cellX * dx + t2.cellY * dy;
                        if (dot >= 0) {
                            t2.crashed = true;
                        }
                    }
                }

                if (GameData.enabledFlags[t1.type] && t1.collides()) {
                    t1.crashed = true;
                }

                // needsCheck is set just before the test, so only i == 0 and crashed decide the
                // branch.
                t1.needsCheck = true;
                if (i == 0 && t1.crashed && t1.needsCheck) {
                    // A truck stopped in the first substep recomputes a zero-length move, so cellX
                    // and cellY fall back to whatever the kept offset alone gives.
                    int saveIdx = t1.moveLength;
                    t1.moveLength = GfxUtil.fromFixed(0);
                    t1.computeMove(t1.getDirection());
                    t1.moveLength = saveIdx;
                    t1.needsCheck = false;
                }
            }

            for (j = 0; j < 3; j++) {
                t0 = trucks[j];
                if (!t0.crashed) {
                    t0.velocity += t0.accel;
                }
            }
        }

    }

    // Tests the truck's bounds against the collision data of every tile it covers.
    public final boolean collides() {
        // The box from updateTargets is shifted by the trial move in cellX and cellY before being
        // tested.
        boolean collided = false;
        int frame = getFrame();
        byte[] mapData = GameCanvas.getData(0);
        int baseX = cellX;
        int baseY = cellY;
        int minX = baseX + boundLeft;
        int maxX = baseX + boundRight;
        int minY = baseY + boundTop;
        int maxY = baseY + boundBottom;
        // Tiles are 40 units square. Example: minX 30 and maxX 90 cover tile columns 0 to 2, so
        // cols is 3; the loop then walks the covered tiles row by row.
        int minCell = minX / 40;
        int maxCell = maxX / 40;
        int minRow = minY / 40;
        int maxRow = maxY / 40;
        int cols = maxCell - minCell + 1;
        int rows = maxRow - minRow + 1;
        int total = cols * rows;

        int idx;
        for (int cell = 0; cell < total; cell++) {
            int tileX = minCell + cell % cols;
            int tileY = minRow + cell / cols;
            // Cell values start at 1, so 0 gives -1 and the tile is skipped as empty.
            idx = GameData.layer.getCell(tileX, tileY) - 1;
            if (idx >= 0) {
                // Each tile's entry in the map data gives the offset of its collision shape.
                int polyOffset = GfxUtil.readShortAt(mapData, 582, idx);
                byte polyType;
                // Shape type 1 is a list of entries tested against the truck; any other type
                // counts as a hit.
                if ((polyType = mapData[polyOffset]) == 1) {
                    polyOffset++;

                    // Entries of six bytes follow while the high bit of the last two bytes is set.
                    int count;
                    for (count = 1; (mapData[polyOffset + 6 * count - 2] & 128) != 0 || (mapData[polyOffset + 6 * count - 1] & 128) != 0; ++count) {
                    }

                    int set = 0;

                    for (int z = 0; z < count; set += 6) {
                        // Entry coordinates run over 64 per tile and are scaled to 40 units, then
                        // placed at the tile origin. Example: 32 in tile column 2 gives 32 * 40 /
                        // 64 + 80 = 100.
                        scratch[set + 0] = mapData[polyOffset + set + 0] * 40 / 64 + tileX * 40;
                        scratch[set + 1] = mapData[polyOffset + set + 1] * 40 / 64 + tileY * 40;
                        scratch[set + 2] = mapData[polyOffset + set + 2] * 40 / 64 + tileX * 40;
                        scratch[set + 3] = mapData[polyOffset + set + 3] * 40 / 64 + tileY * 40;
                        scratch[set + 4] = mapData[polyOffset + set + 4];
                        scratch[set + 5] = mapData[polyOffset + set + 5];
                        ++z;
                    }

                    // Unlike the truck-pair test, only corner set 0 of this truck is tested; bit 4
                    // of the result marks a hit.
                    RaceScene.fillCornerSet(angleCache, this, frame, 0);
                    int res = GfxUtil.findSector(angleCache, scratch);
                    collided |= (res & 4) != 0;
                } else {
                    collided = true;
                }
            }
        }

        return collided;
    }

    /**
     * Works out a move of moveLength units along direction dir from the kept sub-pixel offset;
     * cellX and cellY take the whole part.
     */
    public final void computeMove(int dir) {
        // Example: if the direction's x component were one whole unit, moveLength 3 with a kept
        // half-unit offset would give bodyX 3.5 units and cellX 3.
        int fixed = GfxUtil.toFixed(moveLength);
        int dirIndex = 2 * dir;
        int dx = dirOffsets[dirIndex];
        int dy = dirOffsets[dirIndex + 1];
        bodyX = GfxUtil.fixedMultiply(dx, fixed) + offsetX;
        bodyY = GfxUtil.fixedMultiply(dy, fixed) + offsetY;
        cellX = GfxUtil.fromFixed(bodyX);
        cellY = GfxUtil.fromFixed(bodyY);
    }

    public final int centerX() {
        return (boundLeft + boundRight) / 2;
    }

    public final int centerY() {
        return (boundTop + boundBottom) / 2;
    }

    /**
     * Returns the direction index whose dirOffsets vector has the largest absolute dot product
     * with (a, b), so a direction and its opposite score alike. The signs choose the first of five
     * neighbouring directions to check. Example: a and b both positive check directions 12 to 15
     * and 0, and ties keep the earlier one.
     */
    public static final int angleOf(int a, int b) {
        int sa = GfxUtil.sign(a);
        int sb = GfxUtil.sign(b);
        int rotated = 3 * sb;
        int haly = (rotated - sa > 0) ? 2 : 0;
        if (sa == sb) {
            ++haly;
        }

        int bestAbs = -1;
        int bestIndex = -1;
        int fa = GfxUtil.toFixed(a);
        int fb = GfxUtil.toFixed(b);

        for (int y = 0; y < 10; y += 2) {
            int z = 8 * haly + y;
            int mz = z % 32;
            int dx = dirOffsets[mz];
            int dy = dirOffsets[mz + 1];
            int v = GfxUtil.fixedMultiply(fa, dx) + GfxUtil.fixedMultiply(fb, dy);
            int absv = Math.abs(v);
            if (absv > bestAbs) {
                bestAbs = absv;
                bestIndex = mz;
            }
        }

        return bestIndex / 2;
    }

    /**
     * Travel direction from heading; getFrame uses frameFixed instead, which is the frame that is
     * drawn and tested.
     */
    public final int getDirection() {
        int frameIndex = heading / scale % 16;
        return frameIndex;
    }

    /**
     * a and b are waypoint indices. They are turned into pair numbers to read row a, column b of
     * the current level's route table, whose width is the number of pairs. Example: a 8 and b 10
     * read row 1, column 2; a stored 3 returns 10, and -1 means no link.
     */
    public static final int pickLinkedWaypoint(int a, int b) {
        byte[] mapData = GameCanvas.getData(0);
        int frame = GameData.getRouteTable(GameData.level);
        int ax = (a - 6) / 2;
        int ay = (b - 6) / 2;
        int height = (GameData.positions.length - 6) / 2;
        byte v = mapData[frame + ax * height + ay];
        return v != -1 ? (v - 1) * 2 + 6 : -1;
    }

    /**
     * Returns the pair before waypointIndex, wrapping from the first pair at 6 to the last pair.
     */
    public final int previousWaypoint() {
        return (waypointIndex >= 8 ? waypointIndex : GameData.positions.length) - 2;
    }

    public final int getFrame() {
        int frameIndex = frameFixed / scale;
        return frameIndex % 16;
    }

    public final void passWaypoint() {
        // Passing the first waypoint counts a lap in score; the race ends on the pass made with
        // score already at 3 while GameData.level is below 16.
        if (waypointIndex == 6) {
            if (GameData.level < 16 && score == 3) {
                finishTime = (int) (GameCanvas.lastFrameTime - GameData.raceStart);
                finished = true;
            }

            ++score;
        }

        // Each waypoint passed adds one whole unit of 65536; updateDistance adds only the fraction.
        distance += 65536;
        // Wraps to the first pair at index 6 after the last pair.
        waypointIndex += 2;
        if (waypointIndex >= GameData.positions.length) {
            waypointIndex = 6;
        }

        road = GameData.sprites[(waypointIndex - 6) / 2];
    }

    /**
     * The image slot is 13 + 2 * type, and the trail is a 15 by 15 kind 2 pickup.
     */
    private void initBody(int type) {
        this.type = type;
        Image[] texture = new Image[1];
        texture[0] = GfxUtil.getImage(13 + 2 * type + 0);
        body = new AnimatedSprite(texture, 4732);
        trail = new Pickup(2, 15, 15);
    }

    public final void resetRoad() {
        // -1 marks no current waypoint; the road is kept as it was.
        if (waypointIndex != -1) {
            road = GameData.sprites[(waypointIndex - 6) / 2];
        }
    }

    public final boolean isWallHit(int flag) {
        return flag != 0 && (flag & 4) != 0;
    }

    /**
     * Moves the body by the whole-unit move and keeps the fraction. Example: bodyX 3.5 units with
     * cellX 3 leaves offsetX at half a unit for the next computeMove.
     */
    public final void syncBody() {
        offsetX = bodyX - GfxUtil.toFixed(cellX);
        offsetY = bodyY - GfxUtil.toFixed(cellY);
        body.move(cellX, cellY);
        lastStep = 0;
    }

    /**
     * Restarts progress at the first waypoint pair with zero speed, gear and nitro, rewinds the
     * trail and rebuilds the bounding box from the current body position.
     */
    public final void resetState(boolean resume) {
        score = 0;
        finishTime = 0;
        finished = false;
        waypointIndex = 6;
        distance = 0;
        speedValue = 0;
        moveLength = 0;
        gear = 0;
        counter = 0;
        nitroOn = 0;
        trail.reset();
        updateTargets(resume);
    }

    public final void clearContact() {
        contactFlags = 0;
    }

    /**
     * Puts heading and frameFixed on the same frame, so no turn lag remains.
     */
    public final void setFrame(int frame) {
        int v = frame * scale;
        heading = v;
        frameFixed = v;
    }

    /**
     * Sets the speed model: baseSpeed from skin, stat1 and stats[id][0]; throttle from level,
     * stat2 and stats[id][1]; scale from turn plus stat2 / 3. gearBias is (stat3 + stats[id][2]) *
     * 2 - 10, so a sum of 5 gives 0 and 7 gives 4. scale must come out non-zero.
     */
    public final void configure(int skin, int level, int speed, int turn, int[][] stats, int stat1, int stat2, int stat3, int stat4, int id) {
        baseSpeed = skin + stat1 + stats[id][0];
        throttle = level + stat2 + stats[id][1];
        nitroBonus = speed;
        scale = turn + stat2 / 3;
        gearBias = (stat3 + stats[id][2]) * 2 - 10;
    }

    public final void steer(int turn) {
        // A full turn is 16 frames of scale units, and frameFixed may lead heading by at most 5
        // frames.
        int range = 16 * scale;
        int max = 5 * scale;
        int delta = (scale - 1) * turn;
        // While slideFrames is above 4 the turn input piles up in slideOffset, adding to the turn;
        // otherwise it is cleared.
        if (slideFrames > 4) {
            slideOffset += (scale - 1) * turn;
        } else {
            slideOffset = 0;
        }

        int s1 = GfxUtil.sign(turn);
        int tempNext = frameFixed + delta + slideOffset;
        int next = GfxUtil.mod(tempNext, range);
        int diff = GfxUtil.wrapDelta(heading, next, range);
        // A lead past the limit is clamped to heading plus or minus the limit in the turn's
        // direction, which defaults to positive when turn is 0.
        if (Math.abs(diff) > max) {
            if (s1 == 0) {
                s1 = 1;
            }

            next = GfxUtil.mod(heading + s1 * max, range);
            diff = GfxUtil.wrapDelta(heading, next, range);
        }

        // Example: scale 4, turn 1, no slide and both angles at 0 give delta 3, so frameFixed
        // becomes 3 and heading moves one unit toward it.
        frameFixed = next;
        if (diff != 0) {
            int s2 = GfxUtil.sign(diff);
            delta = 1;
            heading = GfxUtil.mod(heading + s2 * delta, range);
        }
    }

    public final void updateTargets(boolean resume) {
        int values = 4;
        int frame = frameFixed / scale % 16;
        // cornerOffsets holds four values per frame, two corner points relative to the body.
        // Example: frame 3 reads entries 12 to 15.
        int offset = frame * values;
        hitLeft = body.posX + GameData.cornerOffsets[offset + 0];
        hitTop = body.posY + GameData.cornerOffsets[offset + 1];
        hitRight = body.posX + GameData.cornerOffsets[offset + 2];
        hitBottom = body.posY + GameData.cornerOffsets[offset + 3];
        // hit fields keep the raw corners, while the bound fields are ordered so that boundLeft is
        // at most boundRight and boundTop at most boundBottom.
        if (hitLeft < hitRight) {
            boundLeft = hitLeft;
            boundRight = hitRight;
        } else {
            boundLeft = hitRight;
            boundRight = hitLeft;
        }

        if (hitTop < hitBottom) {
            boundTop = hitTop;
            boundBottom = hitBottom;
        } else {
            boundTop = hitBottom;
            boundBottom = hitTop;
        }

    }

    public final void updateDistance() {
        int previous = previousWaypoint();
        int rx = body.getCenterX() - GameData.positions[waypointIndex];
        int ry = body.getCenterY() - GameData.positions[waypointIndex + 1];
        int rMax = Math.abs(rx);
        int rMin = Math.abs(ry);
        int dx = GameData.positions[previous] - GameData.positions[waypointIndex];
        int dy = GameData.positions[previous + 1] - GameData.positions[waypointIndex + 1];
        dx = Math.max(1, Math.abs(dx));
        dy = Math.max(1, Math.abs(dy));
        // The factor is derived from the larger of the x and y distances to the current waypoint,
        // and values of a whole unit (65536) or more are replaced by maxSpeed.
        int factor = GfxUtil.interpolate(1, 0, Math.max(rMax, rMin));
        if (factor >= 65536) {
            factor = maxSpeed;
        }

        // Dropping the old fraction first means repeated calls replace the fractional progress
        // instead of piling it up on the whole waypoint count.
        distance = GfxUtil.floorFixed(distance);
        distance += 65536 - factor;
    }

    /**
     * Places the trail on the body and ticks it with no extra time, so only GameCanvas.frameTime
     * counts down its timer.
     */
    public final void syncTrail(int dt) {
        trail.posX = body.posX;
        trail.posY = body.posY;
        trail.tick(0);
    }
}
