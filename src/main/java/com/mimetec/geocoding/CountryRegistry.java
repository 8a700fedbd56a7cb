/*
 * Builds an in-memory country index from a JSON array and answers exact lookups and type-ahead
 * suggestions. loadBundled opens the classpath resource and hands it to parse, which builds
 * Country records and passes them to the constructor. The constructor fills byKey once, so find
 * needs only a single map read per key. suggest instead scans the full country list.
 */
package com.mimetec.geocoding;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mimetec.util.InputValidation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Local, bundled country list for offline lookup by name, alias or code and
 * for country-name suggestions as the user types.
 */
public final class CountryRegistry {

    public static final String RESOURCE = "/mimetec/countries.json";

    /** Aliases map short names ("USA") to canonical entries ("United States"). */
    public record Country(String code, String name, String capital, List<String> aliases) {
    }

    private final List<Country> countries;
    /**
     * Names, lowercased codes and aliases all share one key space. Because putIfAbsent is used,
     * the earliest country in the list keeps a contested key, and later entries cannot take it
     * over.
     */
    private final Map<String, Country> byKey = new HashMap<>();

    public CountryRegistry(List<Country> countries) {
        this.countries = List.copyOf(countries);
        for (Country c : countries) {
            byKey.putIfAbsent(InputValidation.normalizeKey(c.name()), c);
            // The code is lowercased directly rather than passed through normalizeKey, so find
            // reaches it only when normalizeKey's output for the input equals that lowercase form.
            byKey.putIfAbsent(c.code().toLowerCase(Locale.ROOT), c);
            for (String alias : c.aliases()) {
                byKey.putIfAbsent(InputValidation.normalizeKey(alias), c);
            }
        }
    }

    /** Loads the bundled list from the classpath. */
    public static CountryRegistry loadBundled() {
        try (InputStream in = CountryRegistry.class.getResourceAsStream(RESOURCE)) {
            // getResourceAsStream returns null rather than throwing when the resource is absent,
            // so the null case needs its own check.
            if (in == null) {
                throw new IllegalStateException("Missing bundled resource " + RESOURCE);
            }
            return parse(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + RESOURCE, e);
        }
    }

    static CountryRegistry parse(Reader reader) {
        // Throws if the top-level value is not an array. A missing code, name or capital field
        // also makes parsing throw rather than skip that entry.
        JsonArray array = JsonParser.parseReader(reader).getAsJsonArray();
        List<Country> list = new ArrayList<>();
        for (JsonElement e : array) {
            JsonObject o = e.getAsJsonObject();
            List<String> aliases = new ArrayList<>();
            if (o.has("aliases")) {
                o.getAsJsonArray("aliases").forEach(a -> aliases.add(a.getAsString()));
            }
            // Codes are stored uppercase whatever their case in the file, so Country.code is
            // consistently uppercase.
            list.add(new Country(
                    o.get("code").getAsString().toUpperCase(Locale.ROOT),
                    o.get("name").getAsString(),
                    o.get("capital").getAsString(),
                    List.copyOf(aliases)));
        }
        return new CountryRegistry(list);
    }

    /** Exact (normalized) match by name, alias, or code. */
    public Optional<Country> find(String input) {
        String key = InputValidation.normalizeKey(input);
        // The article-stripped key is tried first. If that fails, the full key is used, so a name
        // that really begins with "the " still matches. For example, a key of "the gambia" first
        // looks up "gambia".
        if (key.startsWith("the ")) {
            // "The Netherlands", "The Gambia" — articles don't change the country.
            Country c = byKey.get(key.substring(4));
            if (c != null) {
                return Optional.of(c);
            }
        }
        return Optional.ofNullable(byKey.get(key));
    }

    /**
     * Names containing the normalized input, prefix matches first, then
     * alphabetical. Input shorter than 2 chars suggests nothing.
     */
    public List<String> suggest(String input, int limit) {
        String key = InputValidation.normalizeKey(input);
        // Keys shorter than two characters, including empty input, return no suggestions.
        if (key.length() < 2) {
            return List.of();
        }
        // Sorting on a boolean puts false first, so prefix matches come before other matches. For
        // example, with "ma", a name normalizing to "malta" sorts ahead of one normalizing to
        // "guatemala". The limit is applied after sorting, and a negative limit makes Stream.limit
        // throw.
        return countries.stream()
                .filter(c -> InputValidation.normalizeKey(c.name()).contains(key))
                .sorted(Comparator
                        .comparing((Country c) -> !InputValidation.normalizeKey(c.name()).startsWith(key))
                        .thenComparing(Country::name))
                .limit(limit)
                .map(Country::name)
                .toList();
    }

    /**
     * Returns the unmodifiable copy made in the constructor.
     */
    public List<Country> all() {
        return countries;
    }
}
