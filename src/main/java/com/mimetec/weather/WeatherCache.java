package com.mimetec.weather;

import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Small in-memory cache of recent weather results, keyed by rounded
 * coordinates, to avoid repeated lookups at the same place.
 *
 * <p>Thread-safe: all access goes through {@link ConcurrentHashMap}. The map
 * is bounded to avoid unbounded growth from many distinct places.
 */
public final class WeatherCache {
    private static final int MAX_ENTRIES = 64;

    private final Map<String, WeatherData> entries = new ConcurrentHashMap<>();

    /** Builds a stable key from coordinates (rounded to ~1 km grid). */
    public static String key(double latitude, double longitude) {
        // Two decimals: 52.5200 and 52.5249 share the key "52.52". Locale.ROOT keeps the separator
        // a dot.
        return String.format(Locale.ROOT, "%.2f,%.2f", latitude, longitude);
    }

    /** Returns a cached entry if it is still fresh, using {@code ttl}. */
    public Optional<WeatherData> get(String key, Instant now, Duration ttl) {
        WeatherData data = entries.get(key);
        // A zero ttl disables the cache. An entry exactly at fetchedAt + ttl still counts as
        // fresh.
        if (data == null || ttl.isZero() || data.fetchedAt().plus(ttl).isBefore(now)) {
            return Optional.empty();
        }
        return Optional.of(data);
    }

    public void put(String key, WeatherData data) {
        // Replacing an existing key never triggers the clear; only a new key arriving at 64
        // entries does.
        if (entries.size() >= MAX_ENTRIES && !entries.containsKey(key)) {
            // Simple eviction: drop everything when full. Fine for a small,
            // short-lived cache and avoids ordering bookkeeping.
            entries.clear();
        }
        entries.put(key, data);
    }

    public void clear() {
        entries.clear();
    }
}
