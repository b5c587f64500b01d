/*
 * Shadow grunt NPC that never offers dialogue: canDialogueWith is always false and getDialogueId
 * always null. Its only behaviour is keepAt, called from each tick. On the server, every 100
 * ticks, keepAt resets it to a fixed city position when the base check asks for it.
 */
package com.garlania.civ.entity;

import com.garlania.civ.util.WorldUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ShadowGrunt2Entity extends CIVNPCEntity {

    public ShadowGrunt2Entity(EntityType<? extends ShadowGrunt2Entity> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    public Component getTypeName() {
        return Component.translatable("entity.incandescentveritycore.shadow_grunt");
    }

    @Override
    public String getDialogueId(ServerPlayer player) {
        return null;
    }

    @Override
    public boolean canDialogueWith(Player player) {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        keepAt(WorldUtils.shadowGrunt2LapilazCity);
    }

    private void keepAt(BlockPos target) {
        // The cheap client-side and tick-count tests run before the position check.
        if (!level().isClientSide && shouldAutoResetPosition() && tickCount % 100 == 0 && needsPositionReset(target)) {
            resetPosition(target);
        }
    }
}
