package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * STAND-IN for a publisher's purchase (billing) dialog, which is not rebuilt here. It is always
 * unpaid: isDone() stays false unless test code sets paid, which this class never sets. show()
 * puts a plain screen with the title and the two soft keys (left: buy, right: cancel) on the
 * display; buying is refused as unpaid and, like cancel, calls the handler's cancel() (which
 * queues the main menu) and sets the display back to the screen it was shown over.
 */
public final class PopupDialog extends Canvas {
    /** Only tests set this. */
    static boolean paid;

    private Display display;
    private Displayable back;
    private CommandHandler handler;
    private String title;
    private String text;
    private int leftKey;
    private int rightKey;

    public PopupDialog(int kind) {
    }

    public boolean isDone() {
        return paid;
    }

    public void show(Display d, Displayable back, int leftKey, int rightKey, String text, CommandHandler handler, String title, boolean b, int w, int h, int c1, int c2) {
        this.display = d;
        this.back = back;
        this.leftKey = leftKey;
        this.rightKey = rightKey;
        this.text = text;
        this.handler = handler;
        this.title = title == null ? "" : title;
        this.setFullScreenMode(true);
        d.setCurrent(this);
    }

    protected void paint(Graphics g) {
        int w = this.getWidth();
        int h = this.getHeight();
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);
        g.setColor(0);
        g.drawString(this.title, w / 2, 4, Graphics.TOP | Graphics.HCENTER);
        g.drawString(this.text, w / 2, h / 2, Graphics.BASELINE | Graphics.HCENTER);
        g.drawString("Buy", 2, h - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("Cancel", w - 2, h - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    protected void keyPressed(int key) {
        // Buying is refused (never paid), so both soft keys cancel.
        if (key == this.leftKey || key == this.rightKey) {
            this.handler.cancel();
            this.display.setCurrent(this.back);
        }
    }
}
