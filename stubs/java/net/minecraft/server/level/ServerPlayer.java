/*
 * Stand-in for Minecraft 1.20.1 (the host): only what Weather Tracker and the server stand-in call,
 * under the SRG names the mod uses. Not Mojang's code.
 */
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

/** A connected player: profile, op level, level and connection. */
public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl f_8906_;
    private final GameProfile profile;
    private final int opLevel;
    private final ServerLevel level;

    public ServerPlayer(ServerLevel level, GameProfile profile, int opLevel, Connection connection) {
        this.level = level;
        this.profile = profile;
        this.opLevel = opLevel;
        this.f_8906_ = new ServerGamePacketListenerImpl(this, connection);
    }

    public UUID m_20148_() {
        return profile.getId();
    }

    public GameProfile m_36316_() {
        return profile;
    }

    public boolean m_20310_(int level) {
        return opLevel >= level;
    }

    public int opLevel() {
        return opLevel;
    }

    public ServerLevel level() {
        return level;
    }
}
