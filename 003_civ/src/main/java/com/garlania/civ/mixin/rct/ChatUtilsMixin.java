/*
 * Lets the dialogue integration take over trainer chat lines. At the start of ChatUtils.reply, the
 * trainer, target player and context strings go to CIVRCTTrainerDialogue.handleNativeReply. When
 * that returns true, the native reply is cancelled.
 */
package com.garlania.civ.mixin.rct;

import com.gitlab.srcmc.rctmod.api.utils.ChatUtils;
import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;
import com.garlania.civ.integration.rct.CIVRCTTrainerDialogue;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ChatUtils.class, remap = false)
public abstract class ChatUtilsMixin {

    @SuppressWarnings("deprecation")
    @Inject(method = "reply(Lcom/gitlab/srcmc/rctmod/world/entities/TrainerMob;Lnet/minecraft/world/entity/player/Player;[Ljava/lang/String;)V",
            at = @At("HEAD"),
            cancellable = true)
    private static void civ$useArcQuestDialogue(TrainerMob source, Player target, String[] contexts, CallbackInfo ci) {
        // A false result falls through to RCT's normal reply, so contexts the integration does not
        // handle still produce the default dialogue.
        if (CIVRCTTrainerDialogue.handleNativeReply(source, target, contexts)) {
            ci.cancel();
        }
    }
}
