/*
 * Stand-in for Minecraft 1.20.1 (the host): only what Weather Tracker and the server stand-in call,
 * under the SRG names the mod uses. Not Mojang's code.
 */
package net.minecraft.world.level.storage;

/** A level's stored data. */
public interface LevelData {

    boolean m_6533_();
}
