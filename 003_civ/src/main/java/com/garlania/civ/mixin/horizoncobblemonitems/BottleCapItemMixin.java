/*
 * Wraps applyToPokemon of both bottle cap item classes so that the entire original call runs
 * inside doThenEmit on the Pokémon's IVs. That call runs the block and then emits, so the IV
 * writes a cap makes are reported once after the item logic finishes, not inside it.
 */
package com.garlania.civ.mixin.horizoncobblemonitems;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import deuli.newdawn.horizoncobblemonitems.item.BottleCapItem;
import deuli.newdawn.horizoncobblemonitems.item.WoodenBottleCapItem;

import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;

@Mixin({BottleCapItem.class, WoodenBottleCapItem.class})
public abstract class BottleCapItemMixin {

    @WrapMethod(method = "applyToPokemon")
    private InteractionResultHolder<ItemStack> civ$batchIvUpdates(ServerPlayer player, ItemStack stack, Pokemon pokemon, Operation<InteractionResultHolder<ItemStack>> original) {
        // The lambda cannot assign a local variable and must return Unit, so the item's result is
        // carried out through this holder.
        AtomicReference<InteractionResultHolder<ItemStack>> result = new AtomicReference<>();
        pokemon.getIvs().doThenEmit(() -> {
            result.set(original.call(player, stack, pokemon));
            // Unit.INSTANCE only satisfies the Kotlin function's return type.
            return Unit.INSTANCE;
        });
        return result.get();
    }
}
