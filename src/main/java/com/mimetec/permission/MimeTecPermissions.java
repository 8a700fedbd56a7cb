package com.mimetec.permission;

import com.mimetec.config.MimeTecConfig;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.permission.PermissionAPI;
import net.minecraftforge.server.permission.events.PermissionGatherEvent;
import net.minecraftforge.server.permission.nodes.PermissionNode;
import net.minecraftforge.server.permission.nodes.PermissionTypes;

/**
 * Forge server permission nodes for the mod. Their defaults follow the config
 * policy on top of the op-level baseline.
 */
public final class MimeTecPermissions {

    /** Admin node. Default: op level from config. */
    public static final PermissionNode<Boolean> ADMIN = new PermissionNode<>("mimetec", "admin",
            PermissionTypes.BOOLEAN, (player, uuid, ctx) -> isOpAdmin(player));

    /** Viewing location status. Default: everyone unless
     * {@code statusRequiresAdmin} is set. */
    public static final PermissionNode<Boolean> STATUS = new PermissionNode<>("mimetec", "status",
            PermissionTypes.BOOLEAN, (player, uuid, ctx) ->
                    !MimeTecConfig.get().statusRequiresAdmin || isOpAdmin(player));

    /** Player self-registration. Default: {@code allowPlayerSelfLocation}
     * or admin. */
    public static final PermissionNode<Boolean> SELF_LOCATION = new PermissionNode<>("mimetec", "self_location",
            PermissionTypes.BOOLEAN, (player, uuid, ctx) ->
                    MimeTecConfig.get().allowPlayerSelfLocation || isOpAdmin(player));

    private MimeTecPermissions() {
    }

    /** Handler for {@link PermissionGatherEvent.Nodes}. */
    public static void onGatherNodes(PermissionGatherEvent.Nodes event) {
        // Registers every node that check() resolves.
        event.addNodes(ADMIN, STATUS, SELF_LOCATION);
    }

    /** Admin check usable from command {@code requires} predicates. */
    public static boolean isAdmin(CommandSourceStack source) {
        return check(source, ADMIN);
    }

    public static boolean canViewStatus(CommandSourceStack source) {
        return check(source, STATUS);
    }

    public static boolean canSetOwnLocation(CommandSourceStack source) {
        // The player test is needed because check() grants non-ADMIN nodes to any source without a
        // player.
        return source.m_230896_() != null && check(source, SELF_LOCATION);
    }

    private static boolean check(CommandSourceStack source, PermissionNode<Boolean> node) {
        int level = MimeTecConfig.get().adminPermissionLevel;
        ServerPlayer player = source.m_230896_();
        // Without a player, STATUS and SELF_LOCATION always pass; only ADMIN is gated by op level.
        if (player == null) {
            // Console / command blocks / functions: Forge's resolver requires a
            // ServerPlayer, so fall back to the plain op-level baseline.
            return node != ADMIN || PermissionPolicy.hasOpLevel(permissionLevel(source), level);
        }
        // If the lookup throws, non-ADMIN nodes are granted and ADMIN falls back to the configured
        // op level.
        try {
            return PermissionAPI.getPermission(player, node);
        } catch (RuntimeException ignored) {
            // Permission lookup failed -> op-level baseline.
            return node != ADMIN || source.m_6761_(level);
        }
    }

    private static int permissionLevel(CommandSourceStack source) {
        // Probes downward and returns the highest level held. An op-2 source fails 4 and 3 and
        // returns 2; a source with no level returns 0.
        for (int i = 4; i > 0; i--) {
            if (source.m_6761_(i)) {
                return i;
            }
        }
        return 0;
    }

    private static boolean isOpAdmin(ServerPlayer player) {
        // A null player never counts as admin.
        return player != null && player.m_20310_(MimeTecConfig.get().adminPermissionLevel);
    }
}
