/*
 * Defines the mod's Forge config layout and turns its values into immutable-style ConfigSnapshot
 * objects that the rest of the code reads through get(). The static block builds SPEC section by
 * section, taking every default from ConfigSnapshot.defaults() and attaching ranges with
 * defineInRange. readFromSpec copies each handle's current value into a ConfigSnapshot.Builder.
 * reloadFromSpec runs that read, validates the result and swaps it into the volatile active field
 * only when validation reports no problems. Until a reload succeeds, get() hands out the defaults
 * snapshot.
 */
package com.mimetec.config;

import com.mimetec.storage.TrackingMode;
import com.mimetec.weather.WeatherConditionMapper;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Forge config layer. Defines {@link #SPEC} and converts its current values into a
 * {@link ConfigSnapshot}.
 *
 * <p>Everything else in the mod reads {@link #get()}; only this class touches the Forge config API.
 */
public final class MimeTecConfig
{
    /**
     * Assigned once at the end of the static block, after every section has been pushed and
     * popped; it carries the layout and ranges of all the handles below.
     */
    public static final ForgeConfigSpec SPEC;

    // --- sync ---
    private static final ForgeConfigSpec.BooleanValue AUTO_UPDATE;
    /**
     * Range 5 to 1440 minutes, so the slowest setting is one sync per day (24 x 60).
     */
    private static final ForgeConfigSpec.IntValue INTERVAL;
    /**
     * Plain string with no range or format check at the spec level, so any text is accepted here.
     */
    private static final ForgeConfigSpec.ConfigValue<String> TARGET_DIMENSION;

    // --- messages & privacy ---
    private static final ForgeConfigSpec.BooleanValue MESSAGES;
    private static final ForgeConfigSpec.BooleanValue STREAMER;
    /**
     * Read into the snapshot alongside the two format strings below, which supply the
     * with-location and without-location message texts.
     */
    private static final ForgeConfigSpec.BooleanValue SHOW_LOCATION;
    private static final ForgeConfigSpec.ConfigValue<String> MESSAGE_FORMAT;
    private static final ForgeConfigSpec.ConfigValue<String> MESSAGE_FORMAT_NO_LOCATION;

    // --- default target ---
    private static final ForgeConfigSpec.EnumValue<TrackingMode> DEFAULT_MODE;
    /**
     * Free text read only as a string; the spec does not check that it matches
     * defaultTrackingMode.
     */
    private static final ForgeConfigSpec.ConfigValue<String> DEFAULT_LOCATION;

    // --- network ---
    private static final ForgeConfigSpec.IntValue CONNECT_TIMEOUT;
    private static final ForgeConfigSpec.IntValue REQUEST_TIMEOUT;
    private static final ForgeConfigSpec.IntValue MAX_RETRIES;
    /**
     * Range 0 to 120; the lower bound 0 is allowed so the cache can be switched off.
     */
    private static final ForgeConfigSpec.IntValue CACHE_MINUTES;
    private static final ForgeConfigSpec.IntValue MAX_GEOCODING_RESULTS;
    private static final ForgeConfigSpec.ConfigValue<String> GEOCODING_LANGUAGE;

    // --- mapping ---
    private static final ForgeConfigSpec.EnumValue<WeatherConditionMapper.Policy> SNOW_POLICY;
    private static final ForgeConfigSpec.EnumValue<WeatherConditionMapper.Policy> FREEZING_RAIN_POLICY;
    private static final ForgeConfigSpec.EnumValue<WeatherConditionMapper.Policy> UNKNOWN_POLICY;
    /**
     * Double range 0.0 to 100.0 millimetres; a value outside it in the TOML is not accepted by the
     * spec.
     */
    private static final ForgeConfigSpec.DoubleValue PRECIPITATION_THRESHOLD;
    private static final ForgeConfigSpec.BooleanValue SNOW_ALL_BIOMES;
    private static final ForgeConfigSpec.BooleanValue SNOW_ACCUMULATION;
    private static final ForgeConfigSpec.BooleanValue MELT_SNOW;

    // --- realism ---
    private static final ForgeConfigSpec.BooleanValue REALISTIC_INTENSITY;
    /**
     * Range 0.25 to 1.0, so the spec itself keeps the value above the 0.2 level named in its
     * comment.
     */
    private static final ForgeConfigSpec.DoubleValue MIN_INTENSITY;

    private static final ForgeConfigSpec.BooleanValue REALISTIC_SPEED;

    // --- transition / hold ---
    private static final ForgeConfigSpec.EnumValue<ConfigSnapshot.TransitionMode> TRANSITION;
    /**
     * The spec enforces only 10 to 10080 minutes (7 x 1440, one week); nothing in this class
     * applies the 2 x interval + 5 floor, e.g. interval 60 with hold 30 is read back as 30.
     */
    private static final ForgeConfigSpec.IntValue HOLD_MINUTES;

    // --- logging ---
    private static final ForgeConfigSpec.EnumValue<ConfigSnapshot.LogVerbosity> LOG_VERBOSITY;

    // --- permissions ---
    private static final ForgeConfigSpec.IntValue ADMIN_LEVEL;
    private static final ForgeConfigSpec.BooleanValue ALLOW_SELF_LOCATION;
    private static final ForgeConfigSpec.BooleanValue STATUS_REQUIRES_ADMIN;



    /**
     * Volatile so a snapshot written by reloadFromSpec on one thread is seen whole by get() on
     * another; it starts as defaults so get() works before any config file is read.
     */
    private static volatile ConfigSnapshot active = ConfigSnapshot.defaults();

    static
    {
        // Using the same defaults object for every define keeps the TOML defaults identical to the
        // fallback snapshot held in active.
        final ConfigSnapshot d = ConfigSnapshot.defaults();
        // Each push opens a TOML table and each pop closes it, so keys end up as e.g.
        // sync.updateIntervalMinutes; every push must be matched by a pop before build, or later
        // sections would nest inside earlier ones.
        final ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.comment("Synchronization defaults. Commands store their own choices per world; these apply to new worlds.")
                .push("sync");
        AUTO_UPDATE = b.comment("Automatic synchronization enabled by default.")
                .define("autoUpdateEnabled", d.autoUpdateDefault);
        // Both comment strings become lines of the TOML comment for this key.
        INTERVAL = b.comment(
                        "Minutes between automatic weather updates. Open-Meteo's free tier allows about",
                        "10,000 requests per day; 5 minutes is the minimum.")
                .defineInRange("updateIntervalMinutes", d.updateIntervalMinutes,
                        5, 1440);
        TARGET_DIMENSION = b.comment(
                        "Dimension whose weather is controlled. Only dimensions with their own weather",
                        "(the Overworld in vanilla) are affected; Nether/End share or ignore Overworld weather.")
                .define("targetDimension", d.targetDimension);
        b.pop();

        b.comment("Default tracking target for a world that has never selected one.").push("tracking");
        DEFAULT_MODE = b.comment("NONE, CITY or COUNTRY.")
                .defineEnum("defaultTrackingMode", d.defaultTrackingMode);
        DEFAULT_LOCATION = b.comment(
                        "City (e.g. \"London, United Kingdom\") or country (e.g. \"Poland\") used",
                        "when defaultTrackingMode is CITY or COUNTRY.")
                .define("defaultLocation", d.defaultLocation);
        b.pop();

        b.comment("Chat messages and privacy.").push("messages");
        MESSAGES = b.comment("Broadcast a message when the synced weather changes (default for new worlds).")
                .define("weatherMessagesEnabled", d.weatherMessagesDefault);
        STREAMER = b.comment("Streamer Mode default for new worlds: hides location names in chat.")
                .define("streamerModeEnabled", d.streamerModeDefault);
        SHOW_LOCATION = b.comment(
                        "Include the tracked city/country in public weather messages.",
                        "Player-configured locations are never shown publicly.")
                .define("showLocationInPublicMessages", d.showLocationInPublicMessages);
        MESSAGE_FORMAT = b.comment("Public message format. Placeholders: {weather}, {location}.")
                .define("messageFormat", d.messageFormat);
        MESSAGE_FORMAT_NO_LOCATION = b.comment("Format used when the location is hidden. Placeholder: {weather}.")
                .define("messageFormatNoLocation", d.messageFormatNoLocation);
        b.pop();

        b.comment("Network settings for the Open-Meteo APIs.").push("network");
        // No comment is attached here; connect timeout is limited to 1 to 30 seconds and the
        // request timeout below to 2 to 60.
        CONNECT_TIMEOUT = b.defineInRange("connectTimeoutSeconds", d.connectTimeoutSeconds,
                1, 30);
        REQUEST_TIMEOUT = b.defineInRange("requestTimeoutSeconds", d.requestTimeoutSeconds,
                2, 60);
        // Range 0 to 5; 0 is allowed so a failed request is not retried at all.
        MAX_RETRIES = b.comment(
                        "Retries for network errors/timeouts/5xx, with exponential backoff (2s, 4s, ...).",
                        "HTTP 429 is never retried immediately; the mod pauses requests for at least 5 minutes.")
                .defineInRange("maxRetries", d.maxRetries,
                        0, 5);
        CACHE_MINUTES = b.comment("Reuse a weather response for this many minutes (0 disables the cache).")
                .defineInRange("cacheDurationMinutes", d.cacheDurationMinutes,
                        0, 120);
        // Range 1 to 50, so a lookup always asks for at least one result.
        MAX_GEOCODING_RESULTS = b.defineInRange("maxGeocodingResults", d.maxGeocodingResults,
                1, 50);
        GEOCODING_LANGUAGE = b.comment("Language for place names returned by the geocoder (e.g. en, de, pl).")
                .define("geocodingLanguage", d.geocodingLanguage);
        b.pop();

        b.comment("How real-world conditions map to Minecraft weather. Policies: RAIN, CLEAR, KEEP_CURRENT.")
                .push("mapping");
        SNOW_POLICY = b.comment("Snow. Vanilla has no global snow state: RAIN shows snow in cold biomes, rain elsewhere.")
                .defineEnum("snowPolicy", d.snowPolicy);
        // Has no key comment of its own; its allowed values are listed in the mapping section
        // comment above.
        FREEZING_RAIN_POLICY = b.defineEnum("freezingRainPolicy", d.freezingRainPolicy);
        UNKNOWN_POLICY = b.comment("Weather codes the mod does not recognize.")
                .defineEnum("unknownPolicy", d.unknownPolicy);
        PRECIPITATION_THRESHOLD = b.comment(
                        "Treat clear/cloudy codes as rain when measured precipitation (mm)",
                        "reaches this value. 0 disables the override.")
                .defineInRange("precipitationThresholdMm", d.precipitationThresholdMm,
                        0.0, 100.0);
        SNOW_ALL_BIOMES = b.comment(
                        "When the real weather is snow (and snowPolicy is RAIN), make it snow in every biome",
                        "that normally gets rain, not just cold ones. Deserts, savannas and badlands stay dry.",
                        "Players need Weather Tracker installed on their client to SEE snow in warm biomes; without it",
                        "they see rain there (accumulation and melting still happen on the server).")
                .define("snowInAllBiomes", d.snowInAllBiomes);
        SNOW_ACCUMULATION = b.comment(
                        "While snowInAllBiomes snow is falling, let snow layers build up in warm biomes too",
                        "(up to the snowAccumulationHeight gamerule).")
                .define("snowAccumulationInAllBiomes", d.snowAccumulationInAllBiomes);
        MELT_SNOW = b.comment(
                        "When it is not snowing, snow layers in warm biomes of the target dimension melt",
                        "(one layer per random tick). Only while a location is tracked. Note: this also melts",
                        "player-placed snow layers in warm biomes. Cold biomes are never affected.")
                .define("meltSnowInWarmBiomes", d.meltSnowInWarmBiomes);
        b.pop();

        b.comment("Realistic rain and snow.").push("realism");
        REALISTIC_INTENSITY = b.comment(
                        "Match rain/snow strength to the real weather: drizzle is faint, heavy rain is",
                        "dense with a dark sky. Uses vanilla's rain level, so it works for players without the mod.")
                .define("realisticRainIntensity", d.realisticRainIntensity);
        MIN_INTENSITY = b.comment(
                        "Faintest rain level used (vanilla full rain = 1.0). Must stay above 0.2, which vanilla",
                        "treats as no rain.")
                .defineInRange("minRainIntensity", d.minRainIntensity,
                        0.25, 1.0);

        REALISTIC_SPEED = b.comment(
                        "Match fall speed to the real weather: drizzle drifts down slowly, heavy showers pour,",
                        "light snow floats. Only visible to players who have Weather Tracker installed.")
                .define("realisticFallSpeed", d.realisticFallSpeed);
        b.pop();

        b.comment("How weather changes are applied.").push("transitions");
        TRANSITION = b.comment("GRADUAL: vanilla fade (a few seconds). INSTANT: switch immediately.")
                .defineEnum("transitionMode", d.transitionMode);
        HOLD_MINUTES = b.comment(
                        "How long an applied weather state is scheduled to last. Raised automatically to at",
                        "least 2 x interval + 5 so vanilla never flips the weather between two syncs.")
                .defineInRange("weatherHoldMinutes", d.weatherHoldMinutes,
                        10, 10080);
        b.pop();

        b.push("logging");
        // The enum define means the TOML must hold one of the ConfigSnapshot.LogVerbosity constant
        // names.
        LOG_VERBOSITY = b.comment("QUIET, NORMAL or DEBUG. Coordinates are never logged.")
                .defineEnum("logVerbosity", d.logVerbosity);
        b.pop();

        b.comment(
                "Permission defaults. Permission plugins (e.g. LuckPerms for Forge) can override the nodes",
                "mimetec.admin, mimetec.status and mimetec.self_location.")
                .push("permissions");
        // Range 0 to 4, the span of vanilla operator permission levels.
        ADMIN_LEVEL = b.comment("Op level needed for admin commands when no permission plugin overrides it.")
                .defineInRange("adminPermissionLevel", d.adminPermissionLevel, 0, 4);
        ALLOW_SELF_LOCATION = b.comment("Allow ordinary players to register their own real-world location.")
                .define("allowPlayerSelfLocation", d.allowPlayerSelfLocation);
        STATUS_REQUIRES_ADMIN = b.comment("Restrict /mimetec status to admins.")
                .define("statusRequiresAdmin", d.statusRequiresAdmin);
        b.pop();

        // Built only after all sections are closed; the handles above read values through this
        // spec once Forge has loaded its file.
        SPEC = b.build();
    }

    private MimeTecConfig()
    {
    }

    /**
     * Current configuration. Safe to call from any thread. Before {@link #reloadFromSpec()} has
     * succeeded at least once, returns the defaults.
     */
    public static ConfigSnapshot get()
    {
        // A single volatile read; callers that need several settings should keep the returned
        // snapshot and read from it, so a reload in between cannot mix values from two
        // configurations.
        return active;
    }

    /**
     * Reads the Forge spec's current values into a snapshot without validating or activating it.
     * Each value is read exactly once.
     */
    public static ConfigSnapshot readFromSpec()
    {
        // Every setting needs three matching pieces: a handle field, a define in the static block
        // and a copy line here; a setting left out of this list never reaches the snapshot.
        final ConfigSnapshot.Builder b = ConfigSnapshot.builder();
        // Any of these get calls can throw, for example when the config file has not been loaded
        // yet; reloadFromSpec relies on that exception escaping this method.
        b.autoUpdateDefault = AUTO_UPDATE.get();
        b.updateIntervalMinutes = INTERVAL.get();
        b.weatherMessagesDefault = MESSAGES.get();
        b.streamerModeDefault = STREAMER.get();
        b.showLocationInPublicMessages = SHOW_LOCATION.get();
        b.messageFormat = MESSAGE_FORMAT.get();
        b.messageFormatNoLocation = MESSAGE_FORMAT_NO_LOCATION.get();
        b.defaultTrackingMode = DEFAULT_MODE.get();
        b.defaultLocation = DEFAULT_LOCATION.get();
        b.targetDimension = TARGET_DIMENSION.get();
        b.connectTimeoutSeconds = CONNECT_TIMEOUT.get();
        b.requestTimeoutSeconds = REQUEST_TIMEOUT.get();
        b.maxRetries = MAX_RETRIES.get();
        b.cacheDurationMinutes = CACHE_MINUTES.get();
        b.maxGeocodingResults = MAX_GEOCODING_RESULTS.get();
        b.geocodingLanguage = GEOCODING_LANGUAGE.get();
        b.snowPolicy = SNOW_POLICY.get();
        b.freezingRainPolicy = FREEZING_RAIN_POLICY.get();
        b.unknownPolicy = UNKNOWN_POLICY.get();
        b.precipitationThresholdMm = PRECIPITATION_THRESHOLD.get();
        b.snowInAllBiomes = SNOW_ALL_BIOMES.get();
        b.snowAccumulationInAllBiomes = SNOW_ACCUMULATION.get();
        b.meltSnowInWarmBiomes = MELT_SNOW.get();
        b.realisticRainIntensity = REALISTIC_INTENSITY.get();
        b.minRainIntensity = MIN_INTENSITY.get();
        b.realisticFallSpeed = REALISTIC_SPEED.get();
        b.transitionMode = TRANSITION.get();
        b.weatherHoldMinutes = HOLD_MINUTES.get();
        b.logVerbosity = LOG_VERBOSITY.get();
        b.adminPermissionLevel = ADMIN_LEVEL.get();
        b.allowPlayerSelfLocation = ALLOW_SELF_LOCATION.get();
        b.statusRequiresAdmin = STATUS_REQUIRES_ADMIN.get();
        // Builds without calling validate, so the result may hold values that reloadFromSpec would
        // reject.
        return b.build();
    }

    /**
     * Re-reads and validates the TOML values. Returns the list of problems; when the list is empty
     * the new snapshot is active, otherwise the previous snapshot stays active — a broken config
     * can never be applied.
     */
    public static List<String> reloadFromSpec()
    {
        final ConfigSnapshot candidate;
        try
        {
            // The read is wrapped because a RuntimeException from any handle's get would otherwise
            // escape from reloadFromSpec.
            candidate = readFromSpec();
        }
        catch (RuntimeException e)
        {
            // Reports only the exception's simple class name in a one-entry list and leaves active
            // untouched, so the previous snapshot (or the defaults) keeps serving get().
            return List.of("Config file could not be read: " + e.getClass().getSimpleName());
        }
        // Validation runs on the fully built candidate, so checks that compare two settings see a
        // complete, consistent set of values.
        final List<String> errors = candidate.validate();
        if (errors.isEmpty())
        {
            // One volatile write replaces the whole snapshot, so readers see either the old
            // configuration or the new one, never a mix.
            active = candidate;
        }
        // The caller gets the same list whether or not the swap happened; a non-empty list means
        // active still holds the earlier snapshot.
        return errors;
    }
}
