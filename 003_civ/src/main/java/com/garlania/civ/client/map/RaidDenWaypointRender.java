/*
 * Draws a raid den's type icon as a 36-pixel square centred on the current origin of the graphics
 * pose. Stellar raids use a separate 32×32 texture scaled up to 36. Every other type is cut from
 * Cobblemon's horizontal type atlas, and any failure is reported through RaidDenWaypointClient.
 */
package com.garlania.civ.client.map;

import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.mojang.blaze3d.systems.RenderSystem;
import com.necro.raid.dens.common.data.raid.RaidType;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class RaidDenWaypointRender {

    private static final int ICON_SIZE = 36;
    private static final ResourceLocation TYPE_ATLAS = ResourceLocation.fromNamespaceAndPath(
            "cobblemon",
            "textures/gui/types.png"
    );

    private RaidDenWaypointRender() {
    }

    /**
     * Returns false when nothing was drawn (null input, NONE, an unknown type or a thrown error),
     * so callers can fall back to another look.
     */
    public static boolean drawTypeIcon(GuiGraphics graphics, RaidType raidType) {
        if (graphics == null || raidType == null || raidType == RaidType.NONE) {
            return false;
        }

        try {
            ResourceLocation texture;
            int textureWidth;
            int textureHeight;
            int u;

            if (raidType == RaidType.STELLAR) {
                texture = ResourceLocation.fromNamespaceAndPath(
                        "mega_showdown",
                        "textures/gui/summary/tera_types/stellar.png"
                );
                textureWidth = 32;
                textureHeight = 32;
                u = 0;
            } else {
                // The raid type's enum constant name is used as the lookup key; a name with no
                // matching elemental type draws nothing.
                ElementalType type = ElementalTypes.get(raidType.name());
                if (type == null) {
                    return false;
                }

                texture = TYPE_ATLAS;
                // The atlas is one row of 36-pixel cells, 648 pixels wide. The column is picked by
                // the type's multiplier, so a multiplier of 2 gives u = 72.
                textureWidth = 648;
                textureHeight = 36;
                u = ICON_SIZE * type.getTextureXMultiplier();
            }

            RenderSystem.setShader(GameRenderer::getPositionTexShader);
            // Resets the shader colour to opaque white so a tint left by earlier drawing does not
            // colour the icon.
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.enableBlend();
            // Shifting both axes by half the size, -18, centres the icon on the pose origin.
            int offset = ICON_SIZE / 2;
            if (raidType == RaidType.STELLAR) {
                // This overload stretches the full 32×32 source onto a 36×36 destination.
                graphics.blit(
                        texture,
                        -offset,
                        -offset,
                        ICON_SIZE,
                        ICON_SIZE,
                        0.0F,
                        0.0F,
                        32,
                        32,
                        textureWidth,
                        textureHeight
                );
            } else {
                graphics.blit(
                        texture,
                        -offset,
                        -offset,
                        u,
                        0.0F,
                        ICON_SIZE,
                        ICON_SIZE,
                        textureWidth,
                        textureHeight
                );
            }
            RenderSystem.disableBlend();
            return true;
        } catch (RuntimeException exception) {
            // Blending is turned off in the failure path too, so an exception cannot leave blend
            // state enabled for later draws.
            RenderSystem.disableBlend();
            RaidDenWaypointClient.reportRenderFailure(exception);
            return false;
        }
    }

}
