package unnamed;

import static org.junit.Assert.assertEquals;

import com.ea.nfs10.MonkeyApp;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** SubmitTask against a local HTTP server: item url + suffix + number, then the portal's state. */
public class SubmitTaskTest {
    private HttpServer server;
    private volatile String query;

    @BeforeClass
    public static void boot() {
        Game.start();
    }

    @Before
    public void serve() throws Exception {
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            this.query = exchange.getRequestURI().getQuery();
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
        new SubmitTask(portal, "13800000000").run();
        assertEquals("n=13800000000", this.query);
        assertEquals(4, state(portal));
    }

    @Test
    public void reportsFailure() throws Exception {
        FontWrapper portal = portal("/fail?n=");
        new SubmitTask(portal, "1").run();
        assertEquals("n=1", this.query);
        assertEquals(3, state(portal));
    }

    /** A portal with one item linking to path on the local server (its own data stays hidden). */
    private FontWrapper portal(String path) throws Exception {
        FontWrapper portal = new FontWrapper(MonkeyApp.instance);
        MenuItem item = new MenuItem();
        item.url = "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
        Game.field(FontWrapper.class, "items").set(portal, new MenuItem[] {item});
        return portal;
    }

    private static int state(FontWrapper portal) throws Exception {
        return Game.field(FontWrapper.class, "state").getInt(portal);
    }
}
