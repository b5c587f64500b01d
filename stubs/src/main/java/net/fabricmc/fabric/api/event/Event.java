// Stand-in for Fabric API (net.fabricmc.fabric-api) (not available here): only the members this project calls.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/** Listeners of type T; the invoker, built from them, calls them in turn. */
public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final Function<List<T>, T> invokerFactory;

    public Event(Function<List<T>, T> invokerFactory) {
        this.invokerFactory = invokerFactory;
    }

    public void register(T listener) { listeners.add(listener); }

    public T invoker() { return invokerFactory.apply(listeners); }
}
