package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The exit of the xjoys variant (ScreenController event 15): offers the more-games portal
 * (SceneRenderer.sharedContext) and ends the application once the portal hands back, or at once
 * when the portal cannot be shown. The flow itself is the Screen the portal hands back to, so the
 * portal never calls ScreenController.resume, which is GameCanvas' resume-after-pause hook; it
 * ends the application through its owner's destroy(). The MIDlet is the application that ends
 * (the owner's destroy() ends MonkeyApp.instance).
 */
final class ExitFlow implements Screen {
    private Screen owner;

    ExitFlow(MIDlet midlet) {
    }

    void start(Screen owner) {
        this.owner = owner;
        if (!SceneRenderer.sharedContext.open(this)) {
            this.destroy();
        }
    }

    /** The portal hands back: quit. */
    public void resume() {
        this.destroy();
    }

    public void destroy() {
        this.owner.destroy();
    }
}
