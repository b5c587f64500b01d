package com.garlania.civ.quest.chapter6;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.entity.CIVEntities;
import com.garlania.civ.entity.merchant.CIVMerchantEntity;

import fr.harmex.cobbledollars.common.api.registries.CobbleDollarsRegistries;
import fr.harmex.cobbledollars.common.api.shop.Shop;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.builder.DialogueTreeBuilder;
import org.arcadia.arc_quest.dialogue.registry.DialogueRegistry;

public final class CIVGroundGymChapterSetup {

    public static final String GROUND_GYM_LEADER_DISPLAY_NAME = "地面系道馆主：秋";
    public static final String GROUND_GYM_CHAPTER_QUEST = id("chapter6_ground_gym");
    public static final ResourceLocation GROUND_GYM_LEADER_1_NPC_CLASS_ID = resource("ground_gym_leader_1_gyms");

    private static final ResourceKey<Shop> RESTAURANT_FREE_FOOD_SHOP = ResourceKey.create(
            CobbleDollarsRegistries.SHOP,
            resource("restaurant_free_food")
    );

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

    public static final ResourceLocation ENTER_GYMS_OBJECTIVE = resource("enter_gyms_for_ground_challenge");
    public static final ResourceLocation DEFEAT_LEADER_OBJECTIVE = resource("defeat_ground_gym_leader");

    private static final ResourceLocation RETURN_RESEARCH_OBJECTIVE = resource("return_for_old_sea_map");
    private static final ResourceLocation DOCTOR_MISSION_OBJECTIVE = resource("hear_old_map_mission");
    private static final ResourceLocation MAP_STORY_OBJECTIVE = resource("hear_old_map_story");
    private static final ResourceLocation EXPEDITION_PLAN_OBJECTIVE = resource("hear_expedition_plan");
    private static final ResourceLocation RECEIVE_MAP_OBJECTIVE = resource("receive_old_sea_map");
    private static final ResourceLocation GUIDE_OBJECTIVE = resource("hear_ground_gym_guide");
    private static final ResourceLocation ACCEPT_OBJECTIVE = resource("accept_ground_gym_challenge");
    private static final ResourceLocation REWARD_OBJECTIVE = resource("claim_ground_gym_reward");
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
    private static final ResourceLocation CHAPTER_SPLASH =
            ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "textures/quest/splash/ground_gym.png");

    private static final ResourceLocation OLD_SEA_MAP =
            ResourceLocation.fromNamespaceAndPath("legendarymonuments", "old_sea_map");
    private static final ResourceLocation FINAL_ISLAND =
            ResourceLocation.fromNamespaceAndPath("legendarymonuments", "final_island");
    private static final ResourceLocation MEW_PEDESTAL =
            ResourceLocation.fromNamespaceAndPath("legendarymonuments", "mew_pedestal");
    private static final ResourceLocation MEW_HAIR =
            ResourceLocation.fromNamespaceAndPath("legendarymonuments", "tuft_of_mew_hair");
    private static final ResourceLocation MASTER_BALL =
            ResourceLocation.fromNamespaceAndPath("cobblemon", "master_ball");
    private static final ResourceLocation MEW_SPECIES =
            ResourceLocation.fromNamespaceAndPath("cobblemon", "mew");
    /**
     * This is a structure tag key that reuses FINAL_ISLAND's id. It only matches structures listed
     * in a structure tag with that id, not the structure of that id by itself.
     */
    private static final TagKey<Structure> FINAL_ISLAND_TAG =
            TagKey.create(Registries.STRUCTURE, FINAL_ISLAND);
    private static final ResourceLocation MOUNTAIN_BADGE =
            ResourceLocation.fromNamespaceAndPath("badgebox", "mountain_badge");

    /**
     * All per-player state is keyed by the player UUID in concurrent maps. Null keys and null
     * values are rejected, so a missing entity cannot be stored as a null value.
     */
    private static final Map<UUID, PendingBattle> PENDING_BATTLES = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingDialogue> PENDING_DIALOGUES = new ConcurrentHashMap<>();
    /**
     * Players for whom the automatic island dialogue has already been tried. This is a concurrent
     * key set, so it also rejects null.
     */
    private static final Set<UUID> FINAL_ISLAND_DIALOGUE_ATTEMPTS = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, PendingRestaurantShop> PENDING_RESTAURANT_SHOPS = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingMewSummon> PENDING_MEW_SUMMONS = new ConcurrentHashMap<>();
    private static final Map<UUID, UUID> TRAINER_OWNERS = new ConcurrentHashMap<>();
    /**
     * At 20 ticks per second, 28 ticks is 1.4 seconds.
     */
    private static final int CAMERA_DELAY_TICKS = 28;
    /**
     * These are absolute world coordinates, not offsets from a structure.
     */
    private static final BlockPos GROUND_LEADER_PLAYER_BATTLE_POS = new BlockPos(-7, 63, 202);
    /**
     * Distance in blocks.
     */
    private static final double FINAL_ISLAND_AUTO_DIALOGUE_RADIUS = 8.0;
    public static final String RESTAURANT_SHOP_SESSION_TAG = "civ_restaurant_shop_session";
    private static final String MEW_OWNER_TAG = "civ_ground_chapter_mew_owner";
    /**
     * The trailing underscore is part of the prefix, so anything appended follows it directly.
     */
    private static final String MEW_OWNER_ASPECT_PREFIX = "civ_ground_chapter_mew_owner_";
    private static final String MEW_ORIGINAL_MOVEMENT_SPEED_TAG =
            "civ_ground_chapter_mew_original_movement_speed";

    private CIVGroundGymChapterSetup() {
    }

    /**
     * All dialogue trees are registered before the quest. The log line is reached only if every
     * step returns without throwing.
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
     * Each NPC type is bound to the first dialogue of its stage. Calling get() on the entity
     * holders means this has to run after entity types are registered.
     */
    public static void bindNpcEntities() {
        DialogueRegistry.INSTANCE.bindEntity(CIVEntities.GROUND_GYM_GUIDE_1_GYMS.get(), GUIDE_INTRO_DIALOGUE);
        DialogueRegistry.INSTANCE.bindEntity(CIVEntities.XIAO_YAO_8_LAPILAZ_CITY.get(), RESTAURANT_INTRO_DIALOGUE);
        DialogueRegistry.INSTANCE.bindEntity(CIVEntities.XIAO_YAO_9_FINAL_ISLAND.get(), ISLAND_ALTAR_DIALOGUE);
        DialogueRegistry.INSTANCE.bindEntity(CIVEntities.PROF_GARLANIA_6_RESEARCH_INSTITUTE.get(), DOCTOR_RETURN_DIALOGUE);
        DialogueRegistry.INSTANCE.bindEntity(CIVEntities.XIAO_YAO_10_RESEARCH_INSTITUTE.get(), XIAO_REWARD_DIALOGUE);
    }

    private static void registerResearchDialogues() {
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(XIAO_GREETING_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca")).node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.xiao_greeting"),
                        dialogueId("xiao_greeting"))
                .choice("ask", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.ask.2797fda190ed"),
                        choice -> choice.addEvents((player, npc) -> finishXiaoGreeting(player)).close())
                .build());

        // The doctor tree has two nodes: start leads to answer through the mission choice, and
        // only the listen choice in answer runs finishDoctorMission.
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

        // Here start advances to legend by itself after the delay, and only the surprised choice
        // finishes the map story.
        DialogueTreeBuilder map = DialogueTreeBuilder.create(XIAO_MAP_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"));
        // This literal mirrors the translated line and only sets the auto-advance delay. Editing
        // the translation does not change the timing, so keep this text in step with it.
        String mapOrigin = "博士最近得到了一张古老的海图。它被发现时，周围还有许多已经看不清文字的遗迹呢。";
        map.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.map_origin"),
                        dialogueId("map_origin"))
                .delay(delayFor(mapOrigin))
                .autoNext("legend");
        // Only the delay uses this literal. Same rule as mapOrigin.
        String mapLegend = "根据遗迹的年代和海图上的标记来看，那片海域深处，很可能生活着一只传说中的宝可梦！";
        map.node("legend")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.map_legend"),
                        dialogueId("map_legend"))
                .choice("surprised", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.surprised.54c66896dcd5"),
                        choice -> choice.addEvents((player, npc) -> finishMapStory(player)).close());
        ArcQuestAPI.registerDialogueTree(map.build());

        DialogueTreeBuilder plan = DialogueTreeBuilder.create(DOCTOR_PLAN_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"));
        // Only the delay uses this literal. Same rule as mapOrigin.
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

        // The path runs start, then decision, then wait, then received. Only the last step runs
        // finishMapBriefing and closes the dialogue.
        DialogueTreeBuilder departure = DialogueTreeBuilder.create(XIAO_DEPARTURE_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"));
        // Only the delay uses this literal. Same rule as mapOrigin.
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
        // This text is never displayed or timed. The wait node has no delay and waits for the
        // receive choice.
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
     */
    private record PendingDialogue(UUID entityId, DialogueTarget target, String dialogueId, int remainingTicks,
                                   boolean focused) {
        private static PendingDialogue awaiting(DialogueTarget target, String dialogueId) {
            return new PendingDialogue(null, target, dialogueId, 10, false);
        }

        /**
         * Drops the found entity and the focus, and restarts the 10-tick search with the same
         * target and dialogue id.
         */
        private PendingDialogue awaitTarget() {
            return new PendingDialogue(null, target, dialogueId, 10, false);
        }

        /**
         * Switches from searching to the camera phase, with a longer countdown of
         * CAMERA_DELAY_TICKS (28) instead of 10.
         */
        private PendingDialogue focus(UUID entityId) {
            return new PendingDialogue(entityId, target, dialogueId, CAMERA_DELAY_TICKS, true);
        }

        /**
         * There is no floor here, so the count can go below zero. Callers must check it before
         * ticking again.
         */
        private PendingDialogue tick() {
            return new PendingDialogue(entityId, target, dialogueId, remainingTicks - 1, focused);
        }

        /**
         * Restores the 10-tick window but keeps the entity and the focus flag, unlike awaitTarget.
         */
        private PendingDialogue retry() {
            return new PendingDialogue(entityId, target, dialogueId, 10, focused);
        }
    }

    private record PendingBattle(UUID entityId, int remainingTicks, boolean focused) {
        private static final int SEARCH_DELAY_TICKS = 10;

        private static PendingBattle awaiting() {
            return new PendingBattle(null, SEARCH_DELAY_TICKS, false);
        }

        /**
         * The count never reaches zero here. It steps down to 1 and then wraps back to
         * SEARCH_DELAY_TICKS, so 3 becomes 2, 2 becomes 1, and 1 becomes 10. This gives a
         * repeating search every 10 ticks.
         */
        private PendingBattle tickOrRetry() {
            return new PendingBattle(entityId, remainingTicks > 1 ? remainingTicks - 1 : SEARCH_DELAY_TICKS,
                    focused);
        }

        private PendingBattle retry() {
            return new PendingBattle(entityId, SEARCH_DELAY_TICKS, focused);
        }
    }

    /**
     * Before opening, the merchant is always null. Only markOpened attaches one, so a null
     * merchant means the shop was never opened.
     */
    private record PendingRestaurantShop(boolean opened, CIVMerchantEntity merchant) {
        private static PendingRestaurantShop waitingToOpen() {
            return new PendingRestaurantShop(false, null);
        }

        private static PendingRestaurantShop markOpened(CIVMerchantEntity merchant) {
            return new PendingRestaurantShop(true, merchant);
        }
    }

    private record PendingMewSummon(ResourceKey<Level> dimension, BlockPos pedestalPos, Set<UUID> existingMew,
                                    int remainingTicks) {
        /**
         * The record takes its own unmodifiable copy, so later changes to the caller's set have no
         * effect. Set.copyOf throws on a null set or a null element, so the caller must pass an
         * empty set when there are no existing Mew.
         */
        private PendingMewSummon {
            existingMew = Set.copyOf(existingMew);
        }

        /**
         * Only the countdown changes. The dimension, pedestal position and Mew snapshot are
         * carried over unchanged.
         */
        private PendingMewSummon tick() {
            return new PendingMewSummon(dimension, pedestalPos, existingMew, remainingTicks - 1);
        }
    }

}
