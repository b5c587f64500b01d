/*
 * Mixin on the Xaero minimap waypoint renderer that mirrors the world map mixin for the minimap.
 * Any waypoint that is not a raid den, or whose raid type yields no icon, still gets the minimap's
 * own icon.
 */
package com.garlania.civ.mixin.xaero_minimap;

import com.garlania.civ.client.map.RaidDenWaypointClient;
import com.garlania.civ.client.map.RaidDenWaypointRender;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xaero.common.minimap.waypoints.Waypoint;
import xaero.hud.minimap.waypoint.render.WaypointMapRenderer;

/**
 * Draws a raid den's type icon in place of its minimap waypoint's icon.
 */
@Mixin(value = WaypointMapRenderer.class, remap = false)
public abstract class WaypointMapRendererMixin {

    /**
     * require = 0 lets the game load without drawIconOnGUI, and the hook then does nothing.
     */
    @Inject(method = "drawIconOnGUI", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void civ$drawRaidDenTypeIcon(GuiGraphics graphics, Waypoint waypoint, CallbackInfo ci) {
        RaidDenWaypointClient.RaidDenMarker marker = RaidDenWaypointClient.getMarker(waypoint);
        // Cancelling only on a true result keeps the default icon whenever drawTypeIcon drew
        // nothing.
        if (marker != null && RaidDenWaypointRender.drawTypeIcon(graphics, marker.raidType())) {
            ci.cancel();
        }
    }
}
