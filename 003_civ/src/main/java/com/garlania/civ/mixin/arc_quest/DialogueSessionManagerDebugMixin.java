package com.garlania.civ.mixin.arc_quest;

import com.garlania.civ.CIVConfig;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.debug.CIVDeveloperMode;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.arcadia.arc_quest.dialogue.api.DialogueContext;
import org.arcadia.arc_quest.dialogue.api.DialogueNode;
import org.arcadia.arc_quest.dialogue.api.DialogueTree;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSession;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSessionManager;
import org.arcadia.arc_quest.npc.spec.NpcInteractionPolicy;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * In single-player with skipping enabled, advances dialogue on its own until a real decision, an
 * end or a stall.
 */
@Mixin(value = DialogueSessionManager.class, remap = false)
public abstract class DialogueSessionManagerDebugMixin {
    @Unique
    private static final int CIV_MAX_DEBUG_ADVANCES = 128;

    /**
     * handleChoice and handleAutoAdvance called from the loop are themselves hooked here. This
     * flag stops them from starting a nested loop.
     */
    @Unique
    private static final ThreadLocal<Boolean> CIV_DEBUG_ADVANCING = ThreadLocal.withInitial(() -> false);

    @Inject(method = "startDialogue(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/world/entity/Entity;Lorg/arcadia/arc_quest/dialogue/api/DialogueTree;Lorg/arcadia/arc_quest/dialogue/api/DialogueContext;Lorg/arcadia/arc_quest/npc/spec/NpcInteractionPolicy;)Lorg/arcadia/arc_quest/dialogue/runtime/DialogueSession;",
            at = @At("RETURN"))
    private void civ$advanceAfterDialogueStarted(ServerPlayer player, Entity npcEntity, DialogueTree tree,
                                                 DialogueContext context, NpcInteractionPolicy interactionPolicy,
                                                 CallbackInfoReturnable<DialogueSession> cir) {
        // A null result means no session was started, so there is nothing to advance.
        if (cir.getReturnValue() != null) {
            civ$advanceToChoiceBranch(player);
        }
    }

    @Inject(method = "handleChoice(Lnet/minecraft/server/level/ServerPlayer;I)V", at = @At("RETURN"))
    private void civ$advanceAfterChoice(ServerPlayer player, int choiceIndex, CallbackInfo ci) {
        civ$advanceToChoiceBranch(player);
    }

    @Inject(method = "handleAutoAdvance(Lnet/minecraft/server/level/ServerPlayer;)V", at = @At("RETURN"))
    private void civ$advanceAfterAutomaticNode(ServerPlayer player, CallbackInfo ci) {
        civ$advanceToChoiceBranch(player);
    }

    @Unique
    private void civ$advanceToChoiceBranch(ServerPlayer player) {
        if (!CIVConfig.isSkipDialogueDelaysEnabled()
                || !CIVDeveloperMode.isSingleplayerPlayer(player)
                || CIV_DEBUG_ADVANCING.get()) {
            return;
        }

        DialogueSessionManager manager = (DialogueSessionManager) (Object) this;
        CIV_DEBUG_ADVANCING.set(true);
        try {
            // Capped at 128 steps so a looping dialogue cannot hang the server thread.
            for (int advances = 0; advances < CIV_MAX_DEBUG_ADVANCES; advances++) {
                DialogueSession active = manager.getSession(player);
                if (active == null || active.isEnded()) {
                    return;
                }

                int choiceCount = active.getVisibleChoices().size();
                // Two or more visible choices need the player, so auto-advance stops there.
                if (choiceCount >= 2) {
                    return;
                }

                DialogueNode previousNode = active.getCurrentNode();
                // A single choice is taken as index 0. No choices means an automatic advance.
                if (choiceCount == 1) {
                    manager.handleChoice(player, 0);
                } else {
                    manager.handleAutoAdvance(player);
                }

                DialogueSession updated = manager.getSession(player);
                if (updated == null || updated.isEnded()) {
                    return;
                }
                // An unchanged node means the step had no effect. Stopping here avoids spinning
                // until the cap.
                if (updated.getCurrentNode() == previousNode) {
                    return;
                }
            }

            // Reached only when all 128 steps advanced without stopping.
            CIVCoreMod.LOGGER.warn("[DeveloperMode] Stopped fast dialogue after {} automatic advances for {}",
                    CIV_MAX_DEBUG_ADVANCES, player.getGameProfile().getName());
        } finally {
            // Cleared in finally so an exception does not leave fast-advance blocked on this
            // thread.
            CIV_DEBUG_ADVANCING.set(false);
        }
    }
}
