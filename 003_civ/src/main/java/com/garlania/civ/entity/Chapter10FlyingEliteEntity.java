/*
 * Chapter 10 actor whose only override makes FLYING its default role; everything else comes from
 * AbstractChapter10ActorEntity.
 */
package com.garlania.civ.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class Chapter10FlyingEliteEntity extends AbstractChapter10ActorEntity {

    public Chapter10FlyingEliteEntity(EntityType<? extends Chapter10FlyingEliteEntity> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected Chapter10ActorRole defaultRole() {
        return Chapter10ActorRole.FLYING;
    }
}
