/*
 * Defines three adventure side quests, the NPC dialogue trees that drive them, and the server and
 * client hooks that move them forward. The quests are a tower challenge gated on the ice gym
 * chapter, a six-shop city tour that follows chapter 1, and a training simulator test gated on the
 * rock gym chapter. Dialogue choices call private handlers that force-complete phases, hand out
 * items and set per-player CIVPlayerDataManager flags. tickPlayer polls quest state and keeps the
 * client-facing flags in step, and it also sends a union room screen that openBattleTower
 * schedules for the next server tick. register() must run before any of these quests or dialogue
 * ids can be used, and bindNpcEntities attaches the default trees to the NPC entities.
 */
package com.garlania.civ.quest.sidequest;

import com.nore.cobblebash.dimension.CobbleBashDimensions;
import com.nore.cobblebash.gym.GymType;
import com.nore.cobblebash.instance.GymInstance;
import com.nore.cobblebash.instance.GymInstanceManager;
import com.garlania.civ.client.CIVClientKeybindText;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.CIVEntities;
import com.garlania.civ.entity.merchant.CIVMerchantKind;
import com.garlania.civ.guide.CIVGuideUnlocks;
import com.garlania.civ.item.CIVItems;
import com.garlania.civ.network.OpenBattleTowerUnionPacket;
import com.garlania.civ.quest.CIVQuestBuilder;
import com.garlania.civ.quest.CIVQuestRewards;
import com.garlania.civ.quest.CIVQuestTracking;
import com.garlania.civ.quest.chapter1.CIVChapter1Setup;
import com.garlania.civ.quest.chapter2.CIVRockGymChapterSetup;
import com.garlania.civ.quest.chapter5.CIVIceGymChapterSetup;
import com.garlania.civ.quest.minechat.CIVMineChatDialogs;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.worldgen.CIVDimensions;
import com.garlania.cobblebashscreen.api.TrainingSimulatorApi;
import com.garlania.cobblebashscreen.api.event.TrainingSimulatorChallengeStartedEvent;
import com.garlania.cobblebashscreen.api.event.TrainingSimulatorOpenEvent;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.builder.DialogueTreeBuilder;
import org.arcadia.arc_quest.dialogue.registry.DialogueRegistry;
import org.arcadia.arc_quest.quest.api.QuestCategory;
import org.arcadia.arc_quest.quest.api.QuestCompletionPolicy;
import org.arcadia.arc_quest.quest.api.QuestText;
import org.arcadia.arc_quest.quest.builder.ObjectiveBuilder;
import org.arcadia.arc_quest.quest.builder.PhaseBuilder;
import org.arcadia.arc_quest.quest.builder.QuestBuilder;
import org.arcadia.arc_quest.quest.data.QuestRuntimeData;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.quest.service.TrackedQuestService;
import org.arcadia.arc_quest.questmarker.api.MarkSpec;
import org.arcadia.arc_quest.questmarker.api.MarkableObject;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

/**
 * Static-only holder; every member is static and the private constructor prevents instances.
 */
public final class CIVFacilityAdventureQuestSetup {
    /**
     * Quest and dialogue ids go through id(), so this one becomes
     * "incandescentveritycore:side_sky_battle_tower". The same strings are looked up in player
     * quest data and the dialogue registry, so any change here must match saved progress.
     */
    public static final String BATTLE_TOWER_QUEST = id("side_sky_battle_tower");
    public static final String LAPILAZ_TOUR_QUEST = id("side_lapilaz_tour");
    public static final String TRAINING_SIMULATOR_QUEST = id("side_training_simulator_test");

    public static final String BATTLE_TOWER_LOCKED_DIALOGUE = id("battle_tower_locked");
    public static final String BATTLE_TOWER_INTRO_DIALOGUE = id("battle_tower_intro");
    public static final String BATTLE_TOWER_CHALLENGE_DIALOGUE = id("battle_tower_challenge");
    public static final String TRAINING_PROFESSOR_INTRO_DIALOGUE = id("training_professor_intro");
    public static final String TRAINING_PROFESSOR_REPORT_DIALOGUE = id("training_professor_report");

    /**
     * Phase ids are plain strings scoped to their quest. Each one is used both when the quest is
     * built and in the isActivePhase/isPhaseActive checks below, so a rename must touch both
     * places.
     */
    private static final String BATTLE_TOWER_TALK_PHASE = "talk_employee";
    private static final String BATTLE_TOWER_READY_PHASE = "start_challenge";
    private static final String TRAINING_MEET_PHASE = "meet_professor";
    private static final String TRAINING_CHALLENGE_PHASE = "clear_rock_simulator";
    private static final String TRAINING_REPORT_PHASE = "report_results";

    /**
     * Every objective here has a required count of 1. In this class the phases are finished
     * through QuestProgressHandler.forceCompletePhase rather than by advancing these objectives.
     */
    private static final ResourceLocation BATTLE_TOWER_TALK_OBJECTIVE = resource("battle_tower_talk");
    private static final ResourceLocation BATTLE_TOWER_START_OBJECTIVE = resource("battle_tower_start");
    private static final ResourceLocation TRAINING_MEET_OBJECTIVE = resource("training_simulator_meet");
    private static final ResourceLocation TRAINING_CLEAR_OBJECTIVE = resource("training_simulator_clear_rock");
    private static final ResourceLocation TRAINING_REPORT_OBJECTIVE = resource("training_simulator_report");

    /**
     * Block registry ids that the server and client interaction hooks compare against
     * BuiltInRegistries.BLOCK.getKey of the clicked block.
     */
    private static final ResourceLocation UNION_PC = ResourceLocation.fromNamespaceAndPath("cobblesafari", "online_feature_pc_union");
    private static final ResourceLocation TRAINING_SIMULATOR_BLOCK = ResourceLocation.fromNamespaceAndPath("cobblebash", "training_simulator");

    // Server tick at which the union room screen should be opened for each player.
    private static final Map<UUID, Integer> PENDING_UNION_ROOM_OPENS = new ConcurrentHashMap<>();
    /**
     * The list order sets the order of the bootstrap phase's thenGoTo branches and the order in
     * which startLapilazTourQuest replays earlier gifts. Lookups by kind or path use findFirst, so
     * the first matching entry wins. item(...) runs during class initialization, so an
     * unregistered reward id makes this class fail to load. The arcade entry uses the
     * five-argument constructor to give 5 coins, and every other entry gives 1.
     */
    private static final List<ShopVisit> SHOP_VISITS = List.of(
            new ShopVisit(CIVMerchantKind.SMARTPHONE, "smartphone", CIVItems.POKEDEX_APP_SD_CARD.get(), CIVPlayerDataManager.receivedLapilazTourSmartphoneGift),
            new ShopVisit(CIVMerchantKind.FOOD, "food", item("cobblemon:leek_and_potato_stew"), CIVPlayerDataManager.receivedLapilazTourFoodGift),
            new ShopVisit(CIVMerchantKind.EXPERIENCE, "experience", item("cobblemon:exp_candy_m"), CIVPlayerDataManager.receivedLapilazTourExperienceGift),
            new ShopVisit(CIVMerchantKind.POKEMON_FOOD, "pokemon_food", item("cobblemon:lava_cookie"), CIVPlayerDataManager.receivedLapilazTourPokemonFoodGift),
            new ShopVisit(CIVMerchantKind.BERRY, "berry", item("cobblemon:oran_berry"), CIVPlayerDataManager.receivedLapilazTourBerryGift),
            new ShopVisit(CIVMerchantKind.ARCADE, "arcade", item("cobblemonminigames:arcade_coin"), 5, CIVPlayerDataManager.receivedLapilazTourArcadeGift)
    );

    private CIVFacilityAdventureQuestSetup() {
    }

    /**
     * Builds and registers all dialogue trees and quest definitions through ArcQuestAPI. The shop
     * dialogue helpers call shopVisit(path) at registration, so a path that is missing from
     * SHOP_VISITS throws here instead of later during play.
     */
    public static void register() {
        registerBattleTowerDialogues();
        registerShopDialogues();
        registerTrainingSimulatorDialogues();
        registerBattleTowerQuest();
        registerLapilazTourQuest();
        registerTrainingSimulatorQuest();
    }

    /**
     * Binds the locked tower tree and the professor intro tree as the entities' default dialogues.
     * The per-player choice of tree is computed by getBattleTowerEmployeeDialogueId and
     * getTrainingProfessorDialogueId.
     */
    public static void bindNpcEntities() {
        DialogueRegistry.INSTANCE.bindEntity(CIVEntities.BATTLE_TOWER_EMPLOYEE_LAPILAZ_CITY.get(), BATTLE_TOWER_LOCKED_DIALOGUE);
        DialogueRegistry.INSTANCE.bindEntity(CIVEntities.TRAINING_SIMULATOR_PROFESSOR_RESEARCH_INSTITUTE.get(), TRAINING_PROFESSOR_INTRO_DIALOGUE);
    }

    /**
     * Two linear phases, talk then ready. Because the policy is SPECIFIC_PHASE with the ready
     * phase as target, completing that phase in openBattleTower completes the whole quest and
     * grants the battle_tower guide. Both phases mark the same employee position in the city
     * dimension.
     */
    private static void registerBattleTowerQuest() {
        ArcQuestAPI.registerQuest(CIVQuestBuilder.create(BATTLE_TOWER_QUEST)
                .category(QuestCategory.ADVENTURE)
                .sortOrder(560)
                .displayName(q("battle_tower.title"))
                .description(q("battle_tower.description"))
                .requiresQuest(CIVIceGymChapterSetup.ICE_GYM_CHAPTER_QUEST)
                .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                .completionTargetPhase(BATTLE_TOWER_READY_PHASE)
                .phase(PhaseBuilder.create(BATTLE_TOWER_TALK_PHASE)
                        .displayName(q("battle_tower.talk.title"))
                        .description(q("battle_tower.talk.description"))
                        .objective(ObjectiveBuilder.custom(BATTLE_TOWER_TALK_OBJECTIVE, 1).display(q("battle_tower.talk.objective")))
                        .thenGoTo(BATTLE_TOWER_READY_PHASE)
                        .markRelatedObject(marker("marker.incandescentveritycore.battle_tower.employee", CIVDimensions.LAPILAZ_CITY_LEVEL_KEY, WorldUtils.battleTowerEmployeeLapilazCity)))
                .phase(PhaseBuilder.create(BATTLE_TOWER_READY_PHASE)
                        .displayName(q("battle_tower.challenge.title"))
                        .description(q("battle_tower.challenge.description"))
                        .objective(ObjectiveBuilder.custom(BATTLE_TOWER_START_OBJECTIVE, 1).display(q("battle_tower.challenge.objective")))
                        .grantGuideOnComplete(CIVGuideUnlocks.id("battle_tower"))
                        .markRelatedObject(marker("marker.incandescentveritycore.battle_tower.employee", CIVDimensions.LAPILAZ_CITY_LEVEL_KEY, WorldUtils.battleTowerEmployeeLapilazCity)))
                .build());
    }

    /**
     * The tour has no quest prerequisite in its definition; startLapilazTourQuest checks chapter 1
     * instead. The ALL policy together with one optional objective per shop phase means the quest
     * is finished once every shop phase is done, and each phase pays out its own item reward.
     */
    private static void registerLapilazTourQuest() {
        QuestBuilder builder = CIVQuestBuilder.create(LAPILAZ_TOUR_QUEST)
                .category(QuestCategory.ADVENTURE)
                .sortOrder(40)
                .displayName(q("lapilaz_tour.title"))
                .description(q("lapilaz_tour.description"))
                .completionPolicy(QuestCompletionPolicy.ALL);

        // The bootstrap phase has a hidden null objective and branches to every shop phase. In
        // this class it is finished only by the forceCompletePhase in startLapilazTourQuest, and
        // finishing it opens all six visit phases at once.
        PhaseBuilder bootstrap = PhaseBuilder.create("bootstrap")
                .displayName(q("lapilaz_tour.bootstrap"))
                .description(q("lapilaz_tour.description"))
                .objective(ObjectiveBuilder.nullObjective().hidden());
        for (ShopVisit visit : SHOP_VISITS) {
            bootstrap.thenGoTo(visit.phaseId());
        }
        builder.phase(bootstrap);

        for (ShopVisit visit : SHOP_VISITS) {
            builder.phase(PhaseBuilder.create(visit.phaseId())
                    .displayName(q("lapilaz_tour." + visit.path() + ".title"))
                    .description(QuestText.translatable(
                            "quest.incandescentveritycore.lapilaz_tour." + visit.path() + ".description",
                            QuestText.Arg.of((player, context) -> Component.keybind("gui.xaero_open_map").withStyle(ChatFormatting.GOLD), lapilazMapKeyFallback())
                    ))
                    .objective(ObjectiveBuilder.custom(visit.objectiveId(), 1).display(q("lapilaz_tour." + visit.path() + ".objective")).optional())
                    .trackingMarker(marker("marker.incandescentveritycore.lapilaz_tour." + visit.path(), CIVDimensions.LAPILAZ_CITY_LEVEL_KEY, visit.kind().homePosition()))
                    .reward(CIVQuestRewards.item(visit.reward(), visit.count())));
        }
        ArcQuestAPI.registerQuest(builder.build());
    }

    /**
     * Accepts the tour if needed, opens its shop phases, and then catches up any gifts the player
     * already received. Repeat calls are harmless because completeShopVisit only acts on a phase
     * that is still active.
     */
    public static void startLapilazTourQuest(ServerPlayer player) {
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        // Return early unless chapter 1 is active or done. Also stop if the tour was already
        // completed, so a finished tour is never re-accepted.
        if ((!data.isQuestActive(CIVChapter1Setup.CHAPTER_QUEST) && !data.isQuestCompleted(CIVChapter1Setup.CHAPTER_QUEST))
                || data.isQuestCompleted(LAPILAZ_TOUR_QUEST)) {
            return;
        }
        if (!data.isQuestActive(LAPILAZ_TOUR_QUEST)) {
            QuestProgressHandler.acceptQuest(player, LAPILAZ_TOUR_QUEST);
        }
        // Re-checks rather than trusting the accept call, because acceptQuest may leave the quest
        // inactive. Example: the smartphone and berry gifts were received earlier, so their two
        // phases complete here and four remain open.
        if (data.isQuestActive(LAPILAZ_TOUR_QUEST)) {
            QuestProgressHandler.forceCompletePhase(player, LAPILAZ_TOUR_QUEST, "bootstrap");
            for (ShopVisit visit : SHOP_VISITS) {
                if (visit.received().get(player)) {
                    completeShopVisit(player, visit.kind());
                }
            }
        }
    }

    /**
     * Three phases run in order: meet, then challenge, then report. The SPECIFIC_PHASE target is
     * the report phase, so finishTrainingReport completing it ends the quest, grants the quest's
     * pp_max reward and unlocks the training_simulator guide. The markers point to the professor,
     * then the machine, then the professor again.
     */
    private static void registerTrainingSimulatorQuest() {
        ArcQuestAPI.registerQuest(CIVQuestBuilder.create(TRAINING_SIMULATOR_QUEST)
                .category(QuestCategory.ADVENTURE)
                .sortOrder(230)
                .displayName(q("training_simulator.title"))
                .description(q("training_simulator.description"))
                .requiresQuest(CIVRockGymChapterSetup.ROCK_GYM_CHAPTER_QUEST)
                .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                .completionTargetPhase(TRAINING_REPORT_PHASE)
                .phase(PhaseBuilder.create(TRAINING_MEET_PHASE)
                        .displayName(q("training_simulator.meet.title"))
                        .description(q("training_simulator.meet.description"))
                        .objective(ObjectiveBuilder.custom(TRAINING_MEET_OBJECTIVE, 1).display(q("training_simulator.meet.objective")))
                        .thenGoTo(TRAINING_CHALLENGE_PHASE)
                        .markRelatedObject(marker("marker.incandescentveritycore.training_simulator.professor",
                                CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY,
                                WorldUtils.trainingSimulatorProfessorResearchInstitute)))
                .phase(PhaseBuilder.create(TRAINING_CHALLENGE_PHASE)
                        .displayName(q("training_simulator.challenge.title"))
                        .description(q("training_simulator.challenge.description"))
                        .objective(ObjectiveBuilder.custom(TRAINING_CLEAR_OBJECTIVE, 1).display(q("training_simulator.challenge.objective")))
                        .thenGoTo(TRAINING_REPORT_PHASE)
                        .markRelatedObject(marker("marker.incandescentveritycore.training_simulator.machine",
                                CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY,
                                WorldUtils.trainingSimulatorResearchInstitute)))
                .phase(PhaseBuilder.create(TRAINING_REPORT_PHASE)
                        .displayName(q("training_simulator.report.title"))
                        .description(q("training_simulator.report.description"))
                        .objective(ObjectiveBuilder.custom(TRAINING_REPORT_OBJECTIVE, 1).display(q("training_simulator.report.objective")))
                        .reward(CIVQuestRewards.item(ResourceLocation.fromNamespaceAndPath("cobblemon", "pp_max"), 1))
                        .grantGuideOnComplete(CIVGuideUnlocks.id("training_simulator"))
                        .markRelatedObject(marker("marker.incandescentveritycore.training_simulator.professor",
                                CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY,
                                WorldUtils.trainingSimulatorProfessorResearchInstitute)))
                .build());
    }

    /**
     * Builds three tower trees. The locked tree is a single line with a close choice. The intro
     * tree is a chain of auto-advancing lines with two player choices and ends in the shared
     * challenge node. The repeat tree is only the challenge node, used once the talk phase is
     * behind the player.
     */
    private static void registerBattleTowerDialogues() {
        DialogueTreeBuilder locked = DialogueTreeBuilder.create(BATTLE_TOWER_LOCKED_DIALOGUE)
                .npc(d("speaker.battle_tower_employee"));
        locked.node("start")
                .say(d("battle_tower.locked"), dialogueId("tower_locked"))
                .choice("close", d("choice.close"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(locked.build());

        DialogueTreeBuilder intro = DialogueTreeBuilder.create(BATTLE_TOWER_INTRO_DIALOGUE)
                .npc(d("speaker.battle_tower_employee"));
        intro.node("start")
                .say(d("battle_tower.bored.1"), dialogueId("tower_bored_1"))
                .delay(1800)
                .autoNext("bored_2");
        intro.node("bored_2")
                .say(d("battle_tower.bored.2"), dialogueId("tower_bored_2"))
                .delay(2300)
                .autoNext("bored_3");
        intro.node("bored_3")
                .say(d("battle_tower.bored.3"), dialogueId("tower_bored_3"))
                .delay(2300)
                .autoNext("bored_4");
        intro.node("bored_4")
                .say(d("battle_tower.bored.4"), dialogueId("tower_bored_4"))
                .choice("challenge", d("battle_tower.choice.introduce"), choice -> choice.goTo("surprised"));
        intro.node("surprised")
                .say(d("battle_tower.surprised"), dialogueId("tower_surprised"))
                .delay(1000)
                .autoNext("excited");
        intro.node("excited")
                .say(d("battle_tower.excited"), dialogueId("tower_excited"))
                .choice("okay", d("battle_tower.choice.okay"), choice -> choice.goTo("virtual"));
        intro.node("virtual")
                .say(d("battle_tower.rules.virtual"), dialogueId("tower_virtual"))
                .delay(5200)
                .autoNext("room");
        intro.node("room")
                .say(d("battle_tower.rules.room"), dialogueId("tower_room"))
                .delay(10400)
                .autoNext("opponent");
        intro.node("opponent")
                .say(d("battle_tower.rules.opponent"), dialogueId("tower_opponent"))
                .delay(6800)
                .autoNext("points");
        intro.node("points")
                .say(d("battle_tower.rules.points"), dialogueId("tower_points"))
                .delay(4000)
                .autoNext("shop");
        intro.node("shop")
                .say(d("battle_tower.rules.shop"), dialogueId("tower_shop"))
                .choice("understood", d("battle_tower.choice.understood"), choice -> choice
                        .addEvents((player, npc) -> finishBattleTowerIntroduction(player))
                        .goTo("challenge_now"));
        // Both the intro and repeat trees reuse one builder helper, so the choice that opens the
        // tower is defined in a single place.
        addBattleTowerChallengeNode(intro, "challenge_now");
        ArcQuestAPI.registerDialogueTree(intro.build());

        DialogueTreeBuilder repeat = DialogueTreeBuilder.create(BATTLE_TOWER_CHALLENGE_DIALOGUE)
                .npc(d("speaker.battle_tower_employee"));
        addBattleTowerChallengeNode(repeat, "start");
        ArcQuestAPI.registerDialogueTree(repeat.build());
    }

    /**
     * "now" runs openBattleTower and then closes the dialogue. "later" only closes it, leaving the
     * quest phase as it was.
     */
    private static void addBattleTowerChallengeNode(DialogueTreeBuilder builder, String nodeId) {
        builder.node(nodeId)
                .say(d("battle_tower.challenge_now"), dialogueId("tower_challenge_now"))
                .choice("now", d("battle_tower.choice.now"), choice -> choice
                        .addEvents((player, npc) -> openBattleTower(player))
                        .close())
                .choice("later", d("battle_tower.choice.later"), choice -> choice.close());
    }

    /**
     * Four shops use the two-node template and two have custom node chains. In every tree one
     * choice grants the gift and moves to the narrator's received node, and that node's close
     * choice completes the visit phase. So the gift and the phase completion are two separate
     * steps.
     */
    private static void registerShopDialogues() {
        registerSimpleShopDialogue("smartphone", "welcome", "choice.have_phone", "gift");
        registerSimpleShopDialogue("food", "welcome", "choice.yes", "gift");
        registerSimpleShopDialogue("experience", "welcome", "choice.what_is_candy", "gift");

        DialogueTreeBuilder pokemonFood = shopDialogue("pokemon_food");
        pokemonFood.node("start")
                .say(d("lapilaz_tour.pokemon_food.gift"), dialogueId("tour_pokemon_food_gift"))
                .delay(4200)
                .autoNext("rumor");
        pokemonFood.node("rumor")
                .say(d("lapilaz_tour.pokemon_food.rumor"), dialogueId("tour_pokemon_food_rumor"))
                .choice("thanks", d("lapilaz_tour.choice.thanks"), choice -> choice
                        .addEvents((player, npc) -> grantShopGift(player, CIVMerchantKind.POKEMON_FOOD))
                        .goTo("received"));
        // shopVisit throws IllegalArgumentException for a path that is not in SHOP_VISITS, so
        // these literal paths must match the record paths.
        addShopReceivedNode(pokemonFood, shopVisit("pokemon_food"));
        ArcQuestAPI.registerDialogueTree(pokemonFood.build());

        DialogueTreeBuilder berry = shopDialogue("berry");
        berry.node("start")
                .say(d("lapilaz_tour.berry.welcome"), dialogueId("tour_berry_welcome"))
                .choice("taste", d("lapilaz_tour.berry.choice.taste"), choice -> choice.goTo("mistake"));
        berry.node("mistake")
                .say(d("lapilaz_tour.berry.mistake"), dialogueId("tour_berry_mistake"))
                .choice("close", d("choice.close"), choice -> choice
                        .addEvents((player, npc) -> grantShopGift(player, CIVMerchantKind.BERRY))
                        .goTo("received"));
        addShopReceivedNode(berry, shopVisit("berry"));
        ArcQuestAPI.registerDialogueTree(berry.build());

        registerSimpleShopDialogue("arcade", "welcome", "choice.look_around", "gift");
    }

    /**
     * Builds a start node and a gift node from translation keys. For path "food" with "welcome",
     * the first line is dialogue.incandescentveritycore.lapilaz_tour.food.welcome, the reply is
     * lapilaz_tour.food.choice.yes, and the line id is
     * incandescentveritycore:facility_tour_food_start. The reply always targets the node named
     * "gift", whatever giftLine is.
     */
    private static void registerSimpleShopDialogue(String path, String firstLine, String choicePath, String giftLine) {
        DialogueTreeBuilder builder = shopDialogue(path);
        builder.node("start")
                .say(d("lapilaz_tour." + path + "." + firstLine), dialogueId("tour_" + path + "_start"))
                .choice("reply", d("lapilaz_tour." + path + "." + choicePath), choice -> choice.goTo("gift"));
        builder.node("gift")
                .say(d("lapilaz_tour." + path + "." + giftLine), dialogueId("tour_" + path + "_gift"))
                .choice("close", d("choice.close"), choice -> choice
                        .addEvents((player, npc) -> grantShopGift(player, shopVisit(path).kind()))
                        .goTo("received"));
        addShopReceivedNode(builder, shopVisit(path));
        ArcQuestAPI.registerDialogueTree(builder.build());
    }

    /**
     * The narrator speaks this node. Closing it completes the shop's tour phase if that phase is
     * still active.
     */
    private static void addShopReceivedNode(DialogueTreeBuilder builder, ShopVisit visit) {
        builder.node("received")
                .speaker(narrator())
                .say(d("lapilaz_tour." + visit.path() + ".received"), dialogueId("tour_" + visit.path() + "_received"))
                .choice("finish", d("choice.close"), choice -> choice
                        .addEvents((player, npc) -> completeShopVisit(player, visit.kind()))
                        .close());
    }

    /**
     * The tree id is "incandescentveritycore:lapilaz_tour_<path>", which is the same id
     * getShopTourDialogueId returns. The speaker key is "speaker.merchant.<path>".
     */
    private static DialogueTreeBuilder shopDialogue(String path) {
        return DialogueTreeBuilder.create(shopDialogueId(path)).npc(d("speaker.merchant." + path));
    }

    /**
     * In the intro tree both answers at "strong" lead to the same "accident" node, and only the
     * final "start" choice changes state. In the report tree the reward is handed out at "pp_max",
     * and the phase is completed on the later "finish" choice.
     */
    private static void registerTrainingSimulatorDialogues() {
        DialogueTreeBuilder intro = DialogueTreeBuilder.create(TRAINING_PROFESSOR_INTRO_DIALOGUE)
                .npc(d("speaker.professor"));
        intro.node("start")
                .say(DialogueText.translatable(
                        "dialogue.incandescentveritycore.training_simulator.professor.welcome",
                        DialogueText.DialogueArg.playerName()), dialogueId("sim_welcome"))
                .choice("why", d("training_simulator.choice.why_not_you"), choice -> choice.goTo("strong"));
        intro.node("strong")
                .say(d("training_simulator.professor.strong"), dialogueId("sim_strong"))
                .choice("boast", d("training_simulator.choice.boast"), choice -> choice.goTo("accident"))
                .choice("poochyena", d("training_simulator.choice.poochyena"), choice -> choice.goTo("accident"));
        intro.node("accident")
                .say(d("training_simulator.professor.accident"), dialogueId("sim_accident"))
                .delay(7600)
                .autoNext("warning");
        intro.node("warning")
                .say(d("training_simulator.professor.warning"), dialogueId("sim_warning"))
                .delay(5600)
                .autoNext("instructions");
        intro.node("instructions")
                .say(d("training_simulator.professor.instructions"), dialogueId("sim_instructions"))
                .choice("start", d("training_simulator.choice.start"), choice -> choice
                        .addEvents((player, npc) -> finishTrainingIntroduction(player))
                        .close());
        ArcQuestAPI.registerDialogueTree(intro.build());

        DialogueTreeBuilder report = DialogueTreeBuilder.create(TRAINING_PROFESSOR_REPORT_DIALOGUE)
                .npc(d("speaker.professor"));
        report.node("start")
                .say(d("training_simulator.report.1"), dialogueId("sim_report_1"))
                .delay(9800)
                .autoNext("experience");
        report.node("experience")
                .say(d("training_simulator.report.2"), dialogueId("sim_report_2"))
                .delay(5600)
                .autoNext("money");
        report.node("money")
                .say(d("training_simulator.report.3"), dialogueId("sim_report_3"))
                .delay(4600)
                .autoNext("stronger");
        report.node("stronger")
                .say(d("training_simulator.report.4"), dialogueId("sim_report_4"))
                .choice("reward", d("training_simulator.choice.reward"), choice -> choice.goTo("pp_max"));
        report.node("pp_max")
                .say(d("training_simulator.report.pp_max"), dialogueId("sim_pp_max"))
                .choice("receive", d("choice.close"), choice -> choice
                        .addEvents((player, npc) -> grantTrainingSimulatorReward(player))
                        .goTo("received"));
        report.node("received")
                .speaker(narrator())
                .say(d("training_simulator.report.received"), dialogueId("sim_received"))
                .choice("finish", d("choice.close"), choice -> choice
                        .addEvents((player, npc) -> finishTrainingReport(player))
                        .close());
        ArcQuestAPI.registerDialogueTree(report.build());
    }

    /**
     * Runs when a player enters the city. It starts or catches up the tour, sends the tower
     * invitation at most once, and then offers the training invitation.
     */
    public static void handleEnterLapilaz(ServerPlayer player) {
        startLapilazTourQuest(player);
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        // The MineChat send is the last condition, so it is only tried when the other checks pass.
        // The sent flag is set only when send returns true, so a failed send is retried on the
        // next entry.
        if (data.isQuestCompleted(CIVIceGymChapterSetup.ICE_GYM_CHAPTER_QUEST)
                && !data.isQuestActive(BATTLE_TOWER_QUEST)
                && !data.isQuestCompleted(BATTLE_TOWER_QUEST)
                && !CIVPlayerDataManager.sentBattleTowerInvitation.get(player)
                && CIVMineChatDialogs.send(player, CIVMineChatDialogs.Sequence.BATTLE_TOWER_INVITATION)) {
            CIVPlayerDataManager.sentBattleTowerInvitation.markTrue(player);
        }
        offerTrainingSimulatorInvitation(player);
    }

    /**
     * Requires the rock gym chapter to be completed and the smartphoneWaystoneApp flag to be set.
     * Like the tower invitation, the sent flag is marked only after a successful send, and only
     * while the quest is neither active nor completed.
     */
    public static void offerTrainingSimulatorInvitation(ServerPlayer player) {
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        if (!data.isQuestCompleted(CIVRockGymChapterSetup.ROCK_GYM_CHAPTER_QUEST)
                || !CIVPlayerDataManager.smartphoneWaystoneApp.get(player)) {
            return;
        }
        if (!data.isQuestActive(TRAINING_SIMULATOR_QUEST)
                && !data.isQuestCompleted(TRAINING_SIMULATOR_QUEST)
                && !CIVPlayerDataManager.sentTrainingSimulatorInvitation.get(player)) {
            if (CIVMineChatDialogs.send(player, CIVMineChatDialogs.Sequence.TRAINING_SIMULATOR_INVITATION)) {
                CIVPlayerDataManager.sentTrainingSimulatorInvitation.markTrue(player);
            }
        }
    }

    /**
     * Ignored before the ice gym chapter is done or after the tower quest is finished. Otherwise
     * it accepts the quest if it is not already active and sets it as the tracked quest.
     */
    public static void acceptBattleTowerFromMineChat(ServerPlayer player) {
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        if (!data.isQuestCompleted(CIVIceGymChapterSetup.ICE_GYM_CHAPTER_QUEST)
                || data.isQuestCompleted(BATTLE_TOWER_QUEST)) {
            return;
        }
        acceptAndTrack(player, BATTLE_TOWER_QUEST);
    }

    /**
     * Uses the same gates as the invitation. Simulator challenges are unlocked only when
     * acceptAndTrack reports the quest active, either newly accepted or already running.
     */
    public static void acceptTrainingSimulatorFromMineChat(ServerPlayer player) {
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        if (!data.isQuestCompleted(CIVRockGymChapterSetup.ROCK_GYM_CHAPTER_QUEST)
                || !CIVPlayerDataManager.smartphoneWaystoneApp.get(player)
                || data.isQuestCompleted(TRAINING_SIMULATOR_QUEST)) {
            return;
        }
        if (acceptAndTrack(player, TRAINING_SIMULATOR_QUEST)) {
            unlockTrainingSimulatorChallenges(player);
        }
    }

    /**
     * The scheduled union room open and the simulator attempt check run every tick. The flag
     * syncing below runs only when player.tickCount is a multiple of 100, so those flags can lag
     * quest state by up to 100 ticks.
     */
    public static void tickPlayer(ServerPlayer player) {
        Integer openAtTick = PENDING_UNION_ROOM_OPENS.get(player.getUUID());
        if (openAtTick != null && player.server.getTickCount() >= openAtTick) {
            // remove(key, value) only succeeds if the entry still holds the tick read above, so a
            // newer schedule written in between is left for a later tick. Example: openBattleTower
            // at server tick 1000 stores 1001, and the first pass at tick 1001 or later sends the
            // packet once.
            if (PENDING_UNION_ROOM_OPENS.remove(player.getUUID(), openAtTick)) {
                PacketDistributor.sendToPlayer(player, new OpenBattleTowerUnionPacket());
            }
        }
        tickTrainingSimulatorTest(player);
        if (player.tickCount % 100 != 0) {
            return;
        }
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        if (data.isQuestCompleted(BATTLE_TOWER_QUEST) && !CIVPlayerDataManager.battleTowerAccessUnlocked.get(player)) {
            CIVPlayerDataManager.battleTowerAccessUnlocked.markTrue(player);
        }
        if (data.isQuestActive(TRAINING_SIMULATOR_QUEST) || data.isQuestCompleted(TRAINING_SIMULATOR_QUEST)) {
            unlockTrainingSimulatorChallenges(player);
        }
        // The simulator may be used once the quest is complete or while the challenge phase is
        // active. Tracking is not required here, unlike isPhaseActive.
        boolean simulatorAllowed = data.isQuestCompleted(TRAINING_SIMULATOR_QUEST)
                || isActivePhase(player, TRAINING_SIMULATOR_QUEST, TRAINING_CHALLENGE_PHASE);
        // The flag is written only when it differs from the computed value, so an unchanged state
        // causes no write each cycle.
        if (CIVPlayerDataManager.trainingSimulatorInteractionAllowed.get(player) != simulatorAllowed) {
            CIVPlayerDataManager.trainingSimulatorInteractionAllowed.put(player, simulatorAllowed);
        }
    }

    /**
     * Watches one rock-gym attempt. handleTrainingSimulatorChallengeStarted sets the started flag.
     * While the player is in the gym void dimension with an active ROCK gym instance, the entered
     * flag is set.
     */
    private static void tickTrainingSimulatorTest(ServerPlayer player) {
        if (!isActivePhase(player, TRAINING_SIMULATOR_QUEST, TRAINING_CHALLENGE_PHASE)
                || !CIVPlayerDataManager.trainingSimulatorRockAttemptStarted.get(player)) {
            return;
        }
        if (CobbleBashDimensions.GYM_VOID.equals(player.level().dimension())) {
            GymInstance instance = GymInstanceManager.getActive(player.getUUID());
            if (instance != null && GymType.ROCK.getId().equals(instance.getGymType())) {
                CIVPlayerDataManager.trainingSimulatorRockEntered.markTrue(player);
            }
            return;
        }
        // Back outside the gym dimension after having entered the rock gym: the attempt is over.
        if (CIVPlayerDataManager.trainingSimulatorRockEntered.get(player)) {
            QuestProgressHandler.forceCompletePhase(player, TRAINING_SIMULATOR_QUEST, TRAINING_CHALLENGE_PHASE);
            CIVPlayerDataManager.trainingSimulatorInteractionAllowed.markFalse(player);
        }
    }

    /**
     * isPhaseActive also requires the quest to be tracked. Example: a player in the talk phase who
     * is tracking a different quest gets the locked tree. A completed quest or a tracked ready
     * phase gets the challenge tree.
     */
    public static String getBattleTowerEmployeeDialogueId(ServerPlayer player) {
        if (isPhaseActive(player, BATTLE_TOWER_QUEST, BATTLE_TOWER_TALK_PHASE)) {
            return BATTLE_TOWER_INTRO_DIALOGUE;
        }
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        if (isPhaseActive(player, BATTLE_TOWER_QUEST, BATTLE_TOWER_READY_PHASE) || data.isQuestCompleted(BATTLE_TOWER_QUEST)) {
            return BATTLE_TOWER_CHALLENGE_DIALOGUE;
        }
        return BATTLE_TOWER_LOCKED_DIALOGUE;
    }

    /**
     * The report tree is returned only for a tracked report phase; every other case gets the intro
     * tree. finishTrainingIntroduction acts only during the meet phase, so choosing "start" at any
     * other time changes nothing.
     */
    public static String getTrainingProfessorDialogueId(ServerPlayer player) {
        if (isPhaseActive(player, TRAINING_SIMULATOR_QUEST, TRAINING_REPORT_PHASE)) {
            return TRAINING_PROFESSOR_REPORT_DIALOGUE;
        }
        return TRAINING_PROFESSOR_INTRO_DIALOGUE;
    }

    /**
     * Returns null when the kind has no tour entry or its gift was already received. After the
     * gift, the merchant therefore stops offering the tour tree.
     */
    public static String getShopTourDialogueId(ServerPlayer player, CIVMerchantKind kind) {
        ShopVisit visit = SHOP_VISITS.stream().filter(entry -> entry.kind() == kind).findFirst().orElse(null);
        return visit != null && !visit.received().get(player) ? shopDialogueId(visit.path()) : null;
    }

    /**
     * Server-side check. Clicking the union PC before the tower quest is completed sends the
     * locked message to the action bar and returns true. Every other case returns false.
     */
    public static boolean handleBlockInteraction(ServerPlayer player, BlockState state) {
        ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (UNION_PC.equals(blockId)) {
            if (!ArcQuestPlayerManager.getOrCreate(player).isQuestCompleted(BATTLE_TOWER_QUEST)) {
                player.sendSystemMessage(Component.translatable("msg.incandescentveritycore.battle_tower.badges_locked"), true);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Cancels the simulator screen unless the quest is completed or the challenge phase is active.
     * When it is allowed, all gyms and the Elite Four are unlocked before the screen opens.
     */
    public static void handleTrainingSimulatorOpen(TrainingSimulatorOpenEvent.Pre event) {
        ServerPlayer player = event.getPlayer();
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        if (!data.isQuestCompleted(TRAINING_SIMULATOR_QUEST)
                && !isActivePhase(player, TRAINING_SIMULATOR_QUEST, TRAINING_CHALLENGE_PHASE)) {
            player.sendSystemMessage(Component.translatable("msg.incandescentveritycore.training_simulator.locked"), true);
            event.setCanceled(true);
            return;
        }
        unlockTrainingSimulatorChallenges(player);
    }

    /**
     * Only a non-Elite-Four rock gym challenge started during the challenge phase counts. This
     * flag is what lets tickTrainingSimulatorTest start watching the dimension.
     */
    public static void handleTrainingSimulatorChallengeStarted(TrainingSimulatorChallengeStartedEvent.Post event) {
        if (!event.isEliteFour()
                && GymType.ROCK.getId().equals(event.getGymId())
                && isActivePhase(event.getPlayer(), TRAINING_SIMULATOR_QUEST, TRAINING_CHALLENGE_PHASE)) {
            CIVPlayerDataManager.trainingSimulatorRockAttemptStarted.markTrue(event.getPlayer());
        }
    }

    /**
     * Client-side counterpart to the server check. It takes a plain Player and decides from the
     * BoolData flags instead of quest data, so its answer depends on whatever value those flags
     * hold for that player.
     */
    public static boolean shouldCancelClientBlockInteraction(Player player, BlockState state) {
        ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (UNION_PC.equals(blockId)) {
            if (CIVPlayerDataManager.battleTowerAccessUnlocked.get(player)) {
                return false;
            }
            player.displayClientMessage(Component.translatable("msg.incandescentveritycore.battle_tower.badges_locked"), true);
            return true;
        }
        if (TRAINING_SIMULATOR_BLOCK.equals(blockId)
                && !CIVPlayerDataManager.trainingSimulatorInteractionAllowed.get(player)) {
            player.displayClientMessage(Component.translatable("msg.incandescentveritycore.training_simulator.locked"), true);
            return true;
        }
        return false;
    }

    public static InteractionResult unionPcCancellationResult() {
        return InteractionResult.FAIL;
    }

    public static void unlockTrainingSimulatorChallenges(ServerPlayer player) {
        TrainingSimulatorApi.unlockAllGyms(player);
        TrainingSimulatorApi.unlockEliteFour(player);
    }

    /**
     * Completes the talk phase only if it is tracked and active. The quest then moves to its ready
     * phase, which the challenge node's "now" choice completes.
     */
    private static void finishBattleTowerIntroduction(ServerPlayer player) {
        if (isPhaseActive(player, BATTLE_TOWER_QUEST, BATTLE_TOWER_TALK_PHASE)) {
            QuestProgressHandler.forceCompletePhase(player, BATTLE_TOWER_QUEST, BATTLE_TOWER_TALK_PHASE);
        }
    }

    /**
     * During a tracked ready phase, this unlocks tower access and completes the quest. The union
     * room open is scheduled in every case, including from the repeat dialogue after completion,
     * and the packet is sent from tickPlayer on a later tick instead of from inside the dialogue
     * event.
     */
    private static void openBattleTower(ServerPlayer player) {
        if (isPhaseActive(player, BATTLE_TOWER_QUEST, BATTLE_TOWER_READY_PHASE)) {
            CIVPlayerDataManager.battleTowerAccessUnlocked.markTrue(player);
            QuestProgressHandler.forceCompletePhase(player, BATTLE_TOWER_QUEST, BATTLE_TOWER_READY_PHASE);
        }
        PENDING_UNION_ROOM_OPENS.put(player.getUUID(), player.server.getTickCount() + 1);
    }

    /**
     * Drops any pending union room open for the given id, so the map does not keep an entry for a
     * player who is no longer being ticked.
     */
    public static void cleanupPlayer(UUID playerId) {
        PENDING_UNION_ROOM_OPENS.remove(playerId);
    }

    /**
     * The received flag is checked before the item is given and set after it, so a second grant
     * for the same shop does nothing. A kind that is not in the tour list is ignored.
     */
    private static void grantShopGift(ServerPlayer player, CIVMerchantKind kind) {
        ShopVisit visit = SHOP_VISITS.stream().filter(entry -> entry.kind() == kind).findFirst().orElse(null);
        if (visit == null || visit.received().get(player)) {
            return;
        }
        giveItem(player, visit.reward(), visit.count());
        visit.received().markTrue(player);
    }

    /**
     * Completes the merchant's tour phase on interaction whether or not its gift has been handed
     * out.
     */
    public static void handleShopTourInteraction(ServerPlayer player, CIVMerchantKind kind) {
        completeShopVisit(player, kind);
    }

    /**
     * Does nothing unless the tour is active and this shop's phase is active, so repeat calls are
     * no-ops.
     */
    private static void completeShopVisit(ServerPlayer player, CIVMerchantKind kind) {
        ShopVisit visit = SHOP_VISITS.stream().filter(entry -> entry.kind() == kind).findFirst().orElse(null);
        if (visit != null && isActivePhase(player, LAPILAZ_TOUR_QUEST, visit.phaseId())) {
            QuestProgressHandler.forceCompletePhase(player, LAPILAZ_TOUR_QUEST, visit.phaseId());
        }
    }

    /**
     * Clears both attempt flags so that an earlier attempt cannot immediately complete the new
     * challenge phase. It then unlocks the challenges, moves the quest to the challenge phase and
     * allows simulator use right away, instead of waiting for the 100-tick sync.
     */
    private static void finishTrainingIntroduction(ServerPlayer player) {
        if (!isPhaseActive(player, TRAINING_SIMULATOR_QUEST, TRAINING_MEET_PHASE)) {
            return;
        }
        CIVPlayerDataManager.trainingSimulatorRockAttemptStarted.markFalse(player);
        CIVPlayerDataManager.trainingSimulatorRockEntered.markFalse(player);
        unlockTrainingSimulatorChallenges(player);
        QuestProgressHandler.forceCompletePhase(player, TRAINING_SIMULATOR_QUEST, TRAINING_MEET_PHASE);
        CIVPlayerDataManager.trainingSimulatorInteractionAllowed.markTrue(player);
    }

    /**
     * Requires the pp_max item to have been given, so the quest cannot end without it. It clears
     * the professor display flag, completes the report phase and with it the quest, and keeps
     * simulator use allowed.
     */
    private static void finishTrainingReport(ServerPlayer player) {
        if (!isPhaseActive(player, TRAINING_SIMULATOR_QUEST, TRAINING_REPORT_PHASE)
                || !CIVPlayerDataManager.receivedTrainingSimulatorPpMax.get(player)) {
            return;
        }
        CIVPlayerDataManager.displayTrainingSimulatorProfessorResearchInstitute.markFalse(player);
        QuestProgressHandler.forceCompletePhase(player, TRAINING_SIMULATOR_QUEST, TRAINING_REPORT_PHASE);
        CIVPlayerDataManager.trainingSimulatorInteractionAllowed.markTrue(player);
    }

    /**
     * Gives one pp_max only during a tracked report phase and only once, guarded by
     * receivedTrainingSimulatorPpMax.
     */
    private static void grantTrainingSimulatorReward(ServerPlayer player) {
        if (!isPhaseActive(player, TRAINING_SIMULATOR_QUEST, TRAINING_REPORT_PHASE)
                || CIVPlayerDataManager.receivedTrainingSimulatorPpMax.get(player)) {
            return;
        }
        giveItem(player, item("cobblemon:pp_max"), 1);
        CIVPlayerDataManager.receivedTrainingSimulatorPpMax.markTrue(player);
    }

    /**
     * addItem leaves any amount that did not fit in the stack and returns false in that case, so
     * that remainder is dropped at the player instead of being lost.
     */
    private static void giveItem(ServerPlayer player, Item item, int count) {
        ItemStack stack = new ItemStack(item, count);
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
    }

    /**
     * Returns false for a completed quest. An active quest counts as accepted without calling
     * acceptQuest again. Any accepted quest becomes the tracked quest.
     */
    private static boolean acceptAndTrack(ServerPlayer player, String questId) {
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        if (data.isQuestCompleted(questId)) {
            return false;
        }
        boolean accepted = data.isQuestActive(questId) || QuestProgressHandler.acceptQuest(player, questId);
        if (accepted) {
            TrackedQuestService.setTrackedQuest(player, questId);
        }
        return accepted;
    }

    /**
     * Stricter than isActivePhase because the quest must also be the tracked one. Dialogue
     * selection and dialogue-driven phase changes use this version.
     */
    private static boolean isPhaseActive(ServerPlayer player, String questId, String phaseId) {
        return CIVQuestTracking.isTracked(player, questId) && isActivePhase(player, questId, phaseId);
    }

    /**
     * The quest must be active in CIVQuestTracking and have runtime data whose phase is active;
     * missing runtime data yields false.
     */
    private static boolean isActivePhase(ServerPlayer player, String questId, String phaseId) {
        if (!CIVQuestTracking.isActive(player, questId)) {
            return false;
        }
        QuestRuntimeData quest = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(questId);
        return quest != null && quest.isPhaseActive(phaseId);
    }

    /**
     * Looks up a visit by path and throws IllegalArgumentException when none matches.
     */
    private static ShopVisit shopVisit(String path) {
        return SHOP_VISITS.stream()
                .filter(visit -> visit.path().equals(path))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown shop visit: " + path));
    }

    private static String shopDialogueId(String path) {
        return id("lapilaz_tour_" + path);
    }

    /**
     * On the client distribution the text comes from CIVClientKeybindText, and elsewhere it is a
     * plain keybind component. The copy is what gets the gold style, so the source component
     * itself is not restyled.
     */
    private static Component lapilazMapKeyFallback() {
        Component key = FMLEnvironment.dist == Dist.CLIENT
                ? CIVClientKeybindText.xaeroOpenMap()
                : Component.keybind("gui.xaero_open_map");
        return key.copy().withStyle(ChatFormatting.GOLD);
    }

    /**
     * The registry returns AIR for an unknown id, and that is turned into an
     * IllegalStateException. A malformed id string fails earlier in ResourceLocation.parse.
     */
    private static Item item(String id) {
        Item resolved = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
        if (resolved == Items.AIR) {
            throw new IllegalStateException("Facility quest reward item is not registered: " + id);
        }
        return resolved;
    }

    private static QuestText q(String path) {
        return QuestText.translatable("quest.incandescentveritycore." + path);
    }

    private static DialogueText d(String path) {
        return DialogueText.translatable("dialogue.incandescentveritycore." + path);
    }

    private static DialogueText narrator() {
        return DialogueText.translatable("dialogue.incandescentveritycore.narrator");
    }

    /**
     * The marker sits one block above the given position. For example, an NPC at (10, 64, -3) is
     * marked at (10, 65, -3).
     */
    private static MarkSpec marker(String label, ResourceKey<Level> dimension, BlockPos pos) {
        return MarkSpec.of(label, new MarkableObject.DimensionPos(
                dimension,
                pos.getX(),
                pos.getY() + 1,
                pos.getZ()));
    }

    /**
     * Produces dialogue line ids such as "incandescentveritycore:facility_tower_locked".
     */
    private static String dialogueId(String path) {
        return id("facility_" + path);
    }

    private static ResourceLocation resource(String path) {
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore", path);
    }

    private static String id(String path) {
        return "incandescentveritycore:" + path;
    }

    /**
     * One tour stop holds the merchant kind, path, reward item and count, and the per-player flag
     * that records the gift. The four-argument constructor fixes the count at 1. For path "food"
     * the phase id is "visit_food" and the objective id is
     * incandescentveritycore:lapilaz_tour_food.
     */
    private record ShopVisit(CIVMerchantKind kind, String path, Item reward, int count,
                             CIVPlayerDataManager.BoolData received) {
        private ShopVisit(CIVMerchantKind kind, String path, Item reward, CIVPlayerDataManager.BoolData received) {
            this(kind, path, reward, 1, received);
        }

        private String phaseId() {
            return "visit_" + path;
        }

        private ResourceLocation objectiveId() {
            return resource("lapilaz_tour_" + path);
        }
    }
}
