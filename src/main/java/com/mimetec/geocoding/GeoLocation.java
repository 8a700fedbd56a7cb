package com.mimetec.geocoding;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * One geocoding result: a named place with its first-level region, country and coordinates.
 *
 * @param featureCode GeoNames feature code, e.g. {@code PPLC} for a country's capital
 */
public record GeoLocation(
        String name,
        String admin1,
        String country,
        String countryCode,
        double latitude,
        double longitude,
        long population,
        String featureCode) {

    /** GeoNames feature code of a country's capital. */
    private static final String CAPITAL_FEATURE = "PPLC";

    /** Name with its country, e.g. "Paris, France". */
    public String shortName() {
        return join(List.of(name, country));
    }

    /** Name, region and country, skipping empty parts, e.g. "Paris, Texas, United States". */
    public String displayName() {
        return join(List.of(name, admin1, country));
    }

    public boolean isCapital() {
        return CAPITAL_FEATURE.equalsIgnoreCase(featureCode);
    }

    private static String join(List<String> parts) {
        return parts.stream().flatMap(p -> p == null || p.isBlank() ? Stream.empty() : Stream.of(p))
                .collect(Collectors.joining(", "));
    }
}
