/*
 * Stand-in for Forge 47 (the host): only what Weather Tracker and the server stand-in call. Not
 * Forge's code.
 */
package net.minecraftforge.eventbus.api;

/** Base of every event; the served bus dispatches by its type. */
public class Event extends net.neoforged.bus.api.Event {
}
