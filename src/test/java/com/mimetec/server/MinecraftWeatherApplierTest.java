/*
 * Applies mapped weather to a small server with an overworld, a nether whose level data derives
 * from the overworld's, and one player. It then reads back the overworld data, the rain level and
 * the printed lines. Each apply builds a snapshot from the shared builder, so a test changes the
 * builder fields before applying.
 */
package com.mimetec.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mimetec.config.ConfigSnapshot;
import com.mimetec.weather.SyncResult.ApplyOutcome;
import com.mimetec.weather.WeatherConditionMapper.MinecraftWeather;
import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraft.world.level.storage.PrimaryLevelData;

import org.junit.jupiter.api.Test;

import standin.DedicatedServer;

class MinecraftWeatherApplierTest {

    /**
     * Gets each line the server prints; packets sent to players show up here, so this is how
     * notifications are observed.
     */
    private final List<String> printed = new CopyOnWriteArrayList<>();
    private final MinecraftServer server = new MinecraftServer(Path.of("world"), printed::add);
    private final PrimaryLevelData overworld = new PrimaryLevelData();
    private final ConfigSnapshot.Builder cfg = ConfigSnapshot.builder();

    MinecraftWeatherApplierTest() {
        ServerLevel level = new ServerLevel(server, DedicatedServer.OVERWORLD, overworld, new Biome(true, 0.8F));
        server.addLevel(level);
        // The nether reads through the overworld's data, so it has no weather of its own to set.
        server.addLevel(new ServerLevel(server, DedicatedServer.NETHER, new DerivedLevelData(overworld),
                new Biome(false, 2.0F)));
        // One player in the overworld, so instant mode has someone to send packets to.
        server.m_6846_().add(new ServerPlayer(level, new GameProfile(UUID.randomUUID(), "Alex"), 0, new Connection()));
        server.startOnThisThread();
    }

    private ApplyOutcome apply(MinecraftWeather weather) {
        ConfigSnapshot snapshot = cfg.build();
        // The supplier hands back the snapshot taken before this call, so later changes to the
        // builder cannot affect it.
        return new MinecraftWeatherApplier(server, () -> snapshot).apply(weather);
    }

    @Test
    void gradualSetsTheTimersForTheHoldAndRepeatsNothing() {
        // The default mode is gradual: the data is raining but not thundering, and the three timer
        // getters read 0, 36000 and 36000.
        assertEquals(ApplyOutcome.CHANGED, apply(MinecraftWeather.RAIN));
        assertTrue(overworld.m_6533_() && !overworld.m_6534_());
        assertEquals(List.of(0, 36_000, 36_000), List.of(overworld.m_6537_(), overworld.m_6531_(), overworld.m_6558_()));
        // Applying the same weather a second time reports UNCHANGED.
        assertEquals(ApplyOutcome.UNCHANGED, apply(MinecraftWeather.RAIN));
        // In gradual mode the rain level is still 0 right after applying.
        assertEquals(0.0F, server.m_129880_(DedicatedServer.OVERWORLD).m_46722_(1.0F));
        // Gradual mode sends nothing to players.
        assertTrue(printed.isEmpty());
    }

    @Test
    void instantSetsLevelsAndTellsThePlayersInTheDimension() {
        cfg.transitionMode = ConfigSnapshot.TransitionMode.INSTANT;
        // Instant mode sets the rain level to 1 at once and sends the player three game events, in
        // order.
        assertEquals(ApplyOutcome.CHANGED, apply(MinecraftWeather.THUNDER));
        assertEquals(1.0F, server.m_129880_(DedicatedServer.OVERWORLD).m_46722_(1.0F));
        assertEquals(List.of("[Packet to Alex] game event: start raining 0.0",
                "[Packet to Alex] game event: rain level 1.0", "[Packet to Alex] game event: thunder level 1.0"),
                printed);
    }

    @Test
    void aDimensionWithoutItsOwnWeatherOrUnknownIsUnavailable() {
        // The nether, which has no weather of its own, and an unknown dimension both give
        // WORLD_UNAVAILABLE; the overworld timer staying at 0 shows that nothing was written.
        cfg.targetDimension = "minecraft:the_nether";
        assertEquals(ApplyOutcome.WORLD_UNAVAILABLE, apply(MinecraftWeather.RAIN));
        cfg.targetDimension = "minecraft:the_moon";
        assertEquals(ApplyOutcome.WORLD_UNAVAILABLE, apply(MinecraftWeather.RAIN));
        assertEquals(0, overworld.m_6531_());
    }
}
