/*
 * Shadow entity that passes Rank.GRUNT to the abstract shadow base and adds nothing else of its
 * own.
 */
package com.garlania.civ.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class LostCastleShadowGruntEntity extends AbstractLostCastleShadowEntity {
    public LostCastleShadowGruntEntity(EntityType<? extends LostCastleShadowGruntEntity> type, Level level) {
        super(type, level, Rank.GRUNT);
    }
}
