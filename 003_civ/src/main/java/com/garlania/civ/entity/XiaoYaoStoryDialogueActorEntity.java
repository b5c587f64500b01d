/*
 * Story dialogue actor marked as Xiao Yao. It accepts only roles whose isXiaoYao() is true and
 * leaves all other behaviour to AbstractStoryDialogueActorEntity.
 */
package com.garlania.civ.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class XiaoYaoStoryDialogueActorEntity extends AbstractStoryDialogueActorEntity implements XiaoYaoNpc {
    public XiaoYaoStoryDialogueActorEntity(EntityType<? extends XiaoYaoStoryDialogueActorEntity> pEntityType, Level pLevel) {
        super(pEntityType, pLevel);
    }

    @Override
    protected boolean supportsRole(StoryDialogueActorRole role) {
        return role.isXiaoYao();
    }
}
