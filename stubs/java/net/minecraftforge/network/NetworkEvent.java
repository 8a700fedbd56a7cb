/*
 * Stand-in for Forge 47 (the host): only what Weather Tracker and the server stand-in call. Not
 * Forge's code.
 */
package net.minecraftforge.network;

/** Network events. */
public class NetworkEvent {

    /** Where a received message came from. */
    public static class Context {
    }
}
