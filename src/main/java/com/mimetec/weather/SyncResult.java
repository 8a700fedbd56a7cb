package com.mimetec.weather;

import com.mimetec.net.WeatherApiException;
import com.mimetec.storage.LastWeather;

import java.util.Optional;

/**
 * Outcome of a sync request. Either carries the new {@link #data()} on success
 * or an {@link #errorKind()} (plus an optional fallback) on failure.
 */
public record SyncResult(
        Status status,
        Optional<WeatherData> data,
        Optional<WeatherConditionMapper.MinecraftWeather> applied,
        ApplyOutcome outcome,
        boolean fromCache,
        WeatherApiException.Kind errorKind,
        Optional<LastWeather> fallback,
        boolean snow,
        String description) {

    /** What happened when the condition was offered to the world state. */
    public enum ApplyOutcome {
        /** The weather was changed. */
        CHANGED,
        /** Condition was already in place and its timer was extended. */
        EXTENDED,
        /** Nothing needed to change. */
        UNCHANGED,
        /** The current weather was kept. */
        KEPT_CURRENT,
        /** The world was not available. */
        WORLD_UNAVAILABLE,
        /** Nothing was applied. */
        NOT_APPLIED
    }

    public enum Status {
        /** Weather was fetched and applied (or cached data reapplied). */
        SUCCESS,
        /** Fetch or apply failed; see {@link #errorKind()}. */
        FAILED,
        /** Rejected by rate limiting. */
        RATE_LIMITED,
        NO_TARGET,
        NO_PLAYER_LOCATION,
        ALREADY_RUNNING,
        TARGET_CHANGED,
        STOPPED
    }

    /**
     * Carries no data and no applied weather. errorKind and description are null here, not
     * Optional, so readers must null-check them.
     */
    public static SyncResult of(Status status) {
        return new SyncResult(
                status,
                Optional.empty(),
                Optional.empty(),
                ApplyOutcome.NOT_APPLIED,
                false,
                null,
                Optional.empty(),
                false,
                null);
    }

    /**
     * The outcome is always NOT_APPLIED, snow is false and description is null. Only the error
     * kind and the fallback vary.
     */
    public static SyncResult failure(
            Status status,
            WeatherApiException.Kind kind,
            Optional<LastWeather> fallback) {
        return new SyncResult(
                status,
                Optional.empty(),
                Optional.empty(),
                ApplyOutcome.NOT_APPLIED,
                false,
                kind,
                fallback,
                false,
                null);
    }
}
