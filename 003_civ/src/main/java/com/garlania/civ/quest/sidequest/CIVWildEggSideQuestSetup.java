/*
 * Sets up a side quest for the Lapilaz City daycare clerk. The quest can only start after the
 * safari-zone quest and has two phases: one where the player talks to the clerk, and one where
 * they hatch a wild egg. The first phase finishes when the player picks the last choice in the
 * intro dialogue. The second phase finishes when completeHatch sends the hatch objective, and that
 * method also hands out an incubator once per player. Which of the three dialogue trees the clerk
 * uses follows the player's active phase, and all three trees share a size-shop node. register
 * builds the dialogues before the quest, and bindNpcEntities attaches the intro tree to the clerk
 * entity.
 */
package com.garlania.civ.quest.sidequest;

import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.CIVEntities;
import com.garlania.civ.guide.CIVGuideUnlocks;
import com.garlania.civ.quest.CIVQuestBuilder;
import com.garlania.civ.quest.CIVQuestHistoryImages;
import com.garlania.civ.quest.CIVQuestRewards;
import com.garlania.civ.quest.CIVQuestTracking;
import com.garlania.civ.quest.decorative.CIVLapilazServiceDialogueSetup;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.worldgen.CIVDimensions;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.builder.DialogueTreeBuilder;
import org.arcadia.arc_quest.dialogue.registry.DialogueRegistry;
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

public final class CIVWildEggSideQuestSetup {
    /**
     * Public ids are full namespaced strings built by id(), so other classes can use them directly
     * with the quest and dialogue registries.
     */
    public static final String QUEST_ID = id("side_wild_egg");
    public static final String INTRO_DIALOGUE = id("wild_egg_clerk_intro");
    public static final String REMINDER_DIALOGUE = id("wild_egg_clerk_reminder");
    public static final String GENERAL_DIALOGUE = id("wild_egg_clerk_general");

    /**
     * Phase names are plain strings, local to this quest. Objectives are ResourceLocations because
     * the custom objectives are advanced by sending that location to
     * QuestEventManager.notifyCustom.
     */
    private static final String TALK_PHASE = "talk_daycare_clerk";
    private static final String HATCH_PHASE = "hatch_wild_egg";
    private static final ResourceLocation TALK_OBJECTIVE = resource("learn_wild_egg_incubation");
    private static final ResourceLocation HATCH_OBJECTIVE = resource("take_hatched_pokemon");

    /**
     * Holds only static setup and hooks, so it is never instantiated.
     */
    private CIVWildEggSideQuestSetup() {
    }

    /**
     * Registers the dialogue trees first, then the quest. The quest needs the safari-zone quest,
     * and its completion is tied to the hatch phase instead of any finished phase. Each objective
     * needs a count of 1, so a single custom notification finishes it. The map marker sits two
     * blocks above the clerk's stored position; for example, a clerk at Y 64 is marked at Y 66.
     * Finishing the hatch phase also unlocks the incubator guide entry.
     */
    public static void register() {
        registerDialogues();

        ArcQuestAPI.registerQuest(CIVQuestBuilder.create(QUEST_ID)
                .category(QuestCategory.ADVENTURE)
                .displayName(QuestText.translatable("quest.incandescentveritycore.wild_egg.6da0786b6444"))
                .description(QuestText.translatable("quest.incandescentveritycore.wild_egg.3cf9cc979d28"))
                .requiresQuest(CIVSafariZoneSideQuestSetup.QUEST_ID)
                .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                .completionTargetPhase(HATCH_PHASE)
                .phase(PhaseBuilder.create(TALK_PHASE)
                        .historyImage(CIVQuestHistoryImages.side(QUEST_ID, TALK_PHASE))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.wild_egg.18463945aa22"))
                        .description(QuestText.translatable("quest.incandescentveritycore.wild_egg.9d2eda362cdf"))
                        .objective(ObjectiveBuilder.custom(TALK_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.wild_egg.6bec1466c4ec")))
                        .thenGoTo(HATCH_PHASE)
                        .markRelatedObject(MarkSpec.of(
                                "marker.incandescentveritycore.wild_egg.15d060ed5d91",
                                new MarkableObject.DimensionPos(
                                        CIVDimensions.LAPILAZ_CITY_LEVEL_KEY,
                                        WorldUtils.daycareClerkLapilazCity.getX(),
                                        WorldUtils.daycareClerkLapilazCity.getY() + 2,
                                        WorldUtils.daycareClerkLapilazCity.getZ()
                                ))))
                .phase(PhaseBuilder.create(HATCH_PHASE)
                        .historyImage(CIVQuestHistoryImages.side(QUEST_ID, HATCH_PHASE))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.wild_egg.e014cb685987"))
                        .description(QuestText.translatable("quest.incandescentveritycore.wild_egg.7f4d03dea6df"))
                        .objective(ObjectiveBuilder.custom(HATCH_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.wild_egg.67479732e192")))
                        .grantGuideOnComplete(CIVGuideUnlocks.id("wild_egg_incubator")))
                .reward(CIVQuestRewards.item(ResourceLocation.fromNamespaceAndPath("cobblesafari", "incubator"), 1))
                .build());
    }

    /**
     * Resolves the clerk entity type with get(), so the type must already be registered when this
     * runs.
     */
    public static void bindNpcEntities() {
        DialogueRegistry.INSTANCE.bindEntity(CIVEntities.DAYCARE_CLERK_LAPILAZ_CITY.get(), INTRO_DIALOGUE);
    }

    /**
     * Builds three trees: intro for the talk phase, reminder for the hatch phase, and general
     * otherwise. Every "back" choice returns to the node named "start". Each tree adds its own
     * "size_shop" node with a different say id, so every spoken line id stays unique across the
     * trees.
     */
    private static void registerDialogues() {
        DialogueTreeBuilder intro = DialogueTreeBuilder.create(INTRO_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.15d060ed5d91"));
        intro.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.wild_egg.welcome"), dialogueId("welcome"))
                .choice("yes", DialogueText.translatable("dialogue.incandescentveritycore.wild_egg.choice.yes.ae5158c68ca8"), c -> c.goTo("inspect"))
                .choice("size_shop", DialogueText.translatable("dialogue.incandescentveritycore.daycare_size_shop.choice.browse"), c -> c.goTo("size_shop"));
        // From here the steps advance by themselves, with no player input: inspect, machine,
        // waiting_time, take_out, then newborn. Each delay controls how long its line stays up
        // before moving on. In total, 7800 + 7400 + 9200 + 8200 = 32600 delay units pass before
        // the final choice.
        intro.node("inspect")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.wild_egg.inspect"), dialogueId("inspect"))
                .delay(7800)
                .autoNext("machine");
        intro.node("machine")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.wild_egg.machine"), dialogueId("machine"))
                .delay(7400)
                .autoNext("waiting_time");
        intro.node("waiting_time")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.wild_egg.waiting_time"), dialogueId("waiting_time"))
                .delay(9200)
                .autoNext("take_out");
        intro.node("take_out")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.wild_egg.take_out"), dialogueId("take_out"))
                .delay(8200)
                .autoNext("newborn");
        // The "understand" choice is the only part of this tree that moves the quest forward. It
        // runs finishIntroduction for the player and then closes the dialogue.
        intro.node("newborn")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.wild_egg.newborn"), dialogueId("newborn"))
                .choice("understand", DialogueText.translatable("dialogue.incandescentveritycore.wild_egg.choice.understand.c6e68957f225"), c -> c.addEvents((player, npc) -> finishIntroduction(player)).close());
        // Adds the "size_shop" node that the "size_shop" choice on the start node points to.
        addSizeShopNode(intro, dialogueId("size_shop"));
        ArcQuestAPI.registerDialogueTree(intro.build());

        // Shown while the hatch phase is active. The care and time nodes only give information and
        // lead back to start, and "okay" closes without changing quest state.
        DialogueTreeBuilder reminder = DialogueTreeBuilder.create(REMINDER_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.15d060ed5d91"));
        reminder.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.wild_egg.reminder"), dialogueId("reminder"))
                .choice("care", DialogueText.translatable("dialogue.incandescentveritycore.wild_egg.choice.care.e08c245fad99"), c -> c.goTo("care"))
                .choice("time", DialogueText.translatable("dialogue.incandescentveritycore.wild_egg.choice.time.309db0892e6b"), c -> c.goTo("time"))
                .choice("size_shop", DialogueText.translatable("dialogue.incandescentveritycore.daycare_size_shop.choice.browse"), c -> c.goTo("size_shop"))
                .choice("okay", DialogueText.translatable("dialogue.incandescentveritycore.wild_egg.choice.okay.ee1d2fcb8907"), c -> c.close());
        reminder.node("care")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.wild_egg.care"), dialogueId("care"))
                .choice("back", DialogueText.translatable("dialogue.incandescentveritycore.wild_egg.choice.back.fc8a83e94bba"), c -> c.goTo("start"));
        reminder.node("time")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.wild_egg.time"), dialogueId("time"))
                .choice("back", DialogueText.translatable("dialogue.incandescentveritycore.wild_egg.choice.back.f0cc2375ad44"), c -> c.goTo("start"));
        addSizeShopNode(reminder, dialogueId("reminder_size_shop"));
        ArcQuestAPI.registerDialogueTree(reminder.build());

        // The fallback tree when no quest phase is active. None of its choices affect the quest.
        DialogueTreeBuilder general = DialogueTreeBuilder.create(GENERAL_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.15d060ed5d91"));
        general.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.wild_egg.general_welcome"), dialogueId("general_welcome"))
                .choice("about", DialogueText.translatable("dialogue.incandescentveritycore.wild_egg.choice.about.1e2bc5a80000"), c -> c.goTo("about"))
                .choice("size_shop", DialogueText.translatable("dialogue.incandescentveritycore.daycare_size_shop.choice.browse"), c -> c.goTo("size_shop"))
                .choice("visit", DialogueText.translatable("dialogue.incandescentveritycore.wild_egg.choice.visit.8a06c5d2e984"), c -> c.goTo("visit"));
        // "thanks" goes on to the visit node instead of back to start, and the visit node's only
        // choice closes the dialogue.
        general.node("about")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.wild_egg.general_about"), dialogueId("general_about"))
                .choice("thanks", DialogueText.translatable("dialogue.incandescentveritycore.wild_egg.choice.thanks.42b68ded9921"), c -> c.goTo("visit"));
        general.node("visit")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.wild_egg.general_visit"), dialogueId("general_visit"))
                .choice("bye", DialogueText.translatable("dialogue.incandescentveritycore.wild_egg.choice.bye.7aedcf36442f"), c -> c.close());
        addSizeShopNode(general, dialogueId("general_size_shop"));
        ArcQuestAPI.registerDialogueTree(general.build());
    }

    /**
     * The node name must stay "size_shop", because each tree's start node jumps to that exact
     * name. The "buy" choice hands the shop opening to
     * CIVLapilazServiceDialogueSetup.queueShopOpen and closes the dialogue. The "back" choice
     * assumes the tree has a "start" node.
     */
    private static void addSizeShopNode(DialogueTreeBuilder builder, String sayId) {
        builder.node("size_shop")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.daycare_size_shop.explanation"), sayId)
                .choice("buy",
                        DialogueText.translatable("dialogue.incandescentveritycore.daycare_size_shop.choice.buy"),
                        c -> c.addEvents((player, npc) -> CIVLapilazServiceDialogueSetup.queueShopOpen(player)).close())
                .choice("back", DialogueText.translatable("dialogue.incandescentveritycore.daycare_size_shop.choice.back"), c -> c.goTo("start"));
    }

    /**
     * Returns false for a quest that is already complete, so it is never offered again. If the
     * quest is already active it returns true without calling acceptQuest, thanks to the
     * short-circuit. Otherwise it returns whatever acceptQuest reports.
     */
    public static boolean acceptAfterSafari(ServerPlayer player) {
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        if (data.isQuestCompleted(QUEST_ID)) {
            return false;
        }
        return data.isQuestActive(QUEST_ID) || QuestProgressHandler.acceptQuest(player, QUEST_ID);
    }

    /**
     * Never returns null: when no quest phase applies, the general tree is used.
     */
    public static String getClerkDialogueId(ServerPlayer player) {
        String questDialogue = getQuestDialogueId(player);
        if (questDialogue != null) {
            return questDialogue;
        }
        return GENERAL_DIALOGUE;
    }

    /**
     * The talk phase is checked first and maps to the intro tree, and the hatch phase maps to the
     * reminder tree. Returns null if the quest is not active, is finished, or
     * CIVQuestTracking.canProgress refuses it.
     */
    public static String getQuestDialogueId(ServerPlayer player) {
        if (isPhaseActive(player, TALK_PHASE)) {
            return INTRO_DIALOGUE;
        }
        if (isPhaseActive(player, HATCH_PHASE)) {
            return REMINDER_DIALOGUE;
        }
        return null;
    }

    /**
     * Does nothing unless the hatch phase is active. On each call that passes this check it sends
     * the hatch objective, which needs a count of 1.
     */
    public static void completeHatch(ServerPlayer player) {
        if (!isPhaseActive(player, HATCH_PHASE)) {
            return;
        }
        // A per-player flag makes sure the incubator from this method is handed out once, even if
        // completeHatch runs again. The flag is set right after the giveItem call.
        if (!CIVPlayerDataManager.receivedWildEggQuestReward.get(player)) {
            giveItem(player, ResourceLocation.fromNamespaceAndPath("cobblesafari", "incubator"));
            CIVPlayerDataManager.receivedWildEggQuestReward.markTrue(player);
            player.sendSystemMessage(Component.translatable("msg.incandescentveritycore.received_incubator"), false);
        }
        QuestEventManager.notifyCustom(player, HATCH_OBJECTIVE);
    }

    /**
     * Completes the talk phase only while it is active. Picking the intro's final choice in any
     * other state changes nothing.
     */
    private static void finishIntroduction(ServerPlayer player) {
        if (isPhaseActive(player, TALK_PHASE)) {
            QuestProgressHandler.forceCompletePhase(player, QUEST_ID, TALK_PHASE);
        }
    }

    /**
     * CIVQuestTracking.canProgress is checked first, so every phase check is false when it
     * refuses. getActiveQuest can return null for a quest that was never accepted or is no longer
     * active.
     */
    private static boolean isPhaseActive(ServerPlayer player, String phase) {
        if (!CIVQuestTracking.canProgress(player, QUEST_ID)) {
            return false;
        }
        QuestRuntimeData quest = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(QUEST_ID);
        return quest != null && quest.isPhaseActive(phase);
    }

    /**
     * The item registry gives back air for an unknown id. In that case an error is logged and
     * nothing is given.
     */
    private static void giveItem(ServerPlayer player, ResourceLocation id) {
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == Items.AIR) {
            CIVCoreMod.LOGGER.error("[WildEgg] Reward item is unavailable: {}", id);
            return;
        }
        ItemStack stack = new ItemStack(item);
        // If the inventory can't take the stack, it is dropped into the world near the player
        // instead.
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
    }

    /**
     * Builds a ResourceLocation in the mod namespace, used for objective ids.
     */
    private static ResourceLocation resource(String path) {
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore", path);
    }

    /**
     * Builds the same namespace as a plain "namespace:path" string, used for quest and dialogue
     * ids.
     */
    private static String id(String path) {
        return "incandescentveritycore:" + path;
    }

    /**
     * Prefixes spoken line ids. For example, "welcome" becomes
     * "incandescentveritycore:wild_egg_side_welcome".
     */
    private static String dialogueId(String path) {
        return id("wild_egg_side_" + path);
    }
}
