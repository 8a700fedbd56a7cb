/*
 * Stand-in for Minecraft 1.20.1 (the host): only what Weather Tracker and the server stand-in call,
 * under the SRG names the mod uses. Not Mojang's code.
 */
package net.minecraft.world.level.block;

import java.util.Map;

/** The blocks this stand-in knows. */
public final class Blocks {
    public static final Block f_50016_ = new Block("air", Map.of());
    public static final Block f_50069_ = new Block("stone", Map.of());
    public static final SnowLayerBlock f_50125_ = new SnowLayerBlock();

    private Blocks() {
    }
}
