// Stand-in for MineChat (not available here): only the members this project calls.
package net.shelmarow.mine_chat.chat.sender;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/** Who a chat message comes from. */
public class ChatSender {
    private final UUID uuid;

    public ChatSender(UUID uuid, String nameKey, ResourceLocation head, SenderType type) {
        this.uuid = uuid;
    }

    public UUID getUuid() { return uuid; }

    public void setCustomHead(boolean customHead) {}
}
