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

    /** sprite: Renderer sprite id; period: frame time in 16 ms units. The clock is kept. */
    public void setParams(int sprite, int period) {
        this.sprite = sprite;
        this.period = period;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void draw(Graphics g, int x, int y) {
        final int frames = Renderer.frames(this.sprite);
        if (frames > 0 && this.period > 0) {
            Renderer.drawFrame(g, this.sprite, this.time / (this.period << 4) % frames, x, y);
        }
    }
}
