/*
 * Story dialogue actor entity that accepts every role except those flagged as XiaoYao; the role
 * supplies its name, skin and per-player visibility.
 */
package com.garlania.civ.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * 统一承载非 XiaoYao 的剧情对话配角。
 * <p>
 * role 决定显示名、皮肤路径，以及该 NPC 对当前玩家是否可见，
 * 因此无需为每个配角单独写一个实体类。
 */
public final class StoryDialogueActorEntity extends AbstractStoryDialogueActorEntity {
    public StoryDialogueActorEntity(EntityType<? extends StoryDialogueActorEntity> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected boolean supportsRole(StoryDialogueActorRole role) {
        return !role.isXiaoYao();
    }
}
