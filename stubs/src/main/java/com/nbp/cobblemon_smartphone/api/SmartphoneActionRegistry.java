// Stand-in for Cobblemon Smartphone (not available here): only the members this project calls.
package com.nbp.cobblemon_smartphone.api;

public final class SmartphoneActionRegistry {
    public static final SmartphoneActionRegistry INSTANCE = new SmartphoneActionRegistry();

    private SmartphoneActionRegistry() {}

    public void register(SmartphoneAction action) {}
}
