/*
 * Pins down how fetchBody turns each transport outcome into a body or an exception kind. A 200
 * with a non-blank body is passed through. Thrown exceptions and other statuses are sorted into
 * timeout, DNS, network, server, HTTP, malformed, rate-limited and interrupted. The fake
 * transports either throw a given exception or return a fixed status and body, and every response
 * carries a Retry-After of 42 seconds.
 */
package com.mimetec.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.mimetec.net.HttpTransport.HttpResult;
import com.mimetec.net.WeatherApiException.Kind;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpTimeoutException;
import java.nio.channels.UnresolvedAddressException;
import java.time.Duration;
import java.util.OptionalLong;
import org.junit.jupiter.api.Test;

class ApiCallsTest {

    private static final URI FORECAST = URI.create("https://api.open-meteo.com/v1/forecast");

    /**
     * Expects fetchBody to throw and returns the exception for inspection; the fake transports
     * ignore the zero timeout.
     */
    private static WeatherApiException fail(HttpTransport transport) {
        return assertThrows(WeatherApiException.class, () -> ApiCalls.fetchBody(transport, FORECAST, Duration.ZERO));
    }

    /**
     * Rethrows an IOException or InterruptedException as it is; any other exception must be
     * unchecked, or the cast throws ClassCastException.
     */
    private static HttpTransport thrower(Exception e) {
        return (uri, timeout) -> {
            if (e instanceof IOException io) {
                throw io;
            } else if (e instanceof InterruptedException ie) {
                throw ie;
            }
            throw (RuntimeException) e;
        };
    }

    private static HttpTransport respond(int status, String body) {
        // Every response carries Retry-After 42, so the table can check that only a 429 exposes
        // it.
        return (uri, timeout) -> new HttpResult(status, body, OptionalLong.of(42));
    }

    @Test
    void classifiesEveryOutcome() throws Exception {
        assertEquals("{}", ApiCalls.fetchBody(respond(200, "{}"), FORECAST, Duration.ZERO));
        // A ConnectException caused by an unresolved address must count as DNS while a bare
        // ConnectException counts as NETWORK, so the classifier has to look at the cause.
        ConnectException unresolved = new ConnectException();
        unresolved.initCause(new UnresolvedAddressException());
        // An unchecked exception from the transport is a NETWORK failure; 503 is a server error
        // but 404 is an HTTP error; a blank body, a null body and a null result are all MALFORMED.
        Object[][] table = {{thrower(new HttpTimeoutException("")), Kind.TIMEOUT},
            {thrower(new UnknownHostException()), Kind.DNS}, {thrower(unresolved), Kind.DNS},
            {thrower(new UnresolvedAddressException()), Kind.DNS}, {thrower(new ConnectException()), Kind.NETWORK},
            {thrower(new IOException()), Kind.NETWORK}, {thrower(new IllegalStateException()), Kind.NETWORK},
            {respond(503, "down"), Kind.SERVER_ERROR}, {respond(404, "missing"), Kind.HTTP_ERROR},
            {respond(200, " \n "), Kind.MALFORMED}, {respond(200, null), Kind.MALFORMED},
            {(HttpTransport) (uri, timeout) -> null, Kind.MALFORMED}};
        for (Object[] row : table) {
            WeatherApiException e = fail((HttpTransport) row[0]);
            assertEquals(row[1], e.kind(), e.getMessage());
            // No kind reports a retry delay here, even though every response carried one.
            assertTrue(e.retryAfterSeconds().isEmpty());
        }
        // Only the 429 is RATE_LIMITED, and it keeps the transport's 42 seconds.
        WeatherApiException limited = fail(respond(429, "slow down"));
        assertEquals(Kind.RATE_LIMITED, limited.kind());
        assertEquals(OptionalLong.of(42), limited.retryAfterSeconds());
    }

    @Test
    void interruptionIsReportedAndTheFlagRestored() {
        // fetchBody must set the interrupt flag again after catching the interruption; the finally
        // clears the flag so that later tests on this thread don't start interrupted.
        try {
            assertEquals(Kind.INTERRUPTED, fail(thrower(new InterruptedException())).kind());
            assertTrue(Thread.currentThread().isInterrupted());
        } finally {
            Thread.interrupted();
        }
    }
}
