/*
 * Checks how PrecipitationVisuals turns a weather code, a precipitation amount and its interval
 * into rain intensity and fall speeds under config switches. The intensity helper starts from a
 * default ConfigSnapshot, sets only the realistic-intensity switch and the minimum, and reads back
 * the intensity.
 */
package com.mimetec.weather;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mimetec.config.ConfigSnapshot;
import org.junit.jupiter.api.Test;

class PrecipitationVisualsTest {

    private static float intensity(int code, double mm, int seconds, boolean realistic, double min) {
        ConfigSnapshot.Builder b = ConfigSnapshot.builder();
        b.realisticRainIntensity = realistic;
        b.minRainIntensity = min;
        return PrecipitationVisuals.from(code, mm, seconds, b.build()).intensity();
    }

    @Test
    void intensityAveragesCodeAndRateWithFloors() {
        // With realistic intensity off, the result is full strength, whatever the code and amount.
        assertEquals(1F, intensity(51, 0.1, 900, false, 0.3));
        assertEquals(0.875F, intensity(63, 2.5, 900, true, 0.3), 1e-4); // (0.75 + 1.0) / 2
        assertEquals(0.35F, intensity(51, 0, 900, true, 0.3), 1e-4);
        assertEquals(0.426F, intensity(51, 1, 0, true, 0.3), 1e-3); // interval 0: 1 mm/h
        assertEquals(0.90F, intensity(95, 0.1, 3600, true, 0.3), 1e-4); // floor
        // Raising the minimum to 0.6 lifts drizzle with no precipitation from 0.35 to 0.60.
        assertEquals(0.60F, intensity(51, 0, 900, true, 0.6), 1e-4);
        // rateIntensity gives 0.30 at 0 mm/h and about 0.50 at 1 mm/h, and caps at 1 for very
        // large rates.
        assertEquals(0.30F, PrecipitationVisuals.rateIntensity(0), 1e-4);
        assertEquals(0.50F, PrecipitationVisuals.rateIntensity(1), 0.005);
        assertEquals(1F, PrecipitationVisuals.rateIntensity(500), 1e-4);
    }

    @Test
    void fallSpeedsFollowTheCodeAndSnowSnapsToThreeSteps() {
        ConfigSnapshot.Builder b = ConfigSnapshot.builder();
        assertEquals(new PrecipitationVisuals(1F, 1.4F, 1F), PrecipitationVisuals.from(82, 0, 900, b.build()));
        // Snow codes 71 and 75 give periods of 1024 and 512 ticks, so the heavier code gets the
        // shorter period.
        assertEquals(1024, PrecipitationVisuals.from(71, 0, 900, b.build()).snowPeriodTicks());
        assertEquals(512, PrecipitationVisuals.from(75, 0, 900, b.build()).snowPeriodTicks());
        b.realisticFallSpeed = false;
        b.realisticRainIntensity = false;
        // With both realistic switches off, code 71 with 0.3 mm gives the VANILLA constant.
        assertEquals(PrecipitationVisuals.VANILLA, PrecipitationVisuals.from(71, 0.3, 900, b.build()));

        // Each row holds a raw snow speed, the speed it snaps to and its period. Below 0.75 snaps
        // to 0.5 (1024 ticks), 0.75 to 1.5 snaps to 1 (512), above 1.5 snaps to 2 (256), and NaN
        // snaps to 1.
        float[][] snow = {{0.74F, 0.5F, 1024}, {0.75F, 1, 512}, {1.5F, 1, 512}, {1.51F, 2, 256}, {Float.NaN, 1, 512}};
        for (float[] row : snow) {
            PrecipitationVisuals v = new PrecipitationVisuals(0.1F, 9F, row[0]);
            assertEquals(row[1], v.snowSpeed(), "snow " + row[0]);
            assertEquals((int) row[2], v.snowPeriodTicks(), "snow " + row[0]);
            // The constructor also clamps the other fields: intensity 0.1 is raised to 0.25 and
            // rain speed 9 is lowered to 2.
            assertEquals(new PrecipitationVisuals(0.25F, 2F, row[1]), v);
        }
        assertEquals(1F, new PrecipitationVisuals(Float.NaN, 1F, 1F).intensity());
    }
}
