/*
 * Runs one GET through an HttpTransport and returns the body only when the status is exactly 200
 * and the body has non-whitespace text. Every other outcome is thrown as a WeatherApiException
 * whose Kind sorts it. Checks run in order: transport exceptions first, then status, then body. So
 * a 503 is SERVER_ERROR whatever its body, while a 200 with a blank body is MALFORMED.
 */
package com.mimetec.net;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpTimeoutException;
import java.nio.channels.UnresolvedAddressException;
import java.time.Duration;

/**
 * Transport-facing API boundary: maps raw HTTP outcomes to typed
 * {@link WeatherApiException}s and guarantees that every failure path —
 * timeouts, DNS errors, refused/unreachable connections, non-200 statuses and
 * empty/unusable bodies — surfaces as a controlled exception. Raw transport
 * exceptions never escape.
 */
public final class ApiCalls {

    private ApiCalls() {
    }

    public static String fetchBody(HttpTransport transport, URI uri, Duration timeout)
            throws WeatherApiException {
        HttpTransport.HttpResult result;
        // HttpTimeoutException, UnknownHostException and ConnectException are IOException
        // subtypes, so their handlers must precede the general IOException catch.
        try {
            result = transport.get(uri, timeout);
        } catch (HttpTimeoutException e) {
            throw new WeatherApiException(WeatherApiException.Kind.TIMEOUT,
                    "Request timed out", e);
        } catch (UnknownHostException e) {
            throw new WeatherApiException(WeatherApiException.Kind.DNS,
                    "Host could not be resolved", e);
        } catch (ConnectException e) {
            // A connect attempt that failed because the address never resolved counts as DNS, not
            // NETWORK.
            if (e.getCause() instanceof UnresolvedAddressException) {
                throw new WeatherApiException(WeatherApiException.Kind.DNS,
                        "Host could not be resolved", e);
            }
            throw new WeatherApiException(WeatherApiException.Kind.NETWORK,
                    "Connection failed", e);
        } catch (IOException e) {
            throw new WeatherApiException(WeatherApiException.Kind.NETWORK,
                    "Network error", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching cleared, so callers further up still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new WeatherApiException(WeatherApiException.Kind.INTERRUPTED,
                    "Request interrupted", e);
        } catch (RuntimeException e) {
            // Defensive: transports must never leak unexpected runtime errors.
            if (e instanceof UnresolvedAddressException) {
                // UnresolvedAddressException is unchecked, so it can arrive here directly rather
                // than wrapped in a ConnectException.
                throw new WeatherApiException(WeatherApiException.Kind.DNS,
                        "Host could not be resolved", e);
            }
            throw new WeatherApiException(WeatherApiException.Kind.NETWORK,
                    "Network error", e);
        }

        if (result == null) {
            throw new WeatherApiException(WeatherApiException.Kind.MALFORMED, "No response");
        }
        int status = result.statusCode();
        // For example, 429 gives RATE_LIMITED carrying the transport's Retry-After value, 503
        // gives SERVER_ERROR, and 404, 204 or 301 all give HTTP_ERROR.
        if (status == 429) {
            throw new WeatherApiException(WeatherApiException.Kind.RATE_LIMITED,
                    "Rate limited (HTTP 429)", null, result.retryAfterSeconds());
        } else if (status >= 500) {
            throw new WeatherApiException(WeatherApiException.Kind.SERVER_ERROR,
                    "Service unavailable (HTTP " + status + ")");
        } else if (status != 200) {
            throw new WeatherApiException(WeatherApiException.Kind.HTTP_ERROR,
                    "Unexpected HTTP status " + status);
        }
        // isBlank also rejects whitespace-only bodies such as a lone newline.
        if (result.body() == null || result.body().isBlank()) {
            throw new WeatherApiException(WeatherApiException.Kind.MALFORMED, "Empty response body");
        }
        return result.body();
    }
}
