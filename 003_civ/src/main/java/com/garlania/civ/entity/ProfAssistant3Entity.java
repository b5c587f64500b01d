/*
 * Assistant NPC that holds a fishing rod and takes its dialogue from the fishing side quest.
 * Conversation is gated by a per-player display flag. Like the other assistants, the server
 * periodically returns it to a stored position.
 */
package com.garlania.civ.entity;

import com.cobblemon.mod.common.CobblemonItems;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.quest.sidequest.CIVFishingSideQuestSetup;
import com.garlania.civ.util.WorldUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ProfAssistant3Entity extends CIVNPCEntity {
    public ProfAssistant3Entity(EntityType<? extends ProfAssistant3Entity> entityType, Level world) {
        super(entityType, world);

        // The rod is equipped in the constructor, so every new instance holds it. A drop chance of
        // 0 keeps the rod from dropping when the entity dies.
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(CobblemonItems.POKE_ROD));
        this.setDropChance(EquipmentSlot.MAINHAND, 0);
    }

    @Override
    public Component getTypeName() {
        return Component.translatable("entity.incandescentveritycore.prof_assistant");
    }

    @Override
    public String getDialogueId(ServerPlayer serverPlayer) {
        // All dialogue branching for this NPC is done by the fishing side quest.
        return CIVFishingSideQuestSetup.getAssistantDialogueId(serverPlayer);
    }

    @Override
    public boolean canDialogueWith(Player player) {
        // The display flag must be true, and the parent's own check must also pass.
        return CIVPlayerDataManager.displayProfAssistant3ResearchInstitute.get(player) && super.canDialogueWith(player);
    }

    @Override
    public void tick() {
        super.tick();

        if (!level().isClientSide && shouldAutoResetPosition()) {
            // Server-only and gated by shouldAutoResetPosition. The stored position is read and
            // compared only when tickCount is a multiple of 100.
            if (this.tickCount % 100 == 0) {
                BlockPos pos = WorldUtils.profAssistant3ResearchInstitute;
                if (needsPositionReset(pos)) {
                    resetPosition(pos);
                }
            }
        }
    }
}
