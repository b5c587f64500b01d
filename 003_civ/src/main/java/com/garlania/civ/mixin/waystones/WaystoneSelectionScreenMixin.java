/*
 * Adds a row of three story-destination buttons along the bottom of the Waystones selection
 * screen, and sends a teleport packet when one is clicked. Drawing and click handling both take
 * their rectangles from civ$getButtonBounds, so the hit area matches what is drawn. Both subtract
 * leftPos and topPos from the screen-space mouse position to get panel-relative coordinates. A
 * button's array index is also the destination number sent in StoryDimensionTeleportPacket, so
 * reordering civ$labelKeys changes which destination each button requests.
 */
package com.garlania.civ.mixin.waystones;

import com.cobblemon.mod.common.CobblemonSounds;
import com.garlania.civ.network.StoryDimensionTeleportPacket;

import net.blay09.mods.waystones.client.gui.screen.WaystoneContainerScreen;
import net.blay09.mods.waystones.client.gui.screen.WaystoneSelectionScreenBase;
import net.blay09.mods.waystones.menu.WaystoneSelectionMenu;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 在 Waystones 选择界面底部添加剧情维度传送按钮，同时保留原本的 Waystone 传送按钮。
 */
@Mixin(value = WaystoneSelectionScreenBase.class, remap = false)
public abstract class WaystoneSelectionScreenMixin extends WaystoneContainerScreen<WaystoneSelectionMenu> {

    /**
     * Margin, gap and height are in GUI pixels and feed the layout in civ$getButtonBounds.
     */
    @Unique
    private static final int civ$buttonMargin = 8;
    @Unique
    private static final int civ$buttonGap = 4;
    @Unique
    private static final int civ$buttonHeight = 18;
    /**
     * ARGB accent per button, indexed like civ$labelKeys; it needs at least as many entries,
     * because rendering indexes both arrays with the same loop.
     */
    @Unique
    private static final int[] civ$accentColors = {0xFF5BCBD1, 0xFF5D9DE6, 0xFFE3B94F};
    /**
     * Array position is the destination number: 0 research institute, 1 lapilaz city, 2 gyms. The
     * array length also sets how many buttons are drawn and clickable.
     */
    @Unique
    private static final String[] civ$labelKeys = {
            "gui.incandescentveritycore.waystones.research_institute",
            "gui.incandescentveritycore.waystones.lapilaz_city",
            "gui.incandescentveritycore.waystones.gyms",
    };

    protected WaystoneSelectionScreenMixin(WaystoneSelectionMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }

    /**
     * renderLabels draws with the pose already shifted to the panel's top-left corner, so bounds
     * are panel-local while the mouse arrives in screen space.
     */
    @Inject(method = "renderLabels", at = @At("TAIL"))
    private void civ$renderStoryDestinations(GuiGraphics guiGraphics, int mouseX, int mouseY, CallbackInfo ci) {
        int localMouseX = mouseX - leftPos;
        int localMouseY = mouseY - topPos;

        for (int destination = 0; destination < civ$labelKeys.length; destination++) {
            ButtonBounds bounds = civ$getButtonBounds(destination);
            civ$drawDestinationButton(guiGraphics, bounds, Component.translatable(civ$labelKeys[destination]),
                    bounds.contains(localMouseX, localMouseY), civ$accentColors[destination]);
        }
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void civ$clickStoryDestination(double mouseX, double mouseY, int pButton, CallbackInfoReturnable<Boolean> cir) {
        // Only the left button (0) is handled; other buttons go straight to the screen's own
        // handling.
        if (pButton != 0) {
            return;
        }

        double localX = mouseX - leftPos;
        double localY = mouseY - topPos;
        for (int destination = 0; destination < civ$labelKeys.length; destination++) {
            if (!civ$getButtonBounds(destination).contains(localX, localY)) {
                continue;
            }

            Minecraft minecraft = Minecraft.getInstance();
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(CobblemonSounds.GUI_CLICK, 1.0f));
            PacketDistributor.sendToServer(new StoryDimensionTeleportPacket(destination), new CustomPacketPayload[0]);
            // Returning true with the callback cancelled consumes the click, so the waystone list
            // underneath does not also react to it.
            cir.setReturnValue(true);
            return;
        }
    }

    @Unique
    private ButtonBounds civ$getButtonBounds(int index) {
        // For a panel 200 wide, availableWidth is 200 - 16 - 8 = 176, giving baseWidth 58 and
        // remainder 2. The first two buttons get one extra pixel: x 8 width 59, x 71 width 59, x
        // 134 width 58. The row ends at 192, leaving the 8-pixel margin on the right.
        int availableWidth = imageWidth - civ$buttonMargin * 2 - civ$buttonGap * (civ$labelKeys.length - 1);
        int baseWidth = availableWidth / civ$labelKeys.length;
        int remainder = availableWidth % civ$labelKeys.length;
        int x = civ$buttonMargin + index * (baseWidth + civ$buttonGap) + Math.min(index, remainder);
        int width = baseWidth + (index < remainder ? 1 : 0);
        // Placing the 18-pixel-high button at imageHeight - 22 leaves 4 pixels below it.
        return new ButtonBounds(x, imageHeight - 22, width, civ$buttonHeight);
    }

    @Unique
    private void civ$drawDestinationButton(GuiGraphics guiGraphics, ButtonBounds bounds, Component label,
                                           boolean hovered, int accent) {
        int left = bounds.x();
        int top = bounds.y();
        int right = left + bounds.width();
        int bottom = top + bounds.height();
        // Drop shadow offset by 2 pixels, drawn first so the button body covers all of it except
        // the offset edge.
        guiGraphics.fill(left + 2, top + 2, right + 2, bottom + 2, 0x70000000);

        guiGraphics.fillGradient(left, top, right, bottom,
                hovered ? 0xF03A4650 : 0xE0222930,
                hovered ? 0xF0212A32 : 0xE0151A20);
        // Top, left and right edges always use the accent colour; the bottom edge switches to it
        // only on hover.
        guiGraphics.fill(left, top, right, top + 1, accent);
        guiGraphics.fill(left, bottom - 1, right, bottom, hovered ? accent : 0xB0707880);
        guiGraphics.fill(left, top, left + 1, bottom, accent);
        guiGraphics.fill(right - 1, top, right, bottom, accent);

        if (hovered) {
            guiGraphics.fill(left + 2, top + 2, right - 2, top + 3, 0x55FFFFFF);
        }

        int textWidth = font.width(label);
        // Text shrinks to fit the width minus 4 pixels of padding on each side. It is never
        // enlarged past 1 or reduced below 0.55, and Math.max(1, …) avoids dividing by zero for an
        // empty label. Example: width 59 and text 80 gives 51 / 80 ≈ 0.64.
        float scale = Math.min(1.0f, (bounds.width() - 8.0f) / Math.max(1, textWidth));
        scale = Math.max(0.55f, scale);
        guiGraphics.pose().pushPose();
        // Translating to the button centre before scaling makes the text shrink around the centre.
        // The y offset of half a line height centres it vertically, and popPose restores the pose
        // for later drawing.
        guiGraphics.pose().translate(left + bounds.width() / 2.0f, top + bounds.height() / 2.0f, 0);
        guiGraphics.pose().scale(scale, scale, 1.0f);
        guiGraphics.drawCenteredString(font, label, 0, -font.lineHeight / 2, hovered ? 0xFFFFFFFF : 0xFFF4F0DF);
        guiGraphics.pose().popPose();
    }

    @Unique
    private record ButtonBounds(int x, int y, int width, int height) {
        private boolean contains(double mouseX, double mouseY) {
            // Half-open bounds: the right and bottom edges are outside, so hit tests match exactly
            // the pixels that are filled.
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }
    }
}
