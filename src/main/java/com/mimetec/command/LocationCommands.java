/*
 * Builds the "location" command branch and carries out each subcommand. Every handler first turns
 * its argument into a Subject: the calling player for the self forms, or a name or UUID resolved
 * through PlayerRefs for the admin forms. Set, setcoords and clear then pass through authorize and
 * PermissionPolicy. Show does its own view check, because console callers may view without being
 * admins. City lookups run asynchronously and report their result when the future completes. Every
 * successful write goes through save, which stores the record, replies, and tells the runtime that
 * the player's location changed.
 */
package com.mimetec.command;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mimetec.config.MimeTecConfig;
import com.mimetec.geocoding.CityQuery;
import com.mimetec.geocoding.GeoLocation;
import com.mimetec.permission.PermissionPolicy;
import com.mimetec.permission.MimeTecPermissions;
import com.mimetec.server.MimeTecRuntime;
import com.mimetec.storage.PlayerLocationStore;
import com.mimetec.storage.TrackingMode;
import com.mimetec.util.InputValidation;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

/**
 * Saved-location commands. Each set/clear/show command exists in two flavours:
 * a self version for the calling player and an admin version that names
 * another player.
 */
final class LocationCommands {

    private LocationCommands() {
    }

    /**
     * Self forms require canSetOwnLocation, except show, which only needs a player source. Each
     * "for" form requires isAdmin and takes the player as a single word, so it can be a name or a
     * UUID. Brigadier enforces the latitude and longitude bounds at parse time. Greedy city
     * arguments must stay last, because they consume the rest of the input.
     */
    static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.m_82127_("location")
                // /mimetec location set <city>
                .then(Commands.m_82127_("set")
                        .requires(MimeTecPermissions::canSetOwnLocation)
                        .then(Commands.m_82129_("city", StringArgumentType.greedyString())
                                .executes(ctx -> setCity(ctx.getSource(), self(ctx),
                                        StringArgumentType.getString(ctx, "city")))))
                // /mimetec location setcoords <lat> <lon>
                .then(Commands.m_82127_("setcoords")
                        .requires(MimeTecPermissions::canSetOwnLocation)
                        .then(Commands.m_82129_("latitude", DoubleArgumentType.doubleArg(-90, 90))
                                .then(Commands.m_82129_("longitude", DoubleArgumentType.doubleArg(-180, 180))
                                        .executes(ctx -> setCoords(ctx.getSource(), self(ctx),
                                                DoubleArgumentType.getDouble(ctx, "latitude"),
                                                DoubleArgumentType.getDouble(ctx, "longitude"))))))
                // /mimetec location clear
                .then(Commands.m_82127_("clear")
                        .requires(MimeTecPermissions::canSetOwnLocation)
                        .executes(ctx -> clear(ctx.getSource(), self(ctx))))
                // /mimetec location show
                .then(Commands.m_82127_("show")
                        .requires(source -> source.m_230896_() != null)
                        .executes(ctx -> show(ctx.getSource(), self(ctx))))
                // /mimetec location setfor <player> <city>
                .then(Commands.m_82127_("setfor")
                        .requires(MimeTecPermissions::isAdmin)
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .then(Commands.m_82129_("city", StringArgumentType.greedyString())
                                        .executes(ctx -> setCity(ctx.getSource(), other(ctx),
                                                StringArgumentType.getString(ctx, "city"))))))
                // /mimetec location setcoordsfor <player> <lat> <lon>
                .then(Commands.m_82127_("setcoordsfor")
                        .requires(MimeTecPermissions::isAdmin)
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .then(Commands.m_82129_("latitude", DoubleArgumentType.doubleArg(-90, 90))
                                        .then(Commands.m_82129_("longitude", DoubleArgumentType.doubleArg(-180, 180))
                                                .executes(ctx -> setCoords(ctx.getSource(), other(ctx),
                                                        DoubleArgumentType.getDouble(ctx, "latitude"),
                                                        DoubleArgumentType.getDouble(ctx, "longitude")))))))
                // /mimetec location clearfor <player>
                .then(Commands.m_82127_("clearfor")
                        .requires(MimeTecPermissions::isAdmin)
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .executes(ctx -> clear(ctx.getSource(), other(ctx)))))
                // /mimetec location showfor <player>
                .then(Commands.m_82127_("showfor")
                        .requires(MimeTecPermissions::isAdmin)
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .executes(ctx -> show(ctx.getSource(), other(ctx)))));
    }

    /**
     * ref is empty when a self command comes from a non-player source or a named player cannot be
     * resolved. self changes the wording, enables the cooldown, and becomes setBySelf on saved
     * records.
     */
    private record Subject(Optional<PlayerRefs.PlayerRef> ref, boolean self) {
    }

    /**
     * A self reference is always marked online, because the caller is the connected player issuing
     * the command.
     */
    private static Subject self(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().m_230896_();
        return new Subject(player == null ? Optional.empty()
                : Optional.of(new PlayerRefs.PlayerRef(player.m_20148_(),
                player.m_36316_().getName(), true)), true);
    }

    /**
     * Without a running runtime there is no store to resolve against, so the reference is empty.
     * Callers then hit the runtime check before the "Unknown player" reply.
     */
    private static Subject other(CommandContext<CommandSourceStack> ctx) {
        String input = StringArgumentType.getString(ctx, "player");
        return new Subject(MimeTecRuntime.get()
                .flatMap(rt -> PlayerRefs.resolve(ctx.getSource().m_81377_(), rt.players(), input)), false);
    }

    /**
     * The two empty-reference messages differ by flavour, so a console using a self form is told
     * that only players may use it. Console callers pass a null actor id to PermissionPolicy.
     */
    private static boolean authorize(CommandSourceStack source, Subject subject) {
        if (subject.ref().isEmpty()) {
            Messages.error(source, subject.self() ? "Only players can use this command."
                    : "Unknown player. They must be online, have a saved location, or be given by UUID.");
            return false;
        }
        ServerPlayer actor = source.m_230896_();
        UUID actorId = actor == null ? null : actor.m_20148_();
        boolean admin = MimeTecPermissions.isAdmin(source);
        boolean selfAllowed = MimeTecPermissions.canSetOwnLocation(source);
        if (!PermissionPolicy.canModifyLocation(actorId, subject.ref().get().id(), admin, selfAllowed)) {
            Messages.error(source, "You do not have permission to use this command.");
            return false;
        }
        return true;
    }

    /**
     * Returns 1 once the lookup has started, not when the city is found. The outcome, including a
     * failure, arrives later as a separate chat message. The checks run in a fixed order: runtime,
     * permission, city-name parsing, then cooldown. A malformed name is therefore rejected before
     * the cooldown is consulted.
     */
    private static int setCity(CommandSourceStack source, Subject subject, String input) {
        Optional<MimeTecRuntime> rtOpt = Messages.runtime(source);
        if (rtOpt.isEmpty() || !authorize(source, subject)) {
            return 0;
        }
        MimeTecRuntime rt = rtOpt.get();
        Optional<CityQuery> query = CityQuery.parse(input);
        if (query.isEmpty()) {
            Messages.error(source, "That is not a valid city name.");
            return 0;
        }
        PlayerRefs.PlayerRef ref = subject.ref().get();
        // The cooldown applies only to non-admins changing their own location; admin calls and the
        // setfor form skip it.
        if (subject.self() && !MimeTecPermissions.isAdmin(source)
                && !rt.tryAcquireSelfLocationCooldown(ref.id())) {
            Messages.error(source, "Please wait a few seconds before changing your location again.");
            return 0;
        }
        Messages.info(source, "Looking up that city...");
        // The callback runs after this method has returned. It uses the source, runtime and
        // subject captured here, and the reply appears whenever the lookup finishes.
        rt.lookupCity(query.get()).whenComplete((res, err) -> {
            if (err != null) {
                Messages.error(source, Messages.lookupError(err));
                return;
            }
            switch (res.status()) {
                case FOUND -> {
                    // FOUND is expected to carry a location. The record stores the city's short
                    // name as its label and stamps the current time.
                    GeoLocation city = res.location().get();
                    save(source, rt, subject, new PlayerLocationStore.PlayerLocation(
                            ref.name(), city.shortName(), city.latitude(), city.longitude(),
                            subject.self(), System.currentTimeMillis()));
                }
                // Suggestions are passed together with streamer mode and the command prefix, so
                // they are formatted for re-entry under the current privacy setting.
                case AMBIGUOUS -> TrackingCommands.reportAmbiguous(source, res.suggestions(),
                        rt.state().streamerMode(), "/mimetec location set");
                case NOT_FOUND -> Messages.error(source,
                        "Could not find that city. Try including its country.");
                // Any other status produces no message at all.
                default -> {
                }
            }
        });
        return 1;
    }

    /**
     * Brigadier already bounds both arguments. The InputValidation check also guards values such
     * as NaN that those bounds might not reject.
     */
    private static int setCoords(CommandSourceStack source, Subject subject, double lat, double lon) {
        Optional<MimeTecRuntime> rtOpt = Messages.runtime(source);
        if (rtOpt.isEmpty() || !authorize(source, subject)) {
            return 0;
        }
        if (!InputValidation.isValidCoordinate(lat, lon)) {
            Messages.error(source, "Invalid coordinates. Latitude must be -90..90 and longitude -180..180.");
            return 0;
        }
        PlayerRefs.PlayerRef ref = subject.ref().get();
        // The literal label "custom coordinates" is also matched in show, where it decides whether
        // coordinates are printed. Both strings must stay identical.
        save(source, rtOpt.get(), subject, new PlayerLocationStore.PlayerLocation(
                ref.name(), "custom coordinates", lat, lon, subject.self(), System.currentTimeMillis()));
        return 1;
    }

    /**
     * Expects a subject that authorize has already accepted, so subject.ref() is present. The
     * record is written before onPlayerLocationChanged runs, so the runtime sees the new value
     * when notified.
     */
    private static void save(CommandSourceStack source, MimeTecRuntime rt, Subject subject,
            PlayerLocationStore.PlayerLocation loc) {
        PlayerRefs.PlayerRef ref = subject.ref().get();
        rt.players().put(ref.id(), loc);
        boolean streamer = rt.state().streamerMode();
        String who = subject.self() ? "Your location" : ref.name() + "'s location";
        // Under streamer mode the reply omits the label, so a stream never shows which city was
        // saved.
        Messages.success(source, streamer
                ? who + " was saved."
                : who + " was saved as " + loc.label() + ". It is only shown to that player and administrators.");
        rt.onPlayerLocationChanged(ref.id());
    }

    private static int clear(CommandSourceStack source, Subject subject) {
        Optional<MimeTecRuntime> rtOpt = Messages.runtime(source);
        if (rtOpt.isEmpty() || !authorize(source, subject)) {
            return 0;
        }
        MimeTecRuntime rt = rtOpt.get();
        PlayerRefs.PlayerRef ref = subject.ref().get();
        // remove reports whether a record existed, which separates "nothing to clear" (returns 0)
        // from a real removal.
        if (!rt.players().remove(ref.id())) {
            Messages.error(source, (subject.self() ? "You have" : ref.name() + " has") + " no saved location.");
            return 0;
        }
        Messages.success(source, (subject.self() ? "Your" : ref.name() + "'s") + " saved location was removed.");
        // Clearing does not retarget the weather. When the current target is this player, a note
        // explains that the weather stays as it was.
        if (rt.state().target().mode() == TrackingMode.PLAYER
                && ref.id().equals(rt.state().target().playerId())) {
            Messages.plain(source, "Weather was tracking this player; it stays as it is until a new location is tracked.");
        }
        return 1;
    }

    /**
     * authorize is not used here. Viewing goes through canViewLocation, and a console counts as
     * privileged there (admin || actor == null), so server operators can inspect any player. A
     * missing record is reported as info and still returns 1, since the lookup itself succeeded.
     */
    private static int show(CommandSourceStack source, Subject subject) {
        Optional<MimeTecRuntime> rtOpt = Messages.runtime(source);
        if (rtOpt.isEmpty()) {
            return 0;
        }
        if (subject.ref().isEmpty()) {
            Messages.error(source, "Unknown player.");
            return 0;
        }
        MimeTecRuntime rt = rtOpt.get();
        PlayerRefs.PlayerRef ref = subject.ref().get();
        ServerPlayer actor = source.m_230896_();
        boolean admin = MimeTecPermissions.isAdmin(source);
        if (!PermissionPolicy.canViewLocation(actor == null ? null : actor.m_20148_(), ref.id(),
                admin || actor == null)) {
            Messages.error(source, "You do not have permission to use this command.");
            return 0;
        }
        Optional<PlayerLocationStore.PlayerLocation> loc = rt.players().get(ref.id());
        if (loc.isEmpty()) {
            // The hint about setting a location appears only for self queries while the config
            // allows players to set their own location.
            Messages.info(source, (subject.self() ? "You have" : ref.name() + " has") + " no saved location."
                    + (MimeTecConfig.get().allowPlayerSelfLocation && subject.self()
                    ? " Set one with /mimetec location set <city>." : ""));
            return 1;
        }
        // Streamer mode hides saved locations from every player, admins included. Only non-player
        // sources still see the details.
        if (rt.state().streamerMode() && actor != null) {
            // Streamer Mode hides the saved location from players.
            Messages.info(source, "A location is saved (hidden by Streamer Mode).");
            return 1;
        }
        // Locale.ROOT keeps a '.' decimal separator whatever the server locale. For example,
        // 51.5074, -0.1278 prints as " (51.51, -0.13)".
        String coords = String.format(Locale.ROOT, " (%.2f, %.2f)",
                loc.get().latitude(), loc.get().longitude());
        // A city label alone is shown to players. Numeric coordinates are added for the console,
        // or when the record holds custom coordinates and the label carries no place name.
        Messages.info(source, (subject.self() ? "Your" : ref.name() + "'s") + " saved location: "
                + loc.get().label()
                + (actor == null || "custom coordinates".equals(loc.get().label()) ? coords : "")
                + (loc.get().setBySelf() ? "" : " (set by an administrator)"));
        return 1;
    }
}
