package com.garlania.civ.quest.chapter6;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.garlania.civ.data.player.CIVAllHardClearTracker;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.merchant.CIVMerchantEntity;
import com.garlania.civ.integration.rct.CIVLevelCapUnlockNotifier;
import com.garlania.civ.quest.CIVGymMoneyRewards;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.util.cobblemon.CIVGymLeaderTeams;
import com.garlania.civ.util.cobblemon.StoryTrainerUtils;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSessionManager;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.quest.tracking.QuestEventManager;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

public final class CIVGroundGymChapterSetup {
    public static final String GROUND_GYM_CHAPTER_QUEST = id("chapter6_ground_gym");
    public static final ResourceLocation GROUND_GYM_LEADER_1_NPC_CLASS_ID =
            resource("ground_gym_leader_1_gyms");

    public static final String LEADER_PLAYER_LOST_DIALOGUE = id("ground_gym_leader_player_lost");
    public static final String LEADER_DEFEATED_DIALOGUE = id("ground_gym_leader_defeated");
    public static final String MEW_CAPTURED_DIALOGUE = id("ground_chapter_mew_captured");
    public static final String MEW_ESCAPED_DIALOGUE = id("ground_chapter_mew_escaped");
    public static final String HAIR_SUBMITTED_DIALOGUE = id("ground_chapter_hair_submitted");
    public static final String DOCTOR_THANK_DIALOGUE = id("ground_chapter_doctor_thank");
    public static final String XIAO_REWARD_DIALOGUE = id("ground_chapter_xiao_reward");
    public static final String DOCTOR_MASTER_BALL_DIALOGUE = id("ground_chapter_doctor_master_ball");
    public static final String MASTER_BALL_RECEIVED_DIALOGUE = id("ground_chapter_master_ball_received");
    public static final String DOCTOR_MASTER_BALL_WARNING_DIALOGUE =
            id("ground_chapter_doctor_master_ball_warning");
    public static final String XIAO_GOODBYE_DIALOGUE = id("ground_chapter_xiao_goodbye");
    public static final String DOCTOR_EPILOGUE_DIALOGUE = id("ground_chapter_doctor_epilogue");
    public static final ResourceLocation DEFEAT_LEADER_OBJECTIVE =
            resource("defeat_ground_gym_leader");
    private static final ResourceLocation RETURN_TO_LAPILAZ_OBJECTIVE =
            resource("return_to_lapilaz_after_ground_gym");
    private static final ResourceLocation MEW_HAIR =
            ResourceLocation.fromNamespaceAndPath("legendarymonuments", "tuft_of_mew_hair");
    private static final ResourceLocation MOUNTAIN_BADGE =
            ResourceLocation.fromNamespaceAndPath("badgebox", "mountain_badge");
    /**
     * Each map holds at most one entry per player UUID. Concurrent maps allow the conditional
     * replace and remove calls used by the tick methods.
     */
    private static final Map<UUID, PendingBattle> PENDING_BATTLES = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingDialogue> PENDING_DIALOGUES = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingRestaurantShop> PENDING_RESTAURANT_SHOPS = new ConcurrentHashMap<>();
    /**
     * Passed to the spawn and discard helpers for the temporary battle trainer.
     */
    private static final Map<UUID, UUID> TRAINER_OWNERS = new ConcurrentHashMap<>();
    /**
     * The position the player is teleported to for the leader battle.
     */
    private static final BlockPos GROUND_LEADER_PLAYER_BATTLE_POS = new BlockPos(-7, 63, 202);

    /**
     * Tells which NPC to search for when a stored entity id can no longer be resolved.
     */
    private enum DialogueTarget {
        DOCTOR_3,
        XIAO_YAO_4,
        XIAO_YAO_8,
        XIAO_YAO_9,
        DOCTOR_6,
        XIAO_YAO_10,
        LEADER
    }

    /**
     * remainingTicks counts down once per tick call. It is 10 while waiting for a target and 28
     * after focusing, and the dialogue starts when it reaches 1.
     */
    private record PendingDialogue(UUID entityId, DialogueTarget target,
                                   String dialogueId, int remainingTicks, boolean focused) {
        private static PendingDialogue awaiting(DialogueTarget target, String dialogueId) {
            return new PendingDialogue(null, target, dialogueId, 10, false);
        }

        private PendingDialogue awaitTarget() {
            return new PendingDialogue(null, target, dialogueId, 10, false);
        }

        private PendingDialogue focus(UUID entityId) {
            return new PendingDialogue(entityId, target, dialogueId, 28, true);
        }

        private PendingDialogue tick() {
            return new PendingDialogue(entityId, target, dialogueId, remainingTicks - 1, focused);
        }

        /**
         * Keeps the focus but restarts a short 10-call wait after a failed start.
         */
        private PendingDialogue retry() {
            return new PendingDialogue(entityId, target, dialogueId, 10, focused);
        }
    }

    private record PendingBattle(UUID entityId, int remainingTicks, boolean focused) {
        private static PendingBattle awaiting() {
            return new PendingBattle(null, 10, false);
        }

        /**
         * Counts down by one; at 1 or below it wraps back to 10 instead of reaching zero.
         */
        private PendingBattle tickOrRetry() {
            return new PendingBattle(entityId, remainingTicks > 1 ? remainingTicks - 1 : 10, focused);
        }

        private PendingBattle retry() {
            return new PendingBattle(entityId, 10, focused);
        }
    }

    /**
     * The shop starts unopened with no merchant; markOpened records the merchant once it is shown.
     */
    private record PendingRestaurantShop(boolean opened, CIVMerchantEntity merchant) {
        private static PendingRestaurantShop waitingToOpen() {
            return new PendingRestaurantShop(false, null);
        }

        private static PendingRestaurantShop markOpened(CIVMerchantEntity merchant) {
            return new PendingRestaurantShop(true, merchant);
        }
    }

    private static void giveGroundBadgeOnce(ServerPlayer player) {
        // Checking the flag makes repeated calls from battle, claim and reconcile grant badge and
        // money only once.
        if (CIVPlayerDataManager.receivedGroundGymRewards.get(player)) {
            return;
        }
        giveItem(player, MOUNTAIN_BADGE, 1);
        CIVGymMoneyRewards.grant(player, 5);
        // The reward flag is only set once the level cap unlock has run
        CIVLevelCapUnlockNotifier.runUnlock(player,
                () -> CIVPlayerDataManager.receivedGroundGymRewards.markTrue(player));
    }

    /**
     * Grants the badge if claim_reward is active or the chapter is already done;
     * giveGroundBadgeOnce keeps this idempotent.
     */
    public static void reconcilePendingLeaderRewards(ServerPlayer player) {
        if (isPhaseActive(player, "claim_reward")
                || ArcQuestPlayerManager.getOrCreate(player).isQuestCompleted(GROUND_GYM_CHAPTER_QUEST)) {
            giveGroundBadgeOnce(player);
        }
    }

    private static void claimLeaderReward(ServerPlayer player) {
        if (!isPhaseActive(player, "claim_reward")) {
            return;
        }
        giveGroundBadgeOnce(player);
        QuestProgressHandler.forceCompletePhase(player, GROUND_GYM_CHAPTER_QUEST, "claim_reward");
    }

    private static void returnToLapilaz(ServerPlayer player) {
        if (!isPhaseActive(player, "return_to_lapilaz")) {
            return;
        }
        QuestEventManager.notifyCustom(player, RETURN_TO_LAPILAZ_OBJECTIVE);
        WorldUtils.teleportToLapilazCity(player);
    }

    private static void beginRestaurantOrder(ServerPlayer player) {
        if (!isPhaseActive(player, "find_restaurant")) {
            return;
        }
        // This phase is completed first because queueRestaurantShop only queues while order_food
        // is active.
        QuestProgressHandler.forceCompletePhase(player, GROUND_GYM_CHAPTER_QUEST, "find_restaurant");
        queueRestaurantShop(player);
    }

    private static void queueRestaurantShop(ServerPlayer player) {
        if (!isPhaseActive(player, "order_food")) {
            return;
        }
        PENDING_RESTAURANT_SHOPS.put(player.getUUID(), PendingRestaurantShop.waitingToOpen());
    }

    private static void finishRestaurant(ServerPlayer player) {
        if (!isPhaseActive(player, "depart_restaurant")) {
            return;
        }
        QuestProgressHandler.forceCompletePhase(player, GROUND_GYM_CHAPTER_QUEST, "depart_restaurant");
        // The NPC display flags are swapped here, so this NPC now shows on the final island
        // instead of in the city.
        CIVPlayerDataManager.displayXiaoYao8LapilazCity.markFalse(player);
        CIVPlayerDataManager.displayXiaoYao9FinalIsland.markTrue(player);
    }

    private static void finishIslandIntroduction(ServerPlayer player) {
        if (!isPhaseActive(player, "locate_final_island")) {
            return;
        }
        QuestProgressHandler.forceCompletePhase(player, GROUND_GYM_CHAPTER_QUEST, "locate_final_island");
    }

    private static void finishMewReveal(ServerPlayer player) {
        if (!isPhaseActive(player, "mew_revealed")) {
            return;
        }
        QuestProgressHandler.forceCompletePhase(player, GROUND_GYM_CHAPTER_QUEST, "mew_revealed");
    }

    /**
     * Returns true only when the encounter phase was active and has now been resolved.
     */
    private static boolean finishMewEncounter(ServerPlayer player, boolean captured) {
        if (!isPhaseActive(player, "resolve_mew_encounter")) {
            return false;
        }
        // The capture result is stored before the phase completes, so it is there once the quest
        // has moved past this phase.
        CIVPlayerDataManager.groundChapterMewCaptured.put(player, captured);
        QuestProgressHandler.forceCompletePhase(player, GROUND_GYM_CHAPTER_QUEST, "resolve_mew_encounter");
        String dialogue = captured ? MEW_CAPTURED_DIALOGUE : MEW_ESCAPED_DIALOGUE;
        queueDialogue(player, DialogueTarget.XIAO_YAO_9, dialogue, findIslandXiao(player));
        return true;
    }

    private static void finishMewResult(ServerPlayer player) {
        if (!isPhaseActive(player, "hear_mew_result")) {
            return;
        }
        QuestProgressHandler.forceCompletePhase(player, GROUND_GYM_CHAPTER_QUEST, "hear_mew_result");
        // Once the Mew result is heard, the research institute cast switches to the later versions
        // of both NPCs.
        CIVPlayerDataManager.displayXiaoYao9FinalIsland.markFalse(player);
        CIVPlayerDataManager.displayProfGarlania3ResearchInstitute.markFalse(player);
        CIVPlayerDataManager.displayXiaoYao4ResearchInstitute.markFalse(player);
        CIVPlayerDataManager.displayProfGarlania6ResearchInstitute.markTrue(player);
        CIVPlayerDataManager.displayXiaoYao10ResearchInstitute.markTrue(player);
    }

    private static void submitMewHair(ServerPlayer player, Entity doctor) {
        if (!isPhaseActive(player, "return_with_mew_hair")) {
            return;
        }
        // The hair is taken before the phase completes. Without it the player only gets a message
        // and the quest does not move on.
        if (!removeOneItem(player, MEW_HAIR)) {
            player.displayClientMessage(Component.translatable("msg.incandescentveritycore.mew_hair_required"), false);
            return;
        }
        QuestProgressHandler.forceCompletePhase(player, GROUND_GYM_CHAPTER_QUEST, "return_with_mew_hair");
        queueDialogue(player, DialogueTarget.DOCTOR_6, HAIR_SUBMITTED_DIALOGUE, doctor);
    }

    private static void queueDoctorThanks(ServerPlayer player, Entity doctor) {
        if (!isPhaseActive(player, "thank_for_hair")) {
            return;
        }
        queueDialogue(player, DialogueTarget.DOCTOR_6, DOCTOR_THANK_DIALOGUE, doctor);
    }

    private static void finishDoctorThanks(ServerPlayer player) {
        if (!isPhaseActive(player, "thank_for_hair")) {
            return;
        }
        QuestProgressHandler.forceCompletePhase(player, GROUND_GYM_CHAPTER_QUEST, "thank_for_hair");
        queueDialogue(player, DialogueTarget.XIAO_YAO_10, XIAO_REWARD_DIALOGUE, findResearchXiao10(player));
    }

    private static void finishXiaoRewardRequest(ServerPlayer player) {
        if (!isPhaseActive(player, "ask_for_reward")) {
            return;
        }
        QuestProgressHandler.forceCompletePhase(player, GROUND_GYM_CHAPTER_QUEST, "ask_for_reward");
        queueDialogue(player, DialogueTarget.DOCTOR_6, DOCTOR_MASTER_BALL_DIALOGUE,
                findResearchDoctor6(player));
    }

    private static void receiveMasterBall(ServerPlayer player, Entity doctor) {
        // If giveMasterBallOnce returns false, the phase stays open and no dialogue is queued, so
        // the player can try again.
        if (!isPhaseActive(player, "receive_master_ball") || !giveMasterBallOnce(player)) {
            return;
        }
        QuestProgressHandler.forceCompletePhase(player, GROUND_GYM_CHAPTER_QUEST, "receive_master_ball");
        queueDialogue(player, DialogueTarget.DOCTOR_6, MASTER_BALL_RECEIVED_DIALOGUE, doctor);
    }

    private static void queueMasterBallWarning(ServerPlayer player, Entity doctor) {
        if (!isPhaseActive(player, "hear_master_ball_warning")) {
            return;
        }
        queueDialogue(player, DialogueTarget.DOCTOR_6, DOCTOR_MASTER_BALL_WARNING_DIALOGUE, doctor);
    }

    private static void finishMasterBallWarning(ServerPlayer player) {
        if (!isPhaseActive(player, "hear_master_ball_warning")) {
            return;
        }
        QuestProgressHandler.forceCompletePhase(player, GROUND_GYM_CHAPTER_QUEST,
                "hear_master_ball_warning");
        queueDialogue(player, DialogueTarget.XIAO_YAO_10, XIAO_GOODBYE_DIALOGUE,
                findResearchXiao10(player));
    }

    private static void finishXiaoGoodbye(ServerPlayer player) {
        if (!isPhaseActive(player, "say_goodbye")) {
            return;
        }
        QuestProgressHandler.forceCompletePhase(player, GROUND_GYM_CHAPTER_QUEST, "say_goodbye");
        CIVPlayerDataManager.displayXiaoYao10ResearchInstitute.markFalse(player);
        queueDialogue(player, DialogueTarget.DOCTOR_6, DOCTOR_EPILOGUE_DIALOGUE,
                findResearchDoctor6(player));
    }

    private static void finishDoctorEpilogue(ServerPlayer player) {
        if (!isPhaseActive(player, "doctor_epilogue")) {
            return;
        }
        // The display flags are set again before completion, in case an earlier step left them in
        // another state.
        CIVPlayerDataManager.displayProfGarlania6ResearchInstitute.markTrue(player);
        CIVPlayerDataManager.displayXiaoYao10ResearchInstitute.markFalse(player);
        QuestProgressHandler.forceCompletePhase(player, GROUND_GYM_CHAPTER_QUEST, "doctor_epilogue");
    }

    /**
     * Leaves everything unchanged unless the battle phase is active; a loss only queues the
     * leader's dialogue.
     */
    private static void finishBattle(ServerPlayer player, NPCEntity trainer, boolean won) {
        if (!isPhaseActive(player, "battle_leader")) {
            return;
        }
        if (won) {
            CIVAllHardClearTracker.recordFirstVictory(player, CIVAllHardClearTracker.Milestone.GROUND_GYM);
            QuestEventManager.notifyCustom(player, DEFEAT_LEADER_OBJECTIVE);
            // The badge and the leader dialogue follow only if the objective notice above has
            // moved the quest on to claim_reward.
            if (isPhaseActive(player, "claim_reward")) {
                giveGroundBadgeOnce(player);
                queueDialogue(player, DialogueTarget.LEADER, LEADER_DEFEATED_DIALOGUE,
                        findGroundLeaderActor(player));
            }
        } else {
            queueDialogue(player, DialogueTarget.LEADER, LEADER_PLAYER_LOST_DIALOGUE,
                    findGroundLeaderActor(player));
        }
    }

    private static NPCEntity findTrainer(Iterable<?> actors) {
        return StoryTrainerUtils.findNpcTrainer(actors,
                CIVGroundGymChapterSetup::isGroundGymLeader);
    }

    private static void queueBattle(ServerPlayer player) {
        if (!isPhaseActive(player, "battle_leader")) {
            return;
        }
        Entity actor = findGroundLeaderActor(player);
        // With no leader found, the battle waits unfocused and the tick keeps searching.
        if (actor == null) {
            PENDING_BATTLES.put(player.getUUID(), PendingBattle.awaiting());
            return;
        }
        focus(player, actor);
        PENDING_BATTLES.put(player.getUUID(), new PendingBattle(actor.getUUID(), 28, true));
    }

    private static void tickPendingBattle(ServerPlayer player) {
        UUID playerId = player.getUUID();
        PendingBattle pending = PENDING_BATTLES.get(playerId);
        if (pending == null) {
            return;
        }
        // Leaving the battle phase drops the pending battle.
        if (!isPhaseActive(player, "battle_leader")) {
            PENDING_BATTLES.remove(playerId, pending);
            return;
        }
        // No progress is made while the player is in a dialogue.
        if (DialogueSessionManager.INSTANCE.isInDialogue(player)) {
            return;
        }

        Entity actor = pending.entityId() == null
                ? null
                : resolveGroundLeaderActor(player, pending.entityId());
        if (actor == null) {
            actor = findGroundLeaderActor(player);
        }
        if (actor == null) {
            // replace(key, old, new) only swaps if the entry still equals the one read above, so a
            // battle queued again meanwhile is not overwritten. The same holds for every
            // conditional replace and remove below.
            PENDING_BATTLES.replace(playerId, pending, PendingBattle.awaiting());
            return;
        }

        // A new or different leader entity is focused first and restarts the 28-call countdown, so
        // the player always sees the actor before the battle opens.
        if (!pending.focused() || !actor.getUUID().equals(pending.entityId())) {
            focus(player, actor);
            PENDING_BATTLES.replace(playerId, pending,
                    new PendingBattle(actor.getUUID(), 28, true));
            return;
        }

        // The countdown starts at 28 after focusing, so the battle begins on the 28th call that
        // finds the same focused leader, once remainingTicks has fallen to 1.
        if (pending.remainingTicks() > 1) {
            PENDING_BATTLES.replace(playerId, pending, pending.tickOrRetry());
            return;
        }

        // An ineligible team drops the pending battle with no retry; it only comes back if
        // queueBattle runs again.
        if (!StoryTrainerUtils.isPlayerTeamEligibleForRctBattle(player)) {
            PENDING_BATTLES.remove(playerId, pending);
        } else if (startBattle(player)) {
            PENDING_BATTLES.remove(playerId, pending);
        } else {
            PENDING_BATTLES.replace(playerId, pending, pending.retry());
        }
    }

    private static boolean startBattle(ServerPlayer player) {
        if (!StoryTrainerUtils.isPlayerTeamEligibleForRctBattle(player)) {
            return false;
        }
        List<Pokemon> party = CIVGymLeaderTeams.ground();
        if (party.isEmpty()) {
            return false;
        }
        Entity dialogueActor = findGroundLeaderActor(player);
        // Dialogue actors are hidden before the trainer is spawned. Any failure after this point
        // must undo it: a failed spawn restores them here.
        if (!StoryTrainerUtils.hideDialogueActorsDuringBattle(player, dialogueActor)) {
            return false;
        }

        NPCEntity trainer = StoryTrainerUtils.spawnOwnedTemporaryBattleTrainer(player,
                GROUND_GYM_LEADER_1_NPC_CLASS_ID, WorldUtils.groundGymLeader1Gyms,
                WorldUtils.groundGymLeader1GymsYaw, 45, TRAINER_OWNERS);
        if (trainer == null) {
            StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
            return false;
        }
        // The party is healed and the player moved before the battle starts; neither is undone if
        // the start fails.
        healParty(player);
        StoryTrainerUtils.teleportPlayerForBattle(player, GROUND_LEADER_PLAYER_BATTLE_POS, trainer);
        if (StoryTrainerUtils.startGymLeaderBattle(player, trainer, party,
                "entity.incandescentveritycore.ground_gym_leader", "Ground Gym Leader",
                StoryTrainerUtils.GymBattleGimmicks.Z_MOVES_AND_MEGA)) {
            return true;
        }

        // A failed battle start removes the temporary trainer spawned above, so the next retry
        // does not stack a second one.
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
        return false;
    }

    /**
     * Only one dialogue is pending per player; queueing replaces any earlier one. A null entity
     * queues an unfocused wait that is resolved later.
     */
    private static void queueDialogue(ServerPlayer player, DialogueTarget target,
                                      String dialogueId, Entity entity) {
        if (entity != null) {
            focus(player, entity);
            PENDING_DIALOGUES.put(player.getUUID(),
                    new PendingDialogue(entity.getUUID(), target, dialogueId, 28, true));
        } else {
            PENDING_DIALOGUES.put(player.getUUID(), PendingDialogue.awaiting(target, dialogueId));
        }
    }

    private static void cancelPendingDialogue(ServerPlayer player, String dialogueId) {
        UUID playerId = player.getUUID();
        PendingDialogue pending = PENDING_DIALOGUES.get(playerId);
        // Only the matching dialogue is removed, so a different dialogue queued later survives.
        if (pending != null && dialogueId.equals(pending.dialogueId())) {
            PENDING_DIALOGUES.remove(playerId, pending);
        }
    }

    private static void tickPendingDialogue(ServerPlayer player) {
        UUID playerId = player.getUUID();
        PendingDialogue pending = PENDING_DIALOGUES.get(playerId);
        if (pending == null) {
            return;
        }
        // A dialogue whose id is no longer relevant to the quest state is dropped instead of
        // waiting forever.
        if (!isDialogueRelevant(player, pending.dialogueId())) {
            PENDING_DIALOGUES.remove(playerId, pending);
            return;
        }
        if (DialogueSessionManager.INSTANCE.isInDialogue(player)) {
            return;
        }
        // Neither dialogue nor countdown moves on while the player is in a battle or another
        // dialogue.
        if (BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
            return;
        }

        // The stored entity id is tried first. If it no longer resolves, the target is searched
        // for again by its DialogueTarget kind.
        Entity target = pending.entityId() == null ? null
                : resolveDialogueTarget(player, pending.entityId(), pending.target());
        if (target == null) {
            target = findDialogueTarget(player, pending.target());
        }

        // With no target in reach, the entry falls back to the unfocused 10-tick wait and is
        // checked again on the next call.
        if (target == null) {
            PENDING_DIALOGUES.replace(playerId, pending, pending.awaitTarget());
            return;
        }

        if (!pending.focused() || !target.getUUID().equals(pending.entityId())) {
            focus(player, target);
            PENDING_DIALOGUES.replace(playerId, pending, pending.focus(target.getUUID()));
            return;
        }

        // Wait until the target NPC is no longer in a battle
        if (target instanceof NPCEntity npc && !npc.getBattleIds().isEmpty()) {
            return;
        }

        // While the target NPC is still battling, the countdown is held rather than decremented.
        if (pending.remainingTicks() > 1) {
            PENDING_DIALOGUES.replace(playerId, pending, pending.tick());
            return;
        }

        // A failed start keeps the focus and waits 10 more calls before trying again.
        if (startDialogue(player, target, pending.dialogueId())) {
            PENDING_DIALOGUES.remove(playerId, pending);
        } else {
            PENDING_DIALOGUES.replace(playerId, pending, pending.retry());
        }
    }
}
