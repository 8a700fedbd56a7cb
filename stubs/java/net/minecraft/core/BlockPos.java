/*
 * Stand-in for Minecraft 1.20.1 (the host): only what Weather Tracker and the server stand-in call,
 * under the SRG names the mod uses. Not Mojang's code.
 */
package net.minecraft.core;

/** A block position. */
public record BlockPos(int x, int y, int z) {

    public int m_123342_() {
        return y;
    }

    public BlockPos below() {
        return new BlockPos(x, y - 1, z);
    }
}
