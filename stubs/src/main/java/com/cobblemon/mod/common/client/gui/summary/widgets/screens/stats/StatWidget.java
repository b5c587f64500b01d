// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.client.gui.summary.widgets.screens.stats;

import com.cobblemon.mod.common.api.gui.ParentWidget;
import com.cobblemon.mod.common.pokemon.Pokemon;

import net.minecraft.network.chat.Component;

/** The stats page of the summary screen; the tab index picks which stats it shows. */
public class StatWidget extends ParentWidget {
    private final Pokemon pokemon;
    private int statTabIndex;

    public StatWidget(int pX, int pY, Pokemon pokemon, int tabIndex) {
        super(pX, pY, 134, 148, Component.literal("StatWidget"));
        this.pokemon = pokemon;
        this.statTabIndex = tabIndex;
    }

    public Pokemon getPokemon() { return pokemon; }
    public int getStatTabIndex() { return statTabIndex; }
    public void setStatTabIndex(int statTabIndex) { this.statTabIndex = statTabIndex; }
}
