// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.item.battle;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** An item usable from the bag in battle. */
public interface BagItem {
    String getItemName();

    /** What is left after use (for example an empty bottle), or null. */
    Item getReturnItem();

    boolean canUse(ItemStack stack, PokemonBattle battle, BattlePokemon target);

    /** The action line for the battle engine. */
    String getShowdownInput(BattleActor actor, BattlePokemon target, String targetActorId);
}
