package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One animated sprite of a scene (SceneRenderer opcode 3): draws Renderer sprite `sprite`,
 * stepping one frame every `period` * 16 ms while enabled; while disabled it keeps its frame.
 */
public final class Animator {
    private int sprite;
    private int period = 16;
    private boolean enabled;
    private int time;

    /** Adds dt ms to the clock while enabled. */
    public void advance(int dt) {
        if (this.enabled) {
            this.time += dt;
        }
    }

    /** a: Renderer sprite id; b: frame time in 16 ms units. The clock is kept. */
    public void setParams(int a, int b) {
        this.sprite = a;
        this.period = b;
    }

    public void setEnabled(boolean e) {
        this.enabled = e;
    }

    public void draw(Graphics g, int x, int y) {
        final int frames = Renderer.frames(this.sprite);
        if (frames > 0 && this.period > 0) {
            Renderer.drawFrame(g, this.sprite, this.time / (this.period << 4) % frames, x, y);
        }
    }
}
