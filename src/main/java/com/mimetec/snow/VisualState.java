package com.mimetec.snow;

import com.mimetec.weather.PrecipitationVisuals;

/**
 * The precipitation look currently in effect. Plain state.
 */
public final class VisualState {
    /**
     * Starts as VANILLA, and reset restores it.
     */
    private static volatile PrecipitationVisuals current = PrecipitationVisuals.VANILLA;

    private VisualState() {
    }

    public static PrecipitationVisuals get() {
        return current;
    }

    /** @return true if the visuals actually changed */
    public static boolean set(PrecipitationVisuals visuals) {
        // Compared with equals, so setting an equal value reports no change.
        boolean changed = !current.equals(visuals);
        current = visuals;
        return changed;
    }

    public static void reset() {
        current = PrecipitationVisuals.VANILLA;
    }
}
