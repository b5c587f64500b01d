/*
 * Passes the text of every Component.literal call in two Ultra Wormholes classes through
 * UltraWormholeLocalization.localize, so the component built from it comes from that lookup
 * instead.
 */
package com.garlania.civ.mixin.cobblemon_ultra_wormholes;

import com.garlania.civ.integration.ultra_wormholes.UltraWormholeLocalization;

import net.minecraft.network.chat.MutableComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import ultra.wormholes.event.WormholeEventManager;
import ultra.wormholes.util.UltraWormholeRewardService;

/**
 * Ultra Wormholes writes its messages as fixed English text; each one is swapped for its
 * cobblemon_ultra_wormholes.* translation as it is built.
 */
@Mixin(value = {UltraWormholeRewardService.class, WormholeEventManager.class}, remap = false)
public abstract class UltraWormholeMessageMixin {

    // method = "*" covers every method of both targets, and require = 0 keeps loading from failing
    // where there is no such call. The inner remap = true maps the Minecraft Component descriptor,
    // while the unmapped target classes keep remap = false.
    @Redirect(
            method = "*",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/network/chat/Component;literal(Ljava/lang/String;)Lnet/minecraft/network/chat/MutableComponent;",
                    remap = true
            ),
            require = 0,
            remap = false
    )
    private static MutableComponent civ$localize(String text) {
        // The handler takes the same argument and returns the same type as the call it replaces,
        // as a redirect requires.
        return UltraWormholeLocalization.localize(text);
    }
}
