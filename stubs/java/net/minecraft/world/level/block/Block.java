/*
 * Stand-in for Minecraft 1.20.1 (the host): only what Weather Tracker and the server stand-in call,
 * under the SRG names the mod uses. Not Mojang's code.
 */
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

/** A kind of block. */
public class Block {
    private final String name;
    private final BlockState defaultState;

    protected Block(String name, Map<?, ?> defaults) {
        this.name = name;
        this.defaultState = new BlockState(this, defaults);
    }

    public BlockState m_49966_() {
        return defaultState;
    }

    /** Whether a block of this kind can stay at the position. */
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    @Override
    public String toString() {
        return name;
    }
}
