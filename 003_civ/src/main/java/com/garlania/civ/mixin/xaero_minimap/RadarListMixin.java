/*
 * Keeps selected entities out of the Xaero minimap radar list by cancelling its add call with a
 * false result.
 */
package com.garlania.civ.mixin.xaero_minimap;

import com.garlania.civ.CIVConfig;
import com.garlania.civ.client.CIVClientEvents;
import com.garlania.civ.entity.CIVDecorativeNPCEntity;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xaero.hud.minimap.radar.state.RadarList;

/**
 * 阻止某些实体进入雷达列表，影响 Xaero's Minimap 显示
 */
@Mixin(value = RadarList.class, remap = false)
public abstract class RadarListMixin {

    @Inject(method = "add", at = @At("HEAD"), cancellable = true, remap = false)
    private void civ$hideStoryEntity(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // Hidden NPCs are dropped unless the config allows hidden NPCs on the map.
        if (!CIVConfig.shouldShowHiddenNpcsOnMap() && CIVClientEvents.shouldHideEntity(entity)) {
            cir.setReturnValue(false);
        }
        // Decorative NPCs are dropped whatever the config says. This check runs even when the
        // first one already set false.
        if (entity instanceof CIVDecorativeNPCEntity) {
            cir.setReturnValue(false);
        }
    }
}
