/*
 * Runs the menu screens. It reacts to navigator state changes, loads the flagged sprite resources
 * a little on each tick while the navigator is in state 4 or 6, and then picks the next state.
 * Menu widgets call back into it: buildCommand supplies text, checkAvailable and isUnlocked report
 * availability, and paintLayer and paintIcon draw. handleEvent turns menu events into purchases,
 * upgrades, settings changes and race starts. Car browsing keeps one model loaded: selectCar swaps
 * models, and scrollArray defers the swap through pendingCar until onTransitionEnd. A race starts
 * through selectSlot and then startRace, and the pending mode stored on the canvas decides where
 * tick goes once loading ends.
 */
package unnamed;

import com.ea.nfs10.MonkeyApp;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas, board and navigator fields come from BaseScreen through the super call, and almost
 * all of the logic here acts through them.
 */
final class ScreenController extends BaseScreen implements Screen {
    /**
     * Stage slot last passed to selectSlot, or -1 before any. Event 34 reuses it to start the same
     * slot again.
     */
    private int selectedSlot;
    /**
     * Entry index into the spriteTable pairs, so the entry's id sits at scanIndex << 1. It
     * advances only once the entry is loaded or is unflagged.
     */
    private int scanIndex;
    /**
     * Number of flagged entries loaded so far in this loading pass. It is the numerator of the
     * progress formula in tick.
     */
    private int loadedCount;
    /**
     * 0 means counting has not started. 10 to 30 covers the loading of flagged entries, and 97 and
     * then 100 follow on later ticks. buildCommand id 67 shows this value.
     */
    private int loadProgress;
    /**
     * Number of spriteTable entries with flag bit 0x2, counted once per pass. It is the
     * denominator of the progress formula.
     */
    private int flaggedCount;
    /**
     * Time left before a failed resource load is retried. tick lowers it by the elapsed amount on
     * each call.
     */
    private int retryDelay;
    /**
     * Id of the car whose model is loaded, or -1 for none. Because it is a byte, ids outside
     * -128..127 would wrap when stored.
     */
    private byte selectedCar;
    /**
     * Upgrade column 0..3 chosen through event 27, or -1 for none. With -1, paintIcon case 8 draws
     * nothing and no star row in buildCommand is highlighted.
     */
    private byte selectedColumn;
    /**
     * Frame id drawn by paintIcon case 6. selectCar sets it from getIconId, and scrollArray clears
     * it to -1 when it releases the model.
     */
    private int selectedIcon;
    /**
     * Set from the shared context when state 19 is entered, then passed to MonkeyApp.openUrl.
     */
    public static String lastUrl;
    /**
     * Shared text shown for command ids 98 and 99. showNextPrompt and showTutorialTip both empty
     * it before they copy new text in.
     */
    private TextBuffer messageBuffer;
    /**
     * True while a state 46 pushed by showNextPrompt is still open. Event 29 clears it when no
     * prompt remains.
     */
    private boolean promptShown;
    /**
     * Last result of canvas.checkNewHeat. A nonzero value routes to state 48, and paintIcon cases
     * 9 and 10 and command 129 read it.
     */
    private int newHeatBand;
    /**
     * Counts down from 600 in tick. checkAvailable id 22 alternates on and off on each 100-unit
     * step while it is positive.
     */
    private int blinkTimer;
    /**
     * When true, the end of the blink triggers one navigator.refresh. isBlinking also reports it.
     */
    private boolean refreshAfterBlink;
    /**
     * Car queued by scrollArray, to be loaded in onTransitionEnd. -1 means nothing is queued.
     */
    private int pendingCar;
    /**
     * Direction of the queued scroll. Its sign picks transition 10 or 8 in onTransitionEnd.
     */
    private int pendingStep;
    public static boolean resetPending;
    /**
     * Replaced by a fresh PopupDialog on each showDialog call. The static block creates the first
     * one.
     */
    private static PopupDialog dialog;
    /**
     * Why showDialog was called: 1 comes from entering state 22, 2 from state 9 and 3 from event
     * 10. Only the path taken when the dialog is already done reads it and resets it to 0.
     */
    public static int mode;
    /**
     * Title passed to the dialog, taken from the third line read from /version.txt.
     */
    private static String dialogTitle;
    /**
     * The twelfth line read from /version.txt, stored as is with no key stripped.
     */
    public static String appVersion;

    public ScreenController(final GameCanvas gameCanvas, final Board board, final Navigator navigator, final SceneRenderer sceneRenderer) {
        super(gameCanvas, board, navigator, sceneRenderer);
        // The -1 values mean nothing is chosen yet. selectCar depends on selectedCar being -1 so
        // that it skips releasing a previous model.
        this.selectedSlot = -1;
        this.retryDelay = 0;
        this.selectedCar = -1;
        this.selectedColumn = -1;
        this.selectedIcon = -1;
        // One buffer, built here once, is reused for every prompt and tutorial tip.
        this.messageBuffer = new TextBuffer(256, 0);
        this.pendingCar = -1;
        this.pendingStep = 0;
        try {
            // Lines of /version.txt are "key:value" pairs
            final InputStream inputStream = "".getClass().getResourceAsStream("/version.txt");
            // The reads run in order on one stream. The values of the first two reads are
            // discarded, and the third read's value becomes dialogTitle.
            MonkeyApp.readFirstLine(inputStream);
            extractValue(MonkeyApp.readFirstLine(inputStream));
            ScreenController.dialogTitle = extractValue(MonkeyApp.readFirstLine(inputStream));
            // Reads four through eleven are consumed only to move the stream forward. Their
            // values, including the "true" comparison, are not kept.
            extractValue(MonkeyApp.readFirstLine(inputStream));
            extractValue(MonkeyApp.readFirstLine(inputStream));
            extractValue(MonkeyApp.readFirstLine(inputStream));
            extractValue(MonkeyApp.readFirstLine(inputStream));
            extractValue(MonkeyApp.readFirstLine(inputStream)).equals("true");
            MonkeyApp.readFirstLine(inputStream);
            MonkeyApp.readFirstLine(inputStream);
            MonkeyApp.readFirstLine(inputStream);
            // appVersion keeps the whole twelfth line, key included, because extractValue is not
            // applied to it.
            ScreenController.appVersion = MonkeyApp.readFirstLine(inputStream);
            inputStream.close();
        }
        catch (Exception ex) {
            // Any exception while reading is printed and the constructor finishes anyway.
            // dialogTitle and appVersion then keep whatever they held before.
            ex.printStackTrace();
        }
        this.canvas.getWidth();
    }

    public final void onShow() {
        // Setting the progress to 0 makes the next loading tick start again from the counting
        // step.
        this.loadProgress = 0;
    }

    public final void onHide() {
    }

    public final void updateState() {
        // Entering state 4 or 6 resets the progress, so each loading pass counts the flagged
        // entries again and rescans from entry 0.
        switch (this.navigator.getState()) {
            case 4:
            case 6: {
                this.loadProgress = 0;
                break;
            }
        }
    }

    public final void releaseResources() {
        final GameCanvas canvas = this.canvas;
        // The current model is released, but selectedCar keeps its id.
        if (this.selectedCar != -1) {
            // The model id is looked up from the car id, so the same mapping used to load it
            // releases it.
            Renderer.release(canvas.getModelId(this.selectedCar), 0);
        }
        GameCanvas.loadFlags(2L, 0);
        canvas.setNeedsRefresh(false);
    }

    /**
     * The navigator is updated first, then the blink countdown runs, and only then is the
     * per-state work done for this tick.
     */
    public final void tick(final int elapsed) {
        final GameCanvas canvas = this.canvas;
        this.navigator.update(elapsed);
        if (this.blinkTimer > 0) {
            this.blinkTimer -= elapsed;
            // The refresh happens once. Clearing refreshAfterBlink stops it from running again on
            // later ticks while blinkTimer stays at or below zero.
            if (this.blinkTimer <= 0 && this.refreshAfterBlink) {
                this.navigator.refresh();
                this.refreshAfterBlink = false;
            }
        }
        switch (this.navigator.getState()) {
            case 4:
            case 6: {
                final ResourceLoader loader = canvas.getResources();
                try {
                    // A short sleep and a yield on each loading tick give other threads time while
                    // resources load.
                    Thread.sleep(10L);
                }
                catch (InterruptedException ex) {}
                Thread.yield();
                // Progress runs from 10 to 30 while flagged resources load, then jumps to 100
                if (this.loadProgress <= 0) {
                    this.loadedCount = 0;
                    this.flaggedCount = 0;
                    this.scanIndex = 0;
                    // spriteTable holds pairs: the even slot is a resource id and the odd slot its
                    // flag bits. Only entries with bit 0x2 are counted here and loaded later.
                    for (int i = 0; i < canvas.spriteCount; ++i) {
                        if ((GameCanvas.spriteTable[(i << 1) + 1] & 2L) != 0) {
                            ++this.flaggedCount;
                        }
                    }
                    // The count happens in a tick of its own, and loading starts on the next tick.
                    this.loadProgress = 10;
                }
                else if (this.loadProgress < 30) {
                    // With ticks of 30, a retryDelay of 100 goes 70, 40, 10, then -20, so the
                    // retry comes on the fifth tick.
                    if (this.retryDelay > 0) {
                        this.retryDelay -= elapsed;
                    }
                    else {
                        int loaded = 0;
                        boolean retry = true;
                        // Each pass loads at most one flagged entry. Unflagged entries are skipped
                        // in the same pass without being counted, so one tick may step over many
                        // of them. A pending retryDelay also ends the pass.
                        while (loaded < 1 && this.retryDelay <= 0 && this.scanIndex < canvas.spriteCount) {
                            final int entry = this.scanIndex << 1;
                            final int resourceId = (int)GameCanvas.spriteTable[entry];
                            final long flags = GameCanvas.spriteTable[entry + 1];
                            retry = false;
                            if ((flags & 2L) != 0) {
                                if (Renderer.load(loader, resourceId)) {
                                    ++loaded;
                                    ++this.loadedCount;
                                }
                                else {
                                    // A failed load leaves scanIndex on this entry and sets
                                    // retryDelay, so the same resource is tried again after it and
                                    // loading does not advance past it until it loads.
                                    retry = true;
                                    this.retryDelay = 100;
                                }
                            }
                            if (!retry) {
                                ++this.scanIndex;
                                this.retryDelay = 0;
                            }
                        }
                        if (this.flaggedCount > 0) {
                            // The multiplication comes before the integer division. With 4 flagged
                            // entries and 2 loaded, progress is 10 + 40 / 4 = 20, and it reaches
                            // 30 only when all 4 are loaded.
                            this.loadProgress = 10 + 20 * this.loadedCount / this.flaggedCount;
                        }
                        else {
                            // With no flagged entries the scan is skipped and progress goes
                            // straight to 30.
                            this.loadProgress = 30;
                        }
                    }
                }
                else if (this.loadProgress < 97) {
                    // From 30, one tick sets 97 and the next sets 100, and routing happens in that
                    // same later tick.
                    this.loadProgress = 97;
                }
                else if (this.loadProgress < 100) {
                    this.loadProgress = 100;
                }
                if (this.loadProgress >= 100) {
                    // Only loading state 4 follows a race: the mode stays set once a stage is picked.
                    if (this.navigator.getState() == 4 && (canvas.isModeRace() || canvas.isModeTimeAttack())) {
                        // The band is stored so that paintIcon and command 129 can show it once
                        // state 48 is entered.
                        this.newHeatBand = this.canvas.checkNewHeat();
                        if (this.newHeatBand != 0) {
                            this.navigator.setState(48);
                            return;
                        }
                        // The pending mode is set by handleEvent events 31 to 34 before the race.
                        // -1 means none, and then state 22 is chosen.
                        final int pendingMode = this.canvas.getPendingMode();
                        if (pendingMode != -1) {
                            this.navigator.setState(pendingMode);
                            return;
                        }
                        this.navigator.setState(22);
                        return;
                    }
                    else {
                        // Outside a race result, takeFirstFlag sends the flow to state 5 when it
                        // returns true. Otherwise the result of chooseMenuId is used.
                        if (this.canvas.takeFirstFlag()) {
                            this.navigator.setState(5);
                            return;
                        }
                        this.navigator.setState(this.chooseMenuId());
                    }
                }
                return;
            }
            case 20: {
                // Suspends on each tick spent in state 20.
                canvas.suspend();
                break;
            }
        }
    }

    public final void paintContent(final Graphics graphics) {
        // The navigator paints over the full canvas area from the origin.
        this.navigator.paint(graphics, 0, 0, this.canvas.getWidth(), this.canvas.getHeight());
    }

    public final void onStateEnter(final int n) {
        final GameCanvas canvas = this.canvas;
        // The layout is invalidated for every state entered, before any case-specific work.
        this.board.invalidateLayout();
        // In MonkeyApp mode 2, entering state 22 while menu 7 is current opens the dialog with
        // mode 1.
        if (MonkeyApp.mode == 2 && n == 22 && Navigator.currentMenu == 7) {
            mode = 1;
            showDialog();
        }
        switch (n) {
            case 4: {
                // Scene image group 8 is unloaded before group 2 is loaded.
                canvas.unloadSceneImages(8);
                canvas.loadSceneImages(2);
                return;
            }
            case 6: {
                canvas.requestRedraw();
                return;
            }
            case 9: {
                // Prefers the canvas target, then the player's car when unlocked, else item 0.
                if (canvas.getSelection() != -1) {
                    this.selectCar(canvas.getSelection());
                }
                else if (GameCanvas.isUnlocked()) {
                    this.selectCar(GameCanvas.getPlayerCar());
                }
                else {
                    this.selectCar(0);
                }
                // The dialog opens only after the car is chosen, so selectedCar is already set
                // when it appears.
                if (MonkeyApp.mode == 2) {
                    mode = 2;
                    showDialog();
                    return;
                }
                return;
            }
            case 10: {
                // Moves the selection to the item whose id is 10 in this state.
                this.navigator.setSelection(this.navigator.findItem(10), 0);
                return;
            }
            case 23: {
                this.selectCar(GameCanvas.getPlayerCar());
                return;
            }
            case 24: {
                this.selectCar(GameCanvas.getPlayerCar());
                // States 24 and 29 clear the upgrade column, so no column marker or highlighted
                // star row shows until event 27 picks one.
                this.selectedColumn = -1;
                return;
            }
            case 25: {
                // Starts on the first remaining id. An empty remaining-id array would throw here.
                this.selectCar(GameCanvas.getRemainingIds()[0]);
                this.selectedColumn = -1;
                return;
            }
            case 29: {
                this.selectCar(GameCanvas.getPlayerCar());
                this.selectedColumn = -1;
                return;
            }
            case 31: {
                this.selectCar(GameCanvas.getPlayerCar());
                // State 31 starts on column 0, so the upgrade cost (id 83) and event 12 have a
                // valid column right away.
                this.selectedColumn = 0;
                return;
            }
            case 48: {
                this.selectCar(GameCanvas.getPlayerCar());
                break;
            }
        }
    }

    public final void onStateLeave(final int state) {
    }

    public final void onStateEntered(final int state) {
        // The checks read the navigator's current state rather than the argument. The argument is
        // used only for the blink check at the end.
        switch (this.navigator.getState()) {
            case 19: {
                this.navigator.setState(this.chooseMenuId());
                // The URL is kept in lastUrl and opened after the state changes.
                lastUrl = SceneRenderer.sharedContext.getEntryUrl();
                MonkeyApp.openUrl(ScreenController.lastUrl);
                break;
            }
        }
        switch (this.navigator.getState()) {
            // States 22, 23, 35, 36, 37, 38 and 40 map to tips 4, 6, 5, 0, 1, 2 and 7.
            // showTutorialTip maps each tip to its text cell.
            case 22: {
                this.showTutorialTip(4);
                break;
            }
            case 23: {
                this.showTutorialTip(6);
                break;
            }
            case 35: {
                this.showTutorialTip(5);
                break;
            }
            case 36: {
                this.showTutorialTip(0);
                break;
            }
            case 37: {
                this.showTutorialTip(1);
                break;
            }
            case 38: {
                this.showTutorialTip(2);
                break;
            }
            case 40: {
                this.showTutorialTip(7);
                break;
            }
        }
        // If the state has an item with its own number as id, the 600-unit blink starts without
        // a refresh at the end.
        if (this.navigator.findItem(state) != -1) {
            this.startBlink(false);
        }
    }

    public final void onItemDone(final int state) {
        // Only item 48 is handled. When checkNewHeat still reports a band, the navigator enters
        // state 48 again to show it.
        if (state == 48) {
            this.newHeatBand = this.canvas.checkNewHeat();
            if (this.newHeatBand != 0) {
                this.navigator.setState(48);
            }
        }
    }

    public final void onTransitionEnd() {
        // pendingCar is cleared after use, so only the first transition end after a scroll loads a
        // car. Later ends do nothing.
        if (this.pendingCar != -1) {
            this.selectCar(this.pendingCar);
            // The second half of the scroll animation depends on direction: 10 after a forward
            // step and 8 after a backward one.
            if (this.pendingStep > 0) {
                this.navigator.playTransition(10);
            }
            else {
                this.navigator.playTransition(8);
            }
            this.pendingCar = -1;
        }
    }

    public final int keyToAction(final int key) {
        // Every key maps to -2, whatever its code.
        return -2;
    }

    public final int keyModeFor(final int state) {
        // -5 while the navigator is busy, no matter the state. Otherwise -1 for states 2, 3, 5, 67
        // and 68, and -3 for all others.
        if (this.navigator.isBusy()) {
            return -5;
        }
        switch (state) {
            case 2:
            case 3:
            case 5:
            case 67:
            case 68: {
                return -1;
            }
            default: {
                return -3;
            }
        }
    }

    public final boolean isBlinking() {
        // True only during a blink started by onItemActivated. It stays true until tick runs the
        // refresh at the end of the blink.
        return this.refreshAfterBlink;
    }

    public final void onItemActivated() {
        // Unlike the blink started in onStateEntered, this one requests a navigator refresh when
        // it ends.
        this.startBlink(true);
    }

    private void selectCar(final int car) {
        // Choosing the car already loaded does nothing, so its model is neither released nor
        // loaded again.
        if (car != this.selectedCar) {
            // A garbage collection runs before the old model is released and the new one loaded.
            System.gc();
            final GameCanvas canvas = this.canvas;
            if (this.selectedCar != -1) {
                Renderer.release(canvas.getModelId(this.selectedCar), 0);
            }
            // Retry loading the model a few times
            int attempts = 0;
            // Up to 8 failed loads are followed by GameCanvas.settle. If every attempt fails,
            // selectedIcon and selectedCar are updated all the same.
            while (attempts < 8 && !Renderer.load(canvas.getResources(), canvas.getModelId(car))) {
                ++attempts;
                GameCanvas.settle();
            }
            this.selectedIcon = canvas.getIconId(car);
            // The cast to byte keeps the low 8 bits of the id.
            this.selectedCar = (byte)car;
        }
    }

    /**
     * A slot of type 2 sets the canvas target before startStage runs. Source is 1, 2 or 3 depending
     * on the event that starts the slot.
     */
    private void selectSlot(final int selectedSlot, final int source) {
        final GameCanvas canvas = this.canvas;
        this.selectedSlot = selectedSlot;
        if (canvas.getStageKind(this.selectedSlot) == 2) {
            // The car set here is the one onStateEnter later picks first when state 9 is entered,
            // since getSelection is checked before any other choice.
            canvas.setSelection(canvas.getStageCar(this.selectedSlot));
        }
        canvas.startStage(source, this.selectedSlot);
    }

    private void startRace() {
        final GameCanvas canvas = this.canvas;
        // Stage and level both come from the selected slot. The race screen (1) is requested only
        // after both are set.
        final byte level = canvas.getStageLevel(this.selectedSlot);
        canvas.setTrackIndex(canvas.getStageTrack(this.selectedSlot));
        canvas.setLevel(level);
        // Screen 1 is requested with 49 as its second argument, after the track and level are in
        // place.
        this.navigator.switchScreen(1, 49);
    }

    private boolean showNextPrompt() {
        // Returns false and leaves the screen as it is when no prompt is pending.
        final TextBuffer nextPrompt = this.canvas.nextPrompt();
        if (nextPrompt != null) {
            // promptShown means state 46 is already on screen, so the next prompt replaces it
            // instead of stacking another copy.
            if (this.promptShown) {
                this.navigator.replaceState(46);
            }
            else {
                this.navigator.pushState(46);
            }
            // The previous text is cleared before the copy, so text from an earlier prompt or tip
            // never remains.
            this.messageBuffer.setLength(0);
            this.messageBuffer.append(nextPrompt);
            this.promptShown = true;
            return true;
        }
        return false;
    }

    private void showTutorialTip(final int tip) {
        // A pending prompt takes priority, and no tutorial tip is shown when one appears.
        if (this.showNextPrompt()) {
            return;
        }
        // Each tip shows at most once. Its flag is set before state 47 is pushed, so entering the
        // same state again finds the flag set.
        if (GameCanvas.isTutorialEnabled() && !GameCanvas.isFlagSet(tip)) {
            this.canvas.setFlag(tip);
            this.navigator.pushState(47);
            int cellId = -1;
            // Covers each id that onStateEntered passes. Any other id leaves cellId at -1.
            switch (tip) {
                case 0: {
                    cellId = 146;
                    break;
                }
                case 1: {
                    cellId = 147;
                    break;
                }
                case 2: {
                    cellId = 148;
                    break;
                }
                case 4: {
                    cellId = 108;
                    break;
                }
                case 5: {
                    cellId = 111;
                    break;
                }
                case 6: {
                    cellId = 109;
                    break;
                }
                case 7: {
                    cellId = 110;
                    break;
                }
            }
            this.messageBuffer.setLength(0);
            this.messageBuffer.append(this.board.getCell(cellId));
        }
    }

    public final void onKeys(final int n, final int[] keys) {
        // While the navigator is locked, all input is dropped. The count n is not used, and the
        // key array goes to handlePointer with 0.
        if (this.navigator.isLocked()) {
            return;
        }
        this.navigator.handlePointer(0, keys);
    }

    private TextBuffer buildRegionLabel(final int region) {
        final GameCanvas canvas = this.canvas;
        final Board board = this.board;
        // Region 0 always gives cell 130. Region 1 gives 131 when stage 1 is available, and
        // otherwise falls into the region 2 test. Region 2 gives 132 when stage 2 is available.
        // Every other case gives 133.
        switch (region) {
            case 0: {
                return board.getCell(130);
            }
            case 1: {
                if (canvas.isStageAvailable(1)) {
                    return board.getCell(131);
                }
            }
            case 2: {
                if (canvas.isStageAvailable(2)) {
                    return board.getCell(132);
                }
                break;
            }
        }
        return board.getCell(133);
    }

    public final TextBuffer buildCommand(final int id) {
        // A text buffer is taken from the board for each call. Several ids return other buffers or
        // cells and leave it unused.
        final TextBuffer cursor = this.board.nextText();
        if (id == 4) {
            this.canvas.appendSigned(GameCanvas.getCash(), cursor);
            return cursor;
        }
        if (id == 7) {
            final GameCanvas canvas = this.canvas;
            final Board board = this.board;
            // The first open stage is looked up before the state check. Only the rank-requirement
            // text at the end uses it.
            final int firstOpenStage = canvas.findFirstOpenStage();
            boolean regionDone;
            int region;
            // Only states 36, 37 and 38 produce text, for regions 0, 1 and 2, whose done checks
            // use stages 7, 15 and 23. Any other state returns the empty cursor.
            switch (this.navigator.getState()) {
                case 36: {
                    region = 0;
                    regionDone = canvas.isStageDone(7);
                    break;
                }
                case 37: {
                    region = 1;
                    regionDone = canvas.isStageDone(15);
                    break;
                }
                case 38: {
                    region = 2;
                    regionDone = canvas.isStageDone(23);
                    break;
                }
                default: {
                    return cursor;
                }
            }
            if (canvas.isStageBeaten(region)) {
                final TextBuffer remainingText = this.board.nextText();
                this.board.nextText();
                final TextBuffer template = board.getCell(137);
                TextBuffer tierName;
                int remaining;
                // The total is 24, 32 or 40 for bands 0, 1 and 2. In band 1 with 20 bits counted,
                // remaining is 32 - 20 = 12, and it fills the template with the band's name cell.
                // A band above 2 returns cell 138.
                if (canvas.getBandFor(region) == 0) {
                    tierName = board.getCell(141);
                    remaining = 24 - canvas.countBitsFor(region);
                }
                else if (canvas.getBandFor(region) == 1) {
                    tierName = board.getCell(142);
                    remaining = 32 - canvas.countBitsFor(region);
                }
                else {
                    if (canvas.getBandFor(region) != 2) {
                        return board.getCell(138);
                    }
                    tierName = board.getCell(143);
                    remaining = 40 - canvas.countBitsFor(region);
                }
                canvas.appendNumber(remaining, true, remainingText);
                cursor.append(template.format(new TextBuffer[] { tierName, remainingText }));
                return cursor;
            }
            if (regionDone) {
                // A done region that is not beaten gives cell 136 with no numbers in it.
                return board.getCell(136);
            }
            final int requirement = canvas.getRankRequirement(firstOpenStage);
            // Shows what is still needed. With a requirement of 10 and 6 bits counted overall, the
            // text gets 4.
            this.board.formatText(cursor, board.getCell(135), new int[] { requirement - canvas.countAllBits() });
            return cursor;
        }
        else {
            // Both ranges are tested before the switch, so ids 10 to 57 never reach it. Id 40
            // shows the mask for flag index 6, and id 12 names stage 2.
            if (id >= 34 && id <= 57) {
                final int flagIndex = id - 34;
                GameCanvas.appendMask(GameCanvas.getFlagBits(flagIndex), cursor);
                return cursor;
            }
            if (id >= 10 && id <= 33) {
                final int stage = id - 10;
                final GameCanvas canvas = this.canvas;
                if (canvas.isStageDone(stage)) {
                    return this.board.getCell(canvas.getStageNameId(stage));
                }
                // Stages that are not done show cell 134 in place of their name.
                return this.board.getCell(134);
            }
            else {
                switch (id) {
                    case 5: {
                        // Uses the price of the car currently selected, not the player's car.
                        this.canvas.appendSigned(this.canvas.getCarPrice(this.selectedCar), cursor);
                        return cursor;
                    }
                    case 8: {
                        this.canvas.appendNumber(this.canvas.getTotalTime(), true, cursor);
                        return cursor;
                    }
                    case 9: {
                        return this.canvas.getCurrentText();
                    }
                    case 58: {
                        this.canvas.appendNumber(GameCanvas.getMaxStat(), true, cursor);
                        return cursor;
                    }
                    case 59: {
                        return this.buildNumber(this.canvas.countBitsFor(0));
                    }
                    case 60: {
                        return this.buildNumber(this.canvas.countBitsFor(1));
                    }
                    case 61: {
                        return this.buildNumber(this.canvas.countBitsFor(2));
                    }
                    case 62: {
                        return this.buildNumber(this.canvas.countAllBits());
                    }
                    case 63:
                    case 96: {
                        // The label depends on the navigator state, not on the id.
                        return this.canvas.getLabelFor(this.navigator.getState());
                    }
                    case 65:
                    case 66: {
                        return this.board.formatPageIndicator(cursor);
                    }
                    case 67: {
                        // Shows loadProgress against the 0 to 100 scale used in tick.
                        return GameCanvas.appendRatio(this.loadProgress, cursor);
                    }
                    case 79: {
                        final byte level = GameCanvas.getUpgradeLevel(this.selectedCar, 0);
                        // Ids 79 to 82 show upgrade columns 0 to 3 out of 4 stars, each
                        // highlighted when it is the selected column.
                        this.canvas.appendStars(level, 4, this.selectedColumn == 0, cursor);
                        return cursor;
                    }
                    case 80: {
                        final byte level = GameCanvas.getUpgradeLevel(this.selectedCar, 1);
                        this.canvas.appendStars(level, 4, this.selectedColumn == 1, cursor);
                        return cursor;
                    }
                    case 81: {
                        final byte level = GameCanvas.getUpgradeLevel(this.selectedCar, 2);
                        this.canvas.appendStars(level, 4, this.selectedColumn == 2, cursor);
                        return cursor;
                    }
                    case 82: {
                        final byte level = GameCanvas.getUpgradeLevel(this.selectedCar, 3);
                        this.canvas.appendStars(level, 4, this.selectedColumn == 3, cursor);
                        return cursor;
                    }
                    case 83: {
                        final byte level = GameCanvas.getUpgradeLevel(this.selectedCar, this.selectedColumn);
                        // Below level 4, the text shows the cost of the next level. At level 4 it
                        // shows cell 28 in place of a price.
                        if (level < 4) {
                            this.canvas.appendSigned(this.canvas.computeCost(this.selectedCar, this.selectedColumn, level + 1), cursor);
                        }
                        else if (level >= 4) {
                            return this.board.getCell(28);
                        }
                        return cursor;
                    }
                    case 95: {
                        this.canvas.appendSigned(this.canvas.computeBonus(this.selectedCar), cursor);
                        return cursor;
                    }
                    case 98:
                    case 99: {
                        // Returns the shared buffer itself, so a later prompt or tip changes what
                        // this id shows.
                        return this.messageBuffer;
                    }
                    case 114: {
                        return this.board.getCell(this.canvas.getCarNameId(this.selectedCar));
                    }
                    case 117: {
                        // Ids 117 to 121 give the names at positions 0 to 4 of CharTable.
                        return CharTable.getName(0, 0, null);
                    }
                    case 118: {
                        return CharTable.getName(1, 0, null);
                    }
                    case 119: {
                        return CharTable.getName(2, 0, null);
                    }
                    case 120: {
                        return CharTable.getName(3, 0, null);
                    }
                    case 121: {
                        return CharTable.getName(4, 0, null);
                    }
                    case 123: {
                        return this.buildRegionLabel(0);
                    }
                    case 124: {
                        return this.buildRegionLabel(1);
                    }
                    case 125: {
                        return this.buildRegionLabel(2);
                    }
                    case 129: {
                        return this.canvas.buildStatusText(this.newHeatBand);
                    }
                    default: {
                        // Any id not handled above is passed to appendScoreLine with the cursor.
                        return this.canvas.appendScoreLine(id, cursor);
                    }
                }
            }
        }
    }

    private TextBuffer buildNumber(final int count) {
        // Fills cell 59 with the count. Ids 59 to 62 use it for the three region counts and the
        // total.
        return this.board.getCell(59).formatInt(count);
    }

    private static int clampLevel(final int level) {
        // Values 0 to 4 pass through, and anything else becomes -1. A band of 7 gives frame -1.
        switch (level) {
            case 0: {
                return 0;
            }
            case 1: {
                return 1;
            }
            case 2: {
                return 2;
            }
            case 3: {
                return 3;
            }
            case 4: {
                return 4;
            }
            default: {
                return -1;
            }
        }
    }

    private void startBlink(final boolean refreshAfter) {
        // Starts the 600-unit blink timer that tick counts down and checkAvailable id 22 reads.
        this.blinkTimer = 600;
        this.refreshAfterBlink = refreshAfter;
    }

    public final int checkAvailable(final int id) {
        // Returns -1 or 0, with -1 as the negative answer for the id. Any id without a case
        // returns 0.
        switch (id) {
            case 1: {
                // Ids 1, 2, 3, 7 and 8 return -1 when isUnlocked is true for 1, 3, 48, 13 and 14
                // in that order.
                if (this.isUnlocked(1)) {
                    return -1;
                }
                break;
            }
            case 2: {
                if (this.isUnlocked(3)) {
                    return -1;
                }
                break;
            }
            case 3: {
                if (this.isUnlocked(48)) {
                    return -1;
                }
                break;
            }
            case 7: {
                if (this.isUnlocked(13)) {
                    return -1;
                }
                break;
            }
            case 8: {
                if (this.isUnlocked(14)) {
                    return -1;
                }
                break;
            }
            case 18: {
                // Ids 18 and 19 return -1 when the board cannot move a page back or forward.
                if (!this.board.canMovePage(-1)) {
                    return -1;
                }
                break;
            }
            case 19: {
                if (!this.board.canMovePage(1)) {
                    return -1;
                }
                break;
            }
            case 20: {
                // In states 43 and 44, id 20 depends on whether stage 1 or stage 2 is available.
                // In any other state it returns 0.
                switch (this.navigator.getState()) {
                    case 43: {
                        if (!this.canvas.isStageAvailable(1)) {
                            return -1;
                        }
                        return 0;
                    }
                    case 44: {
                        if (!this.canvas.isStageAvailable(2)) {
                            return -1;
                        }
                        return 0;
                    }
                    default: {
                        return 0;
                    }
                }
            }
            case 22: {
                // Blinks while the timer runs
                int shown = 1;
                if (this.blinkTimer > 0) {
                    // The timer starts at 600. From 599 to 500 the quotient is 5, which is odd, so
                    // the id is hidden; from 499 to 400 it is 4, so the id shows. At 350 it is 3
                    // and hidden.
                    if (this.blinkTimer / 100 % 2 != 0) {
                        shown = 0;
                    }
                }
                else {
                    final int state = this.navigator.getState();
                    // Once the blink ends, a state that has an item with its own id hides it while
                    // the navigator is locked.
                    if (this.navigator.findItem(state) != -1) {
                        shown = (this.navigator.isLocked() ? 0 : 1);
                    }
                }
                if (shown == 0) {
                    return -1;
                }
                break;
            }
            case 23:
            case 24: {
                // Ids 23 and 24 return -1 when the current list has fewer than two entries, so
                // there is nothing to scroll to.
                if (!this.hasItems()) {
                    return -1;
                }
                break;
            }
        }
        return 0;
    }

    public final void paintLayer(final Graphics graphics, final int id, final int x, final int y, final int width, final int height) {
        switch (id) {
            case 1: {
                this.canvas.drawTrophy(graphics, x, y, width, height);
                return;
            }
            case 3: {
                // Ids 3 and 4 paint board pages 40 and 43 inside the given box. Other ids paint
                // nothing.
                this.board.paintPage(x, y, width, height, 40);
                return;
            }
            case 4: {
                this.board.paintPage(x, y, width, height, 43);
                break;
            }
        }
    }

    public final void paintIcon(final Graphics graphics, final int id, final int x, final int y) {
        final GameCanvas canvas = this.canvas;
        switch (id) {
            case 2: {
                // Frame 62 of the backdrop covers the whole canvas, whatever the given position.
                this.navigator.getBackdrop().drawFrame(graphics, 62, 0, 0, this.canvas.getWidth(), this.canvas.getHeight(), 0);
                return;
            }
            case 3: {
                canvas.drawBackground(graphics, true);
                return;
            }
            case 6: {
                Renderer.drawFrame(graphics, this.selectedIcon, 0, x, y);
                return;
            }
            case 8: {
                if (this.selectedColumn != -1) {
                    // Frame 215 draws a marker for the selected upgrade column. Nothing is drawn
                    // while no column is chosen.
                    Renderer.drawFrame(graphics, 215, this.selectedColumn, x, y);
                }
                break;
            }
            case 9: {
                // Ids 9 and 10 draw frames 221 and 222 for the heat band stored by tick or
                // onItemDone.
                Renderer.drawFrame(graphics, 221, clampLevel(this.newHeatBand), x, y);
                return;
            }
            case 10: {
                Renderer.drawFrame(graphics, 222, clampLevel(this.newHeatBand), x, y);
                return;
            }
            case 11: {
                // Ids 11 to 13 draw frame 221 for the bands of regions 0 to 2.
                Renderer.drawFrame(graphics, 221, clampLevel(canvas.getBandFor(0)), x, y);
                return;
            }
            case 12: {
                Renderer.drawFrame(graphics, 221, clampLevel(canvas.getBandFor(1)), x, y);
                return;
            }
            case 13: {
                Renderer.drawFrame(graphics, 221, clampLevel(canvas.getBandFor(2)), x, y);
                return;
            }
            case 14: {
                // Shows level 4 only when every heat is maxed. Otherwise it shows level 0, with no
                // level in between.
                if (canvas.allHeatsMaxed()) {
                    Renderer.drawFrame(graphics, 221, clampLevel(4), x, y);
                    return;
                }
                Renderer.drawFrame(graphics, 221, clampLevel(0), x, y);
                return;
            }
        }
    }

    public final boolean isUnlocked(final int id) {
        final GameCanvas canvas = this.canvas;
        // Ids without a case return true.
        switch (id) {
            case 1: {
                return GameCanvas.isUnlocked();
            }
            case 3: {
                return canvas.isReady();
            }
            case 13: {
                // True while some cars are not yet owned.
                return GameCanvas.getOwnedCount() < canvas.getCarCount();
            }
            case 14: {
                // True while more than one car is owned.
                return GameCanvas.getOwnedCount() > 1;
            }
            case 17: {
                return canvas.isStageAvailable(1);
            }
            case 18: {
                return canvas.isStageAvailable(2);
            }
            // Ids 19..42 test stages 0..23 in order, with the stage being id minus 19.
            case 19: {
                return canvas.isStageDone(0);
            }
            case 20: {
                return canvas.isStageDone(1);
            }
            case 21: {
                return canvas.isStageDone(2);
            }
            case 22: {
                return canvas.isStageDone(3);
            }
            case 23: {
                return canvas.isStageDone(4);
            }
            case 24: {
                return canvas.isStageDone(5);
            }
            case 25: {
                return canvas.isStageDone(6);
            }
            case 26: {
                return canvas.isStageDone(7);
            }
            case 27: {
                return canvas.isStageDone(8);
            }
            case 28: {
                return canvas.isStageDone(9);
            }
            case 29: {
                return canvas.isStageDone(10);
            }
            case 30: {
                return canvas.isStageDone(11);
            }
            case 31: {
                return canvas.isStageDone(12);
            }
            case 32: {
                return canvas.isStageDone(13);
            }
            case 33: {
                return canvas.isStageDone(14);
            }
            case 34: {
                return canvas.isStageDone(15);
            }
            case 35: {
                return canvas.isStageDone(16);
            }
            case 36: {
                return canvas.isStageDone(17);
            }
            case 37: {
                return canvas.isStageDone(18);
            }
            case 38: {
                return canvas.isStageDone(19);
            }
            case 39: {
                return canvas.isStageDone(20);
            }
            case 40: {
                return canvas.isStageDone(21);
            }
            case 41: {
                return canvas.isStageDone(22);
            }
            case 42: {
                return canvas.isStageDone(23);
            }
            default: {
                return true;
            }
        }
    }

    private boolean hasItems() {
        final GameCanvas canvas = this.canvas;
        int count = 0;
        // Uses the same state-to-list mapping as scrollSelection. States not listed leave count at
        // 0, so the result is false.
        switch (this.navigator.getState()) {
            case 9: {
                count = canvas.getCarIds().length;
                break;
            }
            case 24:
            case 29:
            case 31: {
                count = GameCanvas.getOwnedCount();
                break;
            }
            case 25: {
                count = canvas.getRemaining();
                break;
            }
        }
        // Needs at least two entries. One entry, or none, counts as nothing to scroll.
        return count > 1;
    }

    private void scrollSelection(final int step) {
        final GameCanvas canvas = this.canvas;
        switch (this.navigator.getState()) {
            case 9: {
                // State 9 scrolls the whole car-id array. The other states pass a separate count,
                // so only the leading entries of their arrays are used.
                final byte[] availableIds = canvas.getCarIds();
                this.scrollArray(availableIds, availableIds.length, step);
                return;
            }
            case 24:
            case 29:
            case 31: {
                this.scrollArray(GameCanvas.getOwnedIds(), GameCanvas.getOwnedCount(), step);
                return;
            }
            case 25: {
                this.scrollArray(GameCanvas.getRemainingIds(), canvas.getRemaining(), step);
                break;
            }
        }
    }

    private void scrollArray(final byte[] ids, final int count, final int step) {
        int index;
        // If the selected id is not among the first count entries, index ends at count. A step of 1
        // then wraps to the first entry and a step of -1 lands on the last.
        for (index = 0; index < count && ids[index] != this.selectedCar; ++index) {}
        // Wrap around at both ends
        int next = index + step;
        // With count 3, the selection at index 2 and a step of 1, next is 3, which wraps to 0.
        if (next < 0) {
            next = count - 1;
        }
        else if (next >= count) {
            next = 0;
        }
        // The state-to-list mapping here must match scrollSelection, so count is the one tested.
        // With one item or none, nothing happens.
        if (this.hasItems()) {
            if (this.selectedCar != -1) {
                this.selectedIcon = -1;
                Renderer.release(this.canvas.getModelId(this.selectedCar), 0);
            }
            // The selection changes only after the transition, when onTransitionEnd reads pendingCar
            // and pendingStep. Until then selectedCar keeps the old id.
            this.pendingCar = ids[next];
            this.pendingStep = step;
            if (step > 0) {
                // A forward scroll plays transition 9 here and 10 in onTransitionEnd. A backward
                // scroll plays 11, then 8.
                this.navigator.playTransition(9);
                return;
            }
            this.navigator.playTransition(11);
        }
    }

    private short chooseMenuId() {
        // Menu 7 when the canvas reports ready, otherwise menu 8. Loading, state 19 and events 9,
        // 14 and 32 all route through it.
        return (short)(this.canvas.isReady() ? 7 : 8);
    }

    public final void handleEvent(final int event, final short value) {
        final GameCanvas canvas = this.canvas;
        final Navigator navigator = this.navigator;
        switch (event) {
            case 5: {
                // Sound effects are turned on when the value is 0 and off for any other value, and
                // then state 2 is entered.
                canvas.setSfxEnabled(value == 0);
                navigator.setState(2);
                return;
            }
            case 6: {
                boolean allowed;
                // Target states 44 and 45 are entered only when stage 1 or stage 2 is available.
                // Otherwise the event is ignored. Any other target is always entered.
                switch (value) {
                    case 44: {
                        allowed = this.canvas.isStageAvailable(1);
                        break;
                    }
                    case 45: {
                        allowed = this.canvas.isStageAvailable(2);
                        break;
                    }
                    default: {
                        allowed = true;
                        break;
                    }
                }
                if (allowed) {
                    this.navigator.setState(value);
                    return;
                }
                break;
            }
            case 7: {
                this.board.movePage(1);
                return;
            }
            case 8: {
                this.board.movePage(-1);
                return;
            }
            case 9: {
                this.navigator.setState(this.chooseMenuId());
                return;
            }
            case 10: {
                // In MonkeyApp mode 2 the dialog opens with mode 3. Its done path in showDialog
                // repeats the two branches below.
                if (MonkeyApp.mode == 2) {
                    mode = 3;
                    showDialog();
                    return;
                }
                if (GameCanvas.isUnlocked()) {
                    navigator.pushState(14);
                    return;
                }
                this.handleEvent(13, (short)0);
                return;
            }
            case 11: {
                // Cash 500, price 800 and bonus 400 with one owned car push state 27. With cash
                // 900, state 26 is pushed. With two owned cars and cash 500, state 28 is pushed.
                final int cash = GameCanvas.getCash();
                final int price = this.canvas.getCarPrice(this.selectedCar);
                final int bonus = this.canvas.computeBonus(GameCanvas.getPlayerCar());
                if (cash >= price) {
                    this.navigator.pushState(26);
                    break;
                }
                if (cash + bonus >= price && GameCanvas.getOwnedCount() == 1) {
                    this.navigator.pushState(27);
                    break;
                }
                this.navigator.pushState(28);
                return;
            }
            case 12: {
                final byte level = GameCanvas.getUpgradeLevel(this.selectedCar, this.selectedColumn);
                // When the level equals the length of the column's cost table, state 34 is pushed
                // and no cost is checked.
                if (level == GameCanvas.getUpgradeCosts()[this.selectedColumn].length) {
                    this.navigator.pushState(34);
                    break;
                }
                // The price checked is for the next level, level + 1.
                if (GameCanvas.getCash() < this.canvas.computeCost(this.selectedCar, this.selectedColumn, level + 1)) {
                    this.navigator.pushState(33);
                    break;
                }
                this.navigator.pushState(32);
                return;
            }
            case 13: {
                // The game data is reset first, then item 0 is unlocked, its column 3 upgraded and
                // car 0 made the player's car, and then everything is saved.
                canvas.initGameData();
                canvas.setUnlocked(true);
                canvas.unlockItem((byte)0);
                canvas.upgradeLevel(0, 3);
                canvas.setPlayerCar((byte)0);
                canvas.setCurrentIndex(0);
                canvas.saveGameData();
                // When this runs from state 14, that state is replaced by 15 so it does not stay
                // on the stack beneath it.
                if (navigator.getState() == 14) {
                    navigator.replaceState(15);
                    return;
                }
                navigator.pushState(15);
                return;
            }
            case 14: {
                // The data is reset and saved without unlocking anything, and then the menu chosen
                // by chooseMenuId is entered.
                canvas.initGameData();
                canvas.saveGameData();
                this.navigator.setState(this.chooseMenuId());
                return;
            }
            case 15: {
                if (MonkeyApp.mode == 2) {
                    // In MonkeyApp mode 2, exiting goes through an ExitFlow started with this
                    // screen. Otherwise the canvas is suspended.
                    new ExitFlow(MonkeyApp.instance).start(this);
                    return;
                }
                canvas.suspend();
                return;
            }
            case 16: {
                canvas.setSfxEnabled(!GameCanvas.isSfxEnabled());
                return;
            }
            case 17: {
                canvas.setVibrationEnabled(!GameCanvas.isVibrationEnabled());
                return;
            }
            case 18: {
                canvas.setTutorialEnabled(!GameCanvas.isTutorialEnabled());
                return;
            }
            case 19: {
                // The language slot is applied and saved. Coming from state 0 leads to state 1,
                // and any other state leads to state 10.
                CharTable.select(value);
                this.canvas.setLanguageSlot(value);
                this.canvas.saveSettings();
                if (navigator.getState() == 0) {
                    navigator.setState(1);
                    return;
                }
                navigator.setState(10);
                return;
            }
            case 20: {
                this.scrollSelection(1);
                return;
            }
            case 21: {
                this.scrollSelection(-1);
                return;
            }
            case 22: {
                // Makes the car being browsed the player's car before state 23 is entered.
                canvas.setPlayerCar(this.selectedCar);
                navigator.setState(23);
                return;
            }
            case 24: {
                final byte currentCar = GameCanvas.getPlayerCar();
                canvas.unlockItem(this.selectedCar);
                // State 27 is the one event 11 pushes when cash plus the bonus of the player's car
                // covers the price. There the player's previous car is locked after the new one is
                // unlocked.
                if (this.navigator.getState() == 27) {
                    canvas.lockItem(currentCar);
                }
                // With nothing left to buy the flow moves to state 23. Otherwise the first
                // remaining car is shown and the state is popped.
                if (canvas.getRemaining() == 0) {
                    navigator.setState(23);
                    return;
                }
                this.selectCar(GameCanvas.getRemainingIds()[0]);
                navigator.popState();
                return;
            }
            case 25: {
                // The selected car is locked. If only one car is still owned the flow moves to
                // state 23; otherwise the first owned car is shown and the state is popped.
                canvas.lockItem(this.selectedCar);
                if (GameCanvas.getOwnedCount() == 1) {
                    navigator.setState(23);
                    return;
                }
                this.selectCar(GameCanvas.getOwnedIds()[0]);
                navigator.popState();
                return;
            }
            case 27: {
                // The value is cast to a byte and becomes the column used by ids 79 to 83 and
                // events 12 and 28.
                this.selectedColumn = (byte)value;
                return;
            }
            case 28: {
                // Upgrades the selected column without checking cash here. Event 12 has already
                // chosen state 32 or 33.
                this.canvas.upgradeLevel(this.selectedCar, this.selectedColumn);
                navigator.popState();
                return;
            }
            case 29: {
                // When no prompt remains, state 46 is closed and promptShown cleared, so the next
                // prompt pushes a fresh state.
                if (!this.showNextPrompt()) {
                    this.navigator.popState();
                    this.promptShown = false;
                }
                return;
            }
            case 30: {
                this.navigator.setState(35);
                break;
            }
            case 31: {
                // Event 31 uses index 0 and slot 24 with source 1. The race later returns to state
                // 10 when that state is on the stack, otherwise to state 22.
                canvas.setCurrentIndex(0);
                this.selectSlot(24, 1);
                if (this.navigator.hasState((short)10)) {
                    this.canvas.setPendingMode(10);
                }
                else {
                    this.canvas.setPendingMode(22);
                }
                this.startRace();
                return;
            }
            case 32: {
                canvas.setCurrentIndex(this.selectedCar);
                // Picks a random stage that is already done and races the car being browsed.
                // Afterwards the flow returns to the menu chosen now.
                this.selectSlot(canvas.pickRandomDoneStage(), 2);
                this.canvas.setPendingMode(this.chooseMenuId());
                this.startRace();
                return;
            }
            case 33: {
                // Selects the slot from the value and records the current state as the return
                // point. No race starts here.
                this.selectSlot(value, 3);
                this.canvas.setPendingMode(navigator.getState());
                return;
            }
            case 34: {
                canvas.setCurrentIndex(GameCanvas.getPlayerCar());
                // Starts the last selected slot again with the player's car, keeping the pending
                // mode set earlier.
                this.selectSlot(this.selectedSlot, 3);
                this.startRace();
                return;
            }
            case 35: {
                // Moves to the mode stored by events 31 to 33.
                navigator.setState(canvas.getPendingMode());
                return;
            }
        }
    }

    private void showDialog() {
        // Each call builds a new dialog, so isDone reflects only this new object.
        ScreenController.dialog = new PopupDialog(1);
        if (!ScreenController.dialog.isDone()) {
            // While the dialog is not done, it is shown over the current display content and mode
            // is left unchanged.
            ScreenController.dialog.show(Display.getDisplay(MonkeyApp.instance), Display.getDisplay(MonkeyApp.instance).getCurrent(), -6, -7, "", new CommandHandler(this), ScreenController.dialogTitle, false, 240, 320, -1, -2);
            return;
        }
        // Mode 1 enters state 22 and mode 3 repeats the two branches of event 10. Mode 2 does
        // nothing, and every mode then resets to 0.
        if (ScreenController.mode == 1) {
            this.navigator.enter(22);
        }
        else if (ScreenController.mode == 3) {
            if (GameCanvas.isUnlocked()) {
                this.navigator.pushState(14);
            }
            else {
                this.handleEvent(13, (short)0);
            }
        }
        ScreenController.mode = 0;
    }

    private static String extractValue(final String line) {
        // Returns the text after the first colon. With no colon, indexOf gives -1 and the whole
        // line is returned. "a:b:c" gives "b:c".
        return line.substring(line.indexOf(":") + 1);
    }

    public final void destroy() {
        // Destroys the MIDlet instance, passing true to destroyApp.
        MonkeyApp.instance.destroyApp(true);
    }

    static {
        final int[][] vc = { { 72089, 6553, 0, 0, 6553, 0 }, { 34078, 7864, 38010, 0, 3276, -6553 }, { -19005, 7864, 26214, 16384, -3932, -19660 }, { -29491, 6553, -42598, -6553, 4587, -30801 }, { -29491, 16384, 45875, 0, 6553, 0 } };
        Font.getFont(0, 0, 8);
        ScreenController.resetPending = false;
        Font.getFont(0, 0, 8);
        // The static dialog starts as a fresh PopupDialog and mode starts at 0 before any screen
        // is built.
        ScreenController.dialog = new PopupDialog(1);
        ScreenController.mode = 0;
    }
}
