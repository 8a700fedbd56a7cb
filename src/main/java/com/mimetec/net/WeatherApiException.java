package com.mimetec.net;

import java.util.OptionalLong;

/**
 * Controlled failure of a weather API call. Carries a coarse classification so
 * callers can decide how to react without parsing messages.
 */
public final class WeatherApiException extends Exception {

    /**
     * Each kind carries a fixed retryable flag; only the four transport and 5xx kinds are marked
     * true.
     */
    public enum Kind {
        /** Connection refused/reset/unreachable or other IO failure. Retryable. */
        NETWORK(true),
        /** DNS resolution failure. Retryable. */
        DNS(true),
        /** Request exceeded the timeout. Retryable. */
        TIMEOUT(true),
        /** HTTP 5xx from the provider. Retryable. */
        SERVER_ERROR(true),
        /** HTTP 429. Not retryable. */
        RATE_LIMITED(false),
        /** HTTP error status other than 5xx/429. */
        HTTP_ERROR(false),
        /** Missing or unusable response, such as an empty body. */
        MALFORMED(false),
        /** Request interrupted. */
        INTERRUPTED(false);

        private final boolean retryable;

        Kind(boolean retryable) {
            this.retryable = retryable;
        }

        public boolean retryable() {
            return retryable;
        }
    }

    private final Kind kind;
    private final OptionalLong retryAfterSeconds;

    public WeatherApiException(Kind kind, String message) {
        this(kind, message, null, OptionalLong.empty());
    }

    public WeatherApiException(Kind kind, String message, Throwable cause) {
        this(kind, message, cause, OptionalLong.empty());
    }

    /**
     * Stores retryAfterSeconds as given; the shorter constructors always pass empty, never null.
     */
    public WeatherApiException(Kind kind, String message, Throwable cause, OptionalLong retryAfterSeconds) {
        super(message, cause);
        this.kind = kind;
        this.retryAfterSeconds = retryAfterSeconds;
    }

    public Kind kind() {
        return kind;
    }

    /** Retry-After delay (seconds), if the response carried one. */
    public OptionalLong retryAfterSeconds() {
        return retryAfterSeconds;
    }
}
