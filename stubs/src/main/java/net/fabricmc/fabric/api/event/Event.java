// Stand-in for Fabric API's Event: a list of listeners and an invoker that calls them in registration order.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Event<T> {
    private final Class<? super T> type;
    private final Function<T[], T> invokerFactory;
    private final List<T> listeners = new ArrayList<>();
    private volatile T invoker;

    /** An event whose invoker the factory builds from the array of listeners, rebuilt on each registration. */
    public Event(Class<? super T> type, Function<T[], T> invokerFactory) {
        this.type = type;
        this.invokerFactory = invokerFactory;
        this.invoker = invokerFactory.apply(snapshot());
    }

    /** The listener that calls every registered listener, in the order they were registered. */
    public T invoker() {
        return invoker;
    }

    public synchronized void register(T listener) {
        listeners.add(listener);
        invoker = invokerFactory.apply(snapshot());
    }

    @SuppressWarnings("unchecked")
    private T[] snapshot() {
        return listeners.toArray((T[]) Array.newInstance(type, 0));
    }
}
