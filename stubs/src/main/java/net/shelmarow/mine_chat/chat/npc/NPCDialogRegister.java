// Stand-in for MineChat (not available here): only the members this project calls.
package net.shelmarow.mine_chat.chat.npc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The built dialogs by id. */
public final class NPCDialogRegister {
    private static final Map<String, NPCDialog> DIALOGS = new ConcurrentHashMap<>();

    private NPCDialogRegister() {}

    static void register(String id, NPCDialog dialog) { DIALOGS.put(id, dialog); }

    /** The registered dialog with this id, or null. */
    public static NPCDialog getNPCDialog(String id) { return DIALOGS.get(id); }
}
