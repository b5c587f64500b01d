/*
 * Makes every vanilla villager act as a dialogue NPC of the arc_quest dialogue API. The dialogue
 * id, the permission check and the start of a conversation are all delegated to
 * CIVVillagerDialogueSetup, which receives the villager itself. getDialogueId ignores which player
 * asks.
 */
package com.garlania.civ.mixin.minecraft;

import com.garlania.civ.quest.decorative.CIVVillagerDialogueSetup;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;

import org.arcadia.arc_quest.dialogue.api.IDialogueNpc;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(Villager.class)
public abstract class VillagerDialogueMixin implements IDialogueNpc {

    public String getDialogueId(ServerPlayer player) {
        return CIVVillagerDialogueSetup.getDialogueId((Villager) (Object) this);
    }

    @Override
    public boolean canDialogueWith(Player player) {
        return CIVVillagerDialogueSetup.canDialogueWith((Villager) (Object) this, player);
    }

    public double getMaxDialogueDistance() {
        // A fixed limit for every villager, independent of the player or of the villager's state.
        return 50;
    }

    public void startDialogueWith(ServerPlayer player) {
        CIVVillagerDialogueSetup.startDialogue((Villager) (Object) this, player);
    }
}
