package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The menu engine of screen 0: a stack of states read from resource 69, each drawn by a scene
 * page (SceneRenderer track) and holding items that the keys select and activate. It reports
 * every state change, key and item to the bound screen (see BaseScreen's navigator callbacks).
 *
 * Resource 69 (big-endian, DataInputStream):
 *   byte transitionCount, then per transition: ubyte fromProgress, ubyte toProgress, short ms
 *   short stateCount, then per state id 0..stateCount-1:
 *     short page (scene track drawn for the state, -1: no such state), short cursor (track drawn
 *     over the selected item, -1: none), short music (GameCanvas.selectSong track on entry,
 *     -1: leave it), byte itemCount, then per item:
 *       short id (findItem), short unlock (isUnlocked id that makes it selectable, 0: always),
 *       short event (handleEvent id, -1: none), short value (its value), byte action,
 *       short target, byte flags
 *   Actions after the event: 0 none, 1 pushState(target), 2 setState(target), 3
 *   replaceState(target), 4 popState(), 5 handleEvent(target, 0).
 *   Flags: 1 = the item is run by a key only and the cursor skips it.
 *
 * The page's scene track carries the rest of the state's layout as SceneRenderer triples: type 0,
 * one per item in item order, the item's y offset for the cursor track (getValueAt); type 1, a
 * key binding: key is a key-bit number of GameCanvas (bit 1 << key), target the item it runs
 * (findKeyedValue); type 2, the page's timeout in ms, after which item 0 runs (findThresholdValue).
 * Keys without a binding: UP/2 and DOWN/8 move the cursor, FIRE/5 and the left soft key activate
 * the selected item, which blinks (ScreenController.onItemActivated) until refresh() runs it.
 * Transitions animate the page's keyframes from one progress to another; at rest it is 0.
 */
public final class Navigator {
    /** The state last entered: while a state is being entered, the state it is entered from. */
    public static int currentMenu = -1;

    private static final int KEY_FIRE = 12;
    private static final int KEY_UP = 13;
    private static final int KEY_DOWN = 14;
    private static final int KEY_LEFT_SOFT = 17;

    private final SceneRenderer stage;
    private BaseScreen screen;
    private boolean enabled;

    private byte[] transitionFrom;
    private byte[] transitionTo;
    private short[] transitionTime;
    private short[] pages;
    private short[] cursors;
    private short[] musics;
    private short[][] itemIds;
    private short[][] itemUnlocks;
    private short[][] itemEvents;
    private short[][] itemValues;
    private byte[][] itemActions;
    private short[][] itemTargets;
    private byte[][] itemFlags;

    private int state;
    private final short[] stack = new short[16];
    private final byte[] selections = new byte[16];
    private int depth;
    private int selection;
    private int pendingItem = -1;
    private int heldKeys;
    /** GameCanvas' key status, as handlePointer last got it. */
    private int[] keys;
    private int elapsed;
    private int transition = -1;
    private int transitionElapsed;
    private int progress;

    /**
     * An IOException leaves the tables as far as they were read. start is the state before any is
     * entered (-1: none).
     */
    public Navigator(DataInputStream in, SceneRenderer stage, short start) {
        this.stage = stage;
        this.state = start;
        try {
            int count = in.readByte();
            this.transitionFrom = new byte[count];
            this.transitionTo = new byte[count];
            this.transitionTime = new short[count];
            for (int i = 0; i < count; ++i) {
                this.transitionFrom[i] = in.readByte();
                this.transitionTo[i] = in.readByte();
                this.transitionTime[i] = in.readShort();
            }
            count = in.readShort();
            this.pages = new short[count];
            this.cursors = new short[count];
            this.musics = new short[count];
            this.itemIds = new short[count][];
            this.itemUnlocks = new short[count][];
            this.itemEvents = new short[count][];
            this.itemValues = new short[count][];
            this.itemActions = new byte[count][];
            this.itemTargets = new short[count][];
            this.itemFlags = new byte[count][];
            for (int s = 0; s < count; ++s) {
                this.pages[s] = in.readShort();
                this.cursors[s] = in.readShort();
                this.musics[s] = in.readShort();
                int items = in.readByte();
                this.itemIds[s] = new short[items];
                this.itemUnlocks[s] = new short[items];
                this.itemEvents[s] = new short[items];
                this.itemValues[s] = new short[items];
                this.itemActions[s] = new byte[items];
                this.itemTargets[s] = new short[items];
                this.itemFlags[s] = new byte[items];
                for (int i = 0; i < items; ++i) {
                    this.itemIds[s][i] = in.readShort();
                    this.itemUnlocks[s][i] = in.readShort();
                    this.itemEvents[s][i] = in.readShort();
                    this.itemValues[s][i] = in.readShort();
                    this.itemActions[s][i] = in.readByte();
                    this.itemTargets[s][i] = in.readShort();
                    this.itemFlags[s][i] = in.readByte();
                }
            }
            in.close();
        }
        catch (IOException e) {
        }
    }

    /**
     * Attaches screen. While enabled, the stack is cleared and a param above 0 enters state
     * param - 1: GameCanvas.start passes 1 for the first state, 0.
     */
    public final void bind(BaseScreen screen, int param) {
        this.screen = screen;
        if (!this.enabled) {
            return;
        }
        screen.onShow();
        this.depth = 0;
        this.state = -1;
        if (param > 0) {
            this.setState(param - 1);
        }
    }

    /** Detaches the screen, which frees what the menus loaded. */
    public final void reset() {
        if (this.screen != null) {
            this.screen.onHide();
            this.screen.releaseResources();
        }
        this.screen = null;
        this.state = -1;
        this.depth = 0;
        this.pendingItem = -1;
        this.transition = -1;
        this.progress = 0;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final int getState() {
        return this.state;
    }

    /** True while an activated item blinks before it runs: GameCanvas drops key presses. */
    public final boolean isLocked() {
        return this.pendingItem != -1 && this.screen.isBlinking();
    }

    /** True while a transition plays. */
    public final boolean isBusy() {
        return this.transition != -1;
    }

    public final SceneRenderer getBackdrop() {
        return this.stage;
    }

    /** Clears the stack and enters state. */
    public final void setState(int state) {
        this.depth = 0;
        this.pushState(state);
    }

    public final void pushState(int state) {
        if (this.depth > 0) {
            this.selections[this.depth - 1] = (byte)this.selection;
        }
        this.stack[this.depth++] = (short)state;
        this.change(state, -1);
    }

    /** Enters state in place of the current one. */
    public final void replaceState(int state) {
        if (this.depth == 0) {
            this.pushState(state);
            return;
        }
        this.stack[this.depth - 1] = (short)state;
        this.change(state, -1);
    }

    /** Returns to the state below, with its selection as it was. The last state stays. */
    public final void popState() {
        if (this.depth > 1) {
            --this.depth;
            this.change(this.stack[this.depth - 1], this.selections[this.depth - 1]);
        }
    }

    public final boolean hasState(short state) {
        for (int i = 0; i < this.depth; ++i) {
            if (this.stack[i] == state) {
                return true;
            }
        }
        return false;
    }

    /** Goes to state as an item would, unless it is the current state already. */
    public final void enter(int state) {
        if (state != this.state) {
            this.pushState(state);
        }
    }

    /** Leaves the menus for GameCanvas screen `screen`, bound with param. */
    public final void switchScreen(int screen, int param) {
        GameCanvas.setPendingScreen(screen, param);
    }

    public final void playTransition(int id) {
        this.transition = id;
        this.transitionElapsed = 0;
        this.progress = this.transitionFrom[id] & 0xFF;
    }

    /** Moves the cursor to item; -1 or an unknown item leaves it. The animation is not used. */
    public final void setSelection(int item, int animation) {
        if (item >= 0 && item < this.itemIds[this.state].length) {
            this.selection = item;
        }
    }

    /** The index of the current state's item with this id, or -1. */
    public final int findItem(int id) {
        if (this.state < 0) {
            return -1;
        }
        short[] ids = this.itemIds[this.state];
        for (int i = 0; i < ids.length; ++i) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Runs the item whose blink has ended. The screen passes no keys while locked, so the keys held
     * now are taken as seen: a key released and pressed again during the blink counts next frame.
     */
    public final void refresh() {
        int item = this.pendingItem;
        if (item != -1) {
            this.pendingItem = -1;
            this.heldKeys = this.keys[1];
            this.run(item);
        }
    }

    public final void update(int elapsed) {
        if (!this.enabled || this.state < 0) {
            return;
        }
        this.stage.update(elapsed);
        this.stage.updateEffects(elapsed);
        if (this.transition != -1) {
            int id = this.transition;
            int from = this.transitionFrom[id] & 0xFF;
            int time = this.transitionTime[id];
            this.transitionElapsed += elapsed;
            if (this.transitionElapsed < time) {
                this.progress = from + ((this.transitionTo[id] & 0xFF) - from) * this.transitionElapsed / time;
            }
            else {
                this.transition = -1;
                this.progress = 0;
                this.screen.onTransitionEnd();
            }
        }
        int page = this.pages[this.state];
        if (this.pendingItem == -1 && this.stage.findThresholdValue(page, 0) != -1) {
            this.elapsed += elapsed;
            if (this.stage.findThresholdValue(page, this.elapsed) == -1) {
                this.run(0);
            }
        }
    }

    /** Takes the held key bits (keys[1]) each frame and acts on the ones newly pressed. */
    public final void handlePointer(int n, int[] keys) {
        this.keys = keys;
        int pressed = keys[1] & ~this.heldKeys;
        this.heldKeys = keys[1];
        if (!this.enabled || this.state < 0 || pressed == 0) {
            return;
        }
        int key = 0;
        while ((pressed & 1 << key) == 0) {
            ++key;
        }
        int allowed = this.screen.keyModeFor(this.state);
        if (allowed == -5) {
            return;
        }
        if (allowed == -1) {
            this.activate(0);
            return;
        }
        int item = this.screen.keyToAction(key);
        if (item == -2) {
            item = this.stage.findKeyedValue(this.pages[this.state], key);
        }
        if (item >= 0) {
            this.activate(item);
        }
        else if (key == KEY_UP || key == 2) {
            this.moveSelection(-1);
        }
        else if (key == KEY_DOWN || key == 8) {
            this.moveSelection(1);
        }
        else if ((key == KEY_FIRE || key == 5 || key == KEY_LEFT_SOFT) && this.selection >= 0) {
            this.activate(this.selection);
        }
    }

    public final void paint(Graphics g, int x, int y, int width, int height) {
        if (!this.enabled || this.state < 0) {
            return;
        }
        int page = this.pages[this.state];
        this.stage.drawFrame(g, page, x, y, width, height, this.progress);
        if (this.cursors[this.state] != -1 && this.selection >= 0) {
            this.stage.drawFrame(g, this.cursors[this.state], x, y + this.stage.getValueAt(page, this.selection), width, height, 0);
        }
    }

    private boolean isSelectable(int item) {
        int unlock = this.itemUnlocks[this.state][item];
        return (this.itemFlags[this.state][item] & 1) == 0 && (unlock == 0 || this.screen.isUnlocked(unlock));
    }

    private void moveSelection(int step) {
        int count = this.itemIds[this.state].length;
        int item = this.selection;
        for (int i = 0; i < count; ++i) {
            item = (item + step + count) % count;
            if (this.isSelectable(item)) {
                this.selection = item;
                return;
            }
        }
    }

    /** Key-only items run at once; others blink first. Locked items do nothing. */
    private void activate(int item) {
        if (item >= this.itemIds[this.state].length) {
            return;
        }
        if ((this.itemFlags[this.state][item] & 1) != 0) {
            this.run(item);
        }
        else if (this.isSelectable(item)) {
            this.selection = item;
            this.pendingItem = item;
            this.screen.onItemActivated();
        }
    }

    private void run(int item) {
        int from = this.state;
        int target = this.itemTargets[from][item];
        this.elapsed = 0;
        if (this.itemEvents[from][item] != -1) {
            this.screen.handleEvent(this.itemEvents[from][item], this.itemValues[from][item]);
        }
        switch (this.itemActions[from][item]) {
            case 1: {
                this.pushState(target);
                break;
            }
            case 2: {
                this.setState(target);
                break;
            }
            case 3: {
                this.replaceState(target);
                break;
            }
            case 4: {
                this.popState();
                break;
            }
            case 5: {
                this.screen.handleEvent(target, (short)0);
                break;
            }
        }
        this.screen.onItemDone(from);
    }

    /** Leaves the current state for state, with the cursor on item (-1: the first selectable). */
    private void change(int state, int item) {
        if (this.state >= 0) {
            this.screen.onStateLeave(this.state);
        }
        this.state = state;
        this.pendingItem = -1;
        this.transition = -1;
        this.progress = 0;
        this.elapsed = 0;
        this.selection = item;
        if (item == -1) {
            this.moveSelection(1);
        }
        this.stage.reset();
        this.stage.resetEffects();
        if (this.musics[state] != -1) {
            GameCanvas.getInstance().selectSong(this.musics[state]);
        }
        this.screen.onStateEnter(state);
        if (this.state == state) {
            currentMenu = state;
            this.screen.updateState();
            this.screen.onStateEntered(state);
        }
    }
}
