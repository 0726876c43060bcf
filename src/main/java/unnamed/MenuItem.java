package unnamed;

import javax.microedition.lcdui.Image;

/** One entry of the more-games portal (FontWrapper): its texts, link, image and on-screen layout. */
final class MenuItem {
    String name;
    String url;
    Image image;
    int width;
    int height;
    int x;
    int y;
    int textX;
    int textY;
    int textWidth;
    int revealed;
    String[] summary;
    String[] details;
}
