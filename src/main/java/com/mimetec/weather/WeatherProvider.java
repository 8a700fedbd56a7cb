package com.mimetec.weather;

import com.mimetec.net.WeatherApiException;

import java.time.Duration;

/**
 * Abstraction over a weather data source.
 *
 * <p>Blocking network I/O is allowed here; callers are responsible for keeping
 * it off the server game thread.
 */
public interface WeatherProvider {
    /** Short, user-facing name of the provider. */
    String name();

    /**
     * Fetches the current weather at the given coordinates.
     *
     * @param latitude  WGS84 latitude in degrees (-90..90)
     * @param longitude WGS84 longitude in degrees (-180..180)
     * @param timeout   maximum time to wait for the request to complete
     * @return the normalised weather observation
     * @throws WeatherApiException for any failure mode (network, HTTP, parsing)
     */
    WeatherData fetchCurrent(double latitude, double longitude, Duration timeout)
            throws WeatherApiException;
}
