/*
 * Stand-in for Minecraft 1.20.1 (the host): only what Weather Tracker and the server stand-in call,
 * under the SRG names the mod uses. Not Mojang's code.
 */
package net.minecraft.world.level.storage;

/** The overworld's data: it holds the weather. */
public class PrimaryLevelData implements ServerLevelData {
    private boolean raining;
    private boolean thundering;
    private int clearWeatherTime;
    private int rainTime;
    private int thunderTime;

    @Override
    public boolean m_6533_() {
        return raining;
    }

    @Override
    public boolean m_6534_() {
        return thundering;
    }

    @Override
    public int m_6537_() {
        return clearWeatherTime;
    }

    @Override
    public int m_6531_() {
        return rainTime;
    }

    @Override
    public int m_6558_() {
        return thunderTime;
    }

    @Override
    public void setRaining(boolean raining) {
        this.raining = raining;
    }

    @Override
    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }

    @Override
    public void setClearWeatherTime(int ticks) {
        clearWeatherTime = ticks;
    }

    @Override
    public void setRainTime(int ticks) {
        rainTime = ticks;
    }

    @Override
    public void setThunderTime(int ticks) {
        thunderTime = ticks;
    }
}
