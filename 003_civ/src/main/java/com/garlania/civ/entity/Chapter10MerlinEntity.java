/*
 * Chapter 10 actor defaulting to the MERLIN role that can only be talked to inside the End.
 */
package com.garlania.civ.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class Chapter10MerlinEntity extends AbstractChapter10ActorEntity {

    public Chapter10MerlinEntity(EntityType<? extends Chapter10MerlinEntity> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected Chapter10ActorRole defaultRole() {
        return Chapter10ActorRole.MERLIN;
    }

    @Override
    public boolean canDialogueWith(Player player) {
        // The dimension test runs first, so outside the End the base lock and IDialogueNpc checks
        // are never consulted.
        return Level.END.equals(level().dimension()) && super.canDialogueWith(player);
    }
}
