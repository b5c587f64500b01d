/*
 * Builds the sixth-chapter ground gym story on the quest and dialogue API: register() creates
 * every dialogue tree and one long phased quest, and the get...DialogueId selectors pick, for each
 * NPC, the tree that fits the player's current phase. Dialogue choices call private finish
 * methods. Each one checks through isPhaseActive that its phase is still active, force-completes
 * it and usually queues the next dialogue. Queued work lives in static concurrent maps keyed by
 * player UUID: dialogues, the leader battle, the restaurant shop session and a pending Mew summon.
 * This work only moves forward when tickPlayer runs for that player, and cleanupPlayer clears all
 * of it. The battle and capture handlers feed leader and Mew outcomes back into the same phase
 * chain, and the Mew's owner is stored on the Mew entity and in its Pokémon aspects.
 */
package com.garlania.civ.quest.chapter6;
import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.events.battles.BattleFledEvent;
import com.cobblemon.mod.common.api.events.battles.BattleStartedEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.events.pokemon.PokemonCapturedEvent;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.actor.PokemonBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.player.CIVAllHardClearTracker;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.AbstractStoryDialogueActorEntity;
import com.garlania.civ.entity.CIVEntities;
import com.garlania.civ.entity.CIVNPCEntity;
import com.garlania.civ.entity.StoryDialogueActorRole;
import com.garlania.civ.entity.merchant.CIVMerchantEntity;
import com.garlania.civ.integration.rct.CIVLevelCapUnlockNotifier;
import com.garlania.civ.network.StoryCameraFocusPacket;
import com.garlania.civ.quest.CIVGymMoneyRewards;
import com.garlania.civ.quest.CIVQuestBuilder;
import com.garlania.civ.quest.CIVQuestEntityVisibility;
import com.garlania.civ.quest.CIVQuestRewards;
import com.garlania.civ.quest.CIVQuestTracking;
import com.garlania.civ.quest.chapter5.CIVIceGymChapterSetup;
import com.garlania.civ.quest.gym.CIVDifficultyDialogue;
import com.garlania.civ.quest.gym.CIVGymMinionSetup;
import com.garlania.civ.util.StoryDialogueActorUtils;
import com.garlania.civ.util.StoryDialogueTriggerUtils;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.util.cobblemon.CIVGymLeaderTeams;
import com.garlania.civ.util.cobblemon.CobblemonPokemonUtils;
import com.garlania.civ.util.cobblemon.StoryTrainerUtils;
import com.garlania.civ.worldgen.CIVDimensions;

import fr.harmex.cobbledollars.common.api.registries.CobbleDollarsRegistries;
import fr.harmex.cobbledollars.common.api.shop.Shop;
import fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt;
import fr.harmex.cobbledollars.common.world.item.trading.CobbleDollarsShopHolder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.dialogue.api.DialogueContext;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.api.DialogueTree;
import org.arcadia.arc_quest.dialogue.builder.DialogueTreeBuilder;
import org.arcadia.arc_quest.dialogue.registry.DialogueRegistry;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSessionManager;
import org.arcadia.arc_quest.quest.api.QuestCategory;
import org.arcadia.arc_quest.quest.api.QuestCompletionPolicy;
import org.arcadia.arc_quest.quest.api.QuestText;
import org.arcadia.arc_quest.quest.builder.ObjectiveBuilder;
import org.arcadia.arc_quest.quest.builder.PhaseBuilder;
import org.arcadia.arc_quest.quest.data.QuestRuntimeData;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.quest.tracking.QuestEventManager;
import org.arcadia.arc_quest.questmarker.api.MarkActivations;
import org.arcadia.arc_quest.questmarker.api.MarkSpec;
import org.arcadia.arc_quest.questmarker.api.MarkableObject;
import org.arcadia.arc_quest.questmarker.api.QuestMarkerType;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

/**
 * CIV 6 第六章：大地道馆。
 * <p>
 * Builds and registers every dialogue tree for the ground gym chapter: the guide at the entrance,
 * the gym leader and the restaurant scene after it. The public id constants are the keys other
 * code uses to open these trees, so each must match the id given to DialogueTreeBuilder.create
 * below.
 * <p>
 * Registers this chapter's dialogue trees with ArcQuestAPI. Every final choice runs its events and
 * then closes the dialogue, so progress happens in the finish, queue, submit and receive
 * callbacks, not in the trees.
 * <p>
 * 第六章地面道馆章节的任务推进与对话选择。
 */
public final class CIVGroundGymChapterSetup {

    public static final String GROUND_GYM_LEADER_DISPLAY_NAME = "地面系道馆主：秋";
    /**
     * Expands through id() to "incandescentveritycore:chapter6_ground_gym". Every isPhaseActive
     * check, forceCompletePhase call, requirement check and the quest registration read this one
     * constant, so the quest id is changed in a single place.
     */
    public static final String GROUND_GYM_CHAPTER_QUEST = id("chapter6_ground_gym");
    /**
     * One class id serves two purposes. isGroundGymLeader uses it to recognise the leader in
     * battle events, and startBattle uses it to spawn the temporary battle trainer. Because of
     * this, the battle checks in canStartTrainerBattle and findTrainer match exactly the trainers
     * spawned from this class.
     */
    public static final ResourceLocation GROUND_GYM_LEADER_1_NPC_CLASS_ID = resource("ground_gym_leader_1_gyms");

    /**
     * Key into the CobbleDollars shop registry. tickPendingRestaurantShop resolves it with
     * getHolderOrThrow at the moment the shop opens, so a missing registry entry throws then, not
     * when this field is created.
     */
    private static final ResourceKey<Shop> RESTAURANT_FREE_FOOD_SHOP = ResourceKey.create(
            CobbleDollarsRegistries.SHOP,
            resource("restaurant_free_food")
    );

    /**
     * Each dialogue id is used in several places: as the key given to DialogueTreeBuilder.create,
     * as a value returned by the get...DialogueId selectors, as the dialogueId stored in a
     * PendingDialogue, and as a branch in isDialogueRelevant. Renaming one constant therefore
     * keeps all of them in step, but a new id needs its own relevance branch or a queued dialogue
     * with it is dropped on the next tick.
     */
    public static final String XIAO_GREETING_DIALOGUE = id("ground_chapter_xiao_greeting");
    public static final String DOCTOR_MISSION_DIALOGUE = id("ground_chapter_doctor_mission");
    public static final String XIAO_MAP_DIALOGUE = id("ground_chapter_xiao_map");
    public static final String DOCTOR_PLAN_DIALOGUE = id("ground_chapter_doctor_plan");
    public static final String XIAO_DEPARTURE_DIALOGUE = id("ground_chapter_xiao_departure");
    public static final String GUIDE_INTRO_DIALOGUE = id("ground_gym_guide_intro");
    public static final String GUIDE_REPEAT_DIALOGUE = id("ground_gym_guide_repeat");
    public static final String LEADER_INTRO_DIALOGUE = id("ground_gym_leader_intro");
    public static final String LEADER_REMATCH_DIALOGUE = id("ground_gym_leader_rematch");
    public static final String LEADER_PLAYER_LOST_DIALOGUE = id("ground_gym_leader_player_lost");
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
    public static final String HAIR_SUBMITTED_DIALOGUE = id("ground_chapter_hair_submitted");
    public static final String DOCTOR_THANK_DIALOGUE = id("ground_chapter_doctor_thank");
    public static final String XIAO_REWARD_DIALOGUE = id("ground_chapter_xiao_reward");
    public static final String DOCTOR_MASTER_BALL_DIALOGUE = id("ground_chapter_doctor_master_ball");
    public static final String MASTER_BALL_RECEIVED_DIALOGUE = id("ground_chapter_master_ball_received");
    public static final String DOCTOR_MASTER_BALL_WARNING_DIALOGUE = id("ground_chapter_doctor_master_ball_warning");
    public static final String XIAO_GOODBYE_DIALOGUE = id("ground_chapter_xiao_goodbye");
    public static final String DOCTOR_EPILOGUE_DIALOGUE = id("ground_chapter_doctor_epilogue");
    public static final String RESEARCH_AFTER_DIALOGUE = id("ground_chapter_research_after");

    /**
     * Both public objectives are advanced by QuestEventManager.notifyCustom: ENTER_GYMS from
     * completeEnterGyms and DEFEAT_LEADER from finishBattle. Most other phases in this chapter are
     * ended with forceCompletePhase, so their objective ids mainly name the single-count objective
     * of the phase.
     */
    public static final ResourceLocation ENTER_GYMS_OBJECTIVE = resource("enter_gyms_for_ground_challenge");
    public static final ResourceLocation DEFEAT_LEADER_OBJECTIVE = resource("defeat_ground_gym_leader");

    /**
     * Each private objective below is the only objective, with a target count of 1, of exactly one
     * phase built in registerQuest. The phase it belongs to is the one whose id the finish method
     * passes to forceCompletePhase.
     */
    private static final ResourceLocation RETURN_RESEARCH_OBJECTIVE = resource("return_for_old_sea_map");
    private static final ResourceLocation DOCTOR_MISSION_OBJECTIVE = resource("hear_old_map_mission");
    private static final ResourceLocation MAP_STORY_OBJECTIVE = resource("hear_old_map_story");
    private static final ResourceLocation EXPEDITION_PLAN_OBJECTIVE = resource("hear_expedition_plan");
    private static final ResourceLocation RECEIVE_MAP_OBJECTIVE = resource("receive_old_sea_map");
    private static final ResourceLocation GUIDE_OBJECTIVE = resource("hear_ground_gym_guide");
    private static final ResourceLocation ACCEPT_OBJECTIVE = resource("accept_ground_gym_challenge");
    private static final ResourceLocation REWARD_OBJECTIVE = resource("claim_ground_gym_reward");
    /**
     * This objective is the one private objective that is notified rather than force-completed, in
     * returnToLapilaz, and its phase marks it optional in registerQuest.
     */
    private static final ResourceLocation RETURN_TO_LAPILAZ_OBJECTIVE =
            resource("return_to_lapilaz_after_ground_gym");
    private static final ResourceLocation FIND_RESTAURANT_OBJECTIVE = resource("find_xiao_at_restaurant");
    private static final ResourceLocation ORDER_FOOD_OBJECTIVE = resource("order_restaurant_food");
    private static final ResourceLocation DEPART_RESTAURANT_OBJECTIVE = resource("depart_with_xiao");
    private static final ResourceLocation LOCATE_FINAL_ISLAND_OBJECTIVE = resource("locate_final_island");
    private static final ResourceLocation SUMMON_MEW_OBJECTIVE = resource("summon_mew");
    private static final ResourceLocation MEW_REVEALED_OBJECTIVE = resource("hear_about_mew");
    private static final ResourceLocation RESOLVE_MEW_OBJECTIVE = resource("resolve_mew_encounter");
    private static final ResourceLocation HEAR_MEW_RESULT_OBJECTIVE = resource("hear_mew_result");
    private static final ResourceLocation RETURN_WITH_HAIR_OBJECTIVE = resource("return_with_mew_hair");
    private static final ResourceLocation THANK_FOR_HAIR_OBJECTIVE = resource("hear_doctor_thanks");
    private static final ResourceLocation ASK_FOR_REWARD_OBJECTIVE = resource("ask_doctor_for_reward");
    private static final ResourceLocation RECEIVE_MASTER_BALL_OBJECTIVE = resource("receive_master_ball");
    private static final ResourceLocation MASTER_BALL_WARNING_OBJECTIVE = resource("hear_master_ball_warning");
    private static final ResourceLocation SAY_GOODBYE_OBJECTIVE = resource("say_goodbye_to_xiao");
    private static final ResourceLocation DOCTOR_EPILOGUE_OBJECTIVE = resource("hear_doctor_epilogue");
    /**
     * Shown as the start splash of the hear_doctor_mission phase, which also turns on the quest
     * splash presentation.
     */
    private static final ResourceLocation CHAPTER_SPLASH =
            ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "textures/quest/splash/ground_gym.png");

    /**
     * Item from another mod's namespace. giveOldSeaMapOnce hands it out,
     * handleMewPedestalInteraction requires it in the player's hand, and it is listed again as a
     * quest reward.
     */
    private static final ResourceLocation OLD_SEA_MAP =
            ResourceLocation.fromNamespaceAndPath("legendarymonuments", "old_sea_map");
    private static final ResourceLocation FINAL_ISLAND =
            ResourceLocation.fromNamespaceAndPath("legendarymonuments", "final_island");
    /**
     * Compared against the registry id of the clicked block, so only this exact block starts a
     * summon.
     */
    private static final ResourceLocation MEW_PEDESTAL =
            ResourceLocation.fromNamespaceAndPath("legendarymonuments", "mew_pedestal");
    /**
     * submitMewHair consumes exactly one of these from the inventory before the
     * return_with_mew_hair phase can complete.
     */
    private static final ResourceLocation MEW_HAIR =
            ResourceLocation.fromNamespaceAndPath("legendarymonuments", "tuft_of_mew_hair");
    private static final ResourceLocation MASTER_BALL =
            ResourceLocation.fromNamespaceAndPath("cobblemon", "master_ball");
    /**
     * isMew compares this with the species resource identifier. Any Cobblemon Mew matches, whether
     * it is the story Mew or not.
     */
    private static final ResourceLocation MEW_SPECIES =
            ResourceLocation.fromNamespaceAndPath("cobblemon", "mew");
    /**
     * Built from the same id as FINAL_ISLAND, so the structure tag and the structure share one
     * name. finalIslandMarker uses it to point at the nearest matching structure.
     */
    private static final TagKey<Structure> FINAL_ISLAND_TAG =
            TagKey.create(Registries.STRUCTURE, FINAL_ISLAND);
    /**
     * Granted by giveGroundBadgeOnce together with the money reward, and also listed as a quest
     * reward.
     */
    private static final ResourceLocation MOUNTAIN_BADGE =
            ResourceLocation.fromNamespaceAndPath("badgebox", "mountain_badge");

    /**
     * All per-player state is keyed by the player UUID in concurrent maps. Null keys and null
     * values are rejected, so a missing entity cannot be stored as a null value.
     * <p>
     * Keyed by player UUID, as are the summon and attempt collections below. TRAINER_OWNERS
     * instead maps a trainer UUID to its owning player UUID.
     * <p>
     * Each map holds at most one entry per player UUID. Concurrent maps allow the conditional
     * replace and remove calls used by the tick methods.
     * <p>
     * Each map holds at most one pending entry per player UUID. Updates use remove(key, value) and
     * replace(key, old, new) so a stale read never overwrites a newer entry.
     */
    private static final Map<UUID, PendingBattle> PENDING_BATTLES = new ConcurrentHashMap<>();
    /**
     * Holds at most one queued dialogue per player. queueDialogue overwrites any earlier entry
     * with put, so a new transition replaces an unfinished one.
     */
    private static final Map<UUID, PendingDialogue> PENDING_DIALOGUES = new ConcurrentHashMap<>();
    /**
     * Set.add returns false when the UUID is already present, and tickPlayer uses this so the
     * altar dialogue is queued at most once while the player stays in range. Removing the UUID
     * when the player leaves range, or when the phase changes, allows another attempt.
     */
    private static final Set<UUID> FINAL_ISLAND_DIALOGUE_ATTEMPTS = ConcurrentHashMap.newKeySet();
    /**
     * Holds at most one shop session per player. The merchant stored in an opened entry is a real
     * spawned entity, so every removal path passes the removed value to
     * discardRestaurantShopSession.
     */
    private static final Map<UUID, PendingRestaurantShop> PENDING_RESTAURANT_SHOPS = new ConcurrentHashMap<>();
    /**
     * put in handleMewPedestalInteraction replaces an earlier summon attempt with a fresh snapshot
     * and a fresh countdown of 20.
     */
    private static final Map<UUID, PendingMewSummon> PENDING_MEW_SUMMONS = new ConcurrentHashMap<>();
    /**
     * Maps temporary trainer UUID to owning player UUID. It is filled by
     * spawnOwnedTemporaryBattleTrainer and emptied by discardOwnedTemporaryTrainers for one player
     * at a time.
     */
    private static final Map<UUID, UUID> TRAINER_OWNERS = new ConcurrentHashMap<>();
    /**
     * Countdown applied once a target is focused. Starting at 28 and stepping down once per tick
     * call, the start runs on the call that sees 1, which is the 28th call after focusing.
     */
    private static final int CAMERA_DELAY_TICKS = 28;
    /**
     * These are absolute world coordinates, not offsets from a structure.
     * <p>
     * The position the player is teleported to for the leader battle.
     */
    private static final BlockPos GROUND_LEADER_PLAYER_BATTLE_POS = new BlockPos(-7, 63, 202);
    /**
     * Passed to canAutoTrigger in tickPlayer as the distance within which the island NPC triggers
     * the altar dialogue on its own.
     */
    private static final double FINAL_ISLAND_AUTO_DIALOGUE_RADIUS = 8.0;
    /**
     * Public so other code can recognise session merchants. tickPendingRestaurantShop writes the
     * same text as a literal tag.
     */
    public static final String RESTAURANT_SHOP_SESSION_TAG = "civ_restaurant_shop_session";
    /**
     * The same key is written literally in markMewOwner, getMewOwner and clearMewOwner. It holds
     * the owning player's UUID in the Mew's persistent data.
     */
    private static final String MEW_OWNER_TAG = "civ_ground_chapter_mew_owner";
    /**
     * A forced aspect of this prefix followed by a player UUID string marks ownership on the
     * Pokémon itself. This lets the owner survive where only the Pokémon is at hand, such as in
     * battle actors.
     */
    private static final String MEW_OWNER_ASPECT_PREFIX = "civ_ground_chapter_mew_owner_";
    /**
     * markMewOwner saves the Mew's base movement speed under this key before setting it to zero,
     * and restoreMewMovementSpeed reads it back and deletes it.
     */
    private static final String MEW_ORIGINAL_MOVEMENT_SPEED_TAG =
            "civ_ground_chapter_mew_original_movement_speed";

    /**
     * All members are static, so no instance is ever needed.
     */
    private CIVGroundGymChapterSetup() {
    }

    /**
     * Dialogue trees are looked up by id only when startDialogue runs. A tree missing from this
     * registration therefore makes a queued dialogue retry instead of opening, and no error is
     * raised here.
     */
    public static void register() {
        registerResearchDialogues();
        registerGuideDialogues();
        registerLeaderDialogues();
        registerRestaurantDialogues();
        registerMewIslandDialogues();
        registerMewReturnDialogues();
        registerQuest();
        CIVCoreMod.LOGGER.info("[GroundGym] Chapter quest and dialogues registered");
    }

    /**
     * Binds each NPC entity type to one fixed tree id. The phase-dependent choice between trees is
     * made by the get...DialogueId methods, not by these bindings.
     */
    public static void bindNpcEntities() {
        DialogueRegistry.INSTANCE.bindEntity(CIVEntities.GROUND_GYM_GUIDE_1_GYMS.get(), GUIDE_INTRO_DIALOGUE);
        DialogueRegistry.INSTANCE.bindEntity(CIVEntities.XIAO_YAO_8_LAPILAZ_CITY.get(), RESTAURANT_INTRO_DIALOGUE);
        DialogueRegistry.INSTANCE.bindEntity(CIVEntities.XIAO_YAO_9_FINAL_ISLAND.get(), ISLAND_ALTAR_DIALOGUE);
        DialogueRegistry.INSTANCE.bindEntity(CIVEntities.PROF_GARLANIA_6_RESEARCH_INSTITUTE.get(), DOCTOR_RETURN_DIALOGUE);
        DialogueRegistry.INSTANCE.bindEntity(CIVEntities.XIAO_YAO_10_RESEARCH_INSTITUTE.get(), XIAO_REWARD_DIALOGUE);
    }

    /**
     * The five trees here form a relay. Each closing choice calls a finish method that completes
     * one phase and queues the other speaker's tree with a null entity. tickPendingDialogue then
     * has to search for that speaker itself.
     */
    private static void registerResearchDialogues() {
        // Single-node tree. Its one choice ends return_research through finishXiaoGreeting, which
        // queues the mission dialogue.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(XIAO_GREETING_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca")).node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.xiao_greeting"),
                        dialogueId("xiao_greeting"))
                .choice("ask", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.ask.2797fda190ed"),
                        choice -> choice.addEvents((player, npc) -> finishXiaoGreeting(player)).close())
                .build());

        // The start node only branches to answer, and the listen choice on answer runs
        // finishDoctorMission.
        DialogueTreeBuilder doctor = DialogueTreeBuilder.create(DOCTOR_MISSION_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"));
        doctor.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.doctor_mission_start"),
                        dialogueId("doctor_mission_start"))
                .choice("mission", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.mission.f2c2b5bf7453"),
                        choice -> choice.goTo("answer"));
        doctor.node("answer")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.doctor_mission_answer"),
                        dialogueId("doctor_mission_answer"))
                .choice("listen", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.listen.d7becf93b7f0"),
                        choice -> choice.addEvents((player, npc) -> finishDoctorMission(player)).close());
        ArcQuestAPI.registerDialogueTree(doctor.build());

        // The mapOrigin text below is never displayed. The player sees the translated key, and the
        // local Chinese string only sets how long the node waits before autoNext.
        DialogueTreeBuilder map = DialogueTreeBuilder.create(XIAO_MAP_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"));
        String mapOrigin = "博士最近得到了一张古老的海图。它被发现时，周围还有许多已经看不清文字的遗迹呢。";
        map.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.map_origin"),
                        dialogueId("map_origin"))
                .delay(delayFor(mapOrigin))
                .autoNext("legend");
        String mapLegend = "根据遗迹的年代和海图上的标记来看，那片海域深处，很可能生活着一只传说中的宝可梦！";
        map.node("legend")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.map_legend"),
                        dialogueId("map_legend"))
                .choice("surprised", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.surprised.54c66896dcd5"),
                        choice -> choice.addEvents((player, npc) -> finishMapStory(player)).close());
        ArcQuestAPI.registerDialogueTree(map.build());

        // The same delay sizing applies here: verify feeds delayFor, and together waits for the
        // agree choice that runs finishDoctorPlan.
        DialogueTreeBuilder plan = DialogueTreeBuilder.create(DOCTOR_PLAN_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"));
        String verify = "现在还不能只凭一张海图下结论，不过这正是调查有趣的地方。线索要亲自走过，才能变成答案。";
        plan.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.doctor_verify"),
                        dialogueId("doctor_verify"))
                .delay(delayFor(verify))
                .autoNext("together");
        plan.node("together")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.doctor_together"),
                        dialogueId("doctor_together"))
                .choice("agree", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.agree.6618f54f0a4e"),
                        choice -> choice.addEvents((player, npc) -> finishDoctorPlan(player)).close());
        ArcQuestAPI.registerDialogueTree(plan.build());

        // The departure tree has four nodes. The receive choice in wait gives the map and moves to
        // received, and only the final continue choice completes receive_old_sea_map through
        // finishMapBriefing.
        DialogueTreeBuilder departure = DialogueTreeBuilder.create(XIAO_DEPARTURE_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"));
        String adventure = "好啦，博士的说明就到这里！别管大菠博士了，我们一起去冒险吧！";
        departure.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.xiao_adventure"),
                        dialogueId("xiao_adventure"))
                .delay(delayFor(adventure))
                .autoNext("decision");
        departure.node("decision")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.xiao_depart_now"),
                        dialogueId("xiao_depart_now"))
                .choice("gym_first", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.gym_first.a6528f055069"),
                        choice -> choice.goTo("wait"));
        // giveOldSeaMapOnce is guarded by a per-player flag. Choosing receive and then continue,
        // which calls it again through finishMapBriefing, yields one map.
        String wait = "好吧，那我先去琉璃市的餐厅等你！这张海图很重要，就先交给你保管啦。";
        departure.node("wait")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.xiao_wait"),
                        dialogueId("xiao_wait"))
                .choice("receive", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.receive.3e88b41576f7"),
                        choice -> choice.addEvents((player, npc) -> giveOldSeaMapOnce(player)).goTo("received"));
        departure.node("received")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.old_sea_map_received"),
                        dialogueId("old_sea_map_received"))
                .choice("continue", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.continue.2b6d2a1e33de"),
                        choice -> choice.addEvents((player, npc) -> finishMapBriefing(player)).close());
        ArcQuestAPI.registerDialogueTree(departure.build());
    }

    /**
     * One player's queued dialogue. entityId stays null until a matching entity is found, and
     * focused marks that the camera delay has started. Each transition returns a new record, so
     * callers have to store the result back into the map.
     * <p>
     * remainingTicks counts down once per tick call. It is 10 while waiting for a target and 28
     * after focusing, and the dialogue starts when it reaches 1.
     * <p>
     * remainingTicks is counted down by tick(), which has no lower bound, so callers must check it
     * themselves.
     */
    private record PendingDialogue(UUID entityId, DialogueTarget target, String dialogueId, int remainingTicks,
                                   boolean focused) {
        /**
         * awaiting and focus are the two ways a pending dialogue starts. The countdown of 10 here
         * is never decremented: while focused is false, tickPendingDialogue takes the focus branch
         * before it reaches the countdown, so the search for a target runs on every tick.
         */
        private static PendingDialogue awaiting(DialogueTarget target, String dialogueId) {
            return new PendingDialogue(null, target, dialogueId, 10, false);
        }

        /**
         * Drops the found entity and the focus, and restarts the 10-tick search with the same
         * target and dialogue id.
         * <p>
         * Drops the focused entity and goes back to waiting for 10 ticks.
         */
        private PendingDialogue awaitTarget() {
            // Used when neither the stored UUID nor a fresh search finds the target. The next tick
            // starts the search again from an unfocused state.
            return new PendingDialogue(null, target, dialogueId, 10, false);
        }

        /**
         * Switches from searching to the camera phase, with a longer countdown of
         * CAMERA_DELAY_TICKS (28) instead of 10.
         * <p>
         * Focusing on an entity allows 28 ticks, compared with 10 while still waiting for a
         * target.
         */
        private PendingDialogue focus(UUID entityId) {
            // Called when the target is first found or when a different entity is found. Both
            // cases restart the full 28-tick camera delay.
            return new PendingDialogue(entityId, target, dialogueId, CAMERA_DELAY_TICKS, true);
        }

        private PendingDialogue tick() {
            // Called only while remainingTicks is above 1, so through tickPendingDialogue the
            // value never drops below 1.
            return new PendingDialogue(entityId, target, dialogueId, remainingTicks - 1, focused);
        }

        /**
         * Restores the 10-tick window but keeps the entity and the focus flag, unlike awaitTarget.
         * <p>
         * Keeps the focus but restarts a short 10-call wait after a failed start.
         */
        private PendingDialogue retry() {
            // Used when startDialogue returns false. This happens when no tree is registered under
            // dialogueId or when the session manager refuses to start. The next start attempt
            // comes 10 ticks later, without refocusing the camera.
            return new PendingDialogue(entityId, target, dialogueId, 10, focused);
        }
    }

    /**
     * entityId is the leader's dialogue actor, not the battle trainer. remainingTicks and focused
     * follow the same camera-delay scheme as PendingDialogue.
     */
    private record PendingBattle(UUID entityId, int remainingTicks, boolean focused) {
        /**
         * Used both as the starting count for awaiting and as the reset for retry and the wrap in
         * tickOrRetry.
         */
        private static final int SEARCH_DELAY_TICKS = 10;

        private static PendingBattle awaiting() {
            // As with PendingDialogue, the count is not decremented while focused is false.
            // tickPendingBattle refocuses first, so the search repeats every tick until the actor
            // is found.
            return new PendingBattle(null, SEARCH_DELAY_TICKS, false);
        }

        /**
         * The count never reaches zero here. It steps down to 1 and then wraps back to
         * SEARCH_DELAY_TICKS, so 3 becomes 2, 2 becomes 1, and 1 becomes 10. This gives a
         * repeating search every 10 ticks.
         * <p>
         * Counts down by one; at 1 or below it wraps back to 10 instead of reaching zero.
         * <p>
         * Counts down to 1 and then wraps back to 10, so remainingTicks never reaches 0. For
         * example: 2, 1, 10.
         */
        private PendingBattle tickOrRetry() {
            // tickPendingBattle only calls this while remainingTicks is above 1, so on that path
            // it is a plain decrement. For example, 28 becomes 27, and the wrap to 10 is not
            // reached.
            return new PendingBattle(entityId, remainingTicks > 1 ? remainingTicks - 1 : SEARCH_DELAY_TICKS,
                    focused);
        }

        private PendingBattle retry() {
            // Keeps the actor and focus flag, so after a failed startBattle the next attempt comes
            // 10 ticks later with no new camera focus.
            return new PendingBattle(entityId, SEARCH_DELAY_TICKS, focused);
        }
    }

    /**
     * Before opening, the merchant is always null. Only markOpened attaches one, so a null
     * merchant means the shop was never opened.
     * <p>
     * The shop starts unopened with no merchant; markOpened records the merchant once it is shown.
     * <p>
     * While waiting, opened is false and merchant is null. Once opened, merchant is the per-player
     * session merchant that gets discarded later.
     */
    private record PendingRestaurantShop(boolean opened, CIVMerchantEntity merchant) {
        /**
         * The entry stays in this state while no food merchant is found. tickPendingRestaurantShop
         * then simply returns and tries again on the next tick.
         */
        private static PendingRestaurantShop waitingToOpen() {
            return new PendingRestaurantShop(false, null);
        }

        private static PendingRestaurantShop markOpened(CIVMerchantEntity merchant) {
            // Called only after the session merchant has been added to the world. The entry is
            // stored with replace, and if the replace fails the merchant is discarded right away.
            return new PendingRestaurantShop(true, merchant);
        }
    }

    /**
     * 记录祭坛附近已有的梦幻，以便区分新召唤出的梦幻。
     */
    private record PendingMewSummon(ResourceKey<Level> dimension, BlockPos pedestalPos, Set<UUID> existingMew,
                                    int remainingTicks) {
        /**
         * The record takes its own unmodifiable copy, so later changes to the caller's set have no
         * effect. Set.copyOf throws on a null set or a null element, so the caller must pass an
         * empty set when there are no existing Mew.
         * <p>
         * The set of Mew seen at queue time is copied so later changes to the caller's set cannot
         * affect matching. Set.copyOf rejects a null set or null elements.
         * <p>
         * The set is held as an immutable copy, so later changes by the caller do not affect it. A
         * null set or null element throws.
         */
        private PendingMewSummon {
            existingMew = Set.copyOf(existingMew);
        }

        /**
         * Only the countdown changes. The dimension, pedestal position and Mew snapshot are
         * carried over unchanged.
         * <p>
         * Records are immutable, so this returns a new instance with one tick fewer. The caller
         * must store it back, or the countdown will not advance.
         * <p>
         * Records are immutable, so a tick produces a new record one tick shorter. It must be
         * stored with a compare-and-replace.
         */
        private PendingMewSummon tick() {
            return new PendingMewSummon(dimension, pedestalPos, existingMew, remainingTicks - 1);
        }
    }

    /**
     * Guide intro: four timed nodes lead to sleep, which waits for a choice, then good_luck and
     * asleep. Only the leave choice on asleep completes talk_guide, through finishGuide.
     */
    private static void registerGuideDialogues() {
        DialogueTreeBuilder intro = DialogueTreeBuilder.create(GUIDE_INTRO_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.32d110947734"));

        // The Chinese text only sizes the delay, while the translated key is what gets shown. Each
        // of the timed guide nodes below follows this pattern.
        String waking = "ZZZZZ……嗯？你是谁？来挑战道馆的吗？好吧，我先把该说的告诉你，免得你进去以后吃亏……";
        intro.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.guide_waking"), dialogueId("guide_waking"))
                .delay(delayFor(waking))
                .autoNext("strength");

        String strength = "地面系招式克制火、电、毒、岩石和钢属性。带着这些属性的宝可梦时，可别只顾着正面硬拼。";
        intro.node("strength")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.guide_strength"), dialogueId("guide_strength"))
                .delay(delayFor(strength))
                .autoNext("weakness");

        String weakness = "水、草和冰属性能有效克制地面系。先观察对手，再让合适的伙伴上场，会轻松不少……";
        intro.node("weakness")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.guide_weakness"), dialogueId("guide_weakness"))
                .delay(delayFor(weakness))
                .autoNext("immune");

        String immune = "还有，飞行属性和拥有飘浮特性的宝可梦完全不怕地面系招式。这个优势，可要好好利用。";
        intro.node("immune")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.guide_immune"), dialogueId("guide_immune"))
                .delay(delayFor(immune))
                .autoNext("sleep");

        // The sleep node has no delay or autoNext, so the tree pauses here until the player picks
        // done.
        intro.node("sleep")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.guide_sleep"), dialogueId("guide_sleep"))
                .choice("done", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.done.5c264ceb88cb"), choice -> choice.goTo("good_luck"));

        String goodLuck = "嗯……加油。脚下站稳一点，别被馆主的攻势吓住……ZZZZZZ……";
        intro.node("good_luck")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.guide_good_luck"), dialogueId("guide_good_luck"))
                .delay(delayFor(goodLuck))
                .autoNext("asleep");

        // The speaker switches to a different speaker key for this narration node, while the
        // tree's npc stays the guide.
        intro.node("asleep")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.guide_asleep"), dialogueId("guide_asleep"))
                .choice("leave", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.leave.981ec8612f37"), choice -> choice
                        .addEvents((player, npc) -> finishGuide(player))
                        .close());

        // Both difficulty helpers are applied after every node of the intro is declared. The
        // repeat tree below receives the same pair, with start as its named node.
        CIVDifficultyDialogue.addChoiceToCurrentNode(intro);
        CIVDifficultyDialogue.addNodes(intro, "asleep");

        ArcQuestAPI.registerDialogueTree(intro.build());

        // Repeat tree for visits after talk_guide has ended. getGuideDialogueId returns it
        // whenever talk_guide is not active, and its remember choice only closes.
        DialogueTreeBuilder repeat = DialogueTreeBuilder.create(GUIDE_REPEAT_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.32d110947734"));
        repeat.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.guide_repeat"), dialogueId("guide_repeat"))
                .choice("remember", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.remember.4c278ad1ebf3"), choice -> choice.close());

        CIVDifficultyDialogue.addChoiceToCurrentNode(repeat);
        CIVDifficultyDialogue.addNodes(repeat, "start");

        ArcQuestAPI.registerDialogueTree(repeat.build());
    }

    /**
     * Leader trees cover each stage of the fight. getLeaderDialogueId chooses among intro,
     * rematch, defeated, return and after-badge by phase, while player-lost and defeated are also
     * queued by finishBattle.
     */
    private static void registerLeaderDialogues() {
        DialogueTreeBuilder intro = DialogueTreeBuilder.create(LEADER_INTRO_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.ground_gym_leader"));

        String welcome = "欢迎来到地面系道馆，挑战者。岩层会记住每一次震动，大地也会回应真正坚定的脚步。";
        intro.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.leader_welcome"), dialogueId("leader_welcome"))
                .delay(delayFor(welcome))
                .autoNext("pulse");

        // The battle choice runs acceptChallenge. That completes talk_leader and then queues the
        // battle, which relies on battle_leader becoming active after the completion.
        intro.node("pulse")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.leader_pulse"), dialogueId("leader_pulse"))
                .choice("battle", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.battle.2bcb665ac864"), choice -> choice
                        .addEvents((player, npc) -> acceptChallenge(player))
                        .close());

        ArcQuestAPI.registerDialogueTree(intro.build());

        // The again choice calls queueBattle directly, without completing any phase, because
        // battle_leader is still the active phase.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(LEADER_REMATCH_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.ground_gym_leader"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.leader_rematch"), dialogueId("leader_rematch"))
                .choice("again", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.again.4c783df4fc0e"), choice -> choice
                        .addEvents((player, npc) -> queueBattle(player))
                        .close())
                .choice("later", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.later.13ed788b3193"), choice -> choice.close())
                .build());

        // Queued by finishBattle after a loss or a flight, while battle_leader is still active.
        // isDialogueRelevant keeps it queued only during that phase.
        DialogueTreeBuilder playerLost = DialogueTreeBuilder.create(LEADER_PLAYER_LOST_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.ground_gym_leader"));
        String invincible = "只要还立于大地之上，我就是，无敌的！不过你的脚步并没有动摇，休整之后再来挑战吧。";
        playerLost.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.leader_player_lost"), dialogueId("leader_player_lost"))
                .choice("return", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.return.afa46e4e2ed2"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(playerLost.build());

        // Defeated tree: a timed admission, then badge, where receive grants the badge once, then
        // two narration nodes. Only the final continue choice completes claim_reward.
        DialogueTreeBuilder defeated = DialogueTreeBuilder.create(LEADER_DEFEATED_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.ground_gym_leader"));

        String admit = "败了吗……看来我和大地的联系依旧不够。你的队伍抓住了每一次机会，这场胜利属于你。";
        defeated.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.leader_defeated"), dialogueId("leader_defeated"))
                .delay(delayFor(admit))
                .autoNext("badge");

        defeated.node("badge")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.leader_badge"), dialogueId("leader_badge"))
                .choice("receive", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.receive.3d4415e78632"), choice -> choice
                        .addEvents((player, npc) -> giveGroundBadgeOnce(player))
                        .goTo("received"));

        // This node waits a fixed 2400 instead of a delayFor value, since it has no local text to
        // measure.
        defeated.node("received")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.ground_badge_received"), dialogueId("ground_badge_received"))
                .delay(2400)
                .autoNext("money_received");

        // Shows the money message for tier 5, matching the CIVGymMoneyRewards.grant(player, 5)
        // call made in giveGroundBadgeOnce.
        defeated.node("money_received")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(CIVGymMoneyRewards.receivedDialogue(5), dialogueId("ground_gym_money_received"))
                .choice("continue", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.continue.0e86f04e229d"), choice -> choice
                        .addEvents((player, npc) -> claimLeaderReward(player))
                        .close());

        ArcQuestAPI.registerDialogueTree(defeated.build());

        // Accepting notifies the optional objective and teleports the player. Declining only
        // closes, which leaves return_to_lapilaz active so the same tree is offered on the next
        // visit.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(LEADER_RETURN_TO_LAPILAZ_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.ground_gym_leader"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.leader_return_to_lapilaz"), dialogueId("leader_return_to_lapilaz"))
                .choice("accept", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.return_to_lapilaz.accept"), choice -> choice
                        .addEvents((player, npc) -> returnToLapilaz(player))
                        .close())
                .choice("decline", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.return_to_lapilaz.decline"), choice -> choice.close())
                .build());

        // Fallback once no earlier leader phase is active.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(LEADER_AFTER_BADGE_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.ground_gym_leader"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.leader_after_badge"), dialogueId("leader_after_badge"))
                .choice("goodbye", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.goodbye.c67b9bbd48a4"), choice -> choice.close())
                .build());
    }

    /**
     * Restaurant trees: intro ends with beginRestaurantOrder, while the order-repeat and merchant
     * trees reopen the shop through queueRestaurantShop. Depart ends depart_restaurant.
     */
    private static void registerRestaurantDialogues() {
        DialogueTreeBuilder intro = DialogueTreeBuilder.create(RESTAURANT_INTRO_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"));

        String waiting = "你终于来了！我等你好久了，连菜单都快背下来了。挑战地面系道馆一定很辛苦吧？";
        intro.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.restaurant_waiting"), dialogueId("restaurant_waiting"))
                .delay(delayFor(waiting))
                .autoNext("eat");

        intro.node("eat")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.restaurant_eat"), dialogueId("restaurant_eat"))
                .choice("hungry", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.hungry.d189aa7090b1"), choice -> choice.goTo("order"));

        // The buy choice closes the dialogue first. The shop itself opens on a later tick in
        // tickPendingRestaurantShop, which waits until no dialogue session is running.
        intro.node("order")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.restaurant_order"), dialogueId("restaurant_order"))
                .choice("buy", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.buy.7cf40bbd23ed"), choice -> choice
                        .addEvents((player, npc) -> beginRestaurantOrder(player))
                        .close());

        ArcQuestAPI.registerDialogueTree(intro.build());

        // Offered while order_food is active. This lets a player who closed the shop screen before
        // finishing reopen it.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(RESTAURANT_ORDER_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.restaurant_order_repeat"), dialogueId("restaurant_order_repeat"))
                .choice("buy", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.buy.7cf40bbd23ed"), choice -> choice
                        .addEvents((player, npc) -> queueRestaurantShop(player))
                        .close())
                .build());

        DialogueTreeBuilder depart = DialogueTreeBuilder.create(RESTAURANT_DEPART_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"));

        String finishMeal = "呼……吃饱了！谢谢你陪我一起点菜。海图、补给，还有最重要的好心情，全都准备好了！";
        depart.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.restaurant_finish_meal"), dialogueId("restaurant_finish_meal"))
                .delay(delayFor(finishMeal))
                .autoNext("depart");

        depart.node("depart")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.restaurant_depart"), dialogueId("restaurant_depart"))
                .choice("go", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.go.11a530ee795e"), choice -> choice
                        .addEvents((player, npc) -> finishRestaurant(player))
                        .close());

        ArcQuestAPI.registerDialogueTree(depart.build());

        // Fallback returned by getRestaurantXiaoDialogueId once none of the three restaurant
        // phases is active.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(RESTAURANT_AFTER_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.restaurant_after"), dialogueId("restaurant_after"))
                .choice("ready", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.ready.64d16906d1fa"), choice -> choice.close())
                .build());

        // Tree for the food merchant, returned only during order_food. Its buy choice reaches the
        // same queueRestaurantShop as the Xiao trees.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(RESTAURANT_MERCHANT_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.986f7b43c797"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.restaurant_merchant"), dialogueId("restaurant_merchant"))
                .choice("buy", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.buy.7cf40bbd23ed"), choice -> choice
                        .addEvents((player, npc) -> queueRestaurantShop(player))
                        .close())
                .choice("leave", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.leave.f2f0ab3b1416"), choice -> choice.close())
                .build());
    }

    /**
     * Island trees: altar introduces the pedestal, reveal follows the summon, and captured or
     * escaped follow the Mew encounter. All outcome trees end in finishMewResult.
     */
    private static void registerMewIslandDialogues() {
        DialogueTreeBuilder altar = DialogueTreeBuilder.create(ISLAND_ALTAR_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"));
        String foundAltar = "快过来！我在岛中央发现了一座很古老的祭坛。你看，它上面的花纹和海图画着的记号一模一样！";
        altar.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.island_found_altar"), dialogueId("island_found_altar"))
                .delay(delayFor(foundAltar)).autoNext("try_map");
        // The try choice completes locate_final_island only. The summon itself is detected later
        // by tickPendingMewSummon after the player uses the map on the pedestal.
        altar.node("try_map")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.island_try_map"), dialogueId("island_try_map"))
                .choice("try", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.try.9b54107793ec"),
                        choice -> choice.addEvents((player, npc) -> finishIslandIntroduction(player)).close());
        ArcQuestAPI.registerDialogueTree(altar.build());

        // Queued by tickPendingMewSummon once a new Mew is found. The ready choice completes
        // mew_revealed, which opens resolve_mew_encounter for the battle or capture.
        DialogueTreeBuilder reveal = DialogueTreeBuilder.create(MEW_REVEAL_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"));
        String mewAppears = "这是……这是梦幻！没想到古老海图记载的宝可梦，真的一直生活在这座岛上！";
        reveal.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.mew_appears"), dialogueId("mew_appears"))
                .delay(delayFor(mewAppears)).autoNext("legend");
        String mewLegend = "传说中，梦幻拥有所有宝可梦的遗传基因，也有人相信它是阿尔宙斯最早创造的宝可梦。难怪博士一看到海图就那么认真呢！";
        reveal.node("legend")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.mew_legend"), dialogueId("mew_legend"))
                .delay(delayFor(mewLegend)).autoNext("challenge");
        reveal.node("challenge")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.mew_challenge"), dialogueId("mew_challenge"))
                .choice("ready", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.ready.7c2d114a5b06"),
                        choice -> choice.addEvents((player, npc) -> finishMewReveal(player)).close());
        ArcQuestAPI.registerDialogueTree(reveal.build());

        // The captured and escaped trees are picked by the flag that finishMewEncounter stores.
        // Both lead to finishMewResult, so the chapter goes on whatever the outcome.
        DialogueTreeBuilder captured = DialogueTreeBuilder.create(MEW_CAPTURED_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"));
        String success = "成功了！我就知道你和伙伴们一定能收服它！天呐，那可是传说中的梦幻呀！";
        captured.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.mew_capture_success"), dialogueId("mew_capture_success"))
                .delay(delayFor(success)).autoNext("hair");
        String successHair = "说起来，刚才祭坛的光芒散开时，梦幻是不是还留下了一撮毛发？这么珍贵的东西，大菠博士看到以后一定会大吃一惊的！";
        captured.node("hair")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.mew_capture_hair"), dialogueId("mew_capture_hair"))
                .delay(delayFor(successHair)).autoNext("leave");
        captured.node("leave")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.mew_capture_leave"), dialogueId("mew_capture_leave"))
                .choice("return", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.return.c0c435d28363"),
                        choice -> choice.addEvents((player, npc) -> finishMewResult(player)).close());
        ArcQuestAPI.registerDialogueTree(captured.build());

        DialogueTreeBuilder escaped = DialogueTreeBuilder.create(MEW_ESCAPED_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"));
        String failure = "好可惜……这可是难得一见的传说宝可梦。不过别太难过，你和伙伴们已经把自己的心意传达给它了。";
        escaped.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.mew_escape_failure"), dialogueId("mew_escape_failure"))
                .delay(delayFor(failure)).autoNext("hair");
        escaped.node("hair")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.mew_escape_hair"), dialogueId("mew_escape_hair"))
                .choice("return", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.return.e25ae4e87624"),
                        choice -> choice.addEvents((player, npc) -> finishMewResult(player)).close());
        ArcQuestAPI.registerDialogueTree(escaped.build());

        // Fallback for the island NPC after hear_mew_result has been completed.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(ISLAND_AFTER_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.island_after"), dialogueId("island_after"))
                .choice("leave", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.leave.1eb26bfb7aed"), choice -> choice.close())
                .build());

    }

    /**
     * Return trees at the research institute follow a relay between the doctor and Xiao. Hair
     * submission, reward request, master ball and warning, then goodbye and epilogue.
     */
    private static void registerMewReturnDialogues() {
        DialogueTreeBuilder returning = DialogueTreeBuilder.create(DOCTOR_RETURN_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"));
        String welcomeBack = "欢迎回来！小瑶已经把终焉之岛上的事告诉我了。听说你们真的遇到了传说中的梦幻，还带回了一样特别的东西，能给我看看吗？";
        // The submit choice uses a method reference because submitMewHair needs the doctor entity.
        // Passing it to queueDialogue lets the next tree be focused at once instead of searched
        // for.
        returning.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.doctor_return"), dialogueId("doctor_return"))
                .choice("submit", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.submit.4937c16d9e08"),
                        choice -> choice.addEvents(CIVGroundGymChapterSetup::submitMewHair).close());
        ArcQuestAPI.registerDialogueTree(returning.build());

        // Narration tree queued right after the hair is removed. Its continue choice only queues
        // the thanks dialogue and completes no phase, since thank_for_hair is completed by the
        // thanks tree itself.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(HAIR_SUBMITTED_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.mew_hair_submitted"), dialogueId("mew_hair_submitted"))
                .choice("continue", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.continue.bcd64a4bc7b4"),
                        choice -> choice.addEvents((player, npc) -> queueDoctorThanks(player, npc)).close())
                .build());

        DialogueTreeBuilder thanks = DialogueTreeBuilder.create(DOCTOR_THANK_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"));
        String precious = "太好了！谢谢你！保存得这么完整的梦幻毛发非常罕见，有了它，我们就能更仔细地研究梦幻与其他宝可梦之间的联系了。";
        thanks.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.doctor_thank"), dialogueId("doctor_thank"))
                .choice("careful", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.careful.bb40396c95c3"),
                        choice -> choice.addEvents((player, npc) -> finishDoctorThanks(player)).close());
        ArcQuestAPI.registerDialogueTree(thanks.build());

        // The text takes the player's name as an argument, filled in by the dialogue system when
        // the line is shown.
        DialogueText askReward = DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.05bcf4c52bf8",
                DialogueText.DialogueArg.playerName());
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(XIAO_REWARD_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"))
                .node("start")
                .say(askReward, dialogueId("xiao_ask_reward"))
                .choice("wait", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.wait.92c112d9aab6"),
                        choice -> choice.addEvents((player, npc) -> finishXiaoRewardRequest(player)).close())
                .build());

        // The receive choice hands over the ball through receiveMasterBall. That method completes
        // receive_master_ball only when giveMasterBallOnce reports success.
        DialogueTreeBuilder masterBall = DialogueTreeBuilder.create(DOCTOR_MASTER_BALL_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"));
        String concede = "呃……你说得也对。既然你们解开了古老海图的秘密，又带回了这么重要的研究材料，我确实该拿出像样的谢礼。";
        masterBall.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.doctor_concede_reward"), dialogueId("doctor_concede_reward"))
                .delay(delayFor(concede)).autoNext("give");
        masterBall.node("give")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.doctor_give_master_ball"), dialogueId("doctor_give_master_ball"))
                .choice("receive", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.receive.c54755234441"),
                        choice -> choice.addEvents((player, npc) -> receiveMasterBall(player, npc)).close());
        ArcQuestAPI.registerDialogueTree(masterBall.build());

        // Like the hair narration, this tree only queues the next doctor dialogue.
        // hear_master_ball_warning is completed later by the promise choice in the warning tree.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(MASTER_BALL_RECEIVED_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.master_ball_received"), dialogueId("master_ball_received"))
                .choice("continue", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.continue.7425b6adbc4a"),
                        choice -> choice.addEvents((player, npc) -> queueMasterBallWarning(player, npc)).close())
                .build());

        DialogueTreeBuilder warning = DialogueTreeBuilder.create(DOCTOR_MASTER_BALL_WARNING_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"));
        String explanation = "这是大师球，是制造工艺最复杂、也最珍贵的精灵球。只要正确投出，它就一定能够捕捉到目标宝可梦。";
        warning.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.master_ball_explanation"), dialogueId("master_ball_explanation"))
                .delay(delayFor(explanation)).autoNext("only_one");
        String onlyOne = "非常、非常、非常珍贵！哪怕是我，也只收藏了这么一颗。你要把它留给真正难得一见的传说宝可梦，明白吗？";
        warning.node("only_one")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.master_ball_only_one"), dialogueId("master_ball_only_one"))
                .delay(delayFor(onlyOne)).autoNext("shiny");
        warning.node("shiny")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.master_ball_shiny"), dialogueId("master_ball_shiny"))
                .choice("promise", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.promise.c45a3ca7f143"),
                        choice -> choice.addEvents((player, npc) -> finishMasterBallWarning(player)).close());
        ArcQuestAPI.registerDialogueTree(warning.build());

        // The goodbye choice ends say_goodbye, hides this Xiao variant and queues the doctor's
        // epilogue.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(XIAO_GOODBYE_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.xiao_goodbye"), dialogueId("xiao_goodbye"))
                .choice("goodbye", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.goodbye.949d7e1c497d"),
                        choice -> choice.addEvents((player, npc) -> finishXiaoGoodbye(player)).close())
                .build());

        // Completing doctor_epilogue completes the quest as well, because registerQuest sets it as
        // the completion target phase.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(DOCTOR_EPILOGUE_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.doctor_epilogue"), dialogueId("doctor_epilogue"))
                .choice("finish", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.finish.2952282b6e46"),
                        choice -> choice.addEvents((player, npc) -> finishDoctorEpilogue(player)).close())
                .build());

        // Fallback returned by getDoctor6DialogueId once no later research phase is active.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(RESEARCH_AFTER_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.research_after"), dialogueId("research_after"))
                .choice("leave", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.leave.f13667f600da"), choice -> choice.close())
                .build());
    }

    /**
     * Phases are built as separate builders first so that markers can be attached to several of
     * them at once. They are then appended in story order to the builder returned by
     * CIVGymMinionSetup.addQuestPhases.
     */
    private static void registerQuest() {
        PhaseBuilder talkGuide = PhaseBuilder.create("talk_guide")
                .historyImage(historyImage("talk_guide"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.d6c91699cc2b"))
                .description(CIVQuestBuilder.withGymGuideDimensionHint(QuestText.translatable("quest.incandescentveritycore.ground_gym.f6fea27cad12")))
                .objective(ObjectiveBuilder.custom(GUIDE_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.43b1cf1614be")));
        // The guide phase is handed to the minion setup here, and gateLeaderPhase below is applied
        // to the leader phase. This ties the minion phases that addQuestPhases inserts to the two
        // ends of this chapter's gym section.
        CIVGymMinionSetup.connectAfterGuide(talkGuide, CIVGymMinionSetup.Gym.GROUND);
        // Marker positions are read from WorldUtils once, when registerQuest runs. A position that
        // is still null at that time leaves the phase without a marker.
        if (WorldUtils.groundGymGuide1Gyms != null) {
            talkGuide.markRelatedObject(marker(
                    "marker.incandescentveritycore.ground_gym.32d110947734",
                    CIVDimensions.GYMS_LEVEL_KEY,
                    WorldUtils.groundGymGuide1Gyms
            ));
        }

        PhaseBuilder talkLeader = PhaseBuilder.create("talk_leader")
                .historyImage(historyImage("talk_leader"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.b53d39a6c423"))
                .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.68a2d1af870d"))
                .objective(ObjectiveBuilder.custom(ACCEPT_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.1d6f9c4b5198")))
                .thenGoTo("battle_leader");
        CIVGymMinionSetup.gateLeaderPhase(talkLeader, CIVGymMinionSetup.Gym.GROUND);

        PhaseBuilder battleLeader = PhaseBuilder.create("battle_leader")
                .historyImage(historyImage("battle_leader"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.3ddb6f54d8e1"))
                .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.475c165ab442"))
                .objective(ObjectiveBuilder.custom(DEFEAT_LEADER_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.42cc58e1767f")))
                .thenGoTo("claim_reward");

        // Two transitions are declared: the optional return_to_lapilaz phase and find_restaurant.
        // The restaurant phases can therefore be reached without using the teleport offer.
        PhaseBuilder claimReward = PhaseBuilder.create("claim_reward")
                .historyImage(historyImage("claim_reward"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.845feafcbdcb"))
                .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.635301f565a4"))
                .objective(ObjectiveBuilder.custom(REWARD_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.dd931a0fb9a9")))
                .thenGoTo("return_to_lapilaz")
                .thenGoTo("find_restaurant");

        // The objective is optional, and the phase declares no thenGoTo of its own.
        PhaseBuilder returnToLapilaz = PhaseBuilder.create("return_to_lapilaz")
                .historyImage(historyImage("return_to_lapilaz"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.return_to_lapilaz.name"))
                .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.return_to_lapilaz.description"))
                .objective(ObjectiveBuilder.custom(RETURN_TO_LAPILAZ_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.return_to_lapilaz.objective"))
                        .optional());

        // One MarkSpec instance is shared by all four leader phases, so each of them points at the
        // same leader position.
        if (WorldUtils.groundGymLeader1Gyms != null) {
            MarkSpec leaderMarker = marker(
                    "entity.incandescentveritycore.ground_gym_leader",
                    CIVDimensions.GYMS_LEVEL_KEY,
                    WorldUtils.groundGymLeader1Gyms
            );
            talkLeader.markRelatedObject(leaderMarker);
            battleLeader.markRelatedObject(leaderMarker);
            claimReward.markRelatedObject(leaderMarker);
            returnToLapilaz.markRelatedObject(leaderMarker);
        }

        PhaseBuilder findRestaurant = PhaseBuilder.create("find_restaurant")
                .historyImage(historyImage("find_restaurant"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.51edabfbe117"))
                .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.a0a20b980a5a"))
                .objective(ObjectiveBuilder.custom(FIND_RESTAURANT_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.6a49e298261e")))
                .thenGoTo("order_food");

        PhaseBuilder orderFood = PhaseBuilder.create("order_food")
                .historyImage(historyImage("order_food"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.6ec63eed1db0"))
                .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.3510ac3f96c3"))
                .objective(ObjectiveBuilder.custom(ORDER_FOOD_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.86aba9d55d36")))
                .thenGoTo("depart_restaurant");

        PhaseBuilder departRestaurant = PhaseBuilder.create("depart_restaurant")
                .historyImage(historyImage("depart_restaurant"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.d84fd42c22ac"))
                .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.0b4063e892fb"))
                .objective(ObjectiveBuilder.custom(DEPART_RESTAURANT_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.417b76558906")))
                .thenGoTo("locate_final_island");
        // The restaurant marker uses a position stored under a different NPC name than the one
        // findRestaurantXiao searches for with XIAO_YAO_8.
        BlockPos restaurantMarkerPos = WorldUtils.xiaoYao3RestaurantLapilazCity;
        if (restaurantMarkerPos != null) {
            MarkSpec restaurantMarker = marker(
                    "marker.incandescentveritycore.ground_gym.51edabfbe117",
                    CIVDimensions.LAPILAZ_CITY_LEVEL_KEY,
                    restaurantMarkerPos
            );
            findRestaurant.markRelatedObject(restaurantMarker);
            orderFood.markRelatedObject(restaurantMarker);
            departRestaurant.markRelatedObject(restaurantMarker);
        }

        // Unlike the other phases, which mark fixed NPC positions, this one marks the nearest
        // tagged structure.
        PhaseBuilder locateFinalIsland = PhaseBuilder.create("locate_final_island")
                .historyImage(historyImage("locate_final_island"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.db73b95df166"))
                .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.123bdd1326db"))
                .objective(ObjectiveBuilder.custom(LOCATE_FINAL_ISLAND_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.19ae4950f101")))
                .thenGoTo("summon_mew")
                .markRelatedObject(finalIslandMarker());

        PhaseBuilder summonMew = PhaseBuilder.create("summon_mew")
                .historyImage(historyImage("summon_mew"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.35ff64056136"))
                .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.6fda40558cd5"))
                .objective(ObjectiveBuilder.custom(SUMMON_MEW_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.75fa81cd471c")))
                .thenGoTo("mew_revealed");

        PhaseBuilder mewRevealed = PhaseBuilder.create("mew_revealed")
                .historyImage(historyImage("mew_revealed"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.e198e827c09c"))
                .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.1375af96de6f"))
                .objective(ObjectiveBuilder.custom(MEW_REVEALED_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.a5c4ffe8ad66")))
                .thenGoTo("resolve_mew_encounter");

        PhaseBuilder resolveMew = PhaseBuilder.create("resolve_mew_encounter")
                .historyImage(historyImage("resolve_mew_encounter"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.6a7edb848900"))
                .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.e1c0523f6e60"))
                .objective(ObjectiveBuilder.custom(RESOLVE_MEW_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.60b69f224d9d")))
                .thenGoTo("hear_mew_result");

        PhaseBuilder hearMewResult = PhaseBuilder.create("hear_mew_result")
                .historyImage(historyImage("hear_mew_result"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.036d0a41ee01"))
                .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.e6f3a807a762"))
                .objective(ObjectiveBuilder.custom(HEAR_MEW_RESULT_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.de58113266f9")))
                .thenGoTo("return_with_mew_hair");

        PhaseBuilder returnWithHair = PhaseBuilder.create("return_with_mew_hair")
                .historyImage(historyImage("return_with_mew_hair"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.ca4ff3af8ef3"))
                .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.55a7171d0591"))
                .objective(ObjectiveBuilder.custom(RETURN_WITH_HAIR_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.6c50e66ba628")))
                .thenGoTo("thank_for_hair");

        PhaseBuilder thankForHair = PhaseBuilder.create("thank_for_hair")
                .historyImage(historyImage("thank_for_hair"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.ac779aeb82cb"))
                .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.1637ff2dc2de"))
                .objective(ObjectiveBuilder.custom(THANK_FOR_HAIR_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.576dc630eb36")))
                .thenGoTo("ask_for_reward");

        PhaseBuilder askForReward = PhaseBuilder.create("ask_for_reward")
                .historyImage(historyImage("ask_for_reward"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.c81803706ccb"))
                .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.d2f4c8c7c962"))
                .objective(ObjectiveBuilder.custom(ASK_FOR_REWARD_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.de58113266f9")))
                .thenGoTo("receive_master_ball");

        PhaseBuilder receiveMasterBall = PhaseBuilder.create("receive_master_ball")
                .historyImage(historyImage("receive_master_ball"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.86789af50bec"))
                .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.8a49135a1fbc"))
                .objective(ObjectiveBuilder.custom(RECEIVE_MASTER_BALL_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.787ae764b059")))
                .thenGoTo("hear_master_ball_warning");

        PhaseBuilder masterBallWarning = PhaseBuilder.create("hear_master_ball_warning")
                .historyImage(historyImage("hear_master_ball_warning"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.5eefb4a6b058"))
                .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.60734a272c2d"))
                .objective(ObjectiveBuilder.custom(MASTER_BALL_WARNING_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.834c02b4aa75")))
                .thenGoTo("say_goodbye");

        PhaseBuilder sayGoodbye = PhaseBuilder.create("say_goodbye")
                .historyImage(historyImage("say_goodbye"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.931a228db81b"))
                .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.edc963ab25c9"))
                .objective(ObjectiveBuilder.custom(SAY_GOODBYE_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.fd4cd01767b0")))
                .thenGoTo("doctor_epilogue");

        PhaseBuilder doctorEpilogue = PhaseBuilder.create("doctor_epilogue")
                .historyImage(historyImage("doctor_epilogue"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.6cc51c569c05"))
                .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.2bb987f737ad"))
                .objective(ObjectiveBuilder.custom(DOCTOR_EPILOGUE_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.45f2366f5e08")));

        // The doctor marker covers the five doctor phases. Xiao's marker below covers the two Xiao
        // phases, and both are skipped when their position is unknown at registration.
        if (WorldUtils.profGarlania6ResearchInstitute != null) {
            MarkSpec doctorMarker = marker(
                    "marker.incandescentveritycore.ground_gym.1c68887aa085",
                    CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY,
                    WorldUtils.profGarlania6ResearchInstitute
            );
            returnWithHair.markRelatedObject(doctorMarker);
            thankForHair.markRelatedObject(doctorMarker);
            receiveMasterBall.markRelatedObject(doctorMarker);
            masterBallWarning.markRelatedObject(doctorMarker);
            doctorEpilogue.markRelatedObject(doctorMarker);
        }
        if (WorldUtils.xiaoYao6ResearchInstitute != null) {
            MarkSpec xiaoMarker = marker(
                    "marker.incandescentveritycore.ground_gym.4764f20550ca",
                    CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY,
                    WorldUtils.xiaoYao6ResearchInstitute
            );
            askForReward.markRelatedObject(xiaoMarker);
            sayGoodbye.markRelatedObject(xiaoMarker);
        }

        // The quest is locked behind the ice gym chapter and finishes when doctor_epilogue
        // completes. The first six research phases are declared inline, talkGuide is appended, and
        // the whole builder goes through addQuestPhases with historyImage before the remaining
        // phases and four item rewards are added.
        ArcQuestAPI.registerQuest(
                CIVGymMinionSetup.addQuestPhases(
                        CIVQuestBuilder.create(GROUND_GYM_CHAPTER_QUEST)
                                .category(QuestCategory.ARCHON)
                                .sortOrder(60)
                                .themeColor(ChatFormatting.GOLD)
                                .displayName(CIVQuestBuilder.recommendedLevelTitle("quest.incandescentveritycore.ground_gym.title", 42))
                                .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.74dea9faaa25"))
                                .requiresQuest(CIVIceGymChapterSetup.ICE_GYM_CHAPTER_QUEST)
                                .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                                .completionTargetPhase("doctor_epilogue")
                                .phase(PhaseBuilder.create("return_research")
                                        .historyImage(historyImage("return_research"))
                                        .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.c48d365732cc"))
                                        .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.b1ca1f79a46c"))
                                        .objective(ObjectiveBuilder.custom(RETURN_RESEARCH_OBJECTIVE, 1)
                                                .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.462145486c44")))
                                        .thenGoTo("hear_doctor_mission")
                                        .markRelatedObject(marker(
                                                "marker.incandescentveritycore.ground_gym.4764f20550ca",
                                                CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY,
                                                WorldUtils.xiaoYao4ResearchInstitute
                                        )))
                                .phase(PhaseBuilder.create("hear_doctor_mission")
                                        .historyImage(historyImage("hear_doctor_mission"))
                                        .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.ce2a4ed9f904"))
                                        .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.412eec8211b4"))
                                        .startSplash(CHAPTER_SPLASH)
                                        .useQuestSplashPresentation(true)
                                        .objective(ObjectiveBuilder.custom(DOCTOR_MISSION_OBJECTIVE, 1)
                                                .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.adc28d0bbc70")))
                                        .thenGoTo("hear_map_story")
                                        .markRelatedObject(marker(
                                                "marker.incandescentveritycore.ground_gym.1c68887aa085",
                                                CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY,
                                                WorldUtils.profGarlania3ResearchInstitute
                                        )))
                                .phase(PhaseBuilder.create("hear_map_story")
                                        .historyImage(historyImage("hear_map_story"))
                                        .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.2354e18af447"))
                                        .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.8ca5ba3341fd"))
                                        .objective(ObjectiveBuilder.custom(MAP_STORY_OBJECTIVE, 1)
                                                .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.34aaabc33413")))
                                        .thenGoTo("hear_expedition_plan")
                                        .markRelatedObject(marker(
                                                "marker.incandescentveritycore.ground_gym.4764f20550ca",
                                                CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY,
                                                WorldUtils.xiaoYao4ResearchInstitute
                                        )))
                                .phase(PhaseBuilder.create("hear_expedition_plan")
                                        .historyImage(historyImage("hear_expedition_plan"))
                                        .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.0adad447e204"))
                                        .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.e7ca7c5f018e"))
                                        .objective(ObjectiveBuilder.custom(EXPEDITION_PLAN_OBJECTIVE, 1)
                                                .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.88e01617099e")))
                                        .thenGoTo("receive_old_sea_map")
                                        .markRelatedObject(marker(
                                                "marker.incandescentveritycore.ground_gym.1c68887aa085",
                                                CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY,
                                                WorldUtils.profGarlania3ResearchInstitute
                                        )))
                                .phase(PhaseBuilder.create("receive_old_sea_map")
                                        .historyImage(historyImage("receive_old_sea_map"))
                                        .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.7df7f64da467"))
                                        .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.852a12dc2cb7"))
                                        .objective(ObjectiveBuilder.custom(RECEIVE_MAP_OBJECTIVE, 1)
                                                .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.f28d79bec346")))
                                        .thenGoTo("enter_gyms")
                                        .markRelatedObject(marker(
                                                "marker.incandescentveritycore.ground_gym.4764f20550ca",
                                                CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY,
                                                WorldUtils.xiaoYao4ResearchInstitute
                                        )))
                                .phase(PhaseBuilder.create("enter_gyms")
                                        .historyImage(historyImage("enter_gyms"))
                                        .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.306d107c6ce4"))
                                        .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.9d8e3ea1dbf8"))
                                        .objective(ObjectiveBuilder.custom(ENTER_GYMS_OBJECTIVE, 1)
                                                .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.f1cde535a421")))
                                        .thenGoTo("talk_guide"))
                                .phase(talkGuide),
                        CIVGymMinionSetup.Gym.GROUND,
                        CIVGroundGymChapterSetup::historyImage
                )
                        .phase(talkLeader)
                        .phase(battleLeader)
                        .phase(claimReward)
                        .phase(returnToLapilaz)
                        .phase(findRestaurant)
                        .phase(orderFood)
                        .phase(departRestaurant)
                        .phase(locateFinalIsland)
                        .phase(summonMew)
                        .phase(mewRevealed)
                        .phase(resolveMew)
                        .phase(hearMewResult)
                        .phase(returnWithHair)
                        .phase(thankForHair)
                        .phase(askForReward)
                        .phase(receiveMasterBall)
                        .phase(masterBallWarning)
                        .phase(sayGoodbye)
                        .phase(doctorEpilogue)
                        .reward(CIVQuestRewards.item(OLD_SEA_MAP, 1))
                        .reward(CIVQuestRewards.item(resource("fresh_water"), 1))
                        .reward(CIVQuestRewards.item(MOUNTAIN_BADGE, 1))
                        .reward(CIVQuestRewards.item(MASTER_BALL, 1))
                        .build()
        );
    }

    /**
     * owner is null when the record comes from findMewBattle for a Mew without an owner mark.
     * findStoryMew only builds it with an owner present.
     */
    private record StoryMewBattle(UUID owner, Pokemon pokemon, PokemonEntity entity) {
    }

    /**
     * Accepts the quest only when it is neither active nor completed, so repeated calls are
     * harmless. The visibility refresh runs in every case.
     */
    public static void startChapterQuest(ServerPlayer player) {
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        if (!data.isQuestActive(GROUND_GYM_CHAPTER_QUEST) && !data.isQuestCompleted(GROUND_GYM_CHAPTER_QUEST)) {
            QuestProgressHandler.acceptQuest(player, GROUND_GYM_CHAPTER_QUEST);
        }
        CIVQuestEntityVisibility.refresh(player);
    }

    /**
     * 处于 enter_gyms 阶段时通知进入道馆的目标。
     */
    public static void completeEnterGyms(ServerPlayer player) {
        // Guarded by the phase so that tickPlayer can call it on every tick inside the gym
        // dimension without sending repeated notifications once the phase has moved on.
        if (!isPhaseActive(player, "enter_gyms")) {
            return;
        }
        QuestEventManager.notifyCustom(player, ENTER_GYMS_OBJECTIVE);
    }

    /**
     * A null result means this chapter has no tree for the NPC in the player's current phase.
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

    /**
     * Three of the research phases belong to this Xiao. The doctor-led phases between them return
     * null here.
     */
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

    /**
     * Unlike most selectors this never returns null. Outside talk_guide, before or after it, the
     * repeat tree is used.
     */
    public static String getGuideDialogueId(ServerPlayer player) {
        return isPhaseActive(player, "talk_guide") ? GUIDE_INTRO_DIALOGUE : GUIDE_REPEAT_DIALOGUE;
    }

    /**
     * Checks run in story order, and any phase outside the three restaurant phases falls through
     * to the after tree.
     */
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

    /**
     * The merchant offers the free-food tree only while order_food is active.
     */
    public static String getRestaurantMerchantDialogueId(ServerPlayer player) {
        return isPhaseActive(player, "order_food") ? RESTAURANT_MERCHANT_DIALOGUE : null;
    }

    /**
     * Two phases share each of the first two trees. For example, after finishIslandIntroduction
     * the player is in summon_mew and still gets the altar tree until a Mew is found.
     */
    public static String getIslandXiaoDialogueId(ServerPlayer player) {
        if (isPhaseActive(player, "locate_final_island") || isPhaseActive(player, "summon_mew")) {
            return ISLAND_ALTAR_DIALOGUE;
        }
        if (isPhaseActive(player, "mew_revealed") || isPhaseActive(player, "resolve_mew_encounter")) {
            return MEW_REVEAL_DIALOGUE;
        }
        // Reads the outcome stored by finishMewEncounter, so the tree matches the way the
        // encounter actually ended.
        if (isPhaseActive(player, "hear_mew_result")) {
            return CIVPlayerDataManager.groundChapterMewCaptured.get(player)
                    ? MEW_CAPTURED_DIALOGUE : MEW_ESCAPED_DIALOGUE;
        }
        return ISLAND_AFTER_DIALOGUE;
    }

    /**
     * Doctor phases checked in story order. thank_for_hair returns the thanks tree even though the
     * hair-submitted narration is queued directly by submitMewHair.
     */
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

    /**
     * Only the two Xiao phases at the research institute have trees here, and all other phases
     * return null.
     */
    public static String getXiaoYao10DialogueId(ServerPlayer player) {
        if (isPhaseActive(player, "ask_for_reward")) {
            return XIAO_REWARD_DIALOGUE;
        }
        if (isPhaseActive(player, "say_goodbye")) {
            return XIAO_GOODBYE_DIALOGUE;
        }
        return null;
    }

    /**
     * Matches by NPC class id, so any trainer spawned with that class counts, including the
     * temporary one from startBattle.
     */
    public static boolean isGroundGymLeader(NPCEntity npc) {
        return StoryTrainerUtils.matchesClass(npc, GROUND_GYM_LEADER_1_NPC_CLASS_ID);
    }

    /**
     * Blocked dialogue from the minion setup takes priority over every phase tree. When it
     * applies, the player cannot reach the intro or rematch trees.
     */
    public static String getLeaderDialogueId(ServerPlayer player) {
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
        return LEADER_AFTER_BADGE_DIALOGUE;
    }

    /**
     * 只允许该馆主所属的玩家在 battle_leader 阶段单人挑战地面道馆馆主。
     */
    public static boolean canStartTrainerBattle(BattleStartedEvent.Pre event, NPCEntity npc) {
        // The battle must contain exactly one player, that player must own this trainer in
        // TRAINER_OWNERS, and battle_leader must be active. A trainer with no owner entry fails
        // the UUID comparison, so false is returned.
        if (!isGroundGymLeader(npc) || event.getBattle().getPlayers().size() != 1) {
            return false;
        }
        ServerPlayer player = event.getBattle().getPlayers().getFirst();
        return player.getUUID().equals(TRAINER_OWNERS.get(npc.getUUID()))
                && isPhaseActive(player, "battle_leader");
    }

    /**
     * Both tests are needed: owner marks are read from persistent data and aspects, and the
     * species check keeps a non-Mew carrying the prefix from counting.
     */
    public static boolean isStoryMew(PokemonEntity entity) {
        return isMew(entity.getPokemon()) && getMewOwner(entity).isPresent();
    }

    public static Optional<UUID> getStoryMewOwner(PokemonEntity entity) {
        return isMew(entity.getPokemon()) ? getMewOwner(entity) : Optional.empty();
    }

    /**
     * An unowned Mew returns false. Only the owning player, alone in the battle and in
     * resolve_mew_encounter, may fight an owned one.
     */
    public static boolean canStartMewBattle(BattleStartedEvent.Pre event, PokemonEntity mew) {
        Optional<UUID> owner = getMewOwner(mew);
        if (owner.isEmpty() || event.getBattle().getPlayers().size() != 1) {
            return false;
        }
        ServerPlayer player = event.getBattle().getPlayers().getFirst();
        return owner.get().equals(player.getUUID()) && isPhaseActive(player, "resolve_mew_encounter");
    }

    /**
     * && binds tighter than ||, so an unowned Mew is open to everyone. An owned one requires a
     * server player who is its owner and is in resolve_mew_encounter.
     */
    public static boolean canPlayerUseStoryMew(PokemonEntity mew, Entity player) {
        Optional<UUID> owner = getMewOwner(mew);
        return owner.isEmpty() || player instanceof ServerPlayer serverPlayer
                && owner.get().equals(serverPlayer.getUUID())
                && isPhaseActive(serverPlayer, "resolve_mew_encounter");
    }

    /**
     * This only records a summon attempt. The summoned Mew is found afterwards in
     * tickPendingMewSummon, and the held map is not consumed here.
     */
    public static void handleMewPedestalInteraction(ServerPlayer player, BlockPos pedestalPos, ItemStack heldItem) {
        if (!isPhaseActive(player, "locate_final_island") && !isPhaseActive(player, "summon_mew")) {
            return;
        }
        ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(player.level().getBlockState(pedestalPos).getBlock());
        if (!MEW_PEDESTAL.equals(blockId) || !isItem(heldItem, OLD_SEA_MAP)) {
            return;
        }

        // Snapshot of the Mew already within 24 blocks of the pedestal. A Mew that appears later
        // and is not in this set counts as the newly summoned one.
        Set<UUID> nearbyMew = findMewNear(player, pedestalPos, 24.0).stream()
                .map(Entity::getUUID)
                .collect(Collectors.toSet());
        // pedestalPos.immutable() keeps a mutable BlockPos passed by the caller from changing the
        // stored position. The countdown of 20 gives the tick handler 20 searches before the
        // attempt is dropped.
        PENDING_MEW_SUMMONS.put(player.getUUID(), new PendingMewSummon(
                player.level().dimension(), pedestalPos.immutable(), nearbyMew, 20));
    }

    /**
     * Capture outside a battle. finishMewEncounter returns false once resolve_mew_encounter is no
     * longer active, so when a battle victory and a capture both report, only the first one clears
     * the owner mark.
     */
    public static void handleMewCaptured(PokemonCapturedEvent event) {
        if (!isMew(event.getPokemon()) || !isPhaseActive(event.getPlayer(), "resolve_mew_encounter")) {
            return;
        }
        if (finishMewEncounter(event.getPlayer(), true)) {
            clearMewOwner(event.getPokemon(), event.getPokemon().getEntity());
        }
    }

    /**
     * The Mew handler runs first and returns early for battles with no Mew. Both handlers can
     * therefore be called for every victory event.
     */
    public static void handleTrainerBattleVictory(BattleVictoryEvent event) {
        handleMewBattleVictory(event);

        NPCEntity trainer = findTrainer(event.getBattle().getActors());
        if (trainer == null || event.getBattle().getPlayers().size() != 1) {
            return;
        }
        ServerPlayer player = event.getBattle().getPlayers().getFirst();
        if (!StoryTrainerUtils.isOwnedBy(TRAINER_OWNERS, player, trainer)) {
            return;
        }
        // getPlayerUUIDs is iterated into a list only to test membership, and won becomes true
        // when any winning actor includes this player.
        boolean won = event.getWinners().stream().anyMatch(actor -> {
            List<UUID> ids = new ArrayList<>();
            actor.getPlayerUUIDs().forEach(ids::add);
            return ids.contains(player.getUUID());
        });
        finishBattle(player, trainer, won);
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
    }

    /**
     * The leaving player can be null when no entity is attached. In that case nothing is recorded
     * and the temporary trainer is left for cleanupPlayer.
     */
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
        // findMewBattle returns any Mew actor, owned or not. The phase filter below decides which
        // player the result belongs to.
        StoryMewBattle storyMew = findMewBattle(event.getBattle().getActors());
        if (storyMew == null || event.getBattle().getPlayers().size() != 1) {
            return;
        }
        // The owner is not compared here. The result goes to the battle's only player, provided
        // that player is in resolve_mew_encounter.
        ServerPlayer player = event.getBattle().getPlayers().stream()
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
        // A win by capture inside the battle records captured=true, and a win by knockout records
        // false and leads to the escaped tree.
        if (finishMewEncounter(player, event.getWasWildCapture())) {
            clearMewOwner(storyMew.pokemon(), storyMew.entity());
        }
    }

    /**
     * Uses findStoryMew, which requires an owner, and the player who fled must be that owner.
     * Fleeing ends the encounter as not captured.
     */
    private static void handleMewBattleFled(BattleFledEvent event) {
        StoryMewBattle storyMew = findStoryMew(event.getBattle().getActors());
        ServerPlayer player = event.getPlayer().getEntity();
        if (storyMew == null || storyMew.owner() == null || player == null
                || !storyMew.owner().equals(player.getUUID())) {
            return;
        }
        if (finishMewEncounter(player, false)) {
            clearMewOwner(storyMew.pokemon(), storyMew.entity());
        }
    }

    /**
     * Per-player driver: it first runs the two checks based on location, then advances each queue
     * in a fixed order. Each of the four pending ticks runs on every call.
     */
    public static void tickPlayer(ServerPlayer player) {
        if (isPhaseActive(player, "enter_gyms") && CIVDimensions.GYMS_LEVEL_KEY.equals(player.level().dimension())) {
            completeEnterGyms(player);
        }

        // The altar dialogue is queued only when the player is not busy and has not yet been
        // queued during this stay in range. Leaving range clears the attempt and cancels any
        // queued altar dialogue, so coming back triggers it again.
        if (isPhaseActive(player, "locate_final_island")) {
            CIVNPCEntity xiao = findIslandXiao(player);
            boolean visible = StoryDialogueTriggerUtils.canAutoTrigger(player, xiao, FINAL_ISLAND_AUTO_DIALOGUE_RADIUS);
            if (!visible) {
                FINAL_ISLAND_DIALOGUE_ATTEMPTS.remove(player.getUUID());
                cancelPendingDialogue(player, ISLAND_ALTAR_DIALOGUE);
            } else if (!isBusy(player) && FINAL_ISLAND_DIALOGUE_ATTEMPTS.add(player.getUUID())) {
                queueDialogue(player, DialogueTarget.XIAO_YAO_9, ISLAND_ALTAR_DIALOGUE, xiao);
            }
        } else {
            FINAL_ISLAND_DIALOGUE_ATTEMPTS.remove(player.getUUID());
        }

        // Dialogue runs before the battle queue. tickPendingBattle also waits while a dialogue
        // session is open, so a queued battle starts only after the dialogue opened on this path
        // has closed.
        tickPendingDialogue(player);
        tickPendingBattle(player);
        tickPendingRestaurantShop(player);
        tickPendingMewSummon(player);
    }

    /**
     * Every map entry for the player is removed. The shop entry goes through
     * discardRestaurantShopSession because it may own a spawned merchant, and
     * discardRestaurantShopSession accepts the null that remove returns when no session exists.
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
     * Every finish method below follows the same shape. It returns unless its phase is active, so
     * a second click or a stale dialogue does nothing, then force-completes the phase and often
     * queues the next dialogue.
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

    /**
     * The persistent flag is set after the item is given or dropped. Any later call returns at
     * once, whichever dialogue path triggered it.
     */
    private static void giveOldSeaMapOnce(ServerPlayer player) {
        if (CIVPlayerDataManager.receivedGroundChapterOldSeaMap.get(player)) {
            return;
        }
        giveItem(player, OLD_SEA_MAP, 1);
        CIVPlayerDataManager.receivedGroundChapterOldSeaMap.markTrue(player);
    }

    /**
     * Gives the map again as a fallback. It is a no-op when the receive choice already set the
     * flag, and it then hides the Xiao variant used at the start of the chapter.
     */
    private static void finishMapBriefing(ServerPlayer player) {
        if (!isPhaseActive(player, "receive_old_sea_map")) {
            return;
        }
        giveOldSeaMapOnce(player);
        QuestProgressHandler.forceCompletePhase(player, GROUND_GYM_CHAPTER_QUEST, "receive_old_sea_map");
        CIVPlayerDataManager.displayXiaoYao4ResearchInstitute.markFalse(player);
    }

    /**
     * The guide reward is guarded by its own flag, separate from the phase. The fresh water is
     * given at most once even if talk_guide is somehow reached twice.
     */
    private static void finishGuide(ServerPlayer player) {
        if (!isPhaseActive(player, "talk_guide")) {
            return;
        }
        if (!CIVPlayerDataManager.receivedGroundGymGuideReward.get(player)) {
            giveItem(player, resource("fresh_water"), 1);
            CIVPlayerDataManager.receivedGroundGymGuideReward.markTrue(player);
        }
        QuestProgressHandler.forceCompletePhase(player, GROUND_GYM_CHAPTER_QUEST, "talk_guide");
    }

    /**
     * Completes talk_leader before queueBattle, because queueBattle returns unless battle_leader
     * is active.
     */
    private static void acceptChallenge(ServerPlayer player) {
        if (!isPhaseActive(player, "talk_leader")) {
            return;
        }
        QuestProgressHandler.forceCompletePhase(player, GROUND_GYM_CHAPTER_QUEST, "talk_leader");
        queueBattle(player);
    }

    /**
     * Each constant selects one lookup in findDialogueTarget and one type check in
     * resolveDialogueTarget. Both are exhaustive switch expressions, so a new constant fails to
     * compile until both handle it.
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
     * Badge and money are granted before the flag is set. The flag only stops later calls once
     * runUnlock has run its callback.
     */
    private static void giveGroundBadgeOnce(ServerPlayer player) {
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
     * Catches players who are in claim_reward or have finished the quest without the reward flag,
     * and grants the rewards through the same guarded method.
     */
    public static void reconcilePendingLeaderRewards(ServerPlayer player) {
        if (isPhaseActive(player, "claim_reward")
                || ArcQuestPlayerManager.getOrCreate(player).isQuestCompleted(GROUND_GYM_CHAPTER_QUEST)) {
            giveGroundBadgeOnce(player);
        }
    }

    /**
     * giveGroundBadgeOnce runs first, so the badge and money are granted before the phase
     * completes.
     */
    private static void claimLeaderReward(ServerPlayer player) {
        if (!isPhaseActive(player, "claim_reward")) {
            return;
        }
        giveGroundBadgeOnce(player);
        QuestProgressHandler.forceCompletePhase(player, GROUND_GYM_CHAPTER_QUEST, "claim_reward");
    }

    /**
     * The objective is notified before the teleport, so the progress is recorded in the gym
     * dimension where the dialogue was chosen.
     */
    private static void returnToLapilaz(ServerPlayer player) {
        if (!isPhaseActive(player, "return_to_lapilaz")) {
            return;
        }
        QuestEventManager.notifyCustom(player, RETURN_TO_LAPILAZ_OBJECTIVE);
        WorldUtils.teleportToLapilazCity(player);
    }

    /**
     * Completing find_restaurant is expected to activate order_food. queueRestaurantShop checks
     * that phase and does nothing otherwise.
     */
    private static void beginRestaurantOrder(ServerPlayer player) {
        if (!isPhaseActive(player, "find_restaurant")) {
            return;
        }
        QuestProgressHandler.forceCompletePhase(player, GROUND_GYM_CHAPTER_QUEST, "find_restaurant");
        queueRestaurantShop(player);
    }

    /**
     * Only marks the shop as wanted. The merchant is spawned and the screen opened on a later
     * tick, once no dialogue session is running.
     */
    private static void queueRestaurantShop(ServerPlayer player) {
        if (!isPhaseActive(player, "order_food")) {
            return;
        }
        PENDING_RESTAURANT_SHOPS.put(player.getUUID(), PendingRestaurantShop.waitingToOpen());
    }

    /**
     * Swaps which Xiao variant is shown: the restaurant one is hidden and the island one is shown,
     * ready for locate_final_island.
     */
    private static void finishRestaurant(ServerPlayer player) {
        if (!isPhaseActive(player, "depart_restaurant")) {
            return;
        }
        QuestProgressHandler.forceCompletePhase(player, GROUND_GYM_CHAPTER_QUEST, "depart_restaurant");
        CIVPlayerDataManager.displayXiaoYao8LapilazCity.markFalse(player);
        CIVPlayerDataManager.displayXiaoYao9FinalIsland.markTrue(player);
    }

    /**
     * Completes locate_final_island only. tickPendingMewSummon also completes it if a Mew appears
     * while it is still active.
     */
    private static void finishIslandIntroduction(ServerPlayer player) {
        if (!isPhaseActive(player, "locate_final_island")) {
            return;
        }
        QuestProgressHandler.forceCompletePhase(player, GROUND_GYM_CHAPTER_QUEST, "locate_final_island");
    }

    /**
     * Opens resolve_mew_encounter. canStartMewBattle and canPlayerUseStoryMew accept the owner
     * only from this point.
     */
    private static void finishMewReveal(ServerPlayer player) {
        if (!isPhaseActive(player, "mew_revealed")) {
            return;
        }
        QuestProgressHandler.forceCompletePhase(player, GROUND_GYM_CHAPTER_QUEST, "mew_revealed");
    }

    /**
     * Returns whether it acted, so callers clear the Mew's owner mark only once. The outcome is
     * stored before the phase completes, so getIslandXiaoDialogueId and the queued tree agree on
     * captured or escaped.
     */
    private static boolean finishMewEncounter(ServerPlayer player, boolean captured) {
        if (!isPhaseActive(player, "resolve_mew_encounter")) {
            return false;
        }
        CIVPlayerDataManager.groundChapterMewCaptured.put(player, captured);
        QuestProgressHandler.forceCompletePhase(player, GROUND_GYM_CHAPTER_QUEST, "resolve_mew_encounter");
        queueDialogue(player, DialogueTarget.XIAO_YAO_9, captured ? MEW_CAPTURED_DIALOGUE : MEW_ESCAPED_DIALOGUE,
                findIslandXiao(player));
        return true;
    }

    /**
     * Moves the scene to the research institute. The island Xiao and the earlier institute
     * variants are hidden, and the later doctor and Xiao variants are shown.
     */
    private static void finishMewResult(ServerPlayer player) {
        if (!isPhaseActive(player, "hear_mew_result")) {
            return;
        }
        QuestProgressHandler.forceCompletePhase(player, GROUND_GYM_CHAPTER_QUEST, "hear_mew_result");
        CIVPlayerDataManager.displayXiaoYao9FinalIsland.markFalse(player);
        CIVPlayerDataManager.displayProfGarlania3ResearchInstitute.markFalse(player);
        CIVPlayerDataManager.displayXiaoYao4ResearchInstitute.markFalse(player);
        CIVPlayerDataManager.displayProfGarlania6ResearchInstitute.markTrue(player);
        CIVPlayerDataManager.displayXiaoYao10ResearchInstitute.markTrue(player);
    }

    /**
     * When no hair is found in the inventory the player gets a message and the phase stays active,
     * so the choice can be picked again after fetching the item.
     */
    private static void submitMewHair(ServerPlayer player, Entity doctor) {
        if (!isPhaseActive(player, "return_with_mew_hair")) {
            return;
        }
        if (!removeOneItem(player, MEW_HAIR)) {
            player.displayClientMessage(Component.translatable("msg.incandescentveritycore.mew_hair_required"), false);
            return;
        }
        QuestProgressHandler.forceCompletePhase(player, GROUND_GYM_CHAPTER_QUEST, "return_with_mew_hair");
        queueDialogue(player, DialogueTarget.DOCTOR_6, HAIR_SUBMITTED_DIALOGUE, doctor);
    }

    /**
     * Only queues the thanks tree, and the phase is left to finishDoctorThanks.
     */
    private static void queueDoctorThanks(ServerPlayer player, Entity doctor) {
        if (!isPhaseActive(player, "thank_for_hair")) {
            return;
        }
        queueDialogue(player, DialogueTarget.DOCTOR_6, DOCTOR_THANK_DIALOGUE, doctor);
    }

    /**
     * Passes the located Xiao to queueDialogue. If the search returns null, the pending dialogue
     * falls back to searching on each tick.
     */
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

    /**
     * giveMasterBallOnce returns false only when the item is missing from the registry. In that
     * case the phase stays active and no dialogue is queued.
     */
    private static void receiveMasterBall(ServerPlayer player, Entity doctor) {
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

    /**
     * The next speaker is Xiao, located up front so that the camera can focus on her at once.
     */
    private static void finishMasterBallWarning(ServerPlayer player) {
        if (!isPhaseActive(player, "hear_master_ball_warning")) {
            return;
        }
        QuestProgressHandler.forceCompletePhase(player, GROUND_GYM_CHAPTER_QUEST,
                "hear_master_ball_warning");
        queueDialogue(player, DialogueTarget.XIAO_YAO_10, XIAO_GOODBYE_DIALOGUE,
                findResearchXiao10(player));
    }

    /**
     * Xiao is hidden as she leaves, and the doctor is then queued for the epilogue.
     */
    private static void finishXiaoGoodbye(ServerPlayer player) {
        if (!isPhaseActive(player, "say_goodbye")) {
            return;
        }
        QuestProgressHandler.forceCompletePhase(player, GROUND_GYM_CHAPTER_QUEST, "say_goodbye");
        CIVPlayerDataManager.displayXiaoYao10ResearchInstitute.markFalse(player);
        queueDialogue(player, DialogueTarget.DOCTOR_6, DOCTOR_EPILOGUE_DIALOGUE,
                findResearchDoctor6(player));
    }

    /**
     * Sets the display flags to their final state before completing the last phase, which also
     * completes the quest.
     */
    private static void finishDoctorEpilogue(ServerPlayer player) {
        if (!isPhaseActive(player, "doctor_epilogue")) {
            return;
        }
        CIVPlayerDataManager.displayProfGarlania6ResearchInstitute.markTrue(player);
        CIVPlayerDataManager.displayXiaoYao10ResearchInstitute.markFalse(player);
        QuestProgressHandler.forceCompletePhase(player, GROUND_GYM_CHAPTER_QUEST, "doctor_epilogue");
    }

    /**
     * Gated on battle_leader, so an outcome reported after that phase has ended changes nothing. A
     * win notifies the objective and then checks whether claim_reward became active as a result
     * before granting rewards and queueing the defeated tree.
     */
    private static void finishBattle(ServerPlayer player, NPCEntity trainer, boolean won) {
        if (!isPhaseActive(player, "battle_leader")) {
            return;
        }
        if (won) {
            CIVAllHardClearTracker.recordFirstVictory(player, CIVAllHardClearTracker.Milestone.GROUND_GYM);
            QuestEventManager.notifyCustom(player, DEFEAT_LEADER_OBJECTIVE);
            // The notification may not advance the phase. In that case rewards and the defeated
            // dialogue are left to getLeaderDialogueId and reconcilePendingLeaderRewards.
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

    /**
     * Matches only trainers whose class passes isGroundGymLeader, so other NPCs in the battle are
     * ignored.
     */
    private static NPCEntity findTrainer(Iterable<?> actors) {
        return StoryTrainerUtils.findNpcTrainer(actors,
                CIVGroundGymChapterSetup::isGroundGymLeader);
    }

    /**
     * With no actor nearby the battle waits in search mode. With an actor the camera focuses now
     * and the 28-tick delay starts.
     */
    private static void queueBattle(ServerPlayer player) {
        if (!isPhaseActive(player, "battle_leader")) {
            return;
        }
        Entity actor = findGroundLeaderActor(player);
        if (actor == null) {
            PENDING_BATTLES.put(player.getUUID(), PendingBattle.awaiting());
            return;
        }
        focus(player, actor);
        PENDING_BATTLES.put(player.getUUID(), new PendingBattle(actor.getUUID(), CAMERA_DELAY_TICKS, true));
    }

    /**
     * Mirrors tickPendingDialogue: drop when the phase ends, wait during dialogue, find or refocus
     * the actor, count down, then attempt the battle. Every update uses remove(key, value) or
     * replace(key, old, new) against the value read at the top.
     */
    private static void tickPendingBattle(ServerPlayer player) {
        UUID playerId = player.getUUID();
        PendingBattle pending = PENDING_BATTLES.get(playerId);
        if (pending == null) {
            return;
        }
        if (!isPhaseActive(player, "battle_leader")) {
            PENDING_BATTLES.remove(playerId, pending);
            return;
        }
        if (DialogueSessionManager.INSTANCE.isInDialogue(player)) {
            return;
        }

        // The stored UUID is tried first so that the same actor stays focused. A search is only a
        // fallback when that entity is gone or no longer a ground leader actor.
        Entity actor = pending.entityId() == null
                ? null
                : resolveGroundLeaderActor(player, pending.entityId());
        if (actor == null) {
            actor = findGroundLeaderActor(player);
        }
        if (actor == null) {
            PENDING_BATTLES.replace(playerId, pending, PendingBattle.awaiting());
            return;
        }

        // A new or different actor restarts the delay. For example, if the actor respawns with a
        // new UUID, the camera moves to it and the countdown returns to 28.
        if (!pending.focused() || !actor.getUUID().equals(pending.entityId())) {
            focus(player, actor);
            PENDING_BATTLES.replace(playerId, pending,
                    new PendingBattle(actor.getUUID(), CAMERA_DELAY_TICKS, true));
            return;
        }

        // Counts down from 28 to 1. The battle is attempted on the call that sees 1.
        if (pending.remainingTicks() > 1) {
            PENDING_BATTLES.replace(playerId, pending, pending.tickOrRetry());
            return;
        }

        // An ineligible team drops the pending battle entirely rather than retrying. The player
        // then has to choose the rematch again to queue a new one.
        if (!StoryTrainerUtils.isPlayerTeamEligibleForRctBattle(player)) {
            PENDING_BATTLES.remove(playerId, pending);
        } else if (startBattle(player)) {
            PENDING_BATTLES.remove(playerId, pending);
        } else {
            PENDING_BATTLES.replace(playerId, pending, pending.retry());
        }
    }

    /**
     * Each step that can fail returns false after undoing the earlier steps. The party comes from
     * CIVGymLeaderTeams, and an empty list stops the battle before anything is spawned.
     */
    private static boolean startBattle(ServerPlayer player) {
        if (!StoryTrainerUtils.isPlayerTeamEligibleForRctBattle(player)) {
            return false;
        }
        List<Pokemon> party = CIVGymLeaderTeams.ground();
        if (party.isEmpty()) {
            return false;
        }
        // The dialogue actors are hidden before the trainer spawns. If hiding fails, the battle is
        // not attempted and nothing needs restoring.
        Entity dialogueActor = findGroundLeaderActor(player);
        if (!StoryTrainerUtils.hideDialogueActorsDuringBattle(player, dialogueActor)) {
            return false;
        }

        // The trainer spawns at the leader's stored position and yaw and is recorded in
        // TRAINER_OWNERS for this player. A null result restores the hidden actors.
        NPCEntity trainer = StoryTrainerUtils.spawnOwnedTemporaryBattleTrainer(player,
                GROUND_GYM_LEADER_1_NPC_CLASS_ID, WorldUtils.groundGymLeader1Gyms,
                WorldUtils.groundGymLeader1GymsYaw, 45, TRAINER_OWNERS);
        if (trainer == null) {
            StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
            return false;
        }
        // Healing and teleporting happen only once a trainer exists, just before the battle call.
        healParty(player);
        StoryTrainerUtils.teleportPlayerForBattle(player, GROUND_LEADER_PLAYER_BATTLE_POS, trainer);
        if (StoryTrainerUtils.startGymLeaderBattle(player, trainer, party,
                "entity.incandescentveritycore.ground_gym_leader", "Ground Gym Leader",
                StoryTrainerUtils.GymBattleGimmicks.Z_MOVES_AND_MEGA)) {
            return true;
        }

        // On a failed start the temporary trainer is discarded and the actors are shown again. The
        // battle queue then retries with a fresh spawn.
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
        StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
        return false;
    }

    /**
     * A known entity is focused right away and gets the 28-tick delay. Without one, the target is
     * searched for on each tick. Either way put replaces any dialogue already queued for the
     * player.
     */
    private static void queueDialogue(ServerPlayer player, DialogueTarget target,
                                      String dialogueId, Entity entity) {
        if (entity != null) {
            focus(player, entity);
            PENDING_DIALOGUES.put(player.getUUID(),
                    new PendingDialogue(entity.getUUID(), target, dialogueId, CAMERA_DELAY_TICKS, true));
        } else {
            PENDING_DIALOGUES.put(player.getUUID(), PendingDialogue.awaiting(target, dialogueId));
        }
    }

    /**
     * Removes the entry only when it is still the one with this dialogue id. A different dialogue
     * queued meanwhile is left alone.
     */
    private static void cancelPendingDialogue(ServerPlayer player, String dialogueId) {
        UUID playerId = player.getUUID();
        PendingDialogue pending = PENDING_DIALOGUES.get(playerId);
        if (pending != null && dialogueId.equals(pending.dialogueId())) {
            PENDING_DIALOGUES.remove(playerId, pending);
        }
    }

    /**
     * Checks run in order: relevance to the current phase, open dialogue, active battle, target
     * lookup, focus, NPC battle state, countdown, then start. Only the relevance check removes an
     * entry without starting it.
     */
    private static void tickPendingDialogue(ServerPlayer player) {
        UUID playerId = player.getUUID();
        PendingDialogue pending = PENDING_DIALOGUES.get(playerId);
        if (pending == null) {
            return;
        }
        // Drops transitions whose phase has already moved on. For example, a queued mission
        // dialogue is discarded once hear_doctor_mission is no longer active.
        if (!isDialogueRelevant(player, pending.dialogueId())) {
            PENDING_DIALOGUES.remove(playerId, pending);
            return;
        }
        // These waits return without touching the entry, so the countdown pauses while the player
        // is in a dialogue or a battle.
        if (DialogueSessionManager.INSTANCE.isInDialogue(player)) {
            return;
        }
        if (BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
            return;
        }

        // The stored UUID is only trusted if the entity is alive and has the type expected for the
        // target. Otherwise a fresh search runs.
        Entity target = pending.entityId() == null ? null
                : resolveDialogueTarget(player, pending.entityId(), pending.target());
        if (target == null) {
            target = findDialogueTarget(player, pending.target());
        }

        if (target == null) {
            PENDING_DIALOGUES.replace(playerId, pending, pending.awaitTarget());
            return;
        }

        // Focusing on a new or different target resets to 28 ticks. Until the countdown ends, the
        // start is not attempted.
        if (!pending.focused() || !target.getUUID().equals(pending.entityId())) {
            focus(player, target);
            PENDING_DIALOGUES.replace(playerId, pending, pending.focus(target.getUUID()));
            return;
        }

        // Wait until the target NPC is no longer in a battle
        if (target instanceof NPCEntity npc && !npc.getBattleIds().isEmpty()) {
            return;
        }

        // For a dialogue queued with its entity, 28 becomes 27 on the first call. The start runs
        // on the 28th call, when 1 is seen.
        if (pending.remainingTicks() > 1) {
            PENDING_DIALOGUES.replace(playerId, pending, pending.tick());
            return;
        }

        // The entry is removed only when the session starts. A failure keeps the target and waits
        // 10 more ticks.
        if (startDialogue(player, target, pending.dialogueId())) {
            PENDING_DIALOGUES.remove(playerId, pending);
        } else {
            PENDING_DIALOGUES.replace(playerId, pending, pending.retry());
        }
    }

    /**
     * Two stages: while unopened it spawns a hidden per-player merchant and opens its shop, and
     * once opened it waits for the screen to close. It then completes order_food and queues the
     * depart dialogue.
     */
    private static void tickPendingRestaurantShop(ServerPlayer player) {
        UUID playerId = player.getUUID();
        PendingRestaurantShop pending = PENDING_RESTAURANT_SHOPS.get(playerId);
        if (pending == null) {
            return;
        }
        // When the phase ends, the session is discarded only if this call removed the entry. A
        // concurrent replace therefore cannot lead to the merchant being discarded twice.
        if (!isPhaseActive(player, "order_food")) {
            if (PENDING_RESTAURANT_SHOPS.remove(playerId, pending)) {
                discardRestaurantShopSession(pending);
            }
            return;
        }
        if (DialogueSessionManager.INSTANCE.isInDialogue(player)) {
            return;
        }
        // Nothing opens until the real food merchant is found in Lapilaz City. The session copy
        // takes its position from that merchant.
        if (!pending.opened()) {
            CIVMerchantEntity merchant = findFoodMerchant(player);
            if (merchant == null) {
                return;
            }
            Registry<Shop> shopRegistry = player.registryAccess().registryOrThrow(CobbleDollarsRegistries.SHOP);
            // An invisible copy of the food merchant hosts the free-food shop for this player only
            CIVMerchantEntity sessionMerchant = CIVEntities.FOOD_MERCHANT_LAPILAZ_CITY.get().create(player.serverLevel());
            if (sessionMerchant == null) {
                return;
            }
            // The copy is invisible and has no AI, so it stays where it was placed without being
            // seen. Its tag lets other code recognise it by tag as well as by
            // isRestaurantShopSession.
            sessionMerchant.setPos(merchant.position());
            sessionMerchant.setInvisible(true);
            sessionMerchant.setNoAi(true);
            sessionMerchant.addTag("civ_restaurant_shop_session");
            sessionMerchant.setShopRef(new CobbleDollarsShopHolder.ShopRef.Registry(shopRegistry.getHolderOrThrow(RESTAURANT_FREE_FOOD_SHOP)));
            if (!player.serverLevel().addFreshEntity(sessionMerchant)) {
                return;
            }
            PendingRestaurantShop opened = PendingRestaurantShop.markOpened(sessionMerchant);
            // If another update replaced the entry in the meantime, this merchant is not recorded
            // anywhere. It is discarded at once.
            if (!PENDING_RESTAURANT_SHOPS.replace(playerId, pending, opened)) {
                sessionMerchant.discard();
                return;
            }
            // Adds the player to the merchant's trading players before opening the shop.
            // discardRestaurantShopSession clears that list when the session ends.
            sessionMerchant.getTradingPlayers().add(player);
            PlayerExtensionKt.openShop(player, sessionMerchant);
            return;
        }
        // Wait until the player has closed the shop screen
        if (player.containerMenu != player.inventoryMenu) {
            return;
        }
        // The screen counts as closed when the open menu is the player's own inventory menu. The
        // remove must succeed, so completion runs once even if two ticks race.
        if (!PENDING_RESTAURANT_SHOPS.remove(playerId, pending)) {
            return;
        }
        discardRestaurantShopSession(pending);
        // The merchant is discarded before the phase completes. The depart dialogue is then queued
        // with the restaurant Xiao when she can be found.
        QuestProgressHandler.forceCompletePhase(player, GROUND_GYM_CHAPTER_QUEST, "order_food");
        queueDialogue(player, DialogueTarget.XIAO_YAO_8, RESTAURANT_DEPART_DIALOGUE, findRestaurantXiao(player));
    }

    /**
     * Linear scan over all pending sessions. Entries that have not opened yet hold no merchant and
     * are skipped.
     */
    public static boolean isRestaurantShopSession(UUID merchantId) {
        return PENDING_RESTAURANT_SHOPS.values().stream()
                .map(PendingRestaurantShop::merchant)
                .filter(Objects::nonNull)
                .anyMatch(merchant -> merchant.getUUID().equals(merchantId));
    }

    /**
     * Accepts null, which is what remove returns when no session exists. An unopened entry has no
     * merchant and needs no cleanup.
     */
    private static void discardRestaurantShopSession(PendingRestaurantShop pending) {
        if (pending != null && pending.merchant() != null) {
            pending.merchant().getTradingPlayers().clear();
            pending.merchant().discard();
        }
    }

    /**
     * Runs for at most 20 ticks after the pedestal use. It stops early if the phase leaves both
     * locate_final_island and summon_mew, or if the player changes dimension.
     */
    private static void tickPendingMewSummon(ServerPlayer player) {
        UUID playerId = player.getUUID();
        PendingMewSummon pending = PENDING_MEW_SUMMONS.get(playerId);
        if (pending == null) {
            return;
        }
        if (!isPhaseActive(player, "locate_final_island") && !isPhaseActive(player, "summon_mew")) {
            PENDING_MEW_SUMMONS.remove(playerId, pending);
            return;
        }
        if (!pending.dimension().equals(player.level().dimension())) {
            PENDING_MEW_SUMMONS.remove(playerId, pending);
            return;
        }
        // The summoned Mew is the closest new, unowned one near the pedestal
        PokemonEntity summoned = findMewNear(player, pending.pedestalPos(), 24.0).stream()
                .filter(mew -> !pending.existingMew().contains(mew.getUUID()))
                .filter(mew -> getMewOwner(mew).isEmpty())
                .min(Comparator.comparingDouble(mew -> mew.distanceToSqr(pending.pedestalPos().getCenter())))
                .orElse(null);
        if (summoned != null) {
            // The owner mark is set before the phases complete, so the Mew is held in place and
            // tied to this player before the reveal dialogue plays.
            markMewOwner(summoned, player.getUUID());
            if (isPhaseActive(player, "locate_final_island")) {
                QuestProgressHandler.forceCompletePhase(player, GROUND_GYM_CHAPTER_QUEST, "locate_final_island");
            }
            // Both checks are needed because completing locate_final_island may activate
            // summon_mew in the same tick. A summon made directly from summon_mew skips the first
            // branch.
            if (isPhaseActive(player, "summon_mew")) {
                QuestProgressHandler.forceCompletePhase(player, GROUND_GYM_CHAPTER_QUEST, "summon_mew");
            }
            PENDING_MEW_SUMMONS.remove(playerId, pending);
            queueDialogue(player, DialogueTarget.XIAO_YAO_9, MEW_REVEAL_DIALOGUE, findIslandXiao(player));
            return;
        }
        // Starting from 20, the values 20 down to 2 each lead to one more tick. On the call that
        // sees 1 the final search runs and the entry is then dropped, so there are 20 searches in
        // total.
        if (pending.remainingTicks() <= 1) {
            PENDING_MEW_SUMMONS.remove(playerId, pending);
            return;
        }
        PENDING_MEW_SUMMONS.replace(playerId, pending, pending.tick());
    }

    /**
     * Maps each queued dialogue id to the phase during which it may still open. An id with no
     * branch returns false and is dropped, which also covers the leader trees reached only through
     * getLeaderDialogueId.
     */
    private static boolean isDialogueRelevant(ServerPlayer player, String dialogueId) {
        if (DOCTOR_MISSION_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, "hear_doctor_mission");
        }
        if (XIAO_MAP_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, "hear_map_story");
        }
        if (DOCTOR_PLAN_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, "hear_expedition_plan");
        }
        if (XIAO_DEPARTURE_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, "receive_old_sea_map");
        }
        if (LEADER_PLAYER_LOST_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, "battle_leader");
        }
        if (LEADER_DEFEATED_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, "claim_reward");
        }
        if (RESTAURANT_DEPART_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, "depart_restaurant");
        }
        if (ISLAND_ALTAR_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, "locate_final_island") || isPhaseActive(player, "summon_mew");
        }
        if (MEW_REVEAL_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, "mew_revealed");
        }
        if (MEW_CAPTURED_DIALOGUE.equals(dialogueId) || MEW_ESCAPED_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, "hear_mew_result");
        }
        // The hair-submitted tree is queued right after return_with_mew_hair completes. It is
        // therefore tied to the following phase, thank_for_hair, and the master ball narration is
        // tied to hear_master_ball_warning in the same way.
        if (HAIR_SUBMITTED_DIALOGUE.equals(dialogueId) || DOCTOR_THANK_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, "thank_for_hair");
        }
        if (XIAO_REWARD_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, "ask_for_reward");
        }
        if (DOCTOR_MASTER_BALL_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, "receive_master_ball");
        }
        if (MASTER_BALL_RECEIVED_DIALOGUE.equals(dialogueId) || DOCTOR_MASTER_BALL_WARNING_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, "hear_master_ball_warning");
        }
        if (XIAO_GOODBYE_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, "say_goodbye");
        }
        if (DOCTOR_EPILOGUE_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, "doctor_epilogue");
        }
        return false;
    }

    /**
     * The research NPCs are found near the stored positions in their own dimension, and the island
     * Xiao near the player. The leader is found through the story actor search within 48.
     */
    private static Entity findDialogueTarget(ServerPlayer player, DialogueTarget target) {
        return switch (target) {
            case DOCTOR_3 -> findCivNpc(player, CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY, WorldUtils.profGarlania3ResearchInstitute, CIVEntities.PROF_GARLANIA_3_RESEARCH_INSTITUTE.get());
            case XIAO_YAO_4 -> findCivNpc(player, CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY, WorldUtils.xiaoYao4ResearchInstitute, CIVEntities.XIAO_YAO_4_RESEARCH_INSTITUTE.get());
            case XIAO_YAO_8 -> findRestaurantXiao(player);
            case XIAO_YAO_9 -> findIslandXiao(player);
            case DOCTOR_6 -> findResearchDoctor6(player);
            case XIAO_YAO_10 -> findResearchXiao10(player);
            case LEADER -> findGroundLeaderActor(player);
        };
    }

    /**
     * Checks both that the entity is alive and that its type matches the target. A UUID that now
     * belongs to a different entity type is rejected.
     */
    private static Entity resolveDialogueTarget(ServerPlayer player, UUID id, DialogueTarget target) {
        Entity entity = player.serverLevel().getEntity(id);
        if (entity == null || !entity.isAlive()) {
            return null;
        }
        return switch (target) {
            case DOCTOR_3 -> entity.getType() == CIVEntities.PROF_GARLANIA_3_RESEARCH_INSTITUTE.get() ? entity : null;
            case XIAO_YAO_4 -> entity.getType() == CIVEntities.XIAO_YAO_4_RESEARCH_INSTITUTE.get() ? entity : null;
            case XIAO_YAO_8 -> entity.getType() == CIVEntities.XIAO_YAO_8_LAPILAZ_CITY.get() ? entity : null;
            case XIAO_YAO_9 -> entity.getType() == CIVEntities.XIAO_YAO_9_FINAL_ISLAND.get() ? entity : null;
            case DOCTOR_6 -> entity.getType() == CIVEntities.PROF_GARLANIA_6_RESEARCH_INSTITUTE.get() ? entity : null;
            case XIAO_YAO_10 -> entity.getType() == CIVEntities.XIAO_YAO_10_RESEARCH_INSTITUTE.get() ? entity : null;
            case LEADER -> entity instanceof AbstractStoryDialogueActorEntity actor
                    && actor.getRole() == StoryDialogueActorRole.GROUND_LEADER ? entity : null;
        };
    }

    /**
     * Searches only in the given dimension. A known position uses a 16 by 16 by 16 box, which is 8
     * blocks each way. A null position searches 64 by 16 by 64 around the player, and the nearest
     * match to the centre wins.
     */
    private static CIVNPCEntity findCivNpc(ServerPlayer player, ResourceKey<Level> dimension,
                                           BlockPos centerPos, EntityType<?> type) {
        if (!dimension.equals(player.level().dimension())) {
            return null;
        }
        // Without a known position, search a wider box around the player
        Vec3 center = centerPos == null ? player.position() : centerPos.getCenter();
        double horizontalSize = centerPos == null ? 64.0 : 16.0;
        return player.serverLevel().getEntitiesOfClass(
                        CIVNPCEntity.class,
                        AABB.ofSize(center, horizontalSize, 16.0, horizontalSize),
                        entity -> entity.getType() == type)
                .stream()
                .min(Comparator.comparingDouble(entity -> entity.position().distanceToSqr(center)))
                .orElse(null);
    }

    /**
     * Returns the nearest ground leader dialogue actor within the given range, or null. Callers
     * treat null as a target that is not present yet.
     */
    private static AbstractStoryDialogueActorEntity findGroundLeaderActor(ServerPlayer player) {
        return StoryDialogueActorUtils.find(player, StoryDialogueActorRole.GROUND_LEADER, 48.0);
    }

    /**
     * Unlike resolveDialogueTarget this does not check isAlive. It only requires the entity to be
     * a ground leader actor.
     */
    private static Entity resolveGroundLeaderActor(ServerPlayer player, UUID id) {
        Entity entity = player.serverLevel().getEntity(id);
        return entity instanceof AbstractStoryDialogueActorEntity actor
                && actor.getRole() == StoryDialogueActorRole.GROUND_LEADER ? entity : null;
    }

    /**
     * The search is centred on a position stored under a different NPC name, and the entity type
     * it matches is the XIAO_YAO_8 type.
     */
    private static CIVNPCEntity findRestaurantXiao(ServerPlayer player) {
        return findCivNpc(player, CIVDimensions.LAPILAZ_CITY_LEVEL_KEY,
                WorldUtils.xiaoYao3RestaurantLapilazCity, CIVEntities.XIAO_YAO_8_LAPILAZ_CITY.get());
    }

    /**
     * No stored position is used: the island NPC is searched in a 128 by 64 by 128 box around the
     * player, that is 64 blocks each way horizontally and 32 vertically.
     */
    private static CIVNPCEntity findIslandXiao(ServerPlayer player) {
        Vec3 center = player.position();
        return player.serverLevel().getEntitiesOfClass(
                        CIVNPCEntity.class,
                        AABB.ofSize(center, 128.0, 64.0, 128.0),
                        entity -> entity.getType() == CIVEntities.XIAO_YAO_9_FINAL_ISLAND.get())
                .stream()
                .min(Comparator.comparingDouble(entity -> entity.distanceToSqr(player)))
                .orElse(null);
    }

    private static CIVNPCEntity findResearchDoctor6(ServerPlayer player) {
        return findCivNpc(player, CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY,
                WorldUtils.profGarlania6ResearchInstitute, CIVEntities.PROF_GARLANIA_6_RESEARCH_INSTITUTE.get());
    }

    private static CIVNPCEntity findResearchXiao10(ServerPlayer player) {
        return findCivNpc(player, CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY,
                WorldUtils.xiaoYao6ResearchInstitute, CIVEntities.XIAO_YAO_10_RESEARCH_INSTITUTE.get());
    }

    /**
     * Only inside Lapilaz City, in a 24 by 12 by 24 box around the merchant's stored position,
     * picking the merchant nearest to that centre.
     */
    private static CIVMerchantEntity findFoodMerchant(ServerPlayer player) {
        if (!CIVDimensions.LAPILAZ_CITY_LEVEL_KEY.equals(player.level().dimension())) {
            return null;
        }
        Vec3 center = WorldUtils.foodMerchantLapilazCity.getCenter();
        return player.serverLevel().getEntitiesOfClass(
                        CIVMerchantEntity.class,
                        AABB.ofSize(center, 24.0, 12.0, 24.0),
                        entity -> entity.getType() == CIVEntities.FOOD_MERCHANT_LAPILAZ_CITY.get())
                .stream()
                .min(Comparator.comparingDouble(entity -> entity.position().distanceToSqr(center)))
                .orElse(null);
    }

    /**
     * Any of the four conditions blocks the automatic altar dialogue, so it never replaces a
     * transition or battle that is already queued.
     */
    private static boolean isBusy(ServerPlayer player) {
        return DialogueSessionManager.INSTANCE.isInDialogue(player)
                || BattleRegistry.getBattleByParticipatingPlayer(player) != null
                || PENDING_DIALOGUES.containsKey(player.getUUID())
                || PENDING_BATTLES.containsKey(player.getUUID());
    }

    /**
     * The packet carries the entity's network id, not its UUID. The client can therefore only
     * focus on entities it is currently tracking.
     */
    private static void focus(ServerPlayer player, Entity entity) {
        PacketDistributor.sendToPlayer(player, new StoryCameraFocusPacket(entity.getId(), 24));
    }

    /**
     * Returns false without calling the session manager when no tree is registered under the id. A
     * null session from startDialogue also counts as a failure.
     */
    private static boolean startDialogue(ServerPlayer player, Entity entity, String dialogueId) {
        DialogueTree tree = ArcQuestAPI.getDialogueTree(dialogueId);
        return tree != null && DialogueSessionManager.INSTANCE.startDialogue(
                player, entity, dialogueId, new DialogueContext()) != null;
    }

    /**
     * The party store's getParty(ServerPlayer) and its heal method are found on the runtime
     * classes. A reflective failure is logged and the battle goes ahead without healing.
     */
    private static void healParty(ServerPlayer player) {
        // The party store is looked up and healed reflectively
        try {
            Object party = Cobblemon.INSTANCE.getStorage().getClass()
                    .getMethod("getParty", ServerPlayer.class)
                    .invoke(Cobblemon.INSTANCE.getStorage(), player);
            party.getClass().getMethod("heal").invoke(party);
        } catch (ReflectiveOperationException exception) {
            CIVCoreMod.LOGGER.error("[GroundGym] Failed to heal {}'s party",
                    player.getName().getString(), exception);
        }
    }

    /**
     * BuiltInRegistries.ITEM returns air for an unknown id, which is treated as a missing reward
     * and logged. If addItem cannot take the stack, it is dropped at the player.
     */
    private static void giveItem(ServerPlayer player, ResourceLocation id, int count) {
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == Items.AIR) {
            CIVCoreMod.LOGGER.error("[GroundGym] Reward item is unavailable: {}", id);
            return;
        }
        ItemStack stack = new ItemStack(item, count);
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
    }

    /**
     * Returns true when the ball was already given, so receiveMasterBall can still advance the
     * phase on a repeated choice. False means the item id did not resolve and nothing was given.
     */
    private static boolean giveMasterBallOnce(ServerPlayer player) {
        if (CIVPlayerDataManager.receivedGroundChapterMasterBall.get(player)) {
            return true;
        }

        Item item = BuiltInRegistries.ITEM.get(MASTER_BALL);
        if (item == Items.AIR) {
            CIVCoreMod.LOGGER.error("[GroundGym] Master Ball is unavailable: {}", MASTER_BALL);
            return false;
        }

        ItemStack stack = new ItemStack(item);
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
        CIVPlayerDataManager.receivedGroundChapterMasterBall.markTrue(player);
        return true;
    }

    /**
     * Scans every slot from index 0 and takes one item from the first matching stack. Returns
     * false for an unknown id or when no stack matches.
     */
    private static boolean removeOneItem(ServerPlayer player, ResourceLocation itemId) {
        Item item = BuiltInRegistries.ITEM.get(itemId);
        if (item == Items.AIR) {
            return false;
        }

        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.is(item)) {
                continue;
            }
            stack.shrink(1);
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
            return true;
        }

        return false;
    }

    /**
     * An unknown id resolves to air and returns false. An empty held stack therefore cannot match
     * a missing item.
     */
    private static boolean isItem(ItemStack stack, ResourceLocation itemId) {
        Item item = BuiltInRegistries.ITEM.get(itemId);
        return item != Items.AIR && stack.is(item);
    }

    /**
     * The box is a cube with side twice the radius, not a sphere. With 24 it covers 24 blocks each
     * way from the centre of the block.
     */
    private static List<PokemonEntity> findMewNear(ServerPlayer player, BlockPos centerPos, double radius) {
        Vec3 center = centerPos.getCenter();
        return player.serverLevel().getEntitiesOfClass(
                PokemonEntity.class,
                AABB.ofSize(center, radius * 2.0, radius * 2.0, radius * 2.0),
                entity -> isMew(entity.getPokemon())
        );
    }

    /**
     * Null-safe on both the Pokémon and its species, so entities without a Pokémon are filtered
     * out of findMewNear.
     */
    private static boolean isMew(Pokemon pokemon) {
        return pokemon != null
                && pokemon.getSpecies() != null
                && MEW_SPECIES.equals(pokemon.getSpecies().getResourceIdentifier());
    }

    /**
     * Ownership is written in two places: a forced aspect on the Pokémon and a UUID in the
     * entity's persistent data. Both are read by getMewOwner and removed by clearMewOwner.
     */
    private static void markMewOwner(PokemonEntity mew, UUID owner) {
        CobblemonPokemonUtils.addForcedAspect(mew.getPokemon(), "civ_ground_chapter_mew_owner_" + owner);
        // setPokemon is called with the current Pokémon so the new aspect is applied to the
        // entity. The synced aspect data is then set so clients receive it.
        mew.setPokemon(mew.getPokemon());
        mew.getEntityData().set(PokemonEntity.Companion.getASPECTS(), Set.copyOf(mew.getPokemon().getAspects()));
        mew.getPersistentData().putUUID("civ_ground_chapter_mew_owner", owner);
        // The original base speed is saved before being set to zero, which keeps the summoned Mew
        // near the pedestal until restoreMewMovementSpeed puts it back.
        AttributeInstance movementSpeed = mew.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movementSpeed != null) {
            mew.getPersistentData().putDouble(
                    "civ_ground_chapter_mew_original_movement_speed",
                    movementSpeed.getBaseValue()
            );
            movementSpeed.setBaseValue(0.0D);
        }
        // Stops the marked Mew from despawning while the player goes through the reveal dialogue.
        mew.setPersistenceRequired();
    }

    /**
     * The entity's persistent data is checked first. The Pokémon's forced aspects are the
     * fallback, and battle code can only reach them through BattlePokemon.
     */
    private static Optional<UUID> getMewOwner(PokemonEntity mew) {
        if (mew.getPersistentData().hasUUID("civ_ground_chapter_mew_owner")) {
            return Optional.of(mew.getPersistentData().getUUID("civ_ground_chapter_mew_owner"));
        }

        return getMewOwner(mew.getPokemon());
    }

    /**
     * Returns the first forced aspect with the owner prefix whose suffix parses as a UUID. A
     * malformed suffix is skipped and the search continues.
     */
    private static Optional<UUID> getMewOwner(Pokemon pokemon) {
        if (pokemon == null) {
            return Optional.empty();
        }

        for (String aspect : pokemon.getForcedAspects()) {
            if (!aspect.startsWith("civ_ground_chapter_mew_owner_")) {
                continue;
            }
            try {
                return Optional.of(UUID.fromString(aspect.substring("civ_ground_chapter_mew_owner_".length())));
            } catch (IllegalArgumentException ignored) {
            }
        }

        return Optional.empty();
    }

    /**
     * Either argument may be null. The aspects are cleared on the Pokémon, and speed, persistent
     * tag and synced aspects on the entity, so a capture with no entity still drops the mark.
     */
    private static void clearMewOwner(Pokemon pokemon, PokemonEntity entity) {
        if (pokemon != null) {
            // The forced aspects are copied into a HashSet before removal, and written back with
            // updateAspects only when something was actually removed.
            Set<String> aspects = new HashSet<>(pokemon.getForcedAspects());
            if (aspects.removeIf(aspect -> aspect.startsWith("civ_ground_chapter_mew_owner_"))) {
                pokemon.setForcedAspects(Set.copyOf(aspects));
                pokemon.updateAspects();
            }
        }

        if (entity != null) {
            restoreMewMovementSpeed(entity);
            entity.getPersistentData().remove("civ_ground_chapter_mew_owner");
            entity.setPokemon(entity.getPokemon());
            entity.getEntityData().set(PokemonEntity.Companion.getASPECTS(), Set.copyOf(entity.getPokemon().getAspects()));
        }
    }

    /**
     * Does nothing unless markMewOwner saved a speed. Afterwards the key is deleted, so a second
     * call changes nothing.
     */
    private static void restoreMewMovementSpeed(PokemonEntity entity) {
        if (!entity.getPersistentData().contains("civ_ground_chapter_mew_original_movement_speed")) {
            return;
        }

        AttributeInstance movementSpeed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movementSpeed != null) {
            movementSpeed.setBaseValue(entity.getPersistentData().getDouble("civ_ground_chapter_mew_original_movement_speed"));
        }
        entity.getPersistentData().remove("civ_ground_chapter_mew_original_movement_speed");
    }

    /**
     * Returns the first wild actor whose original Pokémon is a Mew with an owner mark. Unmarked
     * Mew are ignored.
     */
    private static StoryMewBattle findStoryMew(Iterable<?> actors) {
        for (Object actor : actors) {
            if (!(actor instanceof PokemonBattleActor wildActor)) {
                continue;
            }
            BattlePokemon battlePokemon = wildActor.getPokemon();
            Pokemon pokemon = battlePokemon.getOriginalPokemon();
            Optional<UUID> owner = getMewOwner(pokemon);
            if (isMew(pokemon) && owner.isPresent()) {
                return new StoryMewBattle(owner.get(), pokemon, battlePokemon.getEntity());
            }
        }
        return null;
    }

    /**
     * Returns the first wild Mew actor whether it is marked or not. The owner in the result is
     * null when no mark is found.
     */
    private static StoryMewBattle findMewBattle(Iterable<?> actors) {
        for (Object actor : actors) {
            if (!(actor instanceof PokemonBattleActor wildActor)) {
                continue;
            }
            BattlePokemon battlePokemon = wildActor.getPokemon();
            Pokemon pokemon = battlePokemon.getOriginalPokemon();
            if (!isMew(pokemon)) {
                continue;
            }
            return new StoryMewBattle(getMewOwner(pokemon).orElse(null), pokemon, battlePokemon.getEntity());
        }
        return null;
    }

    /**
     * canProgress is checked before the quest data, so every phase check in this class fails while
     * progress is blocked.
     */
    public static boolean isPhaseActive(ServerPlayer player, String phase) {
        if (!CIVQuestTracking.canProgress(player, GROUND_GYM_CHAPTER_QUEST)) {
            return false;
        }
        QuestRuntimeData quest = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(GROUND_GYM_CHAPTER_QUEST);
        return quest != null && quest.isPhaseActive(phase);
    }

    /**
     * True while any dialogue transition is queued for the player, including one still searching
     * for its target.
     */
    public static boolean isDialogueTransitionPending(ServerPlayer player) {
        return PENDING_DIALOGUES.containsKey(player.getUUID());
    }

    // Delay grows with the number of Han characters, at least one second
    private static int delayFor(String text) {
        // Counts only Han-script code points, at 200 each, with a floor of 1000. For example, 20
        // Han characters give 4000 and 3 give 600, which is raised to 1000, while Latin letters
        // and punctuation add nothing.
        long hanCharacters = text.codePoints()
                .filter(codePoint -> Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN)
                .count();
        return Math.max(1000, Math.toIntExact(hanCharacters * 200L));
    }

    /**
     * Raises the marker 2 blocks above the stored position. For example, (10, 64, -5) becomes (10,
     * 66, -5).
     */
    private static MarkSpec marker(String label, ResourceKey<Level> dimension, BlockPos pos) {
        return MarkSpec.of(label, new MarkableObject.DimensionPos(dimension, pos.getX(), pos.getY() + 2, pos.getZ()));
    }

    /**
     * Location marker resolved to the nearest structure in FINAL_ISLAND_TAG, so no fixed
     * coordinates are needed for the island.
     */
    private static MarkSpec finalIslandMarker() {
        return new MarkSpec(
                "marker.incandescentveritycore.ground_gym.2ba6fb0e6f0e",
                new MarkableObject.StructureNearest(FINAL_ISLAND_TAG, 100, 235),
                MarkActivations.always(),
                MarkActivations.never(),
                QuestMarkerType.LOCATION,
                20,
                40000,
                200,
                false,
                false,
                Map.of()
        );
    }

    /**
     * For example, "talk_guide" gives
     * incandescentveritycore:textures/quest/history_image/main/chapter6_ground_gym/talk_guide.png.
     * Each phase id needs a matching image file.
     */
    private static ResourceLocation historyImage(String phaseId) {
        return ResourceLocation.fromNamespaceAndPath(
                "incandescentveritycore",
                "textures/quest/history_image/main/chapter6_ground_gym/" + phaseId + ".png"
        );
    }

    private static ResourceLocation resource(String path) {
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore", path);
    }

    /**
     * Builds a plain string id, not a ResourceLocation. For example, "chapter6_ground_gym" becomes
     * "incandescentveritycore:chapter6_ground_gym".
     */
    private static String id(String path) {
        return "incandescentveritycore:" + path;
    }

    /**
     * For example, "xiao_greeting" becomes "incandescentveritycore:ground_chapter_xiao_greeting",
     * the same string as XIAO_GREETING_DIALOGUE.
     */
    private static String dialogueId(String path) {
        return id("ground_chapter_" + path);
    }

}
