package unnamed;
public final class CharsetMap {
    public static short toUnicode(short c) { return c; }
    public static short fromUnicode(short c) { return c; }
}
