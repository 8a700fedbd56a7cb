/*
 * Sets the one tracking target shared by the whole server, chosen by country, city or player,
 * through three admin-only Brigadier commands. Each handler checks its input against the runtime
 * and stops with 0 on a bad argument. Country and city lookups run asynchronously, and their
 * callbacks set the target and report back. Every path that sets a target then calls
 * startSyncAfterTargetChange, which starts a sync only when automatic updates are on and passes
 * its result to SyncReporter.
 */
package com.mimetec.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mimetec.geocoding.CityQuery;
import com.mimetec.geocoding.CountryRegistry;
import com.mimetec.geocoding.GeoLocation;
import com.mimetec.permission.MimeTecPermissions;
import com.mimetec.server.MimeTecRuntime;
import com.mimetec.storage.TrackingTarget;
import com.mimetec.util.InputValidation;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;

/**
 * The target-setting commands, {@code /trackcountryweather}, {@code /trackcityweather} and
 * {@code /trackweather}.
 *
 * <p>Every one is admin-only: it changes the single shared target for the whole server.
 *
 * <p>Lookups and fetches run asynchronously; their outcome is reported from the callback.
 */
public final class TrackingCommands {

  /**
   * Country names come from the runtime's registry; with no runtime present an empty stream is
   * passed, so the player gets no suggestions rather than an error.
   */
  private static final SuggestionProvider<CommandSourceStack> COUNTRY_SUGGESTIONS = (ctx, builder) ->
      SharedSuggestionProvider.m_82981_(
          MimeTecRuntime.get()
              .map(rt -> rt.countries().all().stream().map(CountryRegistry.Country::name))
              .orElseGet(java.util.stream.Stream::empty),
          builder);

  /**
   * Merges the names from the source's server call with the names known to the player store;
   * distinct() drops a name that appears in both lists, such as an online player who also has a
   * saved location.
   */
  private static final SuggestionProvider<CommandSourceStack> PLAYER_SUGGESTIONS = (ctx, builder) ->
      SharedSuggestionProvider.m_82981_(
          java.util.stream.Stream.concat(
              java.util.stream.Stream.of(ctx.getSource().m_81377_().m_7641_()),
              MimeTecRuntime.get().map(rt -> rt.players().knownNames().stream())
                  .orElseGet(java.util.stream.Stream::empty)).distinct(),
          builder);

  private TrackingCommands() {}

  /** Registers all three tracking commands. */
  public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
    // A greedy string keeps multi-word names such as "United Kingdom" as one argument; the bare
    // command only prints usage.
    dispatcher.register(Commands.m_82127_("trackcountryweather")
        .requires(MimeTecPermissions::isAdmin)
        .executes(ctx -> usage(ctx.getSource(), "/trackcountryweather <country>   e.g. /trackcountryweather Poland"))
        .then(Commands.m_82129_("country", StringArgumentType.greedyString())
            .suggests(COUNTRY_SUGGESTIONS)
            .executes(ctx -> trackCountry(ctx.getSource(), StringArgumentType.getString(ctx, "country")))));

    // Greedy parsing keeps commas in the argument, so "Paris, France" reaches CityQuery.parse
    // whole.
    dispatcher.register(Commands.m_82127_("trackcityweather")
        .requires(MimeTecPermissions::isAdmin)
        .executes(ctx -> usage(ctx.getSource(), "/trackcityweather <city>[, region][, country]   e.g. /trackcityweather New York"))
        .then(Commands.m_82129_("city", StringArgumentType.greedyString())
            .executes(ctx -> trackCity(ctx.getSource(), StringArgumentType.getString(ctx, "city")))));

    // word() takes a single token, so the player is named by one name or UUID without spaces.
    dispatcher.register(Commands.m_82127_("trackweather")
        .requires(MimeTecPermissions::isAdmin)
        .executes(ctx -> usage(ctx.getSource(), "/trackweather <player>   (the player needs a configured location)"))
        .then(Commands.m_82129_("player", StringArgumentType.word())
            .suggests(PLAYER_SUGGESTIONS)
            .executes(ctx -> trackPlayer(ctx.getSource(), StringArgumentType.getString(ctx, "player")))));
  }

  /**
   * Fallback when a track command is run without its argument: shows the usage text.
   */
  static int usage(CommandSourceStack source, String usage) {
    Messages.info(source, "Usage: " + usage);
    // Returns 0 so a usage hint does not count as a successful run.
    return 0;
  }

  /** Resolves a country's capital and syncs to it. */
  static int trackCountry(CommandSourceStack source, String input) {
    // With no runtime available the command stops here and returns 0.
    Optional<MimeTecRuntime> rtOpt = Messages.runtime(source);
    if (rtOpt.isEmpty()) {
      return 0;
    }
    MimeTecRuntime rt = rtOpt.get();
    Optional<String> cleaned = InputValidation.cleanPlaceName(input);
    if (cleaned.isEmpty()) {
      Messages.error(source, "That is not a valid country name.");
      return 0;
    }
    // On a miss, up to 5 close names are offered; if there are none, a generic hint with an
    // example is shown instead.
    Optional<CountryRegistry.Country> country = rt.countries().find(cleaned.get());
    if (country.isEmpty()) {
      List<String> hints = rt.countries().suggest(cleaned.get(), 5);
      Messages.error(source, "Unknown country." + (hints.isEmpty()
          ? " Use its English name or 2-letter ISO code, e.g. Poland or PL."
          : " Did you mean: " + String.join(", ", hints) + "?"));
      return 0;
    }
    CountryRegistry.Country c = country.get();
    // Streamer Mode is read once, before the async lookup, so the callback's messages follow the
    // mode that was active when the command ran.
    boolean streamer = rt.state().streamerMode();
    Messages.info(source, streamer ? "Looking up the selected country..." : "Looking up " + c.name() + "...");
    // A non-null err means the lookup future failed; an empty result means no capital could be
    // resolved. Either way no target is set.
    rt.lookupCapital(c).whenComplete((loc, err) -> {
      if (err != null) {
        Messages.error(source, Messages.lookupError(err));
        return;
      }
      if (loc.isEmpty()) {
        Messages.error(source, "Could not resolve a representative location for that country. Try /trackcityweather with a city in that country.");
        return;
      }
      GeoLocation capital = loc.get();
      // The target is set before the sync starts, so the sync works toward the new location.
      rt.setTarget(TrackingTarget.country(c.name(), c.code(), capital));
      if (streamer) {
        Messages.success(source, "Tracking weather for the selected country (details hidden by Streamer Mode).");
      } else {
        Messages.success(source, "Tracking weather for " + c.name() + ".");
        Messages.plain(source, "Representative location: " + capital.shortName()
            + ". Weather varies across a country; Weather Tracker follows this one place.");
      }
      startSyncAfterTargetChange(source, rt);
    });
    // Returns success once the lookup has started; any later failure is only reported as a message
    // from the callback.
    return com.mojang.brigadier.Command.SINGLE_SUCCESS;
  }

  /** Geocodes a city and syncs to it. */
  static int trackCity(CommandSourceStack source, String input) {
    Optional<MimeTecRuntime> rtOpt = Messages.runtime(source);
    if (rtOpt.isEmpty()) {
      return 0;
    }
    MimeTecRuntime rt = rtOpt.get();
    // An empty parse result means the input was rejected before any network lookup.
    Optional<CityQuery> query = CityQuery.parse(input);
    if (query.isEmpty()) {
      Messages.error(source, "That is not a valid city name. Use letters, spaces and commas, e.g. \"Paris, France\".");
      return 0;
    }
    boolean streamer = rt.state().streamerMode();
    Messages.info(source, streamer ? "Looking up the selected city..." : "Looking up " + query.get().city() + "...");
    rt.lookupCity(query.get()).whenComplete((res, err) -> {
      if (err != null) {
        Messages.error(source, Messages.lookupError(err));
        return;
      }
      // NOT_FOUND and AMBIGUOUS leave the current target unchanged; any other status falls to
      // default and reports nothing.
      switch (res.status()) {
        case NOT_FOUND:
          Messages.error(source, "Could not find that city. Try including its country, e.g. /trackcityweather Paris, France.");
          break;
        case AMBIGUOUS:
          reportAmbiguous(source, res.suggestions(), streamer, "/trackcityweather");
          break;
        case FOUND:
          GeoLocation city = res.location().get();
          rt.setTarget(TrackingTarget.city(city));
          Messages.success(source, streamer
              ? "Tracking weather for the selected city (details hidden by Streamer Mode)."
              : "Tracking weather for " + city.shortName() + ".");
          // The full "Matched" line is shown only when the result carries a region, so the player
          // can check that the right place was picked.
          if (!streamer && !city.admin1().isEmpty()) {
            Messages.plain(source, "Matched: " + city.displayName() + ". Not the right place? Add a region or country after a comma.");
          }
          startSyncAfterTargetChange(source, rt);
          break;
        default:
          break;
      }
    });
    return com.mojang.brigadier.Command.SINGLE_SUCCESS;
  }

  /**
   * Reports an ambiguous lookup.
   *
   * <p>The full candidate list is shown for ordinary use; Streamer Mode only shows how many matches
   * there are.
   */
  static void reportAmbiguous(CommandSourceStack source, List<GeoLocation> suggestions, boolean streamer, String command) {
    Messages.error(source, "Several places match that name. Add a region or country, e.g. " + command + " Springfield, Illinois.");
    // Outside Streamer Mode an empty list adds no second line; in Streamer Mode the count is
    // always printed, even when it is 0.
    if (!streamer && !suggestions.isEmpty()) {
      Messages.plain(source, "Matches: " + suggestions.stream().map(GeoLocation::displayName).collect(Collectors.joining("; ")));
    } else if (streamer) {
      Messages.plain(source, suggestions.size() + " matches (names hidden by Streamer Mode).");
    }
  }

  /**
   * Targets the weather of a player's configured location.
   *
   * <p>The player may be named by an online name, the name of a player with a saved location, or a
   * UUID.
   */
  static int trackPlayer(CommandSourceStack source, String input) {
    Optional<MimeTecRuntime> rtOpt = Messages.runtime(source);
    if (rtOpt.isEmpty()) {
      return 0;
    }
    MimeTecRuntime rt = rtOpt.get();
    // The input is resolved against the source's server and the player store, so players who are
    // offline but have a saved location can still be found.
    Optional<PlayerRefs.PlayerRef> ref = PlayerRefs.resolve(source.m_81377_(), rt.players(), input);
    if (ref.isEmpty()) {
      Messages.error(source, "Unknown player. Use an online player's name, the name of a player with a saved location, or a UUID.");
      return 0;
    }
    // The saved location is checked only now; if it is removed later, the sync reports
    // NO_PLAYER_LOCATION instead.
    if (rt.players().get(ref.get().id()).isEmpty()) {
      Messages.error(source, "No real-world location is configured for " + ref.get().name()
          + ". They can set one with /mimetec location set <city>, or an admin can use /mimetec location setfor.");
      return 0;
    }
    // A player target needs no lookup, so it is set at once and the command returns success
    // synchronously.
    rt.setTarget(TrackingTarget.player(ref.get().id(), ref.get().name()));
    Messages.success(source, rt.state().streamerMode()
        ? "Tracking weather for a player's configured location."
        : "Tracking weather for " + ref.get().name() + "'s configured location.");
    startSyncAfterTargetChange(source, rt);
    return com.mojang.brigadier.Command.SINGLE_SUCCESS;
  }

  /** Syncs toward a freshly set target, if automatic updates are enabled. */
  static void startSyncAfterTargetChange(CommandSourceStack source, MimeTecRuntime rt) {
    // With automatic updates off, no sync starts; the new target waits for a manual refresh.
    if (!rt.state().autoUpdate()) {
      Messages.plain(source, "Automatic updates are off. Use /mimetec refresh to apply the weather now, or /autoupdate on.");
      return;
    }
    // Admin status is captured before the async sync, so the reporter decides on the error-kind
    // detail without touching the source's permissions later.
    boolean admin = MimeTecPermissions.isAdmin(source);
    // Only a completed result is reported; if the future itself fails, result is null and nothing
    // is shown.
    rt.syncForNewTarget().whenComplete((result, err) -> {
      if (result != null) {
        SyncReporter.report(source, result, admin);
      }
    });
  }
}
