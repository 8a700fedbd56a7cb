/*
 * Stand-in for the host: a Forge dedicated server reduced to what Weather Tracker needs to run. It
 * loads the mod as Forge does, keeps a server thread at 20 ticks a second and takes console lines.
 * Not Minecraft's or Forge's code.
 */
package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.server.permission.PermissionAPI;

/**
 * The server stand-in. Console syntax: a command (leading slash optional) runs as the console;
 * {@code join NAME [op|vanilla]} connects a player; {@code NAME: COMMAND} runs a command as that
 * player; {@code stop} stops the server.
 */
public final class DedicatedServer {
    /** The mods this loader constructs, as Forge finds them by their @Mod annotation. */
    private static final List<String> MOD_CLASSES = List.of("com.mimetec.MimeTecMod");
    public static final ResourceKey<Level> OVERWORLD = dimension("overworld");
    public static final ResourceKey<Level> NETHER = dimension("the_nether");

    private static Path configDir;

    private final MinecraftServer server;
    private final BlockingQueue<String> console = new LinkedBlockingQueue<>();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Map<Path, Long> configStamps = new HashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final CountDownLatch stopped = new CountDownLatch(1);
    private String lastWeather = "";

    public DedicatedServer(Path workDir, Consumer<String> output) {
        loadMods(workDir.resolve("config"));
        server = new MinecraftServer(workDir.resolve("world"), output);
        PrimaryLevelData overworldData = new PrimaryLevelData();
        server.addLevel(new ServerLevel(server, OVERWORLD, overworldData, new Biome(true, 0.8F)));
        server.addLevel(new ServerLevel(server, NETHER, new DerivedLevelData(overworldData), new Biome(false, 2.0F)));
    }

    private static ResourceKey<Level> dimension(String path) {
        return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", path));
    }

    /** Constructs the mods and loads their configs, once per JVM, as the loader does at launch. */
    private static synchronized void loadMods(Path dir) {
        if (configDir != null) {
            return;
        }
        configDir = dir;
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        try {
            // Mods come from this fixed list, not from Forge's scan of mod files for @Mod; a
            // listed class that is missing, lacks the annotation or fails in its no-argument
            // constructor stops the whole launch with an IllegalStateException.
            for (String name : MOD_CLASSES) {
                Class<?> modClass = Class.forName(name);
                if (!modClass.isAnnotationPresent(Mod.class)) {
                    throw new IllegalStateException(name + " is not a @Mod class");
                }
                modClass.getDeclaredConstructor().newInstance();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mod construction failed", e);
        }
        // Every registered config is read from this one folder right after construction, whatever
        // its type; in Forge a SERVER config is read from the world's serverconfig folder as the
        // server starts.
        for (ModConfig config : ModLoadingContext.get().configs()) {
            config.load(configDir);
            FMLJavaModLoadingContext.get().getModEventBus().post(new ModConfigEvent.Loading(config));
        }
    }

    public MinecraftServer server() {
        return server;
    }

    /** The command tree, as a client's tab completion reaches it. */
    public CommandDispatcher<CommandSourceStack> dispatcher() {
        return dispatcher;
    }

    /** The config folder the mods' configs were loaded from. */
    public static Path configDir() {
        return configDir;
    }

    /** Starts the server thread and waits until the server has started. */
    public void start() throws InterruptedException {
        Thread thread = new Thread(this::run, "Server thread");
        thread.start();
        started.await();
    }

    /** Queues a console line for the server thread. */
    public void submit(String line) {
        console.add(line);
    }

    public void awaitStopped() throws InterruptedException {
        stopped.await();
    }

    private void run() {
        server.startOnThisThread();
        configStamps.putAll(configTimes());
        PermissionAPI.initializePermissionAPI();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        server.print("Done! Type a command, join NAME [op|vanilla], NAME: COMMAND, or stop.");
        started.countDown();
        try {
            while (server.m_130010_()) {
                long next = System.currentTimeMillis() + 50;
                server.tick();
                String line;
                while (server.m_130010_() && (line = console.poll()) != null) {
                    handle(line.strip());
                }
                // Changes are found by polling file modification times once every 20 ticks, where
                // Forge watches the file; a file whose time cannot be read counts as 0, so
                // deleting one triggers a load that writes the defaults again.
                if (server.m_129921_() % 20 == 0) {
                    reloadChangedConfigs();
                }
                printWeather();
                Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            stopped.countDown();
        }
    }

    private void handle(String line) {
        if (line.isEmpty()) {
            return;
        }
        if (line.equals("stop")) {
            server.print("Stopping the server");
            MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
            server.halt();
            MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
            return;
        }
        String[] words = line.split(" ");
        if (words[0].equals("join") && words.length >= 2) {
            join(words[1], words.length > 2 ? words[2] : "");
            return;
        }
        int colon = line.indexOf(": ");
        if (colon > 0 && !line.startsWith("/")) {
            ServerPlayer player = server.m_6846_().m_11255_(line.substring(0, colon));
            if (player == null) {
                server.print("No player named " + line.substring(0, colon) + " is online.");
                return;
            }
            execute(CommandSourceStack.player(server, player), line.substring(colon + 2).strip());
            return;
        }
        execute(CommandSourceStack.console(server), line);
    }

    private void execute(CommandSourceStack source, String command) {
        String input = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(input, source);
        } catch (CommandSyntaxException e) {
            source.reply(e.getMessage());
        } catch (RuntimeException e) {
            source.reply("An unexpected error occurred trying to execute that command: " + e);
        }
    }

    private void join(String name, String option) {
        if (server.m_6846_().m_11255_(name) != null) {
            server.print(name + " is already online.");
            return;
        }
        Connection connection = new Connection();
        if (!NetworkRegistry.handshake(connection, !option.equals("vanilla"))) {
            server.print(name + " was refused: incompatible mod channels.");
            return;
        }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server.m_129880_(OVERWORLD), new GameProfile(id, name),
                option.equals("op") ? 4 : 0, connection);
        server.m_6846_().add(player);
        server.print(name + " joined the game" + (option.equals("vanilla") ? " (client without mods)" : ""));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Forge's config watcher: a changed file is read again and a reloading event follows. */
    private void reloadChangedConfigs() {
        Map<Path, Long> now = configTimes();
        for (ModConfig config : ModLoadingContext.get().configs()) {
            Path file = configDir.resolve(config.getFileName());
            if (!now.getOrDefault(file, 0L).equals(configStamps.getOrDefault(file, 0L))) {
                configStamps.put(file, now.getOrDefault(file, 0L));
                config.load(configDir);
                FMLJavaModLoadingContext.get().getModEventBus().post(new ModConfigEvent.Reloading(config));
            }
        }
    }

    private static Map<Path, Long> configTimes() {
        Map<Path, Long> times = new HashMap<>();
        for (ModConfig config : ModLoadingContext.get().configs()) {
            Path file = configDir.resolve(config.getFileName());
            try {
                times.put(file, Files.getLastModifiedTime(file).toMillis());
            } catch (IOException e) {
                times.put(file, 0L);
            }
        }
        return times;
    }

    /** Prints the overworld's weather when a flag, a timer setting or the rain level changes. */
    private void printWeather() {
        ServerLevel overworld = server.m_129880_(OVERWORLD);
        ServerLevelData data = (ServerLevelData) overworld.m_6106_();
        // Weather printing is extra to a real server; levels are rounded to quarters, so a rain
        // level of 0.37 gives round(1.48) = 1 and shows as 0.25, and a line is printed only when a
        // flag or a rounded level changes, the timers being shown but not compared.
        String shown = String.format(Locale.ROOT, "raining=%s thundering=%s rain level=%.2f thunder level=%.2f",
                data.m_6533_(), data.m_6534_(), Math.round(overworld.m_46722_(1.0F) * 4) / 4.0F,
                Math.round(overworld.thunderLevel() * 4) / 4.0F);
        if (!shown.equals(lastWeather)) {
            lastWeather = shown;
            server.print(String.format(Locale.ROOT, "[Weather] overworld: %s (timers: clear=%d rain=%d thunder=%d)",
                    shown, data.m_6537_(), data.m_6531_(), data.m_6558_()));
        }
    }

    public static void main(String[] args) throws Exception {
        Path workDir = Path.of("").toAbsolutePath();
        DedicatedServer standIn = new DedicatedServer(workDir, System.out::println);
        standIn.start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    standIn.submit(line);
                }
                standIn.submit("stop");
            } catch (IOException e) {
                standIn.submit("stop");
            }
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        standIn.awaitStopped();
        System.exit(0);
    }
}
