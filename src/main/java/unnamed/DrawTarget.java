package unnamed;

/** What GameCanvas' static placeSprite, placeFrame, drawSprite and drawPoints draw through. */
public interface DrawTarget {
    void placeSprite(int id, int x, int y, int flags);

    void placeFrame(int id, int x, int y);

    void drawSprite(int id, int x, int y);

    void drawPoints(int[] points);
}
