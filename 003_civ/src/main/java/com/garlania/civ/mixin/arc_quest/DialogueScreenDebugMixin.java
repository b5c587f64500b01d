package com.garlania.civ.mixin.arc_quest;

import com.garlania.civ.CIVConfig;
import com.garlania.civ.debug.CIVDeveloperMode;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.arcadia.arc_quest.client.hud.dialogue.DialogueScreen;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DialogueScreen.class, remap = false)
public abstract class DialogueScreenDebugMixin {
    @Shadow
    private Component fullText;

    @Shadow
    private int delayMs;

    @Shadow
    private float typewriterProgress;

    @Shadow
    private boolean typewriterDone;

    @Shadow
    private long typewriterDoneTime;

    @Shadow
    private boolean choicesVisible;

    /**
     * In single-player with skipping enabled, each new dialogue node shows its full text and
     * choices at once.
     */
    @Inject(method = "applyNodeData", at = @At("TAIL"))
    private void civ$revealDebugNodeImmediately(Component speaker, Component text, Component[] choices,
                                                boolean isTerminal, boolean hasAutoNext, int delayMs, CallbackInfo ci) {
        if (!CIVConfig.isSkipDialogueDelaysEnabled()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (!CIVDeveloperMode.isSingleplayerServer(minecraft.getSingleplayerServer())) {
            return;
        }

        // Assignments through this write the shadowed fields, not the delayMs parameter.
        this.delayMs = 0;
        // Progress is set to the full character count so the typewriter shows all text. A null
        // text gives 0.
        this.typewriterProgress = this.fullText == null ? 0F : this.fullText.getString().length();
        this.typewriterDone = true;
        this.typewriterDoneTime = Util.getMillis();
        // Choices are only shown when the node has at least one.
        this.choicesVisible = choices != null && choices.length > 0;
    }
}
