package com.garlania.civ.quest.chapter10;

import com.cobblemon.mod.common.api.npc.NPCClass;
import com.cobblemon.mod.common.api.npc.NPCClasses;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.level.CIVHallOfFameSavedData;
import com.garlania.civ.data.player.CIVAllHardClearTracker;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.AbstractChapter10ActorEntity;
import com.garlania.civ.entity.AbstractStoryDialogueActorEntity;
import com.garlania.civ.entity.Chapter10ActorRole;
import com.garlania.civ.guide.CIVGuideUnlocks;
import com.garlania.civ.integration.rct.CIVLevelCapUnlockNotifier;
import com.garlania.civ.network.StoryCameraFocusPacket;
import com.garlania.civ.quest.CIVGymMoneyRewards;
import com.garlania.civ.quest.CIVQuestEntityVisibility;
import com.garlania.civ.quest.CIVQuestTracking;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.util.cobblemon.CIVEliteFourTeams;
import com.garlania.civ.util.cobblemon.StoryTrainerUtils;
import com.garlania.civ.worldgen.CIVDimensions;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.dialogue.api.DialogueContext;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSessionManager;
import org.arcadia.arc_quest.quest.api.QuestText;
import org.arcadia.arc_quest.quest.builder.ObjectiveBuilder;
import org.arcadia.arc_quest.quest.builder.PhaseBuilder;
import org.arcadia.arc_quest.quest.data.QuestRuntimeData;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.quest.tracking.QuestEventManager;
import org.arcadia.arc_quest.questmarker.api.MarkActivation;
import org.arcadia.arc_quest.questmarker.api.MarkActivations;
import org.arcadia.arc_quest.questmarker.api.MarkSpec;
import org.arcadia.arc_quest.questmarker.api.MarkableObject;
import org.arcadia.arc_quest.questmarker.api.QuestMarkerType;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

public final class CIVEliteFourChapterSetup {
    public static final String QUEST_ID = id("chapter10_elite_four_champion");

    public static final String RIVAL_LOSS_DIALOGUE = id("chapter10_rival_player_lost");
    public static final String RIVAL_AFTERMATH_DIALOGUE = id("chapter10_rival_aftermath");
    public static final String LEGEND_REMATCH_DIALOGUE = id("chapter10_legend_rematch");
    public static final String MERLIN_AFTER_LEGEND_DIALOGUE = id("chapter10_merlin_after_legend");
    public static final String MERLIN_REMATCH_DIALOGUE = id("chapter10_merlin_rematch");
    public static final String MERLIN_DEFEATED_DIALOGUE = id("chapter10_merlin_defeated");
    public static final String CHAMPION_PLAYER_LOST_DIALOGUE = id("chapter10_champion_player_lost");
    public static final String CHAMPION_VICTORY_DIALOGUE = id("chapter10_champion_victory");

    private static final String SHADOW_ELITE_1 = "shadow_elite_1";
    private static final String SHADOW_ELITE_2 = "shadow_elite_2";
    private static final String SHADOW_ELITE_3 = "shadow_elite_3";
    private static final ResourceLocation RIVAL_OBJECTIVE = resource("chapter10_rival_battle");
    private static final ResourceLocation LEGEND_OBJECTIVE = resource("chapter10_legend_battle");
    private static final ResourceLocation MERLIN_OBJECTIVE = resource("chapter10_merlin_battle");
    private static final ResourceLocation CHAMPION_OBJECTIVE = resource("chapter10_champion_battle");
    private static final Map<UUID, PendingBattle> PENDING_BATTLES = new ConcurrentHashMap<>();
    private static final Map<UUID, ActiveBattle> ACTIVE_BATTLES = new ConcurrentHashMap<>();
    private static final Map<UUID, Elite> ELITE_VICTORY_DIALOGUES = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingDialogue> PENDING_DIALOGUES = new ConcurrentHashMap<>();
    private static final Map<UUID, List<NPCEntity>> TEMPORARY_ACTORS = new ConcurrentHashMap<>();
    private static final Map<UUID, UUID> TRAINER_OWNERS = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> INITIAL_MESSAGE_DELAY = new ConcurrentHashMap<>();
    private static final Set<UUID> END_SCENE_DIALOGUE_ATTEMPTS = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, UUID> PENDING_GRUNT_TARGETS = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingNpcDialogue> PENDING_GRUNT_DIALOGUES = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> GRUNT_TRIGGER_COOLDOWNS = new ConcurrentHashMap<>();

    /**
     * trainerId may be null and is checked before lookup in the grunt case.
     */
    private record ActiveBattle(BattleKind kind, UUID trainerId) {
    }

    /**
     * Immutable; tick() returns a new instance so the conditional replace can compare against the
     * old one.
     */
    private record PendingDialogue(Chapter10ActorRole role, String dialogueId, int delayTicks) {
        PendingDialogue tick() {
            return new PendingDialogue(role, dialogueId, delayTicks - 1);
        }
    }

    private static void finishBattle(ServerPlayer player, ActiveBattle active, boolean won) {
        // Removes the entry only if it still maps to this battle, so a battle registered for the
        // player in the meantime is left in place.
        ACTIVE_BATTLES.remove(player.getUUID(), active);
        cleanupTemporaryActors(player.getUUID());
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
        StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
        BattleKind kind = active.kind();
        // Elite battles return here after their own visibility refresh, so the switch below never
        // handles them.
        if (kind.elite() != null) {
            Elite elite = kind.elite();
            if (won) {
                // Runs before the progress sync because it sets the defeated flag that the sync
                // reads; on rematch wins it returns early and only the dialogue is queued.
                grantEliteReward(player, elite);
                ELITE_VICTORY_DIALOGUES.put(player.getUUID(), elite);
                syncEliteFourProgress(player);
                queueDialogue(player, elite.role(), elite.victoryDialogue());
            } else {
                queueDialogue(player, elite.role(), elite.lossDialogue());
            }
            CIVQuestEntityVisibility.refresh(player);
            return;
        }

        switch (kind) {
            case RIVAL -> {
                // A win outside the active phase takes the same path as a loss, so the objective
                // is only notified while the phase can progress.
                if (won && isPhaseActive(player, "battle_rival")) {
                    QuestEventManager.notifyCustom(player, RIVAL_OBJECTIVE);
                    queueDialogue(player, Chapter10ActorRole.OUTSKIRTS_XIAO, RIVAL_AFTERMATH_DIALOGUE);
                } else {
                    queueDialogue(player, Chapter10ActorRole.OUTSKIRTS_XIAO, RIVAL_LOSS_DIALOGUE);
                }
            }
            case LEGEND -> {
                if (won && isPhaseActive(player, "legend_battle")) {
                    CIVPlayerDataManager.defeatedChapter10LegendBattle.markTrue(player);
                    QuestEventManager.notifyCustom(player, LEGEND_OBJECTIVE);
                    queueDialogue(player, Chapter10ActorRole.MERLIN, MERLIN_AFTER_LEGEND_DIALOGUE);
                } else {
                    queueDialogue(player, Chapter10ActorRole.END_PROFESSOR, LEGEND_REMATCH_DIALOGUE);
                }
            }
            case SHADOW_ELITE_1, SHADOW_ELITE_2, SHADOW_ELITE_3 -> {
                ShadowElite elite = ShadowElite.fromBattleKind(kind);
                queueDialogue(player, elite.role(),
                        won ? elite.victoryDialogueId() : elite.lossDialogueId());
            }
            case MERLIN -> {
                if (won && isPhaseActive(player, "merlin_battle")) {
                    QuestEventManager.notifyCustom(player, MERLIN_OBJECTIVE);
                    queueDialogue(player, Chapter10ActorRole.MERLIN, MERLIN_DEFEATED_DIALOGUE);
                } else {
                    queueDialogue(player, Chapter10ActorRole.MERLIN, MERLIN_REMATCH_DIALOGUE);
                }
            }
            case CHAMPION -> {
                // Milestone, hall of fame and the level-cap unlock all run before the objective is
                // notified, and only when the win counts for the active phase.
                if (won && isPhaseActive(player, "challenge_champion")) {
                    CIVAllHardClearTracker.recordFirstVictory(player,
                            CIVAllHardClearTracker.Milestone.CHAMPION);
                    CIVHallOfFameSavedData.captureChampionVictory(player);
                    CIVLevelCapUnlockNotifier.runUnlock(player, () ->
                            CIVPlayerDataManager.defeatedLeagueChampion.markTrue(player));
                    QuestEventManager.notifyCustom(player, CHAMPION_OBJECTIVE);
                    queueDialogue(player, Chapter10ActorRole.CHAMPION, CHAMPION_VICTORY_DIALOGUE);
                } else {
                    queueDialogue(player, Chapter10ActorRole.CHAMPION, CHAMPION_PLAYER_LOST_DIALOGUE);
                }
            }
            case LOST_CASTLE_GRUNT -> {
                Entity target = active.trainerId() == null
                        ? null
                        : player.serverLevel().getEntity(active.trainerId());
                // Only a won battle against a grunt that still exists is discarded; a loss, a
                // missing entity or a null trainerId sets the retry cooldown instead. The cooldown
                // is overworld game time plus 100 ticks, about 5 seconds at 20 ticks per second,
                // and it is read from the overworld clock whatever dimension the player is in.
                if (won && target instanceof AbstractStoryDialogueActorEntity grunt && isLostCastleGrunt(grunt)) {
                    player.serverLevel().sendParticles(
                            ParticleTypes.CAMPFIRE_COSY_SMOKE,
                            grunt.getX(), grunt.getY() + 1.0, grunt.getZ(),
                            36, 0.55, 0.8, 0.55, 0.02);
                    grunt.discard();
                } else {
                    // Short cooldown before the grunt can challenge the player again
                    GRUNT_TRIGGER_COOLDOWNS.put(player.getUUID(),
                            player.server.overworld().getGameTime() + 100L);
                }
            }
            default -> {
            }
        }
        CIVQuestEntityVisibility.refresh(player);
    }

    private static void grantEliteReward(ServerPlayer player, Elite elite) {
        // The rewarded flag keeps this to one payout per elite per player; it is set only after
        // the money and item have been given.
        if (elite.rewarded().get(player)) {
            return;
        }
        // No default branch, so a new Elite constant must be given a milestone here before this
        // compiles.
        CIVAllHardClearTracker.Milestone milestone = switch (elite) {
            case STEEL -> CIVAllHardClearTracker.Milestone.STEEL_ELITE;
            case DRAGON -> CIVAllHardClearTracker.Milestone.DRAGON_ELITE;
            case PSYCHIC -> CIVAllHardClearTracker.Milestone.PSYCHIC_ELITE;
            case FLYING -> CIVAllHardClearTracker.Milestone.FLYING_ELITE;
        };
        CIVAllHardClearTracker.recordFirstVictory(player, milestone);
        CIVGymMoneyRewards.grantEliteFour(player);
        giveItem(player, elite.rewardItem(), 1);
        elite.rewarded().markTrue(player);
        elite.defeated().markTrue(player);
        CIVGuideUnlocks.grant(player, "hidden_machines");
    }

    /**
     * Counts down only while the player is free of dialogue and battle and the actor is within 96
     * blocks. If the dialogue fails to start, the entry stays and is retried on the next tick.
     */
    private static void tickPendingDialogue(ServerPlayer player) {
        PendingDialogue pending = PENDING_DIALOGUES.get(player.getUUID());
        if (pending == null
                || DialogueSessionManager.INSTANCE.isInDialogue(player)
                || BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
            return;
        }
        AbstractChapter10ActorEntity actor = findActor(player, pending.role(), 96.0);
        if (actor == null) {
            return;
        }
        if (pending.delayTicks() > 0) {
            // Conditional replace, so a dialogue queued during this tick is not overwritten by the
            // decremented old entry.
            PENDING_DIALOGUES.replace(player.getUUID(), pending, pending.tick());
            return;
        }
        if (startDialogue(player, actor, pending.dialogueId())) {
            PENDING_DIALOGUES.remove(player.getUUID(), pending);
        }
    }

    /**
     * Removes the queued dialogue only when it is still the one named; a different, newer entry is
     * kept.
     */
    private static void cancelPendingDialogue(ServerPlayer player, String dialogueId) {
        UUID playerId = player.getUUID();
        PendingDialogue pending = PENDING_DIALOGUES.get(playerId);
        if (pending != null && dialogueId.equals(pending.dialogueId())) {
            PENDING_DIALOGUES.remove(playerId, pending);
        }
    }

    /**
     * Each player holds at most one pending dialogue, and queueing replaces any earlier one. With
     * a nearby actor the camera focus lasts 24 ticks and the delay is 28, so the dialogue opens
     * after about 29 eligible ticks, once the focus has ended.
     */
    private static void queueDialogue(ServerPlayer player, Chapter10ActorRole role, String dialogueId) {
        AbstractChapter10ActorEntity actor = findActor(player, role, 96.0);
        if (actor != null) {
            focus(player, actor);
        }
        // Longer delay when the camera is focusing on a nearby actor
        PENDING_DIALOGUES.put(player.getUUID(), new PendingDialogue(
                role, dialogueId, actor == null ? 2 : 28));
    }

    private static void focus(ServerPlayer player, Entity actor) {
        PacketDistributor.sendToPlayer(player,
                new StoryCameraFocusPacket(actor.getId(), 24));
    }

    private static boolean startDialogue(ServerPlayer player, Entity actor,
                                         String dialogueId) {
        if (ArcQuestAPI.getDialogueTree(dialogueId) == null) {
            return false;
        }
        return DialogueSessionManager.INSTANCE
                .startDialogue(player, actor, dialogueId, new DialogueContext()) != null;
    }

    /**
     * Searches a box around the player, not a sphere. It returns the closest actor with the role
     * by squared distance, or null when none is in range.
     */
    private static AbstractChapter10ActorEntity findActor(
            ServerPlayer player, Chapter10ActorRole role, double radius) {
        return player.serverLevel().getEntitiesOfClass(AbstractChapter10ActorEntity.class,
                        player.getBoundingBox().inflate(radius),
                        actor -> actor.getRole() == role)
                .stream()
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
    }

    private static NPCEntity spawnTemporaryTrainer(ServerPlayer player, String role, BlockPos pos, int level) {
        ResourceLocation classId = CIVEliteFourTeams.trainerClass(role);
        return spawnTemporaryTrainer(player, classId, pos, level);
    }

    /**
     * Returns null when the NPC class is not registered or the spawn yields nothing, so callers
     * must check. The owner tag links the trainer to this player.
     */
    private static NPCEntity spawnTemporaryTrainer(ServerPlayer player, ResourceLocation classId,
                                                   BlockPos pos, int level) {
        NPCClass npcClass = NPCClasses.getByIdentifier(classId);
        if (npcClass == null) {
            CIVCoreMod.LOGGER.error("[Chapter10] Missing temporary NPC class {} (role={})",
                    classId, classId.getPath());
            return null;
        }
        NPCEntity npc = StoryTrainerUtils.spawnTemporaryBattleTrainer(
                player, npcClass, pos, player.getYRot(), level);
        if (npc != null) {
            npc.getPersistentData().putUUID("civ_chapter10_owner", player.getUUID());
        }
        return npc;
    }

    /**
     * The list is removed before discarding, so a second call finds nothing; actors already dead
     * are skipped.
     */
    private static void cleanupTemporaryActors(UUID playerId) {
        List<NPCEntity> actors = TEMPORARY_ACTORS.remove(playerId);
        if (actors != null) {
            actors.forEach(actor -> {
                if (actor.isAlive()) {
                    actor.discard();
                }
            });
        }
    }

    /**
     * Clears every per-player map and also discards the player's owned trainers and loan Pokémon,
     * leaving no chapter state behind for this player.
     */
    public static void cleanupPlayer(ServerPlayer player) {
        UUID playerId = player.getUUID();
        StoryTrainerUtils.discardTemporaryLoanPokemon(player);
        PENDING_BATTLES.remove(playerId);
        ACTIVE_BATTLES.remove(playerId);
        ELITE_VICTORY_DIALOGUES.remove(playerId);
        PENDING_DIALOGUES.remove(playerId);
        INITIAL_MESSAGE_DELAY.remove(playerId);
        END_SCENE_DIALOGUE_ATTEMPTS.remove(playerId);
        PENDING_GRUNT_TARGETS.remove(playerId);
        PENDING_GRUNT_DIALOGUES.remove(playerId);
        GRUNT_TRIGGER_COOLDOWNS.remove(playerId);
        cleanupTemporaryActors(playerId);
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, playerId);
        StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
    }

    /**
     * An unknown id resolves to air in the item registry, which is treated as missing. Whatever
     * does not fit in the inventory stays in the stack and is dropped at the player.
     */
    private static void giveItem(ServerPlayer player, ResourceLocation id, int count) {
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == Items.AIR) {
            CIVCoreMod.LOGGER.error("[Chapter10] Reward item is unavailable: {}", id);
            return;
        }
        ItemStack stack = new ItemStack(item, count);
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
    }

    /**
     * Also requires the quest to be allowed to progress; completeRawPhase skips that check and
     * only needs the phase to be active.
     */
    private static void completePhase(ServerPlayer player, String phase) {
        if (!isPhaseActive(player, phase)) {
            return;
        }
        QuestProgressHandler.forceCompletePhase(player, QUEST_ID, phase);
        CIVQuestEntityVisibility.refresh(player);
    }

    private static void completeRawPhase(ServerPlayer player, String phase) {
        if (!isRawPhaseActive(player, phase)) {
            return;
        }
        QuestProgressHandler.forceCompletePhase(player, QUEST_ID, phase);
        CIVQuestEntityVisibility.refresh(player);
    }

    /**
     * True only when the quest may progress and the phase is active in the player's active quest.
     */
    public static boolean isPhaseActive(ServerPlayer player, String phase) {
        return CIVQuestTracking.canProgress(player, QUEST_ID) && isRawPhaseActive(player, phase);
    }

    private static boolean isRawPhaseActive(ServerPlayer player, String phase) {
        // Null when the quest is not active for the player, which makes every phase inactive.
        QuestRuntimeData quest = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(QUEST_ID);
        return quest != null && quest.isPhaseActive(phase);
    }

    /**
     * Objective needs a single custom event.
     */
    private static PhaseBuilder phase(String phase, ResourceLocation objective) {
        return phase(phase, objective, 1);
    }

    /**
     * Keys come from the phase id. For example, "legend_battle" gives
     * "quest.incandescentveritycore.chapter10.legend_battle.name", ".description" and
     * ".objective".
     */
    private static PhaseBuilder phase(String phase, ResourceLocation objective, int count) {
        return PhaseBuilder.create(phase)
                .displayName(QuestText.translatable(
                        "quest.incandescentveritycore.chapter10." + phase + ".name"))
                .description(QuestText.translatable(
                        "quest.incandescentveritycore.chapter10." + phase + ".description"))
                .historyImage(historyImage(phase))
                .objective(ObjectiveBuilder
                        .custom(objective, count)
                        .display(QuestText.translatable(
                                "quest.incandescentveritycore.chapter10." + phase + ".objective")));
    }

    /**
     * For example, "legend_battle" maps to
     * textures/quest/history_image/main/chapter10_elite_four_champion/legend_battle.png.
     */
    private static ResourceLocation historyImage(String phaseId) {
        return resource("textures/quest/history_image/main/chapter10_elite_four_champion/"
                + phaseId + ".png");
    }

    private static MarkSpec researchMarker(String path, BlockPos pos) {
        return marker(path, CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY, pos);
    }

    private static MarkSpec lapilazMarker(String path, BlockPos pos) {
        return marker(path, CIVDimensions.LAPILAZ_CITY_LEVEL_KEY, pos);
    }

    /**
     * Shown only for the selected elite during the challenge phase. The host marker below is shown
     * only while none is selected, so the two never show together.
     */
    private static MarkSpec eliteFourTrainerMarker(Elite elite) {
        return lapilazMarker("elite_four_" + elite.id(), elitePosition(elite),
                (player, data) -> isPhaseActive(player, "elite_four_challenge")
                        && selectedElite(player) == elite);
    }

    private static BlockPos elitePosition(Elite elite) {
        return switch (elite) {
            case STEEL -> WorldUtils.eliteFourSteelLapilazCity;
            case DRAGON -> WorldUtils.eliteFourDragonLapilazCity;
            case PSYCHIC -> WorldUtils.eliteFourPsychicLapilazCity;
            case FLYING -> WorldUtils.eliteFourFlyingLapilazCity;
        };
    }

    private static MarkSpec eliteFourHostMarker() {
        return lapilazMarker("elite_four_host", WorldUtils.eliteFourHostLapilazCity,
                (player, data) -> isPhaseActive(player, "elite_four_challenge")
                        && selectedElite(player) == null);
    }

    private static MarkSpec endMarker(String path, BlockPos pos) {
        return marker(path, Level.END, pos);
    }

    private static MarkSpec marker(String path,
                                   ResourceKey<Level> dimension,
                                   BlockPos pos) {
        // Markers float two blocks above the given position, so (10, 64, -5) is marked at (10, 66,
        // -5).
        BlockPos markerPos = pos.above(2);
        return MarkSpec.of("marker.incandescentveritycore.chapter10." + path,
                new MarkableObject.DimensionPos(dimension,
                        markerPos.getX(), markerPos.getY(), markerPos.getZ()));
    }

    /**
     * Unlike marker(), this form takes an activation condition and never deactivates through a
     * second condition.
     */
    private static MarkSpec lapilazMarker(String path, BlockPos pos, MarkActivation activateWhen) {
        BlockPos markerPos = pos.above(2);
        return new MarkSpec(
                "marker.incandescentveritycore.chapter10." + path,
                new MarkableObject.DimensionPos(CIVDimensions.LAPILAZ_CITY_LEVEL_KEY,
                        markerPos.getX(), markerPos.getY(), markerPos.getZ()),
                activateWhen,
                MarkActivations.never(),
                QuestMarkerType.QUEST_OBJECTIVE,
                0,
                256,
                20,
                true,
                false,
                Map.of());
    }

    /**
     * Prefixes the chapter's dialogue translation namespace to the path.
     */
    private static DialogueText tr(String path, DialogueText.DialogueArg... args) {
        return DialogueText.translatable(
                "dialogue.incandescentveritycore.chapter10." + path, args);
    }

    private static String say(String path) {
        return id("dialogue/chapter10/" + path);
    }
}
