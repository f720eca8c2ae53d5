/*
 * Stand-in for the app's backend, which cannot be had here (see README). JDK only: an HTTP server
 * on 127.0.0.1 whose data lives in memory, seeded from stubs/server/data.json. Each area of the API
 * registers its routes from its own class; what no machine here has gets the plainest stand-in
 * (the OTP "e-mail" is printed to this log, the insurer's back office is one endpoint).
 *
 * Run: javac -d target/stub-server $(find stubs/server/src -name '*.java')
 *      java -cp target/stub-server stubserver.StubServer [port] [data file]
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class StubServer {
    public static final String API_KEY = "YOUR_API_KEY";
    /** The key OTPActivity signs its requests with. */
    public static final String CLIENT_KEY = "YOUR_CLIENT_KEY";

    /** What a route does; the object it returns is sent as JSON with status 200. */
    public interface Handler {
        Object handle(Exchange exchange) throws Exception;
    }

    /** An answer other than 200 JSON: the status and the message the app shows. */
    public static final class ApiError extends RuntimeException {
        final int code;

        public ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A body sent as it is. */
    public static final class Raw {
        final String contentType;
        final byte[] bytes;

        public Raw(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final boolean keyed;
        final Handler handler;

        Route(String method, String pattern, boolean keyed, Handler handler) {
            this.method = method;
            this.parts = pattern.split("/");
            this.keyed = keyed;
            this.handler = handler;
        }
    }

    private final Map<String, Object> seed;
    private final List<Route> routes = new ArrayList<>();
    private Map<String, Object> data;
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> tokens = new LinkedHashMap<>();
    private HttpServer http;
    private String base = "http://127.0.0.1";

    @SuppressWarnings("unchecked")
    public StubServer(Path dataFile) throws IOException {
        seed = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        reset();
        route("GET", "/files/*", true, ex -> {
            byte[] bytes = files.get(ex.pathArgs.get(0));
            if (bytes == null) throw new ApiError(404, "File tidak ditemukan");
            return new Raw("image/jpeg", bytes);
        });
        route("GET", "/images/*", false, ex -> new Raw("image/png", png(ex.pathArgs.get(0))));
        AccountApi.register(this);
        ContentApi.register(this);
        ServicesApi.register(this);
        PlaceApi.register(this);
        ClaimApi.register(this);
        FollowUpApi.register(this);
        PhotoClaimApi.register(this);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8480;
        Path dataFile = Paths.get(args.length > 1 ? args[1] : "stubs/server/data.json");
        new StubServer(dataFile).start(port);
        System.out.println("[server] listening on http://127.0.0.1:" + port);
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + port;
        http.createContext("/", raw -> {
            Exchange ex = new Exchange(raw);
            int code = 200;
            String type = "application/json; charset=utf-8";
            byte[] body;
            try {
                Object answer = dispatch(ex);
                if (answer instanceof Raw) {
                    type = ((Raw) answer).contentType;
                    body = ((Raw) answer).bytes;
                } else {
                    body = Json.write(answer).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
                }
            } catch (ApiError e) {
                code = e.code;
                body = Json.write(error(e.getMessage())).getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                e.printStackTrace();
                code = 500;
                body = Json.write(error("Terjadi kesalahan pada server: " + e)).getBytes(StandardCharsets.UTF_8);
            }
            System.out.println("[server] " + ex.method + " " + ex.path + " " + code);
            ex.send(code, type, body);
        });
        http.start();
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    /** Back to the seed data: no uploads, no sessions, no tickets. */
    public synchronized void reset() {
        data = Json.copy(seed);
        files.clear();
        tokens.clear();
    }

    public String base() {
        return base;
    }

    /** Adds a route; "*" in the pattern matches one path segment. Keyed routes need the API key. */
    public void route(String method, String pattern, boolean keyed, Handler handler) {
        routes.add(new Route(method, pattern, keyed, handler));
    }

    private synchronized Object dispatch(Exchange ex) throws Exception {
        String[] parts = ex.path.split("/");
        boolean pathFound = false;
        for (Route route : routes) {
            if (route.parts.length != parts.length) continue;
            List<String> args = new ArrayList<>();
            boolean match = true;
            for (int i = 0; i < parts.length && match; i++) {
                if (route.parts[i].equals("*")) args.add(parts[i]);
                else match = route.parts[i].equals(parts[i]);
            }
            if (!match) continue;
            pathFound = true;
            if (!route.method.equals(ex.method)) continue;
            if (route.keyed && !API_KEY.equals(ex.header("X-API-Key")) && !API_KEY.equals(ex.param("apiKey")))
                throw new ApiError(401, "API key tidak valid");
            ex.pathArgs.addAll(args);
            return route.handler.handle(ex);
        }
        throw new ApiError(pathFound ? 405 : 404, "Tidak ditemukan: " + ex.method + " " + ex.path);
    }

    // For the areas and for tests.

    public static Map<String, Object> error(String message) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("status", "error");
        error.put("message", message);
        return error;
    }

    public static Map<String, Object> success(String message) {
        Map<String, Object> ok = new LinkedHashMap<>();
        ok.put("status", "success");
        ok.put("message", message);
        return ok;
    }

    /** A time as the API writes it, "yyyy-MM-dd HH:mm:ss". */
    public static String date(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    public static String now() {
        return date(new Date());
    }

    /** A top-level part of the data. */
    @SuppressWarnings("unchecked")
    public synchronized <T> T get(String key) {
        return (T) data.get(key);
    }

    /** A top-level list of the data, made empty when the data file has none. */
    @SuppressWarnings("unchecked")
    public synchronized List<Map<String, Object>> list(String key) {
        return (List<Map<String, Object>>) data.computeIfAbsent(key, k -> new ArrayList<>());
    }

    /** The first item of a list whose field equals the value (compared as text), or null. */
    public synchronized Map<String, Object> find(String key, String field, Object value) {
        for (Map<String, Object> item : list(key)) {
            if (String.valueOf(item.get(field)).equals(String.valueOf(value))) return item;
        }
        return null;
    }

    /** The items of a list whose field equals the value (compared as text), in a new list. */
    public synchronized List<Map<String, Object>> findAll(String key, String field, Object value) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> item : list(key)) {
            if (String.valueOf(item.get(field)).equals(String.valueOf(value))) items.add(item);
        }
        return items;
    }

    /** The next id of a list: one more than the largest. */
    public synchronized long nextId(String key) {
        long max = 0;
        for (Map<String, Object> item : list(key)) max = Math.max(max, ((Number) item.get("id")).longValue());
        return max + 1;
    }

    /** Starts a session for the account and gives its access token. */
    public synchronized String signIn(Map<String, Object> account) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        return token;
    }

    /** The account of the request's bearer token, or null. */
    public synchronized Map<String, Object> account(Exchange ex) {
        String auth = ex.header("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
    }

    public Map<String, Object> requireAccount(Exchange ex) {
        Map<String, Object> account = account(ex);
        if (account == null) throw new ApiError(401, "Silakan masuk terlebih dahulu");
        return account;
    }

    /** Keeps an upload and gives the URL it is served back under. */
    public synchronized String storeFile(Exchange.Upload upload) {
        String id = UUID.randomUUID() + ".jpg";
        files.put(id, upload.bytes);
        return base + "/files/" + id;
    }

    /** The bytes behind a URL that storeFile gave, or null. */
    public synchronized byte[] file(String url) {
        return url == null ? null : files.get(url.substring(url.lastIndexOf('/') + 1).replaceAll("\\?.*", ""));
    }

    /** A 160x90 PNG of one colour picked by the name: the stand-in for the backend's pictures. */
    static byte[] png(String name) throws IOException {
        int w = 160, h = 90, rgb = 0x404040 | (name.hashCode() & 0xBFBFBF);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) {
                    z.write(rgb >> 16);
                    z.write(rgb >> 8);
                    z.write(rgb);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", raw.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[]{(byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8), (byte) data.length});
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }
}
