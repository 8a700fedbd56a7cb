package com.mimetec.server;

import com.mimetec.config.ConfigSnapshot;
import com.mimetec.config.MimeTecConfig;
import com.mimetec.geocoding.CityQuery;
import com.mimetec.geocoding.CityResolver;
import com.mimetec.geocoding.CountryRegistry;
import com.mimetec.geocoding.GeoLocation;
import com.mimetec.geocoding.GeocodingService;
import com.mimetec.net.JavaHttpTransport;
import com.mimetec.network.MimeTecNetwork;
import com.mimetec.privacy.StreamerModeService;
import com.mimetec.snow.SnowOverride;
import com.mimetec.snow.VisualState;
import com.mimetec.storage.PlayerLocationStore;
import com.mimetec.storage.TrackingMode;
import com.mimetec.storage.TrackingStateStore;
import com.mimetec.storage.TrackingTarget;
import com.mimetec.weather.OpenMeteoWeatherProvider;
import com.mimetec.weather.PrecipitationVisuals;
import com.mimetec.weather.SyncResult;
import com.mimetec.weather.WeatherConditionMapper;
import com.mimetec.weather.WeatherData;
import com.mimetec.weather.WeatherScheduler;
import com.mimetec.weather.WeatherSyncService;

import java.nio.file.Path;
import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-server container owning the mutable runtime state: the worker executor, the
 * stores, the scheduler and the sync service.
 */
public final class MimeTecRuntime {

    private static final Logger LOGGER = LoggerFactory.getLogger("MimeTec");

    /** Maximum interactive lookups allowed in flight at once. */
    private static final int MAX_PENDING_LOOKUPS = 4;
    /**
     * Minimum real time between two self-location changes by the same player.
     */
    private static final long SELF_LOCATION_COOLDOWN_MILLIS = 10_000L;
    /** Delay before the first automatic sync after server start. */
    private static final long INITIAL_SYNC_DELAY_MILLIS = 5_000L;

    /**
     * Loaded once per class and shared by every runtime; countries() returns this instance.
     */
    private static final CountryRegistry COUNTRIES = CountryRegistry.loadBundled();

    /**
     * volatile so get() on any thread sees what start and stop publish; those two are synchronized
     * with each other.
     */
    private static volatile MimeTecRuntime current;

    private final MinecraftServer server;
    private final ScheduledThreadPoolExecutor executor;
    private final Executor mainThread;
    private final JavaHttpTransport transport;
    private final GeocodingService geocoding;
    private final TrackingStateStore state;
    private final PlayerLocationStore players;
    private final WeatherScheduler scheduler;
    private final WeatherSyncService sync;
    private final AtomicInteger pendingLookups = new AtomicInteger();
    private final Map<UUID, Long> selfLocationCooldowns = new ConcurrentHashMap<>();
    /**
     * volatile because worker threads and the handoff executor read it while shutdown sets it.
     */
    private volatile boolean closed;

    private MimeTecRuntime(MinecraftServer server) {
        this.server = server;
        ConfigSnapshot cfg = MimeTecConfig.get();
        // Two daemon worker threads.
        this.executor = new ScheduledThreadPoolExecutor(2, daemonThreads());
        // Cancelled delayed tasks leave the queue at once instead of waiting there until their
        // delay expires.
        executor.setRemoveOnCancelPolicy(true);
        // Delayed tasks are dropped once the executor shuts down.
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        // The handoff executor enqueues onto the server thread; once the server has
        // stopped nothing will ever drain that queue, so refuse rather than leave worker
        // completions waiting forever
        this.mainThread = task -> {
            if (closed || !server.m_130010_() || server.m_129918_()) {
                throw new RejectedExecutionException("Server is not running");
            }
            server.m_6937_(new TickTask(server.m_129921_(), task));
        };
        this.transport = new JavaHttpTransport(
                "MimeTec/1.0.0 (Minecraft Forge mod; https://open-meteo.com)",
                cfg.connectTimeout());
        this.geocoding = new GeocodingService(transport, Clock.systemUTC());
        Path dir = server.m_129843_(LevelResource.f_78182_).resolve("mimetec").normalize();
        this.state = new TrackingStateStore(dir.resolve("state.json"));
        this.players = new PlayerLocationStore(dir.resolve("players.json"));
        this.scheduler = new WeatherScheduler(executor);
        this.sync = new WeatherSyncService(
                new OpenMeteoWeatherProvider(transport, Clock.systemUTC()),
                state, players, MimeTecConfig::get, executor, mainThread,
                () -> !closed && server.m_130010_(),
                new MinecraftWeatherApplier(server, MimeTecConfig::get),
                new WeatherSyncService.Notifier() {
                    @Override
                    public void weatherChanged(WeatherConditionMapper.MinecraftWeather weather,
                                               String condition, TrackingTarget target) {
                        broadcastWeatherChange(condition, target);
                    }

                    @Override
                    public boolean snowChanged(boolean snowing, boolean wantAccumulation) {
                        return updateSnow(snowing, wantAccumulation);
                    }

                    @Override
                    public void visualsChanged(PrecipitationVisuals visuals) {
                        // VisualState.set reports whether anything changed, so clients get a
                        // broadcast only on a change.
                        if (VisualState.set(visuals)) {
                            MimeTecNetwork.broadcastState(server);
                        }
                    }
                },
                Clock.systemUTC(), Thread::sleep);
    }

    private static ThreadFactory daemonThreads() {
        AtomicInteger n = new AtomicInteger();
        // The counter is per factory, giving names ending in -1 and -2. Daemon threads do not keep
        // the JVM alive.
        return r -> {
            Thread t = new Thread(r, "MimeTec-Worker-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    // ---------------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------------

    /** Creates the runtime, restores persisted state and starts the scheduler if auto-update is on. */
    public static synchronized void start(MinecraftServer server) {
        // A second start without stop shuts down the old runtime first, so its threads stop and
        // its state is saved.
        if (current != null) {
            current.shutdown();
        }
        // Unlike reload, start continues on invalid configuration with whatever
        // MimeTecConfig.get() then returns.
        List<String> errors = MimeTecConfig.reloadFromSpec();
        if (!errors.isEmpty()) {
            LOGGER.error("[Weather Tracker] Invalid configuration, using previous/default values: {}", errors);
        }
        // Global snow and visual state is cleared before construction, so nothing carries over
        // from a previous server until restoreSnowState sets it.
        SnowOverride.reset();
        VisualState.reset();

        MimeTecRuntime runtime = new MimeTecRuntime(server);
        runtime.state.load(MimeTecConfig.get());
        runtime.players.load();
        runtime.restoreSnowState();
        // current is published only after stores are loaded and snow is restored, so get() never
        // returns a runtime with unloaded state.
        current = runtime;

        if (runtime.state.autoUpdate()) {
            runtime.startScheduler(INITIAL_SYNC_DELAY_MILLIS);
        }
        // Runs after current is set; the default target arrives later, when its lookup completes.
        runtime.applyDefaultTargetIfFresh();
        LOGGER.info("[Weather Tracker] Started. Auto-update {}, tracking mode {}.",
                runtime.state.autoUpdate() ? "on" : "off", runtime.state.target().mode());
    }

    /** Disposes the current runtime. */
    public static synchronized void stop() {
        if (current != null) {
            current.shutdown();
            current = null;
        }
    }

    public static Optional<MimeTecRuntime> get() {
        return Optional.ofNullable(current);
    }

    /**
     * closed is set first so the handoff executor and the sync predicate refuse new work. The sync
     * and the scheduler stop before the executor, so they cannot queue more tasks into it.
     */
    private void shutdown() {
        closed = true;
        sync.close();
        scheduler.stop();
        executor.shutdownNow();
        try {
            // Bounded wait for in-flight tasks; a task still running at the deadline is
            // only logged.
            if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
                LOGGER.warn("[Weather Tracker] Worker threads did not stop within 2 seconds.");
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored, but saving and resetting still proceed.
            Thread.currentThread().interrupt();
        }
        // State is saved after the bounded wait, so updates from workers that finished within it
        // are persisted.
        state.save();
        players.save();
        SnowOverride.reset();
        VisualState.reset();
    }

    /**
     * Restores the runtime-only snow layer and the precipitation visuals from the last
     * stored weather. Both fall back to vanilla when no target is tracked.
     */
    private void restoreSnowState() {
        boolean tracking = state.target().mode() != TrackingMode.NONE;
        SnowOverride.setManaged(tracking);
        ConfigSnapshot cfg = MimeTecConfig.get();
        // Snow needs an active target and stored weather that counts as real snow. Accumulation
        // also needs the config flag.
        boolean snow = tracking && state.lastWeather()
                .map(w -> SnowOverride.isRealSnow(w.weatherCode(),
                        Optional.ofNullable(w.mappedWeather()), cfg.snowInAllBiomes))
                .orElse(false);
        SnowOverride.setSnowing(snow, snow && cfg.snowAccumulationInAllBiomes);
        // Visuals follow the stored weather unless it is clear or unmapped, without
        // waiting for a sync.
        VisualState.set(!tracking ? PrecipitationVisuals.VANILLA : state.lastWeather()
                .filter(w -> w.mappedWeather() != null
                        && w.mappedWeather() != WeatherConditionMapper.MinecraftWeather.CLEAR)
                .map(w -> PrecipitationVisuals.from(w.weatherCode(), w.precipitationMm(),
                        WeatherData.DEFAULT_INTERVAL_SECONDS, cfg))
                .orElse(PrecipitationVisuals.VANILLA));
    }

    private boolean updateSnow(boolean snowing, boolean wantAccumulation) {
        boolean changed = SnowOverride.setSnowing(snowing, wantAccumulation);
        if (changed) {
            MimeTecNetwork.broadcastState(server);
        }
        return changed;
    }

    // ---------------------------------------------------------------------
    // Accessors
    // ---------------------------------------------------------------------

    public MinecraftServer server() {
        return server;
    }

    public TrackingStateStore state() {
        return state;
    }

    public PlayerLocationStore players() {
        return players;
    }

    public WeatherSyncService sync() {
        return sync;
    }

    public WeatherScheduler scheduler() {
        return scheduler;
    }

    public CountryRegistry countries() {
        return COUNTRIES;
    }

    // ---------------------------------------------------------------------
    // Tracking actions (server thread)
    // ---------------------------------------------------------------------

    /** Enables or disables automatic weather updates. */
    public void setAutoUpdate(boolean enabled) {
        state.setAutoUpdate(enabled);
        if (enabled) {
            // Enabling starts with no delay, so the first sync runs immediately.
            startScheduler(0L);
        } else {
            scheduler.stop();
        }
    }

    private void startScheduler(long initialDelayMillis) {
        // For example, 30 minutes gives a period of 1,800,000 ms.
        long period = TimeUnit.MINUTES.toMillis(MimeTecConfig.get().updateIntervalMinutes);
        scheduler.start(() -> sync.syncNow(false), initialDelayMillis, period);
    }

    /**
     * Syncs immediately after a target change, retrying up to five times at two-second
     * intervals while the worker is busy.
     */
    public CompletableFuture<SyncResult> syncForNewTarget() {
        CompletableFuture<SyncResult> result = new CompletableFuture<>();
        attemptSync(result, 5);
        return result;
    }

    private void attemptSync(CompletableFuture<SyncResult> result, int attemptsLeft) {
        sync.syncNow(false).whenComplete((r, err) -> {
            // Only these two statuses are retried. Any other status or an exceptional completion
            // is passed through unchanged. Starting with 5, syncNow runs at most six times, with
            // about ten seconds of waiting in total.
            boolean busy = r != null && (r.status() == SyncResult.Status.ALREADY_RUNNING
                    || r.status() == SyncResult.Status.TARGET_CHANGED);
            // Once attempts run out, the last busy result is returned to the caller as is.
            if (busy && attemptsLeft > 0 && !closed) {
                try {
                    executor.schedule(() -> {
                        try {
                            // Each retry is handed back to the server thread. If the server
                            // stopped during the two-second wait, the caller gets STOPPED.
                            mainThread.execute(() -> attemptSync(result, attemptsLeft - 1));
                        } catch (RejectedExecutionException rejected) {
                            result.complete(SyncResult.of(SyncResult.Status.STOPPED));
                        }
                    }, 2, TimeUnit.SECONDS);
                    return;
                } catch (RejectedExecutionException e) {
                    // The executor is already shutting down (stop raced past the closed
                    // check): complete instead of leaving the caller's future pending
                    result.complete(SyncResult.of(SyncResult.Status.STOPPED));
                    return;
                }
            }
            if (err != null) {
                result.completeExceptionally(err);
            } else {
                result.complete(r);
            }
        });
    }

    /**
     * Persists a new tracking target and resets snow and visuals to vanilla.
     */
    public void setTarget(TrackingTarget target) {
        state.setTarget(target);
        // The snow override is managed only while some target is tracked.
        SnowOverride.setManaged(target.mode() != TrackingMode.NONE);
        // A fresh target is vanilla until its sync lands: visuals derived from the
        // previous location's weather must not survive the switch.
        boolean visualsChanged = VisualState.set(PrecipitationVisuals.VANILLA);
        // updateSnow already broadcasts when snow changed. This extra broadcast covers a
        // visuals-only change, so at most one broadcast is sent.
        if (!updateSnow(false, false) && visualsChanged) {
            MimeTecNetwork.broadcastState(server);
        }
    }

    /** Refreshes the weather when the tracked player's location changes. */
    public void onPlayerLocationChanged(UUID player) {
        TrackingTarget t = state.target();
        // Only moves of the player being tracked in PLAYER mode trigger anything; other players
        // are ignored.
        if (t.mode() == TrackingMode.PLAYER && player.equals(t.playerId())) {
            // Record the movement, then resync if auto-update is on
            state.touchTarget();
            if (state.autoUpdate()) {
                syncForNewTarget();
            }
        }
    }

    /** Per-player cooldown check for setting one's own location (real time). */
    public boolean tryAcquireSelfLocationCooldown(UUID player) {
        long now = System.currentTimeMillis();
        Long last = selfLocationCooldowns.get(player);
        // Refused while less than 10,000 ms has passed, e.g. last at 0, refused at 9,999, allowed
        // at 10,000. Wall-clock time, so clock changes shift the window.
        if (last != null && now - last < SELF_LOCATION_COOLDOWN_MILLIS) {
            return false;
        }
        selfLocationCooldowns.put(player, now);
        return true;
    }

    // ---------------------------------------------------------------------
    // Reload
    // ---------------------------------------------------------------------

    /**
     * Reloads configuration and all persisted state from disk and reapplies the stored
     * weather. Returns the configuration errors, or an empty list on success.
     */
    public List<String> reload() {
        // Invalid configuration aborts the reload before anything else changes: state, snow,
        // visuals and the scheduler stay as they were.
        List<String> errors = MimeTecConfig.reloadFromSpec();
        if (!errors.isEmpty()) {
            return errors;
        }
        // applyConfig sees the autoUpdate flag loaded before this reload. The branch below then
        // starts or stops the scheduler from the reloaded state.
        applyConfig();
        state.load(MimeTecConfig.get());
        players.load();
        restoreSnowState();
        MimeTecNetwork.broadcastState(server);
        if (state.autoUpdate()) {
            // After a reload the first sync waits a full interval. The stored weather has already
            // been reapplied by restoreSnowState.
            startScheduler(TimeUnit.MINUTES.toMillis(MimeTecConfig.get().updateIntervalMinutes));
        } else {
            scheduler.stop();
        }
        return List.of();
    }

    /**
     * Applies the current config to the transport, the sync cache and a running scheduler.
     */
    public void applyConfig() {
        ConfigSnapshot cfg = MimeTecConfig.get();
        transport.reconfigure(cfg.connectTimeout());
        sync.clearCache();
        // Only a running scheduler is restarted, so the new interval applies without turning
        // updates on. A restart delays the next sync by one full interval.
        if (state.autoUpdate() && scheduler.isRunning()) {
            startScheduler(TimeUnit.MINUTES.toMillis(cfg.updateIntervalMinutes));
        }
    }

    // ---------------------------------------------------------------------
    // Off-thread lookups
    // ---------------------------------------------------------------------

    /**
     * Runs city resolution (Geocoding API) off the server thread.
     */
    public CompletableFuture<CityResolver.Resolution> lookupCity(CityQuery query) {
        // The snapshot is read on the calling thread, so the lookup uses the settings in force
        // when it was requested.
        ConfigSnapshot cfg = MimeTecConfig.get();
        return runLookup(() -> CityResolver.resolve(query, geocoding.search(
                query.city(), cfg.maxGeocodingResults, cfg.geocodingLanguage, cfg.requestTimeout())));
    }

    /** Geocodes a country's capital to a location inside that country, off the server thread. */
    public CompletableFuture<Optional<GeoLocation>> lookupCapital(CountryRegistry.Country country) {
        ConfigSnapshot cfg = MimeTecConfig.get();
        // Fetch at least ten results so the country filter has enough candidates
        return runLookup(() -> CityResolver.pickInCountry(
                geocoding.search(country.capital(), Math.max(10, cfg.maxGeocodingResults),
                        cfg.geocodingLanguage, cfg.requestTimeout()), country.code()));
    }

    /** Interactive request rejected because too many lookups are already in flight.
     *  Created without a stack trace. */
    public static final class LookupBusyException extends RuntimeException {
        public LookupBusyException() {
            // No cause, suppression disabled, no writable stack trace.
            super("Too many lookups in progress", null, false, false);
        }
    }

    private <T> CompletableFuture<T> runLookup(Callable<T> lookup) {
        CompletableFuture<T> result = new CompletableFuture<>();
        // The slot is reserved by incrementing before the check, so two concurrent callers cannot
        // both pass a check-then-increment; the overshoot is undone on refusal. With a limit of 4,
        // the fifth concurrent call sees 5 and is refused.
        if (pendingLookups.incrementAndGet() > MAX_PENDING_LOOKUPS) {
            pendingLookups.decrementAndGet();
            // A refusal completes the future synchronously, so callbacks attached later run on the
            // caller's thread, not via the handoff.
            result.completeExceptionally(new LookupBusyException());
            return result;
        }
        try {
            // Failures are captured rather than thrown, so the future is always completed through
            // the server-thread handoff. Stages attached before completion therefore run on the
            // server thread.
            executor.execute(() -> {
                T value = null;
                Throwable error = null;
                try {
                    value = lookup.call();
                } catch (Throwable t) {
                    error = t;
                } finally {
                    // The slot is released in finally, before the handoff, so a throwing lookup
                    // frees it and a rejected handoff cannot leak it.
                    pendingLookups.decrementAndGet();
                }
                T finalValue = value;
                Throwable finalError = error;
                // May be rejected once the server stops
                try {
                    mainThread.execute(() -> {
                        if (finalError != null) {
                            result.completeExceptionally(finalError);
                        } else {
                            result.complete(finalValue);
                        }
                    });
                } catch (RejectedExecutionException ignored) {
                    // Server stopped while the lookup was running: abandon quietly
                }
            });
        } catch (RejectedExecutionException stopped) {
            // The executor refused the task, so the reserved slot is released here and the
            // rejection itself fails the future.
            pendingLookups.decrementAndGet();
            result.completeExceptionally(stopped);
        }
        return result;
    }

    // ---------------------------------------------------------------------
    // Default target / broadcast
    // ---------------------------------------------------------------------

    /** Sets the configured default location on freshly created state. */
    private void applyDefaultTargetIfFresh() {
        ConfigSnapshot cfg = MimeTecConfig.get();
        // Runs only for state the store reports as freshly created, and never when the default
        // mode is NONE.
        if (!state.isFreshlyCreated() || cfg.defaultTrackingMode == TrackingMode.NONE) {
            return;
        }
        String location = cfg.defaultLocation;
        if (cfg.defaultTrackingMode == TrackingMode.COUNTRY) {
            Optional<CountryRegistry.Country> country = COUNTRIES.find(location);
            if (country.isEmpty()) {
                LOGGER.warn("[Weather Tracker] defaultLocation is not a known country; no default target set.");
                return;
            }
            lookupCapital(country.get()).whenComplete((loc, err) -> {
                // err is tested first: when it is set, loc is null, and the short-circuit keeps
                // loc.isEmpty() from being reached.
                if (err != null || loc.isEmpty()) {
                    LOGGER.warn("[Weather Tracker] Could not resolve the default country's representative location.");
                    return;
                }
                // closed is rechecked because the callback runs after the lookup, possibly after
                // shutdown began.
                if (!state.isFreshlyCreated() || closed) {
                    return; // a target was set while the lookup was running
                }
                setTarget(TrackingTarget.country(country.get().name(), country.get().code(), loc.get()));
                if (state.autoUpdate()) {
                    syncForNewTarget();
                }
            });
        } else {
            Optional<CityQuery> query = CityQuery.parse(location);
            if (query.isEmpty()) {
                LOGGER.warn("[Weather Tracker] defaultLocation is not a valid city name; no default target set.");
                return;
            }
            lookupCity(query.get()).whenComplete((res, err) -> {
                if (err != null || res.location().isEmpty()) {
                    LOGGER.warn("[Weather Tracker] Could not resolve defaultLocation to a single city; "
                            + "add the country, e.g. \"London, United Kingdom\".");
                    return;
                }
                if (!state.isFreshlyCreated() || closed) {
                    // A target was set while this lookup was running: keep it
                    return;
                }
                setTarget(TrackingTarget.city(res.location().get()));
                if (state.autoUpdate()) {
                    syncForNewTarget();
                }
            });
        }
    }

    private void broadcastWeatherChange(String condition, TrackingTarget target) {
        // The public message shows the location only as far as streamer mode and the
        // config allow
        ConfigSnapshot cfg = MimeTecConfig.get();
        String where = StreamerModeService.locationFor(target,
                StreamerModeService.Audience.PUBLIC, state.streamerMode(), cfg.showLocationInPublicMessages);
        String message = StreamerModeService.formatWeatherMessage(
                cfg.messageFormat, cfg.messageFormatNoLocation, condition, where);
        server.m_6846_().m_240416_(Component.m_237113_(message), false);
    }
}
