package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen of GameCanvas (0: the menus, ScreenController; 1: the race, MenuScreen). GameCanvas
 * drives its life cycle and frames, SceneRenderer asks it for the texts, images and conditions of
 * the scene commands, and the Navigator reports the menu's states, keys and events to it.
 */
public abstract class BaseScreen {
    protected GameCanvas canvas;
    protected Board board;
    protected Navigator navigator;
    protected SceneRenderer stage;

    protected BaseScreen(GameCanvas canvas, Board board, Navigator navigator, SceneRenderer stage) {
        this.canvas = canvas;
        this.board = board;
        this.navigator = navigator;
        this.stage = stage;
    }

    /** The screen is being replaced. */
    public void dispose() {
    }

    /** The screen has just become current. */
    public void onEnter() {
    }

    /** Held keys each frame: keys[0] the soft-key modifier bits, keys[1] the pressed key bits. */
    public abstract void onKeys(int n, int[] keys);

    public abstract void tick(int elapsed);

    public abstract void paintContent(Graphics g);

    public void pause() {
    }

    public void resume() {
    }

    // Scene commands: opcode 1 draws layer id in the box (x1, y1)-(x2, y2), opcode 2 icon id at a
    // point, opcodes 5 and 6 draw text id, opcode 11 draws its nested track unless -1 comes back.

    public void paintLayer(Graphics g, int id, int x1, int y1, int x2, int y2) {
    }

    public void paintIcon(Graphics g, int id, int x, int y) {
    }

    public TextBuffer buildCommand(int id) {
        return this.board.nextText();
    }

    public int checkAvailable(int id) {
        return 0;
    }

    // Navigator callbacks.

    /** The navigator was bound to this screen. */
    public void onShow() {
    }

    /** The navigator is being unbound from this screen. */
    public void onHide() {
    }

    /** The navigator's state has changed. */
    public void updateState() {
    }

    /** Frees what the menus loaded, as the navigator is unbound. */
    public void releaseResources() {
    }

    /** State is being entered; Navigator.currentMenu still names the state it came from. */
    public void onStateEnter(int state) {
    }

    /** State is being left. */
    public void onStateLeave(int state) {
    }

    /** State has been entered and is current. */
    public void onStateEntered(int state) {
    }

    /** An item of state has run its event and state action. */
    public void onItemDone(int state) {
    }

    /** A transition has ended. */
    public void onTransitionEnd() {
    }

    /** The item index that key (a key-bit number) activates, or -2 to leave it to the page. */
    public int keyToAction(int key) {
        return -2;
    }

    /** For state: -5 ignores keys, -1 lets any key run the first item, -3 handles them normally. */
    public int keyModeFor(int state) {
        return -3;
    }

    /** True while an activated item blinks before its action runs. */
    public boolean isBlinking() {
        return false;
    }

    /** An item was activated: blink it, then have the navigator refresh. */
    public void onItemActivated() {
    }

    public void handleEvent(int event, short value) {
    }

    public boolean isUnlocked(int id) {
        return true;
    }
}
