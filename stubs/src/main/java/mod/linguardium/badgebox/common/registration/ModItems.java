// Stand-in for Badge Box (not available here): only the members this project calls.
package mod.linguardium.badgebox.common.registration;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;

public final class ModItems {
    private static final Item RIBBON = new Item(new Item.Properties());
    public static final Supplier<Item> BADGE_BOX_ITEM_RIBBON = () -> RIBBON;

    private ModItems() {}
}
