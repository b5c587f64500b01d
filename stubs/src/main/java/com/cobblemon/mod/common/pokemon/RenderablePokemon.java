// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.pokemon;

import net.minecraft.world.item.ItemStack;

import java.util.Set;

/** What is needed to draw a Pokémon: species, aspects and held item. */
public record RenderablePokemon(Species species, Set<String> aspects, ItemStack heldItem) {
}
