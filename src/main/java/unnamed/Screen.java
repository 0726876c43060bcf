package unnamed;

/** A screen that hands control to another display (the more-games portal) and takes it back. */
public interface Screen {
    /** Called when the other display hands back. */
    void resume();

    /** Ends the application. */
    void destroy();
}
