/*
 * Runs a full-screen menu canvas whose items, images, links and texts are parsed from a bundled
 * resource at construction. open() shows the canvas and starts run(), which advances a tick,
 * repaints and sleeps 10 ms until running is cleared, then calls screen.resume(). paint() both
 * lays out and animates: it scrolls toward the selected item, reveals its summary and picks the
 * soft-key actions from the state and the selected item. Key and pointer handlers move the
 * selection or run those actions through doAction, which can open an item URL, switch to
 * phone-number entry or start a SubmitTask thread. The static accessors at the end expose items,
 * selection, the URL suffix and state to other package code.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class FontWrapper extends Canvas implements Runnable, CommandListener {
   private final javax.microedition.midlet.MIDlet midlet;

   /**
    * Cleared by the close actions in doAction; run() leaves its loop and resumes the screen once
    * it sees false.
    */
   private boolean running = true;
   private Screen screen;
   /**
    * 0 shows the menu and 1 is phone-number entry; doAction sets 2 while a submit thread runs, any
    * non-zero value draws the input overlay, and run() drops 4 back to 0 at the next tick
    * divisible by 100.
    */
   private int state = 0;
   private int width = 0;
   private int height = 0;
   /**
    * False until the first paint measures item heights; paint flips it so that layout runs a
    * single time.
    */
   private boolean laidOut;
   private int contentHeight;
   private Image background = null;

   private String phoneNumber = "";
   /**
    * Top of the first item: paint centres it once, then nudges it toward the selection, and
    * pointer drags shift it directly.
    */
   private int scrollY = 0;
   /**
    * Item whose summary is collapsing after the selection moved away; paint shrinks its revealed
    * height by one pixel per frame.
    */
   private int prevIndex = -1;
   private int tick;
   /**
    * Pixels per auto-scroll frame, picked by tick % 3, so scrolling cycles through 1, 2 and 3
    * pixels.
    */
   private int[] scrollSteps = new int[]{1, 2, 3};

   /**
    * Soft-key labels indexed by the action numbers that paint assigns and doAction runs, so the
    * array must reach index 8, the largest action.
    */
   private final String[] keyLabels = new String[]{"", "", "", "", "", "", "", "", ""};
   private int leftAction = 0;
   private int rightAction = 0;

   /**
    * Vertical offset of scrolling text in drawTextLines; reset whenever the selection or the state
    * changes.
    */
   private int textScroll = 0;

   private javax.microedition.lcdui.Image cachedPattern;
   private int lastState = 0;

   /**
    * Set to -1 on each press so the first drag only records a position instead of jumping the
    * list.
    */
   private int lastPointerY = 0;
   private boolean dragging = false;
   /**
    * True when the platform maps key -6 or 6 to game action 6; then -6 and -7 are handled as
    * ordinary keys, and the 21/22 soft keys and their labels trade sides.
    */
   private boolean swapKeys = false;
   private int selected = 0;
   /**
    * Menu rows that are drawn and navigated; null when the resource lists none, in which case
    * open() just resumes the screen.
    */
   private MenuItem[] items = null;
   /**
    * Separate name/URL list walked by getEntryName, getEntryUrl and nextEntry; its image lines are
    * loaded and discarded.
    */
   private MenuItem[] entries = null;
   private boolean enabled;
   private int entryIndex = 0;
   private TextField textField = null;
   /**
    * Type 4 is Command.OK; commandAction matches on this instance to copy the typed number back.
    */
   private Command okCommand = new Command("", 4, 1);
   private javax.microedition.lcdui.Font font;

   public FontWrapper(javax.microedition.midlet.MIDlet midlet) {
      this.midlet = midlet;
      // Screens narrower than 176 pixels get the small default font instead of the medium one.
      if (this.getWidth() >= 176) {
         this.font = Font.getFont(0, 0, 0);
      } else {
         this.font = Font.getFont(0, 0, 8);
      }

      // Parsing wraps text with the chosen font, so it must come after the font selection.
      this.loadData();

      try {
         // getGameAction may throw for codes the device does not know, so any failure leaves the
         // keys unswapped.
         this.swapKeys = this.getGameAction(-6) == 6 || this.getGameAction(6) == 6;
      } catch (Exception e) {
         this.swapKeys = false;
      }

   }

   /**
    * Returns false only if showing the canvas or starting the thread throws; when disabled or
    * without items it resumes the screen at once and still returns true.
    */
   public final boolean open(Screen screen) {
      if (!this.enabled || this.items == null) {
         screen.resume();
      } else {
         this.screen = screen;
         // Reset so that a canvas closed earlier can run again.
         this.running = true;

         try {
            Display.getDisplay(this.midlet).setCurrent(this);
            this.setFullScreenMode(true);
            (new Thread(this)).start();
         } catch (Exception e) {
            return false;
         }
      }

      return true;
   }

   protected final void paint(javax.microedition.lcdui.Graphics g) {
      this.width = getWidth();
      this.height = getHeight();
      // One-time layout: items without an image take the tallest height seen before them (0 for
      // the first), and one extra tallest row is added to the content height.
      if (!this.laidOut) {
         this.laidOut = !this.laidOut;
         int tallest = 0;

         int i;
         for (i = 0; i < this.items.length; ++i) {
            this.items[i].height = this.items[i].image == null ? tallest : this.items[i].image.getHeight();
            this.contentHeight += this.items[i].height;
            tallest = tallest > this.items[i].height ? tallest : this.items[i].height;
         }

         this.contentHeight += tallest;
         // Content that fits above the soft-key band is centred; e.g. height 220, font 16 and
         // content 150 give scrollY (220-16+1-150)/2 = 27, while taller content starts at the top.
         if (this.contentHeight > this.height - this.font.getHeight() + 1) {
            this.scrollY = 0;
         } else {
            this.scrollY = (this.height - this.font.getHeight() + 1 - this.contentHeight) / 2;
         }

         this.background = loadImage("");
      }

      g.setColor(0);
      g.setFont(this.font);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      if (this.background != null) {
         // Anchor 3 is HCENTER|VCENTER, so the background is centred on the screen.
         g.drawImage(this.background, this.width >> 1, this.height >> 1, 3);
      }

      g.setClip(0, 0, this.width, this.height);
      // Without a drag, scroll up while the selected item and its revealed text reach into the
      // bottom band, or down while its top is above 6 pixels; during a drag, pull the list back
      // once it has been dragged past either end.
      if (this.contentHeight > this.height - this.font.getHeight() && !this.dragging) {
         if (this.items[this.selected].y + this.items[this.selected].height + this.items[this.selected].revealed > this.height - this.font.getHeight() - this.font.getHeight() - 4) {
            this.scrollY -= this.scrollSteps[this.tick % 3];
         } else if (this.items[this.selected].y < 6) {
            this.scrollY += this.scrollSteps[this.tick % 3];
         }
      } else if (this.dragging) {
         if (this.scrollY + this.contentHeight < this.height - this.font.getHeight() && this.contentHeight > this.height - this.font.getHeight() - 6) {
            this.scrollY += this.scrollSteps[this.tick % 3];
         } else if (this.scrollY > 2) {
            this.scrollY -= this.scrollSteps[this.tick % 3];
         }
      }

      // Positions are recomputed each frame from scrollY, so pointerPressed hit-tests against the
      // last painted layout.
      int itemY = this.scrollY;

      for (int i = 0; i < this.items.length; ++i) {
         this.items[i].x = (this.width - this.items[i].width) / 2;
         this.items[i].y = itemY;
         if (this.items[i].image != null) {
            g.drawImage(this.items[i].image, this.items[i].x, this.items[i].y, 0);
         }

         int bottom = itemY + this.items[i].height;
         // Only the selected item and the one just left show their summary, growing or shrinking
         // by one pixel per frame up to the item height.
         if (this.selected == i || this.prevIndex == i) {
            if (this.items[i].summary != null && this.items[i].summary.length > 0) {
               this.items[i].textX = this.items[i].x;
               this.items[i].textY = bottom;
               if (this.selected == i) {
                  this.items[i].revealed = this.items[i].revealed < this.items[i].height ? this.items[i].revealed + 1 : this.items[i].height;
               } else {
                  this.items[i].revealed = this.items[i].revealed > 0 ? this.items[i].revealed - 1 : 0;
               }

               // drawTextLines returns textY plus revealed, so the next item starts below the
               // visible text; the text auto-scrolls only once it is fully revealed in state 0.
               bottom = this.drawTextLines(g, this.items[i].summary, this.items[i].textX, this.items[i].textY, this.items[i].textWidth, this.items[i].revealed, this.items[i].revealed == this.items[i].height && this.state == 0);
            }

            if (this.selected == i && this.state == 0) {
               // The frame is white for 25 of every 50 ticks, which makes it blink.
               if (this.tick % 50 < 25) {
                  g.setColor(16777215);
               } else {
                  g.setColor(0);
               }

               g.setClip(this.items[i].x - 2, this.items[i].y - 2, this.items[i].width + 4, this.items[i].height + this.items[i].revealed + 4);
               g.drawRect(this.items[i].x - 1, this.items[i].y - 1, this.items[i].width + 2, this.items[i].height + this.items[i].revealed + 2);
               g.drawRect(this.items[i].x, this.items[i].y, this.items[i].width, this.items[i].height + this.items[i].revealed);
               g.setClip(0, 0, this.width, this.height);
            }
         }

         itemY = bottom + 2;
      }

      // Overlay for non-zero states: a patterned backdrop, a header box with the typed number, and
      // below it the selected item's details, or a one-line message in states 2 to 4.
      if (this.state > 0) {
         drawPattern(g, 0, 0, this.width, this.height);
         String text = this.phoneNumber;
         int boxWidth = this.width;
         String label = "";
         int boxHeight = this.font.getHeight() + 8;
         this.fillGradient(g, false, 0, 0, boxWidth, boxHeight / 2, 16777215);
         this.fillGradient(g, true, 0, boxHeight / 2, boxWidth, boxHeight / 2, 16777215);
         g.drawRect(0, 0, boxWidth, boxHeight);
         g.drawRect(1, 1, boxWidth - 2, boxHeight - 2);
         int labelWidth = this.font.stringWidth(label);
         g.setColor(16777215);
         g.drawString(label, 3, 4, 0);
         g.setColor(16777215);
         g.fillRoundRect(labelWidth + 3, 3, boxWidth - labelWidth - 6, boxHeight - 6, 15, 15);
         g.setColor(0);
         g.setClip(labelWidth + 8, 3, boxWidth - labelWidth - 16, boxHeight - 6);
         int textWidth = this.font.stringWidth(text);
         // Shifts the text left so its end stays visible; e.g. a 176-pixel box with a 0-width
         // label leaves 157 pixels, so a 170-pixel number is drawn 13 pixels to the left.
         int offset = textWidth - (boxWidth - labelWidth - 19);
         if (offset < 0) {
            offset = 0;
         }

         g.drawString(text, labelWidth + 9 - offset, 4, 20);
         // Two-pixel caret after the text, shown while tick % 10 is 6 to 9.
         if (this.tick % 10 > 5) {
            g.drawLine(labelWidth + 9 - offset + textWidth, 3, labelWidth + 9 - offset + textWidth, boxHeight + 3 - 8);
            g.drawLine(labelWidth + 10 - offset + textWidth, 3, labelWidth + 10 - offset + textWidth, boxHeight + 3 - 8);
         }

         g.setClip(0, 0, this.width, this.height);
         int textTop = boxHeight;
         String[] lines = this.items[this.selected].details;
         switch (this.state) {
            case 2:
               lines = new String[1];
               lines[0] = "";
               break;
            case 3:
               lines = new String[1];
               lines[0] = "";
               break;
            case 4:
               lines = new String[1];
               lines[0] = "";
               break;
            default:
               break;
         }

         this.drawTextLines(g, lines, (this.width - this.items[this.selected].width) / 2, textTop, this.items[this.selected].width, this.height / 4, true);
      }

      // Soft-key actions are recomputed every frame, with 0 meaning none; keyPressed and doAction
      // act on whatever the last paint chose.
      this.leftAction = 0;
      this.rightAction = 0;
      switch (this.state) {
         case 0:
            // Single item: left opens its link and closes, right closes. Item without a summary
            // but with details: left enters number entry. Empty URL: left closes via action 8.
            // Otherwise left opens the link and right enters number entry.
            if (this.items.length == 1) {
               this.leftAction = 2;
               this.rightAction = 3;
            } else if (this.items[this.selected].summary == null && this.items[this.selected].details != null) {
               this.leftAction = 1;
               this.rightAction = 3;
            } else if (this.items[this.selected].url.length() == 0) {
               this.leftAction = 8;
               this.rightAction = 3;
            } else {
               this.leftAction = 2;
               this.rightAction = 1;
            }
            break;
         case 1:
            this.rightAction = 4;
            // Right cancels (4) while the number is empty and clears it (6) once digits exist;
            // left submits (5) only at exactly 11 digits.
            if (this.phoneNumber.length() > 0) {
               this.rightAction = 6;
            }

            if (this.phoneNumber.length() == 11) {
               this.leftAction = 5;
            }
            break;
         case 3:
            this.rightAction = 4;
            break;
         case 4:
            this.rightAction = 4;
            this.leftAction = 7;
            break;
         default:
            break;
      }

      this.drawPattern(g, 0, this.height - this.font.getHeight() + 4, this.width, this.font.getHeight() + 4);
      g.setColor(16777215);
      // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT; with swapKeys each side shows the
      // other action, so the labels follow the swapped keys.
      g.drawString(this.swapKeys ? this.keyLabels[this.rightAction] : this.keyLabels[this.leftAction], 2, this.height, 36);
      g.drawString(this.swapKeys ? this.keyLabels[this.leftAction] : this.keyLabels[this.rightAction], this.width - 2, this.height, 40);
   }

   /**
    * Draws lines into a w-by-h window over a black gradient and returns y + h whatever the line
    * count. With scroll set, textScroll moves the text up one pixel per call and restarts it from
    * the window bottom once the last line has passed the top; it stays 0 when every line fits at
    * once.
    */
   private int drawTextLines(Graphics g, String[] lines, int x, int y, int w, int h, boolean scroll) {
      this.fillGradient(g, true, x, y, w, h / 2, 0);
      this.fillGradient(g, false, x, y + h / 2, w, h / 2, 0);
      g.setClip(x, y, w, h);
      int textY = (scroll ? this.textScroll : 0) + y;
      g.setColor(16777215);

      int i;
      // Stops at the window bottom, so the scroll check below only sees the lines that were drawn.
      for (i = 0; lines != null && i < lines.length && textY < y + h; ++i) {
         g.drawString(lines[i], x + 2, textY, 0);
         textY += this.font.getHeight();
      }

      if (scroll) {
         if (this.textScroll == 0 && textY < y + h) {
            this.textScroll = 0;
         } else if (textY > y) {
            --this.textScroll;
         } else {
            this.textScroll = h;
         }
      }

      g.setClip(0, 0, this.width, this.height);
      return y + h;
   }

   /**
    * Each channel steps by channel/h per line: goUp starts at the full colour and darkens,
    * otherwise it starts at black and brightens. E.g. white over h = 10 steps 25 per channel: 255,
    * 230, 205 and so on. Black stays black in both directions.
    */
   private void fillGradient(javax.microedition.lcdui.Graphics g, boolean goUp, int x, int y, int w, int h, int color) {
      // A zero or negative height returns early, which also keeps the divisions below away from
      // zero.
      if (h <= 0) {
         return;
      }

      g.setClip(x, y, w, h);
      int red = color >> 16 & 255;
      int green = color >> 8 & 255;
      int blue = color & 255;
      int redStep = red / h;
      int blueStep = blue / h;
      int greenStep = green / h;
      int redValue = goUp ? red : 0;
      int blueValue = goUp ? blue : 0;
      int greenValue = goUp ? green : 0;
      int lineY = y;

      for (int bottomY = y + h; lineY <= bottomY; ++lineY) {
         g.setColor(redValue, greenValue, blueValue);
         g.drawLine(x, lineY, x + w, lineY);
         redValue = goUp ? redValue - redStep : redValue + redStep;
         blueValue = goUp ? blueValue - blueStep : blueValue + blueStep;
         greenValue = goUp ? greenValue - greenStep : greenValue + greenStep;
      }

      g.setClip(0, 0, this.width, this.height);
   }

   /**
    * Builds a translucent 8x8 tile once and caches it; XOR with 153<<24 turns the opaque alpha 255
    * into 102. The tile is then repeated row by row from the left edge starting at y.
    */
   private void drawPattern(javax.microedition.lcdui.Graphics g, int x, int y, int w, int h) {
      if (this.cachedPattern == null) {
         int tint = 12566463;
         int[] tilePixels = new int[64];

         for (int i = 0; i < tilePixels.length; ++i) {
            tilePixels[i] = 0xff000000 | tint;
            if (tilePixels[i] >>> 24 > 0) {
               if (i / 8 % 2 != 1 && i % 2 != 1) {
                  tilePixels[i] = 153 << 24 ^ tilePixels[i];
               } else {
                  tilePixels[i] = 153 << 24 ^ tilePixels[i];
               }
            }
         }

         this.cachedPattern = Image.createRGBImage(tilePixels, 8, 8, true);
      }

      int tileX = 0;
      int tileY = y;

      // Draws (w/8+1)*(h/8+1) tiles, wrapping to the next row once tileX reaches w; e.g. w 176 and
      // h 20 give 23*3 = 69 draws.
      for (int i = 0; i < (w / 8 + 1) * (h / 8 + 1); ++i) {
         g.drawImage(this.cachedPattern, tileX, tileY, 0);
         tileX += 8;
         if (tileX >= w) {
            tileX = 0;
            tileY += 8;
         }
      }

   }

   /**
    * Each pass advances tick, applies state changes, repaints and sleeps 10 ms; it ends only when
    * running is cleared, then hands control back to the screen.
    */
   public final void run() {
      while (this.running) {
         ++this.tick;
         // A state change restarts text scrolling, and entering any non-zero state also resets the
         // list offset.
         if (this.lastState != this.state) {
            this.textScroll = 0;
            this.lastState = this.state;
            if (this.lastState != 0) {
               this.scrollY = 0;
            }
         }

         // Keeps tick small for the blink and step cycles; because of the wrap, state 4 is left
         // when tick reaches 100 or 200 or wraps to 0.
         if (this.tick == 255) {
            this.tick = 0;
         }

         if (this.state == 4 && this.tick % 100 == 0) {
            this.state = 0;
         }

         this.repaint();

         try {
            Thread.sleep(10L);
         } catch (InterruptedException e) {
         }
      }

      this.screen.resume();
   }

   /**
    * Drags above the bottom 20 pixels in menu state move the list by the pointer's travel; the
    * flag stops auto-scroll toward the selection until keyPressed runs.
    */
   public final void pointerDragged(int x, int y) {
      if (y < this.height - 20 && this.state == 0) {
         this.dragging = true;
         System.out.println(this.lastPointerY + "" + y);
         if (this.lastPointerY > 0) {
            this.scrollY -= this.lastPointerY - y;
         }

         this.lastPointerY = y;
      }
   }

   /**
    * Taps in the bottom-right or bottom-left quarter of the soft-key band act as keys -7 or -6;
    * elsewhere a menu tap selects the item under it, and a tap in number entry acts as FIRE and
    * opens the number form.
    */
   public final void pointerPressed(int x, int y) {
      this.lastPointerY = -1;
      if (x > this.width - (this.width >> 2) && y > this.height - this.font.getHeight() - 6) {
         this.keyPressed(-7);
      } else if (x < this.width >> 2 && y > this.height - this.font.getHeight() - 6) {
         this.keyPressed(-6);
      } else if (this.state == 0) {
         for (int i = 0; i < this.items.length; ++i) {
            if (x >= this.items[i].x && x < this.items[i].x + this.items[i].width && y >= this.items[i].y && y < this.items[i].height + this.items[i].y) {
               this.selected = i;
               // Pushing i past the end leaves the loop after the first hit.
               i = this.items.length;
            }
         }
      } else if (this.state == 1) {
         this.keyPressed(this.getKeyCode(8));
      }

   }

   /**
    * Codes 21/-21, and -6 unless swapKeys, run the left soft action; 22/-22, and -7 unless
    * swapKeys, run the right one, and swapKeys exchanges the sides. Other keys go through game
    * actions: UP and DOWN wrap the selection in state 0, while in state 1 digits append up to 11
    * characters and FIRE opens a form with an 11-character phone-number TextField.
    */
   public final void keyPressed(int key) {
      this.dragging = false;
      if (key != -21 && key != 21 && (this.swapKeys || key != -6)) {
         if (key != 22 && key != -22 && (this.swapKeys || key != -7)) {
            int gameAction = this.getGameAction(key);
            switch (this.state) {
               case 0:
                  if (gameAction == 1) {
                     // prevIndex lets paint collapse the summary of the item just left.
                     this.prevIndex = this.selected;
                     --this.selected;
                     this.textScroll = 0;
                     if (this.selected < 0) {
                        this.selected = this.items.length - 1;
                     }
                  } else if (gameAction == 6) {
                     this.prevIndex = this.selected;
                     ++this.selected;
                     this.textScroll = 0;
                     if (this.selected > this.items.length - 1) {
                        this.selected = 0;
                     }
                  }
                  break;
               case 1:
                  // Key codes 48 to 57 are the characters '0' to '9', so the code is appended as a
                  // char.
                  if (key >= 48 && key <= 57 && this.phoneNumber.length() < 11) {
                     this.phoneNumber = this.phoneNumber + (char) key;
                  } else if (gameAction == 8) {
                     this.textField = new TextField("", this.phoneNumber, 11, 3);
                     Form form = new Form("");
                     form.addCommand(this.okCommand);
                     form.setCommandListener(this);
                     form.append(this.textField);
                     Display.getDisplay(this.midlet).setCurrent(form);
                  }
            }
         } else {
            this.doAction(this.swapKeys ? this.leftAction : this.rightAction);
         }
      } else {
         this.doAction(this.swapKeys ? this.rightAction : this.leftAction);
      }

   }

   /**
    * Action 2 opens the selected URL with the unscramble() suffix and falls through to close the
    * canvas, also when the request throws; 5 and 7 set state 2 and submit the current number on a
    * new thread; 6 clears the number but stays in entry.
    */
   private void doAction(int action) {
      switch (action) {
         case 1:
            this.state = 1;
            break;
         case 2:
            try {
               this.midlet.platformRequest(this.items[this.selected].url + unscramble());
            } catch (ConnectionNotFoundException e) {
            }
         case 3:
         case 8:
            // run() hands back to the screen once its loop ends.
            this.running = false;
            break;
         case 4:
            this.phoneNumber = "";
            this.state = 0;
            break;
         case 5:
         case 7:
            this.state = 2;
            (new Thread(new SubmitTask(this, this.phoneNumber))).start();
            break;
         case 6:
            this.phoneNumber = "";
      }

   }

   /**
    * Reads the whole resource, decodes it as UTF-8 and splits it only on newlines (width -1).
    * Layout: an enabled flag, an entry count with three lines per entry, then an item count with
    * six lines per item: a discarded image path, an image path, name, URL, summary and details.
    * Any exception is printed and leaves the fields as far as parsing got.
    */
   private void loadData() {
      try {
         DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(""));
         ByteArrayOutputStream bos = new ByteArrayOutputStream();

         int value;
         while ((value = dis.read()) != -1) {
            bos.write(value);
         }

         byte[] data = bos.toByteArray();
         dis.close();
         bos.close();
         String text = decodeUtf8(data, 0, data.length);
         int cursor = 0;
         String[] lines = wrapText(text, -1, this.font, '\n');
         // A 0 flag stops here and leaves items null, so open() never shows the canvas.
         this.enabled = Integer.parseInt(lines[cursor++]) != 0;
         if (!this.enabled) {
            return;
         }

         this.entries = new MenuItem[Integer.parseInt(lines[cursor++])];
         if (this.entries.length > 0) {
            for (int i = 0; cursor < lines.length && i < this.entries.length; ++i) {
               this.entries[i] = new MenuItem();
               loadImage(lines[cursor++]);
               this.entries[i].name = lines[cursor++];
               this.entries[i].url = lines[cursor++];
            }
         }

         this.items = new MenuItem[Integer.parseInt(lines[cursor++])];
         if (this.items.length <= 0) {
            this.items = null;
            return;
         }

         int i = 0;
         int lastWidth = 0;

         for (; cursor < lines.length && i < this.items.length; ++i) {
            this.items[i] = new MenuItem();
            loadImage(lines[cursor++]);
            this.items[i].image = loadImage(lines[cursor++]);
            this.items[i].name = lines[cursor++];
            this.items[i].url = lines[cursor++];
            // Items without an image reuse the previous item's width, or the screen width for the
            // first one, so their text can still wrap.
            if (this.items[i].image != null) {
               this.items[i].width = this.items[i].image.getWidth();
            } else if (lastWidth > 0) {
               this.items[i].width = lastWidth;
            } else {
               this.items[i].width = this.getWidth();
            }

            this.items[i].textWidth = this.items[i].width - 4;
            lastWidth = this.items[i].width;
            // Both texts wrap to 4 pixels less than the item width; an empty line gives null,
            // which paint treats as no text.
            this.items[i].summary = wrapText(lines[cursor++], this.items[i].textWidth, this.font, '\n');
            this.items[i].details = wrapText(lines[cursor++], this.items[i].width - 4, this.font, '\n');
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Decodes UTF-8 by hand: the lead byte's high bits select a 1-, 2- or 3-byte sequence whose
    * payload bits are joined, e.g. C3 A9 gives (3<<6)|41 = 233, 'é'; lead bytes matching no
    * pattern become '?'.
    */
   private static String decodeUtf8(byte[] data, int start, int end) {
      StringBuffer out = new StringBuffer();

      for (int i = start; i < end; ++i) {
         char c;
         if ((data[i] & 128) == 0) {
            c = (char) data[i];
         } else if ((data[i] & 224) == 192) {
            c = (char) ((data[i] & 31) << 6 | data[++i] & 63);
         } else if ((data[i] & 240) == 224) {
            c = (char) ((data[i] & 15) << 12 | (data[++i] & 63) << 6 | data[++i] & 63);
         } else if ((data[i] & 248) == 240) {
            c = (char) ((data[i] & 7) << 18 | (data[++i] & 63) << 12 | (data[++i] & 63) << 6 | data[++i] & 63);
         } else {
            c = 63;
         }

         out.append(c);
      }

      return out.toString();
   }

   /**
    * Returns null for null or empty input. Carriage returns are dropped; a newline, or a character
    * that would push the line past width (unless width is -1), ends the current line, and the
    * breaking character starts the next one. E.g. "ab", newline, "cd" with width -1 gives "ab" and
    * "cd"; an empty last line is not kept.
    */
   private static String[] wrapText(String str, int width, javax.microedition.lcdui.Font font, char wrap) {
      if (str != null && str != "" && str.length() >= 1) {
         StringBuffer line = new StringBuffer();
         char[] chars = str.toCharArray();
         Vector lineList = new Vector();

         for (int i = 0; i < chars.length; ++i) {
            if (chars[i] != 13) {
               if (chars[i] == 10 || width > -1 && font.stringWidth(line.toString() + chars[i]) > width) {
                  lineList.addElement(line.toString());
                  line = new StringBuffer();
               }

               if (chars[i] != 10) {
                  line.append(chars[i]);
               }
            }
         }

         if (line.length() > 0) {
            lineList.addElement(line.toString());
         }

         String[] lines = new String[lineList.size()];

         for (int i = 0; i < lineList.size(); ++i) {
            lines[i] = (String) lineList.elementAt(i);
         }

         return lines;
      } else {
         return null;
      }
   }

   /**
    * Returns null when the image cannot be created, which paint and loadData treat as an item
    * without an image.
    */
   private static Image loadImage(String path) {
      try {
         return Image.createImage("" + path + "");
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Transforms each byte of a literal through a shift, XOR and inversion; the result is appended
    * to URLs in doAction and getEntryUrl and returned by getSuffix.
    */
   private static String unscramble() {
      StringBuffer result = new StringBuffer();
      byte[] bytes = "".getBytes();

      for (int i = 0; i < bytes.length; ++i) {
         result.append((char) (byte) (~(bytes[i] << 5 ^ 0xfff89f4a) >> 5));
      }

      return result.toString();
   }

   public final String getEntryName() {
      return this.entries[this.entryIndex].name;
   }

   public final String getEntryUrl() {
      return this.entries[this.entryIndex].url + unscramble();
   }

   /**
    * Wraps back to the first entry after the last one.
    */
   public final void nextEntry() {
      ++this.entryIndex;
      if (this.entryIndex == this.entries.length) {
         this.entryIndex = 0;
      }

   }

   /**
    * Only the OK command is handled: the typed text replaces phoneNumber and the canvas returns in
    * full-screen mode.
    */
   public final void commandAction(Command c, Displayable s) {
      if (c.equals(this.okCommand)) {
         this.phoneNumber = this.textField.getString();
         this.setFullScreenMode(true);
         Display.getDisplay(this.midlet).setCurrent(this);
      }

   }

   /**
    * Static accessors give other package classes the item list, the selection, the URL suffix and
    * a way to set state; setState returns the value it stores.
    */
   static MenuItem[] getItems(FontWrapper owner) {
      return owner.items;
   }

   static int getSelected(FontWrapper owner) {
      return owner.selected;
   }

   static String getSuffix(FontWrapper owner) {
      return unscramble();
   }

   static int setState(FontWrapper owner, int state) {
      owner.state = state;
      return state;
   }
}
