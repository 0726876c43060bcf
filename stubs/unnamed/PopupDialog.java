package unnamed;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
public final class PopupDialog {
    public PopupDialog(int kind) {}
    public boolean isDone() { return false; }
    public void show(Display d, Displayable back, int leftKey, int rightKey, String text, CommandHandler handler, String title, boolean b, int w, int h, int c1, int c2) {}
}
