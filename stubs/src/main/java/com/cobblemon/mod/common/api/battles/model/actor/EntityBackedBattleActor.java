// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.battles.model.actor;

import net.minecraft.world.entity.LivingEntity;

/** An actor that stands for an entity in the world. */
public interface EntityBackedBattleActor<T extends LivingEntity> {
    T getEntity();
}
