/*
 * Checks the upper bound that RainLevelControl puts on a level's rain level. When weather is
 * managed, it is raining in the overworld and the visuals ask for a lower intensity, the bound
 * steps down from the current rain level but never below that intensity, and it never goes above
 * the vanilla maximum. In every other case the vanilla maximum passed in is returned.
 */
package com.mimetec.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mimetec.snow.SnowOverride;
import com.mimetec.snow.VisualState;
import com.mimetec.weather.PrecipitationVisuals;

import java.nio.file.Path;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.storage.PrimaryLevelData;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RainLevelControlTest {

    /**
     * Makes a raining level in the named dimension, with its current rain level set to the given
     * value.
     */
    private static ServerLevel raining(String dimension, float rainLevel) {
        PrimaryLevelData data = new PrimaryLevelData();
        data.setRaining(true);
        ServerLevel level = new ServerLevel(new MinecraftServer(Path.of("world"), line -> { }),
                ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", dimension)),
                data, new Biome(true, 0.8F));
        level.m_46734_(rainLevel);
        return level;
    }

    @AfterEach
    void reset() {
        // Both the override and the visuals are static, so they are reset after every test.
        SnowOverride.reset();
        VisualState.reset();
    }

    @Test
    void managedRainFallsGraduallyToTheIntensityAndHoldsThere() {
        SnowOverride.setManaged(true);
        VisualState.set(new PrecipitationVisuals(0.3F, 1F, 1F));
        // From 0.8 the bound drops by 0.02 to 0.78; from 0.31 it stops at the 0.3 intensity
        // instead of going down to 0.29.
        assertEquals(0.78F, RainLevelControl.maxRainLevel(raining("overworld", 0.8F), 1.0F), 1e-6);
        assertEquals(0.3F, RainLevelControl.maxRainLevel(raining("overworld", 0.31F), 1.0F), 1e-6);
        // A vanilla maximum of 0.5, which is below 0.78, wins.
        assertEquals(0.5F, RainLevelControl.maxRainLevel(raining("overworld", 0.8F), 0.5F), 1e-6);
    }

    @Test
    void vanillaMaximumStaysWhenNotManagedDryElsewhereOrAtFullIntensity() {
        VisualState.set(new PrecipitationVisuals(0.3F, 1F, 1F));
        // Unmanaged, the vanilla maximum comes back even though the intensity is lower.
        assertEquals(1.0F, RainLevelControl.maxRainLevel(raining("overworld", 0.8F), 1.0F));
        SnowOverride.setManaged(true);
        // The nether is left alone even when managed.
        assertEquals(1.0F, RainLevelControl.maxRainLevel(raining("the_nether", 0.8F), 1.0F));
        ServerLevel dry = raining("overworld", 0.8F);
        ((PrimaryLevelData) dry.m_6106_()).setRaining(false);
        // A level that is not raining keeps the vanilla maximum.
        assertEquals(1.0F, RainLevelControl.maxRainLevel(dry, 1.0F));
        VisualState.set(PrecipitationVisuals.VANILLA);
        // Vanilla visuals mean full intensity, so nothing is capped.
        assertEquals(1.0F, RainLevelControl.maxRainLevel(raining("overworld", 0.8F), 1.0F));
    }
}
