package com.mimetec.mixin;

import com.mimetec.server.SnowMelting;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets {@link SnowMelting} melt snow layers in warm biomes on their random tick.
 */
@Mixin(SnowLayerBlock.class)
public abstract class SnowLayerBlockMixin {

    /** When a layer melted, vanilla's own handling of this tick is skipped. */
    @Inject(method = "randomTick", at = @At("HEAD"), cancellable = true)
    private void mimetec$meltInWarmBiomes(BlockState state, ServerLevel level, BlockPos pos,
                                          RandomSource random, CallbackInfo ci) {
        if (SnowMelting.tryMelt(state, level, pos)) {
            ci.cancel();
        }
    }
}
