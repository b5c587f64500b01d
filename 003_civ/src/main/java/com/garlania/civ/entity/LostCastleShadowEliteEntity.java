/*
 * Shadow entity that passes Rank.ELITE to the abstract shadow base and adds nothing else of its
 * own.
 */
package com.garlania.civ.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class LostCastleShadowEliteEntity extends AbstractLostCastleShadowEntity {
    public LostCastleShadowEliteEntity(EntityType<? extends LostCastleShadowEliteEntity> type, Level level) {
        super(type, level, Rank.ELITE);
    }
}
