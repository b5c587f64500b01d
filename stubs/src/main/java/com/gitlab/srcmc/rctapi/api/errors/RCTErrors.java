// Stand-in for RCT API (Radical Cobblemon Trainers) (not available here): only the members this project calls.
package com.gitlab.srcmc.rctapi.api.errors;

/** Collects conversion errors; check() throws the first one. None are collected here. */
public class RCTErrors<E extends Exception> {
    public static <E extends Exception> RCTErrors<E> create() { return new RCTErrors<>(); }

    public void check() {}
}
