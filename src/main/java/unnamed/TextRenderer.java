package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The text store: the cells of every language from resource 177, the current font's metrics, line
 * wrapping and line drawing. A cell is handed out as a TextBuffer view into the resource bytes.
 *
 * Resource 177 (built by src/main/data/text.py from src/main/data/text/*.tsv), big-endian as
 * DataInputStream reads it, zero-padded to its fixed size:
 *   u8  languages L (0 = Simplified Chinese, 1 = English)
 *   u16 cell slots N (highest cell id + 1)
 *   L * N entries, language by language, cell id by cell id:
 *       u16 byte offset of the cell's text in this resource, u16 length in chars (0: no text)
 *   the texts, UTF-16BE (TextBuffer format 0); cells with equal text share one copy.
 * Cell 0 of each language is that language's own name. In a cell, "\0", "\1" are TextBuffer
 * argument markers and '|' forces a line break in wrapped text.
 */
public final class TextRenderer {
    private static byte[] data;
    private static int languages;
    private static int slots;
    private static int selected;
    /** The language getText reads, or -1 while unbound (see setState). */
    private static int current = -1;
    private static Font font = Font.getDefaultFont();
    private static char breakChar = '|';

    public static void loadFontData(final byte[] bytes) {
        TextRenderer.data = bytes;
        TextRenderer.languages = bytes[0] & 255;
        TextRenderer.slots = (bytes[1] & 255) << 8 | bytes[2] & 255;
    }

    /**
     * The language index of a saved language slot, or -1 when the slot names no language (a
     * first start saves -1).
     */
    public static int resolveIndex(final int slot) {
        return slot >= 0 && slot < TextRenderer.languages ? slot : -1;
    }

    public static void selectIndex(final int index) {
        TextRenderer.selected = index;
    }

    public static int currentIndex() {
        return TextRenderer.current;
    }

    /**
     * 1 binds the selected language's cells to getText; any other state unbinds them, and getText
     * gives empty texts until the next bind.
     */
    public static void setState(final int state) {
        TextRenderer.current = state == 1 ? TextRenderer.selected : -1;
    }

    public static void setFont(final Object font) {
        TextRenderer.font = (Font)font;
    }

    public static int getHeight() {
        return TextRenderer.font.getHeight();
    }

    public static int getAscent() {
        return TextRenderer.font.getBaselinePosition();
    }

    public static int measure(final TextBuffer text) {
        int width = 0;
        for (int i = 0; i < text.length(); ++i) {
            width += TextRenderer.font.charWidth(text.charAt(i));
        }
        return width;
    }

    public static TextBuffer getText(final int cell, final TextBuffer out) {
        return getTextFor(TextRenderer.current, cell, out);
    }

    /**
     * Makes out a view of the cell in language lang and returns it. An unknown language or cell id
     * (negative included) gives an empty text.
     */
    public static TextBuffer getTextFor(final int lang, final int cell, final TextBuffer out) {
        out.data = TextRenderer.data;
        out.encoding = 0;
        out.offset = 0;
        out.length = 0;
        if (lang >= 0 && lang < TextRenderer.languages && cell >= 0 && cell < TextRenderer.slots) {
            final int entry = 3 + (lang * TextRenderer.slots + cell) * 4;
            out.offset = readShort(entry);
            out.length = (short)readShort(entry + 2);
        }
        return out;
    }

    private static int readShort(final int pos) {
        return (TextRenderer.data[pos] & 255) << 8 | TextRenderer.data[pos + 1] & 255;
    }

    /**
     * Wraps text to width pixels of the current font. lines[0] gets the line count, lines[1..]
     * each line's start offset. A brk char is a line of its own, drawn empty (a paragraph gap that
     * TextPanel drops at a page top). Lines break after a space, or between characters next to a
     * CJK character (not before CJK closing punctuation); a line with no such place breaks where
     * it is full.
     */
    public static void wrapText(final TextBuffer text, final short[] lines, final int width, final short brk) {
        TextRenderer.breakChar = (char)brk;
        final int length = text.length();
        int count = 0;
        int start = 0;
        while (start < length && count < lines.length - 1) {
            lines[++count] = (short)start;
            int i = start;
            if (text.charAt(i) == brk) {
                start = i + 1;
                continue;
            }
            int used = 0;
            int breakAt = -1;
            for (; i < length; ++i) {
                final char c = text.charAt(i);
                if (c == brk) {
                    break;
                }
                if (i > start) {
                    final char prev = text.charAt(i - 1);
                    if (prev == ' ' || (c >= '\u2e80' || prev >= '\u2e80') && "，。、！？：；）》”".indexOf(c) < 0) {
                        breakAt = i;
                    }
                }
                used += TextRenderer.font.charWidth(c);
                // a space may hang over the edge: the next line starts after it
                if (used > width && i > start && c != ' ') {
                    if (breakAt > start) {
                        i = breakAt;
                    }
                    break;
                }
            }
            start = i;
        }
        lines[0] = (short)count;
    }

    /**
     * Draws the lines first .. first + count - 1 of a wrapText result one under the other, a font
     * height apart, from (x, y) with the horizontal bits of anchor and TOP. Break chars and
     * trailing spaces are not drawn. The colour stays as the caller set it.
     */
    public static void drawLines(final TextBuffer text, final short[] lines, final int first, final int count, final int x, int y, final int anchor) {
        final Graphics g = GameCanvas.currentGraphics;
        g.setFont(TextRenderer.font);
        int align = anchor & (Graphics.HCENTER | Graphics.RIGHT);
        if (align == 0) {
            align = Graphics.LEFT;
        }
        final String s = text.toString();
        for (int line = first; line < first + count; ++line) {
            int start = lines[line];
            int end = line < lines[0] ? lines[line + 1] : s.length();
            if (start < end && s.charAt(start) == TextRenderer.breakChar) {
                ++start;
            }
            while (end > start && s.charAt(end - 1) == ' ') {
                --end;
            }
            g.drawSubstring(s, start, end - start, x, y, align | Graphics.TOP);
            y += TextRenderer.font.getHeight();
        }
    }
}
