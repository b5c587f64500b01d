/*
 * Chapter 10 actor whose only override makes HOST its default role; everything else comes from
 * AbstractChapter10ActorEntity.
 */
package com.garlania.civ.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class Chapter10LeagueHostEntity extends AbstractChapter10ActorEntity {

    public Chapter10LeagueHostEntity(EntityType<? extends Chapter10LeagueHostEntity> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected Chapter10ActorRole defaultRole() {
        return Chapter10ActorRole.HOST;
    }
}
