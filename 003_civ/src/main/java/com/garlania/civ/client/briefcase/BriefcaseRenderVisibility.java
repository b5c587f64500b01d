/*
 * Decides whether the client should skip drawing one block: a Pokémon box block at the stored
 * research-institute position, seen in the research institute dimension, once the player's
 * briefcaseStarterChosen value is true.
 */
package com.garlania.civ.client.briefcase;

import com.garlania.civ.block.CIVBlocks;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.worldgen.CIVDimensions;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public final class BriefcaseRenderVisibility {
    private BriefcaseRenderVisibility() {
    }

    public static boolean shouldHide(BlockState state, BlockPos pos) {
        Minecraft minecraft = Minecraft.getInstance();
        // The null checks come first so the dimension and player-data lookups only run with a
        // world and player loaded; any failed condition stops the rest.
        return minecraft.player != null
                && minecraft.level != null
                && CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY.equals(minecraft.level.dimension())
                && CIVPlayerDataManager.briefcaseStarterChosen.get(minecraft.player)
                && pos.equals(WorldUtils.pokemonBoxResearchInstitute)
                && state.is(CIVBlocks.POKEMON_BOX.get());
    }
}
