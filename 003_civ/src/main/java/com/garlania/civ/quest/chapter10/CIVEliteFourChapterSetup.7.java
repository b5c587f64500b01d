package com.garlania.civ.quest.chapter10;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.mark.Mark;
import com.cobblemon.mod.common.api.mark.Marks;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.gitlab.srcmc.rctapi.api.battle.BattleFormat;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.level.CIVHallOfFameSavedData;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.AbstractChapter10ActorEntity;
import com.garlania.civ.entity.AbstractStoryDialogueActorEntity;
import com.garlania.civ.entity.Chapter10ActorRole;
import com.garlania.civ.network.HallOfFamePacket;
import com.garlania.civ.quest.CIVQuestEntityVisibility;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.util.cobblemon.CIVStoryTrainerTeams;
import com.garlania.civ.util.cobblemon.StoryTrainerUtils;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSessionManager;
import org.arcadia.arc_quest.quest.data.QuestRuntimeData;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.quest.tracking.QuestEventManager;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

/**
 * Drives the chapter 10 rewards, phase completions and story battles; every step checks that its
 * quest phase is active, and one-time rewards are guarded by per-player flags.
 */
public final class CIVEliteFourChapterSetup {
    private static void grantChampionTypeNull(ServerPlayer player) {
        // The flag is set only once the Pokémon is really in the party, so a failed attempt is
        // retried on the next call.
        if (CIVPlayerDataManager.receivedChapter10TypeNull.get(player)) {
            return;
        }
        Pokemon typeNull = CIVStoryTrainerTeams.create("typenull", 80);
        if (typeNull != null && addPokemonToPlayerStorage(player, typeNull)) {
            CIVPlayerDataManager.receivedChapter10TypeNull.markTrue(player);
            return;
        }
        CIVCoreMod.LOGGER.error("[Chapter10] Failed to add Type: Null to {}'s party", player.getName().getString());
    }

    /**
     * Returns the party's own add result, or false when a lookup or call fails.
     */
    private static boolean addPokemonToPlayerStorage(ServerPlayer player, Pokemon pokemon) {
        try {
            // The party store is reached reflectively
            Object party = Cobblemon.INSTANCE.getStorage().getClass()
                    .getMethod("getParty", ServerPlayer.class).invoke(Cobblemon.INSTANCE.getStorage(), player);
            return (Boolean) party.getClass().getMethod("add", Pokemon.class).invoke(party, pokemon);
        } catch (ReflectiveOperationException exception) {
            CIVCoreMod.LOGGER.error("[Chapter10] Failed to add a story Pokémon to {}'s party", player.getName().getString(), exception);
            return false;
        }
    }

    private static void giveEnderEyes(ServerPlayer player) {
        if (!isPhaseActive(player, "ask_association")) {
            return;
        }
        // The flag keeps a repeated call in this phase from handing out another stack of 12 eyes.
        if (!CIVPlayerDataManager.receivedChapter10EnderEyes.get(player)) {
            giveItem(player, ResourceLocation.withDefaultNamespace("ender_eye"), 12);
            CIVPlayerDataManager.receivedChapter10EnderEyes.markTrue(player);
        }
    }

    private static void giveLightStone(ServerPlayer player) {
        if (!isPhaseActive(player, "legend_battle")) {
            return;
        }
        if (!CIVPlayerDataManager.receivedChapter10LightStone.get(player)) {
            giveItem(player, LIGHT_STONE, 1);
            CIVPlayerDataManager.receivedChapter10LightStone.markTrue(player);
        }
    }

    private static void finishMerlinScene(ServerPlayer player) {
        if (!isPhaseActive(player, "end_debrief")) {
            return;
        }
        if (!CIVPlayerDataManager.receivedChapter10DarkStone.get(player)) {
            giveItem(player, DARK_STONE, 1);
            CIVPlayerDataManager.receivedChapter10DarkStone.markTrue(player);
        }
        // Smoke only plays if Merlin is within 48 blocks; the rest of the scene runs either way.
        AbstractChapter10ActorEntity merlin = findActor(player, Chapter10ActorRole.MERLIN, 48.0D);
        if (merlin != null) {
            player.serverLevel().sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    merlin.getX(), merlin.getY() + 1.0D, merlin.getZ(), 48, 0.6D, 0.9D, 0.6D, 0.025D);
        }
        // Marked before the refresh so visibility is computed with Merlin already defeated.
        CIVPlayerDataManager.defeatedChapter10Merlin.markTrue(player);
        CIVQuestEntityVisibility.refresh(player);
        queueDialogue(player, Chapter10ActorRole.END_PROFESSOR, END_DEBRIEF_DIALOGUE);
    }

    private static void finishEndDebrief(ServerPlayer player) {
        if (!isPhaseActive(player, "end_debrief")) {
            return;
        }
        // The phase is completed before the teleport, so it is finished even if the player moves
        // elsewhere.
        completePhase(player, "end_debrief");
        WorldUtils.teleportToResearchInstitute(player);
    }

    private static void completeHallOfFame(ServerPlayer player) {
        if (!isPhaseActive(player, "hall_of_fame")) {
            return;
        }
        // Baby difficulty still grants the proof and the hall of fame screen, but writes no server
        // record and drops the victory snapshot.
        boolean eligibleForServerRecord = !CIVPlayerDataManager.selectedBabyDifficulty.get(player);
        if (!eligibleForServerRecord) {
            player.sendSystemMessage(Component.translatable("message.incandescentveritycore.hall_of_fame.baby_blocked"));
        }
        grantChampionProof(player);
        if (eligibleForServerRecord) {
            CIVHallOfFameSavedData.get(player.server).recordChampion(player);
        } else {
            CIVHallOfFameSavedData.clearChampionVictorySnapshot(player);
        }
        PacketDistributor.sendToPlayer(player, HallOfFamePacket.fromParty(player));
        completePhase(player, "hall_of_fame");
    }

    private static void grantChampionProof(ServerPlayer player) {
        if (CIVPlayerDataManager.grantedChampionProof.get(player)) {
            return;
        }
        Mark mark = Marks.getByIdentifier(CHAMPION_PROOF_MARK);
        // The flag stays false here, so a later call can retry once the mark exists.
        if (mark == null) {
            CIVCoreMod.LOGGER.error("[Chapter10] Champion proof mark is unavailable: {}", CHAMPION_PROOF_MARK);
            return;
        }
        // Only Pokémon in the party right now get the mark; ones added later do not.
        for (Pokemon pokemon : Cobblemon.INSTANCE.getStorage().getParty(player)) {
            pokemon.exchangeMark(mark, true);
            pokemon.setActiveMark(mark);
        }
        CIVPlayerDataManager.grantedChampionProof.markTrue(player);
    }

    private static void finishEliteVictory(ServerPlayer player, Elite elite) {
        // Removes the entry only if it still points to this elite, so a newer elite's pending
        // dialogue is kept.
        ELITE_VICTORY_DIALOGUES.remove(player.getUUID(), elite);
        if (isPhaseActive(player, "elite_four_challenge") && elite.defeated().get(player)) {
            clearSelectedElite(player);
            syncEliteFourProgress(player);
            CIVQuestEntityVisibility.refresh(player);
            return;
        }
        CIVQuestEntityVisibility.refresh(player);
    }

    private static void syncEliteFourProgress(ServerPlayer player) {
        QuestRuntimeData runtime = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(QUEST_ID);
        if (runtime == null || !runtime.isPhaseActive("elite_four_challenge")) {
            return;
        }
        int defeatedCount = 0;
        for (Elite elite : Elite.values()) {
            if (elite.defeated().get(player)) defeatedCount++;
        }
        int current = runtime.getObjectiveProgress("elite_four_challenge", 0);
        // Progress only moves forward. With 3 elites defeated and progress at 1, the objective is
        // raised by 2; with 1 defeated and progress at 3, nothing changes.
        if (defeatedCount <= current) {
            return;
        }
        QuestProgressHandler.incrementObjective(player, QUEST_ID, "elite_four_challenge", 0, defeatedCount - current);
        runtime.invalidatePhaseCache();
        QuestProgressHandler.syncToClient(player, QUEST_ID);
        CIVQuestEntityVisibility.refresh(player);
    }

    private static void finishShadowEliteVictory(ServerPlayer player, ShadowElite elite) {
        if (!isPhaseActive(player, elite.phase())) {
            return;
        }
        // Marked before the quest event so the objective handler already sees the defeat.
        elite.defeated().markTrue(player);
        QuestEventManager.notifyCustom(player, elite.objective());
        CIVQuestEntityVisibility.refresh(player);
    }

    private static void scheduleBattle(ServerPlayer player, BattleKind kind) {
        scheduleBattle(player, kind, null);
    }

    private static void scheduleChampionBattle(ServerPlayer player, BattleFormat format) {
        scheduleBattle(player, BattleKind.CHAMPION, format);
    }

    private static void scheduleBattle(ServerPlayer player, BattleKind kind, BattleFormat requestedFormat) {
        if (!kind.phaseActive(player)) {
            CIVCoreMod.LOGGER.warn("[Chapter10] Ignoring {} battle request outside its phase for {}",
                    kind, player.getName().getString());
            return;
        }
        UUID playerId = player.getUUID();
        // At most one pending or active story battle per player, and none while already in a
        // Cobblemon battle.
        if (PENDING_BATTLES.containsKey(playerId) || ACTIVE_BATTLES.containsKey(playerId)
                || BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
            return;
        }
        Entity focusTarget = findBattleFocusTarget(player, kind);
        // With no target yet, the request is kept and the tick keeps looking for one.
        if (focusTarget == null) {
            PENDING_BATTLES.put(playerId, PendingBattle.awaiting(kind, requestedFormat));
            return;
        }
        focus(player, focusTarget);
        PENDING_BATTLES.put(playerId, PendingBattle.focused(kind, requestedFormat, focusTarget.getUUID()));
    }

    /**
     * Runs once per tick per player. Steps: drop the request if its phase ended, wait out dialogue
     * or another battle, find and focus the target, count down, check the team, then start or
     * retry.
     */
    private static void tickPendingBattle(ServerPlayer player) {
        UUID playerId = player.getUUID();
        PendingBattle pending = PENDING_BATTLES.get(playerId);
        if (pending == null) {
            return;
        }
        if (!pending.kind().phaseActive(player)) {
            // The two-argument remove and three-argument replace change the entry only if it still
            // holds this request, so a request stored in the meantime is not overwritten.
            PENDING_BATTLES.remove(playerId, pending);
            return;
        }
        if (DialogueSessionManager.INSTANCE.isInDialogue(player) || BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
            return;
        }
        Entity focusTarget = resolveBattleFocusTarget(player, pending.focusEntityId(), pending.kind());
        if (focusTarget == null) {
            focusTarget = findBattleFocusTarget(player, pending.kind());
        }
        if (focusTarget == null) {
            PENDING_BATTLES.replace(playerId, pending, pending.awaitTarget());
            return;
        }
        // A new or changed target is focused first, and the countdown only continues on a later
        // tick.
        if (!pending.focused() || !focusTarget.getUUID().equals(pending.focusEntityId())) {
            focus(player, focusTarget);
            PENDING_BATTLES.replace(playerId, pending, pending.focus(focusTarget.getUUID()));
            return;
        }
        if (pending.remainingTicks() > 1) {
            PENDING_BATTLES.replace(playerId, pending, pending.tick());
            return;
        }
        // Legend battles skip the team check; for other kinds an ineligible team drops the request
        // instead of retrying it.
        if (pending.kind() != BattleKind.LEGEND
                && !StoryTrainerUtils.isPlayerTeamEligibleForRctBattle(player)) {
            PENDING_BATTLES.remove(playerId, pending);
            return;
        }
        if (startBattle(player, pending.kind(), pending.requestedFormat())) {
            PENDING_BATTLES.remove(playerId, pending);
            return;
        }
        PendingBattle retry = pending.retry();
        PENDING_BATTLES.replace(playerId, pending, retry);
        // Log the first failure and then every fifth one
        if (retry.failedAttempts() == 1 || retry.failedAttempts() % 5 == 0) {
            CIVCoreMod.LOGGER.warn("[Chapter10] {} battle start failed for {} (attempt {}); retrying",
                    pending.kind(), player.getName().getString(), retry.failedAttempts());
        }
    }

    private static Entity findBattleFocusTarget(ServerPlayer player, BattleKind kind) {
        // Grunt battles use the entity stored for this player rather than a role search.
        if (kind == BattleKind.LOST_CASTLE_GRUNT) {
            UUID targetId = PENDING_GRUNT_TARGETS.get(player.getUUID());
            Entity target = targetId == null ? null : player.serverLevel().getEntity(targetId);
            return isBattleFocusTarget(target, kind) ? target : null;
        }
        Chapter10ActorRole role = kind.focusRole();
        // Other kinds look for their role's actor within 96 blocks; a kind with no focus role
        // never gets a target and keeps waiting while its phase lasts.
        return role == null ? null : findActor(player, role, 96.0D);
    }

    private static Entity resolveBattleFocusTarget(ServerPlayer player, UUID targetId, BattleKind kind) {
        if (targetId == null) return null;
        Entity target = player.serverLevel().getEntity(targetId);
        return isBattleFocusTarget(target, kind) ? target : null;
    }

    private static boolean isBattleFocusTarget(Entity target, BattleKind kind) {
        if (kind == BattleKind.LOST_CASTLE_GRUNT) {
            // The instanceof checks also turn a null or despawned entity into false.
            return target instanceof AbstractStoryDialogueActorEntity grunt && isLostCastleGrunt(grunt);
        }
        return target instanceof AbstractChapter10ActorEntity actor && actor.getRole() == kind.focusRole();
    }

    public static final String QUEST_ID = id("chapter10_elite_four_champion");
    public static final String END_DEBRIEF_DIALOGUE = id("chapter10_end_debrief");
    public static final ResourceLocation CHAMPION_PROOF_MARK = resource("champion_proof");
    private static final ResourceLocation LIGHT_STONE = ResourceLocation.fromNamespaceAndPath("legendarymonuments", "lightstone");
    private static final ResourceLocation DARK_STONE = ResourceLocation.fromNamespaceAndPath("legendarymonuments", "darkstone");
    /**
     * In-memory state keyed by player UUID; concurrent maps so tick and event handlers can use
     * conditional remove and replace.
     */
    private static final Map<UUID, PendingBattle> PENDING_BATTLES = new ConcurrentHashMap<>();
    private static final Map<UUID, ActiveBattle> ACTIVE_BATTLES = new ConcurrentHashMap<>();
    private static final Map<UUID, Elite> ELITE_VICTORY_DIALOGUES = new ConcurrentHashMap<>();
    private static final Map<UUID, UUID> PENDING_GRUNT_TARGETS = new ConcurrentHashMap<>();

}
