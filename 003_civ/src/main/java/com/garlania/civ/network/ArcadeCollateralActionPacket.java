/*
 * Client-to-server action on an arcade merchant's collateral. It sends an integer action code, the
 * merchant's UUID and a target UUID. The server dispatches to refresh, pledge or purchase in the
 * collateral service for the sending player.
 */
package com.garlania.civ.network;

import com.garlania.civ.entity.merchant.ArcadeCollateralService;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ArcadeCollateralActionPacket(int action, UUID merchantId, UUID targetId) implements CustomPacketPayload {

    /**
     * Action codes travel as a var-int. Their numbers must stay in step with the code that builds
     * this packet.
     */
    public static final int REFRESH = 0;
    public static final int PLEDGE = 1;
    public static final int PURCHASE = 2;
    public static final Type<ArcadeCollateralActionPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "arcade_collateral_action"));

    /**
     * Wire order is action, then merchant UUID, then target UUID. Both UUIDs are always written,
     * even when an action does not use the target.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ArcadeCollateralActionPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            ArcadeCollateralActionPacket::action,
            UUIDUtil.STREAM_CODEC,
            ArcadeCollateralActionPacket::merchantId,
            UUIDUtil.STREAM_CODEC,
            ArcadeCollateralActionPacket::targetId,
            ArcadeCollateralActionPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleServer(ArcadeCollateralActionPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                switch (packet.action()) {
                    // Refresh uses only the merchant id, and targetId is ignored for this action.
                    case REFRESH -> ArcadeCollateralService.refresh(player, packet.merchantId());
                    case PLEDGE -> ArcadeCollateralService.pledge(player, packet.merchantId(), packet.targetId());
                    case PURCHASE -> ArcadeCollateralService.purchase(player, packet.merchantId(), packet.targetId());
                    // Any other code, for example 3 or -1, does nothing.
                    default -> {
                    }
                }
            }
        });
    }
}
