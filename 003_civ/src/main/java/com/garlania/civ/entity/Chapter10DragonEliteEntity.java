/*
 * Chapter 10 actor whose only override makes DRAGON its default role; everything else comes from
 * AbstractChapter10ActorEntity.
 */
package com.garlania.civ.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class Chapter10DragonEliteEntity extends AbstractChapter10ActorEntity {

    public Chapter10DragonEliteEntity(EntityType<? extends Chapter10DragonEliteEntity> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected Chapter10ActorRole defaultRole() {
        return Chapter10ActorRole.DRAGON;
    }
}
