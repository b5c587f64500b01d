/*
 * Chapter 10 actor for the lost castle elites, defaulting to LOST_CASTLE_STEEL.
 */
package com.garlania.civ.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class Chapter10LostCastleEliteEntity extends AbstractChapter10ActorEntity {

    public Chapter10LostCastleEliteEntity(EntityType<? extends Chapter10LostCastleEliteEntity> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected Chapter10ActorRole defaultRole() {
        return Chapter10ActorRole.LOST_CASTLE_STEEL;
    }

    /**
     * Accepts exactly the four LOST_CASTLE_ roles; STEEL, DRAGON, PSYCHIC and FLYING are rejected
     * even though they share the same keys and textures, because the comparison is by constant.
     */
    @Override
    protected boolean supportsRole(Chapter10ActorRole role) {
        return role == Chapter10ActorRole.LOST_CASTLE_STEEL
                || role == Chapter10ActorRole.LOST_CASTLE_DRAGON
                || role == Chapter10ActorRole.LOST_CASTLE_PSYCHIC
                || role == Chapter10ActorRole.LOST_CASTLE_FLYING;
    }
}
