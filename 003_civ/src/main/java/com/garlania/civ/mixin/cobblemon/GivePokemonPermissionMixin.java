/*
 * Gates Cobblemon's give-Pokémon command on the caller's permission level before the command runs.
 * The injected check reads the command's parsed literal nodes to tell whether the self form or the
 * other-player form was typed. It then picks the matching Cobblemon permission. If the source's
 * level is too low, it cancels execution with a zero result.
 */
package com.garlania.civ.mixin.cobblemon;

import com.cobblemon.mod.common.api.permission.CobblemonPermissions;
import com.cobblemon.mod.common.api.permission.Permission;
import com.cobblemon.mod.common.command.GivePokemon;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedCommandNode;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = GivePokemon.class, remap = false)
public abstract class GivePokemonPermissionMixin {
    @Inject(method = "execute(Lcom/mojang/brigadier/context/CommandContext;Lnet/minecraft/server/level/ServerPlayer;)I", at = @At("HEAD"), cancellable = true, remap = false)
    private void civ$verifyPermission(CommandContext<CommandSourceStack> context, ServerPlayer target, CallbackInfoReturnable<Integer> cir) {
        CommandSourceStack source = context.getSource();
        // The self permission applies only when a self-form literal is found. Anything else falls
        // back to the other-player permission.
        Permission permission = isSelfCommand(context) ? CobblemonPermissions.getGIVE_POKEMON_SELF() : CobblemonPermissions.getGIVE_POKEMON_OTHER();
        // Only the numeric level of the Cobblemon permission is compared, against the source's
        // vanilla permission level.
        if (!source.hasPermission(permission.getLevel().getNumericalValue())) {
            source.sendFailure(Component.translatable("commands.generic.permission"));
            // Setting the return value at HEAD cancels execute, so no Pokémon is given and the
            // command reports 0.
            cir.setReturnValue(0);
        }
    }

    /**
     * Scans nodes in parse order and returns on the first recognised literal. For example,
     * "/pokegive pikachu" yields true at the first node and "/givepokemonother Steve pikachu"
     * yields false. When no recognised literal appears, the result is also false.
     */
    private static boolean isSelfCommand(CommandContext<CommandSourceStack> context) {
        for (ParsedCommandNode<CommandSourceStack> node : context.getNodes()) {
            String name = node.getNode().getName();
            if ("givepokemon".equals(name) || "pokegive".equals(name)) {
                return true;
            }
            if ("givepokemonother".equals(name) || "pokegiveother".equals(name)) {
                return false;
            }
        }

        return false;
    }
}
