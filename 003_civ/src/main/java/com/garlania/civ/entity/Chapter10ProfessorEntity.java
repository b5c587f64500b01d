/*
 * Chapter 10 actor that defaults to END_PROFESSOR and, through supportsRole, also accepts
 * CHAMPION, which has its own name key and texture.
 */
package com.garlania.civ.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class Chapter10ProfessorEntity extends AbstractChapter10ActorEntity {

    public Chapter10ProfessorEntity(EntityType<? extends Chapter10ProfessorEntity> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected Chapter10ActorRole defaultRole() {
        return Chapter10ActorRole.END_PROFESSOR;
    }

    @Override
    protected boolean supportsRole(Chapter10ActorRole role) {
        return role == Chapter10ActorRole.END_PROFESSOR || role == Chapter10ActorRole.CHAMPION;
    }
}
