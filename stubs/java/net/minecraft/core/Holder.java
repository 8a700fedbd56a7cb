/*
 * Stand-in for Minecraft 1.20.1 (the host): only what Weather Tracker and the server stand-in call,
 * under the SRG names the mod uses. Not Mojang's code.
 */
package net.minecraft.core;

/** A reference to a registered value. */
public interface Holder<T> {

    static <T> Holder<T> direct(T value) {
        return () -> value;
    }

    T m_203334_();
}
