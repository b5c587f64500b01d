// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.storage.pc;

import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A player's PC: Pokémon kept outside the party (here without boxes or a size limit). */
public class PCStore implements Iterable<Pokemon> {
    private final List<Pokemon> pokemon = new ArrayList<>();

    public boolean add(Pokemon entry) { return pokemon.add(entry); }

    public boolean remove(Pokemon entry) { return pokemon.remove(entry); }

    @Override
    public Iterator<Pokemon> iterator() { return List.copyOf(pokemon).iterator(); }
}
