/*
 * Runs CityQuery.parse and CityResolver.resolve over hand-built GeoLocation lists, so no network
 * is involved. The cases cover parsing a name with up to a few qualifiers, filtering by country or
 * region, preferring exact names, merging duplicates, the tenfold population rule, the ambiguous
 * list and pickInCountry's capital choice.
 */
package com.mimetec.geocoding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mimetec.geocoding.CityResolver.Resolution;
import com.mimetec.geocoding.CityResolver.Status;
import java.util.List;
import java.util.Optional;
import org.junit.jupiter.api.Test;

class CityResolverTest {

    /**
     * Capital of France with an empty region; every fixture shares the coordinates 1, 2, so only
     * names, regions, codes and populations tell them apart.
     */
    private static final GeoLocation PARIS = new GeoLocation("Paris", "", "France", "FR", 1, 2, 2_100_000, "PPLC");
    private static final GeoLocation PARIS_TX = us("Paris", "Texas", 25_000);
    private static final GeoLocation PARIS_TN = us("Paris", "Tennessee", 10_000);

    private static GeoLocation us(String name, String state, long population) {
        return new GeoLocation(name, state, "United States", "US", 1, 2, population, "PPL");
    }

    private static Resolution resolve(String query, GeoLocation... results) {
        // orElseThrow makes a query the parser rejects fail the test instead of reaching the
        // resolver.
        return CityResolver.resolve(CityQuery.parse(query).orElseThrow(), List.of(results));
    }

    @Test
    void parseSplitsCityAndQualifiers() {
        // Parts are trimmed and empty ones between commas dropped: the first is the city, the rest
        // qualifiers.
        assertEquals(new CityQuery("Paris", List.of("Texas", "US")), CityQuery.parse(" Paris , Texas,, US,").get());
        // Rejected: null, blank, a missing or all-digit city, a semicolon, and four qualifiers,
        // while the two above pass.
        for (String raw : new String[] {null, " ", ", France", "123, US", "Paris; France", "X, A, B, C, D"}) {
            assertTrue(CityQuery.parse(raw).isEmpty(), raw);
        }
    }

    @Test
    void qualifiersMatchCountryNameCodeOrRegionAndCombineAsAnd() {
        // Qualifiers ignore case: "texas" picks the Texas candidate.
        assertEquals(Optional.of(PARIS_TX), resolve("Paris, texas", PARIS, PARIS_TX, PARIS_TN).location());
        assertEquals(Optional.of(PARIS_TN), resolve("Paris, us, Tennessee", PARIS, PARIS_TX, PARIS_TN).location());
        // Each qualifier matches a candidate, but none matches both.
        assertEquals(Status.NOT_FOUND, resolve("Paris, France, Texas", PARIS, PARIS_TX).status());
        assertEquals(Status.NOT_FOUND, resolve("Paris, Narnia", PARIS).status());
    }

    @Test
    void exactNameBeatsPartialHitsAndDuplicatesMerge() {
        GeoLocation parisot = us("Parisot", "Texas", 90_000_000);
        // Parisot is far larger, but an exact name match wins over a partial one.
        assertEquals(Optional.of(PARIS_TX), resolve("paris", parisot, PARIS_TX).location());
        assertEquals(Optional.of(parisot), resolve("Pari", parisot).location());
        GeoLocation big = us("springfield", "ILLINOIS", 116_000);
        GeoLocation small = us("Springfield", "Illinois", 115_000);
        // Candidates equal apart from case merge, keeping the larger one; small appearing twice
        // still counts as one, so no suggestions remain.
        assertEquals(new Resolution(Status.FOUND, Optional.of(big), List.of()),
                resolve("Springfield", small, big, small));
    }

    @Test
    void populationDominanceNeedsTenTimesTheRunnerUp() {
        GeoLocation top = us("Avon", "Indiana", 5_000);
        // 5,000 against 400 is 12.5 times, enough; against 600 it is about 8.3 times, so the
        // result is ambiguous.
        assertEquals(Optional.of(top), resolve("Avon", us("Avon", "Ohio", 400), top).location());
        assertEquals(Status.AMBIGUOUS, resolve("Avon", top, us("Avon", "Ohio", 600)).status());
        // A zero-population runner-up counts as 1: the top needs at least 10.
        GeoLocation ten = us("Avon", "Ohio", 10);
        // 10 against a runner-up of 0, counted as 1, is exactly ten times and wins; 9 does not,
        // and two zeros tie.
        assertEquals(Optional.of(ten), resolve("Avon", us("Avon", "Maine", 0), ten).location());
        assertEquals(Status.AMBIGUOUS, resolve("Avon", us("Avon", "Ohio", 9), us("Avon", "Maine", 0)).status());
        assertEquals(Status.AMBIGUOUS, resolve("Avon", us("Avon", "Ohio", 0), us("Avon", "Maine", 0)).status());
    }

    @Test
    void ambiguousQueriesSuggestAtMostFiveByPopulation() {
        GeoLocation[] places = new GeoLocation[7];
        for (int i = 0; i < places.length; i++) {
            places[i] = us("Springfield", "State " + i, 1_000 + i);
        }
        // Seven matches come back as the five largest, in descending population order.
        assertEquals(new Resolution(Status.AMBIGUOUS, Optional.empty(),
                List.of(places[6], places[5], places[4], places[3], places[2])), resolve("Springfield", places));
    }

    @Test
    void pickInCountryPrefersTheCapitalWithinTheCountry() {
        GeoLocation washington = new GeoLocation("Washington", "DC", "United States", "US", 1, 2, 700_000, "pplc");
        GeoLocation newYork = us("New York", "New York", 8_000_000);
        // Both feature code and country code ignore case: the capital beats larger New York, and
        // Paris is skipped as outside the country.
        assertEquals(Optional.of(washington), CityResolver.pickInCountry(List.of(newYork, washington, PARIS), "us"));
        // With no capital in the country, the most populous candidate is chosen: 25,000 beats
        // 10,000.
        assertEquals(Optional.of(PARIS_TX), CityResolver.pickInCountry(List.of(PARIS_TN, PARIS_TX, PARIS), "US"));
    }
}
