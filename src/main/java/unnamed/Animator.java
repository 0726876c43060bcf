package unnamed;
import javax.microedition.lcdui.Graphics;
public final class Animator {
    public void advance(int dt) {}
    public void setParams(int a, int b) {}
    public void setEnabled(boolean e) {}
    public void draw(Graphics g, int x, int y) {}
}
