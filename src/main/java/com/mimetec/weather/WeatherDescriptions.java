/*
 * Turns a weather code and the already-chosen Minecraft weather into a short English phrase. The
 * checks run in order: CLEAR always gives "clear", THUNDER gives a thunderstorm phrase, and any
 * other value reaches the code switches, where the snow flag selects snow wording over rain
 * wording.
 */
package com.mimetec.weather;

/** Human-readable weather descriptions. */
public final class WeatherDescriptions {
    private WeatherDescriptions() {
    }

    public static String describe(
            int weatherCode, WeatherConditionMapper.MinecraftWeather weather, boolean snow) {
        if (weather == WeatherConditionMapper.MinecraftWeather.CLEAR) {
            return "clear";
        }
        if (weather == WeatherConditionMapper.MinecraftWeather.THUNDER) {
            // Only codes 96 and 99 add "with hail"; 95 and any other code give the plain phrase.
            return (weatherCode == 96 || weatherCode == 99)
                    ? "thunderstorm with hail" : "thunderstorm";
        }
        if (snow) {
            return switch (weatherCode) {
                case 71 -> "light snow";
                case 73 -> "snow";
                case 75 -> "heavy snow";
                case 77 -> "snow grains";
                case 85 -> "light snow showers";
                case 86 -> "heavy snow showers";
                // A non-snow code with the snow flag set, such as 61, still reads "snow".
                default -> "snow";
            };
        }
        return switch (weatherCode) {
            case 51, 53, 55 -> "drizzle";
            case 56, 57 -> "freezing drizzle";
            case 61 -> "light rain";
            case 63 -> "rain";
            case 65 -> "heavy rain";
            case 66, 67 -> "freezing rain";
            case 80 -> "light rain showers";
            case 81 -> "rain showers";
            case 82 -> "heavy rain showers";
            default -> "rain";
        };
    }
}
