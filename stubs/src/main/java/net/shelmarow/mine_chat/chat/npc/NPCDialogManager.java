// Stand-in for MineChat (not available here): only the members this project calls.
package net.shelmarow.mine_chat.chat.npc;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class NPCDialogManager {
    private static final NPCDialogManager INSTANCE = new NPCDialogManager();

    private NPCDialogManager() {}

    public static NPCDialogManager getInstance() { return INSTANCE; }

    public void addNPCDialogQuest(UUID senderId, ServerPlayer player, NPCDialog dialog, boolean notify) {}
}
