/*
 * Draws and handles an all-in button on the client blackjack screen. The button is painted during
 * render, just before the screen calls shouldShowNoCoinsWindow, and only while the shadowed phase
 * is 0. It is greyed out when the balance is not positive or the no-coins window would show. A
 * left click on it under those same conditions sends a BlackjackActionPacket with action 100,
 * which BlackjackControllerMixin turns into an all-in bet, and the click is consumed. Drawing and
 * hit testing both work in the viewport's logical coordinates.
 */
package com.garlania.civ.mixin.cobblemonminigames;

import com.barto.cobblemonminigames.client.ui.core.LogicalViewport;
import com.barto.cobblemonminigames.games.blackjack.BlackjackScreen;
import com.barto.cobblemonminigames.games.blackjack.network.BlackjackActionPacket;

import dev.architectury.networking.NetworkManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = BlackjackScreen.class, remap = false)
public abstract class BlackjackScreenMixin {
    /**
     * Must equal the controller mixin's all-in code, or the server-side hook will not treat the
     * packet as all in.
     */
    private static final int civ$ACTION_ALL_IN = 100;
    /**
     * The button rectangle is in logical units: x covers 201 to 238 and y covers 145 to 158, both
     * inclusive.
     */
    private static final int civ$BUTTON_X = 201;
    private static final int civ$BUTTON_Y = 145;
    private static final int civ$BUTTON_WIDTH = 38;
    private static final int civ$BUTTON_HEIGHT = 14;
    /**
     * These are shadowed fields of the screen; this mixin reads them but never writes them.
     */
    @Shadow
    private long balance;
    @Shadow
    private int phase;
    @Shadow
    @Final
    private LogicalViewport viewport;

    @Invoker("shouldShowNoCoinsWindow")
    protected abstract boolean civ$shouldShowNoCoinsWindow();

    /**
     * The injection runs inside render just before the shouldShowNoCoinsWindow call, so anything
     * render draws after that point lands on top of the button.
     */
    @Inject(method = "render(Lnet/minecraft/client/gui/GuiGraphics;IIF)V", at = @At(value = "INVOKE", target = "Lcom/barto/cobblemonminigames/games/blackjack/BlackjackScreen;shouldShowNoCoinsWindow()Z", shift = At.Shift.BEFORE))
    private void civ$renderAllInButton(GuiGraphics guiGraphics, int mouseX, int mouseY, float deltaTicks, CallbackInfo ci) {
        if (phase != 0) {
            return;
        }
        // The button is enabled only with a positive balance and no no-coins window. Hover is
        // reported only when enabled, so a disabled button never lights up.
        boolean enabled = balance > 0 && !civ$shouldShowNoCoinsWindow();
        // Mouse positions arrive in screen pixels and are mapped through the viewport so they can
        // be compared with the logical button rectangle.
        int logicalMouseX = viewport.toLogicalX(mouseX);
        int logicalMouseY = viewport.toLogicalY(mouseY);
        boolean hovered = enabled && civ$isOverAllInButton(logicalMouseX, logicalMouseY);
        // There are three colour states: hovered, enabled and disabled, checked in that order.
        int frame = hovered ? 0xFFFFD83D : enabled ? 0xFFFF6A3D : 0xFF6C625C;
        int fill = hovered ? 0xFF8B271B : enabled ? 0xFF55231D : 0xFF302D2A;
        // The layered fills draw a 1-unit dark border, a frame ring, the inner fill, and a
        // highlight row at y 148 from x 204 up to 236.
        guiGraphics.fill(civ$BUTTON_X, civ$BUTTON_Y, civ$BUTTON_X + civ$BUTTON_WIDTH, civ$BUTTON_Y + civ$BUTTON_HEIGHT, 0xFF171513);
        guiGraphics.fill(civ$BUTTON_X + 1, civ$BUTTON_Y + 1, civ$BUTTON_X + civ$BUTTON_WIDTH - 1, civ$BUTTON_Y + civ$BUTTON_HEIGHT - 1, frame);
        guiGraphics.fill(civ$BUTTON_X + 2, civ$BUTTON_Y + 2, civ$BUTTON_X + civ$BUTTON_WIDTH - 2, civ$BUTTON_Y + civ$BUTTON_HEIGHT - 2, fill);
        guiGraphics.fill(civ$BUTTON_X + 3, civ$BUTTON_Y + 3, civ$BUTTON_X + civ$BUTTON_WIDTH - 3, civ$BUTTON_Y + 4, hovered ? 0x66FFFFFF : 0x33FFFFFF);
        // The label is centred at x 220 (201 + 38 / 2, with integer division) and placed 2 units
        // below the top edge; its colour dims when the button is disabled.
        guiGraphics.drawCenteredString(Minecraft.getInstance().font, Component.translatable("gui.incandescentveritycore.blackjack.all_in"), civ$BUTTON_X + civ$BUTTON_WIDTH / 2, civ$BUTTON_Y + 2, enabled ? 0xFFFFFF66 : 0xFF9A938C);
    }

    @Inject(method = "mouseClicked(DDI)Z", at = @At("HEAD"), cancellable = true)
    private void civ$clickAllInButton(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        // A click qualifies only if it is a left click (button 0) in phase 0, with coins and no
        // no-coins window. Anything else returns without a value, so the screen's own click
        // handling runs.
        if (button != 0 || phase != 0 || balance <= 0 || civ$shouldShowNoCoinsWindow()) {
            return;
        }
        // Casting the double coordinates to int truncates them before the viewport mapping.
        int logicalMouseX = viewport.toLogicalX((int)mouseX);
        int logicalMouseY = viewport.toLogicalY((int)mouseY);
        if (!civ$isOverAllInButton(logicalMouseX, logicalMouseY)) {
            return;
        }
        // The packet value is 0 because the server takes the amount from the player's coins.
        // Returning true cancels the original mouseClicked, so the screen does not also process
        // this click.
        NetworkManager.sendToServer(new BlackjackActionPacket(civ$ACTION_ALL_IN, 0));
        cir.setReturnValue(true);
    }

    /**
     * The bounds are half-open: left and top edges count as inside, right and bottom do not. For
     * example, x 239 misses.
     */
    private static boolean civ$isOverAllInButton(int logicalMouseX, int logicalMouseY) {
        return logicalMouseX >= civ$BUTTON_X && logicalMouseX < civ$BUTTON_X + civ$BUTTON_WIDTH && logicalMouseY >= civ$BUTTON_Y && logicalMouseY < civ$BUTTON_Y + civ$BUTTON_HEIGHT;
    }
}
