/*
 * Calls the biome mixin's two handlers outside the game: each one is found by reflection and given
 * a fresh callback, and the result is read back from that callback. A null return value means the
 * handler left the vanilla result alone. The handlers are steered by SnowOverride's static snowing
 * flags, so each test resets them afterwards to stay independent of the others.
 */
package com.mimetec.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mimetec.snow.SnowOverride;

import java.lang.reflect.Method;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.PrimaryLevelData;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Runs the mixin's handlers as Mixin would at the head of Biome's methods. */
class BiomeMixinTest {

    /**
     * ABOVE is directly on top of GROUND; the layer test puts a block at GROUND and asks whether
     * snow may settle at ABOVE.
     */
    private static final BlockPos GROUND = new BlockPos(0, 63, 0);
    private static final BlockPos ABOVE = new BlockPos(0, 64, 0);

    /**
     * An anonymous subclass whose m_264473_ returns the given flag; when it is false, the
     * precipitation handler leaves the result unset even while it is snowing.
     */
    private static BiomeMixin biome(boolean hasPrecipitation) {
        return new BiomeMixin() {
            @Override
            public boolean m_264473_() {
                return hasPrecipitation;
            }
        };
    }

    /**
     * Invokes each declared method with the handler's name and adds the callback as the last
     * argument, after the target method's own arguments. If the name matches nothing, the callback
     * comes back untouched, so a renamed handler shows up as a null result.
     */
    private static <T> CallbackInfoReturnable<T> call(BiomeMixin mixin, String handler, Object... args)
            throws Exception {
        // Created as cancellable so that the handlers are allowed to set a return value.
        CallbackInfoReturnable<T> cir = new CallbackInfoReturnable<>(handler, true);
        for (Method m : BiomeMixin.class.getDeclaredMethods()) {
            if (m.getName().equals(handler)) {
                m.setAccessible(true);
                Object[] all = java.util.Arrays.copyOf(args, args.length + 1);
                all[args.length] = cir;
                m.invoke(mixin, all);
            }
        }
        return cir;
    }

    @AfterEach
    void reset() {
        SnowOverride.reset();
    }

    @Test
    void precipitationReportsSnowOnlyWhileSnowingWhereItWouldRainOrSnow() throws Exception {
        // With no override active, the handler sets nothing and vanilla precipitation stands.
        assertNull(call(biome(true), "mimetec$snowInAllBiomes", ABOVE).getReturnValue());
        SnowOverride.setSnowing(true, false);
        assertEquals(Biome.Precipitation.SNOW, call(biome(true), "mimetec$snowInAllBiomes", ABOVE).getReturnValue());
        // A biome for which m_264473_ returns false stays untouched while it is snowing.
        assertNull(call(biome(false), "mimetec$snowInAllBiomes", ABOVE).getReturnValue());
    }

    @Test
    void layersSettleOnGroundWhenAccumulatingAndVanillaDecidesOtherwise() throws Exception {
        // A one-biome overworld whose biome has precipitation and a temperature of 0.8.
        ServerLevel level = new ServerLevel(new MinecraftServer(Path.of("world"), line -> { }),
                ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld")),
                new PrimaryLevelData(), new Biome(true, 0.8F));
        // Puts a block at GROUND so that ABOVE has something under it.
        level.m_7731_(GROUND, Blocks.f_50069_.m_49966_(), 2);
        assertNull(call(biome(true), "mimetec$snowLayersInAllBiomes", (LevelReader) level, ABOVE).getReturnValue());
        // With the second flag on, ABOVE gets TRUE, and y 80, which has no block under it, gets
        // FALSE; both answers replace the vanilla decision.
        SnowOverride.setSnowing(true, true);
        assertEquals(Boolean.TRUE,
                call(biome(true), "mimetec$snowLayersInAllBiomes", (LevelReader) level, ABOVE).getReturnValue());
        assertEquals(Boolean.FALSE,
                call(biome(true), "mimetec$snowLayersInAllBiomes", (LevelReader) level, new BlockPos(0, 80, 0))
                        .getReturnValue());
        SnowOverride.setSnowing(true, false);
        // Snowing without the second flag leaves the call uncancelled, so vanilla decides.
        assertFalse(call(biome(true), "mimetec$snowLayersInAllBiomes", (LevelReader) level, ABOVE).isCancelled());
    }
}
