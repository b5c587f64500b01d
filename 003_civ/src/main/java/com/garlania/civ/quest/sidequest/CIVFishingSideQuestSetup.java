/*
 * Registers a three-phase side quest and the four dialogue trees an assistant NPC uses for it,
 * then connects player actions to quest progress. The intro dialogue hands out a poke rod and
 * force-completes the first phase. A successful catch during the second phase notifies its custom
 * objective. The return dialogue gives either an exchange or a decline reward, plus an emerald
 * juju, and then force-completes the last phase. Per-player flags in CIVPlayerDataManager are
 * checked before each hand-out, so replaying a dialogue does not repeat those rewards.
 */
package com.garlania.civ.quest.sidequest;

import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.guide.CIVGuideUnlocks;
import com.garlania.civ.quest.CIVQuestBuilder;
import com.garlania.civ.quest.CIVQuestHistoryImages;
import com.garlania.civ.quest.CIVQuestRewards;
import com.garlania.civ.quest.CIVQuestTracking;
import com.garlania.civ.quest.chapter4.CIVGhostGymChapterSetup;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.worldgen.CIVDimensions;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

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
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

/**
 * 支线任务「钓鱼爱好者」：鬼系道馆章节之后，由研究所助手引导玩家钓鱼。
 * 阶段依次为：领取鱼竿学习钓鱼、成功钓鱼一次、回来选择是否交换鱼竿。
 */
public final class CIVFishingSideQuestSetup {
    /**
     * Public ids carry the mod namespace, e.g. QUEST_ID is
     * "incandescentveritycore:side_fishing_enthusiast"; other code uses QUEST_ID and the dialogue
     * ids returned by getAssistantDialogueId.
     */
    public static final String QUEST_ID = id("side_fishing_enthusiast");
    public static final String INTRO_DIALOGUE = id("fishing_assistant_intro");
    public static final String REMINDER_DIALOGUE = id("fishing_assistant_reminder");
    public static final String RETURN_DIALOGUE = id("fishing_assistant_return");
    public static final String COMPLETED_DIALOGUE = id("fishing_assistant_completed");

    /**
     * Phase names are bare strings; the same values feed the builder in register and the
     * isPhaseActive checks, so renaming one place alone breaks phase detection.
     */
    private static final String INTRO_PHASE = "learn_fishing";
    private static final String FISH_PHASE = "catch_once";
    private static final String RETURN_PHASE = "compare_rods";
    /**
     * Each objective is a custom one with target 1. Only FISH_OBJECTIVE is notified in this class;
     * the intro and return phases are ended through forceCompletePhase from dialogue choices
     * instead.
     */
    private static final ResourceLocation INTRO_OBJECTIVE = resource("fishing_intro");
    private static final ResourceLocation FISH_OBJECTIVE = resource("fishing_success");
    private static final ResourceLocation RETURN_OBJECTIVE = resource("fishing_return");

    private CIVFishingSideQuestSetup() {
    }

    /**
     * Dialogue trees are registered before the quest. The quest needs the ghost gym chapter quest,
     * and with SPECIFIC_PHASE it counts as complete once RETURN_PHASE completes. The assistant
     * marker is attached to the intro and return phases but not the fishing phase, where the
     * player is away fishing.
     */
    public static void register() {
        registerDialogues();
        ArcQuestAPI.registerQuest(
                CIVQuestBuilder.create(QUEST_ID)
                        .category(QuestCategory.ADVENTURE)
                        .displayName(QuestText.translatable("quest.incandescentveritycore.fishing.b7492de2f98d"))
                        .description(QuestText.translatable("quest.incandescentveritycore.fishing.60d325c1487c"))
                        .requiresQuest(CIVGhostGymChapterSetup.GHOST_GYM_CHAPTER_QUEST)
                        .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                        .completionTargetPhase(RETURN_PHASE)
                        .phase(PhaseBuilder.create(INTRO_PHASE)
                                .historyImage(CIVQuestHistoryImages.side(QUEST_ID, INTRO_PHASE))
                                .displayName(QuestText.translatable("quest.incandescentveritycore.fishing.1206b6510955"))
                                .description(QuestText.translatable("quest.incandescentveritycore.fishing.a83da0f2080c"))
                                .objective(ObjectiveBuilder.custom(INTRO_OBJECTIVE, 1)
                                        .display(QuestText.translatable(
                                                "quest.incandescentveritycore.fishing.a3aea0895d81")))
                                .grantGuideOnComplete(CIVGuideUnlocks.id("pokemon_fishing"))
                                .thenGoTo(FISH_PHASE)
                                .markRelatedObject(assistantMarker()))
                        .phase(PhaseBuilder.create(FISH_PHASE)
                                .historyImage(CIVQuestHistoryImages.side(QUEST_ID, FISH_PHASE))
                                .displayName(QuestText.translatable("quest.incandescentveritycore.fishing.9433d3a9eb0d"))
                                .description(QuestText.translatable("quest.incandescentveritycore.fishing.bb4319e9561c"))
                                .objective(ObjectiveBuilder.custom(FISH_OBJECTIVE, 1)
                                        .display(QuestText.translatable(
                                                "quest.incandescentveritycore.fishing.37cc429d1a86")))
                                .thenGoTo(RETURN_PHASE))
                        .phase(PhaseBuilder.create(RETURN_PHASE)
                                .historyImage(CIVQuestHistoryImages.side(QUEST_ID, RETURN_PHASE))
                                .displayName(QuestText.translatable("quest.incandescentveritycore.fishing.2f0202d23273"))
                                .description(QuestText.translatable("quest.incandescentveritycore.fishing.b487844cd432"))
                                .objective(ObjectiveBuilder.custom(RETURN_OBJECTIVE, 1)
                                        .display(QuestText.translatable(
                                                "quest.incandescentveritycore.fishing.a3aea0895d81")))
                                .markRelatedObject(assistantMarker()))
                        .reward(CIVQuestRewards.item(
                                ResourceLocation.fromNamespaceAndPath("cobblemon", "poke_rod"), 1))
                        .reward(CIVQuestRewards.item(
                                ResourceLocation.fromNamespaceAndPath("cobblemon", "ultra_rod"), 1))
                        .reward(CIVQuestRewards.item(
                                ResourceLocation.fromNamespaceAndPath("cobblemon", "poke_bait"), 5))
                        .build()
        );
        CIVCoreMod.LOGGER.info("[SideQuest] Fishing enthusiast quest registered");
    }

    /**
     * Builds four trees, each entered at a node named "start"; delay values pause a node before
     * autoNext moves on without player input.
     */
    private static void registerDialogues() {
        // Intro path: start, research_question, research_answer, research_excuse, notice, then
        // "yes" gives the rod, received, instruction, and the final choice ends the intro phase
        // and closes.
        DialogueTreeBuilder intro = DialogueTreeBuilder.create(INTRO_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.19be8c8038a1"));
        intro.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fishing.intro_1"), dialogueId("intro_1"))
                .delay(6400)
                .autoNext("research_question");
        intro.node("research_question")
                .choice("ask_about_research", DialogueText.translatable("dialogue.incandescentveritycore.fishing.choice.ask_about_research.9b0f3aa1a89b"), choice -> choice
                        .goTo("research_answer"));
        intro.node("research_answer")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fishing.research_answer"), dialogueId("research_answer"))
                .choice("question_last_part", DialogueText.translatable("dialogue.incandescentveritycore.fishing.choice.question_last_part.615e7c2c402f"), choice -> choice
                        .goTo("research_excuse"));
        intro.node("research_excuse")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fishing.research_excuse"), dialogueId("research_excuse"))
                .delay(8000)
                .autoNext("notice");
        // The "yes" choice runs giveRodOnce before moving to "received", so the rod arrives while
        // the confirmation line is shown; the received flag stops duplicates if the tree is
        // replayed.
        intro.node("notice")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fishing.intro_2"), dialogueId("intro_2"))
                .choice("yes", DialogueText.translatable("dialogue.incandescentveritycore.fishing.choice.yes.97fe41efaa15"), choice -> choice
                        .addEvents((player, npc) -> giveRodOnce(player))
                        .goTo("received"));
        // This node and the other nodes with a speaker call switch the speaker from the tree's
        // default NPC to a second speaker.
        intro.node("received")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fishing.received"), dialogueId("received"))
                .delay(2000)
                .autoNext("instruction");
        // finishIntro advances the quest only if the rod flag is set, so if the rod item could not
        // be resolved the dialogue still closes but the quest stays in the intro phase.
        intro.node("instruction")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fishing.instruction"), dialogueId("instruction"))
                .choice("start", DialogueText.translatable("dialogue.incandescentveritycore.fishing.choice.start.4e9e1eaec368"), choice -> choice
                        .addEvents((player, npc) -> finishIntro(player))
                        .close());
        ArcQuestAPI.registerDialogueTree(intro.build());

        // Reminder tree, chosen by getAssistantDialogueId while the fishing phase is active; its
        // single choice just closes.
        DialogueTreeBuilder reminder = DialogueTreeBuilder.create(REMINDER_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.19be8c8038a1"));
        reminder.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fishing.reminder"), dialogueId("reminder"))
                .choice("again", DialogueText.translatable("dialogue.incandescentveritycore.fishing.choice.again.e8496fe6329e"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(reminder.build());

        // Return tree, chosen during RETURN_PHASE: after return_1 the player picks exchange or
        // decline, and both branches end at emerald_gift.
        DialogueTreeBuilder returned = DialogueTreeBuilder.create(RETURN_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.19be8c8038a1"));
        returned.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fishing.return_1"), dialogueId("return_1"))
                .delay(6400)
                .autoNext("trade");
        // Each branch gives its reward in the choice event before moving on; both reward methods
        // share the receivedFishingSideQuestReward flag, so the first branch taken blocks the
        // other's reward on a replay.
        returned.node("trade")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fishing.return_2"), dialogueId("return_2"))
                .choice("exchange", DialogueText.translatable("dialogue.incandescentveritycore.fishing.choice.exchange.215387b7665f"), choice -> choice
                        .addEvents((player, npc) -> exchangeRod(player))
                        .goTo("exchange_reward"))
                .choice("decline", DialogueText.translatable("dialogue.incandescentveritycore.fishing.choice.decline.755835002c1a"), choice -> choice
                        .addEvents((player, npc) -> declineExchange(player))
                        .goTo("decline_reward"));
        returned.node("exchange_reward")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fishing.exchange_line"), dialogueId("exchange_line"))
                .delay(4800)
                .autoNext("exchange_received");
        // Both finishing choices call giveEmeraldJujuOnce, whose own flag keeps the juju to one
        // per player whichever branch leads here.
        returned.node("exchange_received")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fishing.exchange_received"), dialogueId("exchange_received"))
                .choice("finish_exchange", DialogueText.translatable("dialogue.incandescentveritycore.fishing.choice.finish_exchange.fe67a40f1eae"), choice -> choice
                        .addEvents((player, npc) -> giveEmeraldJujuOnce(player))
                        .goTo("emerald_gift"));
        returned.node("decline_reward")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fishing.decline_line"), dialogueId("decline_line"))
                .delay(7600)
                .autoNext("decline_received");
        returned.node("decline_received")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fishing.decline_received"), dialogueId("decline_received"))
                .choice("finish_decline", DialogueText.translatable("dialogue.incandescentveritycore.fishing.choice.finish_decline.c0e0663eddd2"), choice -> choice
                        .addEvents((player, npc) -> giveEmeraldJujuOnce(player))
                        .goTo("emerald_gift"));
        // 交换与拒绝两条分支都汇合到这里，选择后结束任务
        returned.node("emerald_gift")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fishing.emerald_juju"), dialogueId("emerald_juju"))
                .choice("finish", DialogueText.translatable("dialogue.incandescentveritycore.fishing.choice.finish_emerald"), choice -> choice
                        .addEvents((player, npc) -> finishQuest(player))
                        .close());
        ArcQuestAPI.registerDialogueTree(returned.build());

        // Shown once the quest is completed; getAssistantDialogueId picks it before any progress
        // check.
        DialogueTreeBuilder completed = DialogueTreeBuilder.create(COMPLETED_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.19be8c8038a1"));
        completed.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fishing.completed"), dialogueId("completed"))
                .choice("bye", DialogueText.translatable("dialogue.incandescentveritycore.fishing.choice.bye.d75ac8a69827"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(completed.build());
    }

    /**
     * Returns false for a player who already completed the quest, true without re-accepting if it
     * is already active, and otherwise the result of acceptQuest. Example: first call after the
     * gym returns acceptQuest's result; a second call while active returns true.
     */
    public static boolean acceptAfterGhostGym(ServerPlayer player) {
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        if (data.isQuestCompleted(QUEST_ID)) {
            return false;
        }
        return data.isQuestActive(QUEST_ID) || QuestProgressHandler.acceptQuest(player, QUEST_ID);
    }

    /**
     * Maps quest state to the assistant's dialogue id, or null when this quest has nothing to
     * show. Completion is checked before canProgress, so the completed tree is still returned when
     * canProgress is false. Phases are tested in order intro, fishing, return; null is also
     * returned if the quest is not active.
     */
    public static String getAssistantDialogueId(ServerPlayer player) {
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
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
        if (quest.isPhaseActive(FISH_PHASE)) {
            return REMINDER_DIALOGUE;
        }
        if (quest.isPhaseActive(RETURN_PHASE)) {
            return RETURN_DIALOGUE;
        }
        return null;
    }

    /**
     * Catches outside the fishing phase are ignored, so fishing before the intro or after
     * returning changes nothing. The flag is set before notifyCustom, and a single notification
     * fills the target of 1 for FISH_OBJECTIVE.
     */
    public static void onSuccessfulFishing(ServerPlayer player) {
        if (!isPhaseActive(player, FISH_PHASE)) {
            return;
        }
        CIVPlayerDataManager.caughtFishForAssistant.markTrue(player);
        QuestEventManager.notifyCustom(player, FISH_OBJECTIVE);
    }

    /**
     * The received flag is set only when giveRegistryItem reports success, which fails only if
     * "cobblemon:poke_rod" resolves to air; a full inventory still counts as given because the rod
     * is dropped.
     */
    private static void giveRodOnce(ServerPlayer player) {
        if (CIVPlayerDataManager.receivedFishingRod.get(player)) {
            return;
        }
        if (giveRegistryItem(player, "cobblemon", "poke_rod")) {
            CIVPlayerDataManager.receivedFishingRod.markTrue(player);
        }
    }

    /**
     * Needs both the rod flag and the intro phase still active, so a repeat click after the phase
     * has moved on does nothing.
     */
    private static void finishIntro(ServerPlayer player) {
        if (CIVPlayerDataManager.receivedFishingRod.get(player) && isPhaseActive(player, INTRO_PHASE)) {
            QuestProgressHandler.forceCompletePhase(player, QUEST_ID, INTRO_PHASE);
        }
    }

    /**
     * Looks through inventory slots in index order and removes one rod from the first slot holding
     * a poke rod; e.g. with rods in slots 3 and 7 only slot 3 loses one. With no poke rod anywhere
     * nothing is removed and the ultra rod is still given. Five poke bait follow, and the reward
     * flag is set once the ultra rod has been given, whatever the bait call returned.
     */
    private static void exchangeRod(ServerPlayer player) {
        if (CIVPlayerDataManager.receivedFishingSideQuestReward.get(player)) {
            return;
        }
        Item pokeRod = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("cobblemon", "poke_rod"));
        int slot = -1;
        for (int index = 0; index < player.getInventory().getContainerSize(); index++) {
            if (player.getInventory().getItem(index).is(pokeRod)) {
                slot = index;
                break;
            }
        }
        if (slot >= 0) {
            player.getInventory().removeItem(slot, 1);
        }
        if (!giveRegistryItem(player, "cobblemon", "ultra_rod")) {
            return;
        }
        giveRegistryItem(player, "cobblemon", "poke_bait", 5);
        CIVPlayerDataManager.receivedFishingSideQuestReward.markTrue(player);
    }

    /**
     * The decline branch gives one poke bait and keeps the rod; the shared reward flag is set only
     * if the bait item resolved.
     */
    private static void declineExchange(ServerPlayer player) {
        if (CIVPlayerDataManager.receivedFishingSideQuestReward.get(player)) {
            return;
        }
        if (giveRegistryItem(player, "cobblemon", "poke_bait")) {
            CIVPlayerDataManager.receivedFishingSideQuestReward.markTrue(player);
        }
    }

    /**
     * Completing RETURN_PHASE is the quest's completion target, so this ends the quest, but only
     * after one of the two reward methods has set the reward flag.
     */
    private static void finishQuest(ServerPlayer player) {
        if (CIVPlayerDataManager.receivedFishingSideQuestReward.get(player) && isPhaseActive(player, RETURN_PHASE)) {
            QuestProgressHandler.forceCompletePhase(player, QUEST_ID, RETURN_PHASE);
        }
    }

    /**
     * The flag is set after the give call whatever it returned, so this hands out the juju at most
     * once per player, even if the item is not registered.
     */
    private static void giveEmeraldJujuOnce(ServerPlayer player) {
        if (!CIVPlayerDataManager.receivedFishingEmeraldJuju.get(player)) {
            giveRegistryItem(player, "easy_emerald", "emerald_juju");
            CIVPlayerDataManager.receivedFishingEmeraldJuju.markTrue(player);
        }
    }

    /**
     * One-item form of the method below; it returns the same success value.
     */
    private static boolean giveRegistryItem(ServerPlayer player, String namespace, String path) {
        return giveRegistryItem(player, namespace, path, 1);
    }

    /**
     * An unknown id resolves to air in the item registry, which is the only case that returns
     * false. Anything addItem cannot fit stays in the stack and is dropped at the player, so true
     * means the item existed, not that it reached the inventory.
     */
    private static boolean giveRegistryItem(ServerPlayer player, String namespace, String path, int count) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(namespace, path));
        if (item == Items.AIR) {
            return false;
        }
        ItemStack stack = new ItemStack(item, count);
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
        return true;
    }

    /**
     * Both canProgress and an active runtime entry are needed; a completed or not-yet-accepted
     * quest has no active entry and yields false.
     */
    private static boolean isPhaseActive(ServerPlayer player, String phase) {
        if (!CIVQuestTracking.canProgress(player, QUEST_ID)) {
            return false;
        }
        QuestRuntimeData quest = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(QUEST_ID);
        return quest != null && quest.isPhaseActive(phase);
    }

    /**
     * The marker sits in the research institute dimension, 2 blocks above the stored assistant
     * position on Y, and is shared by the intro and return phases.
     */
    private static MarkSpec assistantMarker() {
        return MarkSpec.of("marker.incandescentveritycore.fishing.aca1aa9dee70",
                new MarkableObject.DimensionPos(CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY,
                        WorldUtils.profAssistant3ResearchInstitute.getX(),
                        WorldUtils.profAssistant3ResearchInstitute.getY() + 2,
                        WorldUtils.profAssistant3ResearchInstitute.getZ()));
    }

    /**
     * Prefixes the mod namespace, e.g. id("fishing_assistant_intro") gives
     * "incandescentveritycore:fishing_assistant_intro".
     */
    private static String id(String path) {
        return "incandescentveritycore:" + path;
    }

    /**
     * Same namespace as id, but returned as a ResourceLocation for objective ids.
     */
    private static ResourceLocation resource(String path) {
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore", path);
    }

    /**
     * Builds per-line dialogue ids, e.g. dialogueId("intro_1") gives
     * "incandescentveritycore:fishing_side_intro_1".
     */
    private static String dialogueId(String path) {
        return id("fishing_side_" + path);
    }
}
