/*
 * Pins down by exact values or tolerances the fixed-point arithmetic, angle wrapping,
 * trigonometry, 3x3 matrix composition, text buffer editing and formatting, and manifest value
 * parsing. Inputs are built in raw fixed units through F and fx, and results are compared exactly
 * or against java.lang.Math within a raw tolerance via near.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Rules of the pure helpers FixedMath, Matrix3, TextBuffer and TextUtil (no emulator needed). */
public class HelpersTest {
    /**
     * F is the raw value of 1.0, so 3 * F means 3.0 and F / 2 means 0.5.
     */
    private static final int F = FixedMath.FX_ONE;

    /**
     * Rounds to the nearest raw unit, so expectations built from doubles match results that round
     * rather than truncate.
     */
    private static int fx(double d) { return (int) Math.round(d * F); }

    /**
     * Works in longs so differences of large raw values cannot overflow int; the tolerance is in
     * raw units and inclusive.
     */
    private static void near(long exp, long act, long tol) {
        assertTrue("expected " + exp + " got " + act, Math.abs(exp - act) <= tol);
    }

    @Test public void fixedArithmetic() {
        assertEquals(6 * F, FixedMath.multiplyFixed(2 * F, 3 * F));
        // The raw product of 100 * F with itself exceeds int range, so this exact result holds
        // only if the multiplication is carried out wider than int.
        assertEquals(10000 * F, FixedMath.multiplyFixed(100 * F, 100 * F)); // int product overflows
        assertEquals(-1, FixedMath.multiplyFixed(-1, 1)); // >> floors
        assertEquals(2 * F, FixedMath.multiplyFixed15(F, F));
        assertEquals(F / 2, FixedMath.divideFixed(F, 2 * F));
        assertEquals(200 * F, FixedMath.divideFixed(100 * F, F / 2));
        // A raw zero divisor must throw ArithmeticException; if the call returns, fail() ends the
        // test.
        try { FixedMath.divideFixed(F, 0); fail(); } catch (ArithmeticException e) { }
        // Negative inputs give 0 rather than throwing.
        assertEquals(0, FixedMath.sqrt(-5 * F));
        assertEquals(512, FixedMath.sqrt(4)); // table: 256 * sqrt(raw)
        assertEquals(F, FixedMath.sqrt(F)); // close to one
        near(fx(Math.sqrt(1000.0 / F)), FixedMath.sqrt(1000), 20); // scaled up
        near(100 * F, FixedMath.sqrt(10000 * F), F / 20); // scaled down
        assertEquals(25 * F, FixedMath.squaredLength2(3 * F, -4 * F));
        near(5 * F, FixedMath.length2(3 * F, 4 * F), 100);
        int[] big = {100 * F, 100 * F, 100 * F};
        // Each component squares to 10000 * F, and the three sum to 30000 * F.
        assertEquals(30000 * F, FixedMath.dotProduct3(big, big));
        assertEquals(205920, FixedMath.toRadians(180 * F));
        // t = 0.5 gives 3t^2 - 2t^3 = 0.75 - 0.25 = 0.5.
        assertEquals(fx(0.5), FixedMath.smoothstep(0, 2 * F, F));
        // t = 1/4 gives 3/16 - 2/64.
        assertEquals(fx(3 / 16.0 - 2 / 64.0), FixedMath.smoothstep(0, 4 * F, F));
        // Inputs below the lower edge clamp to 0.
        assertEquals(0, FixedMath.smoothstep(F, 2 * F, F - 1));
        assertEquals(F, FixedMath.smoothstep(5, 5, 5)); // b <= a never divides by zero
        // (F - 0) / (4F - 0) is a quarter.
        assertEquals(F / 4, FixedMath.ratio(0, 4 * F, F));
        assertEquals(3 * F, FixedMath.lerp(3 * F, 9 * F, 0));
        assertEquals(9 * F, FixedMath.lerp(3 * F, 9 * F, F));
        // 10 + (-10 - 10) * 1/4 = 5, so a falling range works too.
        assertEquals(5 * F, FixedMath.lerp(10 * F, -10 * F, F / 4));
        int[] v = {0, 0, 0};
        // A zero vector becomes unit z instead of dividing by zero.
        FixedMath.normalize3(v);
        assertArrayEquals(new int[] {0, 0, F}, v);
        v = new int[] {0, -2 * F, 0};
        FixedMath.normalize3(v);
        assertArrayEquals(new int[] {0, -F, 0}, v);
    }

    @Test public void anglesNormaliseAndAtan2() {
        int pi = FixedMath.PI;
        assertEquals(pi, FixedMath.normalizeAngle(pi));
        assertEquals(-pi, FixedMath.normalizeAngle(pi + 1)); // at least one period off
        assertEquals(205886, FixedMath.normalizeAngle(3 * pi));
        assertEquals(-205886, FixedMath.normalizeAngle(-3 * pi));
        // atan2(0, 0) is defined as 0.
        assertEquals(0, FixedMath.atan2(0, 0));
        assertEquals(pi, FixedMath.atan2(0, -F));
        assertEquals(FixedMath.HALFPI, FixedMath.atan2(F, 0));
        assertEquals(-FixedMath.HALFPI, FixedMath.atan2(-F, 0));
        // The {y, x} pairs cover all four quadrants plus steep and shallow slopes.
        int[][] yx = {{1, 1}, {1, -1}, {-1, -1}, {-1, 1}, {1, 4}, {4, 1}, {-1, -4}};
        for (int i = 0; i < yx.length; i++) {
            near(fx(Math.atan2(yx[i][0], yx[i][1])), FixedMath.atan2(yx[i][0] * F, yx[i][1] * F), 400);
        }
    }

    @Test public void sinAndCos() {
        // A negative angle and one past a full turn check range reduction.
        int[] angles = {0, FixedMath.HALFPI, -FixedMath.HALFPI, FixedMath.PI / 6, FixedMath.PI,
                2 * FixedMath.PI + FixedMath.HALFPI};
        for (int i = 0; i < angles.length; i++) {
            double a = angles[i] / (double) F;
            near(fx(Math.sin(a)), FixedMath.sin(angles[i]), 64);
            near(fx(Math.cos(a)), FixedMath.cos(angles[i]), 64);
        }
    }

    /**
     * Copies the ints into shorts and transforms them in place, one pair per point.
     */
    private static short[] apply(Matrix3 m, int... xy) {
        short[] p = new short[xy.length];
        for (int i = 0; i < xy.length; i++) p[i] = (short) xy[i];
        m.transformShorts(p, xy.length / 2);
        return p;
    }

    @Test public void matrixComposition() {
        Matrix3 m = new Matrix3();
        m.translate(10 * F, 20 * F);
        // (3, 4) + (10, 20) = (13, 24) and (-3, -4) + (10, 20) = (7, 16).
        assertArrayEquals(new short[] {13, 24, 7, 16}, apply(m, 3, 4, -3, -4));
        m.scale(2 * F, 2 * F); // this = T * S: scale first, then translate
        // (3, 4) scaled by 2 is (6, 8), then shifted to (16, 28).
        assertArrayEquals(new short[] {16, 28}, apply(m, 3, 4));
        Matrix3 s = new Matrix3();
        s.scale(2 * F, 3 * F);
        s.translate(10 * F, 20 * F); // S * T
        // Translating first gives (13, 24); scaling by (2, 3) then gives (26, 72).
        assertArrayEquals(new short[] {26, 72}, apply(s, 3, 4));
        Matrix3 a = new Matrix3();
        a.translate(10 * F, 20 * F);
        Matrix3 b = new Matrix3();
        b.scale(2 * F, 2 * F);
        // multiply appends b on the right, matching what scale did on the matrix above.
        a.multiply(b);
        assertArrayEquals(new short[] {16, 28}, apply(a, 3, 4));
        Matrix3 t = new Matrix3();
        t.translate(5 * F, 0);
        Matrix3 copy = new Matrix3();
        copy.set(t);
        t.multiply(t); // uses the original values
        // The translation applied twice gives 1 + 10 = 11, while the copy, unaffected, gives 1 + 5
        // = 6.
        assertArrayEquals(new short[] {11, 0}, apply(t, 1, 0));
        assertArrayEquals(new short[] {6, 0}, apply(copy, 1, 0));
        Matrix3 r = new Matrix3();
        r.rotate(0);
        assertArrayEquals(new short[] {3, 4}, apply(r, 3, 4));
        r.translate(10 * F, 0);
        r.rotate(FixedMath.HALFPI); // T * R: x axis turns to y axis, then shift
        // (100, 0) turns to (0, 100) and is shifted to (10, 100), within 1 for sine rounding.
        short[] p = apply(r, 100, 0);
        near(10, p[0], 1);
        near(100, p[1], 1);
        Matrix3 w = new Matrix3();
        w.scale(2 * F, F);
        short[] pts = {3, 4, 20000, 0, 7, 7};
        w.transformShorts(pts, 2); // only two pairs; short range wraps
        // 20000 * 2 = 40000 is stored as the wrapped short, and the third pair is left alone.
        assertArrayEquals(new short[] {6, 4, (short) 40000, 0, 7, 7}, pts);
    }

    private static TextBuffer wide(String s) { return new TextBuffer(s.toCharArray(), 0, s.length()); }

    @Test public void textBufferAppendAndEdit() {
        TextBuffer w = new TextBuffer(40, 0);
        w.append(new TextBuffer("a\u00e9")).append(wide("\u4e2dx")).appendString("\u4e00|");
        assertEquals("a\u00e9\u4e2dx\u4e00|", w.toString());
        assertEquals('\u4e2d', w.charAt(2));
        // Integer.MIN_VALUE has no positive int counterpart, so it checks sign handling at the
        // edge.
        w.appendInt(0).appendString(",").appendInt(-305).appendString(",").appendInt(Integer.MIN_VALUE);
        assertEquals("a\u00e9\u4e2dx\u4e00|0,-305,-2147483648", w.toString());
        // Truncates to the first three chars.
        w.setLength(3);
        w.setChar(0, '\u4e8c');
        assertEquals("\u4e8c\u00e9\u4e2d", w.toString());
        TextBuffer c = w.copy();
        w.setChar(1, 'z');
        assertEquals("\u4e8c\u00e9\u4e2d", c.toString());
        c.appendString("q");
        // Like appends, setLength is ignored on a copy.
        c.setLength(1);
        assertEquals("\u4e8c\u00e9\u4e2d", c.toString()); // copies accept no appends
        // Buffers made from a String or a char array are fixed: appends, setChar and setLength all
        // leave them as they were.
        TextBuffer[] frozen = {new TextBuffer("ab\u00e9"), wide("ab\u00e9")};
        for (int i = 0; i < frozen.length; i++) {
            TextBuffer f = frozen[i];
            f.append(new TextBuffer("x")).appendString("y").appendInt(7);
            f.setChar(0, 'q');
            f.setLength(1);
            assertEquals("ab\u00e9", f.toString());
            assertEquals('\u00e9', f.charAt(2));
        }
    }

    @Test public void textBufferFormat() {
        TextBuffer[] args = {new TextBuffer("Bob"), new TextBuffer("42")};
        // \0 and \1 are replaced by the argument at that index.
        assertEquals("Hi Bob, got 42!", new TextBuffer("Hi \\0, got \\1!").format(args).toString());
        args[0] = wide("\u4e2d\u6587");
        assertEquals("Hi \u4e2d\u6587\u00e9 42", new TextBuffer("Hi \\0\u00e9 \\1").format(args).toString());
        assertEquals("[abcdef|abcdef]", new TextBuffer("[\\0|\\0]").formatString("abcdef").toString());
        // An empty argument just removes its placeholder.
        assertEquals("ab", new TextBuffer("a\\0b").formatString("").toString());
        // A doubled backslash yields one; \q and a trailing backslash are kept as they are.
        assertEquals("a\\b x\\qy z\\", new TextBuffer("a\\\\b x\\qy z\\").format(new TextBuffer[0]).toString());
        assertEquals("\u5956 -50", wide("\u5956 \\0").formatInt(-50).toString());
        assertEquals("hey\u4e00!", new TextBuffer("\\0!").formatWith(wide("hey\u4e00")).toString());
    }

    @Test public void textUtilValues() {
        // Takes the text after the first colon and trims it; without a colon the whole string is
        // trimmed.
        assertEquals("Foo", TextUtil.getValue("Name : Foo "));
        assertEquals("b:c", TextUtil.getValue("a:b:c"));
        assertEquals("bar", TextUtil.getValue("  bar "));
        // An absent key yields the given default.
        assertEquals("dflt", TextUtil.getManifestAttribute("No-Such-Key-Zq", "dflt"));
        assertEquals("Street Racing", TextUtil.getManifestAttribute("MIDlet-Name", null));
        assertEquals("MIDP-2.0", TextUtil.getManifestAttribute("MicroEdition-Profile", null)); // no newline after it
    }
}
