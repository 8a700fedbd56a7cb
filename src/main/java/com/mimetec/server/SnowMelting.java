package com.mimetec.server;

import com.mimetec.config.ConfigSnapshot;
import com.mimetec.config.MimeTecConfig;
import com.mimetec.snow.SnowOverride;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Melts snow out of warm biomes while the weather is managed and it is not snowing.
 *
 * <p>Whether a spot is warm is decided by the biome's own temperature rule, so snow in cold
 * biomes stays.
 */
public final class SnowMelting {

    private SnowMelting() {}

    /**
     * Consider one snow layer for melting.
     *
     * @return true if the world was changed, in which case vanilla must not also act
     */
    public static boolean tryMelt(BlockState state, ServerLevel level, BlockPos pos) {
        // Only when we are in charge and it is not snowing.
        if (!SnowOverride.isManaged() || SnowOverride.isSnowing()) return false;

        // Config is read only after the cheap state checks have passed.
        ConfigSnapshot cfg = MimeTecConfig.get();
        if (!cfg.meltSnowInWarmBiomes) return false;

        if (!level.m_46472_().m_135782_().toString().equals(cfg.targetDimension)) return false;

        // A cold biome keeps its snow.
        Biome biome = level.m_204166_(pos).m_203334_();
        // The biome test is evaluated at this exact position. Where it fails, the snow is left
        // alone and vanilla handles the block.
        if (!biome.m_198906_(pos)) return false;

        int layers = state.m_61143_(SnowLayerBlock.f_56581_);
        // Flag 2 sends the change to clients without neighbour updates. Deep snow thins one layer
        // per call; for example, 3 layers need three calls before the block is gone.
        if (layers > 1) {
            // Remove one layer at a time.
            level.m_7731_(pos, state.m_61124_(SnowLayerBlock.f_56581_, layers - 1), 2);
        } else {
            // With one layer left, the block itself is removed.
            level.m_7471_(pos, false);
        }
        // Both branches changed the world, so the caller must skip vanilla's handling of this
        // block.
        return true;
    }
}
