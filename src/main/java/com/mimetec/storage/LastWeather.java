/*
 * Holds one weather observation plus its mapped in-game weather and target text, with a sanity
 * check.
 */
package com.mimetec.storage;

import com.mimetec.weather.WeatherConditionMapper;

/**
 * The last-known weather, persisted so the mod has an immediate state to show.
 */
public record LastWeather(
        int weatherCode,
        double precipitationMm,
        double temperatureC,
        String observationTime,
        long fetchedAtEpochMillis,
        WeatherConditionMapper.MinecraftWeather mappedWeather,
        String targetDescription) {

    public boolean isValid() {
        // Temperature and mappedWeather are unchecked, so NaN or null pass; a code of 100 or
        // negative precipitation fails.
        return weatherCode >= 0
                && weatherCode <= 99
                && Double.isFinite(precipitationMm)
                && precipitationMm >= 0.0
                && fetchedAtEpochMillis > 0
                && observationTime != null
                && targetDescription != null;
    }
}
