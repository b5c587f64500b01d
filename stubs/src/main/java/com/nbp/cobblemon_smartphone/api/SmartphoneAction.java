// Stand-in for Cobblemon Smartphone (not available here): only the members this project calls.
package com.nbp.cobblemon_smartphone.api;

/** An app on the smartphone's screen: shown while enabled, run when clicked. */
public interface SmartphoneAction {
    String getId();

    boolean isEnabled();

    void onClick();
}
