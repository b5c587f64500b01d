// Stand-in for CobbleDollars (not available here): only the members this project calls.
package fr.harmex.cobbledollars.common.client.utils;

import java.math.BigInteger;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class GuiUtilsKt {
    private GuiUtilsKt() {}

    /** Draws the CobbleDollars amount panel; draws nothing here. */
    public static void renderCobbleDollarsElement(GuiGraphics graphics, int x, int y, boolean background, BigInteger amount,
                                                  boolean animateUp, Context context, Component tooltip) {}
}
