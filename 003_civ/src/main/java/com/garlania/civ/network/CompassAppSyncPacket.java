/*
 * Lets a client trigger a compass-style item from another mod through an app number, without the
 * player holding that item. The server checks the matching unlock flag in CIVPlayerDataManager and
 * looks the item up by id. It then briefly places a fresh stack of the item in the player's main
 * hand and calls its use method, so the item's own right-click behaviour runs. Afterwards it
 * restores the original hand stack and sneak state.
 */
package com.garlania.civ.network;

import com.garlania.civ.data.player.CIVPlayerDataManager;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CompassAppSyncPacket(int appType) implements CustomPacketPayload {
    /**
     * These are the wire values for appType; any other number makes the handler return without
     * doing anything.
     */
    public static final int STRUCTURE_COMPASS = 0;
    public static final int NATURE_COMPASS = 1;
    public static final int FISHING_NAVIGATOR = 2;
    public static final Type<CompassAppSyncPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "incandescentveritycore", "compass_app_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CompassAppSyncPacket> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, CompassAppSyncPacket::appType, CompassAppSyncPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleServer(CompassAppSyncPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            ResourceLocation itemId;
            // Each branch first requires this player's flag for that app, so an app number the
            // player has not unlocked does nothing even if the client sends it.
            if (packet.appType == STRUCTURE_COMPASS) {
                if (!CIVPlayerDataManager.smartphoneStructureCompassApp.get(player)) {
                    return;
                }
                itemId = ResourceLocation.fromNamespaceAndPath("explorerscompass", "explorerscompass");
            } else if (packet.appType == NATURE_COMPASS) {
                if (!CIVPlayerDataManager.smartphoneNatureCompassApp.get(player)) {
                    return;
                }
                itemId = ResourceLocation.fromNamespaceAndPath("naturescompass", "naturescompass");
            } else if (packet.appType == FISHING_NAVIGATOR) {
                if (!CIVPlayerDataManager.smartphoneFishingNavigatorApp.get(player)) {
                    return;
                }
                itemId = ResourceLocation.fromNamespaceAndPath("cobblenav", "fishingnav_item");
            } else {
                return;
            }
            // BuiltInRegistries.ITEM returns air for an unknown id, so the comparison with
            // Items.AIR detects that the owning mod is not installed and stops there.
            Item item = BuiltInRegistries.ITEM.get(itemId);
            if (item == Items.AIR) {
                return;
            }
            // The held stack and the sneak flag are captured before the swap so that the finally
            // block can put both back, even if use throws.
            ItemStack original = player.getItemInHand(InteractionHand.MAIN_HAND);
            boolean wasCrouching = player.isShiftKeyDown();
            try {
                // Sneak is forced on only for the fishing navigator and off for both compasses,
                // whatever the player is actually doing. For example, appType 2 gives true, while
                // 0 and 1 give false.
                player.setShiftKeyDown(packet.appType == FISHING_NAVIGATOR);
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
                // The item is used with a throwaway stack. Its return value is not examined, and
                // any change it makes to that stack is discarded when the original stack is put
                // back.
                item.use(player.level(), player, InteractionHand.MAIN_HAND);
            } finally {
                player.setItemInHand(InteractionHand.MAIN_HAND, original);
                player.setShiftKeyDown(wasCrouching);
            }
        });
    }
}
