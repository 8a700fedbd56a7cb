/*
 * Holds one read-only set of configuration values and checks them. Callers get a Builder from
 * builder() or defaults(), set its public fields (each starts at its default) and call build(),
 * which copies every field into the final fields here. build() does not check anything, so callers
 * must call validate() and treat an empty list as valid. The Duration helpers and mapper() turn
 * the stored numbers and policies into objects for later use.
 */
package com.mimetec.config;

import com.mimetec.storage.TrackingMode;
import com.mimetec.util.InputValidation;
import com.mimetec.weather.WeatherConditionMapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Immutable copy of all configuration values. */
public final class ConfigSnapshot {
    public enum TransitionMode { GRADUAL, INSTANT }
    public enum LogVerbosity { QUIET, NORMAL, DEBUG }

    /**
     * Matches a lowercase namespace and path joined by one colon, so "minecraft:overworld" passes,
     * while "Minecraft:Overworld" or "overworld" alone fail.
     */
    private static final Pattern DIMENSION_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    /**
     * Matches exactly two or three lowercase letters: "en" passes, while "EN" and "en-US" fail.
     */
    private static final Pattern LANGUAGE = Pattern.compile("[a-z]{2,3}");
    public static final String DEFAULT_MESSAGE_FORMAT = "[Weather Tracker] Weather updated: {weather} in {location}.";
    public static final String DEFAULT_MESSAGE_FORMAT_NO_LOCATION = "[Weather Tracker] Weather updated: {weather}.";

    public final boolean autoUpdateDefault;
    public final int updateIntervalMinutes;
    public final boolean weatherMessagesDefault;
    public final boolean streamerModeDefault;
    public final boolean showLocationInPublicMessages;
    public final String messageFormat;
    public final String messageFormatNoLocation;
    public final TrackingMode defaultTrackingMode;
    public final String defaultLocation;
    public final String targetDimension;

    public final int connectTimeoutSeconds;
    public final int requestTimeoutSeconds;
    public final int maxRetries;
    public final int cacheDurationMinutes;
    public final int maxGeocodingResults;
    public final String geocodingLanguage;

    public final WeatherConditionMapper.Policy snowPolicy;
    public final WeatherConditionMapper.Policy freezingRainPolicy;
    public final WeatherConditionMapper.Policy unknownPolicy;
    public final double precipitationThresholdMm;
    public final boolean snowInAllBiomes;
    public final boolean snowAccumulationInAllBiomes;
    public final boolean meltSnowInWarmBiomes;
    public final boolean realisticRainIntensity;
    public final double minRainIntensity;
    public final boolean realisticFallSpeed;
    public final TransitionMode transitionMode;
    public final int weatherHoldMinutes;
    public final LogVerbosity logVerbosity;
    public final int adminPermissionLevel;
    public final boolean allowPlayerSelfLocation;
    public final boolean statusRequiresAdmin;

    /**
     * Every field is copied exactly as given, nulls included, so bad values only show up in
     * validate(). The one exception is defaultLocation, which is stripped and turned from null
     * into "", so validate() can call isEmpty() and length() on it without a null check.
     */
    private ConfigSnapshot(Builder b) {
        this.autoUpdateDefault = b.autoUpdateDefault;
        this.updateIntervalMinutes = b.updateIntervalMinutes;
        this.weatherMessagesDefault = b.weatherMessagesDefault;
        this.streamerModeDefault = b.streamerModeDefault;
        this.showLocationInPublicMessages = b.showLocationInPublicMessages;
        this.messageFormat = b.messageFormat;
        this.messageFormatNoLocation = b.messageFormatNoLocation;
        this.defaultTrackingMode = b.defaultTrackingMode;
        this.defaultLocation = b.defaultLocation == null ? "" : b.defaultLocation.strip();
        this.targetDimension = b.targetDimension;
        this.connectTimeoutSeconds = b.connectTimeoutSeconds;
        this.requestTimeoutSeconds = b.requestTimeoutSeconds;
        this.maxRetries = b.maxRetries;
        this.cacheDurationMinutes = b.cacheDurationMinutes;
        this.maxGeocodingResults = b.maxGeocodingResults;
        this.geocodingLanguage = b.geocodingLanguage;
        this.snowPolicy = b.snowPolicy;
        this.freezingRainPolicy = b.freezingRainPolicy;
        this.unknownPolicy = b.unknownPolicy;
        this.precipitationThresholdMm = b.precipitationThresholdMm;
        this.snowInAllBiomes = b.snowInAllBiomes;
        this.snowAccumulationInAllBiomes = b.snowAccumulationInAllBiomes;
        this.meltSnowInWarmBiomes = b.meltSnowInWarmBiomes;
        this.realisticRainIntensity = b.realisticRainIntensity;
        this.minRainIntensity = b.minRainIntensity;
        this.realisticFallSpeed = b.realisticFallSpeed;
        this.transitionMode = b.transitionMode;
        this.weatherHoldMinutes = b.weatherHoldMinutes;
        this.logVerbosity = b.logVerbosity;
        this.adminPermissionLevel = b.adminPermissionLevel;
        this.allowPlayerSelfLocation = b.allowPlayerSelfLocation;
        this.statusRequiresAdmin = b.statusRequiresAdmin;
    }

    public static ConfigSnapshot defaults() { return builder().build(); }
    public static Builder builder() { return new Builder(); }

    /**
     * Collects every problem instead of stopping at the first one, so one call reports all bad
     * settings; an empty list means the snapshot passed every check.
     */
    public List<String> validate() {
        List<String> errors = new ArrayList<>();
        range(errors, "updateIntervalMinutes", updateIntervalMinutes, 5, 1440);
        range(errors, "connectTimeoutSeconds", connectTimeoutSeconds, 1, 30);
        range(errors, "requestTimeoutSeconds", requestTimeoutSeconds, 2, 60);
        range(errors, "maxRetries", maxRetries, 0, 5);
        range(errors, "cacheDurationMinutes", cacheDurationMinutes, 0, 120);
        range(errors, "maxGeocodingResults", maxGeocodingResults, 1, 50);
        range(errors, "weatherHoldMinutes", weatherHoldMinutes, 10, 10080);
        range(errors, "adminPermissionLevel", adminPermissionLevel, 0, 4);
        // isFinite rejects NaN, which would otherwise pass because every comparison with NaN is
        // false; infinities are rejected the same way.
        if (!Double.isFinite(precipitationThresholdMm) || precipitationThresholdMm < 0.0 || precipitationThresholdMm > 100.0) {
            errors.add("precipitationThresholdMm must be between 0 and 100");
        }
        if (!Double.isFinite(minRainIntensity) || minRainIntensity < 0.25 || minRainIntensity > 1.0) {
            errors.add("minRainIntensity must be between 0.25 and 1.0");
        }
        // The null check comes first so the other tests never run on null. A format without
        // {weather} would leave the weather out of the message.
        if (messageFormat == null || messageFormat.isBlank() || messageFormat.length() > 256
                || !messageFormat.contains("{weather}")) {
            errors.add("messageFormat must be 1-256 characters and contain {weather}");
        }
        // The no-location format must also leave out {location}, because it is the variant used
        // when the location should not appear.
        if (messageFormatNoLocation == null || messageFormatNoLocation.isBlank()
                || messageFormatNoLocation.length() > 256
                || !messageFormatNoLocation.contains("{weather}")
                || messageFormatNoLocation.contains("{location}")) {
            errors.add("messageFormatNoLocation must be 1-256 characters, contain {weather} and not contain {location}");
        }
        if (targetDimension == null || !DIMENSION_ID.matcher(targetDimension).matches()) {
            errors.add("targetDimension must be a dimension id such as minecraft:overworld");
        }
        if (geocodingLanguage == null || !LANGUAGE.matcher(geocodingLanguage).matches()) {
            errors.add("geocodingLanguage must be a 2-3 letter lowercase language code");
        }
        // PLAYER is refused as a default even though it is a TrackingMode value. The else-if means
        // a null or PLAYER mode skips the location check, so at most one of these two errors is
        // added.
        if (defaultTrackingMode == null || defaultTrackingMode == TrackingMode.PLAYER) {
            errors.add("defaultTrackingMode must be NONE, CITY or COUNTRY");
        } else if (defaultTrackingMode != TrackingMode.NONE && defaultLocation.isEmpty()) {
            errors.add("defaultLocation is required when defaultTrackingMode is " + defaultTrackingMode);
        }
        // The limit is the InputValidation constant, not a number held in this class.
        if (defaultLocation.length() > InputValidation.MAX_PLACE_NAME_LENGTH) {
            errors.add("defaultLocation must be at most 100 characters");
        }
        // All five enum settings share this one message, so it does not say which of them was
        // null.
        if (snowPolicy == null || freezingRainPolicy == null || unknownPolicy == null
                || transitionMode == null || logVerbosity == null) {
            errors.add("enum settings must not be empty");
        }
        return errors;
    }

    /**
     * Both bounds are inclusive. For example, maxRetries = 7 against 0..5 adds "maxRetries must be
     * between 0 and 5 (was 7)", while 0 and 5 add nothing.
     */
    private static void range(List<String> errors, String name, int value, int min, int max) {
        if (value < min || value > max) {
            errors.add(name + " must be between " + min + " and " + max + " (was " + value + ")");
        }
    }

    /**
     * These convert the stored whole numbers with no check of their own. A cacheDurationMinutes of
     * 0, which validate() allows, gives Duration.ZERO.
     */
    public Duration requestTimeout() { return Duration.ofSeconds(requestTimeoutSeconds); }
    public Duration connectTimeout() { return Duration.ofSeconds(connectTimeoutSeconds); }
    public Duration cacheDuration() { return Duration.ofMinutes(cacheDurationMinutes); }

    /**
     * Builds a new mapper on each call from the three policies and the threshold, so callers who
     * want one shared instance should keep the result.
     */
    public WeatherConditionMapper mapper() {
        return new WeatherConditionMapper(snowPolicy, freezingRainPolicy, unknownPolicy, precipitationThresholdMm);
    }

    /**
     * The fields are public and can be changed, and they start at values that all pass validate().
     * Setting the tracking mode to CITY or COUNTRY also needs a defaultLocation, because the
     * default location is "".
     */
    public static final class Builder {
        public boolean autoUpdateDefault = true;
        public int updateIntervalMinutes = 10;
        public boolean weatherMessagesDefault = true;
        public boolean streamerModeDefault = false;
        public boolean showLocationInPublicMessages = true;
        public String messageFormat = DEFAULT_MESSAGE_FORMAT;
        public String messageFormatNoLocation = DEFAULT_MESSAGE_FORMAT_NO_LOCATION;
        public TrackingMode defaultTrackingMode = TrackingMode.NONE;
        public String defaultLocation = "";
        public String targetDimension = "minecraft:overworld";
        public int connectTimeoutSeconds = 5;
        public int requestTimeoutSeconds = 10;
        public int maxRetries = 2;
        public int cacheDurationMinutes = 5;
        public int maxGeocodingResults = 10;
        public String geocodingLanguage = "en";
        public WeatherConditionMapper.Policy snowPolicy = WeatherConditionMapper.Policy.RAIN;
        public WeatherConditionMapper.Policy freezingRainPolicy = WeatherConditionMapper.Policy.RAIN;
        public WeatherConditionMapper.Policy unknownPolicy = WeatherConditionMapper.Policy.KEEP_CURRENT;
        public double precipitationThresholdMm = 0.5;
        public boolean snowInAllBiomes = true;
        public boolean snowAccumulationInAllBiomes = true;
        public boolean meltSnowInWarmBiomes = true;
        public boolean realisticRainIntensity = true;
        public double minRainIntensity = 0.30;
        public boolean realisticFallSpeed = true;
        public TransitionMode transitionMode = TransitionMode.GRADUAL;
        public int weatherHoldMinutes = 30;
        public LogVerbosity logVerbosity = LogVerbosity.NORMAL;
        public int adminPermissionLevel = 2;
        public boolean allowPlayerSelfLocation = true;
        public boolean statusRequiresAdmin = false;

        /**
         * Can be called more than once. Each call gives a separate snapshot of the Builder's
         * current values, and later changes to the Builder do not change a snapshot already built.
         */
        public ConfigSnapshot build() { return new ConfigSnapshot(this); }
    }
}
