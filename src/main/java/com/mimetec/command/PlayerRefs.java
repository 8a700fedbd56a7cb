package com.mimetec.command;

import com.mimetec.storage.PlayerLocationStore;

import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Resolves a command argument to a player reference. Players are identified by
 * UUID for storage, but commands accept either a player name or a UUID in the
 * string form.
 */
final class PlayerRefs {

    /** Minecraft player names: 1-16 characters of [A-Za-z0-9_]. */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");

    private PlayerRefs() {
    }

    /** A resolved reference to a player. */
    record PlayerRef(UUID id, String name, boolean online) {
    }

    /** Whether the string looks like a name or UUID the resolver could match. */
    static boolean isValidArgument(String input) {
        return NAME.matcher(input).matches() || parseUuid(input).isPresent();
    }

    /**
     * Resolves a UUID first (always accepted, even for unknown players), then an
     * online player name, then a name known from the saved locations.
     */
    static Optional<PlayerRef> resolve(MinecraftServer server, PlayerLocationStore store, String input) {
        // A canonical UUID is 36 characters, longer than the 16-character name limit, so the UUID
        // and name branches never overlap.
        Optional<UUID> uuid = parseUuid(input);
        if (uuid.isPresent()) {
            ServerPlayer online = server.m_6846_().m_11259_(uuid.get());
            if (online != null) {
                return Optional.of(new PlayerRef(uuid.get(), online.m_36316_().getName(), true));
            }
            String name = store.get(uuid.get())
                    .map(PlayerLocationStore.PlayerLocation::playerName)
                    .orElse(uuid.get().toString().substring(0, 8));
            return Optional.of(new PlayerRef(uuid.get(), name, false));
        }
        if (!NAME.matcher(input).matches()) {
            return Optional.empty();
        }
        ServerPlayer online = server.m_6846_().m_11255_(input);
        if (online != null) {
            return Optional.of(new PlayerRef(online.m_20148_(), online.m_36316_().getName(), true));
        }
        // Matches the name cached in saved locations. Login refreshes that name, so it is current
        // only as of the player's last visit.
        return store.findByName(input)
                .map(id -> new PlayerRef(id, store.get(id)
                        .map(PlayerLocationStore.PlayerLocation::playerName)
                        .orElse(input), false));
    }

    private static Optional<UUID> parseUuid(String s) {
        // UUID.fromString also accepts short non-canonical forms such as "1-2-3-4-5". The length
        // check limits matches to the full 36-character form.
        if (s.length() != 36) {
            return Optional.empty();
        }
        try {
            return Optional.of(UUID.fromString(s));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }
}
