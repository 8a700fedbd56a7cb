/*
 * Stand-in for Minecraft 1.20.1 (the host): only what Weather Tracker and the server stand-in call,
 * under the SRG names the mod uses. Not Mojang's code.
 */
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** Registry keys. */
public final class Registries {
    /** The dimension registry. */
    public static final ResourceKey<Registry<Level>> f_256858_ =
            ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "dimension"));

    private Registries() {
    }
}
