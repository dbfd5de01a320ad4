package com.alrebex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * A stand-in for the ad, setting and offer-wall servers, NOT the real service.
 * <p>
 * One small HTTP server on 127.0.0.1 that lets the SDK's code run: it answers every endpoint from the data
 * files under stubs/data/ (see stubs/README.md), serves the creatives under stubs/data/creative/ and keeps
 * every request it was sent, so that a test or a run can read back what the SDK did. It has no ad logic:
 * the only thing it does with an answer is to cut the offer list of /sdk/v1 to the requested count.
 * <p>
 * {@link #start()} points the SDK at it through the system property {@code alrebex.server}.
 */
public final class StubServer {

    public static final String SERVER_PROPERTY = "alrebex.server";
    public static final String EMPTY_ANSWER = "{\"code\":0,\"msg\":\"ok\",\"data\":[]}";

    private static final String[] KEYS = {"unit_id", "user_id", "app_id"};

    /** One request the server was sent. */
    public static final class Request {
        public final String method;
        public final String path;
        /** Query string parameters merged with the JSON or form body's fields (nested JSON kept as text). */
        public final Map<String, String> params;
        public final String body;

        Request(String method, String path, Map<String, String> params, String body) {
            this.method = method;
            this.path = path;
            this.params = Collections.unmodifiableMap(params);
            this.body = body;
        }

        public String param(String name) {
            return params.get(name);
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params;
        }
    }

    private static final List<Request> REQUESTS = new CopyOnWriteArrayList<>();
    private static final Map<String, String> DATA = new ConcurrentHashMap<>();
    private static final File DATA_DIR = new File("stubs/data");
    private static HttpServer server;
    private static String baseUrl;

    private StubServer() {
    }

    /** Starts on a free port (if not running yet), forgets earlier requests and answers, returns the base URL. */
    public static String start() throws IOException {
        return start(0);
    }

    public static synchronized String start(int port) throws IOException {
        REQUESTS.clear();
        DATA.clear();
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", StubServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        System.setProperty(SERVER_PROPERTY, baseUrl);
        return baseUrl;
    }

    public static synchronized String baseUrl() {
        return baseUrl;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            System.clearProperty(SERVER_PROPERTY);
        }
    }

    /** The requests sent to {@code path} or below it (e.g. "/sdk/v1", "/track"), oldest first. */
    public static List<Request> requests(String path) {
        String p = normalize(path);
        List<Request> result = new ArrayList<>();
        for (Request r : REQUESTS) {
            if (r.path.equals(p) || r.path.startsWith(p.endsWith("/") ? p : p + "/")) {
                result.add(r);
            }
        }
        return result;
    }

    /**
     * Replaces the answer for one endpoint and key (a unit, user or app id, or "default"), as a data file
     * would: the whole answer, e.g. {"code":0,"msg":"ok","data":[...]}; {server} is replaced as well.
     */
    public static void setData(String path, String key, String json) {
        DATA.put(normalize(path) + "#" + key, json);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
    }

    private static String normalize(String path) {
        return path.startsWith("/") ? path : "/" + path;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            String trimmed = body.trim();
            if (trimmed.startsWith("{")) {
                for (Map.Entry<String, String> e : Json.object(trimmed).entrySet()) {
                    params.put(e.getKey(), Json.text(e.getValue()));
                }
            } else if (!trimmed.isEmpty()) {
                parseForm(trimmed, params);
            }
            REQUESTS.add(new Request(exchange.getRequestMethod(), path, params, body));

            String[] segments = path.substring(1).split("/");
            if (segments[0].equals("creative")) {
                File file = new File(new File(DATA_DIR, "creative"), path.substring("/creative/".length()));
                if (!file.isFile()) {
                    send(exchange, 404, "text/plain", new byte[0]);
                } else {
                    send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                }
                return;
            }
            if (segments[0].equals("track")) {
                send(exchange, 200, "text/plain", new byte[0]);
                return;
            }
            String answer = answer(path, params);
            send(exchange, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String answer(String path, Map<String, String> params) throws IOException {
        String key = null;
        for (String name : KEYS) {
            String value = params.get(name);
            if (value != null && !value.isEmpty()) {
                key = value;
                break;
            }
        }
        String answer = key == null ? null : data(path, key);
        if (answer == null) {
            answer = data(path, "default");
        }
        if (answer == null) {
            return EMPTY_ANSWER;
        }
        answer = answer.replace("{server}", baseUrl);
        if (path.equals("/sdk/v1")) {
            answer = firstOffers(answer, params.get("count"));
        }
        return answer;
    }

    private static String data(String path, String key) throws IOException {
        String json = DATA.get(path + "#" + key);
        if (json != null) {
            return json;
        }
        File file = new File(DATA_DIR, path.substring(1) + "/" + key + ".json");
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    /** Keeps the first {@code count} entries (default 1) of the answer's "data" array. */
    private static String firstOffers(String answer, String count) {
        int n = 1;
        try {
            if (count != null) {
                n = Integer.parseInt(count.trim());
            }
        } catch (NumberFormatException ignored) {
        }
        Map<String, String> fields = Json.object(answer.trim());
        String data = fields.get("data");
        if (data == null || !data.startsWith("[")) {
            return answer;
        }
        List<String> offers = Json.array(data);
        fields.put("data", "[" + String.join(",", offers.subList(0, Math.max(0, Math.min(n, offers.size())))) + "]");
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(Json.quote(e.getKey())).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=utf-8";
        if (n.endsWith(".js")) return "application/javascript";
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Just enough JSON to read a request body and cut an offer list: values are kept as their JSON text. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        /** The fields of a JSON object, each value as its JSON text. */
        static Map<String, String> object(String text) {
            Json p = new Json(text);
            Map<String, String> fields = new LinkedHashMap<>();
            p.expect('{');
            if (p.peek() == '}') {
                return fields;
            }
            do {
                p.ws();
                String name = text(p.value());
                p.expect(':');
                fields.put(name, p.value());
            } while (p.next(',', '}'));
            return fields;
        }

        /** The elements of a JSON array, each as its JSON text. */
        static List<String> array(String text) {
            Json p = new Json(text);
            List<String> items = new ArrayList<>();
            p.expect('[');
            if (p.peek() == ']') {
                return items;
            }
            do {
                items.add(p.value());
            } while (p.next(',', ']'));
            return items;
        }

        /** A JSON string's content; any other value's text as it is. */
        static String text(String value) {
            if (!value.startsWith("\"")) {
                return value;
            }
            StringBuilder sb = new StringBuilder();
            for (int k = 1; k < value.length() - 1; k++) {
                char c = value.charAt(k);
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                c = value.charAt(++k);
                switch (c) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(value.substring(k + 1, k + 5), 16)); k += 4; break;
                    default: sb.append(c);
                }
            }
            return sb.toString();
        }

        static String quote(String s) {
            return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private char peek() {
            ws();
            return s.charAt(i);
        }

        private void expect(char c) {
            if (peek() != c) {
                throw new IllegalArgumentException("expected '" + c + "' at " + i + " in " + s);
            }
            i++;
        }

        /** Consumes ',' (true) or the closing character (false). */
        private boolean next(char comma, char close) {
            char c = peek();
            if (c != comma && c != close) {
                throw new IllegalArgumentException("expected '" + comma + "' or '" + close + "' at " + i);
            }
            i++;
            return c == comma;
        }

        /** Skips one value and returns its text. */
        private String value() {
            ws();
            int start = i;
            char c = s.charAt(i);
            if (c == '"') {
                for (i++; s.charAt(i) != '"'; i++) {
                    if (s.charAt(i) == '\\') {
                        i++;
                    }
                }
                i++;
            } else if (c == '{' || c == '[') {
                int depth = 0;
                do {
                    char d = s.charAt(i);
                    if (d == '"') {
                        value();
                        continue;
                    }
                    if (d == '{' || d == '[') depth++;
                    if (d == '}' || d == ']') depth--;
                    i++;
                } while (depth > 0);
            } else {
                while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) {
                    i++;
                }
            }
            return s.substring(start, i);
        }
    }
}
