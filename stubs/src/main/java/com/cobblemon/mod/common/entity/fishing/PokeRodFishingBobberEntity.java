// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.entity.fishing;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** The bobber of a Poké Rod. */
public class PokeRodFishingBobberEntity extends Entity {
    private final Entity owner;

    public PokeRodFishingBobberEntity(EntityType<? extends PokeRodFishingBobberEntity> type, Level level, Entity owner) {
        super(type, level);
        this.owner = owner;
    }

    /** Who cast it. */
    public Entity getOwner() { return owner; }
}
