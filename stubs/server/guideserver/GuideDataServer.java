/*
 * Stand-in for the guide data server: a small HTTPS server on this machine that answers the
 * app's import request from a data file. The test JVM points the server's host name here
 * (jdk.net.hosts.file) and trusts this server's certificate (javax.net.ssl.trustStore).
 * It also serves the media that the data names: GET /media/<name> answers the file stubs/media/<name>
 * with no credentials asked, as image/jpeg or image/png by the name's ending; other names get 404.
 */
package guideserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves GET /jsonrpc/abfall_abc_stmk?lastUpdate=&lt;seconds&gt;&amp;version=&lt;version&gt; with basic auth.
 * The data file holds "version" and the arrays "category", "addupdate", "topvideo" and "delete";
 * each element carries "CH", the second it last changed. The answer holds, under error code 100,
 * the server's time as "timestamp", the data's version, every category and entry changed after
 * lastUpdate (all of them for another version), all top videos and the ids deleted since then.
 * Unreadable parameters get an error object with code 101; wrong credentials get HTTP 401.
 */
public class GuideDataServer {

    public static final String DATA_FILE = "stubs/guide-data.json";
    public static final String PATH = "/jsonrpc/abfall_abc_stmk";
    public static final String MEDIA_DIR = "stubs/media";
    public static final String MEDIA_PATH = "/media/";

    private final File mDataFile;
    private final String mCredentials;
    private final AtomicInteger mRequestCount = new AtomicInteger();
    private HttpsServer mServer;

    public GuideDataServer(File dataFile, String credentials) {
        mDataFile = dataFile;
        mCredentials = credentials;
    }

    /** Listens on port 443 of this machine, with the certificate in the keystore named by stub.keystore. */
    public GuideDataServer start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext(PATH, this::handle);
        mServer.createContext(MEDIA_PATH, GuideDataServer::handleMedia);
        mServer.start();
        return this;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** How many import requests have reached the server. */
    public int getRequestCount() {
        return mRequestCount.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        mRequestCount.incrementAndGet();
        String expected = "Basic " + Base64.getEncoder().encodeToString(mCredentials.getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, "Unauthorized");
            return;
        }
        String answer;
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            answer = answer(Long.parseLong(query.get("lastUpdate")), query.get("version")).toString();
        } catch (NumberFormatException | JSONException e) {
            answer = "{\"error\":{\"code\":101,\"message\":\"" + e.getClass().getSimpleName() + "\"}}";
        }
        send(exchange, 200, answer);
    }

    private static void handleMedia(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(MEDIA_DIR, path.substring(path.lastIndexOf('/') + 1));
        if (!file.isFile()) {
            send(exchange, 404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, file.getName().endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(file.toPath()));
    }

    private JSONObject answer(long lastUpdate, String version) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(mDataFile.toPath()), StandardCharsets.UTF_8));
        long since = data.getString("version").equals(version) ? lastUpdate : -1;

        JSONObject answer = new JSONObject();
        answer.put("error", new JSONObject().put("code", 100).put("message", "OK"));
        answer.put("timestamp", System.currentTimeMillis() / 1000);
        answer.put("version", data.getString("version"));
        answer.put("category", changedSince(data.optJSONArray("category"), since));
        answer.put("addupdate", changedSince(data.optJSONArray("addupdate"), since));
        answer.put("topvideo", changedSince(data.optJSONArray("topvideo"), -1));
        JSONArray deleted = new JSONArray();
        JSONArray deletes = changedSince(data.optJSONArray("delete"), since < 0 ? Long.MAX_VALUE : since);
        for (int i = 0; i < deletes.length(); i++) {
            deleted.put(deletes.getJSONObject(i).getLong("ID"));
        }
        answer.put("delete", deleted);
        return answer;
    }

    private static JSONArray changedSince(JSONArray elements, long since) throws JSONException {
        JSONArray changed = new JSONArray();
        for (int i = 0; elements != null && i < elements.length(); i++) {
            if (elements.getJSONObject(i).getLong("CH") > since) {
                changed.put(elements.getJSONObject(i));
            }
        }
        return changed;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            int eq = pair.indexOf('=');
            query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
