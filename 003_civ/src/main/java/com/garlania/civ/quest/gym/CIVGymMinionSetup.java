/*
 * Sets up the attendant trainers who guard each Gym Leader: dialogue actors standing at fixed
 * positions, one quest phase per encounter, and RCT battles against temporary trainer NPCs.
 * Encounter and Actor records built once in createEncounters feed every other step: translation
 * keys, dialogue trees, quest phases, leader gating and battle setup. A battle runs in stages,
 * each handed over through per-player maps keyed by player UUID. Choosing "challenge" queues a
 * PendingBattle; tickPlayer later starts it and records an ActiveBattle; the victory or fled
 * handler turns that into a PendingDialogue; tickPlayer then opens the result dialogue.
 * cleanupPlayer clears every stage for a player, along with the temporary trainers recorded for
 * them in TRAINER_OWNERS.
 */
package com.garlania.civ.quest.gym;

import com.cobblemon.mod.common.api.events.battles.BattleFledEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.gitlab.srcmc.rctapi.api.RCTApi;
import com.gitlab.srcmc.rctapi.api.ai.RCTBattleAI;
import com.gitlab.srcmc.rctapi.api.ai.config.RCTBattleAIConfig;
import com.gitlab.srcmc.rctapi.api.battle.BattleFormat;
import com.gitlab.srcmc.rctapi.api.battle.BattleRules;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerPlayer;
import com.gitlab.srcmc.rctapi.api.util.Text;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.entity.CIVEntities;
import com.garlania.civ.entity.GymMinionDialogueActorEntity;
import com.garlania.civ.integration.rct.CIVRunBunBattleAI;
import com.garlania.civ.util.cobblemon.CIVGymMinionTeams;
import com.garlania.civ.util.cobblemon.StoryTrainerUtils;
import com.garlania.civ.worldgen.CIVDimensions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.dialogue.api.DialogueContext;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.builder.DialogueTreeBuilder;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSessionManager;
import org.arcadia.arc_quest.npc.spec.NpcInteractionPolicy;
import org.arcadia.arc_quest.quest.api.ICondition;
import org.arcadia.arc_quest.quest.api.QuestText;
import org.arcadia.arc_quest.quest.builder.ObjectiveBuilder;
import org.arcadia.arc_quest.quest.builder.PhaseBuilder;
import org.arcadia.arc_quest.quest.builder.QuestBuilder;
import org.arcadia.arc_quest.quest.data.QuestRuntimeData;
import org.arcadia.arc_quest.quest.tracking.QuestEventManager;
import org.arcadia.arc_quest.questmarker.api.MarkSpec;
import org.arcadia.arc_quest.questmarker.api.MarkableObject;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

/**
 * Gym attendant trainers: dialogue actors, quest phases gating each Gym Leader, and the RCT battles against them.
 */
public final class CIVGymMinionSetup {
    
    /**
     * NPC class used when spawning the temporary battle trainers in startBattle.
     */
    public static final ResourceLocation NPC_CLASS_ID = id("gym_minion_gyms");
    /**
     * Persistent-data key holding an Actor id; actor(npc) reads it, so any NPC carrying a known id
     * here counts as a gym minion for skins and battle events.
     */
    public static final String ACTOR_TAG = "incandescentveritycore:gym_minion_actor";
    /**
     * Persistent-data key holding the encounter id, written on each temporary trainer next to
     * ACTOR_TAG.
     */
    private static final String ENCOUNTER_TAG = "incandescentveritycore:gym_minion_encounter";
    /**
     * Forced resource identifier set on trainers by applyActorSkin; together with the per-actor
     * aspect it decides which skin renders.
     */
    private static final ResourceLocation BATTLE_RESOURCE_ID = id("gym_minion");
    /**
     * Prefix of the per-actor aspect. applyActorSkin builds it from the actor id with underscores
     * turned into hyphens, so "rock_2a" becomes "civ-gym-minion-rock-2a".
     */
    private static final String BATTLE_ASPECT_PREFIX = "civ-gym-minion-";
    
    /**
     * Texture file names per actor id, looked up by getActorTexture under the rctmod
     * single-trainer texture folder; ids missing here fall back to a default file.
     */
    private static final Map<String, String> SKIN_BY_ACTOR = Map.ofEntries(
            Map.entry("rock_1", "hiker_reginald_043d.png"),
            Map.entry("rock_2a", "hiker_daniel_02f4.png"), Map.entry("rock_2b", "hiker_lorenzo_043e.png"),
            Map.entry("grass_1", "aroma_lady_jenna_039d.png"), Map.entry("grass_2", "aroma_lady_elizabeth_02f7.png"),
            Map.entry("ghost_1a", "channeler_angelica_01c3.png"), Map.entry("ghost_1b", "channeler_tasha_01d0.png"),
            Map.entry("ghost_2a", "channeler_patricia_01b9.png"), Map.entry("ghost_2b", "channeler_karina_01c1.png"),
            Map.entry("ice_1", "skier_bradley_034f.png"), Map.entry("ice_2a", "skier_madison_0358.png"),
            Map.entry("ice_2b", "skier_bjorn_0356.png"),
            Map.entry("ground_1", "ruin_maniac_calvin_03cb.png"), Map.entry("ground_2", "ruin_maniac_karl_0492.png"),
            Map.entry("ground_3", "hiker_damon_043b.png"),
            Map.entry("fire_1", "burglar_arnie_00d8.png"), Map.entry("fire_2", "black_belt_rafael_03d2.png"),
            Map.entry("fire_3a", "battle_girl_kelsey_02f6.png"), Map.entry("fire_3b", "burglar_dusty_00d7.png"),
            Map.entry("fire_4a", "veteran_emanuel_0491.png"), Map.entry("fire_4b", "black_belt_nathaniel_0349.png"),
            Map.entry("dark_1", "gentleman_jeremy_051d.png"), Map.entry("dark_2", "gentleman_clifford_025d.png"),
            Map.entry("dark_3", "gentleman_thomas_01a5.png"), Map.entry("dark_4", "gentleman_komodo_0005.png"),
            Map.entry("dark_5", "gentleman_norton_01a8.png"),
            Map.entry("electric_1a", "engineer_bernie_00de.png"), Map.entry("electric_1b", "engineer_baily_00dc.png"),
            Map.entry("electric_2a", "guitarist_lonnie_03ca.png"), Map.entry("electric_2b", "guitarist_preston_03c9.png"),
            Map.entry("electric_3a", "engineer_braxton_00dd.png"), Map.entry("electric_3b", "engineer_bernie_027b.png")
    );
    /**
     * Per-actor textures inside this mod's own namespace; getActorTexture checks this map first,
     * so an entry here overrides SKIN_BY_ACTOR for the same id.
     */
    private static final Map<String, ResourceLocation> LOCAL_TEXTURE_BY_ACTOR = Map.of(
            "dark_3", ResourceLocation.fromNamespaceAndPath("incandescentveritycore",
                    "textures/entity/npc/dark_3_red_hair_witch.png"),
            "dark_4", ResourceLocation.fromNamespaceAndPath("incandescentveritycore",
                    "textures/entity/npc/dark_4_blue_mouse.png"),
            "dark_5", ResourceLocation.fromNamespaceAndPath("incandescentveritycore",
                    "textures/entity/npc/dark_5_purple_witch.png"));
    
    /**
     * Master list of all encounters. Declared before the lookup maps, but createEncounters only
     * calls the encounter/actor factories and never reads those maps, so the order of static
     * initialisation works. List order sets phase order and condition order per gym.
     */
    private static final List<Encounter> ENCOUNTERS = createEncounters();
    /**
     * Encounter lookup by id such as "rock_2"; filled once in the static block and used to resolve
     * ids stored in pending and active battle records.
     */
    private static final Map<String, Encounter> ENCOUNTER_BY_ID = new ConcurrentHashMap<>();
    /**
     * Actor lookup by id; if two actors shared an id, the later one would overwrite the earlier
     * one here.
     */
    private static final Map<String, Actor> ACTOR_BY_ID = new ConcurrentHashMap<>();
    /**
     * Battles chosen in dialogue but not yet started, at most one per player; a new challenge
     * replaces the older entry.
     */
    private static final Map<UUID, PendingBattle> PENDING_BATTLES = new ConcurrentHashMap<>();
    /**
     * Result dialogues waiting to open after a battle ends, at most one per player.
     */
    private static final Map<UUID, PendingDialogue> PENDING_DIALOGUES = new ConcurrentHashMap<>();
    /**
     * Battles started by startBattle and not yet resolved by a victory or fled event; the entry
     * carries the entity on which the follow-up dialogue opens.
     */
    private static final Map<UUID, ActiveBattle> ACTIVE_BATTLES = new ConcurrentHashMap<>();
    /**
     * Maps temporary trainer UUIDs to the owning player's UUID; StoryTrainerUtils uses it to check
     * ownership and to discard a player's trainers.
     */
    private static final Map<UUID, UUID> TRAINER_OWNERS = new ConcurrentHashMap<>();
    
    static {
        // Builds both lookups from ENCOUNTERS once at class load; nothing adds to them afterwards.
        for (Encounter encounter : ENCOUNTERS) {
            ENCOUNTER_BY_ID.put(encounter.id(), encounter);
            for (Actor actor : encounter.actors()) {
                ACTOR_BY_ID.put(actor.id(), actor);
            }
        }
    }
    
    private CIVGymMinionSetup() {
    }
    
    /**
     * Registers the three dialogue trees of each encounter, plus one waiting and one
     * leader-blocked tree per gym. It must run before players can open any of these ids.
     */
    public static void register() {
        for (Encounter encounter : ENCOUNTERS) {
            registerEncounterDialogues(encounter);
        }
        for (Gym gym : Gym.values()) {
            registerWaitingDialogue(gym);
            registerLeaderBlockedDialogue(gym);
        }
        // The counts in this message are literal text and are not derived from ENCOUNTERS, so
        // editing the encounter list leaves the message unchanged.
        CIVCoreMod.LOGGER.info("[GymMinion] Registered 23 encounters and 32 attendant NPCs");
    }
    
    /**
     * Spawns one GymMinionDialogueActorEntity per actor and returns false at the first creation or
     * add failure; entities added before that failure stay in the level.
     */
    public static boolean spawnAll(ServerLevel level) {
        for (Encounter encounter : ENCOUNTERS) {
            for (Actor actor : encounter.actors()) {
                // Loads the chunk holding the actor's position before the entity is created and
                // added there.
                level.getChunkAt(actor.pos());
                GymMinionDialogueActorEntity entity = CIVEntities.GYM_MINION_DIALOGUE_ACTOR.get().create(level);
                if (entity == null) return false;
                entity.configure(actor.id(), actor.pos());
                // Centres the entity on its block and places it two blocks above the stored
                // position; findEncounterActors searches a box inflated by 5 around the stored
                // position, so this offset stays inside it.
                entity.moveTo(actor.pos().getX() + 0.5, actor.pos().getY() + 2.0, actor.pos().getZ() + 0.5, actor.yaw(), 0.0f);
                if (!level.addFreshEntity(entity)) return false;
            }
        }
        CIVCoreMod.LOGGER.info("[GymMinion] Placed all Gym attendants in {}", level.dimension().location());
        return true;
    }
    
    /**
     * Re-applies the actor skin to an NPC tagged with ACTOR_TAG; untagged NPCs or unknown ids are
     * left alone.
     */
    public static void applyConfiguredSkin(NPCEntity npc) {
        Actor actor = actor(npc);
        if (actor != null) applyActorSkin(npc, actor);
    }
    
    /**
     * Picks which dialogue an attendant opens for a player: the intro while the encounter's phase
     * is active, the win dialogue once its flag is set or the phase is completed, and otherwise
     * the gym's waiting dialogue. Unknown actor ids give null.
     */
    public static String getDialogueId(ServerPlayer player, String actorId) {
        Actor actor = ACTOR_BY_ID.get(actorId);
        if (actor == null) return null;
        // Finds the encounter whose actor list contains this Actor; record equality compares all
        // fields, and each Actor object sits in exactly one encounter.
        Encounter encounter = ENCOUNTER_BY_ID.values().stream()
                .filter(candidate -> candidate.actors().contains(actor))
                .findFirst().orElse(null);
        if (encounter == null) return null;
        // Active is checked before completed, so a phase that is active shows the challenge intro
        // even if the flag is already set.
        if (isPhaseActive(player, encounter)) return encounter.introDialogue();
        if (isPhaseCompleted(player, encounter)) return encounter.playerWinDialogue();
        return encounter.gym().waitingDialogue();
    }
    
    /**
     * Falls back to the generic attendant name key for ids not in ACTOR_BY_ID.
     */
    public static String getActorNameKey(String actorId) {
        Actor actor = ACTOR_BY_ID.get(actorId);
        return actor == null ? "entity.incandescentveritycore.gym_minion" : actor.nameKey();
    }
    
    /**
     * Resolves a texture in order: mod-local override, then a file from SKIN_BY_ACTOR under
     * rctmod, then a fixed default file when the id is unknown.
     */
    public static ResourceLocation getActorTexture(String actorId) {
        ResourceLocation localTexture = LOCAL_TEXTURE_BY_ACTOR.get(actorId);
        if (localTexture != null) return localTexture;
        String file = SKIN_BY_ACTOR.get(actorId);
        return ResourceLocation.fromNamespaceAndPath("rctmod",
                "textures/trainers/single/" + (file == null ? "hiker_reginald_043d.png" : file));
    }
    
    /**
     * Maps a say id back to the attendant who speaks it by rebuilding every id the way
     * addActorLines does. Example: encounter "rock_2", kind PRE, index 1 gives
     * "incandescentveritycore:gym_minion_line_rock_2_pre_1", which points at actor rock_2b.
     * Waiting and leader-blocked say ids have a different form and give null.
     */
    public static GymMinionDialogueActorEntity findSpeakerForSayId(ServerPlayer player, String sayId) {
        if (sayId == null) return null;
        for (Encounter encounter : ENCOUNTERS) {
            for (LineKind kind : LineKind.values()) {
                for (int i = 0; i < encounter.actors().size(); i++) {
                    if (dialogueId(encounter.id() + "_" + kind.id + "_" + i).equals(sayId)) {
                        Actor actor = encounter.actors().get(i);
                        // Searches within 6 blocks of the actor's stored position for entities
                        // with that actor id and returns the one nearest the player, or null if
                        // none is loaded there.
                        return player.serverLevel().getEntitiesOfClass(GymMinionDialogueActorEntity.class,
                                        new AABB(actor.pos()).inflate(6.0),
                                        entity -> actor.id().equals(entity.getActorId()))
                                .stream().min(Comparator.comparingDouble(player::distanceToSqr)).orElse(null);
                    }
                }
            }
        }
        return null;
    }

    /** Returns the Leader's blocked dialogue while any attendant phase of that Gym's quest is still active. */
    public static String getLeaderBlockedDialogueId(ServerPlayer player, String questId) {
        // The quest id identifies the gym; a gym matches only if one of its attendant phases is
        // active for this player right now.
        for (Gym gym : Gym.values()) {
            if (gym.questId.equals(questId) && hasActiveAttendantPhase(player, gym)) {
                return gym.leaderBlockedDialogue();
            }
        }
        // Null means the quest is not a gym quest or no attendant phase is active, so the leader
        // is not blocked.
        return null;
    }
    
    private static void applyActorSkin(NPCEntity npc, Actor actor) {
        // Example: actor "fire_3b" gives aspect "civ-gym-minion-fire-3b".
        String actorAspect = BATTLE_ASPECT_PREFIX + actor.id().replace('_', '-');
        // Skip when this actor's skin is already applied.
        if (BATTLE_RESOURCE_ID.equals(npc.getForcedResourceIdentifier())
                && npc.getAppliedAspects().contains(actorAspect)) {
            // Returning early avoids unloading and reapplying an identical texture whenever this
            // runs for an NPC that is already set up.
            return;
        }
        // The old texture is unloaded before the resource and aspects change, so the NPC will pick
        // up the new skin.
        npc.unloadTexture();
        npc.setForcedResourceIdentifier(BATTLE_RESOURCE_ID);
        // Any earlier actor aspect is removed first so each NPC carries exactly one attendant
        // aspect.
        npc.getAppliedAspects().removeIf(aspect -> aspect.startsWith(BATTLE_ASPECT_PREFIX));
        npc.getAppliedAspects().add(actorAspect);
        npc.updateAspects();
    }
    
    /**
     * Adds one transition per encounter of the gym from the guide phase, in ENCOUNTERS order, so
     * every attendant phase of that gym becomes reachable from the guide.
     */
    public static PhaseBuilder connectAfterGuide(PhaseBuilder guide, Gym gym) {
        for (Encounter encounter : encounters(gym)) {
            guide.thenGoTo(encounter.phaseId());
        }
        return guide;
    }
    
    /**
     * Same as the three-argument form, with no history images.
     */
    public static QuestBuilder addQuestPhases(QuestBuilder quest, Gym gym) {
        return addQuestPhases(quest, gym, null);
    }

    public static QuestBuilder addQuestPhases(QuestBuilder quest, Gym gym,
                                              Function<String, ResourceLocation> historyImage) {
        // Adds one phase per encounter: a custom objective that needs one notification, a flag set
        // on completion, a transition to the "talk_leader" phase, and a quest marker.
        for (Encounter encounter : encounters(gym)) {
            // The marker points at the first actor of the encounter, two blocks above its stored
            // position, in the Gyms dimension.
            Actor markerActor = encounter.actors().getFirst();
            PhaseBuilder phase = PhaseBuilder.create(encounter.phaseId());
            // The history image is optional; the function receives the phase id, for example
            // "defeat_rock_1_minions".
            if (historyImage != null) phase.historyImage(historyImage.apply(encounter.phaseId()));
            quest.phase(phase
                    .displayName(QuestText.translatable(encounter.phaseNameKey()))
                    .description(QuestText.translatable(encounter.phaseDescriptionKey()))
                    .objective(ObjectiveBuilder.custom(encounter.objectiveId(), 1)
                            .display(QuestText.translatable(encounter.phaseObjectiveKey())))
                    .setFlagOnComplete(encounter.flag())
                    .thenGoTo("talk_leader")
                    .markRelatedObject(MarkSpec.of(encounter.markerKey(),
                            new MarkableObject.DimensionPos(CIVDimensions.GYMS_LEVEL_KEY,
                                    markerActor.pos().getX(), markerActor.pos().getY() + 2, markerActor.pos().getZ()))));
        }
        return quest;
    }
    
    /**
     * The leader phase can only be entered once every attendant flag of the gym is set; see
     * allDefeatedCondition.
     */
    public static PhaseBuilder gateLeaderPhase(PhaseBuilder leader, Gym gym) {
        return leader.enterWhen(allDefeatedCondition(gym), false);
    }
    
    /**
     * Runs once per call for a player: a pending battle is handled before a pending result
     * dialogue.
     */
    public static void tickPlayer(ServerPlayer player) {
        tickPendingBattle(player);
        tickPendingDialogue(player);
    }
    
    /**
     * Handles only battles that include a tagged gym minion and exactly one player.
     */
    public static void handleBattleVictory(BattleVictoryEvent event) {
        NPCEntity minion = findMinion(event.getBattle().getActors());
        if (minion == null) return;
        if (event.getBattle().getPlayers().size() != 1) return;
        ServerPlayer player = event.getBattle().getPlayers().getFirst();
        // The active entry is removed before the ownership check, so a minion this player does not
        // own still clears the entry and leads to an early return.
        ActiveBattle active = ACTIVE_BATTLES.remove(player.getUUID());
        if (active == null || !StoryTrainerUtils.isOwnedBy(TRAINER_OWNERS, player, minion)) return;
        
        // The player won if their UUID is among the player UUIDs of any winning actor; each
        // winner's iterable is copied into a list so it can be streamed.
        boolean playerWon = event.getWinners().stream()
                .flatMap(winner -> {
                    var ids = new java.util.ArrayList<UUID>();
                    winner.getPlayerUUIDs().forEach(ids::add);
                    return ids.stream();
                })
                .anyMatch(player.getUUID()::equals);
        // Quest progress and the result dialogue come first; the temporary trainers are discarded
        // afterwards.
        finishBattle(player, active, playerWon);
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
    }
    
    /**
     * A fled battle counts as a loss, so it queues the loss dialogue and gives no quest progress.
     */
    public static void handleBattleFled(BattleFledEvent event) {
        ServerPlayer player = event.getPlayer().getEntity();
        if (player == null) return;
        ActiveBattle active = ACTIVE_BATTLES.remove(player.getUUID());
        // The active entry has already been removed at this point, even when the battle contains
        // no gym minion.
        if (active == null || findMinion(event.getBattle().getActors()) == null) return;
        finishBattle(player, active, false);
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
    }
    
    /**
     * Drops all pending and active state for the player and discards any temporary trainers they
     * own.
     */
    public static void cleanupPlayer(UUID playerId) {
        PENDING_BATTLES.remove(playerId);
        PENDING_DIALOGUES.remove(playerId);
        ACTIVE_BATTLES.remove(playerId);
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, playerId);
    }
    
    /**
     * True for any NPC whose ACTOR_TAG holds a known actor id; that includes the temporary
     * trainers startBattle spawns.
     */
    public static boolean isGymMinion(NPCEntity npc) {
        return actor(npc) != null;
    }
    
    public static void addChineseTranslations(BiConsumer<String, String> add) {
        addTranslations(add, true);
    }
    
    public static void addEnglishTranslations(BiConsumer<String, String> add) {
        addTranslations(add, false);
    }
    
    /**
     * Emits every translation key this class uses, in one of two languages; both calls produce the
     * same key set.
     */
    private static void addTranslations(BiConsumer<String, String> add, boolean chinese) {
        add.accept("entity.incandescentveritycore.gym_minion", chinese ? "道馆训练师" : "Gym Trainer");
        add.accept("dialogue.incandescentveritycore.gym_minion.choice.challenge", chinese ? "来对战吧！" : "Let's battle!");
        add.accept("dialogue.incandescentveritycore.gym_minion.choice.later", chinese ? "我再准备一下。" : "I need a little more time.");
        add.accept("dialogue.incandescentveritycore.gym_minion.choice.close", chinese ? "我记住了。" : "I'll remember that.");
        for (Gym gym : Gym.values()) {
            add.accept(gym.waitingKey(), chinese ? gym.waitingZh : gym.waitingEn);
            add.accept(gym.leaderBlockedKey(), chinese ? gym.leaderBlockedZh : gym.leaderBlockedEn);
        }
        for (Encounter encounter : ENCOUNTERS) {
            // Joins the encounter's actor names with the ideographic comma in both languages, e.g.
            // "Momo、Jiji" for rock_2; a single actor gives just its name.
            String names = encounter.actors().stream()
                    .map(actor -> chinese ? actor.nameZh() : actor.nameEn())
                    .reduce((left, right) -> left + "、" + right).orElse("");
            // The phase name, objective and marker all reuse the joined names; the marker text
            // also becomes the opponent name in startBattle.
            add.accept(encounter.phaseNameKey(), (chinese ? "击败道馆训练师：" : "Defeat Gym Trainers: ") + names);
            add.accept(encounter.phaseDescriptionKey(),
                    chinese ? "在试炼殿堂中找到这组道馆训练师，并赢得对战。"
                            : "Find this group of Gym Trainers in the Hall of Trials and win the battle.");
            add.accept(encounter.phaseObjectiveKey(), (chinese ? "击败 " : "Defeat ") + names);
            add.accept(encounter.markerKey(), names);
            // Each actor gets four keys: name, pre-battle line, line after a player win, and line
            // after a player loss.
            for (Actor actor : encounter.actors()) {
                add.accept(actor.nameKey(), chinese ? actor.nameZh() : actor.nameEn());
                add.accept(actor.preKey(), chinese ? actor.preZh() : actor.preEn());
                add.accept(actor.winKey(), chinese ? actor.winZh() : actor.winEn());
                add.accept(actor.lossKey(), chinese ? actor.lossZh() : actor.lossEn());
            }
        }
    }
    
    /**
     * Builds the three trees of an encounter: intro from the PRE lines ending in challenge
     * choices, then win and loss trees ending in a close choice. The tree's NPC name is always the
     * first actor's name.
     */
    private static void registerEncounterDialogues(Encounter encounter) {
        DialogueTreeBuilder intro = DialogueTreeBuilder.create(encounter.introDialogue())
                .npc(DialogueText.translatable(encounter.actors().getFirst().nameKey()));
        addActorLines(intro, encounter, LineKind.PRE, true);
        ArcQuestAPI.registerDialogueTree(intro.build());
        
        DialogueTreeBuilder win = DialogueTreeBuilder.create(encounter.playerWinDialogue())
                .npc(DialogueText.translatable(encounter.actors().getFirst().nameKey()));
        addActorLines(win, encounter, LineKind.PLAYER_WIN, false);
        ArcQuestAPI.registerDialogueTree(win.build());
        
        DialogueTreeBuilder loss = DialogueTreeBuilder.create(encounter.playerLossDialogue())
                .npc(DialogueText.translatable(encounter.actors().getFirst().nameKey()));
        addActorLines(loss, encounter, LineKind.PLAYER_LOSS, false);
        ArcQuestAPI.registerDialogueTree(loss.build());
    }
    
    /**
     * Creates one node per actor, "line_0", "line_1" and so on, each spoken by that actor and
     * tagged with a say id that findSpeakerForSayId can map back to the actor.
     */
    private static void addActorLines(DialogueTreeBuilder builder, Encounter encounter, LineKind kind,
                                      boolean challengeAtEnd) {
        List<Actor> actors = encounter.actors();
        for (int i = 0; i < actors.size(); i++) {
            Actor actor = actors.get(i);
            String node = "line_" + i;
            DialogueTreeBuilder nodeBuilder = builder.node(node)
                    .speaker(DialogueText.translatable(actor.nameKey()))
                    .say(DialogueText.translatable(kind.key(actor)), dialogueId(encounter.id() + "_" + kind.id + "_" + i));
            // Nodes before the last advance to the next actor's node on their own after a delay of
            // 3600, so a double encounter plays both actors' lines in turn.
            if (i + 1 < actors.size()) {
                nodeBuilder.delay(3600).autoNext("line_" + (i + 1));
            } else if (challengeAtEnd) {
                // Choosing "challenge" queues the battle through queueBattle with the clicked NPC
                // and closes the dialogue; the battle itself starts later from tickPlayer.
                nodeBuilder.choice("challenge", DialogueText.translatable("dialogue.incandescentveritycore.gym_minion.choice.challenge"),
                                c -> c.addEvents((player, npc) -> queueBattle(player, encounter, npc)).close())
                        .choice("later", DialogueText.translatable("dialogue.incandescentveritycore.gym_minion.choice.later"), c -> c.close());
            } else {
                // Win and loss trees, and intros without challenge choices, end with a single
                // close choice.
                nodeBuilder.choice("close", DialogueText.translatable("dialogue.incandescentveritycore.gym_minion.choice.close"),
                        c -> c.close());
            }
        }
    }
    
    /**
     * The waiting dialogue is shared by all attendants of a gym, so its speaker is resolved at
     * runtime from the NPC the player clicked, falling back to the generic attendant name when
     * there is none.
     */
    private static void registerWaitingDialogue(Gym gym) {
        DialogueText dynamicSpeaker = DialogueText.of((player, npc) -> npc == null
                ? Component.translatable("entity.incandescentveritycore.gym_minion")
                : npc.getDisplayName());
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(gym.waitingDialogue())
                .npc(dynamicSpeaker)
                .node("start").say(DialogueText.translatable(gym.waitingKey()), dialogueId(gym.path + "_waiting"))
                .choice("close", DialogueText.translatable("dialogue.incandescentveritycore.gym_minion.choice.close"),
                        c -> c.close())
                .build());
    }

    /**
     * Spoken by the gym leader's name key and opened when getLeaderBlockedDialogueId returns it.
     */
    private static void registerLeaderBlockedDialogue(Gym gym) {
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(gym.leaderBlockedDialogue())
                .npc(DialogueText.translatable(gym.leaderNameKey))
                .node("start").say(DialogueText.translatable(gym.leaderBlockedKey()),
                        dialogueId(gym.path + "_leader_blocked"))
                .choice("close", DialogueText.translatable("dialogue.incandescentveritycore.gym_minion.choice.close"),
                        c -> c.close())
                .build());
    }
    
    /**
     * Records the encounter, the clicked NPC's UUID (null if none) and a delay of 2, replacing any
     * earlier pending battle for this player.
     */
    private static void queueBattle(ServerPlayer player, Encounter encounter, Entity clicked) {
        PENDING_BATTLES.put(player.getUUID(), new PendingBattle(encounter.id(),
                clicked == null ? null : clicked.getUUID(), 2));
    }
    
    /**
     * Counts the delay down once per call and also waits while the player is still in a dialogue.
     * Example: delay 2 goes to 1, then 0, and the battle can start on the third call at the
     * earliest.
     */
    private static void tickPendingBattle(ServerPlayer player) {
        PendingBattle pending = PENDING_BATTLES.get(player.getUUID());
        if (pending == null) return;
        if (pending.delay() > 0 || DialogueSessionManager.INSTANCE.isInDialogue(player)) {
            // The three-argument replace only succeeds if the stored record is still this one, so
            // a newer challenge queued meanwhile is kept.
            PENDING_BATTLES.replace(player.getUUID(), pending,
                    new PendingBattle(pending.encounterId(), pending.clickedId(), Math.max(0, pending.delay() - 1)));
            return;
        }
        // The entry is removed before validation, so a failed start is not retried; the player has
        // to choose "challenge" again.
        PENDING_BATTLES.remove(player.getUUID(), pending);
        Encounter encounter = ENCOUNTER_BY_ID.get(pending.encounterId());
        // Re-checks the phase at start time, since the quest may have moved on while the battle
        // was pending.
        if (encounter == null || !isPhaseActive(player, encounter)) return;
        
        List<GymMinionDialogueActorEntity> actors = findEncounterActors(player.serverLevel(), encounter);
        // Every actor must be found, because startBattle pairs encounter.actors() and the found
        // entities by index.
        if (actors.size() != encounter.actors().size()) {
            CIVCoreMod.LOGGER.warn("[GymMinion] Could not resolve every actor for {}", encounter.id());
            return;
        }
        startBattle(player, encounter, actors, pending.clickedId());
    }
    
    /**
     * Returns true only when the RCT battle started. Each failure path after the dialogue actors
     * are hidden discards this player's temporary trainers and restores those actors.
     */
    private static boolean startBattle(ServerPlayer player, Encounter encounter,
                                    List<GymMinionDialogueActorEntity> dialogueActors, UUID clickedId) {
        if (!StoryTrainerUtils.isPlayerTeamEligibleForRctBattle(player)) return false;
        // Hides the standing dialogue actors for the battle; if that fails, nothing has been
        // spawned yet and the method returns at once.
        if (!StoryTrainerUtils.hideDialogueActorsDuringBattle(player, dialogueActors.toArray(Entity[]::new))) return false;
        List<NPCEntity> entities = new ArrayList<>();
        for (int i = 0; i < encounter.actors().size(); i++) {
            Actor actor = encounter.actors().get(i);
            // Each trainer spawns at its dialogue actor's current block, relying on index i of
            // both lists naming the same actor.
            BlockPos battlePos = BlockPos.containing(dialogueActors.get(i).position());
            NPCEntity trainer = StoryTrainerUtils.spawnOwnedTemporaryBattleTrainer(player, NPC_CLASS_ID,
                    battlePos, actor.yaw(), encounter.gym().levelHint(), TRAINER_OWNERS, npc -> {
                        // The tags written here let actor(npc) and isGymMinion recognise the
                        // trainer in battle events, and the skin matches the dialogue actor.
                        npc.setCustomName(Component.translatable(actor.nameKey()));
                        npc.setCustomNameVisible(false);
                        npc.getPersistentData().putString(ACTOR_TAG, actor.id());
                        npc.getPersistentData().putString(ENCOUNTER_TAG, encounter.id());
                        applyActorSkin(npc, actor);
                    });
            if (trainer == null) {
                StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
                StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
                return false;
            }
            entities.add(trainer);
        }
        
        // Gimmick choice: an encounter containing actor dark_5 allows Z-Moves and Mega Evolution;
        // otherwise the gym's allowsZMoves flag decides between Z-Moves only and no advanced
        // gimmicks.
        boolean hasMegaUser = encounter.actors().stream().anyMatch(actor -> actor.id().equals("dark_5"));
        StoryTrainerUtils.GymBattleGimmicks rules = hasMegaUser
                ? StoryTrainerUtils.GymBattleGimmicks.Z_MOVES_AND_MEGA
                : encounter.gym().allowsZMoves()
                ? StoryTrainerUtils.GymBattleGimmicks.Z_MOVES
                : StoryTrainerUtils.GymBattleGimmicks.NO_ADVANCED_GIMMICKS;
        List<Pokemon> combinedTeam = new ArrayList<>();
        // Same AI setup for every attendant battle: RCT battle AI with a selection margin of 0.15,
        // wrapped by CIVRunBunBattleAI.
        RCTBattleAIConfig aiConfig = new RCTBattleAIConfig.Builder().withMaxSelectMargin(0.15).build();
        for (int i = 0; i < entities.size(); i++) {
            NPCEntity entity = entities.get(i);
            Actor actor = encounter.actors().get(i);
            // Teams come from CIVGymMinionTeams by actor id; an empty team for any actor aborts
            // the whole battle.
            List<Pokemon> team = CIVGymMinionTeams.create(actor.id());
            if (team.isEmpty()) {
                StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
                StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
                return false;
            }
            // The gimmick mask is stored on every spawned trainer of the encounter.
            entity.getPersistentData().putInt("incandescentveritycore:gym_gimmick_rules", rules.mask());
            // All actors' teams are joined in actor order into one party, so a double encounter is
            // fought as a single opposing trainer.
            combinedTeam.addAll(team);
        }
        // The opponent is named by the marker key, uses a random bag scaled by the gym's level
        // hint, and is tied to the first spawned trainer entity.
        TrainerNPC opponent = new TrainerNPC(Text.translatable(encounter.markerKey()), combinedTeam.toArray(Pokemon[]::new),
                StoryTrainerUtils.randomBattleBag(player, encounter.gym().levelHint(),
                        "Gym minion " + encounter.id()),
                new CIVRunBunBattleAI(new RCTBattleAI(aiConfig), false), entities.getFirst());
        BattleRules battleRules = StoryTrainerUtils.standardBattleRules();
        // The follow-up dialogue opens on the clicked actor, or on the first actor if none was clicked.
        ActiveBattle active = new ActiveBattle(encounter.id(),
                clickedId == null ? dialogueActors.getFirst().getUUID() : clickedId);
        // Stored before the start call so the battle event handlers can find it; a failed or
        // throwing start removes it again below.
        ACTIVE_BATTLES.put(player.getUUID(), active);
        boolean started;
        try {
            started = RCTApi.initInstance("incandescentveritycore").getBattleManager()
                    .start(List.of(new TrainerPlayer(player)), List.of(opponent),
                            encounter.isDouble() ? BattleFormat.GEN_9_DOUBLES : BattleFormat.GEN_9_SINGLES,
                            battleRules);
        } catch (RuntimeException exception) {
            // A runtime exception during start is logged and handled like a start that returned
            // false.
            CIVCoreMod.LOGGER.error("[GymMinion] Failed to start RCT battle {}", encounter.id(), exception);
            started = false;
        }
        if (!started) {
            // The two-argument remove only drops this exact record, so a different entry stored
            // meanwhile is left in place.
            ACTIVE_BATTLES.remove(player.getUUID(), active);
            StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
            StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
        }
        return started;
    }
    
    /**
     * Advances the quest objective only when the player won while the phase is still active, and
     * always queues the matching result dialogue.
     */
    private static void finishBattle(ServerPlayer player, ActiveBattle active, boolean playerWon) {
        Encounter encounter = ENCOUNTER_BY_ID.get(active.encounterId());
        if (encounter == null) return;
        if (playerWon && isPhaseActive(player, encounter)) {
            QuestEventManager.notifyCustom(player, encounter.objectiveId());
        }
        // The result dialogue is queued and opened from the player tick once no other dialogue is running.
        PENDING_DIALOGUES.put(player.getUUID(), new PendingDialogue(encounter.id(),
                active.dialogueTargetId(), playerWon, 12, 400));
    }

    /**
     * Each call that does not open the dialogue spends one unit of remaining. Example: delay 12
     * and remaining 400 mean the dialogue opens on the 13th call at the earliest, and after 400
     * calls without opening it, the next call discards it.
     */
    private static void tickPendingDialogue(ServerPlayer player) {
        PendingDialogue pending = PENDING_DIALOGUES.get(player.getUUID());
        if (pending == null) return;
        // Checked first, so a record that used up its budget is dropped without trying to open.
        if (pending.remaining() <= 0) {
            PENDING_DIALOGUES.remove(player.getUUID(), pending);
            return;
        }
        if (pending.delay() > 0 || DialogueSessionManager.INSTANCE.isInDialogue(player)) {
            // Waiting also spends remaining, because tick lowers both counters.
            PENDING_DIALOGUES.replace(player.getUUID(), pending, pending.tick());
            return;
        }

        Encounter encounter = ENCOUNTER_BY_ID.get(pending.encounterId());
        if (encounter == null) {
            PENDING_DIALOGUES.remove(player.getUUID(), pending);
            return;
        }
        // The target is looked up by UUID in the player's current level; if it is not found there,
        // the dialogue opens with a null NPC.
        Entity target = pending.targetId() == null ? null : player.serverLevel().getEntity(pending.targetId());
        String dialogue = pending.playerWon()
                ? encounter.playerWinDialogue() : encounter.playerLossDialogue();
        // On success the entry is removed; on failure it stays and is tried again next call, still
        // counting down remaining.
        if (openDialogue(player, target, dialogue)) {
            PENDING_DIALOGUES.remove(player.getUUID(), pending);
        } else {
            PENDING_DIALOGUES.replace(player.getUUID(), pending, pending.tick());
        }
    }

    /**
     * Opens a dialogue only if the player is not already in one; getOrCreate makes sure the
     * player's quest data exists first. A non-null session means success.
     */
    private static boolean openDialogue(ServerPlayer player, Entity npc, String dialogueId) {
        if (DialogueSessionManager.INSTANCE.isInDialogue(player)) return false;
        ArcQuestPlayerManager.getOrCreate(player);
        return DialogueSessionManager.INSTANCE.startDialogue(player, npc, dialogueId,
                new DialogueContext(), NpcInteractionPolicy.EXCLUSIVE) != null;
    }
    
    /**
     * Looks within 5 blocks of each stored actor position and keeps the first entity with that
     * actor id. Actors that are not found are skipped, so a shorter list tells the caller
     * something is missing.
     */
    private static List<GymMinionDialogueActorEntity> findEncounterActors(ServerLevel level, Encounter encounter) {
        List<GymMinionDialogueActorEntity> result = new ArrayList<>();
        for (Actor actor : encounter.actors()) {
            AABB area = new AABB(actor.pos()).inflate(5.0);
            GymMinionDialogueActorEntity found = level.getEntitiesOfClass(GymMinionDialogueActorEntity.class, area,
                            entity -> actor.id().equals(entity.getActorId())).stream().findFirst().orElse(null);
            if (found != null) result.add(found);
        }
        return result;
    }
    
    /**
     * Picks out the battle actor that is a tagged gym minion, using isGymMinion as the test.
     */
    private static NPCEntity findMinion(Iterable<?> actors) {
        return StoryTrainerUtils.findNpcTrainer(actors, CIVGymMinionSetup::isGymMinion);
    }
    
    /**
     * Returns null for a null NPC, a missing ACTOR_TAG, or an id not in ACTOR_BY_ID.
     */
    private static Actor actor(NPCEntity npc) {
        if (npc == null || !npc.getPersistentData().contains(ACTOR_TAG)) return null;
        return ACTOR_BY_ID.get(npc.getPersistentData().getString(ACTOR_TAG));
    }
    
    /**
     * False when the gym's quest is not active for the player.
     */
    private static boolean isPhaseActive(ServerPlayer player, Encounter encounter) {
        QuestRuntimeData quest = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(encounter.gym().questId);
        return quest != null && quest.isPhaseActive(encounter.phaseId());
    }
    
    /**
     * The flag check counts even when the gym's quest is no longer active, since getActiveQuest
     * then gives null and only the flag can answer.
     */
    private static boolean isPhaseCompleted(ServerPlayer player, Encounter encounter) {
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        QuestRuntimeData quest = data.getActiveQuest(encounter.gym().questId);
        return data.hasFlag(encounter.flag()) || quest != null && quest.isPhaseCompleted(encounter.phaseId());
    }

    /**
     * True if any attendant phase of this gym is active in the player's active quest for it.
     */
    private static boolean hasActiveAttendantPhase(ServerPlayer player, Gym gym) {
        QuestRuntimeData quest = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(gym.questId);
        if (quest == null) return false;
        return encounters(gym).stream().anyMatch(encounter -> quest.isPhaseActive(encounter.phaseId()));
    }
    
    /**
     * Chains the flags of all the gym's encounters with and, in list order; getFirst requires at
     * least one encounter, which every gym has in createEncounters.
     */
    private static ICondition allDefeatedCondition(Gym gym) {
        List<Encounter> encounters = encounters(gym);
        ICondition condition = ICondition.flagSet(encounters.getFirst().flag());
        for (int i = 1; i < encounters.size(); i++) {
            condition = condition.and(ICondition.flagSet(encounters.get(i).flag()));
        }
        return condition;
    }
    
    /**
     * Filters ENCOUNTERS again on each call, keeping list order.
     */
    private static List<Encounter> encounters(Gym gym) {
        return ENCOUNTERS.stream().filter(encounter -> encounter.gym() == gym).toList();
    }
    
    private static List<Encounter> createEncounters() {
        // Each actor call takes an id, Chinese and English names, block coordinates, then three
        // Chinese lines (pre, player win, player loss) followed by the same three in English.
        // Within an encounter, actor order sets dialogue line order, team order and which actor
        // carries the marker.
        return List.of(
                encounter(Gym.ROCK, 1, false,
                        actor("rock_1", "\u77f3\u7c92", "Shili", -35, 58, -155,
                                "\u60f3\u89c1\u7c7d\u5cb7\u9986\u4e3b\uff1f\u5148\u8ba9\u6211\u770b\u770b\u4f60\u7684\u811a\u6b65\u591f\u4e0d\u591f\u7a33\uff01\u77f3\u5934\u53ef\u4e0d\u4f1a\u7ed9\u6025\u6027\u5b50\u8ba9\u8def\uff01",
                                "\u597d\u786c\u7684\u5b9e\u529b\uff01\u4f60\u8e0f\u8fc7\u788e\u77f3\uff0c\u5374\u4e00\u70b9\u4e5f\u6ca1\u4e71\u4e86\u8282\u594f\u3002",
                                "\u522b\u5c0f\u770b\u4e00\u9897\u77f3\u7c92\uff01\u7a33\u4f4f\u9635\u811a\uff0c\u80dc\u5229\u81ea\u7136\u4f1a\u6162\u6162\u5806\u8d77\u6765\u3002",
                                "Want to meet Leader ZiMin? First show me whether your footing is steady! Rocks never move aside for impatient Trainers!",
                                "That was rock-solid! You crossed the rubble without losing your rhythm.",
                                "Never underestimate one small stone! Hold your ground and victory will build from there.")),
                encounter(Gym.ROCK, 2, true,
                        actor("rock_2a", "\u78e8\u78e8", "Momo", 14, 58, -163,
                                "\u6211\u8d1f\u8d23\u628a\u653b\u52bf\u78e8\u5f97\u950b\u5229\uff01\u5527\u5527\uff0c\u9632\u5b88\u5c31\u4ea4\u7ed9\u4f60\u5566\uff01",
                                "\u539f\u6765\u529b\u91cf\u4e0d\u53ea\u6765\u81ea\u575a\u786c\u2026\u2026\u914d\u5408\u4e5f\u5f97\u8ddf\u7740\u78e8\u70bc\u624d\u884c\u3002",
                                "\u5934\u76d6\u9f99\u4e00\u649e\u5f00\u7f3a\u53e3\uff0c\u80dc\u8d1f\u53ef\u5c31\u50cf\u843d\u77f3\u4e00\u6837\u505c\u4e0d\u4e0b\u6765\uff01",
                                "I'll sharpen our offense! Jiji, I'll leave the defense to you!",
                                "So strength is not only hardness... our teamwork needs polishing too.",
                                "Once Cranidos breaks an opening, the battle rolls like a rockslide!"),
                        actor("rock_2b", "\u5527\u5527", "Jiji", 13, 58, -163,
                                "\u660e\u767d\uff01\u76fe\u7532\u9f99\u4f1a\u5b88\u4f4f\u9635\u7ebf\u3002\u6211\u4eec\u7684\u5ca9\u77f3\u7ec4\u5408\uff0c\u53ef\u6ca1\u90a3\u4e48\u5bb9\u6613\u64bc\u52a8\uff01",
                                "\u9632\u7ebf\u88ab\u4f60\u6f02\u4eae\u5730\u62c6\u5f00\u4e86\u3002\u55ef\uff0c\u8fd9\u573a\u53cc\u6253\u503c\u5f97\u8bb0\u4e0b\u6765\uff01",
                                "\u4e00\u653b\u4e00\u5b88\uff0c\u4e25\u4e1d\u5408\u7f1d\uff01\u8fd9\u5c31\u662f\u5ca9\u77f3\u642d\u6863\u7684\u672c\u9886\uff01",
                                "Got it! Shieldon will hold the line. Our rocky duo won't be shaken easily!",
                                "You dismantled our defense beautifully. This Double Battle is worth remembering!",
                                "Attack and defense, fitted tight as stonework! That's the skill of a Rock-type duo!")),
                encounter(Gym.GRASS, 1, false,
                        actor("grass_1", "\u8349\u690d", "Caozhi", -105, 48, -168,
                                "\u8349\u6728\u4e0d\u4f1a\u50ac\u4fc3\u6625\u5929\uff0c\u5374\u4f1a\u8ba4\u771f\u6293\u4f4f\u6bcf\u4e00\u7f15\u9633\u5149\u3002\u6765\u5427\uff0c\u8ba9\u6211\u770b\u770b\u4f60\u7684\u8010\u5fc3\u3002",
                                "\u4f60\u7684\u8282\u594f\u5f88\u6e29\u67d4\uff0c\u5374\u5f88\u6709\u529b\u91cf\u3002\u96be\u602a\u5b9d\u53ef\u68a6\u613f\u610f\u56de\u5e94\u4f60\u3002",
                                "\u79cd\u5b50\u5df2\u7ecf\u624e\u6839\u4e86\u3002\u53ea\u8981\u4e0d\u614c\u5f20\uff0c\u673a\u4f1a\u603b\u4f1a\u53d1\u82bd\u3002",
                                "Plants never hurry spring, but they catch every ray of sunlight. Come, show me your patience.",
                                "Your rhythm was gentle, yet powerful. No wonder your Pokemon answer you.",
                                "The seed has taken root. Stay calm, and opportunity will sprout.")),
                encounter(Gym.GRASS, 2, false,
                        actor("grass_2", "\u8349\u51b2", "Caochong", -154, 47, -90,
                                "\u563f\uff01\u5149\u5408\u4f5c\u7528\u5b8c\u6bd5\uff0c\u7cbe\u795e\u6ee1\u6ee1\uff01\u548c\u6211\u6765\u4e00\u573a\u5145\u6ee1\u6d3b\u529b\u7684\u5bf9\u6218\u5427\uff01",
                                "\u54c7\uff0c\u4f60\u6210\u957f\u5f97\u4e5f\u592a\u5feb\u4e86\u5427\uff01\u4e0b\u6b21\u6211\u4f1a\u957f\u5f97\u6bd4\u5750\u9a91\u5c0f\u7f8a\u8fd8\u9ad8\uff01",
                                "\u770b\u89c1\u4e86\u5417\uff1f\u9752\u8349\u53ea\u8981\u8fce\u7740\u98ce\uff0c\u4e5f\u80fd\u4e00\u53e3\u6c14\u51b2\u5230\u7ec8\u70b9\uff01",
                                "Hey! Photosynthesis complete and energy full! Let's have a lively battle!",
                                "Whoa, you grow way too fast! Next time I'll grow taller than Skiddo!",
                                "See that? Grass facing the wind can charge all the way to the finish!")),
                encounter(Gym.GHOST, 1, true,
                        actor("ghost_1a", "\u5927\u5409", "Daji", -150, 59, 38,
                                "\u5927\u5409\u5927\u5229\uff0c\u4eca\u665a\u2026\u2026\u54b3\uff0c\u4eca\u665a\u9002\u5408\u53cc\u6253\uff01\u4f60\u53ef\u522b\u88ab\u8eab\u540e\u7684\u5f71\u5b50\u5413\u5230\u5662\u3002",
                                "\u54ce\u5440\uff0c\u5409\u5146\u8dd1\u5230\u4f60\u90a3\u8fb9\u53bb\u4e86\u3002\u4f60\u7684\u80c6\u91cf\u771f\u4e0d\u8d56\u561b\uff01",
                                "\u5f71\u5b50\u66ff\u6211\u770b\u89c1\u5566\u2014\u2014\u4f60\u521a\u624d\u72b9\u8c6b\u4e86\u4e00\u5c0f\u4e0b\uff0c\u5bf9\u4e0d\u5bf9\uff1f",
                                "Great luck tonight... Ahem, tonight is perfect for a Double Battle! Don't let your shadow scare you.",
                                "Oh, the good omen went to your side. You've got real nerve!",
                                "The shadows saw it for me. You hesitated for just a moment, didn't you?"),
                        actor("ghost_1b", "\u5927\u5229", "Dali", -151, 59, 38,
                                "\u5618\u2026\u2026\u70db\u706b\u6447\u4e00\u4e0b\uff0c\u5c31\u4ee3\u8868\u6709\u5ba2\u4eba\u6765\u4e86\u3002\u5b83\u5df2\u7ecf\u8bb0\u4f4f\u4f60\u7684\u6c14\u606f\u55bd\u3002",
                                "\u8fde\u5e7d\u7075\u7684\u5c0f\u628a\u620f\u90fd\u9a97\u4e0d\u8fc7\u4f60\u3002\u771f\u662f\u4e2a\u9ebb\u70e6\u7684\u5ba2\u4eba\u5440\u3002",
                                "\u542c\uff0c\u70db\u5149\u7075\u5728\u7b11\u5462\u3002\u4e0b\u4e00\u6b21\u53ef\u522b\u8ddf\u7740\u9b3c\u706b\u4e71\u8d70\u5566\u3002",
                                "Shh... when the candle flickers, a guest has arrived. It already remembers your scent.",
                                "Even a Ghost-type trick couldn't fool you. What a troublesome guest.",
                                "Listen, Litwick is laughing. Next time, don't wander after every will-o'-the-wisp.")),
                encounter(Gym.GHOST, 2, true,
                        actor("ghost_2a", "\u5168\u5bb6", "Quanjia", -184, 53, -36,
                                "\u6211\u4eec\u5168\u5bb6\u90fd\u7231\u5e7d\u7075\u5b9d\u53ef\u68a6\uff01\u5e73\u5b89\uff0c\u4eca\u5929\u4e5f\u7ed9\u6311\u6218\u8005\u7559\u4e2a\u96be\u5fd8\u7684\u56de\u5fc6\u5427\uff01",
                                "\u597d\u7cbe\u5f69\uff01\u56de\u5bb6\u4ee5\u540e\uff0c\u6211\u4e00\u5b9a\u8981\u628a\u8fd9\u573a\u5bf9\u6218\u8bb2\u7ed9\u5168\u5bb6\u542c\u3002",
                                "\u5e7d\u7075\u5b9d\u53ef\u68a6\u770b\u7740\u5413\u4eba\uff0c\u76f8\u5904\u4e45\u4e86\u53ef\u662f\u6700\u53ef\u9760\u7684\u5bb6\u4eba\uff01",
                                "My whole family loves Ghost Pokemon! Ping'an, let's give this challenger a lasting memory!",
                                "Wonderful! I'll tell my whole family about this battle when I get home.",
                                "Ghost Pokemon look scary, but once you know them, they're the most dependable family!"),
                        actor("ghost_2b", "\u5e73\u5b89", "Ping'an", -184, 53, -35,
                                "\u653e\u5fc3\uff0c\u6211\u4eec\u53ea\u4f1a\u5413\u4f60\u4e00\u5c0f\u8df3\u2026\u2026\u5927\u6982\u5427\uff1f\u591c\u5de1\u7075\uff0c\u51c6\u5907\uff01",
                                "\u4f60\u8fde\u98d8\u98d8\u7403\u7684\u8282\u594f\u90fd\u6293\u4f4f\u4e86\u3002\u770b\u6765\u5e73\u5b89\u8fc7\u5173\u7684\u662f\u4f60\u5462\u3002",
                                "\u547c\u547c\uff0c\u865a\u60ca\u4e00\u573a\uff01\u4e0d\u8fc7\u8d25\u5317\u7684\u6ecb\u5473\uff0c\u5e94\u8be5\u4f1a\u8bb0\u5f97\u5f88\u6e05\u695a\u5427\uff1f",
                                "Relax, we'll only give you a tiny fright... probably. Duskull, ready!",
                                "You even caught Drifloon's rhythm. Looks like you're the one safely through.",
                                "Hee hee, only a scare! But you'll remember the taste of defeat clearly, won't you?")),
                encounter(Gym.ICE, 1, false,
                        actor("ice_1", "\u9a6c\u62c9\u677e", "Marathon", -122, 57, 132,
                                "\u51b0\u9762\u4e0a\u7684\u957f\u8dd1\uff0c\u6700\u91cd\u8981\u7684\u4e0d\u662f\u5feb\uff0c\u800c\u662f\u6bcf\u4e00\u6b65\u90fd\u7ad9\u7a33\u3002\u8ddf\u5f97\u4e0a\u6211\u7684\u8282\u594f\u5417\uff1f",
                                "\u547c\u2026\u2026\u4f60\u4e0d\u4ec5\u8ddf\u4e0a\u4e86\uff0c\u8fd8\u5728\u6700\u540e\u51b2\u4e86\u8fc7\u53bb\u3002\u6f02\u4eae\uff01",
                                "\u522b\u6025\u7740\u51b2\u523a\u3002\u80fd\u5728\u4e25\u5bd2\u91cc\u575a\u6301\u5230\u5e95\uff0c\u624d\u7b97\u771f\u6b63\u7684\u5f3a\u8005\u3002",
                                "On an icy marathon, speed matters less than steady footing. Can you keep my pace?",
                                "Whew... you kept up, then sprinted past at the end. Beautiful!",
                                "Don't rush the sprint. Enduring the cold to the finish is true strength.")),
                encounter(Gym.ICE, 2, true,
                        actor("ice_2a", "\u4e54\u4e50\u5179", "Jolez", -148, 58, 117,
                                "\u96ea\u4e00\u843d\u4e0b\uff0c\u821e\u53f0\u5c31\u51c6\u5907\u597d\u4e86\uff01\u96f7\u78a7\uff0c\u8ba9\u4ed6\u4eec\u770b\u770b\u6211\u4eec\u7684\u96ea\u5929\u914d\u5408\uff01",
                                "\u597d\u5389\u5bb3\uff0c\u4f60\u5728\u98ce\u96ea\u91cc\u4e5f\u6ca1\u770b\u6f0f\u6211\u4eec\u7684\u52a8\u4f5c\u3002",
                                "\u964d\u96ea\u5df2\u7ecf\u5f00\u59cb\u5566\uff01\u5728\u6211\u4eec\u7684\u821e\u53f0\u4e0a\uff0c\u53ef\u522b\u51bb\u5f97\u5fd8\u4e86\u6307\u6325\u5662\uff01",
                                "Once snow falls, the stage is ready! Leibi, let's show them our snow teamwork!",
                                "Amazing. You didn't miss a move, even in the blizzard.",
                                "The snowfall has begun! Don't freeze and forget your commands on our stage!"),
                        actor("ice_2b", "\u96f7\u78a7", "Leibi", -148, 58, 116,
                                "\u660e\u767d\uff01\u7a7f\u5c71\u738b\u4f1a\u4e58\u7740\u96ea\u52bf\u8fdb\u653b\u3002\u53cc\u6253\u53ef\u8981\u540c\u65f6\u770b\u597d\u4e24\u8fb9\uff01",
                                "\u6211\u4eec\u7684\u96ea\u52bf\u88ab\u4f60\u53cd\u8fc7\u6765\u5229\u7528\u4e86\u2026\u2026\u8fd9\u5224\u65ad\u771f\u591f\u51b7\u9759\u3002",
                                "\u53ea\u76ef\u7740\u4e00\u4e2a\u65b9\u5411\uff0c\u5c31\u4f1a\u88ab\u51b0\u9525\u4ece\u53e6\u4e00\u8fb9\u8ffd\u4e0a\u5662\uff01",
                                "Understood! Sandslash will ride the snow. In Doubles, watch both sides!",
                                "You turned our own snowfall against us... what cool judgment.",
                                "Watch only one direction, and Icicle Spear catches you from the other!")),
                encounter(Gym.GROUND, 1, false,
                        actor("ground_1", "\u542f\u706b", "Qihuo", -19, 49, 141,
                                "\u5730\u5e95\u7684\u706b\u8109\u4f1a\u63a8\u52a8\u5ca9\u5c42\uff0c\u5927\u5730\u4ece\u6765\u4e0d\u662f\u9759\u6b62\u7684\u3002\u51c6\u5907\u627f\u53d7\u9707\u52a8\u5427\uff01",
                                "\u4f60\u5728\u9707\u52a8\u4e2d\u8fd8\u7ad9\u5f97\u8fd9\u4e48\u7a33\u2026\u2026\u8fd9\u4efd\u6839\u57fa\uff0c\u6211\u670d\u6c14\u3002",
                                "\u811a\u4e0b\u7684\u53d8\u5316\u4e5f\u8981\u7559\u5fc3\u3002\u8bfb\u61c2\u5927\u5730\uff0c\u624d\u80fd\u8bfb\u61c2\u6218\u5c40\u3002",
                                "Fire veins below push the strata; the earth is never still. Brace for the tremor!",
                                "You stood firm through the shaking... I respect that foundation.",
                                "Mind the changes below. Read the earth, and you can read the battle.")),
                encounter(Gym.GROUND, 2, false,
                        actor("ground_2", "\u77f3\u738b", "Shiwang", -32, 49, 157,
                                "\u5ca9\u77f3\u6446\u5728\u5730\u9762\u4e0a\u53ea\u662f\u77f3\u5934\uff0c\u6446\u8fdb\u6b63\u786e\u7684\u4f4d\u7f6e\u5c31\u662f\u9635\u5730\u3002\u6765\u7834\u6211\u7684\u9635\u5427\uff01",
                                "\u597d\u4e00\u624b\uff01\u9677\u9631\u3001\u9635\u5730\u3001\u9000\u8def\uff0c\u5168\u88ab\u4f60\u9010\u4e00\u770b\u7a7f\u4e86\u3002",
                                "\u6218\u6597\u4e0d\u662f\u53ea\u5f80\u524d\u51b2\u3002\u5148\u5360\u4f4f\u811a\u4e0b\uff0c\u80dc\u8d1f\u5c31\u6709\u4e86\u4e00\u534a\u3002",
                                "A rock on the ground is only a rock; in the right place, it's a position. Break my formation!",
                                "Well played! You saw through every trap, position, and retreat.",
                                "Battle isn't only charging ahead. Secure your ground, and victory is half won.")),
                encounter(Gym.GROUND, 3, false,
                        actor("ground_3", "\u9f99\u5927\u7237", "Old Long", 6, 50, 160,
                                "\u5e74\u8f7b\u4eba\uff0c\u6c99\u66b4\u91cc\u7684\u8def\u53ef\u4e0d\u597d\u8ba4\u3002\u8ba9\u5927\u7237\u770b\u770b\uff0c\u4f60\u4f1a\u4e0d\u4f1a\u88ab\u98ce\u6c99\u5e26\u504f\uff01",
                                "\u54c8\u54c8\u54c8\uff0c\u597d\u773c\u529b\u3001\u597d\u80c6\u91cf\uff01\u6c99\u5b50\u906e\u5f97\u4f4f\u8def\uff0c\u53ef\u906e\u4e0d\u4f4f\u4f60\u7684\u5224\u65ad\u3002",
                                "\u522b\u8ddf\u6c99\u66b4\u786c\u9876\u3002\u987a\u7740\u98ce\u627e\u673a\u4f1a\uff0c\u8fd9\u4e5f\u662f\u8001\u8bad\u7ec3\u5e08\u7684\u7ecf\u9a8c\u3002",
                                "Young Trainer, roads are hard to read in a sandstorm. Let's see if the wind leads you astray!",
                                "Ha ha! Sharp eyes and fine courage! Sand can hide the road, but not your judgment.",
                                "Don't fight a sandstorm head-on. Follow the wind and find your chance. That's old Trainer wisdom.")),
                encounter(Gym.FIRE, 1, false,
                        actor("fire_1", "\u706b\u9e21\u9762", "Huojimian", 124, 56, 120,
                                "\u8fa3\u5ea6\u62c9\u6ee1\uff0c\u6597\u5fd7\u70b9\u71c3\uff01\u6211\u7684\u706b\u7130\u53ef\u662f\u4f1a\u8d8a\u70e7\u8d8a\u65fa\u7684\uff01",
                                "\u597d\u70eb\u7684\u53cd\u51fb\uff01\u8fd9\u6b21\u662f\u6211\u7684\u6597\u5fd7\u5148\u88ab\u4f60\u716e\u6cb8\u5566\uff01",
                                "\u547c\u2014\u2014\u591f\u8fa3\u5427\uff1f\u706b\u7cfb\u5bf9\u6218\u5c31\u8981\u4e00\u53e3\u6c14\u71c3\u5230\u6700\u540e\uff01",
                                "Heat at maximum, fighting spirit ignited! My flames only burn brighter!",
                                "What a scorching comeback! This time you brought my spirit to a boil first!",
                                "Whew, spicy enough? A Fire battle should burn all the way to the end!")),
                encounter(Gym.FIRE, 2, false,
                        actor("fire_2", "\u6253\u706b\u673a", "Lighter", 124, 59, 149,
                                "\u4e00\u70b9\u706b\u661f\u5c31\u591f\u4e86\u3002\u53ea\u8981\u6293\u4f4f\u673a\u4f1a\uff0c\u6574\u573a\u5bf9\u6218\u90fd\u4f1a\u70e7\u8d77\u6765\uff01",
                                "\u6211\u7684\u706b\u661f\u88ab\u4f60\u6309\u4f4f\u4e86\u3002\u4f60\u5904\u7406\u673a\u4f1a\u7684\u901f\u5ea6\u771f\u5feb\u3002",
                                "\u770b\u89c1\u7834\u7efd\u4e86\u5417\uff1f\u556a\u2014\u2014\u70b9\u706b\uff01\u80dc\u8d1f\u5c31\u662f\u8fd9\u4e48\u70e7\u8d77\u6765\u7684\u3002",
                                "One spark is enough. Catch the chance, and the whole battle catches fire!",
                                "You snuffed out my spark. You handle openings fast.",
                                "See the opening? Snap, ignition! That's how a battle catches fire.")),
                encounter(Gym.FIRE, 3, true,
                        actor("fire_3a", "\u5708\u7c73", "Quanmi", 100, 57, 143,
                                "\u592a\u9633\u5347\u8d77\u6765\u5566\uff01\u7206\u7c73\uff0c\u8d81\u70ed\u628a\u6211\u4eec\u7684\u53cc\u6253\u6218\u672f\u7aef\u4e0a\u6765\uff01",
                                "\u592a\u9633\u8fd8\u5728\uff0c\u6211\u4eec\u7684\u653b\u52bf\u5374\u88ab\u4f60\u6321\u4f4f\u4e86\u3002\u771f\u8000\u773c\u554a\uff01",
                                "\u65e5\u7167\u3001\u70ed\u98ce\u3001\u5f7c\u6b64\u63a9\u62a4\u2014\u2014\u8fd9\u4efd\u706b\u5019\u521a\u521a\u597d\uff01",
                                "The sun is up! Baomi, serve our Double Battle strategy while it's hot!",
                                "The sun still shines, yet you stopped our offense. Dazzling!",
                                "Sunlight, Heat Wave, and mutual cover. The temperature is just right!"),
                        actor("fire_3b", "\u7206\u7c73", "Baomi", 99, 57, 143,
                                "\u6536\u5230\uff01\u706b\u529b\u7ffb\u500d\uff0c\u914d\u5408\u4e5f\u7ffb\u500d\uff01\u6311\u6218\u8005\uff0c\u5c0f\u5fc3\u522b\u88ab\u5305\u56f4\u5566\uff01",
                                "\u5c45\u7136\u4ece\u6211\u4eec\u7684\u706b\u529b\u7f51\u91cc\u51b2\u51fa\u6765\u4e86\u2026\u2026\u8fd9\u4e5f\u592a\u71c3\u4e86\u5427\uff01",
                                "\u53cc\u500d\u706b\u529b\u5df2\u7ecf\u9501\u5b9a\uff01\u73b0\u5728\u8ba4\u8f93\uff0c\u8fd8\u80fd\u5c11\u70e4\u4e00\u4f1a\u513f\u5662\uff01",
                                "Roger! Double firepower, double teamwork! Challenger, don't get surrounded!",
                                "You broke through our net of fire... that was blazing!",
                                "Double firepower locked on! Surrender now and spend less time roasting!")),
                encounter(Gym.FIRE, 4, true,
                        actor("fire_4a", "\u70e7\u4f24", "Burn", 143, 58, 141,
                                "\u901f\u5ea6\u5c31\u662f\u706b\u7130\u7684\u547c\u5438\uff01\u707c\u4f24\uff0c\u8ddf\u4e0a\u6211\u7684\u987a\u98ce\uff01",
                                "\u8fde\u987a\u98ce\u90fd\u8ffd\u4e0d\u4e0a\u4f60\u2026\u2026\u4f60\u7684\u6307\u6325\u6bd4\u706b\u820c\u8fd8\u5feb\uff01",
                                "\u4e00\u65e6\u62a2\u5230\u5148\u624b\uff0c\u6211\u4eec\u7684\u706b\u7130\u5c31\u4e0d\u4f1a\u7ed9\u4f60\u5598\u606f\u7684\u7a7a\u9699\uff01",
                                "Speed is the breath of flame! Scorch, follow my Tailwind!",
                                "Even Tailwind couldn't catch you... your commands move faster than flame!",
                                "Once we take initiative, our flames leave no room to breathe!"),
                        actor("fire_4b", "\u707c\u4f24", "Scorch", 143, 58, 142,
                                "\u6ca1\u95ee\u9898\uff01\u91cd\u51fb\u4ea4\u7ed9\u6211\u3002\u6211\u4eec\u7684\u706b\u7130\uff0c\u53ef\u4e0d\u662f\u9760\u82b1\u62db\u624d\u70e7\u5f97\u65fa\uff01",
                                "\u6f02\u4eae\u2026\u2026\u6b63\u9762\u63a5\u4e0b\u6211\u4eec\u7684\u731b\u653b\uff0c\u8fd8\u80fd\u6293\u4f4f\u53cd\u51fb\u673a\u4f1a\u3002",
                                "\u98ce\u52a9\u706b\u52bf\uff0c\u706b\u501f\u98ce\u5a01\uff01\u8fd9\u5c31\u662f\u5361\u65af\u5170\u5a1c\u9053\u9986\u7684\u70ed\u8840\u53cc\u6253\uff01",
                                "No problem! Leave the heavy hits to me. Our flames don't need tricks to blaze!",
                                "Beautiful... you met our assault head-on and still found a counterattack.",
                                "Wind feeds flame, and flame rides wind! That's Kaslana Gym's fiery Doubles!")),
                encounter(Gym.DARK, 1, false,
                        actor("dark_1", "\u6c7d\u6c34", "Soda", 129, 61, -10,
                                "\u7ad9\u4f4f\u3002\u5927\u5c0f\u59d0\u60f3\u600e\u4e48\u73a9\u662f\u5979\u7684\u81ea\u7531\uff0c\u4f46\u964c\u751f\u8bad\u7ec3\u5e08\u5fc5\u987b\u5148\u7531\u6211\u4eec\u8fc7\u76ee\u3002",
                                "\u2026\u2026\u5408\u683c\u3002\u81f3\u5c11\u4f60\u4e0d\u662f\u53ea\u4f1a\u8bf4\u5927\u8bdd\u7684\u53ef\u7591\u4eba\u7269\u3002",
                                "\u8fde\u7b2c\u4e00\u9053\u9632\u7ebf\u90fd\u8fc7\u4e0d\u4e86\uff0c\u5c31\u522b\u53bb\u6253\u6270\u5927\u5c0f\u59d0\u7684\u5174\u81f4\u4e86\u3002",
                                "Halt. The young lady may amuse herself as she pleases, but strangers must pass our inspection.",
                                "...Approved. At least you're not a suspicious braggart.",
                                "If you cannot pass the first line of defense, do not spoil the young lady's fun.")),
                encounter(Gym.DARK, 2, false,
                        actor("dark_2", "\u66f2\u5947", "Cookie", 140, 61, 18,
                                "\u6211\u662f\u5949\u5bb6\u65cf\u4e4b\u547d\u7167\u770b\u5927\u5c0f\u59d0\u7684\u3002\u5148\u8bf4\u597d\uff0c\u793c\u4eea\u68c0\u67e5\u4e5f\u5305\u62ec\u5bf9\u6218\u793c\u4eea\u3002",
                                "\u8fdb\u9000\u5f97\u4f53\uff0c\u6307\u6325\u679c\u65ad\u3002\u55ef\uff0c\u6211\u4f1a\u5982\u5b9e\u5411\u5bb6\u91cc\u6c47\u62a5\u3002",
                                "\u83bd\u649e\u53c8\u5931\u793c\u3002\u8fd9\u6837\u7684\u8bad\u7ec3\u5e08\uff0c\u53ef\u6ca1\u6709\u8d44\u683c\u9760\u8fd1\u5927\u5c0f\u59d0\u3002",
                                "The family entrusted me with the young lady. Battle etiquette is part of my inspection.",
                                "Proper restraint and decisive commands. I shall report honestly to the family.",
                                "Reckless and rude. Such a Trainer has no right to approach the young lady.")),
                encounter(Gym.DARK, 3, false,
                        actor("dark_3", "\u8349\u8393", "Strawberry", 125, 61, 25,
                                "\u563b\u563b\uff0c\u5927\u5c0f\u59d0\u559c\u6b22\u6076\u4f5c\u5267\uff0c\u6211\u4eec\u5f53\u7136\u8981\u628a\u9677\u9631\u51c6\u5907\u5f97\u6f02\u6f02\u4eae\u4eae\u3002\u731c\u731c\u7b2c\u4e00\u6b65\u5728\u54ea\u91cc\uff1f",
                                "\u5168\u88ab\u4f60\u62c6\u6389\u5566\uff01\u96be\u602a\u5927\u5c0f\u59d0\u4f1a\u5bf9\u4f60\u8fd9\u6837\u7684\u6311\u6218\u8005\u611f\u5174\u8da3\u3002",
                                "\u8e29\u4e2d\u4e86\u3001\u8e29\u4e2d\u4e86\uff01\u6076\u7cfb\u5bf9\u6218\u53ef\u4e0d\u4f1a\u628a\u8ba1\u5212\u5199\u5728\u8138\u4e0a\u5662\u3002",
                                "Hee hee. The young lady loves tricks, so we prepare beautiful traps. Guess where the first step is?",
                                "You dismantled every one! No wonder a challenger like you interests the young lady.",
                                "You stepped in it! Dark-type battles never wear their plans on their faces.")),
                encounter(Gym.DARK, 4, false,
                        actor("dark_4", "\u84dd\u8393", "Blueberry", 158, 61, 29,
                                "\u5927\u5c0f\u59d0\u5634\u4e0a\u4e0d\u8bf4\uff0c\u5bb6\u91cc\u5374\u90fd\u77e5\u9053\u5979\u8dd1\u6765\u4e86\u8fd9\u91cc\u3002\u60f3\u89c1\u5979\uff0c\u5c31\u62ff\u51fa\u8ba9\u6211\u4eec\u653e\u5fc3\u7684\u5b9e\u529b\u3002",
                                "\u6211\u660e\u767d\u4e86\u3002\u4f60\u6709\u4fdd\u62a4\u4f19\u4f34\u3001\u4e5f\u6709\u627f\u62c5\u80dc\u8d1f\u7684\u80fd\u529b\u3002\u8bf7\u7ee7\u7eed\u524d\u8fdb\u3002",
                                "\u529b\u91cf\u4e0d\u662f\u901e\u5f3a\u3002\u8fde\u4f19\u4f34\u90fd\u7167\u987e\u4e0d\u597d\uff0c\u6211\u4eec\u4e0d\u4f1a\u8ba9\u4f60\u63a5\u8fd1\u5927\u5c0f\u59d0\u3002",
                                "The young lady says nothing, but the family knows she came here. Show strength that puts us at ease.",
                                "I understand. You can protect your partners and bear the result. Please proceed.",
                                "Strength is not bravado. If you cannot care for your partners, we won't let you near her.")),
                encounter(Gym.DARK, 5, false,
                        actor("dark_5", "\u9ed1\u8393", "Blackberry", 154, 65, -19,
                                "\u6211\u662f\u6700\u540e\u4e00\u9053\u62a4\u536b\u3002\u5373\u4f7f\u5927\u5c0f\u59d0\u5acc\u6211\u4eec\u591a\u7ba1\u95f2\u4e8b\uff0c\u5bb6\u65cf\u7684\u804c\u8d23\u4e5f\u4e0d\u80fd\u8ba9\u6b65\u3002\u62d4\u51fa\u4f60\u7684\u738b\u724c\u5427\u3002",
                                "\u7cbe\u5f69\u3002\u82e5\u662f\u4f60\uff0c\u6216\u8bb8\u771f\u80fd\u966a\u5927\u5c0f\u59d0\u5b8c\u6210\u4e00\u573a\u5c3d\u5174\u7684\u5bf9\u6218\u3002",
                                "\u5230\u6b64\u4e3a\u6b62\u3002\u5927\u5c0f\u59d0\u9700\u8981\u7684\u662f\u597d\u5bf9\u624b\uff0c\u4e0d\u662f\u53ea\u9760\u7a00\u6709\u5b9d\u53ef\u68a6\u6491\u573a\u9762\u7684\u4eba\u3002",
                                "I am the final guard. Even if she calls us meddlesome, family duty does not yield. Show your ace.",
                                "Splendid. You may truly give the young lady the battle she desires.",
                                "This is the end. She needs a worthy opponent, not someone propped up by rare Pokemon.")),
                encounter(Gym.ELECTRIC, 1, true,
                        actor("electric_1a", "\u9aa1\u7acb\u63a7", "Luolikong", 96, 57, -110,
                                "\u7535\u8def\u63a5\u901a\uff01\u6211\u8d1f\u8d23\u94fa\u8bbe\u7535\u7f51\uff0c\u6d1b\u5229\u63a7\u8d1f\u8d23\u8f93\u51fa\u3002\u53cc\u4eba\u7cfb\u7edf\u5f00\u59cb\u8fd0\u8f6c\uff01",
                                "\u7cfb\u7edf\u8fc7\u8f7d\u2026\u2026\u4f60\u7684\u6307\u6325\u628a\u6211\u4eec\u7684\u56de\u8def\u5b8c\u5168\u6253\u4e71\u4e86\u3002",
                                "\u6355\u6349\u5b8c\u6210\uff01\u4e00\u65e6\u843d\u8fdb\u7535\u7f51\uff0c\u518d\u5feb\u7684\u5b9d\u53ef\u68a6\u4e5f\u8dd1\u4e0d\u6389\uff01",
                                "Circuit connected! I lay the web, Luolikong supplies output. Two-person system online!",
                                "System overload... your commands scrambled our entire circuit.",
                                "Capture complete! Once caught in the web, no Pokemon outruns us!"),
                        actor("electric_1b", "\u6d1b\u5229\u63a7", "Lolikong", 97, 57, -110,
                                "\u8f93\u51fa\u7a33\u5b9a\uff01\u98de\u884c\u7ebf\u8def\u4e5f\u5df2\u5c31\u4f4d\u3002\u6311\u6218\u8005\uff0c\u8bf7\u627f\u53d7\u6211\u4eec\u7684\u7ec4\u5408\u7535\u538b\uff01",
                                "\u7535\u538b\u88ab\u4f60\u5bfc\u8d70\u4e86\u3002\u770b\u6765\u4e34\u573a\u5e94\u53d8\u6a21\u5757\u8fd8\u5f97\u5347\u7ea7\u3002",
                                "\u7535\u6d41\u4e0e\u6c14\u6d41\u540c\u6b65\uff01\u6211\u4eec\u7684\u7ec4\u5408\uff0c\u53ef\u6ca1\u6709\u5b89\u5168\u6b7b\u89d2\uff01",
                                "Output stable! Aerial circuit ready. Challenger, withstand our combined voltage!",
                                "You redirected the voltage. Our adaptation module needs an upgrade.",
                                "Current and airflow synchronized! Our combination has no safe blind spot!")),
                encounter(Gym.ELECTRIC, 2, true,
                        actor("electric_2a", "\u8fc8\u514b\u5c14", "Michael", 111, 57, -104,
                                "\u8282\u62cd\u3001\u97f3\u91cf\u3001\u7535\u538b\u2014\u2014\u5168\u90e8\u63a8\u5230\u7ea2\u7ebf\uff01\u6770\u514b\u900a\uff0c\u6f14\u51fa\u5f00\u59cb\uff01",
                                "\u6f02\u4eae\u7684\u8fd4\u573a\uff01\u89c2\u4f17\u7684\u638c\u58f0\u2026\u2026\u597d\u5427\uff0c\u4eca\u5929\u90fd\u5c5e\u4e8e\u4f60\u3002",
                                "\u542c\u89c1\u4e86\u5417\uff1f\u8fd9\u5c31\u662f\u80dc\u5229\u7684\u7206\u97f3\u6ce2\uff01\u8fd8\u60f3\u518d\u6765\u4e00\u9996\u5417\uff1f",
                                "Beat, volume, voltage. Push them all to redline! Jackson, the show begins!",
                                "What an encore! The applause... all right, today it belongs to you.",
                                "Hear that? That's victory's Boomburst! Want another song?"),
                        actor("electric_2b", "\u6770\u514b\u900a", "Jackson", 111, 57, -105,
                                "\u4f4e\u97f3\u5df2\u7ecf\u5c31\u4f4d\u3002\u522b\u7728\u773c\uff0c\u4e0b\u4e00\u62cd\u4f1a\u548c\u5341\u4e07\u4f0f\u7279\u4e00\u8d77\u843d\u4e0b\uff01",
                                "\u8282\u594f\u88ab\u4f60\u62a2\u8d70\u4e86\u2026\u2026\u80fd\u5728\u566a\u97f3\u91cc\u4fdd\u6301\u5224\u65ad\uff0c\u4e86\u4e0d\u8d77\u3002",
                                "\u9ad8\u97f3\u6270\u4e71\u6ce8\u610f\uff0c\u4f4e\u97f3\u5c01\u4f4f\u9000\u8def\u3002\u8fd9\u5c31\u662f\u6211\u4eec\u7684\u53cc\u6253\u73b0\u573a\uff01",
                                "Bass is ready. Don't blink; the next beat lands with Thunderbolt!",
                                "You stole the rhythm... keeping judgment through the noise is impressive.",
                                "Treble distracts, bass closes escape. That's our live Double Battle!")),
                encounter(Gym.ELECTRIC, 3, true,
                        actor("electric_3a", "\u539a\u793c\u8c22", "Hou Lixie", 80, 59, -145,
                                "\u63a5\u5730\u5b8c\u6210\uff0c\u7535\u573a\u5c55\u5f00\uff01\u5367\u5f97\u53d1\uff0c\u6700\u7ec8\u6d4b\u8bd5\u53ef\u4e0d\u80fd\u9a6c\u864e\uff01",
                                "\u6570\u636e\u8bb0\u5f55\u5b8c\u6bd5\uff1a\u6311\u6218\u8005\u7684\u8f93\u51fa\u548c\u5224\u65ad\uff0c\u5168\u90e8\u8d85\u51fa\u9884\u6d4b\u503c\u3002",
                                "\u7535\u573a\u7a33\u5b9a\uff0c\u9632\u62a4\u5b8c\u597d\u3002\u4f60\u7684\u6311\u6218\u6570\u636e\u5c31\u5230\u8fd9\u91cc\u5566\uff01",
                                "Grounding complete, Electric Terrain deployed! Wodefa, no carelessness in the final test!",
                                "Data recorded: challenger output and judgment both exceeded projections.",
                                "Terrain stable, defenses intact. Your challenge data ends here!"),
                        actor("electric_3b", "\u5367\u5f97\u53d1", "Wodefa", 81, 59, -145,
                                "\u6536\u5230\uff01\u96f7\u4e18\u8d1f\u8d23\u62a2\u653b\uff0c\u540e\u6392\u8d1f\u8d23\u653e\u7535\u3002\u8ba9\u9986\u4e3b\u770b\u770b\u6211\u4eec\u7684\u6700\u9ad8\u7535\u538b\uff01",
                                "\u6700\u9ad8\u7535\u538b\u4e5f\u88ab\u4f60\u6b63\u9762\u63a5\u4f4f\u4e86\u2026\u2026\u8fd9\u573a\u6d4b\u8bd5\uff0c\u6ee1\u5206\u5f52\u4f60\u3002",
                                "\u80fd\u91cf\u4e0a\u5347\uff0c\u8f93\u51fa\u5c01\u9876\uff01\u60f3\u89c1\u9986\u4e3b\uff0c\u5c31\u5148\u7a81\u7834\u8fd9\u9053\u7535\u6d41\u5427\uff01",
                                "Received! Raichu opens, the back line discharges. Let's show the Leader our maximum voltage!",
                                "You took even maximum voltage head-on... full marks belong to you.",
                                "Energy rising, output capped! Break through this current if you want the Leader!"))
        );
    }
    
    /**
     * Builds the encounter id from gym path and slot, e.g. FIRE slot 3 gives "fire_3"; slots must
     * differ within a gym so ids stay unique. The actor list is an unmodifiable copy.
     */
    private static Encounter encounter(Gym gym, int slot, boolean doubles, Actor... actors) {
        return new Encounter(gym.path + "_" + slot, gym, slot, doubles, List.copyOf(Arrays.asList(actors)));
    }
    
    /**
     * Every actor gets yaw 0, so attendants and their battle trainers all face the same direction.
     */
    private static Actor actor(String id, String nameZh, String nameEn, int x, int y, int z,
                               String preZh, String winZh, String lossZh,
                               String preEn, String winEn, String lossEn) {
        return new Actor(id, nameZh, nameEn, new BlockPos(x, y, z), 0.0F,
                preZh, winZh, lossZh, preEn, winEn, lossEn);
    }
    
    /**
     * Per-gym data: the path used inside ids, the quest whose phases are checked, the leader's NPC
     * class, the leader name key, a level hint for trainers and bags, the Z-Move flag, and the
     * waiting and leader-blocked lines in both languages.
     */
    public enum Gym {
        /**
         * Rock is the only gym besides Grass with allowsZMoves false, so its attendant battles use
         * no advanced gimmicks.
         */
        ROCK("rock", "incandescentveritycore:chapter2_rock_gym",
                "incandescentveritycore:rock_gym_leader_1_gyms",
                "entity.incandescentveritycore.rock_gym_leader", 15, false,
                "\u5148\u53bb\u542c\u542c\u6307\u5f15\u8005\u7684\u8bf4\u660e\u5427\u3002\u7c7d\u5cb7\u9986\u4e3b\u5f88\u91cd\u89c6\u6311\u6218\u7684\u89c4\u77e9\uff0c\u6211\u4eec\u4e5f\u4e00\u6837\u3002",
                "Speak with the guide first. Leader ZiMin values the rules of a challenge, and so do we.",
                "\u5148\u522b\u6025\u7740\u6311\u6218\u6211\u3002\u5ca9\u5c42\u8981\u4e00\u5c42\u5c42\u8e0f\u7a33\u2014\u2014\u53bb\u8d62\u8fc7\u9986\u5185\u6240\u6709\u8bad\u7ec3\u5e08\uff0c\u518d\u7ad9\u5230\u6211\u9762\u524d\u3002",
                "Do not rush to challenge me. Cross every layer of stone: defeat all Gym Trainers, then stand before me."),
        GRASS("grass", "incandescentveritycore:chapter3_grass_gym",
                "incandescentveritycore:grass_gym_leader_1_gyms",
                "entity.incandescentveritycore.grass_gym_leader", 23, false,
                "\u8bf7\u5148\u542c\u6307\u5f15\u8005\u8bb2\u5b8c\u3002\u4e86\u89e3\u8fd9\u91cc\u7684\u751f\u6001\uff0c\u4e5f\u662f\u8349\u7cfb\u9053\u9986\u6311\u6218\u7684\u4e00\u90e8\u5206\u3002",
                "Please hear the guide out first. Understanding this place's ecology is part of the Grass Gym challenge.",
                "\u8fd8\u6ca1\u5230\u6536\u83b7\u7684\u65f6\u5019\u3002\u5148\u548c\u9986\u5185\u7684\u8bad\u7ec3\u5e08\u4eec\u4ea4\u6362\u7ecf\u9a8c\uff0c\u8ba9\u6bcf\u4e00\u573a\u5bf9\u6218\u90fd\u6210\u4e3a\u6210\u957f\u7684\u517b\u5206\u5427\u3002",
                "It is not harvest time yet. Battle every Trainer here and let each match nourish your growth."),
        /**
         * Ghost and every gym after it allow Z-Moves in attendant battles.
         */
        GHOST("ghost", "incandescentveritycore:chapter4_ghost_gym",
                "incandescentveritycore:ghost_gym_leader_2_gyms",
                "entity.incandescentveritycore.ghost_gym_leader", 27, true,
                "\u5618\u2026\u2026\u5148\u53bb\u627e\u6307\u5f15\u8005\u3002\u6ca1\u542c\u61c2\u89c4\u5219\u5c31\u4e71\u8d70\uff0c\u5c0f\u5fc3\u88ab\u5f71\u5b50\u5e26\u9519\u8def\u5662\u3002",
                "Shh... find the guide first. Wander without knowing the rules, and a shadow may lead you astray.",
                "\u5475\u5475\uff0c\u4f60\u8eab\u540e\u8fd8\u8ddf\u7740\u51e0\u9053\u6ca1\u89e3\u5f00\u7684\u5f71\u5b50\u5462\u3002\u5148\u8d62\u8fc7\u9986\u5185\u8bad\u7ec3\u5e08\uff0c\u518d\u6765\u627e\u6211\u5427\u3002",
                "Heh heh, a few unresolved shadows still follow you. Defeat the Gym Trainers, then return to me."),
        ICE("ice", "incandescentveritycore:chapter5_ice_gym",
                "incandescentveritycore:ice_gym_leader_1_gyms",
                "entity.incandescentveritycore.ice_gym_leader", 35, true,
                "\u5148\u542c\u6307\u5f15\u8005\u8bf4\u660e\u5427\u3002\u51b0\u9762\u770b\u7740\u5e73\u9759\uff0c\u89c4\u5219\u4e0d\u6e05\u695a\u65f6\u53ef\u662f\u5f88\u5bb9\u6613\u6ed1\u5012\u7684\u3002",
                "Listen to the guide first. Ice looks calm, but unclear rules make it easy to slip.",
                "\u4f60\u8fd8\u6ca1\u8d70\u5b8c\u9986\u5185\u7684\u51b0\u8def\u3002\u5148\u51fb\u8d25\u6240\u6709\u8bad\u7ec3\u5e08\u5427\u2026\u2026\u7b49\u811a\u6b65\u771f\u6b63\u7a33\u4e0b\u6765\uff0c\u6211\u4f1a\u5728\u8fd9\u91cc\u7b49\u4f60\u3002",
                "You have not crossed every icy path. Defeat all Trainers first... once your footing is steady, I will wait here."),
        GROUND("ground", "incandescentveritycore:chapter6_ground_gym",
                "incandescentveritycore:ground_gym_leader_1_gyms",
                "entity.incandescentveritycore.ground_gym_leader", 45, true,
                "\u5148\u53bb\u542c\u6307\u5f15\u8005\u8bf4\u5b8c\u3002\u60f3\u8d70\u5f97\u8fdc\uff0c\u5f97\u5148\u77e5\u9053\u811a\u4e0b\u8fd9\u7247\u5730\u662f\u4ec0\u4e48\u813e\u6c14\u3002",
                "Hear the guide out first. To travel far, learn the temperament of the ground beneath you.",
                "\u5730\u57fa\u8fd8\u6ca1\u6253\u5b8c\uff0c\u697c\u53ef\u4e0d\u80fd\u6025\u7740\u5c01\u9876\u3002\u5148\u6218\u80dc\u9986\u5185\u6240\u6709\u8bad\u7ec3\u5e08\uff0c\u518d\u6765\u548c\u6211\u8ba4\u771f\u8f83\u91cf\u3002",
                "The foundation is unfinished, so do not rush the roof. Defeat every Gym Trainer, then face me properly."),
        FIRE("fire", "incandescentveritycore:chapter7_fire_gym",
                "incandescentveritycore:fire_gym_leader_1_gyms",
                "entity.incandescentveritycore.fire_gym_leader", 52, true,
                "\u5148\u53bb\u542c\u6307\u5f15\u8005\u8bf4\u5b8c\uff01\u706b\u7130\u8981\u6709\u65b9\u5411\uff0c\u6311\u6218\u4e5f\u5f97\u5148\u5f04\u6e05\u89c4\u5219\uff01",
                "Hear the guide first! Flame needs direction, and a challenge needs clear rules!",
                "\u4f60\u7684\u706b\u5019\u8fd8\u5dee\u51e0\u573a\u5bf9\u6218\uff01\u628a\u9986\u5185\u6240\u6709\u8bad\u7ec3\u5e08\u90fd\u70b9\u71c3\u2014\u2014\u4e0d\uff0c\u662f\u51fb\u8d25\uff0c\u518d\u6765\u6311\u6218\u6211\uff01",
                "Your flame needs a few more battles! Ignite every Gym Trainer... I mean defeat them, then challenge me!"),
        /**
         * Dark also contains dark_5, whose presence lifts the gimmick rules to Z-Moves and Mega
         * Evolution for that encounter.
         */
        DARK("dark", "incandescentveritycore:chapter8_dark_gym",
                "incandescentveritycore:dark_gym_leader_1_gyms",
                "entity.incandescentveritycore.dark_gym_leader", 58, true,
                "\u5148\u53bb\u627e\u6307\u5f15\u8005\u5566\u3002\u8fde\u89c4\u5219\u90fd\u4e0d\u542c\u5c31\u4e71\u95ef\uff0c\u53ef\u662f\u6700\u5bb9\u6613\u6389\u8fdb\u5927\u5c0f\u59d0\u7684\u9677\u9631\u5662\u3002",
                "Find the guide first. Charging in without hearing the rules is the easiest way into the young lady's trap.",
                "\u5148\u522b\u6025\u7740\u6311\u6218\u6211\u3002\u9986\u5185\u8bad\u7ec3\u5e08\u7684\u8003\u9a8c\u8fd8\u6ca1\u6709\u5168\u90e8\u5b8c\u6210\uff0c\u7b49\u4f60\u51c6\u5907\u597d\u4ee5\u540e\u518d\u6765\u5427\uff01",
                "Please do not rush into challenging me. The Gym Trainer trials are not complete yet; come back once you are ready!"),
        ELECTRIC("electric", "incandescentveritycore:chapter9_electric_gym",
                "incandescentveritycore:electric_gym_leader_1_gyms",
                "entity.incandescentveritycore.electric_gym_leader", 65, true,
                "\u5148\u4e0e\u6307\u5f15\u8005\u786e\u8ba4\u6700\u540e\u4e00\u5ea7\u9053\u9986\u7684\u89c4\u5219\u3002\u7ebf\u8def\u68c0\u67e5\u5b8c\u6210\u524d\uff0c\u4e0d\u80fd\u63a5\u901a\u6311\u6218\u3002",
                "Confirm the final Gym's rules with the guide. The challenge cannot connect before circuit inspection.",
                "\u6311\u6218\u7ebf\u8def\u5c1a\u672a\u5168\u90e8\u63a5\u901a\u3002\u51fb\u8d25\u9986\u5185\u6240\u6709\u8bad\u7ec3\u5e08\uff0c\u8ba9\u6211\u786e\u8ba4\u4f60\u80fd\u627f\u53d7\u6700\u540e\u4e00\u9053\u96f7\u9e23\u3002",
                "The challenge circuit is not fully connected. Defeat every Gym Trainer and prove you can withstand the final thunder.");
        
        /**
         * Path segment used to build dialogue ids, say ids, translation keys and, through
         * Encounter ids, phase ids and flags.
         */
        private final String path;
        /**
         * Quest id passed to getActiveQuest and matched in getLeaderBlockedDialogueId.
         */
        private final String questId;
        /**
         * Leader NPC class, compared in byLeader with the NPC's class id.
         */
        private final ResourceLocation leaderClassId;
        private final String leaderNameKey;
        /**
         * Passed to the temporary trainer spawn and to randomBattleBag.
         */
        private final int levelHint;
        private final boolean allowsZMoves;
        private final String waitingZh;
        private final String waitingEn;
        private final String leaderBlockedZh;
        private final String leaderBlockedEn;

        Gym(String path, String questId, String leaderClassId, String leaderNameKey,
            int levelHint, boolean allowsZMoves, String waitingZh, String waitingEn,
            String leaderBlockedZh, String leaderBlockedEn) {
            // ResourceLocation.parse throws for a malformed id, which would fail enum
            // initialisation.
            this.path = path; this.questId = questId; this.leaderClassId = ResourceLocation.parse(leaderClassId);
            this.leaderNameKey = leaderNameKey; this.levelHint = levelHint;
            this.allowsZMoves = allowsZMoves;
            this.waitingZh = waitingZh; this.waitingEn = waitingEn;
            this.leaderBlockedZh = leaderBlockedZh; this.leaderBlockedEn = leaderBlockedEn;
        }

        public boolean allowsZMoves() { return allowsZMoves; }

        public int levelHint() { return levelHint; }

        /**
         * Finds the gym whose leader class matches the NPC's class, or null when the NPC or its
         * class is missing.
         */
        private static Gym byLeader(NPCEntity npc) {
            if (npc == null || npc.getNpc() == null) return null;
            for (Gym gym : values()) if (gym.leaderClassId.equals(npc.getNpc().getId())) return gym;
            return null;
        }
        /**
         * Example: path "ice" gives "incandescentveritycore:gym_minion_ice_waiting".
         */
        private String waitingDialogue() { return stringId("gym_minion_" + path + "_waiting"); }
        private String leaderBlockedDialogue() { return stringId("gym_minion_" + path + "_leader_blocked"); }
        private String waitingKey() {
            return "dialogue.incandescentveritycore.gym_minion." + path + ".waiting";
        }
        private String leaderBlockedKey() {
            return "dialogue.incandescentveritycore.gym_minion." + path + ".leader_blocked";
        }
    }
    
    /**
     * The three kinds of attendant lines; id is the middle part of say ids and key picks the
     * matching translation key.
     */
    private enum LineKind {
        PRE("pre"), PLAYER_WIN("player_win"), PLAYER_LOSS("player_loss");
        private final String id;
        LineKind(String id) { this.id = id; }
        private String key(Actor actor) {
            return switch (this) {
                case PRE -> actor.preKey();
                case PLAYER_WIN -> actor.winKey();
                case PLAYER_LOSS -> actor.lossKey();
            };
        }
    }
    
    /**
     * One group of attendants fought together. Every quest, dialogue and translation id is derived
     * from id, so for "rock_2" the phase is "defeat_rock_2_minions" and the flag is
     * "incandescentveritycore:defeated_rock_2_minions".
     */
    private record Encounter(String id, Gym gym, int slot, boolean isDouble, List<Actor> actors) {
        private String phaseId() { return "defeat_" + id + "_minions"; }
        /**
         * Same path as phaseId, but namespaced as a ResourceLocation; notifyCustom in finishBattle
         * sends it to complete the phase's objective.
         */
        private ResourceLocation objectiveId() { return CIVGymMinionSetup.id("defeat_" + id + "_minions"); }
        private String flag() { return stringId("defeated_" + id + "_minions"); }
        private String introDialogue() { return stringId("gym_minion_" + id + "_intro"); }
        private String playerWinDialogue() { return stringId("gym_minion_" + id + "_player_win"); }
        private String playerLossDialogue() { return stringId("gym_minion_" + id + "_player_loss"); }
        private String phaseNameKey() { return "quest.incandescentveritycore.gym_minion." + id + ".name"; }
        private String phaseDescriptionKey() { return "quest.incandescentveritycore.gym_minion." + id + ".description"; }
        private String phaseObjectiveKey() { return "quest.incandescentveritycore.gym_minion." + id + ".objective"; }
        private String markerKey() { return "marker.incandescentveritycore.gym_minion." + id; }
    }
    
    /**
     * Static data for one attendant: stored block position, facing, names and the three lines in
     * both languages; every translation key is derived from id.
     */
    private record Actor(String id, String nameZh, String nameEn, BlockPos pos, float yaw,
                         String preZh, String winZh, String lossZh,
                         String preEn, String winEn, String lossEn) {
        private String nameKey() { return "entity.incandescentveritycore.gym_minion." + id; }
        private String preKey() { return "dialogue.incandescentveritycore.gym_minion." + id + ".pre"; }
        private String winKey() { return "dialogue.incandescentveritycore.gym_minion." + id + ".player_win"; }
        private String lossKey() { return "dialogue.incandescentveritycore.gym_minion." + id + ".player_loss"; }
    }
    
    /**
     * clickedId may be null when the challenge came without an NPC; delay counts tickPlayer calls.
     */
    private record PendingBattle(String encounterId, UUID clickedId, int delay) {
    }
    /**
     * dialogueTargetId is the clicked actor, or the first dialogue actor when none was clicked.
     */
    private record ActiveBattle(String encounterId, UUID dialogueTargetId) {
    }

    /**
     * delay is the remaining wait before the first attempt; remaining is the total call budget.
     */
    private record PendingDialogue(String encounterId, UUID targetId, boolean playerWon, int delay,
                                   int remaining) {
        /**
         * delay stops at 0 while remaining keeps falling; tickPendingDialogue drops the record
         * once remaining is 0 or less.
         */
        private PendingDialogue tick() {
            return new PendingDialogue(encounterId, targetId, playerWon, Math.max(0, delay - 1), remaining - 1);
        }
    }
    
    /**
     * ResourceLocation in this mod's namespace, e.g. id("gym_minion") gives
     * incandescentveritycore:gym_minion.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore", path);
    }
    
    /**
     * Same namespaced form as a plain string, used for dialogue ids and quest flags.
     */
    private static String stringId(String path) {
        return "incandescentveritycore:" + path;
    }
    
    /**
     * Example: dialogueId("rock_2_pre_1") gives
     * "incandescentveritycore:gym_minion_line_rock_2_pre_1"; findSpeakerForSayId rebuilds ids in
     * exactly this form.
     */
    private static String dialogueId(String path) {
        return stringId("gym_minion_line_" + path);
    }
}
