/*
 * Shadow entity that passes Rank.SAGE to the abstract shadow base and adds nothing else.
 */
package com.garlania.civ.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class LostCastleShadowSageEntity extends AbstractLostCastleShadowEntity {
    public LostCastleShadowSageEntity(EntityType<? extends LostCastleShadowSageEntity> type, Level level) {
        super(type, level, Rank.SAGE);
    }
}
