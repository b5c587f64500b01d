// Stand-in for RCT API (Radical Cobblemon Trainers) (not available here): only the members this project calls.
package com.gitlab.srcmc.rctapi.api.models;

import java.util.Set;

public class PokemonModel {
    public PokemonModel(String species, String gender, int level, String nature, String ability, Set<String> moves,
                        StatsModel ivs, StatsModel evs, boolean shiny, String heldItem, Set<String> aspects) {}

    public record StatsModel(int hp, int atk, int def, int spa, int spd, int spe) {}
}
