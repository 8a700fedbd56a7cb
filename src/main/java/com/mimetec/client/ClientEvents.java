package com.mimetec.client;

import com.mimetec.snow.SnowOverride;
import com.mimetec.snow.VisualState;

import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * Client-side event listeners, registered on the game event bus.
 */
public final class ClientEvents {

    private ClientEvents() {
    }

    /**
     * Listens on the game bus, not the mod bus, because logging out is a gameplay event.
     */
    public static void register() {
        MinecraftForge.EVENT_BUS.addListener(ClientEvents::onLoggingOut);
    }

    /** Resets the client-side weather visuals when leaving a world. */
    private static void onLoggingOut(
            ClientPlayerNetworkEvent.LoggingOut event) {
        // Both are cleared so visuals from one world do not carry into the next world or server.
        SnowOverride.reset();
        VisualState.reset();
    }
}
