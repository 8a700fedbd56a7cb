/*
 * Builds a ConfigSnapshot, changes one or two settings and runs validate, which returns a list of
 * error messages. The defaults and values right at each limit must give an empty list; each
 * out-of-range setting must give exactly one error naming that setting.
 */
package com.mimetec.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mimetec.storage.TrackingMode;
import java.util.List;
import java.util.function.Consumer;
import org.junit.jupiter.api.Test;

class ConfigSnapshotTest {

    private static List<String> validate(Consumer<ConfigSnapshot.Builder> change) {
        ConfigSnapshot.Builder b = ConfigSnapshot.builder();
        change.accept(b);
        return b.build().validate();
    }

    /**
     * Matches by prefix because the messages go on to describe the limit and bad value, e.g.
     * "maxRetries must be between 0 and 5 (was -1)".
     */
    private static void fails(String error, Consumer<ConfigSnapshot.Builder> change) {
        List<String> errors = validate(change);
        assertEquals(1, errors.size(), errors.toString());
        assertTrue(errors.get(0).startsWith(error), errors.get(0));
    }

    @Test
    void defaultsAndEdgeValuesAreValid() {
        assertEquals(List.of(), ConfigSnapshot.defaults().validate());
        assertEquals(List.of(), validate(b -> {
            b.maxRetries = 0;
            b.cacheDurationMinutes = 120;
            b.precipitationThresholdMm = 0;
            // "{weather}" has 9 characters, so 28 copies plus 4 give 256, which passes; the
            // 257-character format further down fails.
            b.messageFormat = "{weather}".repeat(28) + "1234";
            b.targetDimension = "my_mod:sky/upper-1.0";
            b.geocodingLanguage = "deu";
            b.defaultTrackingMode = TrackingMode.COUNTRY;
            // 100 characters padded with blanks pass while 101 fail, so the limit applies after
            // trimming.
            b.defaultLocation = "  " + "x".repeat(100) + "  ";
        }));
    }

    @Test
    void eachInvalidValueReportsItsError() {
        fails("updateIntervalMinutes ", b -> b.updateIntervalMinutes = 4);
        fails("connectTimeoutSeconds ", b -> b.connectTimeoutSeconds = 31);
        fails("requestTimeoutSeconds ", b -> b.requestTimeoutSeconds = 1);
        fails("maxRetries ", b -> b.maxRetries = 6);
        fails("cacheDurationMinutes ", b -> b.cacheDurationMinutes = -1);
        fails("maxGeocodingResults ", b -> b.maxGeocodingResults = 0);
        fails("weatherHoldMinutes ", b -> b.weatherHoldMinutes = 9);
        fails("adminPermissionLevel ", b -> b.adminPermissionLevel = 5);
        fails("precipitationThresholdMm ", b -> b.precipitationThresholdMm = Double.NaN);
        // 0.24 falls below the allowed minimum of rain intensity.
        fails("minRainIntensity ", b -> b.minRainIntensity = 0.24);
        fails("messageFormat ", b -> b.messageFormat = "Weather in {location}");
        fails("messageFormat ", b -> b.messageFormat = "{weather}".repeat(28) + "12345");
        fails("messageFormatNoLocation ", b -> b.messageFormatNoLocation = "{weather} in {location}");
        fails("targetDimension ", b -> b.targetDimension = "Minecraft:overworld");
        fails("geocodingLanguage ", b -> b.geocodingLanguage = "en-US");
        fails("defaultTrackingMode must be NONE, CITY or COUNTRY", b -> b.defaultTrackingMode = TrackingMode.PLAYER);
        fails("defaultLocation is required when defaultTrackingMode is CITY", b -> {
            b.defaultTrackingMode = TrackingMode.CITY;
            b.defaultLocation = " \t ";
        });
        fails("defaultLocation must be at most 100 characters", b -> b.defaultLocation = "x".repeat(101));
        // Two bad settings give two errors in this order; a null enum setting gives one shared
        // message that names no setting.
        assertEquals(List.of("maxRetries must be between 0 and 5 (was -1)", "enum settings must not be empty"),
                validate(b -> {
                    b.maxRetries = -1;
                    b.logVerbosity = null;
                }));
    }
}
