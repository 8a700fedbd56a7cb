package com.mimetec.net;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.OptionalLong;

/**
 * Minimal HTTP boundary. Implementations return the HTTP status for responses
 * that arrived, and throw the usual network/timeout exceptions when no
 * response was obtained.
 */
public interface HttpTransport {

    /** A received HTTP response: status, raw body and an optional Retry-After value (seconds). */
    record HttpResult(int statusCode, String body, OptionalLong retryAfterSeconds) {
        /**
         * Builds a successful response with no Retry-After value.
         */
        public static HttpResult ok(String body) {
            return new HttpResult(200, body, OptionalLong.empty());
        }
    }

    /**
     * Non-200 statuses should be returned, not thrown; ApiCalls treats a null return as MALFORMED.
     */
    HttpResult get(URI uri, Duration timeout) throws IOException, InterruptedException;
}
