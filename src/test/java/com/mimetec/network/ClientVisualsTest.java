/*
 * Sends a visuals packet through encode, decode and handle, checks the snow flag, the stored
 * visuals and three level renderer mixin handlers, and then checks that a logout event brings
 * vanilla back. With the values sent, the rain fall speed 32 becomes 16, the snow fall speed 512
 * becomes 1024 and the snow loop mask 511 becomes 1023.
 */
package com.mimetec.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mimetec.client.ClientEvents;
import com.mimetec.mixin.client.LevelRendererMixin;
import com.mimetec.snow.SnowOverride;
import com.mimetec.snow.VisualState;
import com.mimetec.weather.PrecipitationVisuals;

import java.lang.reflect.Method;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;

/** The visual state packet as a modded client receives it, rendered and reset on logout. */
class ClientVisualsTest {

    /**
     * Calls the first declared method with this name on an empty anonymous mixin and returns its
     * result; an unknown name fails with the name as the message.
     */
    private static Object render(String handler, Object vanilla) throws Exception {
        LevelRendererMixin mixin = new LevelRendererMixin() { };
        for (Method m : LevelRendererMixin.class.getDeclaredMethods()) {
            if (m.getName().equals(handler)) {
                m.setAccessible(true);
                return m.invoke(mixin, vanilla);
            }
        }
        throw new AssertionError(handler);
    }

    @Test
    void receivedPacketSetsFallSpeedAndSnowPeriodUntilLogout() throws Exception {
        PrecipitationVisuals sent = new PrecipitationVisuals(0.5F, 2F, 0.5F);
        FriendlyByteBuf buf = new FriendlyByteBuf();
        MimeTecNetwork.WeatherVisualsPacket.encode(new MimeTecNetwork.WeatherVisualsPacket(true, sent), buf);
        // Decoding the encoded buffer and handling the result with no context covers the whole
        // receive path.
        MimeTecNetwork.WeatherVisualsPacket.handle(MimeTecNetwork.WeatherVisualsPacket.decode(buf.flip()), null);

        assertTrue(SnowOverride.isSnowing());
        assertEquals(sent, VisualState.get());
        assertEquals(16.0F, render("mimetec$rainFallSpeed", 32.0F));
        assertEquals(1023, render("mimetec$snowLoopMask", 511));
        assertEquals(1024.0F, render("mimetec$snowFallSpeed", 512.0F));

        // The listener must be registered before the event is posted, or the logout would change
        // nothing.
        ClientEvents.register();
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        assertFalse(SnowOverride.isSnowing());
        assertEquals(PrecipitationVisuals.VANILLA, VisualState.get());
        // After the reset, the rain handler returns the vanilla speed unchanged.
        assertEquals(32.0F, render("mimetec$rainFallSpeed", 32.0F));
    }
}
