// Stand-in for the Repro API server (it cannot be had here), after ../shared/SERVER.md: bound to 127.0.0.1, it answers
// the config for the one app token it was started with, keeps every event chunk (inflating deflated ones), log, crash
// report and clip it receives, serves in-app messages, their markup and images and news feeds from a JSON data file,
// applies news-feed PATCHes to its own entries and answers the forwarder. With -Dreproapi.tls.keystore (a PKCS12
// store, password "changeit", for 127.0.0.1) it also stands for Silver Egg's recommendation server, over TLS on
// 127.0.0.1:443 (the SDK takes a bare domain, so the port is https's own), the domain it gives in the config. It prints what it receives; a test reads it.
package stub.reproapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ReproApiServer {

    /** One request the server received: its method, path, query, token header and body as text. */
    public static class Received {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final String token;
        public final String body;

        Received(String method, String path, Map<String, String> query, String token, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.token = token;
            this.body = body;
        }

        public JSONObject json() {
            try {
                return new JSONObject(body);
            } catch (JSONException e) {
                throw new IllegalStateException("not a JSON object: " + body, e);
            }
        }

        @Override
        public String toString() {
            return method + " " + path + " " + query + (body.isEmpty() ? "" : " " + body);
        }
    }

    private final String token;
    private final JSONObject data;
    private final HttpServer server;
    private final HttpsServer silverEggServer;
    private final List<Received> received = new ArrayList<>();

    /**
     * @param port the port on 127.0.0.1
     * @param token the one app token it answers for
     * @param data {"insight": {...}?, "remote_config": {...}?, "in_app_messages": [...]?, "markups": {"message id":
     *             {"rendered_html", "metadata"?}}?, "images": {"/path": "base64"}?, "newsfeeds": [{"id",
     *             "campaign_type", ...}]?, "silver_egg": {"merchant_id", "recommendations": {"items": [...]}}?}
     */
    public ReproApiServer(int port, String token, JSONObject data) throws IOException {
        this.token = token;
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        String keystore = System.getProperty("reproapi.tls.keystore", "");
        if (keystore.isEmpty() || data.optJSONObject("silver_egg") == null) {
            silverEggServer = null;
            return;
        }
        try (InputStream in = new FileInputStream(keystore)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, "changeit".toCharArray());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, "changeit".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            silverEggServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            silverEggServer.setHttpsConfigurator(new HttpsConfigurator(tls));
            silverEggServer.createContext("/", this::handle);
            silverEggServer.start();
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: ReproApiServer PORT APP_TOKEN [DATA_FILE]");
            System.exit(2);
        }
        JSONObject data = args.length > 2
                ? new JSONObject(new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8))
                : new JSONObject();
        new ReproApiServer(Integer.parseInt(args[0]), args[1], data);
        System.out.println("Repro API stand-in on http://127.0.0.1:" + args[0]);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        if (silverEggServer != null) {
            silverEggServer.stop(0);
        }
    }

    public synchronized List<Received> received() {
        return new ArrayList<>(received);
    }

    /** Waits up to timeoutMillis for a request that the predicate accepts; null if none came. */
    public Received await(Predicate<Received> predicate, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (this) {
            while (true) {
                for (Received r : received) {
                    if (predicate.test(r)) {
                        return r;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                wait(left);
            }
        }
    }

    /** The events of every event chunk received so far, each with its chunk's "context" and "user" added. */
    public List<JSONObject> events() throws JSONException {
        List<JSONObject> events = new ArrayList<>();
        for (Received r : received()) {
            if (r.path.equals("/v2/internal/event-chunks")) {
                JSONObject chunk = r.json();
                JSONArray chunkEvents = chunk.getJSONArray("events");
                for (int i = 0; i < chunkEvents.length(); i++) {
                    JSONObject event = chunkEvents.getJSONObject(i);
                    event.put("context", chunk.get("context"));
                    event.putOpt("user", chunk.opt("user"));
                    events.add(event);
                }
            }
        }
        return events;
    }

    /** The events of that name received so far, as events() gives them. */
    public List<JSONObject> events(String name) {
        List<JSONObject> named = new ArrayList<>();
        try {
            for (JSONObject event : events()) {
                if (name.equals(event.optString("name"))) {
                    named.add(event);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return named;
    }

    /** Waits up to timeoutMillis for an event of that name to arrive; null if none did. */
    public JSONObject awaitEvent(String name, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            List<JSONObject> named = events(name);
            if (!named.isEmpty()) {
                return named.get(0);
            }
            synchronized (this) {
                wait(Math.max(1, Math.min(200, end - System.currentTimeMillis())));
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }

    public synchronized JSONObject newsfeed(long id) throws JSONException {
        JSONArray feeds = data.optJSONArray("newsfeeds");
        for (int i = 0; feeds != null && i < feeds.length(); i++) {
            if (feeds.getJSONObject(i).getLong("id") == id) {
                return feeds.getJSONObject(i);
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] raw = readAll(exchange.getRequestBody());
            if ("deflate".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                raw = readAll(new InflaterInputStream(new java.io.ByteArrayInputStream(raw)));
            }
            String sdkToken = exchange.getRequestHeaders().getFirst("X-Repro-SDK-Token");
            String feedToken = exchange.getRequestHeaders().getFirst("X-Repro-Token");
            Received r = new Received(method, path, query, sdkToken != null ? sdkToken : feedToken,
                    new String(raw, StandardCharsets.UTF_8));
            System.out.println("[Repro API stand-in] " + r);
            synchronized (this) {
                received.add(r);
                notifyAll();
            }
            answer(exchange, r);
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "{\"error\": \"" + e + "\"}");
        }
    }

    private void answer(HttpExchange exchange, Received r) throws Exception {
        String path = r.path;
        if (path.equals("/v1/insights/config")) {
            if (!token.equals(r.json().optString("token"))) {
                send(exchange, 401, "{\"error\": \"invalid token\"}");
                return;
            }
            JSONObject insight = new JSONObject("{\"id\": 1, \"app_id\": 1, \"trackable\": true, \"image_download_timeout\": 3000,"
                    + " \"data_upload_interval\": 500, \"in_app_message_refetchable\": false,"
                    + " \"in_app_message_refetch_interval\": 180000, \"allow_data_compression\": false}");
            JSONObject overrides = data.optJSONObject("insight");
            for (java.util.Iterator<String> keys = overrides == null ? null : overrides.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                insight.put(key, overrides.get(key));
            }
            JSONObject silverEgg = data.optJSONObject("silver_egg");
            if (silverEggServer != null) {
                insight.put("silver_egg", new JSONObject().put("domain", "127.0.0.1")
                        .put("merchant_id", silverEgg.optString("merchant_id")));
            }
            JSONObject config = new JSONObject().put("insight", insight)
                    .put("responded_at", System.currentTimeMillis() / 1000L);
            config.putOpt("remote_config", data.optJSONObject("remote_config"));
            send(exchange, 200, config.toString());
        } else if (path.startsWith("/v2/internal/")) {
            // event chunks, SDK logs, crash logs and clips: kept above, taken for the right token only
            send(exchange, token.equals(r.token) ? 200 : 401, token.equals(r.token) ? "{}" : "{\"error\": \"invalid token\"}");
        } else if (path.equals("/v3/internal/in_app_messages")) {
            if (!token.equals(r.query.get("token"))) {
                send(exchange, 401, "{\"error\": \"invalid token\"}");
                return;
            }
            JSONArray messages = data.optJSONArray("in_app_messages");
            send(exchange, 200, new JSONObject().put("in_app_messages", messages != null ? messages : new JSONArray()).toString());
        } else if (path.equals("/v1/internal/native/message")) {
            JSONObject markups = data.optJSONObject("markups");
            JSONObject markup = markups == null ? null : markups.optJSONObject(r.query.get("encoded_id"));
            if (markup == null || !token.equals(r.query.get("token"))) {
                send(exchange, 404, "{\"success\": false}");
                return;
            }
            send(exchange, 200, new JSONObject().put("success", true)
                    .put("results", new JSONObject().put("message", markup)).toString());
        } else if (path.equals("/v1/internal/native/forwarder")) {
            send(exchange, 200, "{\"status\": \"OK\"}");
        } else if (path.equals("/pycre5/json/recommend")) {
            JSONObject silverEgg = data.optJSONObject("silver_egg");
            boolean known = silverEgg != null && silverEgg.optString("merchant_id").equals(r.query.get("merch"));
            send(exchange, known ? 200 : 404, known ? silverEgg.getJSONObject("recommendations").toString() : "{}");
        } else if (path.startsWith("/v1/newsfeeds")) {
            answerNewsFeeds(exchange, r);
        } else {
            JSONObject images = data.optJSONObject("images");
            String image = images == null ? null : images.optString(path, null);
            if (image == null) {
                send(exchange, 404, "");
                return;
            }
            byte[] bytes = Base64.getDecoder().decode(image);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        }
    }

    private synchronized void answerNewsFeeds(HttpExchange exchange, Received r) throws Exception {
        if (!token.equals(r.token)) {
            send(exchange, 401, "{\"error\": \"invalid token\"}");
            return;
        }
        JSONArray feeds = data.optJSONArray("newsfeeds");
        if (r.method.equals("PATCH")) {
            JSONObject entry = newsfeed(Long.parseLong(r.path.substring("/v1/newsfeeds/".length())));
            if (entry != null) {
                entry.put("shown", Boolean.parseBoolean(r.query.get("shown")));
                entry.put("read", Boolean.parseBoolean(r.query.get("read")));
            }
            send(exchange, 200, new JSONObject().put("updated", entry != null).toString());
            return;
        }
        // newest first; offset_newsfeed_id lists the entries older than that one
        String offset = r.query.get("offset_newsfeed_id");
        String type = r.query.get("campaign_type");
        int limit = Integer.parseInt(r.query.getOrDefault("limit", "20"));
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; feeds != null && i < feeds.length(); i++) {
            JSONObject entry = feeds.getJSONObject(i);
            if (("all".equals(type) || entry.optString("campaign_type").equals(type))
                    && (offset == null || entry.getLong("id") < Long.parseLong(offset))) {
                list.add(entry);
            }
        }
        list.sort((a, b) -> Long.compare(b.optLong("id"), a.optLong("id")));
        if (list.isEmpty()) {
            send(exchange, 404, "[]");
            return;
        }
        send(exchange, 200, new JSONArray(list.subList(0, Math.min(limit, list.size()))).toString());
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null && !rawQuery.isEmpty()) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        }
        exchange.close();
    }
}
