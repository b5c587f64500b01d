/*
 * Three injected hooks share the per-screen fields below. init resets them, and
 * applyServerSnapshot sets the received flag for any snapshot whose subscreen is not 4. Until that
 * flag is set, renderPhoneContent draws a connecting label on every frame and may send a request.
 * Retries are driven by render frames: a request goes out on the first frame after each 300 ms
 * deadline, at most five times in all. After the fifth request, the label remains until a
 * qualifying snapshot arrives.
 */
package com.garlania.civ.mixin.cobblesafari;

import maxigregrze.cobblesafari.client.screen.rotomphone.RotomPhoneUnionScreen;
import maxigregrze.cobblesafari.network.UnionAppPayload;
import maxigregrze.cobblesafari.network.UnionAppResultPayload;
import maxigregrze.cobblesafari.platform.Services;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 收到首个非空闲快照之前显示连接提示，并按固定间隔重发状态请求，重试次数有上限
 */
@Mixin(value = RotomPhoneUnionScreen.class, remap = false)
public abstract class RotomPhoneUnionScreenMixin {
    /**
     * This per-screen retry state is reset on every call to init.
     */
    @Unique
    private boolean civ$receivedInitialSnapshot;
    @Unique
    private int civ$retryCount;
    @Unique
    private long civ$nextRetryAt;

    /**
     * With a 300 ms delay and 5 retries, requests go out at about 300, 600, 900, 1200 and 1500 ms
     * after init.
     */
    @Unique private static final long civ$retryDelayMs = 300L;
    @Unique private static final int civ$maxRetries = 5;

    @Inject(method = "init", at = @At("HEAD"))
    private void civ$beginInitialSnapshotRetries(CallbackInfo ci) {
        civ$receivedInitialSnapshot = false;
        civ$retryCount = 0;
        civ$nextRetryAt = System.currentTimeMillis() + civ$retryDelayMs;
    }

    @Inject(method = "applyServerSnapshot", at = @At("HEAD"))
    private void civ$markInitialSnapshotReceived(UnionAppResultPayload payload, CallbackInfo ci) {
        // The OR keeps the flag set once it is true, so a later snapshot with subscreen 4 does not
        // bring the label back.
        civ$receivedInitialSnapshot |= payload.subscreen() != 4;
    }

    @Inject(method = "renderPhoneContent", at = @At("HEAD"))
    private void civ$retryInitialSnapshot(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if (civ$receivedInitialSnapshot) {
            return;
        }

        // The double cast lets the mixin read the Screen's width and height to centre the label.
        Screen self = (Screen)(Object)this;
        graphics.drawCenteredString(Minecraft.getInstance().font, Component.translatable("gui.incandescentveritycore.union_room.connecting").withStyle(ChatFormatting.GRAY), self.width / 2, self.height / 2, ChatFormatting.GRAY.getColor());
        // Once the cap is reached, the label is still drawn but nothing more is sent.
        if (civ$retryCount >= civ$maxRetries) {
            return;
        }

        long now = System.currentTimeMillis();
        if (now < civ$nextRetryAt) {
            return;
        }
        // The next deadline counts from this send, not from the previous deadline, so a slow frame
        // pushes later retries back instead of bunching them.
        civ$retryCount++;
        civ$nextRetryAt = now + civ$retryDelayMs;
        // Each retry sends the same request: a UnionAppPayload built with 0 and an empty int
        // array.
        Services.PLATFORM.sendPayloadToServer(new UnionAppPayload(0, new int[0]));
    }
}
