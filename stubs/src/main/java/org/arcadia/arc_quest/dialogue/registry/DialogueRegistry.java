// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.dialogue.registry;

import net.minecraft.world.entity.EntityType;
import org.arcadia.arc_quest.dialogue.api.DialogueTree;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** The registered dialogue trees by id, and the dialogue bound to each NPC entity type. */
public final class DialogueRegistry {
    public static final DialogueRegistry INSTANCE = new DialogueRegistry();

    private final Map<String, DialogueTree> trees = new LinkedHashMap<>();
    private final Map<EntityType<?>, String> entityBindings = new LinkedHashMap<>();

    private DialogueRegistry() {
    }

    public void register(DialogueTree tree) {
        trees.put(tree.dialogueId(), tree);
    }

    public DialogueTree get(String dialogueId) {
        return trees.get(dialogueId);
    }

    public Collection<DialogueTree> getAll() {
        return trees.values();
    }

    public void bindEntity(EntityType<?> type, String dialogueId) {
        entityBindings.put(type, dialogueId);
    }

    /** The dialogue id bound to the entity type, or null. */
    public String getBoundDialogue(EntityType<?> type) {
        return entityBindings.get(type);
    }
}
