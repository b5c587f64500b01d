// Stand-in for MineChat (not available here): only the members this project calls.
package net.shelmarow.mine_chat.chat.npc;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

import net.shelmarow.mine_chat.chat.sender.ChatSender;

/** A scripted chat conversation from an NPC. */
public class NPCDialog {
    public static class Builder {
        private final String id;

        public Builder(String id, ChatSender sender) { this.id = id; }

        public Builder(String id, ChatSender sender, boolean force) { this.id = id; }

        public Builder sendMessage(Component message) { return this; }

        public Builder sendMessage(Component message, List<String> replies) { return this; }

        public Builder sendMessage(Component message, List<String> replies, Consumer<Player> onReply) { return this; }

        public Builder sendPicture(ResourceLocation picture, boolean fullSize) { return this; }

        /** Builds the dialog and registers it under its id (a later build of the same id replaces it). */
        public NPCDialog build() {
            NPCDialog dialog = new NPCDialog();
            NPCDialogRegister.register(id, dialog);
            return dialog;
        }
    }
}
