package com.garlania.example;

import static com.garlania.civ.client.pause.CIVPauseCreditsRenderer.scrollCredits;
import static com.garlania.civ.client.pause.CIVPauseCreditsRenderer.scrollCreditsFromTrack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlania.civ.client.halloffame.LocalHallOfFameScreen;
import com.garlania.civ.client.pause.CIVPauseCreditsRenderer;
import com.garlania.civ.client.pause.CIVPauseCreditsRenderer.Area;
import com.garlania.civ.client.pause.CIVPauseCreditsRenderer.InteractionBounds;
import com.garlania.civ.client.pause.CIVPauseCreditsRenderer.ScrollBounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The pause screen's credits as PauseScreenMixin drives them (mixins are not applied here): render
 * gives the bounds, the wheel, the scrollbar and the clicks act on them. The pause screen is 427x76
 * GUI px, as wide as Minecraft's default window: the nine 12 px lines (108 px) show in a 96x60 px
 * viewport at x 323, right of the vanilla buttons, so the scroll runs 0..48 and the 33 px thumb
 * moves along 27 px of the track.
 */
class CIVPauseCreditsTest {
    private final Minecraft minecraft = Minecraft.getInstance();
    private final Screen previous = minecraft.screen;
    private final PauseScreen pause = new PauseScreen();
    {
        ExampleHost.start();
        pause.init(minecraft, 427, 76);
    }

    @AfterEach
    void closeScreens() {
        minecraft.screen = previous;
    }

    private InteractionBounds render(double scroll) {
        return CIVPauseCreditsRenderer.render(pause, new GuiGraphics(), 0, 0, scroll);
    }

    @Test
    void theCreditsScrollByWheelAndScrollbarWithinTheirRange() {
        ScrollBounds top = render(0).creditsScroll();
        assertEquals(48, top.maxScroll());
        assertEquals(0, render(-5).creditsScroll().scroll());
        assertEquals(48, render(1000).creditsScroll().scroll());

        // A wheel notch down moves 12 px; the wheel stops at both ends; off the credits it is vanilla's.
        assertEquals(12, scrollCredits(370, 30, -1, top));
        assertEquals(0, scrollCredits(370, 30, 1, top));
        assertEquals(48, scrollCredits(370, 30, -1, render(40).creditsScroll()));
        assertTrue(Double.isNaN(scrollCredits(320, 30, -1, top)));
        assertTrue(Double.isNaN(scrollCredits(370, 70, -1, top)));

        // Dragging the thumb grabbed 5 px below its top: 9 of the 27 px give a third of 48.
        double grab = 5;
        assertEquals(16, scrollCreditsFromTrack(top.track().y() + 9 + grab, top, grab), 1e-9);
        assertEquals(0, scrollCreditsFromTrack(0, top, grab));
        assertEquals(48, scrollCreditsFromTrack(200, top, grab));
        // The drawn thumb follows the scroll: at the end it sits at the track's bottom.
        ScrollBounds end = render(48).creditsScroll();
        assertEquals(end.track().y() + end.track().height(), end.thumb().y() + end.thumb().height());
    }

    @Test
    void eachLinkTakesOnlyClicksOnItsOwnVisibleLine() {
        InteractionBounds top = render(0);
        assertEquals(Area.EMPTY, top.discord(), "scrolled out of the viewport");
        assertFalse(CIVPauseCreditsRenderer.openHallOfFame(pause, 327, 61, top));

        // At the end of the scroll the links stand at y 20, 32, 44 and 56.
        InteractionBounds end = render(48);
        assertFalse(CIVPauseCreditsRenderer.openDiscord(pause, 327, 37, end.discord()));
        assertSame(previous, minecraft.screen);
        assertTrue(CIVPauseCreditsRenderer.openDiscord(pause, 327, 25, end.discord()));
        String discord = assertInstanceOf(ConfirmLinkScreen.class, minecraft.screen).getTitle().getString();
        assertTrue(CIVPauseCreditsRenderer.openPokestir(pause, 327, 37, end.pokestir()));
        String pokestir = minecraft.screen.getTitle().getString();
        assertTrue(CIVPauseCreditsRenderer.openSpake(pause, 327, 49, end.spake()));
        String spake = minecraft.screen.getTitle().getString();
        assertTrue(discord.contains("discord"));
        assertNotEquals(discord, pokestir);
        assertNotEquals(pokestir, spake);
        assertNotEquals(discord, spake);

        assertFalse(CIVPauseCreditsRenderer.openHallOfFame(pause, 327, 49, end));
        assertFalse(CIVPauseCreditsRenderer.openHallOfFame(pause, 419, 61, end), "past the viewport's right edge");
        // The default window's whole 427x240 shows every line unscrolled: the hall of fame link at y 104.
        pause.init(minecraft, 427, 240);
        assertTrue(CIVPauseCreditsRenderer.openHallOfFame(pause, 327, 109, render(0)));
        assertInstanceOf(LocalHallOfFameScreen.class, minecraft.screen);
    }
}
