/*
 * Adds a scrollable credits panel with clickable links to the pause screen. Each render asks
 * CIVPauseCreditsRenderer to draw the panel, then stores the interaction bounds and scroll value
 * it returns. The mouse handlers hit-test against those stored bounds, so input reacts to the
 * layout of the last drawn frame. A press on the scrollbar thumb starts a drag that mouseDragged
 * continues and mouseReleased ends. Any input the credits do not consume goes to the vanilla
 * handlers.
 */
package com.garlania.civ.mixin.minecraft;

import com.garlania.civ.client.pause.CIVPauseCreditsRenderer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PauseScreen.class)
public abstract class PauseScreenMixin extends Screen {
    /**
     * Hit regions from the most recent render; EMPTY is used until the first frame is drawn.
     */
    @Unique
    private CIVPauseCreditsRenderer.InteractionBounds civ$interactionBounds = CIVPauseCreditsRenderer.InteractionBounds.EMPTY;

    /**
     * Current credits scroll value. Input handlers write it, and each frame replaces it with the
     * value the renderer reports back.
     */
    @Unique
    private double civ$creditsScroll;

    @Unique
    private boolean civ$draggingCreditsScrollbar;

    /**
     * Distance from the thumb's top edge to the point the cursor grabbed, kept for the length of
     * one drag.
     */
    @Unique
    private double civ$creditsThumbGrabOffset;

    protected PauseScreenMixin(Component title) {
        super(title);
    }

    @Inject(method = "init", at = @At("HEAD"))
    private void civ$resetCreditsScroll(CallbackInfo ci) {
        // Runs on every init, so reopening or resizing the pause screen starts the credits at the
        // top with no drag in progress.
        this.civ$creditsScroll = 0D;
        this.civ$draggingCreditsScrollbar = false;
    }

    @Inject(method = "render", at = @At("TAIL"))
    private void civ$renderCredits(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // The TAIL injection draws the credits over the finished vanilla pause screen.
        this.civ$interactionBounds = CIVPauseCreditsRenderer.render(this, graphics, mouseX, mouseY, this.civ$creditsScroll);
        // Adopt the scroll value the renderer returns rather than the one requested, so later
        // input starts from what was actually drawn.
        this.civ$creditsScroll = this.civ$interactionBounds.creditsScroll().scroll();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        CIVPauseCreditsRenderer.ScrollBounds scroll = this.civ$interactionBounds.creditsScroll();
        // The thumb is tested before the track because the thumb lies on it. Example: thumb top at
        // y=100 and a press at y=110 give an offset of 10, which every later drag step passes
        // along.
        if (button == 0 && scroll.thumb().contains(mouseX, mouseY)) {
            this.civ$draggingCreditsScrollbar = true;
            this.civ$creditsThumbGrabOffset = mouseY - scroll.thumb().y();
            return true;
        }
        if (button == 0 && scroll.track().contains(mouseX, mouseY)) {
            // A track click uses half the thumb height as the offset, centring the thumb on the
            // cursor and jumping there at once; it does not start a drag.
            this.civ$creditsThumbGrabOffset = scroll.thumb().height() / 2D;
            this.civ$creditsScroll = CIVPauseCreditsRenderer.scrollCreditsFromTrack(mouseY, scroll, this.civ$creditsThumbGrabOffset);
            return true;
        }
        // Link regions are tried in this order, and the first one that handles the click consumes
        // it.
        if (button == 0 && CIVPauseCreditsRenderer.openDiscord(this, mouseX, mouseY, this.civ$interactionBounds.discord())) {
            return true;
        }
        if (button == 0 && CIVPauseCreditsRenderer.openPokestir(this, mouseX, mouseY, this.civ$interactionBounds.pokestir())) {
            return true;
        }
        if (button == 0 && CIVPauseCreditsRenderer.openSpake(this, mouseX, mouseY, this.civ$interactionBounds.spake())) {
            return true;
        }
        // The hall of fame check receives the whole bounds object rather than a single region.
        if (button == 0 && CIVPauseCreditsRenderer.openHallOfFame(this, mouseX, mouseY, this.civ$interactionBounds)) {
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        double updated = CIVPauseCreditsRenderer.scrollCredits(
                mouseX,
                mouseY,
                scrollY,
                this.civ$interactionBounds.creditsScroll()
        );
        // The renderer returns NaN when the wheel event does not belong to the credits, which
        // leaves it to the vanilla handler.
        if (!Double.isNaN(updated)) {
            this.civ$creditsScroll = updated;
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Only a press that began on the thumb moves the scroll here.
        if (button == 0 && this.civ$draggingCreditsScrollbar) {
            this.civ$creditsScroll = CIVPauseCreditsRenderer.scrollCreditsFromTrack(
                    mouseY,
                    this.civ$interactionBounds.creditsScroll(),
                    this.civ$creditsThumbGrabOffset
            );
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Releasing the button consumes the event only when it ends a credits drag.
        if (button == 0 && this.civ$draggingCreditsScrollbar) {
            this.civ$draggingCreditsScrollbar = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }
}
