/*
 * Stands in for the site's web server (https://www.caldavia.com, caldavia.com and the language
 * subdomains such as es.caldavia.com), which can't be had here. It listens on the loopback address,
 * port 443; the JVM that runs the app maps the site's host names to that address through the
 * project's hosts file (-Djdk.net.hosts.file=hosts) and trusts its certificate through the trust
 * store the build makes with keytool (target/stubserver/). It answers what the app calls:
 * - POST /api/do_action_POST, form field data=[{"action": ...}, ...]: a JSON array with one answer
 *   object per action, made from that action; every action is kept (actions());
 * - POST /api/do_action_POST as multipart/form-data (parts "file" and "data"): keeps the file
 *   (uploads()), serves it under /uploads/, and answers [{"url": ...}];
 * - the video upload (VideoUploader): POST /_/avupload/metadata_POST (form fields of a video: vid,
 *   clips as JSON text, each clip with its id and num_chunks) keeps the video's clips and answers
 *   [{"clip_id", "chunk"}] for each chunk it has not got yet; POST /_/avupload/chunk_POST (multipart:
 *   clip_id, chunk, file) keeps that chunk of a clip it was told of (chunks()); POST
 *   /_/avupload/video_status_POST (uuids as JSON text) answers {"uuids": [...]} with those of the
 *   videos it has every chunk of;
 * - POST /v2/mobile_ping on api.zentero.com (the Zentero client's JSON session_id, device_id and
 *   client_key): {"status": "ok"} with the session and device it was sent, or 400 when one is empty;
 * - any other POST (a page's webnodeServerCall, form fields): [{...the fields, "result": "success"}];
 * - any other path: a minimal HTML page for that path (header qprefetch: 1 marks a prefetch), or an
 *   image for image paths. Every page request and other POST is kept (pages()).
 */
package com.caldavia.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SiteServer {

    public static final String ACTION_PATH = "/api/do_action_POST";
    static final String ZENTERO_PING_PATH = "/v2/mobile_ping";
    public static final String UPLOAD_PATH = "/uploads/";
    /** The app calls https URLs without a port. */
    public static final int PORT = 443;

    /** The key and certificate the build makes with keytool (see pom.xml). */
    public static final String KEY_STORE_PROPERTY = "stubserver.keyStore";
    public static final String KEY_STORE_PASSWORD_PROPERTY = "stubserver.keyStorePassword";
    private static final String DEFAULT_KEY_STORE = "target/stubserver/site.p12";
    private static final String DEFAULT_KEY_STORE_PASSWORD = "stubserver";

    /** One action the app posted to /api/do_action_POST. */
    public static final class Action {
        public final String host;
        public final String name;
        public final JsonObject data;
        /** Request headers, names in lower case, first value each. */
        public final Map<String, String> headers;

        Action(String host, JsonObject data, Map<String, String> headers) {
            this.host = host;
            this.name = string(data, "action");
            this.data = data;
            this.headers = headers;
        }

        @Override
        public String toString() {
            return host + " " + data;
        }
    }

    /** One file the app uploaded as multipart form data. */
    public static final class Upload {
        public final String host;
        public final String fileName;
        public final byte[] bytes;
        public final JsonArray data;
        public final String url;

        Upload(String host, String fileName, byte[] bytes, JsonArray data, String url) {
            this.host = host;
            this.fileName = fileName;
            this.bytes = bytes;
            this.data = data;
            this.url = url;
        }
    }

    /** One request for any other path. */
    public static final class PageRequest {
        public final String host;
        public final String method;
        public final String path;
        public final String query;
        public final boolean prefetch;
        public final Map<String, String> headers;

        PageRequest(String host, String method, String path, String query, Map<String, String> headers) {
            this.host = host;
            this.method = method;
            this.path = path;
            this.query = query;
            this.prefetch = "1".equals(headers.get("qprefetch"));
            this.headers = headers;
        }

        @Override
        public String toString() {
            return method + " " + host + path + (query == null ? "" : "?" + query) + (prefetch ? " (prefetch)" : "");
        }
    }

    /** One chunk of a video clip the app uploaded. */
    public static final class Chunk {
        public final String clipId;
        public final int number;
        public final byte[] bytes;

        Chunk(String clipId, int number, byte[] bytes) {
            this.clipId = clipId;
            this.number = number;
            this.bytes = bytes;
        }
    }

    public static final String VIDEO_PATH = "/_/avupload/";

    private final List<Action> actions = new ArrayList<>();
    /** Each video's clips by vid, and each clip's chunk count by clip id, as the metadata posts said. */
    private final Map<String, List<String>> videoClips = new LinkedHashMap<>();
    private final Map<String, Integer> clipChunks = new LinkedHashMap<>();
    private final List<Chunk> chunks = new ArrayList<>();
    private final List<Upload> uploads = new ArrayList<>();
    private final List<PageRequest> pages = new ArrayList<>();

    private HttpsServer server;
    private ExecutorService executor;
    /** Set when run on its own (main): each kept request is also printed. */
    private boolean print;

    /** Starts a server with the key store named by the system properties (or the build's default). */
    public static SiteServer start() throws IOException {
        SiteServer siteServer = new SiteServer();
        siteServer.listen(System.getProperty(KEY_STORE_PROPERTY, DEFAULT_KEY_STORE),
                System.getProperty(KEY_STORE_PASSWORD_PROPERTY, DEFAULT_KEY_STORE_PASSWORD));
        return siteServer;
    }

    private void listen(String keyStorePath, String password) throws IOException {
        SSLContext sslContext;
        try (InputStream in = new FileInputStream(keyStorePath)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password.toCharArray());
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), null, null);
            // Under Robolectric the first security provider changes (Conscrypt) between tests; making
            // an engine now sets up the JDK's TLS tables with the providers this context came from.
            sslContext.createSSLEngine();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Can't use key store " + keyStorePath, e);
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /** Every action received so far, in arrival order. */
    public synchronized List<Action> actions() {
        return new ArrayList<>(actions);
    }

    /** The actions received so far with this name. */
    public synchronized List<Action> actions(String name) {
        List<Action> named = new ArrayList<>();
        for (Action action : actions) {
            if (name.equals(action.name)) {
                named.add(action);
            }
        }
        return named;
    }

    /** Waits up to timeoutMillis for an action with this name; null if none came. */
    public synchronized Action awaitAction(String name, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            List<Action> named = actions(name);
            if (!named.isEmpty()) {
                return named.get(0);
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    public synchronized List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    public synchronized List<Chunk> chunks() {
        return new ArrayList<>(chunks);
    }

    public synchronized List<PageRequest> pages() {
        return new ArrayList<>(pages);
    }

    private synchronized void keep(Action action) {
        actions.add(action);
        if (print) {
            System.out.println("action " + action);
        }
        notifyAll();
    }

    private synchronized Upload keep(String host, String fileName, byte[] bytes, JsonArray data) {
        String url = "https://" + host + UPLOAD_PATH + (uploads.size() + 1) + "/" + fileName;
        Upload upload = new Upload(host, fileName, bytes, data, url);
        uploads.add(upload);
        notifyAll();
        return upload;
    }

    private synchronized void keep(PageRequest page) {
        pages.add(page);
        if (print) {
            System.out.println("page " + page);
        }
        notifyAll();
    }

    private synchronized Upload uploadAt(String path) {
        for (Upload upload : uploads) {
            if (upload.url.endsWith(path)) {
                return upload;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = host(exchange);
            String path = exchange.getRequestURI().getPath();
            Map<String, String> headers = headers(exchange.getRequestHeaders());
            byte[] body = readAll(exchange.getRequestBody());
            if (ACTION_PATH.equals(path) && "POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                String contentType = headers.getOrDefault("content-type", "");
                if (contentType.toLowerCase(Locale.US).startsWith("multipart/form-data")) {
                    handleUpload(exchange, host, contentType, body);
                } else {
                    handleActions(exchange, host, headers, body);
                }
                return;
            }
            if (path.startsWith(VIDEO_PATH) && "POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                handleVideo(exchange, path.substring(VIDEO_PATH.length()), headers.getOrDefault("content-type", ""), body);
                return;
            }
            keep(new PageRequest(host, exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(), headers));
            if (path.startsWith(UPLOAD_PATH)) {
                Upload upload = uploadAt(path);
                if (upload == null) {
                    send(exchange, 404, "text/plain", ("No upload at " + path).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, contentTypeOf(upload.fileName), upload.bytes);
                }
            } else if (ZENTERO_PING_PATH.equals(path) && "POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                handleZenteroPing(exchange, body);
            } else if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                JsonObject answer = new JsonObject();
                for (Map.Entry<String, String> field : parseForm(new String(body, StandardCharsets.UTF_8)).entrySet()) {
                    answer.addProperty(field.getKey(), field.getValue());
                }
                answer.addProperty("result", "success");
                JsonArray answers = new JsonArray();
                answers.add(answer);
                send(exchange, 200, "application/json", answers.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith(".svg")) {
                send(exchange, 200, "image/svg+xml", svg(path).getBytes(StandardCharsets.UTF_8));
            } else if (isRasterImage(path)) {
                send(exchange, 200, "image/png", png(path));
            } else {
                boolean prefetch = "1".equals(headers.get("qprefetch"));
                send(exchange, 200, "text/html; charset=utf-8", page(host, path, prefetch).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** The Zentero client's ping: JSON with session_id, device_id and client_key, none empty. */
    private void handleZenteroPing(HttpExchange exchange, byte[] body) throws IOException {
        JsonObject ping = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject answer = new JsonObject();
        for (String key : new String[] {"session_id", "device_id", "client_key"}) {
            if (string(ping, key).isEmpty()) {
                answer.addProperty("error", key + " is empty");
                send(exchange, 400, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        answer.addProperty("status", "ok");
        answer.addProperty("session_id", string(ping, "session_id"));
        answer.addProperty("device_id", string(ping, "device_id"));
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** data=[{"action": ...}, ...] as application/x-www-form-urlencoded. */
    private void handleActions(HttpExchange exchange, String host, Map<String, String> headers, byte[] body)
            throws IOException {
        Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
        String data = form.get("data");
        if (data == null) {
            send(exchange, 400, "text/plain", "Missing form field data".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonArray answers = new JsonArray();
        for (JsonElement element : JsonParser.parseString(data).getAsJsonArray()) {
            JsonObject action = element.getAsJsonObject();
            keep(new Action(host, action, headers));
            answers.add(answer(host, action));
        }
        send(exchange, 200, "application/json", answers.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Parts "file" (the image) and "data" (the JSON array of actions). */
    private void handleUpload(HttpExchange exchange, String host, String contentType, byte[] body) throws IOException {
        Map<String, Part> parts = parts(contentType, body);
        Part file = parts.get("file");
        if (file == null) {
            send(exchange, 400, "text/plain", "Missing part file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String fileName = file.fileName != null && !file.fileName.isEmpty() ? file.fileName : "upload";
        JsonArray data = parts.containsKey("data")
                ? JsonParser.parseString(parts.get("data").text()).getAsJsonArray() : new JsonArray();
        Upload upload = keep(host, fileName, file.bytes, data);
        JsonArray answers = new JsonArray();
        if (data.size() == 0) {
            data.add(new JsonObject());
        }
        for (JsonElement element : data) {
            JsonObject action = element.getAsJsonObject();
            keep(new Action(host, action, headers(exchange.getRequestHeaders())));
            JsonObject answer = new JsonObject();
            answer.addProperty("action", string(action, "action"));
            answer.addProperty("result", "success");
            answer.addProperty("url", upload.url);
            answers.add(answer);
        }
        send(exchange, 200, "application/json", answers.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** metadata_POST, chunk_POST and video_status_POST of the video upload. */
    private void handleVideo(HttpExchange exchange, String call, String contentType, byte[] body) throws IOException {
        JsonElement answer;
        synchronized (this) {
            if (call.equals("chunk_POST")) {
                Map<String, Part> parts = parts(contentType, body);
                String clipId = parts.containsKey("clip_id") ? parts.get("clip_id").text() : "";
                int number = parts.containsKey("chunk") ? Integer.parseInt(parts.get("chunk").text()) : 0;
                Integer count = clipChunks.get(clipId);
                if (count == null || number < 1 || number > count || !parts.containsKey("file")) {
                    send(exchange, 400, "text/plain", ("No chunk " + number + " of clip " + clipId).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                chunks.add(new Chunk(clipId, number, parts.get("file").bytes));
                JsonObject got = new JsonObject();
                got.addProperty("clip_id", clipId);
                got.addProperty("chunk", number);
                got.addProperty("size", parts.get("file").bytes.length);
                answer = got;
            } else {
                Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
                if (call.equals("metadata_POST")) {
                    List<String> clipIds = new ArrayList<>();
                    JsonArray missing = new JsonArray();
                    for (JsonElement element : JsonParser.parseString(form.getOrDefault("clips", "[]")).getAsJsonArray()) {
                        JsonObject clip = element.getAsJsonObject();
                        String clipId = string(clip, "id");
                        clipIds.add(clipId);
                        clipChunks.put(clipId, clip.get("num_chunks").getAsInt());
                        for (int number : missingChunks(clipId)) {
                            JsonObject chunk = new JsonObject();
                            chunk.addProperty("clip_id", clipId);
                            chunk.addProperty("chunk", number);
                            missing.add(chunk);
                        }
                    }
                    videoClips.put(form.getOrDefault("vid", ""), clipIds);
                    answer = missing;
                } else if (call.equals("video_status_POST")) {
                    JsonArray uploaded = new JsonArray();
                    for (JsonElement vid : JsonParser.parseString(form.getOrDefault("uuids", "[]")).getAsJsonArray()) {
                        List<String> clipIds = videoClips.get(vid.getAsString());
                        boolean complete = clipIds != null;
                        for (String clipId : clipIds != null ? clipIds : new ArrayList<String>()) {
                            complete &= missingChunks(clipId).isEmpty();
                        }
                        if (complete) {
                            uploaded.add(vid);
                        }
                    }
                    JsonObject status = new JsonObject();
                    status.add("uuids", uploaded);
                    answer = status;
                } else {
                    send(exchange, 404, "text/plain", ("No video call " + call).getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            notifyAll();
        }
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The numbers of the clip's chunks not received yet. */
    private List<Integer> missingChunks(String clipId) {
        List<Integer> missing = new ArrayList<>();
        for (int number = 1; number <= clipChunks.getOrDefault(clipId, 0); number++) {
            boolean got = false;
            for (Chunk chunk : chunks) {
                got |= chunk.clipId.equals(clipId) && chunk.number == number;
            }
            if (!got) {
                missing.add(number);
            }
        }
        return missing;
    }

    /** One part of a multipart/form-data body. */
    private static final class Part {
        final String fileName;
        final byte[] bytes;

        Part(String fileName, byte[] bytes) {
            this.fileName = fileName;
            this.bytes = bytes;
        }

        String text() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, Part> parts(String contentType, byte[] body) {
        String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 maps each byte to one char, so the file's bytes come back unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        Map<String, Part> parts = new LinkedHashMap<>();
        int start = text.indexOf(delimiter);
        while (start >= 0 && !text.startsWith(delimiter + "--", start)) {
            int headersStart = text.indexOf("\r\n", start) + 2;
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            int next = text.indexOf("\r\n" + delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String partHeaders = text.substring(headersStart, headersEnd);
            byte[] content = text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            parts.put(dispositionValue(partHeaders, "name"), new Part(dispositionValue(partHeaders, "filename"), content));
            start = next + 2;
        }
        return parts;
    }

    /** The answer object for one action, in the shape its caller reads. */
    private JsonObject answer(String host, JsonObject action) {
        String name = string(action, "action");
        switch (name) {
            case "google_sign_in_sign_up_with_id_token":
                return signIn(action, "google_id_token");
            case "google_auto_login":
                return signIn(action, "auth_code");
            case "email_password_auto_login":
                return signIn(action, "email", "password");
            case "prefetch_urls":
                return prefetchUrls(host, action);
            case "add_question_with_bar": {
                JsonObject answer = success(name);
                String text = string(action, "question_text");
                // A text that asks two questions is turned back, with no continue text: it is not taken as it is.
                if (text.indexOf('?') < text.lastIndexOf('?')) {
                    answer.addProperty("question_resistance", true);
                    answer.addProperty("qr_fix_title", "Ask one question at a time");
                    return answer;
                }
                answer.addProperty("url", "https://" + host + "/" + slug(text));
                answer.addProperty("target", "current");
                return answer;
            }
            default: {
                // Logs and the calls a page names itself: the request's fields come back with the
                // result, so a caller that reads back what it sent (a draft's text, its id) finds it.
                JsonObject answer = action.deepCopy();
                answer.addProperty("result", "success");
                return answer;
            }
        }
    }

    /** Signs in when every credential the action names is given; otherwise says which is missing. */
    private static JsonObject signIn(JsonObject action, String... credentials) {
        JsonObject answer = new JsonObject();
        answer.addProperty("action", string(action, "action"));
        for (String credential : credentials) {
            if (string(action, credential).isEmpty()) {
                answer.addProperty("result", "failure");
                answer.addProperty("code", "missing_" + credential);
                return answer;
            }
        }
        answer.addProperty("result", "success");
        if (action.has("email")) {
            answer.addProperty("email", string(action, "email"));
        }
        return answer;
    }

    /** urls: [{url, prefetch_type}] gives data: [{url, html}] in the same order. */
    private static JsonObject prefetchUrls(String host, JsonObject action) {
        JsonObject answer = success(string(action, "action"));
        JsonArray data = new JsonArray();
        JsonArray urls = action.has("urls") ? action.getAsJsonArray("urls") : new JsonArray();
        for (JsonElement element : urls) {
            String url = string(element.getAsJsonObject(), "url");
            URI uri = URI.create(url);
            String pageHost = uri.getHost() != null ? uri.getHost() : host;
            String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
            JsonObject item = new JsonObject();
            item.addProperty("url", url);
            item.addProperty("html", page(pageHost, path, true));
            data.add(item);
        }
        answer.add("data", data);
        return answer;
    }

    private static JsonObject success(String name) {
        JsonObject answer = new JsonObject();
        answer.addProperty("action", name);
        answer.addProperty("result", "success");
        return answer;
    }

    /** A minimal page for the path; the prefetch mark tells a prefetched copy from a load. */
    static String page(String host, String path, boolean prefetch) {
        String p = escape(path);
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + escape(host) + p + "</title></head>\n"
                + "<body data-host=\"" + escape(host) + "\" data-path=\"" + p + "\""
                + (prefetch ? " data-prefetched=\"1\"" : "") + ">"
                + "<main><h1>" + p + "</h1></main></body></html>\n";
    }

    private static String svg(String path) {
        return "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"24\" height=\"24\" viewBox=\"0 0 24 24\">"
                + "<title>" + escape(path) + "</title><rect x=\"4\" y=\"4\" width=\"16\" height=\"16\" rx=\"3\"/></svg>";
    }

    /** A 48x48 square in a colour drawn from the path. */
    private static byte[] png(String path) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
        int rgb = new Color(path.hashCode() & 0xffffff).getRGB();
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static boolean isRasterImage(String path) {
        String lower = path.toLowerCase(Locale.US);
        return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")
                || lower.endsWith(".gif") || lower.endsWith(".webp");
    }

    private static String contentTypeOf(String fileName) {
        String type = URLConnection.guessContentTypeFromName(fileName);
        return type != null ? type : "application/octet-stream";
    }

    // ------------------------------------------------------------------------------------------

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            return "www.caldavia.com";
        }
        int colon = host.indexOf(':');
        return colon >= 0 ? host.substring(0, colon) : host;
    }

    private static Map<String, String> headers(Headers requestHeaders) {
        Map<String, String> headers = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : requestHeaders.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                headers.put(entry.getKey().toLowerCase(Locale.US), entry.getValue().get(0));
            }
        }
        return Collections.unmodifiableMap(headers);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    /** name="x" or filename="y" out of a part's Content-Disposition header. */
    private static String dispositionValue(String partHeaders, String key) {
        for (String line : partHeaders.split("\r\n")) {
            if (!line.toLowerCase(Locale.US).startsWith("content-disposition:")) {
                continue;
            }
            for (String param : line.substring(line.indexOf(':') + 1).split(";")) {
                String trimmed = param.trim();
                if (trimmed.startsWith(key + "=")) {
                    String value = trimmed.substring(key.length() + 1);
                    return value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2
                            ? value.substring(1, value.length() - 1) : value;
                }
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    private static String slug(String text) {
        String slug = text.trim().replaceAll("[^\\p{L}\\p{N}]+", "-").replaceAll("^-|-$", "");
        return slug.isEmpty() ? "question" : slug;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Runs the stand-in on its own until the process is stopped. */
    public static void main(String[] args) throws Exception {
        SiteServer siteServer = start();
        siteServer.print = true;
        Runtime.getRuntime().addShutdownHook(new Thread(siteServer::stop));
        System.out.println("Stand-in for https://www.caldavia.com listening on "
                + InetAddress.getLoopbackAddress().getHostAddress() + ":" + PORT);
        Thread.currentThread().join();
    }
}
