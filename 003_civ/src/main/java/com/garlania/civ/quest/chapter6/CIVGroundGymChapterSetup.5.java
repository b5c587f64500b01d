package com.garlania.civ.quest.chapter6;
import com.cobblemon.mod.common.api.events.battles.BattleFledEvent;
import com.cobblemon.mod.common.api.events.battles.BattleStartedEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.events.pokemon.PokemonCapturedEvent;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.CIVNPCEntity;
import com.garlania.civ.quest.CIVQuestEntityVisibility;
import com.garlania.civ.quest.gym.CIVGymMinionSetup;
import com.garlania.civ.util.StoryDialogueTriggerUtils;
import com.garlania.civ.util.cobblemon.StoryTrainerUtils;
import com.garlania.civ.worldgen.CIVDimensions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.quest.tracking.QuestEventManager;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

/**
 * 第六章地面道馆章节的任务推进与对话选择。
 */
public final class CIVGroundGymChapterSetup {
    public static final String GROUND_GYM_CHAPTER_QUEST = id("chapter6_ground_gym");

    public static final ResourceLocation GROUND_GYM_LEADER_1_NPC_CLASS_ID = resource("ground_gym_leader_1_gyms");

    public static final String XIAO_GREETING_DIALOGUE = id("ground_chapter_xiao_greeting");
    public static final String DOCTOR_MISSION_DIALOGUE = id("ground_chapter_doctor_mission");
    public static final String XIAO_MAP_DIALOGUE = id("ground_chapter_xiao_map");
    public static final String DOCTOR_PLAN_DIALOGUE = id("ground_chapter_doctor_plan");
    public static final String XIAO_DEPARTURE_DIALOGUE = id("ground_chapter_xiao_departure");

    public static final String GUIDE_INTRO_DIALOGUE = id("ground_gym_guide_intro");
    public static final String GUIDE_REPEAT_DIALOGUE = id("ground_gym_guide_repeat");
    public static final String LEADER_INTRO_DIALOGUE = id("ground_gym_leader_intro");
    public static final String LEADER_REMATCH_DIALOGUE = id("ground_gym_leader_rematch");
    public static final String LEADER_DEFEATED_DIALOGUE = id("ground_gym_leader_defeated");
    public static final String LEADER_RETURN_TO_LAPILAZ_DIALOGUE = id("ground_gym_leader_return_to_lapilaz");
    public static final String LEADER_AFTER_BADGE_DIALOGUE = id("ground_gym_leader_after_badge");

    public static final String RESTAURANT_INTRO_DIALOGUE = id("ground_chapter_restaurant_intro");
    public static final String RESTAURANT_ORDER_DIALOGUE = id("ground_chapter_restaurant_order");
    public static final String RESTAURANT_DEPART_DIALOGUE = id("ground_chapter_restaurant_depart");
    public static final String RESTAURANT_AFTER_DIALOGUE = id("ground_chapter_restaurant_after");
    public static final String RESTAURANT_MERCHANT_DIALOGUE = id("ground_chapter_restaurant_merchant");

    public static final String ISLAND_ALTAR_DIALOGUE = id("ground_chapter_island_altar");
    public static final String MEW_REVEAL_DIALOGUE = id("ground_chapter_mew_reveal");
    public static final String MEW_CAPTURED_DIALOGUE = id("ground_chapter_mew_captured");
    public static final String MEW_ESCAPED_DIALOGUE = id("ground_chapter_mew_escaped");
    public static final String ISLAND_AFTER_DIALOGUE = id("ground_chapter_island_after");

    public static final String DOCTOR_RETURN_DIALOGUE = id("ground_chapter_doctor_return");
    public static final String DOCTOR_THANK_DIALOGUE = id("ground_chapter_doctor_thank");
    public static final String XIAO_REWARD_DIALOGUE = id("ground_chapter_xiao_reward");
    public static final String DOCTOR_MASTER_BALL_DIALOGUE = id("ground_chapter_doctor_master_ball");
    public static final String DOCTOR_MASTER_BALL_WARNING_DIALOGUE = id("ground_chapter_doctor_master_ball_warning");
    public static final String XIAO_GOODBYE_DIALOGUE = id("ground_chapter_xiao_goodbye");
    public static final String DOCTOR_EPILOGUE_DIALOGUE = id("ground_chapter_doctor_epilogue");
    public static final String RESEARCH_AFTER_DIALOGUE = id("ground_chapter_research_after");

    public static final ResourceLocation ENTER_GYMS_OBJECTIVE = resource("enter_gyms_for_ground_challenge");

    private static final ResourceLocation OLD_SEA_MAP = ResourceLocation.fromNamespaceAndPath("legendarymonuments", "old_sea_map");
    private static final ResourceLocation MEW_PEDESTAL = ResourceLocation.fromNamespaceAndPath("legendarymonuments", "mew_pedestal");

    /**
     * Keyed by player UUID, as are the summon and attempt collections below. TRAINER_OWNERS
     * instead maps a trainer UUID to its owning player UUID.
     */
    private static final Map<UUID, PendingBattle> PENDING_BATTLES = new ConcurrentHashMap<>();

    private static final Set<UUID> FINAL_ISLAND_DIALOGUE_ATTEMPTS = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, PendingMewSummon> PENDING_MEW_SUMMONS = new ConcurrentHashMap<>();
    private static final Map<UUID, UUID> TRAINER_OWNERS = new ConcurrentHashMap<>();

    /**
     * 记录祭坛附近已有的梦幻，以便区分新召唤出的梦幻。
     */
    private record PendingMewSummon(ResourceKey<Level> dimension, BlockPos pedestalPos, Set<UUID> existingMew,
                                    int remainingTicks) {
        private PendingMewSummon {
            // Set.copyOf stores an immutable copy, so later changes to the caller's set do not
            // affect the snapshot, and tick() can pass the same set on. Null elements make it
            // throw.
            existingMew = Set.copyOf(existingMew);
        }

        /**
         * Records are immutable, so this returns a new instance with one tick fewer. The caller
         * must store it back, or the countdown will not advance.
         */
        private PendingMewSummon tick() {
            return new PendingMewSummon(dimension, pedestalPos, existingMew, remainingTicks - 1);
        }
    }

    private record StoryMewBattle(UUID owner, Pokemon pokemon, PokemonEntity entity) {
    }

    public static void startChapterQuest(ServerPlayer player) {
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        // The quest is accepted only if it is neither active nor completed. Visibility is
        // refreshed every time regardless.
        if (!data.isQuestActive(GROUND_GYM_CHAPTER_QUEST) && !data.isQuestCompleted(GROUND_GYM_CHAPTER_QUEST)) {
            QuestProgressHandler.acceptQuest(player, GROUND_GYM_CHAPTER_QUEST);
        }
        CIVQuestEntityVisibility.refresh(player);
    }

    /**
     * 处于 enter_gyms 阶段时通知进入道馆的目标。
     */
    public static void completeEnterGyms(ServerPlayer player) {
        if (!isPhaseActive(player, "enter_gyms")) {
            return;
        }
        QuestEventManager.notifyCustom(player, ENTER_GYMS_OBJECTIVE);
    }

    /**
     * Returns null when neither doctor phase is active.
     */
    public static String getDoctor3DialogueId(ServerPlayer player) {
        if (isPhaseActive(player, "hear_doctor_mission")) {
            return DOCTOR_MISSION_DIALOGUE;
        }
        if (isPhaseActive(player, "hear_expedition_plan")) {
            return DOCTOR_PLAN_DIALOGUE;
        }
        return null;
    }

    public static String getXiaoYao4DialogueId(ServerPlayer player) {
        if (isPhaseActive(player, "return_research")) {
            return XIAO_GREETING_DIALOGUE;
        }
        if (isPhaseActive(player, "hear_map_story")) {
            return XIAO_MAP_DIALOGUE;
        }
        if (isPhaseActive(player, "receive_old_sea_map")) {
            return XIAO_DEPARTURE_DIALOGUE;
        }
        return null;
    }

    public static String getGuideDialogueId(ServerPlayer player) {
        return isPhaseActive(player, "talk_guide") ? GUIDE_INTRO_DIALOGUE : GUIDE_REPEAT_DIALOGUE;
    }

    public static String getRestaurantXiaoDialogueId(ServerPlayer player) {
        if (isPhaseActive(player, "find_restaurant")) {
            return RESTAURANT_INTRO_DIALOGUE;
        }
        if (isPhaseActive(player, "order_food")) {
            return RESTAURANT_ORDER_DIALOGUE;
        }
        if (isPhaseActive(player, "depart_restaurant")) {
            return RESTAURANT_DEPART_DIALOGUE;
        }
        return RESTAURANT_AFTER_DIALOGUE;
    }

    public static String getRestaurantMerchantDialogueId(ServerPlayer player) {
        // The merchant only has chapter dialogue during order_food.
        return isPhaseActive(player, "order_food") ? RESTAURANT_MERCHANT_DIALOGUE : null;
    }

    public static String getIslandXiaoDialogueId(ServerPlayer player) {
        if (isPhaseActive(player, "locate_final_island") || isPhaseActive(player, "summon_mew")) {
            return ISLAND_ALTAR_DIALOGUE;
        }
        if (isPhaseActive(player, "mew_revealed") || isPhaseActive(player, "resolve_mew_encounter")) {
            return MEW_REVEAL_DIALOGUE;
        }
        if (isPhaseActive(player, "hear_mew_result")) {
            // The stored capture flag decides between the captured and escaped result dialogue.
            return CIVPlayerDataManager.groundChapterMewCaptured.get(player)
                    ? MEW_CAPTURED_DIALOGUE : MEW_ESCAPED_DIALOGUE;
        }
        return ISLAND_AFTER_DIALOGUE;
    }

    public static String getDoctor6DialogueId(ServerPlayer player) {
        if (isPhaseActive(player, "return_with_mew_hair")) {
            return DOCTOR_RETURN_DIALOGUE;
        }
        if (isPhaseActive(player, "thank_for_hair")) {
            return DOCTOR_THANK_DIALOGUE;
        }
        if (isPhaseActive(player, "receive_master_ball")) {
            return DOCTOR_MASTER_BALL_DIALOGUE;
        }
        if (isPhaseActive(player, "hear_master_ball_warning")) {
            return DOCTOR_MASTER_BALL_WARNING_DIALOGUE;
        }
        if (isPhaseActive(player, "doctor_epilogue")) {
            return DOCTOR_EPILOGUE_DIALOGUE;
        }
        return RESEARCH_AFTER_DIALOGUE;
    }

    public static String getXiaoYao10DialogueId(ServerPlayer player) {
        if (isPhaseActive(player, "ask_for_reward")) {
            return XIAO_REWARD_DIALOGUE;
        }
        if (isPhaseActive(player, "say_goodbye")) {
            return XIAO_GOODBYE_DIALOGUE;
        }
        return null;
    }

    public static boolean isGroundGymLeader(NPCEntity npc) {
        return StoryTrainerUtils.matchesClass(npc, GROUND_GYM_LEADER_1_NPC_CLASS_ID);
    }

    public static String getLeaderDialogueId(ServerPlayer player) {
        // A blocked dialogue from the gym minion setup takes precedence over every leader phase.
        String blocked = CIVGymMinionSetup.getLeaderBlockedDialogueId(player, GROUND_GYM_CHAPTER_QUEST);
        if (blocked != null) {
            return blocked;
        }
        if (isPhaseActive(player, "talk_leader")) {
            return LEADER_INTRO_DIALOGUE;
        }
        if (isPhaseActive(player, "battle_leader")) {
            return LEADER_REMATCH_DIALOGUE;
        }
        if (isPhaseActive(player, "claim_reward")) {
            return LEADER_DEFEATED_DIALOGUE;
        }
        if (isPhaseActive(player, "return_to_lapilaz")) {
            return LEADER_RETURN_TO_LAPILAZ_DIALOGUE;
        }
        // Any phase not listed here falls back to the after-badge dialogue.
        return LEADER_AFTER_BADGE_DIALOGUE;
    }

    /**
     * 只允许该馆主所属的玩家在 battle_leader 阶段单人挑战地面道馆馆主。
     */
    public static boolean canStartTrainerBattle(BattleStartedEvent.Pre event, NPCEntity npc) {
        // Only battles with exactly one player are considered, so getFirst below is always that
        // player.
        if (!isGroundGymLeader(npc) || event.getBattle().getPlayers().size() != 1) {
            return false;
        }
        ServerPlayer player = (ServerPlayer) event.getBattle().getPlayers().getFirst();
        // An NPC with no recorded owner maps to null, and equals(null) is false, so such a leader
        // can never be challenged.
        return player.getUUID().equals(TRAINER_OWNERS.get(npc.getUUID()))
                && isPhaseActive(player, "battle_leader");
    }

    public static boolean isStoryMew(PokemonEntity entity) {
        return isMew(entity.getPokemon()) && getMewOwner(entity).isPresent();
    }

    public static Optional<UUID> getStoryMewOwner(PokemonEntity entity) {
        return isMew(entity.getPokemon()) ? getMewOwner(entity) : Optional.empty();
    }

    public static boolean canStartMewBattle(BattleStartedEvent.Pre event, PokemonEntity mew) {
        Optional<UUID> owner = getMewOwner(mew);
        if (owner.isEmpty() || event.getBattle().getPlayers().size() != 1) {
            return false;
        }
        ServerPlayer player = (ServerPlayer) event.getBattle().getPlayers().getFirst();
        return owner.get().equals(player.getUUID()) && isPhaseActive(player, "resolve_mew_encounter");
    }

    public static boolean canPlayerUseStoryMew(PokemonEntity mew, Entity player) {
        Optional<UUID> owner = getMewOwner(mew);
        // && binds tighter than ||, so a Mew with no owner is usable by anyone, while an owned Mew
        // is usable only by its owner as a ServerPlayer during resolve_mew_encounter.
        return owner.isEmpty() || player instanceof ServerPlayer serverPlayer
                && owner.get().equals(serverPlayer.getUUID())
                && isPhaseActive(serverPlayer, "resolve_mew_encounter");
    }

    public static void handleMewPedestalInteraction(ServerPlayer player, BlockPos pedestalPos, ItemStack heldItem) {
        if (!isPhaseActive(player, "locate_final_island") && !isPhaseActive(player, "summon_mew")) {
            return;
        }
        ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(player.level().getBlockState(pedestalPos).getBlock());
        // Only the Mew pedestal block, used while holding the old sea map, starts a summon.
        if (!MEW_PEDESTAL.equals(blockId) || !isItem(heldItem, OLD_SEA_MAP)) {
            return;
        }

        // Snapshot of the Mew already within 16 blocks of the pedestal. A Mew that appears later
        // and is not in this set counts as the newly summoned one.
        Set<UUID> nearbyMew = findMewNear(player, pedestalPos, 16.0).stream()
                .map(Entity::getUUID)
                .collect(Collectors.toSet());
        // One pending summon per player. Using the map again replaces the earlier entry and
        // restarts the 20-tick countdown.
        PENDING_MEW_SUMMONS.put(player.getUUID(), new PendingMewSummon(
                player.level().dimension(), pedestalPos.immutable(), nearbyMew, 20));
    }

    public static void handleMewCaptured(PokemonCapturedEvent event) {
        // A Mew capture counts only during resolve_mew_encounter.
        if (!isMew(event.getPokemon()) || !isPhaseActive(event.getPlayer(), "resolve_mew_encounter")) {
            return;
        }
        if (finishMewEncounter(event.getPlayer(), true)) {
            // Clearing the owner after a capture means the Mew no longer passes isStoryMew or the
            // owner checks.
            clearMewOwner(event.getPokemon(), event.getPokemon().getEntity());
        }
    }

    public static void handleTrainerBattleVictory(BattleVictoryEvent event) {
        // Every victory event goes through the Mew check first, whether or not a trainer is
        // involved. The trainer logic below returns early on its own.
        handleMewBattleVictory(event);

        NPCEntity trainer = findTrainer(event.getBattle().getActors());
        if (trainer == null || event.getBattle().getPlayers().size() != 1) {
            return;
        }
        ServerPlayer player = (ServerPlayer) event.getBattle().getPlayers().getFirst();
        if (!StoryTrainerUtils.isOwnedBy(TRAINER_OWNERS, player, trainer)) {
            return;
        }
        // Each winning actor's player UUIDs are collected, and the battle counts as won only if
        // this player is among them.
        boolean won = event.getWinners().stream().anyMatch(actor -> {
            List<UUID> ids = new ArrayList<>();
            actor.getPlayerUUIDs().forEach(ids::add);
            return ids.contains(player.getUUID());
        });
        // finishBattle runs before the temporary trainers are discarded, while the trainer entity
        // is still in place.
        finishBattle(player, trainer, won);
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
    }

    public static void handleTrainerBattleFled(BattleFledEvent event) {
        handleMewBattleFled(event);

        ServerPlayer player = event.getPlayer().getEntity();
        NPCEntity trainer = findTrainer(event.getBattle().getActors());
        if (player == null || trainer == null
                || !StoryTrainerUtils.isOwnedBy(TRAINER_OWNERS, player, trainer)) {
            return;
        }
        finishBattle(player, trainer, false);
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
    }

    /**
     * 玩家赢下剧情梦幻战斗后结束遭遇，并按是否为野生捕捉记录结果。
     */
    private static void handleMewBattleVictory(BattleVictoryEvent event) {
        StoryMewBattle storyMew = findMewBattle(event.getBattle().getActors());
        if (storyMew == null || event.getBattle().getPlayers().size() != 1) {
            return;
        }
        // The size was already checked to be 1, so this is the single player if they are in
        // resolve_mew_encounter, and null otherwise.
        ServerPlayer player = (ServerPlayer) event.getBattle().getPlayers().stream()
                .filter(candidate -> isPhaseActive(candidate, "resolve_mew_encounter"))
                .findFirst()
                .orElse(null);
        if (player == null) {
            return;
        }
        boolean playerWon = event.getWinners().stream().anyMatch(actor -> {
            List<UUID> playerIds = new ArrayList<>();
            actor.getPlayerUUIDs().forEach(playerIds::add);
            return playerIds.contains(player.getUUID());
        });
        if (!playerWon) {
            return;
        }
        // A win counts as a capture only when the battle ended in a wild capture. The owner tag is
        // cleared only if finishMewEncounter reports that it closed the encounter.
        if (finishMewEncounter(player, event.getWasWildCapture())) {
            clearMewOwner(storyMew.pokemon(), storyMew.entity());
        }
    }

    private static void handleMewBattleFled(BattleFledEvent event) {
        StoryMewBattle storyMew = findStoryMew(event.getBattle().getActors());
        ServerPlayer player = event.getPlayer().getEntity();
        // Only the owner fleeing ends the encounter as escaped. A Mew with no owner, or a flight
        // by someone else, is ignored.
        if (storyMew == null || storyMew.owner() == null || player == null
                || !storyMew.owner().equals(player.getUUID())) {
            return;
        }
        if (finishMewEncounter(player, false)) {
            clearMewOwner(storyMew.pokemon(), storyMew.entity());
        }
    }

    public static void tickPlayer(ServerPlayer player) {
        // completeEnterGyms repeats the phase check, so the objective is only notified while
        // enter_gyms is active and the player is in the gyms dimension.
        if (isPhaseActive(player, "enter_gyms") && CIVDimensions.GYMS_LEVEL_KEY.equals(player.level().dimension())) {
            completeEnterGyms(player);
        }

        if (isPhaseActive(player, "locate_final_island")) {
            CIVNPCEntity xiao = findIslandXiao(player);
            boolean visible = StoryDialogueTriggerUtils.canAutoTrigger(player, xiao, 8.0);
            if (!visible) {
                // Leaving the auto-trigger range clears the mark and cancels any queued altar
                // dialogue, so coming back into range queues it again.
                FINAL_ISLAND_DIALOGUE_ATTEMPTS.remove(player.getUUID());
                cancelPendingDialogue(player, ISLAND_ALTAR_DIALOGUE);
            } else if (!isBusy(player) && FINAL_ISLAND_DIALOGUE_ATTEMPTS.add(player.getUUID())) {
                queueDialogue(player, DialogueTarget.XIAO_YAO_9, ISLAND_ALTAR_DIALOGUE, xiao);
            }
        } else {
            FINAL_ISLAND_DIALOGUE_ATTEMPTS.remove(player.getUUID());
        }

        // The pending dialogue, battle, shop and summon queues are advanced on every tick, after
        // the phase checks above.
        tickPendingDialogue(player);
        tickPendingBattle(player);
        tickPendingRestaurantShop(player);
        tickPendingMewSummon(player);
    }

    /**
     * Drops every per-player entry and the temporary trainers owned by the player, so nothing
     * pending survives the player leaving.
     */
    public static void cleanupPlayer(UUID playerId) {
        PENDING_DIALOGUES.remove(playerId);
        FINAL_ISLAND_DIALOGUE_ATTEMPTS.remove(playerId);
        PENDING_BATTLES.remove(playerId);
        discardRestaurantShopSession(PENDING_RESTAURANT_SHOPS.remove(playerId));
        PENDING_MEW_SUMMONS.remove(playerId);
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, playerId);
    }

    /**
     * Each finish step is a no-op outside its phase, so repeating the dialogue cannot skip ahead.
     * This step starts the chain: greeting, then the doctor's mission, then the map story, then
     * the plan, then the departure.
     */
    private static void finishXiaoGreeting(ServerPlayer player) {
        if (!isPhaseActive(player, "return_research")) {
            return;
        }
        QuestProgressHandler.forceCompletePhase(player, GROUND_GYM_CHAPTER_QUEST, "return_research");
        queueDialogue(player, DialogueTarget.DOCTOR_3, DOCTOR_MISSION_DIALOGUE, null);
    }

    private static void finishDoctorMission(ServerPlayer player) {
        if (!isPhaseActive(player, "hear_doctor_mission")) {
            return;
        }
        QuestProgressHandler.forceCompletePhase(player, GROUND_GYM_CHAPTER_QUEST, "hear_doctor_mission");
        queueDialogue(player, DialogueTarget.XIAO_YAO_4, XIAO_MAP_DIALOGUE, null);
    }

    private static void finishMapStory(ServerPlayer player) {
        if (!isPhaseActive(player, "hear_map_story")) {
            return;
        }
        QuestProgressHandler.forceCompletePhase(player, GROUND_GYM_CHAPTER_QUEST, "hear_map_story");
        queueDialogue(player, DialogueTarget.DOCTOR_3, DOCTOR_PLAN_DIALOGUE, null);
    }

    private static void finishDoctorPlan(ServerPlayer player) {
        if (!isPhaseActive(player, "hear_expedition_plan")) {
            return;
        }
        QuestProgressHandler.forceCompletePhase(player, GROUND_GYM_CHAPTER_QUEST, "hear_expedition_plan");
        queueDialogue(player, DialogueTarget.XIAO_YAO_4, XIAO_DEPARTURE_DIALOGUE, null);
    }

    private static void giveOldSeaMapOnce(ServerPlayer player) {
        // The persistent flag keeps the map from being handed out twice, even if the phase is
        // replayed.
        if (CIVPlayerDataManager.receivedGroundChapterOldSeaMap.get(player)) {
            return;
        }
        giveItem(player, OLD_SEA_MAP, 1);
        CIVPlayerDataManager.receivedGroundChapterOldSeaMap.markTrue(player);
    }

    private static void finishMapBriefing(ServerPlayer player) {
        if (!isPhaseActive(player, "receive_old_sea_map")) {
            return;
        }
        // The map is handed over before the phase is completed, so the player holds it as soon as
        // the next phase starts.
        giveOldSeaMapOnce(player);
        QuestProgressHandler.forceCompletePhase(player, GROUND_GYM_CHAPTER_QUEST, "receive_old_sea_map");
        // Clears the Xiao Yao 4 research-institute display flag once the briefing is done.
        CIVPlayerDataManager.displayXiaoYao4ResearchInstitute.markFalse(player);
    }

    private static void finishGuide(ServerPlayer player) {
        if (!isPhaseActive(player, "talk_guide")) {
            return;
        }
        // The fresh water reward is given at most once per player, tracked by its own flag.
        if (!CIVPlayerDataManager.receivedGroundGymGuideReward.get(player)) {
            giveItem(player, resource("fresh_water"), 1);
            CIVPlayerDataManager.receivedGroundGymGuideReward.markTrue(player);
        }
        QuestProgressHandler.forceCompletePhase(player, GROUND_GYM_CHAPTER_QUEST, "talk_guide");
    }

    private static void acceptChallenge(ServerPlayer player) {
        if (!isPhaseActive(player, "talk_leader")) {
            return;
        }
        QuestProgressHandler.forceCompletePhase(player, GROUND_GYM_CHAPTER_QUEST, "talk_leader");
        // The battle is queued only after talk_leader is completed. canStartTrainerBattle only
        // admits battles during battle_leader.
        queueBattle(player);
    }

}
