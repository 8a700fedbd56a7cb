/*
 * Stand-in for Minecraft 1.20.1 (the host): only what Weather Tracker and the server stand-in call,
 * under the SRG names the mod uses. Not Mojang's code.
 */
package net.minecraft.world.level.storage;

/** Data of a level whose weather follows another level's (the Nether's): writes are ignored. */
public class DerivedLevelData implements ServerLevelData {
    private final ServerLevelData wrapped;

    public DerivedLevelData(ServerLevelData wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public boolean m_6533_() {
        return wrapped.m_6533_();
    }

    @Override
    public boolean m_6534_() {
        return wrapped.m_6534_();
    }

    @Override
    public int m_6537_() {
        return wrapped.m_6537_();
    }

    @Override
    public int m_6531_() {
        return wrapped.m_6531_();
    }

    @Override
    public int m_6558_() {
        return wrapped.m_6558_();
    }

    @Override
    public void setRaining(boolean raining) {
    }

    @Override
    public void setThundering(boolean thundering) {
    }

    @Override
    public void setClearWeatherTime(int ticks) {
    }

    @Override
    public void setRainTime(int ticks) {
    }

    @Override
    public void setThunderTime(int ticks) {
    }
}
