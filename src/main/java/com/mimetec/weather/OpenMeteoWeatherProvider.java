/*
 * Fetches current weather for one coordinate over HTTP and turns the JSON reply into a
 * WeatherData. fetchCurrent checks the coordinates, builds the request with buildUri, passes it
 * with the injected transport and timeout to ApiCalls.fetchBody, then hands the body and the
 * clock's current instant to parse. parse is static and uses no instance state. Every reply it
 * rejects becomes a WeatherApiException, mostly of kind MALFORMED.
 */
package com.mimetec.weather;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mimetec.net.ApiCalls;
import com.mimetec.net.HttpTransport;
import com.mimetec.net.JsonFields;
import com.mimetec.net.WeatherApiException;
import com.mimetec.util.InputValidation;

import java.net.URI;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.OptionalDouble;

/**
 * Weather provider backed by Open-Meteo.
 *
 * <p>Open-Meteo offers keyless current-weather data and includes the recent
 * {@code precipitation} amount.
 */
public final class OpenMeteoWeatherProvider implements WeatherProvider {
    static final String BASE_URL = "https://api.open-meteo.com/v1/forecast";

    private final HttpTransport transport;
    private final Clock clock;

    public OpenMeteoWeatherProvider(HttpTransport transport, Clock clock) {
        this.transport = transport;
        this.clock = clock;
    }

    @Override
    public String name() {
        return "Open-Meteo";
    }

    @Override
    public WeatherData fetchCurrent(double latitude, double longitude, Duration timeout)
            throws WeatherApiException {
        // Bad coordinates fail with an unchecked exception before any request is sent, so callers
        // never see them as a WeatherApiException.
        if (!InputValidation.isValidCoordinate(latitude, longitude)) {
            throw new IllegalArgumentException("Invalid coordinates");
        }
        String body = ApiCalls.fetchBody(transport, buildUri(latitude, longitude), timeout);
        // The snapshot time comes from the injected clock, not the response; WeatherCache measures
        // freshness from this value.
        return parse(body, clock.instant());
    }

    /** Builds the request URI. Uses a fixed locale so decimal separators are stable. */
    static URI buildUri(double latitude, double longitude) {
        // %.4f rounds each coordinate, so a latitude of 51.50735 is sent as 51.5074.
        String url = String.format(Locale.ROOT,
                "%s?latitude=%.4f&longitude=%.4f"
                        + "&current=weather_code,precipitation,temperature_2m,is_day"
                        + "&timezone=GMT",
                BASE_URL, latitude, longitude);
        return URI.create(url);
    }

    /**
     * Parses an Open-Meteo response.
     *
     * @throws WeatherApiException if the payload is malformed or missing fields
     */
    public static WeatherData parse(String body, Instant fetchedAt) throws WeatherApiException {
        JsonObject root;
        try {
            JsonElement element = JsonParser.parseString(body);
            // A JSON array or primitive parses without error, so it has to be rejected here. The
            // exception thrown is a WeatherApiException, which the catch below does not intercept,
            // so its message survives.
            if (!element.isJsonObject()) {
                throw malformed("Response is not a JSON object");
            }
            root = element.getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            throw new WeatherApiException(WeatherApiException.Kind.MALFORMED, "Invalid JSON", e);
        }
        // The presence of an "error" key, whatever its value, is reported as HTTP_ERROR even
        // though the body was valid JSON.
        if (root.has("error")) {
            throw new WeatherApiException(WeatherApiException.Kind.HTTP_ERROR,
                    "Provider reported an error");
        }
        JsonObject current = JsonFields.object(root, "current")
                .orElseThrow(() -> malformed("Missing 'current' block"));
        OptionalDouble code = JsonFields.number(current, "weather_code");
        // weather_code must be a whole number in 0..99. For example, 61.0 passes, 61.5 fails the
        // rint check and 100 fails the range check.
        if (code.isEmpty() || code.getAsDouble() != Math.rint(code.getAsDouble())
                || code.getAsDouble() < 0 || code.getAsDouble() > 99) {
            throw malformed("Missing or invalid weather_code");
        }
        OptionalDouble precipitation = JsonFields.number(current, "precipitation");
        // Precipitation is required. A negative value or one above 1000 is rejected, not clamped.
        if (precipitation.isEmpty() || precipitation.getAsDouble() < 0
                || precipitation.getAsDouble() > 1000) {
            throw malformed("Missing or invalid precipitation");
        }
        OptionalDouble temperature = JsonFields.number(current, "temperature_2m");
        // Temperature is optional and becomes NaN in the result when absent, but a present value
        // outside -100..70 rejects the whole reply.
        if (temperature.isPresent()
                && (temperature.getAsDouble() < -100 || temperature.getAsDouble() > 70)) {
            throw malformed("Invalid temperature");
        }
        // Defaults to day when is_day is missing.
        boolean day = JsonFields.number(current, "is_day").orElse(1.0) >= 0.5;
        // Sanitised: the time string comes straight from the provider.
        String time = InputValidation.sanitizeExternalText(
                JsonFields.string(current, "time").orElse(""), 32);
        // Any value of 0.5 or more counts as day, so 1 means day and 0 means night. For the
        // interval, a reported value outside 60..86400 seconds, such as 30, falls back to 900. An
        // in-range fraction is truncated, so 900.7 becomes 900.
        double interval = JsonFields.number(current, "interval").orElse(WeatherData.DEFAULT_INTERVAL_SECONDS);
        int intervalSeconds = interval >= 60 && interval <= 86400 ? (int) interval
                : WeatherData.DEFAULT_INTERVAL_SECONDS;
        // The int cast is exact because the code was checked to be a whole number.
        return new WeatherData(
                (int) code.getAsDouble(),
                precipitation.getAsDouble(),
                temperature.orElse(Double.NaN),
                day,
                time,
                fetchedAt,
                intervalSeconds);
    }

    /**
     * Returns the exception rather than throwing it, so callers can write "throw malformed(...)"
     * or pass it to orElseThrow.
     */
    private static WeatherApiException malformed(String message) {
        return new WeatherApiException(WeatherApiException.Kind.MALFORMED, message);
    }
}
