package com.mimetec.mixin.client;

import com.mimetec.snow.VisualState;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Adjusts the fall speed of rain and snow in vanilla's precipitation
 * rendering according to the current {@link VisualState}.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {

    /** Rain animation divisor, scaled by the configured rain speed. */
    @ModifyConstant(method = "renderSnowAndRain", constant = @Constant(floatValue = 32.0F))
    private float mimetec$rainFallSpeed(float vanilla) {
        // The divisor shrinks as the speed grows: a rain speed of 2 turns 32 into 16, which
        // doubles the fall rate.
        return vanilla / VisualState.get().rainSpeed();
    }

    /** Snow animation loop mask, replaced by the configured snow period. */
    @ModifyConstant(method = "renderSnowAndRain", constant = @Constant(intValue = 511))
    private int mimetec$snowLoopMask(int vanilla) {
        // Masking with period - 1 wraps like a modulo only for power-of-two periods; for example,
        // 256 gives mask 255.
        return VisualState.get().snowPeriodTicks() - 1;
    }

    /** Snow animation divisor, replaced by the configured snow period. */
    @ModifyConstant(method = "renderSnowAndRain", constant = @Constant(floatValue = 512.0F))
    private float mimetec$snowFallSpeed(float vanilla) {
        // Must equal the period behind the mask so the loop and the divisor stay in step, just as
        // 511 pairs with 512.
        return VisualState.get().snowPeriodTicks();
    }
}
