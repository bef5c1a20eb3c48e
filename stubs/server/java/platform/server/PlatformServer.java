package platform.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the platform's servers (constants, sign-in and the others that the SDK calls): one
 * small HTTP server on 127.0.0.1:18787, where res/xml/nmconfiguration.xml points the SDK. Each
 * area of the platform is an Api that registers its paths and constants; the answers are computed
 * from the requests and from what the server keeps.
 */
public final class PlatformServer {
    public static final int PORT = 18787;
    public static final String BASE = "http://127.0.0.1:" + PORT;

    /** One area of the platform: its paths, its constants and what it keeps. */
    public interface Api {
        void register(PlatformServer server);
    }

    /** A path's answer to a request. */
    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        public final String body;
        /** The body's bytes as they came, e.g. gzip-compressed. */
        public final byte[] raw;
        public final String clientIp;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            clientIp = exchange.getRemoteAddress().getAddress().getHostAddress();
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
            }
            raw = exchange.getRequestBody().readAllBytes();
            body = new String(raw, StandardCharsets.UTF_8);
            parseForm(exchange.getRequestURI().getRawQuery());
            String type = headers.getOrDefault("content-type", "");
            if (type.startsWith("application/json") && !body.isEmpty()) {
                try {
                    JSONObject json = new JSONObject(body);
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        params.put(key, json.get(key).toString());
                    }
                } catch (Exception e) {
                    // not an object: the handler reads the body itself
                }
            } else if (type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(body);
            }
        }

        private void parseForm(String form) {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        public String param(String name) {
            return params.getOrDefault(name, "");
        }
    }

    public static final class Response {
        final int status;
        final String contentType;
        final byte[] body;

        public Response(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }

        public static Response json(JSONObject body) {
            return new Response(200, "application/json; charset=utf-8", body.toString());
        }

        public static Response html(String body) {
            return new Response(200, "text/html; charset=utf-8", body);
        }

        public static Response status(int status, String message) {
            return new Response(status, "text/plain; charset=utf-8", message);
        }
    }

    private static PlatformServer running;

    private final HttpServer server;
    private final Map<String, Handler> handlers = new LinkedHashMap<>();
    private final Map<String, String> constants = new LinkedHashMap<>();
    private final Map<String, Object> settings = new HashMap<>();
    /** Each request as "METHOD path", oldest first. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private PlatformServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::serve);
        server.start();
        for (Api api : apis()) {
            api.register(this);
        }
    }

    /** The areas of the platform, one a line. */
    private static Api[] apis() {
        return new Api[]{
                new SessionApi(),
                new LogApi(),
                new ChannelApi(),
                new WebPageApi(),
                new PushApi(),
                new ProfileApi(),
                new AppleApi(),
                new TermsApi(),
                new ReviewApi(),
                new TwitterApi(),
                new EmailAuthApi(),
        };
    }

    /** Starts the server afresh: a running one is stopped first, so nothing that it kept stays. */
    public static synchronized PlatformServer start() throws IOException {
        if (running != null) {
            running.stop();
        }
        running = new PlatformServer();
        return running;
    }

    public static synchronized PlatformServer get() {
        return running;
    }

    public synchronized void stop() {
        server.stop(0);
        if (running == this) {
            running = null;
        }
    }

    /** The handler of a path; a path that ends with "/" takes every path under it. */
    public void route(String path, Handler handler) {
        handlers.put(path, handler);
    }

    /** A constant that the constants server gives, a path here made absolute. */
    public void constant(String key, String value) {
        constants.put(key, value.startsWith("/") ? BASE + value : value);
    }

    public Map<String, String> constants() {
        return constants;
    }

    /** A setting of the server, such as the country it sees the device in. */
    @SuppressWarnings("unchecked")
    public <T> T setting(String key, T defaultValue) {
        synchronized (settings) {
            return (T) settings.getOrDefault(key, defaultValue);
        }
    }

    public void set(String key, Object value) {
        synchronized (settings) {
            settings.put(key, value);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = new Request(exchange);
            requests.add(request.method + " " + request.path);
            Handler handler = handlers.get(request.path);
            for (Map.Entry<String, Handler> route : handlers.entrySet()) {
                if (handler == null && route.getKey().endsWith("/") && request.path.startsWith(route.getKey())) {
                    handler = route.getValue();
                }
            }
            response = handler == null ? Response.status(404, "no such path") : handler.handle(request);
        } catch (Exception e) {
            response = Response.status(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }
}
