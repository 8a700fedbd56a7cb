package com.mimetec.snow;

import com.mimetec.weather.WeatherConditionMapper;

import java.util.Optional;

/**
 * Whether the remote location is snowing, kept as plain state so it is unit-testable.
 */
public final class SnowOverride {
    private static volatile boolean snowing;
    private static volatile boolean accumulation;
    private static volatile boolean managed;

    private SnowOverride() {
    }

    public static boolean isSnowing() {
        return snowing;
    }

    public static boolean accumulates() {
        // Reports true only while snowing; an accumulation flag left set after snowing turns off
        // is kept but not reported.
        return snowing && accumulation;
    }

    public static boolean isManaged() {
        return managed;
    }

    /** @return true if the snowing flag changed */
    public static boolean setSnowing(boolean value, boolean accumulate) {
        // Only the snowing flag counts, so a call that changes just the accumulation flag returns
        // false.
        boolean changed = snowing != value;
        snowing = value;
        accumulation = accumulate;
        return changed;
    }

    /** Sets the snowing flag from the server; accumulation is left unchanged. */
    public static void setSnowingFromServer(boolean value) {
        // The accumulation flag keeps whatever setSnowing last stored, and accumulates() uses it
        // once the server turns snowing on.
        snowing = value;
    }

    public static void setManaged(boolean value) {
        managed = value;
    }

    public static void reset() {
        snowing = false;
        accumulation = false;
        managed = false;
    }

    /**
     * True when the setting is enabled, the weather code is classified as snow and it was
     * mapped to rain.
     */
    public static boolean isRealSnow(int weatherCode, Optional<WeatherConditionMapper.MinecraftWeather> mapped,
            boolean enabled) {
        // An empty Optional gives false, and classify is not called when the setting is disabled.
        return enabled
                && WeatherConditionMapper.classify(weatherCode) == WeatherConditionMapper.Condition.SNOW
                && mapped.isPresent()
                && mapped.get() == WeatherConditionMapper.MinecraftWeather.RAIN;
    }
}
