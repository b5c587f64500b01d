/*
 * Builds the dialogue trees and two quests of the first Lapilaz city chapter, and runs the
 * scripted flow that links them. Dialogue choices fire callbacks that force-complete quest phases,
 * and onDialogueEnded chains the next conversation or the shadow-team battle. Follow-up dialogues
 * and the battle are never started directly. They are queued in per-player maps, and tickPlayer
 * advances them each tick: it first sends a camera-focus packet, then waits
 * CAMERA_DIALOGUE_DELAY_TICKS before starting. The battle spawns three temporary Cobblemon NPC
 * trainers owned by the player and records them, and the victory, flee and cleanupPlayer paths
 * discard them and restore the hidden story actors.
 */
package com.garlania.civ.quest.chapter1;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.CobblemonItems;
import com.cobblemon.mod.common.api.events.battles.BattleFledEvent;
import com.cobblemon.mod.common.api.events.battles.BattleStartedEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.npc.NPCClass;
import com.cobblemon.mod.common.api.npc.NPCClasses;
import com.cobblemon.mod.common.api.storage.party.NPCPartyStore;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.AbstractStoryDialogueActorEntity;
import com.garlania.civ.entity.CIVEntities;
import com.garlania.civ.entity.ShadowGrunt2Entity;
import com.garlania.civ.entity.StoryDialogueActorRole;
import com.garlania.civ.entity.XiaoYao5Entity;
import com.garlania.civ.guide.CIVGuideUnlocks;
import com.garlania.civ.network.StoryCameraFocusPacket;
import com.garlania.civ.network.StoryCameraPositionFocusPacket;
import com.garlania.civ.quest.CIVQuestBuilder;
import com.garlania.civ.quest.CIVQuestEntityVisibility;
import com.garlania.civ.quest.CIVQuestRewards;
import com.garlania.civ.quest.CIVQuestTracking;
import com.garlania.civ.quest.sidequest.CIVFacilityAdventureQuestSetup;
import com.garlania.civ.util.NpcInteractionLockManager;
import com.garlania.civ.util.StoryDialogueActorUtils;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.util.cobblemon.CIVStoryTrainerTeams;
import com.garlania.civ.util.cobblemon.CIVXiaoYaoTeams;
import com.garlania.civ.util.cobblemon.StoryTrainerUtils;
import com.garlania.civ.worldgen.CIVDimensions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.api.event.dialogue.DialogueEndedEvent;
import org.arcadia.arc_quest.dialogue.api.DialogueContext;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.api.DialogueTree;
import org.arcadia.arc_quest.dialogue.builder.DialogueTreeBuilder;
import org.arcadia.arc_quest.dialogue.registry.DialogueRegistry;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSession;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSessionManager;
import org.arcadia.arc_quest.quest.api.QuestCategory;
import org.arcadia.arc_quest.quest.api.QuestCompletionPolicy;
import org.arcadia.arc_quest.quest.api.QuestText;
import org.arcadia.arc_quest.quest.builder.ObjectiveBuilder;
import org.arcadia.arc_quest.quest.builder.PhaseBuilder;
import org.arcadia.arc_quest.quest.builder.QuestBuilder;
import org.arcadia.arc_quest.quest.data.QuestRuntimeData;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.quest.tracking.QuestEventManager;
import org.arcadia.arc_quest.questmarker.api.MarkSpec;
import org.arcadia.arc_quest.questmarker.api.MarkableObject;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

/**
 * Static-only holder with no instances. The pending-dialogue, pending-battle, owner and
 * temporary-actor maps below are plain in-memory maps keyed by UUID. Quest progress and the
 * once-only reward flags are kept through ArcQuestPlayerManager and CIVPlayerDataManager instead.
 */
public final class CIVChapter1Setup {
    /**
     * Public display names for the chapter and the journey quest. The quest builders in this class
     * take their titles from translation keys, not from these strings.
     */
    public static final String CHAPTER_DISPLAY_NAME = "出发！琉璃市！";
    public static final String OVERWORLD_JOURNEY_DISPLAY_NAME = "前往主世界";

    /**
     * Texture shown through acquisitionSplash when the chapter quest is acquired.
     */
    private static final ResourceLocation LAPILAZ_CITY_SPLASH = ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "textures/quest/splash/lapilaz_city.png");

    /**
     * Quest ids are namespaced strings built by id(). CHAPTER_QUEST is parsed back into a
     * ResourceLocation to serve as the journey quest's prerequisite, so it must stay a valid
     * namespace:path.
     */
    public static final String CHAPTER_QUEST = id("chapter1_lapilaz_city");
    public static final String OVERWORLD_JOURNEY_QUEST = id("lapilaz_overworld_journey");

    /**
     * Ids of whole dialogue trees. The per-line ids passed to say() come from dialogueId() and
     * carry an extra lapilaz_ prefix, so they cannot clash with these.
     */
    public static final String NURSE_JOY_TUTORIAL_DIALOGUE = id("nurse_joy_tutorial");
    public static final String NURSE_JOY_HEAL_DIALOGUE = id("nurse_joy_heal");
    public static final String XIAOYAO5_SCREAM_DIALOGUE = id("xiaoyao5_scream");
    public static final String SHADOW_GRUNT_INCIDENT_DIALOGUE = id("shadow_grunt_incident");
    public static final String XIAOYAO5_INCIDENT_DIALOGUE = id("xiaoyao5_incident");
    public static final String SHADOW_GRUNT_DEFEAT_DIALOGUE = id("shadow_grunt_defeat");
    public static final String XIAOYAO5_AFTER_BATTLE_DIALOGUE = id("xiaoyao5_after_battle");

    /**
     * Cobblemon NPC class ids of the three temporary battle trainers. They are used both to spawn
     * the trainers and to recognise them in battle events through StoryTrainerUtils.matchesClass.
     */
    public static final ResourceLocation SHADOW_GRUNT_1_TRAINER_NPC_CLASS_ID = ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "shadow_grunt_1_lapilaz_city");
    public static final ResourceLocation XIAOYAO5_BATTLE_PARTNER_NPC_CLASS_ID = ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "xiao_yao_5_battle_partner_lapilaz_city");
    public static final ResourceLocation SHADOW_GRUNT_2_BATTLE_ACTOR_NPC_CLASS_ID = ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "shadow_grunt_2_battle_actor_lapilaz_city");
    /**
     * Custom objective ids. Each is declared with a required count of 1, so a single
     * QuestEventManager.notifyCustom with the matching id is enough to finish its phase.
     */
    public static final ResourceLocation DEFEAT_SHADOW_GRUNT_OBJECTIVE = ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "defeat_shadow_grunt");
    private static final ResourceLocation CONFRONT_SHADOW_GRUNT_OBJECTIVE = ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "confront_shadow_grunt");
    private static final ResourceLocation HEAR_XIAOYAO_INCIDENT_OBJECTIVE = ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "hear_xiaoyao_incident");
    private static final ResourceLocation FINISH_SHADOW_INCIDENT_OBJECTIVE = ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "finish_shadow_incident");
    public static final ResourceLocation ENTER_OVERWORLD_OBJECTIVE = ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "enter_overworld");
    public static final ResourceLocation CAPTURE_POKEMON_OBJECTIVE = ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "capture_pokemon_in_overworld");
    public static final ResourceLocation FIND_OVERWORLD_ANCHOR_OBJECTIVE = ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "find_overworld_anchor");

    /**
     * Target of the talk objective in the meet_nurse phase.
     */
    private static final ResourceLocation NURSE_JOY_NPC_ID = ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "nurse_joy_1");
    private static final ResourceLocation XIAOYAO5_NPC_ID = ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "xiao_yao_5");
    private static final ResourceLocation SHADOW_GRUNT_NPC_ID = ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "shadow_grunt_1");

    /**
     * Holds at most one queued dialogue per player. queueDialogue uses put, so a newer request
     * replaces an older one that has not started yet.
     */
    private static final Map<UUID, PendingDialogue> PENDING_DIALOGUES = new ConcurrentHashMap<>();
    /**
     * Holds at most one queued battle per player. queueShadowBattle uses putIfAbsent, so a second
     * request is ignored while one is already pending.
     */
    private static final Map<UUID, PendingBattle> PENDING_BATTLES = new ConcurrentHashMap<>();
    /**
     * Maps each temporary trainer's UUID to the UUID of the player it was spawned for.
     * spawnOwnedTemporaryBattleTrainer fills it, and canStartShadowTrainerBattle and
     * findOwnedShadowTrainer check it, so one player's trainers cannot be used in another player's
     * battle.
     */
    private static final Map<UUID, UUID> SHADOW_TRAINER_OWNERS = new ConcurrentHashMap<>();
    /**
     * An entry exists from the moment the three temporary trainers are spawned until
     * cleanupShadowBattle removes it. isShadowBattleInProgress and cleanupPlayer treat its
     * presence as "this player has a shadow battle set up".
     */
    private static final Map<UUID, TemporaryBattleActors> TEMPORARY_BATTLE_ACTORS = new ConcurrentHashMap<>();

    /**
     * Countdown between sending the camera focus and starting the dialogue or battle. At the
     * normal 20 ticks per second this is 28 ticks, about 1.4 seconds.
     */
    private static final int CAMERA_DIALOGUE_DELAY_TICKS = 28;

    private CIVChapter1Setup() {
    }

    /**
     * Registers all seven dialogue trees first, then the two quests. startDialogue looks trees up
     * by id through ArcQuestAPI.getDialogueTree and returns false for any id that was not
     * registered.
     */
    public static void register() {
        registerNurseJoyTutorialDialogue();
        registerNurseJoyHealDialogue();
        registerXiaoYaoScreamDialogue();
        registerShadowIncidentDialogue();
        registerXiaoYaoIncidentDialogue();
        registerShadowDefeatDialogue();
        registerXiaoYaoAfterBattleDialogue();
        registerChapterQuest();
        registerOverworldJourneyQuest();
        CIVCoreMod.LOGGER.info("[Lapilaz] Chapter quest, exploration quest and dialogues registered");
    }

    /**
     * Binds whole entity types, not single entities, to a default tree: the nurse type gets the
     * tutorial and the XIAO_YAO_5 type gets the after-battle tree. For that reason the callbacks
     * that progress the quest or grant items check a phase or a once-only flag themselves.
     */
    public static void bindNpcEntities() {
        DialogueRegistry.INSTANCE.bindEntity(CIVEntities.NURSE_JOY_1_LAPILAZ_CITY.get(), NURSE_JOY_TUTORIAL_DIALOGUE);
        DialogueRegistry.INSTANCE.bindEntity(CIVEntities.XIAO_YAO_5_LAPILAZ_CITY.get(), XIAOYAO5_AFTER_BATTLE_DIALOGUE);
    }

    /**
     * The tutorial is a mostly linear chain. autoNext nodes move on after their delay, and choice
     * nodes wait for the player. Side effects hang off choices: healing, camera focus on the city
     * machines, guide unlocks, the gift, and finally finishHospitalTutorial.
     */
    private static void registerNurseJoyTutorialDialogue() {
        DialogueTreeBuilder builder = DialogueTreeBuilder.create(NURSE_JOY_TUTORIAL_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.17c17fb37dcf"));

        builder.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.nurse_welcome"), dialogueId("nurse_welcome"))
                .delay(3200)
                .autoNext("offer_heal");

        // Both answers lead to anything_else. heal_no simply skips the healing and healed nodes.
        builder.node("offer_heal")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.nurse_offer_heal"), dialogueId("nurse_offer_heal"))
                .choice("heal_yes", DialogueText.translatable("dialogue.incandescentveritycore.chapter1.choice.heal_yes.30160a21b92a"),
                        choice -> choice.addEvents((player, npc) -> healParty(player)).goTo("healing"))
                .choice("heal_no", DialogueText.translatable("dialogue.incandescentveritycore.chapter1.choice.heal_no.8bf5c10ad937"),
                        choice -> choice.goTo("anything_else"));

        builder.node("healing")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.nurse_healing"), dialogueId("nurse_healing"))
                .delay(2000)
                .autoNext("healed");

        builder.node("healed")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.nurse_healed"), dialogueId("nurse_healed"))
                .choice("ask_after_heal", DialogueText.translatable("dialogue.incandescentveritycore.chapter1.choice.ask_after_heal.7bdfa8273897"),
                        choice -> choice.goTo("anything_else"));

        // The camera packet is sent when the choice is picked, so the camera is already on the
        // healing machine while machine_intro shows. ask_pc and ask_trade below follow the same
        // pattern for the PC and the trade machine.
        builder.node("anything_else")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.nurse_anything_else"), dialogueId("nurse_anything_else"))
                .choice("new_trainer", DialogueText.translatable("dialogue.incandescentveritycore.chapter1.choice.new_trainer.a70fa6e9f307"),
                        choice -> choice.addEvents((player, npc) -> focusCamera(player, WorldUtils.healingMachineLapilazCity)).goTo("machine_intro"));

        builder.node("machine_intro")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.nurse_machine_intro"), dialogueId("nurse_machine_intro"))
                .delay(4200)
                .autoNext("healing_machine_1");
        builder.node("healing_machine_1")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.nurse_healing_machine_1"), dialogueId("nurse_healing_machine_1"))
                .delay(2000)
                .autoNext("healing_machine_2");
        builder.node("healing_machine_2")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.nurse_healing_machine_2"), dialogueId("nurse_healing_machine_2"))
                .delay(4200)
                .autoNext("healing_machine_3");
        // The healing_machine guide entry is unlocked when the player moves past its explanation,
        // in the same callback chain that turns the camera to the PC.
        builder.node("healing_machine_3")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.nurse_healing_machine_3"), dialogueId("nurse_healing_machine_3"))
                .choice("ask_pc", DialogueText.translatable("dialogue.incandescentveritycore.chapter1.choice.ask_pc.26a26cbf177d"),
                        choice -> choice.addEvents((player, npc) -> focusCamera(player, WorldUtils.pokemonPcLapilazCity))
                                .unlockGuide(CIVGuideUnlocks.id("healing_machine").toString())
                                .goTo("pc_1"));

        builder.node("pc_1")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.nurse_pc_1"), dialogueId("nurse_pc_1"))
                .delay(2800)
                .autoNext("pc_2");
        builder.node("pc_2")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.nurse_pc_2"), dialogueId("nurse_pc_2"))
                .delay(3600)
                .autoNext("pc_3");
        builder.node("pc_3")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.nurse_pc_3"), dialogueId("nurse_pc_3"))
                .choice("ask_trade", DialogueText.translatable("dialogue.incandescentveritycore.chapter1.choice.ask_trade.31a09442206e"),
                        choice -> choice.addEvents((player, npc) -> focusCamera(player, WorldUtils.miracleTradeMachineLapilazCity))
                                .unlockGuide(CIVGuideUnlocks.id("pokemon_pc").toString())
                                .goTo("trade_1"));

        builder.node("trade_1")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.nurse_trade_1"), dialogueId("nurse_trade_1"))
                .delay(1800)
                .autoNext("trade_2");
        builder.node("trade_2")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.nurse_trade_2"), dialogueId("nurse_trade_2"))
                .delay(4000)
                .autoNext("trade_3");
        builder.node("trade_3")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.nurse_trade_3"), dialogueId("nurse_trade_3"))
                .choice("understood", DialogueText.translatable("dialogue.incandescentveritycore.chapter1.choice.understood.0310088f7796"),
                        choice -> choice.goTo("gift"));
        builder.node("gift")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.nurse_polite"), dialogueId("nurse_polite"))
                .delay(2600)
                .autoNext("gift_2");
        // The gift is granted here, and finishHospitalTutorial calls giveHospitalRewardOnce again.
        // The receivedHospitalTutorialReward flag turns the second call into a no-op, so the
        // player gets one Super Potion and one Revive in total.
        builder.node("gift_2")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.nurse_gift"), dialogueId("nurse_gift"))
                .choice("receive_hospital_reward", DialogueText.translatable("dialogue.incandescentveritycore.chapter1.choice.receive_hospital_reward.663c1f1fe6a7"),
                        choice -> choice.addEvents((player, npc) -> giveHospitalRewardOnce(player)).goTo("received_hospital_reward"));
        // The continue choice runs finishHospitalTutorial, which force-completes meet_nurse and
        // queues the scream dialogue on XiaoYao.
        builder.node("received_hospital_reward")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.nurse_received_reward"), dialogueId("nurse_received_reward"))
                .choice("continue_after_hospital_reward", DialogueText.translatable("dialogue.incandescentveritycore.chapter1.choice.continue_after_hospital_reward.1fc1afc5c55e"),
                        choice -> choice.addEvents((player, npc) -> finishHospitalTutorial(player)).close());

        ArcQuestAPI.registerDialogueTree(builder.build());
    }

    /**
     * Repeatable heal offer with no quest or reward side effects. Only healParty runs, and only on
     * yes.
     */
    private static void registerNurseJoyHealDialogue() {
        DialogueTreeBuilder builder = DialogueTreeBuilder.create(NURSE_JOY_HEAL_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.17c17fb37dcf"));
        builder.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.nurse_repeat_offer"), dialogueId("nurse_repeat_offer"))
                .choice("yes", DialogueText.translatable("dialogue.incandescentveritycore.chapter1.choice.yes.30160a21b92a"),
                        choice -> choice.addEvents((player, npc) -> healParty(player)).goTo("done"))
                .choice("no", DialogueText.translatable("dialogue.incandescentveritycore.chapter1.choice.no.8bf5c10ad937"),
                        choice -> choice.goTo("bye"));
        builder.node("done")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.nurse_repeat_done"), dialogueId("nurse_repeat_done"))
                .choice("leave", DialogueText.translatable("dialogue.incandescentveritycore.chapter1.choice.leave.a940fdbe080b"),
                        choice -> choice.close());
        builder.node("bye")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.nurse_repeat_bye"), dialogueId("nurse_repeat_bye"))
                .choice("leave", DialogueText.translatable("dialogue.incandescentveritycore.chapter1.choice.leave.8e896e47a3f2"),
                        choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(builder.build());
    }

    /**
     * Queued by finishHospitalTutorial against XiaoYao. None of its choices change quest state,
     * and onDialogueEnded does not react to this id.
     */
    private static void registerXiaoYaoScreamDialogue() {
        DialogueTreeBuilder builder = DialogueTreeBuilder.create(XIAOYAO5_SCREAM_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"));
        builder.node("scream")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.xiaoyao_scream"), dialogueId("xiaoyao_scream"))
                .delay(1200)
                .autoNext("commotion");
        builder.node("commotion")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.hospital_entrance_commotion"), dialogueId("hospital_entrance_commotion"))
                .choice("investigate", DialogueText.translatable("dialogue.incandescentveritycore.chapter1.choice.investigate.68a562122ee8"),
                        choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(builder.build());
    }

    /**
     * Picking stop force-completes confront_grunt, which moves the quest to
     * talk_xiaoyao_before_battle. onDialogueEnded then sees that phase and queues XiaoYao's
     * incident briefing. Closing without stop leaves the phase unchanged, so nothing is queued.
     */
    private static void registerShadowIncidentDialogue() {
        DialogueTree tree = DialogueTreeBuilder.create(SHADOW_GRUNT_INCIDENT_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.e52ccaca0692"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.grunt_threat"), dialogueId("grunt_threat"))
                .choice("stop", DialogueText.translatable("dialogue.incandescentveritycore.chapter1.choice.stop.488dbe22c0e0"),
                        choice -> choice.addEvents((player, npc) -> finishShadowGruntConfrontation(player)).close())
                .build();
        ArcQuestAPI.registerDialogueTree(tree);
    }

    /**
     * The first line is formatted with the player's name. accept force-completes the briefing
     * phase, moving the quest to battle_grunt, and onDialogueEnded then queues the shadow battle.
     */
    private static void registerXiaoYaoIncidentDialogue() {
        DialogueTreeBuilder builder = DialogueTreeBuilder.create(XIAOYAO5_INCIDENT_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"));
        builder.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.xiaoyao_incident_help", DialogueText.DialogueArg.playerName()), dialogueId("xiaoyao_incident_help"))
                .delay(1800)
                .autoNext("explain_1");
        builder.node("explain_1")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.xiaoyao_incident_explain_1"), dialogueId("xiaoyao_incident_explain_1"))
                .delay(2200)
                .autoNext("explain_2");
        builder.node("explain_2")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.xiaoyao_incident_explain_2"), dialogueId("xiaoyao_incident_explain_2"))
                .delay(4000)
                .autoNext("request");
        builder.node("request")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.xiaoyao_incident_request"), dialogueId("xiaoyao_incident_request"))
                .choice("accept", DialogueText.translatable("dialogue.incandescentveritycore.chapter1.choice.accept.1524ecdaf86b"),
                        choice -> choice.addEvents((player, npc) -> finishXiaoYaoIncidentBriefing(player)).close());
        ArcQuestAPI.registerDialogueTree(builder.build());
    }

    /**
     * Shown after the grunt is beaten. ready hides the grunts, and onDialogueEnded calls
     * hideShadowGrunts again. The chapter1ShadowGruntsRetreated flag makes that second call do
     * nothing.
     */
    private static void registerShadowDefeatDialogue() {
        DialogueTreeBuilder builder = DialogueTreeBuilder.create(SHADOW_GRUNT_DEFEAT_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.e52ccaca0692"));
        builder.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.grunt_defeat_1"), dialogueId("grunt_defeat_1"))
                .delay(1400)
                .autoNext("return");
        builder.node("return")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.grunt_defeat_2"), dialogueId("grunt_defeat_2"))
                .choice("ready", DialogueText.translatable("dialogue.incandescentveritycore.chapter1.choice.ready.ff91e6799ed5"),
                        choice -> choice.addEvents((player, npc) -> hideShadowGrunts(player)).close());
        ArcQuestAPI.registerDialogueTree(builder.build());
    }

    /**
     * Long after-battle tree, also used as the default for XiaoYao's entity type. Its item and
     * progress callbacks (loot, compasses, depart) each check the talk_xiaoyao phase.
     */
    private static void registerXiaoYaoAfterBattleDialogue() {
        DialogueTreeBuilder builder = DialogueTreeBuilder.create(XIAOYAO5_AFTER_BATTLE_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"));

        builder.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.xiaoyao_after_battle_1"), dialogueId("xiaoyao_after_battle_1"))
                .delay(2000)
                .autoNext("thanks");
        builder.node("thanks")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.xiaoyao_after_battle_2"), dialogueId("xiaoyao_after_battle_2"))
                .delay(4200)
                .autoNext("loot");
        // The loot is granted only while talk_xiaoyao is active and only once, through the
        // receivedShadowTeamReward flag.
        builder.node("loot")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.xiaoyao_after_battle_loot"), dialogueId("xiaoyao_after_battle_loot"))
                .choice("receive_loot", DialogueText.translatable("dialogue.incandescentveritycore.chapter1.choice.receive_loot.30c51d1fcaf5"),
                        choice -> choice.addEvents((player, npc) -> giveShadowRewardOnce(player)).goTo("received_loot"));
        builder.node("received_loot")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.xiaoyao_received_shadow_loot"), dialogueId("xiaoyao_received_shadow_loot"))
                .delay(2600)
                .autoNext("gym_prompt");
        builder.node("gym_prompt")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.xiaoyao_gym_prompt"), dialogueId("xiaoyao_gym_prompt"))
                .choice("what_is_gym", DialogueText.translatable("dialogue.incandescentveritycore.chapter1.choice.what_is_gym.a4da73c5bf50"),
                        choice -> choice.goTo("gym_explain_1"));
        builder.node("gym_explain_1")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.xiaoyao_gym_explain_1"), dialogueId("xiaoyao_gym_explain_1"))
                .delay(3200)
                .autoNext("gym_explain_2");
        builder.node("gym_explain_2")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.xiaoyao_gym_explain_2"), dialogueId("xiaoyao_gym_explain_2"))
                .delay(4400)
                .autoNext("gym_explain_3");
        builder.node("gym_explain_3")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.xiaoyao_gym_explain_3"), dialogueId("xiaoyao_gym_explain_3"))
                .delay(4200)
                .autoNext("eight_gyms_1");
        builder.node("eight_gyms_1")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.xiaoyao_eight_gyms_1"), dialogueId("xiaoyao_eight_gyms_1"))
                .delay(2200)
                .autoNext("eight_gyms_2");
        builder.node("eight_gyms_2")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.xiaoyao_eight_gyms_2"), dialogueId("xiaoyao_eight_gyms_2"))
                .delay(4000)
                .autoNext("gym_leaders");
        builder.node("gym_leaders")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.xiaoyao_gym_leaders"), dialogueId("xiaoyao_gym_leaders"))
                .delay(5400)
                .autoNext("league");
        // Picking nearest unlocks the pokemon_league guide entry on the way to the next node.
        builder.node("league")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.xiaoyao_league"), dialogueId("xiaoyao_league"))
                .choice("nearest", DialogueText.translatable("dialogue.incandescentveritycore.chapter1.choice.nearest.46f94c425af8"),
                        choice -> choice.unlockGuide(CIVGuideUnlocks.id("pokemon_league").toString()).goTo("special_space_1"));
        builder.node("special_space_1")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.xiaoyao_special_space_1"), dialogueId("xiaoyao_special_space_1"))
                .delay(4800)
                .autoNext("special_space_2");
        builder.node("special_space_2")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.xiaoyao_special_space_2"), dialogueId("xiaoyao_special_space_2"))
                .delay(4400)
                .autoNext("unlock_gyms");
        builder.node("unlock_gyms")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.unlock_gyms"), dialogueId("unlock_gyms"))
                .delay(1800)
                .autoNext("overworld_1");
        builder.node("overworld_1")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.xiaoyao_overworld_1"), dialogueId("xiaoyao_overworld_1"))
                .delay(5200)
                .autoNext("overworld_2");
        builder.node("overworld_2")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.xiaoyao_overworld_2"), dialogueId("xiaoyao_overworld_2"))
                .choice("what_overworld", DialogueText.translatable("dialogue.incandescentveritycore.chapter1.choice.what_overworld.c4b105e9b685"),
                        choice -> choice.goTo("world_explain_1"));
        builder.node("world_explain_1")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.xiaoyao_world_explain_1"), dialogueId("xiaoyao_world_explain_1"))
                .delay(3600)
                .autoNext("world_explain_2");
        builder.node("world_explain_2")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.xiaoyao_world_explain_2"), dialogueId("xiaoyao_world_explain_2"))
                .delay(5000)
                .autoNext("world_explain_3");
        builder.node("world_explain_3")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.xiaoyao_world_explain_3"), dialogueId("xiaoyao_world_explain_3"))
                .delay(4000)
                .autoNext("compass");
        builder.node("compass")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.xiaoyao_compass"), dialogueId("xiaoyao_compass"))
                .delay(4200)
                .autoNext("compass_explain");
        // Both compasses are granted at this choice. finishShadowStory calls the same method
        // again, and the per-compass flags stop any duplicates.
        builder.node("compass_explain")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.xiaoyao_compass_explain"), dialogueId("xiaoyao_compass_explain"))
                .choice("receive_compass", DialogueText.translatable("dialogue.incandescentveritycore.chapter1.choice.receive_compass.2a6c3e42cb10"),
                        choice -> choice.addEvents((player, npc) -> giveTravelCompassesOnce(player)).goTo("received_compass"));
        builder.node("received_compass")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.xiaoyao_received_compass"), dialogueId("xiaoyao_received_compass"))
                .delay(3000)
                .autoNext("compass_goodbye");
        // depart runs finishShadowStory, which opens gyms and the overworld and completes the
        // final phase.
        builder.node("compass_goodbye")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.chapter1.xiaoyao_compass_goodbye"), dialogueId("xiaoyao_compass_goodbye"))
                .choice("depart", DialogueText.translatable("dialogue.incandescentveritycore.chapter1.choice.depart.949d7e1c497d"),
                        choice -> choice.addEvents((player, npc) -> finishShadowStory(player)).close());
        ArcQuestAPI.registerDialogueTree(builder.build());
    }

    /**
     * The chapter quest is gated behind the prologue quest. Its phases chain through thenGoTo, and
     * with SPECIFIC_PHASE policy the quest counts as complete once talk_xiaoyao completes.
     */
    private static void registerChapterQuest() {
        QuestBuilder builder = CIVQuestBuilder.create(CHAPTER_QUEST)
                .category(QuestCategory.ARCHON)
                .sortOrder(10)
                .acquisitionSplash(LAPILAZ_CITY_SPLASH)
                .themeColor(ChatFormatting.GOLD)
                .displayName(QuestText.translatable("quest.incandescentveritycore.chapter1.title"))
                .description(QuestText.translatable("quest.incandescentveritycore.chapter1.title"))
                .requiresQuest(ResourceLocation.parse("incandescentveritycore:prologue"))
                .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                .completionTargetPhase("talk_xiaoyao");

        // Every phase marker is placed through marker(), which raises the given foot position by
        // two blocks so the marker floats above the NPC's head.
        builder.phase(PhaseBuilder.create("meet_nurse")
                .historyImage(historyImage("meet_nurse"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.chapter1.d8e50bb284f4"))
                .description(QuestText.translatable("quest.incandescentveritycore.chapter1.ffee7c8b0bde"))
                .objective(ObjectiveBuilder.talk(NURSE_JOY_NPC_ID).display(QuestText.translatable("quest.incandescentveritycore.chapter1.9b5c4ddabcf1")))
                .thenGoTo("confront_grunt")
                .markRelatedObject(marker("marker.incandescentveritycore.chapter1.17c17fb37dcf", CIVDimensions.LAPILAZ_CITY_LEVEL_KEY, WorldUtils.nurseJoy1LapilazCity)));
        // This class advances the phase with forceCompletePhase from the incident dialogue rather
        // than by notifying its custom objective.
        builder.phase(PhaseBuilder.create("confront_grunt")
                .historyImage(historyImage("confront_grunt"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.chapter1.89bb4ba68ff5"))
                .description(QuestText.translatable("quest.incandescentveritycore.chapter1.52b6b9d2a54d"))
                .objective(ObjectiveBuilder.custom(CONFRONT_SHADOW_GRUNT_OBJECTIVE, 1).display(QuestText.translatable("quest.incandescentveritycore.chapter1.2a65bda30795")))
                .thenGoTo("talk_xiaoyao_before_battle")
                .markRelatedObject(marker("marker.incandescentveritycore.chapter1.e52ccaca0692", CIVDimensions.LAPILAZ_CITY_LEVEL_KEY, WorldUtils.shadowGrunt1LapilazCity)));
        // Completed by forceCompletePhase when the player accepts in the XiaoYao incident
        // dialogue.
        builder.phase(PhaseBuilder.create("talk_xiaoyao_before_battle")
                .historyImage(historyImage("talk_xiaoyao_before_battle"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.chapter1.560d0d497519"))
                .objective(ObjectiveBuilder.custom(HEAR_XIAOYAO_INCIDENT_OBJECTIVE, 1).display(QuestText.translatable("quest.incandescentveritycore.chapter1.6b6f843224a3")))
                .thenGoTo("battle_grunt")
                .markRelatedObject(marker("marker.incandescentveritycore.chapter1.4764f20550ca", CIVDimensions.LAPILAZ_CITY_LEVEL_KEY, WorldUtils.xiaoYao1LapilazCity)));
        // The only phase driven by notifyCustom here: handleShadowTrainerVictory sends
        // DEFEAT_SHADOW_GRUNT_OBJECTIVE when the owning player wins the multi battle.
        builder.phase(PhaseBuilder.create("battle_grunt")
                .historyImage(historyImage("battle_grunt"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.chapter1.8330ea4af854"))
                .objective(ObjectiveBuilder.custom(DEFEAT_SHADOW_GRUNT_OBJECTIVE, 1).display(QuestText.translatable("quest.incandescentveritycore.chapter1.462b6e07df02")))
                .thenGoTo("talk_xiaoyao")
                .markRelatedObject(marker("marker.incandescentveritycore.chapter1.e52ccaca0692", CIVDimensions.LAPILAZ_CITY_LEVEL_KEY, WorldUtils.shadowGrunt1LapilazCity)));
        // Final phase, with no thenGoTo. finishShadowStory force-completes it, and that completes
        // the quest under SPECIFIC_PHASE.
        builder.phase(PhaseBuilder.create("talk_xiaoyao")
                .historyImage(historyImage("talk_xiaoyao"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.chapter1.e3662492e6de"))
                .objective(ObjectiveBuilder.custom(FINISH_SHADOW_INCIDENT_OBJECTIVE, 1).display(QuestText.translatable("quest.incandescentveritycore.chapter1.b2d358f567df")))
                .markRelatedObject(marker("marker.incandescentveritycore.chapter1.4764f20550ca", CIVDimensions.LAPILAZ_CITY_LEVEL_KEY, WorldUtils.xiaoYao1LapilazCity)));

        // The mod-provided compasses are referenced by ResourceLocation rather than by item field.
        ArcQuestAPI.registerQuest(builder
                .reward(CIVQuestRewards.item(CobblemonItems.FULL_HEAL, 2))
                .reward(CIVQuestRewards.item(CobblemonItems.POTION, 5))
                .reward(CIVQuestRewards.item(CobblemonItems.GREAT_BALL, 5))
                .reward(CIVQuestRewards.item(ResourceLocation.fromNamespaceAndPath("explorerscompass", "explorerscompass"), 1))
                .reward(CIVQuestRewards.item(ResourceLocation.fromNamespaceAndPath("naturescompass", "naturescompass"), 1))
                .build());
    }

    /**
     * Adventure quest that requires the chapter quest. Each of its three phases has a one-count
     * custom objective, notified by completeEnterOverworld, completeCapturePokemon and
     * completeOverworldAnchor, each only while its own phase is active. find_anchor tracks the
     * nearest teleport anchor entity within 128 instead of a fixed position.
     */
    private static void registerOverworldJourneyQuest() {
        ArcQuestAPI.registerQuest(CIVQuestBuilder.create(OVERWORLD_JOURNEY_QUEST)
                .category(QuestCategory.ADVENTURE)
                .displayName(QuestText.translatable("quest.incandescentveritycore.overworld_journey.title"))
                .description(QuestText.translatable("quest.incandescentveritycore.chapter1.0f639f9e23ba"))
                .requiresQuest(ResourceLocation.parse(CHAPTER_QUEST))
                .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                .completionTargetPhase("find_anchor")
                .phase(PhaseBuilder.create("enter_overworld")
                        .historyImage(journeyHistoryImage("enter_overworld"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.chapter1.47d61d03a9c5"))
                        .description(QuestText.translatable("quest.incandescentveritycore.chapter1.de677deb0c8d"))
                        .objective(ObjectiveBuilder.custom(ENTER_OVERWORLD_OBJECTIVE, 1).display(QuestText.translatable("quest.incandescentveritycore.chapter1.10997816926d")))
                        .thenGoTo("capture_pokemon")
                        .markRelatedObject(marker("marker.incandescentveritycore.chapter1.9bac41aba577", CIVDimensions.LAPILAZ_CITY_LEVEL_KEY, WorldUtils.teleportAnchorLapilazCity)))
                .phase(PhaseBuilder.create("capture_pokemon")
                        .historyImage(journeyHistoryImage("capture_pokemon"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.chapter1.24a7f33e246f"))
                        .objective(ObjectiveBuilder.custom(CAPTURE_POKEMON_OBJECTIVE, 1).display(QuestText.translatable("quest.incandescentveritycore.chapter1.f509b7cdb16a")))
                        .thenGoTo("find_anchor"))
                .phase(PhaseBuilder.create("find_anchor")
                        .historyImage(journeyHistoryImage("find_anchor"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.chapter1.4572421b6dae"))
                        .description(CIVQuestBuilder.withGoldenNote(
                                QuestText.translatable("quest.incandescentveritycore.chapter1.c0505bfa93ea"),
                                "quest.incandescentveritycore.chapter1.find_anchor.note"))
                        .objective(ObjectiveBuilder.custom(FIND_OVERWORLD_ANCHOR_OBJECTIVE, 1).display(QuestText.translatable("quest.incandescentveritycore.chapter1.ae2559479781")))
                        .trackingMarker(MarkSpec.of("marker.incandescentveritycore.chapter1.overworld_anchor", new MarkableObject.EntityByTypeNearest(CIVEntities.TELEPORT_ANCHOR.get(), 128))))
                .reward(CIVQuestRewards.item(Items.DIAMOND_SHOVEL, 1))
                .reward(CIVQuestRewards.item(Items.DIAMOND_HOE, 1))
                .reward(CIVQuestRewards.item(Items.DIAMOND_PICKAXE, 1))
                .reward(CIVQuestRewards.item(Items.DIAMOND_AXE, 1))
                .reward(CIVQuestRewards.item(ResourceLocation.fromNamespaceAndPath("artifacts", "digging_claws"), 1))
                .build());
    }

    /**
     * Accepts the chapter quest unless it is already active or completed, starts the city tour
     * side quest, and refreshes which quest entities this player can see.
     */
    public static void startChapterQuest(ServerPlayer player) {
        acceptIfNeeded(player, CHAPTER_QUEST);
        CIVFacilityAdventureQuestSetup.startLapilazTourQuest(player);
        CIVQuestEntityVisibility.refresh(player);
    }

    public static void startOverworldJourneyQuest(ServerPlayer player) {
        acceptIfNeeded(player, OVERWORLD_JOURNEY_QUEST);
    }

    /**
     * Phase probes used by other code to decide NPC behaviour. Each returns false whenever
     * CIVQuestTracking.canProgress rejects the quest, not only when the phase has moved on.
     */
    public static boolean isHospitalQuestActive(ServerPlayer player) {
        return isPhaseActive(player, CHAPTER_QUEST, "meet_nurse");
    }

    public static boolean isShadowResultPhaseActive(ServerPlayer player) {
        return isPhaseActive(player, CHAPTER_QUEST, "talk_xiaoyao");
    }

    public static boolean isShadowBriefingPhaseActive(ServerPlayer player) {
        return isPhaseActive(player, CHAPTER_QUEST, "talk_xiaoyao_before_battle");
    }

    /**
     * Both conditions are needed. The map entry alone may survive a failed start, and the battle
     * lookup alone would also match any unrelated battle the player is in.
     */
    public static boolean isShadowBattleInProgress(ServerPlayer player) {
        return TEMPORARY_BATTLE_ACTORS.containsKey(player.getUUID()) && BattleRegistry.getBattleByParticipatingPlayer(player) != null;
    }

    public static boolean isShadowGruntTrainer(NPCEntity npc) {
        return StoryTrainerUtils.matchesClass(npc, SHADOW_GRUNT_1_TRAINER_NPC_CLASS_ID);
    }

    /**
     * Matches any of the three temporary trainer classes, while isShadowGruntTrainer matches only
     * the first grunt.
     */
    public static boolean isShadowBattleTrainer(NPCEntity npc) {
        return StoryTrainerUtils.matchesClass(npc, SHADOW_GRUNT_1_TRAINER_NPC_CLASS_ID)
                || StoryTrainerUtils.matchesClass(npc, SHADOW_GRUNT_2_BATTLE_ACTOR_NPC_CLASS_ID)
                || StoryTrainerUtils.matchesClass(npc, XIAOYAO5_BATTLE_PARTNER_NPC_CLASS_ID);
    }

    /**
     * Per-player visibility flag. hideShadowGrunts and finishShadowStory set it to false.
     */
    public static boolean shouldDisplayShadowGrunt(ServerPlayer player) {
        return CIVPlayerDataManager.displayShadowGrunt1LapilazCity.get(player);
    }

    /**
     * Picks the grunt's tree from the current phase: the incident during confront_grunt, the
     * defeat during talk_xiaoyao, and null during battle_grunt. In any other state, including
     * after the quest is finished, it returns the generic default conversation id.
     */
    public static String getShadowGruntDialogueId(ServerPlayer player) {
        if (isPhaseActive(player, CHAPTER_QUEST, "confront_grunt")) {
            return SHADOW_GRUNT_INCIDENT_DIALOGUE;
        }
        if (isShadowResultPhaseActive(player)) {
            return SHADOW_GRUNT_DEFEAT_DIALOGUE;
        }
        return isPhaseActive(player, CHAPTER_QUEST, "battle_grunt")
                ? null
                : "incandescentveritycore:npc_default_conversation";
    }

    /**
     * Allows the battle only if it has exactly one player, the NPC is one of the three temporary
     * trainer classes, the phase is battle_grunt, and the owner map links the NPC to that same
     * player. For example, a second player who engages someone else's spawned grunt gets false,
     * because the map holds the other player's UUID.
     */
    public static boolean canStartShadowTrainerBattle(BattleStartedEvent.Pre event, NPCEntity npc) {
        if (!isShadowBattleTrainer(npc) || event.getBattle().getPlayers().size() != 1) {
            return false;
        }
        ServerPlayer player = event.getBattle().getPlayers().getFirst();
        return isPhaseActive(player, CHAPTER_QUEST, "battle_grunt")
                && player.getUUID().equals(SHADOW_TRAINER_OWNERS.get(npc.getUUID()));
    }

    /**
     * Ignores battles that do not have exactly one player or that contain none of this player's
     * temporary trainers, so other Cobblemon battles are left alone.
     */
    public static void handleShadowTrainerVictory(BattleVictoryEvent event) {
        if (event.getBattle().getPlayers().size() != 1) {
            return;
        }
        ServerPlayer player = event.getBattle().getPlayers().getFirst();
        NPCEntity trainer = findOwnedShadowTrainer(player, event.getBattle().getActors());
        if (trainer == null) {
            return;
        }
        // getPlayerUUIDs is an Iterable, so it is copied into a list to be streamed. The result is
        // true if any winning actor includes this player.
        boolean playerWon = event.getWinners().stream()
                .flatMap(winner -> {
                    List<UUID> ids = new ArrayList<>();
                    winner.getPlayerUUIDs().forEach(ids::add);
                    return ids.stream();
                })
                .anyMatch(player.getUUID()::equals);
        // Cleanup and restoring visuals run whether the player won or lost, before the phase
        // check. Temporary trainers therefore never outlive the battle's end.
        cleanupShadowBattle(player.getUUID());
        restoreShadowBattleVisuals(player);
        if (!playerWon || !isPhaseActive(player, CHAPTER_QUEST, "battle_grunt")) {
            return;
        }
        // The objective needs a count of 1, so this notify normally ends battle_grunt and
        // activates talk_xiaoyao. The defeat dialogue is queued only if that move is confirmed.
        QuestEventManager.notifyCustom(player, DEFEAT_SHADOW_GRUNT_OBJECTIVE);
        if (isShadowResultPhaseActive(player)) {
            // If the grunt actor is not found, queueDialogue stores an awaiting-target entry that
            // tickPendingDialogue keeps searching for.
            queueDialogue(player, DialogueTarget.SHADOW_GRUNT, findShadowGruntActor(player), SHADOW_GRUNT_DEFEAT_DIALOGUE);
        }
    }

    /**
     * Fleeing only tears down the temporary battle. No objective is notified and no new battle is
     * queued, so the phase stays battle_grunt.
     */
    public static void handleShadowTrainerFled(BattleFledEvent event) {
        // The player entity lookup can return null (for example, an offline player), so that case
        // is checked before the owner lookup.
        ServerPlayer player = event.getPlayer().getEntity();
        if (player == null || findOwnedShadowTrainer(player, event.getBattle().getActors()) == null) {
            return;
        }
        cleanupShadowBattle(player.getUUID());
        restoreShadowBattleVisuals(player);
    }

    /**
     * Chains the scripted scenes from the id of the dialogue that just ended. Each branch also
     * checks the phase, which shows whether the dialogue's choice actually advanced the quest.
     */
    public static void onDialogueEnded(DialogueEndedEvent event) {
        ServerPlayer player = event.getPlayer();
        if (SHADOW_GRUNT_INCIDENT_DIALOGUE.equals(event.getDialogueId()) && isShadowBriefingPhaseActive(player)) {
            queueTargetDialogue(player, DialogueTarget.XIAOYAO5, XIAOYAO5_INCIDENT_DIALOGUE);
        } else if (XIAOYAO5_INCIDENT_DIALOGUE.equals(event.getDialogueId()) && isPhaseActive(player, CHAPTER_QUEST, "battle_grunt")) {
            queueShadowBattle(player, findShadowGruntActor(player));
        } else if (SHADOW_GRUNT_DEFEAT_DIALOGUE.equals(event.getDialogueId()) && isShadowResultPhaseActive(player)) {
            hideShadowGrunts(player);
            queueTargetDialogue(player, DialogueTarget.XIAOYAO5, XIAOYAO5_AFTER_BATTLE_DIALOGUE);
        }
    }

    /**
     * Pending dialogue is processed before the pending battle within the same tick. The battle
     * tick also waits while any dialogue is open.
     */
    public static void tickPlayer(ServerPlayer player) {
        tickPendingDialogue(player);
        tickPendingBattle(player);
    }

    public static void completeEnterOverworld(ServerPlayer player) {
        notifyPhaseObjective(player, OVERWORLD_JOURNEY_QUEST, "enter_overworld", ENTER_OVERWORLD_OBJECTIVE);
    }

    public static void completeCapturePokemon(ServerPlayer player) {
        // Only counts in the vanilla overworld dimension and during the capture_pokemon phase. The
        // tools are granted before the notify and are once-only through receivedOverworldTools.
        if (!Level.OVERWORLD.equals(player.level().dimension()) || !isPhaseActive(player, OVERWORLD_JOURNEY_QUEST, "capture_pokemon")) {
            return;
        }
        giveOverworldToolsOnce(player);
        QuestEventManager.notifyCustom(player, CAPTURE_POKEMON_OBJECTIVE);
    }

    /**
     * Drops both queued entries and discards any temporary trainers. Hidden story actors are
     * restored only when a battle had actually been set up, which is what cleanupShadowBattle's
     * return value reports.
     */
    public static void cleanupPlayer(ServerPlayer player) {
        UUID playerId = player.getUUID();
        PENDING_DIALOGUES.remove(playerId);
        PENDING_BATTLES.remove(playerId);
        boolean hadBattleActors = cleanupShadowBattle(playerId);
        if (hadBattleActors) {
            restoreShadowBattleVisuals(player);
        }
    }

    public static void completeOverworldAnchor(ServerPlayer player) {
        notifyPhaseObjective(player, OVERWORLD_JOURNEY_QUEST, "find_anchor", FIND_OVERWORLD_ANCHOR_OBJECTIVE);
    }

    /**
     * Gives the gift again as a safety net, since the flag keeps it once-only, then
     * force-completes meet_nurse. The scream dialogue is queued only if the quest really moved on
     * to confront_grunt.
     */
    private static void finishHospitalTutorial(ServerPlayer player) {
        if (!isHospitalQuestActive(player)) {
            return;
        }
        giveHospitalRewardOnce(player);
        QuestProgressHandler.forceCompletePhase(player, CHAPTER_QUEST, "meet_nurse");
        if (isPhaseActive(player, CHAPTER_QUEST, "confront_grunt")) {
            queueTargetDialogue(player, DialogueTarget.XIAOYAO5, XIAOYAO5_SCREAM_DIALOGUE);
        }
    }

    /**
     * The flag is set after both items are handed over. Items that do not fit in the inventory are
     * dropped at the player's feet by giveItem.
     */
    private static void giveHospitalRewardOnce(ServerPlayer player) {
        if (CIVPlayerDataManager.receivedHospitalTutorialReward.get(player)) {
            return;
        }
        giveItem(player, new ItemStack(CobblemonItems.SUPER_POTION));
        giveItem(player, new ItemStack(CobblemonItems.REVIVE));
        CIVPlayerDataManager.receivedHospitalTutorialReward.markTrue(player);
    }

    private static void finishShadowGruntConfrontation(ServerPlayer player) {
        if (isPhaseActive(player, CHAPTER_QUEST, "confront_grunt")) {
            QuestProgressHandler.forceCompletePhase(player, CHAPTER_QUEST, "confront_grunt");
        }
    }

    private static void finishXiaoYaoIncidentBriefing(ServerPlayer player) {
        if (isShadowBriefingPhaseActive(player)) {
            QuestProgressHandler.forceCompletePhase(player, CHAPTER_QUEST, "talk_xiaoyao_before_battle");
        }
    }

    /**
     * Runs its effects once per player. It sets the retreated flag, turns off both grunt display
     * flags, puffs smoke at both grunt spots, plays a blast sound, and then refreshes entity
     * visibility so the grunts disappear.
     */
    private static void hideShadowGrunts(ServerPlayer player) {
        if (CIVPlayerDataManager.chapter1ShadowGruntsRetreated.get(player)) {
            return;
        }
        CIVPlayerDataManager.chapter1ShadowGruntsRetreated.markTrue(player);
        CIVPlayerDataManager.displayShadowGrunt1LapilazCity.markFalse(player);
        CIVPlayerDataManager.displayShadowGrunt2LapilazCity.markFalse(player);
        ServerLevel level = player.serverLevel();
        for (BlockPos pos : List.of(WorldUtils.shadowGrunt1LapilazCity, WorldUtils.shadowGrunt2LapilazCity)) {
            // Uses the usual sendParticles argument order. The smoke is centred on the block and
            // one block up, with 28 particles spread 0.45/0.65/0.45 and speed 0.04.
            level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, 28, 0.45, 0.65, 0.45, 0.04);
        }
        // A null player argument sends the sound to every nearby player, including this one.
        level.playSound(null, WorldUtils.shadowGrunt1LapilazCity, SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS, 0.9F, 0.7F);
        CIVQuestEntityVisibility.refresh(player);
    }

    /**
     * Runs only during talk_xiaoyao. XIAOYAO5_AFTER_BATTLE_DIALOGUE is the bound dialogue of
     * XiaoYao's entity type, so this can be reached from any conversation. The flags are
     * idempotent and the compasses are once-only.
     */
    private static void finishShadowStory(ServerPlayer player) {
        if (!isShadowResultPhaseActive(player)) {
            return;
        }
        CIVPlayerDataManager.canEnterGyms.markTrue(player);
        CIVPlayerDataManager.canEnterOverworld.markTrue(player);
        giveTravelCompassesOnce(player);
        // The grunt display flags are cleared here too, because the bound after-battle dialogue
        // can be finished without the defeat dialogue ever running hideShadowGrunts.
        CIVPlayerDataManager.displayXiaoYao5LapilazCity.markFalse(player);
        CIVPlayerDataManager.displayShadowGrunt1LapilazCity.markFalse(player);
        CIVPlayerDataManager.displayShadowGrunt2LapilazCity.markFalse(player);
        if (isPhaseActive(player, CHAPTER_QUEST, "talk_xiaoyao")) {
            QuestProgressHandler.forceCompletePhase(player, CHAPTER_QUEST, "talk_xiaoyao");
        }
    }

    /**
     * Requires both the talk_xiaoyao phase and an unset receivedShadowTeamReward flag.
     */
    private static void giveShadowRewardOnce(ServerPlayer player) {
        if (!isShadowResultPhaseActive(player) || CIVPlayerDataManager.receivedShadowTeamReward.get(player)) {
            return;
        }
        giveItem(player, new ItemStack(CobblemonItems.FULL_HEAL, 2));
        giveItem(player, new ItemStack(CobblemonItems.POTION, 5));
        giveItem(player, new ItemStack(CobblemonItems.GREAT_BALL, 5));
        CIVPlayerDataManager.receivedShadowTeamReward.markTrue(player);
    }

    /**
     * The two compasses have separate flags, so if one was granted earlier only the other is
     * handed out now.
     */
    private static void giveTravelCompassesOnce(ServerPlayer player) {
        if (!isShadowResultPhaseActive(player)) {
            return;
        }
        if (!CIVPlayerDataManager.receivedStructureCompass.get(player)) {
            giveRegistryItem(player, ResourceLocation.fromNamespaceAndPath("explorerscompass", "explorerscompass"), 1);
            CIVPlayerDataManager.receivedStructureCompass.markTrue(player);
        }
        if (!CIVPlayerDataManager.receivedNatureCompass.get(player)) {
            giveRegistryItem(player, ResourceLocation.fromNamespaceAndPath("naturescompass", "naturescompass"), 1);
            CIVPlayerDataManager.receivedNatureCompass.markTrue(player);
        }
    }

    /**
     * Called from completeCapturePokemon. The flag keeps the four diamond tools and the digging
     * claws to a single grant per player.
     */
    private static void giveOverworldToolsOnce(ServerPlayer player) {
        if (CIVPlayerDataManager.receivedOverworldTools.get(player)) {
            return;
        }
        giveItem(player, new ItemStack(Items.DIAMOND_SHOVEL));
        giveItem(player, new ItemStack(Items.DIAMOND_HOE));
        giveItem(player, new ItemStack(Items.DIAMOND_PICKAXE));
        giveItem(player, new ItemStack(Items.DIAMOND_AXE));
        giveRegistryItem(player, ResourceLocation.fromNamespaceAndPath("artifacts", "digging_claws"), 1);
        CIVPlayerDataManager.receivedOverworldTools.markTrue(player);
    }

    /**
     * The item registry returns AIR for an unknown id. In that case the error is logged and
     * nothing is given, instead of handing out an empty stack.
     */
    private static void giveRegistryItem(ServerPlayer player, ResourceLocation id, int count) {
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == Items.AIR) {
            CIVCoreMod.LOGGER.error("[Lapilaz] Reward item is not registered: {}", id);
            return;
        }
        giveItem(player, new ItemStack(item, count));
    }

    /**
     * Reaches the party through reflection: getParty(ServerPlayer) on Cobblemon's storage object,
     * then heal() on the result. Any reflective failure is logged and swallowed, so a dialogue
     * choice or battle setup carries on without healing. It is package-private and is also called
     * before the shadow battle.
     */
    static void healParty(ServerPlayer player) {
        try {
            Object storage = Cobblemon.INSTANCE.getStorage();
            Object party = storage.getClass().getMethod("getParty", ServerPlayer.class).invoke(storage, player);
            party.getClass().getMethod("heal").invoke(party);
        } catch (ReflectiveOperationException e) {
            CIVCoreMod.LOGGER.error("[Lapilaz] Failed to heal {}'s party", player.getName().getString(), e);
        }
    }

    /**
     * Aims the story camera at the block's centre point instead of at an entity.
     */
    private static void focusCamera(ServerPlayer player, BlockPos pos) {
        Vec3 center = pos.getCenter();
        PacketDistributor.sendToPlayer(player,
                new StoryCameraPositionFocusPacket(center.x, center.y, center.z, 24));
    }

    /**
     * Public entry that queues the battle only during battle_grunt. With no grunt in reach it
     * stores an unfocused awaiting entry. Otherwise it focuses the camera now and starts the
     * countdown of CAMERA_DIALOGUE_DELAY_TICKS.
     */
    public static void queueShadowBattle(ServerPlayer player, Entity npc) {
        if (!isPhaseActive(player, CHAPTER_QUEST, "battle_grunt")) {
            return;
        }
        if (npc == null) {
            PENDING_BATTLES.putIfAbsent(player.getUUID(), PendingBattle.awaitingTarget());
            return;
        }
        focusEntity(player, npc);
        PENDING_BATTLES.putIfAbsent(player.getUUID(), new PendingBattle(npc.getUUID(), CAMERA_DIALOGUE_DELAY_TICKS, true));
    }

    /**
     * Per-tick state machine for the queued battle. It drops the entry once the phase is over,
     * waits while any dialogue or battle is open, finds the grunt, refocuses when needed, counts
     * down, and then tries to start. Example: an entry queued with 28 remaining ticks goes down to
     * 1 over 27 ticks, and the start is attempted on the 28th tick.
     */
    private static void tickPendingBattle(ServerPlayer player) {
        UUID playerId = player.getUUID();
        PendingBattle pending = PENDING_BATTLES.get(playerId);
        if (pending == null) {
            return;
        }
        if (!isPhaseActive(player, CHAPTER_QUEST, "battle_grunt")) {
            // The two-argument remove and the three-argument replace only act if the entry is
            // still this exact record, so an entry replaced by another path in the meantime is not
            // lost.
            PENDING_BATTLES.remove(playerId, pending);
            return;
        }
        // Returning here does not use up any countdown, so the battle begins only after the
        // dialogue or battle has ended and the full remaining delay has run.
        if (DialogueSessionManager.INSTANCE.isInDialogue(player)) {
            return;
        }
        if (BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
            return;
        }
        Entity npc = null;
        if (pending.entityId() != null) {
            Entity entity = player.serverLevel().getEntity(pending.entityId());
            // The stored UUID is used only if it still resolves to the chapter-1 grunt actor in
            // the player's current level. Otherwise a fresh search runs.
            if (entity instanceof AbstractStoryDialogueActorEntity candidate
                    && candidate.getRole() == StoryDialogueActorRole.CHAPTER_1_SHADOW_GRUNT) {
                npc = candidate;
            }
        }
        if (npc == null) {
            npc = findShadowGruntActor(player);
        }
        if (npc == null) {
            // Without a grunt the entry resets to awaiting, with a null entity and unfocused, so
            // the next tick searches again.
            PENDING_BATTLES.replace(playerId, pending, PendingBattle.awaitingTarget());
            return;
        }
        // A first sighting or a different grunt entity causes a refocus, and the countdown
        // restarts at CAMERA_DIALOGUE_DELAY_TICKS.
        if (!pending.focused() || !npc.getUUID().equals(pending.entityId())) {
            focusEntity(player, npc);
            PENDING_BATTLES.replace(playerId, pending, new PendingBattle(npc.getUUID(), CAMERA_DIALOGUE_DELAY_TICKS, true));
            return;
        }
        if (pending.remainingTicks() > 1) {
            PENDING_BATTLES.replace(playerId, pending, pending.tick());
            return;
        }
        // Over the level cap, the pending battle is removed rather than retried.
        if (!StoryTrainerUtils.isPlayerTeamWithinRctLevelCap(player)) {
            PENDING_BATTLES.remove(playerId, pending);
            return;
        }
        // On success the entry is cleared. On failure retry() keeps the target and focus and sets
        // 10 ticks. For example, 10 counts down to 1 over nine ticks, and the next attempt comes
        // on the tenth tick.
        if (startShadowBattle(player, npc)) {
            PENDING_BATTLES.remove(playerId, pending);
        } else {
            retryBattle(playerId, pending);
        }
    }

    private static void retryBattle(UUID playerId, PendingBattle pending) {
        PENDING_BATTLES.replace(playerId, pending, pending.retry());
    }

    /**
     * Set-up order matters. It checks the level cap and conflicting dialogues, hides the dialogue
     * actors, spawns the three trainers, records them, fills their parties, locks interaction and
     * teleports the player, and only then starts the battle. Every failure after the actors are
     * hidden undoes what was done so far and returns false so the caller retries.
     */
    private static boolean startShadowBattle(ServerPlayer player, Entity npc) {
        if (!StoryTrainerUtils.isPlayerTeamWithinRctLevelCap(player)) {
            return false;
        }
        XiaoYao5Entity xiaoYaoVisual = findXiaoYao5(player);
        ShadowGrunt2Entity secondGruntVisual = findShadowGrunt2(player);
        // Refuses to start while another player is in a dialogue with the grunt actor or either
        // visual actor, so hiding them does not cut that conversation.
        if (isInDialogueWithAnotherPlayer(player, npc, xiaoYaoVisual, secondGruntVisual)) {
            return false;
        }
        if (!StoryTrainerUtils.hideDialogueActorsDuringBattle(player, npc, xiaoYaoVisual, secondGruntVisual)) {
            return false;
        }
        // Each trainer is spawned at its story position with a level hint of 10 and registered in
        // SHADOW_TRAINER_OWNERS under this player.
        NPCEntity xiaoYao = spawnTemporaryBattleTrainer(player,
                XIAOYAO5_BATTLE_PARTNER_NPC_CLASS_ID, WorldUtils.xiaoYao1LapilazCity, 10);
        NPCEntity firstGrunt = spawnTemporaryBattleTrainer(player,
                SHADOW_GRUNT_1_TRAINER_NPC_CLASS_ID, WorldUtils.shadowGrunt1LapilazCity, 10);
        NPCEntity secondGrunt = spawnTemporaryBattleTrainer(player,
                SHADOW_GRUNT_2_BATTLE_ACTOR_NPC_CLASS_ID, WorldUtils.shadowGrunt2LapilazCity, 10);
        // If any spawn fails, the ones that succeeded are discarded here. cleanupShadowBattle then
        // also sweeps anything left in the owner map before the hidden actors are restored.
        if (xiaoYao == null || firstGrunt == null || secondGrunt == null) {
            if (xiaoYao != null) {
                xiaoYao.discard();
            }
            if (firstGrunt != null) {
                firstGrunt.discard();
            }
            if (secondGrunt != null) {
                secondGrunt.discard();
            }
            cleanupShadowBattle(player.getUUID());
            StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
            return false;
        }
        // Recorded before the parties are configured, so that cleanupShadowBattle can discard all
        // three if any later step fails.
        TEMPORARY_BATTLE_ACTORS.put(player.getUUID(), new TemporaryBattleActors(xiaoYao, firstGrunt, secondGrunt));
        // The partner uses a team built for this player. Each grunt gets a single level 10
        // Pokémon: ekans for the first and rattata for the second.
        List<Pokemon> xiaoYaoTeam = CIVXiaoYaoTeams.lapilazPartner(player);
        List<Pokemon> firstGruntTeam = List.of(createPokemon("ekans", 10));
        List<Pokemon> secondGruntTeam = List.of(createPokemon("rattata", 10));
        NPCPartyStore xiaoYaoParty = configureParty(xiaoYao, xiaoYaoTeam);
        NPCPartyStore firstGruntParty = configureParty(firstGrunt, firstGruntTeam);
        NPCPartyStore secondGruntParty = configureParty(secondGrunt, secondGruntTeam);
        if (xiaoYaoParty == null || firstGruntParty == null || secondGruntParty == null) {
            cleanupShadowBattle(player.getUUID());
            StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
            return false;
        }
        // The player's party is fully healed right before the fight. The partner gets skill 3 and
        // the grunts skill 2, and advanced battle gimmicks are turned off for all three.
        healParty(player);
        xiaoYao.setSkill(3);
        firstGrunt.setSkill(2);
        secondGrunt.setSkill(2);
        StoryTrainerUtils.applyGimmickRules(xiaoYao, StoryTrainerUtils.GymBattleGimmicks.NO_ADVANCED_GIMMICKS);
        StoryTrainerUtils.applyGimmickRules(firstGrunt, StoryTrainerUtils.GymBattleGimmicks.NO_ADVANCED_GIMMICKS);
        StoryTrainerUtils.applyGimmickRules(secondGrunt, StoryTrainerUtils.GymBattleGimmicks.NO_ADVANCED_GIMMICKS);
        // Locks interaction with the story actor, all three temporary trainers and both visuals
        // for this player, so clicks during the battle cannot start dialogues with them.
        NpcInteractionLockManager.lock(player.getUUID(), npc, xiaoYao, firstGrunt, secondGrunt, xiaoYaoVisual, secondGruntVisual);
        // Moves the player to the fixed battle spot (-10.5, 6.0, 9.5) in the city level, with
        // firstGrunt passed to the helper as well.
        StoryTrainerUtils.teleportPlayerForBattle(player, -10.5, 6.0, 9.5, firstGrunt);
        // Starts the multi battle with the player's team size 6 and Full Restore items disallowed.
        // If it fails to start, the temporary trainers are discarded and the visuals restored
        // before returning false.
        if (!StoryTrainerUtils.startMultiBattle(player, 6,
                new StoryTrainerUtils.MultiBattleTrainer(xiaoYao, xiaoYaoTeam, "entity.incandescentveritycore.xiao_yao", 10),
                new StoryTrainerUtils.MultiBattleTrainer(firstGrunt, firstGruntTeam, "entity.incandescentveritycore.shadow_grunt", 10),
                new StoryTrainerUtils.MultiBattleTrainer(secondGrunt, secondGruntTeam, "entity.incandescentveritycore.shadow_grunt", 10),
                "Lapilaz Shadow Team multi battle",
                StoryTrainerUtils.BattleItemPolicy.NO_FULL_RESTORE)) {
            cleanupShadowBattle(player.getUUID());
            restoreShadowBattleVisuals(player);
            return false;
        }
        return true;
    }

    private static NPCPartyStore configureParty(NPCEntity npc, List<Pokemon> pokemon) {
        return StoryTrainerUtils.configureParty(npc, pokemon, "Lapilaz Shadow Team multi battle");
    }

    /**
     * Returns null when the NPC class is not registered, which startShadowBattle handles as a
     * failed spawn. The yaw is chosen by class id, and any id other than the partner or the first
     * grunt gets the second grunt's yaw.
     */
    private static NPCEntity spawnTemporaryBattleTrainer(ServerPlayer player, ResourceLocation npcClassId, BlockPos pos, int levelHint) {
        NPCClass npcClass = NPCClasses.getByIdentifier(npcClassId);
        if (npcClass == null) {
            CIVCoreMod.LOGGER.error("[Lapilaz] Missing temporary battle NPC class: {}", npcClassId);
            return null;
        }
        float yaw = XIAOYAO5_BATTLE_PARTNER_NPC_CLASS_ID.equals(npcClassId)
                ? WorldUtils.xiaoYao1LapilazCityYaw
                : SHADOW_GRUNT_1_TRAINER_NPC_CLASS_ID.equals(npcClassId)
                ? WorldUtils.shadowGrunt1LapilazCityYaw
                : WorldUtils.shadowGrunt2LapilazCityYaw;
        return StoryTrainerUtils.spawnOwnedTemporaryBattleTrainer(
                player, npcClassId, pos, yaw, levelHint, SHADOW_TRAINER_OWNERS);
    }

    /**
     * Checks every other player in the owner's level. An open session whose entity network id
     * matches any given non-null entity counts as a conflict.
     */
    private static boolean isInDialogueWithAnotherPlayer(ServerPlayer owner, Entity... entities) {
        for (ServerPlayer player : owner.serverLevel().players()) {
            if (player.getUUID().equals(owner.getUUID())) {
                continue;
            }
            DialogueSession session = DialogueSessionManager.INSTANCE.getSession(player);
            if (session == null) {
                continue;
            }
            for (Entity entity : entities) {
                if (entity != null && session.getEntityId() == entity.getId()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Prefers the owned first-grunt trainer and falls back to any owned trainer of the three
     * classes. Both searches require the owner map to point at this player, so another player's
     * spawned trainers are never matched.
     */
    private static NPCEntity findOwnedShadowTrainer(ServerPlayer player, Iterable<?> actors) {
        NPCEntity grunt = StoryTrainerUtils.findNpcTrainer(actors, npc ->
                isShadowGruntTrainer(npc) && player.getUUID().equals(SHADOW_TRAINER_OWNERS.get(npc.getUUID())));
        return grunt != null
                ? grunt
                : StoryTrainerUtils.findNpcTrainer(actors, npc ->
                isShadowBattleTrainer(npc) && player.getUUID().equals(SHADOW_TRAINER_OWNERS.get(npc.getUUID())));
    }

    /**
     * Removes the record and discards whichever of the three trainers are still alive. It then
     * asks the helper to discard every trainer still mapped to this player in
     * SHADOW_TRAINER_OWNERS. The return value is true only if a record existed.
     */
    private static boolean cleanupShadowBattle(UUID playerId) {
        TemporaryBattleActors actors = TEMPORARY_BATTLE_ACTORS.remove(playerId);
        if (actors != null) {
            if (actors.xiaoYao().isAlive()) {
                actors.xiaoYao().discard();
            }
            if (actors.firstGrunt().isAlive()) {
                actors.firstGrunt().discard();
            }
            if (actors.secondGrunt().isAlive()) {
                actors.secondGrunt().discard();
            }
        }
        StoryTrainerUtils.discardOwnedTemporaryTrainers(SHADOW_TRAINER_OWNERS, playerId);
        return actors != null;
    }

    /**
     * Shows the hidden dialogue actors again and refreshes quest-based entity visibility, so the
     * display flags decide what the player sees afterwards.
     */
    private static void restoreShadowBattleVisuals(ServerPlayer player) {
        StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
        CIVQuestEntityVisibility.refresh(player);
    }

    private static Pokemon createPokemon(String speciesPath, int level) {
        return CIVStoryTrainerTeams.create(speciesPath, level);
    }

    /**
     * Resolves the target entity now. If none is found, the request is still queued and searched
     * for each tick.
     */
    private static void queueTargetDialogue(ServerPlayer player, DialogueTarget target, String dialogueId) {
        queueDialogue(player, target, findDialogueTarget(player, target), dialogueId);
    }

    /**
     * A found entity gets the camera focus at once and a full countdown. A missing entity gets an
     * unfocused awaiting entry. Either way any previously queued dialogue for this player is
     * replaced.
     */
    private static void queueDialogue(ServerPlayer player, DialogueTarget target, Entity entity, String dialogueId) {
        if (entity == null) {
            PENDING_DIALOGUES.put(player.getUUID(), PendingDialogue.awaitingTarget(target, dialogueId));
            return;
        }
        focusEntity(player, entity);
        PENDING_DIALOGUES.put(player.getUUID(),
                new PendingDialogue(target, entity.getUUID(), dialogueId, CAMERA_DIALOGUE_DELAY_TICKS, true));
    }

    /**
     * Same state machine as the battle tick, but driven by the dialogue id. An entry that
     * isQuestPendingDialogueRelevant rejects is dropped, and the wait resumes once the player's
     * own dialogue closes.
     */
    private static void tickPendingDialogue(ServerPlayer player) {
        UUID playerId = player.getUUID();
        PendingDialogue pending = PENDING_DIALOGUES.get(playerId);
        if (pending == null) {
            return;
        }
        if (!isPendingDialogueRelevant(player, pending.dialogueId())) {
            PENDING_DIALOGUES.remove(playerId, pending);
            return;
        }
        if (DialogueSessionManager.INSTANCE.isInDialogue(player)) {
            return;
        }
        // The stored entity is looked up by UUID only in the player's current level. If it is not
        // found, the finder for the target type searches again.
        Entity entity = pending.entityId() == null ? null : player.serverLevel().getEntity(pending.entityId());
        if (entity == null) {
            entity = findDialogueTarget(player, pending.target());
        }
        if (entity == null) {
            // awaitTarget clears the entity and focus, so the next found entity triggers a fresh
            // focus and a full countdown.
            PENDING_DIALOGUES.replace(playerId, pending, pending.awaitTarget());
            return;
        }
        if (!pending.focused() || !entity.getUUID().equals(pending.entityId())) {
            focusEntity(player, entity);
            PENDING_DIALOGUES.replace(playerId, pending, pending.focus(entity.getUUID()));
            return;
        }
        if (pending.remainingTicks() > 1) {
            PENDING_DIALOGUES.replace(playerId, pending, pending.tick());
            return;
        }
        // A failed start, for example because interaction is locked or the tree id is not
        // registered, retries after 10 ticks and keeps the same entity and focus.
        if (startDialogue(player, entity, pending.dialogueId())) {
            PENDING_DIALOGUES.remove(playerId, pending);
        } else {
            PENDING_DIALOGUES.replace(playerId, pending, pending.retry());
        }
    }

    /**
     * Returns null outside the city dimension. Inside it, returns the alive XiaoYao5Entity nearest
     * to her story spot within the search box, or null if there is none.
     */
    private static XiaoYao5Entity findXiaoYao5(ServerPlayer player) {
        if (!CIVDimensions.LAPILAZ_CITY_LEVEL_KEY.equals(player.level().dimension())) {
            return null;
        }
        Vec3 target = WorldUtils.xiaoYao1LapilazCity.getCenter();
        return player.serverLevel().getEntitiesOfClass(
                        XiaoYao5Entity.class,
                        storySearchArea(WorldUtils.xiaoYao1LapilazCity),
                        Entity::isAlive).stream()
                .min(Comparator.comparingDouble(entity -> entity.position().distanceToSqr(target)))
                .orElse(null);
    }

    /**
     * Same search as findXiaoYao5, around the second grunt's story spot.
     */
    private static ShadowGrunt2Entity findShadowGrunt2(ServerPlayer player) {
        if (!CIVDimensions.LAPILAZ_CITY_LEVEL_KEY.equals(player.level().dimension())) {
            return null;
        }
        Vec3 target = WorldUtils.shadowGrunt2LapilazCity.getCenter();
        return player.serverLevel().getEntitiesOfClass(
                        ShadowGrunt2Entity.class,
                        storySearchArea(WorldUtils.shadowGrunt2LapilazCity),
                        Entity::isAlive).stream()
                .min(Comparator.comparingDouble(entity -> entity.position().distanceToSqr(target)))
                .orElse(null);
    }

    /**
     * Searches for the chapter-1 grunt role within 48 blocks through the shared helper. Each
     * successful lookup also resets the actor's home to the first grunt's position.
     */
    private static AbstractStoryDialogueActorEntity findShadowGruntActor(ServerPlayer player) {
        AbstractStoryDialogueActorEntity actor = StoryDialogueActorUtils.find(
                player, StoryDialogueActorRole.CHAPTER_1_SHADOW_GRUNT, 48.0D);
        if (actor != null) {
            actor.updateHome(WorldUtils.shadowGrunt1LapilazCity);
        }
        return actor;
    }

    /**
     * AABB.ofSize takes full edge lengths, so the box reaches 12 blocks each way horizontally and
     * 6 blocks up and down from the block's centre.
     */
    private static AABB storySearchArea(BlockPos center) {
        return AABB.ofSize(center.getCenter(), 24.0D, 12.0D, 24.0D);
    }

    private static Entity findDialogueTarget(ServerPlayer player, DialogueTarget target) {
        return switch (target) {
            case XIAOYAO5 -> findXiaoYao5(player);
            case SHADOW_GRUNT -> findShadowGruntActor(player);
        };
    }

    /**
     * Covers exactly the four ids this class queues and ties each to the phase in which it makes
     * sense. Any other id returns false, so the entry would be dropped on its first tick.
     */
    private static boolean isPendingDialogueRelevant(ServerPlayer player, String dialogueId) {
        if (XIAOYAO5_SCREAM_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, CHAPTER_QUEST, "confront_grunt");
        }
        if (XIAOYAO5_INCIDENT_DIALOGUE.equals(dialogueId)) {
            return isShadowBriefingPhaseActive(player);
        }
        if (SHADOW_GRUNT_DEFEAT_DIALOGUE.equals(dialogueId) || XIAOYAO5_AFTER_BATTLE_DIALOGUE.equals(dialogueId)) {
            return isShadowResultPhaseActive(player);
        }
        return false;
    }

    /**
     * Focuses the camera by network entity id, so the client follows the entity if it moves.
     */
    private static void focusEntity(ServerPlayer player, Entity entity) {
        PacketDistributor.sendToPlayer(player,
                new StoryCameraFocusPacket(entity.getId(), 24));
    }

    /**
     * Returns false when the player is locked out of interacting with this entity, when the tree
     * is not registered, or when the session manager returns no session. The caller treats all
     * three the same way and retries.
     */
    private static boolean startDialogue(ServerPlayer player, Entity entity, String dialogueId) {
        if (NpcInteractionLockManager.isInteractionBlocked(player, entity)) {
            return false;
        }
        DialogueTree tree = ArcQuestAPI.getDialogueTree(dialogueId);
        if (tree == null) {
            return false;
        }
        return DialogueSessionManager.INSTANCE.startDialogue(player, entity, dialogueId, new DialogueContext()) != null;
    }

    /**
     * Sends the objective only while the named phase is active, so repeated calls after the phase
     * has moved on do nothing.
     */
    private static void notifyPhaseObjective(ServerPlayer player, String questId, String phaseId, ResourceLocation objective) {
        if (isPhaseActive(player, questId, phaseId)) {
            QuestEventManager.notifyCustom(player, objective);
        }
    }

    private static boolean isQuestActive(ServerPlayer player, String questId) {
        return CIVQuestTracking.canProgress(player, questId);
    }

    /**
     * Checks CIVQuestTracking.canProgress first, then the player's active quest data. A missing
     * active quest record returns false instead of throwing.
     */
    private static boolean isPhaseActive(ServerPlayer player, String questId, String phaseId) {
        if (!CIVQuestTracking.canProgress(player, questId)) {
            return false;
        }
        QuestRuntimeData quest = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(questId);
        return quest != null && quest.isPhaseActive(phaseId);
    }

    /**
     * Accepts only if the quest is neither active nor completed, so calling the start methods more
     * than once has no further effect.
     */
    private static void acceptIfNeeded(ServerPlayer player, String questId) {
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        if (!data.isQuestActive(questId) && !data.isQuestCompleted(questId)) {
            QuestProgressHandler.acceptQuest(player, questId);
        }
    }

    /**
     * Minecraft's addItem shrinks the stack by what it managed to insert and returns false if
     * anything is left. The remainder is then dropped as an item entity near the player.
     */
    private static void giveItem(ServerPlayer player, ItemStack stack) {
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
    }

    /**
     * Example: a foot position of (10, 64, 5) gives a marker at (10, 66, 5) in the given
     * dimension.
     */
    private static MarkSpec marker(String label, ResourceKey<Level> dimension, BlockPos footPos) {
        return MarkSpec.of(label, new MarkableObject.DimensionPos(dimension, footPos.getX(), footPos.getY() + 2, footPos.getZ()));
    }

    /**
     * Example: historyImage("battle_grunt") points at
     * textures/quest/history_image/main/chapter1_lapilaz_city/battle_grunt.png in the
     * incandescentveritycore namespace.
     */
    private static ResourceLocation historyImage(String phaseId) {
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "textures/quest/history_image/main/chapter1_lapilaz_city/" + phaseId + ".png");
    }

    /**
     * Same scheme as historyImage, but under the side-quest folder of the overworld journey.
     */
    private static ResourceLocation journeyHistoryImage(String phaseId) {
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "textures/quest/history_image/side/lapilaz_overworld_journey/" + phaseId + ".png");
    }

    /**
     * Example: id("nurse_joy_heal") returns "incandescentveritycore:nurse_joy_heal".
     */
    private static String id(String path) {
        return "incandescentveritycore:" + path;
    }

    /**
     * Example: dialogueId("nurse_welcome") returns "incandescentveritycore:lapilaz_nurse_welcome".
     */
    private static String dialogueId(String path) {
        return id("lapilaz_" + path);
    }

    /**
     * Chooses which finder findDialogueTarget uses when a queued dialogue has no live entity.
     */
    private enum DialogueTarget {
        XIAOYAO5,
        SHADOW_GRUNT
    }

    /**
     * Immutable step of the pending-dialogue state machine. Every transition builds a new record,
     * so the conditional map replace can detect whether another path changed the entry in between.
     */
    private record PendingDialogue(DialogueTarget target, java.util.UUID entityId,
                                   String dialogueId, int remainingTicks, boolean focused) {
        /**
         * The unfocused state with no entity. The 10 ticks are never counted down here, because
         * finding an entity switches the entry to focus() first.
         */
        private static PendingDialogue awaitingTarget(DialogueTarget target, String dialogueId) {
            return new PendingDialogue(target, null, dialogueId, 10, false);
        }

        private PendingDialogue awaitTarget() {
            return new PendingDialogue(target, null, dialogueId, 10, false);
        }

        /**
         * Moves to the focused state for the given entity with a full camera-delay countdown.
         */
        private PendingDialogue focus(java.util.UUID entityId) {
            return new PendingDialogue(target, entityId, dialogueId, CIVChapter1Setup.CAMERA_DIALOGUE_DELAY_TICKS, true);
        }

        /**
         * Counts down one tick and keeps everything else.
         */
        private PendingDialogue tick() {
            return new PendingDialogue(target, entityId, dialogueId, remainingTicks - 1, focused);
        }

        /**
         * Keeps the entity and focus but sets a 10-tick wait before the next start attempt.
         */
        private PendingDialogue retry() {
            return new PendingDialogue(target, entityId, dialogueId, 10, focused);
        }
    }

    /**
     * Battle counterpart of PendingDialogue without a target or dialogue id, since the only target
     * is the chapter-1 grunt actor.
     */
    private record PendingBattle(
            java.util.UUID entityId, int remainingTicks, boolean focused) {
        private static PendingBattle awaitingTarget() {
            return new PendingBattle(null, 10, false);
        }

        private PendingBattle tick() {
            return new PendingBattle(entityId, remainingTicks - 1, focused);
        }

        private PendingBattle retry() {
            return new PendingBattle(entityId, 10, focused);
        }
    }

    /**
     * The three spawned trainers of one player's battle, kept so cleanupShadowBattle can discard
     * them directly.
     */
    private record TemporaryBattleActors(NPCEntity xiaoYao, NPCEntity firstGrunt, NPCEntity secondGrunt) {
    }
}
