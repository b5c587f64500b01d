/*
 * Registers a three-phase side quest for a research-institute assistant, and four dialogue trees
 * that drive it. The quest has an intro, a collect phase and a submit phase, and it unlocks only
 * after the grass gym chapter quest. Dialogue choices run callbacks that hand out a brush and a
 * reward item and force phases complete. The collect phase finishes through a custom objective,
 * which is notified whenever the player already holds the sparkling stone advancement; that check
 * runs on advancement events, on reconcile, when the assistant's dialogue is picked and right
 * after the intro. Per-player flags in CIVPlayerDataManager stop the brush and the reward item
 * from being given twice when a dialogue is replayed.
 */
package com.garlania.civ.quest.sidequest;

import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.guide.CIVGuideUnlocks;
import com.garlania.civ.quest.CIVQuestBuilder;
import com.garlania.civ.quest.CIVQuestHistoryImages;
import com.garlania.civ.quest.CIVQuestRewards;
import com.garlania.civ.quest.CIVQuestTracking;
import com.garlania.civ.quest.chapter3.CIVGrassGymChapterSetup;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.worldgen.CIVDimensions;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.builder.DialogueTreeBuilder;
import org.arcadia.arc_quest.quest.api.QuestCategory;
import org.arcadia.arc_quest.quest.api.QuestCompletionPolicy;
import org.arcadia.arc_quest.quest.api.QuestText;
import org.arcadia.arc_quest.quest.builder.ObjectiveBuilder;
import org.arcadia.arc_quest.quest.builder.PhaseBuilder;
import org.arcadia.arc_quest.quest.data.QuestRuntimeData;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.quest.tracking.QuestEventManager;
import org.arcadia.arc_quest.questmarker.api.MarkSpec;
import org.arcadia.arc_quest.questmarker.api.MarkableObject;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

/**
 * Lets the event bus find the static onAdvancementEarned handler without a manual registration
 * call.
 */
@EventBusSubscriber(modid = "incandescentveritycore")
public final class CIVArchaeologySideQuestSetup {
    /**
     * Namespaced ids built by id(), e.g. "incandescentveritycore:side_archaeology". The four
     * dialogue ids are what getAssistantDialogueId hands back to pick the assistant's
     * conversation.
     */
    public static final String QUEST_ID = id("side_archaeology");
    public static final String INTRO_DIALOGUE = id("archaeology_assistant_intro");
    public static final String REMINDER_DIALOGUE = id("archaeology_assistant_reminder");
    public static final String SUBMIT_DIALOGUE = id("archaeology_assistant_submit");
    public static final String COMPLETED_DIALOGUE = id("archaeology_assistant_completed");

    /**
     * Phase names, chained intro to collect to submit by thenGoTo in register; the submit phase is
     * the quest's completion target.
     */
    private static final String INTRO_PHASE = "learn_archaeology";
    private static final String COLLECT_PHASE = "find_sparkling_stone";
    private static final String SUBMIT_PHASE = "show_sparkling_stone";

    private static final ResourceLocation INTRO_OBJECTIVE = resource("archaeology_intro");
    private static final ResourceLocation SUBMIT_OBJECTIVE = resource("archaeology_submit");
    /**
     * Advancement from the mega_showdown namespace. Earning it is the only thing that satisfies
     * the collect phase's objective.
     */
    private static final ResourceLocation SPARKLING_STONE_ADVANCEMENT =
            ResourceLocation.fromNamespaceAndPath("mega_showdown", "mega_showdown/z/get_sparkling_stone");
    /**
     * Custom objective with a target count of 1, notified only from
     * completeCollectPhaseFromAdvancement.
     */
    private static final ResourceLocation FIND_SPARKLING_STONE_OBJECTIVE =
            resource("find_sparkling_stone_advancement");
    /**
     * Either the light or the dark stone counts when the inventory is checked for a sparkling
     * stone.
     */
    private static final ResourceLocation LIGHT_SPARKLING_STONE =
            ResourceLocation.fromNamespaceAndPath("mega_showdown", "sparkling_stone_light");
    private static final ResourceLocation DARK_SPARKLING_STONE =
            ResourceLocation.fromNamespaceAndPath("mega_showdown", "sparkling_stone_dark");

    /**
     * Holds only static members and is never instantiated.
     */
    private CIVArchaeologySideQuestSetup() {}

    /**
     * Registers the dialogue trees first, then builds the quest. Under the SPECIFIC_PHASE policy,
     * finishing SUBMIT_PHASE is what completes the quest. Each phase has a single custom objective
     * with target 1, completed either through QuestEventManager or by forceCompletePhase from a
     * dialogue callback. The intro and submit phases mark the assistant's position. The quest
     * reward list holds one brush and one mega_showdown blank_z.
     */
    public static void register() {
        registerDialogues();
        ArcQuestAPI.registerQuest(CIVQuestBuilder.create(QUEST_ID)
                .category(QuestCategory.ADVENTURE)
                .displayName(QuestText.translatable("quest.incandescentveritycore.archaeology.b02e778821d7"))
                .description(QuestText.translatable("quest.incandescentveritycore.archaeology.db589eb6f297"))
                .requiresQuest(CIVGrassGymChapterSetup.GRASS_GYM_CHAPTER_QUEST)
                .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                .completionTargetPhase(SUBMIT_PHASE)
                .phase(PhaseBuilder.create(INTRO_PHASE)
                        .historyImage(CIVQuestHistoryImages.side(QUEST_ID, INTRO_PHASE))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.archaeology.c59d7ff1ec81"))
                        .description(QuestText.translatable("quest.incandescentveritycore.archaeology.73903c31be93"))
                        .objective(ObjectiveBuilder.custom(INTRO_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.archaeology.86ca78eb500b")))
                        .grantGuideOnComplete(CIVGuideUnlocks.id("archaeology"))
                        .thenGoTo(COLLECT_PHASE)
                        .markRelatedObject(assistantMarker()))
                .phase(PhaseBuilder.create(COLLECT_PHASE)
                        .historyImage(CIVQuestHistoryImages.side(QUEST_ID, COLLECT_PHASE))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.archaeology.70b80320f7f0"))
                        .description(QuestText.translatable("quest.incandescentveritycore.archaeology.1b87a966d14c"))
                        .objective(ObjectiveBuilder.custom(FIND_SPARKLING_STONE_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.archaeology.756464ef1f06")))
                        .thenGoTo(SUBMIT_PHASE))
                .phase(PhaseBuilder.create(SUBMIT_PHASE)
                        .historyImage(CIVQuestHistoryImages.side(QUEST_ID, SUBMIT_PHASE))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.archaeology.ce5bc3d58da6"))
                        .description(QuestText.translatable("quest.incandescentveritycore.archaeology.8fa8bbb7d4f0"))
                        .objective(ObjectiveBuilder.custom(SUBMIT_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.archaeology.fc94437ceb38")))
                        .grantGuideOnComplete(CIVGuideUnlocks.id("fossil_resurrection_machine"))
                        .grantGuideOnComplete(CIVGuideUnlocks.id("z_moves"))
                        .markRelatedObject(assistantMarker()))
                .reward(CIVQuestRewards.item(Items.BRUSH, 1))
                .reward(CIVQuestRewards.item(ResourceLocation.fromNamespaceAndPath("mega_showdown", "blank_z"), 1))
                .build());
        // Logged once register has built and registered the quest.
        CIVCoreMod.LOGGER.info("[SideQuest] Archaeology quest registered");
    }

    /**
     * Builds four independent trees; node names such as "start" are local to each tree. Each say
     * line pairs a translation key with a voice or line id from dialogueId.
     */
    private static void registerDialogues() {
        DialogueTreeBuilder intro = DialogueTreeBuilder.create(INTRO_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.19be8c8038a1"));
        // Plays intro_1, then moves on to the offer node by itself after the delay, with no player
        // choice.
        intro.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.archaeology.intro_1"),
                        dialogueId("intro_1"))
                .delay(7600)
                .autoNext("offer");
        // Choosing yes runs giveBrushOnce, so replaying the intro does not give a second brush.
        intro.node("offer")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.archaeology.intro_2"),
                        dialogueId("intro_2"))
                .choice("yes", DialogueText.translatable("dialogue.incandescentveritycore.archaeology.choice.yes.64909be6c983"), choice -> choice
                        .addEvents((player, npc) -> giveBrushOnce(player))
                        .goTo("received"));
        // Switches to a second speaker key for this line, then auto-advances to the instruction
        // node.
        intro.node("received")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.archaeology.received"),
                        dialogueId("received"))
                .delay(1400)
                .autoNext("instruction");
        // The start choice closes the dialogue after finishIntro. If the player already has the
        // advancement, that call can skip straight through the collect phase.
        intro.node("instruction")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.archaeology.instruction"),
                        dialogueId("instruction"))
                .choice("start", DialogueText.translatable("dialogue.incandescentveritycore.archaeology.choice.start.7c2d114a5b06"), choice -> choice
                        .addEvents((player, npc) -> finishIntro(player))
                        .close());
        ArcQuestAPI.registerDialogueTree(intro.build());

        // Single-node tree whose one choice simply closes it; shown while the stone is still
        // missing.
        DialogueTreeBuilder reminder = DialogueTreeBuilder.create(REMINDER_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.19be8c8038a1"));
        reminder.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.archaeology.reminder"),
                        dialogueId("reminder"))
                .choice("okay", DialogueText.translatable("dialogue.incandescentveritycore.archaeology.choice.okay.8f01f37f741d"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(reminder.build());

        // Linear tree: show, identify, what_is_it, explain, reward, received_reward. Only the last
        // two choices run callbacks.
        DialogueTreeBuilder submit = DialogueTreeBuilder.create(SUBMIT_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.19be8c8038a1"));
        submit.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.archaeology.submit_1"),
                        dialogueId("submit_1"))
                .choice("show", DialogueText.translatable("dialogue.incandescentveritycore.archaeology.choice.show.b6f58efa5482"), choice -> choice
                        .goTo("identify"));
        submit.node("identify")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.archaeology.submit_2"),
                        dialogueId("submit_2"))
                .delay(5000)
                .autoNext("what_is_it");
        // Node with no spoken line; it only offers the player's question choice.
        submit.node("what_is_it")
                .choice("ask", DialogueText.translatable("dialogue.incandescentveritycore.archaeology.choice.ask.10d174515c76"), choice -> choice
                        .goTo("explain"));
        submit.node("explain")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.archaeology.submit_3"),
                        dialogueId("submit_3"))
                .choice("understand", DialogueText.translatable("dialogue.incandescentveritycore.archaeology.choice.understand.f0cc2375ad44"), choice -> choice
                        .goTo("reward"));
        // The receive choice gives blank_z only when the player holds a stone and has not been
        // rewarded already; otherwise the callback does nothing and the tree still moves on.
        submit.node("reward")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.archaeology.reward"),
                        dialogueId("reward"))
                .choice("receive", DialogueText.translatable("dialogue.incandescentveritycore.archaeology.choice.receive.3169b09456c5"), choice -> choice
                        .addEvents((player, npc) -> showStoneAndGiveRewardOnce(player))
                        .goTo("received_reward"));
        // The finish choice completes the quest only if the reward flag is set. If the reward step
        // gave nothing, the submit phase stays active.
        submit.node("received_reward")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.archaeology.received_reward"),
                        dialogueId("received_reward"))
                .choice("finish", DialogueText.translatable("dialogue.incandescentveritycore.archaeology.choice.finish.4fb731bdc3c7"), choice -> choice
                        .addEvents((player, npc) -> finishQuest(player))
                        .close());
        ArcQuestAPI.registerDialogueTree(submit.build());

        // Shown once the quest is completed; its single choice closes it.
        DialogueTreeBuilder completed = DialogueTreeBuilder.create(COMPLETED_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.19be8c8038a1"));
        completed.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.archaeology.completed"),
                        dialogueId("completed"))
                .choice("bye", DialogueText.translatable("dialogue.incandescentveritycore.archaeology.choice.bye.636e9cb6e0ca"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(completed.build());
    }

    /**
     * Returns false for a completed quest. Returns true when the quest is already active, without
     * calling acceptQuest again; otherwise it returns whatever acceptQuest reports.
     */
    public static boolean acceptAfterGrassGym(ServerPlayer player) {
        var data = ArcQuestPlayerManager.getOrCreate(player);
        if (data.isQuestCompleted(QUEST_ID)) {
            return false;
        }
        return data.isQuestActive(QUEST_ID) || QuestProgressHandler.acceptQuest(player, QUEST_ID);
    }

    /**
     * Handles every earned advancement, but acts only on the sparkling stone advancement for a
     * server-side player.
     */
    @SubscribeEvent
    public static void onAdvancementEarned(AdvancementEvent.AdvancementEarnEvent event) {
        // Players that are not ServerPlayer instances are ignored, since quest data and
        // advancement progress are read on the server.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!SPARKLING_STONE_ADVANCEMENT.equals(event.getAdvancement().id())) {
            return;
        }
        completeCollectPhaseFromAdvancement(player);
    }

    /**
     * Public entry that reruns the advancement check, so a player who earned the advancement
     * before reaching the collect phase can still advance.
     */
    public static void reconcileAdvancementPhase(ServerPlayer player) {
        completeCollectPhaseFromAdvancement(player);
    }

    /**
     * Picks the assistant's dialogue from the quest state, or returns null when none applies. The
     * completed check comes before canProgress, so a finished quest always gets the farewell tree.
     */
    public static String getAssistantDialogueId(ServerPlayer player) {
        var data = ArcQuestPlayerManager.getOrCreate(player);
        if (data.isQuestCompleted(QUEST_ID)) {
            return COMPLETED_DIALOGUE;
        }
        if (!CIVQuestTracking.canProgress(player, QUEST_ID)) {
            return null;
        }
        QuestRuntimeData quest = data.getActiveQuest(QUEST_ID);
        if (quest == null) {
            return null;
        }
        if (quest.isPhaseActive(INTRO_PHASE)) {
            return INTRO_DIALOGUE;
        }
        // In the collect phase it first tries to complete the phase from the advancement. Without
        // the advancement the quest stays in the collect phase and gets the reminder. With it, the
        // quest moves to submit, and the submit tree plays only if a stone is in the inventory.
        if (quest.isPhaseActive(COLLECT_PHASE)) {
            completeCollectPhaseFromAdvancement(player);
            if (!isPhaseActive(player, SUBMIT_PHASE)) {
                return REMINDER_DIALOGUE;
            }
            return hasSparklingStone(player) ? SUBMIT_DIALOGUE : REMINDER_DIALOGUE;
        }
        // A player who was already rewarded still gets the submit tree without a stone, so the
        // finish choice stays reachable after the stone has left the inventory.
        if (quest.isPhaseActive(SUBMIT_PHASE)) {
            return hasSparklingStone(player) || CIVPlayerDataManager.receivedArchaeologyReward.get(player)
                    ? SUBMIT_DIALOGUE : REMINDER_DIALOGUE;
        }
        return null;
    }

    /**
     * The flag is set only after the brush is handed over; with a full inventory the brush is
     * dropped instead.
     */
    private static void giveBrushOnce(ServerPlayer player) {
        if (CIVPlayerDataManager.receivedArchaeologyBrush.get(player)) {
            return;
        }
        giveItem(player, new ItemStack(Items.BRUSH));
        CIVPlayerDataManager.receivedArchaeologyBrush.markTrue(player);
    }

    /**
     * Three guards run in order: the reward flag, the blank_z item existing, and a stone being in
     * the inventory. The stone is only looked for and stays in the inventory. The flag is set
     * after the item is given, and finishQuest depends on that flag.
     */
    private static void showStoneAndGiveRewardOnce(ServerPlayer player) {
        if (CIVPlayerDataManager.receivedArchaeologyReward.get(player)) {
            return;
        }
        Item blankZ = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("mega_showdown", "blank_z"));
        // BuiltInRegistries.ITEM is a defaulted registry that returns air for an unknown id, so
        // this stops the grant when mega_showdown items are not registered.
        if (blankZ == Items.AIR) {
            return;
        }
        int stoneSlot = findSparklingStoneSlot(player);
        if (stoneSlot < 0) {
            return;
        }

        giveItem(player, new ItemStack(blankZ));
        CIVPlayerDataManager.receivedArchaeologyReward.markTrue(player);
    }

    /**
     * Acts only when the intro phase is active and the quest can progress. After the forced
     * completion, the advancement check lets a player who already holds the advancement pass the
     * collect phase at once.
     */
    private static void finishIntro(ServerPlayer player) {
        if (isPhaseActive(player, INTRO_PHASE)) {
            QuestProgressHandler.forceCompletePhase(player, QUEST_ID, INTRO_PHASE);
            completeCollectPhaseFromAdvancement(player);
        }
    }

    // Advances the collect phase if the player already holds the sparkling stone advancement.
    private static void completeCollectPhaseFromAdvancement(ServerPlayer player) {
        // Uses isQuestPhaseActive, not isPhaseActive, so this check skips the
        // CIVQuestTracking.canProgress gate.
        if (!isQuestPhaseActive(player, COLLECT_PHASE)) {
            return;
        }
        // The lookup is null when no advancement with that id is loaded, and then nothing happens.
        // getOrStartProgress reads the player's stored progress for that advancement.
        AdvancementHolder advancement = player.server.getAdvancements().get(SPARKLING_STONE_ADVANCEMENT);
        if (advancement != null && player.getAdvancements().getOrStartProgress(advancement).isDone()) {
            QuestEventManager.notifyCustom(player, FIND_SPARKLING_STONE_OBJECTIVE);
        }
    }

    /**
     * Requires the reward flag, so the quest cannot be finished without first going through the
     * reward step.
     */
    private static void finishQuest(ServerPlayer player) {
        if (!CIVPlayerDataManager.receivedArchaeologyReward.get(player)) {
            return;
        }
        if (isPhaseActive(player, SUBMIT_PHASE)) {
            QuestProgressHandler.forceCompletePhase(player, QUEST_ID, SUBMIT_PHASE);
        }
    }

    /**
     * True when findSparklingStoneSlot finds any slot holding a light or dark stone.
     */
    private static boolean hasSparklingStone(ServerPlayer player) {
        return findSparklingStoneSlot(player) >= 0;
    }

    /**
     * Scans every container slot of the player's inventory and returns the first match, or -1.
     * Empty slots map to the air id and never match.
     */
    private static int findSparklingStoneSlot(ServerPlayer player) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(player.getInventory().getItem(slot).getItem());
            if (LIGHT_SPARKLING_STONE.equals(itemId) || DARK_SPARKLING_STONE.equals(itemId)) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Like isQuestPhaseActive, but also returns false whenever CIVQuestTracking says the quest
     * cannot progress.
     */
    private static boolean isPhaseActive(ServerPlayer player, String phase) {
        if (!CIVQuestTracking.canProgress(player, QUEST_ID)) {
            return false;
        }
        return isQuestPhaseActive(player, phase);
    }

    /**
     * False when the quest is not in the player's active quests, e.g. before acceptance or after
     * completion.
     */
    private static boolean isQuestPhaseActive(ServerPlayer player, String phase) {
        QuestRuntimeData quest = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(QUEST_ID);
        return quest != null && quest.isPhaseActive(phase);
    }

    /**
     * addItem returns false when the stack does not fit completely; the count it leaves in the
     * stack is then dropped at the player.
     */
    private static void giveItem(ServerPlayer player, ItemStack stack) {
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
    }

    /**
     * Marker at the stored assistant position in the research institute dimension, raised two
     * blocks on Y.
     */
    private static MarkSpec assistantMarker() {
        return MarkSpec.of("marker.incandescentveritycore.archaeology.2b23407be5de", new MarkableObject.DimensionPos(
                CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY,
                WorldUtils.profAssistant2ResearchInstitute.getX(),
                WorldUtils.profAssistant2ResearchInstitute.getY() + 2,
                WorldUtils.profAssistant2ResearchInstitute.getZ()));
    }

    /**
     * Prefixes the mod namespace, e.g. id("side_archaeology") gives
     * "incandescentveritycore:side_archaeology".
     */
    private static String id(String path) {
        return "incandescentveritycore:" + path;
    }

    /**
     * Same namespace as id(), but as a ResourceLocation for objective ids.
     */
    private static ResourceLocation resource(String path) {
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore", path);
    }

    /**
     * Example: dialogueId("intro_1") gives "incandescentveritycore:archaeology_side_intro_1".
     */
    private static String dialogueId(String path) {
        return id("archaeology_side_" + path);
    }
}
