/*
 * Runs NetworkUtils against a local com.sun HttpServer on an ephemeral port, rebuilt for each
 * test. Three contexts cover the cases: /echo replies 201 with the method, the X-Game header and
 * the body, /missing replies 404 with a body, and /slow waits two seconds before an empty 200. The
 * tests show that sendRequest and downloadIntoFile return a NetworkResponse whose code, body,
 * headers and throwable describe the result. An HTTP error still gives its status and body, while
 * a timeout or refused connection gives code 0 and the thrown exception.
 */
package csdk.glumarketing.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; backlog 0 uses the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets handlers run concurrently, so the slow handler does not hold up other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/echo", exchange -> {
            byte[] in = exchange.getRequestBody().readAllBytes();
            // For example POST with X-Game covet and body {"a":1} replies "POST covet {"a":1}"; a
            // missing header prints as "null".
            byte[] out = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Game")
                    + " " + new String(in, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Served", "yes");
            // Sending the exact length gives a fixed-length response.
            exchange.sendResponseHeaders(201, out.length);
            try (OutputStream os = exchange.getResponseBody()) { os.write(out); }
        });
        server.createContext("/missing", exchange -> {
            byte[] out = "no such thing".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, out.length);
            try (OutputStream os = exchange.getResponseBody()) { os.write(out); }
        });
        server.createContext("/slow", exchange -> {
            // Two seconds is longer than the 300 ms timeout the timeout test uses.
            try { Thread.sleep(2000); } catch (InterruptedException ignored) { }
            // A length of -1 means no body is sent.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // Built from the port actually bound.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Stops at once, with no delay for open exchanges.
        server.stop(0);
    }

    @Test
    public void answersComeBackWithStatusBodyAndHeaders() throws Exception {
        // The fifth argument is the timeout in milliseconds.
        NetworkResponse ok = NetworkUtils.sendRequest("POST", new URL(base + "/echo"), Map.of("X-Game", "covet"), "{\"a\":1}", 5000);
        assertEquals(201, ok.code);
        assertEquals("POST covet {\"a\":1}", new String(ok.body, StandardCharsets.UTF_8));
        // The lookup uses "X-served" while the server sent "X-Served", so header names match
        // regardless of case.
        assertEquals("yes", ok.responseHeaders.get("X-served"));
        // A completed request carries no throwable.
        assertNull(ok.throwable);

        // A 404 is returned as a response with its body, not as a failure.
        NetworkResponse missing = NetworkUtils.sendRequest("GET", new URL(base + "/missing"), null, null);
        assertEquals(404, missing.code);
        assertEquals("no such thing", new String(missing.body, StandardCharsets.UTF_8));

        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "page.html");
        assertEquals(201, NetworkUtils.downloadIntoFile(new URL(base + "/echo"), file).code);
        // A GET with no header and no body echoes "GET null ".
        assertArrayEquals("GET null ".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));
        File notThere = new File(file.getParentFile(), "missing.html");
        // An error status leaves no file behind.
        assertEquals(404, NetworkUtils.downloadIntoFile(new URL(base + "/missing"), notThere, 5000).code);
        assertFalse(notThere.exists());
    }

    @Test
    public void aTimeoutOrRefusedConnectionIsCodeZeroWithTheThrowable() throws Exception {
        // The 300 ms timeout expires well before the handler's two-second sleep ends.
        NetworkResponse slow = NetworkUtils.sendRequest("GET", new URL(base + "/slow"), null, null, 300);
        assertEquals(0, slow.code);
        assertTrue(String.valueOf(slow.throwable), slow.throwable instanceof SocketTimeoutException);

        int closedPort;
        // Binding and then closing gives a port that has no listener, so connecting to it is
        // refused.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        // A refused connection yields code 0 with a ConnectException.
        NetworkResponse refused = NetworkUtils.downloadIntoFile(new URL("http://127.0.0.1:" + closedPort + "/x"),
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "x"), 2000);
        assertEquals(0, refused.code);
        assertTrue(String.valueOf(refused.throwable), refused.throwable instanceof ConnectException);
    }
}
