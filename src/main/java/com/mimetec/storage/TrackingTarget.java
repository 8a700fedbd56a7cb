/*
 * Describes what the weather follows: a city, a country through a representative capital, a
 * player's stored location, or nothing. Factories fill only the fields each mode uses and leave
 * the rest empty, and isValid checks those same fields.
 */
package com.mimetec.storage;

import com.mimetec.geocoding.GeoLocation;
import com.mimetec.util.InputValidation;

import java.util.UUID;

public record TrackingTarget(
        TrackingMode mode,
        String label,
        String countryName,
        String countryCode,
        double latitude,
        double longitude,
        String playerUuid,
        String playerName) {

    /**
     * Empty strings and zero coordinates keep NONE valid, and loads fall back to this instance.
     */
    public static final TrackingTarget NONE = new TrackingTarget(
            TrackingMode.NONE, "", "", "", 0.0, 0.0, "", "");

    public static TrackingTarget city(GeoLocation l) {
        return new TrackingTarget(TrackingMode.CITY, l.shortName(), l.country(), l.countryCode(),
                l.latitude(), l.longitude(), "", "");
    }

    /** Country target: coordinates belong to the chosen capital. */
    public static TrackingTarget country(String countryName, String countryCode, GeoLocation capital) {
        return new TrackingTarget(TrackingMode.COUNTRY, capital.name(), countryName, countryCode,
                capital.latitude(), capital.longitude(), "", "");
    }

    public static TrackingTarget player(UUID uuid, String name) {
        // Coordinates stay at zero, and isValid ignores them for this mode.
        return new TrackingTarget(TrackingMode.PLAYER, "", "", "", 0.0, 0.0, uuid.toString(), name);
    }

    /** Human-readable description of the target. */
    public String describe() {
        return switch (mode) {
            case NONE -> "nothing";
            case CITY -> label;
            // Example: "France (representative location: Paris)".
            case COUNTRY -> countryName + " (representative location: " + label + ")";
            case PLAYER -> playerName + "'s configured location";
        };
    }

    /** Checks that the fields needed by this mode are present and coordinates are valid. */
    public boolean isValid() {
        if (mode == null) {
            return false;
        }
        return switch (mode) {
            case NONE -> true;
            // Country name and code may be empty but not null.
            case CITY, COUNTRY -> label != null
                    && !label.isBlank()
                    && label.length() <= 200
                    && countryName != null
                    && countryCode != null
                    && InputValidation.isValidCoordinate(latitude, longitude);
            case PLAYER -> playerName != null
                    && !playerName.isBlank()
                    && parseUuid(playerUuid) != null;
        };
    }

    public UUID playerId() {
        // Returns null for NONE, CITY and COUNTRY targets, whose empty playerUuid fails to parse.
        return parseUuid(playerUuid);
    }

    private static UUID parseUuid(String s) {
        try {
            return s == null ? null : UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
