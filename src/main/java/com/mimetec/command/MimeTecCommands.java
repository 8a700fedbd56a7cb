/*
 * Registers the mod's Brigadier command trees: the /mimetec subcommands plus three on/off toggles
 * that share one builder. Every handler first resolves the runtime through Messages.runtime and
 * returns 0 without acting when none is available. Otherwise it reads or changes the runtime's
 * tracking state, sync service or config and answers the caller through Messages. The toggle path
 * runs toggle, then setToggle, then the per-command action, and builds the reply only after the
 * action has run. The status handler decides how much location, coordinate and error detail to
 * show from who is asking.
 */
package com.mimetec.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mimetec.config.ConfigSnapshot;
import com.mimetec.config.MimeTecConfig;
import com.mimetec.permission.MimeTecPermissions;
import com.mimetec.privacy.StreamerModeService;
import com.mimetec.server.MimeTecRuntime;
import com.mimetec.storage.TrackingMode;
import com.mimetec.storage.TrackingStateStore;
import com.mimetec.storage.TrackingTarget;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/** Registers every {@code /mimetec ...} subcommand and the root toggle commands
 *  {@code /autoupdate}, {@code /weatherupdates} and {@code /streamermode}. */
public final class MimeTecCommands {
    /**
     * Private constructor, so the class holds only static members and is never instantiated.
     */
    private MimeTecCommands() {
    }

    /**
     * Both bare /mimetec and /mimetec help run help. Each requires predicate makes its node
     * unusable for sources that fail it, so status needs canViewStatus and refresh, reload and
     * untrack need isAdmin. The location subtree comes whole from LocationCommands.build.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // --- /mimetec ... -------------------------------------------
        dispatcher.register(Commands.m_82127_("mimetec")
                .executes(ctx -> help(ctx.getSource()))
                .then(Commands.m_82127_("help").executes(ctx -> help(ctx.getSource())))
                .then(Commands.m_82127_("status")
                        .requires(MimeTecPermissions::canViewStatus)
                        .executes(ctx -> status(ctx.getSource())))
                .then(Commands.m_82127_("refresh")
                        .requires(MimeTecPermissions::isAdmin)
                        .executes(ctx -> refresh(ctx.getSource())))
                .then(Commands.m_82127_("reload")
                        .requires(MimeTecPermissions::isAdmin)
                        .executes(ctx -> reload(ctx.getSource())))
                .then(Commands.m_82127_("untrack")
                        .requires(MimeTecPermissions::isAdmin)
                        .executes(ctx -> untrack(ctx.getSource())))
                .then(LocationCommands.build()));

        // --- /autoupdate on|off --------------------------------------------
        dispatcher.register(toggle("autoupdate",
                (rt, on) -> rt.setAutoUpdate(on),
                (rt, on) -> {
                    // The interval is read from the current config when the reply is built, so
                    // after a reload the message shows the reloaded value.
                    int minutes = MimeTecConfig.get().updateIntervalMinutes;
                    // Turning sync on while the target mode is NONE appends a hint, because there
                    // is nothing to synchronize until a location is chosen.
                    return on
                            ? "Automatic weather synchronization enabled (every " + minutes + " minutes)."
                                    + (rt.state().target().mode() == TrackingMode.NONE
                                    ? " No location is tracked yet: use /trackcityweather or /trackcountryweather." : "")
                            : "Automatic weather synchronization disabled. /mimetec refresh still works.";
                }));

        // --- /weatherupdates on|off ----------------------------------------
        dispatcher.register(toggle("weatherupdates",
                (rt, on) -> rt.state().setWeatherMessages(on),
                (rt, on) -> on
                        ? "Weather update messages enabled. A message is sent when the synced weather changes."
                        : "Weather update messages disabled."));

        // --- /streamermode on|off -------------------------------------------
        dispatcher.register(toggle("streamermode",
                (rt, on) -> rt.state().setStreamerMode(on),
                (rt, on) -> on
                        ? "Streamer Mode enabled. Location names are hidden from chat; weather sync continues."
                        : "Streamer Mode disabled."));
    }

    /** Builds an {@code admin}-only {@code on|off} toggle command. */
    private static LiteralArgumentBuilder<CommandSourceStack> toggle(String name,
                                                                     java.util.function.BiConsumer<MimeTecRuntime, Boolean> action,
                                                                     MessageFor message) {
        // The whole node is admin-only. The bare name only prints usage, and the "on" and "off"
        // literals call setToggle with true and false respectively.
        return Commands.m_82127_(name)
                .requires(MimeTecPermissions::isAdmin)
                .executes(ctx -> TrackingCommands.usage(ctx.getSource(), "/" + name + " <on|off>"))
                .then(Commands.m_82127_("on").executes(ctx -> setToggle(ctx.getSource(), true, action, message)))
                .then(Commands.m_82127_("off").executes(ctx -> setToggle(ctx.getSource(), false, action, message)));
    }

    /**
     * The action is applied before message.text is called, so a message that reads runtime state
     * sees the new value. The return of 1 equals Command.SINGLE_SUCCESS, and 0 means no runtime
     * was available.
     */
    private static int setToggle(CommandSourceStack source, boolean on,
                                 java.util.function.BiConsumer<MimeTecRuntime, Boolean> action,
                                 MessageFor message) {
        Optional<MimeTecRuntime> rt = Messages.runtime(source);
        if (rt.isEmpty()) return 0;
        action.accept(rt.get(), on);
        Messages.success(source, message.text(rt.get(), on));
        return 1;
    }

    /** Supplies the per-toggle confirmation text once the new state is applied. */
    private interface MessageFor {
        /**
         * Receives the runtime after the action has been applied, together with the value just
         * set.
         */
        String text(MimeTecRuntime runtime, boolean on);
    }

    // --- handlers ------------------------------------------------------------

    private static int refresh(CommandSourceStack source) {
        Optional<MimeTecRuntime> rt = Messages.runtime(source);
        if (rt.isEmpty()) return 0;
        // A manual refresh is refused while nothing is tracked, so syncNow is never started
        // without a target.
        if (rt.get().state().target().mode() == TrackingMode.NONE) {
            Messages.error(source, "No location is being tracked. Use /trackcityweather <city> or /trackcountryweather <country> first.");
            return 0;
        }
        Messages.info(source, "Fetching current weather...");
        // The admin flag is taken once here and handed to the callback, so the later report is
        // shaped by the caller's permission at the time of the command.
        boolean admin = MimeTecPermissions.isAdmin(source);
        // The command returns success as soon as the fetch is started, not when it finishes. If
        // the completion carries no result, for example when it ends with an error, the callback
        // reports nothing.
        rt.get().sync().syncNow(true).whenComplete((result, err) -> {
            if (result != null) SyncReporter.report(source, result, admin);
        });
        return Command.SINGLE_SUCCESS;
    }

    private static int reload(CommandSourceStack source) {
        Optional<MimeTecRuntime> rt = Messages.runtime(source);
        if (rt.isEmpty()) return 0;
        // An empty list means the reload took effect. Any entries are validation messages, and in
        // that case the previous settings stay active.
        List<String> errors = rt.get().reload();
        if (!errors.isEmpty()) {
            Messages.error(source, "Configuration is invalid; the previous settings are still active.");
            // At most five errors are echoed to avoid flooding chat; with eight errors, only the
            // first five lines appear.
            errors.stream().limit(5).forEach(e -> Messages.plain(source, " - " + e));
            return 0;
        }
        Messages.success(source, "Configuration and saved data reloaded.");
        return Command.SINGLE_SUCCESS;
    }

    private static int untrack(CommandSourceStack source) {
        Optional<MimeTecRuntime> rt = Messages.runtime(source);
        if (rt.isEmpty()) return 0;
        // Switching to TrackingTarget.NONE stops syncing. It does not reset the current weather,
        // which simply runs out as the reply text says.
        rt.get().setTarget(TrackingTarget.NONE);
        Messages.success(source, "Stopped tracking real-world weather. Minecraft weather now behaves normally "
                + "once the current weather runs out.");
        return Command.SINGLE_SUCCESS;
    }

    private static int status(CommandSourceStack source) {
        Optional<MimeTecRuntime> rtOpt = Messages.runtime(source);
        if (rtOpt.isEmpty()) return 0;
        MimeTecRuntime rt = rtOpt.get();
        TrackingStateStore state = rt.state();
        ConfigSnapshot cfg = MimeTecConfig.get();
        boolean admin = MimeTecPermissions.isAdmin(source);
        // A source with neither player nor entity and permission level 4 is the server console.
        StreamerModeService.Audience audience = source.m_230896_() == null && source.m_81373_() == null
                && source.m_6761_(4) ? StreamerModeService.Audience.CONSOLE
                : admin ? StreamerModeService.Audience.ADMIN_PLAYER : StreamerModeService.Audience.PLAYER;
        // The streamer flag is read once and used both for hiding the location and for the summary
        // line near the end.
        boolean streamer = state.streamerMode();
        Instant now = Instant.now();

        Messages.info(source, "Status");
        Messages.plain(source, "Automatic sync: " + (state.autoUpdate()
                ? "on, every " + cfg.updateIntervalMinutes + " min" + (rt.scheduler().isRunning() ? "" : " (not scheduled)") : "off"));

        TrackingTarget target = state.target();
        // locationFor returns null when this audience may not see the name; null prints as
        // "(location hidden)", while a NONE target prints no suffix at all.
        String location = StreamerModeService.locationFor(target, audience, streamer, cfg.showLocationInPublicMessages);
        Messages.plain(source, "Tracking: " + target.mode().name().toLowerCase(Locale.ROOT)
                + (target.mode() == TrackingMode.NONE ? "" : location == null ? " (location hidden)" : " - " + location));
        // Coordinates appear only for audiences allowed by mayShowCoordinates and only when
        // something is tracked. PLAYER mode looks up that player's saved location; other modes use
        // the target's own latitude and longitude.
        if (StreamerModeService.mayShowCoordinates(audience) && target.mode() != TrackingMode.NONE) {
            if (target.mode() == TrackingMode.PLAYER) {
                rt.players().get(target.playerId()).ifPresentOrElse(
                        l -> Messages.plain(source, String.format(Locale.ROOT,
                                "Coordinates: %.4f, %.4f", l.latitude(), l.longitude())),
                        () -> Messages.plain(source, "Coordinates: player has no saved location"));
            } else {
                // Locale.ROOT forces a decimal point in any server locale, and %.4f rounds, so
                // 52.229676 is shown as "52.2297".
                Messages.plain(source, String.format(Locale.ROOT,
                        "Coordinates: %.4f, %.4f", target.latitude(), target.longitude()));
            }
        }

        // The instant is printed in the UTC pattern of TIME followed by a relative age, or "never"
        // when no sync has succeeded yet.
        Messages.plain(source, "Last successful sync: " + state.lastSuccessAt()
                .map(t -> TIME.format(t) + " (" + Messages.ago(t, now) + ")").orElse("never"));

        // The cached flag tells readers that the shown weather may come from a stored result
        // rather than a fresh request.
        state.lastWeather().ifPresentOrElse(
                last -> Messages.plain(source, "Last weather: " + SyncReporter.describe(last)
                        + (state.lastResultFromCache() ? " - cached, may not be current" : " - current")),
                () -> Messages.plain(source, "Last weather: none yet"));

        Optional<String> error = state.lastErrorKind();
        if (error.isPresent()) {
            // Ordinary players only learn that errors occur, not their kind or time.
            String detail = audience == StreamerModeService.Audience.PLAYER
                    ? ""
                    : " (" + StreamerModeService.describeErrorKind(error.get())
                    + state.lastErrorAt().map(t -> ", " + Messages.ago(t, now)).orElse("") + ")";
            Messages.plain(source, "Weather service: experiencing errors" + detail);
        } else {
            Messages.plain(source, "Weather service: OK"
                    + (state.lastAttemptAt().isEmpty() ? " (no requests yet)" : ""));
        }
        // The pause line appears only while the rate-limit instant is still in the future; once it
        // has passed, the line disappears without any reset.
        if (now.isBefore(state.rateLimitedUntil())) {
            Messages.plain(source, "Requests paused after rate limiting until " + TIME.format(state.rateLimitedUntil()));
        }

        Messages.plain(source, "Weather messages: " + onOff(state.weatherMessages())
                + ", Streamer Mode: " + onOff(streamer)
                + ", sync in progress: " + (rt.sync().isSyncing() ? "yes" : "no"));
        // Dimension and saved-location count are internal details, so they are shown only to
        // admins and the console.
        if (admin || audience == StreamerModeService.Audience.CONSOLE) {
            Messages.plain(source, "Dimension: " + cfg.targetDimension
                    + ", saved player locations: " + rt.players().size());
        }
        // Weather data source attribution.
        Messages.plain(source, "Weather data by Open-Meteo.com (CC BY 4.0)");
        return Command.SINGLE_SUCCESS;
    }

    private static String onOff(boolean b) {
        return b ? "on" : "off";
    }

    /**
     * The zone is required for formatting Instant values, which carry no calendar fields of their
     * own. The output is year-month-day hour:minute followed by the literal UTC.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm 'UTC'")
            .withZone(ZoneOffset.UTC);

    /**
     * Each line is gated by the same permission checks as the command it describes, so a player
     * sees only commands they can run. The help line itself is always shown.
     */
    private static int help(CommandSourceStack source) {
        boolean admin = MimeTecPermissions.isAdmin(source);
        Messages.info(source, "Commands");
        if (admin) {
            Messages.plain(source, "/trackcityweather <city>[, country] - follow a city, e.g. /trackcityweather New York");
            Messages.plain(source, "/trackcountryweather <country> - follow a country's capital, e.g. /trackcountryweather Poland");
            Messages.plain(source, "/trackweather <player> - follow a player's configured location");
            Messages.plain(source, "/autoupdate on|off - automatic synchronization");
            Messages.plain(source, "/weatherupdates on|off - chat message when the weather changes");
            Messages.plain(source, "/streamermode on|off - hide location names in chat");
            Messages.plain(source, "/mimetec refresh - fetch and apply weather now");
            Messages.plain(source, "/mimetec reload - reload config and saved data");
            Messages.plain(source, "/mimetec untrack - stop following real weather");
            Messages.plain(source, "/mimetec location setfor|setcoordsfor|clearfor|showfor <player> ...");
        }
        if (MimeTecPermissions.canViewStatus(source)) {
            Messages.plain(source, "/mimetec status - synchronization status");
        }
        if (MimeTecPermissions.canSetOwnLocation(source)) {
            Messages.plain(source, "/mimetec location set <city> | setcoords <lat> <lon> | clear | show - your own location (private)");
        }
        Messages.plain(source, "/mimetec help - this list");
        return Command.SINGLE_SUCCESS;
    }
}
