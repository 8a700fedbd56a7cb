package com.mimetec.util;

import java.text.Normalizer;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Validation helpers for untrusted input (user place names, provider responses).
 * Everything here is side-effect free.
 */
public final class InputValidation {
    /** Upper bound for accepted place names. */
    public static final int MAX_PLACE_NAME_LENGTH = 100;

    private static final Pattern DIACRITICS = Pattern.compile("\\p{M}+");
    private static final Pattern NON_KEY_CHARS = Pattern.compile("[^a-z0-9 ]");
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");

    private InputValidation() {
    }

    /**
     * Normalises a place name for display/storage: trims, collapses internal
     * whitespace and rejects unexpected characters. Returns empty if the name is
     * unsuitable.
     */
    public static Optional<String> cleanPlaceName(String raw) {
        if (raw == null) {
            return Optional.empty();
        }
        // Whitespace runs, including tabs and newlines, become one space before the length check.
        // For example, "  New\tYork " becomes "New York", which is 8 characters.
        String collapsed = WHITESPACE.matcher(raw.strip()).replaceAll(" ");
        if (collapsed.isEmpty() || collapsed.length() > MAX_PLACE_NAME_LENGTH) {
            return Optional.empty();
        }
        // Accepted: letters (any script), digits and non-spacing marks, plus a
        // small set of neutral punctuation — "St. Paul's", "Berlin-Mitte",
        // "Montrouge (Hauts-de-Seine)" and the like. Everything else (control and
        // format characters, symbols, other punctuation) is rejected. At least one
        // letter is required.
        boolean hasLetter = false;
        // Steps by code point, so a letter outside the BMP counts as one letter and its surrogate
        // halves are never tested alone.
        for (int i = 0; i < collapsed.length(); ) {
            int cp = collapsed.codePointAt(i);
            i += Character.charCount(cp);
            if (Character.isLetter(cp)) {
                hasLetter = true;
            } else if (!Character.isDigit(cp)
                    && Character.getType(cp) != Character.NON_SPACING_MARK
                    && "\u0020-'.,()\u2019".indexOf(cp) < 0) {
                return Optional.empty();
            }
        }
        // Names with no letter at all, such as "123" or "--", are rejected.
        return hasLetter ? Optional.of(collapsed) : Optional.empty();
    }

    /**
     * Normalises a string for cache keys and matching: lower-case, no diacritics,
     * no punctuation, single spaces. Two spellings of the same place map to the
     * same key.
     */
    public static String normalizeKey(String s) {
        // Null gives the same key as blank input.
        if (s == null) {
            return "";
        }
        // NFD splits "ü" into "u" plus a combining mark, which DIACRITICS then removes, so
        // "Zürich" and "Zurich" both give "zurich".
        String decomposed = Normalizer.normalize(s, Normalizer.Form.NFD);
        String stripped = DIACRITICS.matcher(decomposed).replaceAll("")
                .toLowerCase(Locale.ROOT);
        // Punctuation becomes a space rather than vanishing: "St. Paul's" gives "st paul s".
        // Letters outside a-z that survive decomposition also become spaces.
        String cleaned = NON_KEY_CHARS.matcher(stripped).replaceAll(" ");
        return WHITESPACE.matcher(cleaned.strip()).replaceAll(" ");
    }

    /** True if the latitude is finite and within -90..90. */
    public static boolean isValidLatitude(double lat) {
        return Double.isFinite(lat) && lat >= -90.0 && lat <= 90.0;
    }

    /**
     * Both bounds are inclusive, so -180 and 180 are each accepted.
     */
    public static boolean isValidLongitude(double lon) {
        return Double.isFinite(lon) && lon >= -180.0 && lon <= 180.0;
    }

    public static boolean isValidCoordinate(double lat, double lon) {
        return isValidLatitude(lat) && isValidLongitude(lon);
    }

    /**
     * Strips ISO control characters and the `§` formatting code from text sourced
     * from an external API so it can never inject chat/console formatting.
     */
    public static String sanitizeExternalText(String s, int maxLength) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Filtering runs before the limit, so dropped characters do not use up maxLength. The
        // limit counts code points. The final strip can leave fewer than maxLength.
        s.codePoints()
                .filter(cp -> !Character.isISOControl(cp) && cp != 0x00A7)
                .limit(maxLength)
                .forEach(sb::appendCodePoint);
        return sb.toString().strip();
    }
}
