package com.mimetec.geocoding;

import com.mimetec.util.InputValidation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Narrows raw geocoding results to one unambiguous {@link GeoLocation}, or
 * reports that a human must pick.
 *
 * <p>Pipeline: drop results contradicting the query's qualifiers → prefer an
 * exact name match → dedupe → if one survivor, done → if the most populous
 * survivor is at least {@value #DOMINANCE_FACTOR}× bigger than the runner-up,
 * pick it → otherwise the query is ambiguous and the caller gets ranked
 * {@link Resolution#suggestions}.
 */
public final class CityResolver {

    /** Top result must have ≥10× the second result's population to auto-pick. */
    static final int DOMINANCE_FACTOR = 10;

    /** Maximum number of suggestions returned for an ambiguous query. */
    static final int MAX_SUGGESTIONS = 5;

    public enum Status {
        /** Exactly one location fits the query. */
        FOUND,
        /** Nothing fits (bad name, contradicting qualifiers). */
        NOT_FOUND,
        /** Several plausible places; a human must choose — see {@code suggestions}. */
        AMBIGUOUS
    }

    /** The {@code location} is present exactly when {@code status} is FOUND. */
    public record Resolution(Status status, Optional<GeoLocation> location,
                             List<GeoLocation> suggestions) {
        static Resolution found(GeoLocation location) {
            return new Resolution(Status.FOUND, Optional.of(location), List.of());
        }

        static Resolution notFound() {
            return new Resolution(Status.NOT_FOUND, Optional.empty(), List.of());
        }
    }

    private CityResolver() {
    }

    /**
     * Resolves {@code query} against provider {@code results}. A qualifier
     * matching no candidate anywhere yields {@link Status#NOT_FOUND}; a
     * qualifier only some candidates fail simply narrows the set — "Paris,
     * France" survives the Texas candidate.
     */
    public static Resolution resolve(CityQuery query, List<GeoLocation> results) {
        List<GeoLocation> candidates = new ArrayList<>(results);

        for (String qualifier : query.qualifiers()) {
            String q = InputValidation.normalizeKey(qualifier);
            // Every qualifier must match the country name, country code or first-level region. A
            // candidate failing any one of them is removed, so qualifiers combine as AND.
            candidates.removeIf(l -> !matchesQualifier(l, q));
        }

        String wanted = InputValidation.normalizeKey(query.city());
        List<GeoLocation> exact = candidates.stream()
                .filter(l -> InputValidation.normalizeKey(l.name()).equals(wanted))
                .toList();
        // With no exact match, all qualifier-filtered candidates go on unchanged.
        if (!exact.isEmpty()) {
            // Exact name matches take precedence over other provider hits.
            candidates = new ArrayList<>(exact);
        }
        // Dedupe runs after the exact-name step and keeps the order in which each key was first
        // seen.
        candidates = dedupe(candidates);

        if (candidates.isEmpty()) {
            return Resolution.notFound();
        }
        if (candidates.size() == 1) {
            return Resolution.found(candidates.get(0));
        }

        // List.sort is stable, so candidates with equal population stay in dedupe order.
        candidates.sort(Comparator.comparingLong(GeoLocation::population).reversed());
        GeoLocation top = candidates.get(0);
        GeoLocation second = candidates.get(1);
        // Math.max(1L, ...) stops a zero-population runner-up from letting any top win by default:
        // the top then needs at least 10. Example: 5,000 vs 400 gives 5,000 ≥ 4,000, so it is
        // found; 5,000 vs 600 is ambiguous. The top > 0 check keeps two zero-population places
        // ambiguous.
        if (top.population() > 0 && top.population() >= DOMINANCE_FACTOR * Math.max(1L, second.population())) {
            return Resolution.found(top); // population-dominant city
        }
        return new Resolution(Status.AMBIGUOUS, Optional.empty(),
                List.copyOf(candidates.subList(0, Math.min(MAX_SUGGESTIONS, candidates.size()))));
    }

    /**
     * Picks the best location in {@code countryCode} from raw provider
     * {@code results}. Capitals win over same-country cities, then population
     * breaks ties. Empty when the country has no candidate at all.
     */
    public static Optional<GeoLocation> pickInCountry(List<GeoLocation> results, String countryCode) {
        // Boolean sorts false before true, so max prefers capitals, and population only decides
        // between places with the same capital flag.
        return results.stream()
                .filter(l -> l.countryCode().equalsIgnoreCase(countryCode))
                .max(Comparator.comparing(GeoLocation::isCapital)
                        .thenComparingLong(GeoLocation::population));
    }

    static boolean matchesQualifier(GeoLocation l, String normalizedQualifier) {
        return normalizedQualifier.equals(InputValidation.normalizeKey(l.country()))
                || normalizedQualifier.equals(InputValidation.normalizeKey(l.countryCode()))
                || normalizedQualifier.equals(InputValidation.normalizeKey(l.admin1()));
    }

    /** One entry per (name, region, country), keeping the most populous duplicate. */
    private static List<GeoLocation> dedupe(List<GeoLocation> in) {
        Map<String, GeoLocation> unique = new LinkedHashMap<>();
        for (GeoLocation l : in) {
            // The key is normalized, so spellings differing only as normalizeKey ignores merge
            // into one entry. On equal population the earlier entry is kept.
            String key = InputValidation.normalizeKey(l.name() + "|" + l.admin1() + "|" + l.countryCode());
            unique.merge(key, l, (a, b) -> a.population() >= b.population() ? a : b);
        }
        return new ArrayList<>(unique.values());
    }
}
