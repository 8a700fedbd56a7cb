/*
 * Keeps each player's chosen location in memory, keyed by UUID, and mirrors it to a JSON file.
 * load rebuilds the map from the file, dropping bad keys and entries, while put and remove write
 * the whole map back through save right away. Every public method is synchronized on the store, so
 * calls from different threads run one at a time.
 */
package com.mimetec.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.mimetec.util.InputValidation;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistent store for each player's configured location, keyed by player UUID.
 * Player names are kept for display and name-based lookups.
 */
public final class PlayerLocationStore {
    private static final Logger LOGGER = LoggerFactory.getLogger("MimeTec");
    /**
     * Pretty printing keeps the file readable; HTML escaping is off so characters such as < or '
     * in labels are written as they are.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public record PlayerLocation(
            String playerName,
            String label,
            double latitude,
            double longitude,
            boolean setBySelf,
            long updatedAtEpochMillis) {

        /**
         * Names of 1 to 16 non-blank characters, labels up to 200 characters (empty allowed) and
         * coordinates accepted by InputValidation pass.
         */
        boolean isValid() {
            return playerName != null
                    && !playerName.isBlank()
                    && playerName.length() <= 16
                    && label != null
                    && label.length() <= 200
                    && InputValidation.isValidCoordinate(latitude, longitude);
        }
    }

    /**
     * Shape of the JSON file: players maps UUID text to its location; schemaVersion is written but
     * load never checks it.
     */
    private static final class Persisted {
        int schemaVersion = 1;
        Map<String, PlayerLocation> players = new LinkedHashMap<>();
    }

    private final Path file;
    private final Map<UUID, PlayerLocation> entries = new LinkedHashMap<>();

    public PlayerLocationStore(Path file) {
        this.file = file;
    }

    public synchronized void load() {
        // Clearing first means a missing or unreadable file leaves the store empty rather than
        // holding stale entries.
        entries.clear();
        if (!Files.exists(file)) {
            return;
        }
        Persisted p;
        try {
            p = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Persisted.class);
            // A file holding only null, or JSON lacking a players map, is handled like corrupt
            // input.
            if (p == null || p.players == null) {
                throw new JsonParseException("missing players");
            }
        } catch (IOException | JsonParseException | IllegalStateException e) {
            Optional<Path> backup = JsonFiles.backupCorrupt(file);
            LOGGER.warn("[Weather Tracker] Player location file was unreadable ({}); starting empty.{}",
                    e.getClass().getSimpleName(),
                    backup.map(b -> " Old file kept as " + b.getFileName()).orElse(""));
            return;
        }
        int skipped = 0;
        for (Map.Entry<String, PlayerLocation> e : p.players.entrySet()) {
            UUID id;
            try {
                // A key that is not UUID text, such as a bare player name, is counted as skipped
                // instead of failing the whole load.
                id = UUID.fromString(e.getKey());
            } catch (IllegalArgumentException ex) {
                skipped++;
                continue;
            }
            if (e.getValue() != null && e.getValue().isValid()) {
                entries.put(id, e.getValue());
            } else {
                skipped++;
            }
        }
        if (skipped > 0) {
            // One skip prints "entry", three print "entries".
            LOGGER.warn("[Weather Tracker] Ignored {} invalid player location entr{}.",
                    skipped, skipped == 1 ? "y" : "ies");
        }
    }

    public synchronized void save() {
        Persisted p = new Persisted();
        // UUIDs go back to strings because JSON map keys are text; LinkedHashMap keeps insertion
        // order in the file.
        entries.forEach((id, loc) -> p.players.put(id.toString(), loc));
        try {
            JsonFiles.writeAtomic(file, GSON.toJson(p));
        } catch (IOException e) {
            // A failed write is only logged; the in-memory map keeps the change.
            LOGGER.error("[Weather Tracker] Could not save player location file: {}", e.getMessage());
        }
    }

    public synchronized Optional<PlayerLocation> get(UUID id) {
        return Optional.ofNullable(entries.get(id));
    }

    /** Case-insensitive name lookup over the stored entries. */
    public synchronized Optional<UUID> findByName(String name) {
        // Both sides are lowered with Locale.ROOT so "Alex" matches "ALEX" whatever the system
        // locale; with duplicate names the first inserted entry wins.
        String wanted = name.toLowerCase(Locale.ROOT);
        return entries.entrySet().stream()
                .filter(e -> e.getValue().playerName().toLowerCase(Locale.ROOT).equals(wanted))
                .map(Map.Entry::getKey)
                .findFirst();
    }

    public synchronized void put(UUID id, PlayerLocation location) {
        // Rejecting here keeps every stored entry loadable, since load would drop an invalid one.
        if (!location.isValid()) {
            throw new IllegalArgumentException("Invalid player location");
        }
        entries.put(id, location);
        save();
    }

    public synchronized boolean remove(UUID id) {
        boolean removed = entries.remove(id) != null;
        if (removed) {
            save();
        }
        return removed;
    }

    public synchronized List<String> knownNames() {
        return entries.values().stream().map(PlayerLocation::playerName).sorted().toList();
    }

    public synchronized int size() {
        return entries.size();
    }
}
