/*
 * Stand-in for Minecraft 1.20.1 (the host): only what Weather Tracker and the server stand-in call,
 * under the SRG names the mod uses. Not Mojang's code.
 */
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.ServerLevelData;

/** A server-side dimension with one biome throughout and its own weather cycle. */
public class ServerLevel extends Level {
    /** Timer lengths used when a weather timer runs out. */
    private static final int RAIN_TICKS = 12_000;
    private static final int THUNDER_TICKS = 3_600;

    private final MinecraftServer server;
    private final Biome biome;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, LevelData data, Biome biome) {
        super(dimension, data);
        this.server = server;
        this.biome = biome;
    }

    public MinecraftServer server() {
        return server;
    }

    /** Sets the weather timers and flags, as /weather does. */
    public void m_8606_(int clearTime, int rainTime, boolean raining, boolean thundering) {
        ServerLevelData data = (ServerLevelData) m_6106_();
        data.setClearWeatherTime(clearTime);
        data.setRainTime(rainTime);
        data.setThunderTime(rainTime);
        data.setRaining(raining);
        data.setThundering(thundering);
    }

    public Holder<Biome> m_204166_(BlockPos pos) {
        return Holder.direct(biome);
    }

    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        blocks.put(pos, state);
        return true;
    }

    public boolean m_7471_(BlockPos pos, boolean isMoving) {
        return blocks.remove(pos) != null;
    }

    /**
     * One tick of weather: a timer at zero is set, a running one counts down and flips the weather
     * when it runs out, and the rain and thunder levels move 0.01 towards the weather. A level
     * whose weather follows another level's has no cycle of its own.
     */
    public void advanceWeatherCycle() {
        if (!(m_6106_() instanceof ServerLevelData data) || data instanceof DerivedLevelData) {
            return;
        }
        if (data.m_6537_() > 0) {
            data.setClearWeatherTime(data.m_6537_() - 1);
            data.setRaining(false);
            data.setThundering(false);
        } else {
            int thunder = data.m_6558_();
            data.setThunderTime(thunder > 0 ? thunder - 1 : data.m_6534_() ? THUNDER_TICKS : RAIN_TICKS);
            if (thunder == 1) {
                data.setThundering(!data.m_6534_());
            }
            int rain = data.m_6531_();
            data.setRainTime(rain > 0 ? rain - 1 : RAIN_TICKS);
            if (rain == 1) {
                data.setRaining(!data.m_6533_());
            }
        }
        oThunderLevel = thunderLevel;
        thunderLevel = Math.max(0.0F, Math.min(thunderLevel + (data.m_6534_() ? 0.01F : -0.01F), 1.0F));
        oRainLevel = rainLevel;
        rainLevel = Math.max(0.0F, Math.min(rainLevel + (data.m_6533_() ? 0.01F : -0.01F), 1.0F));
    }
}
