/*
 * Builds the second half of the prologue quest. It registers nine dialogue trees with ArcQuestAPI,
 * binds two entity types to trees, and appends eight chained quest phases to a QuestBuilder
 * supplied by the caller. Dialogue choices call back into the private finish, reveal and give
 * methods here. Those methods check the player's active phase, hand out items, flip per-player
 * display flags in CIVPlayerDataManager, and report talk or custom objectives through
 * QuestEventManager so the quest moves on. register must run before the start methods, since they
 * look trees up by id. Item gifts are guarded by per-player flags, so a repeated choice or call
 * does not give a second copy.
 */
package com.garlania.civ.quest.prologue;

import com.cobblemon.mod.common.CobblemonItems;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.CIVEntities;
import com.garlania.civ.entity.XiaoYao2Entity;
import com.garlania.civ.guide.CIVGuideUnlocks;
import com.garlania.civ.item.CIVItems;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.util.cobblemon.StoryTrainerUtils;
import com.garlania.civ.worldgen.CIVDimensions;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.dialogue.api.DialogueContext;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.api.DialogueTree;
import org.arcadia.arc_quest.dialogue.builder.DialogueTreeBuilder;
import org.arcadia.arc_quest.dialogue.registry.DialogueRegistry;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSessionManager;
import org.arcadia.arc_quest.quest.api.QuestText;
import org.arcadia.arc_quest.quest.builder.ObjectiveBuilder;
import org.arcadia.arc_quest.quest.builder.PhaseBuilder;
import org.arcadia.arc_quest.quest.builder.QuestBuilder;
import org.arcadia.arc_quest.quest.tracking.QuestEventManager;
import org.arcadia.arc_quest.questmarker.api.MarkSpec;
import org.arcadia.arc_quest.questmarker.api.MarkableObject;

/**
 * Every member is static. Per-player state lives in CIVPlayerDataManager flags and in the quest
 * system, not in this class.
 */
public final class CIVPrologueContinuationSetup {
    /**
     * Custom objective of the enter_lapilaz phase, which needs one report. completeEnterLapilaz
     * sends that report, and only while that phase is active.
     */
    public static final ResourceLocation ENTER_LAPILAZ_OBJECTIVE =
            ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "enter_lapilaz_city");
    /**
     * Custom objective of the defeat_zorua phase, built with a required count of 1. This class
     * only declares it and builds the phase with it; nothing here reports it.
     */
    public static final ResourceLocation DEFEAT_DITTO_OBJECTIVE =
            ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "defeat_or_capture_zorua");
    /**
     * Custom objective of the battle_xiaoyao3 phase, also needing a single report. No method in
     * this class reports it.
     */
    public static final ResourceLocation DEFEAT_XIAOYAO_TRAINER_OBJECTIVE =
            ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "defeat_xiaoyao_trainer");
    /**
     * NPC class id that isXiaoYao3Trainer passes to StoryTrainerUtils.matchesClass to tell whether
     * an NPCEntity is XiaoYao3's trainer.
     */
    public static final ResourceLocation XIAOYAO3_TRAINER_NPC_CLASS_ID =
            ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "xiao_yao_3_research_institute");

    /**
     * Dialogue tree ids. Each one is passed to DialogueTreeBuilder.create in exactly one register
     * method, and the same string is later used to start, bind or look up that tree.
     */
    public static final String DOCTOR3_POKEDEX_DIALOGUE = "incandescentveritycore:doctor3_pokedex";
    public static final String XIAOYAO2_DIALOGUE = "incandescentveritycore:xiaoyao2_meet";
    public static final String XIAOYAO3_WARNING_DIALOGUE = "incandescentveritycore:xiaoyao3_warning";
    public static final String XIAOYAO3_DIALOGUE = "incandescentveritycore:xiaoyao3_after_zorua";
    public static final String XIAOYAO3_VICTORY_DIALOGUE = "incandescentveritycore:xiaoyao3_trainer_victory";
    public static final String XIAOYAO3_DEFAULT_DIALOGUE = "incandescentveritycore:xiaoyao3_default";
    public static final String XIAOYAO4_FINAL_LAB_DIALOGUE = "incandescentveritycore:xiaoyao4_final_lab";
    public static final String DITTO_CHALLENGE_DIALOGUE = "incandescentveritycore:zorua_challenge";
    public static final String DITTO_RESULT_DIALOGUE = "incandescentveritycore:zorua_result";
    /**
     * Node names inside XIAOYAO3_WARNING_DIALOGUE. The goTo choices use these constants, so the
     * chain from start to recognize to reveal stays linked even if a value changes.
     */
    public static final String XIAOYAO3_RECOGNIZE_DITTO_NODE = "recognize_zorua";
    public static final String XIAOYAO3_REVEAL_DITTO_NODE = "reveal_zorua";
    /**
     * Name of the only node of DITTO_CHALLENGE_DIALOGUE.
     */
    public static final String DITTO_CHALLENGE_START_NODE = "start";

    /**
     * NPC ids parsed into ResourceLocations for talk objectives and for notifyTalk reports. A
     * phase's talk objective and the report meant to finish it use the same constant, so the two
     * ids always match.
     */
    private static final String DOCTOR3_NPC_ID = "incandescentveritycore:prof_garlania_3";
    private static final String XIAOYAO2_NPC_ID = "incandescentveritycore:xiao_yao_2";
    private static final String XIAOYAO3_NPC_ID = "incandescentveritycore:xiao_yao_3";
    private static final String XIAOYAO4_NPC_ID = "incandescentveritycore:xiao_yao_4";

    private CIVPrologueContinuationSetup() {
    }

    /**
     * Registers all nine trees, then logs once. It must run before startDittoResultDialogue, which
     * fetches its tree by id and silently does nothing when the tree is absent.
     */
    public static void register() {
        registerDoctor3PokedexDialogue();
        registerXiaoYao2Dialogue();
        registerXiaoYao3WarningDialogue();
        registerXiaoYao3Dialogue();
        registerXiaoYao3VictoryDialogue();
        registerXiaoYao3DefaultDialogue();
        registerXiaoYao4FinalLabDialogue();
        registerDittoChallengeDialogue();
        registerDittoResultDialogue();
        CIVCoreMod.LOGGER.info("[Prologue] Continuation dialogues registered");
    }

    /**
     * Binds the XiaoYao2 and XiaoYao4 entity types to their trees in DialogueRegistry. XiaoYao3 is
     * not bound here; its tree is chosen per player by getXiaoYao3DialogueId, because XiaoYao3
     * uses several trees.
     */
    public static void bindNpcEntities() {
        DialogueRegistry.INSTANCE.bindEntity(CIVEntities.XIAO_YAO_2_RESEARCH_INSTITUTE.get(), XIAOYAO2_DIALOGUE);
        DialogueRegistry.INSTANCE.bindEntity(CIVEntities.XIAO_YAO_4_RESEARCH_INSTITUTE.get(), XIAOYAO4_FINAL_LAB_DIALOGUE);
    }

    /**
     * One-node tree. Its only choice hands the scene to
     * CIVPrologueBattleHandler.focusAndQueueXiaoYao3Warning and closes. It does not report the
     * meet_xiaoyao2 talk objective; that report comes from revealDitto at the end of the warning
     * tree.
     */
    private static void registerXiaoYao2Dialogue() {
        DialogueTreeBuilder builder = DialogueTreeBuilder.create(XIAOYAO2_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"));
        builder.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.xiaoyao2_suspicious"), id("xiaoyao2_suspicious"))
                .choice(
                        "notice_impostor",
                        DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.choice.notice_impostor.9b7a3bd1dbc6"),
                        choice -> choice.addEvents((player, npc) -> CIVPrologueBattleHandler.focusAndQueueXiaoYao3Warning(player)).close()
                );
        // The built tree is stored under XIAOYAO2_DIALOGUE, the same id bindNpcEntities gives the
        // XiaoYao2 entity type.
        ArcQuestAPI.registerDialogueTree(builder.build());
    }

    /**
     * Three nodes linked by "……" choices that do nothing but move on. The last choice runs
     * revealDitto and then closes. revealDitto is where meet_xiaoyao2 completes and the battle
     * Ditto is spawned.
     */
    private static void registerXiaoYao3WarningDialogue() {
        DialogueTreeBuilder builder = DialogueTreeBuilder.create(XIAOYAO3_WARNING_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"));
        // The warning line receives the player's name as its translation argument, through
        // DialogueArg.playerName.
        builder.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.xiaoyao3_warning", DialogueText.DialogueArg.playerName()), id("xiaoyao3_warning"))
                .choice("continue_warning", DialogueText.literal("……"), choice -> choice.goTo(XIAOYAO3_RECOGNIZE_DITTO_NODE));
        builder.node(XIAOYAO3_RECOGNIZE_DITTO_NODE)
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.xiaoyao3_recognize"), id("xiaoyao3_recognize"))
                .choice("continue_reveal", DialogueText.literal("……"), choice -> choice.goTo(XIAOYAO3_REVEAL_DITTO_NODE));
        builder.node(XIAOYAO3_REVEAL_DITTO_NODE)
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.xiaoyao3_reveal_ditto"), id("xiaoyao3_reveal_ditto"))
                .choice("reveal_it", DialogueText.literal("……"), choice -> choice.addEvents((player, npc) -> revealDitto(player)).close());
        ArcQuestAPI.registerDialogueTree(builder.build());
    }

    /**
     * Auto-advancing monologue. Each of the first four nodes waits its delay and then autoNext
     * moves on without player input. Only challenge_2 waits for a choice.
     */
    private static void registerXiaoYao3Dialogue() {
        DialogueTreeBuilder builder = DialogueTreeBuilder.create(XIAOYAO3_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"));
        builder.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.xiaoyao3_ditto_1"), id("xiaoyao3_ditto_1"))
                .delay(2800)
                .autoNext("zorua_history");
        builder.node("zorua_history")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.xiaoyao3_ditto_2"), id("xiaoyao3_ditto_2"))
                .delay(3000)
                .autoNext("failed_catches");
        builder.node("failed_catches")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.xiaoyao3_ditto_3"), id("xiaoyao3_ditto_3"))
                .delay(2400)
                .autoNext("challenge_1");
        builder.node("challenge_1")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.xiaoyao3_challenge_1"), id("xiaoyao3_challenge_1"))
                .delay(3600)
                .autoNext("challenge_2");
        // notifyTalk with XIAOYAO3_NPC_ID is the report the talk_xiaoyao3 phase's talk objective
        // waits for. Accepting the challenge therefore moves the quest into battle_xiaoyao3 before
        // the tree closes.
        builder.node("challenge_2")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.xiaoyao3_challenge_2"), id("xiaoyao3_challenge_2"))
                .choice("challenge_accepted", DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.choice.challenge_accepted.40a822db8792"), choice -> choice.notifyTalk(XIAOYAO3_NPC_ID).close());
        ArcQuestAPI.registerDialogueTree(builder.build());
    }

    /**
     * Longest XiaoYao3 tree, shown after the trainer battle. Its auto-advancing runs are broken by
     * three choices: wait, receive_half and finish. startXiaoYaoVictoryDialogue and
     * getXiaoYao3DialogueId open it only during talk_xiaoyao3_after_battle.
     */
    private static void registerXiaoYao3VictoryDialogue() {
        DialogueTreeBuilder builder = DialogueTreeBuilder.create(XIAOYAO3_VICTORY_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"));
        builder.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.xiaoyao3_victory", DialogueText.DialogueArg.playerName()), id("xiaoyao3_victory"))
                .delay(1700)
                .autoNext("understand");
        builder.node("understand")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.xiaoyao3_understand"), id("xiaoyao3_understand"))
                .delay(3400)
                .autoNext("bond_1");
        builder.node("bond_1")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.xiaoyao3_bond_1"), id("xiaoyao3_bond_1"))
                .delay(3000)
                .autoNext("bond_2");
        builder.node("bond_2")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.xiaoyao3_bond_2"), id("xiaoyao3_bond_2"))
                .delay(2000)
                .autoNext("gifted");
        builder.node("gifted")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.xiaoyao3_gifted"), id("xiaoyao3_gifted"))
                .delay(2600)
                .autoNext("return_lab");
        // First branch point. The wait choice has no side effect and only jumps to worried_1.
        builder.node("return_lab")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.xiaoyao3_return_lab"), id("xiaoyao3_return_lab"))
                .choice("wait", DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.choice.wait.4f7153091161"), choice -> choice.goTo("worried_1"));
        builder.node("worried_1")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.xiaoyao3_worried_1"), id("xiaoyao3_worried_1"))
                .delay(3400)
                .autoNext("worried_2");
        builder.node("worried_2")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.xiaoyao3_worried_2"), id("xiaoyao3_worried_2"))
                .delay(3400)
                .autoNext("thinking_1");
        builder.node("thinking_1")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.xiaoyao3_thinking_1"), id("xiaoyao3_thinking_1"))
                .delay(1000)
                .autoNext("thinking_2");
        // This node passes a plain literal string instead of a translation key, so it shows the
        // same text in every language.
        builder.node("thinking_2")
                .say("...", id("xiaoyao3_thinking_2"))
                .delay(1000)
                .autoNext("idea");
        builder.node("idea")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.xiaoyao3_idea"), id("xiaoyao3_idea"))
                .delay(1000)
                .autoNext("give");
        // receive_half gives the half Love Ball immediately. finishXiaoYaoVictoryDialogue calls
        // giveHalfLoveBallOnce again at the end, where the receivedHalfLoveBall flag turns the
        // second call into a no-op. A player who closes the session after this choice still has
        // the ball.
        builder.node("give")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.xiaoyao3_give"), id("xiaoyao3_give"))
                .choice(
                        "receive_half",
                        DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.choice.receive_half.30c51d1fcaf5"),
                        choice -> choice.addEvents((player, npc) -> giveHalfLoveBallOnce(player)).goTo("received")
                );
        // speaker replaces the tree's npc label for this node, so the line is credited to a
        // different speaker key than the rest of the tree.
        builder.node("received")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.xiaoyao3_received"), id("xiaoyao3_received"))
                .delay(2000)
                .autoNext("unusable");
        builder.node("unusable")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.xiaoyao3_unusable"), id("xiaoyao3_unusable"))
                .delay(2800)
                .autoNext("proof");
        builder.node("proof")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.xiaoyao3_proof"), id("xiaoyao3_proof"))
                .delay(4400)
                .autoNext("keep");
        builder.node("keep")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.xiaoyao3_keep"), id("xiaoyao3_keep"))
                .delay(1400)
                .autoNext("goodbye");
        // The finish choice runs finishXiaoYaoVictoryDialogue. That method returns at once unless
        // talk_xiaoyao3_after_battle is still active, so a repeated finish does not report the
        // talk twice.
        builder.node("goodbye")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.xiaoyao3_goodbye"), id("xiaoyao3_goodbye"))
                .choice(
                        "finish",
                        DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.choice.finish.f6efb1b4af88"),
                        choice -> choice.addEvents((player, npc) -> finishXiaoYaoVictoryDialogue(player)).close()
                );
        ArcQuestAPI.registerDialogueTree(builder.build());
    }

    /**
     * Fallback tree that getXiaoYao3DialogueId returns when none of its phase checks match. It is
     * built in one chain because it has a single node with a closing choice.
     */
    private static void registerXiaoYao3DefaultDialogue() {
        DialogueTree tree = DialogueTreeBuilder.create(XIAOYAO3_DEFAULT_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.xiaoyao3_default"), id("xiaoyao3_default"))
                .choice("bye", DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.choice.bye.819e0344d88f"), choice -> choice.close())
                .build();
        ArcQuestAPI.registerDialogueTree(tree);
    }

    /**
     * Doctor's tree for the talk_doctor3_final phase. receive_pokedex calls givePokedexOnce and
     * then moves to the received node. continue_after_pokedex runs finishFinalDoctorDialogue
     * through a method reference, since that method already takes the player and entity pair.
     */
    private static void registerDoctor3PokedexDialogue() {
        DialogueTreeBuilder builder = DialogueTreeBuilder.create(DOCTOR3_POKEDEX_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"));
        builder.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.doctor3_final_greeting", DialogueText.DialogueArg.playerName()), id("doctor3_final_greeting"))
                .delay(1100)
                .autoNext("battle_result");
        builder.node("battle_result")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.doctor3_battle_result"), id("doctor3_battle_result"))
                .delay(3200)
                .autoNext("experience_1");
        builder.node("experience_1")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.doctor3_experience_1"), id("doctor3_experience_1"))
                .delay(2200)
                .autoNext("experience_2");
        builder.node("experience_2")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.doctor3_experience_2"), id("doctor3_experience_2"))
                .delay(2800)
                .autoNext("pokedex_gift_1");
        builder.node("pokedex_gift_1")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.doctor3_pokedex_gift_1", DialogueText.DialogueArg.playerName()), id("doctor3_pokedex_gift_1"))
                .delay(3200)
                .autoNext("pokedex_gift_2");
        builder.node("pokedex_gift_2")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.doctor3_pokedex_gift_2"), id("doctor3_pokedex_gift_2"))
                .delay(2000)
                .autoNext("pokedex_info_1");
        builder.node("pokedex_info_1")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.doctor3_pokedex_info_1"), id("doctor3_pokedex_info_1"))
                .delay(2400)
                .autoNext("pokedex_info_2");
        builder.node("pokedex_info_2")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.doctor3_pokedex_info_2"), id("doctor3_pokedex_info_2"))
                .delay(3400)
                .autoNext("xiaoyao_pokedex");
        builder.node("xiaoyao_pokedex")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.doctor3_xiaoyao_pokedex"), id("doctor3_xiaoyao_pokedex"))
                .delay(2600)
                .autoNext("rare_data_1");
        builder.node("rare_data_1")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.doctor3_rare_data_1"), id("doctor3_rare_data_1"))
                .delay(4600)
                .autoNext("rare_data_2");
        // The Pokedex is given when this choice is picked, before received_pokedex shows. Closing
        // the session here leaves the gift in place but reports no talk.
        builder.node("rare_data_2")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.doctor3_rare_data_2"), id("doctor3_rare_data_2"))
                .choice(
                        "receive_pokedex",
                        DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.choice.receive_pokedex.180fff6ec8c1"),
                        choice -> choice.addEvents((player, npc) -> givePokedexOnce(player)).goTo("received_pokedex")
                );
        // Credited to the same alternate speaker as XiaoYao3's received node. Its closing choice
        // is the step that reports the doctor talk.
        builder.node("received_pokedex")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.doctor3_received_pokedex"), id("doctor3_received_pokedex"))
                .choice(
                        "continue_after_pokedex",
                        DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.choice.continue_after_pokedex.1fc1afc5c55e"),
                        choice -> choice.addEvents(CIVPrologueContinuationSetup::finishFinalDoctorDialogue).close()
                );
        ArcQuestAPI.registerDialogueTree(builder.build());
    }

    /**
     * Tree bound to the XiaoYao4 entity type. receive_balls gives ten Poke Balls at most once, and
     * finish_prologue runs finishXiaoYao4Dialogue, which reports the talk and unlocks Lapilaz.
     */
    private static void registerXiaoYao4FinalLabDialogue() {
        DialogueTreeBuilder builder = DialogueTreeBuilder.create(XIAOYAO4_FINAL_LAB_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"));
        builder.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.xiaoyao4_pokedex", DialogueText.DialogueArg.playerName()), id("xiaoyao4_pokedex"))
                .delay(1800)
                .autoNext("same");
        builder.node("same")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.xiaoyao4_same"), id("xiaoyao4_same"))
                .delay(2000)
                .autoNext("gift");
        // The ball gift is tied to this choice, and finishXiaoYao4Dialogue repeats it under the
        // same flag, so exactly one batch is handed out.
        builder.node("gift")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.xiaoyao4_gift"), id("xiaoyao4_gift"))
                .choice(
                        "receive_balls",
                        DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.choice.receive_balls.30c51d1fcaf5"),
                        choice -> choice.addEvents((player, npc) -> givePokeBallsOnce(player)).goTo("received")
                );
        builder.node("received")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.xiaoyao4_received"), id("xiaoyao4_received"))
                .delay(1600)
                .autoNext("happy");
        builder.node("happy")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.xiaoyao4_happy"), id("xiaoyao4_happy"))
                .delay(3000)
                .autoNext("travel");
        builder.node("travel")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.xiaoyao4_travel"), id("xiaoyao4_travel"))
                .delay(2800)
                .autoNext("catch");
        builder.node("catch")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.xiaoyao4_catch"), id("xiaoyao4_catch"))
                .delay(3600)
                .autoNext("where");
        builder.node("where")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.xiaoyao4_where"), id("xiaoyao4_where"))
                .delay(2800)
                .autoNext("lapilaz");
        // The player's name is passed to this line again, as in the start node.
        builder.node("lapilaz")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.xiaoyao4_lapilaz", DialogueText.DialogueArg.playerName()), id("xiaoyao4_lapilaz"))
                .delay(1800)
                .autoNext("stay");
        builder.node("stay")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.xiaoyao4_stay"), id("xiaoyao4_stay"))
                .choice(
                        "finish_prologue",
                        DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.choice.finish_prologue.3aaede758c2c"),
                        choice -> choice.addEvents((player, npc) -> finishXiaoYao4Dialogue(player)).close()
                );
        ArcQuestAPI.registerDialogueTree(builder.build());
    }

    /**
     * Single node with no choice, built in one chain. startDittoChallengeDialogue opens it with
     * the Ditto entity as the session's entity.
     */
    private static void registerDittoChallengeDialogue() {
        DialogueTree tree = DialogueTreeBuilder.create(DITTO_CHALLENGE_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.2a1c5a471a0d"))
                .node(DITTO_CHALLENGE_START_NODE)
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.ditto_revealed"), id("ditto_revealed"))
                .build();
        ArcQuestAPI.registerDialogueTree(tree);
    }

    /**
     * Started without an entity by startDittoResultDialogue. Its choices only jump between nodes
     * or close, so this tree changes no quest state, flag or inventory.
     */
    private static void registerDittoResultDialogue() {
        DialogueTreeBuilder builder = DialogueTreeBuilder.create(DITTO_RESULT_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.2a1c5a471a0d"));
        builder.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.ditto_result_1"), id("ditto_result_1"))
                .delay(2200)
                .autoNext("join");
        builder.node("join")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.ditto_result_2"), id("ditto_result_2"))
                .choice("welcome", DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.choice.welcome.50a0b0ec4d7f"), choice -> choice.goTo("joined"));
        builder.node("joined")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.ditto_joined"), id("ditto_joined"))
                .choice("finish", DialogueText.translatable("dialogue.incandescentveritycore.prologue_continuation.choice.finish.91afb00d63c9"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(builder.build());
    }

    /**
     * Appends eight phases, each naming the next with thenGoTo: meet_xiaoyao2, defeat_zorua,
     * talk_xiaoyao3, battle_xiaoyao3, talk_xiaoyao3_after_battle, talk_doctor3_final,
     * talk_xiaoyao4 and enter_lapilaz. The last phase has no thenGoTo. Talk objectives wait for a
     * notifyTalk with the matching NPC id, and custom objectives wait for one notifyCustom. Every
     * marker sits two blocks above a WorldUtils position in the research institute dimension;
     * defeat_zorua uses the block west of XiaoYao2. Three phases grant guide entries when they
     * complete: pokedex, catching_pokemon and cobbledollars.
     */
    public static void appendPhases(QuestBuilder builder) {
        builder
                .phase(PhaseBuilder.create("meet_xiaoyao2")
                        .historyImage(CIVPrologueSetup.historyImage("meet_xiaoyao2"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.prologue_continuation.fd6401e4f722"))
                        .description(QuestText.translatable("quest.incandescentveritycore.prologue_continuation.8227a2a3489d"))
                        .objective(ObjectiveBuilder.talk(ResourceLocation.parse(XIAOYAO2_NPC_ID))
                                .display(QuestText.translatable("quest.incandescentveritycore.prologue_continuation.fd6401e4f722")))
                        .thenGoTo("defeat_zorua")
                        .markRelatedObject(marker("marker.incandescentveritycore.prologue_continuation.4764f20550ca", WorldUtils.xiaoYao2ResearchInstitute))
                )
                .phase(PhaseBuilder.create("defeat_zorua")
                        .historyImage(CIVPrologueSetup.historyImage("defeat_zorua"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.prologue_continuation.f0c176282ffe"))
                        .objective(ObjectiveBuilder.custom(DEFEAT_DITTO_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.prologue_continuation.f8f0ac5f48cd")))
                        .thenGoTo("talk_xiaoyao3")
                        .markRelatedObject(marker("marker.incandescentveritycore.prologue_continuation.2a1c5a471a0d", WorldUtils.xiaoYao2ResearchInstitute.west()))
                )
                .phase(PhaseBuilder.create("talk_xiaoyao3")
                        .historyImage(CIVPrologueSetup.historyImage("talk_xiaoyao3"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.prologue_continuation.06352410b693"))
                        .objective(ObjectiveBuilder.talk(ResourceLocation.parse(XIAOYAO3_NPC_ID))
                                .display(QuestText.translatable("quest.incandescentveritycore.prologue_continuation.69248e8104b5")))
                        .thenGoTo("battle_xiaoyao3")
                        .markRelatedObject(marker("marker.incandescentveritycore.prologue_continuation.4764f20550ca", WorldUtils.xiaoYao3ResearchInstitute))
                )
                .phase(PhaseBuilder.create("battle_xiaoyao3")
                        .historyImage(CIVPrologueSetup.historyImage("battle_xiaoyao3"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.prologue_continuation.a50708b68c2b"))
                        .objective(ObjectiveBuilder.custom(DEFEAT_XIAOYAO_TRAINER_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.prologue_continuation.f62190823d54")))
                        .thenGoTo("talk_xiaoyao3_after_battle")
                        .markRelatedObject(marker("marker.incandescentveritycore.prologue_continuation.4764f20550ca", WorldUtils.xiaoYao3ResearchInstitute))
                )
                .phase(PhaseBuilder.create("talk_xiaoyao3_after_battle")
                        .historyImage(CIVPrologueSetup.historyImage("talk_xiaoyao3_after_battle"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.prologue_continuation.06352410b693"))
                        .objective(ObjectiveBuilder.talk(ResourceLocation.parse(XIAOYAO3_NPC_ID))
                                .display(QuestText.translatable("quest.incandescentveritycore.prologue_continuation.c0c0db628463")))
                        .thenGoTo("talk_doctor3_final")
                        .markRelatedObject(marker("marker.incandescentveritycore.prologue_continuation.4764f20550ca", WorldUtils.xiaoYao3ResearchInstitute))
                )
                .phase(PhaseBuilder.create("talk_doctor3_final")
                        .historyImage(CIVPrologueSetup.historyImage("talk_doctor3_final"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.prologue_continuation.70dc490a3db0"))
                        .description(QuestText.translatable("quest.incandescentveritycore.prologue_continuation.ce208b4389ef"))
                        .objective(ObjectiveBuilder.talk(ResourceLocation.parse(DOCTOR3_NPC_ID))
                                .display(QuestText.translatable("quest.incandescentveritycore.prologue_continuation.249de5e29e3a")))
                        .grantGuideOnComplete(CIVGuideUnlocks.id("pokedex"))
                        .thenGoTo("talk_xiaoyao4")
                        .markRelatedObject(marker("marker.incandescentveritycore.prologue_continuation.1c68887aa085", WorldUtils.profGarlania3ResearchInstitute))
                )
                .phase(PhaseBuilder.create("talk_xiaoyao4")
                        .historyImage(CIVPrologueSetup.historyImage("talk_xiaoyao4"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.prologue_continuation.06352410b693"))
                        .objective(ObjectiveBuilder.talk(ResourceLocation.parse(XIAOYAO4_NPC_ID))
                                .display(QuestText.translatable("quest.incandescentveritycore.prologue_continuation.06352410b693")))
                        .grantGuideOnComplete(CIVGuideUnlocks.id("catching_pokemon"))
                        .thenGoTo("enter_lapilaz")
                        .markRelatedObject(marker("marker.incandescentveritycore.prologue_continuation.4764f20550ca", WorldUtils.xiaoYao4ResearchInstitute))
                )
                .phase(PhaseBuilder.create("enter_lapilaz")
                        .historyImage(CIVPrologueSetup.historyImage("enter_lapilaz"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.prologue_continuation.bd2482e5065c"))
                        .description(QuestText.translatable("quest.incandescentveritycore.prologue_continuation.74f2f5cc8f3f"))
                        .objective(ObjectiveBuilder.custom(ENTER_LAPILAZ_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.prologue_continuation.3513acc1d510")))
                        .grantGuideOnComplete(CIVGuideUnlocks.id("cobbledollars"))
                        .markRelatedObject(markerDim("marker.incandescentveritycore.prologue_continuation.9bac41aba577", CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY, WorldUtils.teleportAnchorResearchInstitute))
                );
    }

    /**
     * Delegates directly to CIVPrologueSetup.isPhaseActive with the given phase id. The XiaoYao3
     * and reveal paths use this name.
     */
    public static boolean isMeetXiaoYaoPhaseActive(ServerPlayer player, String phaseId) {
        return CIVPrologueSetup.isPhaseActive(player, phaseId);
    }

    /**
     * Performs the same check as isMeetXiaoYaoPhaseActive. The doctor and XiaoYao4 finish methods
     * use this name.
     */
    public static boolean isFinalLabPhaseActive(ServerPlayer player, String phaseId) {
        return CIVPrologueSetup.isPhaseActive(player, phaseId);
    }

    /**
     * Fixed to the last phase appended by appendPhases.
     */
    public static boolean isGoToLapilazActive(ServerPlayer player) {
        return CIVPrologueSetup.isPhaseActive(player, "enter_lapilaz");
    }

    /**
     * Reports ENTER_LAPILAZ_OBJECTIVE only while enter_lapilaz is active. Calls made in any other
     * phase are dropped rather than counted toward a later phase.
     */
    public static void completeEnterLapilaz(ServerPlayer player) {
        if (!isGoToLapilazActive(player)) {
            return;
        }
        if (CIVPrologueSetup.isPhaseActive(player, "enter_lapilaz")) {
            QuestEventManager.notifyCustom(player, ENTER_LAPILAZ_OBJECTIVE);
        }
    }

    /**
     * Decides by the NPC's class id alone, not by entity type or position.
     */
    public static boolean isXiaoYao3Trainer(NPCEntity npc) {
        return StoryTrainerUtils.matchesClass(npc, XIAOYAO3_TRAINER_NPC_CLASS_ID);
    }

    /**
     * Chooses XiaoYao3's tree from the player's phase, checked in this order. The warning tree
     * needs both meet_xiaoyao2 and the prologueRealXiaoYaoRevealed flag. Next come talk_xiaoyao3,
     * then the after-battle phase. During battle_xiaoyao3 the method returns null, so callers must
     * handle having no tree. Example: a player in meet_xiaoyao2 without the flag fails the first
     * test, matches no later phase, and gets XIAOYAO3_DEFAULT_DIALOGUE.
     */
    public static String getXiaoYao3DialogueId(ServerPlayer player) {
        if (isMeetXiaoYaoPhaseActive(player, "meet_xiaoyao2") && CIVPlayerDataManager.prologueRealXiaoYaoRevealed.get(player)) {
            return XIAOYAO3_WARNING_DIALOGUE;
        }
        if (isMeetXiaoYaoPhaseActive(player, "talk_xiaoyao3")) {
            return XIAOYAO3_DIALOGUE;
        }
        if (isMeetXiaoYaoPhaseActive(player, "talk_xiaoyao3_after_battle")) {
            return XIAOYAO3_VICTORY_DIALOGUE;
        }
        return isMeetXiaoYaoPhaseActive(player, "battle_xiaoyao3") ? null : XIAOYAO3_DEFAULT_DIALOGUE;
    }

    /**
     * Opens the one-line challenge tree with the Ditto entity as the session's entity and a fresh
     * context.
     */
    public static void startDittoChallengeDialogue(ServerPlayer player, PokemonEntity ditto) {
        startDialogue(player, ditto, DITTO_CHALLENGE_DIALOGUE);
    }

    /**
     * Looks the tree up by id and starts it with no entity. If register has not run, the tree is
     * null and the call does nothing, without an error or a log line.
     */
    public static void startDittoResultDialogue(ServerPlayer player) {
        DialogueTree tree = ArcQuestAPI.getDialogueTree(DITTO_RESULT_DIALOGUE);
        if (tree != null) {
            DialogueSessionManager.INSTANCE.startDialogue(player, tree);
        }
    }

    /**
     * Ignores the call unless the player is in talk_xiaoyao3_after_battle, so it cannot replay the
     * victory scene in a later phase.
     */
    public static void startXiaoYaoVictoryDialogue(ServerPlayer player, Entity npc) {
        if (isMeetXiaoYaoPhaseActive(player, "talk_xiaoyao3_after_battle")) {
            startDialogue(player, npc, XIAOYAO3_VICTORY_DIALOGUE);
        }
    }

    /**
     * Closing step of the victory tree. It gives the half Love Ball if the earlier choice did not.
     * It clears the XiaoYao3 display flag and sets the doctor and XiaoYao4 display flags. Last, it
     * reports the XiaoYao3 talk, which completes talk_xiaoyao3_after_battle and leads to
     * talk_doctor3_final. The flags change before the report, so they are already set when the
     * next phase begins.
     */
    private static void finishXiaoYaoVictoryDialogue(ServerPlayer player) {
        if (!isMeetXiaoYaoPhaseActive(player, "talk_xiaoyao3_after_battle")) {
            return;
        }
        giveHalfLoveBallOnce(player);
        CIVPlayerDataManager.displayXiaoYao3ResearchInstitute.markFalse(player);
        CIVPlayerDataManager.displayProfGarlania3ResearchInstitute.markTrue(player);
        CIVPlayerDataManager.displayXiaoYao4ResearchInstitute.markTrue(player);
        QuestEventManager.notifyTalk(player, ResourceLocation.parse(XIAOYAO3_NPC_ID));
    }

    /**
     * Reports the doctor talk and then checks the phase again. Only if the quest has already moved
     * to talk_xiaoyao4 does it ask CIVPrologueBattleHandler to focus the player and queue the
     * XiaoYao4 dialogue. If the quest has not advanced, nothing is queued.
     */
    private static void finishFinalDoctorDialogue(ServerPlayer player, Entity doctor) {
        if (!isFinalLabPhaseActive(player, "talk_doctor3_final")) {
            return;
        }
        QuestEventManager.notifyTalk(player, ResourceLocation.parse(DOCTOR3_NPC_ID));
        if (isFinalLabPhaseActive(player, "talk_xiaoyao4")) {
            CIVPrologueBattleHandler.focusAndQueueXiaoYao4Dialogue(player);
        }
    }

    /**
     * Gives the Poke Balls and reports the XiaoYao4 talk. If that report moved the quest into
     * enter_lapilaz, it sets canEnterLapilazCity, so the city flag is set only once the final
     * phase is running.
     */
    private static void finishXiaoYao4Dialogue(ServerPlayer player) {
        if (!isFinalLabPhaseActive(player, "talk_xiaoyao4")) {
            return;
        }
        givePokeBallsOnce(player);
        QuestEventManager.notifyTalk(player, ResourceLocation.parse(XIAOYAO4_NPC_ID));
        if (isGoToLapilazActive(player)) {
            CIVPlayerDataManager.canEnterLapilazCity.markTrue(player);
        }
    }

    /**
     * Ends the warning tree. It finds the nearest living XiaoYao2Entity, reports the meet_xiaoyao2
     * talk, and swaps the XiaoYao2 and XiaoYao3 display flags. It then shows an explosion at the
     * impostor, or at the fixed XiaoYao2 position if none was found, and finally calls
     * spawnBattleDitto. It returns early outside meet_xiaoyao2, so a second reveal spawns nothing.
     */
    private static void revealDitto(ServerPlayer player) {
        if (!isMeetXiaoYaoPhaseActive(player, "meet_xiaoyao2")) {
            return;
        }
        // inflate(128.0D) grows the player's box by 128 blocks on every side. min by squared
        // distance keeps the closest match, and orElse(null) covers the case where no living
        // XiaoYao2Entity is in range.
        XiaoYao2Entity fakeXiaoYao = player.serverLevel().getEntitiesOfClass(
                        XiaoYao2Entity.class,
                        player.getBoundingBox().inflate(128.0D),
                        Entity::isAlive
                ).stream()
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
        QuestEventManager.notifyTalk(player, ResourceLocation.parse(XIAOYAO2_NPC_ID));
        CIVPlayerDataManager.displayXiaoYao2ResearchInstitute.markFalse(player);
        CIVPlayerDataManager.displayXiaoYao3ResearchInstitute.markTrue(player);
        // Without an entity, the effect uses the center of the fixed block, one block up. For
        // example, a block at (10, 64, -3) gives (10.5, 65.0, -2.5). A found entity keeps its own
        // x and z, with y raised by 1.
        double x = fakeXiaoYao == null ? WorldUtils.xiaoYao2ResearchInstitute.getX() + 0.5D : fakeXiaoYao.getX();
        double y = fakeXiaoYao == null ? WorldUtils.xiaoYao2ResearchInstitute.getY() + 1.0D : fakeXiaoYao.getY() + 1.0D;
        double z = fakeXiaoYao == null ? WorldUtils.xiaoYao2ResearchInstitute.getZ() + 0.5D : fakeXiaoYao.getZ();
        ServerLevel level = player.serverLevel();
        // Spawns 8 explosion particles spread 0.35, 0.6 and 0.35 blocks on x, y and z around the
        // point, with speed 0.05.
        level.sendParticles(ParticleTypes.EXPLOSION, x, y, z, 8, 0.35D, 0.6D, 0.35D, 0.05D);
        // With a null player argument the sound goes to every nearby player, including this one.
        level.playSound(null, BlockPos.containing(x, y, z), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.0F, 1.0F);
        CIVPrologueBattleHandler.spawnBattleDitto(player);
    }

    /**
     * Returns at once if the flag is set. If the player already carries a HALF_LOVE_BALL, it only
     * sets the flag, so a ball the player already has is not duplicated. Otherwise it gives one
     * ball and then sets the flag.
     */
    private static void giveHalfLoveBallOnce(ServerPlayer player) {
        if (CIVPlayerDataManager.receivedHalfLoveBall.get(player)) {
            return;
        }
        if (player.getInventory().contains(stack -> stack.is(CIVItems.HALF_LOVE_BALL.get()))) {
            CIVPlayerDataManager.receivedHalfLoveBall.markTrue(player);
            return;
        }
        giveItem(player, new ItemStack(CIVItems.HALF_LOVE_BALL.get()));
        CIVPlayerDataManager.receivedHalfLoveBall.markTrue(player);
    }

    /**
     * Same guard pattern as giveHalfLoveBallOnce, using receivedPokedex and
     * CobblemonItems.POKEDEX_RED.
     */
    private static void givePokedexOnce(ServerPlayer player) {
        if (CIVPlayerDataManager.receivedPokedex.get(player)) {
            return;
        }
        if (player.getInventory().contains(stack -> stack.is(CobblemonItems.POKEDEX_RED))) {
            CIVPlayerDataManager.receivedPokedex.markTrue(player);
            return;
        }
        giveItem(player, new ItemStack(CobblemonItems.POKEDEX_RED));
        CIVPlayerDataManager.receivedPokedex.markTrue(player);
    }

    /**
     * Unlike the two methods above, it does not check the inventory. The receivedProloguePokeBalls
     * flag alone stops a second batch of ten.
     */
    private static void givePokeBallsOnce(ServerPlayer player) {
        if (CIVPlayerDataManager.receivedProloguePokeBalls.get(player)) {
            return;
        }
        giveItem(player, new ItemStack(CobblemonItems.POKE_BALL, 10));
        CIVPlayerDataManager.receivedProloguePokeBalls.markTrue(player);
    }

    /**
     * addItem returns false when the stack did not fully fit. The same stack object, now holding
     * whatever was not inserted, is then dropped at the player, so a full inventory does not lose
     * the gift.
     */
    private static void giveItem(ServerPlayer player, ItemStack stack) {
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
    }

    /**
     * Each session gets a new DialogueContext, so no context carries over from an earlier
     * dialogue.
     */
    private static void startDialogue(ServerPlayer player, Entity entity, String dialogueId) {
        DialogueSessionManager.INSTANCE.startDialogue(player, entity, dialogueId, new DialogueContext());
    }

    /**
     * Namespaces dialogue line ids the same way as the tree ids. For example,
     * id("xiaoyao3_warning") gives incandescentveritycore:xiaoyao3_warning.
     */
    private static String id(String path) {
        return "incandescentveritycore:" + path;
    }

    /**
     * Markers placed with this helper always use the research institute dimension.
     */
    private static MarkSpec marker(String label, BlockPos footPos) {
        return markerDim(label, CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY, footPos);
    }

    /**
     * Places the mark two blocks above footPos. For example, a foot position at y=64 puts the mark
     * at y=66, with x and z unchanged.
     */
    private static MarkSpec markerDim(String label, ResourceKey<Level> dimension, BlockPos footPos) {
        return MarkSpec.of(label, new MarkableObject.DimensionPos(dimension, footPos.getX(), footPos.getY() + 2, footPos.getZ()));
    }
}
