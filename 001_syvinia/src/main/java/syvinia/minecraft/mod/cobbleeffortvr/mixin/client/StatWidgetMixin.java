/*
 * Hooks Cobblemon's StatWidget so each instance carries its own EvAllocationOverlay. At the
 * constructor's tail it creates the overlay and adds it to the widget's children. At
 * renderWidget's tail it draws the overlay after the widget's own content, so the overlay appears
 * on top. At the head of mouseClicked it offers the click to the overlay first and cancels the
 * widget's own handling when the overlay consumes it.
 */
package syvinia.minecraft.mod.cobbleeffortvr.mixin.client;

import com.cobblemon.mod.common.api.gui.ParentWidget;
import com.cobblemon.mod.common.client.gui.summary.widgets.screens.stats.StatWidget;
import com.cobblemon.mod.common.pokemon.Pokemon;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import syvinia.minecraft.mod.cobbleeffortvr.client.gui.EvAllocationOverlay;

/**
 * Attaches the hexagonal EV overlay to every StatWidget and draws it on top.
 */
@Mixin(StatWidget.class)
public abstract class StatWidgetMixin {
    @Unique private EvAllocationOverlay cobbleeffortvr$overlay;

    @Inject(
            method = "<init>(IILcom/cobblemon/mod/common/pokemon/Pokemon;I)V",
            at = @At("TAIL")
    )
    private void cobbleeffortvr$attachOverlay(int pX, int pY, Pokemon pokemon, int tabIndex, CallbackInfo ci) {
        // The double cast through Object is needed because the compiler types this as the mixin
        // class, not StatWidget.
        StatWidget self = (StatWidget) (Object) this;
        this.cobbleeffortvr$overlay = new EvAllocationOverlay(self);
        ((ParentWidget) (Object) this).getChildren().add(this.cobbleeffortvr$overlay);
    }

    @Inject(method = "renderWidget", at = @At("TAIL"))
    private void cobbleeffortvr$renderOverlay(GuiGraphics context, int pMouseX, int pMouseY, float pPartialTicks, CallbackInfo ci) {
        // Skips drawing if the constructor injection never set the overlay.
        if (this.cobbleeffortvr$overlay != null) {
            this.cobbleeffortvr$overlay.render(context, pMouseX, pMouseY, pPartialTicks);
        }
    }

    /**
     * Gives the overlay first pick of left clicks so its buttons, slider and
     * labels are handled before the widget's own click handling.
     */
    @Inject(
            method = "mouseClicked",
            at = @At("HEAD"),
            cancellable = true
    )
    private void cobbleeffortvr$prioritizeOverlayClicks(double pMouseX, double pMouseY, int pButton, CallbackInfoReturnable<Boolean> cir) {
        // handleClick returns false off the EV tab or for non-left buttons, so those clicks fall
        // through to the widget; setReturnValue on the cancellable callback ends mouseClicked
        // early with true.
        if (this.cobbleeffortvr$overlay != null && this.cobbleeffortvr$overlay.handleClick(pMouseX, pMouseY, pButton)) {
            cir.setReturnValue(true);
        }
    }
}
