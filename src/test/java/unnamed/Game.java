package unnamed;

import com.ea.nfs10.MonkeyApp;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test harness: runs the game MIDlet (MonkeyApp) on MicroEmulator's headless device, booted once per
 * JVM the way the headless command line does (240x320, in-memory record store, system class loader,
 * app properties from street-racing.jad). The game's own 15 ms frame timer is stopped, so frames
 * advance only through step()/until(); keys go through the device to the current screen, and every
 * frame first waits for the device's pending events (keys, paints, show/hide notifications).
 */
final class Game {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53;
    static final int FRAME = 15;

    private static Common emulator;

    private Game() {
    }

    /** Starts the game with empty record stores (no settings, no progress). */
    static GameCanvas start() {
        if (emulator == null) {
            boot();
        } else {
            quit();
            emulator.setRecordStoreManager(new MemoryRecordStoreManager());
            emulator.initMIDlet(true);
        }
        stopTimer();
        return canvas();
    }

    /** Ends the running game (which saves its records) and starts it again on the same records. */
    static GameCanvas restart() {
        quit();
        emulator.initMIDlet(true);
        stopTimer();
        return canvas();
    }

    static GameCanvas canvas() {
        return GameCanvas.getInstance();
    }

    static Display display() {
        return Display.getDisplay(MonkeyApp.instance);
    }

    /** What the device shows, once its pending events have run. */
    static Displayable current() {
        sync();
        return display().getCurrent();
    }

    /** Advances one frame of ms milliseconds, the way the game's FrameTask does, and paints it. */
    static void step(int ms) {
        sync();
        stopTimer();
        canvas().tick(ms);
        canvas().repaint();
        sync();
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            step(FRAME);
        }
    }

    /** Steps frames until the condition holds; fails after maxFrames. */
    static void until(String what, int maxFrames, BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == maxFrames) {
                throw new AssertionError("not reached in " + maxFrames + " frames: " + what);
            }
            step(FRAME);
        }
    }

    /** Presses a key on the device (the current screen gets it) and runs one frame. */
    static void press(int key) {
        device().keyPressed(key);
        step(FRAME);
    }

    static void release(int key) {
        device().keyReleased(key);
        step(FRAME);
    }

    /** A press and release, one frame each. */
    static void key(int key) {
        press(key);
        release(key);
    }

    private static DisplayAccess device() {
        return MIDletBridge.getMIDletAccess(MonkeyApp.instance).getDisplayAccess();
    }

    /** Waits until the device's event thread has run everything queued so far. */
    static void sync() {
        CountDownLatch done = new CountDownLatch(1);
        display().callSerially(done::countDown);
        await(done);
    }

    private static void boot() {
        System.setProperty("java.awt.headless", "true");
        try {
            String jad = new File(Game.class.getResource("/street-racing.jad").toURI()).getPath();
            Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
                    "--propertiesjad", jad, MonkeyApp.class.getName()});
            emulator = (Common) get(Common.class, null, "instance");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        if (MonkeyApp.instance == null || canvas() == null) {
            throw new AssertionError("MonkeyApp did not start");
        }
    }

    /** The field name of class c, made accessible. */
    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The value of field name of class c in o (null: a static field). */
    static Object get(Class<?> c, Object o, String name) throws Exception {
        return field(c, name).get(o);
    }

    /** True once the MIDlet has been destroyed (notifyDestroyed). */
    static boolean ended() {
        return MIDletBridge.getMIDletContext(MonkeyApp.instance) == null;
    }

    private static void quit() {
        stopTimer();
        if (!ended()) {
            sync();
            MonkeyApp.instance.destroyApp(true);
        }
    }

    /**
     * Cancels GameCanvas' frame timer (startTimer starts one, also on showNotify) from inside the
     * timer's own thread, so no FrameTask is running once this returns.
     */
    private static void stopTimer() {
        Timer timer;
        try {
            timer = (Timer) get(GameCanvas.class, null, "timer");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        if (timer == null) {
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        try {
            timer.schedule(new TimerTask() {
                public void run() {
                    timer.cancel();
                    done.countDown();
                }
            }, 0);
        } catch (IllegalStateException cancelled) {
            return;
        }
        await(done);
    }

    private static void await(CountDownLatch done) {
        try {
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("device or timer thread stuck");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
