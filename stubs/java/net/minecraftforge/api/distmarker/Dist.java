/*
 * Stand-in for Forge 47 (the host): only what Weather Tracker and the server stand-in call. Not
 * Forge's code.
 */
package net.minecraftforge.api.distmarker;

/** The physical side. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
