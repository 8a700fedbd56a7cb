package com.mimetec.mixin;

import com.mimetec.server.RainLevelControl;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Caps the rain level of the weather cycle through {@link RainLevelControl}, so the exposed rain
 * level follows the real intensity.
 */
@Mixin(ServerLevel.class)
public abstract class ServerLevelMixin {

    /**
     * The second clamp of advanceWeatherCycle bounds the new rain level (the first bounds thunder);
     * its maximum is replaced by the capped one.
     */
    @ModifyArg(method = "advanceWeatherCycle",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/util/Mth;clamp(FFF)F", ordinal = 1),
            index = 2)
    private float mimetec$capRainLevel(float vanillaMax) {
        return RainLevelControl.maxRainLevel((ServerLevel) (Object) this, vanillaMax);
    }
}
