package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The race, GameCanvas screen 1. ScreenController.advance has prepared the stage (startStage: the
 * track, the mode, the current car's values scaled by its upgrades; setLevel: the opponents'
 * level). This screen counts down 3 seconds, runs one race of the stage's laps (stageLaps) against its
 * opponents (the stage's range ids), shows the result, records it, saves and returns to the menus in
 * loading state 4 (setPendingScreen(0, 5)). A quit from the pause returns the same way, unrecorded.
 *
 * Model: each car has a distance along the road from the start line (16.16 metres, negative on the
 * grid), a sideways offset from the centre line (16.16 metres, + right) and a speed (16.16 km/h).
 * The player's car drives on its gears (getGearAccels speed gained per second, getGearTops top speed,
 * getGearStarts the speed where the gear starts to pull; below it the pull falls off), coasts
 * (getCoasting), brakes (getBraking), burns nitrous (getNitrousAccel x getNitrousScale, for getCarBoost tenths of a second)
 * and climbs (the segment's rise). It follows the road by itself as far as its grip allows (getGripLimit
 * in g, plus downforce getCarDownforce over getCarMass at 200 km/h squared, times the surface) and turns
 * at most at getCarTurnRates's rate: too fast for a bend, it drifts to the outside wall. A wall hit
 * costs half the speed and a second of drive; a car hit shares the speeds by weight (getCarMass).
 * Opponents gain speed by power to weight (capped by grip), brake for the bends ahead by grip and
 * keep under their top speed, all times the level's share (level 1 80% .. level 5 100%), and move
 * aside for a slower car ahead. Drawn as a plain pseudo-3D road (Graphics) with car icon sprites.
 *
 * Keys: throttle UP/2, brake DOWN/8, steer LEFT/4 and RIGHT/6, nitrous FIRE/5/0, shift up 3/#,
 * shift down 1/*, pause the right soft key. Paused: UP/DOWN choose continue or quit, FIRE/5/left
 * soft key take it, the right soft key continues. Results: FIRE/5/a soft key (or 8 s) leave.
 *
 * Result (modes 1 time attack and 3 race; mode 2 quick race records only the driving style): stars
 * are flag bits 0-2, star i when bound[i] of getStarLimits is met (kinds 0/1/6 place <= bound, 2 place
 * <= bound>>16, 7 race time <= bound in 16.16 s, 8 top speed >= bound>>16 km/h, others: finish, win,
 * win without a hit); bits 3/4 the bonuses A/B by getBonusKind (0 top speed >= value km/h, 1 best lap
 * <= value s, 2 hits <= value). One star completes the stage (markFlag). Records of the track: best
 * lap (updateBestTime), race time (updateMinSpeed), top speed (updateMaxSpeed). Race mode pays
 * getReward when completed and getBonusCash per bonus met. recordTime(metres driven on the
 * throttle, metres driven off it, overtakes - hits + 1 when no hit).
 */
final class MenuScreen extends BaseScreen {
    private static final int THROTTLE = 8192 | 4, BRAKE = 16384 | 256, LEFT = 32768 | 16, RIGHT = 65536 | 64;
    private static final int NITROUS = 4096 | 32 | 1, SHIFT_UP = 8 | 1024, SHIFT_DOWN = 2 | 2048;
    private static final int PAUSE = 262144, SELECT = 4096 | 32 | 131072;
    private static final int ONE = 65536;
    private static final int START = 0, RACE = 1, PAUSED = 2, RESULT = 3;
    /** The view: camera BACK behind the player, CAM_H metres high, FOCAL px; a road slice every STEP. */
    private static final int BACK = 5 << 16, CAM_H = 8, FOCAL = 100, STEP = 4 << 16, SLICES = 45;
    /** Grip per surface (asphalt, cobbles, gravel), percent. */
    private static final int[] SURFACE = { 100, 90, 75 };
    private static final int[] SKY = { 0x80B8F0, 0xE09060, 0x102040 };
    private static final int[] GROUND = { 0x8C8C84, 0x3870B0, 0x50A040, 0x8A7450 };
    private static final int[] ROAD = { 0x606068, 0x7A6A5A, 0xA89878 };

    /** The phase, the one a pause returns to, the pause menu's row, the countdown or result timer. */
    private int phase, resumePhase, selected, timer;
    /** The held key bits, those of the last tick. */
    private int keys, before;
    private boolean leaving;
    /** The stage: mode (1 time attack, 2 quick race, 3 race), stage, kind, its track's light and ground colour. */
    private int mode, stage, kind, light, ground;
    /** The track: lap length and road width (16.16 m), laps, segments with their starts and headings. */
    private int lapLength, roadWidth, laps;
    private int[][] segments;
    private int[] segStart, segHeading;
    /** Per segment, the square of the fastest speed (km/h) through it at a grip of 1 g; -1 straight. */
    private long[] cornerSq;
    /** The cars, 0 the player and then the opponents: where they are and what they are. */
    private int count;
    private int[] ids, pos, lat, speed, width, length, mass, grip, power, top;
    private boolean[] ahead, contact;
    /** The opponents' share of their car, percent. */
    private int skill;
    /** The player's car (GameCanvas.prepareCar's values). */
    private int gear, gears, baseA, baseB, baseC, nitrous, nitroLeft, nitroTotal, downforce;
    private int[] axisA, axisB, scale;
    private short[] turnRates;
    /** The player's heading off the road's (16.16 degrees), the time left without drive (ms). */
    private int yaw, shiftTimer;
    /** The race so far (ms, 16.16 km/h, 16.16 m) and its result. */
    private int clock, lap, lapStart, bestLap, topSpeed, hits, overtakes, place, onThrottle, offThrottle, bits, cashWon;
    /** The projected road: the camera's distance, the slices drawn, and per slice screen y, centre x,
     *  half width, depth, sideways offset of the centre, cosine of the heading, surface and stripe. */
    private int camera, slices;
    private final int[] sliceY = new int[SLICES + 1], sliceX = new int[SLICES + 1], sliceHalf = new int[SLICES + 1];
    private final int[] sliceZ = new int[SLICES + 1], sliceLat = new int[SLICES + 1], sliceCos = new int[SLICES + 1];
    private final int[] sliceSurface = new int[SLICES + 1];
    private final boolean[] sliceStripe = new boolean[SLICES + 1];

    MenuScreen(GameCanvas canvas, Board board, Navigator navigator, SceneRenderer stage) {
        super(canvas, board, navigator, stage);
    }

    public void onEnter() {
        final GameCanvas c = this.canvas;
        this.mode = c.isModeRace() ? 3 : (c.isModeTimeAttack() ? 1 : 2);
        this.stage = c.getCurrentStage();
        this.kind = c.getCurrentStageKind();
        final int track = c.getTrackIndex();
        this.light = c.getTrackLight(track);
        this.ground = GROUND[c.getTrackKind() & 3];
        final int[] info = c.getTrackPath(track);
        this.lapLength = info[0] << 16;
        this.roadWidth = info[1] << 16;
        this.segments = c.getTrackSegments(track);
        final int n = this.segments.length;
        this.segStart = new int[n + 1];
        this.segHeading = new int[n + 1];
        this.cornerSq = new long[n];
        for (int k = 0; k < n; ++k) {
            final int[] seg = this.segments[k];
            this.segStart[k + 1] = this.segStart[k] + (seg[0] << 16);
            this.segHeading[k + 1] = this.segHeading[k] + seg[1];
            // v^2 = grip / curvature: 9.81 m/s^2 x 3.6^2 x 180 / pi = 7285 (km/h)^2 per m per degree
            this.cornerSq[k] = seg[1] == 0 ? -1 : 7285L * seg[0] * SURFACE[seg[3]] / (100L * Math.abs(seg[1]));
        }
        this.laps = Math.max(1, c.getLaps());
        final int[] range = c.getOpponentIds();
        this.count = 1 + Math.min(c.getOpponentCount(), range.length);
        this.ids = new int[this.count];
        this.pos = new int[this.count];
        this.lat = new int[this.count];
        this.speed = new int[this.count];
        this.width = new int[this.count];
        this.length = new int[this.count];
        this.mass = new int[this.count];
        this.grip = new int[this.count];
        this.power = new int[this.count];
        this.top = new int[this.count];
        this.ahead = new boolean[this.count];
        this.contact = new boolean[this.count];
        this.ids[0] = c.getCurrentIndex();
        for (int i = 0; i < this.count; ++i) {
            final int id = i == 0 ? this.ids[0] : range[i - 1];
            this.ids[i] = id;
            this.width[i] = c.getCarWidth(id);
            this.length[i] = c.getCarLength(id);
            this.mass[i] = (int)(c.getCarMass(id) >> 14);
            this.grip[i] = c.getCarGrip(id);
            this.power[i] = c.getCarPower(id);
            this.top[i] = c.getCarTopSpeed(id);
            // The grid: two cars a row, 8 m apart, the opponents first and the player last.
            final int slot = i == 0 ? this.count - 1 : i - 1;
            this.pos[i] = -((slot >> 1) * 8 + 4) << 16;
            this.lat[i] = (slot & 1) == 0 ? -this.roadWidth / 4 : this.roadWidth / 4;
            Renderer.load(c.getResources(), c.getIconId(id));
        }
        this.skill = 75 + 5 * Math.max(1, Math.min(5, c.getLevel()));
        this.axisA = c.getGearAccels();
        this.axisB = c.getGearTops();
        this.scale = c.getGearStarts();
        this.gears = c.getGearCount();
        this.baseA = c.getGripLimit();
        this.baseB = c.getBraking();
        this.baseC = c.getCoasting();
        this.nitrous = FixedMath.multiplyFixed(c.getNitrousAccel(), c.getNitrousScale());
        this.nitroTotal = c.getCarBoost(this.ids[0]) * 100;
        this.nitroLeft = this.nitroTotal;
        this.downforce = (int)((c.getCarDownforce(this.ids[0]) << 16) / c.getCarMass(this.ids[0]));
        this.turnRates = c.getCarTurnRates(this.ids[0]);
        this.timer = 3000;
        c.selectSong(1);
    }

    public void dispose() {
        for (int i = 0; i < this.count; ++i) {
            Renderer.release(this.canvas.getIconId(this.ids[i]), 0);
        }
        this.canvas.stopSong();
    }

    public void pause() {
        if (this.phase == START || this.phase == RACE) {
            this.resumePhase = this.phase;
            this.phase = PAUSED;
            this.selected = 0;
        }
    }

    public void onKeys(int n, int[] keys) {
        this.keys = keys[1];
    }

    public void tick(int elapsed) {
        final int pressed = this.keys & ~this.before;
        this.before = this.keys;
        if (elapsed <= 0) {
            return;
        }
        switch (this.phase) {
            case START:
            case RACE: {
                if ((pressed & PAUSE) != 0) {
                    this.pause();
                    return;
                }
                if (this.phase == START) {
                    this.timer -= elapsed;
                    if (this.timer <= 0) {
                        this.phase = RACE;
                    }
                    return;
                }
                this.drive(elapsed, pressed);
                return;
            }
            case PAUSED: {
                if ((pressed & (THROTTLE | BRAKE)) != 0) {
                    this.selected ^= 1;
                }
                if ((pressed & PAUSE) != 0 || ((pressed & SELECT) != 0 && this.selected == 0)) {
                    this.phase = this.resumePhase;
                }
                else if ((pressed & SELECT) != 0) {
                    this.leave();
                }
                return;
            }
            default: {
                this.timer -= elapsed;
                if (this.timer <= 0 || (pressed & (SELECT | PAUSE)) != 0) {
                    this.leave();
                }
            }
        }
    }

    private void leave() {
        if (!this.leaving) {
            this.leaving = true;
            GameCanvas.setPendingScreen(0, 5);
        }
    }

    private void drive(final int dt, final int pressed) {
        this.clock += dt;
        this.drivePlayer(dt, pressed);
        for (int i = 1; i < this.count; ++i) {
            this.driveOpponent(i, dt);
        }
        this.collide();
        this.place = 1;
        for (int j = 1; j < this.count; ++j) {
            final boolean passed = this.pos[0] > this.pos[j];
            if (!passed) {
                ++this.place;
            }
            else if (!this.ahead[j]) {
                ++this.overtakes;
            }
            this.ahead[j] = passed;
        }
        if (this.pos[0] >= (this.lap + 1) * this.lapLength) {
            final int time = this.clock - this.lapStart;
            if (this.bestLap == 0 || time < this.bestLap) {
                this.bestLap = time;
            }
            this.lapStart = this.clock;
            if (++this.lap >= this.laps) {
                this.finish();
            }
        }
    }

    private void drivePlayer(final int dt, final int pressed) {
        final int keys = this.keys;
        final int[] seg = this.segments[this.segmentAt(this.pos[0])];
        if ((pressed & SHIFT_UP) != 0 && this.gear < this.gears - 1) {
            ++this.gear;
            this.shiftTimer = Math.max(this.shiftTimer, 250);
        }
        if ((pressed & SHIFT_DOWN) != 0 && this.gear > 0) {
            --this.gear;
            this.shiftTimer = Math.max(this.shiftTimer, 250);
        }
        this.shiftTimer -= dt;
        final boolean throttle = (keys & THROTTLE) != 0;
        final int v = this.speed[0];
        final int gearTop = this.axisB[this.gear];
        int a;
        if (v > gearTop) {
            a = -3 * this.baseC;
        }
        else if (throttle && this.shiftTimer <= 0) {
            a = this.axisA[this.gear];
            final int start = this.scale[this.gear];
            if (v < start) {
                a = (int)((long)a * Math.max(v, start >> 2) / start);
            }
        }
        else {
            a = -this.baseC;
        }
        if ((keys & BRAKE) != 0) {
            a -= this.baseB;
        }
        if ((keys & NITROUS) != 0 && this.nitroLeft > 0) {
            a += this.nitrous;
            this.nitroLeft -= dt;
        }
        // Gravity along the slope: 9.81 m/s^2 is 35.3 km/h/s (2314404 in 16.16) per unit of rise.
        a -= (int)(2314404L * seg[2] / seg[0]);
        int nv = v + a / 1000 * dt;
        if (v <= gearTop && nv > gearTop) {
            nv = gearTop;
        }
        // Steering: the car keeps to the road while grip lasts; keys turn it at the table's rate.
        final int mps = (int)((long)v * 10 / 36);
        int tyres = FixedMath.multiplyFixed(this.baseA, 642908) * SURFACE[seg[3]] / 100;
        final int share = v / 200;
        tyres += FixedMath.multiplyFixed(tyres, FixedMath.multiplyFixed(this.downforce, FixedMath.multiplyFixed(share, share)));
        final int rate = this.turnRate(v);
        int limit = rate;
        if (mps > ONE) {
            limit = Math.min(limit, (int)((long)tyres * 3754936 / mps));
        }
        final int road = (int)((long)mps * seg[1] / seg[0]);
        int want = road;
        if ((keys & RIGHT) != 0) {
            want += rate;
        }
        if ((keys & LEFT) != 0) {
            want -= rate;
        }
        if ((keys & (LEFT | RIGHT)) == 0) {
            want -= clamp((int)((long)this.yaw * 1000 / dt), rate);
        }
        this.yaw = clamp(this.yaw + (int)((long)(clamp(want, limit) - road) * dt / 1000), 45 << 16);
        if (this.yaw != 0) {
            this.lat[0] += (int)((long)FixedMath.multiplyFixed(mps, FixedMath.sin(FixedMath.toRadians(this.yaw))) * dt / 1000);
        }
        final int edge = this.roadWidth / 2 - this.width[0] / 2;
        if (Math.abs(this.lat[0]) > edge) {
            // A wall hit costs half the speed and a second without drive, and bounces the
            // car half a metre back, turned 10 degrees away from the wall.
            final int side = this.lat[0] > 0 ? 1 : -1;
            this.shiftTimer = 1000;
            this.lat[0] = side * (edge - ONE / 2);
            this.yaw = -side * (10 << 16);
            ++this.hits;
            nv >>= 1;
            this.canvas.vibrate(0);
        }
        if (nv < 0) {
            nv = 0;
        }
        final int ds = (int)((long)nv * dt / 3600);
        this.speed[0] = nv;
        this.pos[0] += ds;
        if (throttle) {
            this.onThrottle += ds;
        }
        else {
            this.offThrottle += ds;
        }
        if (nv > this.topSpeed) {
            this.topSpeed = nv;
        }
    }

    /** getCarTurnRates's heading rate at speed v (entries every 30 km/h), 16.16 degrees a second. */
    private int turnRate(final int v) {
        final short[] t = this.turnRates;
        final int i = v / (30 << 16);
        if (i >= 8) {
            return t[8] << 16;
        }
        return (t[i] << 16) + (int)((long)(t[i + 1] - t[i]) * (v - i * (30 << 16)) / 30);
    }

    private void driveOpponent(final int i, final int dt) {
        final int n = this.segments.length;
        final int k = this.segmentAt(this.pos[i]);
        final int here = this.lapPos(this.pos[i]);
        long target = (long)this.top[i] * this.skill / 100;
        for (int j = 0; j < 3; ++j) {
            final int next = (k + j) % n;
            if (this.cornerSq[next] < 0) {
                continue;
            }
            long d = 0;
            if (j > 0) {
                d = this.segStart[next] - here;
                if (d < 0) {
                    d += this.lapLength;
                }
                d >>= 16;
            }
            // Braking room at 30 km/h/s: v^2 grows by 2 x 8.33 m/s^2 x 3.6^2 = 216 (km/h)^2 a metre.
            final long sq = this.cornerSq[next] / 100 * this.grip[i] / 100 * this.skill * this.skill / 100 + 216 * d;
            target = Math.min(target, sqrt(sq));
        }
        final int goal = (int)target << 16;
        int v = this.speed[i];
        if (v < goal) {
            // Half of power over weight x speed: 0.5 x 745.7 W/hp x 3.6^2 = 4832 km/h/s per hp/kg/km/h,
            // at most the grip (35.3 km/h/s a g, 23144 a percent).
            long a = 4832L * this.power[i] * ONE / ((long)this.mass[i] * Math.max(20, v >> 16));
            a = Math.min(a, this.grip[i] * 23144L) * this.skill / 100;
            v = Math.min(goal, v + (int)(a * dt / 1000));
        }
        else {
            v = Math.max(goal, v - (30 << 16) / 1000 * dt);
        }
        this.speed[i] = v;
        this.pos[i] += (int)((long)v * dt / 3600);
        for (int j = 0; j < this.count; ++j) {
            final int gap = this.pos[j] - this.pos[i];
            if (j != i && gap > 0 && gap < 12 << 16 && v > this.speed[j]
                    && Math.abs(this.lat[j] - this.lat[i]) < (this.width[i] + this.width[j]) / 2) {
                final int edge = this.roadWidth / 2 - this.width[i] / 2;
                int side = this.lat[i] >= this.lat[j] ? 1 : -1;
                if (side * this.lat[i] >= edge - ONE) {
                    side = -side;
                }
                this.lat[i] = clamp(this.lat[i] + side * (3 << 16) / 1000 * dt, edge);
                break;
            }
        }
    }

    private void collide() {
        for (int j = 1; j < this.count; ++j) {
            int gap = (this.pos[j] - this.pos[0]) % this.lapLength;
            if (gap > this.lapLength / 2) {
                gap -= this.lapLength;
            }
            else if (gap < -this.lapLength / 2) {
                gap += this.lapLength;
            }
            final int dx = this.lat[j] - this.lat[0];
            final int along = (this.length[0] + this.length[j]) / 2;
            final int across = (this.width[0] + this.width[j]) / 2;
            if (Math.abs(gap) >= along || Math.abs(dx) >= across) {
                // A contact ends once the cars are a metre apart, or half a metre side by side.
                if (Math.abs(gap) > along + ONE || Math.abs(dx) > across + ONE / 2) {
                    this.contact[j] = false;
                }
                continue;
            }
            if (!this.contact[j]) {
                this.contact[j] = true;
                ++this.hits;
                this.canvas.vibrate(0);
            }
            final long total = this.mass[0] + this.mass[j];
            if (Math.abs(gap) * 2 > along) {
                // Nose to tail: both take the shared speed, the car behind a tenth less.
                final int rear = gap > 0 ? 0 : j;
                final int front = rear == 0 ? j : 0;
                final int shared = (int)(((long)this.speed[rear] * this.mass[rear] + (long)this.speed[front] * this.mass[front]) / total);
                this.speed[front] = Math.max(this.speed[front], shared);
                this.speed[rear] = Math.min(this.speed[rear], shared - shared / 10);
                this.pos[rear] -= along - Math.abs(gap);
            }
            else {
                // Side by side: pushed apart, the lighter car further.
                final int push = across - Math.abs(dx);
                final int side = dx > 0 ? -1 : 1;
                final int edge = this.roadWidth / 2;
                this.lat[0] = clamp(this.lat[0] + side * (int)(push * (long)this.mass[j] / total), edge - this.width[0] / 2);
                this.lat[j] = clamp(this.lat[j] - side * (int)(push * (long)this.mass[0] / total), edge - this.width[j] / 2);
                this.yaw = 0;
            }
        }
    }

    private void finish() {
        final GameCanvas c = this.canvas;
        this.phase = RESULT;
        this.timer = 8000;
        final int best = this.topSpeed >> 16;
        final int[] bounds = c.getStarLimits(this.stage);
        for (int i = 0; i < 3; ++i) {
            if (this.starMet(i, bounds[i], best)) {
                this.bits |= 1 << i;
            }
        }
        final int mark = c.getBonusKind(this.stage);
        if (this.bonusMet(mark, c.getBonusTargetA(this.stage), best)) {
            this.bits |= 8;
        }
        if (this.bonusMet(mark, c.getBonusTargetB(this.stage), best)) {
            this.bits |= 16;
        }
        final int score = this.overtakes - this.hits + (this.hits == 0 ? 1 : 0);
        c.recordTime(Math.min(32767, this.onThrottle >> 16), Math.min(65535, this.offThrottle >> 16), (byte)Math.max(-128, Math.min(127, score)));
        if (this.mode != 2) {
            c.updateBestTime(this.bestLap);
            c.updateMinSpeed(this.clock);
            c.updateMaxSpeed(best);
            if (this.mode == 3) {
                // Paid before markFlag: a stage's first completion pays in full.
                if ((this.bits & 7) != 0) {
                    this.cashWon = c.getReward(this.stage);
                }
                this.cashWon += c.getBonusCash(this.stage) * ((this.bits >> 3 & 1) + (this.bits >> 4 & 1));
                GameCanvas.addCash(this.cashWon);
            }
            c.setFlagBits(this.stage, (byte)this.bits);
            if ((this.bits & 7) != 0) {
                c.markFlag(this.stage);
            }
        }
        c.saveGameData();
    }

    private boolean starMet(final int i, final int bound, final int best) {
        switch (this.kind) {
            case 0:
            case 1:
            case 6: {
                return this.place <= bound;
            }
            case 2: {
                return this.place <= bound >> 16;
            }
            case 7: {
                return this.clock <= (int)((long)bound * 1000 >> 16);
            }
            case 8: {
                return best >= bound >> 16;
            }
            default: {
                return i == 0 || (this.place == 1 && (i == 1 || this.hits == 0));
            }
        }
    }

    private boolean bonusMet(final int mark, final int value, final int best) {
        switch (mark) {
            case 0: {
                return best >= value;
            }
            case 1: {
                return this.bestLap > 0 && this.bestLap <= value * 1000;
            }
            case 2: {
                return this.hits <= value;
            }
            default: {
                return false;
            }
        }
    }

    private int lapPos(final int s) {
        final int p = s % this.lapLength;
        return p < 0 ? p + this.lapLength : p;
    }

    private int segmentAt(final int s) {
        final int p = this.lapPos(s);
        int k = this.segments.length - 1;
        while (k > 0 && this.segStart[k] > p) {
            --k;
        }
        return k;
    }

    private static int clamp(final int v, final int limit) {
        return Math.max(-limit, Math.min(limit, v));
    }

    private static long sqrt(final long n) {
        if (n <= 0) {
            return 0;
        }
        long x = Math.min(n, 1L << 31);
        for (long y = (x + n / x) >> 1; y < x; y = (x + n / x) >> 1) {
            x = y;
        }
        return x;
    }

    private static int shade(final int c) {
        return (c >> 1 & 0x7F7F7F) + (c >> 2 & 0x3F3F3F);
    }

    private int tint(int c) {
        for (int i = 0; i < this.light; ++i) {
            c = shade(c);
        }
        return c;
    }

    /** Projects the road ahead of the camera (BACK behind the player, turned by its yaw) in slices. */
    private void project(final int w, final int h) {
        final int hor = h * 11 / 32;
        final int cam = this.pos[0] - BACK;
        final int base = this.headingAt(cam) + this.yaw;
        int f = 0;
        int l = 0;
        int u = 0;
        this.slices = 0;
        this.camera = cam;
        for (int i = 0; i <= SLICES; ++i) {
            final int du = i == 0 ? ONE : STEP;
            int turn = (this.headingAt(cam + u + du / 2) - base) % (360 << 16);
            if (turn > 180 << 16) {
                turn -= 360 << 16;
            }
            else if (turn < -180 << 16) {
                turn += 360 << 16;
            }
            if (Math.abs(turn) > 80 << 16) {
                break;
            }
            final int th = FixedMath.toRadians(turn);
            final int cos = FixedMath.cos(th);
            f += FixedMath.multiplyFixed(du, cos);
            l += FixedMath.multiplyFixed(du, FixedMath.sin(th));
            u += du;
            if (i > 0 && f <= this.sliceZ[i - 1]) {
                break;
            }
            this.sliceZ[i] = f;
            this.sliceLat[i] = l - this.lat[0];
            this.sliceCos[i] = cos;
            this.sliceY[i] = hor + (int)((long)CAM_H * FOCAL * ONE / f);
            this.sliceX[i] = w / 2 + (int)((long)this.sliceLat[i] * FOCAL / f);
            this.sliceHalf[i] = (int)((long)FixedMath.multiplyFixed(this.roadWidth / 2, cos) * FOCAL / f);
            final int s = cam + u;
            this.sliceSurface[i] = this.segments[this.segmentAt(s)][3];
            this.sliceStripe[i] = (this.lapPos(s) / (6 << 16) & 1) == 0;
            this.slices = i;
        }
    }

    private int headingAt(final int s) {
        final int k = this.segmentAt(s);
        return (this.segHeading[k] << 16) + (int)((long)this.segments[k][1] * (this.lapPos(s) - this.segStart[k]) / this.segments[k][0]);
    }

    private void band(final Graphics g, final int i, final int num, final int den) {
        final int x0 = this.sliceX[i - 1];
        final int x1 = this.sliceX[i];
        final int h0 = this.sliceHalf[i - 1] * num / den;
        final int h1 = this.sliceHalf[i] * num / den;
        final int y0 = this.sliceY[i - 1];
        final int y1 = this.sliceY[i];
        g.fillTriangle(x1 - h1, y1, x1 + h1, y1, x0 + h0, y0);
        g.fillTriangle(x1 - h1, y1, x0 + h0, y0, x0 - h0, y0);
    }

    public void paintContent(Graphics g) {
        if (this.segments == null) {
            return;
        }
        final int w = this.canvas.getWidth();
        final int h = this.canvas.getHeight();
        final int hor = h * 11 / 32;
        this.project(w, h);
        g.setColor(this.tint(SKY[this.light % 3]));
        g.fillRect(0, 0, w, hor);
        g.setColor(this.tint(this.ground));
        g.fillRect(0, hor, w, h - hor);
        for (int i = this.slices; i >= 1; --i) {
            final boolean stripe = this.sliceStripe[i];
            final int y1 = this.sliceY[i];
            final int y0 = Math.min(h, this.sliceY[i - 1]);
            if (y0 <= y1) {
                continue;
            }
            g.setColor(this.tint(stripe ? shade(this.ground) : this.ground));
            g.fillRect(0, y1, w, y0 - y1);
            g.setColor(stripe ? 0xC03030 : 0xE0E0E0);
            this.band(g, i, 9, 8);
            final int road = this.tint(ROAD[this.sliceSurface[i] % 3]);
            g.setColor(stripe ? road : shade(road) + 0x101010);
            this.band(g, i, 1, 1);
            if (stripe) {
                g.setColor(0xE0E0E0);
                this.band(g, i, 1, 48);
            }
        }
        this.paintCars(g, w, hor);
        this.paintHud(g, w, h, hor);
    }

    private void paintCars(final Graphics g, final int w, final int hor) {
        final int[] order = new int[this.count];
        final int[] depth = new int[this.count];
        int shown = 0;
        for (int c = 0; c < this.count; ++c) {
            int u = (this.pos[c] - this.camera) % this.lapLength;
            if (u < 0) {
                u += this.lapLength;
            }
            final int i = 1 + (u - ONE) / STEP;
            if (u <= ONE || i > this.slices) {
                continue;
            }
            int k = shown++;
            while (k > 0 && depth[k - 1] < u) {
                order[k] = order[k - 1];
                depth[k] = depth[k - 1];
                --k;
            }
            order[k] = c;
            depth[k] = u;
        }
        for (int k = 0; k < shown; ++k) {
            final int c = order[k];
            final int u = depth[k] - ONE;
            final int i = 1 + u / STEP;
            final int frac = (int)(((long)(u - (i - 1) * STEP) << 16) / STEP);
            final int z = this.sliceZ[i - 1] + FixedMath.multiplyFixed(this.sliceZ[i] - this.sliceZ[i - 1], frac);
            final int side = this.sliceLat[i - 1] + FixedMath.multiplyFixed(this.sliceLat[i] - this.sliceLat[i - 1], frac)
                    + FixedMath.multiplyFixed(this.lat[c], this.sliceCos[i]);
            final int x = w / 2 + (int)((long)side * FOCAL / z);
            final int y = hor + (int)((long)CAM_H * FOCAL * ONE / z);
            final int icon = this.canvas.getIconId(this.ids[c]);
            if (Renderer.isLoaded(this.canvas.getResources(), icon)) {
                Renderer.drawFrame(g, icon, 0, x - 16, y - 32);
            }
            else {
                final int size = (int)((long)this.width[c] * FOCAL / z);
                g.setColor(c == 0 ? 0x2050E0 : 0xE0A020);
                g.fillRect(x - size / 2, y - size / 2, size, size / 2);
            }
        }
    }

    private TextBuffer number(final int n) {
        return this.board.nextText().appendInt(n);
    }

    private TextBuffer fraction(final int a, final int b) {
        return this.number(a).appendString("/").appendInt(b);
    }

    private void panel(final Graphics g, final int x, final int y, final int w, final int h) {
        g.setColor(0xE8E8E8);
        g.fillRect(x, y, w, h);
        g.setColor(0x404040);
        g.drawRect(x, y, w - 1, h - 1);
    }

    private void paintHud(final Graphics g, final int w, final int h, final int hor) {
        final Board b = this.board;
        final GameCanvas c = this.canvas;
        final TextBuffer time = b.nextText();
        this.panel(g, 0, 0, w, 18);
        if (this.count > 1) {
            b.drawText(this.fraction(this.place == 0 ? this.count : this.place, this.count), 0, 4, 2, 20);
        }
        b.drawText(this.fraction(Math.min(this.lap + 1, this.laps), this.laps), 0, w / 2, 2, 17);
        c.appendTime(this.clock, 1, time);
        b.drawText(time, 0, w - 4, 2, 24);
        this.panel(g, 0, h - 20, w, 20);
        b.drawText(this.number(this.speed[0] >> 16), 0, 40, h - 18, 24);
        b.drawText(this.number(this.gear + 1), 0, 56, h - 18, 17);
        // Rev bar (speed over the gear's top, red from 95%) and the nitrous left (blue).
        final int rev = (int)Math.min(100L, (long)this.speed[0] * 100 / this.axisB[this.gear]);
        g.setColor(rev >= 95 ? 0xE02020 : 0x30A030);
        g.fillRect(72, h - 15, rev * 80 / 100, 10);
        g.setColor(0x2060E0);
        g.fillRect(160, h - 15, this.nitroTotal == 0 ? 0 : Math.max(0, this.nitroLeft) * 72 / this.nitroTotal, 10);
        g.setColor(0x404040);
        g.drawRect(72, h - 15, 80, 10);
        g.drawRect(160, h - 15, 72, 10);
        if (this.phase == START || (this.phase == PAUSED && this.resumePhase == START)) {
            g.setColor(0xFFFFFF);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            g.drawString(String.valueOf((this.timer + 999) / 1000), w / 2, hor, 17);
        }
        if (this.phase == PAUSED) {
            this.panel(g, w / 2 - 60, hor - 10, 120, 50);
            g.setColor(0xA0C0F0);
            g.fillRect(w / 2 - 56, hor - 6 + this.selected * 20, 112, 18);
            b.drawText(b.getCell(337), 0, w / 2, hor - 4, 17);
            b.drawText(b.getCell(329), 0, w / 2, hor + 16, 17);
        }
        if (this.phase == RESULT) {
            this.paintResult(g, w, h);
        }
    }

    private void paintResult(final Graphics g, final int w, final int h) {
        final Board b = this.board;
        final GameCanvas c = this.canvas;
        int y = 30;
        this.panel(g, 8, y, w - 16, h - 60);
        y += 4;
        if (this.count > 1) {
            b.drawText(this.fraction(this.place, this.count), 0, 16, y, 20);
        }
        TextBuffer line = b.nextText();
        c.appendTime(this.clock, 2, line);
        b.drawText(line, 0, w - 16, y, 24);
        y += 18;
        line = b.nextText();
        c.appendTime(this.bestLap, 2, line);
        b.drawText(b.getCell(152), 0, 16, y, 20);
        b.drawText(line, 0, w - 16, y, 24);
        y += 18;
        b.drawText(b.getCell(154), 0, 16, y, 20);
        b.drawText(this.number(this.topSpeed >> 16), 0, w - 16, y, 24);
        y += 24;
        if (this.mode == 2) {
            return;
        }
        // The star goals (1, 2, 3 stars) and the bonuses A and B, each with a box filled when met.
        final int[] lines = { 76, 75, 74, 78, 77 };
        for (int i = 0; i < 5; ++i) {
            g.setColor((this.bits & 1 << i) != 0 ? (i < 3 ? 0xF0C020 : 0x30B030) : 0xFFFFFF);
            g.fillRect(16, y + 2, 10, 10);
            g.setColor(0x404040);
            g.drawRect(16, y + 2, 10, 10);
            b.drawText(c.appendScoreLine(lines[i], b.nextText()), 0, 32, y, 20);
            y += 18;
        }
        if (this.cashWon != 0) {
            line = b.nextText();
            c.appendSigned(this.cashWon, line);
            b.drawText(line, 0, w / 2, y + 4, 17);
        }
    }
}
