// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.gui;

import com.cobblemon.mod.common.client.render.models.blockbench.FloatingState;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.resources.ResourceLocation;

/** Cobblemon's GUI drawing helpers; models are not drawn here. */
public final class GuiUtilsKt {
    private GuiUtilsKt() {}

    /** Draws a species' portrait (head close-up) with the given scale, rotation, offsets and colour. */
    public static void drawPosablePortrait(ResourceLocation identifier, PoseStack matrixStack, float scale, float contextScale,
            boolean reversed, FloatingState state, float partialTicks, float headYaw, float headPitch, float xTranslation,
            float yTranslation, float zTranslation, boolean doQuirks, float r, float g, float b, float a) {}
}
