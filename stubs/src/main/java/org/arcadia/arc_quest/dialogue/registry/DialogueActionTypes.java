// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.dialogue.registry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSession;

import java.util.LinkedHashMap;
import java.util.Map;

/** The handlers of custom dialogue actions, by type. */
public final class DialogueActionTypes {
    private static final Map<ResourceLocation, Handler> HANDLERS = new LinkedHashMap<>();

    private DialogueActionTypes() {
    }

    public static void register(ResourceLocation type, Handler handler) {
        HANDLERS.put(type, handler);
    }

    public static Handler get(ResourceLocation type) {
        return HANDLERS.get(type);
    }

    @FunctionalInterface
    public interface Handler {
        void run(ServerPlayer player, DialogueSession session, Object data);
    }
}
