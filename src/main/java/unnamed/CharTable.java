package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
public final class CharTable {
    public static void attach(MIDlet m) {}
    public static void setGraphics(Graphics g) {}
    public static TextBuffer getName(int lang, int n, Object o) { return null; }
    public static void select(int lang) {}
}
