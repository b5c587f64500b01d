// Stand-in for Architectury API 13 on NeoForge (not available here): only the members this project calls; it hands on to the NeoForge stand-ins.
package dev.architectury.event;

/** A list of listeners of type T; the invoker calls each in turn. */
public interface Event<T> {
    T invoker();

    void register(T listener);

    void unregister(T listener);

    boolean isRegistered(T listener);
}
