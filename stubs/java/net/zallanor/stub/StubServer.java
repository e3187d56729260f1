/*
 * Each request body is parsed as JSON and must name a known appKey, or the answer is a 403. The
 * path then picks the handler in answer, and the body is kept for received only after that handler
 * returns. So the "stored" and "total" counts add one for the request being answered. A BadRequest
 * becomes its own status, any other exception becomes a 400, and both are sent with success false.
 * Chat is the exception to this flow: its body is kept first, and it streams events instead of one
 * JSON answer.
 */
package net.zallanor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the SDK's server, which can't be had here. It listens on loopback and serves the
 * paths of net.zallanor.common.API from the apps described in its data folder (one JSON file per
 * app key): app settings, language packs with versions, and it checks, keeps and answers the
 * uploads (counts, logs, crashes, screenshots, suggestions). The agent review and chat are a plain
 * stand-in for the AI: they answer from what they were sent.
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *        -Dexec.mainClass=net.zallanor.stub.StubServer [-Dstub.port=8765] [-Dstub.data=stubs/data]
 */
public class StubServer {

    private final HttpServer mServer;
    private final Map<String, JSONObject> mApps = new HashMap<>();
    private final Map<String, List<JSONObject>> mReceived = new ConcurrentHashMap<>();
    private final Map<String, Integer> mChatTurns = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        StubServer server = start(Integer.getInteger("stub.port", 8765), new File(System.getProperty("stub.data", "stubs/data")));
        System.out.println("Stand-in server on http://localhost:" + server.getPort() + " serving " + server.mApps.keySet());
        Thread.currentThread().join();
    }

    public static StubServer start(int port, File dataDir) throws Exception {
        return new StubServer(port, dataDir);
    }

    private StubServer(int port, File dataDir) throws Exception {
        File[] files = dataDir.listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null) throw new IOException("no stand-in data in " + dataDir.getAbsolutePath());
        for (File file : files) {
            JSONObject app = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            mApps.put(app.getString("appKey"), app);
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The settings of an app, as served; a change shows in the next answer. */
    public JSONObject settings(String appKey) throws Exception {
        return mApps.get(appKey).getJSONObject("settings");
    }

    /** The bodies accepted at a path, oldest first. */
    public List<JSONObject> received(String path) {
        List<JSONObject> bodies = mReceived.get(path);
        return bodies != null ? new ArrayList<>(bodies) : Collections.<JSONObject>emptyList();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            serve(exchange);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void serve(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        try {
            JSONObject body = new JSONObject(read(exchange.getRequestBody()));
            JSONObject app = mApps.get(body.optString("appKey"));
            if (app == null) throw new BadRequest(403, "unknown app key");
            if (path.equals("/api/agent/chat")) {
                keep(path, body);
                chat(exchange, app, body);
                return;
            }
            JSONObject data = answer(path, app, body);
            keep(path, body);
            send(exchange, 200, new JSONObject().put("success", true).put("data", data));
        } catch (BadRequest e) {
            send(exchange, e.code, new JSONObject().put("success", false).put("error", e.getMessage()));
        } catch (Exception e) {
            send(exchange, 400, new JSONObject().put("success", false).put("error", "bad request: " + e.getMessage()));
        }
    }

    private JSONObject answer(String path, JSONObject app, JSONObject body) throws Exception {
        switch (path) {
            case "/api/sdk/settings":
                return settings(app.getString("appKey"));
            case "/api/sdk/language": {
                JSONObject pack = app.getJSONObject("languages").optJSONObject(body.optString("language"));
                if (pack == null) throw new BadRequest(404, "no language pack for " + body.optString("language"));
                JSONObject data = new JSONObject().put("version", pack.getString("version"));
                // The strings are left out when the client already has this version.
                if (!pack.getString("version").equals(body.optString("version"))) {
                    data.put("strings", pack.getJSONObject("strings"));
                }
                return data;
            }
            case "/api/sdk/exposure":
                return stored(path, require(body, "strExposureList", "code", "count"));
            case "/api/sdk/track":
                return stored(path, body.has("logs") ? require(body, "logs", "message") : require(body, "errors", "code", "count"));
            case "/api/sdk/crash":
                return stored(path, require(body, "crashes", "stackTrace", "exceptionClass"));
            case "/api/sdk/screenshot": {
                require(body, "codes");
                byte[] image = image(body);
                return new JSONObject().put("stored", received(path).size() + 1)
                        .put("pageId", body.optString("pageId")).put("codes", body.getJSONArray("codes").length())
                        .put("bytes", image.length);
            }
            case "/api/community/suggest":
                return suggest(body);
            case "/api/agent/review":
                return review(app, body);
            default:
                throw new BadRequest(404, "no such path " + path);
        }
    }

    private JSONObject stored(String path, JSONArray items) throws Exception {
        return new JSONObject().put("stored", items.length()).put("total", received(path).size() + 1);
    }

    private JSONObject suggest(JSONObject body) throws Exception {
        if (body.optString("contributorId").isEmpty()) throw new BadRequest(400, "contributorId missing");
        JSONArray items = require(body, "suggestions", "stringId");
        int ratingCount = 0;
        int suggestionCount = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            boolean suggested = !item.optString("suggestedTranslation").isEmpty();
            int rating = item.optInt("rating", 0);
            if (rating < 0 || rating > 5) throw new BadRequest(400, "rating of " + item.getString("stringId") + " is not 1-5");
            if (!suggested && rating == 0) throw new BadRequest(400, "no suggestion or rating for " + item.getString("stringId"));
            if (suggested) suggestionCount++;
            if (rating > 0) ratingCount++;
        }
        if (body.has("screenshot")) image(body);
        return new JSONObject().put("ratingCount", ratingCount).put("suggestionCount", suggestionCount);
    }

    /** One item per string of the pack in the request's language. */
    private JSONObject review(JSONObject app, JSONObject body) throws Exception {
        byte[] image = image(body);
        String language = body.optString("language");
        JSONObject languages = app.getJSONObject("languages");
        JSONObject pack = languages.optJSONObject(language);
        JSONArray items = new JSONArray();
        if (pack != null) {
            JSONObject strings = pack.getJSONObject("strings");
            for (Iterator<String> ids = strings.keys(); ids.hasNext(); ) {
                String id = ids.next();
                JSONObject translations = new JSONObject();
                for (Iterator<String> lans = languages.keys(); lans.hasNext(); ) {
                    String lan = lans.next();
                    translations.put(lan, languages.getJSONObject(lan).getJSONObject("strings").optString(id));
                }
                items.put(new JSONObject().put("text", strings.getString(id)).put("stringId", id)
                        .put("severity", "info").put("translations", translations));
            }
        }
        return new JSONObject().put("items", items).put("summary", "Reviewed " + items.length() + " strings in "
                + language + " on a screenshot of " + image.length + " bytes");
    }

    /** Server-sent events: thinking, the string lookup the message asks for, the reply in parts. */
    private void chat(HttpExchange exchange, JSONObject app, JSONObject body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            String message = body.optString("message").trim();
            if (message.isEmpty()) {
                event(out, new JSONObject().put("type", "error").put("content", "message is empty"));
            } else {
                int turn = mChatTurns.merge(body.optString("sessionId"), 1, Integer::sum);
                event(out, new JSONObject().put("type", "thinking").put("thinking", "Reading message " + turn
                        + " of this session").put("timestamp", System.currentTimeMillis()));
                JSONObject languages = app.getJSONObject("languages");
                JSONArray ids = new JSONArray();
                JSONObject found = new JSONObject();
                for (Iterator<String> lans = languages.keys(); lans.hasNext(); ) {
                    String lan = lans.next();
                    JSONObject strings = languages.getJSONObject(lan).getJSONObject("strings");
                    for (Iterator<String> it = strings.keys(); it.hasNext(); ) {
                        String id = it.next();
                        if (!message.contains(id)) continue;
                        if (!found.has(id)) {
                            ids.put(id);
                            found.put(id, new JSONObject());
                        }
                        found.getJSONObject(id).put(lan, strings.getString(id));
                    }
                }
                if (ids.length() > 0) {
                    event(out, new JSONObject().put("type", "tool_call").put("toolName", "get_strings")
                            .put("toolArgs", new JSONObject().put("ids", ids)));
                    event(out, new JSONObject().put("type", "tool_result").put("toolName", "get_strings")
                            .put("toolResult", found));
                }
                String image = body.has("imageBase64")
                        ? "an image of " + Base64.getDecoder().decode(body.getString("imageBase64")).length + " bytes"
                        : "no image";
                event(out, new JSONObject().put("type", "message").put("content", "Got \"" + message + "\" ")
                        .put("timestamp", System.currentTimeMillis()));
                event(out, new JSONObject().put("type", "message").put("content", "with " + image + "."));
            }
            out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void event(OutputStream out, JSONObject event) throws IOException {
        out.write(("data: " + event + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** The array under key, each item holding the given fields; else a 400. */
    private static JSONArray require(JSONObject body, String key, String... fields) {
        JSONArray items = body.optJSONArray(key);
        if (items == null || items.length() == 0) throw new BadRequest(400, key + " missing or empty");
        for (int i = 0; i < items.length() && fields.length > 0; i++) {
            JSONObject item = items.optJSONObject(i);
            for (String field : fields) {
                if (item == null || !item.has(field) || item.optString(field).isEmpty()) {
                    throw new BadRequest(400, key + "[" + i + "]." + field + " missing");
                }
            }
        }
        return items;
    }

    private static byte[] image(JSONObject body) {
        try {
            byte[] image = Base64.getDecoder().decode(body.optString("screenshot"));
            if (image.length > 0) return image;
        } catch (IllegalArgumentException ignored) {
        }
        throw new BadRequest(400, "screenshot missing or not Base64");
    }

    private void keep(String path, JSONObject body) {
        mReceived.computeIfAbsent(path, p -> Collections.synchronizedList(new ArrayList<>())).add(body);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, JSONObject body) throws Exception {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static class BadRequest extends RuntimeException {
        final int code;

        BadRequest(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
