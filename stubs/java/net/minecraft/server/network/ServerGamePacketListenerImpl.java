/*
 * Stand-in for Minecraft 1.20.1 (the host): only what Weather Tracker and the server stand-in call,
 * under the SRG names the mod uses. Not Mojang's code.
 */
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

/** The server side of a player's play connection. */
public class ServerGamePacketListenerImpl {
    public final Connection f_9742_;
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player, Connection connection) {
        this.player = player;
        this.f_9742_ = connection;
    }

    /** Sends a packet: the person sees one line for it. */
    public void send(Packet<?> packet) {
        player.level().server().print("[Packet to " + player.m_36316_().getName() + "] " + packet);
    }
}
