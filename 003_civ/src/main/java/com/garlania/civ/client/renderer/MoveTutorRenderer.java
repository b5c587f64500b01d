/*
 * Renders the move tutor with a texture from another namespace. It is always drawn, its body is
 * always visible, and its name is always shown.
 */
package com.garlania.civ.client.renderer;

import com.garlania.civ.entity.MoveTutorEntity;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

public final class MoveTutorRenderer extends CIVNPCRenderer<MoveTutorEntity> {

    public MoveTutorRenderer(EntityRendererProvider.Context ctx) {
        // The ':' in this path makes the parent parse it with its own namespace.
        super(ctx, "cobblemon_move_tutor:textures/npcs/tutor/base.png");
    }

    @Override
    public boolean shouldRender(MoveTutorEntity entity, Frustum frustum,
                                double x, double y, double z) {
        // Returning true skips frustum culling and the parent's player-data check.
        return true;
    }

    @Override
    protected boolean isBodyVisible(MoveTutorEntity entity) {
        // The body is always treated as visible, so the cutout render type is always used.
        return true;
    }

    @Override
    protected boolean shouldShowName(MoveTutorEntity entity) {
        return true;
    }
}
