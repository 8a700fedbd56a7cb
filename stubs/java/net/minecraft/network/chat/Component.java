/*
 * Stand-in for Minecraft 1.20.1 (the host): only what Weather Tracker and the server stand-in call,
 * under the SRG names the mod uses. Not Mojang's code.
 */
package net.minecraft.network.chat;

/** Chat text. */
public interface Component {

    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    /** The text a person reads. */
    String getString();
}
