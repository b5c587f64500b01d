/*
 * Holds the block register for the "incandescentveritycore" namespace and registers a single
 * block, "pokemon_box", which is built by PokemonBoxBlock's constructor.
 */
package com.garlania.civ.block;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredRegister;

public class CIVBlocks {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "incandescentveritycore");

    public static final Supplier<Block> POKEMON_BOX = BLOCKS.register("pokemon_box", PokemonBoxBlock::new);
}
