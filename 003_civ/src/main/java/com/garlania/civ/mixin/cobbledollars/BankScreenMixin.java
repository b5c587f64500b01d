/*
 * Mixin into the Cobbledollars bank screen that adds one button after the screen's own init has
 * run. Because the button is added in init, it is added again whenever the screen rebuilds its
 * widgets. Pressing it replaces the current screen with CIVBankPriceScreen and passes along this
 * bank screen and its bank.
 */
package com.garlania.civ.mixin.cobbledollars;

import com.garlania.civ.client.bank.CIVBankPriceScreen;

import fr.harmex.cobbledollars.common.client.gui.screen.BankScreen;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds a "Prices" button to the bank screen that opens the bank's purchase prices, with the bank
 * screen as the parent to return to.
 */
@Mixin(value = BankScreen.class, remap = false)
public abstract class BankScreenMixin extends Screen {

    /**
     * Extending Screen gives access to addRenderableWidget, minecraft and width; Mixin never
     * constructs this class.
     */
    protected BankScreenMixin(Component title) {
        super(title);
    }

    @Inject(method = "init", at = @At("TAIL"), remap = false)
    private void civ$addPricesButton(CallbackInfo ci) {
        // The cast through Object lets the compiler accept the mixin as its target type; at
        // runtime this object is the BankScreen.
        BankScreen self = (BankScreen) (Object) this;
        // The 58x18 button sits 6 pixels from the top and right edges: on a 320-wide screen x =
        // 256 and its right edge is 314.
        addRenderableWidget(Button.builder(
                        Component.translatable("gui.incandescentveritycore.bank_prices.button"),
                        button -> minecraft.setScreen(new CIVBankPriceScreen(self, self.getBank())))
                .bounds(width - 64, 6, 58, 18)
                .build());
    }
}
