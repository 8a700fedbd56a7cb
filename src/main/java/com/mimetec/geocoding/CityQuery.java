package com.mimetec.geocoding;

import com.mimetec.util.InputValidation;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * A city lookup like {@code "Honolulu"} or {@code "Paris, France"}: the city
 * name plus optional country/region qualifiers separated by commas. Qualifiers
 * disambiguate duplicate city names: {@code "Paris"} may mean several places,
 * {@code "Paris, Texas, US"} does not.
 */
public record CityQuery(String city, List<String> qualifiers) {

    /** Queries with more qualifiers than this are rejected. */
    private static final int MAX_QUALIFIERS = 3;

    /**
     * Parses {@code raw}. Empty when the input fails place-name cleaning, has
     * no usable city part, or has too many qualifiers; blank qualifier parts
     * are dropped ({@code "Paris, France,"} → {@code [France]}).
     */
    public static Optional<CityQuery> parse(String raw) {
        Optional<String> cleaned = InputValidation.cleanPlaceName(raw);
        if (cleaned.isEmpty()) {
            return Optional.empty();
        }
        // String.split drops trailing empty parts, so a trailing comma adds nothing, while a
        // leading comma leaves an empty first part.
        String[] parts = cleaned.get().split(",");
        String city = parts[0].strip();
        // The whole string passing the cleaning does not mean the city part does, so the first
        // part is checked again on its own.
        if (InputValidation.cleanPlaceName(city).isEmpty()) {
            return Optional.empty(); // e.g. ", France" — nothing to search for
        }
        List<String> qualifiers = new ArrayList<>();
        for (int i = 1; i < parts.length; i++) {
            String q = parts[i].strip();
            if (!q.isEmpty()) {
                qualifiers.add(q);
            }
        }
        // Counted after blank parts are dropped, so "A, B,, ," has two qualifiers.
        if (qualifiers.size() > MAX_QUALIFIERS) {
            return Optional.empty();
        }
        return Optional.of(new CityQuery(city, List.copyOf(qualifiers)));
    }
}
