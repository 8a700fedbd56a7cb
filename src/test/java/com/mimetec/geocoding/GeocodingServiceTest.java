/*
 * Tests the geocoding service's JSON parsing and its cached search, using a canned response and a
 * scripted transport and clock. The parser must skip entries that are not objects, have no name or
 * have a latitude out of range. It cleans the entries it keeps: it drops the section sign from the
 * name, upper-cases the country code, truncates the population and raises a negative population to
 * zero. The search test changes the HTTP status and the current time through one-element arrays
 * that the lambdas capture.
 */
package com.mimetec.geocoding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mimetec.net.HttpTransport.HttpResult;
import com.mimetec.net.WeatherApiException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalLong;
import org.junit.jupiter.api.Test;

class GeocodingServiceTest {

    private static final String BERLIN = json("{'results':[1,{'latitude':1,'longitude':2},{'name':'Far','latitude':91,"
            + "'longitude':0},{'name':'\\u00a7cBerlin','admin1':'Land Berlin','country':'Germany','country_code':'de',"
            + "'latitude':52.52,'longitude':13.41,'population':3426354.9,'feature_code':'PPLC'},"
            + "{'name':'X','latitude':0,'longitude':0,'population':-5}]}");

    /**
     * Lets the JSON be written with single quotes; every single quote becomes a double quote, so
     * the text cannot contain a quote of its own.
     */
    private static String json(String s) {
        return s.replace('\'', '"');
    }

    @Test
    void parseKeepsUsableEntriesAndRejectsBadDocuments() throws Exception {
        assertEquals(List.of(new GeoLocation("cBerlin", "Land Berlin", "Germany", "DE", 52.52, 13.41, 3_426_354,
                "PPLC"), new GeoLocation("X", "", "", "", 0, 0, 0, "")), GeocodingService.parse(BERLIN));
        // A document with no results field gives an empty list, not an error.
        assertEquals(List.of(), GeocodingService.parse("{}"));
        // A top-level array and a results field that is not an array are MALFORMED; a document
        // with an error key is an HTTP_ERROR even when its value is false.
        for (String bad : new String[] {"[1]", "{'results':{}}", "{'error':false,'results':[]}"}) {
            WeatherApiException e = assertThrows(WeatherApiException.class, () -> GeocodingService.parse(json(bad)));
            assertEquals(bad.contains("error") ? "HTTP_ERROR" : "MALFORMED", e.kind().name(), bad);
        }
    }

    @Test
    void searchCachesPerNormalizedNameForADayButNeverCachesErrors() throws Exception {
        List<String> requests = new ArrayList<>();
        // Both the first status and the clock sit in arrays so the test can change them after the
        // service has captured them; the first request gets a 503.
        int[] status = {503};
        Instant t0 = Instant.parse("2024-05-01T12:00:00Z");
        Instant[] now = {t0};
        GeocodingService service = new GeocodingService((uri, timeout) -> {
            requests.add(uri.toString());
            return new HttpResult(status[0], BERLIN, OptionalLong.empty());
        }, new Clock() {
            public ZoneId getZone() { return ZoneOffset.UTC; }
            public Clock withZone(ZoneId zone) { return this; }
            public Instant instant() { return now[0]; }
        });
        Duration timeout = Duration.ofSeconds(5);

        // The failed 503 search is not cached, so the next search with status 200 sends a second
        // request.
        assertThrows(WeatherApiException.class, () -> service.search("Berlin", 5, "EN", timeout));
        status[0] = 200;
        List<GeoLocation> first = service.search("Berlin", 5, "EN", timeout);
        assertEquals(2, requests.size());
        // The name is sent unchanged and the language lower-cased, followed by the count and the
        // json format.
        assertTrue(requests.get(1).endsWith("/v1/search?name=Berlin&count=5&language=en&format=json"));
        // One millisecond before 24 hours have passed, a name that differs only in case and
        // spacing returns the very same list object and sends no request.
        now[0] = t0.plus(Duration.ofHours(24)).minusMillis(1);
        assertSame(first, service.search("  BERLIN ", 5, "EN", timeout));
        assertEquals(2, requests.size());
        // The count is part of the cache key, so count 6 sends a new request.
        service.search("Berlin", 6, "EN", timeout);
        assertEquals(3, requests.size());
        // At exactly 24 hours the entry has expired, so a cached result lives strictly less than a
        // day.
        now[0] = t0.plus(Duration.ofHours(24));
        service.search("Berlin", 5, "EN", timeout);
        assertEquals(4, requests.size());
    }
}
