/*
 * Decides when a menu should draw the CIV title background in place of vanilla's, and draws it. It
 * replaces the background whenever there is no client level, or while the client level is being
 * torn down. Render draws the animated title image and then posts the usual background event.
 */
package com.garlania.civ.client.title;

import com.mojang.blaze3d.systems.RenderSystem;
import com.garlania.civ.mixin.minecraft.MinecraftAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * 在没有世界背景的菜单帧中用 CIV 标题背景替换原版背景。
 */
public final class CIVPreWorldBackgroundRenderer {
    private CIVPreWorldBackgroundRenderer() {
    }

    public static boolean shouldReplaceBackground(Minecraft minecraft) {
        return minecraft.level == null || ((MinecraftAccessor) minecraft).civ$isClientLevelTeardownInProgress();
    }

    public static void render(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        CIVTitleScreenRenderer.render(guiGraphics, guiGraphics.guiWidth(), guiGraphics.guiHeight(), mouseX, mouseY);
        RenderSystem.disableDepthTest();
        // Posting BackgroundRendered means listeners of the vanilla background event still run
        // after the replacement.
        NeoForge.EVENT_BUS.post(new ScreenEvent.BackgroundRendered(screen, guiGraphics));
    }
}
