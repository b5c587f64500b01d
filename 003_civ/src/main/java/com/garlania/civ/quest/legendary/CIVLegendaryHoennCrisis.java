/*
 * Runs the Hoenn legendary quest chapter for each player. It registers dialogue trees with the
 * quest API and picks the tree a story actor or scene Pokemon opens from the player's active quest
 * phase. It chains trees from dialogue-ended and node-started events, reading several hard-coded
 * node ids. Dialogue openings and battles are not started at once; they are stored as countdown
 * records in concurrent maps keyed by player UUID, which tickPlayer advances each tick and drops
 * when their phase is no longer active. Lasting progress lives in CIVPlayerDataManager flags,
 * while cleanupRuntime clears the runtime maps and the temporary trainers and battle Pokemon.
 */
package com.garlania.civ.quest.legendary;
import com.cobblemon.mod.common.CobblemonNetwork;
import com.cobblemon.mod.common.api.events.battles.BattleFledEvent;
import com.cobblemon.mod.common.api.events.battles.BattleStartedEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.battles.BattleBuilder;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.SuccessfulBattleStart;
import com.cobblemon.mod.common.battles.actor.PokemonBattleActor;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.net.messages.client.animation.PlayPosableAnimationPacket;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.LegendaryStoryActorEntity;
import com.garlania.civ.entity.LegendaryStoryActorRole;
import com.garlania.civ.events.PlayerEvents;
import com.garlania.civ.network.LegendaryCrisisWeatherPacket;
import com.garlania.civ.network.StoryCameraFocusPacket;
import com.garlania.civ.quest.CIVQuestEntityVisibility;
import com.garlania.civ.quest.CIVQuestTracking;
import com.garlania.civ.util.StoryEntityVisibility;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.util.cobblemon.CIVStoryTrainerTeams;
import com.garlania.civ.util.cobblemon.CobblemonPokemonUtils;
import com.garlania.civ.util.cobblemon.StoryTrainerUtils;
import com.garlania.civ.worldgen.CIVDimensions;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.api.event.dialogue.DialogueEndedEvent;
import org.arcadia.arc_quest.api.event.dialogue.DialogueNodeStartedEvent;
import org.arcadia.arc_quest.api.event.quest.QuestPhaseActivatedEvent;
import org.arcadia.arc_quest.dialogue.api.DialogueContext;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.api.DialogueTree;
import org.arcadia.arc_quest.dialogue.builder.DialogueTreeBuilder;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSessionManager;
import org.arcadia.arc_quest.quest.data.QuestRuntimeData;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

/// 传说任务的丰缘危机篇章：注册相关对话树，并记录待执行的对话与对战。
///
/// Registers the Hoenn crisis dialogue trees and picks which tree a story actor opens. Every tree
/// id built here must match a string returned by getActorDialogueId, or that actor opens nothing.
///
/// Hoenn legendary crisis scenes.
///
/// The mod id here has to match the id the mod declares, or the class is attached to no mod's event
/// bus.
///
/// Helpers that build Hoenn legendary dialogue text, speaker lookups and resource ids,
/// plus the small pending-state records used to tick dialogue and battles.
@EventBusSubscriber(modid = "incandescentveritycore")
public final class CIVLegendaryHoennCrisis {

    /**
     * A dialogue waiting to open for one player. It carries the actor role, the actor entity id,
     * the tree id, a phase label and a countdown in ticks.
     * <p>
     * Each record is immutable, so tick and retry return new copies, and callers must store what
     * they return.
     */
    private record PendingDialogue(LegendaryStoryActorRole role, UUID actorId, String dialogueId, String phase,
            int remainingTicks) {
        private PendingDialogue tick() {
            // Records are immutable, so the caller must put the returned copy back into its map
            // for the countdown to advance. Nothing stops the count at zero, so it can go below
            // zero if the caller keeps ticking.
            // Nothing stops this at zero, so ticking past the deadline makes remainingTicks
            // negative.
            return new PendingDialogue(role, actorId, dialogueId, phase, remainingTicks - 1);
        }

        // Drops the bound actor so a new one is looked up on the next attempt.
        /// 重试时清除演员实体 ID，以便重新查找。
        ///
        /// Clears the actor so tickPendingDialogue must resolve it again before counting down.
        private PendingDialogue retry() {
            // Restarts the wait at CAMERA_DELAY_TICKS, whatever was left before.
            return new PendingDialogue(role, null, dialogueId, phase, CAMERA_DELAY_TICKS);
        }
    }

    /**
     * A trainer battle waiting to start for one player. It holds the story role, the actor entity
     * the battle is bound to and a countdown. tickPendingBattle rebinds the actor and restarts the
     * countdown when the stored id no longer resolves to an actor of that role.
     */
    private record PendingBattle(LegendaryStoryActorRole role, UUID actorId, int remainingTicks) {
        /**
         * tickPendingBattle calls this only while more than one tick remains, so the count stops
         * at 1 and the next free tick makes the start attempt instead.
         */
        private PendingBattle tick() {
            return new PendingBattle(role, actorId, remainingTicks - 1);
        }

        private PendingBattle retry() {
            // Unlike PendingDialogue.retry, this keeps the bound actor and only restarts the
            // countdown at BATTLE_RETRY_DELAY_TICKS.
            return new PendingBattle(role, actorId, BATTLE_RETRY_DELAY_TICKS);
        }
    }

    /**
     * A Rayquaza challenge battle waiting to start. There is no role or actor here: the encounter
     * id is enough, because tickPendingRayquazaBattle falls back to findRayquazaEncounter when the
     * id no longer resolves.
     */
    private record PendingRayquazaBattle(UUID encounterId, int remainingTicks) {
        private PendingRayquazaBattle tick() {
            return new PendingRayquazaBattle(encounterId, remainingTicks - 1);
        }

        /**
         * Keeps the encounter id and restarts the wait at BATTLE_RETRY_DELAY_TICKS, so a pve start
         * that did not succeed is tried again 10 free ticks later.
         */
        private PendingRayquazaBattle retry() {
            return new PendingRayquazaBattle(encounterId, BATTLE_RETRY_DELAY_TICKS);
        }
    }

    /**
     * Orb battles also carry the orb entity id and a phase, so a retry can reach the same orb.
     * <p>
     * Records are immutable; tick and retry return new instances, so conditional map updates
     * compare against the instance read.
     */
    private record PendingOrbLegendaryBattle(UUID encounterId, UUID orbEntityId, String phase, int remainingTicks) {
        /**
         * As with the other records, the caller writes the returned copy back with a conditional
         * replace against the instance it read.
         */
        private PendingOrbLegendaryBattle tick() {
            return new PendingOrbLegendaryBattle(encounterId, orbEntityId, phase, remainingTicks - 1);
        }

        private PendingOrbLegendaryBattle retry() {
            // Restarts the countdown at BATTLE_RETRY_DELAY_TICKS and keeps the encounter and orb ids.
            return new PendingOrbLegendaryBattle(encounterId, orbEntityId, phase, BATTLE_RETRY_DELAY_TICKS);
        }
    }

    /**
     * The tree and node a player is on in a sequenced dialogue, so the two ids are always stored
     * together.
     * <p>
     * Holds a dialogue id and the last node started within it.
     */
    private record ActiveDialogueNode(String dialogueId, String nodeId) {
    }

    /**
     * Classes given to the temporary battle NPCs. trainerRole maps an NPC back to its story role
     * by matching these, and trainerClass maps the other way, so each trainer role needs its own
     * distinct class here.
     */
    public static final ResourceLocation MAXIE_TRAINER_CLASS = resource("legendary_maxie_battle_actor");
    public static final ResourceLocation ARCHIE_TRAINER_CLASS = resource("legendary_archie_battle_actor");
    public static final ResourceLocation DRACONID_1_TRAINER_CLASS = resource("legendary_draconid_1_battle_actor");
    public static final ResourceLocation DRACONID_2_TRAINER_CLASS = resource("legendary_draconid_2_battle_actor");
    public static final ResourceLocation DRACONID_3_TRAINER_CLASS = resource("legendary_draconid_3_battle_actor");
    /**
     * Public tree ids. The registration for the Lapilaz, sky pillar and balance trees, and the
     * switches in getActorDialogueId, onDialogueEnded and the guarded-sequence checks, use
     * identical string literals rather than these constants, so changing a value here also means
     * changing every matching literal.
     */
    public static final String TERRA_INTRO_DIALOGUE = "incandescentveritycore:legendary_terra_maxie_intro";
    public static final String TERRA_RETRY_DIALOGUE = "incandescentveritycore:legendary_terra_maxie_retry";
    public static final String TERRA_AFTER_DIALOGUE = "incandescentveritycore:legendary_terra_maxie_after";
    public static final String MARINE_INTRO_DIALOGUE = "incandescentveritycore:legendary_marine_archie_intro";
    public static final String MARINE_RETRY_DIALOGUE = "incandescentveritycore:legendary_marine_archie_retry";
    public static final String MARINE_ARCHIE_AFTER_DIALOGUE = "incandescentveritycore:legendary_marine_archie_after";
    public static final String MARINE_MAXIE_AFTER_DIALOGUE = "incandescentveritycore:legendary_marine_maxie_after";
    public static final String MARINE_ESCAPE_DIALOGUE = "incandescentveritycore:legendary_marine_escape";
    public static final String CRISIS_PROFESSOR_DIALOGUE = "incandescentveritycore:legendary_crisis_professor";
    public static final String CRISIS_MAXIE_DIALOGUE = "incandescentveritycore:legendary_crisis_maxie";
    public static final String CRISIS_COMMAND_DIALOGUE = "incandescentveritycore:legendary_crisis_command";
    public static final String CRISIS_ARCADIA_DIALOGUE = "incandescentveritycore:legendary_crisis_arcadia";
    public static final String CRISIS_DEPART_DIALOGUE = "incandescentveritycore:legendary_crisis_depart";
    public static final String CRISIS_CONTEXT_PROFESSOR_DIALOGUE = "incandescentveritycore:legendary_crisis_context_professor";
    public static final String CRISIS_CONTEXT_MAXIE_DIALOGUE = "incandescentveritycore:legendary_crisis_context_maxie";
    public static final String CRISIS_CONTEXT_ARCHIE_DIALOGUE = "incandescentveritycore:legendary_crisis_context_archie";
    public static final String CRISIS_CONTEXT_XIAO_DIALOGUE = "incandescentveritycore:legendary_crisis_context_xiao";
    public static final String CRISIS_CONTEXT_ARCADIA_DIALOGUE = "incandescentveritycore:legendary_crisis_context_arcadia";
    public static final String CRISIS_CONTEXT_HUANGMENG_DIALOGUE = "incandescentveritycore:legendary_crisis_context_huangmeng";
    public static final String CRISIS_CONTEXT_PERARISU_DIALOGUE = "incandescentveritycore:legendary_crisis_context_perarisu";
    public static final String CRISIS_CONTEXT_SANGBAI_DIALOGUE = "incandescentveritycore:legendary_crisis_context_sangbai";
    public static final String SKY_RAYQUAZA_DIALOGUE = "incandescentveritycore:legendary_sky_rayquaza";
    public static final String SKY_ARCADIA_DIALOGUE = "incandescentveritycore:legendary_sky_arcadia";
    public static final String SKY_DRACONID_1_DIALOGUE = "incandescentveritycore:legendary_sky_draconid_1";
    public static final String SKY_DRACONID_2_DIALOGUE = "incandescentveritycore:legendary_sky_draconid_2";
    public static final String SKY_DRACONID_3_DIALOGUE = "incandescentveritycore:legendary_sky_draconid_3";
    public static final String SKY_DRACONID_DEFEATED_DIALOGUE = "incandescentveritycore:legendary_sky_draconid_defeated";
    public static final String SKY_RAYQUAZA_LOCKED_DIALOGUE = "incandescentveritycore:legendary_sky_rayquaza_locked";
    public static final String SKY_RAYQUAZA_CHALLENGE_DIALOGUE = "incandescentveritycore:legendary_sky_rayquaza_challenge";
    public static final String BALANCE_RAYQUAZA_DIALOGUE = "incandescentveritycore:legendary_balance_rayquaza";
    public static final String BALANCE_ARCHIE_DIALOGUE = "incandescentveritycore:legendary_balance_archie";
    public static final String BALANCE_MAXIE_DIALOGUE = "incandescentveritycore:legendary_balance_maxie";
    public static final String BALANCE_XIAO_YAO_DIALOGUE = "incandescentveritycore:legendary_balance_xiao_yao";
    public static final String BALANCE_SANGBAI_DIALOGUE = "incandescentveritycore:legendary_balance_sangbai";
    public static final String BALANCE_ARCADIA_DIALOGUE = "incandescentveritycore:legendary_balance_arcadia";
    public static final String BALANCE_PROFESSOR_DIALOGUE = "incandescentveritycore:legendary_balance_professor";
    public static final String OBSERVER_DIALOGUE = "incandescentveritycore:legendary_weather_observer";
    /**
     * Boolean keys set in the persistent data of spawned battle Pokemon. battlePhase reads them to
     * tell which quest phase an entity belongs to, and onItemToss, spawnRayquazaEncounter and the
     * finders repeat the same literals.
     */
    public static final String RAYQUAZA_ENCOUNTER_TAG = "civ_legendary_rayquaza_encounter";
    public static final String GROUDON_BATTLE_TAG = "civ_legendary_groudon_battle";
    public static final String KYOGRE_BATTLE_TAG = "civ_legendary_kyogre_battle";
    private static final String CHAIN_ID = "chain_5";
    private static final String QUEST_ID = "incandescentveritycore:legendary_rayquaza";
    /**
     * Wait between sending the camera focus and opening the dialogue: 28 ticks, 1.4 seconds at 20
     * ticks per second. It also restarts whenever a pending dialogue has to rebind its actor.
     */
    private static final int CAMERA_DELAY_TICKS = 28;
    /**
     * With 2, a queued battle starts on the second free tick. The first tick lowers 2 to 1, and
     * the next tick sees 1, which is not above 1, and makes the start attempt.
     */
    private static final int BATTLE_START_DELAY_TICKS = 2;
    /**
     * Wait before another attempt after a battle start failed, or after an orb battle found the
     * team ineligible.
     */
    private static final int BATTLE_RETRY_DELAY_TICKS = 10;
    /**
     * Cooldown that tickDraconidApproach respects after it opens a trial and after a draconid
     * battle is lost, so the 10-tick proximity check does not reopen the same trial over and over.
     */
    private static final int DRACONID_RETRY_DELAY_TICKS = 100;
    /**
     * Fixed order of the three sky pillar trials. allDraconidsDefeated and
     * synchronizeDraconidProgress both iterate this list.
     */
    private static final List<LegendaryStoryActorRole> DRACONID_ROLES = List.of(LegendaryStoryActorRole.SKY_PILLAR_DRACONID_1,
            LegendaryStoryActorRole.SKY_PILLAR_DRACONID_2, LegendaryStoryActorRole.SKY_PILLAR_DRACONID_3);
    /**
     * All state maps are ConcurrentHashMaps, which reject null keys and null values. Entries must
     * never be null, though a record inside an entry may hold a null field, as retry() does.
     * <p>
     * Maps story trainers to the player who owns them. Every map here is keyed by player UUID and
     * is concurrent, so entries from different players never overwrite each other.
     * <p>
     * Shared with StoryTrainerUtils, which records each temporary trainer it spawns here. Failure
     * cleanup discards them by the player's UUID. The map is concurrent, so reads and writes need
     * no outside locking.
     * <p>
     * All state is keyed by player UUID and cleared per player in cleanupRuntime.
     */
    private static final Map<UUID, UUID> TRAINER_OWNERS = new ConcurrentHashMap<>();
    /**
     * At most one pending dialogue per player. queueDialogue uses put, so queueing a new tree
     * drops an older one that has not opened yet.
     */
    private static final Map<UUID, PendingDialogue> PENDING_DIALOGUES = new ConcurrentHashMap<>();
    /**
     * The last node started in a guarded tree. onDialogueNodeStarted writes it, and
     * onDialogueEnded removes it and checks it against isGuardedSequenceTerminal before it chains
     * the next tree.
     */
    private static final Map<UUID, ActiveDialogueNode> ACTIVE_SEQUENCE_DIALOGUE_NODES = new ConcurrentHashMap<>();
    /**
     * The crisis-context tree the player is expected to finish next. onDialogueEnded checks it
     * before its main switch, so a matching end advances the context sequence instead.
     */
    private static final Map<UUID, String> ACTIVE_CRISIS_CONTEXT_DIALOGUES = new ConcurrentHashMap<>();
    /**
     * One queued trainer battle per player. isTrainerBattlePending and tickDraconidApproach also
     * read whether an entry is present.
     */
    private static final Map<UUID, PendingBattle> PENDING_BATTLES = new ConcurrentHashMap<>();
    /**
     * One queued Rayquaza challenge per player. queueRayquazaBattle overwrites any earlier entry.
     */
    private static final Map<UUID, PendingRayquazaBattle> PENDING_RAYQUAZA_BATTLES = new ConcurrentHashMap<>();
    /**
     * One queued orb battle per player. queueOwnedLegendaryBattle refuses a second drop while an
     * entry exists.
     */
    private static final Map<UUID, PendingOrbLegendaryBattle> PENDING_ORB_BATTLES = new ConcurrentHashMap<>();
    /**
     * This map stores a Long per key. DRACONID_RETRY_DELAY_TICKS (100 ticks, five seconds at 20
     * ticks per second) is the matching delay.
     * <p>
     * Holds the game time after which a lost draconid battle may be tried again.
     */
    private static final Map<UUID, Long> DRACONID_RETRY_AFTER = new ConcurrentHashMap<>();
    /**
     * Last weather flag sent to each player, so syncWeather sends a packet only on the first call
     * or when the flag changes.
     */
    private static final Map<UUID, Boolean> WEATHER_STATE = new ConcurrentHashMap<>();

    private CIVLegendaryHoennCrisis() {
    }

    /**
     * Registers every tree with ArcQuestAPI. This must happen before any tree is opened, because
     * startDialogue returns false when the API has no tree for the id and the pending entry then
     * keeps retrying.
     */
    public static void registerDialogues() {
        registerTerraDialogues();
        registerMarineDialogues();
        registerLapilazCrisisDialogues();
        registerSkyPillarDialogues();
        registerBalanceDialogues();
        // The observer tree has a single narrator node whose only choice closes it.
        // getActorDialogueId hands it to grunts and to Maxie in the marine cave while their cave
        // phases are active.
        DialogueTreeBuilder observer = DialogueTreeBuilder.create(OBSERVER_DIALOGUE).npc(narrator());
        observer.node("wait").say(tr("observer"), dialogueId("observer"))
                .choice("close", tr("choice.continue"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(observer.build());
    }

    /**
     * Each tree is a chain of autoNext nodes, each with its own delay value, ending on a node that
     * waits for a choice. The intro's choice begins the Maxie battle. The retry tree only queues
     * the battle, and the after tree's choice closes out the Terra phase.
     */
    private static void registerTerraDialogues() {
        DialogueTreeBuilder intro = DialogueTreeBuilder.create(TERRA_INTRO_DIALOGUE).npc(maxieSpeaker());
        intro.node("awaken").say(tr("terra.awaken"), dialogueId("terra/awaken")).delay(1800).autoNext("awaken_goal");
        intro.node("awaken_goal").say(tr("terra.awaken_goal"), dialogueId("terra/awaken_goal")).delay(2000).autoNext("world");
        intro.node("world").say(tr("terra.world"), dialogueId("terra/world")).delay(2600).autoNext("orb");
        intro.node("orb").say(tr("terra.orb"), dialogueId("terra/orb")).delay(1400).autoNext("orb_dormant");
        intro.node("orb_dormant").say(tr("terra.orb_dormant"), dialogueId("terra/orb_dormant")).delay(2400).autoNext("orb_seek");
        intro.node("orb_seek").say(tr("terra.orb_seek"), dialogueId("terra/orb_seek")).delay(2200).autoNext("orb_brought");
        intro.node("orb_brought").say(tr("terra.orb_brought"), dialogueId("terra/orb_brought")).delay(1800).autoNext("power");
        intro.node("power").say(tr("terra.power"), dialogueId("terra/power")).delay(2000).autoNext("power_show");
        intro.node("power_show").say(tr("terra.power_show"), dialogueId("terra/power_show")).delay(1400).autoNext("power_all");
        intro.node("power_all").say(tr("terra.power_all"), dialogueId("terra/power_all")).delay(2000).autoNext("roar");
        // This node switches the speaker to Groudon. onDialogueNodeStarted plays Groudon's cry on
        // "roar" and hides Groudon on "confused", so these two node ids must stay as written.
        intro.node("roar").speaker(groudonSpeaker()).say(tr("pokemon.roar"), dialogueId("terra/groudon_roar")).delay(1800).autoNext("confused");
        intro.node("confused").say(tr("terra.confused"), dialogueId("terra/confused")).delay(1400).autoNext("confused_what");
        intro.node("confused_what").say(tr("terra.confused_what"), dialogueId("terra/confused_what")).delay(1400).autoNext("confused_orb");
        intro.node("confused_orb").say(tr("terra.confused_orb"), dialogueId("terra/confused_orb")).delay(2000).autoNext("accuse");
        intro.node("accuse").say(tr("terra.accuse"), dialogueId("terra/accuse")).delay(1400).autoNext("accuse_seen");
        intro.node("accuse_seen").say(tr("terra.accuse_seen"), dialogueId("terra/accuse_seen")).delay(2400).autoNext("accuse_understand");
        intro.node("accuse_understand").say(tr("terra.accuse_understand"), dialogueId("terra/accuse_understand")).delay(1400).autoNext("accuse_trick");
        // beginTrainerBattle completes investigate_terra_cave before queueing the battle. The
        // retry tree further down calls queueTrainerBattle directly, because by then defeat_maxie
        // is the active phase.
        intro.node("accuse_trick").say(tr("terra.accuse_trick"), dialogueId("terra/accuse_trick"))
                .choice("deny", tr("terra.choice.deny"), choice -> choice
                        .addEvents((player, npc) -> beginTrainerBattle(player, LegendaryStoryActorRole.TERRA_MAXIE))
                        .close());
        ArcQuestAPI.registerDialogueTree(intro.build());

        DialogueTreeBuilder retry = DialogueTreeBuilder.create(TERRA_RETRY_DIALOGUE).npc(maxieSpeaker());
        retry.node("retry").say(tr("terra.retry"), dialogueId("terra/retry"))
                .choice("fight", tr("choice.fight"), choice -> choice
                        .addEvents((player, npc) -> queueTrainerBattle(player, LegendaryStoryActorRole.TERRA_MAXIE))
                        .close())
                .choice("later", tr("choice.later"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(retry.build());

        DialogueTreeBuilder after = DialogueTreeBuilder.create(TERRA_AFTER_DIALOGUE).npc(maxieSpeaker());
        after.node("reason").say(tr("terra.after.reason"), dialogueId("terra/after/reason")).delay(2200).autoNext("reason_confirm");
        after.node("reason_confirm").say(tr("terra.after.reason_confirm"), dialogueId("terra/after/reason_confirm")).delay(1800).autoNext("leave");
        after.node("leave").say(tr("terra.after.leave"), dialogueId("terra/after/leave")).delay(2400).autoNext("leave_farewell");
        // finishTerraAftermath sends smoke over Maxie and the grunt and then completes
        // defeat_maxie, so continuing from this node ends the Terra cave chapter.
        after.node("leave_farewell").say(tr("terra.after.leave_farewell"), dialogueId("terra/after/leave_farewell"))
                .choice("continue", tr("choice.continue"), choice -> choice
                        .addEvents((player, npc) -> finishTerraAftermath(player))
                        .close());
        ArcQuestAPI.registerDialogueTree(after.build());
    }

    /**
     * Marine trees mirror the Terra ones. The difference is that a won Archie battle flows through
     * three trees in turn, Archie's aftermath, Maxie's blame and the escape, and onDialogueEnded
     * chains them.
     */
    private static void registerMarineDialogues() {
        DialogueTreeBuilder intro = DialogueTreeBuilder.create(MARINE_INTRO_DIALOGUE).npc(archieSpeaker());
        intro.node("awaken").say(tr("marine.awaken"), dialogueId("marine/awaken")).delay(2400).autoNext("origin");
        intro.node("origin").say(tr("marine.origin"), dialogueId("marine/origin")).delay(1800).autoNext("origin_world");
        intro.node("origin_world").say(tr("marine.origin_world"), dialogueId("marine/origin_world")).delay(2600).autoNext("beautiful");
        intro.node("beautiful").say(tr("marine.beautiful"), dialogueId("marine/beautiful")).delay(1400).autoNext("beautiful_sleeping");
        intro.node("beautiful_sleeping").say(tr("marine.beautiful_sleeping"), dialogueId("marine/beautiful_sleeping")).delay(2000).autoNext("beautiful_kyogre");
        intro.node("beautiful_kyogre").say(tr("marine.beautiful_kyogre"), dialogueId("marine/beautiful_kyogre")).delay(2000).autoNext("beautiful_waited");
        intro.node("beautiful_waited").say(tr("marine.beautiful_waited"), dialogueId("marine/beautiful_waited")).delay(2000).autoNext("intruder");
        intro.node("intruder").say(tr("marine.intruder"), dialogueId("marine/intruder")).delay(2200).autoNext("intruder_irrelevant");
        intro.node("intruder_irrelevant").say(tr("marine.intruder_irrelevant"), dialogueId("marine/intruder_irrelevant")).delay(2400).autoNext("intruder_disappear");
        intro.node("intruder_disappear").say(tr("marine.intruder_disappear"), dialogueId("marine/intruder_disappear"))
                .choice("deny", tr("marine.choice.deny"), choice -> choice
                        .addEvents((player, npc) -> beginTrainerBattle(player, LegendaryStoryActorRole.MARINE_ARCHIE))
                        .close());
        ArcQuestAPI.registerDialogueTree(intro.build());

        DialogueTreeBuilder retry = DialogueTreeBuilder.create(MARINE_RETRY_DIALOGUE).npc(archieSpeaker());
        retry.node("retry").say(tr("marine.retry"), dialogueId("marine/retry"))
                .choice("fight", tr("choice.fight"), choice -> choice
                        .addEvents((player, npc) -> queueTrainerBattle(player, LegendaryStoryActorRole.MARINE_ARCHIE))
                        .close())
                .choice("later", tr("choice.later"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(retry.build());

        DialogueTreeBuilder after = DialogueTreeBuilder.create(MARINE_ARCHIE_AFTER_DIALOGUE).npc(archieSpeaker());
        after.node("praise").say(tr("marine.after.praise"), dialogueId("marine/after/praise")).delay(1800).autoNext("praise_talent");
        after.node("praise_talent").say(tr("marine.after.praise_talent"), dialogueId("marine/after/praise_talent")).delay(1800).autoNext("orb");
        after.node("orb").say(tr("marine.after.orb"), dialogueId("marine/after/orb")).delay(1400).autoNext("orb_possess");
        after.node("orb_possess").say(tr("marine.after.orb_possess"), dialogueId("marine/after/orb_possess")).delay(1800).autoNext("orb_reveal");
        after.node("orb_reveal").speaker(narrator()).say(tr("marine.after.orb_reveal"), dialogueId("marine/after/orb_reveal")).delay(1800).autoNext("light");
        after.node("light").speaker(narrator()).say(tr("marine.after.light"), dialogueId("marine/after/light")).delay(2000).autoNext("roar");
        // onDialogueNodeStarted reveals the scene Kyogre when this "roar" node starts and hides it
        // again at the next "deny" node, so the Kyogre is visible only for this stretch of the
        // tree.
        after.node("roar").speaker(kyogreSpeaker()).say(tr("pokemon.roar"), dialogueId("marine/kyogre_roar")).delay(1800).autoNext("deny");
        after.node("deny").speaker(archieSpeaker()).say(tr("marine.after.deny"), dialogueId("marine/after/deny")).delay(1800).autoNext("deny_orb");
        after.node("deny_orb").speaker(archieSpeaker()).say(tr("marine.after.deny_orb"), dialogueId("marine/after/deny_orb")).delay(1800).autoNext("weather");
        after.node("weather").speaker(archieSpeaker()).say(tr("marine.after.weather"), dialogueId("marine/after/weather")).delay(1800).autoNext("weather_rain");
        after.node("weather_rain").speaker(archieSpeaker()).say(tr("marine.after.weather_rain"), dialogueId("marine/after/weather_rain")).delay(1600).autoNext("weather_expected");
        after.node("weather_expected").speaker(archieSpeaker()).say(tr("marine.after.weather_expected"), dialogueId("marine/after/weather_expected")).delay(1800).autoNext("weather_purpose");
        after.node("weather_purpose").speaker(archieSpeaker()).say(tr("marine.after.weather_purpose"), dialogueId("marine/after/weather_purpose")).delay(2000).autoNext("weather_danger");
        after.node("weather_danger").speaker(archieSpeaker()).say(tr("marine.after.weather_danger"), dialogueId("marine/after/weather_danger")).delay(2200).autoNext("weather_impossible");
        // This tree's last choice only closes it. onDialogueEnded then hides Kyogre if it is still
        // there and queues Maxie's aftermath tree on the marine Maxie actor.
        after.node("weather_impossible").speaker(archieSpeaker()).say(tr("marine.after.weather_impossible"), dialogueId("marine/after/weather_impossible"))
                .choice("continue", tr("choice.continue"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(after.build());

        DialogueTreeBuilder maxie = DialogueTreeBuilder.create(MARINE_MAXIE_AFTER_DIALOGUE).npc(maxieSpeaker());
        maxie.node("blame").say(tr("marine.maxie.blame"), dialogueId("marine/maxie/blame")).delay(1800).autoNext("blame_archie");
        maxie.node("blame_archie").say(tr("marine.maxie.blame_archie"), dialogueId("marine/maxie/blame_archie")).delay(2000).autoNext("flood");
        maxie.node("flood").say(tr("marine.maxie.flood"), dialogueId("marine/maxie/flood")).delay(2000).autoNext("flood_world");
        maxie.node("flood_world").say(tr("marine.maxie.flood_world"), dialogueId("marine/maxie/flood_world")).delay(1800).autoNext("flood_continents");
        maxie.node("flood_continents").say(tr("marine.maxie.flood_continents"), dialogueId("marine/maxie/flood_continents"))
                .choice("continue", tr("choice.continue"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(maxie.build());

        DialogueTreeBuilder escape = DialogueTreeBuilder.create(MARINE_ESCAPE_DIALOGUE).npc(archieSpeaker());
        escape.node("deny").say(tr("marine.escape.deny"), dialogueId("marine/escape/deny")).delay(1500).autoNext("deny_blame");
        escape.node("deny_blame").say(tr("marine.escape.deny_blame"), dialogueId("marine/escape/deny_blame")).delay(1800).autoNext("deny_magma");
        escape.node("deny_magma").say(tr("marine.escape.deny_magma"), dialogueId("marine/escape/deny_magma")).delay(1800).autoNext("deny_groudon");
        escape.node("deny_groudon").say(tr("marine.escape.deny_groudon"), dialogueId("marine/escape/deny_groudon")).delay(2000).autoNext("argument");
        escape.node("argument").say(tr("marine.escape.argument"), dialogueId("marine/escape/argument")).delay(1800).autoNext("argument_look");
        escape.node("argument_look").say(tr("marine.escape.argument_look"), dialogueId("marine/escape/argument_look")).delay(2000).autoNext("leave");
        // Maxie speaks the last line with the player's name filled in. Continuing runs
        // finishMarineAftermath, which sends smoke over the three cave actors and completes
        // defeat_archie.
        escape.node("leave").speaker(maxieSpeaker())
                .say(tr("marine.escape.leave", DialogueText.DialogueArg.playerName()), dialogueId("marine/escape/leave"))
                .choice("continue", tr("choice.continue"), choice -> choice
                        .addEvents((player, npc) -> finishMarineAftermath(player))
                        .close());
        ArcQuestAPI.registerDialogueTree(escape.build());
    }

    /**
     * The five crisis trees built first are guarded sequences. Each one's final node id must match
     * isGuardedSequenceTerminal, because onDialogueEnded chains a guarded tree only if the last
     * node started in it was that terminal node.
     */
    private static void registerLapilazCrisisDialogues() {
        DialogueTreeBuilder professor = DialogueTreeBuilder.create("incandescentveritycore:legendary_crisis_professor").npc(professorSpeaker());
        professor.node("balance").say(tr("crisis.professor.balance"), dialogueId("crisis/professor/balance")).delay(2000).autoNext("balance_breaking");
        professor.node("balance_breaking").say(tr("crisis.professor.balance_breaking"), dialogueId("crisis/professor/balance_breaking")).delay(2000).autoNext("destroyed");
        professor.node("destroyed").say(tr("crisis.professor.destroyed"), dialogueId("crisis/professor/destroyed")).delay(1800).autoNext("destroyed_world");
        professor.node("destroyed_world").say(tr("crisis.professor.destroyed_world"), dialogueId("crisis/professor/destroyed_world"))
                .choice("continue", tr("choice.continue"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(professor.build());

        DialogueTreeBuilder maxie = DialogueTreeBuilder.create("incandescentveritycore:legendary_crisis_maxie").npc(maxieSpeaker());
        maxie.node("understand").say(tr("crisis.maxie.understand"), dialogueId("crisis/maxie/understand")).delay(1800).autoNext("understand_disaster");
        maxie.node("understand_disaster").say(tr("crisis.maxie.understand_disaster"), dialogueId("crisis/maxie/understand_disaster")).delay(2000).autoNext("understand_hurry");
        maxie.node("understand_hurry").say(tr("crisis.maxie.understand_hurry"), dialogueId("crisis/maxie/understand_hurry")).delay(1600).autoNext("understand_control");
        maxie.node("understand_control").say(tr("crisis.maxie.understand_control"), dialogueId("crisis/maxie/understand_control")).delay(2000).autoNext("responsibility");
        maxie.node("responsibility").say(tr("crisis.maxie.responsibility", DialogueText.DialogueArg.playerName()), dialogueId("crisis/maxie/responsibility")).delay(1800).autoNext("responsibility_admit");
        maxie.node("responsibility_admit").say(tr("crisis.maxie.responsibility_admit"), dialogueId("crisis/maxie/responsibility_admit")).delay(2000).autoNext("helpless");
        maxie.node("helpless").say(tr("crisis.maxie.helpless"), dialogueId("crisis/maxie/helpless")).delay(2200).autoNext("helpless_watch");
        maxie.node("helpless_watch").say(tr("crisis.maxie.helpless_watch"), dialogueId("crisis/maxie/helpless_watch")).delay(2000).autoNext("helpless_duty");
        maxie.node("helpless_duty").say(tr("crisis.maxie.helpless_duty"), dialogueId("crisis/maxie/helpless_duty"))
                .choice("continue", tr("choice.continue"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(maxie.build());

        DialogueTreeBuilder command = DialogueTreeBuilder.create("incandescentveritycore:legendary_crisis_command").npc(professorSpeaker());
        command.node("hope").say(tr("crisis.command.hope"), dialogueId("crisis/command/hope")).delay(1400).autoNext("hope_rayquaza");
        command.node("hope_rayquaza").say(tr("crisis.command.hope_rayquaza"), dialogueId("crisis/command/hope_rayquaza")).delay(2200).autoNext("hope_arcadia");
        command.node("hope_arcadia").say(tr("crisis.command.hope_arcadia"), dialogueId("crisis/command/hope_arcadia"))
                .choice("continue", tr("choice.continue"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(command.build());

        DialogueTreeBuilder arcadia = DialogueTreeBuilder.create("incandescentveritycore:legendary_crisis_arcadia").npc(arcadiaSpeaker());
        arcadia.node("answer").say(tr("crisis.arcadia.answer"), dialogueId("crisis/arcadia/answer"))
                .choice("continue", tr("choice.continue"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(arcadia.build());

        DialogueTreeBuilder depart = DialogueTreeBuilder.create("incandescentveritycore:legendary_crisis_depart").npc(professorSpeaker());
        depart.node("depart").say(tr("crisis.command.depart", DialogueText.DialogueArg.playerName()), dialogueId("crisis/command/depart"))
                .delay(2200).autoNext("depart_hold");
        depart.node("depart_hold").say(tr("crisis.command.depart_hold"), dialogueId("crisis/command/depart_hold"))
                .choice("leave", tr("choice.depart"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(depart.build());

        // Eight context trees. Five of them are chained in order after the depart tree during
        // lapilaz_crisis. getActorDialogueId also serves any of the eight for its own actor during
        // reach_sky_pillar.
        registerContextDialogue("incandescentveritycore:legendary_crisis_context_professor", LegendaryStoryActorRole.LAPILAZ_PROFESSOR, "crisis.context.professor");
        registerContextDialogue("incandescentveritycore:legendary_crisis_context_maxie", LegendaryStoryActorRole.LAPILAZ_MAXIE, "crisis.context.maxie");
        registerContextDialogue("incandescentveritycore:legendary_crisis_context_archie", LegendaryStoryActorRole.LAPILAZ_ARCHIE, "crisis.context.archie");
        registerContextDialogue("incandescentveritycore:legendary_crisis_context_xiao", LegendaryStoryActorRole.LAPILAZ_XIAO_YAO, "crisis.context.xiao");
        registerContextDialogue("incandescentveritycore:legendary_crisis_context_arcadia", LegendaryStoryActorRole.LAPILAZ_ARCADIA, "crisis.context.arcadia");
        registerContextDialogue("incandescentveritycore:legendary_crisis_context_huangmeng", LegendaryStoryActorRole.LAPILAZ_HUANGMENG, "crisis.context.huangmeng");
        registerContextDialogue("incandescentveritycore:legendary_crisis_context_perarisu", LegendaryStoryActorRole.LAPILAZ_PERARISU, "crisis.context.perarisu");
        registerContextDialogue("incandescentveritycore:legendary_crisis_context_sangbai", LegendaryStoryActorRole.LAPILAZ_SANGBAI, "crisis.context.sangbai");
    }

    /**
     * The speaker name is the role's own translation key. The voice id comes from the translation
     * path with dots turned into slashes, e.g. crisis.context.maxie becomes
     * incandescentveritycore:dialogue/legendary_path/hoenn/crisis/context/maxie.
     */
    private static void registerContextDialogue(String id, LegendaryStoryActorRole role, String translationPath) {
        DialogueTreeBuilder tree = DialogueTreeBuilder.create(id).npc(DialogueText.translatable(role.translationKey()));
        tree.node("context").say(tr(translationPath, DialogueText.DialogueArg.playerName()), dialogueId(translationPath.replace('.', '/')))
                .choice("continue", tr("choice.continue"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(tree.build());
    }

    private static void registerSkyPillarDialogues() {
        registerDraconidDialogue("incandescentveritycore:legendary_sky_draconid_1", LegendaryStoryActorRole.SKY_PILLAR_DRACONID_1, "sky.draconid.1");
        registerDraconidDialogue("incandescentveritycore:legendary_sky_draconid_2", LegendaryStoryActorRole.SKY_PILLAR_DRACONID_2, "sky.draconid.2");
        registerDraconidDialogue("incandescentveritycore:legendary_sky_draconid_3", LegendaryStoryActorRole.SKY_PILLAR_DRACONID_3, "sky.draconid.3");

        // Shared by all three draconids once beaten, and by every draconid during
        // resolve_rayquaza.
        DialogueTreeBuilder draconidDefeated = DialogueTreeBuilder.create("incandescentveritycore:legendary_sky_draconid_defeated").npc(draconidSpeaker());
        draconidDefeated.node("passed").say(tr("sky.draconid.passed"), dialogueId("sky/draconid/passed"))
                .choice("continue", tr("choice.continue"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(draconidDefeated.build());

        DialogueTreeBuilder locked = DialogueTreeBuilder.create("incandescentveritycore:legendary_sky_rayquaza_locked").npc(rayquazaSpeaker());
        locked.node("wait").speaker(narrator()).say(tr("sky.rayquaza.locked"), dialogueId("sky/rayquaza/locked"))
                .choice("continue", tr("choice.continue"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(locked.build());

        DialogueTreeBuilder rayquaza = DialogueTreeBuilder.create("incandescentveritycore:legendary_sky_rayquaza").npc(rayquazaSpeaker());
        rayquaza.node("roar").say(tr("sky.rayquaza.roar"), dialogueId("sky/rayquaza/roar")).delay(1800).autoNext("gift");
        rayquaza.node("gift").speaker(narrator()).say(tr("sky.rayquaza.gift"), dialogueId("sky/rayquaza/gift")).delay(1800).autoNext("gift_received");
        // grantDeoxysMeteorite does nothing outside reach_sky_pillar or when the meteorite is
        // already in the inventory, so taking this choice again does not stack meteorites.
        rayquaza.node("gift_received").speaker(narrator()).say(tr("sky.rayquaza.gift_received"), dialogueId("sky/rayquaza/gift_received"))
                .choice("receive", tr("choice.receive"), choice -> choice.addEvents(CIVLegendaryHoennCrisis::grantDeoxysMeteorite).close());
        ArcQuestAPI.registerDialogueTree(rayquaza.build());

        DialogueTreeBuilder arcadia = DialogueTreeBuilder.create("incandescentveritycore:legendary_sky_arcadia").npc(arcadiaSpeaker());
        arcadia.node("trial").say(tr("sky.arcadia.trial", DialogueText.DialogueArg.playerName()), dialogueId("sky/arcadia/trial"))
                .delay(2200).autoNext("trial_accepted");
        arcadia.node("trial_accepted").say(tr("sky.arcadia.trial_accepted"), dialogueId("sky/arcadia/trial_accepted"))
                .delay(2000).autoNext("return");
        arcadia.node("return").say(tr("sky.arcadia.return"), dialogueId("sky/arcadia/return")).delay(1800).autoNext("return_city");
        arcadia.node("return_city").say(tr("sky.arcadia.return_city"), dialogueId("sky/arcadia/return_city"))
                .choice("return", tr("choice.return"), choice -> choice.addEvents((player, npc) -> completeSkyPillarTrial(player)).close());
        ArcQuestAPI.registerDialogueTree(arcadia.build());

        DialogueTreeBuilder challenge = DialogueTreeBuilder.create("incandescentveritycore:legendary_sky_rayquaza_challenge").npc(rayquazaSpeaker());
        challenge.node("challenge").say(tr("sky.rayquaza.challenge"), dialogueId("sky/rayquaza/challenge"))
                .choice("fight", tr("choice.fight"), choice -> choice.addEvents(CIVLegendaryHoennCrisis::spawnRayquazaEncounter).close())
                .choice("later", tr("choice.later"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(challenge.build());
    }

    /**
     * The voice id path comes from the enum name in lower case, e.g. SKY_PILLAR_DRACONID_2 gives
     * sky/draconid/sky_pillar_draconid_2. The only choice queues the draconid's trainer battle,
     * and queueTrainerBattle ignores it if that draconid is already defeated.
     */
    private static void registerDraconidDialogue(String id, LegendaryStoryActorRole role, String translationPath) {
        DialogueTreeBuilder tree = DialogueTreeBuilder.create(id).npc(draconidSpeaker());
        tree.node("trial").say(tr(translationPath, DialogueText.DialogueArg.playerName()), dialogueId("sky/draconid/" + role.name().toLowerCase()))
                .choice("fight", tr("sky.draconid.choice"), choice -> choice.addEvents((player, npc) -> queueTrainerBattle(player, role)).close());
        ArcQuestAPI.registerDialogueTree(tree.build());
    }

    private static void registerBalanceDialogues() {
        DialogueTreeBuilder rayquaza = DialogueTreeBuilder.create("incandescentveritycore:legendary_balance_rayquaza").npc(rayquazaSpeaker());
        rayquaza.node("roar").say(tr("balance.rayquaza.roar"), dialogueId("balance/rayquaza/roar")).delay(1800).autoNext("ancients");
        rayquaza.node("ancients").speaker(groudonKyogreSpeaker()).say(tr("balance.ancients.leave"), dialogueId("balance/ancients/leave"))
                .delay(2400).autoNext("rayquaza_leave");
        rayquaza.node("rayquaza_leave").speaker(narrator()).say(tr("balance.ancients.rayquaza_leave"), dialogueId("balance/ancients/rayquaza_leave"))
                .choice("continue", tr("choice.continue"), choice -> choice.addEvents((player, npc) -> resolveLapilazPokemonScene(player)).close());
        ArcQuestAPI.registerDialogueTree(rayquaza.build());

        DialogueTreeBuilder archie = DialogueTreeBuilder.create("incandescentveritycore:legendary_balance_archie").npc(archieSpeaker());
        archie.node("weather").say(tr("balance.archie.weather"), dialogueId("balance/archie/weather")).delay(2000).autoNext("weather_normal");
        archie.node("weather_normal").say(tr("balance.archie.weather_normal"), dialogueId("balance/archie/weather_normal")).delay(1800).autoNext("weather_meaning");
        archie.node("weather_meaning").say(tr("balance.archie.weather_meaning"), dialogueId("balance/archie/weather_meaning")).delay(2000).autoNext("weather_insignificant");
        archie.node("weather_insignificant").say(tr("balance.archie.weather_insignificant"), dialogueId("balance/archie/weather_insignificant")).delay(2000).autoNext("lesson");
        archie.node("lesson").say(tr("balance.archie.lesson", DialogueText.DialogueArg.playerName()), dialogueId("balance/archie/lesson")).delay(2200).autoNext("lesson_orbs");
        archie.node("lesson_orbs").say(tr("balance.archie.lesson_orbs"), dialogueId("balance/archie/lesson_orbs")).delay(2200).autoNext("lesson_recognition");
        archie.node("lesson_recognition").say(tr("balance.archie.lesson_recognition"), dialogueId("balance/archie/lesson_recognition")).delay(2200).autoNext("lesson_guard");
        archie.node("lesson_guard").say(tr("balance.archie.lesson_guard"), dialogueId("balance/archie/lesson_guard"))
                .choice("continue", tr("choice.continue"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(archie.build());

        DialogueTreeBuilder maxie = DialogueTreeBuilder.create("incandescentveritycore:legendary_balance_maxie").npc(maxieSpeaker());
        maxie.node("orbs").say(tr("balance.maxie.orbs", DialogueText.DialogueArg.playerName()), dialogueId("balance/maxie/orbs")).delay(2000).autoNext("orbs_leave");
        maxie.node("orbs_leave").say(tr("balance.maxie.orbs_leave"), dialogueId("balance/maxie/orbs_leave")).delay(2000).autoNext("escape");
        maxie.node("escape").say(tr("balance.maxie.escape"), dialogueId("balance/maxie/escape")).delay(1800).autoNext("received");
        maxie.node("received").speaker(narrator()).say(tr("balance.orbs.received"), dialogueId("balance/orbs/received"))
                .choice("continue", tr("choice.continue"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(maxie.build());

        registerSingleSpeaker("incandescentveritycore:legendary_balance_xiao_yao", xiaoYaoSpeaker(), "balance.xiao", "balance/xiao");
        // Sangbai gets two nodes, so the tree is built inline instead of through
        // registerSingleSpeaker. Its terminal node, complain_danger, is the one
        // isGuardedSequenceTerminal checks.
        DialogueTreeBuilder sangbai = DialogueTreeBuilder.create("incandescentveritycore:legendary_balance_sangbai").npc(sangbaiSpeaker());
        sangbai.node("complain").say(tr("balance.sangbai"), dialogueId("balance/sangbai")).delay(1800).autoNext("complain_danger");
        sangbai.node("complain_danger").say(tr("balance.sangbai_danger"), dialogueId("balance/sangbai_danger"))
                .choice("continue", tr("choice.continue"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(sangbai.build());
        registerSingleSpeaker("incandescentveritycore:legendary_balance_arcadia", arcadiaSpeaker(), "balance.arcadia", "balance/arcadia");

        DialogueTreeBuilder professor = DialogueTreeBuilder.create("incandescentveritycore:legendary_balance_professor").npc(professorSpeaker());
        // The closing choice force-completes restore_balance. This is the only way this class ends
        // that phase.
        professor.node("finish").say(tr("balance.professor"), dialogueId("balance/professor"))
                .choice("finish", tr("choice.continue"), choice -> choice.addEvents((player, npc) -> completePhase(player, "restore_balance")).close());
        ArcQuestAPI.registerDialogueTree(professor.build());
    }

    /**
     * Builds a one-node tree whose node id is "line". isGuardedSequenceTerminal expects exactly
     * that id for the xiao_yao and arcadia balance trees.
     */
    private static void registerSingleSpeaker(String id, DialogueText speaker, String translationPath, String nodePath) {
        DialogueTreeBuilder tree = DialogueTreeBuilder.create(id).npc(speaker);
        tree.node("line").say(tr(translationPath, DialogueText.DialogueArg.playerName()), dialogueId(nodePath))
                .choice("continue", tr("choice.continue"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(tree.build());
    }

    /**
     * Returns the tree an actor should open for this player's active phase, or null when the actor
     * has nothing to say. The order of the checks matters: e.g. TERRA_MAXIE returns the intro
     * during investigate_terra_cave and the retry tree during defeat_maxie. Some branches also
     * send a camera focus, so calling this has a side effect.
     */
    public static String getActorDialogueId(ServerPlayer player, LegendaryStoryActorRole role) {
        return switch (role) {
            case TERRA_MAXIE -> isTrackedPhase(player, "investigate_terra_cave")
                    ? "incandescentveritycore:legendary_terra_maxie_intro"
                    : isTrackedPhase(player, "defeat_maxie")
                    ? "incandescentveritycore:legendary_terra_maxie_retry"
                    : null;
            case MARINE_ARCHIE -> isTrackedPhase(player, "investigate_marine_cave")
                    ? "incandescentveritycore:legendary_marine_archie_intro"
                    : isTrackedPhase(player, "defeat_archie")
                    ? "incandescentveritycore:legendary_marine_archie_retry"
                    : null;
            // Both grunts and the marine Maxie only ever give the observer line, and only while
            // one of their cave's two phases is active.
            case TERRA_MAGMA_GRUNT -> isTrackedPhase(player, "investigate_terra_cave", "defeat_maxie")
                    ? "incandescentveritycore:legendary_weather_observer"
                    : null;
            case MARINE_AQUA_GRUNT, MARINE_MAXIE -> isTrackedPhase(player, "investigate_marine_cave", "defeat_archie")
                    ? "incandescentveritycore:legendary_weather_observer"
                    : null;
            // lapilaz_crisis is checked before restore_balance, and both before reach_sky_pillar.
            // In the first two phases any Lapilaz actor opens the same tree, the professor's or
            // Rayquaza's, and the camera turns to that figure rather than to the actor clicked.
            case LAPILAZ_PROFESSOR, LAPILAZ_MAXIE, LAPILAZ_ARCHIE,
                    LAPILAZ_XIAO_YAO, LAPILAZ_ARCADIA, LAPILAZ_PERARISU,
                    LAPILAZ_HUANGMENG, LAPILAZ_SANGBAI -> {
                if (isTrackedPhase(player, "lapilaz_crisis")) {
                    LegendaryStoryActorEntity professor = findActor(player, LegendaryStoryActorRole.LAPILAZ_PROFESSOR);
                    if (professor != null) {
                        focus(player, professor);
                    }
                    yield "incandescentveritycore:legendary_crisis_professor";
                }
                if (isTrackedPhase(player, "restore_balance")) {
                    PokemonEntity rayquaza = findScenePokemon(player, CobblemonPokemonUtils::isLegendaryLapilazRayquaza);
                    if (rayquaza != null) {
                        focus(player, rayquaza);
                    }
                    yield "incandescentveritycore:legendary_balance_rayquaza";
                }
                yield isTrackedPhase(player, "reach_sky_pillar")
                        ? crisisContextDialogue(role)
                        : null;
            }
            // Arcadia at the sky pillar fronts the Rayquaza scene. The camera turns to Rayquaza if
            // it is within range, and the tree is the locked one until all three draconids are
            // beaten.
            case SKY_PILLAR_ARCADIA -> {
                if (!isTrackedPhase(player, "reach_sky_pillar")) {
                    yield null;
                }
                PokemonEntity rayquaza = findScenePokemon(player, CobblemonPokemonUtils::isLegendarySkyPillarRayquaza);
                if (rayquaza != null) {
                    focus(player, rayquaza);
                }
                yield allDraconidsDefeated(player)
                        ? "incandescentveritycore:legendary_sky_rayquaza"
                        : "incandescentveritycore:legendary_sky_rayquaza_locked";
            }
            // During resolve_rayquaza every draconid gives the defeated line. During
            // reach_sky_pillar each gives its own trial until its defeat flag is set.
            case SKY_PILLAR_DRACONID_1, SKY_PILLAR_DRACONID_2, SKY_PILLAR_DRACONID_3 ->
                    isTrackedPhase(player, "resolve_rayquaza")
                    ? "incandescentveritycore:legendary_sky_draconid_defeated"
                    : isTrackedPhase(player, "reach_sky_pillar")
                    ? (isDraconidDefeated(player, role)
                    ? "incandescentveritycore:legendary_sky_draconid_defeated"
                    : draconidDialogue(role))
                    : null;
            default -> null;
        };
    }

    /**
     * Only for Lapilaz crisis actors and only during lapilaz_crisis or restore_balance, this moves
     * the player to fixed coordinates (12.5, 6.1, 10.5) in the current level and keeps their yaw
     * and pitch.
     */
    public static void prepareLapilazSceneOpening(ServerPlayer player, LegendaryStoryActorRole role) {
        if (!isTrackedPhase(player, "lapilaz_crisis", "restore_balance") || !isLapilazCrisisActor(role)) {
            return;
        }
        player.teleportTo(player.serverLevel(), 12.5, 6.1, 10.5, player.getYRot(), player.getXRot());
    }

    /**
     * Must list the same eight roles as the Lapilaz case in getActorDialogueId, or
     * prepareLapilazSceneOpening and the dialogue choice would disagree.
     */
    private static boolean isLapilazCrisisActor(LegendaryStoryActorRole role) {
        return switch (role) {
            case LAPILAZ_PROFESSOR, LAPILAZ_MAXIE, LAPILAZ_ARCHIE,
                    LAPILAZ_XIAO_YAO, LAPILAZ_ARCADIA, LAPILAZ_PERARISU,
                    LAPILAZ_HUANGMENG, LAPILAZ_SANGBAI -> true;
            default -> false;
        };
    }

    /**
     * Maps each Lapilaz role to its context tree. Any other role gives null, which
     * getActorDialogueId passes on as "no dialogue".
     */
    private static String crisisContextDialogue(LegendaryStoryActorRole role) {
        return switch (role) {
            case LAPILAZ_SANGBAI -> "incandescentveritycore:legendary_crisis_context_sangbai";
            case LAPILAZ_PERARISU -> "incandescentveritycore:legendary_crisis_context_perarisu";
            case LAPILAZ_HUANGMENG -> "incandescentveritycore:legendary_crisis_context_huangmeng";
            case LAPILAZ_ARCADIA -> "incandescentveritycore:legendary_crisis_context_arcadia";
            case LAPILAZ_XIAO_YAO -> "incandescentveritycore:legendary_crisis_context_xiao";
            case LAPILAZ_ARCHIE -> "incandescentveritycore:legendary_crisis_context_archie";
            case LAPILAZ_MAXIE -> "incandescentveritycore:legendary_crisis_context_maxie";
            case LAPILAZ_PROFESSOR -> "incandescentveritycore:legendary_crisis_context_professor";
            default -> null;
        };
    }

    /**
     * Maps each draconid role to its trial tree. tickDraconidApproach passes the result straight
     * to startDialogue, which fails for null because no tree is found.
     */
    private static String draconidDialogue(LegendaryStoryActorRole role) {
        return switch (role) {
            case SKY_PILLAR_DRACONID_1 -> "incandescentveritycore:legendary_sky_draconid_1";
            case SKY_PILLAR_DRACONID_2 -> "incandescentveritycore:legendary_sky_draconid_2";
            case SKY_PILLAR_DRACONID_3 -> "incandescentveritycore:legendary_sky_draconid_3";
            default -> null;
        };
    }

    /**
     * Chains the story: each case queues the next tree on a named actor under a phase, so the next
     * tree opens only after its camera delay. An id found in ACTIVE_CRISIS_CONTEXT_DIALOGUES takes
     * the context path instead, and ids that match no case are ignored.
     */
    public static void onDialogueEnded(DialogueEndedEvent event) {
        ServerPlayer player = event.getPlayer();
        // Guarded sequences only advance when they ended on one of their terminal nodes
        if (isGuardedSequenceDialogue(event.getDialogueId())) {
            // The record is removed before the check, so an old node never carries over to a later
            // run of the same tree. A guarded tree whose last node was not its terminal queues
            // nothing.
            ActiveDialogueNode active = ACTIVE_SEQUENCE_DIALOGUE_NODES.remove(player.getUUID());
            if (active == null
                    || !event.getDialogueId().equals(active.dialogueId())
                    || !isGuardedSequenceTerminal(active.dialogueId(), active.nodeId())) {
                return;
            }
        }
        String expectedContextDialogue = ACTIVE_CRISIS_CONTEXT_DIALOGUES.get(player.getUUID());
        if (event.getDialogueId().equals(expectedContextDialogue)) {
            continueCrisisContextSequence(player, expectedContextDialogue);
            return;
        }
        switch (event.getDialogueId()) {
            // Hides the Kyogre even if the "deny" node already did; hideMarineKyogre's departed
            // flag makes the second call return at once.
            case "incandescentveritycore:legendary_marine_archie_after" -> {
                hideMarineKyogre(player);
                queueDialogue(player, LegendaryStoryActorRole.MARINE_MAXIE,
                        "incandescentveritycore:legendary_marine_maxie_after", "defeat_archie");
            }
            case "incandescentveritycore:legendary_marine_maxie_after" -> queueDialogue(player,
                    LegendaryStoryActorRole.MARINE_ARCHIE,
                    "incandescentveritycore:legendary_marine_escape", "defeat_archie");
            case "incandescentveritycore:legendary_crisis_professor" -> queueDialogue(player,
                    LegendaryStoryActorRole.LAPILAZ_MAXIE,
                    "incandescentveritycore:legendary_crisis_maxie", "lapilaz_crisis");
            case "incandescentveritycore:legendary_crisis_maxie" -> queueDialogue(player,
                    LegendaryStoryActorRole.LAPILAZ_PROFESSOR,
                    "incandescentveritycore:legendary_crisis_command", "lapilaz_crisis");
            case "incandescentveritycore:legendary_crisis_command" -> queueDialogue(player,
                    LegendaryStoryActorRole.LAPILAZ_ARCADIA,
                    "incandescentveritycore:legendary_crisis_arcadia", "lapilaz_crisis");
            case "incandescentveritycore:legendary_crisis_arcadia" -> queueDialogue(player,
                    LegendaryStoryActorRole.LAPILAZ_PROFESSOR,
                    "incandescentveritycore:legendary_crisis_depart", "lapilaz_crisis");
            // The depart tree does not queue a single tree. It starts the five-step context
            // sequence, whose last step completes lapilaz_crisis.
            case "incandescentveritycore:legendary_crisis_depart" -> beginCrisisContextSequence(player);
            case "incandescentveritycore:legendary_sky_rayquaza" -> queueDialogue(
                    player,
                    LegendaryStoryActorRole.SKY_PILLAR_ARCADIA,
                    "incandescentveritycore:legendary_sky_arcadia",
                    "reach_sky_pillar");
            case "incandescentveritycore:legendary_balance_rayquaza" -> queueDialogue(player,
                    LegendaryStoryActorRole.LAPILAZ_ARCHIE,
                    "incandescentveritycore:legendary_balance_archie", "restore_balance");
            case "incandescentveritycore:legendary_balance_archie" -> queueDialogue(player,
                    LegendaryStoryActorRole.LAPILAZ_MAXIE,
                    "incandescentveritycore:legendary_balance_maxie", "restore_balance");
            // Smoke over Archie and Maxie is sent, and their retreat flag set, before Xiao Yao's
            // tree is queued, so the villains leave as the balance tree ends.
            case "incandescentveritycore:legendary_balance_maxie" -> {
                retreatLapilazVillains(player);
                queueDialogue(player, LegendaryStoryActorRole.LAPILAZ_XIAO_YAO,
                        "incandescentveritycore:legendary_balance_xiao_yao", "restore_balance");
            }
            case "incandescentveritycore:legendary_balance_xiao_yao" -> queueDialogue(player,
                    LegendaryStoryActorRole.LAPILAZ_SANGBAI,
                    "incandescentveritycore:legendary_balance_sangbai", "restore_balance");
            case "incandescentveritycore:legendary_balance_sangbai" -> queueDialogue(player,
                    LegendaryStoryActorRole.LAPILAZ_ARCADIA,
                    "incandescentveritycore:legendary_balance_arcadia", "restore_balance");
            case "incandescentveritycore:legendary_balance_arcadia" -> queueDialogue(player,
                    LegendaryStoryActorRole.LAPILAZ_PROFESSOR,
                    "incandescentveritycore:legendary_balance_professor", "restore_balance");
            default -> {
            }
        }
    }

    /**
     * The chain runs Sangbai, Perarisu, Huangmeng, Arcadia and then Xiao Yao, and
     * continueCrisisContextSequence advances it one step per finished tree.
     */
    private static void beginCrisisContextSequence(ServerPlayer player) {
        queueCrisisContextDialogue(player, LegendaryStoryActorRole.LAPILAZ_SANGBAI,
                "incandescentveritycore:legendary_crisis_context_sangbai");
    }

    /**
     * Each finished context tree queues the next one. Xiao Yao's tree ends the chain and completes
     * lapilaz_crisis. The two-argument remove clears the expectation only if it still names this
     * tree, so a newer expectation is never lost.
     */
    private static void continueCrisisContextSequence(
            ServerPlayer player,
            String dialogueId) {
        switch (dialogueId) {
            case "incandescentveritycore:legendary_crisis_context_sangbai" -> queueCrisisContextDialogue(
                    player, LegendaryStoryActorRole.LAPILAZ_PERARISU,
                    "incandescentveritycore:legendary_crisis_context_perarisu");
            case "incandescentveritycore:legendary_crisis_context_perarisu" -> queueCrisisContextDialogue(
                    player, LegendaryStoryActorRole.LAPILAZ_HUANGMENG,
                    "incandescentveritycore:legendary_crisis_context_huangmeng");
            case "incandescentveritycore:legendary_crisis_context_huangmeng" -> queueCrisisContextDialogue(
                    player, LegendaryStoryActorRole.LAPILAZ_ARCADIA,
                    "incandescentveritycore:legendary_crisis_context_arcadia");
            case "incandescentveritycore:legendary_crisis_context_arcadia" -> queueCrisisContextDialogue(
                    player, LegendaryStoryActorRole.LAPILAZ_XIAO_YAO,
                    "incandescentveritycore:legendary_crisis_context_xiao");
            case "incandescentveritycore:legendary_crisis_context_xiao" -> {
                ACTIVE_CRISIS_CONTEXT_DIALOGUES.remove(player.getUUID(), dialogueId);
                completePhase(player, "lapilaz_crisis");
            }
            default -> ACTIVE_CRISIS_CONTEXT_DIALOGUES.remove(player.getUUID(), dialogueId);
        }
    }

    /**
     * The expected id is recorded before the dialogue is queued, so the end of this tree is
     * recognized in onDialogueEnded even though it opens only after the camera delay.
     */
    private static void queueCrisisContextDialogue(
            ServerPlayer player,
            LegendaryStoryActorRole role,
            String dialogueId) {
        ACTIVE_CRISIS_CONTEXT_DIALOGUES.put(player.getUUID(), dialogueId);
        queueDialogue(player, role, dialogueId, "lapilaz_crisis");
    }

    /**
     * First records node progress for guarded trees, then runs the scene effects tied to
     * particular tree and node ids. Each tree's block returns, so at most one block of effects
     * runs per node start.
     */
    @SubscribeEvent
    public static void onDialogueNodeStarted(DialogueNodeStartedEvent event) {
        ServerPlayer player = event.getPlayer();
        if (isGuardedSequenceDialogue(event.getDialogueId())) {
            ACTIVE_SEQUENCE_DIALOGUE_NODES.put(
                    player.getUUID(),
                    new ActiveDialogueNode(event.getDialogueId(), event.getNodeId()));
        }
        // The sound plays at the player's own position, so the roar is heard even if the Rayquaza
        // entity is out of the 192-block search range.
        if ("incandescentveritycore:legendary_sky_rayquaza".equals(event.getDialogueId())) {
            if ("roar".equals(event.getNodeId())) {
                playDistantSceneCry(
                        player,
                        CobblemonPokemonUtils::isLegendarySkyPillarRayquaza,
                        "rayquaza");
            }
            return;
        }
        // "ancients" sends Groudon and Kyogre away and "rayquaza_leave" sends Rayquaza away. Each
        // departure checks its own flag, so the later call from the last choice does nothing.
        if ("incandescentveritycore:legendary_balance_rayquaza".equals(event.getDialogueId())) {
            switch (event.getNodeId()) {
                case "roar" -> playDistantSceneCry(
                        player,
                        CobblemonPokemonUtils::isLegendaryLapilazRayquaza,
                        "rayquaza");
                case "ancients" -> departLapilazAncients(player);
                case "rayquaza_leave" -> departLapilazRayquaza(player);
                default -> {
                }
            }
            return;
        }
        // Groudon roars at "roar" and vanishes in smoke at "confused". hideTerraGroudon also runs
        // when the battle begins, and its flag check makes the second call do nothing.
        if ("incandescentveritycore:legendary_terra_maxie_intro".equals(event.getDialogueId())) {
            if ("roar".equals(event.getNodeId())) {
                playSceneCry(player, CobblemonPokemonUtils::isLegendaryTerraGroudon);
            } else if ("confused".equals(event.getNodeId())) {
                hideTerraGroudon(player);
            }
            return;
        }
        if (!"incandescentveritycore:legendary_marine_archie_after".equals(event.getDialogueId())) {
            return;
        }
        if ("roar".equals(event.getNodeId())) {
            revealMarineKyogre(player);
        } else if ("deny".equals(event.getNodeId())) {
            hideMarineKyogre(player);
        }
    }

    /**
     * Reacts only to phase changes of the Rayquaza quest. Specific phases reset or set scene flags
     * and refresh entity visibility, and syncWeather runs for every phase change of this quest.
     */
    public static void onPhaseActivated(QuestPhaseActivatedEvent event) {
        if (!"incandescentveritycore:legendary_rayquaza".equals(event.getQuestId().toString())) {
            return;
        }
        ServerPlayer player = event.getPlayer();
        if ("accept_weather_investigation".equals(event.getToPhaseId())) {
            resetForAcceptance(player);
        }
        // Entering the sky pillar phase clears the Lapilaz departure, resolution and battle flags
        // so the Lapilaz scene can be shown again later. It also re-sends the objectives of
        // draconids already beaten.
        if ("reach_sky_pillar".equals(event.getToPhaseId())) {
            CIVPlayerDataManager.legendaryLapilazAncientsDeparted.markFalse(player);
            CIVPlayerDataManager.legendaryLapilazRayquazaDeparted.markFalse(player);
            CIVPlayerDataManager.legendaryLapilazBalanceSceneResolved.markFalse(player);
            CIVPlayerDataManager.legendaryRayquazaBattleActive.markFalse(player);
            synchronizeDraconidProgress(player);
            CIVQuestEntityVisibility.refresh(player);
        }
        if ("resolve_rayquaza".equals(event.getToPhaseId())) {
            CIVPlayerDataManager.legendaryRayquazaBattleActive.markFalse(player);
            CIVQuestEntityVisibility.refresh(player);
        }
        // Marks the Lapilaz Rayquaza as displayed and not departed, so the balance scene finds it
        // when the balance tree starts.
        if ("restore_balance".equals(event.getToPhaseId())) {
            CIVPlayerDataManager.legendaryLapilazRayquazaDeparted.markFalse(player);
            CIVPlayerDataManager.displayLegendaryLapilazRayquaza.markTrue(player);
            CIVQuestEntityVisibility.refresh(player);
        }
        syncWeather(player);
    }

    /**
     * Runs once per server tick for one player. The four pending queues advance every tick.
     * Syncing, the draconid proximity check and weather run every 10 ticks, half a second, and the
     * Lapilaz cries every 80 ticks, four seconds.
     */
    public static void tickPlayer(ServerPlayer player) {
        tickPendingDialogue(player);
        tickPendingBattle(player);
        tickPendingOrbLegendaryBattle(player);
        tickPendingRayquazaBattle(player);
        if (player.tickCount % 10 == 0) {
            if (isTrackedPhase(player, "reach_sky_pillar")) {
                synchronizeDraconidProgress(player);
            }
            synchronizeRayquazaChallengeScene(player);
            tickDraconidApproach(player);
            syncWeather(player);
        }
        if (player.tickCount % 80 == 0) {
            tickLapilazLegendaryCries(player);
        }
    }

    /**
     * Keeps legendaryRayquazaBattleActive equal to whether an owned Rayquaza encounter is alive
     * during resolve_rayquaza. During reach_sky_pillar the flag is always driven to false.
     * findRayquazaEncounter scans every entity in the level on each call.
     */
    private static void synchronizeRayquazaChallengeScene(ServerPlayer player) {
        if (!isTrackedPhase(player, "reach_sky_pillar", "resolve_rayquaza")) return;
        boolean encounterActive = isTrackedPhase(player, "resolve_rayquaza")
                && findRayquazaEncounter(player) != null;
        boolean storedEncounterActive = CIVPlayerDataManager.legendaryRayquazaBattleActive.get(player);
        if (encounterActive && !storedEncounterActive) {
            CIVPlayerDataManager.legendaryRayquazaBattleActive.markTrue(player);
        } else if (!encounterActive && storedEncounterActive) {
            CIVPlayerDataManager.legendaryRayquazaBattleActive.markFalse(player);
        }
        // The scene Rayquaza should be hidden while the encounter is active and shown otherwise
        boolean sceneVisible = CIVPlayerDataManager.displayLegendarySkyPillarRayquaza.get(player);
        // A refresh is sent when the flag flips, and also when the stored display flag equals
        // encounterActive. For example, an encounter is alive while
        // displayLegendarySkyPillarRayquaza is still true.
        if (encounterActive != storedEncounterActive || sceneVisible == encounterActive) {
            CIVQuestEntityVisibility.refresh(player);
        }
    }

    /**
     * True only for NPCs whose trainer class matches one of the five classes declared above.
     */
    public static boolean isTrainer(NPCEntity npc) {
        return trainerRole(npc) != null;
    }

    public static boolean isTrainerBattlePending(ServerPlayer player) {
        return player != null && PENDING_BATTLES.containsKey(player.getUUID());
    }

    /**
     * Allows a battle only if it has exactly one player, the trainer belongs to that player in
     * TRAINER_OWNERS, the role's phase is active, and the role is not an already-beaten draconid.
     * NPCs that are not story trainers get false.
     */
    public static boolean canStartTrainerBattle(BattleStartedEvent.Pre event, NPCEntity trainer) {
        if (!isTrainer(trainer) || event.getBattle().getPlayers().size() != 1) return false;
        ServerPlayer player = event.getBattle().getPlayers().getFirst();
        if (!StoryTrainerUtils.isOwnedBy(TRAINER_OWNERS, player, trainer)) return false;
        LegendaryStoryActorRole role = trainerRole(trainer);
        return role != null && isTrackedPhase(player, trainerPhase(role))
                && (!role.isSkyPillarDraconid() || !isDraconidDefeated(player, role));
    }

    /**
     * The player counts as the winner if any winning actor lists their UUID. Battles with more
     * than one player and trainers owned by someone else are ignored.
     */
    public static void handleTrainerBattleVictory(BattleVictoryEvent event) {
        NPCEntity trainer = StoryTrainerUtils.findNpcTrainer(
                event.getBattle().getActors(),
                CIVLegendaryHoennCrisis::isTrainer);
        if (trainer == null || event.getBattle().getPlayers().size() != 1) return;
        ServerPlayer player = event.getBattle().getPlayers().getFirst();
        if (!StoryTrainerUtils.isOwnedBy(TRAINER_OWNERS, player, trainer)) return;
        boolean won = event.getWinners().stream()
                .anyMatch(actor -> {
                    List<UUID> players = new ArrayList<>();
                    actor.getPlayerUUIDs().forEach(players::add);
                    return players.contains(player.getUUID());
                });
        finishTrainerBattle(player, trainer, won);
    }

    /**
     * Fleeing always counts as a loss, so the retry tree or the draconid cooldown follows.
     */
    public static void handleTrainerBattleFled(BattleFledEvent event) {
        ServerPlayer player = event.getPlayer().getEntity();
        NPCEntity trainer = StoryTrainerUtils.findNpcTrainer(
                event.getBattle().getActors(),
                CIVLegendaryHoennCrisis::isTrainer);
        if (player != null && trainer != null && StoryTrainerUtils.isOwnedBy(TRAINER_OWNERS, player, trainer)) {
            finishTrainerBattle(player, trainer, false);
        }
    }

    /**
     * The temporary trainers are discarded and the hidden dialogue actors restored before any
     * follow-up dialogue is queued, so the queued dialogue can bind to a visible actor again.
     * Results outside the matching phase only get this cleanup.
     */
    private static void finishTrainerBattle(ServerPlayer player, NPCEntity trainer, boolean won) {
        LegendaryStoryActorRole role = trainerRole(trainer);
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
        StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
        if (role == LegendaryStoryActorRole.TERRA_MAXIE && isTrackedPhase(player, "defeat_maxie")) {
            queueDialogue(
                    player,
                    LegendaryStoryActorRole.TERRA_MAXIE,
                    won
                            ? "incandescentveritycore:legendary_terra_maxie_after"
                            : "incandescentveritycore:legendary_terra_maxie_retry",
                    "defeat_maxie");
        } else if (role == LegendaryStoryActorRole.MARINE_ARCHIE && isTrackedPhase(player, "defeat_archie")) {
            if (won) {
                prepareMarineAftermath(player);
            }
            queueDialogue(
                    player,
                    LegendaryStoryActorRole.MARINE_ARCHIE,
                    won
                            ? "incandescentveritycore:legendary_marine_archie_after"
                            : "incandescentveritycore:legendary_marine_archie_retry",
                    "defeat_archie");
        } else if (role != null && role.isSkyPillarDraconid() && isTrackedPhase(player, "reach_sky_pillar")) {
            // A win sets the draconid's flag, reports its objective with a suffix such as
            // draconid_2, and queues that draconid's passed line.
            if (won) {
                markDraconidDefeated(player, role);
                CIVLegendaryQuestContent.notifyCustomObjective(player, "chain_5", "reach_sky_pillar",
                        draconidObjectiveSuffix(role));
                queueDialogue(player, role,
                        "incandescentveritycore:legendary_sky_draconid_defeated", "reach_sky_pillar");
            } else {
                // Lost draconid battles may be retried after a 100 tick cooldown
                DRACONID_RETRY_AFTER.put(player.getUUID(), player.serverLevel().getGameTime() + DRACONID_RETRY_DELAY_TICKS);
            }
        }
    }

    /**
     * Returns true to consume the click. A scene Rayquaza hidden for this player swallows the
     * click without opening a dialogue. Returning false leaves the interaction to other handlers.
     */
    public static boolean handlePokemonInteraction(ServerPlayer player, PokemonEntity pokemon) {
        if (!CobblemonPokemonUtils.isLegendarySkyPillarRayquaza(pokemon)) return false;
        if (StoryEntityVisibility.shouldHidePokemon(pokemon, player)) return true;
        if (isTrackedPhase(player, "reach_sky_pillar")) {
            focus(player, pokemon);
            startDialogue(
                    player,
                    pokemon,
                    allDraconidsDefeated(player)
                            ? "incandescentveritycore:legendary_sky_rayquaza"
                            : "incandescentveritycore:legendary_sky_rayquaza_locked");
            return true;
        }
        if (isTrackedPhase(player, "resolve_rayquaza")) {
            focus(player, pokemon);
            startDialogue(player, pokemon, "incandescentveritycore:legendary_sky_rayquaza_challenge");
            return true;
        }
        return false;
    }

    /**
     * Pokemon without a battle tag are never blocked here. Tagged battle Pokemon can be fought
     * only in a one-player battle by the owner stored on them, and an empty owner gives false.
     */
    public static boolean canStartLegendaryBattle(
            BattleStartedEvent.Pre event,
            PokemonEntity pokemon) {
        if (battlePhase(pokemon) == null) return true;
        if (event.getBattle().getPlayers().size() != 1) return false;
        ServerPlayer player = event.getBattle().getPlayers().getFirst();
        return CobblemonPokemonUtils.getStoryBattleOwner(pokemon)
                .map(player.getUUID()::equals)
                .orElse(false);
    }

    /**
     * Every player in the battle gets the cleanup. The owned battle Pokemon is discarded whether
     * the player won or lost.
     */
    public static void handleLegendaryBattleVictory(BattleVictoryEvent event) {
        PokemonEntity entity = findOwnedLegendaryBattleEntity(event);
        if (entity == null) return;
        for (ServerPlayer player : event.getBattle().getPlayers()) {
            finishOwnedLegendaryBattle(player, entity);
        }
    }

    public static void handleLegendaryBattleFled(BattleFledEvent event) {
        PokemonEntity entity = findOwnedLegendaryBattleEntity(event);
        if (entity != null) {
            finishOwnedLegendaryBattle(event.getPlayer().getEntity(), entity);
        }
    }

    /**
     * The encounter tag is read before the discard, and the entity is removed whatever the result,
     * so a new attempt needs a new spawn. For Rayquaza, clearing the battle flag lets the refresh
     * show the scene Rayquaza again.
     */
    private static void finishOwnedLegendaryBattle(ServerPlayer player, PokemonEntity entity) {
        if (player == null) return;
        boolean rayquazaEncounter = entity.getPersistentData()
                .getBoolean("civ_legendary_rayquaza_encounter");
        if (entity.isAlive()) {
            entity.discard();
        }
        if (rayquazaEncounter) {
            CIVPlayerDataManager.legendaryRayquazaBattleActive.markFalse(player);
            CIVQuestEntityVisibility.refresh(player);
        }
    }

    /**
     * Dropping the red orb inside the terra cave during resolve_groudon queues a level 70 Groudon
     * battle, and the blue orb in the marine cave does the same for Kyogre. When no scene Pokemon
     * is within range, the dropped orb itself is the spawn source.
     */
    @SubscribeEvent
    public static void onItemToss(ItemTossEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        ItemEntity itemEntity = event.getEntity();
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(itemEntity.getItem().getItem());
        if (itemId.equals(ResourceLocation.fromNamespaceAndPath("mega_showdown", "red_orb"))
                && isTrackedPhase(player, "resolve_groudon")
                && WorldUtils.isInStructure(player.serverLevel(), itemEntity.position(), "ptl_structures:terra_cave")) {
            Entity source = findScenePokemon(player, CobblemonPokemonUtils::isLegendaryTerraGroudon);
            queueOwnedLegendaryBattle(player,
                    source != null ? source : itemEntity,
                    itemEntity,
                    "groudon",
                    70,
                    "civ_legendary_groudon_battle",
                    "resolve_groudon");
        } else if (itemId.equals(ResourceLocation.fromNamespaceAndPath("mega_showdown", "blue_orb"))
                && isTrackedPhase(player, "resolve_kyogre")
                && WorldUtils.isInStructure(player.serverLevel(), itemEntity.position(), "ptl_structures:marine_cave")) {
            Entity source = findScenePokemon(player, CobblemonPokemonUtils::isLegendaryMarineKyogre);
            queueOwnedLegendaryBattle(player,
                    source != null ? source : itemEntity,
                    itemEntity,
                    "kyogre",
                    70,
                    "civ_legendary_kyogre_battle",
                    "resolve_kyogre");
        }
    }

    /**
     * True for any Pokemon carrying one of the three battle tags, whoever owns it.
     */
    public static boolean isOwnedLegendaryBattlePokemon(PokemonEntity pokemon) {
        return battlePhase(pokemon) != null;
    }

    /**
     * Refused while the player is in a battle, already has an orb battle pending, or has a team
     * that is not eligible. The orb's pickup delay of 12 ticks keeps it on the ground through the
     * 2-tick start wait. The orb is discarded when the battle starts and freed again if the
     * pending entry is dropped.
     */
    private static void queueOwnedLegendaryBattle(ServerPlayer player, Entity source,
                                                  ItemEntity orb, String species, int level, String tag, String phase) {
        if (BattleRegistry.getBattleByParticipatingPlayer(player) != null
                || PENDING_ORB_BATTLES.containsKey(player.getUUID())
                || !StoryTrainerUtils.isPlayerTeamEligibleForRctBattle(player)) {
            return;
        }
        PokemonEntity entity = spawnHoennLegendary(player, source, species, level, tag);
        if (entity == null) {
            return;
        }
        entity.setPersistenceRequired();
        focus(player, entity);
        orb.setPickUpDelay(12);
        PENDING_ORB_BATTLES.put(player.getUUID(), new PendingOrbLegendaryBattle(
                entity.getUUID(),
                orb.getUUID(),
                phase,
                BATTLE_START_DELAY_TICKS));
    }

    /**
     * Drops the entry when the phase ends, waits while the player is in dialogue or battle, and
     * counts down once an encounter resolves. An ineligible team only delays the start, unlike the
     * Rayquaza battle. A successful start consumes the orb. The conditional replace and remove
     * calls skip the update if the entry changed since it was read.
     */
    private static void tickPendingOrbLegendaryBattle(ServerPlayer player) {
        UUID playerId = player.getUUID();
        PendingOrbLegendaryBattle pending = PENDING_ORB_BATTLES.get(playerId);
        if (pending == null) {
            // With nothing pending, every 20 ticks (once a second) it looks for an owned encounter
            // left in the world without a pending record.
            if (player.tickCount % 20 == 0
                    && BattleRegistry.getBattleByParticipatingPlayer(player) == null) {
                recoverPendingOrbLegendaryBattle(player);
            }
            return;
        }
        // Leaving the phase makes the orb pickable again and removes the spawned encounter from
        // whichever level holds it.
        if (!isTrackedPhase(player, pending.phase())) {
            PENDING_ORB_BATTLES.remove(playerId, pending);
            restorePendingOrb(player, pending);
            discardEntity(player, pending.encounterId());
            return;
        }
        if (DialogueSessionManager.INSTANCE.isInDialogue(player)
                || BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
            return;
        }
        PokemonEntity encounter = resolveOwnedLegendaryEncounter(player, pending.encounterId(), pending.phase());
        // The encounter is gone but the phase is still active, so the orb is freed and the player
        // can drop it again to spawn a new one.
        if (encounter == null) {
            PENDING_ORB_BATTLES.remove(playerId, pending);
            restorePendingOrb(player, pending);
            return;
        }
        if (pending.remainingTicks() > 1) {
            PENDING_ORB_BATTLES.replace(playerId, pending, pending.tick());
            return;
        }
        if (!StoryTrainerUtils.isPlayerTeamEligibleForRctBattle(player)) {
            PENDING_ORB_BATTLES.replace(playerId, pending, pending.retry());
            return;
        }
        if (BattleBuilder.INSTANCE.pve(player, encounter) instanceof SuccessfulBattleStart) {
            PENDING_ORB_BATTLES.remove(playerId, pending);
            discardEntity(player, pending.orbEntityId());
        } else {
            PENDING_ORB_BATTLES.replace(playerId, pending, pending.retry());
        }
    }

    /**
     * Rebuilds a pending entry for an owned encounter that still exists, e.g. one still in the
     * level after the runtime maps were cleared. Its orb id is null, so restoring or discarding
     * the orb does nothing for it, and putIfAbsent never overwrites an entry queued meanwhile.
     */
    private static void recoverPendingOrbLegendaryBattle(ServerPlayer player) {
        for (String phase : List.of("resolve_groudon", "resolve_kyogre")) {
            if (!isTrackedPhase(player, phase)) {
                continue;
            }
            PokemonEntity encounter = findOwnedLegendaryEncounter(player, phase);
            if (encounter != null) {
                PENDING_ORB_BATTLES.putIfAbsent(player.getUUID(), new PendingOrbLegendaryBattle(
                        encounter.getUUID(), null, phase, BATTLE_START_DELAY_TICKS));
                return;
            }
        }
    }

    /**
     * Prefers the stored entity id but checks it is still alive, tagged for this phase and owned
     * by this player. Otherwise it falls back to scanning the level.
     */
    private static PokemonEntity resolveOwnedLegendaryEncounter(ServerPlayer player, UUID encounterId, String phase) {
        Entity entity = player.serverLevel().getEntity(encounterId);
        if (entity instanceof PokemonEntity pokemon
                && pokemon.isAlive()
                && phase.equals(battlePhase(pokemon))
                && CobblemonPokemonUtils.getStoryBattleOwner(pokemon).map(player.getUUID()::equals).orElse(false)) {
            return pokemon;
        }
        return findOwnedLegendaryEncounter(player, phase);
    }

    /**
     * Scans every loaded entity in the player's level and returns the first living Pokemon whose
     * tag maps to the phase and whose stored owner is this player.
     */
    private static PokemonEntity findOwnedLegendaryEncounter(ServerPlayer player, String phase) {
        for (Entity entity : player.serverLevel().getAllEntities()) {
            if (!(entity instanceof PokemonEntity pokemon)) {
                continue;
            }
            if (pokemon.isAlive()
                    && phase.equals(battlePhase(pokemon))
                    && CobblemonPokemonUtils.getStoryBattleOwner(pokemon).map(player.getUUID()::equals).orElse(false)) {
                return pokemon;
            }
        }
        return null;
    }

    /**
     * Clears the pickup delay so the player can take the orb back. A null id, or an orb that no
     * longer exists, is skipped.
     */
    private static void restorePendingOrb(ServerPlayer player, PendingOrbLegendaryBattle pending) {
        if (pending.orbEntityId() == null) {
            return;
        }
        Entity entity = player.serverLevel().getEntity(pending.orbEntityId());
        if (entity instanceof ItemEntity orb && orb.isAlive()) {
            orb.setNoPickUpDelay();
        }
    }

    /**
     * Searches every server level and discards the first entity found with the id. A null id does
     * nothing.
     */
    private static void discardEntity(ServerPlayer player, UUID entityId) {
        if (entityId == null) {
            return;
        }
        for (ServerLevel level : player.server.getAllLevels()) {
            Entity entity = level.getEntity(entityId);
            if (entity != null) {
                entity.discard();
                return;
            }
        }
    }

    /**
     * Each of the two species gets a fixed four-move set, and any other species gets no listed
     * moves. The new Pokemon faces the way the source faces. With the dropped orb as source, it
     * spawns right on the orb with no offset.
     */
    private static PokemonEntity spawnHoennLegendary(ServerPlayer player, Entity source,
                                                     String species, int level, String tag) {
        String[] moves = switch (species) {
            case "groudon" -> new String[]{"precipiceblades", "heatcrash", "swordsdance", "stoneedge"};
            case "kyogre" -> new String[]{"waterspout", "originpulse", "thunder", "icebeam"};
            default -> new String[0];
        };
        Vec3 spawnPosition = source.position();
        // Spawn four blocks from the scene Pokemon, on the side facing the player
        if (source instanceof PokemonEntity) {
            Vec3 towardPlayer = player.position().subtract(spawnPosition).multiply(1, 0, 1);
            // A near-zero horizontal offset has no usable direction, so the source's yaw is used
            // instead.
            if (towardPlayer.lengthSqr() < 1.0e-4) {
                towardPlayer = Vec3.directionFromRotation(0, source.getYRot()).multiply(1, 0, 1);
            }
            // Example: scene Pokemon at (0, 64, 0) and player at (3, 70, 4). The flattened offset
            // (3, 0, 4) normalizes to (0.6, 0, 0.8), and scaled by 4 it moves the spawn to (2.4,
            // 64, 3.2), keeping the source's height.
            spawnPosition = spawnPosition.add(towardPlayer.normalize().scale(4.0));
        }
        return CobblemonPokemonUtils.spawnOwnedLegendaryBattlePokemon(
                player, species, level, spawnPosition.x, spawnPosition.y, spawnPosition.z,
                source.getYRot(), tag, 3, moves);
    }

    /**
     * Only during resolve_rayquaza with an eligible team and no running battle. An owned encounter
     * that is already alive is reused rather than spawning a second. Otherwise a level 70 Rayquaza
     * is spawned four blocks from the scene Rayquaza toward the player. The battle flag is set and
     * visibility refreshed before the battle is queued.
     */
    private static void spawnRayquazaEncounter(ServerPlayer player, Entity source) {
        if (!isTrackedPhase(player, "resolve_rayquaza")
                || BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
            return;
        }
        if (!StoryTrainerUtils.isPlayerTeamEligibleForRctBattle(player)) {
            return;
        }
        PokemonEntity existing = findRayquazaEncounter(player);
        if (existing != null) {
            CIVPlayerDataManager.legendaryRayquazaBattleActive.markTrue(player);
            CIVQuestEntityVisibility.refresh(player);
            focus(player, existing);
            queueRayquazaBattle(player, existing);
            return;
        }
        PokemonEntity sceneRayquaza = source instanceof PokemonEntity pokemon
                && CobblemonPokemonUtils.isLegendarySkyPillarRayquaza(pokemon)
                ? pokemon
                : findScenePokemon(player, CobblemonPokemonUtils::isLegendarySkyPillarRayquaza);
        // Without the scene Rayquaza there is no spawn position, so nothing is spawned and the
        // player can retry the challenge later.
        if (sceneRayquaza == null) {
            CIVCoreMod.LOGGER.error("[LegendaryHoenn] Cannot spawn Rayquaza encounter: scene Pokemon is missing for {}",
                    player.getName().getString());
            return;
        }
        Vec3 towardPlayer = player.position().subtract(sceneRayquaza.position()).multiply(1, 0, 1);
        if (towardPlayer.lengthSqr() < 1.0e-4) {
            towardPlayer = Vec3.directionFromRotation(0, sceneRayquaza.getYRot()).multiply(1, 0, 1);
        }
        // Same placement as spawnHoennLegendary: four blocks from the scene Rayquaza along the
        // flattened direction toward the player, at the scene Pokemon's height.
        Vec3 spawnPosition = sceneRayquaza.position().add(towardPlayer.normalize().scale(4.0));
        PokemonEntity rayquaza = CobblemonPokemonUtils.spawnOwnedLegendaryBattlePokemon(
                player,
                "rayquaza",
                70,
                spawnPosition.x,
                spawnPosition.y,
                spawnPosition.z,
                sceneRayquaza.getYRot(),
                "civ_legendary_rayquaza_encounter",
                3,
                "dragonclaw",
                "dragonascent",
                "dragondance",
                "extremespeed");
        if (rayquaza == null) {
            return;
        }
        rayquaza.setPersistenceRequired();
        CIVPlayerDataManager.legendaryRayquazaBattleActive.markTrue(player);
        CIVQuestEntityVisibility.refresh(player);
        focus(player, rayquaza);
        queueRayquazaBattle(player, rayquaza);
    }

    private static void queueRayquazaBattle(ServerPlayer player, PokemonEntity rayquaza) {
        PENDING_RAYQUAZA_BATTLES.put(player.getUUID(),
                new PendingRayquazaBattle(rayquaza.getUUID(), BATTLE_START_DELAY_TICKS));
    }

    /**
     * Waits while the player is in dialogue or battle and rebinds if the stored id went stale. An
     * ineligible team ends the attempt: the encounter is discarded and the battle flag cleared, so
     * the player must take up the challenge again.
     */
    private static void tickPendingRayquazaBattle(ServerPlayer player) {
        PendingRayquazaBattle pending = PENDING_RAYQUAZA_BATTLES.get(player.getUUID());
        if (pending == null) {
            return;
        }
        if (!isTrackedPhase(player, "resolve_rayquaza")) {
            PENDING_RAYQUAZA_BATTLES.remove(player.getUUID(), pending);
            return;
        }
        if (DialogueSessionManager.INSTANCE.isInDialogue(player)
                || BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
            return;
        }
        PokemonEntity rayquaza = player.serverLevel().getEntity(pending.encounterId()) instanceof PokemonEntity pokemon
                && pokemon.isAlive()
                ? pokemon
                : findRayquazaEncounter(player);
        if (rayquaza == null) {
            PENDING_RAYQUAZA_BATTLES.remove(player.getUUID(), pending);
            CIVPlayerDataManager.legendaryRayquazaBattleActive.markFalse(player);
            CIVQuestEntityVisibility.refresh(player);
            return;
        }
        // A different living encounter was found by scan, so the pending entry is rebound to it
        // and the two-tick countdown restarts.
        if (!rayquaza.getUUID().equals(pending.encounterId())) {
            pending = new PendingRayquazaBattle(rayquaza.getUUID(), BATTLE_START_DELAY_TICKS);
            PENDING_RAYQUAZA_BATTLES.put(player.getUUID(), pending);
        }
        if (pending.remainingTicks() > 1) {
            PENDING_RAYQUAZA_BATTLES.replace(player.getUUID(), pending, pending.tick());
            return;
        }
        if (!StoryTrainerUtils.isPlayerTeamEligibleForRctBattle(player)) {
            PENDING_RAYQUAZA_BATTLES.remove(player.getUUID(), pending);
            rayquaza.discard();
            CIVPlayerDataManager.legendaryRayquazaBattleActive.markFalse(player);
            CIVQuestEntityVisibility.refresh(player);
            return;
        }
        if (BattleBuilder.INSTANCE.pve(player, rayquaza) instanceof SuccessfulBattleStart) {
            PENDING_RAYQUAZA_BATTLES.remove(player.getUUID(), pending);
        } else {
            PENDING_RAYQUAZA_BATTLES.replace(player.getUUID(), pending, pending.retry());
        }
    }

    /**
     * Returns the first living Rayquaza that has the encounter tag and this player as its stored
     * owner, scanning every loaded entity in the player's level.
     */
    private static PokemonEntity findRayquazaEncounter(ServerPlayer player) {
        for (Entity entity : player.serverLevel().getAllEntities()) {
            if (!(entity instanceof PokemonEntity pokemon)) {
                continue;
            }
            if (pokemon.isAlive()
                    && pokemon.getPersistentData().getBoolean("civ_legendary_rayquaza_encounter")
                    && CobblemonPokemonUtils.getStoryBattleOwner(pokemon)
                    .map(player.getUUID()::equals)
                    .orElse(false)) {
                return pokemon;
            }
        }
        return null;
    }

    private static PokemonEntity findOwnedLegendaryBattleEntity(BattleVictoryEvent event) {
        return findOwnedLegendaryBattleEntity(event.getBattle().getActors());
    }

    private static PokemonEntity findOwnedLegendaryBattleEntity(BattleFledEvent event) {
        return findOwnedLegendaryBattleEntity(event.getBattle().getActors());
    }

    /**
     * Returns the entity of the first Pokemon battle actor that carries any battle tag. Player
     * actors and untagged wild Pokemon are skipped.
     */
    private static PokemonEntity findOwnedLegendaryBattleEntity(Iterable<?> actors) {
        for (Object actor : actors) {
            if (actor instanceof PokemonBattleActor pokemonActor) {
                PokemonEntity entity = pokemonActor.getEntity();
                if (entity != null && battlePhase(entity) != null) {
                    return entity;
                }
            }
        }
        return null;
    }

    /**
     * The tags are checked in a fixed order, so a Pokemon carrying more than one tag maps to the
     * first match, Rayquaza before Groudon before Kyogre. Null means the Pokemon is not a story
     * battle Pokemon.
     */
    private static String battlePhase(PokemonEntity pokemon) {
        if (pokemon.getPersistentData().getBoolean("civ_legendary_rayquaza_encounter")) {
            return "resolve_rayquaza";
        }
        if (pokemon.getPersistentData().getBoolean("civ_legendary_groudon_battle")) {
            return "resolve_groudon";
        }
        if (pokemon.getPersistentData().getBoolean("civ_legendary_kyogre_battle")) {
            return "resolve_kyogre";
        }
        return null;
    }

    /**
     * Opens the trial of the nearest undefeated draconid when the player comes within 5 blocks
     * (distance squared up to 25). It runs only when the player is free of dialogue, battle, a
     * queued trainer battle and the result lock, and once the retry time has passed.
     */
    private static void tickDraconidApproach(ServerPlayer player) {
        if (!isTrackedPhase(player, "reach_sky_pillar")
                || PlayerEvents.isStoryBattleResultInteractionLocked(player)
                || DialogueSessionManager.INSTANCE.isInDialogue(player)
                || BattleRegistry.getBattleByParticipatingPlayer(player) != null
                || PENDING_BATTLES.containsKey(player.getUUID())) {
            return;
        }
        // A player with no entry defaults to 0, so no cooldown applies until a trial has opened or
        // a battle has been lost.
        long retryAfter = DRACONID_RETRY_AFTER.getOrDefault(player.getUUID(), 0L);
        if (player.serverLevel().getGameTime() < retryAfter) {
            return;
        }
        LegendaryStoryActorEntity actor = player.serverLevel().getEntitiesOfClass(
                        LegendaryStoryActorEntity.class,
                        player.getBoundingBox().inflate(5),
                        candidate -> candidate.isAlive()
                                && candidate.getRole().isSkyPillarDraconid()
                                && !isDraconidDefeated(player, candidate.getRole())
                                && candidate.distanceToSqr(player) <= 25)
                .stream()
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
        if (actor == null) {
            return;
        }
        focus(player, actor);
        // The cooldown is set only when the dialogue really opened, so an open that failed is
        // tried again on the next 10-tick check.
        if (startDialogue(player, actor, draconidDialogue(actor.getRole()))) {
            DRACONID_RETRY_AFTER.put(player.getUUID(), player.serverLevel().getGameTime() + DRACONID_RETRY_DELAY_TICKS);
        }
    }

    /**
     * Any role other than TERRA_MAXIE is treated as the marine case. Completing the investigate
     * phase must leave defeat_maxie or defeat_archie active, or queueTrainerBattle's phase check
     * drops the battle.
     */
    private static void beginTrainerBattle(ServerPlayer player, LegendaryStoryActorRole role) {
        String phase = role == LegendaryStoryActorRole.TERRA_MAXIE ? "investigate_terra_cave" : "investigate_marine_cave";
        if (!isTrackedPhase(player, phase)) {
            return;
        }
        if (role == LegendaryStoryActorRole.TERRA_MAXIE) {
            hideTerraGroudon(player);
        }
        completePhase(player, phase);
        queueTrainerBattle(player, role);
    }

    /**
     * Needs a living actor of the role within 160 blocks. Without one nothing is queued, unlike
     * queueDialogue, which queues an entry with no actor bound.
     */
    private static void queueTrainerBattle(ServerPlayer player, LegendaryStoryActorRole role) {
        String phase = trainerPhase(role);
        if (!isTrackedPhase(player, phase)
                || (role.isSkyPillarDraconid() && isDraconidDefeated(player, role))) {
            return;
        }
        LegendaryStoryActorEntity actor = findActor(player, role);
        if (actor == null) {
            return;
        }
        focus(player, actor);
        PENDING_BATTLES.put(player.getUUID(), new PendingBattle(role, actor.getUUID(), BATTLE_START_DELAY_TICKS));
    }

    /**
     * Drops the entry when its phase ends or its draconid is already beaten, and waits while the
     * player is in dialogue or battle. It then rebinds the actor if needed, counts down, and
     * attempts the start, retrying after 10 ticks if the start fails.
     */
    private static void tickPendingBattle(ServerPlayer player) {
        PendingBattle pending = PENDING_BATTLES.get(player.getUUID());
        if (pending == null) {
            return;
        }
        String phase = trainerPhase(pending.role());
        if (!isTrackedPhase(player, phase)
                || (pending.role().isSkyPillarDraconid() && isDraconidDefeated(player, pending.role()))) {
            PENDING_BATTLES.remove(player.getUUID(), pending);
            return;
        }
        if (DialogueSessionManager.INSTANCE.isInDialogue(player)
                || BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
            return;
        }
        // Rebinding refocuses the camera and restarts the countdown at BATTLE_START_DELAY_TICKS,
        // so the battle starts two free ticks after the actor is found again.
        LegendaryStoryActorEntity actor = resolveActor(player, pending.actorId(), pending.role());
        if (actor == null) {
            actor = findActor(player, pending.role());
            if (actor == null) {
                return;
            }
            focus(player, actor);
            PENDING_BATTLES.replace(player.getUUID(), pending,
                    new PendingBattle(pending.role(), actor.getUUID(), BATTLE_START_DELAY_TICKS));
            return;
        }
        if (pending.remainingTicks() > 1) {
            PENDING_BATTLES.replace(player.getUUID(), pending, pending.tick());
            return;
        }
        if (startTrainerBattle(player, actor, pending.role())) {
            PENDING_BATTLES.remove(player.getUUID(), pending);
        } else {
            PENDING_BATTLES.replace(player.getUUID(), pending, pending.retry());
        }
    }

    /**
     * Hides the dialogue actors and spawns a temporary trainer at the actor's block position and
     * facing. Any failed step undoes the earlier steps, removing the trainer and restoring the
     * actors, and returns false so the caller retries.
     */
    private static boolean startTrainerBattle(ServerPlayer player, LegendaryStoryActorEntity actor, LegendaryStoryActorRole role) {
        if (!StoryTrainerUtils.isPlayerTeamEligibleForRctBattle(player)
                || !StoryTrainerUtils.hideDialogueActorsDuringBattle(player, actor)) {
            return false;
        }
        ResourceLocation trainerClass = trainerClass(role);
        NPCEntity trainer = StoryTrainerUtils.spawnOwnedTemporaryBattleTrainer(player, trainerClass, actor.blockPosition(),
                actor.getYRot(), trainerLevel(role), TRAINER_OWNERS);
        if (trainer == null) {
            StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
            return false;
        }

        // An empty team means at least one member could not be built, and the start is treated as
        // failed.
        List<Pokemon> team = trainerTeam(role);
        if (team.isEmpty() || !StoryTrainerUtils.startGymLeaderBattle(
                player,
                trainer,
                team,
                trainerNameKey(role),
                trainerFallbackName(role),
                StoryTrainerUtils.GymBattleGimmicks.UNRESTRICTED)) {
            StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
            StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
            return false;
        }
        return true;
    }

    /**
     * Roles without a team give an empty list, which startTrainerBattle treats as a failed start.
     */
    private static List<Pokemon> trainerTeam(LegendaryStoryActorRole role) {
        return switch (role) {
            case TERRA_MAXIE -> maxieTeam();
            case MARINE_ARCHIE -> archieTeam();
            case SKY_PILLAR_DRACONID_1 -> draconidPhysicalTeam();
            case SKY_PILLAR_DRACONID_2 -> draconidRainTeam();
            case SKY_PILLAR_DRACONID_3 -> draconidSunTeam();
            default -> List.of();
        };
    }

    /**
     * Checks that all three Draconid teams build with four members each.
     */
    public static boolean validateDraconidTeams() {
        boolean valid = draconidPhysicalTeam().size() == 4 && draconidRainTeam().size() == 4 && draconidSunTeam().size() == 4;
        if (valid) {
            CIVCoreMod.LOGGER.info("[LegendaryHoenn] Validated all three Draconid teams");
        } else {
            CIVCoreMod.LOGGER.error("[LegendaryHoenn] One or more Draconid teams are invalid");
        }
        return valid;
    }

    /**
     * All members are level 60 with fixed moves. validTeam returns an empty list if any member
     * failed to build, for example because of an unknown move name.
     */
    private static List<Pokemon> draconidPhysicalTeam() {
        return validTeam(
                configuredPokemon("salamence", null, "dragonclaw", "earthquake", "rockslide", "dragondance"),
                configuredPokemon("flygon", null, "dragonclaw", "earthquake", "rockslide", "uturn"),
                configuredPokemon("altaria", null, "dragonpulse", "flamethrower", "cottonguard", "sing"),
                configuredPokemon("kingdra", null, "surf", "dragonpulse", "icebeam", "raindance"));
    }

    private static List<Pokemon> draconidRainTeam() {
        return validTeam(
                configuredPokemon("pelipper", "drizzle", "surf", "hurricane", "roost", "protect"),
                configuredPokemon("kingdra", null, "surf", "dragonpulse", "thunder", "icebeam"),
                configuredPokemon("salamence", null, "dragonclaw", "earthquake", "rockslide", "dragondance"),
                configuredPokemon("flygon", null, "earthquake", "rockslide", "dragonclaw", "uturn"));
    }

    private static List<Pokemon> draconidSunTeam() {
        // The IVs are set before heal, so the refill uses the HP that results from the new IVs.
        Pokemon exeggutor = configuredPokemon("exeggutor", "chlorophyll", "solarbeam", "psychic", "hiddenpower", "sleeppowder");
        if (exeggutor != null) {
            exeggutor.setIV(Stats.HP, 31);
            exeggutor.setIV(Stats.ATTACK, 30);
            exeggutor.setIV(Stats.DEFENCE, 31);
            exeggutor.setIV(Stats.SPECIAL_ATTACK, 30);
            exeggutor.setIV(Stats.SPECIAL_DEFENCE, 31);
            exeggutor.setIV(Stats.SPEED, 30);
            exeggutor.heal();
        }
        return validTeam(
                configuredPokemon("torkoal", "drought", "lavaplume", "solarbeam", "earthquake", "stealthrock"),
                exeggutor,
                configuredPokemon("altaria", null, "dragonpulse", "flamethrower", "lightscreen", "roost"),
                configuredPokemon("salamence", null, "dragonclaw", "earthquake", "rockslide", "dragondance"));
    }

    /**
     * Creates the species at level 60, applies the ability when one is given, and replaces the
     * move set with the listed moves. A single move name that Moves cannot find makes the whole
     * Pokemon null, which in turn empties its team. Shiny is always forced off.
     */
    private static Pokemon configuredPokemon(String species, String ability, String... moves) {
        Pokemon pokemon = CIVStoryTrainerTeams.create(species, 60);
        if (pokemon == null) {
            return null;
        }

        if (ability != null) {
            PokemonProperties properties = new PokemonProperties();
            properties.setAbility(ability);
            properties.apply(pokemon);
        }

        pokemon.getMoveSet().clear();
        for (String move : moves) {
            MoveTemplate template = Moves.getByName(move);
            if (template == null) {
                CIVCoreMod.LOGGER.error("[LegendaryHoenn] Missing Draconid move {} for {}", move, species);
                return null;
            }
            pokemon.getMoveSet().add(template.create());
        }
        pokemon.getMoveSet().heal();
        pokemon.setShiny(false);
        pokemon.heal();
        return pokemon;
    }

    /**
     * Members are levels 69, 69 and 72. The shiny Camerupt gets its held item only if the item id
     * is registered.
     */
    private static List<Pokemon> maxieTeam() {
        Pokemon magmortar = CIVStoryTrainerTeams.create("magmortar", 69);
        Pokemon tyrantrum = CIVStoryTrainerTeams.create("tyrantrum", 69);
        Pokemon camerupt = CIVStoryTrainerTeams.create("camerupt", 72);
        if (camerupt != null) {
            camerupt.setShiny(true);
            setHeldItem(camerupt, "mega_showdown:cameruptite");
        }
        return validTeam(magmortar, tyrantrum, camerupt);
    }

    private static List<Pokemon> archieTeam() {
        Pokemon ludicolo = CIVStoryTrainerTeams.create("ludicolo", 68);
        Pokemon sharpedo = CIVStoryTrainerTeams.create("sharpedo", 71);
        Pokemon dhelmise = CIVStoryTrainerTeams.create("dhelmise", 64);
        if (sharpedo != null) {
            sharpedo.setShiny(true);
            setHeldItem(sharpedo, "mega_showdown:sharpedonite");
        }
        return validTeam(ludicolo, sharpedo, dhelmise);
    }

    /**
     * All or nothing: a single null member gives an empty list, which callers treat as "no team".
     */
    private static List<Pokemon> validTeam(Pokemon... pokemon) {
        for (Pokemon member : pokemon) {
            if (member == null) {
                return List.of();
            }
        }
        return List.of(pokemon);
    }

    /**
     * Matches the trainer's class against each constant in turn. Any other NPC gives null.
     */
    private static LegendaryStoryActorRole trainerRole(NPCEntity trainer) {
        if (StoryTrainerUtils.matchesClass(trainer, MAXIE_TRAINER_CLASS)) {
            return LegendaryStoryActorRole.TERRA_MAXIE;
        }
        if (StoryTrainerUtils.matchesClass(trainer, ARCHIE_TRAINER_CLASS)) {
            return LegendaryStoryActorRole.MARINE_ARCHIE;
        }
        if (StoryTrainerUtils.matchesClass(trainer, DRACONID_1_TRAINER_CLASS)) {
            return LegendaryStoryActorRole.SKY_PILLAR_DRACONID_1;
        }
        if (StoryTrainerUtils.matchesClass(trainer, DRACONID_2_TRAINER_CLASS)) {
            return LegendaryStoryActorRole.SKY_PILLAR_DRACONID_2;
        }
        if (StoryTrainerUtils.matchesClass(trainer, DRACONID_3_TRAINER_CLASS)) {
            return LegendaryStoryActorRole.SKY_PILLAR_DRACONID_3;
        }
        return null;
    }

    /**
     * Throws for roles that are not trainers. The queue and battle paths only pass trainer roles.
     */
    private static ResourceLocation trainerClass(LegendaryStoryActorRole role) {
        return switch (role) {
            case TERRA_MAXIE -> MAXIE_TRAINER_CLASS;
            case MARINE_ARCHIE -> ARCHIE_TRAINER_CLASS;
            case SKY_PILLAR_DRACONID_1 -> DRACONID_1_TRAINER_CLASS;
            case SKY_PILLAR_DRACONID_2 -> DRACONID_2_TRAINER_CLASS;
            case SKY_PILLAR_DRACONID_3 -> DRACONID_3_TRAINER_CLASS;
            default -> throw new IllegalArgumentException("Not a legendary trainer role: " + role);
        };
    }

    /**
     * Also throws for non-trainer roles. canStartTrainerBattle calls it only after trainerRole
     * returned a role.
     */
    private static String trainerPhase(LegendaryStoryActorRole role) {
        return switch (role) {
            case TERRA_MAXIE -> "defeat_maxie";
            case MARINE_ARCHIE -> "defeat_archie";
            case SKY_PILLAR_DRACONID_1, SKY_PILLAR_DRACONID_2, SKY_PILLAR_DRACONID_3 -> "reach_sky_pillar";
            default -> throw new IllegalArgumentException("Not a legendary trainer role: " + role);
        };
    }

    /**
     * The trainer's own level passed to the spawned NPC. Draconids fall to the default of 60.
     */
    private static int trainerLevel(LegendaryStoryActorRole role) {
        return switch (role) {
            case TERRA_MAXIE -> 72;
            case MARINE_ARCHIE -> 71;
            default -> 60;
        };
    }

    private static String trainerNameKey(LegendaryStoryActorRole role) {
        return switch (role) {
            case TERRA_MAXIE -> "entity.incandescentveritycore.legendary.maxie";
            case MARINE_ARCHIE -> "entity.incandescentveritycore.legendary.archie";
            default -> "entity.incandescentveritycore.legendary.draconid";
        };
    }

    private static String trainerFallbackName(LegendaryStoryActorRole role) {
        return switch (role) {
            case TERRA_MAXIE -> "Legendary Maxie";
            case MARINE_ARCHIE -> "Legendary Archie";
            default -> "Draconid Trainer";
        };
    }

    /**
     * Only the three draconid roles have a stored flag. For other roles this returns null, so
     * isDraconidDefeated gives false and markDraconidDefeated does nothing.
     */
    private static CIVPlayerDataManager.BoolData draconidDefeatFlag(LegendaryStoryActorRole role) {
        return switch (role) {
            case SKY_PILLAR_DRACONID_1 -> CIVPlayerDataManager.defeatedLegendarySkyPillarDraconid1;
            case SKY_PILLAR_DRACONID_2 -> CIVPlayerDataManager.defeatedLegendarySkyPillarDraconid2;
            case SKY_PILLAR_DRACONID_3 -> CIVPlayerDataManager.defeatedLegendarySkyPillarDraconid3;
            default -> null;
        };
    }

    private static boolean isDraconidDefeated(ServerPlayer player, LegendaryStoryActorRole role) {
        CIVPlayerDataManager.BoolData flag = draconidDefeatFlag(role);
        return flag != null && flag.get(player);
    }

    private static void markDraconidDefeated(ServerPlayer player, LegendaryStoryActorRole role) {
        CIVPlayerDataManager.BoolData flag = draconidDefeatFlag(role);
        if (flag != null) {
            flag.markTrue(player);
        }
    }

    /**
     * Suffix of the custom objective for each draconid. It throws for any other role, but callers
     * only pass draconid roles.
     */
    private static String draconidObjectiveSuffix(LegendaryStoryActorRole role) {
        return switch (role) {
            case SKY_PILLAR_DRACONID_1 -> "draconid_1";
            case SKY_PILLAR_DRACONID_2 -> "draconid_2";
            case SKY_PILLAR_DRACONID_3 -> "draconid_3";
            default -> throw new IllegalArgumentException("Not a Draconid role: " + role);
        };
    }

    /**
     * Sends the objective again for every draconid already beaten. tickPlayer calls this every 10
     * ticks during reach_sky_pillar, and onPhaseActivated calls it on entry, so the same
     * notification arrives many times.
     */
    private static void synchronizeDraconidProgress(ServerPlayer player) {
        for (LegendaryStoryActorRole role : DRACONID_ROLES) {
            if (isDraconidDefeated(player, role)) {
                CIVLegendaryQuestContent.notifyCustomObjective(player, "chain_5", "reach_sky_pillar",
                        draconidObjectiveSuffix(role));
            }
        }
    }

    /**
     * Reports the recognition objective only while the sky pillar phase is active and all three
     * draconids are beaten, matching the "return" choice in Arcadia's tree.
     */
    private static void completeSkyPillarTrial(ServerPlayer player) {
        if (!isTrackedPhase(player, "reach_sky_pillar") || !allDraconidsDefeated(player)) {
            return;
        }
        CIVLegendaryQuestContent.notifyCustomObjective(
                player, "chain_5", "reach_sky_pillar", "recognition");
    }

    private static boolean allDraconidsDefeated(ServerPlayer player) {
        return DRACONID_ROLES.stream().allMatch(role -> isDraconidDefeated(player, role));
    }

    /**
     * Undefeated Draconids are targets; Arcadia only once all three are defeated.
     */
    public static boolean isSkyPillarNavigationTarget(ServerPlayer player, LegendaryStoryActorEntity actor) {
        LegendaryStoryActorRole role = actor.getRole();
        if (role.isSkyPillarDraconid()) {
            return !isDraconidDefeated(player, role);
        }
        if (role == LegendaryStoryActorRole.SKY_PILLAR_ARCADIA) {
            return allDraconidsDefeated(player);
        }
        // Roles that are neither draconids nor sky pillar Arcadia are always navigation targets.
        return true;
    }

    /**
     * An id that is not registered resolves to air, and then no held item is set.
     */
    private static void setHeldItem(Pokemon pokemon, String itemId) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(itemId));
        if (item != Items.AIR) {
            pokemon.setHeldItem$common(new ItemStack(item));
        }
    }

    /**
     * Runs only after a won Archie battle. It starts the aftermath and puts the Kyogre back to
     * unrevealed and not departed before the after tree opens.
     */
    private static void prepareMarineAftermath(ServerPlayer player) {
        if (!isTrackedPhase(player, "defeat_archie")) {
            return;
        }
        CIVPlayerDataManager.legendaryMarineAftermathStarted.markTrue(player);
        CIVPlayerDataManager.legendaryMarineKyogreRevealed.markFalse(player);
        CIVPlayerDataManager.legendaryMarineKyogreDeparted.markFalse(player);
        CIVQuestEntityVisibility.refresh(player);
    }

    private static void revealMarineKyogre(ServerPlayer player) {
        if (!isTrackedPhase(player, "defeat_archie")) {
            return;
        }
        CIVPlayerDataManager.legendaryMarineKyogreRevealed.markTrue(player);
        CIVPlayerDataManager.legendaryMarineKyogreDeparted.markFalse(player);
        CIVQuestEntityVisibility.refresh(player);
        PokemonEntity kyogre = findScenePokemon(player, CobblemonPokemonUtils::isLegendaryMarineKyogre);
        if (kyogre != null) {
            playCryTo(player, kyogre);
        }
    }

    /**
     * The departed flag makes this a one-time effect per aftermath. It is called at the "deny"
     * node and again when Archie's after tree ends.
     */
    private static void hideMarineKyogre(ServerPlayer player) {
        if (!isTrackedPhase(player, "defeat_archie") || CIVPlayerDataManager.legendaryMarineKyogreDeparted.get(player)) {
            return;
        }
        PokemonEntity kyogre = findScenePokemon(player, CobblemonPokemonUtils::isLegendaryMarineKyogre);
        if (kyogre != null) {
            sendSmoke(player, kyogre, 45);
        }
        CIVPlayerDataManager.legendaryMarineKyogreDeparted.markTrue(player);
        CIVQuestEntityVisibility.refresh(player);
    }

    /**
     * There is no phase check here, only the departed flag, which resetForAcceptance clears.
     */
    private static void hideTerraGroudon(ServerPlayer player) {
        if (CIVPlayerDataManager.legendaryTerraGroudonDeparted.get(player)) {
            return;
        }
        PokemonEntity groudon = findScenePokemon(player, CobblemonPokemonUtils::isLegendaryTerraGroudon);
        if (groudon != null) {
            sendSmoke(player, groudon, 45);
        }
        CIVPlayerDataManager.legendaryTerraGroudonDeparted.markTrue(player);
        CIVQuestEntityVisibility.refresh(player);
    }

    private static void playSceneCry(ServerPlayer player, Predicate<PokemonEntity> matcher) {
        PokemonEntity pokemon = findScenePokemon(player, matcher);
        if (pokemon != null) {
            playCryTo(player, pokemon);
        }
    }

    /**
     * Every 80 ticks, while in Lapilaz City during the three crisis phases and before the balance
     * scene is resolved, it plays the cry of each displayed ancient that has not departed.
     */
    private static void tickLapilazLegendaryCries(ServerPlayer player) {
        if (!CIVDimensions.LAPILAZ_CITY_LEVEL_KEY.equals(player.level().dimension())
                || !isTrackedPhase(player, "lapilaz_crisis", "reach_sky_pillar", "restore_balance")
                || CIVPlayerDataManager.legendaryLapilazBalanceSceneResolved.get(player)) {
            return;
        }

        if (CIVPlayerDataManager.displayLegendaryLapilazGroudon.get(player)
                && !CIVPlayerDataManager.legendaryLapilazAncientsDeparted.get(player)) {
            playDistantSceneCry(player, CobblemonPokemonUtils::isLegendaryLapilazGroudon, "groudon");
        }
        if (CIVPlayerDataManager.displayLegendaryLapilazKyogre.get(player)
                && !CIVPlayerDataManager.legendaryLapilazAncientsDeparted.get(player)) {
            playDistantSceneCry(player, CobblemonPokemonUtils::isLegendaryLapilazKyogre, "kyogre");
        }
    }

    /**
     * The cry animation needs the entity within range, but the sound is sent at the player's own
     * position whether or not the entity was found.
     */
    private static void playDistantSceneCry(ServerPlayer player,
                                             Predicate<PokemonEntity> matcher,
                                             String species) {
        PokemonEntity pokemon = findScenePokemon(player, matcher);
        if (pokemon != null) {
            playCryAnimationTo(player, pokemon);
        }
        playCrySoundTo(player, species);
    }

    /**
     * Catches up on any departure that did not run at its node, e.g. when a node start was missed.
     * Each departure runs at most once.
     */
    private static void resolveLapilazPokemonScene(ServerPlayer player) {
        if (!isTrackedPhase(player, "restore_balance")) {
            return;
        }

        if (!CIVPlayerDataManager.legendaryLapilazAncientsDeparted.get(player)) {
            departLapilazAncients(player);
        }
        if (!CIVPlayerDataManager.legendaryLapilazRayquazaDeparted.get(player)) {
            departLapilazRayquaza(player);
        }
    }

    /**
     * Both ancients roar and vanish in 70 smoke particles, and then the departed flag hides them
     * through a visibility refresh.
     */
    private static void departLapilazAncients(ServerPlayer player) {
        if (!isTrackedPhase(player, "restore_balance")
                || CIVPlayerDataManager.legendaryLapilazAncientsDeparted.get(player)) {
            return;
        }
        roarAndSmokeLapilazPokemon(player, CobblemonPokemonUtils::isLegendaryLapilazGroudon, "groudon");
        roarAndSmokeLapilazPokemon(player, CobblemonPokemonUtils::isLegendaryLapilazKyogre, "kyogre");
        CIVPlayerDataManager.legendaryLapilazAncientsDeparted.markTrue(player);
        CIVQuestEntityVisibility.refresh(player);
    }

    private static void roarAndSmokeLapilazPokemon(ServerPlayer player,
                                                    Predicate<PokemonEntity> matcher,
                                                    String species) {
        PokemonEntity pokemon = findScenePokemon(player, matcher);
        if (pokemon != null) {
            playCryAnimationTo(player, pokemon);
            sendSmoke(player, pokemon, 70);
        }
        playCrySoundTo(player, species);
    }

    /**
     * Setting the resolved flag ends the Lapilaz cries and turns the crisis weather off.
     * syncWeather runs at once, so the client does not wait for the next 10-tick check.
     */
    private static void departLapilazRayquaza(ServerPlayer player) {
        if (!isTrackedPhase(player, "restore_balance")
                || CIVPlayerDataManager.legendaryLapilazRayquazaDeparted.get(player)) {
            return;
        }
        PokemonEntity rayquaza = findScenePokemon(player, CobblemonPokemonUtils::isLegendaryLapilazRayquaza);
        if (rayquaza != null) {
            sendSmoke(player, rayquaza, 70);
        }
        CIVPlayerDataManager.legendaryLapilazRayquazaDeparted.markTrue(player);
        CIVPlayerDataManager.legendaryLapilazBalanceSceneResolved.markTrue(player);
        CIVQuestEntityVisibility.refresh(player);
        syncWeather(player);
    }

    private static void disappearScenePokemon(ServerPlayer player,
                                               Predicate<PokemonEntity> matcher) {
        PokemonEntity pokemon = findScenePokemon(player, matcher);
        if (pokemon == null) {
            return;
        }
        playCryTo(player, pokemon);
        sendSmoke(player, pokemon, 45);
    }

    /**
     * Sends smoke over both villains and sets their retreat flag. No visibility refresh is sent
     * here.
     */
    private static void retreatLapilazVillains(ServerPlayer player) {
        if (!isTrackedPhase(player, "restore_balance")) {
            return;
        }
        sendActorSmoke(player, LegendaryStoryActorRole.LAPILAZ_ARCHIE);
        sendActorSmoke(player, LegendaryStoryActorRole.LAPILAZ_MAXIE);
        CIVPlayerDataManager.legendaryLapilazVillainsRetreated.markTrue(player);
    }

    /**
     * Sends smoke over every listed role in turn. Roles with no living actor in range get nothing.
     */
    private static void retreatCaveActors(ServerPlayer player, LegendaryStoryActorRole... roles) {
        for (LegendaryStoryActorRole role : roles) {
            sendActorSmoke(player, role);
        }
    }

    private static void finishTerraAftermath(ServerPlayer player) {
        if (!isTrackedPhase(player, "defeat_maxie")) return;
        retreatCaveActors(player, LegendaryStoryActorRole.TERRA_MAXIE, LegendaryStoryActorRole.TERRA_MAGMA_GRUNT);
        completePhase(player, "defeat_maxie");
    }

    private static void finishMarineAftermath(ServerPlayer player) {
        if (!isTrackedPhase(player, "defeat_archie")) return;
        retreatCaveActors(player, LegendaryStoryActorRole.MARINE_ARCHIE, LegendaryStoryActorRole.MARINE_AQUA_GRUNT, LegendaryStoryActorRole.MARINE_MAXIE);
        completePhase(player, "defeat_archie");
    }

    /**
     * Every living actor of the role within 160 blocks of the player gets 28 smoke particles, seen
     * only by this player.
     */
    private static void sendActorSmoke(ServerPlayer player, LegendaryStoryActorRole role) {
        player.serverLevel().getEntitiesOfClass(
                LegendaryStoryActorEntity.class,
                player.getBoundingBox().inflate(160),
                actor -> actor.isAlive() && actor.getRole() == role
        ).forEach(actor -> sendSmoke(player, actor, 28));
    }

    /**
     * The species name comes from the path of the exposed species id, e.g. "groudon", and picks
     * the cry sound.
     */
    private static void playCryTo(ServerPlayer player, PokemonEntity pokemon) {
        playCryAnimationTo(player, pokemon);
        String species = pokemon.getExposedSpecies().getResourceIdentifier().getPath();
        playCrySoundTo(player, species);
    }

    /**
     * Plays the "cry" animation on the entity, sent only to this player.
     */
    private static void playCryAnimationTo(ServerPlayer player, PokemonEntity pokemon) {
        CobblemonNetwork.INSTANCE.sendPacket(player, new PlayPosableAnimationPacket(pokemon.getId(), Set.of("cry"), List.of()));
    }

    /**
     * Sends the species' cry at the player's own position at volume 1 and pitch 1, to this player
     * only. A species with no registered cry sound plays nothing.
     */
    private static void playCrySoundTo(ServerPlayer player, String species) {
        ResourceLocation soundId = ResourceLocation.fromNamespaceAndPath("cobblemon", "pokemon." + species + ".cry");
        BuiltInRegistries.SOUND_EVENT.getOptional(soundId).ifPresent(sound -> player.connection.send(new ClientboundSoundPacket(
                BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound), SoundSource.NEUTRAL, player.getX(), player.getY(), player.getZ(), 1.0F, 1.0F, player.getRandom().nextLong())));
    }

    /**
     * Particles go only to this player, centred at half the entity's height. The spread is the
     * entity's width and half its height, at least 0.5, 0.7 and 0.5: e.g. width 2 and height 3
     * give a spread of (2, 1.5, 2) around y + 1.5.
     */
    private static void sendSmoke(ServerPlayer player, Entity entity, int count) {
        player.serverLevel().sendParticles(player, ParticleTypes.POOF, true,
                entity.getX(), entity.getY() + entity.getBbHeight() * 0.5, entity.getZ(), count,
                Math.max(0.5, entity.getBbWidth()), Math.max(0.7, entity.getBbHeight() * 0.5), Math.max(0.5, entity.getBbWidth()), 0.05);
    }

    /**
     * Gives at most one meteorite: it does nothing outside reach_sky_pillar or when the player
     * already carries one.
     */
    private static void grantDeoxysMeteorite(ServerPlayer player, Entity ignored) {
        if (!isTrackedPhase(player, "reach_sky_pillar")) return;
        ResourceLocation meteorite = ResourceLocation.fromNamespaceAndPath("mega_showdown", "deoxys_meteorite");
        if (!inventoryContains(player, meteorite)) {
            giveItem(player, meteorite);
        }
    }

    /**
     * When no actor is within range yet, the entry is still stored with a null actor, and
     * tickPendingDialogue keeps looking for one. Either way the entry replaces any earlier pending
     * dialogue for the player.
     */
    private static void queueDialogue(ServerPlayer player, LegendaryStoryActorRole role, String dialogueId, String phase) {
        if (!isTrackedPhase(player, phase)) return;
        LegendaryStoryActorEntity actor = findActor(player, role);
        if (actor == null) {
            PENDING_DIALOGUES.put(player.getUUID(), new PendingDialogue(role, null, dialogueId, phase, CAMERA_DELAY_TICKS));
            return;
        }
        focus(player, actor);
        PENDING_DIALOGUES.put(player.getUUID(), new PendingDialogue(role, actor.getUUID(), dialogueId, phase, CAMERA_DELAY_TICKS));
    }

    /**
     * Drops the entry when its phase ends and waits while the player is in a dialogue. It binds an
     * actor, counts down and then opens the tree. Starting from 28, 27 free ticks lower the count
     * to 1 and the next one opens, so the tree opens on the 28th free tick after binding.
     */
    private static void tickPendingDialogue(ServerPlayer player) {
        PendingDialogue pending = PENDING_DIALOGUES.get(player.getUUID());
        if (pending == null) return;
        if (!isTrackedPhase(player, pending.phase())) {
            PENDING_DIALOGUES.remove(player.getUUID(), pending);
            return;
        }
        if (DialogueSessionManager.INSTANCE.isInDialogue(player)) return;
        // A null actor id skips the lookup, since the entry was queued before any actor was found.
        LegendaryStoryActorEntity actor = pending.actorId() == null ? null : resolveActor(player, pending.actorId(), pending.role());
        if (actor == null) {
            actor = findActor(player, pending.role());
            if (actor == null) return;
            focus(player, actor);
            PENDING_DIALOGUES.replace(player.getUUID(), pending,
                    new PendingDialogue(pending.role(), actor.getUUID(), pending.dialogueId(), pending.phase(), CAMERA_DELAY_TICKS));
            return;
        }
        if (pending.remainingTicks() > 1) {
            PENDING_DIALOGUES.replace(player.getUUID(), pending, pending.tick());
            return;
        }
        if (startDialogue(player, actor, pending.dialogueId())) {
            PENDING_DIALOGUES.remove(player.getUUID(), pending);
        } else {
            PENDING_DIALOGUES.replace(player.getUUID(), pending, pending.retry());
        }
    }

    /**
     * Returns the nearest living actor of the role inside the player's bounding box grown by 160
     * blocks, or null when none is loaded there.
     */
    private static LegendaryStoryActorEntity findActor(ServerPlayer player, LegendaryStoryActorRole role) {
        return player.serverLevel().getEntitiesOfClass(
                LegendaryStoryActorEntity.class,
                player.getBoundingBox().inflate(160),
                actor -> actor.isAlive() && actor.getRole() == role
        ).stream().min(Comparator.comparingDouble(player::distanceToSqr)).orElse(null);
    }

    /**
     * Looks only in the player's current level, and the entity must still have the expected role.
     */
    private static LegendaryStoryActorEntity resolveActor(ServerPlayer player, UUID actorId, LegendaryStoryActorRole role) {
        var entity = player.serverLevel().getEntity(actorId);
        return entity instanceof LegendaryStoryActorEntity actor && actor.getRole() == role ? actor : null;
    }

    /**
     * Like findActor but with a 192-block range and a caller-supplied test, returning the nearest
     * living match.
     */
    private static PokemonEntity findScenePokemon(ServerPlayer player, Predicate<PokemonEntity> matcher) {
        return player.serverLevel().getEntitiesOfClass(
                PokemonEntity.class,
                player.getBoundingBox().inflate(192),
                pokemon -> pokemon.isAlive() && matcher.test(pokemon)
        ).stream().min(Comparator.comparingDouble(player::distanceToSqr)).orElse(null);
    }

    /**
     * True only when the tree is registered and the session manager returned a session. Callers
     * keep their pending entry and retry on false.
     */
    private static boolean startDialogue(ServerPlayer player, Entity actor, String dialogueId) {
        DialogueTree tree = ArcQuestAPI.getDialogueTree(dialogueId);
        return tree != null && DialogueSessionManager.INSTANCE.startDialogue(player, actor, dialogueId, new DialogueContext()) != null;
    }

    /**
     * Asks the client to point the story camera at the entity's network id.
     */
    private static void focus(ServerPlayer player, Entity entity) {
        PacketDistributor.sendToPlayer(player, new StoryCameraFocusPacket(entity.getId(), 24));
    }

    /**
     * Completes the phase only if it is active, so a repeat call does nothing.
     */
    private static void completePhase(ServerPlayer player, String phase) {
        if (isTrackedPhase(player, phase)) {
            QuestProgressHandler.forceCompletePhase(player, "incandescentveritycore:legendary_rayquaza", phase);
        }
    }

    /**
     * True when the quest is tracked, has active runtime data, and any of the listed phases is
     * active. With no phases given it returns false.
     */
    private static boolean isTrackedPhase(ServerPlayer player, String... phases) {
        if (!CIVQuestTracking.isTracked(player, "incandescentveritycore:legendary_rayquaza")) return false;
        QuestRuntimeData runtime = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest("incandescentveritycore:legendary_rayquaza");
        if (runtime == null) return false;
        for (String phase : phases) {
            if (runtime.isPhaseActive(phase)) return true;
        }
        return false;
    }

    /**
     * The crisis weather is on only in Lapilaz City, during one of the three crisis phases, and
     * before the balance scene is resolved.
     */
    private static void syncWeather(ServerPlayer player) {
        boolean active = CIVDimensions.LAPILAZ_CITY_LEVEL_KEY.equals(player.level().dimension())
                && isTrackedPhase(player,
                        "lapilaz_crisis",
                        "reach_sky_pillar",
                        "restore_balance")
                && !CIVPlayerDataManager.legendaryLapilazBalanceSceneResolved.get(player);
        Boolean previous = WEATHER_STATE.put(player.getUUID(), active);
        // Boolean is compared by reference here, which works because autoboxing always yields the
        // shared Boolean.TRUE and Boolean.FALSE.
        if (previous == null || previous != active) {
            PacketDistributor.sendToPlayer(player, new LegendaryCrisisWeatherPacket(active));
        }
    }

    public static void synchronizeWeather(ServerPlayer player) {
        syncWeather(player);
    }

    /**
     * Clears every scene and draconid flag this class uses, then drops the runtime state and
     * refreshes visibility, so accepting the quest again replays every scene.
     */
    public static void resetForAcceptance(ServerPlayer player) {
        CIVPlayerDataManager.sentLegendaryLapilazCrisis.markFalse(player);
        CIVPlayerDataManager.legendaryTerraGroudonDeparted.markFalse(player);
        CIVPlayerDataManager.legendaryMarineAftermathStarted.markFalse(player);
        CIVPlayerDataManager.legendaryMarineKyogreRevealed.markFalse(player);
        CIVPlayerDataManager.legendaryMarineKyogreDeparted.markFalse(player);
        CIVPlayerDataManager.legendaryLapilazAncientsDeparted.markFalse(player);
        CIVPlayerDataManager.legendaryLapilazRayquazaDeparted.markFalse(player);
        CIVPlayerDataManager.legendaryLapilazBalanceSceneResolved.markFalse(player);
        CIVPlayerDataManager.legendaryLapilazVillainsRetreated.markFalse(player);
        CIVPlayerDataManager.legendaryRayquazaBattleActive.markFalse(player);
        CIVPlayerDataManager.defeatedLegendarySkyPillarDraconid1.markFalse(player);
        CIVPlayerDataManager.defeatedLegendarySkyPillarDraconid2.markFalse(player);
        CIVPlayerDataManager.defeatedLegendarySkyPillarDraconid3.markFalse(player);
        cleanupRuntime(player);
        CIVQuestEntityVisibility.refresh(player);
    }

    /**
     * Always sends weather off, since cleanupRuntime also forgets the last weather flag sent.
     */
    public static void cleanupPlayer(ServerPlayer player) {
        cleanupRuntime(player);
        PacketDistributor.sendToPlayer(player, new LegendaryCrisisWeatherPacket(false));
    }

    /**
     * Removes every per-player entry, freeing the orb of a pending orb battle. It then discards
     * the temporary trainers and the owned battle Pokemon in every level and restores the hidden
     * dialogue actors.
     */
    private static void cleanupRuntime(ServerPlayer player) {
        UUID playerId = player.getUUID();
        PENDING_DIALOGUES.remove(playerId);
        ACTIVE_SEQUENCE_DIALOGUE_NODES.remove(playerId);
        ACTIVE_CRISIS_CONTEXT_DIALOGUES.remove(playerId);
        PENDING_BATTLES.remove(playerId);
        PENDING_RAYQUAZA_BATTLES.remove(playerId);
        PendingOrbLegendaryBattle pendingOrb = PENDING_ORB_BATTLES.remove(playerId);
        if (pendingOrb != null) {
            restorePendingOrb(player, pendingOrb);
        }
        DRACONID_RETRY_AFTER.remove(playerId);
        WEATHER_STATE.remove(playerId);
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, playerId);
        discardOwnedLegendaryBattlePokemon(player);
        StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
    }

    /**
     * Trees whose node progress is tracked. This list must match the cases of
     * isGuardedSequenceTerminal, or a tree listed here would never chain.
     */
    private static boolean isGuardedSequenceDialogue(String dialogueId) {
        return "incandescentveritycore:legendary_crisis_professor".equals(dialogueId)
                || "incandescentveritycore:legendary_crisis_maxie".equals(dialogueId)
                || "incandescentveritycore:legendary_crisis_command".equals(dialogueId)
                || "incandescentveritycore:legendary_crisis_arcadia".equals(dialogueId)
                || "incandescentveritycore:legendary_crisis_depart".equals(dialogueId)
                || "incandescentveritycore:legendary_balance_rayquaza".equals(dialogueId)
                || "incandescentveritycore:legendary_balance_archie".equals(dialogueId)
                || "incandescentveritycore:legendary_balance_maxie".equals(dialogueId)
                || "incandescentveritycore:legendary_balance_xiao_yao".equals(dialogueId)
                || "incandescentveritycore:legendary_balance_sangbai".equals(dialogueId)
                || "incandescentveritycore:legendary_balance_arcadia".equals(dialogueId);
    }

    /**
     * The final node of each guarded tree. Ending on any other node, or any id not listed, gives
     * false.
     */
    private static boolean isGuardedSequenceTerminal(String dialogueId, String nodeId) {
        return switch (dialogueId) {
            case "incandescentveritycore:legendary_crisis_professor" -> "destroyed_world".equals(nodeId);
            case "incandescentveritycore:legendary_crisis_maxie" -> "helpless_duty".equals(nodeId);
            case "incandescentveritycore:legendary_crisis_command" -> "hope_arcadia".equals(nodeId);
            case "incandescentveritycore:legendary_crisis_arcadia" -> "answer".equals(nodeId);
            case "incandescentveritycore:legendary_crisis_depart" -> "depart_hold".equals(nodeId);
            case "incandescentveritycore:legendary_balance_rayquaza" -> "rayquaza_leave".equals(nodeId);
            case "incandescentveritycore:legendary_balance_archie" -> "lesson_guard".equals(nodeId);
            case "incandescentveritycore:legendary_balance_maxie" -> "received".equals(nodeId);
            case "incandescentveritycore:legendary_balance_xiao_yao", "incandescentveritycore:legendary_balance_arcadia" -> "line".equals(nodeId);
            case "incandescentveritycore:legendary_balance_sangbai" -> "complain_danger".equals(nodeId);
            default -> false;
        };
    }

    /**
     * The entities are copied to a list first because discarding while iterating the level's live
     * entity view could disturb the iteration. Only tagged Pokemon owned by this player are
     * removed.
     */
    private static void discardOwnedLegendaryBattlePokemon(ServerPlayer player) {
        UUID playerId = player.getUUID();
        for (ServerLevel level : player.server.getAllLevels()) {
            List<Entity> entities = new ArrayList<>();
            level.getAllEntities().forEach(entities::add);
            for (Entity entity : entities) {
                if (entity instanceof PokemonEntity pokemon
                        && battlePhase(pokemon) != null
                        && CobblemonPokemonUtils.getStoryBattleOwner(pokemon).map(playerId::equals).orElse(false)) {
                    pokemon.discard();
                }
            }
        }
    }

    /**
     * Checks every slot of the inventory container. An unregistered id resolves to air and returns
     * false.
     */
    private static boolean inventoryContains(ServerPlayer player, ResourceLocation itemId) {
        Item item = BuiltInRegistries.ITEM.get(itemId);
        if (item == Items.AIR) return false;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * If the inventory has no room the stack is dropped at the player. An unregistered id is
     * logged and nothing is given.
     */
    private static void giveItem(ServerPlayer player, ResourceLocation itemId) {
        Item item = BuiltInRegistries.ITEM.get(itemId);
        if (item == Items.AIR) {
            CIVCoreMod.LOGGER.error("[LegendaryHoenn] Missing quest item {}", itemId);
            return;
        }
        ItemStack stack = new ItemStack(item);
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
    }

    /**
     * Feeds each key once per language. The zh flag picks which of the two texts goes with the
     * key, so both language files get the same key set.
     */
    public static void addTranslations(BiConsumer<String, String> add, boolean zh) {
        put(add, zh, "choice.continue", "继续", "Continue");
        put(add, zh, "choice.fight", "应战", "Battle");
        put(add, zh, "choice.later", "我再准备一下", "I need more time");
        put(add, zh, "choice.depart", "前往天空之柱", "Go to Sky Pillar");
        put(add, zh, "choice.receive", "接过陨石", "Take the meteorite");
        put(add, zh, "choice.return", "返回琉璃市", "Return to Lapilaz City");

        put(add, zh, "observer", "这里的所有人都在紧张地注视着事态。", "Everyone here is watching the crisis anxiously.");
        put(add, zh, "pokemon.roar", "（吼！！发出长啸——）", "(Roars and lets out a long, deafening cry!)");
        put(add, zh, "speaker.groudon_kyogre", "固拉多、盖欧卡", "Groudon and Kyogre");

        put(add, zh, "terra.awaken", "我将唤醒固拉多！", "I will awaken Groudon!");
        put(add, zh, "terra.awaken_goal", "我要用它的力量扩张陆地！", "I will use its power to expand the land!");
        put(add, zh, "terra.world", "一个人类和宝可梦都能生存、繁荣的陆地世界！", "A world of land where humans and Pokemon can live and prosper!");
        put(add, zh, "terra.orb", "固拉多，", "Groudon,");
        put(add, zh, "terra.orb_dormant", "无论怎样也不会从岩浆中苏醒的你，", "you who would not awaken from the magma no matter what,");
        put(add, zh, "terra.orb_seek", "一直在寻求的，是蓝色宝珠吧？", "the Blue Orb is what you have always sought, is it not?");
        put(add, zh, "terra.orb_brought", "我带来了蓝色宝珠。", "I brought the Blue Orb.");
        put(add, zh, "terra.power", "就让它的光芒唤醒你吧！", "Let its light awaken you!");
        put(add, zh, "terra.power_show", "展示给我……", "Show me...");
        put(add, zh, "terra.power_all", "把你全部的力量展示给我！", "Show me all of your power!");
        put(add, zh, "terra.confused", "固拉多！", "Groudon!");
        put(add, zh, "terra.confused_what", "怎么回事？", "What happened?");
        put(add, zh, "terra.confused_orb", "难道蓝色宝珠也不行吗？", "Was even the Blue Orb not enough?");
        put(add, zh, "terra.accuse", "哦，是你？", "Oh, it is you?");
        put(add, zh, "terra.accuse_seen", "我早就看见你一直在偷偷摸摸东张西望。", "I saw you sneaking around and looking everywhere.");
        put(add, zh, "terra.accuse_understand", "我明白了！", "I understand now!");
        put(add, zh, "terra.accuse_trick", "肯定是你耍了什么花招！", "You must have interfered somehow!");
        put(add, zh, "terra.choice.deny", "不是啊！！", "I did nothing!!");
        put(add, zh, "terra.retry", "固拉多已经离开了。先让我看看你究竟有多少本事！", "Groudon is gone. First, show me what you are capable of!");
        put(add, zh, "terra.after.reason", "固拉多逃跑肯定是有什么原因的。", "There must be a reason Groudon fled.");
        put(add, zh, "terra.after.reason_confirm", "你是这个意思，对不对？", "That is what you mean too, is it not?");
        put(add, zh, "terra.after.leave", "固拉多逃走了，我也没必要待在这座破洞穴里了。", "Groudon has fled, so I have no reason to remain in this miserable cave.");
        put(add, zh, "terra.after.leave_farewell", "我去追固拉多，告辞了。", "I will pursue Groudon. Farewell.");

        put(add, zh, "marine.awaken", "凭借蓝色宝珠的力量，我将唤醒盖欧卡！", "With the Blue Orb's power, I will awaken Kyogre!");
        put(add, zh, "marine.origin", "我要让一切回归原点！", "I will return everything to its origin!");
        put(add, zh, "marine.origin_world", "一个广阔无垠的海洋世界，所有生命的起源地！", "A boundless ocean world, the birthplace of all life!");
        put(add, zh, "marine.beautiful", "看吧！", "Look!");
        put(add, zh, "marine.beautiful_sleeping", "看看这沉睡的超古代宝可梦，", "Look at this sleeping super-ancient Pokemon,");
        put(add, zh, "marine.beautiful_kyogre", "盖欧卡，它是多么美丽！", "Kyogre, how beautiful it is!");
        put(add, zh, "marine.beautiful_waited", "我等这一天等了很久了。", "I have waited so long for this day.");
        put(add, zh, "marine.intruder", "真让我吃惊，你是怎么到这儿来的？", "I am amazed you made it here.");
        put(add, zh, "marine.intruder_irrelevant", "不过这已经无所谓了。为了实现我的梦想，", "But that no longer matters. For my dream to come true,");
        put(add, zh, "marine.intruder_disappear", "你知道得太多了，你必须消失！", "You know too much. You must disappear!");
        put(add, zh, "marine.choice.deny", "我什么都没做啊！", "I did not do anything!");
        put(add, zh, "marine.retry", "我们的较量还没有结束。准备好就再来挑战我！", "Our contest is not over. Challenge me again when you are ready!");
        put(add, zh, "marine.after.praise", "我真得赞扬你。", "I truly must praise you.");
        put(add, zh, "marine.after.praise_talent", "我承认你确实很有天赋。", "I admit you have real talent.");
        put(add, zh, "marine.after.orb", "但是！", "But!");
        put(add, zh, "marine.after.orb_possess", "我拥有这件东西！", "I possess this!");
        put(add, zh, "marine.after.orb_reveal", "（掏出红色宝珠）", "(Archie takes out the Red Orb.)");
        put(add, zh, "marine.after.light", "（红色宝珠意外地射出了刺眼的光芒！）", "(The Red Orb unexpectedly emits a blinding light!)");
        put(add, zh, "marine.after.deny", "我什么都没做！", "I did nothing!");
        put(add, zh, "marine.after.deny_orb", "红色宝珠怎么会……", "How could the Red Orb...");
        put(add, zh, "marine.after.weather", "嗯？这是留在外面的人发来的信息……", "Hm? A message from those outside...");
        put(add, zh, "marine.after.weather_rain", "嗯……下暴雨了？", "Hm... A downpour?");
        put(add, zh, "marine.after.weather_expected", "好，那是应该的。", "Good, that is as it should be.");
        put(add, zh, "marine.after.weather_purpose", "这就是唤醒盖欧卡的目的。", "That is why Kyogre was awakened.");
        put(add, zh, "marine.after.weather_danger", "雨比我们预计的还要大得多？你们遇上危险了？", "The rain is far heavier than expected? You are in danger?");
        put(add, zh, "marine.after.weather_impossible", "那不可能……那绝不可能！", "Impossible... absolutely impossible!");
        put(add, zh, "marine.maxie.blame", "你都干了些什么？", "What have you done?");
        put(add, zh, "marine.maxie.blame_archie", "水梧桐，你还是唤醒盖欧卡了，是不是？", "Archie, you awakened Kyogre after all, did you not?");
        put(add, zh, "marine.maxie.flood", "这场倾盆大雨一直下个不停的话，", "If this torrential rain never stops,");
        put(add, zh, "marine.maxie.flood_world", "我们的世界会变成什么样？", "what will become of our world?");
        put(add, zh, "marine.maxie.flood_continents", "所有的大陆都会被海水所淹没……", "Every continent will be swallowed by the sea...");
        put(add, zh, "marine.escape.deny", "什——什么？！", "Wh-what?!");
        put(add, zh, "marine.escape.deny_blame", "别把责任都推到我身上！", "Do not put all the blame on me!");
        put(add, zh, "marine.escape.deny_magma", "你不也一样么，火岩队，", "You are no different, Team Magma.");
        put(add, zh, "marine.escape.deny_groudon", "那只狂怒的固拉多怎么说？", "What about that enraged Groudon?");
        put(add, zh, "marine.escape.argument", "我们没时间继续在这儿吵了！", "We have no time to argue here!");
        put(add, zh, "marine.escape.argument_look", "出去自己看看吧！", "Go outside and see for yourself!");
        put(add, zh, "marine.escape.leave", "%s，快，你也得离开这儿！", "%s, hurry! You must leave too!");

        put(add, zh, "crisis.professor.balance", "大地与海洋的力量正在被抽离……", "The powers of land and sea are being drained...");
        put(add, zh, "crisis.professor.balance_breaking", "平衡正在被打破……", "The balance is breaking...");
        put(add, zh, "crisis.professor.destroyed", "这样下去，我们地区……", "At this rate, our region...");
        put(add, zh, "crisis.professor.destroyed_world", "不，整个世界都会被毁灭！", "No, the entire world will be destroyed!");
        put(add, zh, "crisis.maxie.understand", "你现在明白了吗，水梧桐？", "Do you understand now, Archie?");
        put(add, zh, "crisis.maxie.understand_disaster", "你总算明白你的想法造成了多大的灾难了吗？", "Do you finally grasp how great a disaster your ideas caused?");
        put(add, zh, "crisis.maxie.understand_hurry", "我们得快点行动了！", "We must act quickly!");
        put(add, zh, "crisis.maxie.understand_control", "必须在一切完全失去控制前！", "Before everything is completely beyond control!");
        put(add, zh, "crisis.maxie.responsibility", "%s，什么都别说。", "%s, say nothing.");
        put(add, zh, "crisis.maxie.responsibility_admit", "我知道我没资格批评水梧桐。", "I know I have no right to criticize Archie.");
        put(add, zh, "crisis.maxie.helpless", "我想，到了现在我们人类已经做不了什么了。", "I think humanity can do nothing more now.");
        put(add, zh, "crisis.maxie.helpless_watch", "但我们也不能站在这儿眼睁睁地看着这一切。", "But we cannot stand here and watch.");
        put(add, zh, "crisis.maxie.helpless_duty", "我和水梧桐有责任去结束这一切……", "Archie and I have a responsibility to end this...");
        put(add, zh, "crisis.command.hope", "够了！", "Enough!");
        put(add, zh, "crisis.command.hope_rayquaza", "现在我们唯一的希望是前往天空之柱唤醒烈空坐……", "Our only hope now is to go to Sky Pillar and awaken Rayquaza...");
        put(add, zh, "crisis.command.hope_arcadia", "阿卡迪亚！", "Arcadia!");
        put(add, zh, "crisis.arcadia.answer", "在！", "Here!");
        put(add, zh, "crisis.command.depart", "你和%s现在马上前往天空之柱！", "You and %s must go to Sky Pillar at once!");
        put(add, zh, "crisis.command.depart_hold", "我和其他人留在这里尽可能地拖延局势！", "The rest of us will remain here and hold back the crisis as long as possible!");
        put(add, zh, "crisis.context.professor", "%s，别在这里耽搁！大地与海洋的平衡还在持续崩坏，我们会尽力拖住它们！", "%s, do not delay here! The balance of land and sea is still collapsing. We will hold them back as long as we can!");
        put(add, zh, "crisis.context.maxie", "固拉多已经完全失控了。现在只能寄希望于天空之柱的烈空坐。", "Groudon is completely out of control. Our only hope now is Rayquaza at Sky Pillar.");
        put(add, zh, "crisis.context.archie", "这场暴雨还在增强……%s，快去天空之柱！别让我们的错误毁掉这个世界！", "The downpour is still intensifying... %s, hurry to Sky Pillar! Do not let our mistake destroy this world!");
        put(add, zh, "crisis.context.xiao", "%s，你一定要平安回来！这里交给我们，快去找烈空坐！", "%s, you must come back safely! Leave this place to us and hurry to Rayquaza!");
        put(add, zh, "crisis.context.arcadia", "%s，我会在天空之柱与你会合。烈空坐是平息这场灾难的唯一希望。", "%s, I will meet you at Sky Pillar. Rayquaza is our only hope of ending this disaster.");
        put(add, zh, "crisis.context.huangmeng", "我们会守住这里，为你争取时间。尽快把烈空坐带回来！", "We will hold this position and buy you time. Bring Rayquaza back as quickly as you can!");
        put(add, zh, "crisis.context.perarisu", "暴雨和热浪正在同时侵蚀城市。这里有我们，你专心完成博士交代的任务！", "The downpour and heat are consuming the city at once. We have this place; focus on the professor's mission!");
        put(add, zh, "crisis.context.sangbai", "可恶……两只超古代宝可梦再打下去，琉璃市就撑不住了！%s，你可别磨蹭！", "Damn it... If those ancient Pokemon keep fighting, Lapilaz City will not hold! %s, do not waste time!");
        put(add, zh, "sky.rayquaza.gift", "（将一块陨石递给我们）", "(Rayquaza gives us a meteorite.)");
        put(add, zh, "sky.rayquaza.gift_received", "（获得了代欧奇希斯陨石！）", "(Obtained the Deoxys Meteorite!)");
        put(add, zh, "sky.rayquaza.roar", "（发出一声长啸）", "(Lets out a long roar.)");
        put(add, zh, "sky.rayquaza.locked", "（流星之民的三场试炼尚未全部完成，烈空坐没有回应。）", "(The three Draconid trials are not yet complete. Rayquaza does not respond.)");
        put(add, zh, "sky.rayquaza.challenge", "（烈空坐俯视着你，等待你发起挑战。）", "(Rayquaza looks down upon you and awaits your challenge.)");
        put(add, zh, "sky.draconid.1", "%s，想继续登塔，就先通过力量的试炼！", "%s, to climb farther, first pass the trial of strength!");
        put(add, zh, "sky.draconid.2", "%s，风雨会检验你的判断。准备战斗！", "%s, wind and rain will test your judgment. Prepare for battle!");
        put(add, zh, "sky.draconid.3", "%s，这是烈空坐面前最后的试炼！", "%s, this is the final trial before Rayquaza!");
        put(add, zh, "sky.draconid.choice", "接受试炼", "Accept the trial");
        put(add, zh, "sky.draconid.passed", "你已经通过我的试炼，继续前进吧。", "You have passed my trial. Continue onward.");
        put(add, zh, "sky.arcadia.trial", "%s，一路上来，我们通过了烈空坐的试炼……", "%s, on the way up, we passed Rayquaza's trials...");
        put(add, zh, "sky.arcadia.trial_accepted", "祂答应了我们的请求！", "It accepted our request!");
        put(add, zh, "sky.arcadia.return", "这块陨石就是祂的赠礼。", "This meteorite is its gift.");
        put(add, zh, "sky.arcadia.return_city", "我们回琉璃市去吧！", "Let us return to Lapilaz City!");

        put(add, zh, "balance.rayquaza.roar", "（发出长啸）", "(Rayquaza lets out a long roar.)");
        put(add, zh, "balance.ancients.leave", "（发出长啸，随后放出大量烟雾粒子然后消失。）", "(They let out long roars, then disappear into great clouds of smoke.)");
        put(add, zh, "balance.ancients.rayquaza_leave", "（烈空坐也放出大量烟雾粒子然后消失。）", "(Rayquaza also disappears into a great cloud of smoke.)");
        put(add, zh, "balance.archie.weather", "没人知道盖欧卡和固拉多去了什么地方，", "No one knows where Kyogre and Groudon went,");
        put(add, zh, "balance.archie.weather_normal", "不过天气已经恢复正常了。", "but the weather has returned to normal.");
        put(add, zh, "balance.archie.weather_meaning", "也许我们的行为对宝可梦来说并不算什么，", "Perhaps our actions meant nothing to Pokemon,");
        put(add, zh, "balance.archie.weather_insignificant", "甚至只是微不足道的小动作罢了……", "not even more than some insignificant gesture...");
        put(add, zh, "balance.archie.lesson", "%s，我和赤焰松已经深刻认识到了我们的错误。", "%s, Maxie and I now understand our mistake.");
        put(add, zh, "balance.archie.lesson_orbs", "现在我们决定将朱红色宝珠和靛蓝色宝珠给予你。", "We have decided to give you the Red Orb and Blue Orb.");
        put(add, zh, "balance.archie.lesson_recognition", "是你得到了烈空坐的认可，并化解了危机，", "You earned Rayquaza's recognition and ended this crisis.");
        put(add, zh, "balance.archie.lesson_guard", "这两颗宝珠理应由你来保管！", "These two orbs rightfully belong in your care!");
        put(add, zh, "balance.maxie.orbs", "没错，%s，你值得保管它们！", "Indeed, %s, you are worthy of them!");
        put(add, zh, "balance.maxie.orbs_leave", "我们先撤了！联盟追责起来我们可承担不起。", "We are leaving before the League holds us accountable!");
        put(add, zh, "balance.maxie.escape", "让我们试试从暗影队学来的金蝉脱壳！撤！", "Let us try the escape trick we learned from Team Shadow! Retreat!");
        put(add, zh, "balance.orbs.received", "（得到了朱红色宝珠和靛蓝色宝珠！）", "(Obtained the Red Orb and Blue Orb!)");
        put(add, zh, "balance.xiao", "%s，我的眼光果然没错！就知道你一定能拯救大家！", "%s, I knew I judged you right! I knew you would save everyone!");
        put(add, zh, "balance.sangbai", "可恶的水舰队！可恶的火岩队！", "Wretched Team Aqua! Wretched Team Magma!");
        put(add, zh, "balance.sangbai_danger", "两个臭杂鱼差点害本大小姐见不到明天的太阳！", "Those two pieces of trash nearly kept me from seeing tomorrow's sun!");
        put(add, zh, "balance.arcadia", "没想到烈空坐真的会出面。多亏了你呀，%s。", "I never imagined Rayquaza would truly intervene. It is thanks to you, %s.");
        put(add, zh, "balance.professor", "好了，危机已经解除，我们也该回到各自的岗位上了！", "The crisis is over. It is time for all of us to return to our duties!");
    }

    /**
     * Every key is prefixed with dialogue.incandescentveritycore.legendary_path.hoenn., e.g.
     * choice.continue becomes
     * dialogue.incandescentveritycore.legendary_path.hoenn.choice.continue.
     */
    private static void put(BiConsumer<String, String> add, boolean zh, String path, String zhText, String enText) {
        add.accept("dialogue.incandescentveritycore.legendary_path.hoenn." + path, zh ? zhText : enText);
    }

    /**
     * Uses the same prefix as put, so each tr path must have a matching put entry in
     * addTranslations.
     */
    private static DialogueText tr(String path, DialogueText.DialogueArg... args) {
        return DialogueText.translatable("dialogue.incandescentveritycore.legendary_path.hoenn." + path, args);
    }

    private static DialogueText narrator() {
        return DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574");
    }

    private static DialogueText maxieSpeaker() {
        return DialogueText.translatable("entity.incandescentveritycore.legendary.maxie");
    }

    private static DialogueText archieSpeaker() {
        return DialogueText.translatable("entity.incandescentveritycore.legendary.archie");
    }

    private static DialogueText professorSpeaker() {
        return DialogueText.translatable("entity.incandescentveritycore.prof_elmwood");
    }

    private static DialogueText xiaoYaoSpeaker() {
        return DialogueText.translatable("entity.incandescentveritycore.xiao_yao");
    }

    private static DialogueText arcadiaSpeaker() {
        return DialogueText.translatable("entity.incandescentveritycore.legendary.arcadia");
    }

    private static DialogueText draconidSpeaker() {
        return DialogueText.translatable("entity.incandescentveritycore.legendary.draconid");
    }

    private static DialogueText sangbaiSpeaker() {
        return DialogueText.translatable("entity.incandescentveritycore.legendary.sangbai");
    }

    private static DialogueText groudonSpeaker() {
        return DialogueText.translatable("legendary.incandescentveritycore.groudon.name");
    }

    private static DialogueText kyogreSpeaker() {
        return DialogueText.translatable("legendary.incandescentveritycore.kyogre.name");
    }

    private static DialogueText rayquazaSpeaker() {
        return DialogueText.translatable("legendary.incandescentveritycore.rayquaza.name");
    }

    private static DialogueText groudonKyogreSpeaker() {
        return tr("speaker.groudon_kyogre");
    }

    /**
     * Builds a node's voice id, e.g. "terra/awaken" becomes
     * incandescentveritycore:dialogue/legendary_path/hoenn/terra/awaken.
     */
    private static String dialogueId(String path) {
        return id("dialogue/legendary_path/hoenn/" + path);
    }

    private static ResourceLocation resource(String path) {
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore", path);
    }

    private static String id(String path) {
        return "incandescentveritycore:" + path;
    }

}
