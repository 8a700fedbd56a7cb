/*
 * Stand-in for Minecraft 1.20.1 (the host): only what Weather Tracker and the server stand-in call,
 * under the SRG names the mod uses. Not Mojang's code.
 */
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Who runs a command: the console (permission level 4, no player) or a player (its op level). */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;

    private CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public static CommandSourceStack console(MinecraftServer server) {
        return new CommandSourceStack(server, null, 4);
    }

    public static CommandSourceStack player(MinecraftServer server, ServerPlayer player) {
        return new CommandSourceStack(server, player, player.opLevel());
    }

    public ServerPlayer m_230896_() {
        return player;
    }

    public Entity m_81373_() {
        return player;
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    public MinecraftServer m_81377_() {
        return server;
    }

    public void m_288197_(Supplier<Component> feedback, boolean broadcastToOps) {
        reply(feedback.get().getString());
    }

    public void m_81352_(Component error) {
        reply(error.getString());
    }

    /** A line for the person behind this source. */
    public void reply(String text) {
        if (player == null) {
            server.print(text);
        } else {
            server.print("[to " + player.m_36316_().getName() + "] " + text);
        }
    }
}
