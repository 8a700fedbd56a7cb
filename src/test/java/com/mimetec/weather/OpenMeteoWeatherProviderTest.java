/*
 * Checks the Open-Meteo provider's static JSON parser and its fetch path. Test bodies are written
 * with single quotes and turned into JSON by current, which wraps the fields in a current object
 * next to a latitude. parse then runs the provider's parser with a fixed fetch instant. The fetch
 * test plugs in a lambda transport that records each URI, plus a fixed clock, so the request text
 * and the fetchedAt stamp can be checked without a network.
 */
package com.mimetec.weather;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mimetec.net.HttpTransport.HttpResult;
import com.mimetec.net.WeatherApiException;
import com.mimetec.net.WeatherApiException.Kind;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class OpenMeteoWeatherProviderTest {

    private static final Instant AT = Instant.parse("2024-05-01T12:00:00Z");

    private static String current(String fields) {
        // Every single quote becomes a double quote, so field text passed in here must not hold
        // apostrophes of its own.
        return ("{'latitude':52.5,'current':{" + fields + "}}").replace('\'', '"');
    }

    private static WeatherData parse(String fields) throws WeatherApiException {
        return OpenMeteoWeatherProvider.parse(current(fields), AT);
    }

    @Test
    void parsesTheCurrentBlock() throws Exception {
        // The weather code arrives as 61.0 and is still accepted as the integer 61, and is_day 0
        // becomes false.
        assertEquals(new WeatherData(61, 1.2, 14.5, false, "2024-05-01T12:00", AT, 3600), parse("'time':"
                + "'2024-05-01T12:00','interval':3600,'weather_code':61.0,'precipitation':1.2,'temperature_2m':14.5,"
                + "'is_day':0"));
        // With only the two required fields present, temperature becomes NaN, is_day defaults to
        // true, time to an empty string and the interval to 900 seconds.
        assertEquals(new WeatherData(0, 0, Double.NaN, true, "", AT, 900), parse("'weather_code':0,'precipitation':0"));
        // Each row is a raw interval and the seconds expected: 59 and 86401 fall back to 900, 60
        // and 86400 are kept, and 900.7 also ends up as 900.
        double[][] intervals = {{59, 900}, {60, 60}, {900.7, 900}, {86400, 86400}, {86401, 900}};
        for (double[] row : intervals) {
            WeatherData d = parse("'weather_code':3,'precipitation':0,'interval':" + row[0]);
            assertEquals((int) row[1], d.intervalSeconds(), "interval " + row[0]);
        }
    }

    @Test
    void rejectsMalformedOrErrorResponses() {
        // In order: not an object, truncated JSON, no current block, no weather code, a fractional
        // code, code 100, no precipitation, precipitation 1000.5, temperature 70.1, and an error
        // body.
        String[] malformed = {"[]", "{\"current\":", "{}", current("'precipitation':0"),
            current("'weather_code':61.5,'precipitation':0"), current("'weather_code':100,'precipitation':0"),
            current("'weather_code':61"), current("'weather_code':61,'precipitation':1000.5"),
            current("'weather_code':61,'precipitation':1,'temperature_2m':70.1"), "{\"error\":true}"};
        for (String body : malformed) {
            var e = assertThrows(WeatherApiException.class, () -> OpenMeteoWeatherProvider.parse(body, AT));
            // Only the body containing "error" is classed as HTTP_ERROR; every other rejection
            // here must be MALFORMED.
            assertEquals(body.contains("error") ? Kind.HTTP_ERROR : Kind.MALFORMED, e.kind(), body);
        }
    }

    @Test
    void fetchCurrentRequestsTheCoordinatesAndStampsTheClock() throws Exception {
        List<String> requests = new ArrayList<>();
        OpenMeteoWeatherProvider provider = new OpenMeteoWeatherProvider((uri, timeout) -> {
            requests.add(uri.toString());
            return HttpResult.ok(current("'weather_code':95,'precipitation':3"));
        }, Clock.fixed(AT, ZoneOffset.UTC));
        // fetchedAt comes from the injected clock, not from the response.
        assertEquals(AT, provider.fetchCurrent(52.520008, -13.4, Duration.ofSeconds(5)).fetchedAt());
        // Coordinates are sent with four decimals, so 52.520008 becomes 52.5200 and -13.4 becomes
        // -13.4000.
        assertTrue(requests.get(0).startsWith("https://api.open-meteo.com/v1/forecast?latitude=52.5200"
                + "&longitude=-13.4000&current=weather_code,precipitation,temperature_2m,is_day"), requests.get(0));
        assertThrows(IllegalArgumentException.class, () -> provider.fetchCurrent(90.1, 0, Duration.ofSeconds(5)));
        assertThrows(IllegalArgumentException.class, () -> provider.fetchCurrent(0, Double.NaN, Duration.ofSeconds(5)));
        // Latitude 90.1 and a NaN longitude are refused before any request is sent, so only the
        // first call's URI is recorded.
        assertEquals(1, requests.size());
    }
}
