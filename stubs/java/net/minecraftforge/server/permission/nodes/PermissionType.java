/*
 * Stand-in for Forge 47 (the host): only what Weather Tracker and the server stand-in call. Not
 * Forge's code.
 */
package net.minecraftforge.server.permission.nodes;

/** The value type of a permission node. */
public final class PermissionType<T> {
}
