/*
 * Registers and drives a side quest in which a nurse NPC gives the player an injured ride Pokemon
 * and then asks them to ride one. register() builds three dialogue trees and a two-phase quest:
 * the meet phase ends when the last tutorial choice calls finishMeeting, and the quest completes
 * once the ride phase's custom objective is reported. Dialogue choice events, a Cobblemon ride
 * event and a once-per-second player tick all pass through isPhaseActive, so each step only has an
 * effect in the matching phase. Per-player flags in CIVPlayerDataManager record which Pokemon was
 * chosen and control whether the two scene Pokemon are shown.
 */
package com.garlania.civ.quest.sidequest;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.events.pokemon.RidePokemonEvent;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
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

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.api.event.quest.QuestCompletedEvent;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.builder.DialogueTreeBuilder;
import org.arcadia.arc_quest.quest.api.QuestCategory;
import org.arcadia.arc_quest.quest.api.QuestCompletionPolicy;
import org.arcadia.arc_quest.quest.api.QuestText;
import org.arcadia.arc_quest.quest.builder.ObjectiveBuilder;
import org.arcadia.arc_quest.quest.builder.PhaseBuilder;
import org.arcadia.arc_quest.quest.data.QuestRuntimeData;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.quest.service.TrackedQuestService;
import org.arcadia.arc_quest.quest.tracking.QuestEventManager;
import org.arcadia.arc_quest.questmarker.api.MarkSpec;
import org.arcadia.arc_quest.questmarker.api.MarkableObject;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

/**
 * 注册 ArcQuest 支线任务：护士的请求 - 骑乘教学。
 */
@EventBusSubscriber(modid = "incandescentveritycore")
public final class CIVNurseRequestSideQuestSetup {

    /**
     * Full quest ID with the mod namespace; onQuestCompleted compares event IDs to it as a string.
     */
    public static final String QUEST_ID = id("side_nurse_request");
    public static final String DIALOGUE = id("nurse_request");
    /**
     * Single-node dialogue that the NPC with the same speaker as the xiaoyao_ nodes uses; it is
     * only registered here.
     */
    public static final String XIAOYAO_WAIT_DIALOGUE = id("nurse_request_xiaoyao_wait");
    /**
     * Shown by the nurse while the ride phase is active, in place of the main tree (see
     * getNurseDialogueId).
     */
    public static final String RIDE_REMINDER_DIALOGUE = id("nurse_request_ride_reminder");
    /**
     * Phase names are plain strings and must match the names given to PhaseBuilder.create, because
     * isPhaseActive looks phases up by them.
     */
    private static final String MEET_PHASE = "meet_injured_pokemon";
    private static final String RIDE_PHASE = "try_riding_pokemon";
    /**
     * Custom objective keys; RIDE_OBJECTIVE is the key passed to QuestEventManager.notifyCustom,
     * with a required count of 1.
     */
    private static final ResourceLocation MEET_OBJECTIVE = resource("nurse_request_meet");
    private static final ResourceLocation RIDE_OBJECTIVE = resource("nurse_request_ride");

    /**
     * Holds only static members, so it is never instantiated.
     */
    private CIVNurseRequestSideQuestSetup() {
    }

    /**
     * Dialogue trees are registered before the quest. The quest can only be accepted after the
     * grass gym chapter quest, and with SPECIFIC_PHASE it completes when RIDE_PHASE is reached and
     * finished. The meet phase carries a marker above the nurse and moves on to the ride phase;
     * finishing the ride phase unlocks the pokemon_riding guide.
     */
    public static void register() {
        registerDialogues();
        ArcQuestAPI.registerQuest(CIVQuestBuilder.create(QUEST_ID)
                .category(QuestCategory.ADVENTURE)
                .displayName(QuestText.translatable("quest.incandescentveritycore.nurse_request.3492a5903907"))
                .description(QuestText.translatable("quest.incandescentveritycore.nurse_request.792c204ab372"))
                .requiresQuest(CIVGrassGymChapterSetup.GRASS_GYM_CHAPTER_QUEST)
                .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                .completionTargetPhase(RIDE_PHASE)
                .phase(PhaseBuilder.create(MEET_PHASE)
                        .historyImage(CIVQuestHistoryImages.side(QUEST_ID, MEET_PHASE))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.nurse_request.8480967ebf98"))
                        .description(QuestText.translatable("quest.incandescentveritycore.nurse_request.c25bf6dcf2d0"))
                        .objective(ObjectiveBuilder.custom(MEET_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.nurse_request.1682049e3513")))
                        .thenGoTo(RIDE_PHASE)
                        .markRelatedObject(nurseMarker()))
                .phase(PhaseBuilder.create(RIDE_PHASE)
                        .historyImage(CIVQuestHistoryImages.side(QUEST_ID, RIDE_PHASE))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.nurse_request.4ca915523fe7"))
                        .description(QuestText.translatable("quest.incandescentveritycore.nurse_request.3aa961bbf0a9"))
                        .objective(ObjectiveBuilder.custom(RIDE_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.nurse_request.7fb8fce0ea5e")))
                        .grantGuideOnComplete(CIVGuideUnlocks.id("pokemon_riding")))
                .reward(CIVQuestRewards.text("reward.incandescentveritycore.nurse_request.partner"))
                .build());
        CIVCoreMod.LOGGER.info("[SideQuest] Nurse request quest registered");
    }

    /**
     * Main tree flow: start, then xiaoyao_1, whose agree choice leads to the selection node. There
     * the player picks a Pokemon or opens the explanation, which loops back. Each pick runs
     * through three timed nodes and reaches the shared tutorial, whose final choice ends the meet
     * phase.
     */
    private static void registerDialogues() {
        DialogueTreeBuilder b = DialogueTreeBuilder.create(DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.17c17fb37dcf"));

        // Nodes without a speaker call keep the tree's default npc speaker; the delay sets how
        // long a line stays before autoNext moves on.
        b.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.nurse_request.start",
                        DialogueText.DialogueArg.playerName()), dialogueId("start"))
                .delay(8_000)
                .autoNext("xiaoyao_1");

        b.node("xiaoyao_1")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.nurse_request.xiaoyao_1",
                        DialogueText.DialogueArg.playerName()), dialogueId("xiaoyao_1"))
                .choice("agree",
                        DialogueText.translatable("dialogue.incandescentveritycore.nurse_request.choice.agree.e831aaa5fa0c"),
                        c -> c.goTo("nurse_selection_intro"));

        b.node("nurse_selection_intro")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.17c17fb37dcf"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.nurse_request.selection_intro"), dialogueId("selection_intro"))
                .delay(5_400)
                .autoNext("xiaoyao_selection");

        // The choose events run selectPokemon before the goTo. The dialogue moves on even if no
        // Pokemon was given, but finishMeeting checks the received flag later, so a failed gift
        // leaves the meet phase open.
        b.node("xiaoyao_selection")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.nurse_request.selection",
                        DialogueText.DialogueArg.playerName()), dialogueId("selection"))
                .choice("choose_miraidon",
                        DialogueText.translatable("dialogue.incandescentveritycore.nurse_request.choice.choose_miraidon.77800c7d7bd2"),
                        c -> c.addEvents((player, npc) -> selectPokemon(player, true)).goTo("miraidon_selected"))
                .choice("choose_koraidon",
                        DialogueText.translatable("dialogue.incandescentveritycore.nurse_request.choice.choose_koraidon.47fc56dcc59e"),
                        c -> c.addEvents((player, npc) -> selectPokemon(player, false)).goTo("koraidon_selected"))
                .choice("explain", DialogueText.translatable("dialogue.incandescentveritycore.nurse_request.choice.explain.978af2c72e58"),
                        c -> c.goTo("mount_explanation"));

        b.node("mount_explanation")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.17c17fb37dcf"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.nurse_request.miraidon_explanation"), dialogueId("miraidon_explanation"))
                .delay(8_800)
                .autoNext("mount_explanation_2");
        // The back choice returns to xiaoyao_selection, so the player can read the explanation any
        // number of times before choosing.
        b.node("mount_explanation_2")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.nurse_request.koraidon_explanation"), dialogueId("koraidon_explanation"))
                .choice("back", DialogueText.translatable("dialogue.incandescentveritycore.nurse_request.choice.back.147d418996d2"),
                        c -> c.goTo("xiaoyao_selection"));

        // After Miraidon is chosen the closing line is spoken from the xiaoyao_koraidon node, so
        // the other branch mirrors this one; both converge on tutorial.
        b.node("miraidon_selected")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.17c17fb37dcf"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.nurse_request.miraidon_selected"), dialogueId("miraidon_selected"))
                .delay(6_200)
                .autoNext("miraidon_received");
        b.node("miraidon_received")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.nurse_request.miraidon_received"), dialogueId("miraidon_received"))
                .delay(2_200)
                .autoNext("xiaoyao_koraidon");
        b.node("xiaoyao_koraidon")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.nurse_request.xiaoyao_koraidon"), dialogueId("xiaoyao_koraidon"))
                .delay(6_800)
                .autoNext("tutorial");

        b.node("koraidon_selected")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.17c17fb37dcf"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.nurse_request.koraidon_selected"), dialogueId("koraidon_selected"))
                .delay(6_200)
                .autoNext("koraidon_received");
        b.node("koraidon_received")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.nurse_request.koraidon_received"), dialogueId("koraidon_received"))
                .delay(2_200)
                .autoNext("xiaoyao_miraidon");
        b.node("xiaoyao_miraidon")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.nurse_request.xiaoyao_miraidon"), dialogueId("xiaoyao_miraidon"))
                .delay(6_800)
                .autoNext("tutorial");

        b.node("tutorial")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.17c17fb37dcf"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.nurse_request.tutorial_1"), dialogueId("tutorial_1"))
                .delay(9_600)
                .autoNext("tutorial_2");
        b.node("tutorial_2")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.nurse_request.tutorial_2"), dialogueId("tutorial_2"))
                .delay(6_000)
                .autoNext("tutorial_3");
        // start_ride closes the dialogue after finishMeeting; if that call returns early the quest
        // stays in the meet phase and the nurse offers this tree again.
        b.node("tutorial_3")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.nurse_request.tutorial_3"), dialogueId("tutorial_3"))
                .choice("start_ride", DialogueText.translatable("dialogue.incandescentveritycore.nurse_request.choice.start_ride.47d526f14ce4"),
                        c -> c.addEvents((player, npc) -> finishMeeting(player)).close());

        ArcQuestAPI.registerDialogueTree(b.build());

        // The wait tree has a single node and only closes, so it changes no quest state.
        DialogueTreeBuilder wait = DialogueTreeBuilder.create(XIAOYAO_WAIT_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"));
        wait.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.nurse_request.xiaoyao_wait"), dialogueId("xiaoyao_wait"))
                .choice("okay", DialogueText.translatable("dialogue.incandescentveritycore.nurse_request.choice.okay.e56d045b1ab3"), c -> c.close());
        ArcQuestAPI.registerDialogueTree(wait.build());

        // The reminder tree only restates the controls; the ride objective itself is reported by
        // onRidePokemon or onPlayerTick, not by this dialogue.
        DialogueTreeBuilder rideReminder = DialogueTreeBuilder.create(RIDE_REMINDER_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.17c17fb37dcf"));
        rideReminder.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.nurse_request.ride_reminder_1"), dialogueId("ride_reminder_1"))
                .delay(6_200)
                .autoNext("controls");
        rideReminder.node("controls")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.nurse_request.ride_reminder_2"), dialogueId("ride_reminder_2"))
                .choice("try", DialogueText.translatable("dialogue.incandescentveritycore.nurse_request.choice.try.c4d8a07b726e"), c -> c.close());
        ArcQuestAPI.registerDialogueTree(rideReminder.build());
    }

    /**
     * Uses CIVQuestTracking.canProgress as the test, not only whether the quest is in the player's
     * active list.
     */
    public static boolean isQuestActive(ServerPlayer player) {
        return CIVQuestTracking.canProgress(player, QUEST_ID);
    }

    /**
     * Picks the nurse's tree by phase: main tree in the meet phase, reminder in the ride phase,
     * and null when neither phase is active or the quest cannot progress, so callers must handle
     * null.
     */
    public static String getNurseDialogueId(ServerPlayer player) {
        if (isPhaseActive(player, MEET_PHASE)) {
            return DIALOGUE;
        }
        if (isPhaseActive(player, RIDE_PHASE)) {
            return RIDE_REMINDER_DIALOGUE;
        }
        return null;
    }

    /**
     * Returns false for a completed quest, true without accepting again when it is already active,
     * and otherwise the result of acceptQuest, which can still refuse, for example if the
     * prerequisite is missing.
     */
    public static boolean acceptAfterGrassGym(ServerPlayer player) {
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        if (data.isQuestCompleted(QUEST_ID)) {
            return false;
        }
        return data.isQuestActive(QUEST_ID) || QuestProgressHandler.acceptQuest(player, QUEST_ID);
    }

    /**
     * Does nothing until the grass gym chapter quest is complete; the quest is only set as tracked
     * when acceptance succeeded or it was already active.
     */
    public static void acceptFromMineChat(ServerPlayer player) {
        if (!ArcQuestPlayerManager.getOrCreate(player).isQuestCompleted(CIVGrassGymChapterSetup.GRASS_GYM_CHAPTER_QUEST)) {
            return;
        }
        if (acceptAfterGrassGym(player)) {
            TrackedQuestService.setTrackedQuest(player, QUEST_ID);
        }
    }

    /**
     * The per-second tick stops once the quest can no longer progress, so the scene and NPC
     * display flags are cleared here when this quest completes instead of waiting for a sync that
     * would not run.
     */
    @SubscribeEvent
    public static void onQuestCompleted(QuestCompletedEvent event) {
        if (!QUEST_ID.equals(event.getQuestId().toString())) {
            return;
        }
        ServerPlayer player = event.getPlayer();
        CIVPlayerDataManager.displayXiaoYao7LapilazCity.markFalse(player);
        CIVPlayerDataManager.displaySceneMiraidonNerfLapilazCity.markFalse(player);
        CIVPlayerDataManager.displaySceneKoraidonNerfLapilazCity.markFalse(player);
    }

    /**
     * Reports the ride objective whenever a ride starts during the ride phase; in any other phase
     * the ride is ignored.
     */
    public static void onRidePokemon(RidePokemonEvent.Post event) {
        ServerPlayer player = event.getPlayer();
        if (isPhaseActive(player, RIDE_PHASE)) {
            completeRideObjective(player);
        }
    }

    /**
     * Runs on server players only and every 20th tick, about once per second at the normal tick
     * rate. It keeps scene visibility in step with the phase, and also counts a ride the player is
     * already on, which onRidePokemon would miss because that ride began earlier.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 0) {
            return;
        }
        if (!isQuestActive(player)) {
            return;
        }
        synchronizeScenePokemonVisibility(player);
        if (isPhaseActive(player, RIDE_PHASE) && player.getVehicle() instanceof PokemonEntity) {
            completeRideObjective(player);
        }
    }

    /**
     * The received flag blocks a second gift if the selection is reached again. An unknown species
     * ID or a failed party add returns before any flag is set, so the player can try again. Only
     * after the Pokemon is added are the choice and received flags set and the scene Pokemon
     * hidden.
     */
    private static void selectPokemon(ServerPlayer player, boolean miraidon) {
        if (CIVPlayerDataManager.receivedInjuredRidePokemon.get(player)) {
            return;
        }
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("cobblemon",
                miraidon ? "miraidon_nerf" : "koraidon_nerf");
        Species species = PokemonSpecies.getByIdentifier(id);
        if (species == null) {
            return;
        }

        // Builds a level 5, non-shiny Pokemon of the chosen species with a fresh moveset and full
        // health before it is handed over.
        Pokemon reward = new Pokemon();
        reward.setSpecies(species);
        reward.setLevel(5);
        reward.setShiny(false);
        reward.initializeMoveset(false);
        reward.heal();
        if (!addPokemonToPlayerStorage(player, reward)) {
            return;
        }

        if (miraidon) {
            CIVPlayerDataManager.choseInjuredMiraidon.markTrue(player);
        } else {
            CIVPlayerDataManager.choseInjuredKoraidon.markTrue(player);
        }
        CIVPlayerDataManager.receivedInjuredRidePokemon.markTrue(player);
        synchronizeScenePokemonVisibility(player);
    }

    /**
     * Force-completes the meet phase only if a Pokemon was received and the meet phase is still
     * active, so repeating the last choice or calling this in another phase does nothing.
     */
    private static void finishMeeting(ServerPlayer player) {
        if (!CIVPlayerDataManager.receivedInjuredRidePokemon.get(player) || !isPhaseActive(player, MEET_PHASE)) {
            return;
        }
        QuestProgressHandler.forceCompletePhase(player, QUEST_ID, MEET_PHASE);
    }

    /**
     * Looks up getParty(ServerPlayer) on the storage object's runtime class and then add(Pokemon)
     * on the party, and returns add's boolean result. Missing methods or an exception thrown
     * inside them surface as ReflectiveOperationException, which is logged with the player's name
     * and turned into false.
     */
    private static boolean addPokemonToPlayerStorage(ServerPlayer player, Pokemon pokemon) {
        try {
            Object storage = Cobblemon.INSTANCE.getStorage();
            Object party = storage.getClass().getMethod("getParty", ServerPlayer.class).invoke(storage, player);
            return (boolean) party.getClass().getMethod("add", Pokemon.class).invoke(party, pokemon);
        } catch (ReflectiveOperationException e) {
            CIVCoreMod.LOGGER.error("[NurseRequest] Failed to give injured ride Pokemon to {}",
                    player.getName().getString(), e);
            return false;
        }
    }

    /**
     * Can be called once per second while the player rides; the objective needs a count of 1.
     */
    private static void completeRideObjective(ServerPlayer player) {
        QuestEventManager.notifyCustom(player, RIDE_OBJECTIVE);
    }

    /**
     * Both scene Pokemon are shown only during the meet phase and before a Pokemon was received;
     * in every other case both are hidden.
     */
    private static void synchronizeScenePokemonVisibility(ServerPlayer player) {
        boolean visible = isPhaseActive(player, MEET_PHASE)
                && !CIVPlayerDataManager.receivedInjuredRidePokemon.get(player);
        setVisibility(CIVPlayerDataManager.displaySceneMiraidonNerfLapilazCity, player, visible);
        setVisibility(CIVPlayerDataManager.displaySceneKoraidonNerfLapilazCity, player, visible);
    }

    /**
     * Writes the flag only when the stored value differs, so the per-second sync does not store
     * the same value again on each tick.
     */
    private static void setVisibility(CIVPlayerDataManager.BoolData data, ServerPlayer player, boolean visible) {
        if (data.get(player) != visible) {
            data.put(player, visible);
        }
    }

    /**
     * True only for the four main-tree node IDs that set the speaker shared with the wait tree;
     * any other ID, null included, gives false.
     */
    public static boolean isXiaoYaoSpeakingNode(String nodeId) {
        return "xiaoyao_1".equals(nodeId)
                || "xiaoyao_selection".equals(nodeId)
                || "xiaoyao_koraidon".equals(nodeId)
                || "xiaoyao_miraidon".equals(nodeId);
    }

    /**
     * Checks canProgress first, then the player's active quest data, which is null when the quest
     * was never accepted or is no longer active; both cases give false.
     */
    private static boolean isPhaseActive(ServerPlayer player, String phaseName) {
        if (!CIVQuestTracking.canProgress(player, QUEST_ID)) {
            return false;
        }
        QuestRuntimeData quest = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(QUEST_ID);
        return quest != null && quest.isPhaseActive(phaseName);
    }

    /**
     * The marker sits two blocks above the stored nurse position in the Lapilaz City dimension; a
     * nurse at y 64 gives a marker at y 66.
     */
    private static MarkSpec nurseMarker() {
        return MarkSpec.of("marker.incandescentveritycore.nurse_request.17c17fb37dcf",
                new MarkableObject.DimensionPos(CIVDimensions.LAPILAZ_CITY_LEVEL_KEY,
                        WorldUtils.nurseJoy1LapilazCity.getX(),
                        WorldUtils.nurseJoy1LapilazCity.getY() + 2,
                        WorldUtils.nurseJoy1LapilazCity.getZ()));
    }

    /**
     * Adds the mod namespace, so id("side_nurse_request") gives
     * "incandescentveritycore:side_nurse_request".
     */
    private static String id(String path) {
        return "incandescentveritycore:" + path;
    }

    /**
     * Same namespace as id, but as a ResourceLocation, which the custom objective keys need.
     */
    private static ResourceLocation resource(String path) {
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore", path);
    }

    /**
     * Prefixes the line key, so dialogueId("start") gives
     * "incandescentveritycore:nurse_request_start".
     */
    private static String dialogueId(String key) {
        return id("nurse_request_" + key);
    }
}
