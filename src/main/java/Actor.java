/*
 * Simulates each rider and short-lived effect on a track of 512-unit segments, and draws it.
 * updatePlayer turns keys into a target speed, gear, steering and tricks, while updateAi picks a
 * speed and a riding line. move then carries the actor along and across the road, with hills,
 * jumps and landings. collide, tryKick and separate handle contact between riders, and crash and
 * updateCrash run a fall until the rider recovers or the game changes state. projectTo stores
 * screen coordinates that drawShadow and draw read, so it must run before them each frame. Statics
 * such as the boost gauge, shake timer, target slot and effect ring are shared by all actors.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A rider on the road (kind 0 the player, kinds 0..3 rivals after initLevel) or an effect (kind 4).
 *
 * Units follow GameCanvas: dt is in 4096ths of a second, speeds are m/s in 12-bit fixed point
 * (4096 = 1 m/s), angles are 2048 to the turn. The track is segmentCount segments of 512 units;
 * (speed * dt >> 12) / 80 is the distance in units, as in GameCanvas.updateGame, so 1 m is about
 * 51 units. lateralPos is centred on the road, whose edges are at -arenaWidth and +arenaWidth.
 * ResourceLoader.cosTable is read as GameCanvas reads it: cosTable[a] is the cosine of a and
 * cosTable[(512 - a) & 2047] its sine.
 */
final class Actor {
    // Shared sprites set by the loader: the player's bike, effects/banners (slot 15), markers (slot 21).
    static Sprite carSprite;
    static Sprite effectsSprite;
    static Sprite panelSprite;
    static Object sharedModel;
    static Object shapeData;
    /** Per-track riding lines: n triples of (segment, signed lateral in 128ths of the half road, unused). */
    static byte[][] trackPatterns;
    static int maxSpeed;        // the config's speeds[2]: the ceiling of the rivals' catch-up
    /**
     * Also scales the curve's outward pull in move; 0 gives full steering at any speed and no
     * pull.
     */
    static int turnRate;        // the config's speeds[1]: full steering from this speed on
    /**
     * Raised by every constructor; dispose does not lower it.
     */
    static int count;
    static int nextId;
    static int lastHitId = -1;  // slot of the last rival the player's kick hit
    static int targetId = -1;   // slot of the rival within kick reach, -1 none
    /**
     * Raised once for each kick the player lands; resetAll leaves it alone.
     */
    static int hitCount;
    /**
     * Running index into the GameCanvas.effects ring, taken modulo its length, so the oldest
     * effect is reused when all are busy.
     */
    static int effectCounter;
    static int boostGauge;      // 0..49152: 12 s of boost
    static boolean trackingEnabled;
    static boolean cameraLocked;
    static boolean inputEnabled = true;
    static int shakeTimer;      // wobble after a hit
    static int boostForce;      // extra drive, 4096 = 1.0; 12288 after a launch start

    private static final int BOOST_MAX = 49152;
    private static final int KICK_TIME = 1638;   // 0.4 s
    private static final int TRICK_TIME = 3276;  // 0.8 s
    private static final int CRASH_TIME = 6144;  // 1.5 s of game time before state 45

    /**
     * Kind 4 never collides and casts no shadow, and it drifts and expires in animate; kinds 2 and
     * 3 close in on the player and kick in updateAi.
     */
    int kind;
    /**
     * For an effect, the animation drawn from effectsSprite; for a rider, the label that reset
     * copies when label is 0.
     */
    int typeId;
    int label;
    /**
     * Index that targetId, lastHitId, an effect's ownerIndex, drawModelTile and the palette offset
     * in reset refer to.
     */
    int slot = -1;
    /**
     * Taken modulo 3 to give the rival's default line: left, middle or right half-road.
     */
    int laneIndex;
    int ownerIndex = -1;
    int paletteIndex;
    boolean reversed;
    int gravity;
    int radius;
    int[] gearSpeeds = new int[5];
    /**
     * thresholds[i] is the speed that lets gear i engage; with the default single entry, topGear
     * is 0.
     */
    int[] thresholds = {0};
    /**
     * Read here as params[0] acceleration, params[1] brake rate (times 4) and params[13] kick
     * damage; 0 selects the built-in default.
     */
    short[] params = new short[16];
    /**
     * Lateral grip in steerTo, 800 when not set.
     */
    int maxParam;
    byte lives;
    int yOffset, zOffset;
    int boxLeft, boxTop, boxRight, boxBottom;

    boolean active, enabled = true, onRoad, parked, castsShadow, grounded = true, airborne;
    boolean slowMotion, finished, crashed, wrecked, drifting;

    int speed, targetSpeed, gear, acceleration;
    int segment, segmentPos, lap, finishedLap, distance, lapPosition, lastLapPosition, lastSegment;
    int lateralPos, lateralOffset, lateralVelocity, velX, velY;
    int height, peakHeight, verticalSpeed, heightOffset, airTime;
    int energy, maxEnergy, timer, turnFrame, boostLevel, animFrame, animClock, trickId = -1, gauge;

    /**
     * kickTimer counts down from KICK_TIME; only while it is at least half (819) does the kick hit
     * and the kick pose show.
     */
    private int kickTimer, kickSide, crashTime;
    /**
     * Written by projectTo and read by drawShadow and draw.
     */
    private int screenX, screenY, groundY, scale;

    Actor(int kind) {
        this.kind = kind;
        castsShadow = kind != 4;
        count++;
    }

    void setBox(int left, int top, int right, int bottom) {
        boxLeft = left;
        boxTop = top;
        boxRight = right;
        boxBottom = bottom;
    }

    /**
     * Makes fresh copies of the arrays so actors built from one template never share gear or param
     * tables; position, kind and slot are not copied.
     */
    void copyFrom(Actor src) {
        reversed = src.reversed;
        gravity = src.gravity;
        radius = src.radius;
        gearSpeeds = new int[src.gearSpeeds.length];
        System.arraycopy(src.gearSpeeds, 0, gearSpeeds, 0, gearSpeeds.length);
        thresholds = new int[src.thresholds.length];
        System.arraycopy(src.thresholds, 0, thresholds, 0, thresholds.length);
        params = new short[src.params.length];
        System.arraycopy(src.params, 0, params, 0, params.length);
        maxParam = src.maxParam;
        lives = src.lives;
        setBox(src.boxLeft, src.boxTop, src.boxRight, src.boxBottom);
    }

    /**
     * After this the actor must not be reset or updated again, because reset and updatePlayer
     * index params, thresholds and gearSpeeds.
     */
    void dispose() {
        active = false;
        gearSpeeds = thresholds = null;
        params = null;
    }

    void setTimer(int tenths) {
        // Tenths of a second to 4096ths: setTimer(30) gives 122880 / 10 = 12288, that is 3 s.
        timer = (tenths << 12) / 10;
    }

    /** Places the actor at lap, segment and offset in the segment, at lateral x. */
    void spawn(int lapNo, int seg, int pos, int x) {
        lap = lapNo;
        // Wraps only the segment; the lap number is kept as given.
        segment = seg % GameCanvas.segmentCount;
        segmentPos = pos;
        lateralPos = x;
        height = verticalSpeed = airTime = 0;
        airborne = false;
        grounded = true;
        // Matching last and current segment and lap position prevents move's callers from seeing a
        // false crossing on the first frame.
        lastSegment = segment;
        updateDistance();
        lastLapPosition = lapPosition;
    }

    /** Race start: speed set by initLevel becomes the rival's cruising speed. */
    void reset() {
        // The palette is offset by slot so that rivals differ from the player's palette and from
        // each other; for example, 4 palettes, paletteValue 1 and slot 2 give (1 + 1 + 2) % 4 = 0.
        if (this != GameCanvas.player) {
            targetSpeed = speed;
            paletteIndex = carSprite == null || carSprite.paletteCount < 2 ? 0
                    : (GameCanvas.paletteValue + 1 + slot) % carSprite.paletteCount;
        } else {
            targetSpeed = 0;
            gear = 0;
        }
        if (label == 0) {
            label = typeId;
        }
        speed = 0;
        // A rate of 2048 closes half the gap to the target speed each second (see approachSpeed).
        acceleration = params[0] > 0 ? params[0] : 2048;
        crashed = wrecked = finished = drifting = slowMotion = airborne = false;
        grounded = true;
        trickId = -1;
        gauge = kickTimer = crashTime = turnFrame = 0;
        lateralOffset = lateralVelocity = velX = velY = heightOffset = 0;
        boostLevel = 0;
        finishedLap = 0;
    }

    static void resetAll() {
        // Starts at a quarter, 12288, which is 3 s of boost.
        boostGauge = BOOST_MAX / 4;
        boostForce = 0;
        shakeTimer = 0;
        effectCounter = 0;
        targetId = -1;
        inputEnabled = true;
        cameraLocked = false;
        resetEffects();
    }

    static void resetEffects() {
        Actor[] e = GameCanvas.effects;
        for (int i = 0; e != null && i < e.length; i++) {
            e[i].active = false;
            e[i].ownerIndex = -1;
        }
    }

    void stopMotion() {
        speed = targetSpeed = 0;
        lateralVelocity = lateralOffset = velX = velY = verticalSpeed = 0;
        // boostForce is static, so this also cancels a launch boost for every rider.
        boostForce = 0;
    }

    /** After state 48 has placed the player again. */
    void respawn() {
        stopMotion();
        gear = 0;
        energy = maxEnergy;
        height = heightOffset = peakHeight = 0;
        trickId = -1;
        drifting = slowMotion = false;
        grounded = true;
        crashTime = kickTimer = turnFrame = 0;
        // 3 s of grace: while timer is positive, constrain does not crash the player, tryKick
        // skips the player and rivals do not start kicks.
        setTimer(30);
    }

    void shiftPosition(int delta) {
        advanceAlong(delta);
    }

    // ---------------------------------------------------------------- the player

    private static boolean held(int slot) {
        return GameCanvas.keyStates[slot] > 0;
    }

    void updatePlayer(int dt) {
        if (!active) {
            return;
        }
        if (crashed) {
            updateCrash(dt);
            return;
        }
        // Keys count only in race state 44 and before the finish; physics still run without them.
        boolean input = inputEnabled && !GameCanvas.raceFinished && GameCanvas.gameState == 44;
        int steer = 0, drift = 0;
        boolean boost = false, brake = false;
        if (input) {
            // Keys 4 and 3 steer right and left, and holding both cancels out; keys 8 and 7 do the
            // same for drift.
            if (held(4)) steer++;
            if (held(3)) steer--;
            if (held(8)) drift++;
            if (held(7)) drift--;
            boost = held(1);
            brake = held(2);
            if (airborne) {
                if (trickId < 0) {
                    // One trick per jump, chosen by priority: key 5, key 9, key 10, then drift
                    // left or right; it stays active until it ends, and a trick still running at
                    // touchdown crashes the rider in land.
                    int t = held(5) ? 0 : held(9) ? 1 : held(10) ? 2 : drift < 0 ? 3 : drift > 0 ? 4 : -1;
                    if (t >= 0) {
                        trickId = t;
                        animClock = 0;
                        GameCanvas.startTrick(t);
                    }
                }
            } else if (kickTimer <= 0 && (held(9) || held(10))) {
                kickSide = held(10) ? 1 : -1;
                kickTimer = KICK_TIME;
            }
        }
        if (trickId >= 0 && (animClock += dt) > TRICK_TIME) {
            trickId = -1;
        }

        // gears: shift up past the next threshold (or near the gear's top), down below the own one
        int top = topGear();
        // Shifts up on reaching the next gear's threshold or 15/16 of this gear's top speed; for
        // example, gearSpeeds[0] = 8192 shifts at 7680.
        while (gear < top && (speed >= thresholds[gear + 1] || speed >= gearSpeeds[gear] * 15 >> 4)) {
            gear++;
        }
        // Shifts down below 3/4 of the lower of this gear's threshold and the previous gear's top
        // speed; for example, min(6000, 8192) * 3 / 4 = 4500.
        while (gear > 0 && speed < Math.min(thresholds[gear], gearSpeeds[gear - 1]) * 3 >> 2) {
            gear--;
        }
        int rate = acceleration;
        if (GameCanvas.raceFinished) {
            targetSpeed = 0;
            rate = 8192;
        } else if (brake) {
            targetSpeed = 0;
            rate = params[1] > 0 ? params[1] * 4 : 8192;
        } else if ((boost && boostGauge > 0) || boostForce > 0) {
            // Boosting aims 20% above the top gear's speed, for example 40960 to 49152. A launch
            // boostForce does this with no key held and uses no gauge.
            targetSpeed = gearSpeeds[top] + gearSpeeds[top] / 5;
            rate = acceleration * 3 + boostForce;
            if (boost && !GameCanvas.infiniteBoost) {
                boostGauge = Math.max(0, boostGauge - dt);
            }
            // Pulls the camera back by up to 200, which enlarges scale in projectTo.
            GameCanvas.boostPullBack = Math.min(200, GameCanvas.boostPullBack + (400 * dt >> 12));
        } else {
            targetSpeed = gearSpeeds[gear];
        }
        // Worked out before the drift cut, so it flags any boost target above the top gear.
        boostLevel = targetSpeed > gearSpeeds[top] ? 2 : 0;
        // Decays one unit per unit of dt, so a launch value of 12288 lasts 3 s.
        boostForce = Math.max(0, boostForce - dt);

        // drift: a sideways slide that fills the meters and costs a little speed
        boolean wasDrifting = drifting;
        // Drifting needs the ground and more than half of turnRate, and it replaces steering with
        // the drift direction.
        drifting = drift != 0 && !airborne && speed > turnRate / 2;
        if (drifting) {
            steer = drift;
            targetSpeed -= targetSpeed >> 3;
            // The drift meter rises at 1000 a second up to 2100, and the boost gauge fills at half
            // real time: 1 s of drift gives 0.5 s of boost.
            gauge = Math.min(2100, gauge + (1000 * dt >> 12));
            boostGauge = Math.min(BOOST_MAX, boostGauge + (dt >> 1));
            if (!wasDrifting && GameCanvas.scoreState == 0) {
                GameCanvas.startScoring();
            }
            dust();
        } else {
            gauge = Math.max(0, gauge - (500 * dt >> 12));
        }
        if (Math.abs(lateralPos) > GameCanvas.arenaWidth) {
            targetSpeed >>= 1;    // off the road
        }
        approachSpeed(dt, rate);
        // Drift steering eases faster and, through mul >> 1, moves sideways 1.5 times as fast.
        steerTo(dt, steer << 12, drifting ? 3 : 2);
        // Below 0.5 m/s after the finish, the bike snaps to a stop instead of creeping forever
        // toward 0.
        if (GameCanvas.raceFinished && speed < 2048) {
            speed = 0;
        }
        if (kickTimer > 0) {
            kickTimer -= dt;
        }
        animate(dt);
        findTarget();
    }

    private int topGear() {
        // Index of the last usable gear, at most 4; both tables at length 5 give 4, and the
        // default thresholds give 0.
        return Math.max(0, Math.min(Math.min(thresholds.length, gearSpeeds.length), 5) - 1);
    }

    private void approachSpeed(int dt, int rate) {
        // k is the part of the gap (out of 4096) closed this frame, capped so speed never
        // overshoots; dt 410 at rate 2048 gives k = 205, about 5%.
        int k = Math.min(Math.max(dt * rate >> 12, 0), 4096);
        speed += (targetSpeed - speed) * k >> 12;
        if (speed < 0) {
            speed = 0;
        }
    }

    /** Eases the steering input toward want (-4096..4096) and sets lateral speed and lean frame. */
    private void steerTo(int dt, int want, int mul) {
        // Eases toward want; at dt 410 and mul 2 the factor is 3280, so about 80% of the remaining
        // gap is closed per frame.
        lateralOffset += (want - lateralOffset) * Math.min(dt * 4 * mul, 4096) >> 12;
        int grip = maxParam > 0 ? maxParam : 800;
        int f = turnRate > 0 ? Math.min(speed, turnRate) * 4096 / turnRate : 4096;
        // Full lock with the default grip at full speed gives 4096 * 800 >> 12 = 800 units a
        // second, unchanged by mul 2 and 1200 with mul 3.
        lateralVelocity = (lateralOffset * grip >> 12) * f >> 12;
        lateralVelocity = lateralVelocity * mul >> 1;
        // With three thresholds, |offset| * 4 >> 12 gives 0 to 4, capped at 3, so offset 2048
        // gives lean frame 2; the sign follows the offset.
        int lean = Math.abs(lateralOffset) * (GameData.turnThresholds.length + 1) >> 12;
        turnFrame = (lateralOffset < 0 ? -1 : 1) * Math.min(lean, GameData.turnThresholds.length);
    }

    // ---------------------------------------------------------------- rivals

    void updateAi(int dt) {
        if (!active || !enabled) {
            return;
        }
        if (wrecked && !crashed && GameCanvas.spritesLoaded && GameCanvas.gameState == 50) {
            knockDown(null);      // the duel cut-scene throws the beaten rival
        }
        if (crashed) {
            updateCrash(dt);
            return;
        }
        // Only parked rivals wait out their timer; the others keep riding while it runs.
        if (timer > 0) {
            timer -= dt;
            if (parked) {
                return;           // parked riders leave late
            }
        }
        Actor p = GameCanvas.player;
        int ahead = gap(p);       // > 0: this rider is ahead of the player
        int want = targetSpeed;
        if (finished) {
            want >>= 1;
        } else if (ahead < -4096 && maxSpeed > want) {
            want = Math.min(maxSpeed, want + (want >> 3));
        } else if (ahead > 4096) {
            want -= want >> 4;
        }
        // The adjusted speed is used for this frame only, so the catch-up does not compound from
        // frame to frame.
        int save = targetSpeed;
        targetSpeed = want;
        approachSpeed(dt, acceleration);
        targetSpeed = save;

        // line: own lane, the track's pattern, around the player, then toward the player to kick
        int w = GameCanvas.arenaWidth;
        int line = ((laneIndex % 3) - 1) * w / 2;
        byte[] pat = trackPatterns == null ? null : trackPatterns[GameCanvas.raceArea % trackPatterns.length];
        // Triples are scanned in array order and the last one whose start segment (read unsigned)
        // is not past the rider wins; a lateral of 64 gives half the road to the right.
        for (int i = 0; pat != null && i + 2 < pat.length; i += 3) {
            if ((pat[i] & 0xff) <= segment) {
                line = pat[i + 1] * w >> 7;
            }
        }
        int side = p.lateralPos - lateralPos;
        // When the player is just ahead (under 1536 units) and within 200 across, the rival moves
        // 300 to the other side to get past.
        if (!p.crashed && ahead < 0 && ahead > -1536 && Math.abs(side) < 200) {
            line = lateralPos + (side > 0 ? -300 : 300);
        }
        boolean fighter = kind == 2 || kind == 3;
        // Fighters within 400 along the road ride 160 beside the player on their current side,
        // with a 4% chance each frame to kick when within 320.
        if (fighter && !p.crashed && Math.abs(ahead) < 400) {
            line = p.lateralPos - (side > 0 ? 160 : -160);
            if (kickTimer <= 0 && Math.abs(side) < 320 && p.timer <= 0 && ResourceLoader.random(0, 99) < 4) {
                kickSide = side > 0 ? 1 : -1;
                kickTimer = KICK_TIME;
            }
        }
        int d = line - lateralPos;
        // Steering is proportional to the error: 256 units off the line gives full lock.
        steerTo(dt, Math.max(-4096, Math.min(4096, d * 16)), 2);
        // Set once and never cleared here; until then constrain gives the rider the player's wider
        // limit.
        if (!onRoad && Math.abs(lateralPos) < w) {
            onRoad = true;
        }
        if (kickTimer > 0) {
            kickTimer -= dt;
        }
        animate(dt);
    }

    // ---------------------------------------------------------------- movement

    void move(int dt) {
        if (!active) {
            return;
        }
        lastSegment = segment;
        lastLapPosition = lapPosition;
        finishedLap = 0;
        int seg = segment;
        // Distance uses the same /80 scale as the class notes: 20 m/s (81920) at dt 410 moves 8200
        // / 80 = 102 units, plus any forward knock in velY.
        int step = ((speed * dt) >> 12) / 80 + (velY * dt >> 12);
        advanceAlong(step);

        // hills: gravity along the slope; crests and ramps (slope 170) throw the rider up
        int slope = GameCanvas.dirY[segment];
        if (!airborne && !crashed) {
            // Gravity along the slope slows the rider uphill and speeds it downhill, but only on
            // the ground.
            speed -= (grav() * sin(slope) >> 12) * dt >> 12;
            if (speed < 0) {
                speed = 0;
            }
        }
        // On entering a new segment, a slope fall of more than 24 angle units launches the rider;
        // leaving a 170 ramp segment always counts as a fall of 170.
        if (segment != seg && !airborne) {
            int drop = GameCanvas.dirY[seg] - slope;
            if (GameCanvas.dirY[seg] == 170) {
                drop = 170;
            }
            if (drop > 24 && speed > 0) {
                // Takeoff speed is the vertical part of the road speed in units, scaled by
                // jumpHeightFactor / 2 and capped at 900.
                int v = ((speed * sin(drop)) >> 12) / 80;
                verticalSpeed = Math.min(900, v * GameCanvas.jumpHeightFactor >> 1);
                takeOff();
            }
        }
        if (airborne || height > 0) {
            airTime += dt;
            // Gravity is divided by 80 to turn m/s² into units per second each second, matching
            // the distance scale.
            verticalSpeed -= (grav() / 80) * dt >> 12;
            height += verticalSpeed * dt >> 12;
            if (height > peakHeight) {
                peakHeight = height;
            }
            if (height <= 0) {
                land();
            }
        }
        // The landing dip fades at 4 per second, up to all of it in one frame.
        heightOffset -= heightOffset * Math.min(dt * 4, 4096) >> 12;

        // across the road: steering, the curve's outward pull, knocks
        int curve = GameCanvas.dirX[segment];
        // The pull grows with curvature, distance moved and speed; it is capped just above
        // maxSpeed and divided by turnRate, so full speed pulls about 3 * curve * step / 512
        // units.
        int pull = turnRate > 0 ? curve * step * 3 / 512 * Math.min(speed, maxSpeed + 1) / turnRate : 0;
        lateralPos += (lateralVelocity * dt >> 12) + (velX * dt >> 12) + (airborne ? 0 : pull);
        // Knock velocities fade at 3 per second, clamped so they never reverse.
        velX -= velX * Math.min(dt * 3, 4096) >> 12;
        velY -= velY * Math.min(dt * 3, 4096) >> 12;
        if (shakeTimer > 0 && this == GameCanvas.player) {
            shakeTimer -= dt;
            // The wobble alternates between -1 and +1 every 64 ticks of the shake timer.
            lateralPos += (shakeTimer >> 6 & 2) - 1;
        }
        if (timer > 0 && this == GameCanvas.player) {
            timer -= dt;
        }
    }

    private void takeOff() {
        airborne = true;
        grounded = false;
        // Height starts at 1 or more so that land cannot fire before the first fall under gravity.
        peakHeight = height = Math.max(height, 1);
        airTime = 0;
        if (this == GameCanvas.player && GameCanvas.scoreState == 0) {
            GameCanvas.startScoring();
        }
    }

    private void land() {
        height = 0;
        // The dip comes from the fall speed: -400 gives 50, and it is capped at 60.
        heightOffset = Math.min(60, -verticalSpeed >> 3);
        verticalSpeed = 0;
        airborne = false;
        grounded = true;
        if (trickId >= 0 && !crashed) {
            crash();              // still in the trick when touching down
        } else if (this == GameCanvas.player && peakHeight > 200) {
            GameCanvas.startShake(819, 0, 2, 2);
        }
        peakHeight = 0;
    }

    /** Moves along the track by units, counting segments and laps. */
    private void advanceAlong(int units) {
        // Units may be negative; each loop crosses one segment at a time, so a large step may
        // cross several segments and even the line.
        int n = GameCanvas.segmentCount;
        segmentPos += units;
        while (segmentPos >= 512) {
            segmentPos -= 512;
            if (++segment >= n) {
                segment = 0;
                finishedLap = lap++;
                // Rivals are marked finished once their lap count passes lapCount; the player's
                // finish is left to other code.
                if (lap > GameCanvas.lapCount && this != GameCanvas.player) {
                    finished = true;
                }
            }
        }
        while (segmentPos < 0) {
            segmentPos += 512;
            if (--segment < 0) {
                segment = n - 1;
                lap--;
            }
        }
        updateDistance();
    }

    private void updateDistance() {
        lapPosition = (segment << 9) + segmentPos;
        distance = lap * (GameCanvas.segmentCount << 9) + lapPosition;
    }

    /** Keeps a rider between the barriers; the player crashes into them at speed. */
    void constrain() {
        // The player and rivals not yet on the road stop 400 beyond the edge; rivals on the road
        // stop 60 inside it.
        int edge = GameCanvas.arenaWidth + (this == GameCanvas.player || !onRoad ? 400 : -60);
        if (Math.abs(lateralPos) > edge) {
            lateralPos = lateralPos > 0 ? edge : -edge;
            velX = -velX;
            // A hard barrier hit crashes the player only on the ground, above half turnRate and
            // with no grace timer; any other contact costs an eighth of speed.
            if (this == GameCanvas.player && !crashed && !airborne && speed > turnRate / 2 && timer <= 0) {
                crash();
            } else {
                speed -= speed >> 3;
            }
        }
    }

    // ---------------------------------------------------------------- contact

    /** Distance along the track from other to this, wrapped over the lap. */
    private int gap(Actor o) {
        // Shortest signed gap around the lap: with a lap of 10240 and a raw gap of 9000, the
        // result is -1240, so this actor is just behind.
        int len = GameCanvas.segmentCount << 9;
        int d = lapPosition - o.lapPosition;
        if (d > len / 2) {
            d -= len;
        } else if (d < -len / 2) {
            d += len;
        }
        return d;
    }

    private int width(Actor o) {
        // Average of both box widths, or failing that the sum of the radii, and 120 as the last
        // default.
        int w = (boxRight - boxLeft + o.boxRight - o.boxLeft) / 2;
        if (w <= 0) {
            w = radius + o.radius;
        }
        return w > 0 ? w : 120;
    }

    private boolean touches(Actor o) {
        return active && o.active && !crashed && !o.crashed && Math.abs(gap(o)) < 200
                && Math.abs(lateralPos - o.lateralPos) < width(o) && Math.abs(height - o.height) < 150;
    }

    /** Contact with another rider: kicks, bumps and side pushes. */
    void collide(Actor o) {
        if (kind == 4 || o == this || !active || !o.active) {
            return;
        }
        // Kicks are tried first because their reach (three widths, 250 along) goes past the
        // touching range.
        tryKick(o);
        o.tryKick(this);
        if (!touches(o)) {
            return;
        }
        int side = o.lateralPos >= lateralPos ? 1 : -1;
        velX -= side * 400;
        o.velX += side * 400;
        // In a rear-end hit, the faster rear rider drops below the front one by a quarter of the
        // difference (24000 behind 20000 becomes 19000), and the front one is shoved forward
        // through velY.
        Actor back = gap(o) < 0 ? this : o;
        Actor front = back == this ? o : this;
        if (back.speed > front.speed) {
            int dv = back.speed - front.speed;
            back.speed = front.speed - (dv >> 2);
            front.velY += 200;
            if (back == GameCanvas.player || front == GameCanvas.player) {
                shakeTimer = 1024;
                GameCanvas.vibrate(50);
            }
        }
        separate(o);
    }

    private void tryKick(Actor o) {
        // A kick is live only in the first half of kickTimer; the player's grace timer shields the
        // player from it.
        if (kickTimer <= 0 || kickTimer < KICK_TIME / 2 || crashed || o.crashed || o.timer > 0 && o == GameCanvas.player) {
            return;
        }
        int side = o.lateralPos - lateralPos;
        if (Math.abs(gap(o)) > 250 || side * kickSide <= 0 || Math.abs(side) > width(o) * 3) {
            return;
        }
        // Dropping just below half ends the live window, so each kick hits at most once and the
        // kick pose ends.
        kickTimer = KICK_TIME / 2 - 1;   // one hit per kick
        o.velX += kickSide * 900;
        o.energy -= params[13] > 0 ? params[13] : 20;
        spawnEffect(1, o);
        if (this == GameCanvas.player) {
            lastHitId = o.slot;
            hitCount++;
            GameCanvas.startShake(409, 2, 0, 1);
        } else if (o == GameCanvas.player) {
            shakeTimer = 2048;
            GameCanvas.vibrate(100);
        }
        if (o.energy <= 0) {
            o.knockDown(this);
        }
    }

    /** Pushes two overlapping riders apart across the road (placement and every frame). */
    void checkCollision(Actor o) {
        if (Math.abs(gap(o)) < 200 && Math.abs(lateralPos - o.lateralPos) < width(o)) {
            // Each rider takes half the overlap, rounded up, so a width of 120 at 50 apart moves
            // each by 35, leaving them 120 apart.
            int half = (width(o) - Math.abs(lateralPos - o.lateralPos) + 1) / 2;
            int side = o.lateralPos >= lateralPos ? 1 : -1;
            lateralPos -= side * half;
            o.lateralPos += side * half;
        }
    }

    void separate(Actor o) {
        if (active && o.active && !crashed && !o.crashed) {
            checkCollision(o);
        }
    }

    // ---------------------------------------------------------------- crashes

    private void knockDown(Actor by) {
        crash();
        // Only knockdowns by the player or during the duel scene (state 50) count and get
        // commentary; in game mode 2 the rival stays down.
        if (by == GameCanvas.player || GameCanvas.gameState == 50) {
            if (GameCanvas.gameMode == 2) {
                wrecked = true;
            }
            GameCanvas.knockdowns++;
            GameCanvas.playCommentary(2, 0);
        }
    }

    void crash() {
        // A second call does nothing, so a fall is never restarted in the middle.
        if (crashed) {
            return;
        }
        crashed = true;
        drifting = false;
        trickId = -1;
        crashTime = 0;
        // Each crash throws the rider up at 350 units a second through takeOff.
        verticalSpeed = 350;
        takeOff();
        spawnEffect(2, this);
        if (this == GameCanvas.player) {
            slowMotion = true;
            cameraLocked = true;
            targetId = -1;
            GameCanvas.vibrate(400);
            GameCanvas.startShake(2048, 0, 4, 3);
            GameCanvas.playCommentary(3, 0);
        }
    }

    private void updateCrash(int dt) {
        crashTime += dt;
        // Speed dies away at 2 per second while down.
        speed -= speed * Math.min(dt * 2, 4096) >> 12;
        lateralOffset = lateralVelocity = 0;
        animate(dt);
        if (this == GameCanvas.player) {
            // The player's fall ends in a death only after 1.5 s, on the ground, in state 44; the
            // screen changes to 45 and then 48.
            if (crashTime > CRASH_TIME && GameCanvas.gameState == 44 && !airborne) {
                slowMotion = false;
                speed = 0;
                GameCanvas.deathFlag = true;
                GameCanvas.deathTimer = 2048;
                GameCanvas.setScreenDelayed(45, 48);
            }
        } else if (crashTime > 2 * CRASH_TIME && !airborne) {
            if (wrecked) {
                enabled = GameCanvas.gameState == 50;
                speed = 0;
            } else {
                crashed = false;  // back on the bike
                energy = maxEnergy;
                setTimer(20);
            }
        }
    }

    // ---------------------------------------------------------------- effects

    private static int dustTick;

    private void dust() {
        // dustTick is shared by all riders, so the dust puffs come every fourth call overall, not
        // per rider.
        if ((++dustTick & 3) == 0) {
            spawnEffect(0, this);
        }
    }

    private static void spawnEffect(int anim, Actor at) {
        Actor[] e = GameCanvas.effects;
        if (e == null || e.length == 0) {
            return;
        }
        Actor f = e[effectCounter++ % e.length];
        f.active = true;
        f.enabled = true;
        f.animFrame = f.animClock = 0;
        f.typeId = anim;
        f.ownerIndex = at.slot;
        f.lap = at.lap;
        f.segment = at.segment;
        f.segmentPos = at.segmentPos;
        f.lateralPos = at.lateralPos;
        f.height = at.height;
        // The effect keeps half the owner's speed and slows in animate.
        f.speed = at.speed >> 1;
        f.updateDistance();
    }

    /** Advances the animation; an effect drifts on and ends with its animation. */
    void animate(int dt) {
        if (!active) {
            return;
        }
        animClock += dt;
        // 409 ticks are about a tenth of a second, and the loop catches up when a frame is long.
        while (animClock >= 409) {  // 10 frames a second
            animClock -= 409;
            animFrame++;
        }
        if (kind == 4) {
            advanceAlong(((speed * dt) >> 12) / 80);
            speed -= speed * Math.min(dt * 2, 4096) >> 12;
            int n = effectsSprite == null ? 4 : effectsSprite.getFrameCount(typeId);
            // An effect lives for at least 4 frames even when its animation is shorter.
            if (animFrame >= Math.max(n, 4)) {
                active = false;
                ownerIndex = -1;
            }
        }
    }

    private void findTarget() {
        // The last rider in actor order within 400 along and three widths across becomes the
        // target.
        targetId = -1;
        trackingEnabled = false;
        Actor[] a = GameCanvas.actors;
        for (int i = 0; a != null && i < GameCanvas.carCount && i < a.length; i++) {
            Actor o = a[i];
            if (o.active && o.enabled && !o.crashed && Math.abs(o.gap(this)) < 400
                    && Math.abs(o.lateralPos - lateralPos) < width(o) * 3) {
                targetId = o.slot;
                trackingEnabled = true;
            }
        }
    }

    // ---------------------------------------------------------------- scripted riding

    /** Countdown: the bike waits on the line (hold) or creeps at throttle % of gear 1. */
    void driveAuto(int throttle, boolean hold) {
        lastSegment = segment;
        lastLapPosition = lapPosition;
        // gearSpeeds needs at least two entries; speed is set directly with no easing.
        targetSpeed = hold ? 0 : gearSpeeds[1] * throttle / 100;
        speed = targetSpeed;
        lateralOffset = lateralVelocity = 0;
        // Animation time is scaled by throttle so the bike moves slower when creeping, and it uses
        // frameStep instead of a passed dt.
        animate(GameCanvas.frameStep * throttle / 100);
        if (!hold) {
            advanceAlong(((speed * GameCanvas.frameStep) >> 12) / 80);
        }
    }

    /** Autopilot: eases back to the middle of the road at rate, leans at most maxLean, dust on rough ground. */
    void advance(int dt, int rate, int maxLean, boolean rough) {
        // Moves a share of the distance back to the middle: rate 4096 at dt 410 closes about 10%
        // per frame.
        int d = -lateralPos * Math.min(dt * rate >> 12, 4096) >> 12;
        lateralPos += d;
        int lean = d * 4;
        // The move times 4 is clamped to maxLean and mapped onto the lean frames: d = -50 with
        // maxLean 100 gives -200, clamped to -100, which is frame -3.
        turnFrame = Math.max(-maxLean, Math.min(maxLean, lean)) * GameData.turnThresholds.length / Math.max(maxLean, 1);
        if (rough) {
            speed -= speed >> 5;
            dust();
        }
    }

    // ---------------------------------------------------------------- drawing

    /** Projects onto road row (0 nearest); false when behind the near plane or off screen. */
    boolean projectTo(int row) {
        int p = segmentPos;
        // The row's start values are moved on by segmentPos through its step values, so the rider
        // sits between the row and the next.
        int x = GameCanvas.sliceRoadX[row] + (GameCanvas.sliceStepX[row] * p >> 12) + lateralPos;
        int d = GameCanvas.sliceDepth[row] + (GameCanvas.sliceStepDepth[row] * p >> 12);
        int z = GameCanvas.quadZ[row] + (GameCanvas.sliceStepZ[row] * p >> 12);
        if (d < 300) {
            return false;
        }
        // Perspective divide: the screen offset shrinks as depth d grows, and below 300 the actor
        // is treated as behind the camera.
        int s = (GameCanvas.cameraScale << 12) / d;
        screenX = 120 + (x * s >> 12);
        groundY = GameCanvas.baseY - (z * s >> 12);
        screenY = groundY - (height * s >> 12);
        scale = ((630 + GameCanvas.boostPullBack) << 12) / d;
        // Sprites more than one screen width off either side, or above the top edge, are culled.
        return screenX > -120 && screenX < 360 && screenY > 0;
    }

    void drawShadow() {
        if (!active || !enabled || height <= 0) {
            return;
        }
        Graphics g = GameCanvas.screenGraphics;
        // The shadow is an ellipse 60 units wide at ground level, one third as tall as it is wide,
        // drawn only while the rider is in the air.
        int w = 60 * scale >> 12;
        g.setColor(0x202020);
        g.fillArc(screenX - w / 2, groundY - w / 6, w, w / 3, 0, 360);
    }

    void draw() {
        if (!active || !enabled) {
            return;
        }
        Graphics g = GameCanvas.screenGraphics;
        if (kind == 4) {
            if (effectsSprite != null) {
                effectsSprite.drawAnimation(g, typeId, animFrame, screenX, screenY, 0);
            }
            return;
        }
        // four poses, as the loader builds them for the rivals: 8 upright, 7 leaning, 52 kick, 23 fall
        int pose = crashed || (airborne && trickId >= 0) ? 3 : kickTimer > KICK_TIME / 2 ? 2
                : Math.abs(turnFrame) >= 2 ? 1 : 0;
        int flip = (pose == 2 ? kickSide : turnFrame) < 0 ? 1 : 0;
        if (this == GameCanvas.player) {
            if (carSprite != null) {
                int[] anims = {8, 7, 52, 23};
                carSprite.drawAnimation(g, anims[pose], animFrame, screenX, screenY, flip);
            }
        } else {
            GameCanvas.drawModelTile(slot, pose, scale, screenX, screenY, flip);
            if (slot == targetId && panelSprite != null) {
                // The marker is drawn over the rival that findTarget chose.
                panelSprite.drawFrame(g, 0, screenX, screenY - (40 * scale >> 12), 0);
            }
        }
    }

    /** Gravity in fixed m/s2 from the config, 10 m/s2 when the config gives none. */
    private int grav() {
        // Capped at 40 m/s² so a large config value cannot fling riders down.
        return gravity > 0 ? Math.min(gravity, 40 << 12) : 10 << 12;
    }

    private static int sin(int a) {
        // Reads the sine as the cosine of the complementary angle, with the & 2047 keeping the
        // index on the table.
        return ResourceLoader.cosTable[(512 - a) & 2047];
    }
}
