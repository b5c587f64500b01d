// Stand-in for RCT API (Radical Cobblemon Trainers) (not available here): only the members this project calls.
package com.gitlab.srcmc.rctapi.api.models;

import java.util.Set;

/** A Pokémon as a trainer's team describes it; the species and level are kept for the conversion. */
public class PokemonModel {
    private final String species;
    private final int level;

    public PokemonModel(String species, String gender, int level, String nature, String ability, Set<String> moves,
                        StatsModel ivs, StatsModel evs, boolean shiny, String heldItem, Set<String> aspects) {
        this.species = species;
        this.level = level;
    }

    public String getSpecies() { return species; }

    public int getLevel() { return level; }

    public record StatsModel(int hp, int atk, int def, int spa, int spd, int spe) {}
}
