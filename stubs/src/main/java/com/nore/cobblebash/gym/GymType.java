// Stand-in for CobbleBash (not available here): only the members this project calls.
package com.nore.cobblebash.gym;

public enum GymType {
    ROCK("rock");

    private final String id;

    GymType(String id) {
        this.id = id;
    }

    public String getId() { return id; }
}
