// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.reactive;

import com.cobblemon.mod.common.api.Priority;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

/** Subscribers of one kind of event, run by priority (highest first, then in order of subscription). */
public class EventObservable<T> {
    private record Subscriber<T>(Priority priority, Consumer<T> handler) {}

    private final List<Subscriber<T>> subscribers = new ArrayList<>();

    public ObservableSubscription<T> subscribe(Priority priority, Consumer<T> handler) {
        Subscriber<T> subscriber = new Subscriber<>(priority, handler);
        subscribers.add(subscriber);
        subscribers.sort(Comparator.comparing(Subscriber::priority));
        return new ObservableSubscription<>() { };
    }

    public ObservableSubscription<T> subscribe(Consumer<T> handler) { return subscribe(Priority.NORMAL, handler); }

    /** Hands the events to every subscriber. */
    @SafeVarargs
    public final void post(T... events) {
        for (T event : events) {
            for (Subscriber<T> subscriber : List.copyOf(subscribers)) subscriber.handler.accept(event);
        }
    }

    /** Same as {@link #post}. */
    @SafeVarargs
    public final void emit(T... events) { post(events); }
}
