/*
 * Wires each custom payload of the mod into NeoForge networking. register hooks onRegisterPayloads
 * onto the mod event bus, and when NeoForge fires RegisterPayloadHandlersEvent that method pairs
 * each payload's TYPE id and STREAM_CODEC with its static handler. Twenty payloads are registered
 * as server-to-client and nine as client-to-server, and the direction decides whether handleClient
 * or handleServer is the method reached. Each handler receives the decoded record plus an
 * IPayloadContext that gives it the sending player and a way to queue work on the main thread.
 */
package com.garlania.civ.network;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Holds only static registration code; the private constructor keeps it from being instantiated.
 */
public final class CIVPacketHandler {
    private CIVPacketHandler() {
    }

    /**
     * Must be called while the mod event bus still accepts listeners, because
     * RegisterPayloadHandlersEvent fires once during startup. If it is called later, none of these
     * payloads end up registered and none of them can be sent or received.
     */
    public static void register(IEventBus modEventBus) {
        modEventBus.addListener(CIVPacketHandler::onRegisterPayloads);
    }

    /**
     * Each registration ties together three things: the TYPE resource location that identifies the
     * payload on the wire, the codec that turns bytes into the record, and the lambda that is
     * called with the decoded record. Registering the same TYPE twice makes the registrar throw,
     * so every payload class needs its own id.
     */
    private static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
        // The version string is compared with the other side's during connection negotiation. A
        // client and server built with different values get their channel rejected, which is why
        // this string matters whenever any codec below changes its wire format.
        PayloadRegistrar registrar = event.registrar("1");
        // From here on the payloads are playToClient: the server encodes and sends them, and only
        // the client decodes them and runs handleClient. The registration accepts them in the
        // server-to-client direction only.
        registrar.playToClient(BoolDataSyncPacket.TYPE, BoolDataSyncPacket.STREAM_CODEC,
                (packet, context) -> BoolDataSyncPacket.handleClient(packet, context));
        registrar.playToClient(PlayerDataSyncPacket.TYPE, PlayerDataSyncPacket.STREAM_CODEC,
                (packet, context) -> PlayerDataSyncPacket.handleClient(packet, context));
        registrar.playToClient(StoryCameraFocusPacket.TYPE, StoryCameraFocusPacket.STREAM_CODEC,
                (packet, context) -> StoryCameraFocusPacket.handleClient(packet, context));
        registrar.playToClient(StoryCameraPositionFocusPacket.TYPE, StoryCameraPositionFocusPacket.STREAM_CODEC,
                (packet, context) -> StoryCameraPositionFocusPacket.handleClient(packet, context));
        registrar.playToClient(StoryBattleActorVisibilityPacket.TYPE, StoryBattleActorVisibilityPacket.STREAM_CODEC,
                (packet, context) -> StoryBattleActorVisibilityPacket.handleClient(packet, context));
        registrar.playToClient(LapilazWaypointsPacket.TYPE, LapilazWaypointsPacket.STREAM_CODEC,
                (packet, context) -> LapilazWaypointsPacket.handleClient(packet, context));
        registrar.playToClient(RaidDenDiscoveredPacket.TYPE, RaidDenDiscoveredPacket.STREAM_CODEC,
                (packet, context) -> RaidDenDiscoveredPacket.handleClient(packet, context));
        registrar.playToClient(GuideCompletionRewardPacket.TYPE, GuideCompletionRewardPacket.STREAM_CODEC,
                (packet, context) -> GuideCompletionRewardPacket.handleClient(packet, context));
        registrar.playToClient(AutoQuestTrackingPacket.TYPE, AutoQuestTrackingPacket.STREAM_CODEC,
                (packet, context) -> AutoQuestTrackingPacket.handleClient(packet, context));
        registrar.playToClient(NpcEmotePacket.TYPE, NpcEmotePacket.STREAM_CODEC,
                (packet, context) -> NpcEmotePacket.handleClient(packet, context));
        registrar.playToClient(HallOfFamePacket.TYPE, HallOfFamePacket.STREAM_CODEC,
                (packet, context) -> HallOfFamePacket.handleClient(packet, context));
        registrar.playToClient(HallOfFameRecordsPacket.TYPE, HallOfFameRecordsPacket.STREAM_CODEC,
                (packet, context) -> HallOfFameRecordsPacket.handleClient(packet, context));
        registrar.playToClient(OpenBattleTowerUnionPacket.TYPE, OpenBattleTowerUnionPacket.STREAM_CODEC,
                (packet, context) -> OpenBattleTowerUnionPacket.handleClient(packet, context));
        registrar.playToClient(LegendaryQuestPanelPacket.TYPE, LegendaryQuestPanelPacket.STREAM_CODEC,
                (packet, context) -> LegendaryQuestPanelPacket.handleClient(packet, context));
        registrar.playToClient(LegendaryCrisisWeatherPacket.TYPE, LegendaryCrisisWeatherPacket.STREAM_CODEC,
                (packet, context) -> LegendaryCrisisWeatherPacket.handleClient(packet, context));
        registrar.playToClient(InnSleepTransitionPacket.TYPE, InnSleepTransitionPacket.STREAM_CODEC,
                (packet, context) -> InnSleepTransitionPacket.handleClient(packet, context));
        registrar.playToClient(LevelCapUnlockedPacket.TYPE, LevelCapUnlockedPacket.STREAM_CODEC,
                (packet, context) -> LevelCapUnlockedPacket.handleClient(packet, context));
        registrar.playToClient(AdventureQuestAcceptedPacket.TYPE, AdventureQuestAcceptedPacket.STREAM_CODEC,
                (packet, context) -> AdventureQuestAcceptedPacket.handleClient(packet, context));
        registrar.playToClient(ArcadeCollateralStatePacket.TYPE, ArcadeCollateralStatePacket.STREAM_CODEC,
                (packet, context) -> ArcadeCollateralStatePacket.handleClient(packet, context));
        registrar.playToClient(BlackMarketProbabilityPacket.TYPE, BlackMarketProbabilityPacket.STREAM_CODEC,
                (packet, context) -> BlackMarketProbabilityPacket.handleClient(packet, context));
        // From here on the payloads are playToServer: the client sends them and handleServer runs
        // on the server. Everything they carry comes from the client, which is why, for example,
        // CompassAppSyncPacket checks the player's unlock flags before acting.
        registrar.playToServer(CompassAppSyncPacket.TYPE, CompassAppSyncPacket.STREAM_CODEC,
                (packet, context) -> CompassAppSyncPacket.handleServer(packet, context));
        registrar.playToServer(RetriggerProloguePacket.TYPE, RetriggerProloguePacket.STREAM_CODEC,
                (packet, context) -> RetriggerProloguePacket.handleServer(packet, context));
        registrar.playToServer(UltraSpaceTeleportPacket.TYPE, UltraSpaceTeleportPacket.STREAM_CODEC,
                (packet, context) -> UltraSpaceTeleportPacket.handleServer(packet, context));
        registrar.playToServer(ClaimGuideCompletionRewardsPacket.TYPE, ClaimGuideCompletionRewardsPacket.STREAM_CODEC,
                (packet, context) -> ClaimGuideCompletionRewardsPacket.handleServer(packet, context));
        registrar.playToServer(AcceptLegendaryQuestPacket.TYPE, AcceptLegendaryQuestPacket.STREAM_CODEC,
                (packet, context) -> AcceptLegendaryQuestPacket.handleServer(packet, context));
        registrar.playToServer(PlayerTimeZonePacket.TYPE, PlayerTimeZonePacket.STREAM_CODEC,
                (packet, context) -> PlayerTimeZonePacket.handleServer(packet, context));
        registrar.playToServer(RequestHallOfFameRecordsPacket.TYPE, RequestHallOfFameRecordsPacket.STREAM_CODEC,
                (packet, context) -> RequestHallOfFameRecordsPacket.handleServer(packet, context));
        registrar.playToServer(StoryDimensionTeleportPacket.TYPE, StoryDimensionTeleportPacket.STREAM_CODEC,
                (packet, context) -> StoryDimensionTeleportPacket.handleServer(packet, context));
        registrar.playToServer(ArcadeCollateralActionPacket.TYPE, ArcadeCollateralActionPacket.STREAM_CODEC,
                (packet, context) -> ArcadeCollateralActionPacket.handleServer(packet, context));
    }
}
