/*
 * Tests the player location store's JSON round trip, its checks on put and on load, and what it
 * does with a file it cannot read. A store is built from a file path and loaded before use. Puts
 * are written to the file, since a new store loading the same file sees them.
 */
package com.mimetec.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mimetec.storage.PlayerLocationStore.PlayerLocation;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerLocationStoreTest {

    @TempDir
    Path dir;
    private static final UUID ALEX = new UUID(0, 1);
    private static final PlayerLocation HOME = new PlayerLocation("Alex", "London", 51.5, -0.12, true, 1000L);

    /**
     * A path with no file yet loads as an empty store, as the first test relies on.
     */
    private static PlayerLocationStore loaded(Path file) {
        PlayerLocationStore store = new PlayerLocationStore(file);
        store.load();
        return store;
    }

    @Test
    void savedLocationsLoadBack() {
        // A nested folder that doesn't exist yet, so saving has to create it.
        Path file = dir.resolve("mimetec/players.json");
        PlayerLocationStore store = loaded(file);
        // The extreme coordinates -90 and 180 and an empty label are accepted.
        PlayerLocation edge = new PlayerLocation("sam", "", -90, 180, false, 2000L);
        store.put(new UUID(0, 2), edge);
        store.put(ALEX, HOME);
        // An empty player name is rejected, and the rejected put leaves the saved HOME for ALEX in
        // place.
        assertThrows(IllegalArgumentException.class, () -> store.put(ALEX, new PlayerLocation("", "", 0, 0, true, 1)));

        PlayerLocationStore again = loaded(file);
        assertEquals(2, again.size());
        assertEquals(Optional.of(HOME), again.get(ALEX));
        assertEquals(Optional.of(edge), again.get(new UUID(0, 2)));
        // Name lookup ignores case.
        assertEquals(Optional.of(ALEX), again.findByName("ALEX"));
    }

    @Test
    void invalidEntriesAreSkippedOnLoad() throws Exception {
        String valid = "{'playerName':'Alex','label':'London','latitude':51.5,'longitude':-0.12,"
                + "'setBySelf':true,'updatedAtEpochMillis':1000}";
        // The file holds a key that is not a UUID, a null value, a 17-character player name, a
        // latitude of 90.5 and one valid entry; only the valid entry must survive.
        String json = "{'players':{'not-a-uuid':" + valid + ",'" + new UUID(1, 1) + "':null,'"
                + new UUID(1, 2) + "':" + valid.replace("Alex", "Seventeen_chars_x") + ",'"
                + new UUID(1, 3) + "':" + valid.replace("51.5", "90.5") + ",'" + ALEX + "':" + valid + "}}";
        Files.writeString(dir.resolve("p.json"), json.replace('\'', '"'));
        PlayerLocationStore store = loaded(dir.resolve("p.json"));
        assertEquals(1, store.size());
        assertEquals(Optional.of(HOME), store.get(ALEX));
    }

    @Test
    void aCorruptFileIsMovedAsideAndTheStoreStartsEmpty() throws Exception {
        // Unparseable text, an empty file, a null players field and a players array each count as
        // corrupt.
        for (String content : new String[] {"not json", "", "{\"players\":null}", "{\"players\":[1]}"}) {
            // The folders are named after the content length, which differs for each case, so
            // every case gets its own directory.
            Path folder = Files.createDirectories(dir.resolve("case" + content.length()));
            PlayerLocationStore store = loaded(folder.resolve("players.json"));
            store.put(ALEX, HOME);
            Files.writeString(folder.resolve("players.json"), content);
            // Reloading a corrupt file throws away the entries in memory and renames the file;
            // afterwards only the renamed copy is in the folder and no new players.json has been
            // written.
            store.load();
            assertEquals(0, store.size(), content);
            String[] names = folder.toFile().list();
            assertEquals(1, names.length);
            assertTrue(names[0].startsWith("players.json") && names[0].contains("corrupt"), names[0]);
        }
    }
}
