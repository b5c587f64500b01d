// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.client.render.models.blockbench;

import java.util.Set;

/** Animation state of a model drawn outside the world (in screens). */
public class FloatingState {
    private Set<String> currentAspects = Set.of();

    public void setCurrentAspects(Set<String> aspects) { currentAspects = aspects; }
}
