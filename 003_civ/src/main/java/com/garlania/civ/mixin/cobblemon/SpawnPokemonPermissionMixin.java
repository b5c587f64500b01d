/*
 * Requires the Cobblemon spawn-Pokémon permission level before the spawn command executes. The
 * check runs at the head of execute. A source below the required level gets the generic permission
 * failure message, and the command returns 0 without spawning anything.
 */
package com.garlania.civ.mixin.cobblemon;

import com.cobblemon.mod.common.api.permission.CobblemonPermissions;
import com.cobblemon.mod.common.command.SpawnPokemon;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SpawnPokemon.class, remap = false)
public abstract class SpawnPokemonPermissionMixin {
    @Inject(method = "execute(Lcom/mojang/brigadier/context/CommandContext;Lnet/minecraft/world/phys/Vec3;)I", at = @At("HEAD"), cancellable = true, remap = false)
    private void civ$verifyPermission(CommandContext<CommandSourceStack> context, Vec3 position, CallbackInfoReturnable<Integer> cir) {
        CommandSourceStack source = context.getSource();
        // The required level is read from Cobblemon's permission definition, so changing that
        // permission's level changes this check too.
        int requiredLevel = CobblemonPermissions.getSPAWN_POKEMON().getLevel().getNumericalValue();
        if (!source.hasPermission(requiredLevel)) {
            source.sendFailure(Component.translatable("commands.generic.permission"));
            // Only a failed check sets a result. Otherwise execute continues normally.
            cir.setReturnValue(0);
        }
    }
}
