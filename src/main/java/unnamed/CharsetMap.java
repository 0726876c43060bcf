package unnamed;

/**
 * The character set of TextBuffer's one-byte formats: ISO 8859-1, so a byte is its own Unicode
 * value and a char beyond it is stored as '?'.
 */
public final class CharsetMap {
    public static short toUnicode(final short c) {
        return c;
    }

    public static short fromUnicode(final short c) {
        return c >= 0 && c < 256 ? c : (short)'?';
    }
}
