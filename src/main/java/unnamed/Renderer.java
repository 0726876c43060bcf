package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static sprite store keyed by resource id (the image paths of Drawable.paths). A sprite is a PNG
 * whose frames lie side by side, each frame a square as wide as the image is high, so the frame
 * count is width / height; frame f is the square at x = f * height. A sprite is loaded when its
 * image is held here. setColor is the small fixed palette the game fills with (231 start-up
 * fill, 232 trophy diamond).
 */
public final class Renderer {
    private static Image[] sprites = new Image[Drawable.paths.length];

    /** Empties the store. */
    public static void init(ResourceLoader loader) {
        Renderer.sprites = new Image[Drawable.paths.length];
    }

    /**
     * Loads the theme: every GameCanvas.spriteTable sprite whose mask has bit 0x1 (the constructor
     * waits for these) and the menu icon sprites 215, 221 and 222, which no spriteTable entry names.
     */
    public static void loadTheme(ResourceLoader loader) {
        for (int i = 0; GameCanvas.spriteTable[i << 1] != -1L; ++i) {
            if ((GameCanvas.spriteTable[(i << 1) + 1] & 1L) != 0) {
                load(loader, (int)GameCanvas.spriteTable[i << 1]);
            }
        }
        load(loader, 215);
        load(loader, 221);
        load(loader, 222);
    }

    /** Nothing to bind: sprites are read through the static ResourceLoader.loadImage. */
    public static void bind(ResourceLoader loader) {
    }

    public static boolean isLoaded(ResourceLoader loader, int id) {
        return get(id) != null;
    }

    /** Loads sprite id unless it is loaded; false while it is not (missing file, no memory). */
    public static boolean load(ResourceLoader loader, int id) {
        if (get(id) == null && id >= 0 && id < Renderer.sprites.length) {
            Renderer.sprites[id] = ResourceLoader.loadImage(id);
        }
        return get(id) != null;
    }

    /** Frees sprite id; flag is the flag left behind (see setFlag). */
    public static void release(int id, int flag) {
        setFlag(id, flag);
    }

    /** Flag 0 marks sprite id not loaded, freeing its image so the next load reads it again. */
    public static void setFlag(int id, int flag) {
        if (flag == 0 && get(id) != null) {
            Renderer.sprites[id] = null;
        }
    }

    /** Frame count of sprite id, 0 while it is not loaded. */
    static int frames(int id) {
        final Image image = get(id);
        return image == null ? 0 : image.getWidth() / image.getHeight();
    }

    /** Draws frame of sprite id, top-left at (x, y); nothing if not loaded or no such frame. */
    public static void drawFrame(Graphics g, int id, int frame, int x, int y) {
        final Image image = get(id);
        if (image != null && frame >= 0 && frame < frames(id)) {
            final int size = image.getHeight();
            g.drawRegion(image, frame * size, 0, size, size, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Palette: 231 start-up fill (black), 232 trophy diamond (gold). */
    public static void setColor(Graphics g, int index) {
        g.setColor(index == 232 ? 0xF0C020 : 0x000000);
    }

    private static Image get(int id) {
        return id >= 0 && id < Renderer.sprites.length ? Renderer.sprites[id] : null;
    }
}
