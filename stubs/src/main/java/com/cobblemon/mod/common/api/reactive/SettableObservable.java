// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.reactive;

/** A value that can be read and replaced. */
public class SettableObservable<T> {
    private T value;

    public SettableObservable(T value) { this.value = value; }

    public T get() { return value; }
    public void set(T value) { this.value = value; }
}
