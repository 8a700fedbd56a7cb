/*
 * Stand-in for Minecraft 1.20.1 (the host): only what Weather Tracker and the server stand-in call,
 * under the SRG names the mod uses. Not Mojang's code.
 */
package net.minecraft.util;

/** The random source handed to random ticks; only its type is used. */
public interface RandomSource {
}
