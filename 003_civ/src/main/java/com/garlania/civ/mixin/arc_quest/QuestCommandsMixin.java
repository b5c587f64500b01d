/*
 * Redirects the QuestProgressHandler.acceptQuest call in QuestCommands' cmdGive and cmdPhase to
 * ArcQuestCommandBypass.acceptQuest. The command therefore uses that helper's boolean result in
 * place of the original one. Because no ordinal is given, each redirect covers every acceptQuest
 * call in its method.
 */
package com.garlania.civ.mixin.arc_quest;

import com.garlania.civ.quest.ArcQuestCommandBypass;

import net.minecraft.server.level.ServerPlayer;

import org.arcadia.arc_quest.command.QuestCommands;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = QuestCommands.class, remap = false)
public abstract class QuestCommandsMixin {

    @Redirect(
            method = "cmdGive",
            at = @At(value = "INVOKE",
                    target = "Lorg/arcadia/arc_quest/quest/logic/QuestProgressHandler;acceptQuest(Lnet/minecraft/server/level/ServerPlayer;Ljava/lang/String;)Z"))
    private static boolean civ$giveQuestWithoutPrerequisites(ServerPlayer player, String questId) {
        return ArcQuestCommandBypass.acceptQuest(player, questId);
    }

    @Redirect(
            method = "cmdPhase",
            at = @At(value = "INVOKE",
                    target = "Lorg/arcadia/arc_quest/quest/logic/QuestProgressHandler;acceptQuest(Lnet/minecraft/server/level/ServerPlayer;Ljava/lang/String;)Z"))
    private static boolean civ$activateQuestWithoutPrerequisites(ServerPlayer player, String questId) {
        // Same substitution for cmdPhase, so a phase command that has to accept its quest first
        // goes through the same helper as cmdGive.
        return ArcQuestCommandBypass.acceptQuest(player, questId);
    }
}
