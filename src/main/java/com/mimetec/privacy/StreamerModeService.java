package com.mimetec.privacy;

import com.mimetec.net.WeatherApiException;
import com.mimetec.storage.TrackingMode;
import com.mimetec.storage.TrackingTarget;
import com.mimetec.weather.WeatherConditionMapper;

import java.util.Locale;

/**
 * Decides what can be shown. All privacy decisions live here so they can be unit-tested with no
 * Minecraft on the classpath.
 *
 * <p>The foundational rule: <b>coordinates are never exposed to anyone other than the server
 * console</b>.
 */
public final class StreamerModeService {

    /** Who a message is being composed for. */
    public enum Audience {
        /** Server console / operator logs. May see everything. */
        CONSOLE,
        /** The server admin in-game via {@code /mimetec status}. Location names allowed, never coordinates. */
        ADMIN_PLAYER,
        /** A non-admin player. Never coordinates; location names governed by config flags. */
        PLAYER,
        /** Chat visible to all players / streamers. Most restrictive. */
        PUBLIC
    }

    private StreamerModeService() {}

    /**
     * Best human description of where the weather is being tracked from, or {@code null} if that must
     * be omitted entirely.
     *
     * <p>Only the {@link Audience#CONSOLE} audience gets the full target description.
     */
    public static String locationFor(
            TrackingTarget target,
            Audience audience,
            boolean streamerMode,
            boolean showLocationInPublicMessages) {

        // NONE is checked before the audience, so even the console gets null when nothing is
        // tracked.
        if (target.mode() == TrackingMode.NONE) {
            return null;
        }
        // Only the console reaches describe() unfiltered. Every later return serves ADMIN_PLAYER,
        // PLAYER or PUBLIC.
        if (audience == Audience.CONSOLE) {
            return target.describe();
        }
        // Everything below must be coordinate-free.
        if (streamerMode) {
            return null; // omit location name/coordinates entirely
        }
        // This comes before the public flag check, so PLAYER mode names the player to every
        // non-console audience, PUBLIC included, whatever showLocationInPublicMessages says.
        if (target.mode() == TrackingMode.PLAYER) {
            // Name the player rather than their location.
            return target.playerName() + "'s configured location";
        }
        // Only PUBLIC consults the flag here. ADMIN_PLAYER and PLAYER always fall through to
        // describe().
        if (audience == Audience.PUBLIC && !showLocationInPublicMessages) {
            return null;
        }
        return target.describe();
    }

    /**
     * Whether raw coordinates may appear in a message to this audience.
     *
     * <p><b>Coordinates are never exposed to anyone except the server console.</b> Not to
     * admins, not to other players. This is global and unconditional.
     */
    public static boolean mayShowCoordinates(Audience audience) {
        return audience == Audience.CONSOLE;
    }

    /** Whether the location <em>name</em> may appear in an operational console log. */
    public static boolean mayLogLocationName(TrackingTarget target, boolean streamerMode) {
        // Unlike locationFor, streamer mode suppresses the name even for console logs.
        if (streamerMode) return false;
        // Live player names should not even be in logs that might be shared; use the mode instead.
        return target.mode() != TrackingMode.PLAYER && target.mode() != TrackingMode.NONE;
    }

    /** Format the final broadcast message, omitting the location cleanly when it is {@code null}. */
    public static String formatWeatherMessage(
            String format, String formatNoLocation, WeatherConditionMapper.MinecraftWeather weather,
            String location) {
        return formatWeatherMessage(format, formatNoLocation, weather, false, location);
    }

    /** Format the final broadcast message, using the wording for snow when asked. */
    public static String formatWeatherMessage(
            String format, String formatNoLocation, WeatherConditionMapper.MinecraftWeather weather,
            boolean snow, String location) {
        return formatWeatherMessage(format, formatNoLocation, weatherName(weather, snow), location);
    }

    /** Format the final broadcast message with already-chosen wording. */
    public static String formatWeatherMessage(
            String format, String formatNoLocation, String name, String location) {
        // A null location selects the alternative format, so "{location}" is never filled with the
        // text "null". String.replace substitutes every occurrence literally, with no escaping.
        if (location == null) {
            return formatNoLocation.replace("{weather}", name);
        }
        return format.replace("{weather}", name).replace("{location}", location);
    }

    public static String weatherName(WeatherConditionMapper.MinecraftWeather weather) {
        return weatherName(weather, false);
    }

    public static String weatherName(
            WeatherConditionMapper.MinecraftWeather weather, boolean snow) {
        // A switch expression over an enum with no default must cover every constant, so a new
        // MinecraftWeather value fails compilation until it is mapped here.
        return switch (weather) {
            case CLEAR -> "clear";
            // The snow flag only changes the wording for RAIN. THUNDER stays "thunderstorm" either
            // way.
            case RAIN -> snow ? "snow" : "rain";
            case THUNDER -> "thunderstorm";
        };
    }

    /** Safe, non-leaky description of an error for players/chat. Never includes exception text or URLs. */
    public static String safeErrorMessage(WeatherApiException.Kind kind) {
        // Exhaustive over Kind, so a new error kind must get wording here before the code
        // compiles.
        return switch (kind) {
            case RATE_LIMITED -> "The weather service is rate limiting this server. Requests are paused for a while.";
            case TIMEOUT -> "The weather service did not respond in time.";
            case NETWORK -> "The weather service could not be reached.";
            case DNS -> "The weather service could not be reached.";
            case SERVER_ERROR -> "The weather service is temporarily unavailable.";
            case HTTP_ERROR -> "The weather service returned an unexpected response.";
            case MALFORMED -> "The weather service returned an unexpected response.";
            case INTERRUPTED -> "The request was cancelled.";
        };
    }

    /** Short label for an error kind, for admin-only status output. */
    public static String describeErrorKind(String kind) {
        // For example, "RATE_LIMITED" becomes "rate limited". Locale.ROOT keeps the lowercasing
        // independent of the server's default locale.
        return kind == null ? "none" : kind.toLowerCase(Locale.ROOT).replace('_', ' ');
    }
}
