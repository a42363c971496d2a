// Stand-in for Fabric API's EventFactory: makes events whose invoker is built over the listeners in registration order.
package net.fabricmc.fabric.api.event;

import java.util.function.Function;

public final class EventFactory {
    private EventFactory() {
    }

    /** An event whose invoker the factory builds from the array of listeners, rebuilt on each registration. */
    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new Event<>(type, invokerFactory);
    }
}
