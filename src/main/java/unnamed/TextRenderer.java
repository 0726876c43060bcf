package unnamed;
public final class TextRenderer {
    public static void loadFontData(byte[] data) {}
    public static int resolveIndex(int slot) { return 0; }
    public static void selectIndex(int i) {}
    public static int currentIndex() { return 0; }
    public static void setState(int s) {}
    public static void setFont(Object f) {}
    public static int getHeight() { return 12; }
    public static int getAscent() { return 10; }
    public static int measure(TextBuffer t) { return 0; }
    public static TextBuffer getText(int cell, TextBuffer out) { return out; }
    public static TextBuffer getTextFor(int lang, int cell, TextBuffer out) { return out; }
    public static void wrapText(TextBuffer t, short[] lines, int width, short brk) {}
    public static void drawLines(TextBuffer t, short[] lines, int first, int count, int x, int y, int anchor) {}
}
