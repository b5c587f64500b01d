/*
 * Registers the CIV apps as client-side buttons in the smartphone action registry. Each CIVAction
 * bundles an id, an icon, a hover icon, the mod it depends on, a per-player permission flag and a
 * click callback. The registry asks the action whether it is enabled and runs the callback when it
 * is clicked. Callbacks open a client screen directly, send a packet to the server, or, for the
 * two compasses, send a packet and then briefly use the compass item on the client.
 */
package com.garlania.civ.client.smartphone;

import com.nbp.cobblemon_smartphone.api.SmartphoneAction;
import com.nbp.cobblemon_smartphone.api.SmartphoneActionRegistry;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.network.CompassAppSyncPacket;
import com.garlania.civ.network.UltraSpaceTeleportPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;
import net.shelmarow.mine_chat.chat.screen.MineChatGlobeScreen;

import xaero.map.WorldMapSession;
import xaero.map.controls.ControlsRegister;

/**
 * 注册 CIV 的智能手机功能入口。
 */
public final class CIVSmartphoneActions {

    private static final String XAERO_MAP_ID = "incandescentveritycore:xaero_map";
    private static final String STRUCTURE_COMPASS_ID = "incandescentveritycore:structure_compass";
    private static final String NATURE_COMPASS_ID = "incandescentveritycore:nature_compass";
    /**
     * Set before any registration so that repeated calls to register add nothing; because it is
     * set first, a registration that throws is not retried by later calls.
     */
    private static boolean registered;

    private CIVSmartphoneActions() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // Like every action below, the world map button shows as enabled only while its mod is
        // loaded and the player's matching permission flag is true.
        SmartphoneActionRegistry.INSTANCE.register(new CIVAction(
                XAERO_MAP_ID,
                ResourceLocation.fromNamespaceAndPath("xaeroworldmap", "icon.png"),
                hoverTexture("xaero_map"),
                "xaeroworldmap",
                CIVPlayerDataManager.smartphoneXaeroMapApp,
                CIVSmartphoneActions::openXaeroMap
        ));
        SmartphoneActionRegistry.INSTANCE.register(new CIVAction(
                STRUCTURE_COMPASS_ID,
                ResourceLocation.fromNamespaceAndPath("explorerscompass", "textures/item/explorerscompass_00.png"),
                hoverTexture("structure_compass"),
                "explorerscompass",
                CIVPlayerDataManager.smartphoneStructureCompassApp,
                () -> openCompass(CompassAppSyncPacket.STRUCTURE_COMPASS, ResourceLocation.fromNamespaceAndPath("explorerscompass", "explorerscompass"), "cobblemon_smartphone.action.structure_compass")
        ));
        SmartphoneActionRegistry.INSTANCE.register(new CIVAction(
                NATURE_COMPASS_ID,
                ResourceLocation.fromNamespaceAndPath("naturescompass", "textures/item/naturescompass_00.png"),
                hoverTexture("nature_compass"),
                "naturescompass",
                CIVPlayerDataManager.smartphoneNatureCompassApp,
                () -> openCompass(CompassAppSyncPacket.NATURE_COMPASS, ResourceLocation.fromNamespaceAndPath("naturescompass", "naturescompass"), "cobblemon_smartphone.action.nature_compass")
        ));
        // The fishing navigator and ultra space buttons do no client-side work beyond sending a
        // packet, and they reuse the normal icon as the hover icon.
        SmartphoneActionRegistry.INSTANCE.register(new CIVAction(
                "incandescentveritycore:fishing_navigator",
                ResourceLocation.fromNamespaceAndPath("cobblenav", "textures/item/fishingnav_item.png"),
                ResourceLocation.fromNamespaceAndPath("cobblenav", "textures/item/fishingnav_item.png"),
                "cobblenav",
                CIVPlayerDataManager.smartphoneFishingNavigatorApp,
                () -> PacketDistributor.sendToServer(new CompassAppSyncPacket(CompassAppSyncPacket.FISHING_NAVIGATOR))
        ));
        SmartphoneActionRegistry.INSTANCE.register(new CIVAction(
                "incandescentveritycore:ultra_space",
                ResourceLocation.fromNamespaceAndPath("pokemon_ultra_space", "textures/block/ultra_jungle_log_top.png"),
                ResourceLocation.fromNamespaceAndPath("pokemon_ultra_space", "textures/block/ultra_jungle_log_top.png"),
                "pokemon_ultra_space",
                CIVPlayerDataManager.smartphoneUltraSpaceApp,
                () -> PacketDistributor.sendToServer(new UltraSpaceTeleportPacket())
        ));
        SmartphoneActionRegistry.INSTANCE.register(new CIVAction(
                "incandescentveritycore:mine_chat",
                ResourceLocation.fromNamespaceAndPath("mine_chat", "textures/mchat/chat.png"),
                hoverTexture("mine_chat"),
                "mine_chat",
                CIVPlayerDataManager.smartphoneMineChatApp,
                CIVSmartphoneActions::openMineChat
        ));
    }

    /**
     * Builds the hover icon from the app name; for example, "mine_chat" gives
     * textures/gui/smartphone/mine_chat_hover.png in the incandescentveritycore namespace.
     */
    private static ResourceLocation hoverTexture(String appName) {
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "textures/gui/smartphone/" + appName + "_hover.png");
    }

    /**
     * Opens the world map by passing the map's own open-map key to the current session's control
     * handler, as if that key had been pressed. When there is no session, or it is not usable, the
     * player sees the unavailable message instead.
     */
    private static void openXaeroMap() {
        var session = WorldMapSession.getCurrentSession();
        if (session == null || !session.isUsable()) {
            showUnavailable("cobblemon_smartphone.action.xaero_map");
            return;
        }
        session.getControlsHandler().keyDown(ControlsRegister.keyOpenMap, false, false);
    }

    /**
     * Does nothing when there is no player, so a click cannot open the chat globe screen without a
     * world.
     */
    private static void openMineChat() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            minecraft.setScreen(new MineChatGlobeScreen());
        }
    }

    /**
     * Fails early when the compass item is not registered, then tells the server which compass app
     * was used. It then calls the item's use method with a fresh stack in the main hand and
     * sneaking off, and restores the hand and sneak state afterwards.
     */
    private static void openCompass(int appType, ResourceLocation itemId, String appNameKey) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return;
        }
        Item item = BuiltInRegistries.ITEM.get(itemId);
        // An id that is not in the item registry resolves to air, which shows that the compass
        // mod's item is missing.
        if (item == Items.AIR) {
            showUnavailable(appNameKey);
            return;
        }
        PacketDistributor.sendToServer(new CompassAppSyncPacket(appType));

        // The held stack and sneak state are saved before the swap so that the finally block can
        // put them back even if use throws.
        ItemStack original = player.getItemInHand(InteractionHand.MAIN_HAND);
        boolean wasCrouching = player.isShiftKeyDown();
        try {
            player.setShiftKeyDown(false);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
            item.use(player.level(), player, InteractionHand.MAIN_HAND);
        } finally {
            player.setItemInHand(InteractionHand.MAIN_HAND, original);
            player.setShiftKeyDown(wasCrouching);
        }
    }

    /**
     * Puts the translated app name into the unavailable message and shows it as an action-bar
     * overlay rather than in chat, which is what the true flag selects.
     */
    private static void showUnavailable(String appNameKey) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            player.displayClientMessage(
                    Component.translatable("msg.incandescentveritycore.smartphone_app_unavailable", Component.translatable(appNameKey)),
                    true
            );
        }
    }

    /**
     * Adapts the fields of each registered app to the SmartphoneAction interface; the record only
     * stores them and never changes them.
     */
    private record CIVAction(
            String id,
            ResourceLocation texture,
            ResourceLocation hoverTexture,
            String requiredMod,
            CIVPlayerDataManager.BoolData permission,
            Runnable clickAction
    ) implements SmartphoneAction {
        @Override
        public String getId() {
            return id;
        }

        public ResourceLocation getTexture() {
            return texture;
        }

        public ResourceLocation getHoverTexture() {
            return hoverTexture;
        }

        public void onClick() {
            clickAction.run();
        }

        /**
         * The player null check runs first, so the permission flag is never read without a player.
         */
        public boolean isEnabled() {
            LocalPlayer player = Minecraft.getInstance().player;
            return player != null && ModList.get().isLoaded(requiredMod) && permission.get(player);
        }
    }

}
