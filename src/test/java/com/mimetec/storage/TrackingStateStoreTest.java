/*
 * Tests the tracking state store's persistence. The saved target, the three flags and the last
 * weather all load back. Invalid target or weather entries are dropped, while flags missing from
 * the file fall back to the config defaults. An unreadable file is renamed aside and the defaults
 * are used. A store counts as freshly created until a target or an auto-update choice is made.
 */
package com.mimetec.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mimetec.config.ConfigSnapshot;
import com.mimetec.geocoding.GeoLocation;
import com.mimetec.weather.WeatherConditionMapper.MinecraftWeather;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Optional;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrackingStateStoreTest {

    @TempDir
    Path dir;

    /**
     * Sets all three config defaults to one value, so a test can tell a value read from the file
     * from a default.
     */
    private static TrackingStateStore loaded(Path file, boolean defaultFlags) {
        ConfigSnapshot.Builder b = ConfigSnapshot.builder();
        b.autoUpdateDefault = defaultFlags;
        b.weatherMessagesDefault = defaultFlags;
        b.streamerModeDefault = defaultFlags;
        TrackingStateStore store = new TrackingStateStore(file);
        store.load(b.build());
        return store;
    }

    @Test
    void savedStateLoadsBack() {
        Path file = dir.resolve("mimetec/state.json");
        TrackingStateStore store = loaded(file, false);
        TrackingTarget france = TrackingTarget.country("France", "FR",
                new GeoLocation("Paris", "", "France", "FR", 48.85, 2.35, 1, "PPLC"));
        store.setTarget(france);
        store.setAutoUpdate(true);
        store.setWeatherMessages(true);
        store.setStreamerMode(true);
        // The NaN in the third field has to survive saving and loading; a record's equals treats
        // NaN as equal to itself, so the Optional comparison below can pass.
        LastWeather weather = new LastWeather(71, 0.4, Double.NaN, "12:00", 1000L, MinecraftWeather.RAIN, "France");
        store.recordSuccess(weather, false, Instant.EPOCH);

        TrackingStateStore again = loaded(file, false);
        assertEquals(france, again.target());
        assertTrue(again.autoUpdate() && again.weatherMessages() && again.streamerMode());
        assertEquals(Optional.of(weather), again.lastWeather());
        // A store loaded from a file with saved choices is not freshly created.
        assertFalse(again.isFreshlyCreated());
    }

    @Test
    void invalidSavedEntriesAreSkippedAndMissingFlagsUseTheConfig() throws Exception {
        String weather = "'weatherCode':3,'precipitationMm':0,'observationTime':'t','fetchedAtEpochMillis':9";
        String oslo = "'label':'Oslo','latitude':59.9,'longitude':10.7";
        // Each row pairs an invalid target with a weather entry. The targets have a lower-case
        // mode, a blank label, latitude 95, a player UUID of "x", or no mode at all. The weather
        // entries carry SNOW, weather code 150, fetch time 0, precipitation -1, or THUNDER; only
        // the THUNDER one is kept.
        String[][] table = {{"'mode':'city'," + oslo, "'mappedWeather':'SNOW'," + weather},
            {"'mode':'CITY','label':' ','latitude':1", weather.replace(":3,", ":150,")},
            {"'mode':'CITY','label':'Oslo','latitude':95", weather.replace(":9", ":0")},
            {"'mode':'PLAYER','playerName':'Alex','playerUuid':'x'", weather.replace(":0,", ":-1,")},
            {oslo, "'mappedWeather':'THUNDER'," + weather}};
        Path file = dir.resolve("state.json");
        for (String[] row : table) {
            // Every file sets weatherMessages to false and leaves out the other two flags, which
            // then come from the defaults of true.
            String json = "{'weatherMessages':false,'target':{" + row[0] + "},'lastWeather':{" + row[1] + "}}";
            Files.writeString(file, json.replace('\'', '"'));
            TrackingStateStore store = loaded(file, true);
            assertEquals(TrackingTarget.NONE, store.target(), row[0]);
            assertEquals(row[1].contains("THUNDER"), store.lastWeather().isPresent(), row[1]);
            assertTrue(store.autoUpdate() && store.streamerMode() && !store.weatherMessages());
        }
    }

    @Test
    void aCorruptFileIsMovedAsideAndDefaultsAreUsed() throws Exception {
        // A truncated document, empty text, a top-level array and a fractional weather code all
        // make the whole file corrupt, unlike the bad entries above, which are only skipped.
        for (String content : new String[] {"{\"target\": [", "", "[1]", "{\"lastWeather\":{\"weatherCode\":1.5}}"}) {
            // Each content length is different, so every case gets its own folder.
            Path folder = Files.createDirectories(dir.resolve("case" + content.length()));
            Files.writeString(folder.resolve("state.json"), content);
            TrackingStateStore store = loaded(folder.resolve("state.json"), true);
            assertEquals(TrackingTarget.NONE, store.target());
            // After a corrupt load the defaults apply and the store counts as freshly created.
            assertTrue(store.autoUpdate() && store.weatherMessages() && store.isFreshlyCreated());
            String[] names = folder.toFile().list();
            assertEquals(1, names.length);
            assertTrue(names[0].startsWith("state.json") && names[0].contains("corrupt"), names[0]);
        }
    }

    @Test
    void onlyATargetOrAutoUpdateChoiceEndsFreshlyCreated() {
        // A missing file loads as fresh; turning weather messages off keeps it fresh, but setting
        // auto update ends it.
        TrackingStateStore store = loaded(dir.resolve("state.json"), true);
        store.setWeatherMessages(false);
        assertTrue(store.isFreshlyCreated());
        store.setAutoUpdate(true);
        assertFalse(store.isFreshlyCreated());
        // The end of freshness is saved: a new store reading the same file is not fresh.
        assertFalse(loaded(dir.resolve("state.json"), true).isFreshlyCreated());
        TrackingStateStore other = loaded(dir.resolve("other.json"), true);
        // Setting a player target also ends freshness.
        other.setTarget(TrackingTarget.player(UUID.randomUUID(), "Alex"));
        assertFalse(other.isFreshlyCreated());
    }
}
