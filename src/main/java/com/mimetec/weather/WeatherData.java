package com.mimetec.weather;

import java.time.Instant;

/**
 * Normalised, provider-independent current weather observation.
 *
 * @param weatherCode        WMO weather interpretation code (0-99)
 * @param precipitationMm    recent precipitation over the latest interval
 * @param temperatureC       air temperature in degrees Celsius
 * @param day                whether the place is currently in daylight
 * @param observationTime    provider's observation timestamp, for display
 * @param fetchedAt          when this snapshot was retrieved
 * @param intervalSeconds    length of the provider's current interval
 */
public record WeatherData(
        int weatherCode,
        double precipitationMm,
        double temperatureC,
        boolean day,
        String observationTime,
        Instant fetchedAt,
        int intervalSeconds) {
    /**
     * The same 900 s fallback the Open-Meteo parser uses for a missing or out-of-range interval.
     */
    public static final int DEFAULT_INTERVAL_SECONDS = 900;

    /**
     * For sources that report no interval. The record itself validates nothing, so temperatureC
     * may be NaN.
     */
    public WeatherData(
            int weatherCode,
            double precipitationMm,
            double temperatureC,
            boolean day,
            String observationTime,
            Instant fetchedAt) {
        this(
                weatherCode,
                precipitationMm,
                temperatureC,
                day,
                observationTime,
                fetchedAt,
                DEFAULT_INTERVAL_SECONDS);
    }
}
