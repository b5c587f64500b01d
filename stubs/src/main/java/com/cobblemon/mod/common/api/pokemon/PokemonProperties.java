// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.api.abilities.Ability;
import com.cobblemon.mod.common.api.abilities.AbilityTemplate;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;

import java.util.List;

/**
 * A description of a Pokémon, applied to one or used to make one. Species, level, ability, moves
 * and perfect IVs are applied; nature and held item are kept but not applied here.
 */
public class PokemonProperties {
    private static final Stats[] IV_ORDER = {Stats.HP, Stats.ATTACK, Stats.DEFENCE, Stats.SPECIAL_ATTACK, Stats.SPECIAL_DEFENCE, Stats.SPEED};

    private String species;
    private Integer level;
    private String nature;
    private String ability;
    private String heldItem;
    private Integer minPerfectIVs;
    private List<String> moves;

    public String getSpecies() { return species; }
    public void setSpecies(String species) { this.species = species; }
    public void setLevel(int level) { this.level = level; }
    public void setNature(String nature) { this.nature = nature; }
    public void setAbility(String ability) { this.ability = ability; }
    public void setHeldItem(String heldItem) { this.heldItem = heldItem; }
    public void setMinPerfectIVs(int minPerfectIVs) { this.minPerfectIVs = minPerfectIVs; }
    public void setMoves(List<String> moves) { this.moves = moves; }

    public void apply(Pokemon pokemon) {
        if (species != null) {
            ResourceLocation id = species.contains(":") ? ResourceLocation.parse(species) : ResourceLocation.fromNamespaceAndPath("cobblemon", species);
            if (PokemonSpecies.getByIdentifier(id) != null) pokemon.setSpecies(PokemonSpecies.getByIdentifier(id));
        }
        if (level != null) pokemon.setLevel(level);
        if (ability != null) pokemon.setAbility(new Ability(new AbilityTemplate(ability)));
        if (minPerfectIVs != null) {
            for (int i = 0; i < Math.min(minPerfectIVs, IV_ORDER.length); i++) pokemon.setIV(IV_ORDER[i], 31);
        }
        if (moves != null) {
            pokemon.getMoveSet().clear();
            for (String name : moves) {
                MoveTemplate move = Moves.getByName(name);
                if (move != null) pokemon.getMoveSet().add(move.create());
            }
        }
    }

    /** A new Pokémon with these properties. */
    public Pokemon create() {
        Pokemon pokemon = new Pokemon();
        apply(pokemon);
        return pokemon;
    }

    /** An entity of the registered cobblemon:pokemon type for a new Pokémon with these properties, not yet added to the level. */
    @SuppressWarnings("unchecked")
    public PokemonEntity createEntity(ServerLevel level) {
        EntityType<PokemonEntity> type = (EntityType<PokemonEntity>) BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("cobblemon", "pokemon"));
        return new PokemonEntity(level, create(), type);
    }

    public PokemonEntity createEntity(ServerLevel level, ServerPlayer player) { return createEntity(level); }
}
