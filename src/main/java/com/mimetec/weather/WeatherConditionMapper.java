package com.mimetec.weather;

import java.util.Optional;

/**
 * Maps a WMO {@code weather_code} into a Minecraft weather state.
 *
 * <p>Minecraft has no snow, freezing-rain or unknown state of its own, so those
 * conditions are mapped according to configurable policies. Clear, cloudy and
 * foggy codes may still map to rain when the recent precipitation reaches the
 * configured threshold.
 */
public final class WeatherConditionMapper {
    /** Visible Minecraft weather presentation. */
    public enum MinecraftWeather {
        CLEAR,
        RAIN,
        THUNDER
    }

    /** Human-meaningful condition bucket derived from a WMO code. */
    public enum Condition {
        CLEAR,
        CLOUDY,
        FOG,
        DRIZZLE,
        RAIN,
        FREEZING_RAIN,
        SNOW,
        THUNDERSTORM,
        UNKNOWN
    }

    /** What to do for an ambiguous or unmappable condition. */
    public enum Policy {
        /** Render as Minecraft rain. */
        RAIN,
        /** Render as clear weather. */
        CLEAR,
        /** Leave the current Minecraft weather untouched. */
        KEEP_CURRENT
    }

    private final Policy snowPolicy;
    private final Policy freezingRainPolicy;
    private final Policy unknownPolicy;
    private final double precipitationThresholdMm;

    public WeatherConditionMapper(
            Policy snowPolicy,
            Policy freezingRainPolicy,
            Policy unknownPolicy,
            double precipitationThresholdMm) {
        this.snowPolicy = snowPolicy;
        this.freezingRainPolicy = freezingRainPolicy;
        this.unknownPolicy = unknownPolicy;
        this.precipitationThresholdMm = precipitationThresholdMm;
    }

    /** Classifies a WMO weather code. Pure and exhaustive over known codes. */
    public static Condition classify(int wmoCode) {
        // Codes not listed here, including the gaps between listed ones, become UNKNOWN and follow
        // unknownPolicy.
        return switch (wmoCode) {
            case 0, 1 -> Condition.CLEAR;
            case 2, 3 -> Condition.CLOUDY;
            case 45, 48 -> Condition.FOG;
            case 51, 53, 55 -> Condition.DRIZZLE;
            case 56, 57, 66, 67 -> Condition.FREEZING_RAIN;
            case 61, 63, 65, 80, 81, 82 -> Condition.RAIN;
            case 71, 73, 75, 77, 85, 86 -> Condition.SNOW;
            case 95, 96, 99 -> Condition.THUNDERSTORM;
            default -> Condition.UNKNOWN;
        };
    }

    /**
     * Maps a WMO code to a Minecraft weather state.
     *
     * @param wmoCode          the provider weather code
     * @param precipitationMm  recent precipitation in millimetres (0 if unknown)
     * @return the suggested state, or empty if the current weather should stay
     */
    public Optional<MinecraftWeather> map(int wmoCode, double precipitationMm) {
        // The switch expression has no default, so adding a Condition constant will not compile
        // until it is mapped here.
        return switch (classify(wmoCode)) {
            // A threshold of 0 or less turns off promotion to rain. The comparison is inclusive,
            // so with a 0.5 threshold, code 3 with 0.5 mm maps to RAIN.
            case CLEAR, CLOUDY, FOG ->
                    (precipitationThresholdMm > 0 && precipitationMm >= precipitationThresholdMm)
                            ? Optional.of(MinecraftWeather.RAIN)
                            : Optional.of(MinecraftWeather.CLEAR);
            // Drizzle and rain map to RAIN whatever the measured amount.
            case DRIZZLE, RAIN -> Optional.of(MinecraftWeather.RAIN);
            case THUNDERSTORM -> Optional.of(MinecraftWeather.THUNDER);
            case SNOW -> applyPolicy(snowPolicy);
            case FREEZING_RAIN -> applyPolicy(freezingRainPolicy);
            case UNKNOWN -> applyPolicy(unknownPolicy);
        };
    }

    /**
     * Policies are not null-checked at construction, so a null policy throws NullPointerException
     * only when its condition is mapped. KEEP_CURRENT yields empty, which map's contract reads as
     * leaving the current weather.
     */
    private static Optional<MinecraftWeather> applyPolicy(Policy policy) {
        return switch (policy) {
            case RAIN -> Optional.of(MinecraftWeather.RAIN);
            case CLEAR -> Optional.of(MinecraftWeather.CLEAR);
            case KEEP_CURRENT -> Optional.empty();
        };
    }
}
