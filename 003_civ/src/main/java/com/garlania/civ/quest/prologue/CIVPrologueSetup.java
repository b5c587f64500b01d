/*
 * Registers the prologue chapter's quest and its dialogue trees with the quest library. It binds
 * the research-institute NPC entity types to their dialogue ids and supplies the callbacks that
 * dialogue choices fire to move the quest forward. A session runs register() once,
 * bindNpcEntities(), then acceptPrologueQuest() and startPrologueDialogue() for a player. After
 * that, choice events call the finish and begin methods. Each checks the active phase, then either
 * reports a talk event or force-completes a phase, and flips per-player display flags in
 * CIVPlayerDataManager that decide which NPC variant the player sees. Phases run in the order
 * prologue, talk_xiaoyao_optional, find_doctor, choose_starter, talk_doctor, defeat, talk_doctor2,
 * talk_doctor3, then phases appended by CIVPrologueContinuationSetup.
 */
package com.garlania.civ.quest.prologue;

import com.cobblemon.mod.common.CobblemonItems;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.CIVEntities;
import com.garlania.civ.guide.CIVGuideUnlocks;
import com.garlania.civ.item.CIVItems;
import com.garlania.civ.quest.CIVQuestBuilder;
import com.garlania.civ.quest.CIVQuestRewards;
import com.garlania.civ.quest.CIVQuestTracking;
import com.garlania.civ.quest.gym.CIVDifficultyDialogue;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.worldgen.CIVDimensions;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.api.DialogueTree;
import org.arcadia.arc_quest.dialogue.builder.DialogueTreeBuilder;
import org.arcadia.arc_quest.dialogue.registry.DialogueRegistry;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSession;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSessionManager;
import org.arcadia.arc_quest.quest.api.QuestCategory;
import org.arcadia.arc_quest.quest.api.QuestCompletionPolicy;
import org.arcadia.arc_quest.quest.api.QuestDefinition;
import org.arcadia.arc_quest.quest.api.QuestText;
import org.arcadia.arc_quest.quest.builder.ObjectiveBuilder;
import org.arcadia.arc_quest.quest.builder.PhaseBuilder;
import org.arcadia.arc_quest.quest.builder.QuestBuilder;
import org.arcadia.arc_quest.quest.data.QuestRuntimeData;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.quest.tracking.QuestEventManager;
import org.arcadia.arc_quest.questmarker.api.MarkSpec;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

/**
 * Static-only holder of ids, builders and dialogue callbacks; it is final with a private
 * constructor, so it is never instantiated.
 */
public final class CIVPrologueSetup {
    /**
     * The same string serves as the quest id and the opening dialogue tree id; they live apart
     * because one is passed to registerQuest and the other to registerDialogueTree.
     */
    public static final String PROLOGUE_QUEST_ID = "incandescentveritycore:prologue";
    public static final String PROLOGUE_DIALOGUE_ID = "incandescentveritycore:prologue";
    public static final String XIAOYAO_DIALOGUE = "incandescentveritycore:talk_xiaoyao";
    public static final String DOCTOR_DIALOGUE = "incandescentveritycore:talk_doctor";
    public static final String DOCTOR_BRIEFCASE_REMINDER_DIALOGUE = "incandescentveritycore:doctor_briefcase_reminder";
    public static final String DOCTOR_BATTLE_DIALOGUE = "incandescentveritycore:doctor_battle";
    /**
     * Public so code outside this class can refer to the battle dialogue's single choice by the id
     * it is built with below.
     */
    public static final String DOCTOR_BATTLE_CHOICE_ID = "incandescentveritycore:battle_choice";
    public static final String DOCTOR2_DIALOGUE = "incandescentveritycore:doctor2_dialogue";
    public static final String DOCTOR3_QUEST_DIALOGUE = "incandescentveritycore:doctor3_quest";
    public static final String DOCTOR3_DEFAULT_DIALOGUE = "incandescentveritycore:doctor3_default";

    /**
     * Parsed into ResourceLocations both for talk objectives and for QuestEventManager.notifyTalk;
     * the two uses must stay the same string or a reported talk will not match its objective.
     */
    private static final String XIAOYAO1_NPC_ID = "incandescentveritycore:xiao_yao";
    private static final String DOCTOR1_NPC_ID = "incandescentveritycore:prof_ashgrove";
    private static final String DOCTOR2_NPC_ID = "incandescentveritycore:prof_ashgrove_2";
    private static final String DOCTOR3_NPC_ID = "incandescentveritycore:prof_ashgrove_3";
    /**
     * Custom objective with target 1 that gates the talk_doctor phase; this class never reports
     * progress on it, and beginPoochyenaBattle force-completes talk_doctor instead.
     */
    private static final ResourceLocation START_POOCHYENA_BATTLE_OBJECTIVE = ResourceLocation.fromNamespaceAndPath(
            "incandescentveritycore",
            "start_story_poochyena_battle"
    );
    /**
     * Splash image shown when the find_doctor phase starts.
     */
    private static final ResourceLocation RESEARCH_INSTITUTE_SPLASH = ResourceLocation.fromNamespaceAndPath(
            "incandescentveritycore",
            "textures/quest/splash/prologue.png"
    );

    private CIVPrologueSetup() {
    }

    /**
     * Builds and registers the opening tree and the quest first, then each NPC tree.
     * startPrologueDialogue looks the opening tree up by id and returns false if this has not run
     * yet.
     */
    public static void register() {
        ArcQuestAPI.registerDialogueTree(createPrologueDialogue());
        ArcQuestAPI.registerQuest(createPrologueQuest());
        registerXiaoYaoDialogue();
        registerDoctorDialogue();
        registerDoctorBriefcaseReminderDialogue();
        registerDoctorBattleDialogue();
        registerDoctor2Dialogue();
        registerDoctor3QuestDialogue();
        registerDoctor3DefaultDialogue();
        CIVCoreMod.LOGGER.info("[Prologue] Chapter quest and dialogue trees registered");
    }

    /**
     * Maps entity types to tree ids so interacting with that NPC opens its tree. The third doctor
     * is bound to the quest tree, not the default one. The briefcase reminder, battle and doctor-3
     * default trees get no binding here and are reachable only through their public ids.
     */
    public static void bindNpcEntities() {
        DialogueRegistry.INSTANCE.bindEntity(CIVEntities.XIAO_YAO_1_RESEARCH_INSTITUTE.get(), XIAOYAO_DIALOGUE);
        DialogueRegistry.INSTANCE.bindEntity(CIVEntities.PROF_GARLANIA_1_RESEARCH_INSTITUTE.get(), DOCTOR_DIALOGUE);
        DialogueRegistry.INSTANCE.bindEntity(CIVEntities.PROF_GARLANIA_2_RESEARCH_INSTITUTE.get(), DOCTOR2_DIALOGUE);
        DialogueRegistry.INSTANCE.bindEntity(CIVEntities.PROF_GARLANIA_3_RESEARCH_INSTITUTE.get(), DOCTOR3_QUEST_DIALOGUE);
    }

    /**
     * getOrCreate runs first so the player's quest record exists before acceptQuest is asked to
     * add the prologue to it. The accept result is logged and returned unchanged.
     */
    public static boolean acceptPrologueQuest(ServerPlayer player) {
        ArcQuestPlayerManager.getOrCreate(player);
        boolean accepted = QuestProgressHandler.acceptQuest(player, PROLOGUE_QUEST_ID);
        CIVCoreMod.LOGGER.info("[Prologue] acceptQuest for {}: {}", player.getName().getString(), accepted);
        return accepted;
    }

    /**
     * Returns false if the tree was never registered (logged as an error) or if the session
     * manager hands back no session; true means a session started.
     */
    public static boolean startPrologueDialogue(ServerPlayer player) {
        DialogueTree tree = ArcQuestAPI.getDialogueTree(PROLOGUE_DIALOGUE_ID);
        if (tree == null) {
            CIVCoreMod.LOGGER.error("[Prologue] Dialogue tree not found: {}", PROLOGUE_DIALOGUE_ID);
            return false;
        }
        DialogueSession session = DialogueSessionManager.INSTANCE.startDialogue(player, tree);
        return session != null;
    }

    /**
     * Opening sequence: most nodes show a line, wait for their delay, then jump to the next node
     * on their own. Only the name choice, the end choice and the letter choice wait for input. The
     * first node's 15_000 delay is by far the longest in this tree.
     */
    private static DialogueTree createPrologueDialogue() {
        DialogueTreeBuilder builder = DialogueTreeBuilder.create(PROLOGUE_DIALOGUE_ID);
        builder.npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"));

        builder.node("intro_1").say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.intro_1"), id("intro_1")).delay(15_000).autoNext("intro_2");
        builder.node("intro_2").say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.intro_2"), id("intro_2")).delay(1500).autoNext("intro_3");
        // intro_3 jumps to civ_prologue_difficulty_prompt, a node this method never creates.
        // CIVDifficultyDialogue.addInitialChoice adds it to the same builder and is given intro_4
        // as where to continue, so the two id strings must agree.
        builder.node("intro_3").say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.intro_3"), id("intro_3")).delay(2000).autoNext("civ_prologue_difficulty_prompt");
        CIVDifficultyDialogue.addInitialChoice(builder, "intro_4");
        builder.node("intro_4").say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.intro_4"), id("intro_4")).delay(1400).autoNext("intro_5");
        builder.node("intro_5").say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.intro_5"), id("intro_5")).delay(2000).autoNext("world_1");
        builder.node("world_1").say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.world_1"), id("world_1")).delay(3800).autoNext("world_2");
        builder.node("world_2").say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.world_2"), id("world_2")).delay(2000).autoNext("world_3");
        builder.node("world_3").say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.world_3"), id("world_3")).delay(2600).autoNext("world_4");
        builder.node("world_4").say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.world_4"), id("world_4")).delay(2800).autoNext("ask_name");
        // A single choice that echoes the player's own name as the answer and always leads on to
        // goodbye_1.
        builder.node("ask_name").say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.ask_name"), id("ask_name"))
                .choice("name_choice", DialogueText.translatable("dialogue.incandescentveritycore.prologue.c118bd502811", DialogueText.DialogueArg.playerName()), choice -> choice.goTo("goodbye_1"));
        builder.node("goodbye_1").say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.goodbye_1"), id("goodbye_1")).delay(3800).autoNext("goodbye_2");
        builder.node("goodbye_2").say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.goodbye_2"), id("goodbye_2")).delay(3800).autoNext("goodbye_3");
        // The end choice runs its events before moving to received_letter. It gives the letter
        // only if none is already held, then grants four guide entries, so repeating the choice
        // does not duplicate the letter.
        builder.node("goodbye_3").say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.goodbye_3"), id("goodbye_3"))
                .choice("end_choice", DialogueText.literal("……"), choice -> choice.addEvents((player, npc) -> {
                    giveDoctorLetter(player);
                    CIVGuideUnlocks.grant(player, "smartphone", "rescue_signal", "trainer_basics", "quick_action_wheel");
                }).goTo("received_letter"));
        // This node overrides the tree-level NPC speaker with its own speaker text.
        builder.node("received_letter").speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.received_doctor_letter"), id("received_doctor_letter"))
                .choice(
                        "continue_after_letter",
                        DialogueText.translatable("dialogue.incandescentveritycore.prologue.choice.continue_after_letter.1fc1afc5c55e"),
                        choice -> choice.addEvents((player, npc) -> finishPrologueIntroduction(player)).close()
                );
        return builder.build();
    }

    /**
     * Each phase is chained to the next by thenGoTo and carries a history image named after its
     * phase id. Most phases also carry a marker at a fixed research-institute position.
     */
    private static QuestDefinition createPrologueQuest() {
        QuestBuilder builder = CIVQuestBuilder.create(PROLOGUE_QUEST_ID)
                .category(QuestCategory.ARCHON)
                .sortOrder(0)
                .themeColor(ChatFormatting.GOLD)
                .displayName(QuestText.translatable("quest.incandescentveritycore.prologue.title"))
                .description(QuestText.translatable("quest.incandescentveritycore.prologue.e8a35f631aa4"))
                .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                .completionTargetPhase("enter_lapilaz")
                .phase(PhaseBuilder.create("prologue")
                        .historyImage(historyImage("prologue"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.prologue.d08dcb1660e5"))
                        .description(QuestText.translatable(
                                "quest.incandescentveritycore.prologue.dbb042af7364",
                                QuestText.Arg.constant(Component.keybind("key.arc_quest.open_journal").withStyle(ChatFormatting.GOLD))
                        ))
                        .objective(ObjectiveBuilder.custom(ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "watch_cinematic"), 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.prologue.5af887390792")))
                        .thenGoTo("talk_xiaoyao_optional"))
                .phase(PhaseBuilder.create("talk_xiaoyao_optional")
                        .historyImage(historyImage("talk_xiaoyao_optional"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.prologue.3be5c1406815"))
                        .objective(ObjectiveBuilder.talk(ResourceLocation.parse(XIAOYAO1_NPC_ID))
                                .display(QuestText.translatable("quest.incandescentveritycore.prologue.c0c0db628463")))
                        .thenGoTo("find_doctor")
                        .markRelatedObject(marker("marker.incandescentveritycore.prologue.4764f20550ca", WorldUtils.xiaoYao1ResearchInstitute, 2)))
                .phase(PhaseBuilder.create("find_doctor")
                        .historyImage(historyImage("find_doctor"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.prologue.61a20f5039d9"))
                        .description(QuestText.translatable("quest.incandescentveritycore.prologue.5ccde503047d"))
                        .startSplash(RESEARCH_INSTITUTE_SPLASH)
                        .useQuestSplashPresentation(true)
                        .objective(ObjectiveBuilder.talk(ResourceLocation.parse(DOCTOR1_NPC_ID))
                                .display(QuestText.translatable("quest.incandescentveritycore.prologue.61a20f5039d9")))
                        .thenGoTo("choose_starter")
                        .markRelatedObject(marker("marker.incandescentveritycore.prologue.1c68887aa085", WorldUtils.profGarlania1ResearchInstitute, 2)))
                .phase(PhaseBuilder.create("choose_starter")
                        .historyImage(historyImage("choose_starter"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.prologue.e5182b0cb290"))
                        .description(QuestText.translatable("quest.incandescentveritycore.prologue.7b19069df97c"))
                        .objective(ObjectiveBuilder.custom(ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "choose_starter_from_briefcase"), 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.prologue.7a3900154831")))
                        .grantGuideOnComplete(CIVGuideUnlocks.id("trainer_basics"))
                        .grantGuideOnComplete(CIVGuideUnlocks.id("moves_and_party"))
                        .thenGoTo("talk_doctor")
                        .markRelatedObject(marker("marker.incandescentveritycore.prologue.a5c0cc774c28", WorldUtils.pokemonBoxResearchInstitute, 0)))
                .phase(PhaseBuilder.create("talk_doctor")
                        .historyImage(historyImage("talk_doctor"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.prologue.249de5e29e3a"))
                        .description(QuestText.translatable("quest.incandescentveritycore.prologue.011c92b2c604"))
                        .objective(ObjectiveBuilder.custom(START_POOCHYENA_BATTLE_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.prologue.10b0e84ecdc3")))
                        .thenGoTo("defeat")
                        .trackingMarker(MarkSpec.of("marker.incandescentveritycore.prologue.1c68887aa085",
                                new org.arcadia.arc_quest.questmarker.api.MarkableObject.EntityByTypeNearest(
                                        CIVEntities.PROF_GARLANIA_1_RESEARCH_INSTITUTE.get(),
                                        256
                                ))))
                .phase(PhaseBuilder.create("defeat")
                        .historyImage(historyImage("defeat"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.prologue.fbf7e044ca61"))
                        .objective(ObjectiveBuilder.custom(ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "defeat_special_poochyena"), 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.prologue.af27c400086c")))
                        .thenGoTo("talk_doctor2")
                        .markRelatedObject(marker("marker.incandescentveritycore.prologue.136e0bf3d89d", WorldUtils.profGarlania1ResearchInstitute, 1)))
                .phase(PhaseBuilder.create("talk_doctor2")
                        .historyImage(historyImage("talk_doctor2"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.prologue.249de5e29e3a"))
                        .description(QuestText.translatable("quest.incandescentveritycore.prologue.2233585945f3"))
                        .objective(ObjectiveBuilder.talk(ResourceLocation.parse(DOCTOR2_NPC_ID))
                                .display(QuestText.translatable("quest.incandescentveritycore.prologue.426582e05200")))
                        .thenGoTo("talk_doctor3")
                        .markRelatedObject(marker("marker.incandescentveritycore.prologue.1c68887aa085", WorldUtils.profGarlania2ResearchInstitute, 2)))
                .phase(PhaseBuilder.create("talk_doctor3")
                        .historyImage(historyImage("talk_doctor3"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.prologue.70dc490a3db0"))
                        .objective(ObjectiveBuilder.talk(ResourceLocation.parse(DOCTOR3_NPC_ID))
                                .display(QuestText.translatable("quest.incandescentveritycore.prologue.fd45d9ddca88")))
                        .thenGoTo("meet_xiaoyao2")
                        .markRelatedObject(marker("marker.incandescentveritycore.prologue.1c68887aa085", WorldUtils.profGarlania3ResearchInstitute, 2)));
        // Adds further phases to the same builder; it runs before rewards and build so they become
        // part of this quest definition.
        CIVPrologueContinuationSetup.appendPhases(builder);
        // Rewards: one half love ball, one red Pokédex and ten Poké Balls.
        builder.reward(CIVQuestRewards.item(CIVItems.HALF_LOVE_BALL.get(), 1));
        builder.reward(CIVQuestRewards.item(CobblemonItems.POKEDEX_RED, 1));
        builder.reward(CIVQuestRewards.item(CobblemonItems.POKE_BALL, 10));
        return builder.build();
    }

    /**
     * Package-private, so other setup classes in this package can share the path rule;
     * historyImage("defeat") gives
     * incandescentveritycore:textures/quest/history_image/prologue/defeat.png.
     */
    static ResourceLocation historyImage(String phaseId) {
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "textures/quest/history_image/prologue/" + phaseId + ".png");
    }

    /**
     * A linear chat: one name choice, timed nodes, and a closing choice that fires
     * finishXiaoYao1Dialogue before the window closes.
     */
    private static void registerXiaoYaoDialogue() {
        DialogueTreeBuilder builder = DialogueTreeBuilder.create(XIAOYAO_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"));
        builder.node("start").say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.xiaoyao_start"), id("xiaoyao_start"))
                .choice("introduce", DialogueText.translatable("dialogue.incandescentveritycore.prologue.c118bd502811", DialogueText.DialogueArg.playerName()), choice -> choice.goTo("knows_name"));
        builder.node("knows_name").say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.xiaoyao_knows_name", DialogueText.DialogueArg.playerName()), id("xiaoyao_knows_name"))
                .delay(1200)
                .autoNext("new_trainer");
        builder.node("new_trainer").say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.xiaoyao_new_trainer"), id("xiaoyao_new_trainer")).delay(3400).autoNext("dream");
        builder.node("dream").say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.xiaoyao_name"), id("xiaoyao_name"))
                .delay(1000)
                .autoNext("dream_2");
        builder.node("dream_2").say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.xiaoyao_dream"), id("xiaoyao_dream")).delay(3200).autoNext("heard");
        builder.node("heard").say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.xiaoyao_heard", DialogueText.DialogueArg.playerName()), id("xiaoyao_heard")).delay(2800).autoNext("friends");
        builder.node("friends").say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.xiaoyao_friends", DialogueText.DialogueArg.playerName()), id("xiaoyao_friends")).delay(2600).autoNext("silly");
        builder.node("silly").say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.xiaoyao_silly"), id("xiaoyao_silly")).delay(1400).autoNext("just_met");
        builder.node("just_met").say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.xiaoyao_just_met"), id("xiaoyao_just_met")).delay(1400).autoNext("late");
        builder.node("late").say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.xiaoyao_late"), id("xiaoyao_late"))
                .delay(1000)
                .autoNext("catch_pokemon");
        builder.node("catch_pokemon").say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.xiaoyao_catch_pokemon"), id("xiaoyao_catch_pokemon")).delay(2600).autoNext("goodbye");
        builder.node("goodbye").say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.xiaoyao_goodbye", DialogueText.DialogueArg.playerName()), id("xiaoyao_goodbye"))
                .choice("xiaoyao_goodbye_choice", DialogueText.translatable("dialogue.incandescentveritycore.prologue.choice.xiaoyao_goodbye_choice.5693466c53b5"), choice -> choice.addEvents(CIVPrologueSetup::finishXiaoYao1Dialogue).close());
        ArcQuestAPI.registerDialogueTree(builder.build());
    }

    /**
     * Attaches no events, so finishing this tree changes no quest state by itself; find_doctor is
     * progressed through advanceInitialDoctorDialogue.
     */
    private static void registerDoctorDialogue() {
        DialogueTreeBuilder builder = DialogueTreeBuilder.create(DOCTOR_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"));
        builder.node("start").say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.doctor_call"), id("doctor_call"))
                .delay(1000)
                .autoNext("help");
        builder.node("help").say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.doctor_help"), id("doctor_help")).delay(1100).autoNext("briefcase");
        builder.node("briefcase").say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.doctor_briefcase"), id("doctor_briefcase"))
                .choice("doctor_help_choice", DialogueText.translatable("dialogue.incandescentveritycore.prologue.choice.doctor_help_choice.4bb5d4b7037a"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(builder.build());
    }

    /**
     * Single-node tree whose only choice just closes it.
     */
    private static void registerDoctorBriefcaseReminderDialogue() {
        DialogueTree tree = DialogueTreeBuilder.create(DOCTOR_BRIEFCASE_REMINDER_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.doctor_briefcase_reminder"), id("doctor_briefcase_reminder"))
                .choice("go", DialogueText.translatable("dialogue.incandescentveritycore.prologue.choice.go.659a7fda8059"), choice -> choice.close())
                .build();
        ArcQuestAPI.registerDialogueTree(tree);
    }

    /**
     * Its only choice fires beginPoochyenaBattle and then closes; the choice uses the public
     * DOCTOR_BATTLE_CHOICE_ID.
     */
    private static void registerDoctorBattleDialogue() {
        DialogueTree tree = DialogueTreeBuilder.create(DOCTOR_BATTLE_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.doctor_battle"), id("doctor_battle"))
                .choice(DOCTOR_BATTLE_CHOICE_ID, DialogueText.translatable("dialogue.incandescentveritycore.prologue.choice.choice.54d57f147cc2"), choice -> choice.addEvents((player, npc) -> beginPoochyenaBattle(player)).close())
                .build();
        ArcQuestAPI.registerDialogueTree(tree);
    }

    /**
     * Greeting, then a choice that fires finishDoctor2Dialogue and closes.
     */
    private static void registerDoctor2Dialogue() {
        DialogueTreeBuilder builder = DialogueTreeBuilder.create(DOCTOR2_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"));
        builder.node("start").say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.doctor2_greeting", DialogueText.DialogueArg.playerName()), id("doctor2_greeting"))
                .delay(1300)
                .autoNext("return_lab");
        builder.node("return_lab").say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.doctor2_return_lab"), id("doctor2_return_lab"))
                .choice("doctor2_ok", DialogueText.translatable("dialogue.incandescentveritycore.prologue.choice.doctor2_ok.cba70a4b6e65"), choice -> choice.addEvents(CIVPrologueSetup::finishDoctor2Dialogue).close());
        ArcQuestAPI.registerDialogueTree(builder.build());
    }

    /**
     * Long timed sequence with two choices; only the last one fires finishInitialDoctor3Dialogue,
     * so closing early leaves talk_doctor3 active.
     */
    private static void registerDoctor3QuestDialogue() {
        DialogueTreeBuilder builder = DialogueTreeBuilder.create(DOCTOR3_QUEST_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"));
        builder.node("start").say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.doctor3_heard", DialogueText.DialogueArg.playerName()), id("doctor3_heard"))
                .delay(4000)
                .autoNext("calm_1");
        builder.node("calm_1").say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.doctor3_no_pokemon"), id("doctor3_no_pokemon")).delay(2200).autoNext("calm_2");
        builder.node("calm_2").say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.doctor3_calm"), id("doctor3_calm")).delay(2800).autoNext("blood");
        builder.node("blood").say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.doctor3_blood"), id("doctor3_blood"))
                .delay(2200)
                .autoNext("gift_1");
        builder.node("gift_1").say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.doctor3_thanks"), id("doctor3_thanks")).delay(2000).autoNext("gift_2");
        builder.node("gift_2").say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.doctor3_starter_gift"), id("doctor3_starter_gift")).delay(3000).autoNext("future");
        builder.node("future").say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.doctor3_future"), id("doctor3_future")).delay(5000).autoNext("xiaoyao_research");
        builder.node("xiaoyao_research").say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.doctor3_xiaoyao"), id("doctor3_xiaoyao")).delay(3800).autoNext("visit");
        builder.node("visit").say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.doctor3_visit", DialogueText.DialogueArg.playerName()), id("doctor3_visit"))
                .choice("doctor3_yes", DialogueText.translatable("dialogue.incandescentveritycore.prologue.choice.doctor3_yes.27e4fe4c3fe2"), choice -> choice.goTo("great"));
        builder.node("great").say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.doctor3_great"), id("doctor3_great")).delay(2200).autoNext("trainer_meaning");
        builder.node("trainer_meaning").say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.doctor3_trainer_meaning"), id("doctor3_trainer_meaning"))
                .choice("doctor3_finish", DialogueText.translatable("dialogue.incandescentveritycore.prologue.choice.doctor3_finish.819e0344d88f"), choice -> choice.addEvents((player, npc) -> finishInitialDoctor3Dialogue(player)).close());
        ArcQuestAPI.registerDialogueTree(builder.build());
    }

    /**
     * Fallback tree with no events; talking through it never advances the quest.
     */
    private static void registerDoctor3DefaultDialogue() {
        DialogueTree tree = DialogueTreeBuilder.create(DOCTOR3_DEFAULT_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.prologue.doctor3_default"), id("doctor3_default"))
                .choice("bye", DialogueText.translatable("dialogue.incandescentveritycore.prologue.choice.bye.819e0344d88f"), choice -> choice.close())
                .build();
        ArcQuestAPI.registerDialogueTree(tree);
    }

    /**
     * Acts only while find_doctor is active. If talk_xiaoyao_optional is also still active it is
     * force-completed first, so the optional step is not left open. Then a doctor-1 talk is
     * reported, which matches find_doctor's talk objective.
     */
    public static void advanceInitialDoctorDialogue(ServerPlayer player) {
        if (!CIVQuestTracking.canProgress(player, PROLOGUE_QUEST_ID)) {
            return;
        }
        QuestRuntimeData quest = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(PROLOGUE_QUEST_ID);
        // A null quest covers both a player who never accepted the prologue and one who already
        // finished it.
        if (quest == null || !quest.isPhaseActive("find_doctor")) {
            return;
        }
        if (quest.isPhaseActive("talk_xiaoyao_optional")) {
            QuestProgressHandler.forceCompletePhase(player, PROLOGUE_QUEST_ID, "talk_xiaoyao_optional");
        }
        QuestEventManager.notifyTalk(player, ResourceLocation.parse(DOCTOR1_NPC_ID));
    }

    /**
     * Moves the quest from talk_doctor into defeat and hides the first doctor; it starts no battle
     * itself. If defeat is not active afterwards, it logs a warning and leaves the display flag
     * alone.
     */
    public static void beginPoochyenaBattle(ServerPlayer player) {
        if (!CIVQuestTracking.canProgress(player, PROLOGUE_QUEST_ID)) {
            return;
        }
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        QuestRuntimeData quest = data.getActiveQuest(PROLOGUE_QUEST_ID);
        if (quest == null) {
            return;
        }
        if (quest.isPhaseActive("talk_doctor")) {
            // Force-completing can replace or change the runtime data, so the active quest is read
            // again before checking the defeat phase.
            QuestProgressHandler.forceCompletePhase(player, PROLOGUE_QUEST_ID, "talk_doctor");
            quest = data.getActiveQuest(PROLOGUE_QUEST_ID);
        }
        if (quest == null || !quest.isPhaseActive("defeat")) {
            CIVCoreMod.LOGGER.warn("[Prologue] Doctor dialogue did not enter Poochyena battle phase for {}", player.getName().getString());
            return;
        }
        // The flag is cleared only when currently set, so repeat calls do no extra write.
        if (CIVPlayerDataManager.displayProfGarlania1ResearchInstitute.get(player)) {
            CIVPlayerDataManager.displayProfGarlania1ResearchInstitute.markFalse(player);
        }
        CIVCoreMod.LOGGER.info("[Prologue] Doctor dialogue completed; Poochyena battle ready for {}", player.getName().getString());
    }

    /**
     * Only counts while talk_xiaoyao_optional is active. It reports the talk, then swaps the
     * display flags so Xiao Yao is hidden and the first doctor shown.
     */
    private static void finishXiaoYao1Dialogue(ServerPlayer player, Entity npc) {
        if (!isPhaseActive(player, "talk_xiaoyao_optional")) {
            return;
        }
        QuestEventManager.notifyTalk(player, ResourceLocation.parse(XIAOYAO1_NPC_ID));
        CIVPlayerDataManager.displayXiaoYao1ResearchInstitute.markFalse(player);
        CIVPlayerDataManager.displayProfGarlania1ResearchInstitute.markTrue(player);
    }

    /**
     * Only counts during talk_doctor2. After reporting the talk it hides the second doctor and
     * shows the third, handing the player on to the next NPC.
     */
    private static void finishDoctor2Dialogue(ServerPlayer player, Entity npc) {
        if (!isPhaseActive(player, "talk_doctor2")) {
            return;
        }
        QuestEventManager.notifyTalk(player, ResourceLocation.parse(DOCTOR2_NPC_ID));
        CIVPlayerDataManager.displayProfGarlania2ResearchInstitute.markFalse(player);
        CIVPlayerDataManager.displayProfGarlania3ResearchInstitute.markTrue(player);
    }

    /**
     * Only counts during talk_doctor3. The letter is taken before the talk is reported.
     */
    private static void finishInitialDoctor3Dialogue(ServerPlayer player) {
        if (!isPhaseActive(player, "talk_doctor3")) {
            return;
        }
        consumeDoctorLetter(player);
        QuestEventManager.notifyTalk(player, ResourceLocation.parse(DOCTOR3_NPC_ID));
        // The Xiao Yao flags change only if the report actually moved the quest into
        // meet_xiaoyao2. Then only the second Xiao Yao variant is shown and the first and third
        // are hidden.
        if (isPhaseActive(player, "meet_xiaoyao2")) {
            CIVPlayerDataManager.displayXiaoYao1ResearchInstitute.markFalse(player);
            CIVPlayerDataManager.displayXiaoYao2ResearchInstitute.markTrue(player);
            CIVPlayerDataManager.displayXiaoYao3ResearchInstitute.markFalse(player);
        }
    }

    /**
     * Runs from the opening's final choice. It force-completes the prologue phase without the
     * watch_cinematic report, then shows Xiao Yao and hides the first doctor. It does nothing if
     * progress is blocked, the quest is not active, or the phase has already moved on.
     */
    private static void finishPrologueIntroduction(ServerPlayer player) {
        if (!CIVQuestTracking.canProgress(player, PROLOGUE_QUEST_ID)) {
            return;
        }
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        if (!data.isQuestActive(PROLOGUE_QUEST_ID) || !isPhaseActive(player, "prologue")) {
            return;
        }
        QuestProgressHandler.forceCompletePhase(player, PROLOGUE_QUEST_ID, "prologue");
        CIVPlayerDataManager.displayXiaoYao1ResearchInstitute.markTrue(player);
        CIVPlayerDataManager.displayProfGarlania1ResearchInstitute.markFalse(player);
    }

    /**
     * Returns false when CIVQuestTracking blocks progress, when the prologue is not an active
     * quest, or when the phase is not active. getOrCreate may create an empty player record as a
     * side effect.
     */
    public static boolean isPhaseActive(ServerPlayer player, String phaseId) {
        if (!CIVQuestTracking.canProgress(player, PROLOGUE_QUEST_ID)) {
            return false;
        }
        QuestRuntimeData quest = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(PROLOGUE_QUEST_ID);
        return quest != null && quest.isPhaseActive(phaseId);
    }

    /**
     * Gives nothing if any stack in the inventory is already the letter item, so only one letter
     * is handed out per holding.
     */
    private static void giveDoctorLetter(ServerPlayer player) {
        if (player.getInventory().contains(stack -> stack.is(CIVItems.LETTER_TO_DOCTOR.get()))) {
            return;
        }
        giveItem(player, new ItemStack(CIVItems.LETTER_TO_DOCTOR.get()));
    }

    /**
     * findSlotMatchingItem returns -1 when no match exists, and then nothing is removed; otherwise
     * one letter is taken from the first matching slot.
     */
    private static void consumeDoctorLetter(ServerPlayer player) {
        int slot = player.getInventory().findSlotMatchingItem(new ItemStack(CIVItems.LETTER_TO_DOCTOR.get()));
        if (slot >= 0) {
            player.getInventory().removeItem(slot, 1);
        }
    }

    /**
     * addItem returning false means the stack did not fit, so it is dropped at the player instead
     * of being lost.
     */
    private static void giveItem(ServerPlayer player, ItemStack stack) {
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
    }

    /**
     * Prefixes the mod namespace: id("intro_1") gives "incandescentveritycore:intro_1".
     */
    private static String id(String path) {
        return "incandescentveritycore:" + path;
    }

    /**
     * Builds a marker in the research institute dimension at footPos raised by yOffset blocks; for
     * a foot position with y 64 and yOffset 2 the marker sits at y 66, with x and z unchanged.
     */
    private static org.arcadia.arc_quest.questmarker.api.MarkSpec marker(String label, net.minecraft.core.BlockPos footPos, int yOffset) {
        return org.arcadia.arc_quest.questmarker.api.MarkSpec.of(
                label,
                new org.arcadia.arc_quest.questmarker.api.MarkableObject.DimensionPos(
                        CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY,
                        footPos.getX(),
                        footPos.getY() + yOffset,
                        footPos.getZ()
                )
        );
    }
}
