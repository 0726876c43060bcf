package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.get;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Options (the language among them) and the paged Help/About texts, driven by keys. */
public class OptionsTest {
    private static final String[] ON = {"开", "On"}, OFF = {"关", "Off"};

    static ScreenController sc() {
        BaseScreen s = Game.canvas().getCurrentScreen();
        return s instanceof ScreenController ? (ScreenController) s : null;
    }

    static int state() {
        ScreenController sc = sc();
        return sc == null ? -1 : sc.navigator.getState();
    }

    static void await(int s) {
        Game.until("state " + s, 2000, () -> state() == s);
    }

    static String text(int id) {
        return sc().buildCommand(id).toString();
    }

    /**
     * Activates the selected row: FIRE, the 600 ms blink until the row has run, and one idle frame (the navigator
     * skips keys while locked, so it learns of FIRE's release only then).
     */
    static void fire() {
        Game.key(Game.FIRE);
        Game.until("row run", 100, () -> !sc().navigator.isLocked());
        Game.frames(1);
    }

    static void down(int n) {
        for (int i = 0; i < n; i++) {
            Game.key(Game.DOWN);
        }
    }

    /** From the language list at the start: picks lang, answers the sound prompt, waits for main menu 7. */
    static void boot(int lang, boolean sound) {
        await(0);
        down(lang);
        fire();
        await(1);
        Game.key(sound ? Game.LEFT_SOFT : Game.RIGHT_SOFT);
        await(7);
        assertEquals(sound, GameCanvas.isSfxEnabled());
    }

    /** Main menu -> Options (no career: Career is the first row, Options the third below it). */
    static void options() {
        down(2);
        fire();
        await(10);
    }

    static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("nfs10set", false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Checks the three settings, their texts (cells 32 On / 31 Off) and the record bytes 4-6 and 8 (languageSlot). */
    static void settings(int lang, boolean sound, boolean vib, boolean tips) throws Exception {
        assertEquals(sound, GameCanvas.isSfxEnabled());
        assertEquals(vib, GameCanvas.isVibrationEnabled());
        assertEquals(tips, GameCanvas.isTutorialEnabled());
        assertEquals((sound ? ON : OFF)[lang], text(1));
        assertEquals((vib ? ON : OFF)[lang], text(2));
        assertEquals((tips ? ON : OFF)[lang], text(3));
        assertArrayEquals(new byte[] {0, 0, 0, (byte) 173, (byte) (sound ? 1 : 0), (byte) (vib ? 1 : 0),
                (byte) (tips ? 1 : 0), 0, (byte) lang}, record());
    }

    static Player[] players() throws Exception {
        return (Player[]) get(AudioManager.class, Game.canvas().getAudio(), "players");
    }

    /** The calls of the clip behind the menu track's Player (track 0), which must be playing. */
    static List<String> playing() throws Exception {
        assertNotNull(players()[0]);
        List<String> clip = SoundCard.calls.get(SoundCard.calls.size() - 1);
        assertEquals("start", clip.get(clip.size() - 1));
        return clip;
    }

    /** Counts Display.vibrate calls that reach the device while run runs. */
    static int vibrations(Runnable run) {
        Device device = DeviceFactory.getDevice();
        AtomicInteger count = new AtomicInteger();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class<?>[] {Device.class}, (p, m, a) -> {
                    if (m.getName().equals("vibrate")) {
                        count.incrementAndGet();
                    }
                    return m.invoke(device, a);
                }));
        try {
            run.run();
        } finally {
            DeviceFactory.setDevice(device);
        }
        return count.get();
    }

    @Test
    public void eachOptionTogglesSavesAndSurvivesARestart() throws Exception {
        Game.start();
        boot(1, false);
        options();
        settings(1, false, true, true); // defaults; the record was written by the language choice
        fire();
        settings(1, true, true, true);
        down(1);
        assertEquals(0, vibrations(OptionsTest::fire)); // turning vibration off: no vibration
        settings(1, true, false, true);
        assertEquals(1, vibrations(OptionsTest::fire)); // turning it on vibrates once
        settings(1, true, true, true);
        assertEquals(0, vibrations(OptionsTest::fire)); // off again
        down(1);
        fire();
        settings(1, true, false, false);
        Game.restart();
        await(0);
        assertEquals(1, Game.canvas().getLanguageSlot());
        assertEquals("the saved language is read at the start", "Off", text(2));
        assertFalse(GameCanvas.isVibrationEnabled());
        assertFalse(GameCanvas.isTutorialEnabled());
        assertFalse("sound is off at each start", GameCanvas.isSfxEnabled());
        boot(0, true);
        options();
        settings(0, true, false, false);
        List<String> menuTrack = playing(); // started at the sound prompt
        fire();
        assertEquals(Arrays.asList("stop", "flush", "close"), menuTrack.subList(menuTrack.size() - 3, menuTrack.size()));
        assertNull(players()[0]);
        fire();
        assertNotSame(menuTrack, playing()); // on again: a new Player of the same track
        fire();
        down(1);
        assertEquals(1, vibrations(OptionsTest::fire));
        down(1);
        fire();
        settings(0, false, true, true);
        Game.restart();
        await(0);
        assertEquals(0, Game.canvas().getLanguageSlot());
        assertEquals("开", text(2));
        assertTrue(GameCanvas.isVibrationEnabled());
        assertTrue(GameCanvas.isTutorialEnabled());
        assertArrayEquals(new byte[] {0, 0, 0, (byte) 173, 0, 1, 1, 0, 0}, record());
    }

    @Test
    public void languageFromOptionsReturnsToOptions() throws Exception {
        Game.start();
        boot(0, false);
        options();
        assertEquals("关", text(1));
        for (int lang : new int[] {1, 0}) {
            down(3);
            fire();
            await(11);
            assertEquals("简体中文", text(117));
            assertEquals("English", text(118));
            down(lang);
            fire();
            await(10);
            assertFalse("set, not pushed", sc().navigator.hasState((short) 11));
            assertEquals(OFF[lang], text(1));
            assertEquals(ON[lang], text(2));
            assertEquals(lang, Game.canvas().getLanguageSlot());
            assertEquals(lang, record()[8]);
        }
        down(3);
        fire();
        await(11);
        Game.key(Game.RIGHT_SOFT); // back without a choice
        await(10);
    }

    /** The first line of the shown page, as TextRenderer.drawLines cuts it. */
    static String firstLine(TextPanel p) throws Exception {
        String s = get(TextPanel.class, p, "text").toString();
        short[] lines = (short[]) get(TextPanel.class, p, "lineOffsets");
        int n = ((int[]) get(TextPanel.class, p, "pageStarts"))[(Integer) get(TextPanel.class, p, "pageIndex")] + 1;
        int a = lines[n], b = n < lines[0] ? lines[n + 1] : s.length();
        return s.substring(s.charAt(a) == '|' ? a + 1 : a, b).trim();
    }

    /** Moves rows down to Help (state 12) or About (13), pages to the end and back, returns to menu 7. */
    static void pages(int row, int st, String first) throws Exception {
        down(row);
        fire();
        await(st);
        Game.frames(1);
        TextPanel panel = (TextPanel) sc().board;
        int count = (Integer) get(TextPanel.class, panel, "pageCount");
        assertTrue("long text has pages: " + count, count > 1);
        assertEquals(first, firstLine(panel));
        for (int page = 1; page <= count; page++) {
            assertEquals(page + "/" + count, text(65));
            assertEquals(page + "/" + count, text(66));
            assertEquals(page == 1 ? -1 : 0, sc().checkAvailable(18));
            assertEquals(page == count ? -1 : 0, sc().checkAvailable(19));
            Game.key(page % 2 == 0 ? Game.FIRE : Game.DOWN); // event 7
        }
        assertEquals(count + "/" + count, text(65)); // stays on the last page
        for (int page = count - 1; page >= 1; page--) {
            Game.key(page % 2 == 0 ? Game.LEFT : Game.UP); // event 8
            assertEquals(page + "/" + count, text(65));
        }
        Game.key(Game.UP);
        assertEquals("1/" + count, text(65));
        assertEquals(first, firstLine(panel));
        Game.key(Game.RIGHT_SOFT);
        await(7);
    }

    @Test
    public void helpAndAboutPageInBothLanguages() throws Exception {
        Game.start();
        boot(1, false);
        String version = ScreenController.appVersion; // "v1.0.0|": its own first line
        assertEquals("v1.0.0|", version);
        pages(3, 12, "v1.0.0"); // Career -> Help
        pages(1, 13, "Street Racing  version 1.0.0"); // back on Help: About is the next row
        Game.start();
        boot(0, false);
        pages(3, 12, "v1.0.0");
        pages(1, 13, "街头赛车  版本 1.0.0");
    }
}
