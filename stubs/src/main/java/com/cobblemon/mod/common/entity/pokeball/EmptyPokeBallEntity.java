// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.entity.pokeball;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A thrown Poké Ball. */
public class EmptyPokeBallEntity extends Entity {
    private final Entity owner;

    public EmptyPokeBallEntity(EntityType<? extends EmptyPokeBallEntity> type, Level level, Entity owner) {
        super(type, level);
        this.owner = owner;
    }

    /** Who threw it. */
    public Entity getOwner() { return owner; }

    /** Captures do not run here, so no ball gets past NOT. */
    public CaptureState getCaptureState() { return CaptureState.NOT; }

    public enum CaptureState { NOT, FALL }
}
