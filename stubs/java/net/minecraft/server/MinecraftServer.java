/*
 * Stand-in for Minecraft 1.20.1 (the host): only what Weather Tracker and the server stand-in call,
 * under the SRG names the mod uses. Not Mojang's code.
 */
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

/**
 * The server: a world folder, levels by dimension, the player list, and a server thread that runs
 * queued tasks each tick. What a person would see goes to the output.
 */
public class MinecraftServer implements Executor {
    private final Path worldDir;
    private final Consumer<String> output;
    private final PlayerList playerList = new PlayerList(this);
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private volatile Thread serverThread;
    private volatile boolean running;
    private volatile boolean stopped;
    private volatile int tickCount;

    public MinecraftServer(Path worldDir, Consumer<String> output) {
        this.worldDir = worldDir;
        this.output = output;
    }

    public void addLevel(ServerLevel level) {
        levels.put(level.m_46472_(), level);
    }

    /** Prints a line for the person at the console. */
    public void print(String line) {
        output.accept(line);
    }

    /** Marks the calling thread as the server thread and the server as running. */
    public void startOnThisThread() {
        serverThread = Thread.currentThread();
        running = true;
    }

    /** One tick: count it, run the queued tasks, advance each level's weather. */
    public void tick() {
        tickCount++;
        Runnable task;
        while ((task = tasks.poll()) != null) {
            try {
                task.run();
            } catch (RuntimeException e) {
                print("[Server thread/ERROR] Task failed: " + e);
            }
        }
        levels.values().forEach(ServerLevel::advanceWeatherCycle);
    }

    public void halt() {
        running = false;
        stopped = true;
    }

    public boolean m_130010_() {
        return running;
    }

    public boolean m_129918_() {
        return stopped;
    }

    public void m_6937_(TickTask task) {
        tasks.add(task);
    }

    /** Runs at once on the server thread, otherwise queues for it. */
    @Override
    public void execute(Runnable task) {
        if (m_18695_()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public boolean m_18695_() {
        return Thread.currentThread() == serverThread;
    }

    public int m_129921_() {
        return tickCount;
    }

    public Path m_129843_(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public String[] m_7641_() {
        return playerList.m_11314_().stream().map(p -> p.m_36316_().getName()).toArray(String[]::new);
    }
}
