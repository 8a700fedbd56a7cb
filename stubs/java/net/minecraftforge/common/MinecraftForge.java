/*
 * Stand-in for Forge 47 (the host): only what Weather Tracker and the server stand-in call. Not
 * Forge's code.
 */
package net.minecraftforge.common;

import net.minecraftforge.eventbus.api.IEventBus;

/** The game event bus. */
public final class MinecraftForge {
    public static final IEventBus EVENT_BUS = IEventBus.create();

    private MinecraftForge() {
    }
}
