/*
 * Stand-in for Minecraft 1.20.1 (the host): only what Weather Tracker and the server stand-in call,
 * under the SRG names the mod uses. Not Mojang's code.
 */
package net.minecraft.network;

import java.nio.ByteBuffer;

/** A packet's bytes: written by the encoder, read back in the same order by the decoder. */
public class FriendlyByteBuf {
    private final ByteBuffer buffer = ByteBuffer.allocate(1024);

    public FriendlyByteBuf writeBoolean(boolean value) {
        buffer.put((byte) (value ? 1 : 0));
        return this;
    }

    public FriendlyByteBuf writeFloat(float value) {
        buffer.putFloat(value);
        return this;
    }

    /** Switches from writing to reading. */
    public FriendlyByteBuf flip() {
        buffer.flip();
        return this;
    }

    public boolean readBoolean() {
        return buffer.get() != 0;
    }

    public float readFloat() {
        return buffer.getFloat();
    }
}
