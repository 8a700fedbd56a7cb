package com.mimetec.server;

import com.mimetec.config.ConfigSnapshot;
import com.mimetec.weather.SyncResult;
import com.mimetec.weather.WeatherConditionMapper;
import com.mimetec.weather.WeatherPlanner;
import com.mimetec.weather.WeatherSyncService;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraft.world.level.storage.ServerLevelData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies a target {@link WeatherConditionMapper.MinecraftWeather} to a ServerLevel.
 *
 * <p>Works through the vanilla weather timers ({@code clear}/{@code rain}/{@code raining}/
 * {@code thundering}) of the configured target dimension.
 */
public final class MinecraftWeatherApplier implements WeatherSyncService.Applier {

    private static final Logger LOGGER = LoggerFactory.getLogger("MimeTec");

    private final MinecraftServer server;
    private final Supplier<ConfigSnapshot> config;
    /**
     * Only one dimension is remembered, not the problem. A second kind of problem for the same
     * dimension stays silent, and a warning repeats only after the dimension changes.
     */
    private String warnedDimension; // last dimension we warned about, to avoid spam

    public MinecraftWeatherApplier(MinecraftServer server, Supplier<ConfigSnapshot> config) {
        this.server = server;
        this.config = config;
    }

    @Override
    public SyncResult.ApplyOutcome apply(WeatherConditionMapper.MinecraftWeather weather) {
        // Threading safety: level weather must only ever be touched on the server thread.
        if (!server.m_18695_()) {
            // The call throws rather than rescheduling, so callers must already be on the server
            // thread.
            throw new IllegalStateException(
                    "Weather Tracker: world weather may only be changed on the server thread");
        }

        // Config is read once so the whole pass uses a single snapshot.
        ConfigSnapshot cfg = config.get();
        Optional<ServerLevel> levelOpt = resolveLevel(cfg.targetDimension);
        if (levelOpt.isEmpty()) {
            warnOnce(cfg.targetDimension, "does not exist");
            return SyncResult.ApplyOutcome.WORLD_UNAVAILABLE;
        }

        ServerLevel level = levelOpt.get();
        // Both non-ServerLevelData and DerivedLevelData are rejected. In either case nothing is
        // written.
        if (!(level.m_6106_() instanceof ServerLevelData data)
                || data instanceof DerivedLevelData) {
            warnOnce(cfg.targetDimension, "has no independent weather");
            return SyncResult.ApplyOutcome.WORLD_UNAVAILABLE;
        }

        WeatherPlanner.CurrentWeather current = new WeatherPlanner.CurrentWeather(
                data.m_6533_(), data.m_6534_(),
                data.m_6537_(), data.m_6531_(),
                data.m_6558_());

        Optional<WeatherPlanner.WeatherCommand> plan = WeatherPlanner.plan(
                current,
                weather,
                WeatherPlanner.minRemainingTicks(cfg.updateIntervalMinutes),
                WeatherPlanner.holdTicks(cfg.updateIntervalMinutes, cfg.weatherHoldMinutes));

        // The planner found nothing to change.
        if (plan.isEmpty()) {
            return SyncResult.ApplyOutcome.UNCHANGED;
        }

        WeatherPlanner.WeatherCommand cmd = plan.get();
        // A write that leaves the visible weather as it was is reported as EXTENDED rather than
        // CHANGED.
        boolean visibleChange = current.visible() != weather;
        // Once a plan exists the timers are always written, in every transition mode.
        // applyInstantly only adds levels and packets on top.
        level.m_8606_(cmd.clearTime(), cmd.rainTime(), cmd.raining(), cmd.thundering());

        if (visibleChange) {
            if (cfg.transitionMode == ConfigSnapshot.TransitionMode.INSTANT) {
                applyInstantly(level, cmd);
            }
            // Otherwise the level's own weather transition takes over from the new timers.
            return SyncResult.ApplyOutcome.CHANGED;
        }
        // Same visible state, but the timer was re-seeded.
        return SyncResult.ApplyOutcome.EXTENDED;
    }

    /**
     * Push the new weather levels to the level object and to connected clients for an immediate
     * visual change. This does not modify chunks and does not force any ticking.
     */
    private void applyInstantly(ServerLevel level, WeatherPlanner.WeatherCommand cmd) {
        // Instant levels are all-or-nothing: 1 or 0, with no partial intensity.
        float rainLevel = cmd.raining() ? 1.0F : 0.0F;
        float thunderLevel = cmd.thundering() ? 1.0F : 0.0F;
        level.m_46734_(rainLevel);
        level.m_46707_(thunderLevel);

        ResourceKey<Level> dim = level.m_46472_();
        PlayerList players = server.m_6846_();
        // The event type is chosen by cmd.raining(), with value 0.0F. The levels follow in the
        // next two packets, and all three go only to players in this dimension.
        players.m_11270_(new ClientboundGameEventPacket(
                cmd.raining()
                        ? ClientboundGameEventPacket.f_132154_
                        : ClientboundGameEventPacket.f_132155_,
                0.0F), dim);
        players.m_11270_(new ClientboundGameEventPacket(
                ClientboundGameEventPacket.f_132160_, rainLevel), dim);
        players.m_11270_(new ClientboundGameEventPacket(
                ClientboundGameEventPacket.f_132161_, thunderLevel), dim);
    }

    private Optional<ServerLevel> resolveLevel(String dimensionId) {
        ResourceLocation id =
                ResourceLocation.m_135820_(dimensionId);
        // An id that cannot be built is treated the same as a missing dimension.
        if (id == null) {
            return Optional.empty();
        }
        ResourceKey<Level> key =
                ResourceKey.m_135785_(
                        Registries.f_256858_, id);
        // An unknown dimension yields empty, which apply() reports as WORLD_UNAVAILABLE.
        return Optional.ofNullable(server.m_129880_(key));
    }

    private void warnOnce(String dimension, String problem) {
        if (!dimension.equals(warnedDimension)) {
            warnedDimension = dimension;
            // Neutral wording only; no weather or location detail in logs beyond what is needed.
            LOGGER.warn("[Weather Tracker] Target dimension '{}' {}; weather not applied. "
                    + "Check targetDimension in mimetec-common.toml.", dimension, problem);
        }
    }
}
