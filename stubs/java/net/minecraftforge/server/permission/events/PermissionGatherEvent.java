/*
 * Stand-in for Forge 47 (the host): only what Weather Tracker and the server stand-in call. Not
 * Forge's code.
 */
package net.minecraftforge.server.permission.events;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.server.permission.nodes.PermissionNode;

/** Collects what mods bring to the permission system. */
public class PermissionGatherEvent extends Event {

    /** Mods add their permission nodes. */
    public static class Nodes extends PermissionGatherEvent {
        private final List<PermissionNode<?>> nodes = new ArrayList<>();

        public void addNodes(PermissionNode<?>... added) {
            nodes.addAll(List.of(added));
        }

        public Collection<PermissionNode<?>> getNodes() {
            return List.copyOf(nodes);
        }
    }
}
