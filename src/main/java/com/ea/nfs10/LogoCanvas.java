/*
 * Shows a full-screen splash sequence of images before the game canvas takes over. The constructor
 * loads the images and makes this canvas current. playLogos then repaints, waits one second and
 * advances the shared image index until it passes the last image, after which it marks the canvas
 * finished and drops the images. paint centres the current image on a white background (black for
 * the second image) and fills the screen black once the sequence has ended.
 */
package com.ea.nfs10;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class LogoCanvas extends Canvas {
   private int clipWidth;
   private int clipHeight;
   private int screenWidth;
   private int screenHeight;
   private MIDlet midlet;
   public boolean finished;
   /**
    * logoVisible and logoIndex are static, so progress carries across instances; a canvas created
    * after the sequence ended only paints black.
    */
   private static boolean logoVisible = true;
   private int frameCount;
   private Image[] logos;
   private static int logoIndex = 0;

   public LogoCanvas(MIDlet midlet, Displayable next, int width, int height) {
      this.finished = false;
      this.frameCount = 0;
      this.setFullScreenMode(true);
      this.midlet = midlet;
      // The passed size is replaced by a fixed 240 by 320, which also becomes the clip area used
      // by paint.
      this.screenWidth = width = 240;
      this.screenHeight = height = 320;
      this.clipWidth = width;
      this.clipHeight = height;
      this.loadLogos();
      Display.getDisplay(this.midlet).setCurrent(this);
   }

   public final void paint(Graphics g) {
      g.setClip(0, 0, this.clipWidth, this.clipHeight);
      if (logoVisible) {
         g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
         g.setColor(16777215);
         if (logoIndex == 1) {
            g.setColor(0);
         }

         g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
         // The subtraction binds before the shift, so this halves the free space: a 200-pixel-wide
         // image on a 240-pixel canvas gives (240 - 200) >> 1 = 20.
         int centerX = this.getWidth() - this.logos[logoIndex].getWidth() >> 1;
         int centerY = this.getHeight() - this.logos[logoIndex].getHeight() >> 1;
         g.drawImage(this.logos[logoIndex], centerX, centerY, 0);
         ++this.frameCount;
      } else {
         g.setColor(0);
         g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
      }

   }

   private synchronized void signalDone() {
   }

   public final void playLogos() {
      try {
         // shows each logo for one second
         while (logoVisible) {
            this.repaint();
            // serviceRepaints blocks until paint has run, so each image is on screen before its
            // one-second wait starts.
            this.serviceRepaints();
            Thread.sleep(1000L);
            // The index advances after the wait, so the last image still gets its full second
            // before the loop stops.
            ++logoIndex;
            if (logoIndex >= this.logos.length) {
               logoVisible = false;
            }
         }
      } catch (Exception e) {
         ;
      } finally {
         // The finally block runs whether the loop ends normally or the sleep is interrupted, so
         // finished is set and the caller's wait loop in startApp can end.
         this.signalDone();
         this.finished = true;
         this.logos = null;
      }
   }

   private void loadLogos() {
      try {
         this.logos = new Image[2];

         for(int i = 0; i < 3; ++i) {
            // Paths are built as /logo0.png, /logo1.png and so on; an exception stops the loop and
            // is swallowed, keeping whatever images were loaded before it.
            this.logos[i] = Image.createImage((new StringBuffer("/logo")).append(i).append(".png").toString());
         }
      } catch (Exception e) {
         ;
      }

   }
}
