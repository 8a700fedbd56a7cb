package com.mimetec.weather;

import com.mimetec.config.ConfigSnapshot;

/**
 * Visual-only tuning of precipitation particles.
 *
 * <p>Intensity, rain fall speed and snow speed are derived from the WMO code and,
 * for intensity, the recent precipitation rate. Snow speed is snapped to one of
 * three steps (0.5, 1 or 2).
 */
public record PrecipitationVisuals(float intensity, float rainSpeed, float snowSpeed) {
    public static final PrecipitationVisuals VANILLA = new PrecipitationVisuals(1F, 1F, 1F);
    public static final float MIN_INTENSITY = 0.25F;
    public static final float MIN_RAIN_SPEED = 0.25F;
    public static final float MAX_RAIN_SPEED = 2.00F;

    /** Precipitation rate at which the rate-based intensity reaches its maximum. */
    private static final double FULL_RATE_MM_PER_HOUR = 10.0;

    /**
     * Every instance is clamped and snapped here, including ones built directly rather than
     * through from().
     */
    public PrecipitationVisuals {
        intensity = clamp(intensity, MIN_INTENSITY, 1F);
        rainSpeed  = clamp(rainSpeed, MIN_RAIN_SPEED, MAX_RAIN_SPEED);
        // Examples: 0.74 gives 0.5, 0.75 and 1.5 give 1, and 1.51 gives 2. NaN fails both tests
        // and gives 1.
        snowSpeed  = snowSpeed < 0.75F ? 0.50F : snowSpeed > 1.50F ? 2.00F : 1F;
    }

    /**
     * @param intervalMm precipitation over the latest provider interval
     * @param intervalSeconds length of that interval
     * @param config visual preferences
     */
    public static PrecipitationVisuals from(
            int weatherCode, double intervalMm, int intervalSeconds, ConfigSnapshot config) {
        float intensity = 1F;
        if (config.realisticRainIntensity) {
            float code = codeIntensity(weatherCode);
            double rate = ratePerHour(intervalMm, intervalSeconds);
            // Example: code 63 (0.75) with 2.5 mm over 900 s is 10 mm/h, whose rate intensity is
            // 1.0, so the average is 0.875.
            float observed = rate > 0 ? (code + rateIntensity(rate)) / 2F : code;
            if (WeatherConditionMapper.classify(weatherCode)
                    == WeatherConditionMapper.Condition.THUNDERSTORM) {
                // The thunderstorm floor applies before the user minimum, which can only raise the
                // result further.
                observed = Math.max(observed, 0.90F);
            }
            intensity = Math.max((float) config.minRainIntensity, observed);
        }

        float rainSpeed = config.realisticFallSpeed ? rainSpeed(weatherCode) : 1F;
        float snowSpeed  = config.realisticFallSpeed ? snowSpeed(weatherCode) : 1F;
        return new PrecipitationVisuals(intensity, rainSpeed, snowSpeed);
    }

    static double ratePerHour(double intervalMm, int intervalSeconds) {
        // Also returns 0 for NaN and negative amounts.
        if (!(intervalMm > 0)) {
            return 0;
        }
        // A non-positive interval is treated as one hour, so the amount is read directly as mm/h.
        int seconds = intervalSeconds > 0 ? intervalSeconds : 3600;
        return intervalMm * 3600.0 / seconds;
    }

    static float rateIntensity(double mmPerHour) {
        // Log scale: 0 mm/h gives 0.30, 1 mm/h about 0.50, 10 mm/h gives 1.0, and anything higher
        // stays capped at 1.0.
        double normalized = Math.log1p(mmPerHour) / Math.log1p(FULL_RATE_MM_PER_HOUR);
        return (float) (0.30 + 0.70 * Math.min(1.0, normalized));
    }

    /** Base intensity for a WMO code. */
    static float codeIntensity(int wmoCode) {
        return switch (wmoCode) {
            case 51 -> 0.35F;   // light drizzle
            case 53 -> 0.45F;   // moderate drizzle
            case 55 -> 0.55F;   // dense drizzle
            case 56 -> 0.40F;   // light freezing drizzle
            case 57 -> 0.55F;   // dense freezing drizzle
            case 61, 66 -> 0.55F; // light rain / light freezing rain
            case 63 -> 0.75F;   // moderate rain
            case 65 -> 1.00F;   // heavy rain
            case 67 -> 0.90F;   // heavy freezing rain
            case 80 -> 0.60F;   // light shower
            case 81 -> 0.80F;   // moderate shower
            case 82 -> 1.00F;   // violent shower
            case 71, 85 -> 0.50F; // light snow
            case 73 -> 0.75F;   // moderate snow
            case 75, 86 -> 1.00F; // heavy snow / snow shower
            case 77 -> 0.40F;   // snow grains
            case 95, 96, 99 -> 1.00F; // thunderstorm
            default -> 0.50F;
        };
    }

    /** Rain fall-speed multiplier for a WMO code. */
    static float rainSpeed(int wmoCode) {
        return switch (wmoCode) {
            case 51, 56 -> 0.50F;
            case 53 -> 0.55F;
            case 55, 57 -> 0.65F;
            case 61, 66 -> 0.85F;
            case 63 -> 1.00F;
            case 65, 67 -> 1.20F;
            case 80 -> 0.95F;
            case 81 -> 1.15F;
            case 82 -> 1.40F;
            case 95, 96, 99 -> 1.30F;
            default -> 0.90F;
        };
    }

    /** Snow speed for a WMO code: slow for light snow and snow grains, normal otherwise. */
    static float snowSpeed(int wmoCode) {
        // This table yields only 0.5 or 1; the 2.0 step arises only when a caller passes more than
        // 1.5 to the constructor.
        return switch (wmoCode) {
            case 71, 77, 85 -> 0.50F;
            default -> 1F;
        };
    }

    /** Snow animation period in ticks: 1024 for slow, 256 for fast, otherwise 512. */
    public int snowPeriodTicks() {
        // Exact float comparison holds because the constructor snaps to exactly 0.5, 1 or 2.
        return snowSpeed == 0.50F ? 1024 : snowSpeed == 2.00F ? 256 : 512;
    }

    private static float clamp(float value, float min, float max) {
        // A non-finite value maps to the maximum, so NaN intensity renders at full strength.
        if (!Float.isFinite(value)) {
            return max;
        }
        return Math.max(min, Math.min(max, value));
    }
}
