/*
 * Checks SnowMelting.tryMelt on one snow-layer block in a level with a single biome. Melting
 * happens only when weather is managed, it is not snowing, the biome is warm and the level is the
 * overworld. Each call takes off one layer and returns true, and removing the last layer removes
 * the block.
 */
package com.mimetec.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mimetec.snow.SnowOverride;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.PrimaryLevelData;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SnowMeltingTest {

    private static final BlockPos POS = new BlockPos(0, 64, 0);

    /**
     * A snow-layer block state with the given number of layers.
     */
    private static BlockState snow(int layers) {
        return Blocks.f_50125_.m_49966_().m_61124_(SnowLayerBlock.f_56581_, layers);
    }

    /**
     * A level in the named dimension whose only biome has the given temperature, with the state
     * placed at POS.
     */
    private static ServerLevel level(String dimension, float temperature, BlockState state) {
        ServerLevel level = new ServerLevel(new MinecraftServer(Path.of("world"), line -> { }),
                ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", dimension)),
                new PrimaryLevelData(), new Biome(true, temperature));
        level.m_7731_(POS, state, 2);
        return level;
    }

    @AfterEach
    void reset() {
        // Clears the static managed and snowing flags that the tests set.
        SnowOverride.reset();
    }

    @Test
    void warmBiomeLosesOneLayerPerTickThenTheBlock() {
        SnowOverride.setManaged(true);
        ServerLevel level = level("overworld", 0.8F, snow(3));
        // One call turns three layers into two.
        assertTrue(SnowMelting.tryMelt(snow(3), level, POS));
        assertEquals(snow(2), level.m_8055_(POS));
        ServerLevel thin = level("overworld", 0.8F, snow(1));
        // A single layer is removed completely, leaving the position empty.
        assertTrue(SnowMelting.tryMelt(snow(1), thin, POS));
        assertTrue(thin.m_8055_(POS).m_60795_());
    }

    @Test
    void snowStaysWhenUnmanagedSnowingColdOrInAnotherDimension() {
        ServerLevel warm = level("overworld", 0.8F, snow(3));
        // Unmanaged, nothing melts even in a warm biome.
        assertFalse(SnowMelting.tryMelt(snow(3), warm, POS));
        SnowOverride.setManaged(true);
        // A temperature of -0.5 keeps the snow, and so does the nether at 0.8.
        assertFalse(SnowMelting.tryMelt(snow(3), level("overworld", -0.5F, snow(3)), POS));
        assertFalse(SnowMelting.tryMelt(snow(3), level("the_nether", 0.8F, snow(3)), POS));
        SnowOverride.setSnowing(true, false);
        // While it is snowing nothing melts, and the block stays exactly as it was placed.
        assertFalse(SnowMelting.tryMelt(snow(3), warm, POS));
        assertEquals(snow(3), warm.m_8055_(POS));
    }
}
