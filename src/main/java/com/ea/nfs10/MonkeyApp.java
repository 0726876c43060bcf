/*
 * Serves as the MIDlet entry point. It reads a variant name from a bundled text resource, sets the
 * static mode from it, creates the game canvas and, in mode 2, a splash canvas. startApp plays the
 * splash to the end, makes the game canvas current, starts the canvas and its timer on the first
 * call only, and resumes the game after a pause; pauseApp and destroyApp forward to the canvas.
 * The static instance and engine fields let other code reach the app and its canvas.
 */
package com.ea.nfs10;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public final class MonkeyApp extends MIDlet {
   private boolean started = false;
   public static GameCanvas engine;
   private Display display;
   public static MonkeyApp instance;
   /**
    * Set to 1 for the variant "mbox", 2 for "xjoys", and left at 0 for any other value.
    */
   public static int mode = 0;
   private static LogoCanvas logo;
   private static String variant;

   public MonkeyApp() {
      this.started = false;
      instance = this;

      InputStream input = "".getClass().getResourceAsStream("/xjoys.txt");
      // the first line is skipped; the variant follows the colon on the second line
      readFirstLine(input);
      String line = readFirstLine(input);
      try {
         input.close();
      } catch (Exception e) {
      }
      // Without a colon, indexOf returns -1, so the whole line becomes the variant. If the
      // resource is absent, readFirstLine returns "x" and mode stays 0.
      variant = line.substring(line.indexOf(":") + 1);

      if (variant.equals("mbox")) {
         mode = 1;
      } else if (variant.equals("xjoys")) {
         mode = 2;
      }

      this.display = Display.getDisplay(this);
      GameCanvas.create(this);
      engine = GameCanvas.getInstance();
      if (mode == 2) {
         logo = new LogoCanvas(instance, engine, 240, 320);
      }

   }

   public final void startApp() {
      GameCanvas canvas = engine;
      if (mode == 2) {
         // The splash runs entirely on the thread that calls startApp, so the game canvas is not
         // shown until playLogos has finished.
         while (!logo.finished) {
            logo.playLogos();
         }
      }

      canvas.setFullScreenMode(true);
      // The host treats setting the canvas that is already current as a switch away and back,
      // which pauses the game again after a resume.
      if (this.display.getCurrent() != canvas) {
         this.display.setCurrent(canvas);
      }
      canvas.setFullScreenMode(true);
      // started keeps canvas start and timer creation to the first startApp; later calls after a
      // pause only resume.
      if (!this.started) {
         canvas.start();
         this.started = true;
         canvas.startTimer();
      }

      if (canvas.isPaused()) {
         canvas.resumeGame();
      }

   }

   public final void pauseApp() {
      if (engine != null) {
         engine.pauseGame();
      }

   }

   public final void destroyApp(boolean unconditional) {
      if (engine != null) {
         engine.stop();
      }

      this.notifyDestroyed();
   }

   public static void openUrl(String url) {
      try {
         instance.platformRequest(url);
      } catch (Exception e) {
         ;
      } finally {
         // The app is destroyed in the finally block whether platformRequest succeeds or throws.
         instance.destroyApp(true);
      }
   }

   /**
    * Reads bytes up to a newline (10), drops carriage returns (13), and leaves the stream just
    * after the newline, so repeated calls return successive lines. An empty line returns "", end
    * of stream with no bytes returns null, and a read failure returns "x".
    */
   public static String readFirstLine(InputStream input) {
      try {
         ByteArrayOutputStream bos = new ByteArrayOutputStream();

         int c;
         while ((c = input.read()) != -1 && c != 10) {
            if (c != 13) {
               bos.write(c);
            }
         }

         bos.close();
         byte[] bytes = bos.toByteArray();
         if (bytes.length > 0) {
            return decodeUtf(bytes);
         } else {
            return c != -1 ? "" : null;
         }
      } catch (Exception e) {
         return "x";
      }
   }

   private static String decodeUtf(byte[] bytes) {
      if (bytes == null) {
         return null;
      } else {
         try {
            // prefix the length so DataInputStream can decode the bytes as UTF
            int length = bytes.length;
            // DataInputStream.readUTF expects a two-byte big-endian length before the data, so a
            // 5-byte line is framed as 0, 5 followed by its bytes. Malformed modified UTF-8 makes
            // readUTF throw, which yields null.
            byte[] framed = new byte[length + 2];
            framed[0] = (byte)(length >>> 8);
            framed[1] = (byte)(length >>> 0);
            System.arraycopy(bytes, 0, framed, 2, length);
            ByteArrayInputStream bais = new ByteArrayInputStream(framed);
            DataInputStream dis = new DataInputStream(bais);
            return dis.readUTF();
         } catch (Exception e) {
            return null;
         }
      }
   }
}
