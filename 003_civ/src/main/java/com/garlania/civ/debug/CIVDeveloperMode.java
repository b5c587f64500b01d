package com.garlania.civ.debug;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.battles.BattleStartedEvent;
import com.garlania.civ.CIVConfig;

import java.util.Comparator;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.arcadia.arc_quest.questmarker.api.QuestMarkerData;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;
import org.jetbrains.annotations.Nullable;

/**
 * Single-player debug shortcuts switched on in CIVConfig: skipping battles and teleporting to the
 * tracked quest's marker. A server open to LAN or a dedicated server never counts as single
 * player.
 */
public final class CIVDeveloperMode {
    private CIVDeveloperMode() {
    }

    /**
     * Called from the config thread when the teleport option is switched on. The work is handed to
     * the server thread for every online player; without a running server nothing happens.
     */
    public static void requestTrackedQuestTeleport() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            server.execute(() -> server.getPlayerList().getPlayers().forEach(CIVDeveloperMode::requestTrackedQuestTeleport));
        }
    }

    /**
     * Deferred to the server's task queue, so the markers of a phase that just changed are in
     * place when the teleport runs.
     */
    public static void requestTrackedQuestTeleport(ServerPlayer player) {
        if (CIVConfig.isTeleportToTrackedQuestMarkerEnabled() && isSingleplayerPlayer(player)) {
            player.server.execute(() -> teleportToTrackedQuestMarker(player));
        }
    }

    /**
     * Goes to the tracked quest's active marker with the smallest id, in the marker's dimension.
     * No tracked quest, no active marker or an unknown dimension leaves the player in place.
     */
    private static void teleportToTrackedQuestMarker(ServerPlayer player) {
        if (player.isRemoved() || !CIVConfig.isTeleportToTrackedQuestMarkerEnabled()) {
            return;
        }
        ArcQuestPlayer quests = ArcQuestPlayerManager.getOrCreate(player);
        String trackedQuestId = quests.getTrackedQuestId();
        if (trackedQuestId == null || trackedQuestId.isBlank()) {
            return;
        }
        QuestMarkerData marker = quests.getAllMarkers().values().stream()
                .filter(QuestMarkerData::isActive)
                .filter(candidate -> trackedQuestId.equals(candidate.getQuestId()))
                .min(Comparator.comparing(QuestMarkerData::getId))
                .orElse(null);
        ResourceLocation dimension = marker == null ? null : ResourceLocation.tryParse(marker.getDimension());
        ServerLevel level = dimension == null ? null : player.server.getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
        if (level != null) {
            player.teleportTo(level, marker.getWorldX(), marker.getWorldY(), marker.getWorldZ(), player.getYRot(), player.getXRot());
        }
    }

    /**
     * With skipAllBattles on, a battle with a single-player player ends at once as that player's
     * win, through Showdown's forcewin, so the usual victory handling runs.
     */
    public static void onBattleStarted(BattleStartedEvent.Post event) {
        if (!CIVConfig.isSkipAllBattlesEnabled()) {
            return;
        }
        PokemonBattle battle = event.getBattle();
        for (ServerPlayer player : battle.getPlayers()) {
            BattleActor actor = battle.getActor(player);
            if (actor != null && isSingleplayerPlayer(player)) {
                battle.writeShowdownAction(">forcewin " + actor.getShowdownId());
                return;
            }
        }
    }

    public static boolean isSingleplayerPlayer(ServerPlayer player) {
        return player.server.isSingleplayer() && !player.server.isPublished();
    }

    /**
     * For client code: the integrated server of this game, or null when connected elsewhere.
     */
    public static boolean isSingleplayerServer(@Nullable IntegratedServer server) {
        return server != null && !server.isPublished();
    }
}
