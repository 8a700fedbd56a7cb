/*
 * Each test boots a DedicatedServer in its own numbered folder under a shared temporary base,
 * submits console lines with run and waits with await for expected text in the lines list, which
 * the output callback of every booted server appends to. run returns the list size before
 * submitting, so await only looks at output that may belong to that command; absent then checks a
 * closed range between such a mark and an index await returned. Settings tests edit
 * mimetec-common.toml in place, reload it and restore the saved text in a finally block. After
 * each test, stopServers stops whatever servers the test left running.
 */
package com.mimetec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import com.mojang.brigadier.suggestion.Suggestion;

import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.fml.ModLoadingContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.DedicatedServer;
import standin.OpenMeteoStandIn;

/** The jobs of /work/shared/jobs.md, run through the mod's commands on the server stand-in. */
class JobsTest {
    /**
     * Static so folder names stay distinct across every test of the class, all of which share
     * base: the first call yields server1, the next server2.
     */
    private static final AtomicInteger DIRS = new AtomicInteger();
    /** Not deleted after the class: the first server's config folder serves the whole JVM. */
    private static Path base;

    /**
     * A thread-safe list, because the test thread reads it by index while server output is added
     * through lines::add. JUnit creates a new instance per test, so each test starts with an empty
     * list, which job4 relies on when it waits from index 0.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();
    /**
     * Servers booted and not yet stopped; stop removes each one, so stopServers only stops what a
     * test left behind.
     */
    private final List<DedicatedServer> running = new ArrayList<>();
    /**
     * The most recently booted server; run and suggest always talk to it.
     */
    private DedicatedServer server;

    /** Starts the Open-Meteo stand-in on 127.0.0.1:443. */
    @BeforeAll
    static void openMeteo() throws Exception {
        // The base folder lives under target, which createDirectories makes when missing, and gets
        // a random name starting with jobs-.
        base = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "jobs-");
        // The keystore path comes from the standin.keystore system property, so the test run must
        // set it; without it System.getProperty returns null and Path.of throws
        // NullPointerException.
        OpenMeteoStandIn.start(new InetSocketAddress("127.0.0.1", 443),
                Path.of(System.getProperty("standin.keystore")), "changeit".toCharArray(),
                Path.of("stubs/openmeteo"));
    }

    @AfterEach
    void stopServers() throws InterruptedException {
        // Iterates over a copy because stop removes entries from running, and changing an
        // ArrayList while iterating it would throw ConcurrentModificationException.
        for (DedicatedServer s : List.copyOf(running)) {
            stop(s);
        }
    }

    private static Path newDir() {
        // Only builds the path, e.g. base/server3; nothing is created on disk here.
        return base.resolve("server" + DIRS.incrementAndGet());
    }

    private void boot(Path workDir) throws InterruptedException {
        server = new DedicatedServer(workDir, lines::add);
        // Registered before start, so stopServers still reaches a server whose start throws.
        running.add(server);
        server.start();
    }

    private void boot() throws InterruptedException {
        boot(newDir());
    }

    private void stop(DedicatedServer s) throws InterruptedException {
        // remove returns false for a server already stopped, so job19's explicit stop followed by
        // stopServers sends "stop" only once.
        if (running.remove(s)) {
            s.submit("stop");
            s.awaitStopped();
        }
    }

    /** Submits a console line; returns the index of the first line it can print. */
    private int run(String line) {
        // The mark is taken before submitting, so a reply printed immediately is not missed: with
        // 12 lines so far, the result is 12 and await scans from there.
        int mark = lines.size();
        server.submit(line);
        return mark;
    }

    /** Waits up to 10 s for a line at or after {@code from} that matches; returns its index. */
    private int await(int from, Predicate<String> match, String what) throws InterruptedException {
        // Each round rescans every line from the start index, not only new ones, and sleeps 20 ms
        // between rounds until about 10 s have passed.
        long deadline = System.currentTimeMillis() + 10_000;
        do {
            for (int i = from; i < lines.size(); i++) {
                if (match.test(lines.get(i))) {
                    return i;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < deadline);
        // fail throws, so this return never completes; its generic result type lets it stand as
        // the int. The message dumps every line seen so far.
        return fail("No line " + what + " after line " + from + " in:\n" + String.join("\n", lines));
    }

    private int await(int from, String text) throws InterruptedException {
        return await(from, l -> l.contains(text), "containing \"" + text + "\"");
    }

    private int awaitMatch(int from, String regex) throws InterruptedException {
        // matches must cover the whole line, so "Tracking: none" passes only for a line with
        // exactly that text, unlike the contains check above.
        return await(from, l -> l.matches(regex), "matching " + regex);
    }

    private void absent(int from, int to, String text) {
        // Both ends are inclusive, so when to is the index await returned, the matched line itself
        // is checked as well.
        for (int i = from; i <= to; i++) {
            assertFalse(lines.get(i).contains(text), "unexpected line " + i + ": " + lines.get(i));
        }
    }

    /** What tab completion offers the console for the typed line. */
    private List<String> suggest(String typed) throws Exception {
        // The typed text has no leading slash and is completed as the console would complete it;
        // get blocks until the suggestions are ready. For example, "trackcountryweather Po" gives
        // Poland, then Portugal.
        return server.dispatcher().getCompletionSuggestions(typed, CommandSourceStack.console(server.server()))
                .get().getList().stream().map(Suggestion::getText).toList();
    }

    private static String uuid(String name) {
        // The name-based UUID that offline-mode servers derive from "OfflinePlayer:" and the name,
        // so a test can refer to a player by id before that player ever joins.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** The config file the mod loaded (the first server's config folder in this JVM). */
    private static Path configFile() throws Exception {
        new DedicatedServer(newDir(), line -> { }); // makes sure the mod and its config are loaded
        // The throwaway server above is neither started nor added to running; it only matters for
        // the static config folder.
        return DedicatedServer.configDir().resolve("mimetec-common.toml");
    }

    private static void writeConfig(Path file, String text) throws Exception {
        // The new text goes to a sibling file first and is then moved over the config atomically,
        // so the file is replaced whole.
        Path temp = Files.writeString(file.resolveSibling("mimetec-common.tmp"), text, StandardCharsets.UTF_8);
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        // Reloads the first config registered with the mod loading context from the file's folder,
        // so the new values apply at once.
        ModLoadingContext.get().configs().get(0).load(file.getParent());
    }

    private static String set(String toml, String key, String value) {
        // A multiline regex rewrites each "key = value" line, keeping its indentation and "key =
        // ": "updateIntervalMinutes = 30" with value 15 becomes "updateIntervalMinutes = 15".
        // String values must be passed with their quotes, as "\"CITY\"".
        return toml.replaceAll("(?m)^(\\s*" + key + " = ).*$", "$1" + value);
    }

    @Test
    void job4DefaultTargetOnNewWorld() throws Exception {
        Path file = configFile();
        String saved = Files.readString(file);
        try {
            // The config is changed before boot, so the new world starts in city mode for Paris
            // without any command.
            writeConfig(file, set(set(saved, "defaultTrackingMode", "\"CITY\""), "defaultLocation", "\"Paris, France\""));
            boot();
            // Waits from index 0 because no command was run: the update comes from the default
            // target alone.
            await(0, "[Chat] [Weather Tracker] Weather updated: rain in Paris, France.");
            int m = run("/mimetec status");
            await(m, "Tracking: city - Paris, France");
        } finally {
            // Restored in finally because the config folder serves the whole JVM; otherwise later
            // tests would boot already tracking Paris.
            writeConfig(file, saved);
        }
    }

    @Test
    void job5TrackCity() throws Exception {
        boot();
        int m = run("/trackcityweather Paris, France");
        await(m, "[Weather Tracker] Tracking weather for Paris, France.");
        await(m, "Matched: Paris, Île-de-France, France.");
        await(m, "[Chat] [Weather Tracker] Weather updated: rain in Paris, France.");
        await(m, "[Weather Tracker] Weather synchronized successfully: rain.");
        await(m, "[Weather] overworld: raining=true");
        // A bare name with several candidates is reported as ambiguous, and the matches line lists
        // them by region.
        m = run("/trackcityweather Springfield");
        await(m, "Several places match that name.");
        await(m, l -> l.startsWith("Matches: ") && l.contains("Springfield, Illinois, United States"), "of matches");
        m = run("/trackcityweather Atlantis");
        await(m, "Could not find that city.");
        // An all-digit name is rejected as invalid, a different message from the unknown-city case
        // above.
        m = run("/trackcityweather 12345");
        await(m, "That is not a valid city name.");
    }

    @Test
    void job6TrackCountry() throws Exception {
        boot();
        // Completion offers full country names that match the typed prefix, in this order.
        assertEquals(List.of("Poland", "Portugal"), suggest("trackcountryweather Po"));
        // A two-letter code is accepted and echoed back as the country's name.
        int m = run("/trackcountryweather PL");
        await(m, "Looking up Poland...");
        await(m, "Tracking weather for Poland.");
        await(m, "Representative location: Warsaw, Poland.");
        await(m, "Weather synchronized successfully: snow.");
        m = run("/trackcountryweather Polan");
        await(m, "Unknown country. Did you mean: Poland");
    }

    @Test
    void job7TrackPlayersLocation() throws Exception {
        boot();
        run("join Alex");
        // A line starting with a player's name and a colon runs the command as that player, whose
        // replies come back prefixed "[to name]".
        int m = run("Alex: /mimetec location set London, United Kingdom");
        await(m, "Your location was saved as London, United Kingdom.");
        assertEquals(List.of("Alex"), suggest("trackweather A"));
        m = run("/trackweather Alex");
        await(m, "Tracking weather for Alex's configured location.");
        await(m, "Weather synchronized successfully: drizzle.");
        m = run("Alex: /mimetec location setcoords 52.23 21.01");
        // Changing the coordinates of a tracked player updates the weather at once, announced in
        // chat.
        await(m, "[Chat] [Weather Tracker] Weather updated: snow in Alex's configured location.");
    }

    @Test
    void job8OwnLocation() throws Exception {
        boot();
        run("join Alex");
        int m = run("Alex: /mimetec location set London, United Kingdom");
        await(m, "[to Alex] [Weather Tracker] Your location was saved as London, United Kingdom. "
                + "It is only shown to that player and administrators.");
        m = run("Alex: /mimetec location set Paris, France");
        // A second change right after the first is refused, so show still reports London
        // afterwards.
        await(m, "[to Alex] [Weather Tracker] Please wait a few seconds before changing your location again.");
        m = run("Alex: /mimetec location show");
        awaitMatch(m, "\\[to Alex] \\[Weather Tracker] Your saved location: London, United Kingdom");
        m = run("Alex: /mimetec location setcoords 48.85 2.35");
        await(m, "[to Alex] [Weather Tracker] Your location was saved as custom coordinates.");
        m = run("Alex: /mimetec location clear");
        await(m, "[to Alex] [Weather Tracker] Your saved location was removed.");
        m = run("Alex: /mimetec location show");
        await(m, "[to Alex] [Weather Tracker] You have no saved location.");
    }

    @Test
    void job9AnotherPlayersLocation() throws Exception {
        boot();
        run("join Alex");
        int m = run("/mimetec location setfor Alex Paris, France");
        await(m, "Alex's location was saved as Paris, France.");
        m = run("/mimetec location showfor Alex");
        // The line ends with the note because the console, not the player, saved the location.
        await(m, l -> l.contains("Alex's saved location: Paris, France (") && l.endsWith("(set by an administrator)"),
                "showing Alex's location");
        String carl = uuid("Carl");
        // The id belongs to a player who never joined; replies name such players by the first 8
        // characters of the id.
        m = run("/mimetec location setcoordsfor " + carl + " 10 20");
        await(m, carl.substring(0, 8) + "'s location was saved as custom coordinates.");
        m = run("/mimetec location clearfor " + carl);
        await(m, carl.substring(0, 8) + "'s saved location was removed.");
        m = run("/mimetec location showfor Nobody");
        await(m, "[Weather Tracker] Unknown player.");
    }

    @Test
    void job10Status() throws Exception {
        boot();
        run("join Alex");
        int m = run("/mimetec status");
        await(m, "Weather service: OK (no requests yet)");
        m = run("/trackcityweather Paris, France");
        await(m, "Weather synchronized successfully");
        m = run("/mimetec status");
        await(m, "Tracking: city - Paris, France");
        await(m, "Coordinates: ");
        await(m, "Last weather: rain (WMO code 63, ");
        await(m, "Weather service: OK");
        int end = await(m, "Weather data by Open-Meteo.com");
        // Checks from the status command to the attribution line: after a successful sync, "never"
        // must not appear.
        absent(m, end, "Last successful sync: never");
        m = run("Alex: /mimetec status");
        end = await(m, "[to Alex] Weather data by Open-Meteo.com");
        await(m, "[to Alex] Tracking: city - Paris, France");
        // Status for a non-admin player leaves the coordinates out.
        absent(m, end, "Coordinates");
    }

    @Test
    void job11RefreshNow() throws Exception {
        boot();
        int m = run("/mimetec refresh");
        await(m, "No location is being tracked.");
        m = run("/trackcityweather Paris, France");
        await(m, "Weather synchronized successfully: rain.");
        m = run("/mimetec refresh");
        await(m, "[Weather Tracker] Fetching current weather...");
        await(m, "Weather synchronized successfully: rain");
    }

    @Test
    void job12Reload() throws Exception {
        Path file = configFile();
        String saved = Files.readString(file);
        boot();
        try {
            // Loads a valid interval of 15 first, then an invalid format; the later status still
            // reporting 15 shows the rejected reload kept the earlier settings.
            writeConfig(file, set(saved, "updateIntervalMinutes", "15"));
            int m = run("/mimetec reload");
            await(m, "Configuration and saved data reloaded.");
            writeConfig(file, set(saved, "messageFormat", "\"no placeholder\""));
            m = run("/mimetec reload");
            await(m, "Configuration is invalid; the previous settings are still active.");
            await(m, " - messageFormat must");
            m = run("/mimetec status");
            await(m, "Automatic sync: on, every 15 min");
        } finally {
            writeConfig(file, saved);
        }
    }

    @Test
    void job13Untrack() throws Exception {
        boot();
        run("join Alex");
        int m = run("/trackcityweather Warsaw");
        // The joined player gets a packet with snow on; untracking sends snowing=false and
        // intensity and speeds of 1.0.
        await(m, "[Packet to Alex] mimetec:main WeatherVisualsPacket[snowing=true");
        await(m, "Weather synchronized successfully: snow.");
        m = run("/mimetec untrack");
        await(m, "Stopped tracking real-world weather.");
        await(m, "[Packet to Alex] mimetec:main WeatherVisualsPacket[snowing=false, "
                + "visuals=PrecipitationVisuals[intensity=1.0, rainSpeed=1.0, snowSpeed=1.0]]");
        m = run("/mimetec status");
        awaitMatch(m, "Tracking: none");
    }

    @Test
    void job14Help() throws Exception {
        boot();
        run("join Bob");
        int m = run("/mimetec help");
        int end = await(m, "/mimetec help - this list");
        await(m, "/trackcityweather <city>");
        await(m, "/mimetec status - ");
        // Only lines up to "/mimetec help - this list" are checked, so the console's help must
        // list that line after the admin commands.
        absent(m, end, "/mimetec location set <city>");
        // The bare command shows the help to a player: player location commands, but no admin
        // ones.
        m = run("Bob: /mimetec");
        end = await(m, "[to Bob] /mimetec help - this list");
        await(m, "[to Bob] /mimetec status - ");
        await(m, "[to Bob] /mimetec location set <city>");
        absent(m, end, "/trackcityweather");
    }

    @Test
    void job15AutomaticSync() throws Exception {
        boot();
        int m = run("/autoupdate off");
        await(m, "Automatic weather synchronization disabled.");
        m = run("/trackcityweather Paris, France");
        await(m, "Automatic updates are off. Use /mimetec refresh");
        m = run("/autoupdate on");
        await(m, "Automatic weather synchronization enabled (every ");
        // Turning automatic sync back on triggers an update right away, announced in chat.
        await(m, "[Chat] [Weather Tracker] Weather updated: rain in Paris, France.");
        m = run("/mimetec status");
        awaitMatch(m, "Automatic sync: on, every \\d+ min");
        m = run("/autoupdate off");
        await(m, "Automatic weather synchronization disabled.");
        m = run("/mimetec status");
        awaitMatch(m, "Automatic sync: off");
    }

    @Test
    void job16WeatherMessages() throws Exception {
        boot();
        int m = run("/weatherupdates off");
        await(m, "Weather update messages disabled.");
        m = run("/trackcityweather Paris, France");
        int end = await(m, "Weather synchronized successfully: rain.");
        // No chat broadcast may appear before the sync message while update messages are off.
        absent(m, end, "[Chat]");
        m = run("/weatherupdates on");
        await(m, "Weather update messages enabled.");
        m = run("/trackcityweather Springfield, Illinois");
        // The message shows only the name and country, the form GeoLocation.shortName builds,
        // without the region.
        await(m, "[Chat] [Weather Tracker] Weather updated: clear in Springfield, United States.");
    }

    @Test
    void job17StreamerMode() throws Exception {
        boot();
        run("join Alex");
        int m = run("/streamermode on");
        await(m, "Streamer Mode enabled.");
        m = run("/trackcityweather Paris, France");
        await(m, "Looking up the selected city...");
        await(m, "Tracking weather for the selected city (details hidden by Streamer Mode).");
        await(m, "[Chat] [Weather Tracker] Weather updated: rain.");
        await(m, "Weather synchronized successfully: rain.");
        // The new mark is not kept, so the waits below scan from the mark of trackcityweather and
        // absent checks both commands' output for the city name.
        run("Alex: /mimetec status");
        int end = await(m, "[to Alex] Weather data by Open-Meteo.com");
        await(m, "[to Alex] Tracking: city (location hidden)");
        absent(m, end, "Paris");
        m = run("/streamermode off");
        await(m, "Streamer Mode disabled.");
    }

    @Test
    void job19PlayerJoin() throws Exception {
        // The folder is kept so the second boot reuses the same saved data.
        Path world = newDir();
        boot(world);
        String carl = uuid("Carl");
        int m = run("/mimetec location setcoordsfor " + carl + " 10 10");
        await(m, carl.substring(0, 8) + "'s location was saved");
        m = run("join Carl");
        await(m, "[Packet to Carl] mimetec:main ");
        // The vanilla flag joins a client without the mod; waiting for the help output and then
        // checking the range shows no packet was sent to that player.
        m = run("join Bob vanilla");
        await(m, "Bob joined the game (client without mods)");
        run("/mimetec help");
        int end = await(m, "/mimetec help - this list");
        absent(m, end, "[Packet to Bob]");
        stop(server);
        boot(world);
        m = run("/mimetec location showfor Carl");
        // Saved by id before that player joined, the location survives a restart and is then found
        // by name.
        await(m, "Carl's saved location: custom coordinates");
    }

    @Test
    void job20Permissions() throws Exception {
        boot();
        run("join Bob");
        run("join Olga op");
        int m = run("Bob: /trackcityweather Paris, France");
        // A non-op player gets "Unknown command" for admin commands, while the player commands
        // below stay usable.
        await(m, "[to Bob] Unknown command: trackcityweather");
        m = run("Bob: /streamermode on");
        await(m, "[to Bob] Unknown command: streamermode");
        m = run("Bob: /mimetec status");
        await(m, "[to Bob] [Weather Tracker] Status");
        m = run("Bob: /mimetec location setcoords 10 20");
        await(m, "[to Bob] [Weather Tracker] Your location was saved as custom coordinates.");
        m = run("Olga: /streamermode on");
        await(m, "[to Olga] [Weather Tracker] Streamer Mode enabled.");
        m = run("/streamermode off");
        await(m, "[Weather Tracker] Streamer Mode disabled.");
    }
}
