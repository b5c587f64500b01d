/*
 * Chapter 10 actor defaulting to SHADOW_ELITE_1. supportsRole accepts only the three shadow elite
 * roles, which share one name key and texture and differ only by id.
 */
package com.garlania.civ.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class Chapter10ShadowEliteEntity extends AbstractChapter10ActorEntity {

    public Chapter10ShadowEliteEntity(EntityType<? extends Chapter10ShadowEliteEntity> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected Chapter10ActorRole defaultRole() {
        return Chapter10ActorRole.SHADOW_ELITE_1;
    }

    @Override
    protected boolean supportsRole(Chapter10ActorRole role) {
        return role == Chapter10ActorRole.SHADOW_ELITE_1
                || role == Chapter10ActorRole.SHADOW_ELITE_2
                || role == Chapter10ActorRole.SHADOW_ELITE_3;
    }
}
