// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.item;

import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;

/** An item used on a Pokémon the player picks from the party. */
public interface PokemonSelectingItem {
    boolean canUseOnPokemon(ItemStack stack, Pokemon pokemon);

    InteractionResultHolder<ItemStack> applyToPokemon(ServerPlayer player, ItemStack stack, Pokemon pokemon);

    /** Lets the player pick a Pokémon; the picking screen is not here, so nothing happens. */
    default InteractionResultHolder<ItemStack> use(ServerPlayer player, ItemStack stack) { return InteractionResultHolder.pass(stack); }

    /** Uses the item on a Pokémon in battle; there is no battle engine here. */
    default void applyToBattlePokemon(ServerPlayer player, ItemStack stack, BattlePokemon battlePokemon) {}
}
