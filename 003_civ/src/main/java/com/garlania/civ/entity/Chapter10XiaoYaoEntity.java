/*
 * Chapter 10 actor defaulting to OUTSKIRTS_XIAO and also accepting END_XIAO, which shares its name
 * key and texture. It also implements XiaoYaoNpc without adding members of its own.
 */
package com.garlania.civ.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class Chapter10XiaoYaoEntity extends AbstractChapter10ActorEntity implements XiaoYaoNpc {

    public Chapter10XiaoYaoEntity(EntityType<? extends Chapter10XiaoYaoEntity> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected Chapter10ActorRole defaultRole() {
        return Chapter10ActorRole.OUTSKIRTS_XIAO;
    }

    @Override
    protected boolean supportsRole(Chapter10ActorRole role) {
        return role == Chapter10ActorRole.OUTSKIRTS_XIAO || role == Chapter10ActorRole.END_XIAO;
    }
}
