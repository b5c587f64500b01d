/*
 * Renders the daycare clerk with a fixed texture. It is always drawn, its body is always visible,
 * and its name is always shown.
 */
package com.garlania.civ.client.renderer;

import com.garlania.civ.entity.DaycareClerkEntity;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

public final class DaycareClerkRenderer extends CIVNPCRenderer<DaycareClerkEntity> {

    public DaycareClerkRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, "textures/entity/npc/daycare_clerk.png");
    }

    @Override
    public boolean shouldRender(DaycareClerkEntity entity, Frustum frustum, double x, double y, double z) {
        // Returning true skips frustum culling, and also the player-data check in the parent.
        return true;
    }

    @Override
    protected boolean isBodyVisible(DaycareClerkEntity entity) {
        // The body is treated as visible, so the parent's cutout render type is always used.
        return true;
    }

    @Override
    protected boolean shouldShowName(DaycareClerkEntity entity) {
        // The name tag is shown whatever the default rules would decide.
        return true;
    }
}
