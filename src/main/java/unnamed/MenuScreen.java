package unnamed;
import javax.microedition.lcdui.Graphics;
final class MenuScreen extends BaseScreen {
    MenuScreen(GameCanvas c, Board b, Navigator n, SceneRenderer s) { super(c, b, n, s); }
    public void onPointer(int n, int[] keys) {}
    public void tick(int elapsed) {}
    public void paintContent(Graphics g) {}
}
