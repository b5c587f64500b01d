// Stand-in for Cobblenav (not available here): only the members this project calls.
package com.metacontent.cobblenav;

import net.minecraft.world.item.Item;

public final class CobblenavItems {
    public static final CobblenavItems INSTANCE = new CobblenavItems();

    private final Item pokenav = new Item(new Item.Properties());

    private CobblenavItems() {}

    public Item getPOKENAV() { return pokenav; }
}
