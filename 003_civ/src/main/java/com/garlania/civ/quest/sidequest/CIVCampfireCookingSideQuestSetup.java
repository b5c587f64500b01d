/*
 * Registers a three-phase side quest (learn the campfire pot, make a red aprijuice, hand it in)
 * and five dialogue trees for the research institute assistant, then picks which tree to show from
 * the player's quest state. Choice events in the dialogues move the quest forward: the receive
 * choice hands out the kit once and sets a per-player flag, and the start_cooking choice completes
 * the intro phase only when that flag is set. The hand_over choice takes one red aprijuice, gives
 * rewards and sets a second flag, and only that flag lets the finish choice complete the submit
 * phase. getAssistantDialogueId also completes the craft phase itself when the player already
 * holds the juice. register must run before these ids are looked up, and bindNpcEntities ties the
 * assistant entity to the intro tree.
 */
package com.garlania.civ.quest.sidequest;

import com.cobblemon.mod.common.CobblemonItems;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.CIVEntities;
import com.garlania.civ.guide.CIVGuideUnlocks;
import com.garlania.civ.quest.CIVQuestBuilder;
import com.garlania.civ.quest.CIVQuestHistoryImages;
import com.garlania.civ.quest.CIVQuestRewards;
import com.garlania.civ.quest.CIVQuestTracking;
import com.garlania.civ.quest.chapter2.CIVRockGymChapterSetup;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.worldgen.CIVDimensions;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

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
import org.arcadia.arc_quest.questmarker.api.MarkSpec;
import org.arcadia.arc_quest.questmarker.api.MarkableObject;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

/**
 * Side quest flow for CIV:
 * received kit -> auto complete intro phase -> craft any Red Aprijuice -> submit juice.
 */
public final class CIVCampfireCookingSideQuestSetup {
    /**
     * Public ids are built by id(), so QUEST_ID becomes
     * "incandescentveritycore:side_campfire_cooking"; getAssistantDialogueId returns the dialogue
     * ids as its results.
     */
    public static final String QUEST_ID = id("side_campfire_cooking");
    public static final String INTRO_DIALOGUE = id("campfire_assistant_intro");
    public static final String CRAFT_REMINDER_DIALOGUE = id("campfire_assistant_craft_reminder");
    public static final String SUBMIT_DIALOGUE = id("campfire_assistant_submit");
    public static final String MISSING_JUICE_DIALOGUE = id("campfire_assistant_missing_juice");
    public static final String COMPLETED_DIALOGUE = id("campfire_assistant_completed");

    /**
     * Plain phase ids, not namespaced; the same strings are used by the PhaseBuilder entries, the
     * completion target and every isPhaseActive or forceCompletePhase call, so renaming one means
     * renaming all uses.
     */
    private static final String INTRO_PHASE = "learn_campfire_pot";
    private static final String CRAFT_PHASE = "make_red_aprijuice";
    private static final String SUBMIT_PHASE = "submit_red_aprijuice";
    /**
     * Custom objectives with a target of 1; nothing here increments them, and their phases end
     * only through forceCompletePhase from dialogue events.
     */
    private static final ResourceLocation INTRO_OBJECTIVE = resource("learn_campfire_pot");
    private static final ResourceLocation SUBMIT_OBJECTIVE = resource("submit_red_aprijuice");

    private CIVCampfireCookingSideQuestSetup() {
    }

    /**
     * Builds the five dialogue trees and the quest definition with its phases, objectives and
     * markers, then logs once.
     */
    public static void register() {
        registerDialogues();
        registerQuest();
        CIVCoreMod.LOGGER.info("[SideQuest] Campfire cooking quest registered");
    }

    /**
     * Binds the assistant entity type from CIVEntities to the intro tree id; the other trees are
     * reached through getAssistantDialogueId.
     */
    public static void bindNpcEntities() {
        DialogueRegistry.INSTANCE.bindEntity(CIVEntities.PROF_ASSISTANT_1_RESEARCH_INSTITUTE.get(), INTRO_DIALOGUE);
    }

    private static void registerDialogues() {
        registerIntroDialogue();
        registerCraftReminderDialogue();
        registerMissingJuiceDialogue();
        registerSubmitDialogue();
        registerCompletedDialogue();
    }

    /**
     * Intro tree path: start, offer, placement, campfire_types, gift_offer, received_pot,
     * received_ingredients, assignment; delay plus autoNext advances without input, while offer,
     * gift_offer and assignment wait for a choice.
     */
    private static void registerIntroDialogue() {
        DialogueTreeBuilder builder = DialogueTreeBuilder.create(INTRO_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.19be8c8038a1"));

        builder.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.campfire_cooking.intro_1"), dialogueId("intro_1"))
                .delay(6000)
                .autoNext("offer");

        builder.node("offer")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.campfire_cooking.intro_2"), dialogueId("intro_2"))
                .choice("agree", DialogueText.translatable("dialogue.incandescentveritycore.campfire_cooking.choice.agree.10b916584b71"), choice -> choice
                        .goTo("placement"));

        builder.node("placement")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.campfire_cooking.placement_1"), dialogueId("placement_1"))
                .delay(5200)
                .autoNext("campfire_types");

        builder.node("campfire_types")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.campfire_cooking.placement_2"), dialogueId("placement_2"))
                .delay(6200)
                .autoNext("gift_offer");

        // The receive choice hands out the kit through giveCookingMaterialsOnce, so replaying the
        // tree cannot give the items twice.
        builder.node("gift_offer")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.campfire_cooking.gift_offer"), dialogueId("gift_offer"))
                .choice("receive", DialogueText.translatable("dialogue.incandescentveritycore.campfire_cooking.choice.receive.fe0c88995698"), choice -> choice
                        .addEvents((player, npc) -> giveCookingMaterialsOnce(player))
                        .goTo("received_pot"));

        // These two receipt lines switch to a different speaker key than the tree's npc speaker.
        builder.node("received_pot")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.campfire_cooking.received_pot"), dialogueId("received_pot"))
                .delay(2800)
                .autoNext("received_ingredients");

        builder.node("received_ingredients")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.campfire_cooking.received_ingredients"), dialogueId("received_ingredients"))
                .delay(2400)
                .autoNext("assignment");

        // start_cooking ends the intro phase only if the kit flag is set, so the player cannot
        // reach the craft phase without the pot and ingredients.
        builder.node("assignment")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.campfire_cooking.assignment"), dialogueId("assignment"))
                .choice("start_cooking", DialogueText.translatable("dialogue.incandescentveritycore.campfire_cooking.choice.start_cooking.54d57f147cc2"), choice -> choice
                        .addEvents((player, npc) -> finishIntroPhase(player))
                        .close());

        ArcQuestAPI.registerDialogueTree(builder.build());
    }

    /**
     * Shown while the craft phase is active and no red aprijuice is in the inventory; it only
     * talks and closes, with no quest effect.
     */
    private static void registerCraftReminderDialogue() {
        DialogueTreeBuilder builder = DialogueTreeBuilder.create(CRAFT_REMINDER_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.19be8c8038a1"));

        builder.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.campfire_cooking.craft_reminder_1"), dialogueId("craft_reminder_1"))
                .delay(5000)
                .autoNext("seasoning");

        builder.node("seasoning")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.campfire_cooking.craft_reminder_2"), dialogueId("craft_reminder_2"))
                .choice("understood", DialogueText.translatable("dialogue.incandescentveritycore.campfire_cooking.choice.understood.e8496fe6329e"), choice -> choice
                        .close());

        ArcQuestAPI.registerDialogueTree(builder.build());
    }

    /**
     * Shown in the submit phase when the juice is gone and rewards were never given, e.g. the
     * player crafted it, which advanced the phase, and then used or dropped it.
     */
    private static void registerMissingJuiceDialogue() {
        DialogueTreeBuilder builder = DialogueTreeBuilder.create(MISSING_JUICE_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.19be8c8038a1"));

        builder.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.campfire_cooking.missing_juice"), dialogueId("missing_juice"))
                .choice("return_later", DialogueText.translatable("dialogue.incandescentveritycore.campfire_cooking.choice.return_later.556ddb0dbaec"), choice -> choice
                        .close());

        ArcQuestAPI.registerDialogueTree(builder.build());
    }

    /**
     * Submit tree: three timed lines, then hand_over takes the juice and gives rewards, and finish
     * completes the quest. If hand_over finds no juice, the rewards flag stays false and finish
     * does nothing, leaving the submit phase open.
     */
    private static void registerSubmitDialogue() {
        DialogueTreeBuilder builder = DialogueTreeBuilder.create(SUBMIT_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.19be8c8038a1"));

        builder.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.campfire_cooking.submit_praise"), dialogueId("submit_praise"))
                .delay(5200)
                .autoNext("ride_boost");

        builder.node("ride_boost")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.campfire_cooking.ride_boost"), dialogueId("ride_boost"))
                .delay(7000)
                .autoNext("other_food");

        builder.node("other_food")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.campfire_cooking.other_food"), dialogueId("other_food"))
                .delay(7000)
                .autoNext("share_food");

        builder.node("share_food")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.campfire_cooking.share_food"), dialogueId("share_food"))
                .choice("hand_over", DialogueText.translatable("dialogue.incandescentveritycore.campfire_cooking.choice.hand_over.8256a1ffde69"), choice -> choice
                        .addEvents((player, npc) -> submitJuiceAndGiveRewards(player))
                        .goTo("received_herbs"));

        builder.node("received_herbs")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.campfire_cooking.received_herbs"), dialogueId("received_herbs"))
                .delay(3200)
                .autoNext("received_food");

        builder.node("received_food")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.campfire_cooking.received_food"), dialogueId("received_food"))
                .choice("finish", DialogueText.translatable("dialogue.incandescentveritycore.campfire_cooking.choice.finish.30845779df33"), choice -> choice
                        .addEvents((player, npc) -> finishQuest(player))
                        .close());

        ArcQuestAPI.registerDialogueTree(builder.build());
    }

    /**
     * Shown to any player who has completed the quest; getAssistantDialogueId checks this before
     * any progress check.
     */
    private static void registerCompletedDialogue() {
        DialogueTreeBuilder builder = DialogueTreeBuilder.create(COMPLETED_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.19be8c8038a1"));

        builder.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.campfire_cooking.completed"), dialogueId("completed"))
                .choice("goodbye", DialogueText.translatable("dialogue.incandescentveritycore.campfire_cooking.choice.goodbye.c67b9bbd48a4"), choice -> choice
                        .close());

        ArcQuestAPI.registerDialogueTree(builder.build());
    }

    /**
     * Needs the rock gym chapter quest, and completes when SUBMIT_PHASE finishes. The reward
     * totals equal what the dialogue events hand out: the kit gives 2 pep-up flowers and 2 energy
     * roots, submission gives 2 more of each, for 4 apiece, plus the pot, apricorn, 2 starf
     * berries, bait and snack.
     */
    private static void registerQuest() {
        ArcQuestAPI.registerQuest(CIVQuestBuilder.create(QUEST_ID)
                .category(QuestCategory.ADVENTURE)
                .displayName(QuestText.translatable("quest.incandescentveritycore.campfire_cooking.f2a6ec5a0c22"))
                .description(QuestText.translatable("quest.incandescentveritycore.campfire_cooking.4af629a3e38a"))
                .requiresQuest(CIVRockGymChapterSetup.ROCK_GYM_CHAPTER_QUEST)
                .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                .completionTargetPhase(SUBMIT_PHASE)
                .phase(PhaseBuilder.create(INTRO_PHASE)
                        .historyImage(CIVQuestHistoryImages.side(QUEST_ID, INTRO_PHASE))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.campfire_cooking.535e9ab04944"))
                        .description(QuestText.translatable("quest.incandescentveritycore.campfire_cooking.58a51602e7ae"))
                        .objective(ObjectiveBuilder.custom(INTRO_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.campfire_cooking.e6df97756b72")))
                        .grantGuideOnComplete(CIVGuideUnlocks.id("campfire_cooking"))
                        .thenGoTo(CRAFT_PHASE)
                        .markRelatedObject(assistantMarker()))
                .phase(PhaseBuilder.create(CRAFT_PHASE)
                        .historyImage(CIVQuestHistoryImages.side(QUEST_ID, CRAFT_PHASE))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.campfire_cooking.b724d4daf3d0"))
                        .description(QuestText.translatable("quest.incandescentveritycore.campfire_cooking.1fe77e5478ad"))
                        .objective(ObjectiveBuilder.collect(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("cobblemon", "aprijuice_red")), 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.campfire_cooking.ab59a4a48469")))
                        .thenGoTo(SUBMIT_PHASE)
                        .markRelatedObject(campfirePotMarker()))
                .phase(PhaseBuilder.create(SUBMIT_PHASE)
                        .historyImage(CIVQuestHistoryImages.side(QUEST_ID, SUBMIT_PHASE))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.campfire_cooking.1ab0507f8973"))
                        .description(QuestText.translatable("quest.incandescentveritycore.campfire_cooking.092cd7bcf4db"))
                        .objective(ObjectiveBuilder.custom(SUBMIT_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.campfire_cooking.eb61597d175c")))
                        .markRelatedObject(assistantMarker()))
                .reward(CIVQuestRewards.item(CobblemonItems.CAMPFIRE_POT_RED, 1))
                .reward(CIVQuestRewards.item(CobblemonItems.RED_APRICORN, 1))
                .reward(CIVQuestRewards.item(CobblemonItems.PEP_UP_FLOWER, 4))
                .reward(CIVQuestRewards.item(CobblemonItems.ENERGY_ROOT, 4))
                .reward(CIVQuestRewards.item(CobblemonItems.STARF_BERRY, 2))
                .reward(CIVQuestRewards.item(CobblemonItems.POKE_BAIT, 1))
                .reward(CIVQuestRewards.item(CobblemonItems.POKE_SNACK, 1))
                .build());
    }

    /**
     * Returns true if the quest is already active, false if it was completed before, and otherwise
     * whatever acceptQuest reports; a completed quest is never accepted again.
     */
    public static boolean acceptAfterRockGymChapter(ServerPlayer player) {
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        if (data.isQuestActive(QUEST_ID)) {
            return true;
        }
        if (data.isQuestCompleted(QUEST_ID)) {
            return false;
        }

        return QuestProgressHandler.acceptQuest(player, QUEST_ID);
    }

    /**
     * Returns null when the quest is not completed and either cannot progress or is not active;
     * otherwise returns the dialogue for the single active phase, checked in phase order.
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
        // With the juice already in hand, the craft phase is completed here instead of waiting for
        // the collect objective. Submit is rechecked because forceCompletePhase may not move on;
        // in that case the reminder is shown.
        if (quest.isPhaseActive(CRAFT_PHASE)) {
            if (hasRedAprijuice(player)) {
                QuestProgressHandler.forceCompletePhase(player, QUEST_ID, CRAFT_PHASE);
                if (isPhaseActive(player, SUBMIT_PHASE)) {
                    return SUBMIT_DIALOGUE;
                }
            }
            return CRAFT_REMINDER_DIALOGUE;
        }
        if (quest.isPhaseActive(SUBMIT_PHASE)) {
            // The rewards flag also counts because hand_over removes the juice. A player who
            // closes the tree between hand_over and finish would otherwise be sent to the
            // missing-juice tree and could never complete. Replaying the submit tree skips the
            // second handout because of the flag and lets finish complete the phase.
            return hasRedAprijuice(player) || CIVPlayerDataManager.receivedCampfireCookingRewards.get(player)
                    ? SUBMIT_DIALOGUE : MISSING_JUICE_DIALOGUE;
        }
        return null;
    }

    /**
     * One-time kit per player: the persistent flag is checked first and set only after all five
     * stacks are given. A crash between the gives and markTrue could repeat part of the handout.
     */
    private static void giveCookingMaterialsOnce(ServerPlayer player) {
        if (CIVPlayerDataManager.receivedCampfireCookingMaterials.get(player)) {
            return;
        }
        giveItem(player, new ItemStack(CobblemonItems.CAMPFIRE_POT_RED));
        giveItem(player, new ItemStack(CobblemonItems.RED_APRICORN));
        giveItem(player, new ItemStack(CobblemonItems.PEP_UP_FLOWER, 2));
        giveItem(player, new ItemStack(CobblemonItems.ENERGY_ROOT, 2));
        giveItem(player, new ItemStack(CobblemonItems.STARF_BERRY, 2));
        CIVPlayerDataManager.receivedCampfireCookingMaterials.markTrue(player);
    }

    /**
     * Does nothing if the kit was never received, or if the intro phase is not active, e.g. the
     * player chose start_cooking again after the phase was done.
     */
    private static void finishIntroPhase(ServerPlayer player) {
        if (!CIVPlayerDataManager.receivedCampfireCookingMaterials.get(player)) {
            return;
        }
        if (isPhaseActive(player, INTRO_PHASE)) {
            QuestProgressHandler.forceCompletePhase(player, QUEST_ID, INTRO_PHASE);
        }
    }

    /**
     * Flag first, then juice: a player who already got rewards, or who has no red aprijuice, gets
     * nothing and the flag stays as it was. Only one item is removed from the first matching slot,
     * so a stack of 3 leaves 2.
     */
    private static void submitJuiceAndGiveRewards(ServerPlayer player) {
        if (CIVPlayerDataManager.receivedCampfireCookingRewards.get(player)) {
            return;
        }
        int slot = findRedAprijuiceSlot(player);
        if (slot < 0) {
            return;
        }

        player.getInventory().removeItem(slot, 1);
        giveItem(player, new ItemStack(CobblemonItems.PEP_UP_FLOWER, 2));
        giveItem(player, new ItemStack(CobblemonItems.ENERGY_ROOT, 2));
        giveItem(player, new ItemStack(CobblemonItems.POKE_BAIT));
        giveItem(player, new ItemStack(CobblemonItems.POKE_SNACK));
        CIVPlayerDataManager.receivedCampfireCookingRewards.markTrue(player);
    }

    /**
     * Completes the submit phase only after rewards were given, which makes the quest finish under
     * the SPECIFIC_PHASE policy.
     */
    private static void finishQuest(ServerPlayer player) {
        if (!CIVPlayerDataManager.receivedCampfireCookingRewards.get(player)) {
            return;
        }
        if (isPhaseActive(player, SUBMIT_PHASE)) {
            QuestProgressHandler.forceCompletePhase(player, QUEST_ID, SUBMIT_PHASE);
        }
    }

    /**
     * True when any inventory slot holds the item found by findRedAprijuiceSlot.
     */
    private static boolean hasRedAprijuice(ServerPlayer player) {
        return findRedAprijuiceSlot(player) >= 0;
    }

    /**
     * Linear scan over every container slot, armor and offhand included, returning the lowest
     * matching index or -1. It checks the item type only, so any red aprijuice matches.
     */
    private static int findRedAprijuiceSlot(ServerPlayer player) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is(CobblemonItems.APRIJUICE_RED)) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Combines the tracking gate with the active-phase check, so phase-forcing helpers skip
     * players the tracker blocks, and returns false when the quest is not active.
     */
    private static boolean isPhaseActive(ServerPlayer player, String phaseId) {
        if (!CIVQuestTracking.canProgress(player, QUEST_ID)) {
            return false;
        }
        QuestRuntimeData quest = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(QUEST_ID);
        return quest != null && quest.isPhaseActive(phaseId);
    }

    /**
     * Tries the inventory first; if addItem reports failure, the stack is dropped into the world
     * at the player.
     */
    private static void giveItem(ServerPlayer player, ItemStack stack) {
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
    }

    /**
     * Marks the assistant in the research institute dimension, raised 2 blocks above the stored
     * position; used for the intro and submit phases.
     */
    private static MarkSpec assistantMarker() {
        return MarkSpec.of("marker.incandescentveritycore.campfire_cooking.19be8c8038a1", new MarkableObject.DimensionPos(CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY,
                WorldUtils.profAssistant1ResearchInstitute.getX(), WorldUtils.profAssistant1ResearchInstitute.getY() + 2, WorldUtils.profAssistant1ResearchInstitute.getZ()));
    }

    /**
     * Marks the campfire pot at its exact stored position for the craft phase.
     */
    private static MarkSpec campfirePotMarker() {
        return MarkSpec.of("marker.incandescentveritycore.campfire_cooking.db3b34d7268c", new MarkableObject.DimensionPos(CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY,
                WorldUtils.campfirePotResearchInstitute.getX(), WorldUtils.campfirePotResearchInstitute.getY(), WorldUtils.campfirePotResearchInstitute.getZ()));
    }

    /**
     * Namespaced resource location for the custom objective ids.
     */
    private static ResourceLocation resource(String path) {
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore", path);
    }

    private static String id(String path) {
        return "incandescentveritycore:" + path;
    }

    /**
     * Voice line ids get a prefix, e.g. dialogueId("intro_1") gives
     * "incandescentveritycore:campfire_side_intro_1".
     */
    private static String dialogueId(String path) {
        return id("campfire_side_" + path);
    }
}
