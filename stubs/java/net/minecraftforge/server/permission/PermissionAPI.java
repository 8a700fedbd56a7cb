/*
 * Stand-in for Forge 47 (the host): only what Weather Tracker and the server stand-in call. Not
 * Forge's code.
 */
package net.minecraftforge.server.permission;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.server.permission.events.PermissionGatherEvent;
import net.minecraftforge.server.permission.nodes.PermissionDynamicContext;
import net.minecraftforge.server.permission.nodes.PermissionNode;

/** Permission checks. With no permission plugin a node resolves through its default resolver. */
public final class PermissionAPI {
    private static final Set<String> NODES = ConcurrentHashMap.newKeySet();

    private PermissionAPI() {
    }

    /** Gathers every mod's nodes; done by the server as it starts. */
    public static void initializePermissionAPI() {
        PermissionGatherEvent.Nodes event = new PermissionGatherEvent.Nodes();
        MinecraftForge.EVENT_BUS.post(event);
        NODES.clear();
        event.getNodes().forEach(n -> NODES.add(n.getNodeName()));
    }

    public static <T> T getPermission(ServerPlayer player, PermissionNode<T> node,
                                      PermissionDynamicContext<?>... context) {
        if (!NODES.contains(node.getNodeName())) {
            throw new IllegalStateException("Permission node " + node.getNodeName() + " was not registered");
        }
        return node.getDefaultResolver().resolve(player, player.m_20148_(), context);
    }
}
