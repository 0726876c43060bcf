package unnamed;
public final class Layout {
    public Layout(int w, int h) {}
    public static Object[] defaults() { return new Object[5]; }
    public void setLayers(Object[] layers) {}
    public void setData(byte[] data) {}
    public void resize(int w, int h) {}
    public boolean isLoaded() { return false; }
}
