package com.mimetec.net;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.OptionalLong;

/**
 * {@link HttpTransport} over the JDK's {@link HttpClient}. Network exceptions are let through for
 * {@link ApiCalls} to classify.
 */
public final class JavaHttpTransport implements HttpTransport {

    private final String userAgent;
    /** volatile so a reconfigure on the server thread is seen by the worker threads. */
    private volatile HttpClient client;

    public JavaHttpTransport(String userAgent, Duration connectTimeout) {
        this.userAgent = userAgent;
        reconfigure(connectTimeout);
    }

    /** Replaces the client so later requests use the new connect timeout. */
    public void reconfigure(Duration connectTimeout) {
        client = HttpClient.newBuilder()
                .connectTimeout(connectTimeout)
                .build();
    }

    @Override
    public HttpResult get(URI uri, Duration timeout) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(timeout)
                .header("User-Agent", userAgent)
                .header("Accept", "application/json")
                .GET()
                .build();
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        return new HttpResult(response.statusCode(), response.body(), retryAfter(response));
    }

    /** Retry-After in seconds; the HTTP-date form is not used by Open-Meteo and reads as absent. */
    private static OptionalLong retryAfter(HttpResponse<?> response) {
        try {
            return response.headers().firstValue("Retry-After")
                    .map(v -> OptionalLong.of(Long.parseLong(v.strip())))
                    .orElse(OptionalLong.empty());
        } catch (NumberFormatException e) {
            return OptionalLong.empty();
        }
    }
}
