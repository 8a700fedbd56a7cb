/*
 * Stand-in for Forge 47 (the host): only what Weather Tracker and the server stand-in call. Not
 * Forge's code.
 */
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * A mod channel with its registered messages. Sending encodes a message, and the client side
 * decodes it and hands it to the handler, as the trip to a modded client would.
 */
public class SimpleChannel {
    private final ResourceLocation name;
    private final String protocolVersion;
    private final Predicate<String> serverAccepted;
    private final Map<Class<?>, Registered<?>> messages = new HashMap<>();

    public SimpleChannel(ResourceLocation name, String protocolVersion, Predicate<String> serverAccepted) {
        this.name = name;
        this.protocolVersion = protocolVersion;
        this.serverAccepted = serverAccepted;
    }

    public ResourceLocation name() {
        return name;
    }

    public String protocolVersion() {
        return protocolVersion;
    }

    /** The server's test of the version a connecting client reports. */
    public boolean acceptsClientVersion(String version) {
        return serverAccepted.test(version);
    }

    /**
     * The index and direction are ignored here and messages are keyed by class alone; in Forge the
     * index is the discriminator written ahead of each message on the wire.
     */
    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index, NetworkDirection direction) {
        return new MessageBuilder<>(type);
    }

    public boolean isRemotePresent(Connection connection) {
        return connection.hasChannel(name.toString());
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        @SuppressWarnings("unchecked")
        Registered<M> registered = (Registered<M>) messages.get(message.getClass());
        if (registered == null) {
            throw new IllegalArgumentException("Message not registered on " + name + ": " + message.getClass());
        }
        for (ServerPlayer player : target.players()) {
            FriendlyByteBuf buf = new FriendlyByteBuf();
            registered.encoder.accept(message, buf);
            M received = registered.decoder.apply(buf.flip());
            player.level().server().print("[Packet to " + player.m_36316_().getName() + "] " + name + " " + received);
            // Each target gets an in-memory encode and decode, and the handler then runs at once
            // on the sending thread with an empty context, unlike Forge, where the packet crosses
            // the network and a consumerMainThread handler runs later on the receiver's main
            // thread.
            registered.handler.accept(received, NetworkEvent.Context::new);
        }
    }

    private record Registered<M>(BiConsumer<M, FriendlyByteBuf> encoder,
                                 Function<FriendlyByteBuf, M> decoder,
                                 BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
    }

    /** Collects a message's encoder, decoder and handler. */
    public final class MessageBuilder<M> {
        private final Class<M> type;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> handler;

        private MessageBuilder(Class<M> type) {
            this.type = type;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.handler = handler;
            return this;
        }

        public void add() {
            messages.put(type, new Registered<>(encoder, decoder, handler));
        }
    }
}
