/*
 * Stand-in for Forge 47 (the host): only what Weather Tracker and the server stand-in call. Not
 * Forge's code.
 */
package net.minecraftforge.server.permission.nodes;

/** Extra context for a permission check. */
public final class PermissionDynamicContext<T> {
}
