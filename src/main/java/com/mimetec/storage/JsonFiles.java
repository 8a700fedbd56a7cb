package com.mimetec.storage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

/**
 * File helpers for the JSON stores: atomic replacement and setting aside unreadable files.
 */
public final class JsonFiles {

    private JsonFiles() {
    }

    /**
     * Writes a temporary file beside the target and moves it into place, so a crash mid-write
     * never leaves a half-written file. Creates the folder when missing.
     */
    public static void writeAtomic(Path file, String content) throws IOException {
        Path dir = file.toAbsolutePath().getParent();
        Files.createDirectories(dir);
        Path tmp = dir.resolve(file.getFileName() + ".tmp");
        try {
            Files.writeString(tmp, content, StandardCharsets.UTF_8);
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    /**
     * Moves an unreadable file aside under a new name, e.g. {@code state.json.corrupt-1700000000000}.
     * Empty when the file could not be moved.
     */
    public static Optional<Path> backupCorrupt(Path file) {
        Path backup = file.resolveSibling(file.getFileName() + ".corrupt-" + System.currentTimeMillis());
        try {
            return Optional.of(Files.move(file, backup));
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
