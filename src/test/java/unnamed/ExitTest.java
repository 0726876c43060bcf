/*
 * Drives the game under MicroEmulator from a fresh start to the main menu, then checks the exit
 * and the pause. The exit path turns vibration off in state 10, adds cash, deletes the "nfs10set"
 * and "nfs10dat" record stores and confirms Exit in state 17; it then ticks until the MIDlet ends
 * and restarts. The pause test swaps the audio player for a recording proxy and pauses twice: once
 * through the MIDlet's pauseApp, once by showing another Form. Both times it expects held keys
 * cleared, the player closed and dropped, and the menu state and row kept after resuming.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ea.nfs10.MonkeyApp;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletAccess;

/** The exit from the main menu (both variants, stores written) and the pause and resume. */
public class ExitTest {
    @Test
    public void exitEndsTheAppAndKeepsSettingsAndProgress() throws Exception {
        // false keeps MonkeyApp.mode at 2, so confirming Exit ends the app during the tick loop.
        exitAndRestart(false);
    }

    @Test
    public void otherVariantsSuspendAndFrameTaskEndsTheApp() throws Exception {
        // true sets mode 0, which first stops in state 20 and needs one FrameTask run to end.
        exitAndRestart(true);
    }

    @Test
    public void pauseAndResumeKeepTheMenu() throws Exception {
        GameCanvas canvas = toMainMenu();
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        activate(10);
        for (int i = 0; i < 3; i++) {
            Game.key(Game.DOWN);
        }
        Navigator nav = get(canvas, "navigator");
        // The three DOWN presses leave the cursor on row 3, which must be the same after each
        // resume.
        int row = get(nav, "selection");
        assertEquals(3, row);
        MIDletAccess midlet = MIDletBridge.getMIDletAccess(MonkeyApp.instance);
        for (int way = 0; way < 2; way++) {
            Game.press('0');
            // '0' is held across the pause, so the pause itself must clear pressedFlags.
            assertTrue((int) get(canvas, "pressedFlags") != 0);
            List<String> calls = new ArrayList<>();
            // Every Player call on the proxy is recorded by method name and returns null, so the
            // test can see that the pause called close.
            Player player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(),
                    new Class<?>[] {Player.class}, (p, m, a) -> {
                        calls.add(m.getName());
                        return null;
                    });
            Player[] players = get(canvas.getAudio(), "players");
            players[0] = player;
            // The task is made before pausing so the same instance runs both while paused and
            // after resuming.
            FrameTask frame = new FrameTask(canvas); // the game's timer task, run by hand below
            if (way == 0) {
                midlet.pauseApp();
            } else {
                Game.display().setCurrent(new Form(""));
            }
            settle();
            assertTrue("not paused " + way, canvas.isPaused());
            assertEquals(0, (int) get(canvas, "pressedFlags"));
            assertTrue("player kept", players[0] == null);
            assertTrue(calls.toString(), calls.contains("close"));
            if (way == 0) {
                // The 300 ms sleep would show up as elapsed time if the pause were not skipped;
                // the check after startApp needs the first tick to add less than that.
                Thread.sleep(300);
                frame.run(); // while paused: no tick
            }
            // A key pressed while paused must not leave a flag set once the game resumes.
            canvas.keyPressed('1');
            if (way == 0) {
                midlet.startApp();
            } else {
                Game.display().setCurrent(canvas);
            }
            settle();
            assertFalse("still paused after resume " + way, canvas.isPaused());
            if (way == 0) {
                int before = get(canvas, "elapsedTime");
                frame.run();
                assertTrue("the pause was passed to the first tick", (int) get(canvas, "elapsedTime") - before < 300);
            }
            Game.frames(3);
            assertEquals(0, (int) get(canvas, "pressedFlags"));
            assertEquals(10, nav.getState());
            assertEquals(row, (int) get(nav, "selection"));
            // Both keys are released so the second way starts with no key held.
            Game.release('0');
            Game.release('1');
        }
    }

    /** Turns vibration off, adds cash, deletes both stores and exits: the restart must read both back. */
    private static void exitAndRestart(boolean otherVariant) throws Exception {
        GameCanvas canvas = toMainMenu();
        assertTrue(GameCanvas.isVibrationEnabled());
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        activate(10);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.until("vibration off", 100, () -> !GameCanvas.isVibrationEnabled());
        Game.key(Game.RIGHT_SOFT);
        // The main menu shows as state 7 or state 8, so either counts.
        Game.until("main menu", 100, () -> state() == 7 || state() == 8);
        GameCanvas.addCash(1234);
        int cash = GameCanvas.getCash();
        for (int i = 0; i < 5; i++) {
            Game.key(Game.DOWN);
        }
        activate(17);
        // Only what the exit writes can be read back after the restart, because the stores are
        // deleted first.
        RecordStore.deleteRecordStore("nfs10set");
        RecordStore.deleteRecordStore("nfs10dat");
        int mode = MonkeyApp.mode;
        // The mode is checked before it is changed, and the finally block puts it back for the
        // other tests.
        assertEquals("the xjoys variant", 2, mode);
        if (otherVariant) {
            MonkeyApp.mode = 0;
        }
        try {
            // Yes by LEFT_SOFT: a second FIRE right after the Exit row's blink is dropped (held key).
            Game.press(Game.LEFT_SOFT);
            if (otherVariant) {
                Game.until("state 20", 100, () -> state() == 20);
                Game.release(Game.LEFT_SOFT);
                assertFalse(Game.ended());
                // In mode 0 the app has not ended yet at state 20; one FrameTask run moves the
                // exit on.
                new FrameTask(canvas).run();
            }
            // Game.step syncs with the device after the tick, which fails once the MIDlet has ended.
            for (int i = 0; i < 100 && !Game.ended(); i++) {
                Game.sync();
                canvas.tick(Game.FRAME);
            }
        } finally {
            MonkeyApp.mode = mode;
        }
        assertTrue(Game.ended());
        Game.restart();
        assertFalse(GameCanvas.isVibrationEnabled());
        assertEquals(cash, GameCanvas.getCash());
    }

    /** A fresh start through language and sound prompt (sound off) to the main menu. */
    private static GameCanvas toMainMenu() {
        GameCanvas canvas = Game.start();
        Game.until("language list", 300, () -> state() == 0);
        Game.key(Game.FIRE);
        Game.until("sound prompt", 100, () -> state() == 1);
        Game.key(Game.RIGHT_SOFT);
        Game.until("main menu", 1000, () -> state() == 7 || state() == 8);
        return canvas;
    }

    /** Fires the selected row and waits until its blink has run and state s is shown. */
    private static void activate(int s) {
        Game.key(Game.FIRE);
        Game.until("state " + s, 100, () -> state() == s);
    }

    /** MicroEmulator's setCurrent shows the new screen, then queues the old one's hideNotify. */
    private static void settle() {
        Game.sync();
        // The second sync lets the queued hideNotify of the old screen run before the checks.
        Game.sync();
    }

    private static int state() {
        Navigator nav = get(Game.canvas(), "navigator");
        // Before the canvas has built its navigator this gives -1, so the until polls keep
        // waiting.
        return nav == null ? -1 : nav.getState();
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Object owner, String name) {
        try {
            // A failed reflective lookup becomes an AssertionError, so the test fails instead of
            // throwing a checked exception.
            return (T) Game.get(owner.getClass(), owner, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
