// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.starter;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.player.GeneralPlayerData;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import net.minecraft.server.level.ServerPlayer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Offers players their starter Pokémon from the installed categories. The choice screen is not
 * here: its pick reaches the server through {@link #chooseStarter}.
 */
public class StarterHandler {
    /** The level a chosen starter has. */
    private static final int STARTER_LEVEL = 5;

    private final Map<String, List<Species>> categories = new LinkedHashMap<>();

    /** Installs a category of starters under its name, as Cobblemon's starter config holds them. */
    public void addCategory(String name, List<Species> starters) { categories.put(name, List.copyOf(starters)); }

    /** Would open the choice screen on the player's client, which is not here. */
    public void requestStarterChoice(ServerPlayer player) {}

    /**
     * The screen's pick: the species at the index of the named category joins the player's party
     * and becomes his starter. Refused once a starter is chosen, while starters are locked, or for
     * a pick that is not offered.
     */
    public void chooseStarter(ServerPlayer player, String categoryName, int index) {
        GeneralPlayerData data = Cobblemon.INSTANCE.getPlayerDataManager().getGenericData(player);
        List<Species> category = categories.get(categoryName);
        if (data.getStarterSelected() || data.getStarterLocked() || category == null || index < 0 || index >= category.size()) return;
        Pokemon starter = new Pokemon();
        starter.setSpecies(category.get(index));
        starter.setLevel(STARTER_LEVEL);
        Cobblemon.INSTANCE.getStorage().getParty(player).add(starter);
        data.setStarterSelected(true);
        data.setStarterUUID(starter.getUuid());
    }
}
