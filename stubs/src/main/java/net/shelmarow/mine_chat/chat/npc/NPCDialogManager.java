// Stand-in for MineChat (not available here): only the members this project calls.
package net.shelmarow.mine_chat.chat.npc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/** Each player's inbox: the dialogs added for them, in order. */
public final class NPCDialogManager {
    private static final NPCDialogManager INSTANCE = new NPCDialogManager();
    private final Map<UUID, List<NPCDialog>> inboxes = new ConcurrentHashMap<>();

    private NPCDialogManager() {}

    public static NPCDialogManager getInstance() { return INSTANCE; }

    public void addNPCDialogQuest(UUID senderId, ServerPlayer player, NPCDialog dialog, boolean notify) {
        inboxes.computeIfAbsent(player.getUUID(), id -> new ArrayList<>()).add(dialog);
    }

    /** The dialogs added for the player, oldest first. */
    public List<NPCDialog> getDialogs(ServerPlayer player) { return List.copyOf(inboxes.getOrDefault(player.getUUID(), List.of())); }
}
