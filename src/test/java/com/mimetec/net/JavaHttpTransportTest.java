/*
 * Runs the JDK transport against a local HttpServer on a free port. It checks the status, the body
 * and Retry-After parsing, that the user agent is sent, that the per-request timeout applies, and
 * how a refused connection is classified. Each route sends the request's User-Agent back as its
 * body, so a matching body proves the header went out.
 */
package com.mimetec.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.mimetec.net.HttpTransport.HttpResult;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.OptionalLong;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JavaHttpTransportTest {

    private static final Duration TIMEOUT = Duration.ofSeconds(5);
    /**
     * Built with the user agent that the routes send back, and with a two-second duration that
     * differs from the per-call timeouts.
     */
    private final JavaHttpTransport transport = new JavaHttpTransport("Tracker/1.0", Duration.ofSeconds(2));
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private HttpServer server;

    /**
     * Adds a handler that sleeps, may add Retry-After, and answers with the caller's User-Agent.
     * If its sleep is interrupted, as shutdownNow in stop does, it returns without sending a
     * reply.
     */
    private void route(String path, int status, String retryAfter, long delayMillis) {
        server.createContext(path, ex -> {
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                return;
            }
            if (retryAfter != null) {
                ex.getResponseHeaders().add("Retry-After", retryAfter);
            }
            // A request without a User-Agent would make getFirst return null and this line throw,
            // so the tests rely on the transport setting the header.
            byte[] body = ex.getRequestHeaders().getFirst("User-Agent").getBytes();
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
    }

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system choose a free port; uri reads the chosen port back from the
        // server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool, so a sleeping handler does not hold up other requests.
        server.setExecutor(pool);
        route("/ok", 200, null, 0);
        // The spaces around 17 check that the value is trimmed; the date value on /down must give
        // an empty delay, as the first test shows.
        route("/limited", 429, " 17 ", 0);
        route("/down", 503, "Wed, 21 Oct 2015 07:28:00 GMT", 0);
        route("/slow", 200, null, 1_500);
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private URI uri(String path) {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    @Test
    void returnsStatusBodyAndRetryAfterAndSendsTheUserAgent() throws Exception {
        assertEquals(HttpResult.ok("Tracker/1.0"), transport.get(uri("/ok"), TIMEOUT));
        assertEquals(new HttpResult(429, "Tracker/1.0", OptionalLong.of(17)), transport.get(uri("/limited"), TIMEOUT));
        assertEquals(new HttpResult(503, "Tracker/1.0", OptionalLong.empty()), transport.get(uri("/down"), TIMEOUT));
    }

    @Test
    void theRequestTimeoutApplies() {
        // The call must fail with HttpTimeoutException after about 300 ms, long before the
        // 1.5-second route delay; if the timeout were ignored, the two-second preemptive limit
        // would fail the test.
        assertTimeoutPreemptively(Duration.ofSeconds(2), () -> assertThrows(HttpTimeoutException.class,
                () -> transport.get(uri("/slow"), Duration.ofMillis(300))));
    }

    @Test
    void aRefusedConnectionIsANetworkError() throws Exception {
        URI refused;
        // The socket is bound to a free port and closed at once, so nothing listens there and the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            refused = URI.create("http://127.0.0.1:" + socket.getLocalPort() + "/");
        }
        assertEquals(WeatherApiException.Kind.NETWORK, assertThrows(WeatherApiException.class,
                () -> ApiCalls.fetchBody(transport, refused, TIMEOUT)).kind());
    }
}
