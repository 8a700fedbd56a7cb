/*
 * Holds the current tracking target, user settings and weather fetch status, saving the target,
 * settings and last weather to a JSON file. load resets everything to the given defaults, then
 * overlays whatever the file supplies, field by field, and each setter for a persisted value calls
 * save immediately. The target generation counter rises on each load and target change, so a value
 * captured earlier shows that a result belongs to an older target. Fetch timing, error details and
 * the rate-limit deadline live only in memory.
 */
package com.mimetec.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.mimetec.config.ConfigSnapshot;
import com.mimetec.weather.WeatherConditionMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistent store for the tracking target, the automatic-update flag, and the last known
 * weather. Persisted reads are defensive: a corrupt file is backed up and defaults are used.
 */
public final class TrackingStateStore {
    private static final Logger LOGGER = LoggerFactory.getLogger("MimeTec");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final int SCHEMA_VERSION = 1;

    /**
     * Settings are boxed Booleans so a field absent from the file stays null and the config
     * default is kept.
     */
    private static final class Persisted {
        int schemaVersion = SCHEMA_VERSION;
        TargetDto target;
        Boolean autoUpdate;
        Boolean weatherMessages;
        Boolean streamerMode;
        LastWeatherDto lastWeather;
    }

    private static final class TargetDto {
        String mode;
        String label;
        String countryName;
        String countryCode;
        double latitude;
        double longitude;
        String playerUuid;
        String playerName;
    }

    private static final class LastWeatherDto {
        int weatherCode;
        double precipitationMm;
        double temperatureC;
        String observationTime;
        long fetchedAtEpochMillis;
        String mappedWeather;
        String targetDescription;
    }

    private final Path file;
    /**
     * True when no usable state file existed at load; cleared once a target or the auto-update
     * flag is set.
     */
    private boolean freshlyCreated;

    private TrackingTarget target = TrackingTarget.NONE;

    /** Bumped on every target change and on load. */
    private long targetGeneration;
    private boolean autoUpdate;
    private boolean weatherMessages;
    private boolean streamerMode;
    private LastWeather lastWeather;
    private Instant lastSuccessAt;
    private Instant lastAttemptAt;
    private String lastErrorKind;
    private Instant lastErrorAt;
    private boolean lastResultFromCache;
    /**
     * EPOCH means no limit is active, since any present time is after it.
     */
    private Instant rateLimitedUntil = Instant.EPOCH;

    public TrackingStateStore(Path file) {
        this.file = file;
    }

    /**
     * defaults supplies the starting auto-update, messages and streamer-mode values; file values
     * override them only when present.
     */
    public synchronized void load(ConfigSnapshot defaults) {
        this.autoUpdate = defaults.autoUpdateDefault;
        this.weatherMessages = defaults.weatherMessagesDefault;
        this.streamerMode = defaults.streamerModeDefault;
        this.target = TrackingTarget.NONE;
        // Bumped on every load, even when the file is missing or unreadable, so a generation
        // captured before load no longer matches.
        targetGeneration++;
        this.lastWeather = null;
        // Set before reading so a missing file is reported as first use; an unreadable file later
        // sets it too.
        this.freshlyCreated = !Files.exists(file);
        if (freshlyCreated) {
            return;
        }

        Persisted p;
        try {
            p = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Persisted.class);
            // An empty file parses to null and is handled like corrupt JSON.
            if (p == null) {
                throw new JsonParseException("empty file");
            }
        } catch (IOException | JsonParseException | IllegalStateException e) {
            Optional<Path> backup = JsonFiles.backupCorrupt(file);
            LOGGER.warn("[Weather Tracker] State file was unreadable ({}); using defaults.{}",
                    e.getClass().getSimpleName(),
                    backup.map(b -> " Old file kept as " + b.getFileName()).orElse(""));
            // Treated as a first run because nothing from the file was applied.
            freshlyCreated = true;
            return;
        }

        if (p.autoUpdate != null) {
            autoUpdate = p.autoUpdate;
        }
        if (p.weatherMessages != null) {
            weatherMessages = p.weatherMessages;
        }
        if (p.streamerMode != null) {
            streamerMode = p.streamerMode;
        }
        target = fromDto(p.target).orElse(TrackingTarget.NONE);
        // Warns only when a target was saved with a mode other than NONE but fromDto rejected it;
        // a saved NONE target is silent.
        if (p.target != null && target == TrackingTarget.NONE && !"NONE".equals(p.target.mode)) {
            LOGGER.warn("[Weather Tracker] Saved tracking target was invalid and has been ignored.");
        }

        lastWeather = fromDto(p.lastWeather).orElse(null);
        if (lastWeather != null) {
            // Restored weather counts as a cached result, with its success time taken from the
            // saved fetch time.
            lastSuccessAt = Instant.ofEpochMilli(lastWeather.fetchedAtEpochMillis());
            lastResultFromCache = true;
        }
    }

    public synchronized void save() {
        Persisted p = new Persisted();
        // Rate-limit, attempt and error fields are not written, so a new store starts with them
        // empty.
        p.target = toDto(target);
        p.autoUpdate = autoUpdate;
        p.weatherMessages = weatherMessages;
        p.streamerMode = streamerMode;
        p.lastWeather = toDto(lastWeather);
        try {
            JsonFiles.writeAtomic(file, GSON.toJson(p));
        } catch (IOException e) {
            LOGGER.error("[Weather Tracker] Could not save state file: {}", e.getMessage());
        }
    }

    public synchronized boolean isFreshlyCreated() {
        return freshlyCreated;
    }

    // --- target ---------------------------------------------------------

    public synchronized TrackingTarget target() {
        return target;
    }

    public synchronized void setTarget(TrackingTarget newTarget) {
        this.target = newTarget;
        // A generation captured before this call no longer matches after it.
        this.targetGeneration++;
        freshlyCreated = false;
        // The old weather belongs to the old target; do not let it linger.
        lastWeather = null;
        // lastSuccessAt reports empty for the new target until recordSuccess runs.
        lastSuccessAt = null;
        lastResultFromCache = false;
        save();
    }

    /** Bump the generation without changing the target. */
    public synchronized void touchTarget() {
        // Makes earlier captured generations stale while keeping the target and its weather.
        targetGeneration++;
    }

    public synchronized long targetGeneration() {
        return targetGeneration;
    }

    // --- settings -------------------------------------------------------

    public synchronized boolean autoUpdate() {
        return autoUpdate;
    }

    public synchronized void setAutoUpdate(boolean value) {
        this.autoUpdate = value;
        // Changing auto-update also ends the fresh state, unlike the messages and streamer-mode
        // setters.
        this.freshlyCreated = false;
        save();
    }

    public synchronized boolean weatherMessages() {
        return weatherMessages;
    }

    public synchronized void setWeatherMessages(boolean value) {
        this.weatherMessages = value;
        save();
    }

    public synchronized boolean streamerMode() {
        return streamerMode;
    }

    public synchronized void setStreamerMode(boolean value) {
        this.streamerMode = value;
        save();
    }

    // --- weather status -------------------------------------------------

    public synchronized Optional<LastWeather> lastWeather() {
        return Optional.ofNullable(lastWeather);
    }

    public synchronized void recordSuccess(LastWeather weather, boolean fromCache, Instant now) {
        this.lastWeather = weather;
        // The success time is the fetch time stored in the weather, not now, so a cached result
        // keeps its original age.
        this.lastSuccessAt = Instant.ofEpochMilli(weather.fetchedAtEpochMillis());
        this.lastAttemptAt = now;
        this.lastResultFromCache = fromCache;
        this.lastErrorKind = null;
        save();
    }

    public synchronized void recordFailure(String errorKind, Instant now) {
        this.lastAttemptAt = now;
        this.lastErrorKind = errorKind;
        this.lastErrorAt = now;
        // A failure is not saved and keeps the old weather; if any is held, the result is reported
        // as coming from cache.
        this.lastResultFromCache = lastWeather != null;
    }

    public synchronized Optional<Instant> lastSuccessAt() {
        return Optional.ofNullable(lastSuccessAt);
    }

    public synchronized Optional<Instant> lastAttemptAt() {
        return Optional.ofNullable(lastAttemptAt);
    }

    public synchronized Optional<String> lastErrorKind() {
        return Optional.ofNullable(lastErrorKind);
    }

    /** Timestamp of the last failure. */
    public synchronized Optional<Instant> lastErrorAt() {
        return Optional.ofNullable(lastErrorAt);
    }

    public synchronized boolean lastResultFromCache() {
        return lastResultFromCache;
    }

    // --- rate limit (in-memory only) --------------------------------------

    public synchronized Instant rateLimitedUntil() {
        return rateLimitedUntil;
    }

    public synchronized void setRateLimitedUntil(Instant until) {
        this.rateLimitedUntil = until;
    }

    // --- DTO mapping ------------------------------------------------------

    private static TargetDto toDto(TrackingTarget t) {
        TargetDto d = new TargetDto();
        // Mode is stored by enum name and read back with valueOf.
        d.mode = t.mode().name();
        d.label = t.label();
        d.countryName = t.countryName();
        d.countryCode = t.countryCode();
        d.latitude = t.latitude();
        d.longitude = t.longitude();
        d.playerUuid = t.playerUuid();
        d.playerName = t.playerName();
        return d;
    }

    private static Optional<TrackingTarget> fromDto(TargetDto d) {
        if (d == null || d.mode == null) {
            return Optional.empty();
        }
        TrackingMode mode;
        try {
            // valueOf is case-sensitive, so "city" is rejected.
            mode = TrackingMode.valueOf(d.mode);
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
        TrackingTarget t = new TrackingTarget(mode, nz(d.label), nz(d.countryName), nz(d.countryCode),
                d.latitude, d.longitude, nz(d.playerUuid), nz(d.playerName));
        // A known mode with missing fields, for example CITY with a blank label, is dropped so
        // load falls back to NONE.
        return t.isValid() ? Optional.of(t) : Optional.empty();
    }

    private static LastWeatherDto toDto(LastWeather w) {
        if (w == null) {
            return null;
        }
        LastWeatherDto d = new LastWeatherDto();
        d.weatherCode = w.weatherCode();
        d.precipitationMm = w.precipitationMm();
        // NaN or infinite temperatures become the marker -999.0, which fromDto turns back into
        // NaN; a real reading of exactly -999.0 would also come back as NaN.
        d.temperatureC = Double.isFinite(w.temperatureC()) ? w.temperatureC() : -999.0;
        d.observationTime = w.observationTime();
        d.fetchedAtEpochMillis = w.fetchedAtEpochMillis();
        d.mappedWeather = w.mappedWeather() == null ? null : w.mappedWeather().name();
        d.targetDescription = w.targetDescription();
        return d;
    }

    private static Optional<LastWeather> fromDto(LastWeatherDto d) {
        if (d == null) {
            return Optional.empty();
        }
        WeatherConditionMapper.MinecraftWeather mapped = null;
        if (d.mappedWeather != null) {
            try {
                mapped = WeatherConditionMapper.MinecraftWeather.valueOf(d.mappedWeather);
            } catch (IllegalArgumentException e) {
                // An unknown mapped weather name discards the whole saved weather rather than
                // keeping it without a mapping.
                return Optional.empty();
            }
        }
        LastWeather w = new LastWeather(d.weatherCode, d.precipitationMm,
                d.temperatureC == -999.0 ? Double.NaN : d.temperatureC,
                nz(d.observationTime), d.fetchedAtEpochMillis, mapped, nz(d.targetDescription));
        return w.isValid() ? Optional.of(w) : Optional.empty();
    }

    /**
     * Missing strings become empty so records built from the file hold no null; a missing
     * observationTime therefore passes the LastWeather null check.
     */
    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
