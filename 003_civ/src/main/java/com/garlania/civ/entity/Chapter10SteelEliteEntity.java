/*
 * Chapter 10 actor whose only override makes STEEL its default role; everything else comes from
 * AbstractChapter10ActorEntity.
 */
package com.garlania.civ.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class Chapter10SteelEliteEntity extends AbstractChapter10ActorEntity {

    public Chapter10SteelEliteEntity(EntityType<? extends Chapter10SteelEliteEntity> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected Chapter10ActorRole defaultRole() {
        return Chapter10ActorRole.STEEL;
    }
}
