/*
 * Stand-in for Minecraft 1.20.1 (the host): only what Weather Tracker and the server stand-in call,
 * under the SRG names the mod uses. Not Mojang's code.
 */
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A biome: whether it has precipitation and how warm it is. */
public class Biome {
    /** At or above this temperature it rains rather than snows. */
    private static final float SNOW_BELOW = 0.15F;

    private final boolean hasPrecipitation;
    private final float temperature;

    public Biome(boolean hasPrecipitation, float temperature) {
        this.hasPrecipitation = hasPrecipitation;
        this.temperature = temperature;
    }

    public boolean m_264473_() {
        return hasPrecipitation;
    }

    public boolean m_198906_(BlockPos pos) {
        return temperature >= SNOW_BELOW;
    }

    public Precipitation getPrecipitationAt(BlockPos pos) {
        if (!m_264473_()) {
            return Precipitation.NONE;
        }
        return m_198906_(pos) ? Precipitation.RAIN : Precipitation.SNOW;
    }

    /** Whether a snow layer may form here: a cold spot, in the build height, dark, air, on ground. */
    public boolean shouldSnow(LevelReader level, BlockPos pos) {
        if (m_198906_(pos)) {
            return false;
        }
        if (pos.m_123342_() < level.m_141937_() || pos.m_123342_() >= level.m_151558_()
                || level.m_45517_(LightLayer.BLOCK, pos) >= 10) {
            return false;
        }
        BlockState state = level.m_8055_(pos);
        return state.m_60795_() && Blocks.f_50125_.m_49966_().m_60710_(level, pos);
    }

    /** What falls from the sky. */
    public enum Precipitation {
        NONE,
        RAIN,
        SNOW
    }
}
