/*
 * Drives the game from a cold start through the logos, the language menu, the sound prompt,
 * loading and the main menu, checking navigator states, record stores, settings, the key queue and
 * the menu music along the way. boot() runs once for the class, timing the first Game.start() and
 * keeping the first logo canvas. Each test then calls Game.start() or Game.restart() itself and
 * moves on with Game.key, Game.step and Game.until. The helpers read the current
 * ScreenController's state and cursor and the canvas's key queue through reflection. Record stores
 * and some GameCanvas statics outlive a restart, and several tests check exactly that.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.field;
import static unnamed.Game.get;

import com.ea.nfs10.LogoCanvas;
import com.ea.nfs10.MonkeyApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start-up: logos and stores, language, sound prompt, loading, menu keys, music. */
public class StartupTest {
    /**
     * Wall time of the first Game.start(), which blocks through both logos; the first test needs
     * it to be at least 2000 ms.
     */
    private static long bootMs;
    /**
     * MonkeyApp's static logo field, read right after start so its frame count can still be
     * checked once the logos are gone.
     */
    private static Object firstLogo;

    @BeforeClass
    public static void boot() throws Exception {
        long t = System.currentTimeMillis();
        Game.start();
        bootMs = System.currentTimeMillis() - t;
        firstLogo = get(MonkeyApp.class, null, "logo");
    }

    private static ScreenController screen() {
        return (ScreenController) Game.canvas().getCurrentScreen();
    }

    private static int state() {
        // -1 stands for no current ScreenController, so reach() keeps polling instead of failing
        // on a null screen.
        return screen() == null ? -1 : screen().navigator.getState();
    }

    private static int sel() throws Exception {
        // The cursor row of the current navigator, a private field; for example 4 is Help in the
        // main menu test.
        return (Integer) get(Navigator.class, screen().navigator, "selection");
    }

    private static int queued() throws Exception {
        // Static count of key events waiting to be handled on the next frame.
        return (Integer) get(GameCanvas.class, null, "keyQueueCount");
    }

    private static void reach(int s) {
        // Fails with the message "state s" if Game.until's limit of 800 passes before the
        // navigator gets there.
        Game.until("state " + s, 800, () -> state() == s);
    }

    /** Moves the cursor down `downs` rows, fires, and waits (the blink) for state next. */
    private static void pick(int downs, int next) {
        // With downs 0 the first row is fired, as in pick(0, 1).
        for (int i = 0; i < downs; i++) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
        // Waiting on the state rather than a fixed step count covers the blink; in the menu test
        // FIRE takes 600 ms of frames before the state changes.
        reach(next);
    }

    /** Language menu to the splash: Chinese, then sound on (left soft key) or off (DOWN, FIRE). */
    private static void toSplash(boolean sound) {
        // State 0 is the language menu; firing its first row leads to the sound prompt, state 1.
        reach(0);
        pick(0, 1);
        if (sound) {
            // The left soft key answers the prompt with sound on at once; the off path moves down
            // one row and fires instead.
            Game.key(Game.LEFT_SOFT);
            reach(2);
        } else {
            pick(1, 2);
        }
    }

    private static void skipToMenu() {
        // At most 100 steps of 200 each, so a menu that never appears fails the test instead of
        // looping forever.
        for (int i = 0; state() != 7; i++) {
            assertTrue("no main menu", i < 100);
            Game.step(200);
        }
    }

    /** The sprites that loading loads: spriteTable entries with bit 0x2. */
    private static List<Integer> flaggedSprites() {
        List<Integer> flagged = new ArrayList<>();
        // spriteTable holds (id, flags) pairs and the walk stops at the first id of -1.
        for (int i = 0; GameCanvas.spriteTable[2 * i] != -1; i++) {
            if ((GameCanvas.spriteTable[2 * i + 1] & 2) != 0) {
                flagged.add((int) GameCanvas.spriteTable[2 * i]);
            }
        }
        return flagged;
    }

    private static List<String> stores() {
        return Arrays.asList(RecordStore.listRecordStores());
    }

    @Test
    public void startShowsTwoLogosThenTheCanvasAndKeepsTheStores() throws Exception {
        // Each logo is held one second, so the start cannot return in under 2000 ms.
        assertTrue("two logos of one second each, took " + bootMs, bootMs >= 2000);
        // A logoIndex of 2 means both logos have been passed.
        assertEquals(2, get(LogoCanvas.class, null, "logoIndex"));
        // At least two frames show the first logo was repainted while it was held, not drawn once.
        assertTrue((Integer) get(LogoCanvas.class, firstLogo, "frameCount") >= 2);
        // A second start hands back the canvas that is already current.
        GameCanvas canvas = Game.start();
        assertSame(canvas, Game.current());
        reach(0);
        // The data store exists from the start; the settings store appears only once a language is
        // chosen.
        assertTrue(stores().contains("nfs10dat"));
        assertFalse(stores().contains("nfs10set"));
        pick(0, 1); // the language choice saves the settings
        assertTrue(stores().contains("nfs10set"));
        // Both stores survive a restart, so they persist outside any one canvas.
        Game.restart();
        reach(0);
        assertTrue(stores().containsAll(Arrays.asList("nfs10set", "nfs10dat")));
    }

    @Test
    public void languageChoiceSwitchesTextsAndIsUsedNextStart() {
        GameCanvas canvas = Game.start();
        reach(0);
        // Index 0 is the first language; cell 32 holds its text for On, and command 118 offers the
        // other language by name.
        assertEquals(0, TextRenderer.currentIndex());
        assertEquals("开", screen().board.getCell(32).toString());
        assertEquals("English", screen().buildCommand(118).toString());
        // Firing the second row switches the texts at once and records language slot 1.
        pick(1, 1);
        assertEquals("On", screen().board.getCell(32).toString());
        assertEquals(1, canvas.getLanguageSlot());
        Game.restart();
        reach(0);
        // After a restart the language menu is still shown, but already in the saved language.
        assertEquals(1, TextRenderer.currentIndex());
        assertEquals("On", screen().board.getCell(32).toString());
    }

    @Test
    public void soundPromptSetsSfxThenSplash() {
        Game.start();
        toSplash(false);
        assertFalse(GameCanvas.isSfxEnabled());
        Game.restart();
        toSplash(true);
        assertTrue(GameCanvas.isSfxEnabled());
        Game.restart();
        reach(0);
        pick(0, 1);
        // This FIRE comes straight after the language pick, so it answers the sound prompt; 600 ms
        // of frames cover its blink.
        Game.key(Game.FIRE); // On: the cursor starts there
        Game.frames(600 / Game.FRAME);
        assertEquals("FIRE after the language's FIRE", 2, state());
        assertTrue(GameCanvas.isSfxEnabled());
    }

    @Test
    public void loadingFillsTheBarAndLoadsSpritesBeforeFirstTimePageAndMenu() {
        Game.start();
        toSplash(false);
        // No flagged sprite may be loaded before loading starts.
        List<Integer> flagged = flaggedSprites();
        for (int id : flagged) {
            assertFalse(Renderer.isLoaded(null, id));
        }
        // progress 10, then 10 + 20 * loaded / flagged up to 30, then 97 for one frame, 100 leaves
        List<String> bars = new ArrayList<>();
        for (int k = 0; k <= flagged.size() + 1; k++) {
            // With 4 flagged sprites p runs 10, 15, 20, 25, 30, 97, and the 17-cell bar fills p *
            // 17 / 100 cells: 1, 2, 3, 4, 5, 16.
            int p = k == 0 ? 10 : k > flagged.size() ? 97 : 10 + 20 * k / flagged.size();
            StringBuilder bar = new StringBuilder();
            for (int i = 0; i < 17; i++) {
                bar.append(i < p * 17 / 100 ? '|' : '{');
            }
            bars.add(bar.toString());
        }
        // Pass one starts at the splash; pass two starts from a menu screen queued after pass one.
        for (int pass = 0; pass < 2; pass++) {
            List<Integer> trace = new ArrayList<>();
            List<String> seen = new ArrayList<>();
            // Each frame's state is recorded, and while in loading (6) so is the bar text of
            // command 67; seen must equal bars exactly, so loading lasts one frame per bar.
            Game.until("main menu", 800, () -> {
                trace.add(state());
                if (state() == 6) {
                    seen.add(screen().buildCommand(67).toString());
                }
                return state() == 7;
            });
            assertEquals(bars, seen);
            for (int id : flagged) {
                assertTrue(Renderer.isLoaded(null, id));
            }
            // the first-time page shows once per canvas: a second loading goes to the menu
            assertEquals(pass == 0 ? Arrays.asList(2, 6, 5, 7) : Arrays.asList(6, 7),
                    new ArrayList<>(new LinkedHashSet<>(trace)));
            if (pass == 0) {
                // Splash (2) lasts 1500 ms and the first-time page (5) 6000 ms, counted in frames,
                // each within one frame.
                assertEquals(1500 / Game.FRAME, Collections.frequency(trace, 2), 1);
                assertEquals(6000 / Game.FRAME, Collections.frequency(trace, 5), 1);
                GameCanvas.setPendingScreen(0, 7); // what a cancelled dialog queues
                // One frame lets the canvas take up the queued screen, which goes through loading
                // again, so pass two sees only 6 then 7.
                Game.step(Game.FRAME);
            }
        }
    }

    @Test
    public void loadingTriesAFailedSpriteAgainAndWaitsForIt() throws Exception {
        Game.start();
        // The first flagged sprite is pointed at a file that does not exist.
        int id = flaggedSprites().get(0);
        String path = Drawable.paths[id];
        Drawable.paths[id] = "/missing.png";
        try {
            toSplash(false);
            Game.until("loading", 800, () -> state() == 6);
            // Frames run on their own thread with a 20 s join, so a game thread stuck on the
            // sprite fails the assertion instead of hanging the test.
            Thread frames = new Thread(() -> Game.frames(30));
            frames.start();
            frames.join(20000);
            assertFalse("the game thread hangs on the missing sprite", frames.isAlive());
            // Loading stays in state 6 with the sprite still unloaded: it waits rather than
            // skipping it.
            assertEquals(6, state());
            assertFalse(Renderer.isLoaded(null, id));
        } finally {
            // Restored in finally so the retry after it can succeed and later tests load normally.
            Drawable.paths[id] = path;
        }
        Game.until("loaded", 300, () -> state() != 6);
        assertTrue(Renderer.isLoaded(null, id));
    }

    @Test
    public void mainMenuMovesSkipsLockedRowBlinksOpensAndReturns() throws Exception {
        Game.start();
        toSplash(false);
        skipToMenu();
        assertEquals(1, sel()); // Continue Career is locked without a career
        Game.key(Game.UP);
        assertEquals(6, sel()); // Exit: the locked row is skipped
        Game.key(Game.DOWN);
        assertEquals(1, sel());
        // Three DOWNs from row 1 reach row 4.
        for (int i = 0; i < 3; i++) {
            Game.key(Game.DOWN);
        }
        assertEquals(4, sel()); // Help
        Game.key(Game.FIRE);
        int frames = 2, toggles = 0, last = 0;
        for (; state() == 7; frames++) {
            assertTrue(screen().navigator.isLocked());
            // A change is counted each frame the value differs from the previous frame's, starting
            // from 0.
            toggles += screen().checkAvailable(22) != last ? 1 : 0;
            last = screen().checkAvailable(22);
            Game.step(Game.FRAME);
        }
        assertEquals(12, state());
        assertEquals(600 / Game.FRAME, frames);
        assertEquals(6, toggles); // -1 / 0 every 100 ms of the 600 ms blink
        // The right soft key leaves Help for the menu with the cursor still on Help.
        Game.key(Game.RIGHT_SOFT);
        assertEquals(7, state());
        assertEquals(4, sel());
    }

    @Test
    public void menuMusicPlaysOnlyWithSound() throws Exception {
        // The host plays through the tests' SoundCard; a pause stops and drops every Player.
        GameCanvas canvas = Game.start();
        reach(0);
        AudioManager audio = canvas.getAudio();
        // The menu track's data is loaded at start, but loop stays 1 until it is played.
        assertNotNull(((byte[][]) get(AudioManager.class, audio, "sounds"))[0]);
        assertEquals(0, get(GameCanvas.class, canvas, "selectedSong")); // the menu track, silent
        assertEquals(1, get(AudioManager.class, audio, "loop"));
        toSplash(true);
        assertEquals(-1, get(AudioManager.class, audio, "loop")); // played, looping
        canvas.pauseGame();
        // Both Player slots are cleared by the pause.
        assertArrayEquals(new Object[2], (Object[]) get(AudioManager.class, audio, "players"));
        // With sound off the menu is reached but the track is never started.
        canvas = Game.restart();
        toSplash(false);
        skipToMenu();
        assertEquals(0, get(GameCanvas.class, canvas, "selectedSong"));
        assertEquals(1, get(AudioManager.class, canvas.getAudio(), "loop")); // never played
    }

    @Test
    public void keyQueueRules() throws Exception {
        GameCanvas canvas = Game.start();
        toSplash(false);
        // FIRE pressed on the splash, loading and the first-time page is dropped, not queued.
        for (int s : new int[] {2, 6, 5}) {
            reach(s);
            canvas.keyPressed(Game.FIRE);
            assertEquals("state " + s, 0, queued());
        }
        skipToMenu();
        canvas.keyPressed(Game.DOWN); // press and release in one frame: seen for exactly one tick
        canvas.keyReleased(Game.DOWN);
        // One frame handles the press and release together, moving the cursor once and clearing
        // pressedFlags; the next frame moves it no further.
        Game.step(Game.FRAME);
        assertEquals(2, sel());
        assertEquals(0, get(GameCanvas.class, canvas, "pressedFlags"));
        Game.step(Game.FRAME);
        assertEquals(2, sel());
        // Row 4 is Help; FIRE starts its blink, which locks the navigator.
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        canvas.keyPressed(Game.DOWN); // dropped while locked, releases still queue
        assertEquals(0, queued());
        canvas.keyReleased(Game.DOWN);
        assertEquals(1, queued());
        reach(12);
        // The left soft key's press sets modifier bit 1.
        Game.press(Game.LEFT_SOFT);
        assertEquals(1, get(GameCanvas.class, canvas, "modifierFlags"));
        Game.release(Game.RIGHT_SOFT); // any soft-key release clears all modifier bits
        assertEquals(0, get(GameCanvas.class, canvas, "modifierFlags"));
        assertEquals(131072, get(GameCanvas.class, canvas, "pressedFlags"));
        Game.release(Game.LEFT_SOFT);
        // Ten presses and one release, eleven events, leave 8 queued, and one frame empties the
        // queue.
        for (int i = 0; i < 10; i++) {
            canvas.keyPressed('0');
        }
        canvas.keyReleased('0');
        assertEquals(8, queued());
        Game.step(Game.FRAME);
        assertEquals(0, queued());
    }

    @Test
    public void settingsRecordRoundTrip() throws Exception {
        GameCanvas canvas = Game.start();
        reach(0);
        // Defaults before any save: vibration and tutorial on, and language slot -1 until a
        // language is picked.
        assertTrue(GameCanvas.isVibrationEnabled() && GameCanvas.isTutorialEnabled());
        assertEquals(-1, canvas.getLanguageSlot());
        canvas.setVibrationEnabled(false);
        canvas.setTutorialEnabled(false);
        canvas.setLanguageSlot(1);
        assertTrue(canvas.saveSettings());
        assertEquals(1, Game.restart().getLanguageSlot());
        // the flags are statics that outlive a canvas: a new canvas must read them back
        field(GameCanvas.class, "vibrationEnabled").set(null, true);
        field(GameCanvas.class, "tutorialEnabled").set(null, true);
        // Forcing the flags true first means a false after create can only come from the saved
        // record.
        GameCanvas.create(MonkeyApp.instance);
        assertFalse(GameCanvas.isVibrationEnabled() || GameCanvas.isTutorialEnabled());
        assertEquals(1, GameCanvas.getInstance().getLanguageSlot());
    }
}
