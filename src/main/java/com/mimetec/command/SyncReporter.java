package com.mimetec.command;

import com.mimetec.config.MimeTecConfig;
import com.mimetec.privacy.StreamerModeService;
import com.mimetec.snow.SnowOverride;
import com.mimetec.storage.LastWeather;
import com.mimetec.weather.SyncResult;
import com.mimetec.weather.WeatherDescriptions;

import java.time.Instant;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;

/**
 * Shared, player-facing rendering of {@link SyncResult}. The target-setting commands in
 * {@link TrackingCommands} report sync outcomes through here.
 *
 * <p>Raw provider prose is never shown: users see {@link StreamerModeService#safeErrorMessage}, and
 * the error kind is only appended for admins. Stale data is labelled as cached, with its age.
 */
final class SyncReporter {

  private SyncReporter() {}

  /**
   * Renders a sync result to the invoking source.
   *
   * @param viewerIsAdmin Whether the viewer may see diagnostic detail such as the error kind.
   */
  static void report(CommandSourceStack source, SyncResult result, boolean viewerIsAdmin) {
    Instant now = Instant.now();
    // Only SUCCESS, FAILED and RATE_LIMITED go on to the rendering below. Every other listed
    // status prints one fixed message and returns, and an unlisted status prints nothing at all.
    switch (result.status()) {
      case SUCCESS:
      case FAILED:
      case RATE_LIMITED:
        break;
      case NO_TARGET:
        Messages.error(source, "No location is being tracked. Use /trackcityweather <city> or /trackcountryweather <country> first.");
        return;
      case NO_PLAYER_LOCATION:
        Messages.error(source, "The tracked player no longer has a configured location. Set one with /mimetec location, or track a city instead.");
        return;
      case ALREADY_RUNNING:
        Messages.info(source, "A weather update is already in progress.");
        return;
      case TARGET_CHANGED:
        Messages.info(source, "The tracked location changed during the update; a new update will follow.");
        return;
      default:
        return;
    }

    // FAILED and RATE_LIMITED skip this block and reach the error path below.
    if (result.status() == SyncResult.Status.SUCCESS) {
      // Cached runs get one consistent suffix stating the age of the cached data.
      String cached = result.fromCache()
          ? " (using cached data from " + Messages.ago(result.data().get().fetchedAt(), now) + ")"
          : "";
      switch (result.outcome()) {
        case KEPT_CURRENT:
          Messages.success(source, "Weather synchronized. Current real-world conditions have no Minecraft equivalent under the configured policy, so the weather was left unchanged" + cached + ".");
          break;
        case WORLD_UNAVAILABLE:
          Messages.error(source, "Weather data received, but the target dimension cannot have its weather changed. Check targetDimension in mimetec-common.toml.");
          break;
        default:
          // An explicit description wins. Otherwise applied() must be present for the name to be
          // built.
          String description = result.description() != null
              ? result.description()
              : StreamerModeService.weatherName(result.applied().get(), result.snow());
          String change = result.outcome() == SyncResult.ApplyOutcome.CHANGED ? "" : " (already active)";
          Messages.success(source, "Weather synchronized successfully: " + description + change + cached + ".");
      }
      return;
    }

    // The error kind is appended only when the viewer is an admin and a kind exists. Locale.ROOT
    // keeps the lowercase name the same whatever the server locale is.
    String detail = viewerIsAdmin && result.errorKind() != null
        ? " [" + result.errorKind().name().toLowerCase(Locale.ROOT) + "]"
        : "";
    String message = result.errorKind() == null
        ? "The weather service is temporarily unavailable."
        : StreamerModeService.safeErrorMessage(result.errorKind());
    Messages.error(source, message + " Keeping the last valid weather data." + detail);
    if (result.fallback().isPresent()) {
      LastWeather last = result.fallback().get();
      Messages.plain(source, "Last valid data: " + describe(last)
          + " from " + Messages.ago(Instant.ofEpochMilli(last.fetchedAtEpochMillis()), now) + " (cached, not current).");
    }
  }

  /**
   * Describes stored weather for display, with its WMO code and precipitation amount.
   */
  static String describe(LastWeather last) {
    boolean snow = SnowOverride.isRealSnow(last.weatherCode(), Optional.ofNullable(last.mappedWeather()),
        MimeTecConfig.get().snowInAllBiomes);
    // A null mapped weather means the sync left the weather unchanged, so no description is built.
    String mapped = last.mappedWeather() == null
        ? "unchanged"
        : WeatherDescriptions.describe(last.weatherCode(), last.mappedWeather(), snow);
    // Locale.ROOT always gives a dot separator, e.g. 2.34 prints as "2.3".
    return mapped + " (WMO code " + last.weatherCode() + ", " + String.format(Locale.ROOT, "%.1f", last.precipitationMm()) + " mm precipitation)";
  }
}
