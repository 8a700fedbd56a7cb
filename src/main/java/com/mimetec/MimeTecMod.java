/*
 * Bootstraps the mod. The constructor registers the common config file, the network channel,
 * client-only listeners on the client distribution, and the lifecycle listeners on the mod bus and
 * the game bus. Config loads are checked through MimeTecConfig.reloadFromSpec, and a reload
 * reaches the running runtime only when it produced no errors. The runtime is started once the
 * server has started and stopped on shutdown. Command, login and reload handlers reach it through
 * MimeTecRuntime.get(), which they treat as possibly empty.
 */
package com.mimetec;

import com.mimetec.client.ClientEvents;
import com.mimetec.command.TrackingCommands;
import com.mimetec.command.MimeTecCommands;
import com.mimetec.config.MimeTecConfig;
import com.mimetec.network.MimeTecNetwork;
import com.mimetec.permission.MimeTecPermissions;
import com.mimetec.server.MimeTecRuntime;
import com.mimetec.storage.PlayerLocationStore;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.IExtensionPoint;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mod entry point: wires Forge lifecycle events to the Weather Tracker runtime,
 * the network channel, client-only handlers and the command tree.
 */
@Mod(MimeTecMod.MOD_ID)
public final class MimeTecMod {

    /**
     * Also forms the config file name registered in the constructor. The error text in
     * logConfigErrors spells that file name out literally, so the two must change together.
     */
    public static final String MOD_ID = "mimetec";
    public static final String VERSION = "1.0.0";

    private static final Logger LOGGER = LoggerFactory.getLogger("MimeTec");

    public MimeTecMod() {
        ModLoadingContext modContext = ModLoadingContext.get();
        // A COMMON config is loaded on both client and server, so the settings exist before any
        // world is opened.
        modContext.registerConfig(ModConfig.Type.COMMON, MimeTecConfig.SPEC,
                MOD_ID + "-common.toml");
        // Do not require the mod on the other side of the connection.
        modContext.registerExtensionPoint(IExtensionPoint.DisplayTest.class,
                () -> new IExtensionPoint.DisplayTest(
                        () -> "OHNOES\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31",
                        (remote, isServer) -> true));

        // Registered in the constructor on both distributions, so the channel exists before any
        // connection is made.
        MimeTecNetwork.register();

        // ClientEvents listens to client connection events, so it is hooked up only when running
        // on the client distribution.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ClientEvents.register();
        }

        // Config events arrive on the mod bus, while server, command, permission and player events
        // arrive on the game bus below.
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.addListener(this::onConfigLoading);
        modBus.addListener(this::onConfigReloading);

        IEventBus forgeBus = MinecraftForge.EVENT_BUS;
        forgeBus.addListener(this::onRegisterCommands);
        // Permission nodes are gathered by MimeTecPermissions itself; the commands' requires
        // checks rely on them.
        forgeBus.addListener(MimeTecPermissions::onGatherNodes);
        forgeBus.addListener(this::onServerStarted);
        forgeBus.addListener(this::onServerStopping);
        forgeBus.addListener(this::onServerStopped);
        forgeBus.addListener(this::onPlayerLoggedIn);
    }

    private void onConfigLoading(final ModConfigEvent.Loading event) {
        // The event is filtered by spec identity, so only this mod's common config triggers a
        // reload.
        if (event.getConfig().getSpec() == MimeTecConfig.SPEC) {
            logConfigErrors(MimeTecConfig.reloadFromSpec());
        }
    }

    private void onConfigReloading(final ModConfigEvent.Reloading event) {
        if (event.getConfig().getSpec() == MimeTecConfig.SPEC) {
            // Errors are computed once and reused. The previous settings stay in effect when the
            // list is non-empty, and the runtime is then left untouched.
            List<String> errors = MimeTecConfig.reloadFromSpec();
            logConfigErrors(errors);
            if (errors.isEmpty()) {
                // applyConfig is deferred onto the server's executor so it runs with the rest of
                // the server work, not on the thread that fired the reload.
                MimeTecRuntime.get().ifPresent(rt -> rt.server().execute(() -> {
                    // The task may run after the server stopped or a new runtime started, so the
                    // settings are applied only if the captured runtime is still the current one.
                    if (MimeTecRuntime.get().orElse(null) == rt) {
                        rt.applyConfig();
                    }
                }));
            }
        }
    }

    private static void logConfigErrors(List<String> errors) {
        if (!errors.isEmpty()) {
            LOGGER.error("[Weather Tracker] mimetec-common.toml is invalid; "
                    + "keeping previous settings: {}", errors);
        }
    }

    private void onRegisterCommands(final RegisterCommandsEvent event) {
        TrackingCommands.register(event.getDispatcher());
        MimeTecCommands.register(event.getDispatcher());
    }

    private void onServerStarted(final ServerStartedEvent event) {
        // The runtime is created only once the server has fully started, so MimeTecRuntime.get()
        // stays empty during startup and command handlers answer with the "not running" reply.
        MimeTecRuntime.start(event.getServer());
    }

    private void onServerStopping(final ServerStoppingEvent event) {
        // Stop is requested at the stopping phase and again once the server has stopped.
        MimeTecRuntime.stop();
    }

    private void onServerStopped(final ServerStoppedEvent event) {
        MimeTecRuntime.stop();
    }

    private void onPlayerLoggedIn(final PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are handled; any other entity leaves the handler at once.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Without a running runtime there is no state to send.
        if (MimeTecRuntime.get().isPresent()) {
            MimeTecNetwork.sendState(player);
        }
        // Refresh the cached display name so commands keep resolving by name.
        MimeTecRuntime.get().ifPresent(rt ->
                rt.players().get(player.m_20148_()).ifPresent(loc -> {
                    // Only the stored name changes. Label, coordinates, setBySelf and the original
                    // timestamp are copied through. For example, a player saved as "Alex" who logs
                    // in as "Sam" gets a record named "Sam", so name lookups in PlayerRefs find
                    // them by the new name while offline.
                    String name = player.m_36316_().getName();
                    if (!loc.playerName().equals(name)) {
                        rt.players().put(player.m_20148_(), new PlayerLocationStore.PlayerLocation(
                                name, loc.label(), loc.latitude(), loc.longitude(),
                                loc.setBySelf(), loc.updatedAtEpochMillis()));
                    }
                }));
    }
}
