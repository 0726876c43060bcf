package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * The race from events 31, 32, 33/34 through the menus, its results, records and trophy; the scoring
 * rules. Races are driven blind: throttle held, shift up (key 3) at the given 200 ms steps.
 */
public class RaceTest {
    static int cash;

    @After
    public void unpay() {
        PopupDialog.paid = false;
    }

    static ScreenController sc() {
        BaseScreen s = Game.canvas().getCurrentScreen();
        return s instanceof ScreenController ? (ScreenController) s : null;
    }

    static int state() {
        return sc() == null ? -1 : sc().navigator.getState();
    }

    static String text(int id) {
        return sc().buildCommand(id).toString();
    }

    /** Steps 200 ms frames until state s, answering prompts (46) and tips (47). */
    static void reach(int s) {
        for (int i = 0; state() != s; i++) {
            assertTrue("state " + s + " not reached, at " + state(), i < 500);
            if ((state() == 46 || state() == 47) && !sc().navigator.isLocked()) {
                Game.key(Game.FIRE);
            }
            Game.step(200);
        }
    }

    /** An idle frame (the locked navigator drops releases), n rows down, activate, step on to state s. */
    static void go(int n, int s) {
        Game.frames(1);
        for (int i = 0; i < n; i++) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
        reach(s);
    }

    /** A new game in English, sound off: main menu 7 or (paid dialog, new career) hub 22. */
    static GameCanvas boot(boolean career) {
        GameCanvas c = Game.start();
        reach(0);
        go(1, 1);
        Game.key(Game.RIGHT_SOFT);
        reach(7);
        if (career) {
            PopupDialog.paid = true;
            go(0, 15);
            go(0, 22);
        }
        cash = GameCanvas.getCash();
        return c;
    }

    static MenuScreen start() {
        go(0, -1);
        return (MenuScreen) Game.canvas().getCurrentScreen();
    }

    static Field field(String name) throws Exception {
        return Game.field(MenuScreen.class, name);
    }

    static int i(MenuScreen r, String name) throws Exception {
        Object v = field(name).get(r);
        return v instanceof int[] ? ((int[]) v)[0] : (Integer) v;
    }

    /** Holds the throttle, shifting up at the given steps, until the race leaves. */
    static MenuScreen drive(MenuScreen race, int... shifts) throws Exception {
        Game.press(Game.UP);
        for (int step = 0; Game.canvas().getCurrentScreen() == race; step++) {
            assertTrue("race not over", step < 3000);
            if (Arrays.binarySearch(shifts, step) >= 0) {
                Game.key(51);
            }
            Game.step(200);
        }
        Game.release(Game.UP);
        assertEquals(3, i(race, "phase"));
        assertEquals(4, state());
        return race;
    }

    static void earned(int stage, int bits, int cash) {
        assertArrayEquals("stars, cash", new int[] {bits, cash}, new int[] {GameCanvas.getFlagBits(stage), GameCanvas.getCash()});
    }

    static int distance(MenuScreen race) throws Exception {
        return (i(race, "onThrottle") >> 16) + (i(race, "offThrottle") >> 16);
    }

    static String time(int ms) {
        return String.format("%02d:%02d.%d", ms / 60000, ms / 1000 % 60, ms % 1000 / 100);
    }

    /** Text 73: the stage track's best lap, race time, top speed. */
    static String records(int lap, int race, int top) {
        Board b = sc().board;
        return b.getCell(152) + ": " + time(lap) + "   " + b.getCell(155) + ": " + time(race) + "   " + b.getCell(154) + ": " + top;
    }

    @Test
    public void practiceRaceFromOptionsEarnsStarsButNoCash() throws Exception {
        boot(false);
        go(2, 10);
        go(4, 18);
        MenuScreen race = start();
        assertArrayEquals(new int[] {1, 24, 0, 0}, new int[] {i(race, "mode"), i(race, "stage"), i(race, "ids"), i(race, "phase")});
        drive(race, 17);
        // Kind 7 (time trial): star i when the time <= 113, 99, 88 s; bonuses (mark 1): best lap <= 99, 88 s.
        int clock = i(race, "clock"), lap = i(race, "bestLap"), top = i(race, "topSpeed") >> 16;
        int bits = (clock <= 113000 ? 1 : 0) | (clock <= 99000 ? 2 : 0) | (clock <= 88000 ? 4 : 0)
                | (lap <= 99000 ? 8 : 0) | (lap <= 88000 ? 16 : 0);
        assertTrue("recipe earns a star", (bits & 7) != 0);
        earned(24, bits, cash);
        reach(10);
        assertEquals(records(lap, clock, top), text(73));

        // Slower (no shift): nothing earned, records stay.
        go(4, 18);
        race = drive(start());
        assertTrue(i(race, "clock") > 113000 && i(race, "bestLap") > lap && i(race, "topSpeed") >> 16 < top);
        assertEquals(0, i(race, "bits"));
        earned(24, bits, cash);
        assertEquals(records(lap, clock, top), text(73));
    }

    @Test
    public void quickRaceDrivesTheChosenCarAndRecordsOnlyTheStyle() throws Exception {
        GameCanvas c = boot(false);
        PopupDialog.paid = true;
        go(1, 9);
        Game.key(Game.RIGHT);
        Game.until("car list still", 200, () -> !sc().navigator.isBusy());
        MenuScreen race = start();
        // Mode 2, car 1, stage 0 (the one open stage of kind 0/1).
        assertArrayEquals(new int[] {2, 1, 1, 0}, new int[] {i(race, "mode"), c.getCurrentIndex(), i(race, "ids"), i(race, "stage")});
        drive(race, 17);
        reach(7);
        assertEquals(distance(race), c.getTotalTime());
        earned(0, 0, cash);
        assertEquals(sc().board.getCell(106).toString(), text(73));
    }

    @Test
    public void careerStagePaysStarsAndCashThenNothing() throws Exception {
        GameCanvas c = boot(true);
        go(0, 35);
        go(0, 36);
        assertFalse(c.isStageDone(1));
        go(0, 39);
        assertEquals("$1,500", text(122));
        MenuScreen race = drive(start(), 17);
        assertArrayEquals(new int[] {3, 0}, new int[] {i(race, "mode"), i(race, "stage")});
        // Kind 0 (race): star i when place <= 3, 2, 1; bonuses (mark 2): hits <= 3, 0; pays 1500 + 250 a bonus.
        int place = i(race, "place"), hits = i(race, "hits");
        int bits = (place <= 3 ? 1 : 0) | (place <= 2 ? 2 : 0) | (place <= 1 ? 4 : 0) | (hits <= 3 ? 8 : 0) | (hits == 0 ? 16 : 0);
        int won = ((bits & 7) != 0 ? 1500 : 0) + 250 * ((bits >> 3 & 1) + (bits >> 4 & 1));
        assertTrue("recipe earns stars", (bits & 7) != 0);
        earned(0, bits, cash + won);
        reach(36);
        TextBuffer stars = new TextBuffer(16, 0);
        GameCanvas.appendMask((byte) bits, stars);
        assertEquals(stars.toString(), text(34));
        assertTrue(c.isStageDone(1));
        assertNotEquals(sc().board.getCell(134).toString(), text(11));
        int lap = i(race, "bestLap"), clock = i(race, "clock"), top = i(race, "topSpeed") >> 16, d = distance(race);

        // Completed: half the reward; last place earns nothing; records only improve.
        go(0, 39);
        assertEquals("$750", text(122));
        assertEquals(records(lap, clock, top), text(73));
        race = drive(start(), 17, 45);
        assertArrayEquals(new int[] {4, 0}, new int[] {i(race, "place"), i(race, "bits")});
        earned(0, bits, cash + won);
        reach(36);
        int top2 = i(race, "topSpeed") >> 16;
        assertTrue(i(race, "bestLap") > lap && i(race, "clock") > clock && top2 > top);
        assertEquals(records(lap, clock, top2), text(73));

        // Progress page: top speed, flag bits of heats 0, 1 and all, distance driven.
        for (int s : new int[] {35, 22}) {
            Game.key(Game.RIGHT_SOFT);
            reach(s);
        }
        go(4, 40);
        String n = String.valueOf(Integer.bitCount(bits));
        assertArrayEquals(new String[] {"" + top2, n, "0", n, "" + (d + distance(race))},
                new String[] {text(58), text(59), text(60), text(62), text(8).replace(",", "")});
    }

    @Test
    public void pauseQuitRecordsNothingThenStarsReachTheHeatTrophy() throws Exception {
        GameCanvas c = boot(true);
        // Heat 0's final done, 23 flag bits on stages 1-5: a star of stage 0 makes band 1 (24 bits).
        for (int s = 1; s < 6; s++) {
            c.setFlagBits(s, (byte) (s < 5 ? 31 : 7));
        }
        c.markFlag(7);
        go(0, 35);
        go(0, 36);
        String records = text(73);
        go(0, 39);
        MenuScreen race = start();
        Game.press(Game.UP);
        Game.frames(300);
        assertEquals(1, i(race, "phase"));
        Game.key(Game.RIGHT_SOFT);
        int clock = i(race, "clock");
        Game.step(200);
        assertArrayEquals(new int[] {2, clock}, new int[] {i(race, "phase"), i(race, "clock")});
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.release(Game.UP);
        assertEquals(4, state());
        reach(36);
        earned(0, 0, cash);
        assertEquals(0, c.getTotalTime() + c.getBandFor(0));
        assertEquals(records, text(73));

        go(0, 39);
        drive(start(), 17);
        reach(48);
        assertEquals(1, c.getBandFor(0));
        assertEquals("You won the Bronze trophy in the Rookie Heat!", text(129));
        go(0, 36);
    }

    /** {kind, place, hits, star i, bound, v (time ms, top), met}: kinds 0/1/6 place <= bound, 2 place <= bound >> 16,
     *  7 time <= bound s, 8 top >= bound >> 16, others: finish, win, win without a hit. */
    static final int[][] STARS = {{0, 2, 0, 0, 2, 0, 1}, {1, 3, 0, 0, 2, 0, 0}, {6, 3, 0, 0, 3, 0, 1}, {6, 4, 0, 0, 3, 0, 0},
            {2, 2, 0, 0, 2 << 16, 0, 1}, {2, 3, 0, 0, 2 << 16, 0, 0}, {7, 1, 0, 0, 99 << 16, 99000, 1},
            {7, 1, 0, 0, 99 << 16, 99001, 0}, {8, 1, 0, 0, 150 << 16, 150, 1}, {8, 1, 0, 0, 150 << 16, 149, 0},
            {3, 4, 5, 0, 0, 0, 1}, {3, 2, 0, 1, 0, 0, 0}, {3, 1, 5, 1, 0, 0, 1}, {3, 1, 1, 2, 0, 0, 0}, {3, 1, 0, 2, 0, 0, 1}};
    /** {mark, value, v (top speed, best lap ms), hits, met}: mark 0 top >= value, 1 a lap <= value s, 2 hits <= value. */
    static final int[][] BONUSES = {{0, 150, 150, 0, 1}, {0, 150, 149, 0, 0}, {1, 95, 95000, 0, 1}, {1, 95, 95001, 0, 0},
            {1, 95, 0, 0, 0}, {2, 3, 0, 3, 1}, {2, 3, 0, 4, 0}};

    static boolean met(MenuScreen r, String name, int... a) throws Exception {
        Method m = MenuScreen.class.getDeclaredMethod(name, int.class, int.class, int.class);
        m.setAccessible(true);
        return (Boolean) m.invoke(r, a[0], a[1], a[2]);
    }

    @Test
    public void starsAndBonusesPerBoundForEachGroupOfKinds() throws Exception {
        MenuScreen r = new MenuScreen(null, null, null, null);
        for (int[] t : STARS) {
            field("kind").setInt(r, t[0]);
            field("place").setInt(r, t[1]);
            field("hits").setInt(r, t[2]);
            field("clock").setInt(r, t[5]);
            assertEquals(Arrays.toString(t), t[6] == 1, met(r, "starMet", t[3], t[4], t[5]));
        }
        for (int[] t : BONUSES) {
            field("bestLap").setInt(r, t[2]);
            field("hits").setInt(r, t[3]);
            assertEquals(Arrays.toString(t), t[4] == 1, met(r, "bonusMet", t));
        }
    }

    @Test
    public void completedStagePaysHalfAndRecordsOnlyImprove() {
        GameCanvas c = Game.start();
        reach(0);
        c.markFlag(2);
        assertArrayEquals(new int[] {1000, 1500}, new int[] {c.getReward(2), c.getReward(0)});
        c.startStage(1, 2);
        for (int t : new int[] {90, 95, 80, 85}) {
            c.updateBestTime(t * 1000);
            c.updateMinSpeed(t * 2000);
            c.updateMaxSpeed(t * 2);
        }
        assertEquals(records(80000, 160000, 190), c.appendScoreLine(73, new TextBuffer(64, 0)).toString());
    }
}
