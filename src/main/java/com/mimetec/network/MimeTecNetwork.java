package com.mimetec.network;

import com.mimetec.snow.SnowOverride;
import com.mimetec.snow.VisualState;
import com.mimetec.weather.PrecipitationVisuals;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Server → client channel that mirrors the visual state onto each connected
 * client: whether the snow override is active and which precipitation
 * intensity / fall speeds the client should render.
 *
 * Clients without the channel are accepted and simply receive no packets.
 */
public final class MimeTecNetwork {

    /**
     * Changing this rejects peers that report a different version; peers without the channel are
     * still accepted.
     */
    private static final String VERSION = "2";

    /**
     * acceptMissingOr on both sides lets a client or server without the mod connect.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder
            .named(new ResourceLocation("mimetec", "main"))
            .networkProtocolVersion(() -> VERSION)
            .clientAcceptedVersions(NetworkRegistry.acceptMissingOr(VERSION))
            .serverAcceptedVersions(NetworkRegistry.acceptMissingOr(VERSION))
            .simpleChannel();

    private MimeTecNetwork() {
    }

    /** Registers the visual state packet. */
    public static void register() {
        // Discriminator 0. The handler runs on the main thread rather than the network thread.
        CHANNEL.messageBuilder(WeatherVisualsPacket.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(WeatherVisualsPacket::encode)
                .decoder(WeatherVisualsPacket::decode)
                .consumerMainThread(WeatherVisualsPacket::handle)
                .add();
    }

    /** Pushes the current visual state to one player (no-op without the mod). */
    public static void sendState(ServerPlayer player) {
        // Only connections that report the channel receive the packet.
        if (CHANNEL.isRemotePresent(player.f_8906_.f_9742_)) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new WeatherVisualsPacket(SnowOverride.isSnowing(), VisualState.get()));
        }
    }

    /** Pushes the current visual state to every connected player. */
    public static void broadcastState(MinecraftServer server) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            sendState(player);
        }
    }

    /** Server → client visual state. */
    public record WeatherVisualsPacket(boolean snowing, PrecipitationVisuals visuals) {

        /**
         * Wire layout: a boolean, then intensity, rainSpeed and snowSpeed as floats. decode must
         * read them in this same order.
         */
        static void encode(WeatherVisualsPacket packet, FriendlyByteBuf buf) {
            buf.writeBoolean(packet.snowing);
            buf.writeFloat(packet.visuals.intensity());
            buf.writeFloat(packet.visuals.rainSpeed());
            buf.writeFloat(packet.visuals.snowSpeed());
        }

        static WeatherVisualsPacket decode(FriendlyByteBuf buf) {
            boolean snowing = buf.readBoolean();
            // Java evaluates arguments left to right, so the constructor's first three parameters
            // must be in the order they were written.
            return new WeatherVisualsPacket(snowing, new PrecipitationVisuals(
                    buf.readFloat(), buf.readFloat(), buf.readFloat()));
        }

        static void handle(WeatherVisualsPacket packet, Supplier<NetworkEvent.Context> context) {
            SnowOverride.setSnowingFromServer(packet.snowing);
            VisualState.set(packet.visuals);
        }
    }
}
