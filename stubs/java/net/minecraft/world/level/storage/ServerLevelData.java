/*
 * Stand-in for Minecraft 1.20.1 (the host): only what Weather Tracker and the server stand-in call,
 * under the SRG names the mod uses. Not Mojang's code.
 */
package net.minecraft.world.level.storage;

/** Level data with its own weather: flags and timers. */
public interface ServerLevelData extends LevelData {

    boolean m_6534_();

    int m_6537_();

    int m_6531_();

    int m_6558_();

    void setRaining(boolean raining);

    void setThundering(boolean thundering);

    void setClearWeatherTime(int ticks);

    void setRainTime(int ticks);

    void setThunderTime(int ticks);
}
