/*
 * Drives WeatherSyncService end to end against real tracking-state and player-location stores in a
 * temporary folder. The test class is itself the WeatherProvider: fetchCurrent records "lat,lon"
 * and then defers to the swappable fetch lambda, so each test scripts successes and failures.
 * service wires in Runnable::run executors, a fixed clock taken from the mutable now field, an
 * applier that records the weather and reports CHANGED, an announcer that records "text in
 * target", and sleeps::add in place of waiting, so backoff delays are captured instead of slept.
 * Tests change now, age or cfg between calls to move time or change config.
 */
package com.mimetec.weather;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mimetec.config.ConfigSnapshot;
import com.mimetec.geocoding.GeoLocation;
import com.mimetec.net.WeatherApiException;
import com.mimetec.net.WeatherApiException.Kind;
import com.mimetec.storage.PlayerLocationStore;
import com.mimetec.storage.TrackingStateStore;
import com.mimetec.storage.TrackingTarget;
import com.mimetec.weather.SyncResult.ApplyOutcome;
import com.mimetec.weather.SyncResult.Status;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalLong;
import java.util.UUID;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WeatherSyncServiceTest implements WeatherProvider {

    /**
     * Like a Supplier, but allowed to throw WeatherApiException, so scripted fetches can fail.
     */
    private interface Fetch {
        WeatherData get() throws WeatherApiException;
    }

    @TempDir
    Path dir;
    private Instant now = Instant.parse("2024-05-01T12:00:00Z");
    private Duration age = Duration.ZERO;
    private final ConfigSnapshot.Builder cfg = ConfigSnapshot.builder();
    private final List<String> requests = new ArrayList<>();
    private final List<Long> sleeps = new ArrayList<>();
    private final List<Object> applied = new ArrayList<>();
    /**
     * The default fetch returns code 61 with 1 of precipitation, stamped age before now, so tests
     * can make fetched data look older.
     */
    private Fetch fetch = () -> new WeatherData(61, 1, 8, true, "", now.minus(age));
    private TrackingStateStore state;
    private PlayerLocationStore players;

    @Override
    public String name() {
        return "test";
    }

    @Override
    public WeatherData fetchCurrent(double lat, double lon, Duration timeout) throws WeatherApiException {
        requests.add(lat + "," + lon);
        return fetch.get();
    }

    @BeforeEach
    void setUp() {
        state = new TrackingStateStore(dir.resolve("state.json"));
        state.load(ConfigSnapshot.defaults());
        players = new PlayerLocationStore(dir.resolve("players.json"));
        // Each test starts with Oslo at 59.91, 10.75 as the target, which is what the first
        // request asks for.
        state.setTarget(TrackingTarget.city(new GeoLocation("Oslo", "", "Norway", "NO", 59.91, 10.75, 1, "")));
    }

    private WeatherSyncService service() {
        // The snapshot and the clock are frozen when the service is built, so later changes to cfg
        // or now only reach services built afterwards; sync builds a fresh one on each call.
        ConfigSnapshot snapshot = cfg.build();
        // The two Runnable::run executors run submitted work on the calling thread.
        return new WeatherSyncService(this, state, players, () -> snapshot, Runnable::run, Runnable::run, () -> true,
                w -> {
                    applied.add(w);
                    return ApplyOutcome.CHANGED;
                },
                (w, text, target) -> applied.add(text + " in " + target.describe()),
                Clock.fixed(now, ZoneOffset.UTC), sleeps::add);
    }

    private SyncResult sync(boolean force) {
        return service().syncNow(force).join();
    }

    private static Fetch failWith(Kind kind, long retryAfter) {
        return () -> {
            // The message is the kind's name, and a retry-after value is always present, even when
            // it is 0.
            throw new WeatherApiException(kind, kind.name(), null, OptionalLong.of(retryAfter));
        };
    }

    @Test
    void cachedWeatherIsReusedWithinTheCacheDurationUnlessForced() {
        WeatherSyncService sync = service();
        // The provider's data is this old; the cache duration (5 min) counts from its fetch time.
        age = Duration.ofMinutes(5);
        SyncResult first = sync.syncNow(false).join();
        assertEquals(Status.SUCCESS, first.status());
        assertFalse(first.fromCache());
        assertEquals(ApplyOutcome.CHANGED, first.outcome());
        assertEquals(List.of("59.91,10.75"), requests);
        assertEquals(List.of(WeatherConditionMapper.MinecraftWeather.RAIN, first.description() + " in Oslo, Norway"),
                applied);

        // Data exactly 5 minutes old still counts as fresh, so the boundary is inclusive and no
        // second request is sent.
        assertTrue(sync.syncNow(false).join().fromCache());
        assertEquals(1, requests.size());
        // Each fetch now returns data 5 min 1 s old, past the cache duration, so the forced sync
        // and the unforced one after it both fetch, making 3 requests.
        age = age.plusSeconds(1);
        assertFalse(sync.syncNow(true).join().fromCache());
        assertFalse(sync.syncNow(false).join().fromCache());
        assertEquals(3, requests.size());
    }

    @Test
    void retryableFailuresAreRetriedWithBackoffUpToMaxRetries() {
        fetch = failWith(Kind.TIMEOUT, 0);
        // Three retries mean four requests, with delays doubling from 2 s: 2000, 4000 and 8000 ms.
        cfg.maxRetries = 3;
        SyncResult failed = sync(false);
        assertEquals(Status.FAILED, failed.status());
        assertEquals(Kind.TIMEOUT, failed.errorKind());
        assertEquals(4, requests.size());
        assertEquals(List.of(2000L, 4000L, 8000L), sleeps);

        sleeps.clear();
        cfg.maxRetries = 5;
        // The fifth and sixth requests fail and the seventh succeeds, so only the first two delays
        // are recorded.
        fetch = () -> requests.size() < 7 ? failWith(Kind.NETWORK, 0).get() : new WeatherData(0, 0, 9, true, "", now);
        assertEquals(Status.SUCCESS, sync(false).status());
        assertEquals(List.of(2000L, 4000L), sleeps);

        // HTTP_ERROR is not retried: it makes one more request, 8 in total, and adds no sleep.
        fetch = failWith(Kind.HTTP_ERROR, 0);
        assertEquals(Kind.HTTP_ERROR, sync(false).errorKind());
        assertEquals(8, requests.size());
        assertEquals(2, sleeps.size());
    }

    @Test
    void rateLimitPausesRequestsForAtLeastFiveMinutes() {
        fetch = failWith(Kind.RATE_LIMITED, 120);
        // The server asks for 120 s, but the pause is raised to the five-minute minimum.
        Instant pauseEnd = now.plus(Duration.ofMinutes(5));
        assertEquals(Status.RATE_LIMITED, sync(false).status());
        assertEquals(pauseEnd, state.rateLimitedUntil());

        // One millisecond before the pause ends, even a forced sync is refused without sending a
        // request.
        now = pauseEnd.minusMillis(1);
        assertEquals(Status.RATE_LIMITED, sync(true).status());
        assertEquals(1, requests.size());
        // Once the pause has ended a request goes out again, and a 600 s retry-after, above the
        // minimum, is used as given.
        now = pauseEnd;
        fetch = failWith(Kind.RATE_LIMITED, 600);
        sync(false);
        assertEquals(2, requests.size());
        assertEquals(now.plusSeconds(600), state.rateLimitedUntil());
    }

    @Test
    void aTargetChangeDuringTheFetchDiscardsTheResult() {
        fetch = () -> {
            // Touching the target during the fetch means the result is neither applied nor stored.
            state.touchTarget();
            return new WeatherData(95, 9, 20, true, "", now);
        };
        assertEquals(Status.TARGET_CHANGED, sync(false).status());
        assertTrue(applied.isEmpty() && state.lastWeather().isEmpty());

        // A reload that finds the state file gone also discards the fetch for the old target.
        fetch = () -> {
            // Deleting the file and reloading mid-fetch has the same effect as a target change.
            dir.resolve("state.json").toFile().delete();
            state.load(ConfigSnapshot.defaults());
            return new WeatherData(95, 9, 20, true, "", now);
        };
        assertEquals(Status.TARGET_CHANGED, sync(false).status());
        assertTrue(applied.isEmpty() && state.lastWeather().isEmpty());
    }

    @Test
    void missingTargetOrPlayerLocationSendsNoRequest() {
        state.setTarget(TrackingTarget.NONE);
        // Having no target, or a player target with no stored location, ends the sync before any
        // request.
        assertEquals(Status.NO_TARGET, sync(true).status());
        UUID alex = UUID.randomUUID();
        state.setTarget(TrackingTarget.player(alex, "Alex"));
        assertEquals(Status.NO_PLAYER_LOCATION, sync(true).status());
        assertTrue(requests.isEmpty());

        // Once the player's location is stored, its coordinates are the ones requested.
        players.put(alex, new PlayerLocationStore.PlayerLocation("Alex", "", -33.87, 151.21, true, 1L));
        assertEquals(Status.SUCCESS, sync(true).status());
        assertEquals(List.of("-33.87,151.21"), requests);
    }
}
