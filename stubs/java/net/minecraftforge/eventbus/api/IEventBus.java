/*
 * Stand-in for Forge 47 (the host): only what Weather Tracker and the server stand-in call. Not
 * Forge's code.
 */
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

/** Listeners by event type. */
public interface IEventBus {

    /** Adds a listener for the event type that the consumer takes. */
    <T extends Event> void addListener(Consumer<T> listener);

    /** Hands the event to every listener of its type. */
    void post(Event event);

    /** A new bus, backed by the served net.neoforged bus that resolves a listener's type. */
    static IEventBus create() {
        net.neoforged.bus.api.IEventBus bus = net.neoforged.bus.api.BusBuilder.builder().build();
        return new IEventBus() {
            @Override
            public <T extends Event> void addListener(Consumer<T> listener) {
                bus.addListener(listener);
            }

            @Override
            public void post(Event event) {
                bus.post(event);
            }
        };
    }
}
