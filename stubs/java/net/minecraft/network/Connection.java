/*
 * Stand-in for Minecraft 1.20.1 (the host): only what Weather Tracker and the server stand-in call,
 * under the SRG names the mod uses. Not Mojang's code.
 */
package net.minecraft.network;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** A player's network connection and the mod channels its client has. */
public class Connection {
    private final Set<String> channels = ConcurrentHashMap.newKeySet();

    public void addChannel(String channel) {
        channels.add(channel);
    }

    public boolean hasChannel(String channel) {
        return channels.contains(channel);
    }
}
