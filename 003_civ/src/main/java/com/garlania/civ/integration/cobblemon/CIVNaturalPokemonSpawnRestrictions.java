package com.garlania.civ.integration.cobblemon;

import com.cobblemon.mod.common.api.spawning.detail.PokemonSpawnDetail;
import com.cobblemon.mod.common.api.spawning.detail.SpawnPool;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.quest.legendary.CIVLegendaryQuestCatalog;

import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Keeps the legendary and mythical species of the legendary questline out of natural spawning:
 * the story hands them out through its own quests and scenes.
 */
public final class CIVNaturalPokemonSpawnRestrictions {
    /**
     * Species paths of every portrait in the legendary catalog, e.g. "mewtwo".
     */
    private static final Set<String> RESTRICTED_SPECIES = CIVLegendaryQuestCatalog.all().stream()
            .flatMap(entry -> entry.portraits().stream())
            .map(CIVLegendaryQuestCatalog.Portrait::speciesPath)
            .collect(Collectors.toUnmodifiableSet());

    private CIVNaturalPokemonSpawnRestrictions() {
    }

    /**
     * Removes every Pokémon spawn detail whose species is restricted, before the pool is
     * precalculated. The species may be written with or without a namespace.
     */
    public static void filterWorldSpawnPool(SpawnPool pool) {
        int before = pool.getDetails().size();
        pool.getDetails().removeIf(detail -> detail instanceof PokemonSpawnDetail pokemon
                && isRestricted(pokemon.getPokemon().getSpecies()));
        CIVCoreMod.LOGGER.info("[SpawnRestrictions] Removed {} restricted natural spawns", before - pool.getDetails().size());
    }

    private static boolean isRestricted(String species) {
        if (species == null) {
            return false;
        }
        String path = species.substring(species.indexOf(':') + 1).toLowerCase(Locale.ROOT);
        return RESTRICTED_SPECIES.contains(path);
    }
}
