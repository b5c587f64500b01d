/*
 * Automatically tracks a quest when a player with no tracked quest walks near one of its markers.
 * tickPlayer is meant to be called every tick and acts only every tenth one, and never while the
 * player is in dialogue. It picks the nearest active, quest-bound marker in the player's dimension
 * whose quest is active and which lies within 5 blocks. It then sets that quest as tracked, plays
 * a sound, and sends a packet to the client.
 */
package com.garlania.civ.quest;

import com.cobblemon.mod.common.CobblemonSounds;
import com.garlania.civ.network.AutoQuestTrackingPacket;

import java.util.Comparator;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.network.PacketDistributor;

import org.arcadia.arc_quest.dialogue.runtime.DialogueSessionManager;
import org.arcadia.arc_quest.quest.api.QuestDefinition;
import org.arcadia.arc_quest.quest.registry.QuestRegistry;
import org.arcadia.arc_quest.quest.service.TrackedQuestService;
import org.arcadia.arc_quest.questmarker.api.QuestMarkerData;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

public final class CIVNearbyQuestTracking {
    /**
     * Filters on tickCount, so the check runs once every 10 ticks.
     */
    private static final int CHECK_INTERVAL_TICKS = 10;
    /**
     * 25 is 5 squared, giving a 5-block radius compared against squared distances.
     */
    private static final double SWITCH_DISTANCE_SQUARED = 25.0D;

    private CIVNearbyQuestTracking() {
    }

    public static void tickPlayer(ServerPlayer player) {
        if (player.tickCount % CHECK_INTERVAL_TICKS != 0 || DialogueSessionManager.INSTANCE.isInDialogue(player)) {
            return;
        }
        ArcQuestPlayer quests = ArcQuestPlayerManager.getOrCreate(player);
        String trackedQuestId = quests.getTrackedQuestId();
        // Any non-blank tracked quest stops the check, so this only fills empty tracking. A blank
        // id counts as nothing tracked.
        if (trackedQuestId != null && !trackedQuestId.isBlank()) {
            return;
        }

        // The dimension id as a string is compared with the string each marker stores.
        String dimensionId = player.level().dimension().location().toString();
        QuestMarkerData nearest = quests.getAllMarkers().values().stream()
                .filter(QuestMarkerData::isActive)
                .filter(QuestMarkerData::hasQuestBinding)
                .filter(marker -> dimensionId.equals(marker.getDimension()))
                .filter(marker -> quests.isQuestActive(marker.getQuestId()))
                .filter(marker -> player.distanceToSqr(marker.getWorldX(), marker.getWorldY(), marker.getWorldZ())
                        <= SWITCH_DISTANCE_SQUARED)
                .min(Comparator
                        .comparingDouble((QuestMarkerData marker) -> player.distanceToSqr(
                                marker.getWorldX(),
                                marker.getWorldY(),
                                marker.getWorldZ()))
                        .thenComparing(QuestMarkerData::getId))
                .orElse(null);
        if (nearest == null) {
            return;
        }

        String questId = nearest.getQuestId();
        // If the tracking service refuses the quest, no sound or packet follows.
        if (!TrackedQuestService.setTrackedQuest(player, questId)) {
            return;
        }
        // tryParse returns null for an invalid id. In that case there is no definition lookup and
        // no packet, but the sound still plays with the fallback.
        ResourceLocation parsedQuestId = ResourceLocation.tryParse(questId);
        QuestDefinition definition = parsedQuestId == null ? null : QuestRegistry.get(parsedQuestId);
        SoundEvent sound = definition != null && definition.getChapterStartSound() != null
                ? definition.getChapterStartSound()
                : CobblemonSounds.LEVELUP_START;
        // Passing null as the player plays the sound to everyone nearby, including this player.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), sound, SoundSource.PLAYERS, 1.0F, 1.0F);
        if (parsedQuestId != null) {
            PacketDistributor.sendToPlayer(player, new AutoQuestTrackingPacket(parsedQuestId));
        }
    }
}
