/*
 * Registers a three-phase side quest that unlocks after the fire gym chapter. The phases are
 * hearing the request, collecting the ten Ultra Beasts, and reporting back. Two dialogue trees
 * drive the first and last phases: their closing choices run finishIntroduction and finishReport,
 * which hand out items once per player and push the matching custom objective. The middle phase
 * advances only through tickPlayer. It scans the party and PC and records each newly owned species
 * in a per-player compound tag, so each species counts toward the objective only once. Every
 * progress hook first checks isPhaseActive, so calls outside the matching phase do nothing.
 */
package com.garlania.civ.quest.sidequest;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.item.CIVItems;
import com.garlania.civ.quest.CIVQuestBuilder;
import com.garlania.civ.quest.CIVQuestHistoryImages;
import com.garlania.civ.quest.CIVQuestRewards;
import com.garlania.civ.quest.CIVQuestTracking;
import com.garlania.civ.quest.chapter7.CIVFireGymChapterSetup;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.worldgen.CIVDimensions;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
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
 * Static-only holder whose private constructor blocks instantiation.
 */
public final class CIVUltraBeastCollectionSideQuestSetup {
    /**
     * Public IDs are namespaced strings, so QUEST_ID becomes
     * "incandescentveritycore:side_ultra_beast_collection".
     */
    public static final String QUEST_ID = id("side_ultra_beast_collection");
    public static final String INTRO_DIALOGUE = id("ultra_beast_collection_intro");
    public static final String REPORT_DIALOGUE = id("ultra_beast_collection_report");

    /**
     * Phase names are plain, unnamespaced strings. They run in this order: intro, then collection,
     * then report.
     */
    private static final String INTRO_PHASE = "hear_collection_request";
    private static final String COLLECTION_PHASE = "collect_ultra_beasts";
    private static final String REPORT_PHASE = "report_collection";
    /**
     * Objective IDs are ResourceLocations that QuestEventManager.notifyCustom targets to advance
     * the custom objectives.
     */
    private static final ResourceLocation INTRO_OBJECTIVE = resource("hear_ultra_collection_request");
    private static final ResourceLocation COLLECTION_OBJECTIVE = resource("collect_all_ultra_beasts");
    private static final ResourceLocation REPORT_OBJECTIVE = resource("report_ultra_collection");
    /**
     * Key of the per-player compound tag that holds one boolean per species already counted.
     */
    private static final String COLLECTION_DATA_KEY = "ultra_beast_collection";
    /**
     * The list size (10) sets the collection objective's target. Entries are compared against the
     * path part of each Pokémon's species identifier, so they must be bare paths without a
     * namespace.
     */
    private static final List<String> ULTRA_BEASTS = List.of(
            "nihilego", "buzzwole", "pheromosa", "xurkitree", "celesteela",
            "kartana", "guzzlord", "naganadel", "stakataka", "blacephalon");
    /**
     * Reward items are kept as Cobblemon IDs and only resolved through the item registry when the
     * report is finished.
     */
    private static final ResourceLocation ABILITY_PATCH = item("cobblemon", "ability_patch");
    private static final ResourceLocation ABILITY_CAPSULE = item("cobblemon", "ability_capsule");
    private static final ResourceLocation BEAST_BALL = item("cobblemon", "beast_ball");

    private CIVUltraBeastCollectionSideQuestSetup() {
    }

    /**
     * Dialogues are registered before the quest. The quest completes when REPORT_PHASE is reached,
     * per SPECIFIC_PHASE, and the intro and report phases both place a marker at the professor's
     * location.
     */
    public static void register() {
        registerDialogues();
        ArcQuestAPI.registerQuest(CIVQuestBuilder.create(QUEST_ID)
                .category(QuestCategory.ADVENTURE)
                .displayName(QuestText.translatable("quest.incandescentveritycore.ultra_beast_collection.abc56d18b9c0"))
                .description(QuestText.translatable("quest.incandescentveritycore.ultra_beast_collection.42ea2f55137a"))
                .requiresQuest(CIVFireGymChapterSetup.FIRE_GYM_CHAPTER_QUEST)
                .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                .completionTargetPhase(REPORT_PHASE)
                .phase(PhaseBuilder.create(INTRO_PHASE)
                        .historyImage(CIVQuestHistoryImages.side(QUEST_ID, INTRO_PHASE))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.ultra_beast_collection.32acdec0f604"))
                        .description(QuestText.translatable("quest.incandescentveritycore.ultra_beast_collection.5ca593025fab"))
                        .objective(ObjectiveBuilder.custom(INTRO_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.ultra_beast_collection.45f2366f5e08")))
                        .thenGoTo(COLLECTION_PHASE)
                        .markRelatedObject(professorMarker()))
                .phase(PhaseBuilder.create(COLLECTION_PHASE)
                        .historyImage(CIVQuestHistoryImages.side(QUEST_ID, COLLECTION_PHASE))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.ultra_beast_collection.57a36011886a"))
                        .description(QuestText.translatable("quest.incandescentveritycore.ultra_beast_collection.93c121051772"))
                        .objective(ObjectiveBuilder.custom(COLLECTION_OBJECTIVE, ULTRA_BEASTS.size())
                                .display(QuestText.translatable("quest.incandescentveritycore.ultra_beast_collection.c1e4517d39bb")))
                        .thenGoTo(REPORT_PHASE))
                .phase(PhaseBuilder.create(REPORT_PHASE)
                        .historyImage(CIVQuestHistoryImages.side(QUEST_ID, REPORT_PHASE))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.ultra_beast_collection.d99b64fde6e4"))
                        .description(QuestText.translatable("quest.incandescentveritycore.ultra_beast_collection.7ad27c20f182"))
                        .objective(ObjectiveBuilder.custom(REPORT_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.ultra_beast_collection.3dfd0711ca73")))
                        .markRelatedObject(professorMarker()))
                .reward(CIVQuestRewards.item(CIVItems.ULTRA_SPACE_APP_SD_CARD.get(), 1))
                .reward(CIVQuestRewards.item(ABILITY_PATCH, 1))
                .reward(CIVQuestRewards.item(ABILITY_CAPSULE, 1))
                .reward(CIVQuestRewards.item(BEAST_BALL, 10))
                .build());
    }

    /**
     * Builds the intro and report trees for the same speaker. Each tree ends in one choice whose
     * event advances the quest and then closes the dialogue.
     */
    private static void registerDialogues() {
        DialogueTreeBuilder intro = DialogueTreeBuilder.create(INTRO_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"));
        // The opening line advances to "request" on its own after the delay, with no player
        // choice.
        intro.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ultra_beast_collection.intro_1"), dialogue("intro_1"))
                .delay(11600)
                .autoNext("request");
        intro.node("request")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ultra_beast_collection.intro_2"), dialogue("intro_2"))
                .choice("all", DialogueText.translatable("dialogue.incandescentveritycore.ultra_beast_collection.choice.all_ten"), choice -> choice.goTo("scope"));
        intro.node("scope")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ultra_beast_collection.intro_scope"), dialogue("intro_scope"))
                .choice("accept", DialogueText.translatable("dialogue.incandescentveritycore.ultra_beast_collection.choice.accept.e97e77bfc27f"), choice -> choice.goTo("technology"));
        intro.node("technology")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ultra_beast_collection.intro_3"), dialogue("intro_3"))
                .delay(12200)
                .autoNext("warning");
        // Picking "receive" is the only path that completes the intro objective.
        intro.node("warning")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ultra_beast_collection.intro_4"), dialogue("intro_4"))
                .choice("receive", DialogueText.translatable("dialogue.incandescentveritycore.ultra_beast_collection.choice.receive.4a523979dc12"),
                        choice -> choice.addEvents((player, npc) -> finishIntroduction(player)).close());
        ArcQuestAPI.registerDialogueTree(intro.build());

        // The report tree is a linear chain of single-choice nodes: start, then samples, then
        // thanks.
        DialogueTreeBuilder report = DialogueTreeBuilder.create(REPORT_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"));
        report.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ultra_beast_collection.report_1"), dialogue("report_1"))
                .choice("all", DialogueText.translatable("dialogue.incandescentveritycore.ultra_beast_collection.choice.all.e8c5a320f58b"), choice -> choice.goTo("samples"));
        report.node("samples")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ultra_beast_collection.report_2"), dialogue("report_2"))
                .choice("allow", DialogueText.translatable("dialogue.incandescentveritycore.ultra_beast_collection.choice.allow.61937c709aec"), choice -> choice.goTo("thanks"));
        // Picking "finish" runs finishReport, which gives the rewards and completes the report
        // objective.
        report.node("thanks")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ultra_beast_collection.report_3"), dialogue("report_3"))
                .choice("finish", DialogueText.translatable("dialogue.incandescentveritycore.ultra_beast_collection.choice.finish.fb7829619e25"),
                        choice -> choice.addEvents((player, npc) -> finishReport(player)).close());
        ArcQuestAPI.registerDialogueTree(report.build());
    }

    /**
     * Returns false once the quest is completed. Otherwise it returns true if the quest is already
     * active, or the result of trying to accept it. For example, calling it a second time while
     * the quest is active returns true without accepting again.
     */
    public static boolean acceptAfterFireGym(ServerPlayer player) {
        ArcQuestPlayer quests = ArcQuestPlayerManager.getOrCreate(player);
        if (quests.isQuestCompleted(QUEST_ID)) {
            return false;
        }
        return quests.isQuestActive(QUEST_ID) || QuestProgressHandler.acceptQuest(player, QUEST_ID);
    }

    /**
     * Picks the professor's dialogue for the current phase. It returns null during the collection
     * phase, or when the quest cannot progress, so callers must handle null.
     */
    public static String getDoctorDialogueId(ServerPlayer player) {
        if (isPhaseActive(player, INTRO_PHASE)) {
            return INTRO_DIALOGUE;
        }
        if (isPhaseActive(player, REPORT_PHASE)) {
            return REPORT_DIALOGUE;
        }
        return null;
    }

    /**
     * Meant to run repeatedly; it exits at once unless the collection phase is active. Example:
     * the player owns nihilego and kartana, and the tag already marks nihilego. Only kartana is
     * marked and notified, once, and the tag is written back. Because marks are never removed,
     * releasing a beast later does not reduce progress.
     */
    public static void tickPlayer(ServerPlayer player) {
        if (!isPhaseActive(player, COLLECTION_PHASE)) {
            return;
        }
        CompoundTag collected = CIVPlayerDataManager.getCompoundData(player, COLLECTION_DATA_KEY);
        Set<String> owned = ownedUltraBeasts(player);
        boolean changed = false;
        for (String species : ULTRA_BEASTS) {
            // Skips species the player doesn't own, and species already counted, which stops a
            // beast from being counted twice.
            if (!owned.contains(species) || collected.getBoolean(species)) {
                continue;
            }
            collected.putBoolean(species, true);
            QuestEventManager.notifyCustom(player, COLLECTION_OBJECTIVE);
            changed = true;
        }
        // Writes the tag back only when at least one species was newly marked.
        if (changed) {
            CIVPlayerDataManager.putCompoundData(player, COLLECTION_DATA_KEY, collected);
        }
    }

    /**
     * Gathers species paths from both the party and the PC. The set collapses duplicates, such as
     * two Buzzwole.
     */
    private static Set<String> ownedUltraBeasts(ServerPlayer player) {
        Set<String> species = new LinkedHashSet<>();
        for (Pokemon pokemon : Cobblemon.INSTANCE.getStorage().getParty(player)) {
            addSpecies(species, pokemon);
        }
        for (Pokemon pokemon : Cobblemon.INSTANCE.getStorage().getPC(player)) {
            addSpecies(species, pokemon);
        }
        return species;
    }

    /**
     * Skips empty (null) slots and keeps only the identifier path, for example "kartana" from a
     * namespaced species ID.
     */
    private static void addSpecies(Set<String> species, Pokemon pokemon) {
        if (pokemon != null) {
            species.add(pokemon.getSpecies().getResourceIdentifier().getPath());
        }
    }

    /**
     * The phase check stops the dialogue event from acting outside the intro phase. The stored
     * flag makes sure the SD card is given only once per player, even if the intro is replayed.
     */
    private static void finishIntroduction(ServerPlayer player) {
        if (!isPhaseActive(player, INTRO_PHASE)) {
            return;
        }
        if (!CIVPlayerDataManager.receivedUltraSpaceSdCard.get(player)) {
            giveItem(player, CIVItems.ULTRA_SPACE_APP_SD_CARD.get(), 1);
            CIVPlayerDataManager.receivedUltraSpaceSdCard.markTrue(player);
        }
        // Notified even if the card was given earlier, so the intro objective can still complete.
        QuestEventManager.notifyCustom(player, INTRO_OBJECTIVE);
    }

    /**
     * Uses the same pattern as the intro: a phase guard, then item rewards given once behind a
     * per-player flag, then an objective notify that always runs.
     */
    private static void finishReport(ServerPlayer player) {
        if (!isPhaseActive(player, REPORT_PHASE)) {
            return;
        }
        if (!CIVPlayerDataManager.receivedUltraBeastCollectionRewards.get(player)) {
            // Item IDs are resolved here through the item registry; an unregistered ID resolves to
            // air and is then skipped by giveItem.
            giveItem(player, BuiltInRegistries.ITEM.get(ABILITY_PATCH), 1);
            giveItem(player, BuiltInRegistries.ITEM.get(ABILITY_CAPSULE), 1);
            giveItem(player, BuiltInRegistries.ITEM.get(BEAST_BALL), 10);
            CIVPlayerDataManager.receivedUltraBeastCollectionRewards.markTrue(player);
        }
        QuestEventManager.notifyCustom(player, REPORT_OBJECTIVE);
    }

    /**
     * CIVQuestTracking.canProgress is checked first. After that the quest must also be active and
     * in the named phase, and a null runtime entry counts as inactive.
     */
    private static boolean isPhaseActive(ServerPlayer player, String phase) {
        if (!CIVQuestTracking.canProgress(player, QUEST_ID)) {
            return false;
        }
        QuestRuntimeData quest = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(QUEST_ID);
        return quest != null && quest.isPhaseActive(phase);
    }

    /**
     * Returns without doing anything for air, so item IDs that can't be resolved give nothing.
     */
    private static void giveItem(ServerPlayer player, Item item, int count) {
        if (item == Items.AIR) {
            return;
        }
        ItemStack stack = new ItemStack(item, count);
        // Whatever does not fit in the inventory is dropped at the player instead of being lost.
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
    }

    /**
     * The marker points to the research institute dimension, two blocks above the stored professor
     * position.
     */
    private static MarkSpec professorMarker() {
        return MarkSpec.of("marker.incandescentveritycore.ultra_beast_collection.1c68887aa085",
                new MarkableObject.DimensionPos(CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY,
                        WorldUtils.profGarlania3ResearchInstitute.getX(),
                        WorldUtils.profGarlania3ResearchInstitute.getY() + 2,
                        WorldUtils.profGarlania3ResearchInstitute.getZ()));
    }

    /**
     * Builds an ID from an explicit namespace and path. It is used for both Cobblemon items and
     * this quest's own IDs.
     */
    private static ResourceLocation item(String namespace, String path) {
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }

    /**
     * Puts the path in the quest's own namespace, for example
     * "incandescentveritycore:collect_all_ultra_beasts".
     */
    private static ResourceLocation resource(String path) {
        return item("incandescentveritycore", path);
    }

    private static String id(String path) {
        return "incandescentveritycore:" + path;
    }

    /**
     * Prefixes the path before namespacing it, so dialogue("intro_1") becomes
     * "incandescentveritycore:ultra_collection_intro_1".
     */
    private static String dialogue(String path) {
        return id("ultra_collection_" + path);
    }
}
