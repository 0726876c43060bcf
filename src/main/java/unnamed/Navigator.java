package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Navigator {
    public static int currentMenu;

    public Navigator(DataInputStream in, SceneRenderer stage, short start) {}
    public void bind(BaseScreen screen, int param) {}
    public int getState() { return 0; }
    public boolean isLocked() { return false; }
    public boolean isBusy() { return false; }
    public void reset() {}
    public void setEnabled(boolean enabled) {}
    public void update(int elapsed) {}
    public void refresh() {}
    public void setState(int state) {}
    public void pushState(int state) {}
    public void replaceState(int state) {}
    public void popState() {}
    public boolean hasState(short state) { return false; }
    public void enter(int state) {}
    public void pushDialog(int screen, int param) {}
    public void playTransition(int id) {}
    public void setSelection(int item, int animate) {}
    public int findItem(int id) { return -1; }
    public void handlePointer(int n, int[] keys) {}
    public void paint(Graphics g, int x, int y, int w, int h) {}
    public SceneRenderer getBackdrop() { return null; }
}
