/*
 * Checks SubmitTask against an HTTP server on a free loopback port, and checks how the portal
 * canvas opens, paints and hands back to the screen it came from. serve() starts a fresh server
 * before each test; it records the query of the last request and answers 200 for path /ok and 500
 * for any other path, and stop() shuts it down at once. portal() builds a FontWrapper whose only
 * item points at the server, injected by reflection, and state() reads the portal's private state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ea.nfs10.MonkeyApp;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SubmitTask against a local HTTP server: item url + suffix + number, then the portal's state; and
 * the portal canvas that ExitFlow opens, shown and left the way its data would enable it.
 */
public class SubmitTaskTest {
    private HttpServer server;
    /**
     * Written by the server's handler thread and read by the test thread.
     */
    private volatile String query;

    @BeforeClass
    public static void boot() {
        Game.start();
    }

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress(); backlog 0 uses
        // the system default.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            this.query = exchange.getRequestURI().getQuery();
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 500, -1);
            exchange.close();
        });
        this.server.start();
    }

    @After
    public void stop() {
        this.server.stop(0);
    }

    @Test
    public void reportsSuccess() throws Exception {
        FontWrapper portal = portal("/ok?n=");
        // run() is called on the test thread, so the request is done when it returns; the number
        // is appended after the item's URL suffix.
        new SubmitTask(portal, "13800000000").run();
        assertEquals("n=13800000000", this.query);
        // A 200 answer leaves state 4 and a 500 answer state 3.
        assertEquals(4, state(portal));
    }

    @Test
    public void reportsFailure() throws Exception {
        FontWrapper portal = portal("/fail?n=");
        new SubmitTask(portal, "1").run();
        assertEquals("n=1", this.query);
        assertEquals(3, state(portal));
    }

    @Test
    public void portalIsShownOnlyWithItemsAndItsBackKeyHandsBackOnce() throws Exception {
        AtomicInteger resumed = new AtomicInteger();
        // Counts resume() calls, the portal's way of handing control back.
        Screen flow = new Screen() {
            public void resume() {
                resumed.incrementAndGet();
            }

            public void destroy() {
            }
        };
        FontWrapper empty = new FontWrapper(MonkeyApp.instance);
        Game.field(FontWrapper.class, "enabled").setBoolean(empty, true); // data with no items
        // open() still returns true with no items, but resumes the flow at once.
        assertTrue(empty.open(flow));
        assertEquals("nothing to show: handed back at once", 1, resumed.get());

        FontWrapper portal = portal("/ok?n="); // one item with no texts
        Game.field(FontWrapper.class, "enabled").setBoolean(portal, true);
        assertTrue(portal.open(flow));
        // An off-screen 240x320 image gives a Graphics to paint into without a display.
        Graphics g = Image.createImage(240, 320).getGraphics();
        FontWrapper.setState(portal, 1); // number entry shows the item's (empty) details
        portal.paint(g);
        FontWrapper.setState(portal, 0);
        portal.paint(g); // one item: the right soft key goes back
        assertFalse((Boolean) Game.get(FontWrapper.class, portal, "swapKeys"));
        portal.keyPressed(Game.RIGHT_SOFT);
        // Polls up to 200 times 10 ms for the second resume, which comes from the portal's own
        // thread; 50 ms more let that thread finish before running is checked.
        for (int i = 0; i < 200 && resumed.get() < 2; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(50);
        assertFalse("the portal's thread still runs", (Boolean) Game.get(FontWrapper.class, portal, "running"));
        assertEquals(2, resumed.get());
    }

    /** A portal with one item linking to path on the local server (its own data stays hidden). */
    private FontWrapper portal(String path) throws Exception {
        FontWrapper portal = new FontWrapper(MonkeyApp.instance);
        MenuItem item = new MenuItem();
        // SubmitTask appends the number to this URL, which ends in the query prefix.
        item.url = "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
        Game.field(FontWrapper.class, "items").set(portal, new MenuItem[] {item});
        return portal;
    }

    private static int state(FontWrapper portal) throws Exception {
        return Game.field(FontWrapper.class, "state").getInt(portal);
    }
}
