// Stand-in for Accessories (not available here): only the members this project calls.
package io.wispforest.accessories.api.events;

import io.wispforest.accessories.api.slot.SlotReference;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.util.TriState;

import net.minecraft.world.item.ItemStack;

/** Asked before an accessory is equipped; the first answer other than DEFAULT wins. */
@FunctionalInterface
public interface CanEquipCallback {
    Event<CanEquipCallback> EVENT = new Event<>(listeners -> (stack, reference) -> {
        for (CanEquipCallback listener : listeners) {
            TriState result = listener.canEquip(stack, reference);
            if (result != TriState.DEFAULT) return result;
        }
        return TriState.DEFAULT;
    });

    TriState canEquip(ItemStack stack, SlotReference reference);
}
