/*
 * Checks the mapping from WMO weather codes to conditions, and from a code plus precipitation to
 * Minecraft weather. The first test builds the expected table from text rows. The second reads,
 * from the outcomes, what each constructor slot of the mapper controls.
 */
package com.mimetec.weather;

import static com.mimetec.weather.WeatherConditionMapper.MinecraftWeather.CLEAR;
import static com.mimetec.weather.WeatherConditionMapper.MinecraftWeather.RAIN;
import static com.mimetec.weather.WeatherConditionMapper.MinecraftWeather.THUNDER;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mimetec.weather.WeatherConditionMapper.Condition;
import com.mimetec.weather.WeatherConditionMapper.Policy;
import java.util.Optional;
import org.junit.jupiter.api.Test;

class WeatherConditionMapperTest {

    @Test
    void classifiesEveryWmoCode() {
        String[] table = {"CLEAR 0 1", "CLOUDY 2 3", "FOG 45 48", "DRIZZLE 51 53 55", "FREEZING_RAIN 56 57 66 67",
            "RAIN 61 63 65 80 81 82", "SNOW 71 73 75 77 85 86", "THUNDERSTORM 95 96 99"};
        // The index is the code plus one, so slot 0 holds code -1; any code from -1 to 100 missing
        // from the table is expected to be UNKNOWN.
        Condition[] expected = new Condition[102];
        java.util.Arrays.fill(expected, Condition.UNKNOWN);
        for (String row : table) {
            String[] parts = row.split(" ");
            for (int i = 1; i < parts.length; i++) {
                expected[Integer.parseInt(parts[i]) + 1] = Condition.valueOf(parts[0]);
            }
        }
        for (int code = -1; code <= 100; code++) {
            assertEquals(expected[code + 1], WeatherConditionMapper.classify(code), "code " + code);
        }
    }

    @Test
    void mapsWithThePrecipitationThresholdAndPolicies() {
        // The slots set the outcome for snow, freezing rain and unknown codes, in that order,
        // followed by the precipitation threshold, as the cases below show.
        WeatherConditionMapper mapper = new WeatherConditionMapper(Policy.CLEAR, Policy.KEEP_CURRENT, Policy.RAIN, 0.5);
        // The threshold is inclusive: clear with 0.49 stays CLEAR, while cloudy code 3 with
        // exactly 0.5 becomes RAIN.
        assertEquals(Optional.of(CLEAR), mapper.map(0, 0.49));
        assertEquals(Optional.of(RAIN), mapper.map(3, 0.5));
        // Fog with precipitation above the threshold also becomes RAIN, and drizzle is RAIN even
        // with none.
        assertEquals(Optional.of(RAIN), mapper.map(45, 7));
        assertEquals(Optional.of(RAIN), mapper.map(51, 0));
        assertEquals(Optional.of(THUNDER), mapper.map(95, 0));
        assertEquals(Optional.of(CLEAR), mapper.map(73, 5));
        assertEquals(Optional.empty(), mapper.map(66, 5));
        assertEquals(Optional.of(RAIN), mapper.map(42, 0));
        WeatherConditionMapper other = new WeatherConditionMapper(Policy.KEEP_CURRENT, Policy.RAIN, Policy.CLEAR, 0);
        // With a threshold of 0, cloudy with 50 of precipitation still maps to CLEAR.
        assertEquals(Optional.of(CLEAR), other.map(3, 50));
        assertEquals(Optional.empty(), other.map(71, 0));
        assertEquals(Optional.of(RAIN), other.map(57, 0));
        assertEquals(Optional.of(CLEAR), other.map(100, 9));
    }
}
