// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.dialogue.api;

import net.minecraft.resources.ResourceLocation;

/** An action a choice carries out. */
public interface DialogueAction {

    /** Runs the action type registered under type (DialogueActionTypes), with data. */
    record Custom(ResourceLocation type, Object data) implements DialogueAction {
    }
}
