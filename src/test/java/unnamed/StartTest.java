package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Smoke test: the MIDlet starts, its canvas becomes current and shows a screen. */
public class StartTest {
    @Test
    public void startsOnTheGameCanvas() {
        GameCanvas canvas = Game.start();
        Game.until("a screen", 200, () -> canvas.getCurrentScreen() != null);
        assertSame(canvas, Game.current());
        assertEquals("1.0.0", canvas.getAppVersion());
    }
}
