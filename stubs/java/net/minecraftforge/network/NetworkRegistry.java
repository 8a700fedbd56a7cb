/*
 * Stand-in for Forge 47 (the host): only what Weather Tracker and the server stand-in call. Not
 * Forge's code.
 */
package net.minecraftforge.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

/** The mod channels, and the check made when a client connects. */
public final class NetworkRegistry {
    /** The version a side reports for a channel it does not have. */
    public static final String ABSENT = "ABSENT";

    private static final List<SimpleChannel> CHANNELS = new CopyOnWriteArrayList<>();

    private NetworkRegistry() {
    }

    /** Accepts the given version, or a side without the channel. */
    public static Predicate<String> acceptMissingOr(String version) {
        return v -> ABSENT.equals(v) || version.equals(v);
    }

    /**
     * A client connects: a modded client reports each channel's own version, a vanilla client
     * reports none. Returns false when the server refuses the client; otherwise the connection
     * records the channels the client has.
     */
    public static boolean handshake(Connection connection, boolean modded) {
        for (SimpleChannel channel : CHANNELS) {
            String remote = modded ? channel.protocolVersion() : ABSENT;
            if (!channel.acceptsClientVersion(remote)) {
                return false;
            }
        }
        if (modded) {
            CHANNELS.forEach(c -> connection.addChannel(c.name().toString()));
        }
        return true;
    }

    /** Builds a channel. */
    public static final class ChannelBuilder {
        private final ResourceLocation name;
        private Supplier<String> version;
        private Predicate<String> serverAccepted;

        private ChannelBuilder(ResourceLocation name) {
            this.name = name;
        }

        public static ChannelBuilder named(ResourceLocation name) {
            return new ChannelBuilder(name);
        }

        public ChannelBuilder networkProtocolVersion(Supplier<String> version) {
            this.version = version;
            return this;
        }

        /** Not kept: the stand-in has no client side that would test the server's version. */
        public ChannelBuilder clientAcceptedVersions(Predicate<String> accepted) {
            return this;
        }

        public ChannelBuilder serverAcceptedVersions(Predicate<String> accepted) {
            this.serverAccepted = accepted;
            return this;
        }

        public SimpleChannel simpleChannel() {
            SimpleChannel channel = new SimpleChannel(name, version.get(), serverAccepted);
            CHANNELS.add(channel);
            return channel;
        }
    }
}
