/*
 * Stand-in for Minecraft 1.20.1 (the host): only what Weather Tracker and the server stand-in call,
 * under the SRG names the mod uses. Not Mojang's code.
 */
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** Snow layers, one to eight. */
public class SnowLayerBlock extends Block {
    public static final IntegerProperty f_56581_ = IntegerProperty.create("layers", 1, 8);

    SnowLayerBlock() {
        super("snow", Map.of(f_56581_, 1));
    }

    /** Snow stays on a full block: not on air, nor on a snow block with fewer than eight layers. */
    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockState below = level.m_8055_(pos.below());
        return !below.m_60795_() && (!below.m_60713_(this) || below.m_61143_(f_56581_) == 8);
    }
}
