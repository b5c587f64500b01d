// Stand-in for Balm 21.0 (not available here): only the members this project calls.
package net.blay09.mods.balm.api.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Balm's own event dispatch: listeners by event class; fireEvent hands an event to them. */
public class BalmEvents {
    private final Map<Class<?>, List<Consumer<?>>> listeners = new ConcurrentHashMap<>();

    public <T> void onEvent(Class<T> eventClass, Consumer<T> listener) {
        listeners.computeIfAbsent(eventClass, c -> new CopyOnWriteArrayList<>()).add(listener);
    }

    @SuppressWarnings("unchecked")
    public <T> void fireEvent(T event) {
        for (Consumer<?> listener : listeners.getOrDefault(event.getClass(), List.of())) ((Consumer<T>) listener).accept(event);
    }
}
