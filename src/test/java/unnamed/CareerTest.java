package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

/**
 * The career (map, stages, dealer, garage, upgrades) played with keys from the main menu, then the money and
 * progress rules they rest on. Expected numbers come from cars.txt, stages.txt and upgrades.txt.
 */
public class CareerTest {
    /** cars.txt PRICE and RATE, upgrades.txt COST (category, level), stages.txt REQ. */
    static final int[] PRICE = {12000, 20000, 35000, 55000, 85000, 130000};
    static final double[] RATE = {1.00, 1.30, 1.70, 2.20, 2.80, 3.50};
    static final int[][] COST = {{1500, 3000, 5000, 8000}, {2000, 4000, 6500, 10000},
        {1200, 2500, 4000, 6500}, {1000, 2000, 3500, 6000}};
    static final int[] REQ = {0, 1, 2, 4, 6, 8, 10, 12, 12, 16, 18, 20, 23, 26, 29, 32, 32, 36, 39, 42, 46, 50, 54, 58};
    /** Event 13 gives car 0's price, its nitrous level 1 and 5000, then buys both. */
    static final int NEW_CASH = PRICE[0] + 1000 + 5000, START_CASH = 5000;

    GameCanvas canvas;

    @After
    public void unpaid() {
        PopupDialog.paid = false;
    }

    static int cost(int car, int category, int level) {
        return (int) Math.round(COST[category][level - 1] * RATE[car]);
    }

    static ScreenController sc() {
        return (ScreenController) Game.canvas().getCurrentScreen();
    }

    static int state() {
        return sc().navigator.getState();
    }

    static String text(int id) {
        return sc().buildCommand(id).toString();
    }

    static String cell(int id, String... arg) {
        String s = sc().board.getCell(id).toString();
        return arg.length == 0 ? s : s.replace("\\0", arg[0]);
    }

    static String cash(int n) {
        TextBuffer t = new TextBuffer(32, 0);
        Game.canvas().appendSigned(n, t);
        return t.toString();
    }

    /** Cash, cars owned@current car. */
    static String wallet() {
        return GameCanvas.getCash() + " " + GameCanvas.getOwnedCount() + "@" + GameCanvas.getPlayerCar();
    }

    static String levels(int car) {
        String s = "";
        for (int c = 0; c < 4; c++) {
            s += GameCanvas.getUpgradeLevel(car, c);
        }
        return s;
    }

    /** Presses each key and lets the menu settle (item blink, car-list transition). */
    static void keys(int... keys) {
        for (int k : keys) {
            key(k);
            until("menu settled", 200, () -> !sc().navigator.isLocked() && !sc().navigator.isBusy());
            frames(1); // the navigator sees the key up
        }
    }

    /** Presses the keys, then expects the state. */
    static void go(int expected, int... keys) {
        keys(keys);
        assertEquals(expected, state());
    }

    static void runUntil(String what, BooleanSupplier done) {
        for (int ms = 0; !done.getAsBoolean(); ms += 100) {
            assertTrue("not reached: " + what, ms < 20000);
            step(100);
        }
    }

    /** The one-time tip (state 47) with cell; OK closes it. */
    static void tip(int cell) {
        go(47);
        assertEquals(cell(cell), text(99));
        keys(FIRE);
    }

    /** A fresh game (empty stores) on the main menu, in English with sound off. */
    void menu() {
        canvas = start();
        runUntil("languages", () -> canvas.getCurrentScreen() != null && state() == 0);
        keys(DOWN, FIRE, RIGHT_SOFT);
        runUntil("main menu", () -> state() == 7);
    }

    /** A new career through the paid dialog, on the career hub. */
    void hub() {
        menu();
        PopupDialog.paid = true;
        keys(FIRE, FIRE);
        PopupDialog.paid = false;
        tip(108);
        go(22);
    }

    void dialogThenMenu(int cancel) {
        assertTrue(current() instanceof PopupDialog);
        keys(cancel);
        runUntil("main menu", () -> state() == 7 && current() == canvas);
    }

    @Test
    public void purchaseDialogStandsBeforeCareerAndQuickRace() {
        menu();
        keys(FIRE); // Career (no Continue yet)
        dialogThenMenu(RIGHT_SOFT);
        assertFalse(GameCanvas.isUnlocked());
        keys(DOWN, FIRE); // Quick Race
        dialogThenMenu(LEFT_SOFT); // buying is refused
        PopupDialog.paid = true;
        go(9, DOWN, FIRE);
        assertEquals(canvas, current());
        go(15, RIGHT_SOFT, UP, FIRE); // Career
        keys(FIRE);
        tip(108);
        keys(FIRE); // Race Map
        tip(111);
        keys(FIRE); // the first heat
        tip(146);
        go(39, FIRE); // a stage picked: event 33 sets the race mode
        go(7, RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT);
        PopupDialog.paid = false;
        keys(FIRE); // Continue Career: refused still leads to the main menu, not back to the stage
        dialogThenMenu(RIGHT_SOFT);
    }

    @Test
    public void careerStartsContinuesAndResets() {
        menu();
        PopupDialog.paid = true;
        go(15, FIRE); // no career yet: event 13
        assertTrue(GameCanvas.isUnlocked());
        assertEquals(NEW_CASH - PRICE[0] - cost(0, 3, 1) + " 1@0", wallet());
        assertEquals("0001", levels(0));
        keys(FIRE);
        tip(108);
        keys(RIGHT_SOFT);
        canvas.upgradeLevel(0, 0);
        go(14, DOWN, FIRE); // Career: one exists
        go(15, DOWN, FIRE); // New Career
        assertEquals(START_CASH + " 1@0", wallet());
        assertEquals("0001", levels(0));
        keys(FIRE);
        tip(108); // tips start over too
        keys(RIGHT_SOFT, DOWN, DOWN, DOWN, FIRE); // Options
        go(7, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, FIRE); // Reset Progress, Yes: event 14
        assertFalse(GameCanvas.isUnlocked() || sc().isUnlocked(1));
        assertEquals(NEW_CASH + " 0@0", wallet());
    }

    @Test
    public void mapOpensHeatsAndStagesWithProgress() {
        hub();
        keys(FIRE); // Race Map
        tip(111);
        assertEquals(cell(130) + cell(133) + cell(133), text(123) + text(124) + text(125));
        keys(DOWN, FIRE); // heats 1 and 2 locked: still heat 0
        tip(146);
        go(36);
        assertEquals(cell(260), text(10));
        assertEquals(cell(134), text(11)); // stage 1 needs 1 star
        assertEquals(cell(135, "1"), text(7));
        go(39, DOWN, FIRE); // stage 1 locked: still stage 0
        assertEquals(0, canvas.getCurrentStage());
        keys(RIGHT_SOFT);
        canvas.setFlagBits(0, (byte) 1);
        assertEquals(cell(261), text(11));
        assertEquals("*++^^", text(34));
        keys(DOWN, FIRE);
        assertEquals(1, canvas.getCurrentStage());
        go(46, RIGHT_SOFT); // the heat again: a prompt first (state 46, event 29)
        assertEquals(cell(227), text(98));
        go(35, FIRE, RIGHT_SOFT);
        canvas.markFlag(7); // the heat 0 final won
        assertEquals(cell(131) + cell(133), text(124) + text(125));
        go(46, DOWN, FIRE);
        assertEquals(cell(228, cell(131)), text(98));
        keys(FIRE);
        tip(147);
        go(37);
        assertEquals(cell(268), text(18)); // stage 8: after the final
        assertEquals(cell(134), text(19)); // stage 9: 16 stars
    }

    @Test
    public void stageDetailsShowGoalsRewardAndRecords() {
        hub();
        keys(FIRE);
        tip(111);
        keys(FIRE);
        tip(146);
        go(39, FIRE); // stage 0: a race, bonus "at most 3 hits"
        assertEquals(cell(260) + cell(285) + cell(130), text(71) + text(68) + text(69));
        assertEquals(cell(159) + cell(160) + cell(161), text(74) + text(75) + text(76));
        assertEquals(cell(167, "3"), text(78));
        assertEquals(cash(1500), text(122));
        canvas.updateBestTime(83456);
        assertTrue(text(73).startsWith(cell(152) + ": 01" + cell(23) + "23" + cell(25) + "4"));
        canvas.markFlag(0); // completed: half the reward
        assertEquals(cash(750), text(122));
    }

    @Test
    public void dealerSellsCarsNotOwnedForCashOrTradeIn() {
        hub();
        go(25, DOWN, DOWN, FIRE); // Car Dealer
        assertEquals(cell(241) + cash(PRICE[1]), text(114) + text(5));
        assertEquals(0, sc().checkAvailable(23));
        go(28, FIRE); // too little cash, even with car 0 traded in
        keys(FIRE);
        int tradeIn = (PRICE[0] + cost(0, 3, 1)) / 2;
        GameCanvas.addCash(PRICE[1] - tradeIn - START_CASH);
        go(27, FIRE);
        go(25, FIRE);
        assertEquals("0 1@1", wallet());
        assertEquals("0000", levels(0));
        assertEquals(cell(242), text(114));
        keys(RIGHT);
        assertEquals(cell(243), text(114));
        keys(LEFT);
        GameCanvas.addCash(PRICE[2]);
        go(26, FIRE);
        keys(FIRE);
        assertEquals("0 2@2", wallet());
        GameCanvas.addCash(PRICE[3] + PRICE[4] + PRICE[5] + PRICE[0]);
        keys(FIRE, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE); // the rest, then the garage
        tip(109);
        assertEquals("0 6@0", wallet());
        keys(RIGHT_SOFT);
        assertFalse(sc().isUnlocked(13));
        assertEquals(0, sc().checkAvailable(7));
        go(18, DOWN, DOWN, FIRE); // Car Dealer skipped: Practice Race
    }

    @Test
    public void garageChangesAndSellsCarsButKeepsTheLast() {
        hub();
        GameCanvas.addCash(PRICE[1]);
        keys(DOWN, DOWN, FIRE, FIRE, FIRE, RIGHT_SOFT, UP, FIRE); // buy car 1, Garage
        tip(109);
        go(23);
        assertEquals(cell(241) + cash(PRICE[1] / 2), text(114) + text(95));
        assertEquals(-1, sc().checkAvailable(8));
        go(24, FIRE, LEFT); // Change Car: car 0
        assertEquals(cell(240), text(114));
        go(23, FIRE);
        assertEquals(START_CASH + " 2@0", wallet());
        go(29, DOWN, DOWN, FIRE); // Sell a Car
        int value = (PRICE[0] + cost(0, 3, 1)) / 2;
        assertEquals(cash(value), text(95));
        go(23, FIRE, FIRE);
        assertEquals(START_CASH + value + " 1@1", wallet());
        assertFalse(sc().isUnlocked(14));
        assertEquals(0, sc().checkAvailable(8));
        go(31, DOWN, DOWN, FIRE); // the last car: only Upgrades
    }

    @Test
    public void upgradesAreBoughtUntilCashOrLevelsRunOut() {
        hub();
        keys(DOWN, FIRE);
        tip(109);
        go(31, FIRE); // one car: the cursor is on Upgrades
        assertEquals("|{{{" + "}{{{", text(79) + text(82));
        go(32, FIRE); // engine
        assertEquals(cash(cost(0, 0, 1)), text(83));
        go(31, FIRE, DOWN, FIRE, FIRE); // bought; gearbox bought
        assertEquals("1101", levels(0));
        int left = START_CASH - cost(0, 0, 1) - cost(0, 1, 1);
        assertEquals(left, GameCanvas.getCash());
        go(33, FIRE); // gearbox level 2: too little cash
        assertEquals(cash(cost(0, 1, 2)), text(83));
        keys(FIRE);
        GameCanvas.addCash(cost(0, 3, 2) + cost(0, 3, 3) + cost(0, 3, 4));
        for (int i = 0; i < 3; i++) {
            canvas.upgradeLevel(0, 3);
        }
        go(34, DOWN, DOWN, FIRE); // nitrous at the top level
        assertEquals(cell(28) + "}}}}", text(83) + text(82));
        assertEquals(left, GameCanvas.getCash());
    }

    @Test
    public void progressPageTipsOnceAndPrompts() {
        hub();
        keys(RIGHT_SOFT);
        PopupDialog.paid = true;
        go(22, FIRE); // Continue: no second tip
        keys(DOWN, DOWN, DOWN, DOWN, FIRE); // Progress
        tip(110);
        go(40);
        for (int s = 0; s < 5; s++) {
            canvas.setFlagBits(s, (byte) (s < 4 ? 0x1F : 0x0F)); // 24 stars in heat 0
        }
        canvas.markFlag(7);
        assertEquals("24" + "0" + "24", text(59) + text(60) + text(62));
        go(46, RIGHT_SOFT); // the hub: heat 1 is prompted
        assertEquals(cell(228, cell(131)), text(98));
        go(22, FIRE);
        canvas.setTutorialEnabled(false); // Tips off in the options
        go(23, DOWN, DOWN, FIRE); // the garage opens without its first-visit tip (109)
    }

    @Test
    public void buySellAndUpgradeCash() {
        canvas = start();
        canvas.initGameData();
        assertEquals(NEW_CASH, GameCanvas.getCash());
        GameCanvas.addCash(PRICE[1] + 10000);
        int cash = GameCanvas.getCash() - PRICE[0] - PRICE[1];
        canvas.unlockItem((byte) 0);
        canvas.unlockItem((byte) 1);
        assertEquals(cash + " 2@1", wallet());
        canvas.upgradeLevel(1, 0);
        canvas.upgradeLevel(1, 0);
        canvas.upgradeLevel(1, 3);
        cash -= cost(1, 0, 1) + cost(1, 0, 2) + cost(1, 3, 1);
        int value = (PRICE[1] + cost(1, 0, 2) + cost(1, 3, 1)) / 2; // top levels only
        assertEquals(value, canvas.computeBonus((byte) 1));
        canvas.lockItem((byte) 1);
        cash += value;
        assertEquals(cash + " 1@0", wallet());
        assertEquals("0000", levels(1));
        assertEquals(1, GameCanvas.getRemainingIds()[canvas.getRemaining() - 1]);
        for (int i = 0; i < 5; i++) {
            canvas.upgradeLevel(0, 1); // the fifth is past the top level
        }
        assertEquals("0400", levels(0));
        assertEquals(4, GameCanvas.getUpgradeCosts()[1].length);
        for (int level = 1; level <= 4; level++) {
            cash -= cost(0, 1, level);
        }
        assertEquals(cash, GameCanvas.getCash());
    }

    @Test
    public void stagesOpenByStarsAndFinalsTrophiesByBand() {
        canvas = start();
        canvas.initGameData();
        assertTrue(canvas.isStageDone(0) && canvas.isStageDone(24) && !canvas.isStageDone(1));
        for (int i = 0; i < 40; i++) {
            canvas.setFlagBits(i / 5, (byte) (1 << i % 5)); // 40 stars in heat 0
        }
        assertEquals(0, canvas.getBandFor(0)); // no trophy before the final
        for (int s = 1; s < 24; s++) {
            assertEquals("stage " + s, s != 8 && s != 16 && REQ[s] <= 40, canvas.isStageDone(s));
        }
        assertFalse(canvas.isStageAvailable(1));
        canvas.markFlag(7);
        assertTrue(canvas.isStageDone(8) && canvas.isStageAvailable(1) && !canvas.isStageAvailable(2));
        assertFalse(canvas.isStageDone(16));
        canvas.markFlag(15);
        assertTrue(canvas.isStageDone(16) && canvas.isStageAvailable(2));
        assertEquals(3, canvas.getBandFor(0));
        canvas.initGameData();
        canvas.markFlag(7);
        for (int n = 1; n <= 40; n++) {
            canvas.setFlagBits((n - 1) / 5, (byte) (1 << (n - 1) % 5));
            assertEquals("stars " + n, n >= 40 ? 3 : n >= 32 ? 2 : n >= 24 ? 1 : 0, canvas.getBandFor(0));
        }
    }

    @Test
    public void progressRecordSurvivesARestart() {
        canvas = start();
        canvas.initGameData();
        GameCanvas.addCash(100000);
        canvas.unlockItem((byte) 0);
        canvas.unlockItem((byte) 3);
        canvas.upgradeLevel(3, 0);
        canvas.upgradeLevel(3, 2);
        canvas.setFlagBits(0, (byte) 0x15);
        canvas.markFlag(7);
        canvas.setFlag(4);
        canvas.setUnlocked(true);
        String before = snapshot();
        canvas = restart();
        assertEquals(before, snapshot());
        assertTrue(canvas.isStageAvailable(1));
    }

    static String snapshot() {
        String s = wallet() + GameCanvas.isFlagSet(4) + GameCanvas.isUnlocked();
        for (int i = 0; i < 25; i++) {
            s += " " + (i < PRICE.length ? GameCanvas.getOwnedIds()[i] + ":" + levels(i) : "") + GameCanvas.getFlagBits(i);
        }
        return s;
    }
}
