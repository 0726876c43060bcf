package unnamed;
import javax.microedition.lcdui.Graphics;
public final class Renderer {
    public static void init(ResourceLoader l) {}
    public static void loadTheme(ResourceLoader l) {}
    public static void bind(ResourceLoader l) {}
    public static boolean isLoaded(ResourceLoader l, int id) { return true; }
    public static boolean load(ResourceLoader l, int id) { return true; }
    public static void release(int id, int n) {}
    public static void setFlag(int id, int f) {}
    public static void drawFrame(Graphics g, int id, int frame, int x, int y) {}
    public static void setColor(Graphics g, int index) {}
}
