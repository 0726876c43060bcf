package unnamed;

/**
 * The screen layout GameCanvas holds: the screen size, the five layer slots and the layout data
 * of resource 178. It only holds them; isLoaded reports valid data.
 *
 * Resource 178 (/layout.dat, 64 bytes): bytes 0-1 the screen width and bytes 2-3 the screen
 * height the menus were laid out for (unsigned big-endian shorts, both nonzero: 240, 320), bytes
 * 4-63 zero.
 */
public final class Layout {
    private int width;
    private int height;
    private int designWidth;
    private int designHeight;
    private Object[] layers;

    public Layout(int w, int h) {
        this.resize(w, h);
    }

    /** The five default layers, numbered 0-4. */
    public static Object[] defaults() {
        return new Object[] { new Integer(0), new Integer(1), new Integer(2), new Integer(3), new Integer(4) };
    }

    public void setLayers(Object[] layers) {
        this.layers = layers;
    }

    /** Takes resource 178; null or a zero size leaves the layout not loaded. */
    public void setData(byte[] data) {
        if (data != null && data.length >= 4) {
            this.designWidth = (data[0] & 0xFF) << 8 | data[1] & 0xFF;
            this.designHeight = (data[2] & 0xFF) << 8 | data[3] & 0xFF;
        }
    }

    public void resize(int w, int h) {
        this.width = w;
        this.height = h;
    }

    public boolean isLoaded() {
        return this.designWidth > 0 && this.designHeight > 0;
    }
}
