/*
 * Acts as a timer task that drives the game loop. Each run destroys the app once the canvas stops
 * running. Otherwise, when the canvas is neither paused nor painting, it sets the painting flag,
 * ticks the canvas with the milliseconds since the last tick, and requests a repaint.
 */
package unnamed;

import java.util.TimerTask;

final class FrameTask extends TimerTask {
   private long lastTime;
   private GameCanvas engine;

   FrameTask(GameCanvas engine) {
      this.engine = engine;
      this.lastTime = System.currentTimeMillis();
   }

   public final void run() {
      if (!GameCanvas.runningOf(this.engine)) {
         GameCanvas.appOf(this.engine).destroyApp(true);
      } else if (!GameCanvas.pausedOf(this.engine) && !GameCanvas.isPainting()) {
         // The flag is set before the tick, and later runs skip the tick while it stays set.
         GameCanvas.markPainting(true);
         long now = System.currentTimeMillis();
         // With lastTime 1000 and now 1050, tick receives 50; a run skipped while painting leaves
         // lastTime alone, so the next tick includes that time.
         this.engine.tick((int)(now - this.lastTime));
         this.lastTime = now;
         this.engine.repaint();
      } else if (GameCanvas.pausedOf(this.engine)) {
         // The time spent paused is not passed to the first tick after the resume.
         this.lastTime = System.currentTimeMillis();
      }
   }
}
