/*
 * Connects RCT trainer mobs to the arc_quest dialogue system. The mob implements IDialogueNpc and
 * hands dialogue id lookup and opening to CIVRCTTrainerDialogue. Battles are tied to dialogue:
 * while any player is conversing with the trainer, canBattleAgainst returns false. startBattleWith
 * is cancelled and reopens the interaction unless the dialogue code has authorised that player.
 */
package com.garlania.civ.mixin.rct;

import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;
import com.garlania.civ.integration.rct.CIVRCTTrainerDialogue;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.arcadia.arc_quest.dialogue.api.IDialogueNpc;
import org.arcadia.arc_quest.dialogue.data.DialogueNpcStateManager;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TrainerMob.class, remap = false)
public abstract class TrainerMobMixin implements IDialogueNpc {

    @Inject(method = "canBattleAgainst", at = @At("HEAD"), cancellable = true)
    private void civ$waitForDialogueChoice(Entity opponent, CallbackInfoReturnable<Boolean> cir) {
        // A null state means no dialogue is open. A conversing player blocks battles against every
        // opponent, not only other players.
        DialogueNpcStateManager.State state = DialogueNpcStateManager.get(asEntity());
        if (state != null && state.conversingPlayer() != null) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "startBattleWith(Lnet/minecraft/world/entity/player/Player;)V", at = @At("HEAD"), cancellable = true)
    private void civ$requireDialogueConfirmation(Player player, CallbackInfo ci) {
        TrainerMob trainer = (TrainerMob) (Object) this;
        if (CIVRCTTrainerDialogue.isBattleStartAuthorized(trainer, player)) {
            return;
        }
        // A player that is not a ServerPlayer gets no interaction opened, but the battle is still
        // cancelled.
        if (player instanceof ServerPlayer serverPlayer) {
            CIVRCTTrainerDialogue.openInteraction(trainer, serverPlayer);
        }
        ci.cancel();
    }

    public String getDialogueId(ServerPlayer player) {
        return CIVRCTTrainerDialogue.getDialogueId((TrainerMob) (Object) this, player);
    }

    @Override
    public boolean canDialogueWith(Player player) {
        // A dead player cannot talk. Distance is measured in blocks against the limit from
        // getMaxDialogueDistance.
        return player.isAlive() && player.distanceTo(asEntity()) <= getMaxDialogueDistance();
    }

    public double getMaxDialogueDistance() {
        return 50.0;
    }

    public void startDialogueWith(ServerPlayer player) {
        CIVRCTTrainerDialogue.openInteraction((TrainerMob) (Object) this, player);
    }
}
