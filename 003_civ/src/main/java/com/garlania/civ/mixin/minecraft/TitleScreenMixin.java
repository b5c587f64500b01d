/*
 * Replaces the vanilla title screen menu with a custom layout: two wide text buttons for
 * singleplayer and multiplayer, and a centred row of five icon buttons along the bottom. init is
 * cancelled after these widgets are built, so no vanilla buttons are created. render is cancelled
 * after CIVTitleScreenRenderer draws its content and Screen.render draws the widgets over it. The
 * icon buttons share one helper that pairs a description with a tooltip and builds namespaced
 * normal and hovered sprites from a single name.
 */
package com.garlania.civ.mixin.minecraft;

import com.mojang.authlib.minecraft.BanDetails;
import com.garlania.civ.client.title.CIVTitleScreenRenderer;
import com.garlania.civ.client.title.CIVTitleTextButton;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ImageButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.WidgetSprites;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.SafetyScreen;
import net.minecraft.client.gui.screens.options.LanguageSelectScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.gui.ModListScreen;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TitleScreen.class)
public abstract class TitleScreenMixin extends Screen {
    @Unique
    private static final String CIV$DISCORD_URL = "https://discord.gg/example";

    @Unique
    private static final int CIV$TEXT_BUTTON_GAP = 4;

    protected TitleScreenMixin(Component title) {
        super(title);
    }

    @Inject(method = "init", at = @At("HEAD"), cancellable = true)
    private void civ$initializeCustomMenu(CallbackInfo ci) {
        // Clearing first keeps repeated init calls from stacking widgets, and
        // CIVTitleScreenRenderer.reset runs before any widget is added on each init.
        this.clearWidgets();
        CIVTitleScreenRenderer.reset();

        // Sizes are derived from the screen dimensions and then clamped. Example for a 480x270
        // screen: iconSize is 27; iconGap is (480-135)/12=28, clamped to 14; the row width is
        // 135+56=191; startX is 144; iconY is 270-9-27=234.
        int iconSize = Mth.clamp(this.height / 10, 24, 34);
        int iconGap = Mth.clamp((this.width - iconSize * 5) / 12, 6, 14);
        int iconRowWidth = iconSize * 5 + iconGap * 4;
        int startX = (this.width - iconRowWidth) / 2;
        int iconY = this.height - Math.max(8, this.height / 30) - iconSize;

        // For the same 480x270 screen: textHeight is 22, clamped up to 24; textWidth is 160;
        // naturalY is floor(164.7)=164; maximumY is 234-48-4-12=170. So textY is 164 and textX is
        // 160.
        int textHeight = Mth.clamp(this.height / 12, 24, 30);
        int textWidth = Mth.clamp(this.width / 3, 160, 220);
        int naturalY = Mth.floor(this.height * 0.61F);
        // maximumY leaves room for both text buttons, the gap between them and a 12 pixel margin
        // above the icon row. textY is still floored at 42 even when that is below maximumY.
        int maximumY = iconY - textHeight * 2 - CIV$TEXT_BUTTON_GAP - 12;
        int textY = Math.max(42, Math.min(naturalY, maximumY));
        int textX = (this.width - textWidth) / 2;

        // The start game button opens the world selection screen with this screen as its parent.
        this.addRenderableWidget(new CIVTitleTextButton(
                textX,
                textY,
                textWidth,
                textHeight,
                Component.translatable("title.incandescentveritycore.start_game"),
                button -> this.minecraft.setScreen(new SelectWorldScreen(this))
        ));

        // The reason is computed once per init; null means multiplayer is allowed.
        Component multiplayerDisabledReason = this.civ$getMultiplayerDisabledReason();
        // Pressing this button goes straight to the server list only when the options say to skip
        // the multiplayer warning; otherwise the safety screen comes first.
        CIVTitleTextButton multiplayerButton = this.addRenderableWidget(new CIVTitleTextButton(
                textX,
                textY + textHeight + CIV$TEXT_BUTTON_GAP,
                textWidth,
                textHeight,
                Component.translatable("title.incandescentveritycore.multiplayer"),
                button -> this.minecraft.setScreen(this.minecraft.options.skipMultiplayerWarning
                        ? new JoinMultiplayerScreen(this)
                        : new SafetyScreen(this))
        ));
        // The active state and the tooltip both follow the reason, so a blocked player gets an
        // inactive button whose tooltip carries the reason.
        multiplayerButton.active = multiplayerDisabledReason == null;
        if (multiplayerDisabledReason != null) {
            multiplayerButton.setTooltip(Tooltip.create(multiplayerDisabledReason));
        }

        int iconX = startX;
        this.civ$addIconButton(iconX, iconY, iconSize, "settings",
                Component.translatable("title.incandescentveritycore.settings"),
                button -> this.minecraft.setScreen(new OptionsScreen(this, this.minecraft.options)));

        // Each icon sits iconSize plus iconGap to the right of the previous one. With the example
        // sizes the five icons start at x 144, 185, 226, 267 and 308, and the row ends at 335.
        iconX += iconSize + iconGap;
        Component discordDescription = Component.translatable("title.incandescentveritycore.discord");
        // Only the zh_cn language gets a separate tooltip key for this icon; every other language
        // reuses the description as the tooltip.
        Component discordTooltip = this.minecraft.getLanguageManager().getSelected().equals("zh_cn")
                ? Component.translatable("title.incandescentveritycore.discord.tooltip")
                : discordDescription;
        // The link goes through a confirmation screen whose parent is this screen.
        this.civ$addIconButton(iconX, iconY, iconSize, "discord", discordDescription, discordTooltip,
                button -> ConfirmLinkScreen.confirmLinkNow(this, CIV$DISCORD_URL, true));

        iconX += iconSize + iconGap;
        this.civ$addIconButton(iconX, iconY, iconSize, "language",
                Component.translatable("title.incandescentveritycore.language"),
                button -> this.minecraft.setScreen(new LanguageSelectScreen(
                        this,
                        this.minecraft.options,
                        this.minecraft.getLanguageManager()
                )));

        iconX += iconSize + iconGap;
        this.civ$addIconButton(iconX, iconY, iconSize, "mods",
                Component.translatable("title.incandescentveritycore.mod_management"),
                button -> this.minecraft.setScreen(new ModListScreen(this)));

        iconX += iconSize + iconGap;
        // The exit icon stops the game client directly, without any confirmation.
        this.civ$addIconButton(iconX, iconY, iconSize, "exit",
                Component.translatable("title.incandescentveritycore.exit_game"),
                button -> this.minecraft.stop());

        // Cancelling here keeps vanilla init from adding its own buttons after the custom ones.
        ci.cancel();
    }

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void civ$renderCustomMenu(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // Custom drawing comes first, so the widgets drawn by Screen.render sit on top of it;
        // super refers to Screen, not to TitleScreen.
        CIVTitleScreenRenderer.render(guiGraphics, this.width, this.height, mouseX, mouseY);
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        // Cancelling skips the vanilla title screen rendering entirely.
        ci.cancel();
    }

    @Unique
    private ImageButton civ$addIconButton(
            int x,
            int y,
            int size,
            String textureName,
            Component description,
            Button.OnPress onPress
    ) {
        // This overload uses the description as the tooltip as well.
        return this.civ$addIconButton(x, y, size, textureName, description, description, onPress);
    }

    @Unique
    private ImageButton civ$addIconButton(
            int x,
            int y,
            int size,
            String textureName,
            Component description,
            Component tooltip,
            Button.OnPress onPress
    ) {
        ImageButton button = this.addRenderableWidget(new ImageButton(
                x,
                y,
                size,
                size,
                civ$sprites(textureName),
                onPress,
                description
        ));
        // The tooltip text shows on hover, and the description serves as its narration.
        button.setTooltip(Tooltip.create(tooltip, description));
        return button;
    }

    @Unique
    private static WidgetSprites civ$sprites(String name) {
        // Example: "settings" yields incandescentveritycore:title_screen/settings for the normal
        // sprite and title_screen/settings_hovered for the hovered one.
        return new WidgetSprites(
                civ$sprite(name),
                civ$sprite(name + "_hovered")
        );
    }

    @Unique
    private static ResourceLocation civ$sprite(String name) {
        return ResourceLocation.fromNamespaceAndPath(
                "incandescentveritycore",
                "title_screen/" + name
        );
    }

    @Unique
    @Nullable
    private Component civ$getMultiplayerDisabledReason() {
        // Checks run from the general case to the specific: multiplayer allowed returns null, then
        // a banned name, then an account multiplayer ban, and finally a generic disabled message.
        if (this.minecraft.allowsMultiplayer()) {
            return null;
        }

        if (this.minecraft.isNameBanned()) {
            return Component.translatable("title.multiplayer.disabled.banned.name");
        }

        BanDetails banDetails = this.minecraft.multiplayerBan();
        if (banDetails != null) {
            // A ban with an expiry counts as temporary; a ban with none is reported as permanent.
            return banDetails.expires() != null
                    ? Component.translatable("title.multiplayer.disabled.banned.temporary")
                    : Component.translatable("title.multiplayer.disabled.banned.permanent");
        }

        return Component.translatable("title.multiplayer.disabled");
    }
}
