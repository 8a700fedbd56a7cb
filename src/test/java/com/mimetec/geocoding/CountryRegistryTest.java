/*
 * Checks the bundled country registry against fixed data. Lookup accepts a name, an alias, a
 * two-letter code or a name with a leading article, and ignores case, extra spaces, dots and
 * accents. Suggestions are ranked, and every loaded entry must be found again by its own code.
 */
package com.mimetec.geocoding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mimetec.geocoding.CountryRegistry.Country;
import java.util.List;
import java.util.Optional;
import org.junit.jupiter.api.Test;

class CountryRegistryTest {

    /**
     * Loaded once and shared by every test, which only read from it.
     */
    private static final CountryRegistry REGISTRY = CountryRegistry.loadBundled();

    @Test
    void findsByNameAliasCodeAndArticle() {
        String[][] table = {{"France", "FR"}, {"  united   KINGDOM ", "GB"}, {"USA", "US"}, {"u.s.a.", "US"},
            {"UK", "GB"}, {"Holland", "NL"}, {"de", "DE"}, {"jP", "JP"}, {"The Netherlands", "NL"},
            {"the gambia", "GM"}, {"Cote d'Ivoire", "CI"}, {"CURAÇAO", "CW"}, {"reunion", "RE"}};
        for (String[] row : table) {
            assertEquals(row[1], REGISTRY.find(row[0]).map(Country::code).orElse(null), row[0]);
        }
        // A bare article, an empty string, a code with no entry and a name fragment must all miss;
        // a partial match is never enough for find.
        for (String unknown : new String[] {"Narnia", "the", "", "XX", "Fra"}) {
            assertEquals(Optional.empty(), REGISTRY.find(unknown), unknown);
        }
    }

    @Test
    void suggestsPrefixMatchesFirstThenContainedNames() {
        // Names that start with the query come first (Germany), then names that only contain it
        // (Algeria, Niger, Nigeria), alphabetical within each group; the second line shows that
        // the limit cuts the combined list.
        assertEquals(List.of("Germany", "Algeria", "Niger", "Nigeria"), REGISTRY.suggest("GER", 10));
        assertEquals(List.of("Germany", "Algeria"), REGISTRY.suggest("ger", 2));
        // Åland Islands counts as a prefix match for "ala" once its accent is ignored, so it comes
        // before Guatemala and Malawi.
        assertEquals(List.of("Åland Islands", "Guatemala", "Malawi"), REGISTRY.suggest("ala", 3));
        // A one-letter query gives no suggestions, and so does " é. ", which has at most one
        // letter once spaces and dots are gone.
        assertEquals(List.of(), REGISTRY.suggest("g", 10));
        assertEquals(List.of(), REGISTRY.suggest(" é. ", 10));
    }

    @Test
    void everyBundledCountryHasATwoLetterCodeAndACapital() {
        assertTrue(REGISTRY.all().size() > 200);
        for (Country c : REGISTRY.all()) {
            assertTrue(c.code().matches("[A-Z]{2}") && !c.capital().isBlank(), c.toString());
            // Looking up each country by its code must return that same entry, so no two entries
            // can share a code.
            assertEquals(Optional.of(c), REGISTRY.find(c.code()), c.toString());
        }
    }
}
