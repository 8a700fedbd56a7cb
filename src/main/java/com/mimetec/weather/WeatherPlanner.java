package com.mimetec.weather;

import java.util.Optional;

/**
 * Plans weather commands that keep a target state stable between updates.
 *
 * <p>A command is only issued when the visible state differs from the target or
 * its timers are about to run out.</p>
 */
public final class WeatherPlanner {
    public static final int TICKS_PER_MINUTE = 1_200;

    private WeatherPlanner() {
    }

    public record CurrentWeather(
            boolean raining,
            boolean thundering,
            int clearTime,
            int rainTime,
            int thunderTime) {
        public WeatherConditionMapper.MinecraftWeather visible() {
            // Thundering without rain counts as CLEAR.
            if (raining && thundering) {
                return WeatherConditionMapper.MinecraftWeather.THUNDER;
            }
            return raining ? WeatherConditionMapper.MinecraftWeather.RAIN
                    : WeatherConditionMapper.MinecraftWeather.CLEAR;
        }
    }

    public record WeatherCommand(
            int clearTime, int rainTime, boolean raining, boolean thundering) {
    }

    /**
     * Plans the correction needed to reach {@code desired}.
     *
     * <p>Returns empty when the current state already matches and its timers
     * still run for at least {@code minimumRemainingTicks}; otherwise returns a
     * command that sets the state for {@code startingHoldTicks}.
     */
    public static Optional<WeatherCommand> plan(
            CurrentWeather current,
            WeatherConditionMapper.MinecraftWeather desired,
            int minimumRemainingTicks,
            int startingHoldTicks) {
        return switch (desired) {
            // For CLEAR only the clear timer is checked; rain and thunder timers are ignored.
            case CLEAR -> current.raining() || current.thundering()
                    || current.clearTime() < minimumRemainingTicks
                            ? Optional.of(new WeatherCommand(startingHoldTicks, 0, false, false))
                            : Optional.empty();
            case RAIN -> current.raining() && !current.thundering()
                    && timersHold(current, minimumRemainingTicks)
                            ? Optional.empty()
                            : Optional.of(new WeatherCommand(0, startingHoldTicks, true, false));
            case THUNDER -> current.raining() && current.thundering()
                    && timersHold(current, minimumRemainingTicks)
                            ? Optional.empty()
                            : Optional.of(new WeatherCommand(0, startingHoldTicks, true, true));
        };
    }

    private static boolean timersHold(CurrentWeather current, int minimumRemainingTicks) {
        // Any nonzero clear timer means the state does not hold. The thunder timer must last as
        // long as the rain timer, even for plain rain.
        return current.clearTime() == 0
                && current.rainTime() >= minimumRemainingTicks
                && current.thunderTime() >= minimumRemainingTicks;
    }

    /** Conditions must hold at least this long before ordinary updates interrupt them. */
    public static int minRemainingTicks(int intervalMinutes) {
        // Example: a 15-minute interval gives 17 minutes, i.e. 20,400 ticks. That is two minutes
        // beyond the next expected update.
        return (intervalMinutes + 2) * TICKS_PER_MINUTE;
    }

    /** Starting duration of a freshly applied condition. */
    public static int holdTicks(int intervalMinutes, int configuredMinutes) {
        // Example: interval 15 and configured 20 give max(20, 35) = 35 minutes, i.e. 42,000 ticks.
        // The hold outlasts two intervals, so one missed update does not end it.
        int minimumMinutes = Math.max(configuredMinutes, intervalMinutes * 2 + 5);
        return minimumMinutes * TICKS_PER_MINUTE;
    }
}
