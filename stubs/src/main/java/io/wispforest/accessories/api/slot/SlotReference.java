// Stand-in for Accessories (not available here): only the members this project calls.
package io.wispforest.accessories.api.slot;

import net.minecraft.world.entity.LivingEntity;

/** An accessory slot of an entity. */
public record SlotReference(LivingEntity entity) {
}
