/*
 * Stand-in for Forge 47 (the host): only what Weather Tracker and the server stand-in call. Not
 * Forge's code.
 */
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

/** The client's connection to a world. */
public class ClientPlayerNetworkEvent extends Event {

    /** The client leaves the world. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
