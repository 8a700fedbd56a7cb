/*
 * Runs one weather sync at a time: the caller's thread picks the coordinates, the I/O executor
 * reads the cache or fetches with retries, and the main executor applies the mapped preset and
 * completes the future. The target generation is read before the fetch and checked again before
 * applying. An active rate-limit window in the tracking state skips network calls. Every path ends
 * in finish, which clears the in-flight flag so the next syncNow can start. Results mostly
 * complete on the server thread, except when the service is closed or the main executor rejects
 * the task.
 */
package com.mimetec.weather;

import com.mimetec.config.ConfigSnapshot;
import com.mimetec.net.WeatherApiException;
import com.mimetec.privacy.StreamerModeService;
import com.mimetec.snow.SnowOverride;
import com.mimetec.storage.LastWeather;
import com.mimetec.storage.PlayerLocationStore;
import com.mimetec.storage.TrackingMode;
import com.mimetec.storage.TrackingStateStore;
import com.mimetec.storage.TrackingTarget;
import com.mimetec.weather.SyncResult.ApplyOutcome;
import com.mimetec.weather.WeatherConditionMapper.MinecraftWeather;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs blocking weather requests on the I/O executor and applies the result on
 * the main server thread.
 */
public final class WeatherSyncService {
    private static final Logger LOGGER = LoggerFactory.getLogger("MimeTec");
    /**
     * A rate-limit pause is never shorter than this, even if the server's Retry-After value is
     * smaller or absent.
     */
    private static final Duration MIN_RATE_LIMIT_PAUSE = Duration.ofMinutes(5);
    /**
     * Upper bound for the doubling retry delay.
     */
    private static final long MAX_BACKOFF_MILLIS = 30_000L;

    private final WeatherProvider provider;
    private final TrackingStateStore state;
    private final PlayerLocationStore players;
    private final Supplier<ConfigSnapshot> config;
    private final Executor io;
    private final Executor mainThread;
    private final BooleanSupplier serverAlive;
    private final Applier applier;
    private final Notifier notifier;
    private final Clock clock;
    private final Sleeper sleeper;

    /**
     * Shared by the I/O tasks; clearCache can empty it from any thread.
     */
    private final WeatherCache cache = new WeatherCache();
    /**
     * Set by syncNow and cleared only in finish, so at most one sync runs between those two
     * points.
     */
    private final AtomicBoolean inFlight = new AtomicBoolean();
    /**
     * Volatile so the I/O and server threads see close() without a lock; it is checked before
     * retries, before hopping threads and before applying.
     */
    private volatile boolean closed;

    public WeatherSyncService(WeatherProvider provider,
                              TrackingStateStore state,
                              PlayerLocationStore players,
                              Supplier<ConfigSnapshot> config,
                              Executor io,
                              Executor mainThread,
                              BooleanSupplier serverAlive,
                              Applier applier,
                              Notifier notifier,
                              Clock clock,
                              Sleeper sleeper) {
        this.provider = provider;
        this.state = state;
        this.players = players;
        this.config = config;
        this.io = io;
        this.mainThread = mainThread;
        this.serverAlive = serverAlive;
        this.applier = applier;
        this.notifier = notifier;
        this.clock = clock;
        this.sleeper = sleeper;
    }

    /**
     * True from a successful syncNow claim until that sync's future completes.
     */
    public boolean isSyncing() {
        return inFlight.get();
    }

    /**
     * Only a flag: a running sync still completes, with STOPPED at its next check.
     */
    public void close() {
        closed = true;
    }

    public void clearCache() {
        cache.clear();
    }

    /**
     * Resolves the active target, reuses cached weather unless forced, or
     * fetches fresh weather and applies the mapped Minecraft preset on the
     * server thread.
     */
    public CompletableFuture<SyncResult> syncNow(boolean force) {
        if (closed) {
            return CompletableFuture.completedFuture(SyncResult.of(SyncResult.Status.STOPPED));
        }
        // A concurrent caller gets ALREADY_RUNNING at once instead of waiting for the running
        // sync.
        if (!inFlight.compareAndSet(false, true)) {
            return CompletableFuture.completedFuture(SyncResult.of(SyncResult.Status.ALREADY_RUNNING));
        }
        CompletableFuture<SyncResult> future = new CompletableFuture<>();

        TrackingTarget target = state.target();
        // The generation is captured now and compared in applyOnMain, so a target change during
        // the fetch discards the result.
        long generation = state.targetGeneration();
        if (target.mode() == TrackingMode.NONE) {
            return finish(future, SyncResult.of(SyncResult.Status.NO_TARGET));
        }

        final double lat;
        final double lon;
        if (target.mode() == TrackingMode.PLAYER) {
            // A null player id is treated the same as a player whose location is not stored.
            var loc = target.playerId() == null ? Optional.<PlayerLocationStore.PlayerLocation>empty()
                    : players.get(target.playerId());
            if (loc.isEmpty()) {
                return finish(future, SyncResult.of(SyncResult.Status.NO_PLAYER_LOCATION));
            }
            lat = loc.get().latitude();
            lon = loc.get().longitude();
        } else {
            lat = target.latitude();
            lon = target.longitude();
        }

        try {
            // Coordinates are passed as resolved values, so a later change to the stored player
            // location does not affect this fetch.
            io.execute(() -> fetchAndApply(future, target, generation, lat, lon, force));
        } catch (RejectedExecutionException e) {
            // Going through finish releases the in-flight flag that was claimed above.
            return finish(future, SyncResult.of(SyncResult.Status.STOPPED));
        }
        return future;
    }

    // ---- I/O thread ----

    private void fetchAndApply(CompletableFuture<SyncResult> future, TrackingTarget target,
                               long generation, double lat, double lon, boolean force) {
        ConfigSnapshot cfg = config.get();
        Instant now = clock.instant();
        String key = WeatherCache.key(lat, lon);

        // Serve weather from cache unless it is forced
        Optional<WeatherData> cached = force ? Optional.empty()
                : cache.get(key, now, cfg.cacheDuration());

        boolean fromCache = cached.isPresent();
        WeatherData data;
        if (fromCache) {
            data = cached.get();
        } else {
            // While the stored rate-limit window is open, no request is sent and the failure is
            // recorded as RATE_LIMITED.
            if (now.isBefore(state.rateLimitedUntil())) {
                state.recordFailure(WeatherApiException.Kind.RATE_LIMITED.name(), now);
                // Completion is scheduled on the server thread so callers see results there, like
                // successful syncs.
                onMain(future, () -> finish(future, SyncResult.failure(
                        SyncResult.Status.RATE_LIMITED, WeatherApiException.Kind.RATE_LIMITED,
                        state.lastWeather())));
                return;
            }
            try {
                data = fetchWithRetry(lat, lon, cfg);
                cache.put(key, data);
            } catch (WeatherApiException e) {
                handleFailure(future, e, target);
                return;
            }
        }

        // Map here (pure), apply on the server thread.
        Optional<MinecraftWeather> desired =
                cfg.mapper().map(data.weatherCode(), data.precipitationMm());
        WeatherData finalData = data;
        onMain(future, () -> applyOnMain(future, target, generation, finalData, desired, fromCache));
    }

    private WeatherData fetchWithRetry(double lat, double lon, ConfigSnapshot cfg)
            throws WeatherApiException {
        // maxRetries counts extra attempts; with 2 the provider is called up to 3 times.
        int attempts = 1 + cfg.maxRetries;
        for (int attempt = 1; ; attempt++) {
            try {
                return provider.fetchCurrent(lat, lon, cfg.requestTimeout());
            } catch (WeatherApiException e) {
                // Non-retryable errors, the last attempt and a closed service all rethrow the
                // original exception.
                if (!e.kind().retryable() || attempt >= attempts || closed) {
                    throw e;
                }
                // Delay doubles from 2 s: attempts 1 to 4 wait 2000, 4000, 8000 and 16000 ms, and
                // attempt 5 would be 32000 but is capped to 30000.
                long backoff = Math.min(MAX_BACKOFF_MILLIS, 2_000L << (attempt - 1));
                if (cfg.logVerbosity == ConfigSnapshot.LogVerbosity.DEBUG) {
                    LOGGER.info("[Weather Tracker] Weather request failed ({}), retry {}/{} in {} ms",
                            e.kind(), attempt, attempts - 1, backoff);
                }
                try {
                    sleeper.sleep(backoff);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag and turns the interruption into an INTERRUPTED
                    // failure, which handleFailure does not log.
                    Thread.currentThread().interrupt();
                    throw new WeatherApiException(WeatherApiException.Kind.INTERRUPTED,
                            "Interrupted", ie);
                }
            }
        }
    }

    private void handleFailure(CompletableFuture<SyncResult> future, WeatherApiException e,
                               TrackingTarget target) {
        Instant now = clock.instant();
        SyncResult.Status status = SyncResult.Status.FAILED;
        if (e.kind() == WeatherApiException.Kind.RATE_LIMITED) {
            // Missing Retry-After counts as 0 s and becomes 5 minutes; 120 s also becomes 5
            // minutes, while 600 s stays 10 minutes.
            Duration pause = Duration.ofSeconds(e.retryAfterSeconds().orElse(0L));
            if (pause.compareTo(MIN_RATE_LIMIT_PAUSE) < 0) {
                pause = MIN_RATE_LIMIT_PAUSE;
            }
            // Later syncs check this instant before calling the network.
            state.setRateLimitedUntil(now.plus(pause));
            status = SyncResult.Status.RATE_LIMITED;
        }
        state.recordFailure(e.kind().name(), now);
        if (config.get().logVerbosity != ConfigSnapshot.LogVerbosity.QUIET
                && e.kind() != WeatherApiException.Kind.INTERRUPTED) {
            LOGGER.warn("[Weather Tracker] Weather update failed ({}): {}. Keeping current weather.",
                    e.kind(), e.getMessage());
        }
        SyncResult.Status finalStatus = status;
        // The last successful weather goes back with the failure, so callers can keep showing it.
        onMain(future, () -> finish(future, SyncResult.failure(finalStatus, e.kind(), state.lastWeather())));
    }

    // ---- Server thread ----

    private void applyOnMain(CompletableFuture<SyncResult> future, TrackingTarget target,
                             long generation, WeatherData data, Optional<MinecraftWeather> desired,
                             boolean fromCache) {
        // A stopped server or closed service abandons the result before touching world or state.
        if (closed || !serverAlive.getAsBoolean()) {
            finish(future, SyncResult.of(SyncResult.Status.STOPPED));
            return;
        }
        // The target may have changed while we were fetching. Discard the result rather
        // than apply weather from a location that is no longer tracked.
        if (generation != state.targetGeneration()) {
            finish(future, SyncResult.of(SyncResult.Status.TARGET_CHANGED));
            return;
        }

        // The applier runs only when a preset was mapped.
        ApplyOutcome outcome = desired.map(applier::apply).orElse(ApplyOutcome.KEPT_CURRENT);

        Instant now = clock.instant();
        // With no mapped preset, the previously recorded preset is kept, or null if none was ever
        // recorded.
        var recorded = desired.orElse(state.lastWeather()
                .map(LastWeather::mappedWeather).orElse(null));
        state.recordSuccess(new LastWeather(data.weatherCode(), data.precipitationMm(),
                data.temperatureC(), data.observationTime(), data.fetchedAt().toEpochMilli(),
                recorded, target.describe()), fromCache, now);

        ConfigSnapshot cfg = config.get();
        // Snow is judged from the raw weather code and the mapped preset, with a config switch for
        // all biomes.
        boolean snow = SnowOverride.isRealSnow(data.weatherCode(), desired, cfg.snowInAllBiomes);
        boolean snowToggled = false;
        String description = desired.map(w -> WeatherDescriptions.describe(data.weatherCode(), w, snow))
                .orElse(null);

        // Snow and visuals are updated only when a preset exists and the world was reachable.
        if (desired.isPresent() && outcome != ApplyOutcome.WORLD_UNAVAILABLE) {
            snowToggled = notifier.snowChanged(snow,
                    snow && cfg.snowAccumulationInAllBiomes);
            // Rain and snow get persistent precipitation visuals.
            if (desired.get() != MinecraftWeather.CLEAR) {
                notifier.visualsChanged(PrecipitationVisuals.from(data.weatherCode(),
                        data.precipitationMm(), data.intervalSeconds(), cfg));
            }
        }
        // The AND binds tighter than the OR: CHANGED alone counts, and a snow toggle counts unless
        // the world was unavailable.
        boolean visibleChange = outcome == ApplyOutcome.CHANGED || snowToggled
                && outcome != ApplyOutcome.WORLD_UNAVAILABLE;
        if (visibleChange && desired.isPresent()) {
            if (state.weatherMessages()) {
                notifier.weatherChanged(desired.get(), description, target);
            }
            if (cfg.logVerbosity != ConfigSnapshot.LogVerbosity.QUIET) {
                // The location name is appended only when streamer mode allows it for this target.
                String where = StreamerModeService.mayLogLocationName(target, state.streamerMode())
                        ? " (" + target.describe() + ")" : "";
                LOGGER.info("[Weather Tracker] Weather set to {}{}", description, where);
            }
        } else if (cfg.logVerbosity == ConfigSnapshot.LogVerbosity.DEBUG) {
            LOGGER.info("[Weather Tracker] Sync complete: code {}, outcome {}{}",
                    data.weatherCode(), outcome, fromCache ? " (cached data)" : "");
        }
        // Promotion happens after logging, so the debug log shows the applier's own outcome while
        // the result reports the snow toggle as a change.
        if (snowToggled && outcome != ApplyOutcome.CHANGED
                && outcome != ApplyOutcome.WORLD_UNAVAILABLE) {
            outcome = ApplyOutcome.CHANGED;
        }

        // The error field is null on success; lastWeather is re-read to include the record just
        // written.
        finish(future, new SyncResult(SyncResult.Status.SUCCESS, Optional.of(data), desired,
                outcome, fromCache, null, state.lastWeather(), snow, description));
    }

    /**
     * A closed service or rejected hand-off completes the future on the current thread with
     * STOPPED, so the caller is never left waiting.
     */
    private void onMain(CompletableFuture<SyncResult> future, Runnable task) {
        if (closed) {
            finish(future, SyncResult.of(SyncResult.Status.STOPPED));
            return;
        }
        try {
            mainThread.execute(task);
        } catch (RejectedExecutionException e) {
            finish(future, SyncResult.of(SyncResult.Status.STOPPED));
        }
    }

    /**
     * The flag is cleared before completion, so code chained on the future can start a new sync
     * right away.
     */
    private CompletableFuture<SyncResult> finish(CompletableFuture<SyncResult> future, SyncResult result) {
        inFlight.set(false);
        future.complete(result);
        return future;
    }

    /** Sets the actual Minecraft weather on the server. */
    public interface Applier {
        /**
         * The result tells applyOnMain whether the world changed, stayed the same or could not be
         * reached.
         */
        SyncResult.ApplyOutcome apply(MinecraftWeather weather);
    }

    /** Reports visible weather outcomes. Always called on the server thread. */
    public interface Notifier {
        void weatherChanged(MinecraftWeather weather, String description, TrackingTarget target);

        /**
         * Updates the snow state. Returns {@code true} when the state actually changed.
         */
        default boolean snowChanged(boolean snowing, boolean accumulate) {
            // The default returns false, so snow alone never counts as a visible change unless an
            // implementation reports one.
            return false;
        }

        /** Applies persistent precipitation visuals for rain and snow. */
        default void visualsChanged(PrecipitationVisuals visuals) {
        }
    }

    /**
     * Blocking delay between retry attempts. Throw {@link InterruptedException} to
     * abort the retry loop (the caller re-interrupts the thread).
     */
    public interface Sleeper {
        /**
         * Receives the backoff delay in milliseconds.
         */
        void sleep(long millis) throws InterruptedException;
    }
}
