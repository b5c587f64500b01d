// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.dialogue.api;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** An entity players can talk to. */
public interface IDialogueNpc {
    String getDialogueId(ServerPlayer player);

    Component getDialogueDisplayName();

    void startDialogueWith(ServerPlayer player);

    default boolean canDialogueWith(Player player) {
        return true;
    }

    default boolean shouldLookAtPlayer() {
        return true;
    }

    default boolean shouldStopMoving() {
        return false;
    }

    default DialogueContext buildDialogueContext(ServerPlayer player) {
        return new DialogueContext();
    }

    default Entity asEntity() {
        return (Entity) this;
    }
}
