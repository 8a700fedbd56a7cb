/*
 * Stand-in for Minecraft 1.20.1 (the host): only what Weather Tracker and the server stand-in call,
 * under the SRG names the mod uses. Not Mojang's code.
 */
package net.minecraft.world.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelData;

/** A dimension: its blocks, level data and rain and thunder levels. */
public abstract class Level implements LevelReader {
    protected final Map<BlockPos, BlockState> blocks = new ConcurrentHashMap<>();
    private final ResourceKey<Level> dimension;
    private final LevelData levelData;
    protected float oRainLevel;
    protected float rainLevel;
    protected float oThunderLevel;
    protected float thunderLevel;

    protected Level(ResourceKey<Level> dimension, LevelData levelData) {
        this.dimension = dimension;
        this.levelData = levelData;
    }

    public LevelData m_6106_() {
        return levelData;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public void m_46734_(float level) {
        rainLevel = oRainLevel = Math.max(0.0F, Math.min(level, 1.0F));
    }

    public void m_46707_(float level) {
        thunderLevel = oThunderLevel = Math.max(0.0F, Math.min(level, 1.0F));
    }

    /** The rain level between the last tick and this one. */
    public float m_46722_(float partialTick) {
        return oRainLevel + (rainLevel - oRainLevel) * partialTick;
    }

    public float thunderLevel() {
        return thunderLevel;
    }

    @Override
    public int m_141937_() {
        return -64;
    }

    @Override
    public int m_151558_() {
        return 320;
    }

    /** No light sources in this stand-in: block light is dark, sky light full. */
    @Override
    public int m_45517_(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY ? 15 : 0;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.f_50016_.m_49966_());
    }
}
