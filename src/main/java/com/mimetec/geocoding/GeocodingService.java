/*
 * Queries the Open-Meteo geocoding endpoint and converts its JSON into GeoLocation lists. On each
 * call, search first checks a shared cache keyed by normalized name, count and language, and
 * reuses an entry younger than CACHE_TTL. Otherwise it builds the request URI, fetches the body
 * through ApiCalls.fetchBody, parses it with parse, and caches the result stamped with the clock
 * time read before the request. The cache is capped at CACHE_SIZE entries and evicts the least
 * recently accessed one.
 */
package com.mimetec.geocoding;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mimetec.net.ApiCalls;
import com.mimetec.net.HttpTransport;
import com.mimetec.net.JsonFields;
import com.mimetec.net.WeatherApiException;
import com.mimetec.util.InputValidation;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;

/**
 * Thin Open-Meteo geocoding client with a small LRU cache of search results.
 */
public final class GeocodingService {

    static final String BASE_URL = "https://geocoding-api.open-meteo.com/v1/search";

    /** How long cached search results are reused. */
    private static final Duration CACHE_TTL = Duration.ofHours(24);

    private static final int CACHE_SIZE = 128;

    private record CacheEntry(List<GeoLocation> results, Instant storedAt) {
    }

    private final HttpTransport transport;
    private final Clock clock;
    /**
     * Passing true for access order means each get moves that entry to the end of the map, so
     * eviction removes the least recently read key. Because a get therefore changes the map, reads
     * are synchronized as well as writes.
     */
    private final Map<String, CacheEntry> cache = Collections.synchronizedMap(
            new LinkedHashMap<String, CacheEntry>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, CacheEntry> eldest) {
                    // This runs after each put, and removes one eldest entry as soon as the map
                    // exceeds 128 entries.
                    return size() > CACHE_SIZE;
                }
            });

    public GeocodingService(HttpTransport transport, Clock clock) {
        this.transport = transport;
        this.clock = clock;
    }

    /**
     * Candidate matches for {@code name}; results are cached per normalized
     * name, count and language.
     */
    public List<GeoLocation> search(String name, int count, String language, Duration timeout)
            throws WeatherApiException {
        // The key uses the normalized name and the unclamped count, while the request uses the raw
        // name, the clamped count and the lowercased language. So counts 0 and 1 get separate
        // entries despite sending the same request, and "EN" and "en" are cached separately.
        String key = InputValidation.normalizeKey(name) + "|" + count + "|" + language;
        CacheEntry cached = cache.get(key);
        Instant now = clock.instant();
        // An entry stored at time T is reused only while T plus 24h is strictly after now. Expired
        // entries stay in the map until they are overwritten or evicted.
        if (cached != null && cached.storedAt().plus(CACHE_TTL).isAfter(now)) {
            return cached.results();
        }

        // Count is clamped to the range 1 to 100, so 0 becomes 1 and 250 becomes 100. The name and
        // language are URL-encoded as UTF-8.
        URI uri = URI.create(BASE_URL
                + "?name=" + URLEncoder.encode(name, StandardCharsets.UTF_8)
                + "&count=" + Math.max(1, Math.min(count, 100))
                + "&language=" + URLEncoder.encode(language.toLowerCase(Locale.ROOT), StandardCharsets.UTF_8)
                + "&format=json");

        // If the fetch or the parse throws, the exception propagates before put, so failures are
        // never cached. An empty result list is cached.
        List<GeoLocation> results = parse(ApiCalls.fetchBody(transport, uri, timeout));
        cache.put(key, new CacheEntry(results, now));
        return results;
    }

    /**
     * Parses geocoding JSON. An absent or null {@code results} field is an
     * empty list, not an error. Entries with a missing name or invalid
     * coordinates are dropped.
     */
    public static List<GeoLocation> parse(String body) throws WeatherApiException {
        JsonObject root;
        try {
            JsonElement el = JsonParser.parseString(body);
            if (!el.isJsonObject()) {
                throw new WeatherApiException(WeatherApiException.Kind.MALFORMED, "Response is not a JSON object");
            }
            root = el.getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            throw new WeatherApiException(WeatherApiException.Kind.MALFORMED, "Invalid JSON", e);
        }

        // Any "error" member, whatever its value, is treated as a provider error.
        if (root.has("error")) {
            throw new WeatherApiException(WeatherApiException.Kind.HTTP_ERROR, "Provider reported an error");
        }
        var resultsElement = root.get("results");
        if (resultsElement == null || resultsElement.isJsonNull()) {
            return List.of();
        }
        if (!resultsElement.isJsonArray()) {
            throw new WeatherApiException(WeatherApiException.Kind.MALFORMED, "'results' is not an array");
        }

        JsonArray array = resultsElement.getAsJsonArray();
        List<GeoLocation> out = new ArrayList<>();
        for (var e : array) {
            // Array elements that are not objects are skipped silently instead of failing the
            // whole response.
            if (!e.isJsonObject()) {
                continue;
            }
            JsonObject o = e.getAsJsonObject();
            String name = InputValidation.sanitizeExternalText(JsonFields.string(o, "name").orElse(""), 100);
            OptionalDouble lat = JsonFields.number(o, "latitude");
            OptionalDouble lon = JsonFields.number(o, "longitude");
            // The name is checked after sanitizing, so an entry whose name sanitizes to empty is
            // also dropped.
            if (name.isEmpty() || lat.isEmpty() || lon.isEmpty()) {
                continue;
            }
            if (!InputValidation.isValidCoordinate(lat.getAsDouble(), lon.getAsDouble())) {
                continue;
            }
            String code = InputValidation.sanitizeExternalText(JsonFields.string(o, "country_code").orElse(""), 3)
                    .toUpperCase(Locale.ROOT);
            // A missing population becomes 0 and a negative one is raised to 0. The cast truncates
            // fractions, so 1234.9 becomes 1234, and NaN casts to 0.
            long population = (long) Math.max(0, JsonFields.number(o, "population").orElse(0d));

            out.add(new GeoLocation(
                    name,
                    InputValidation.sanitizeExternalText(JsonFields.string(o, "admin1").orElse(""), 100),
                    InputValidation.sanitizeExternalText(JsonFields.string(o, "country").orElse(""), 100),
                    code,
                    lat.getAsDouble(),
                    lon.getAsDouble(),
                    population,
                    InputValidation.sanitizeExternalText(JsonFields.string(o, "feature_code").orElse(""), 10)));
        }
        // The returned list is unmodifiable, and search hands this same instance to every caller
        // that hits the cache.
        return List.copyOf(out);
    }
}
