// Stand-in for Mega Showdown (not available here): only the members this project calls.
package com.github.yajatkaul.mega_showdown.components;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.SimpleContainer;

/** The items a storage item carries. */
public class InventoryStorage {
    public SimpleContainer getInventory(HolderLookup.Provider registries) { return new SimpleContainer(0); }

    public InventoryStorage save(HolderLookup.Provider registries, SimpleContainer contents) { return this; }
}
