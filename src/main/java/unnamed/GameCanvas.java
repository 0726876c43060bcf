/*
 * Runs the game as a single MIDP canvas. It owns the key input queue, the switch between screens,
 * the settings and progress records kept in RMS, and the car, track, stage and upgrade tables read
 * from numbered resources when it is built. create builds the singleton, whose constructor loads
 * the resource tables, then the settings, then the saved progress. start then queues screen 0 and
 * builds the layout. startTimer schedules a FrameTask every 15 ms, and tick folds queued key
 * events, applies any pending screen switch and advances the current screen. Progress lives mostly
 * in static fields that the getters, the unlock and upgrade methods and saveGameData share, and
 * prepareCar must run before the per-race getters are read.
 */
package unnamed;

import com.ea.nfs10.MonkeyApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends Canvas implements ImageLoader, Drawable, ResourceReader, ResourceIndex
{
    private MonkeyApp app;
    /**
     * Set by startTimer and cleared by stop and suspend. paint draws the screen only while it is
     * true, and runningOf exposes it to the package.
     */
    private boolean running;
    private BaseScreen screen;
    /**
     * Set by pauseGame and cleared by resumeGame and start. showNotify resumes and restarts the
     * timer only when it is set.
     */
    private boolean paused;
    /**
     * False until start completes. Until then each paint fills the whole canvas with colour 231
     * before anything else.
     */
    private boolean ready;
    private Layout layout;
    private boolean transitioning;
    private ResourceLoader resources;
    /**
     * Index into ResourceIndex.soundIds of the looping track, or -1 for none. setSfxEnabled uses
     * it to restart or stop that track.
     */
    private int selectedSong;
    private AudioManager audio;
    private Random random;
    private Board board;
    private Navigator navigator;
    private SceneRenderer scene;
    /**
     * Set by setNeedsRefresh(false). tick then runs settle once at the end of the frame and clears
     * it.
     */
    private boolean needsRefresh;
    /**
     * Singleton set by create and returned by getInstance. It is null before create runs.
     */
    private static GameCanvas instance = null;
    /**
     * Static so that a later startTimer cancels the timer scheduled by an earlier call before it
     * schedules a new one.
     */
    private static Timer timer = null;
    /**
     * Set through markPainting and cleared at the end of paint. isPainting reports it to the
     * package.
     */
    private static boolean painting = false;
    public static Graphics currentGraphics;
    /**
     * Bitmask of keys currently held, one bit per key from mapKeyCode. tick builds it from
     * keyQueue and passes it to the screen in statusBuffer[1].
     */
    private int pressedFlags;
    /**
     * Bits 0x1 and 0x2 follow the two keys that map to 131072 and 262144. Releasing either of
     * those, or 524288, clears the whole field.
     */
    private int modifierFlags;
    /**
     * Key events waiting for the next tick. A positive entry is a press bit and a negative entry
     * is the negated bit of a release. Up to eight are held, and further events are dropped.
     */
    private int[] keyQueue;
    /**
     * Reused every frame so that screen.onKeys gets the same array: [0] holds modifierFlags and
     * [1] holds pressedFlags.
     */
    private int[] statusBuffer = new int[2];
    /**
     * Number of valid entries in keyQueue. tick and resumeGame reset it to 0.
     */
    private static int keyQueueCount;
    private static final TextBuffer plusGlyph;
    private static final TextBuffer starGlyph;
    private static final TextBuffer caretGlyph;
    private static final TextBuffer underscoreGlyph;
    private final TextBuffer leftBraceGlyph = new TextBuffer("{");
    private final TextBuffer barGlyph = new TextBuffer("|");
    private final TextBuffer rightBraceGlyph = new TextBuffer("}");
    /**
     * Set by requestRedraw. The next paint draws the background frame once and clears it.
     */
    private boolean needsDraw;
    /**
     * Screen id waiting to be built by tick, or -1 for none. Only the ids handled in tick (0 and
     * 1) create a screen.
     */
    private static int pendingScreen;
    /**
     * Passed to navigator.bind with the pending screen. It is reset to -1 after the switch.
     */
    private static int pendingParam;
    /**
     * Four entries that initGameData clears to false.
     */
    private boolean[] visitedFlags;
    /**
     * Sum of the unclamped frame times passed to tick.
     */
    private int elapsedTime;
    /**
     * Pairs of (id, category bits) ending with -1 at an even index. loadSceneImages and unloadSceneImages pick
     * entries whose bits intersect their argument.
     */
    private static short[] sceneImageMap;
    /**
     * Number of (id, mask) pairs in spriteTable, counted once in the constructor.
     */
    public final short spriteCount;
    /**
     * Pairs of (resource id, mask bits) ending with -1 at an even index. spriteCount is the number
     * of pairs.
     */
    public static final long[] spriteTable;
    /**
     * Settings record field. When it is off, selectSong plays only indices past the end of
     * soundIds.
     */
    private static boolean sfxEnabled;
    /**
     * Settings record field read by vibrate.
     */
    private static boolean vibrationEnabled;
    /**
     * Settings record field. resetSettings turns it on.
     */
    private static boolean tutorialEnabled;
    /**
     * Progress record field. initGameData clears it, and setStatsDirty sets it.
     */
    private static boolean statsDirty;
    /**
     * Last byte of the settings record. -1 after resetSettings.
     */
    private int languageSlot;
    /**
     * Settings record byte. resetSettings sets it to 0.
     */
    private static byte difficulty;
    /**
     * Indexed [category][level - 1]. computeCost scales each entry by the car's rate. Four
     * categories are used by the upgrade code.
     */
    private static int[][] upgradeCosts;
    /**
     * Indexed [category][level - 1]. upgradeScale returns the entry as a multiplier for
     * prepareCar.
     */
    private static int[][] upgradeScales;
    private static boolean unlockedFlag;
    /**
     * Car id of the car in use. lockItem resets it to the first owned id.
     */
    private static byte playerCar;
    /**
     * addCash caps it at 99999999. unlockItem and upgradeLevel subtract from it directly.
     */
    private static int cash;
    /**
     * Ids of owned cars packed at the front, followed by -1 entries. ownedCount counts the packed
     * ids.
     */
    private static byte[] ownedIds;
    private static byte ownedCount;
    /**
     * Ids of cars not owned, packed the same way. initGameData fills it with every car id in
     * order.
     */
    private static byte[] remainingIds;
    /**
     * Per car, four upgrade levels, one per category. 0 means none, and level k indexes upgradeCosts and
     * upgradeScales at k-1.
     */
    private static byte[][] upgradeLevels;
    /**
     * Per track, lower is better. updateBestTime treats 0 or a negative value as no record yet.
     */
    private static int[] bestTimes;
    /**
     * Per track, lower is better, and 0 means no record yet.
     */
    private static int[] minSpeeds;
    /**
     * Per track, higher is better, and 0 means no record yet. getMaxStat returns the largest
     * entry.
     */
    private static int[] maxSpeeds;
    /**
     * Per stage, bits only ever added by setFlagBits. countBits, countBitsFor and countAllBits
     * count them for the unlock rules.
     */
    private static byte[] flagBits;
    /**
     * The last five results, newest first, each packing two 16-bit values (see recordTime).
     */
    private static int[] recentTimes;
    /**
     * Score bytes for the same five results. computeTimeStats sums them and counts the negative
     * ones.
     */
    private static byte[] recentFlags;
    private static int totalTime;
    /**
     * Bits read by isFlagSet and set by setFlag. nextPrompt uses bit 3 so that its message appears
     * once.
     */
    private static byte flagMask;
    private byte selection = -1;
    /**
     * Selects the track row for getTrackKind, getTrackLength and the three update methods.
     * startStage sets it from the stage's track.
     */
    private int trackIndex;
    private byte trackCount;
    private byte[] trackKinds;
    private short[] trackLengths;
    private byte[] trackLights;
    /**
     * Set by prepareCar. isModeRace tests 3 and isModeTimeAttack tests 1, and appendScoreLine
     * treats 2 separately.
     */
    private int mode;
    /**
     * Stage index behind every getter that reads the current stage (laps, opponents, kind, texts).
     */
    private byte currentStage;
    /**
     * Per-race copy of the current car's values, possibly scaled by upgrades. It is valid only
     * after prepareCar.
     */
    private int gripLimit;
    private int braking;
    private int coasting;
    private int nitrousAccel;
    private int[] gearAccels;
    private int[] gearTops;
    private int[] gearStarts;
    /**
     * Multiplier set by prepareCar from the category-3 upgrade scale.
     */
    private int nitrousScale;
    private static final TextBuffer emptyBar;
    private static final TextBuffer filledBar;
    /**
     * Four ints per track, indexed by track.
     */
    private int[][] trackPaths;
    /**
     * Per track, a list of segments, each with four values. The last value of a segment is read
     * from a byte.
     */
    private int[][][] trackSegments;
    /**
     * Filled with 0..count-1 in file order, so a car's id equals its index.
     */
    private byte[] carIds;
    /**
     * Its length is the car count used by getCarCount, initGameData and removeFromArray.
     */
    private short[] carNameIds;
    private short[] carModels;
    private short[] carIcons;
    private int[] carMasses;
    private int[] carDownforces;
    private short[] carWeight;
    private short[] carPower;
    private short[] carGrip;
    private short[][] carTorques;
    private short[][] carTurnRates;
    private short[] carTopSpeed;
    private short[] carBoost;
    private int[] carPrices;
    /**
     * Per car, the multiplier applied to upgrade costs in computeCost and computeBonus.
     */
    private int[] carRates;
    private int[] carRedlines;
    private int[][] carRanges;
    private int[] carWidths;
    private int[] carLengths;
    private int[] carGripLimits;
    private int[] carBrakings;
    private int[] carCoastings;
    private int[] carNitrousAccels;
    private byte[] carGearCounts;
    private int[][] carGearAccels;
    private int[][] carGearTops;
    private int[][] carGearStarts;
    private short[] partIds;
    private short[] partTiers;
    private short[] partWeights;
    private int[] partValues;
    /**
     * Car index used by getGearCount, prepareCar and getNitrousLevel.
     */
    private int carIndex;
    /**
     * Index saved by pushIndex and restored by popIndex. It holds one level, so a second push
     * overwrites the saved value.
     */
    private int previousCarIndex;
    private byte stageCount;
    /**
     * Heat number per stage. heatNameId names heats 0 to 2.
     */
    private byte[] stageHeats;
    private byte[] stageTypes;
    /**
     * Per stage, the flag-bit total that isStageDone requires unless the stage follows stage 7, 15
     * or 23.
     */
    private byte[] minRankReq;
    /**
     * Per stage, the kind that picks texts in appendDelta and forces the nitrous setting for kind
     * 2.
     */
    private byte[] stageKinds;
    private byte[] stageTracks;
    private short[] stageNameIds;
    private short[] stageInfoIds;
    private byte[] stageCars;
    private int[] stageRewards;
    private int[] stageLaps;
    private int[] opponentCounts;
    /**
     * Three bounds per stage, read by appendDelta for tiers 1 to 3.
     */
    private int[][] starLimits;
    private int[] bonusCash;
    private int[] bonusTargetsA;
    private int[] bonusTargetsB;
    private byte[] bonusKinds;
    private byte[] stageLevels;
    private byte level;
    private int[][] opponentIds;
    /**
     * Per stage, five sub-arrays created empty by loadMeta.
     */
    private short[][][][] slotTree;
    /**
     * One completion bit per stage, written by markFlag and read by hasFlag.
     */
    private int completedMask;
    /**
     * Band per heat from getBandFor. checkNewHeat compares against it to report only increases.
     */
    private int[] bestRank;
    /**
     * Whether the all-heats-maxed state has already been reported, so checkNewHeat returns 4 for
     * it just once.
     */
    private boolean bestRankSet;
    /**
     * Heat whose band last rose in checkNewHeat. buildStatusText names it.
     */
    private int bestRankIndex;
    /**
     * Snapshots of isStageDone and isStageAvailable taken by computeSpeedBands. nextPrompt
     * compares current values against them to detect new openings.
     */
    private boolean[] stageDoneFlags;
    private boolean[] heatOpenFlags;
    /**
     * Cell id last returned by pickRankBand. nextPrompt announces a change only when the id
     * differs.
     */
    private int bandIndex;
    /**
     * Shared result buffer for buildStatusText and nextPrompt. It holds up to 256 characters.
     */
    private final TextBuffer promptBuffer = new TextBuffer(256, 0);
    /**
     * bandA to bandD come from computeTimeStats over the recent results and drive pickRankBand and
     * drawTrophy.
     */
    private int bandA;
    private int bandB;
    private int bandC;
    private int bandD;
    /**
     * Threshold on totalTime in pickRankBand. The static initializer sets it to 100000.
     */
    private static int cashCap;
    /**
     * Consumed by the first takeFirstFlag call.
     */
    private boolean firstFlag = true;
    /**
     * Stored and returned without being read elsewhere in this class.
     */
    private int pendingMode;
    
    public final String getAppVersion() {
        // getAppProperty on the app returns the MIDlet-Version attribute from the application
        // descriptor or manifest, or null if it is absent.
        return this.app.getAppProperty("MIDlet-Version");
    }
    
    public final boolean isReady() {
        // When MonkeyApp.mode is 2 it is enough that the layout exists. Otherwise the layout must
        // also report loaded. Before initScene both cases return false.
        if (MonkeyApp.mode == 2) {
            if (this.layout != null) {
                return true;
            }
        }
        else if (this.layout != null && this.layout.isLoaded()) {
            return true;
        }
        return false;
    }
    
    /**
     * Builds the layout once. It is rebuilt only after tick drops the layout on a screen switch.
     * Layer slots 0-3 share default layer 4 and slot 4 takes default layer 3.
     */
    private void initScene() {
        if (this.layout != null) {
            return;
        }
        // Sized to the canvas at build time. start resizes it again after building.
        this.layout = new Layout(this.getWidth(), this.getHeight());
        final Object[] layers = Layout.defaults();
        final Object[] slotLayers = new Object[5];
        slotLayers[0] = layers[4];
        slotLayers[1] = layers[4];
        slotLayers[2] = layers[4];
        slotLayers[3] = layers[4];
        slotLayers[4] = layers[3];
        this.layout.setLayers(slotLayers);
        // Layout content comes from resource 178 as raw bytes. It is set after the layers so the
        // data has slots to fill.
        this.layout.setData(this.resources.readBytes(178));
        // Lets the runtime collect garbage after building the layout.
        settle();
    }
    
    public final ResourceLoader getResources() {
        return this.resources;
    }
    
    public final AudioManager getAudio() {
        return this.audio;
    }
    
    public static void create(final MonkeyApp app) {
        // Must run before getInstance returns anything but null.
        instance = new GameCanvas(app);
    }
    
    public static GameCanvas getInstance() {
        return instance;
    }
    
    /**
     * Construction order matters. initGameData needs carNameIds, carPrices and carRates from
     * loadCarData, upgradeCosts from loadLevelTables, trackCount from loadTracks and stageCount from
     * loadMeta. loadGameData fills the arrays that initGameData allocates. The scene must exist
     * before loadSceneImages, and the navigator takes the scene.
     */
    private GameCanvas(final MonkeyApp app) {
        this.layout = null;
        this.transitioning = false;
        this.resources = null;
        // The character table receives the app first, before any text is built.
        CharTable.attach(app);
        this.app = app;
        this.running = false;
        // Eight slots. keyPressed and keyReleased drop events once it is full.
        this.keyQueue = new int[8];
        keyQueueCount = 0;
        this.needsRefresh = false;
        this.resources = new ResourceLoader();
        this.board = new TextPanel();
        // The audio manager is configured and given the resources before initSounds loads each
        // sound through it.
        this.audio = AudioManager.create();
        this.audio.setChannel(70);
        this.audio.setLevel(0);
        this.audio.init(this.resources);
        this.initSounds();
        this.selectedSong = -1;
        this.random = new Random();
        this.ready = false;
        short count;
        // Walks pairs until the -1 at an even index. With the shown table this stops after every
        // (id, mask) pair.
        for (count = 0; spriteTable[count << 1] != -1L; ++count) {}
        this.spriteCount = count;
        // The renderer is initialised, themed and bound to the resources before any sprite table
        // or scene is used.
        Renderer.init(this.resources);
        Renderer.loadTheme(this.resources);
        Renderer.bind(this.resources);
        this.loadTracks();
        this.loadTrackPaths();
        this.loadCarData();
        this.loadParts();
        // The board is reset after the track and car tables load and before the level tables.
        this.board.reset();
        this.loadLevelTables();
        this.loadMeta();
        RecordStore store = null;
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        try {
            // Settings record layout: int 173, then sfx, vibration and tutorial booleans, a
            // difficulty byte and the languageSlot byte. saveSettings must write the same order.
            store = RecordStore.openRecordStore("nfs10set", false);
            final byte[] record = store.getRecord(1);
            byteArrayInputStream = new ByteArrayInputStream(record);
            dataInputStream = new DataInputStream(byteArrayInputStream);
            // 173 marks a settings record in the expected layout. Any other value replaces the
            // settings with defaults and rewrites the record.
            if (dataInputStream.readInt() == 173) {
                sfxEnabled = dataInputStream.readBoolean();
                sfxEnabled = false;
                vibrationEnabled = dataInputStream.readBoolean();
                tutorialEnabled = dataInputStream.readBoolean();
                difficulty = dataInputStream.readByte();
                this.languageSlot = dataInputStream.readByte();
            }
            else {
                this.resetSettings();
                this.saveSettings();
            }
        }
        catch (RecordStoreNotFoundException ex6) {
            this.resetSettings();
        }
        catch (Exception ex) {}
        // The streams and store are closed separately. A stream that was never opened throws on
        // close, and the empty catch swallows it.
        try {
            dataInputStream.close();
        }
        catch (Exception ex2) {}
        try {
            byteArrayInputStream.close();
        }
        catch (Exception ex3) {}
        if (store != null) {
            try {
                store.closeRecordStore();
            }
            catch (Exception ex4) {}
        }
        // initGameData must run before loadGameData because it allocates the static arrays and
        // sets ownedCount and remainingIds to their empty state, which loadGameData then builds
        // on.
        this.initGameData();
        this.loadGameData();
        // Blocks construction until every spriteTable entry whose mask has bit 1 reports loaded.
        this.preloadFlags(1L);
        // The scene reads its definition from resource 76 and shares the board and resources.
        this.scene = new SceneRenderer(new DataInputStream(this.resources.openStream(76)), this.board, this.resources);
        this.loadSceneImages(11);
        // The navigator reads resource 69 and drives the scene. The constructor ends once it
        // exists, so keyPressed can consult it.
        this.navigator = new Navigator(new DataInputStream(this.resources.openStream(69)), this.scene, (short)(-1));
    }
    
    /**
     * Synchronized with paint, so a paint never runs while the screen is queued and the layout
     * built.
     */
    public final synchronized void start() {
        this.board.loadFonts();
        // Only queues screen 0 with parameter 1. The switch itself happens in the next tick.
        setPendingScreen(0, 1);
        this.initScene();
        this.layout.resize(this.getWidth(), this.getHeight());
        this.paused = false;
        // From here on paint stops clearing the canvas to the background colour.
        this.ready = true;
    }
    
    /**
     * Disposes the screen, writes both the settings and progress records, collects garbage at once
     * and silences all audio.
     */
    public final void stop() {
        this.running = false;
        if (this.screen != null) {
            this.screen.dispose();
        }
        this.saveSettings();
        this.saveGameData();
        // true runs settle immediately instead of deferring it to the end of a tick.
        this.setNeedsRefresh(true);
        this.audio.stopAll();
    }
    
    /**
     * Waits one second, then, if the game was paused, resumes the screen and schedules a new frame
     * timer.
     */
    public final void showNotify() {
        try {
            Thread.sleep(1000L);
        }
        catch (Exception ex) {}
        if (this.paused) {
            this.resumeGame();
            this.startTimer();
        }
    }
    
    /**
     * Waits one second, then pauses the screen and stops the audio through pauseGame.
     */
    public final void hideNotify() {
        try {
            Thread.sleep(1000L);
        }
        catch (Exception ex) {}
        this.pauseGame();
    }
    
    public final void startTimer() {
        // Set before scheduling so the first frame sees the canvas running.
        this.running = true;
        if (GameCanvas.timer != null) {
            // A previous timer is cancelled so two timers never run FrameTasks at once.
            GameCanvas.timer.cancel();
            GameCanvas.timer = null;
            settle();
        }
        (GameCanvas.timer = new Timer()).schedule(new FrameTask(this), 0L, 15L);
    }
    
    /**
     * Advances one frame by millis milliseconds. Queued key events are folded into pressedFlags first,
     * then any pending screen switch runs, then the current screen ticks. elapsedTime takes the
     * raw millis, but the screen gets at most 200, so a 5000 ms stall adds 5000 to elapsedTime and
     * calls screen.tick(200).
     */
    public final void tick(int millis) {
        // Local copy of the queue array for the loops below.
        final int[] keyQueue = this.keyQueue;
        // releases first, then presses, so a press and release in one frame still registers
        for (int j = keyQueueCount - 1; j >= 0; --j) {
            if (keyQueue[j] < 0) {
                this.pressedFlags &= ~(-keyQueue[j]);
                // Releasing any of the three modifier keys clears every modifier bit, not only its
                // own.
                if (-keyQueue[j] == 131072 || -keyQueue[j] == 262144 || -keyQueue[j] == 524288) {
                    this.modifierFlags = 0;
                }
            }
        }
        for (int k = keyQueueCount - 1; k >= 0; --k) {
            if (keyQueue[k] > 0) {
                this.pressedFlags |= keyQueue[k];
                // modifierFlags bit 0x2 follows key bit 262144 and bit 0x1 follows 131072.
                // screen.onKeys receives them in statusBuffer[0].
                if (keyQueue[k] == 262144) {
                    this.modifierFlags |= 0x2;
                }
                else if (keyQueue[k] == 131072) {
                    this.modifierFlags |= 0x1;
                }
            }
        }
        // released collects the bits of every key released this frame. They are removed from pressedFlags
        // only after screen.tick, so a key pressed and released inside one frame stays set for
        // exactly one tick. Queue entries are zeroed on the first outer pass, so later passes see
        // only zeros.
        int released = 0;
        for (int bit = 1; bit <= 18; ++bit) {
            for (int j = 0; j < keyQueueCount; ++j) {
                if (keyQueue[j] < 0) {
                    released |= -keyQueue[j];
                }
                else if (released == 1 << bit && keyQueue[j] > 0) {
                    released &= ~keyQueue[j];
                }
                keyQueue[j] = 0;
            }
        }
        keyQueueCount = 0;
        // Uses the raw value before clamping.
        this.elapsedTime += millis;
        if (millis > 200) {
            millis = 200;
        }
        // A pending switch tears down the old screen before building the new one. Category 14
        // events are unloaded, the layout is dropped so initScene can rebuild it, and the old
        // screen is detached from scene and navigator. Only ids 0 and 1 create a screen, and the
        // code after the switch assumes one exists.
        if (pendingScreen != -1) {
            final int screenId = pendingScreen;
            final int param = pendingParam;
            if (this.screen != null) {
                this.unloadSceneImages(14);
                this.transitioning = false;
                this.layout = null;
                settle();
                this.screen.dispose();
                this.screen = null;
                this.scene.setTextSource(null);
                this.navigator.reset();
            }
            // Collects garbage now rather than at the end of the frame.
            this.setNeedsRefresh(true);
            switch (screenId) {
                case 0: {
                    // Screen 0 loads category 2 scene images (84, 1 and 2 with the shown map),
                    // enables the navigator and rebuilds the layout dropped above.
                    this.loadSceneImages(2);
                    this.screen = new ScreenController(this, this.board, this.navigator, this.scene);
                    this.navigator.setEnabled(true);
                    this.initScene();
                    break;
                }
                case 1: {
                    // Screen 1 loads category 4 (image 77), disables the navigator and builds no
                    // layout.
                    this.loadSceneImages(4);
                    this.screen = new MenuScreen(this, this.board, this.navigator, this.scene);
                    this.navigator.setEnabled(false);
                    break;
                }
            }
            // The new screen becomes the scene's text source and is bound to the navigator with
            // pendingParam before onEnter runs.
            this.scene.setTextSource(this.screen);
            this.navigator.bind(this.screen, param);
            this.screen.onEnter();
            // Held keys are cleared so a key held across the switch does not act on the new
            // screen.
            this.pressedFlags = 0;
            this.resetKeys();
            this.repaint();
            // Cleared after the switch, so a setPendingScreen call made by the new screen during
            // onEnter is overwritten.
            pendingScreen = -1;
            pendingParam = -1;
        }
        if (this.screen != null) {
            // Filled freshly each frame, so the screen sees this frame's key state.
            this.statusBuffer[1] = this.pressedFlags;
            this.statusBuffer[0] = this.modifierFlags;
            this.screen.onKeys(0, this.statusBuffer);
            this.screen.tick(millis);
        }
        // Release bits leave pressedFlags only after the screen has ticked.
        this.clearKeys(released);
        // A deferred refresh from setNeedsRefresh(false) runs once here and is cleared.
        if (this.needsRefresh) {
            settle();
            this.needsRefresh = false;
        }
    }
    
    /**
     * Stops audio and the running state, leaving the screen, the paused flag and the timer as they
     * are.
     */
    public final void suspend() {
        this.audio.stopAll();
        this.running = false;
    }
    
    public final void pauseGame() {
        // Modifiers and held keys are cleared so nothing stays pressed across the pause.
        this.resetKeys();
        this.pressedFlags = 0;
        if (this.screen != null) {
            this.screen.pause();
        }
        this.audio.stopAll();
        this.paused = true;
    }
    
    public final void resumeGame() {
        if (this.screen != null) {
            this.screen.resume();
        }
        // Re-applying the sound setting restarts the selected song through setSfxEnabled, which
        // also rewrites the settings record.
        if (sfxEnabled) {
            this.setSfxEnabled(true);
        }
        this.resetKeys();
        this.pressedFlags = 0;
        // Events queued while paused are discarded.
        keyQueueCount = 0;
        this.paused = false;
    }
    
    public final boolean isPaused() {
        return this.paused;
    }
    
    public final synchronized void paint(final Graphics graphics) {
        // Stored in a static field so other code can draw with the current Graphics during this
        // paint.
        GameCanvas.currentGraphics = graphics;
        CharTable.setGraphics(graphics);
        if (!this.ready) {
            // Colour 231 comes from the renderer palette and fills the canvas until start sets
            // ready.
            Renderer.setColor(graphics, 231);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        }
        if (this.screen != null && this.running) {
            // The background frame is drawn once after each requestRedraw, not on every paint.
            if (this.needsDraw) {
                this.drawBackground(graphics, true);
                this.needsDraw = false;
            }
            this.screen.paintContent(graphics);
        }
        // Cleared after painting. markPainting sets it.
        GameCanvas.painting = false;
    }
    
    /**
     * Maps each key to a distinct bit. Canvas codes 48 to 57 (keys 0 to 9) give 1 to 512, 35 (#)
     * gives 1024 and 42 (*) gives 2048. Codes -7 and -6 give 262144 and 131072. Other keys go
     * through getGameAction: UP 8192, LEFT 32768, RIGHT 65536, DOWN 16384, FIRE 4096. Any other
     * key gives 0. Example: code 53 returns 32.
     */
    private int mapKeyCode(final int keyCode) {
        switch (keyCode) {
            case -7: {
                return 262144;
            }
            case -6: {
                return 131072;
            }
            case 35: {
                return 1024;
            }
            case 42: {
                return 2048;
            }
            case 48: {
                return 1;
            }
            case 49: {
                return 2;
            }
            case 50: {
                return 4;
            }
            case 51: {
                return 8;
            }
            case 52: {
                return 16;
            }
            case 53: {
                return 32;
            }
            case 54: {
                return 64;
            }
            case 55: {
                return 128;
            }
            case 56: {
                return 256;
            }
            case 57: {
                return 512;
            }
            default: {
                // getGameAction turns device keys such as the arrow pad into standard Canvas
                // actions, so those keys map too.
                switch (this.getGameAction(keyCode)) {
                    case 1: {
                        return 8192;
                    }
                    case 2: {
                        return 32768;
                    }
                    case 5: {
                        return 65536;
                    }
                    case 6: {
                        return 16384;
                    }
                    case 8: {
                        return 4096;
                    }
                    default: {
                        return 0;
                    }
                }
            }
        }
    }
    
    /**
     * Presses are dropped while the navigator state is 2-6 or it is locked, for key codes -10 and
     * -8, for unmapped keys, and when the eight-entry queue is full.
     */
    public final void keyPressed(final int keyCode) {
        try {
            int blocked = 0;
            // Navigator states 2 to 6 drop presses.
            switch (this.navigator.getState()) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6: {
                    blocked = 1;
                    break;
                }
            }
            if (blocked != 0 || keyCode == -10 || keyCode == -8) {
                return;
            }
            if (this.navigator.isLocked()) {
                return;
            }
            final int bit = this.mapKeyCode(keyCode);
            if (bit == 0 || keyQueueCount >= this.keyQueue.length) {
                return;
            }
            // Only queued here. tick folds the bit into pressedFlags on the next frame.
            this.keyQueue[keyQueueCount++] = bit;
        }
        catch (Exception ex) {}
    }
    
    /**
     * Releases skip the navigator checks, so a key pressed before a lock can still be released
     * and does not stay stuck.
     */
    public final void keyReleased(final int keyCode) {
        final int bit = this.mapKeyCode(keyCode);
        // Stored negated so tick can tell a release from a press.
        if (bit != 0 && keyQueueCount < this.keyQueue.length) {
            this.keyQueue[keyQueueCount++] = -bit;
        }
    }
    
    /**
     * Clears the given bits from the held-key mask and leaves the rest.
     */
    public final void clearKeys(final int bits) {
        this.pressedFlags &= ~bits;
    }
    
    /**
     * Clears the modifiers and only bit 524288 of the held keys. Callers that want every key
     * cleared also zero pressedFlags.
     */
    public final void resetKeys() {
        this.modifierFlags = 0;
        this.clearKeys(524288);
    }
    
    /**
     * Writes the decimal digits of value from position 0 of textBuffer, skipping leading zeros. Zero
     * writes "0". With grouped set, cell 24 follows the billions, millions and thousands digits: 1234567
     * becomes "1<sep>234<sep>567".
     */
    public final void appendNumber(final int value, final boolean grouped, final TextBuffer textBuffer) {
        // Separator text for grouped output, taken from board cell 24.
        final TextBuffer separator = this.board.getCell(24);
        boolean negative = false;
        int rest = value;
        if (rest < 0) {
            rest = -rest;
            negative = true;
        }
        int length = 0;
        if (rest != 0) {
            boolean started = false;
            // i steps through the powers of ten from 10^9 down to 1, so every positive int has all
            // its digits visited.
            for (int i = 1000000000; i > 0; i /= 10) {
                final int digit = rest / i;
                // A digit is written once the first non-zero one has appeared. Example 305: 3
                // starts output, the 0 at tens is kept because started is true, then 5, giving
                // "305".
                if (digit != 0 || started) {
                    if (negative && !started) {
                        textBuffer.setChar(length++, '-');
                    }
                    started = true;
                    textBuffer.setChar(length, (char)(48 + digit));
                    ++length;
                    // thousands separator
                    if (grouped && (i == 1000000000 || i == 1000000 || i == 1000)) {
                        textBuffer.setLength(length);
                        textBuffer.append(separator);
                        length = textBuffer.length();
                    }
                }
                // Takes the written digit off, so rest keeps only the lower places.
                rest -= digit * i;
            }
        }
        else {
            textBuffer.setChar(0, '0');
            length = 1;
        }
        // Cuts off any characters left in the buffer from earlier, longer contents.
        textBuffer.setLength(length);
    }
    
    /**
     * Formats millis as [hh:]mm, cell 23, ss, then cell 25 and fractionDigits digits (clamped
     * to 3). Hours appear only when non-zero, and minutes, seconds and hours are padded to two
     * digits. Example: 83456 ms with fractionDigits=2 gives minutes 1, seconds 23 and fraction 456/10 = 45, so
     * "01", cell 23, "23", cell 25, "45".
     */
    public final void appendTime(final int millis, final int fractionDigits, final TextBuffer textBuffer) {
        int negative = 0;
        int absMillis = millis;
        if (absMillis < 0) {
            absMillis = -absMillis;
            negative = 1;
        }
        final int totalSeconds = absMillis / 1000;
        final int totalMinutes = totalSeconds / 60;
        final int hours = totalMinutes / 60;
        final int millisPart = absMillis % 1000;
        final int seconds = totalSeconds % 60;
        final int minutes = totalMinutes % 60;
        // More than three fraction digits would need precision below a millisecond, so 3 is the
        // limit.
        final int digits = (fractionDigits <= 3) ? fractionDigits : 3;
        // divisor is 1000 / 10^digits: 1 digit gives 100, 2 give 10, 3 give 1. The fraction is the
        // millisecond part divided by it.
        int divisor = 1000;
        for (int j = 0; j < digits; ++j) {
            divisor /= 10;
        }
        final int fraction = millisPart / divisor;
        // Scratch buffer from the board for each number before it is padded and appended.
        final TextBuffer cursor = this.board.nextText();
        textBuffer.setLength(0);
        if (negative != 0) {
            textBuffer.setChar(0, '-');
            textBuffer.setLength(1);
        }
        // Example 3723000 ms: hours 1, minutes 2, seconds 3, written as "01", ':', "02", cell 23,
        // "03".
        if (hours > 0) {
            appendNumber(hours, false, cursor);
            // A one-digit value gets a leading '0', so every field has at least two digits.
            if (cursor.length() == 1) {
                textBuffer.setChar(textBuffer.length(), '0');
                textBuffer.setLength(textBuffer.length() + 1);
            }
            textBuffer.append(cursor);
            textBuffer.setChar(textBuffer.length(), ':');
            textBuffer.setLength(textBuffer.length() + 1);
        }
        appendNumber(minutes, false, cursor);
        if (cursor.length() == 1) {
            textBuffer.setChar(textBuffer.length(), '0');
            textBuffer.setLength(textBuffer.length() + 1);
        }
        textBuffer.append(cursor);
        textBuffer.append(this.board.getCell(23));
        appendNumber(seconds, false, cursor);
        if (cursor.length() == 1) {
            textBuffer.setChar(textBuffer.length(), '0');
            textBuffer.setLength(textBuffer.length() + 1);
        }
        textBuffer.append(cursor);
        if (digits > 0) {
            appendNumber(fraction, false, cursor);
            textBuffer.append(this.board.getCell(25));
            final int length = cursor.length();
            // The fraction is left-padded with zeros to fractionDigits digits: 50 ms with 3 prints "050".
            if (length < digits) {
                int k = 0;
                while (k + length < digits) {
                    textBuffer.setChar(textBuffer.length() + k, '0');
                    ++k;
                }
                textBuffer.setLength(textBuffer.length() + k);
            }
            textBuffer.append(cursor);
        }
    }
    
    public final void appendValue(final int value, final TextBuffer textBuffer) {
        // -1 stands for no value. It goes to board.appendCell(28), and textBuffer is left
        // unchanged.
        if (value == -1) {
            this.board.appendCell(28);
        }
        else {
            // One fraction digit: 83456 ms gives "01", cell 23, "23", cell 25, "4".
            this.appendTime(value, 1, textBuffer);
        }
    }
    
    public static int toSeconds(final int fixed) {
        // Keeps the whole part of a 16.16 value and multiplies by 1000, so appendTime receives
        // milliseconds. Example: 0x00050000 gives 5000.
        return (fixed >> 16) * 1000;
    }
    
    public final void appendSigned(final int value, final TextBuffer textBuffer) {
        // Grouped digits first. A leading '-' is removed below and put back in front of the
        // formatted text.
        this.appendNumber(value, true, textBuffer);
        int negative = 0;
        if (value < 0) {
            negative = 1;
        }
        if (negative != 0) {
            final int length = textBuffer.length();
            // Shifts every character one place left to drop the '-' at position 0.
            for (int i = 0; i < length - 1; ++i) {
                textBuffer.setChar(i, textBuffer.charAt(i + 1));
            }
            textBuffer.setLength(length - 1);
        }
        // Cell 27 wraps the digits. Example -1500: "-1<sep>500" becomes "1<sep>500", is formatted
        // by cell 27, and then gets '-' in front.
        final TextBuffer prefixed = this.board.getCell(27).formatWith(textBuffer);
        textBuffer.setLength(0);
        if (negative != 0) {
            textBuffer.setChar(0, '-');
            textBuffer.setLength(1);
        }
        textBuffer.append(prefixed);
    }
    
    /**
     * Writes five glyphs: three for bits 1, 2 and 4, then two for bits 8 and 16. Example mask 5
     * gives "*+*^^".
     */
    public static void appendMask(final byte mask, final TextBuffer textBuffer) {
        appendLowBits(mask, textBuffer);
        appendHighBits(mask, textBuffer);
    }
    
    /**
     * Bits 1, 2 and 4 each append '*' when set and '+' when clear.
     */
    public static void appendLowBits(final byte mask, final TextBuffer textBuffer) {
        int bit = 1;
        while (bit < 8) {
            if ((bit & mask) != 0) {
                textBuffer.append(GameCanvas.starGlyph);
            }
            else {
                textBuffer.append(GameCanvas.plusGlyph);
            }
            bit <<= 1;
        }
    }
    
    /**
     * Bits 8 and 16 each append '_' when set and '^' when clear.
     */
    public static void appendHighBits(final byte mask, final TextBuffer textBuffer) {
        int bit = 8;
        while (bit < 32) {
            if ((bit & mask) != 0) {
                textBuffer.append(GameCanvas.underscoreGlyph);
            }
            else {
                textBuffer.append(GameCanvas.caretGlyph);
            }
            bit <<= 1;
        }
    }
    
    /**
     * Emits filled '}', then one '|' when half is set and filled < 4, then '{' up to four glyphs. Example: filled=2
     * with half gives "}}|{". With filled >= 4, only the filled '}' are written.
     */
    public final void appendStars(int filled, final int n2, final boolean half, final TextBuffer textBuffer) {
        textBuffer.setLength(0);
        for (int i = 0; i < filled; ++i) {
            textBuffer.append(this.rightBraceGlyph);
        }
        if (half && filled < 4) {
            textBuffer.append(this.barGlyph);
            ++filled;
        }
        for (int k = filled; k < 4; ++k) {
            textBuffer.append(this.leftBraceGlyph);
        }
    }
    
    /**
     * Draws scene frame 63 across the whole canvas, starting at the origin.
     */
    public final void drawBackground(final Graphics graphics, final boolean b) {
        this.getHeight();
        this.scene.drawFrame(graphics, 63, 0, 0, this.getWidth(), this.getHeight(), 0);
    }
    
    public final void requestRedraw() {
        // The background is drawn during the next paint, not now.
        this.needsDraw = true;
    }
    
    /**
     * Asks for garbage collection, yields, then sleeps 15 ms. Called between heavy loads and
     * screen changes. An interrupted sleep returns early without error.
     */
    public static final void settle() {
        System.gc();
        Thread.yield();
        try {
            Thread.sleep(15L);
        }
        catch (InterruptedException ex) {}
    }
    
    public final void setNeedsRefresh(final boolean immediate) {
        // true collects garbage now and cancels any deferred refresh. false leaves it for the end
        // of the next tick.
        if (immediate) {
            settle();
            this.needsRefresh = false;
        }
        else {
            this.needsRefresh = true;
        }
    }
    
    public final BaseScreen getCurrentScreen() {
        return this.screen;
    }
    
    /**
     * Records the request only. tick applies it at the start of the next frame, and a second call
     * before then replaces the first.
     */
    public static void setPendingScreen(final int screenId, final int param) {
        GameCanvas.pendingScreen = screenId;
        GameCanvas.pendingParam = param;
    }
    
    /**
     * Both bounds are inclusive and max must be at least min: (0, 99) gives 100 possible values.
     */
    public final int randomRange(final int min, final int max) {
        // Random.nextInt takes the exclusive count 1 + max - min. Example (3, 5) returns 3, 4 or
        // 5.
        return min + this.random.nextInt(1 + max - min);
    }
    
    public final int randomPercent() {
        return this.randomRange(0, 99);
    }
    
    /**
     * When vibration is on, vibrates for 250 ms whatever the argument.
     */
    public final void vibrate(final int n) {
        if (vibrationEnabled) {
            this.audio.vibrate(250);
        }
    }
    
    public static boolean isVibrationEnabled() {
        return GameCanvas.vibrationEnabled;
    }
    
    public final void setVibrationEnabled(final boolean enabled) {
        // Turning vibration on gives a 250 ms feedback pulse. Both cases are saved to the settings
        // record.
        GameCanvas.vibrationEnabled = enabled;
        if (enabled) {
            this.vibrate(250);
        }
        this.saveSettings();
    }
    
    public static boolean isSfxEnabled() {
        return GameCanvas.sfxEnabled;
    }
    
    public final void setSfxEnabled(final boolean enabled) {
        GameCanvas.sfxEnabled = enabled;
        // Enabling replays the remembered song. Disabling stops it but keeps selectedSong, so
        // enabling again resumes the same track. The setting is then saved.
        if (enabled && this.selectedSong != -1) {
            this.selectSong(this.selectedSong);
        }
        else if (this.selectedSong != -1) {
            this.audio.stop(this.selectedSong);
        }
        this.saveSettings();
    }
    
    private void initSounds() {
        // Each index of ResourceIndex.soundIds is offered to loadSound, which skips -1 entries.
        for (int i = 0; i < ResourceIndex.soundIds.length; ++i) {
            this.loadSound(i);
        }
    }
    
    public final void loadSound(final int sound) {
        if (ResourceIndex.soundIds[sound] != -1) {
            this.audio.load(sound);
        }
    }
    
    /**
     * Stops the previous track when the selection changes. -1 means no track. An index past
     * ResourceIndex.soundIds plays regardless of the sfx setting. Otherwise the entry must be
     * non-negative and sfx enabled. Playback loops (-1).
     */
    public final void selectSong(final int selectedSong) {
        if (this.selectedSong != selectedSong && this.selectedSong != -1) {
            this.audio.stop(this.selectedSong);
        }
        this.selectedSong = selectedSong;
        if (selectedSong == -1) {
            // Clearing the song sets loop count 1 and plays nothing.
            this.audio.setLoop(1);
        }
        else if (ResourceIndex.soundIds.length <= selectedSong || (ResourceIndex.soundIds[selectedSong] >= 0 && isSfxEnabled())) {
            // Memory is settled before the track loads and plays.
            settle();
            this.audio.setLoop(-1);
            this.audio.play(selectedSong);
        }
    }
    
    public final void stopSong() {
        // Forgets the track, so a later setSfxEnabled(true) does not restart it.
        if (this.selectedSong != -1) {
            this.audio.stop(this.selectedSong);
            this.selectedSong = -1;
            settle();
        }
    }
    
    /**
     * Waits until each spriteTable entry with mask bit 1 reports loaded in the renderer, polling
     * every 16 ms with a garbage collection between checks.
     */
    private void preloadFlags(final long n) {
        final ResourceLoader resources = this.resources;
        for (int i = 0; GameCanvas.spriteTable[i << 1] != -1L; ++i) {
            if ((GameCanvas.spriteTable[(i << 1) + 1] & 1L) != 0) {
                final int id = (int)GameCanvas.spriteTable[i << 1];
                for (boolean loaded = Renderer.isLoaded(resources, id); !loaded; loaded = Renderer.isLoaded(resources, id)) {
                    try {
                        Thread.sleep(16L);
                        System.gc();
                    }
                    catch (InterruptedException ex) {}
                }
            }
        }
    }
    
    /**
     * Calls Renderer.setFlag(id, 0) for every spriteTable entry whose mask intersects mask.
     * Example: mask 16 selects ids 85 to 90.
     */
    public static void loadFlags(final long mask, final int n2) {
        for (int i = 0; GameCanvas.spriteTable[i << 1] != -1L; ++i) {
            if ((GameCanvas.spriteTable[(i << 1) + 1] & mask) != 0) {
                Renderer.setFlag((int)GameCanvas.spriteTable[i << 1], 0);
            }
        }
    }
    
    /**
     * With the shown sceneImageMap, 11 loads ids 84, 1, 2 and 67, 2 loads 84, 1 and 2, and 4 loads
     * 77. A settle runs before each load.
     */
    public final void loadSceneImages(final int categories) {
        settle();
        for (int i = 0; GameCanvas.sceneImageMap[i] != -1; i += 2) {
            if ((GameCanvas.sceneImageMap[i + 1] & categories) != 0) {
                settle();
                this.scene.loadImage(GameCanvas.sceneImageMap[i]);
            }
        }
    }
    
    /**
     * Unloads every entry whose bits intersect categories, then settles. tick passes 14 (bits 2, 4
     * and 8), which with the shown map covers 84, 1, 2, 77 and 67.
     */
    public final void unloadSceneImages(final int categories) {
        for (int i = 0; GameCanvas.sceneImageMap[i] != -1; i += 2) {
            if ((GameCanvas.sceneImageMap[i + 1] & categories) != 0) {
                this.scene.unloadImage(GameCanvas.sceneImageMap[i]);
            }
        }
        settle();
    }
    
    public static final void clearBooleans(final boolean[] array, final boolean b) {
        for (int i = 0; i < array.length; ++i) {
            array[i] = false;
        }
    }
    
    private static void clearBytes(final byte[] array, final int n) {
        for (int i = 0; i < array.length; ++i) {
            array[i] = 0;
        }
    }
    
    public static final void clearInts(final int[] array, final int n) {
        for (int i = 0; i < array.length; ++i) {
            array[i] = 0;
        }
    }
    
    /**
     * Returns the first index holding value, or -1 when no entry matches or the array is empty.
     */
    public static final int indexOfByte(final int value, final byte[] array) {
        for (int i = 0; i < array.length; ++i) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Returns a new array with the same contents, or null for null, so changes to the copy leave
     * the source untouched.
     */
    private static int[] copyArray(final int[] array) {
        if (array == null) {
            return null;
        }
        final int[] copy = new int[array.length];
        System.arraycopy(array, 0, copy, 0, array.length);
        return copy;
    }
    
    public static void setStatsDirty(final boolean statsDirty) {
        GameCanvas.statsDirty = true;
    }
    
    /**
     * languageSlot -1 means no slot chosen.
     */
    private void resetSettings() {
        // Defaults: sound off, vibration and tutorial on, difficulty 0.
        GameCanvas.sfxEnabled = false;
        GameCanvas.vibrationEnabled = true;
        GameCanvas.tutorialEnabled = true;
        GameCanvas.difficulty = 0;
        this.languageSlot = -1;
    }
    
    /**
     * Resets progress to a new game in memory without saving it. Arrays are allocated the first
     * time and cleared after that.
     */
    public final void initGameData() {
        final int length = this.carNameIds.length;
        if (this.visitedFlags == null) {
            this.visitedFlags = new boolean[4];
        }
        for (byte i = 0; i < 4; ++i) {
            this.visitedFlags[i] = false;
        }
        GameCanvas.unlockedFlag = false;
        GameCanvas.flagMask = 0;
        GameCanvas.playerCar = 0;
        // Starting cash covers car 0's price, car 0's level-1 upgrade in category 3, plus 5000.
        GameCanvas.cash = this.carPrices[0] + this.computeCost(0, 3, 1) + 5000;
        if (GameCanvas.bestTimes == null) {
            GameCanvas.bestTimes = new int[this.trackCount];
        }
        clearInts(GameCanvas.bestTimes, 0);
        if (GameCanvas.minSpeeds == null) {
            GameCanvas.minSpeeds = new int[this.trackCount];
        }
        clearInts(GameCanvas.minSpeeds, 0);
        if (GameCanvas.maxSpeeds == null) {
            GameCanvas.maxSpeeds = new int[this.trackCount];
        }
        clearInts(GameCanvas.maxSpeeds, 0);
        this.completedMask = 0;
        if (GameCanvas.flagBits == null) {
            GameCanvas.flagBits = new byte[this.stageCount];
        }
        clearBytes(GameCanvas.flagBits, 0);
        if (GameCanvas.recentTimes == null) {
            GameCanvas.recentTimes = new int[5];
        }
        clearInts(GameCanvas.recentTimes, 0);
        if (GameCanvas.recentFlags == null) {
            GameCanvas.recentFlags = new byte[5];
        }
        clearBytes(GameCanvas.recentFlags, 0);
        GameCanvas.totalTime = 0;
        if (GameCanvas.ownedIds == null) {
            GameCanvas.ownedIds = new byte[length];
        }
        if (GameCanvas.remainingIds == null) {
            GameCanvas.remainingIds = new byte[length];
        }
        // Every car starts unowned: ownedIds all -1 and remainingIds holding 0..n-1 in order.
        for (byte car = 0; car < length; ++car) {
            GameCanvas.ownedIds[car] = -1;
            GameCanvas.remainingIds[car] = car;
        }
        GameCanvas.ownedCount = 0;
        if (GameCanvas.upgradeLevels == null) {
            GameCanvas.upgradeLevels = new byte[length][4];
        }
        for (int i = 0; i < length; ++i) {
            clearBytes(GameCanvas.upgradeLevels[i], 0);
        }
        GameCanvas.statsDirty = false;
        // The derived bands and baselines are recomputed from the cleared stats so nextPrompt and
        // checkNewHeat start from this state.
        this.computeTimeStats();
        this.computeHeatBands();
        this.computeSpeedBands();
    }
    
    /**
     * Game-progress record layout, which must match saveGameData field for field: int 173, byte
     * stageCount, boolean unlockedFlag, byte flagMask, boolean statsDirty, byte playerCar, one
     * owned id per car (-1 is empty), int cash, 4 upgrade bytes per car, int completedMask, one
     * flag byte per stage, 5 int recentTimes, 5 byte recentFlags, int totalTime, then 3 ints per
     * track (best, min, max).
     */
    private void loadGameData() {
        RecordStore store = null;
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        try {
            store = RecordStore.openRecordStore("nfs10dat", false);
            final byte[] record = store.getRecord(1);
            byteArrayInputStream = new ByteArrayInputStream(record);
            dataInputStream = new DataInputStream(byteArrayInputStream);
            final int magic = dataInputStream.readInt();
            final byte savedStageCount = dataInputStream.readByte();
            // A different stage count means the per-stage part of the record would not line up, so
            // progress is reset and the store overwritten.
            if (magic != 173 || savedStageCount != this.stageCount) {
                this.initGameData();
                this.saveGameData();
            }
            else {
                GameCanvas.unlockedFlag = dataInputStream.readBoolean();
                GameCanvas.flagMask = dataInputStream.readByte();
                GameCanvas.statsDirty = dataInputStream.readBoolean();
                GameCanvas.playerCar = dataInputStream.readByte();
                final int carCount = this.getCarCount();
                // Each owned id raises ownedCount and is removed from remainingIds. This relies on
                // initGameData having already set both to their empty state.
                for (byte i = 0; i < carCount; ++i) {
                    GameCanvas.ownedIds[i] = dataInputStream.readByte();
                    if (GameCanvas.ownedIds[i] != -1) {
                        ++GameCanvas.ownedCount;
                        this.removeFromArray(GameCanvas.remainingIds, GameCanvas.ownedIds[i]);
                    }
                }
                GameCanvas.cash = dataInputStream.readInt();
                for (int car = 0; car < carCount; ++car) {
                    for (int j = 0; j < 4; ++j) {
                        GameCanvas.upgradeLevels[car][j] = dataInputStream.readByte();
                    }
                }
                this.completedMask = dataInputStream.readInt();
                for (int stage = 0; stage < this.stageCount; ++stage) {
                    GameCanvas.flagBits[stage] = dataInputStream.readByte();
                }
                for (int i = 0; i < 5; ++i) {
                    GameCanvas.recentTimes[i] = dataInputStream.readInt();
                }
                for (int l = 0; l < 5; ++l) {
                    GameCanvas.recentFlags[l] = dataInputStream.readByte();
                }
                GameCanvas.totalTime = dataInputStream.readInt();
                for (int track = 0; track < this.trackCount; ++track) {
                    GameCanvas.bestTimes[track] = dataInputStream.readInt();
                    GameCanvas.minSpeeds[track] = dataInputStream.readInt();
                    GameCanvas.maxSpeeds[track] = dataInputStream.readInt();
                }
                // Derived bands are rebuilt from the loaded stats so the first nextPrompt does not
                // announce old changes.
                this.computeTimeStats();
                this.computeHeatBands();
                this.computeSpeedBands();
            }
        }
        catch (RecordStoreNotFoundException ex6) {
            this.initGameData();
        }
        catch (Exception ex) {}
        try {
            dataInputStream.close();
        }
        catch (Exception ex2) {}
        try {
            byteArrayInputStream.close();
        }
        catch (Exception ex3) {}
        if (store != null) {
            try {
                store.closeRecordStore();
            }
            catch (Exception ex4) {}
        }
    }
    
    /**
     * Returns true only if writing the record and all three closes succeeded. The byte order
     * matches the constructor's read.
     */
    public final boolean saveSettings() {
        boolean failed = false;
        RecordStore store = null;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeInt(173);
            dataOutputStream.writeBoolean(GameCanvas.sfxEnabled);
            dataOutputStream.writeBoolean(GameCanvas.vibrationEnabled);
            dataOutputStream.writeBoolean(GameCanvas.tutorialEnabled);
            dataOutputStream.writeByte(GameCanvas.difficulty);
            dataOutputStream.writeByte(this.languageSlot);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            store = RecordStore.openRecordStore("nfs10set", true);
            // A new store gets the record added, which makes it record 1. Later saves overwrite
            // record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(byteArray, 0, byteArray.length);
            }
            else {
                store.setRecord(1, byteArray, 0, byteArray.length);
            }
        }
        catch (Exception ex) {
            failed = true;
        }
        try {
            dataOutputStream.close();
        }
        catch (Exception ex2) {
            failed = true;
        }
        try {
            byteArrayOutputStream.close();
        }
        catch (Exception ex3) {
            failed = true;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            }
            catch (Exception ex4) {
                failed = true;
            }
        }
        return !failed;
    }
    
    /**
     * Serialises progress in the order loadGameData reads it and returns true only if every step
     * succeeded. The first save adds record 1, and later saves overwrite it.
     */
    public final boolean saveGameData() {
        boolean failed = false;
        RecordStore store = null;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            final int carCount = this.getCarCount();
            dataOutputStream.writeInt(173);
            dataOutputStream.writeByte(this.stageCount);
            dataOutputStream.writeBoolean(GameCanvas.unlockedFlag);
            dataOutputStream.writeByte(GameCanvas.flagMask);
            dataOutputStream.writeBoolean(GameCanvas.statsDirty);
            dataOutputStream.writeByte(GameCanvas.playerCar);
            for (int i = 0; i < carCount; ++i) {
                dataOutputStream.writeByte(GameCanvas.ownedIds[i]);
            }
            dataOutputStream.writeInt(GameCanvas.cash);
            for (int j = 0; j < carCount; ++j) {
                for (int k = 0; k < 4; ++k) {
                    dataOutputStream.writeByte(GameCanvas.upgradeLevels[j][k]);
                }
            }
            dataOutputStream.writeInt(this.completedMask);
            for (int l = 0; l < this.stageCount; ++l) {
                dataOutputStream.writeByte(GameCanvas.flagBits[l]);
            }
            for (int i = 0; i < 5; ++i) {
                dataOutputStream.writeInt(GameCanvas.recentTimes[i]);
            }
            for (int i = 0; i < 5; ++i) {
                dataOutputStream.writeByte(GameCanvas.recentFlags[i]);
            }
            dataOutputStream.writeInt(GameCanvas.totalTime);
            for (int track = 0; track < this.trackCount; ++track) {
                dataOutputStream.writeInt(GameCanvas.bestTimes[track]);
                dataOutputStream.writeInt(GameCanvas.minSpeeds[track]);
                dataOutputStream.writeInt(GameCanvas.maxSpeeds[track]);
            }
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            store = RecordStore.openRecordStore("nfs10dat", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(byteArray, 0, byteArray.length);
            }
            else {
                store.setRecord(1, byteArray, 0, byteArray.length);
            }
        }
        catch (Exception ex) {
            failed = true;
        }
        try {
            dataOutputStream.close();
        }
        catch (Exception ex2) {
            failed = true;
        }
        try {
            byteArrayOutputStream.close();
        }
        catch (Exception ex3) {
            failed = true;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            }
            catch (Exception ex4) {
                failed = true;
            }
        }
        return !failed;
    }
    
    public final int getLanguageSlot() {
        return this.languageSlot;
    }
    
    public final void setLanguageSlot(final int languageSlot) {
        // The value is stored on this instance, and the progress record is rewritten.
        this.languageSlot = languageSlot;
        this.saveGameData();
    }
    
    /**
     * The file is opened twice: first only to read the count used to size the arrays, then re-read
     * from the start. Each entry holds a short (kept only locally), a byte n, then n int pairs for
     * upgradeCosts and upgradeScales. Any failure leaves both tables unassigned.
     */
    private void loadLevelTables() {
        try {
            DataInputStream dataInputStream = new DataInputStream(this.resources.openStream(148));
            final byte count = dataInputStream.readByte();
            dataInputStream.close();
            System.gc();
            final short[] ids = new short[count];
            final int[][] costs = new int[count][];
            final int[][] scales = new int[count][];
            dataInputStream = new DataInputStream(this.resources.openStream(148));
            final byte entries = dataInputStream.readByte();
            // The entry count comes from the second read, and the arrays come from the first. Both
            // counts are the first byte of the same resource.
            for (int i = 0; i < entries; ++i) {
                ids[i] = dataInputStream.readShort();
                final byte levels = dataInputStream.readByte();
                costs[i] = new int[levels];
                scales[i] = new int[levels];
                for (int j = 0; j < levels; ++j) {
                    costs[i][j] = dataInputStream.readInt();
                    scales[i][j] = dataInputStream.readInt();
                }
            }
            // The tables are published only after the whole file has been read, so a partial read
            // never replaces them.
            GameCanvas.upgradeCosts = costs;
            GameCanvas.upgradeScales = scales;
        }
        catch (Exception ex) {}
    }
    
    public static int[][] getUpgradeCosts() {
        return GameCanvas.upgradeCosts;
    }
    
    /**
     * Returns 0 for no upgrade, or the 1-based level for that category.
     */
    public static byte getUpgradeLevel(final int car, final int category) {
        return GameCanvas.upgradeLevels[car][category];
    }
    
    /**
     * Raises the car's upgrade category by one level and charges its cost. At the top level
     * (level count equals upgradeCosts[category].length) nothing changes, but the record is still saved.
     */
    public final void upgradeLevel(final int car, final int category) {
        final byte level = (byte)(GameCanvas.upgradeLevels[car][category] + 1);
        if (level <= GameCanvas.upgradeCosts[category].length) {
            // Example: from level 0, the cost of level 1 is charged and the level becomes 1.
            GameCanvas.cash -= this.computeCost(car, category, level);
            GameCanvas.upgradeLevels[car][category] = level;
        }
        this.saveGameData();
    }
    
    /**
     * level is a 1-based upgrade level: level 1 reads upgradeCosts[category][0], scaled by the car's rate.
     */
    public final int computeCost(final int car, final int category, final int level) {
        final int baseCost = GameCanvas.upgradeCosts[category][level - 1];
        // The base cost is multiplied by the car's rate through FixedMath.multiplyFixed.
        return FixedMath.multiplyFixed(baseCost, this.carRates[car]);
    }
    
    public static boolean isTutorialEnabled() {
        return GameCanvas.tutorialEnabled;
    }
    
    /**
     * The setting is saved to the settings record at once.
     */
    public final void setTutorialEnabled(final boolean tutorialEnabled) {
        GameCanvas.tutorialEnabled = tutorialEnabled;
        this.saveSettings();
    }
    
    public static boolean isUnlocked() {
        return GameCanvas.unlockedFlag;
    }
    
    public final void setUnlocked(final boolean b) {
        GameCanvas.unlockedFlag = true;
        this.saveGameData();
    }
    
    /**
     * Tests one bit of flagMask. Example: bit 3 tests value 8.
     */
    public static boolean isFlagSet(final int bit) {
        return (GameCanvas.flagMask & 1 << bit) != 0;
    }
    
    public final void setFlag(final int bit) {
        // Bits only accumulate, and each call rewrites the progress record.
        GameCanvas.flagMask |= 1 << bit;
        this.saveGameData();
    }
    
    public static byte getPlayerCar() {
        return GameCanvas.playerCar;
    }
    
    public final void setPlayerCar(final byte playerCar) {
        // Every change of the current car rewrites the progress record.
        GameCanvas.playerCar = playerCar;
        this.saveGameData();
    }
    
    public static int getCash() {
        return GameCanvas.cash;
    }
    
    public static int getMaxStat() {
        // Largest recorded maximum over all tracks, or 0 when none is recorded.
        final int[] speeds = GameCanvas.maxSpeeds;
        int max = 0;
        for (int i = GameCanvas.maxSpeeds.length - 1; i >= 0; --i) {
            if (speeds[i] > max) {
                max = speeds[i];
            }
        }
        return max;
    }
    
    /**
     * Shifts the five-entry history right, dropping the oldest, and stores the new result at index
     * 0. Both values are cut to 16 bits. computeTimeStats reads the high half with a signed shift
     * and the low half unsigned. Example: onThrottle=3, offThrottle=5 stores 0x00030005. totalTime adds the
     * untruncated sum.
     */
    public final void recordTime(final int onThrottle, final int offThrottle, final byte score) {
        System.arraycopy(GameCanvas.recentTimes, 0, GameCanvas.recentTimes, 1, 4);
        System.arraycopy(GameCanvas.recentFlags, 0, GameCanvas.recentFlags, 1, 4);
        // both values packed into one int, high and low 16 bits
        GameCanvas.recentTimes[0] = (onThrottle << 16 & 0xFFFF0000 | (offThrottle & 0xFFFF));
        GameCanvas.recentFlags[0] = score;
        GameCanvas.totalTime += onThrottle + offThrottle;
        this.computeTimeStats();
    }
    
    public final void setFlagBits(final int stage, final byte bits) {
        // ORed in, so earlier bits survive. Example: existing 0x01 with new 0x04 gives 0x05. The
        // progress record is saved.
        GameCanvas.flagBits[stage] |= bits;
        this.saveGameData();
    }
    
    public static byte getFlagBits(final int stage) {
        return GameCanvas.flagBits[stage];
    }
    
    /**
     * Counts set bits among the eight positions of the stage's byte. Example: 0x05 gives 2.
     */
    private int countBits(final int stage) {
        int count = 0;
        final byte flags = GameCanvas.flagBits[stage];
        for (int bit = 1; bit < 256; bit <<= 1) {
            if ((bit & flags) != 0) {
                ++count;
            }
        }
        return count;
    }
    
    /**
     * Sums flag bits over the stages whose heat equals region. getBandFor compares the total with
     * 24, 32 and 40.
     */
    public final int countBitsFor(final int region) {
        int count = 0;
        for (byte stage = 0; stage < this.stageCount; ++stage) {
            if (this.stageHeats[stage] == region) {
                count += this.countBits(stage);
            }
        }
        return count;
    }
    
    /**
     * Total flag bits over every stage. isStageDone compares it with minRankReq.
     */
    public final int countAllBits() {
        int count = 0;
        for (byte stage = 0; stage < this.stageCount; ++stage) {
            count += this.countBits(stage);
        }
        return count;
    }
    
    /**
     * Keeps the lower value for the current track. A stored 0 or negative value counts as empty,
     * so the first result is stored.
     */
    public final void updateBestTime(final int value) {
        final int best = GameCanvas.bestTimes[this.trackIndex];
        if (best <= 0 || value < best) {
            GameCanvas.bestTimes[this.trackIndex] = value;
        }
    }
    
    /**
     * Keeps the lower value for the current track, with 0 meaning empty.
     */
    public final void updateMinSpeed(final int value) {
        final int best = GameCanvas.minSpeeds[this.trackIndex];
        if (best == 0 || value < best) {
            GameCanvas.minSpeeds[this.trackIndex] = value;
        }
    }
    
    /**
     * Keeps the higher value for the current track, with 0 meaning empty.
     */
    public final void updateMaxSpeed(final int value) {
        final int best = GameCanvas.maxSpeeds[this.trackIndex];
        if (best == 0 || value > best) {
            GameCanvas.maxSpeeds[this.trackIndex] = value;
        }
    }
    
    /**
     * Deducts the price, moves the car from remainingIds to ownedIds and makes it current. setPlayerCar saves
     * the progress record.
     */
    public final void unlockItem(final byte car) {
        GameCanvas.cash = GameCanvas.cash - this.carPrices[car];
        addToArray(GameCanvas.ownedIds, car);
        this.removeFromArray(GameCanvas.remainingIds, car);
        ++GameCanvas.ownedCount;
        this.setPlayerCar(car);
    }
    
    public final void lockItem(final byte car) {
        // The refund is half the price plus the upgrade costs, from computeBonus.
        GameCanvas.cash += this.computeBonus(car);
        addToArray(GameCanvas.remainingIds, car);
        // The sold car is removed before ownedIds[0] is read, so it cannot be chosen again. With
        // no owned car left, ownedIds[0] is -1.
        this.removeFromArray(GameCanvas.ownedIds, car);
        --GameCanvas.ownedCount;
        this.setPlayerCar(GameCanvas.ownedIds[0]);
        // The car's upgrades are cleared after the refund was computed from them.
        final byte[] upgrades = GameCanvas.upgradeLevels[car];
        for (int i = upgrades.length - 1; i >= 0; --i) {
            upgrades[i] = 0;
        }
    }
    
    /**
     * Price plus the cost of each upgrade level held, halved. Example: price 1000 and no upgrades
     * gives 500.
     */
    public final int computeBonus(final byte car) {
        final int[][] upgradeCosts = GameCanvas.upgradeCosts;
        final int rate = this.carRates[car];
        int value = this.carPrices[car];
        for (int category = 0; category < 4; ++category) {
            final byte level = GameCanvas.upgradeLevels[car][category];
            if (level > 0) {
                value += FixedMath.multiplyFixed(upgradeCosts[category][level - 1], rate);
            }
        }
        return value >> 1;
    }
    
    public static byte[] getOwnedIds() {
        return GameCanvas.ownedIds;
    }
    
    public static byte getOwnedCount() {
        return GameCanvas.ownedCount;
    }
    
    public static byte[] getRemainingIds() {
        return GameCanvas.remainingIds;
    }
    
    public final byte getRemaining() {
        // Car count minus owned count.
        return (byte)(this.carNameIds.length - GameCanvas.ownedCount);
    }
    
    public final byte[] getCarIds() {
        return this.carIds;
    }
    
    /**
     * Writes value into the first -1 slot. ownedIds and remainingIds keep their -1 entries at the end.
     */
    private static void addToArray(final byte[] array, final byte value) {
        int index;
        for (index = 0; array[index] != -1 && index < array.length; ++index) {}
        array[index] = value;
    }
    
    /**
     * Removes the first occurrence of value by shifting later entries left and putting -1 in the last
     * slot. An absent value leaves the array unchanged.
     */
    private void removeFromArray(final byte[] array, final byte value) {
        final int length = this.carNameIds.length;
        int index = -1;
        for (int i = 0; i < length; ++i) {
            if (array[i] == value) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            for (int j = index; j < GameCanvas.ownedIds.length - 1; ++j) {
                array[j] = array[j + 1];
            }
            array[length - 1] = -1;
        }
    }
    
    public final void setSelection(final int selection) {
        this.selection = (byte)selection;
    }
    
    public final byte getSelection() {
        return this.selection;
    }
    
    public static void addCash(final int amount) {
        // Capped at 99999999, the largest eight-digit value. Example: 99999000 plus 5000 stores
        // 99999999.
        if ((GameCanvas.cash += amount) > 99999999) {
            GameCanvas.cash = 99999999;
        }
    }
    
    private void loadTracks() {
        try {
            DataInputStream dataInputStream = new DataInputStream(this.resources.openStream(146));
            this.trackCount = dataInputStream.readByte();
            dataInputStream.close();
            System.gc();
            final byte count = this.trackCount;
            final byte[] kinds = new byte[count];
            final short[] values = new short[count];
            final byte[] bytes = new byte[count];
            final int[] ints = new int[count];
            dataInputStream = new DataInputStream(this.resources.openStream(146));
            // Skips the count byte read in the first pass.
            dataInputStream.readByte();
            for (int track = 0; track < count; ++track) {
                kinds[track] = dataInputStream.readByte();
                values[track] = dataInputStream.readShort();
                bytes[track] = dataInputStream.readByte();
                // Read only to keep the stream aligned with the next record.
                ints[track] = dataInputStream.readInt();
            }
            dataInputStream.close();
            this.trackKinds = kinds;
            this.trackLengths = values;
            this.trackLights = bytes;
        }
        catch (IOException ex) {}
    }
    
    public final void setTrackIndex(final int trackIndex) {
        this.trackIndex = trackIndex;
    }
    
    public final int getTrackIndex() {
        return this.trackIndex;
    }
    
    public final byte getTrackKind() {
        return this.trackKinds[this.trackIndex];
    }
    
    public final short getTrackLength() {
        return this.trackLengths[this.trackIndex];
    }
    
    public final byte getTrackLight(final int track) {
        return this.trackLights[track];
    }
    
    public static TextBuffer appendRatio(final int percent, final TextBuffer textBuffer) {
        // A 17-segment bar. Example: 50 percent gives 50 * 17 / 100 = 8 filled '|' then 9 empty
        // '{'. Values of 100 or more fill every segment.
        final int segments = 17;
        final int filled = percent * segments / 100;
        for (int i = 0; i < filled; ++i) {
            textBuffer.append(GameCanvas.filledBar);
        }
        for (int j = filled; j < segments; ++j) {
            textBuffer.append(GameCanvas.emptyBar);
        }
        return textBuffer;
    }
    
    private void loadTrackPaths() {
        try {
            final DataInputStream dataInputStream = new DataInputStream(this.resources.openStream(144));
            // Read in one pass: a count byte, then four ints, a segment count and the segments for
            // each track.
            final byte count = dataInputStream.readByte();
            final int[][] params = new int[count][4];
            final int[][][] segments = new int[count][][];
            for (byte track = 0; track < count; ++track) {
                params[track][0] = dataInputStream.readInt();
                params[track][1] = dataInputStream.readInt();
                params[track][2] = dataInputStream.readInt();
                params[track][3] = dataInputStream.readInt();
                final byte segmentCount = dataInputStream.readByte();
                segments[track] = new int[segmentCount][4];
                for (byte segment = 0; segment < segmentCount; ++segment) {
                    segments[track][segment][0] = dataInputStream.readInt();
                    segments[track][segment][1] = dataInputStream.readInt();
                    segments[track][segment][2] = dataInputStream.readInt();
                    segments[track][segment][3] = dataInputStream.readByte();
                }
            }
            dataInputStream.close();
            this.trackPaths = params;
            this.trackSegments = segments;
        }
        catch (IOException ex) {}
    }
    
    /**
     * Returns the stored array itself, so changes made by the caller affect the table.
     */
    public final int[] getTrackPath(final int track) {
        return this.trackPaths[track];
    }
    
    public final int[][] getTrackSegments(final int track) {
        return this.trackSegments[track];
    }
    
    /**
     * Two passes. The count is an unsigned byte, so up to 255 cars. The first short of each record
     * is the car's model sprite and the second of the four shorts after the masses its icon sprite.
     */
    private void loadCarData() {
        try {
            DataInputStream dataInputStream = new DataInputStream(this.resources.openStream(4));
            // Read unsigned so a count above 127 keeps its value.
            final int count = dataInputStream.readUnsignedByte();
            dataInputStream.close();
            System.gc();
            final byte[] indices = new byte[count];
            final short[] models = new short[count];
            final short[] flags = new short[count];
            final int[] massA = new int[count];
            final int[] massB = new int[count];
            final short[] weights = new short[count];
            final short[] icons = new short[count];
            final short[] power = new short[count];
            final short[] grip = new short[count];
            final short[][] tablesA = new short[count][];
            final short[][] tablesB = new short[count][];
            final short[] topSpeeds = new short[count];
            final short[] boosts = new short[count];
            final int[] prices = new int[count];
            final int[] rates = new int[count];
            final int[] extras = new int[count];
            final int[][] ranges = new int[count][];
            final int[] spansB = new int[count];
            final int[] spansA = new int[count];
            final int[] limitsA = new int[count];
            final int[] limitsB = new int[count];
            final int[] limitsC = new int[count];
            final int[] limitsD = new int[count];
            final byte[] classes = new byte[count];
            final int[][] rangesA = new int[count][];
            final int[][] rangesB = new int[count][];
            final int[][] rangesC = new int[count][];
            dataInputStream = new DataInputStream(this.resources.openStream(4));
            final int records = dataInputStream.readUnsignedByte();
            for (int car = 0; car < records; ++car) {
                indices[car] = (byte)car;
                models[car] = dataInputStream.readShort();
                flags[car] = dataInputStream.readShort();
                massA[car] = dataInputStream.readInt();
                massB[car] = dataInputStream.readInt();
                weights[car] = dataInputStream.readShort();
                icons[car] = dataInputStream.readShort();
                power[car] = dataInputStream.readShort();
                grip[car] = dataInputStream.readShort();
                final short[] rowA = new short[9];
                for (int i = 0; i < 9; ++i) {
                    rowA[i] = dataInputStream.readShort();
                }
                tablesA[car] = rowA;
                final short[] rowB = new short[9];
                for (int i = 0; i < 9; ++i) {
                    rowB[i] = dataInputStream.readShort();
                }
                tablesB[car] = rowB;
                topSpeeds[car] = dataInputStream.readShort();
                boosts[car] = dataInputStream.readShort();
                prices[car] = dataInputStream.readInt();
                rates[car] = dataInputStream.readInt();
                extras[car] = dataInputStream.readInt();
                final int[] range = new int[4];
                for (int k = 0; k < 4; ++k) {
                    // Range values are scaled as they load. Both span arrays come from the scaled
                    // values: span B is range[3]-range[1] and span A is range[2]-range[0].
                    range[k] = FixedMath.multiplyFixed(dataInputStream.readInt(), 78643);
                }
                ranges[car] = range;
                spansB[car] = range[3] - range[1];
                spansA[car] = range[2] - range[0];
                limitsA[car] = dataInputStream.readInt();
                limitsB[car] = dataInputStream.readInt();
                limitsC[car] = dataInputStream.readInt();
                limitsD[car] = dataInputStream.readInt();
                // Number of gear entries for this car. getCarGearCount and getGearCount return it.
                final byte entryCount = dataInputStream.readByte();
                classes[car] = entryCount;
                rangesA[car] = new int[entryCount];
                rangesB[car] = new int[entryCount];
                rangesC[car] = new int[entryCount];
                for (int j = 0; j < entryCount; ++j) {
                    rangesA[car][j] = dataInputStream.readInt();
                    // Gear tops are shifted left by 12 as they load.
                    rangesC[car][j] = dataInputStream.readInt() << 12;
                    // The first gear starts at 0. Each later gear's start is derived from the
                    // previous gear's top through multiplyFixed.
                    if (j == 0) {
                        rangesB[car][j] = 0;
                    }
                    else {
                        rangesB[car][j] = FixedMath.multiplyFixed(rangesC[car][j - 1], 54613);
                    }
                }
            }
            // Fields are assigned only after every car has been read, so a failed read leaves all
            // of them unset together.
            this.carIds = indices;
            this.carModels = models;
            this.carNameIds = flags;
            this.carMasses = massA;
            this.carDownforces = massB;
            this.carWeight = weights;
            this.carIcons = icons;
            this.carPower = power;
            this.carGrip = grip;
            this.carTorques = tablesA;
            this.carTurnRates = tablesB;
            this.carTopSpeed = topSpeeds;
            this.carBoost = boosts;
            this.carPrices = prices;
            this.carRates = rates;
            this.carRedlines = extras;
            this.carRanges = ranges;
            this.carLengths = spansB;
            this.carWidths = spansA;
            this.carGripLimits = limitsA;
            this.carBrakings = limitsB;
            this.carCoastings = limitsC;
            this.carNitrousAccels = limitsD;
            this.carGearCounts = classes;
            this.carGearAccels = rangesA;
            this.carGearStarts = rangesB;
            this.carGearTops = rangesC;
        }
        catch (Exception ex) {}
    }
    
    public final int getCarCount() {
        return this.carNameIds.length;
    }
    
    public final short getCarNameId(final int car) {
        return this.carNameIds[car];
    }
    
    public final short getModelId(final int car) {
        return this.carModels[car];
    }
    
    public final short getIconId(final int car) {
        return this.carIcons[car];
    }
    
    /**
     * Draws skips in 0..stageCount inclusive, then walks forward from stage 0 with wraparound,
     * counting down only at done stages of kind 0 or 1. skips = 0 returns stage 0. For skips > 0 at
     * least one such stage must exist for the walk to end.
     */
    public final int pickRandomDoneStage() {
        int skips = this.randomRange(0, this.stageCount);
        int stage = 0;
        while (skips > 0) {
            ++stage;
            if (stage >= this.stageCount) {
                stage = 0;
            }
            final byte kind = this.stageKinds[stage];
            if ((kind == 1 || kind == 0) && this.isStageDone(stage)) {
                --skips;
            }
        }
        return stage;
    }
    
    public final int getCarPrice(final int car) {
        return this.carPrices[car];
    }
    
    public final short getCarWeight(final int car) {
        return this.carWeight[car];
    }
    
    public final short getCarPower(final int car) {
        return this.carPower[car];
    }
    
    public final short getCarGrip(final int car) {
        return this.carGrip[car];
    }
    
    public final short[] getCarTorques(final int car) {
        return this.carTorques[car];
    }
    
    public final long getCarMass(final int car) {
        // Widened to long before the shift so large values do not overflow. Example: 3 gives
        // 49152.
        return (long)this.carMasses[car] << 14;
    }
    
    public final long getCarDownforce(final int car) {
        return (long)this.carDownforces[car] << 14;
    }
    
    public final short[] getCarTurnRates(final int car) {
        return this.carTurnRates[car];
    }
    
    public final short getCarTopSpeed(final int car) {
        return this.carTopSpeed[car];
    }
    
    public final short getCarBoost(final int car) {
        return this.carBoost[car];
    }
    
    public final int[] getCarRange(final int car) {
        return this.carRanges[car];
    }
    
    public final int getCarWidth(final int car) {
        return this.carWidths[car];
    }
    
    public final int getCarLength(final int car) {
        return this.carLengths[car];
    }
    
    public final byte getGearCount() {
        // Uses carIndex, not a parameter, so setCurrentIndex or pushIndex must run first.
        return this.carGearCounts[this.carIndex];
    }
    
    public final byte getCarGearCount(final int car) {
        return this.carGearCounts[car];
    }
    
    public final int[] getCarGearAccels(final int car) {
        return this.carGearAccels[car];
    }
    
    public final int[] getCarGearStarts(final int car) {
        return this.carGearStarts[car];
    }
    
    public final int[] getCarGearTops(final int car) {
        return this.carGearTops[car];
    }
    
    public final void setCurrentIndex(final int carIndex) {
        this.carIndex = carIndex;
    }
    
    public final int getCurrentIndex() {
        return this.carIndex;
    }
    
    public final void pushIndex(final int carIndex) {
        // Saves the current index so popIndex can restore it. Only one level is kept.
        this.previousCarIndex = this.carIndex;
        this.carIndex = carIndex;
    }
    
    public final void popIndex() {
        this.carIndex = this.previousCarIndex;
    }
    
    private void loadParts() {
        try {
            DataInputStream dataInputStream = new DataInputStream(this.resources.openStream(92));
            final byte count = dataInputStream.readByte();
            dataInputStream.close();
            System.gc();
            this.partIds = new short[count];
            this.partTiers = new short[count];
            this.partWeights = new short[count];
            this.partValues = new int[count];
            dataInputStream = new DataInputStream(this.resources.openStream(92));
            // Each record holds a short id, a byte tier, a short weight and an int value.
            final byte records = dataInputStream.readByte();
            for (int i = 0; i < records; ++i) {
                this.partIds[i] = dataInputStream.readShort();
                this.partTiers[i] = dataInputStream.readByte();
                this.partWeights[i] = dataInputStream.readShort();
                this.partValues[i] = dataInputStream.readInt();
            }
        }
        catch (Exception ex) {}
    }
    
    public final int getPartTier(final int part) {
        return this.partTiers[part];
    }
    
    public final int getPartValue(final int part) {
        return this.partValues[part];
    }
    
    /**
     * Two passes. Each stage's track is stored as a short cut to a byte. slotTree gets five empty
     * sub-arrays that are not filled here. The byte before the range-id count is the stage's level.
     */
    private void loadMeta() {
        try {
            final DataInputStream dataInputStream = new DataInputStream(this.resources.openStream(68));
            final byte count = dataInputStream.readByte();
            this.stageCount = count;
            dataInputStream.close();
            System.gc();
            this.stageHeats = new byte[count];
            this.stageTypes = new byte[count];
            this.minRankReq = new byte[count];
            this.stageKinds = new byte[count];
            this.stageTracks = new byte[count];
            this.stageNameIds = new short[count];
            this.stageInfoIds = new short[count];
            this.stageCars = new byte[count];
            this.stageRewards = new int[count];
            this.stageLaps = new int[count];
            this.opponentCounts = new int[count];
            this.opponentIds = new int[count][];
            this.starLimits = new int[count][3];
            this.bonusCash = new int[count];
            this.bonusTargetsA = new int[count];
            this.bonusTargetsB = new int[count];
            this.bonusKinds = new byte[count];
            this.stageLevels = new byte[count];
            this.slotTree = new short[count][][][];
            final DataInputStream dataInputStream2 = new DataInputStream(this.resources.openStream(68));
            // Skips the count byte read in the first pass.
            dataInputStream2.readByte();
            for (int stage = 0; stage < count; ++stage) {
                this.stageHeats[stage] = dataInputStream2.readByte();
                this.stageTypes[stage] = dataInputStream2.readByte();
                this.minRankReq[stage] = dataInputStream2.readByte();
                this.stageKinds[stage] = dataInputStream2.readByte();
                this.stageTracks[stage] = (byte)dataInputStream2.readShort();
                this.stageNameIds[stage] = dataInputStream2.readShort();
                this.stageInfoIds[stage] = dataInputStream2.readShort();
                this.stageCars[stage] = dataInputStream2.readByte();
                this.stageRewards[stage] = dataInputStream2.readInt();
                this.stageLaps[stage] = dataInputStream2.readInt();
                this.opponentCounts[stage] = dataInputStream2.readInt();
                for (int i = 0; i < 3; ++i) {
                    this.starLimits[stage][i] = dataInputStream2.readInt();
                }
                this.bonusTargetsA[stage] = dataInputStream2.readInt();
                this.bonusTargetsB[stage] = dataInputStream2.readInt();
                this.bonusKinds[stage] = dataInputStream2.readByte();
                // Stored from a short, so the cash bonus per stage fits in 16 bits.
                this.bonusCash[stage] = dataInputStream2.readShort();
                this.slotTree[stage] = new short[5][][];
                this.stageLevels[stage] = dataInputStream2.readByte();
                final byte rangeCount = dataInputStream2.readByte();
                this.opponentIds[stage] = new int[rangeCount];
                for (int j = 0; j < rangeCount; ++j) {
                    this.opponentIds[stage][j] = dataInputStream2.readShort();
                }
            }
            dataInputStream2.close();
        }
        catch (Exception ex) {}
    }
    
    public final byte getStageKind(final int stage) {
        return this.stageKinds[stage];
    }
    
    public final byte getStageTrack(final int stage) {
        return this.stageTracks[stage];
    }
    
    public final short getStageNameId(final int stage) {
        return this.stageNameIds[stage];
    }
    
    public final byte getStageCar(final int stage) {
        return this.stageCars[stage];
    }
    
    public final byte getStageLevel(final int stage) {
        return this.stageLevels[stage];
    }
    
    /**
     * The level of the race about to start, from its stage.
     */
    public final void setLevel(final byte level) {
        this.level = level;
    }
    
    public final byte getLevel() {
        return this.level;
    }
    
    /**
     * Prepares the stage for a race of the given mode (1 time attack, 2 quick race, 3 race): its
     * track, then the current car's values for it.
     */
    public final void startStage(final int mode, final int stage) {
        // The track is set before prepareCar, which reads the stage's kind for the nitrous rule.
        this.setTrackIndex(this.getStageTrack(stage));
        this.prepareCar(mode, stage);
    }
    
    /**
     * Completing the stage halves its reward by integer division: 25 becomes 12.
     */
    public final int getReward(final int stage) {
        if (this.hasFlag(stage)) {
            return this.stageRewards[stage] / 2;
        }
        return this.stageRewards[stage];
    }
    
    public final int[] getStarLimits(final int stage) {
        return this.starLimits[stage];
    }
    
    public final int getBonusTargetA(final int stage) {
        return this.bonusTargetsA[stage];
    }
    
    public final int getBonusTargetB(final int stage) {
        return this.bonusTargetsB[stage];
    }
    
    public final byte getBonusKind(final int stage) {
        return this.bonusKinds[stage];
    }
    
    public final int getBonusCash(final int stage) {
        return this.bonusCash[stage];
    }
    
    public final byte getCurrentStageKind() {
        return this.stageKinds[this.currentStage];
    }
    
    private static int heatNameId(final int heat) {
        // Heats 0, 1 and 2 map to board cells 130, 131 and 132, and any other heat to -1.
        switch (heat) {
            case 0: {
                return 130;
            }
            case 1: {
                return 131;
            }
            case 2: {
                return 132;
            }
            default: {
                return -1;
            }
        }
    }
    
    public final int getLaps() {
        return this.stageLaps[this.currentStage];
    }
    
    public final int getOpponentCount() {
        return this.opponentCounts[this.currentStage];
    }
    
    public final int[] getOpponentIds() {
        return this.opponentIds[this.currentStage];
    }
    
    /**
     * Must run before the grip, braking, coasting, nitrous and gear getters are read. It uses the car index from
     * setCurrentIndex or pushIndex. In race mode (mode 3) each upgrade category scales a different
     * value: 2 scales gripLimit and braking, 1 scales gearAccels, 0 scales gearTops, and 3 sets
     * nitrousScale. Only the first getGearCount() gear entries are scaled.
     */
    public final void prepareCar(final int mode, final int stage) {
        this.mode = mode;
        this.currentStage = (byte)stage;
        this.gripLimit = this.carGripLimits[this.carIndex];
        this.braking = this.carBrakings[this.carIndex];
        this.coasting = this.carCoastings[this.carIndex];
        this.nitrousAccel = this.carNitrousAccels[this.carIndex];
        // The axis arrays are copied because the race scaling below multiplies them in place.
        // gearStarts is shared because it is never modified.
        this.gearAccels = copyArray(this.carGearAccels[this.carIndex]);
        this.gearStarts = this.carGearStarts[this.carIndex];
        this.gearTops = copyArray(this.carGearTops[this.carIndex]);
        this.nitrousScale = 65536;
        if (this.isModeRace()) {
            // Category 2 scales both gripLimit and braking from the same level.
            this.gripLimit = FixedMath.multiplyFixed(this.gripLimit, this.scaledValue(2));
            this.braking = FixedMath.multiplyFixed(this.braking, this.scaledValue(2));
            final int scaleA = this.scaledValue(1);
            final int scaleB = this.scaledValue(0);
            // The gear count comes from the current car, so the arrays copied above are scaled up
            // to that length.
            final byte axisCount = this.getGearCount();
            for (int i = 0; i < axisCount; ++i) {
                this.gearAccels[i] = FixedMath.multiplyFixed(this.gearAccels[i], scaleA);
                this.gearTops[i] = FixedMath.multiplyFixed(this.gearTops[i], scaleB);
            }
            this.nitrousScale = this.scaledValue(3);
        }
        else {
            // Outside race mode, nitrousScale is the category-3 scale at level 1 whatever the
            // car's upgrades. Stage kind 2 forces the same value in any mode.
            this.nitrousScale = upgradeScale(3, 1);
        }
        if (this.stageKinds[this.currentStage] == 2) {
            this.nitrousScale = upgradeScale(3, 1);
        }
    }
    
    public final int getGripLimit() {
        return this.gripLimit;
    }
    
    public final int getBraking() {
        return this.braking;
    }
    
    public final int getCoasting() {
        return this.coasting;
    }
    
    public final int getNitrousAccel() {
        return this.nitrousAccel;
    }
    
    /**
     * Matches nitrousScale: stage kind 2 uses fixed level 1, and other kinds use the car's
     * category-3 level.
     */
    public final int getNitrousLevel() {
        if (this.stageKinds[this.currentStage] == 2) {
            return 1;
        }
        return GameCanvas.upgradeLevels[this.carIndex][3];
    }
    
    public final int getNitrousScale() {
        return this.nitrousScale;
    }
    
    public final int[] getGearAccels() {
        return this.gearAccels;
    }
    
    public final int[] getGearStarts() {
        return this.gearStarts;
    }
    
    public final int[] getGearTops() {
        return this.gearTops;
    }
    
    private int scaledValue(final int category) {
        // Uses the current car's level in that category.
        return upgradeScale(category, GameCanvas.upgradeLevels[this.carIndex][category]);
    }
    
    /**
     * Level 0 means no upgrade and returns the neutral 65536. Level k reads upgradeScales[category][k-1].
     */
    public static int upgradeScale(final int category, final int level) {
        if (level > 0) {
            return GameCanvas.upgradeScales[category][level - 1];
        }
        return 65536;
    }
    
    public final boolean isModeRace() {
        // Mode 3 (race) is the only one in which upgrades scale the race values in prepareCar.
        return this.mode == 3;
    }
    
    public final boolean isModeTimeAttack() {
        return this.mode == 1;
    }
    
    public final byte getCurrentStage() {
        return this.currentStage;
    }
    
    public static void placeSprite(final DrawTarget drawTarget, final int id, final int x, final int y, final int flags) {
        drawTarget.placeSprite(id, 0, y, 0);
    }
    
    public static void placeFrame(final DrawTarget drawTarget, final int id, final int x, final int y) {
        drawTarget.placeFrame(id, 0, y);
    }
    
    public static void drawSprite(final DrawTarget drawTarget, final int id, final int x, final int y) {
        // Passes straight through to the draw target.
        drawTarget.drawSprite(id, x, y);
    }
    
    public static void drawPoints(final DrawTarget drawTarget, final int[] array) {
        drawTarget.drawPoints(array);
    }
    
    public final void markFlag(final int stage) {
        // A negative stage leaves the mask unchanged.
        if (stage >= 0) {
            this.completedMask |= 1 << stage;
        }
    }
    
    private boolean hasFlag(final int stage) {
        return (this.completedMask & 1 << stage) != 0;
    }
    
    public final boolean isStageDone(final int stage) {
        // Stages 0 and 24 are open from the start.
        if (stage == 0) {
            return true;
        }
        if (stage == 24) {
            return true;
        }
        // A stage right after 7, 15 or 23 opens when that stage is completed. Example: stage 8
        // checks hasFlag(7).
        if (isSpecialStage(stage - 1)) {
            return this.hasFlag(stage - 1);
        }
        // Otherwise the stage opens once the total flag bits reach its requirement. Example:
        // requirement 3 with 4 bits is open.
        return this.countAllBits() >= this.minRankReq[stage];
    }
    
    public final boolean isStageAvailable(final int heat) {
        int openHeats = 0;
        // Takes the highest-index completed stage of type 3. Heats up to its heat plus one are
        // open. With none, only heat 0 is. Example: heat 1 found opens heats 0 to 2.
        for (int i = this.stageCount - 1; i >= 0; --i) {
            if (this.stageTypes[i] == 3 && this.hasFlag(i)) {
                openHeats = this.stageHeats[i] + 1;
                break;
            }
        }
        return heat <= openHeats;
    }
    
    public final int findFirstOpenStage() {
        // Stage 0 is open from the start, so this returns a stage from 1 to 23, or -1 when all are
        // open.
        for (int i = 0; i <= 23; ++i) {
            if (!this.isStageDone(i)) {
                return i;
            }
        }
        return -1;
    }
    
    private static boolean isSpecialStage(final int stage) {
        switch (stage) {
            case 7:
            case 15:
            case 23: {
                return true;
            }
            default: {
                return false;
            }
        }
    }
    
    /**
     * Looks for a stage among 7, 15 and 23 whose stageId equals region. If none matches, hasFlag(-1)
     * tests bit 31, because Java uses only the low five bits of an int shift count.
     */
    public final boolean isStageBeaten(final int region) {
        for (int i = 0; i < this.stageCount; ++i) {
            if (isSpecialStage(i) && this.stageHeats[i] == region) {
                return this.hasFlag(i);
            }
        }
        return this.hasFlag(-1);
    }
    
    public final int getRankRequirement(final int stage) {
        return this.minRankReq[stage];
    }
    
    public final int getBandFor(final int heat) {
        // A heat earns a band only after its special stage is beaten. Then 24, 32 and 40 flag bits
        // give bands 1, 2 and 3. Example: 35 bits gives 2.
        if (!this.isStageBeaten(heat)) {
            return 0;
        }
        final int count = this.countBitsFor(heat);
        if (count >= 40) {
            return 3;
        }
        if (count >= 32) {
            return 2;
        }
        if (count >= 24) {
            return 1;
        }
        return 0;
    }
    
    private void computeHeatBands() {
        // Baseline bands, so checkNewHeat reports only later increases.
        this.bestRank = new int[3];
        for (int heat = 0; heat < 3; ++heat) {
            this.bestRank[heat] = this.getBandFor(heat);
        }
        this.bestRankSet = this.allHeatsMaxed();
    }
    
    public final int checkNewHeat() {
        // Reports the first heat whose band rose and records it for buildStatusText. One heat is
        // reported per call. When every heat reaches 3 for the first time, 4 is returned.
        for (int i = 0; i < 3; ++i) {
            final int band;
            if ((band = this.getBandFor(i)) > this.bestRank[i]) {
                this.bestRankIndex = i;
                this.bestRank[i] = band;
                return band;
            }
        }
        if (this.allHeatsMaxed() && !this.bestRankSet) {
            this.bestRankSet = true;
            return 4;
        }
        return 0;
    }
    
    public final boolean allHeatsMaxed() {
        for (int heat = 0; heat < 3; ++heat) {
            if (this.getBandFor(heat) != 3) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * The result lives in promptBuffer, which nextPrompt shares, so the next call overwrites it. A
     * band of 0 leaves bandCell at -1.
     */
    public final TextBuffer buildStatusText(final int result) {
        final Board board = this.board;
        TextBuffer textBuffer;
        if (result == 4) {
            textBuffer = board.getCell(140);
        }
        else {
            final TextBuffer template = board.getCell(139);
            final TextBuffer heatName = board.getCell(heatNameId(this.bestRankIndex));
            int bandCell = -1;
            switch (this.bestRank[this.bestRankIndex]) {
                case 1: {
                    bandCell = 141;
                    break;
                }
                case 2: {
                    bandCell = 142;
                    break;
                }
                case 3: {
                    bandCell = 143;
                    break;
                }
            }
            final TextBuffer bandName = board.getCell(bandCell);
            textBuffer = template.format(new TextBuffer[] { bandName, heatName });
        }
        this.promptBuffer.setLength(0);
        this.promptBuffer.append(textBuffer);
        return this.promptBuffer;
    }
    
    private void computeSpeedBands() {
        // Snapshot of which stages and heats are open now. nextPrompt announces only changes from
        // this baseline.
        this.stageDoneFlags = new boolean[this.stageCount];
        for (int i = 0; i < this.stageCount; ++i) {
            this.stageDoneFlags[i] = this.isStageDone(i);
        }
        this.heatOpenFlags = new boolean[3];
        for (int j = 0; j < 3; ++j) {
            this.heatOpenFlags[j] = this.isStageAvailable(j);
        }
        this.bandIndex = this.pickRankBand();
    }
    
    public final TextBuffer nextPrompt() {
        final Board board = this.board;
        int heatOpened = 0;
        // Every newly opened heat is marked. When several open in one call, the message names the
        // last one.
        for (int j = 0; j < 3; ++j) {
            if (!this.heatOpenFlags[j] && this.isStageAvailable(j)) {
                this.heatOpenFlags[j] = true;
                final TextBuffer heatName = board.getCell(heatNameId(j));
                this.promptBuffer.setLength(0);
                this.promptBuffer.append(board.getCell(228).formatWith(heatName));
                heatOpened = 1;
            }
        }
        boolean stageOpened = false;
        for (int k = 0; k < this.stageCount; ++k) {
            // Newly opened stages are marked even when their heat is still closed, but only a
            // stage in an open heat sets stageOpened.
            if (!this.stageDoneFlags[k] && this.isStageDone(k)) {
                this.stageDoneFlags[k] = true;
                if (this.isStageAvailable(this.stageHeats[k])) {
                    stageOpened = true;
                }
            }
        }
        // Priority: a new heat, then a new stage, then the one-time message behind flag 3, then a
        // change of rank band. null means nothing new.
        if (heatOpened != 0) {
            return this.promptBuffer;
        }
        if (stageOpened) {
            this.promptBuffer.setLength(0);
            this.promptBuffer.append(board.getCell(227));
            return this.promptBuffer;
        }
        if (this.hasFlag(23) && !this.allHeatsMaxed() && !isFlagSet(3)) {
            // setFlag saves the progress record, so this message appears once across sessions.
            this.setFlag(3);
            this.promptBuffer.setLength(0);
            this.promptBuffer.append(board.getCell(144));
            return this.promptBuffer;
        }
        final int band = this.pickRankBand();
        if (band == this.bandIndex) {
            return null;
        }
        this.bandIndex = band;
        final TextBuffer message = board.getCell(229).formatWith(this.board.getCell(band));
        this.promptBuffer.setLength(0);
        this.promptBuffer.append(message);
        return this.promptBuffer;
    }
    
    private void computeTimeStats() {
        int flagSum = 0;
        int lowWins = 0;
        int negatives = 0;
        int highWins = 0;
        // Counts, over the five recent results, those where the low half beats the high half
        // (bandA) and the reverse (bandB), sums the score bytes (bandC) and counts negative scores
        // (bandD). Example: pairs (3,5) and (6,2) give bandA 1 and bandB 1.
        for (int i = 0; i < 5; ++i) {
            final int high = GameCanvas.recentTimes[i] >> 16;
            final int low = GameCanvas.recentTimes[i] & 0xFFFF;
            final byte flag = GameCanvas.recentFlags[i];
            if (high > low) {
                ++highWins;
            }
            if (low > high) {
                ++lowWins;
            }
            if (flag < 0) {
                ++negatives;
            }
            flagSum += flag;
        }
        this.bandA = lowWins;
        this.bandB = highWins;
        this.bandC = flagSum;
        this.bandD = negatives;
    }
    
    /**
     * Draws a diamond centred in the rectangle (left, top)-(right, bottom). The left and right arms
     * grow with bandA and bandB in fifths of the half-width, the top with bandC in fifteenths of the
     * half-height (never below the centre), and the bottom with bandD. An arm of zero length is
     * drawn 5 pixels long. Example: rectangle 0,0,100,100 with bandA=2 gives centre x 51 and left
     * tip 51 - 50*2/5 = 31.
     */
    public final void drawTrophy(final Graphics graphics, final int left, final int top, final int right, final int bottom) {
        // The +1 puts the centre one pixel right and below the exact midpoint.
        final int centreX = (left + right) / 2 + 1;
        final int centreY = (top + bottom) / 2 + 1;
        final int halfWidth = (right - left) / 2;
        final int halfHeight = (bottom - top) / 2;
        int leftTip = centreX - halfWidth * this.bandA / 5;
        int rightTip = centreX + halfWidth * this.bandB / 5;
        int topTip = centreY - Math.max(0, halfHeight * this.bandC / 5 / 3);
        int bottomTip = centreY + halfHeight * this.bandD / 5;
        if (leftTip == centreX) {
            leftTip -= 5;
        }
        if (rightTip == centreX) {
            rightTip += 5;
        }
        if (topTip == centreY) {
            topTip -= 5;
        }
        if (bottomTip == centreY) {
            bottomTip += 5;
        }
        // Colour 232 from the renderer palette. The diamond is drawn as two triangles sharing the
        // horizontal axis.
        Renderer.setColor(graphics, 232);
        graphics.fillTriangle(leftTip, centreY, centreX, topTip, rightTip, centreY);
        graphics.fillTriangle(leftTip, centreY, centreX, bottomTip, rightTip, centreY);
    }
    
    public final int getTotalTime() {
        return GameCanvas.totalTime;
    }
    
    /**
     * trend is 1 when bandC exceeds three times bandD, -1 when bandD exceeds 2, and 0 otherwise. A
     * lead of at least 2 by bandB or by bandA chooses the row, and a tie within 1 chooses the
     * middle row. Cell 199 replaces 194 only in the neutral middle case with totalTime above
     * cashCap.
     */
    private int pickRankBand() {
        int trend;
        // Example: bandA 1, bandB 4, bandC 6, bandD 1. 6 exceeds 3, so trend is 1, and bandB leads
        // by 3, so the result is 190.
        if (this.bandC > this.bandD * 3) {
            trend = 1;
        }
        else if (this.bandD > 2) {
            trend = -1;
        }
        else {
            trend = 0;
        }
        if (this.bandB > this.bandA + 1) {
            switch (trend) {
                case -1: {
                    return 196;
                }
                case 0: {
                    return 193;
                }
                default: {
                    return 190;
                }
            }
        }
        else if (this.bandA > this.bandB + 1) {
            switch (trend) {
                case -1: {
                    return 198;
                }
                case 0: {
                    return 195;
                }
                default: {
                    return 192;
                }
            }
        }
        else {
            switch (trend) {
                case -1: {
                    return 197;
                }
                case 0: {
                    if (GameCanvas.totalTime > GameCanvas.cashCap) {
                        return 199;
                    }
                    return 194;
                }
                default: {
                    return 191;
                }
            }
        }
    }
    
    public final TextBuffer getCurrentText() {
        // Text of the current rank band, recomputed on each call.
        return this.board.getCell(this.pickRankBand());
    }
    
    public final TextBuffer getLabelFor(final int state) {
        final Board board = this.board;
        // Maps a state number to its label cell. States 26 and 32 share cell 70, and 28 and 33
        // share cell 217.
        switch (state) {
            case 14: {
                return board.getCell(73);
            }
            case 15: {
                return board.getCell(75);
            }
            case 16: {
                return board.getCell(74);
            }
            case 17: {
                return board.getCell(69);
            }
            case 18: {
                return board.getCell(77);
            }
            case 26: {
                return board.getCell(70);
            }
            case 27: {
                return board.getCell(71);
            }
            case 28: {
                return board.getCell(217);
            }
            case 30: {
                return board.getCell(72);
            }
            case 32: {
                return board.getCell(70);
            }
            case 33: {
                return board.getCell(217);
            }
            case 34: {
                return board.getCell(53);
            }
            default: {
                // Unlisted states get a new placeholder buffer each call.
                return new TextBuffer("XXX");
            }
        }
    }
    
    /**
     * 1 selects bonus A and anything else bonus B. The template follows bonusKinds 0, 1 or 2, and
     * any other mark uses cell 0.
     */
    private TextBuffer appendStat(final int which, final TextBuffer textBuffer) {
        int bonus;
        if (which == 1) {
            bonus = this.bonusTargetsA[this.currentStage];
        }
        else {
            bonus = this.bonusTargetsB[this.currentStage];
        }
        int cellId = 0;
        switch (this.bonusKinds[this.currentStage]) {
            case 0: {
                cellId = 168;
                break;
            }
            case 1: {
                cellId = 166;
                break;
            }
            case 2: {
                cellId = 167;
                break;
            }
        }
        this.board.formatText(textBuffer, this.board.getCell(cellId), new int[] { bonus });
        return textBuffer;
    }
    
    /**
     * tier 3, 2 and 1 pick bounds[2], [1] and [0]. Kinds 2 and 8 print the bound's high 16 bits, and
     * kind 7 prints it as a time with two decimals. Other values of tier return the buffer unchanged.
     */
    private TextBuffer appendDelta(final byte tier, final TextBuffer textBuffer) {
        final byte kind = this.stageKinds[this.currentStage];
        final Board board = this.board;
        final int[] bounds = this.starLimits[this.currentStage];
        switch (kind) {
            default: {
                return board.getCell(41);
            }
            case 0:
            case 1:
            case 6: {
                if (tier == 3) {
                    return board.getCell(159);
                }
                if (tier == 2) {
                    return board.getCell(160);
                }
                if (tier == 1) {
                    return board.getCell(161);
                }
                return textBuffer;
            }
            case 2: {
                if (tier == 3) {
                    board.formatText(textBuffer, board.getCell(208), new int[] { bounds[2] >> 16 });
                }
                else if (tier == 2) {
                    board.formatText(textBuffer, board.getCell(208), new int[] { bounds[1] >> 16 });
                }
                else if (tier == 1) {
                    board.formatText(textBuffer, board.getCell(208), new int[] { bounds[0] >> 16 });
                }
                return textBuffer;
            }
            case 3:
            case 4:
            case 5: {
                if (tier == 3) {
                    return board.getCell(163);
                }
                if (tier == 2) {
                    return board.getCell(164);
                }
                if (tier == 1) {
                    return board.getCell(165);
                }
                return textBuffer;
            }
            case 7: {
                if (tier == 3) {
                    this.appendTime(toSeconds(bounds[2]), 2, textBuffer);
                }
                else if (tier == 2) {
                    this.appendTime(toSeconds(bounds[1]), 2, textBuffer);
                }
                else if (tier == 1) {
                    this.appendTime(toSeconds(bounds[0]), 2, textBuffer);
                }
                return textBuffer;
            }
            case 8: {
                if (tier == 3) {
                    board.formatText(textBuffer, board.getCell(162), new int[] { bounds[2] >> 16 });
                }
                else if (tier == 2) {
                    board.formatText(textBuffer, board.getCell(162), new int[] { bounds[1] >> 16 });
                }
                else if (tier == 1) {
                    board.formatText(textBuffer, board.getCell(162), new int[] { bounds[0] >> 16 });
                }
                return textBuffer;
            }
        }
    }
    
    public final TextBuffer appendScoreLine(final int id, final TextBuffer textBuffer) {
        // Ids 1 to 3 show on or off (cells 32 and 31) for sound, vibration and tutorial. The
        // others describe the current stage, track or race.
        switch (id) {
            default: {
                return new TextBuffer("XXX");
            }
            case 1: {
                if (GameCanvas.sfxEnabled) {
                    return this.board.getCell(32);
                }
                return this.board.getCell(31);
            }
            case 2: {
                if (GameCanvas.vibrationEnabled) {
                    return this.board.getCell(32);
                }
                return this.board.getCell(31);
            }
            case 3: {
                if (GameCanvas.tutorialEnabled) {
                    return this.board.getCell(32);
                }
                return this.board.getCell(31);
            }
            case 68: {
                return this.board.getCell(this.stageInfoIds[this.currentStage]);
            }
            case 69: {
                return this.board.getCell(heatNameId(this.stageHeats[this.currentStage]));
            }
            case 70: {
                final Board board = this.board;
                int cellId;
                // Track kinds 0 to 3 map to cells 225, 223, 224 and 226, and any other kind to -1.
                switch (this.getTrackKind()) {
                    case 0: {
                        cellId = 225;
                        break;
                    }
                    case 1: {
                        cellId = 223;
                        break;
                    }
                    case 2: {
                        cellId = 224;
                        break;
                    }
                    case 3: {
                        cellId = 226;
                        break;
                    }
                    default: {
                        cellId = -1;
                        break;
                    }
                }
                return board.getCell(cellId);
            }
            case 71: {
                return this.board.getCell(this.stageNameIds[this.currentStage]);
            }
            case 72: {
                if (this.isModeRace()) {
                    // In race mode the stage's flag bits are appended as five glyphs through
                    // appendMask.
                    appendMask(GameCanvas.flagBits[this.currentStage], textBuffer);
                }
                return textBuffer;
            }
            case 73: {
                final Board board = this.board;
                // Quick race (mode 2) shows cell 106 instead of the stage records.
                if (this.mode == 2) {
                    return board.getCell(106);
                }
                final TextBuffer cursor = board.nextText();
                // Records are looked up by the stage's track, not by trackIndex.
                final byte track = this.stageTracks[this.currentStage];
                textBuffer.append(board.getCell(152));
                textBuffer.appendString(": ");
                // Best time and minimum go through appendValue as times, and the maximum is
                // written as a plain integer.
                this.appendValue(GameCanvas.bestTimes[track], cursor);
                textBuffer.append(cursor);
                textBuffer.appendString("   ");
                textBuffer.append(board.getCell(155));
                textBuffer.appendString(": ");
                this.appendValue(GameCanvas.minSpeeds[track], cursor);
                textBuffer.append(cursor);
                textBuffer.appendString("   ");
                textBuffer.append(board.getCell(154));
                textBuffer.appendString(": ");
                textBuffer.appendInt(GameCanvas.maxSpeeds[track]);
                return textBuffer;
            }
            case 74: {
                return this.appendDelta((byte)3, textBuffer);
            }
            case 75: {
                return this.appendDelta((byte)2, textBuffer);
            }
            case 76: {
                return this.appendDelta((byte)1, textBuffer);
            }
            case 77: {
                return this.appendStat(2, textBuffer);
            }
            case 78: {
                return this.appendStat(1, textBuffer);
            }
            case 122: {
                if (this.isModeRace()) {
                    // In race mode the reward, halved if the stage is already complete, is written
                    // grouped and wrapped by cell 27.
                    this.appendSigned(this.getReward(this.currentStage), textBuffer);
                }
                return textBuffer;
            }
        }
    }
    
    public final boolean takeFirstFlag() {
        // Returns true on the first call only, per instance.
        if (this.firstFlag) {
            this.firstFlag = false;
            return true;
        }
        return false;
    }
    
    public final int getPendingMode() {
        return this.pendingMode;
    }
    
    public final void setPendingMode(final int pendingMode) {
        this.pendingMode = pendingMode;
    }
    
    /**
     * Package access to private state, used by code outside this class such as the frame task.
     */
    static boolean runningOf(final GameCanvas gameCanvas) {
        return gameCanvas.running;
    }
    
    static MonkeyApp appOf(final GameCanvas gameCanvas) {
        return gameCanvas.app;
    }
    
    static boolean pausedOf(final GameCanvas gameCanvas) {
        return gameCanvas.paused;
    }
    
    static boolean isPainting() {
        return GameCanvas.painting;
    }
    
    static void markPainting(final boolean b) {
        GameCanvas.painting = true;
    }
    
    static {
        plusGlyph = new TextBuffer("+");
        starGlyph = new TextBuffer("*");
        caretGlyph = new TextBuffer("^");
        underscoreGlyph = new TextBuffer("_");
        new TextBuffer("[");
        new TextBuffer("\\");
        new TextBuffer("]");
        new TextBuffer("~");
        new Ui();
        // Pairs of (scene image id, category bits). 84, 1 and 2 have bit 2, 77 has bit 4 and 67
        // has bit 8.
        GameCanvas.sceneImageMap = new short[] { 84, 2, 1, 2, 2, 2, 77, 4, 67, 8, -1 };
        // Pairs of (sprite id, mask bits). Bit 1 is on id 71 only, bit 16 on ids 85 to 90, and bit
        // 4 on 147 and a group from 91 to 150.
        spriteTable = new long[] { 71L, 1L, 147L, 4L, 136L, 544L, 140L, 1056L, 138L, 2080L, 142L, 4128L, 137L, 576L, 141L, 1088L, 139L, 2112L, 143L, 4160L, 36L, 3145728L, 37L, 2097152L, 11L, 12582912L, 12L, 8388608L, 41L, 201326592L, 42L, 134217728L, 5L, 805306368L, 6L, 536870912L, 26L, 49152L, 27L, 32768L, 16L, 786432L, 17L, 524288L, 21L, 50331648L, 22L, 33554432L, 31L, 196608L, 32L, 131072L, 93L, 512L, 94L, 1024L, 95L, 2048L, 96L, 4096L, 7L, 268435456L, 8L, 268435456L, 23L, 16777216L, 24L, 16777216L, 28L, 16384L, 29L, 16384L, 43L, 67108864L, 44L, 67108864L, 13L, 4194304L, 14L, 4194304L, 18L, 262144L, 19L, 262144L, 38L, 1048576L, 39L, 1048576L, 33L, 65536L, 34L, 65536L, 91L, 4L, 70L, 4L, 135L, 4L, 72L, 4L, 149L, 2L, 66L, 4L, 134L, 4L, 10L, 4L, 74L, 4L, 3L, 4L, 150L, 4L, 85L, 16L, 86L, 16L, 87L, 16L, 88L, 16L, 89L, 16L, 90L, 16L, -1L };
        final short[] value = { 158, 157, 156, 180 };
        final short[] value2 = { 152, 153, 154, 180 };
        final short[] value3 = { 155, 154, 180 };
        // '{' and '|' serve as the empty and filled segments in appendRatio.
        emptyBar = new TextBuffer("{");
        filledBar = new TextBuffer("|");
        GameCanvas.cashCap = 100000;
    }
}
