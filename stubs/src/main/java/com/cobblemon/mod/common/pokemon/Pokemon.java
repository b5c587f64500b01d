// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.abilities.Ability;
import com.cobblemon.mod.common.api.mark.Mark;
import com.cobblemon.mod.common.api.moves.MoveSet;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.reactive.SettableObservable;
import com.cobblemon.mod.common.api.storage.StoreCoordinates;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * One Pokémon: species, level, EVs and IVs, health, aspects, moves, and the party it is in.
 * Stats follow the games' formula from the form's base stat, the IV, the EV and the level (no nature).
 */
public class Pokemon {
    public static final Companion Companion = new Companion();
    private static final Stats[] PERMANENT = {Stats.HP, Stats.ATTACK, Stats.DEFENCE, Stats.SPECIAL_ATTACK, Stats.SPECIAL_DEFENCE, Stats.SPEED};

    private UUID uuid = UUID.randomUUID();
    private Species species;
    private int level = 1;
    private String nickname;
    private final EVs evs = new EVs();
    private final EVs ivs = new EVs();
    private PlayerPartyStore store;
    private boolean shiny;
    private boolean gmaxFactor;
    private int friendship;
    /** Null while at full health. */
    private Integer currentHealth;
    private Set<String> forcedAspects = new HashSet<>();
    private Set<String> aspects = new HashSet<>();
    private final MoveSet moveSet = new MoveSet();
    private Ability ability;
    private final Set<Mark> marks = new HashSet<>();
    private Mark activeMark;
    private PokemonEntity entity;
    private ItemStack heldItem = ItemStack.EMPTY;
    private final CompoundTag persistentData = new CompoundTag();
    private final SettableObservable<StoreCoordinates> storeCoordinates = new SettableObservable<>(null);

    public UUID getUuid() { return uuid; }
    public Species getSpecies() { return species; }
    /** Sets the species; the entity, if any, sends it to the clients. */
    public void setSpecies(Species species) {
        this.species = species;
        if (entity != null) entity.getEntityData().set(PokemonEntity.Companion.getSPECIES(), species);
    }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public EVs getEvs() { return evs; }
    public EVs getIvs() { return ivs; }
    public void setEV(Stat stat, int value) { evs.set(stat, value); }
    public void setIV(Stat stat, int value) { ivs.set(stat, value); }
    public boolean getShiny() { return shiny; }
    public void setShiny(boolean shiny) { this.shiny = shiny; }
    public boolean getGmaxFactor() { return gmaxFactor; }
    public void setGmaxFactor(boolean gmaxFactor) { this.gmaxFactor = gmaxFactor; }
    public void setFriendship(int friendship, boolean coerceSafe) { this.friendship = Math.max(0, friendship); }
    public String getOriginalTrainerName() { return null; }

    /** Data that mods keep on the Pokémon. */
    public CompoundTag getPersistentData() { return persistentData; }

    /** Kotlin's name for the internal held-item setter. */
    public void setHeldItem$common(ItemStack stack) { heldItem = stack; }

    /** The nickname, or else the species' name. */
    public MutableComponent getDisplayName(boolean showTitle) {
        if (nickname != null) return Component.literal(nickname);
        return Component.literal(species == null ? "?" : species.getName());
    }

    /** The party that holds this Pokémon, set when it is added to one. */
    public void setStore(PlayerPartyStore store) { this.store = store; }

    public UUID getOwnerUUID() { return store == null ? null : store.getPlayerUUID(); }

    /** The owner, while the owner is online. */
    public ServerPlayer getOwnerPlayer() { return store == null ? null : store.getOnlinePlayer(); }

    public SettableObservable<StoreCoordinates> getStoreCoordinates() { return storeCoordinates; }

    /** The entity sent out for this Pokémon, or null. */
    public PokemonEntity getEntity() { return entity; }
    public void setEntity(PokemonEntity entity) { this.entity = entity; }

    public FormData getForm() { return species == null ? new FormData(null, null) : species.getForm(aspects); }

    public Iterable<ElementalType> getTypes() {
        FormData form = getForm();
        return Stream.of(form.getPrimaryType(), form.getSecondaryType()).filter(Objects::nonNull).toList();
    }

    public int getStat(Stat stat) {
        int base = getForm().getBaseStats().getOrDefault(stat, 0);
        int raw = (2 * base + ivs.getOrDefault(stat) + evs.getOrDefault(stat) / 4) * level / 100;
        return stat == Stats.HP ? raw + level + 10 : raw + 5;
    }
    public int getMaxHealth() { return getStat(Stats.HP); }
    public int getCurrentHealth() { return currentHealth == null ? getMaxHealth() : currentHealth; }
    public void setCurrentHealth(int health) { currentHealth = Math.max(0, Math.min(health, getMaxHealth())); }
    public boolean isFullHealth() { return getCurrentHealth() >= getMaxHealth(); }
    public boolean isFainted() { return currentHealth != null && currentHealth <= 0; }

    public void heal() {
        currentHealth = null;
        moveSet.heal();
    }

    public Set<String> getForcedAspects() { return forcedAspects; }
    public void setForcedAspects(Set<String> forcedAspects) { this.forcedAspects = new HashSet<>(forcedAspects); }
    public Set<String> getAspects() { return aspects; }

    /** Recomputes the aspects; here they are the forced ones. */
    public void updateAspects() { aspects = new LinkedHashSet<>(forcedAspects); }

    public MoveSet getMoveSet() { return moveSet; }

    /** Fills the moveset from the learnset in Cobblemon; here the moveset stays as it is. */
    public void initializeMoveset(boolean preferLatest) {}

    public Ability getAbility() { return ability; }
    public void setAbility(Ability ability) { this.ability = ability; }

    /** Gives (or takes) a mark. */
    public void exchangeMark(Mark mark, boolean add) { if (add) marks.add(mark); else marks.remove(mark); }
    public Set<Mark> getMarks() { return marks; }
    public void setActiveMark(Mark mark) { activeMark = mark; }

    /** Writes species, level, identity, looks, aspects, EVs and IVs into the tag. */
    public CompoundTag saveToNBT(HolderLookup.Provider registries, CompoundTag tag) {
        tag.putUUID("UUID", uuid);
        if (species != null) tag.putString("Species", species.getResourceIdentifier().toString());
        tag.putInt("Level", level);
        if (nickname != null) tag.putString("Nickname", nickname);
        tag.putBoolean("Shiny", shiny);
        tag.putString("ForcedAspects", String.join(",", forcedAspects));
        for (Stats stat : PERMANENT) {
            tag.putInt("EV_" + stat.getShowdownId(), evs.getOrDefault(stat));
            tag.putInt("IV_" + stat.getShowdownId(), ivs.getOrDefault(stat));
        }
        return tag;
    }

    public static final class Companion {
        private Companion() {}

        /** Reads back what {@link #saveToNBT} wrote. */
        public Pokemon loadFromNBT(HolderLookup.Provider registries, CompoundTag tag) {
            Pokemon pokemon = new Pokemon();
            if (tag.hasUUID("UUID")) pokemon.uuid = tag.getUUID("UUID");
            if (tag.contains("Species")) pokemon.species = PokemonSpecies.getByIdentifier(ResourceLocation.parse(tag.getString("Species")));
            pokemon.level = Math.max(1, tag.getInt("Level"));
            if (tag.contains("Nickname")) pokemon.nickname = tag.getString("Nickname");
            pokemon.shiny = tag.getBoolean("Shiny");
            String forced = tag.getString("ForcedAspects");
            if (!forced.isEmpty()) pokemon.forcedAspects = new HashSet<>(List.of(forced.split(",")));
            pokemon.updateAspects();
            for (Stats stat : PERMANENT) {
                pokemon.evs.set(stat, tag.getInt("EV_" + stat.getShowdownId()));
                pokemon.ivs.set(stat, tag.getInt("IV_" + stat.getShowdownId()));
            }
            return pokemon;
        }
    }
}
