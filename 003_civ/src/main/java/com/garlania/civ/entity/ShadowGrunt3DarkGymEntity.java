/*
 * Shadow grunt NPC in the nether dark gym that is shown per player through a display flag. Players
 * without the flag cannot talk to it and are told it is invisible to them. Its dialogue id comes
 * from the dark gym chapter setup.
 */
package com.garlania.civ.entity;

import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.quest.chapter8.CIVDarkGymChapterSetup;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class ShadowGrunt3DarkGymEntity extends CIVNPCEntity {

    public ShadowGrunt3DarkGymEntity(EntityType<? extends ShadowGrunt3DarkGymEntity> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    public Component getTypeName() {
        return Component.translatable("entity.incandescentveritycore.shadow_grunt_3_dark_gym_nether");
    }

    @Override
    public String getDialogueId(ServerPlayer player) {
        return CIVDarkGymChapterSetup.getNetherShadowDialogueId(player);
    }

    @Override
    public boolean canDialogueWith(Player player) {
        return CIVPlayerDataManager.displayShadowGrunt3DarkGymNether.get(player) && super.canDialogueWith(player);
    }

    @Override
    public boolean isInvisibleTo(net.minecraft.world.entity.player.Player player) {
        // Invisible whenever the flag is off, otherwise the base class decides, so the flag can
        // hide the grunt but never make it visible.
        return !CIVPlayerDataManager.displayShadowGrunt3DarkGymNether.get(player) || super.isInvisibleTo(player);
    }
}
