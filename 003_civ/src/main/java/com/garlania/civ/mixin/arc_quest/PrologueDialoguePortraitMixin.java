/*
 * Draws a fixed portrait texture over the arc_quest DialogueScreen, but only for the dialogue
 * whose id is "incandescentveritycore:prologue". The constructor hook runs at RETURN and stores
 * the dialogue id in a per-screen field. The render hook runs just before render's first pose()
 * call, checks that id, and blits the portrait centered on the scaled screen. The render hook
 * saves and restores the pose and blend state so that the rest of render draws as before.
 */
package com.garlania.civ.mixin.arc_quest;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.arcadia.arc_quest.client.hud.dialogue.DialogueScreen;
import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DialogueScreen.class, remap = false)
public abstract class PrologueDialoguePortraitMixin {
    private static final ResourceLocation CIV$PORTRAIT =
            ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "textures/gui/prof_rowan_prologue.png");
    /**
     * Must equal the texture file's pixel size, because blit uses these both as the UV region and
     * as the full texture size.
     */
    private static final int CIV$TEXTURE_WIDTH = 816;
    private static final int CIV$TEXTURE_HEIGHT = 1290;
    private static final int CIV$PORTRAIT_X_OFFSET = 0;
    /**
     * Shifts the portrait 20 units up from center, in pre-scale units.
     */
    private static final int CIV$PORTRAIT_Y_OFFSET = -20;
    /**
     * Scale 0.2 gives a draw size of round(816*0.2)=163 by round(1290*0.2)=258.
     */
    private static final float CIV$PORTRAIT_SCALE = 0.2f;

    @Unique
    private String civ$dialogueId;

    /**
     * The descriptor must match the constructor's parameter list exactly, or the mixin fails to
     * apply.
     */
    @Inject(
            method = "<init>(Ljava/lang/String;Lnet/minecraft/network/chat/Component;Lnet/minecraft/network/chat/Component;[Lnet/minecraft/network/chat/Component;ZZII[J[J[J[I[J[ILjava/util/UUID;JJ)V",
            at = @At("RETURN")
    )
    private void civ$captureDialogueId(
            String dialogueId,
            Component speaker,
            Component text,
            Component[] choices,
            boolean mouseEnable,
            boolean blockCombat,
            int typingSpeedMs,
            int npcEntityId,
            long[] choiceLastSelectTimes,
            long[] choicePurchaseGameTimes,
            long[] choicePurchaseDayTimes,
            int[] choiceCooldownTypes,
            long[] choiceCooldownValues,
            int[] choiceResetTimeTicks,
            UUID sessionId,
            long packetRevision,
            long playerSessionEpoch,
            CallbackInfo ci
    ) {
        civ$dialogueId = dialogueId;
    }

    @Inject(
            method = "render",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/GuiGraphics;pose()Lcom/mojang/blaze3d/vertex/PoseStack;",
                    ordinal = 0
            )
    )
    private void civ$renderProloguePortrait(
            @NotNull GuiGraphics graphics,
            int mouseX,
            int mouseY,
            float partialTick,
            CallbackInfo ci
    ) {
        // If the id was never captured it stays null, equals returns false, and nothing is drawn.
        if (!"incandescentveritycore:prologue".equals(civ$dialogueId)) {
            return;
        }

        DialogueScreen screen = (DialogueScreen) (Object) this;
        float scale = screen.getUiScale();
        int targetWidth = Math.round(CIV$TEXTURE_WIDTH * CIV$PORTRAIT_SCALE);
        int targetHeight = Math.round(CIV$TEXTURE_HEIGHT * CIV$PORTRAIT_SCALE);
        // Integer division floors the result. For example, a scaled width of 480 gives
        // (480-163)/2=158, and a scaled height of 270 gives (270-258)/2-20=-14.
        int x = (screen.getScaledWidth() - targetWidth) / 2 + CIV$PORTRAIT_X_OFFSET;
        int y = (screen.getScaledHeight() - targetHeight) / 2 + CIV$PORTRAIT_Y_OFFSET;

        graphics.pose().pushPose();
        // x, y and the sizes are in pre-scale units; the pose scale by getUiScale maps them onto
        // the screen, and pushPose/popPose confine that scale to this draw.
        graphics.pose().scale(scale, scale, 1.0f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Resets the shader color to opaque white so that no tint left by earlier draws colors the
        // portrait.
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

        // Samples the whole texture (u 0..816, v 0..1290) and stretches it into the 163×258
        // target.
        graphics.blit(
                CIV$PORTRAIT,
                x, y,
                targetWidth, targetHeight,
                0.0f, 0.0f,
                CIV$TEXTURE_WIDTH, CIV$TEXTURE_HEIGHT,
                CIV$TEXTURE_WIDTH, CIV$TEXTURE_HEIGHT
        );

        // Blending is disabled and the pose popped so that the drawing that follows in render is
        // unaffected.
        RenderSystem.disableBlend();
        graphics.pose().popPose();
    }
}
