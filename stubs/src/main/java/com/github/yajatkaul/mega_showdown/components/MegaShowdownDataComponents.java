// Stand-in for Mega Showdown (not available here): only the members this project calls.
package com.github.yajatkaul.mega_showdown.components;

import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;

public final class MegaShowdownDataComponents {
    private static final DataComponentType<InventoryStorage> INVENTORY_TYPE = new DataComponentType<>("mega_showdown:inventory");
    public static final Supplier<DataComponentType<InventoryStorage>> INVENTORY = () -> INVENTORY_TYPE;

    private MegaShowdownDataComponents() {}
}
