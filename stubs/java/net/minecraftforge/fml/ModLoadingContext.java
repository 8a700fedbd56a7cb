/*
 * Stand-in for Forge 47 (the host): only what Weather Tracker and the server stand-in call. Not
 * Forge's code.
 */
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

/** What the mod under construction registers with the loader. */
public final class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private final List<ModConfig> configs = new ArrayList<>();

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        configs.add(new ModConfig(spec, fileName));
    }

    /** Accepted and not kept: the stand-in shows no server list, where a display test is asked. */
    public <T extends IExtensionPoint<T>> void registerExtensionPoint(Class<? extends T> point,
                                                                       Supplier<T> extension) {
    }

    /** The configs registered so far, for the loader to load. */
    public List<ModConfig> configs() {
        return List.copyOf(configs);
    }
}
