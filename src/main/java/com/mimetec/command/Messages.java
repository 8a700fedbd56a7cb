/*
 * Shared chat output for the command modules. Every reply except plain is prefixed with an aqua
 * "[Weather Tracker] " followed by text in a colour chosen by its kind. runtime() folds the "not
 * running" reply into fetching the runtime, so callers only check the Optional. lookupError and
 * ago turn failures and durations into short player-facing text.
 */
package com.mimetec.command;

import com.mimetec.net.WeatherApiException;
import com.mimetec.privacy.StreamerModeService;
import com.mimetec.server.MimeTecRuntime;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.CompletionException;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Chat-message formatting helpers shared by the command modules.
 */
final class Messages {

    static final String PREFIX = "[Weather Tracker] ";

    private Messages() {
    }

    /**
     * The prefix and the message are styled separately, so only the message text changes colour
     * between success, info and error.
     */
    static MutableComponent line(String text, ChatFormatting color) {
        return Component.m_237113_(PREFIX).m_130940_(ChatFormatting.AQUA)
                .m_7220_(Component.m_237113_(text).m_130940_(color));
    }

    static void success(CommandSourceStack source, String text) {
        MutableComponent c = line(text, ChatFormatting.GREEN);
        // The component is built once, before the call, and the supplier returns that same
        // instance.
        source.m_288197_(() -> c, false);
    }

    static void info(CommandSourceStack source, String text) {
        MutableComponent c = line(text, ChatFormatting.WHITE);
        source.m_288197_(() -> c, false);
    }

    static void plain(CommandSourceStack source, String text) {
        MutableComponent c = Component.m_237113_(text).m_130940_(ChatFormatting.GRAY);
        source.m_288197_(() -> c, false);
    }

    static void error(CommandSourceStack source, String text) {
        // Errors go through the source's failure channel, unlike the other helpers.
        source.m_81352_(line(text, ChatFormatting.RED));
    }

    /** The runtime, or an error reply if Weather Tracker is not running. */
    static Optional<MimeTecRuntime> runtime(CommandSourceStack source) {
        Optional<MimeTecRuntime> rt = MimeTecRuntime.get();
        if (rt.isEmpty()) {
            error(source, "Weather Tracker is not running on this server yet.");
        }
        return rt;
    }

    /** Maps an internal lookup failure to a short, player-facing sentence. */
    static String lookupError(Throwable error) {
        // Exceptions from a CompletableFuture usually arrive wrapped in CompletionException, so
        // one level is unwrapped before matching. A wrapper with no cause is matched as itself.
        Throwable cause = (error instanceof CompletionException ce && ce.getCause() != null)
                ? ce.getCause() : error;
        if (cause instanceof MimeTecRuntime.LookupBusyException) {
            return "Too many location lookups are running. Please try again in a moment.";
        }
        if (cause instanceof WeatherApiException api) {
            // The reply is built from the error kind alone, through StreamerModeService. The
            // exception's own message never reaches chat.
            return StreamerModeService.safeErrorMessage(api.kind()) + " Please try again later.";
        }
        return "The location lookup failed. Please try again later.";
    }

    /** Human-readable "time ago". */
    static String ago(Instant then, Instant now) {
        // Each unit is truncated, not rounded. For example, 90 s gives "1 min ago", 59 min 59 s
        // gives "59 min ago", 47 h gives "47 h ago" and 48 h gives "2 days ago". A time in the
        // future is reported as "just now".
        Duration d = Duration.between(then, now);
        if (d.isNegative() || d.toSeconds() < 60) {
            return "just now";
        }
        if (d.toMinutes() < 60) {
            return d.toMinutes() + " min ago";
        }
        if (d.toHours() < 48) {
            return d.toHours() + " h ago";
        }
        return d.toDays() + " days ago";
    }
}
