/*
 * Mixin on the Xaero world map waypoint renderer that draws a custom icon for a waypoint marked as
 * a raid den. A waypoint without a raid den marker, or one whose icon drawTypeIcon did not draw,
 * keeps the default icon.
 */
package com.garlania.civ.mixin.xaero_map;

import com.garlania.civ.client.map.RaidDenWaypointClient;
import com.garlania.civ.client.map.RaidDenWaypointRender;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xaero.map.mods.gui.Waypoint;
import xaero.map.mods.gui.WaypointRenderer;

/**
 * Draws a raid den's type icon in place of its world map waypoint's icon.
 */
@Mixin(value = WaypointRenderer.class, remap = false)
public abstract class WaypointRendererMixin {

    /**
     * With require = 0 the game still loads if renderIcon is absent, and the icon is then never
     * replaced.
     */
    @Inject(method = "renderIcon", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void civ$drawRaidDenTypeIcon(GuiGraphics graphics, Waypoint waypoint, CallbackInfo ci) {
        RaidDenWaypointClient.RaidDenMarker marker = RaidDenWaypointClient.getMarker(waypoint);
        // The default icon is cancelled only after drawTypeIcon reports that it drew the custom
        // one.
        if (marker != null && RaidDenWaypointRender.drawTypeIcon(graphics, marker.raidType())) {
            ci.cancel();
        }
    }
}
