/*
 * Stand-in for Minecraft 1.20.1 (the host): only what Weather Tracker and the server stand-in call,
 * under the SRG names the mod uses. Not Mojang's code.
 */
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** A game state change sent to clients, such as rain starting. */
public class ClientboundGameEventPacket implements Packet<Object> {
    public static final Type f_132154_ = new Type(1, "start raining");
    public static final Type f_132155_ = new Type(2, "stop raining");
    public static final Type f_132160_ = new Type(7, "rain level");
    public static final Type f_132161_ = new Type(8, "thunder level");

    private final Type event;
    private final float param;

    public ClientboundGameEventPacket(Type event, float param) {
        this.event = event;
        this.param = param;
    }

    @Override
    public String toString() {
        return "game event: " + event.name + " " + param;
    }

    /** The kind of game event. */
    public static class Type {
        private final int id;
        private final String name;

        public Type(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }
}
