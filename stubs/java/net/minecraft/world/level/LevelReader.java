/*
 * Stand-in for Minecraft 1.20.1 (the host): only what Weather Tracker and the server stand-in call,
 * under the SRG names the mod uses. Not Mojang's code.
 */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Read access to blocks, light and build height. */
public interface LevelReader {

    int m_141937_();

    int m_151558_();

    int m_45517_(LightLayer layer, BlockPos pos);

    BlockState m_8055_(BlockPos pos);
}
