package com.mimetec.mixin;

import com.mimetec.snow.SnowOverride;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes every biome with precipitation report snow while the snow override is
 * active, and lets snow layers settle in any such biome when accumulation is
 * enabled. All conditions are re-checked on every call.
 */
@Mixin(Biome.class)
public abstract class BiomeMixin {

    @Shadow
    public abstract boolean m_264473_();

    /**
     * Sets the return value at HEAD only when both checks pass; otherwise the vanilla method runs
     * unchanged.
     */
    @Inject(method = "getPrecipitationAt", at = @At("HEAD"), cancellable = true)
    private void mimetec$snowInAllBiomes(BlockPos pos, CallbackInfoReturnable<Biome.Precipitation> cir) {
        if (SnowOverride.isSnowing() && this.m_264473_()) {
            cir.setReturnValue(Biome.Precipitation.SNOW);
        }
    }

    /**
     * Gated by accumulates() rather than isSnowing(), so layers can settle independently of the
     * reported precipitation.
     */
    @Inject(method = "shouldSnow", at = @At("HEAD"), cancellable = true)
    private void mimetec$snowLayersInAllBiomes(LevelReader level, BlockPos pos,
                                                      CallbackInfoReturnable<Boolean> cir) {
        // Returning without a value lets the vanilla logic decide.
        if (!SnowOverride.accumulates() || !this.m_264473_()) {
            return;
        }
        // Placement rules without the biome temperature check: inside the
        // build height, low block light, and a snow layer can survive here.
        boolean canPlace = false;
        // The lower height bound is inclusive and the upper exclusive; block light must be 9 or
        // less.
        if (pos.m_123342_() >= level.m_141937_()
                && pos.m_123342_() < level.m_151558_()
                && level.m_45517_(LightLayer.BLOCK, pos) < 10) {
            BlockState state = level.m_8055_(pos);
            canPlace = (state.m_60795_() || state.m_60713_(Blocks.f_50125_))
                    && Blocks.f_50125_.m_49966_().m_60710_(level, pos);
        }
        // A value is set even when false, so the vanilla body never runs once the override
        // applies.
        cir.setReturnValue(canPlace);
    }
}
