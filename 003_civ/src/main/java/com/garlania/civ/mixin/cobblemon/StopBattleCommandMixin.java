/*
 * Hands the target of a successful stop-battle command to the story-battle recovery in
 * PlayerEvents. The hook runs when execute returns and does not alter its result. It acts only on
 * a return of 1 and resolves the player from the command's player argument.
 */
package com.garlania.civ.mixin.cobblemon;

import com.cobblemon.mod.common.command.StopBattleCommand;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.garlania.civ.events.PlayerEvents;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = StopBattleCommand.class, remap = false)
public abstract class StopBattleCommandMixin {

    /**
     * /stopbattle 成功执行后，为目标玩家调用 PlayerEvents.recoverStoryBattleAfterCommandStop 处理被中止的剧情战斗。
     */
    @Inject(method = "execute", at = @At("RETURN"))
    private void civ$recoverStoppedStoryBattle(CommandContext<CommandSourceStack> context, CallbackInfoReturnable<Integer> cir) {
        // Any result other than exactly 1, including 0 and larger counts, skips recovery.
        if (cir.getReturnValueI() != 1) {
            return;
        }

        // If resolving the player argument throws CommandSyntaxException, recovery is skipped
        // without an error, and the command's own result stands.
        try {
            ServerPlayer target = EntityArgument.getPlayer(context, "player");
            PlayerEvents.recoverStoryBattleAfterCommandStop(target);
        } catch (CommandSyntaxException ignored) {
        }
    }
}
