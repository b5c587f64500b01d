// Stand-in for MineChat (not available here): only the members this project calls.
package net.shelmarow.mine_chat.chat.npc;

public final class NPCDialogRegister {
    private NPCDialogRegister() {}

    /** The registered dialog with this id, or null. */
    public static NPCDialog getNPCDialog(String id) { return null; }
}
