// Stand-in for the pharmacy backend behind ServerAPIImpl: a loopback HTTP server on the JDK's
// com.sun.net.httpserver, serving /api/v2/... from the seed data in stubs/backend.
package stubbackend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubBackend {

    public static final int DEFAULT_PORT = 18080;
    // Addresses the app names outright (the OCR endpoint) are https on the default port; the
    // hosts file and trust store given to the JVM (pom.xml) lead them here
    static final int TLS_PORT = 443;
    static final String TLS_KEYSTORE = "stubs/tls/server.p12";
    static final char[] TLS_PASSWORD = "stubpass".toCharArray();
    static final String PREFIX = "/api/v2";

    static class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    // A body that is not JSON: an HTML page or a PNG
    static class Raw {
        final String type;
        final byte[] bytes;

        Raw(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    interface Handler {
        Object handle(Req req, Matcher m);
    }

    static class Route {
        final String method;
        final Pattern pattern;
        final boolean open;
        final Handler handler;

        Route(String method, String regex, boolean open, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.open = open;
            this.handler = handler;
        }
    }

    class Req {
        final HttpExchange ex;
        final String method;
        final String path;
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> cookies = new HashMap<>();
        final List<String> setCookies = new ArrayList<>();
        JsonElement body;
        Store.User user;

        Req(HttpExchange ex, String path) throws IOException {
            this.ex = ex;
            this.method = ex.getRequestMethod();
            this.path = path;
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    String k = eq < 0 ? pair : pair.substring(0, eq);
                    String v = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
                }
            }
            String cookieHeader = header("Cookie");
            for (String c : cookieHeader.split(";")) {
                int eq = c.indexOf('=');
                if (eq > 0) cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
            }
            byte[] bytes = ex.getRequestBody().readAllBytes();
            if (bytes.length > 0) {
                try {
                    body = new JsonParser().parse(new String(bytes, StandardCharsets.UTF_8));
                } catch (Exception e) {
                    throw new ApiError(400, "Неверный формат запроса");
                }
            }
            String token = header("user-token");
            Integer userId = token.isEmpty() ? null : store.tokens.get(token);
            user = userId != null ? store.users.get(userId) : store.userByKey(cookies.get("user_key"));
        }

        String header(String name) {
            String v = ex.getRequestHeaders().getFirst(name);
            return v == null ? "" : v;
        }

        String param(String name) {
            String v = query.get(name);
            return v == null ? "" : v;
        }

        int intParam(String name, int fallback) {
            try {
                return Integer.parseInt(param(name));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        JsonObject json() {
            if (body == null || !body.isJsonObject()) throw new ApiError(400, "Неверный формат запроса");
            return body.getAsJsonObject();
        }

        String str(String name) {
            JsonElement e = json().get(name);
            return e == null || e.isJsonNull() ? "" : e.getAsString();
        }

        Store.User requireUser() {
            if (user == null) throw new ApiError(401, "Требуется авторизация");
            return user;
        }

        int region() {
            int region = intParam("region", 0);
            if (region == 0) {
                try {
                    region = Integer.parseInt(header("region-id"));
                } catch (NumberFormatException ignored) {
                }
            }
            return region;
        }

        // Absolute address of this server as the client reached it, for pictures
        String base() {
            String host = header("Host");
            return "http://" + (host.isEmpty() ? "127.0.0.1:" + server.getAddress().getPort() : host) + PREFIX;
        }
    }

    final Store store;
    private final HttpServer server;
    private HttpsServer tlsServer;
    private final ExecutorService executor;
    private final List<Route> routes = new ArrayList<>();
    final Shop shop;
    final Accounts accounts;
    final Media media;

    private StubBackend(int port, Path seedDir) throws IOException {
        store = new Store(seedDir);
        shop = new Shop(this);
        accounts = new Accounts(this);
        media = new Media(this);
        shop.routes();
        accounts.routes();
        media.routes();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        // One thread: the data is plain collections, so requests are served one at a time
        executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "stub-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        log("listening on http://127.0.0.1:" + port + PREFIX + " (seed " + seedDir + ")");
        startTls();
    }

    // Without the key or the port (443 needs root) the backend runs without the OCR address
    private void startTls() {
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Paths.get(TLS_KEYSTORE))) {
                keys.load(in, TLS_PASSWORD);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, TLS_PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keyManagers.getKeyManagers(), null, null);
            tlsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), TLS_PORT), 0);
            tlsServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
            // Only the images:annotate context is served on this TLS server, with the certificate
            // from stubs/tls, whereas the real Vision service at that host answers with its own
            // certificate and offers more methods than this one.
            tlsServer.createContext("/v1/images:annotate", new Vision()::serve);
            tlsServer.setExecutor(executor);
            tlsServer.start();
            log("OCR at https://vision.googleapis.com/v1/images:annotate on 127.0.0.1:" + TLS_PORT);
        } catch (IOException | GeneralSecurityException e) {
            log("OCR address not served: " + e);
        }
    }

    /** Starts the backend on loopback with the seed files of stubs/backend (or -Dstubbackend.seed). */
    public static StubBackend start(int port) throws IOException {
        return new StubBackend(port, Paths.get(System.getProperty("stubbackend.seed", "stubs/backend")));
    }

    public void stop() {
        server.stop(0);
        if (tlsServer != null) tlsServer.stop(0);
        executor.shutdownNow();
    }

    /** The last SMS code sent to this phone (any format; digits are compared), or null. */
    public String smsCode(String phone) {
        return store.smsCodes.get(Accounts.digits(phone));
    }

    /** The code of the last password-reset link mailed to this e-mail, or null. */
    public String resetCode(String email) {
        return store.resetCodes.get(email);
    }

    /** The id of the user a push token was sent for (0: a guest), or null if it was not sent. */
    public Integer pushTokenUser(String token) {
        return store.pushTokens.get(token);
    }

    /** The feedback and call-back requests received, in order. */
    public List<JsonObject> feedback() {
        return store.feedback;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StubBackend backend = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        Thread.currentThread().join();
    }

    static void log(String text) {
        System.out.println("[stub backend] " + text);
    }

    void route(String method, String regex, Handler handler) {
        routes.add(new Route(method, regex, false, handler));
    }

    // Pictures and pages are fetched without the API headers (image loaders send none)
    void openRoute(String method, String regex, Handler handler) {
        routes.add(new Route(method, regex, true, handler));
    }

    private void serve(HttpExchange ex) throws IOException {
        int code = 200;
        Object result;
        Req req = null;
        try {
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith(PREFIX)) throw new ApiError(404, "Не найдено");
            path = path.substring(PREFIX.length());
            req = new Req(ex, path);
            result = null;
            boolean pathKnown = false;
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(path);
                if (!m.matches()) continue;
                pathKnown = true;
                if (!route.method.equals(req.method)) continue;
                if (!route.open) checkKeys(req);
                result = route.handler.handle(req, m);
                break;
            }
            if (result == null) {
                throw pathKnown ? new ApiError(405, "Метод не поддерживается") : new ApiError(404, "Не найдено");
            }
        } catch (ApiError e) {
            code = e.code;
            result = message(e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            result = message("Внутренняя ошибка сервера");
        }
        byte[] bytes;
        String type;
        if (result instanceof Raw) {
            bytes = ((Raw) result).bytes;
            type = ((Raw) result).type;
        } else {
            bytes = result.toString().getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        }
        if (req != null) {
            for (String c : req.setCookies) ex.getResponseHeaders().add("Set-Cookie", c);
        }
        send(ex, code, type, bytes);
    }

    // The answer's status, type and body (none when empty)
    static void send(HttpExchange ex, int code, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // The body of an error or a plain confirmation: {"message": text}
    static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    // Every API call carries the app's key; Basic auth, when sent, must be the configured one
    private void checkKeys(Req req) {
        if (!store.settings.api_key.equals(req.header("api-key"))) {
            throw new ApiError(403, "Неверный ключ API");
        }
        String auth = req.header("Authorization");
        if (!auth.isEmpty() && !auth.equals(store.settings.basic_auth)) {
            throw new ApiError(401, "Неверные данные авторизации");
        }
    }
}
