// Stand-in for Cobblemon Smartphone (not available here): only the members this project calls.
package com.nbp.cobblemon_smartphone.api;

import java.util.ArrayList;
import java.util.List;

/** The registered apps, in order of registration. */
public final class SmartphoneActionRegistry {
    public static final SmartphoneActionRegistry INSTANCE = new SmartphoneActionRegistry();

    private final List<SmartphoneAction> actions = new ArrayList<>();

    private SmartphoneActionRegistry() {}

    public void register(SmartphoneAction action) { actions.add(action); }

    /** The apps the phone shows: the registered ones that are enabled. */
    public List<SmartphoneAction> getEnabledActions() {
        return actions.stream().filter(SmartphoneAction::isEnabled).toList();
    }
}
