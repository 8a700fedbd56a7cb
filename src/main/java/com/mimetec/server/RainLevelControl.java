package com.mimetec.server;

import com.mimetec.config.MimeTecConfig;
import com.mimetec.snow.SnowOverride;
import com.mimetec.snow.VisualState;

import net.minecraft.server.level.ServerLevel;

/**
 * Caps the rain level of the target dimension while its weather is managed, so that the exposed
 * level follows the visual intensity instead of staying at vanilla's maximum.
 */
public final class RainLevelControl {

    private static final float STEP = 0.01F;

    private RainLevelControl() {}

    /**
     * The highest level we will expose right now, given what vanilla would allow.
     *
     * <p>This is a ceiling, not a value: it never exceeds {@code vanillaMax}.
     */
    public static float maxRainLevel(ServerLevel level, float vanillaMax) {
        // The result stays between target and vanillaMax, so vanilla's ceiling is never raised.
        float target = VisualState.get().intensity();

        // Leave vanilla alone unless the intensity is below its ceiling and we manage a raining
        // target dimension.
        if (target >= vanillaMax) return vanillaMax;
        if (!SnowOverride.isManaged() || !level.m_6106_().m_6533_()) return vanillaMax;
        if (!level.m_46472_().m_135782_().toString().equals(MimeTecConfig.get().targetDimension)) {
            return vanillaMax;
        }

        // Let the current level fall gradually towards the target instead of cutting off.
        float current = level.m_46722_(1.0F);
        // Example: vanillaMax 1.0, target 0.3, current 0.8 gives 0.78. Each call drops 0.02 until
        // 0.3 is reached, then it holds at 0.3.
        return Math.max(target, Math.min(vanillaMax, current - 0.02F));
    }
}
