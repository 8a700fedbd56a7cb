/*
 * Stand-in for Open-Meteo's geocoding and forecast APIs, for running and testing offline. Not
 * Open-Meteo's code.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.Normalizer;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for Open-Meteo's geocoding ({@code /v1/search}) and forecast ({@code /v1/forecast})
 * APIs. One HTTPS listener serves both host names. Places come from {@code places.json}, read
 * once at start; weather comes from {@code observations.json}, read on every forecast request.
 */
public final class OpenMeteoStandIn {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm");

    private final HttpsServer server;
    private final JsonArray places;
    private final Path observations;

    private OpenMeteoStandIn(HttpsServer server, JsonArray places, Path observations) {
        this.server = server;
        this.places = places;
        this.observations = observations;
    }

    /** Starts the server; {@code keystore} is a PKCS12 file holding the server's key. */
    public static OpenMeteoStandIn start(InetSocketAddress address, Path keystore, char[] password,
            Path dataDir) throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        JsonArray places = readArray(dataDir.resolve("places.json"));
        HttpsServer server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "open-meteo-stand-in");
            t.setDaemon(true);
            return t;
        }));
        var standIn = new OpenMeteoStandIn(server, places, dataDir.resolve("observations.json"));
        server.createContext("/", standIn::handle);
        server.start();
        return standIn;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private record Reply(int status, JsonObject body, String detail) {
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String params = "";
        Reply reply;
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (!"GET".equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Allow", "GET");
                reply = error(405, "Method not allowed");
            } else if ("/v1/search".equals(path)) {
                params = " name=" + q.get("name");
                reply = q.get("name") == null ? error(400, "Parameter 'name' is required") : search(q);
            } else if ("/v1/forecast".equals(path)) {
                params = " latitude=" + q.get("latitude") + " longitude=" + q.get("longitude");
                double lat = number(q.get("latitude"), 90);
                double lon = number(q.get("longitude"), 180);
                reply = Double.isNaN(lat) || Double.isNaN(lon)
                        ? error(400, "Parameters 'latitude' and 'longitude' must be valid coordinates")
                        : forecast(lat, lon);
            } else {
                reply = error(404, "Not found: " + path);
            }
        } catch (RuntimeException | IOException e) {
            reply = error(e instanceof IllegalArgumentException ? 400 : 500, e.toString());
        }
        System.out.println("[Open-Meteo stand-in] " + ex.getRequestMethod() + " " + path + params
                + " -> " + reply.status() + reply.detail());
        byte[] bytes = GSON.toJson(reply.body()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status(), bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply search(Map<String, String> q) {
        String wanted = normalise(q.get("name"));
        int count = Math.max(1, Math.min(100, Integer.parseInt(q.getOrDefault("count", "10").trim())));
        List<JsonObject> found = new ArrayList<>();
        for (int i = 0; i < places.size(); i++) {
            JsonObject place = places.get(i).getAsJsonObject();
            String name = normalise(place.get("name").getAsString());
            // Names are compared only after accents are stripped and case is folded, and they
            // match exactly or, from three characters up, by prefix; Open-Meteo's search also
            // matches misspelt names from three characters up.
            if (name.equals(wanted) || (wanted.length() >= 3 && name.startsWith(wanted))) {
                JsonObject result = new JsonObject();
                // The id is the entry's position in places.json plus one, not the GeoNames id that
                // Open-Meteo returns.
                result.addProperty("id", i + 1);
                place.entrySet().forEach(e -> result.add(e.getKey(), e.getValue()));
                found.add(result);
            }
        }
        found.sort(Comparator.comparingLong((JsonObject o) -> -o.get("population").getAsLong()));
        JsonObject body = new JsonObject();
        if (!found.isEmpty()) {
            JsonArray results = new JsonArray();
            found.stream().limit(count).forEach(results::add);
            body.add("results", results);
        }
        // This time is fixed at 0.1, whereas Open-Meteo reports how long it actually took.
        body.addProperty("generationtime_ms", 0.1);
        return new Reply(200, body, " (" + Math.min(count, found.size()) + " results)");
    }

    private Reply forecast(double lat, double lon) throws IOException {
        JsonObject nearest = null;
        double best = Double.MAX_VALUE;
        // The nearest entry wins at any distance, and observations.json is read again on each
        // request; Open-Meteo computes weather for the requested point itself.
        for (JsonElement e : readArray(observations)) {
            JsonObject o = e.getAsJsonObject();
            double d = distanceKm(lat, lon, o.get("latitude").getAsDouble(),
                    o.get("longitude").getAsDouble());
            if (d < best) {
                best = d;
                nearest = o;
            }
        }
        if (nearest == null) {
            throw new IOException("observations.json has no entries");
        }
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MINUTES);
        JsonObject units = new JsonObject();
        JsonObject current = new JsonObject();
        units.addProperty("time", "iso8601");
        units.addProperty("interval", "seconds");
        current.addProperty("time", now.withMinute(now.getMinute() / 15 * 15).format(TIME));
        current.addProperty("interval", 900);
        // These four fields are always returned whatever the request's current parameter lists;
        // Open-Meteo returns only the variables that were asked for.
        for (String[] field : new String[][] {{"weather_code", "wmo code"}, {"precipitation", "mm"},
                {"temperature_2m", "°C"}, {"is_day", ""}}) {
            units.addProperty(field[0], field[1]);
            current.add(field[0], nearest.get(field[0]));
        }
        JsonObject body = new JsonObject();
        // The requested coordinates are echoed unchanged, whereas Open-Meteo returns the
        // coordinates of the grid cell it used.
        body.addProperty("latitude", lat);
        body.addProperty("longitude", lon);
        body.addProperty("generationtime_ms", 0.1);
        // The timezone is always GMT because the timezone parameter is ignored here; Open-Meteo
        // honours that parameter.
        body.addProperty("utc_offset_seconds", 0);
        body.addProperty("timezone", "GMT");
        body.addProperty("timezone_abbreviation", "GMT");
        body.add("current_units", units);
        body.add("current", current);
        return new Reply(200, body,
                " (" + nearest.get("name").getAsString() + ", code " + nearest.get("weather_code") + ")");
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    /** Parses a coordinate; NaN when missing, unparsable or outside -limit..limit. */
    private static double number(String s, double limit) {
        try {
            double v = Double.parseDouble(s.trim());
            return Math.abs(v) <= limit ? v : Double.NaN;
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    private static String normalise(String s) {
        String d = Normalizer.normalize(s.strip(), Normalizer.Form.NFD);
        return d.replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                q.putIfAbsent(key, URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static Reply error(int status, String reason) {
        JsonObject o = new JsonObject();
        o.addProperty("error", true);
        o.addProperty("reason", reason);
        return new Reply(status, o, "");
    }

    private static JsonArray readArray(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonArray();
    }

    /** Arguments: {@code <host> <port> <keystore.p12> <password> <dataDir>}. Runs until killed. */
    public static void main(String[] args) throws Exception {
        if (args.length != 5) {
            System.err.println("usage: OpenMeteoStandIn <host> <port> <keystore.p12> <password> <dataDir>");
            System.exit(2);
        }
        OpenMeteoStandIn s = start(new InetSocketAddress(args[0], Integer.parseInt(args[1])),
                Path.of(args[2]), args[3].toCharArray(), Path.of(args[4]));
        System.out.println("[Open-Meteo stand-in] ready on https://" + args[0] + ":" + s.port());
        Thread.currentThread().join();
    }
}
