// Part of the API server stand-in (the app's server can't be had): see ApiServer.
package standin.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the app's API server, which can't be had: an HTTP server on 127.0.0.1 that answers the
 * endpoints the app calls, from an in-memory {@link Store} seeded from stubs/data/seed.json. The app
 * reaches it through NetworkUtils.resolveUrl, which maps the code's placeholder hosts (*.example) to
 * the address in the system property "essay.api.server" (see {@link #start}).
 * The signed-in user is the one whose session id comes in the "sessionid" cookie.
 */
public final class ApiServer {
    public static final String ADDRESS_PROPERTY = "essay.api.server";

    private final HttpServer server;
    public final Store store;

    private ApiServer(HttpServer server, Store store) {
        this.server = server;
        this.store = store;
    }

    /** Starts on the given port (0: any free one) and points the app's placeholder hosts at it. */
    public static ApiServer start(int port) throws IOException, org.json.JSONException {
        Store store = new Store(new JSONObject(new String(Files.readAllBytes(seedFile()), StandardCharsets.UTF_8)));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ApiServer api = new ApiServer(server, store);
        server.createContext("/", api::handle);
        server.start();
        store.live.begin();
        System.setProperty(ADDRESS_PROPERTY, "127.0.0.1:" + server.getAddress().getPort());
        return api;
    }

    private static Path seedFile() {
        Path dir = Paths.get("").toAbsolutePath();
        while (dir != null && !Files.exists(dir.resolve("stubs/data/seed.json"))) {
            dir = dir.getParent();
        }
        return dir == null ? Paths.get("stubs/data/seed.json") : dir.resolve("stubs/data/seed.json");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        store.live.end();
        System.clearProperty(ADDRESS_PROPERTY);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange);
        int status = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            Object result = Endpoints.dispatch(store, request);
            if (result instanceof Endpoints.Raw) {
                Endpoints.Raw raw = (Endpoints.Raw) result;
                status = raw.status;
                type = raw.contentType;
                body = raw.body;
                if (raw.setCookie != null) {
                    exchange.getResponseHeaders().add("Set-Cookie", raw.setCookie);
                }
                for (Map.Entry<String, String> header : raw.headers.entrySet()) {
                    exchange.getResponseHeaders().set(header.getKey(), header.getValue());
                }
            } else {
                body = String.valueOf(result).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            body = ("{\"message\":\"error\",\"data\":{\"name\":\"server_error\",\"description\":\""
                    + e.getClass().getSimpleName() + "\"}}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** One request: path, query and form parameters (urlencoded or multipart), uploaded files, cookies. */
    public static final class Request {
        public final String method;
        public final String path;
        /** The address the request came from. */
        public final String remoteAddress;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();
        public final Map<String, String> cookies = new HashMap<>();

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            remoteAddress = exchange.getRemoteAddress().getAddress().getHostAddress();
            parseQuery(exchange.getRequestURI().getRawQuery());
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookie != null) {
                for (String part : cookie.split(";")) {
                    int eq = part.indexOf('=');
                    if (eq > 0) {
                        cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                    }
                }
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim());
            } else if (body.length > 0) {
                parseQuery(new String(body, StandardCharsets.UTF_8));
            }
        }

        public String param(String name) {
            return params.get(name);
        }

        public long longParam(String name, long fallback) {
            try {
                return Long.parseLong(params.get(name));
            } catch (RuntimeException e) {
                return fallback;
            }
        }

        private void parseQuery(String query) {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        private void parseMultipart(byte[] body, String boundary) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split("--" + boundary)) {
                int headerEnd = part.indexOf("\r\n\r\n");
                if (headerEnd < 0) {
                    continue;
                }
                String headers = part.substring(0, headerEnd);
                String content = part.substring(headerEnd + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                int nameAt = headers.indexOf("name=\"");
                if (nameAt < 0) {
                    continue;
                }
                String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (headers.contains("filename=")) {
                    files.put(name, bytes);
                } else {
                    params.put(name, new String(bytes, StandardCharsets.UTF_8));
                }
            }
        }
    }
}
