/*
 * Calls HttpCommunication's GET, POST, form, upload and stream helpers against a JDK HttpServer on
 * a loopback port that is started before each test and stopped after it. The handler writes back
 * the method, the URI, the X-Test header and the body it received, so each assertion shows what
 * the helper actually sent. Paths other than /echo get a 404, which exercises error handling. A
 * last test checks the flags from PendingIntentFlags.
 */
package selrezo.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.PendingIntent;

import at.ralnelio.guides.commons.support.PendingIntentFlags;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {

    private HttpServer server;
    private String base;

    /** Answers /echo with the method, the X-Test header and the body it got; anything else is 404. */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // getFirst gives null for a missing header, hence the "null" in most expected answers.
            String answer = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("X-Test")
                    + "\n" + new String(body, StandardCharsets.UTF_8);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // The echo is sent with a 404 too, so only the status tells the paths apart.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/echo") ? 200 : 404, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Delay 0 stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void getPostAndUploadReachTheServer() throws Exception {
        HttpCommunication.ResponseWrapper get = HttpCommunication.getRequest(base + "/echo?q=a b");
        assertEquals(200, get.statusCode());
        assertEquals("OK", get.statusMessage());
        // The space in the query goes out as %20.
        assertEquals("GET /echo?q=a%20b null\n", get.body());

        assertEquals("POST /echo null\n{\"a\":1}", HttpCommunication.postRequest(base + "/echo", "{\"a\":1}".getBytes(StandardCharsets.UTF_8)).body());
        // Name and value pairs go out form-encoded, with the space as +.
        assertEquals("POST /echo null\na=1&b=x+y", HttpCommunication.postRequest(base + "/echo", "a", "1", "b", "x y").body());

        File file = File.createTempFile("upload", ".txt");
        Files.write(file.toPath(), "Zeile".getBytes(StandardCharsets.UTF_8));
        // The last two arguments become a request header, echoed back as "ja".
        HttpCommunication.ResponseWrapper upload = HttpCommunication.uploadFile(file, "text/plain", base + "/echo", "X-Test", "ja");
        assertEquals("POST /echo ja\nZeile", upload.body());
        assertEquals("POST /echo ja\nZeile", new String(upload.rawBody(), StandardCharsets.UTF_8));

        HttpCommunication.ResponseWrapper missing = HttpCommunication.getRequest(base + "/missing");
        assertEquals(404, missing.statusCode());
    }

    @Test
    public void aStreamIsOnlyHandedOutFor200() throws Exception {
        assertEquals("GET /echo null\n", HttpCommunication.streamToString(HttpCommunication.getInputstreamFromUrl(base + "/echo"), "UTF-8"));
        // A 404 gives no stream, and a null stream gives a null string.
        assertNull(HttpCommunication.getInputstreamFromUrl(base + "/missing"));
        assertNull(HttpCommunication.streamToString(null, null));
    }

    @Test
    public void pendingIntentFlagsAreImmutableUpdates() {
        assertEquals(PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE, PendingIntentFlags.getFlags());
    }
}
