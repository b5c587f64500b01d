package com.garlania.civ.quest.legendary;
import com.cobblemon.mod.common.api.events.battles.BattleFledEvent;
import com.cobblemon.mod.common.api.events.battles.BattleStartedEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.LegendaryStoryActorRole;
import com.garlania.civ.quest.CIVQuestEntityVisibility;
import com.garlania.civ.util.StoryEntityVisibility;
import com.garlania.civ.util.cobblemon.CobblemonPokemonUtils;
import com.garlania.civ.util.cobblemon.StoryTrainerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import org.arcadia.arc_quest.api.event.dialogue.DialogueEndedEvent;
import org.arcadia.arc_quest.api.event.dialogue.DialogueNodeStartedEvent;
import org.arcadia.arc_quest.api.event.quest.QuestPhaseActivatedEvent;

@EventBusSubscriber(modid = "incandescentveritycore")
public final class CIVLegendaryHoennCrisis {
    /**
     * Maps story trainers to the player who owns them. Every map here is keyed by player UUID and
     * is concurrent, so entries from different players never overwrite each other.
     */
    private static final Map<UUID, UUID> TRAINER_OWNERS = new ConcurrentHashMap<>();
    /**
     * Holds the last node started in a guarded sequence dialogue. Each new node overwrites it, so
     * when the dialogue ends it holds the final node reached.
     */
    private static final Map<UUID, ActiveDialogueNode> ACTIVE_SEQUENCE_DIALOGUE_NODES = new ConcurrentHashMap<>();
    /**
     * Holds the crisis context dialogue whose end should advance the context sequence. While the
     * sequence runs there is at most one per player.
     */
    private static final Map<UUID, String> ACTIVE_CRISIS_CONTEXT_DIALOGUES = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingBattle> PENDING_BATTLES = new ConcurrentHashMap<>();
    /**
     * Holds the game time after which a lost draconid battle may be tried again.
     */
    private static final Map<UUID, Long> DRACONID_RETRY_AFTER = new ConcurrentHashMap<>();

    /**
     * Returns null for any role outside this set, so callers must handle a missing dialogue.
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
     * Returns null for any role other than the three Sky Pillar draconids.
     */
    private static String draconidDialogue(LegendaryStoryActorRole role) {
        return switch (role) {
            case SKY_PILLAR_DRACONID_1 -> "incandescentveritycore:legendary_sky_draconid_1";
            case SKY_PILLAR_DRACONID_2 -> "incandescentveritycore:legendary_sky_draconid_2";
            case SKY_PILLAR_DRACONID_3 -> "incandescentveritycore:legendary_sky_draconid_3";
            default -> null;
        };
    }

    public static void onDialogueEnded(DialogueEndedEvent event) {
        ServerPlayer player = event.getPlayer();
        // Guarded sequences only advance when they ended on one of their terminal nodes
        if (isGuardedSequenceDialogue(event.getDialogueId())) {
            // The entry is removed whether or not the sequence advances, so a stale node never
            // carries into the next run. A mismatched id or a non-terminal final node means the
            // dialogue was left early, and nothing is queued.
            ActiveDialogueNode active = ACTIVE_SEQUENCE_DIALOGUE_NODES.remove(player.getUUID());
            if (active == null
                    || !event.getDialogueId().equals(active.dialogueId())
                    || !isGuardedSequenceTerminal(active.dialogueId(), active.nodeId())) {
                return;
            }
        }
        // This check comes before the switch. Only the context dialogue recorded as expected
        // continues the sequence. An unrelated or out-of-order context dialogue falls through and
        // does nothing, and with no entry the comparison with null is false.
        String expectedContextDialogue = ACTIVE_CRISIS_CONTEXT_DIALOGUES.get(player.getUUID());
        if (event.getDialogueId().equals(expectedContextDialogue)) {
            continueCrisisContextSequence(player, expectedContextDialogue);
            return;
        }
        // Each case moves the story one step by queueing the next actor's dialogue under the phase
        // it belongs to. Dialogue ids not listed here end without a follow-up.
        switch (event.getDialogueId()) {
            case "incandescentveritycore:legendary_marine_archie_after" -> {
                // Kyogre is hidden before Maxie's follow-up is queued.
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
            // The end of the depart dialogue starts the context sequence, which then completes
            // lapilaz_crisis itself.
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
            case "incandescentveritycore:legendary_balance_maxie" -> {
                // The villains retreat before Xiao Yao's dialogue is queued.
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
     * The order is sangbai, perarisu, huangmeng, arcadia, then xiao. Ending xiao completes
     * lapilaz_crisis.
     */
    private static void beginCrisisContextSequence(ServerPlayer player) {
        queueCrisisContextDialogue(player, LegendaryStoryActorRole.LAPILAZ_SANGBAI,
                "incandescentveritycore:legendary_crisis_context_sangbai");
    }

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
                // The two-argument remove clears the entry only if it still maps to this dialogue,
                // so a newer entry is left alone. The entry is cleared before the phase is
                // completed.
                ACTIVE_CRISIS_CONTEXT_DIALOGUES.remove(player.getUUID(), dialogueId);
                completePhase(player, "lapilaz_crisis");
            }
            // An id outside the chain clears the entry, which stops the sequence.
            default -> ACTIVE_CRISIS_CONTEXT_DIALOGUES.remove(player.getUUID(), dialogueId);
        }
    }

    private static void queueCrisisContextDialogue(
            ServerPlayer player,
            LegendaryStoryActorRole role,
            String dialogueId) {
        // The expected id is recorded before queueing so that this dialogue's end event is
        // recognised. Any earlier entry is replaced.
        ACTIVE_CRISIS_CONTEXT_DIALOGUES.put(player.getUUID(), dialogueId);
        queueDialogue(player, role, dialogueId, "lapilaz_crisis");
    }

    /**
     * Every node of a guarded sequence is recorded first. The remaining branches trigger scene
     * effects for particular nodes, and each returns once its dialogue has been matched.
     */
    @SubscribeEvent
    public static void onDialogueNodeStarted(DialogueNodeStartedEvent event) {
        ServerPlayer player = event.getPlayer();
        if (isGuardedSequenceDialogue(event.getDialogueId())) {
            ACTIVE_SEQUENCE_DIALOGUE_NODES.put(
                    player.getUUID(),
                    new ActiveDialogueNode(event.getDialogueId(), event.getNodeId()));
        }
        if ("incandescentveritycore:legendary_sky_rayquaza".equals(event.getDialogueId())) {
            if ("roar".equals(event.getNodeId())) {
                playDistantSceneCry(
                        player,
                        CobblemonPokemonUtils::isLegendarySkyPillarRayquaza,
                        "rayquaza");
            }
            return;
        }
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
        if ("incandescentveritycore:legendary_terra_maxie_intro".equals(event.getDialogueId())) {
            if ("roar".equals(event.getNodeId())) {
                playSceneCry(player, CobblemonPokemonUtils::isLegendaryTerraGroudon);
            } else if ("confused".equals(event.getNodeId())) {
                hideTerraGroudon(player);
            }
            return;
        }
        // Only marine_archie_after is left. Its roar node reveals Kyogre and its deny node hides
        // it again. The end of this dialogue also hides Kyogre.
        if (!"incandescentveritycore:legendary_marine_archie_after".equals(event.getDialogueId())) {
            return;
        }
        if ("roar".equals(event.getNodeId())) {
            revealMarineKyogre(player);
        } else if ("deny".equals(event.getNodeId())) {
            hideMarineKyogre(player);
        }
    }

    public static void onPhaseActivated(QuestPhaseActivatedEvent event) {
        // Events from other quests are ignored. The quest id is compared as a string.
        if (!"incandescentveritycore:legendary_rayquaza".equals(event.getQuestId().toString())) {
            return;
        }
        ServerPlayer player = event.getPlayer();
        if ("accept_weather_investigation".equals(event.getToPhaseId())) {
            resetForAcceptance(player);
        }
        // Reaching the Sky Pillar clears the departure, balance and battle flags so the later
        // scenes can play again. Draconid progress is synced before visibility is refreshed so
        // that the refresh sees it.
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
        if ("restore_balance".equals(event.getToPhaseId())) {
            // Lapilaz Rayquaza is shown again and its departed flag is cleared for the balance
            // scene.
            CIVPlayerDataManager.legendaryLapilazRayquazaDeparted.markFalse(player);
            CIVPlayerDataManager.displayLegendaryLapilazRayquaza.markTrue(player);
            CIVQuestEntityVisibility.refresh(player);
        }
        // Weather is synced for every phase change of this quest, not only the phases listed.
        syncWeather(player);
    }

    /**
     * Pending dialogue and battles run every tick. The scene and weather syncs run every 10 ticks
     * and the cries every 80 ticks. At 20 ticks per second that is every 0.5 s and every 4 s.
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
     * Mirrors the live encounter into the stored battle flag, but only during the two Rayquaza
     * phases.
     */
    private static void synchronizeRayquazaChallengeScene(ServerPlayer player) {
        if (!isTrackedPhase(player, "reach_sky_pillar", "resolve_rayquaza")) return;
        // The encounter counts as active only in resolve_rayquaza and only while an encounter
        // entity can be found.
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
        // A refresh is needed when the flag changed or when the stored display flag disagrees. For
        // example, the flag may say visible while the encounter is active, or hidden while it is
        // not.
        if (encounterActive != storedEncounterActive || sceneVisible == encounterActive) {
            CIVQuestEntityVisibility.refresh(player);
        }
    }

    public static boolean isTrainer(NPCEntity npc) {
        return trainerRole(npc) != null;
    }

    public static boolean isTrainerBattlePending(ServerPlayer player) {
        // A null player always has no pending battle.
        return player != null && PENDING_BATTLES.containsKey(player.getUUID());
    }

    public static boolean canStartTrainerBattle(BattleStartedEvent.Pre event, NPCEntity trainer) {
        // Only one-player battles against an owned trainer in the trainer's phase may start. A
        // draconid that is already defeated cannot be fought again.
        if (!isTrainer(trainer) || event.getBattle().getPlayers().size() != 1) return false;
        ServerPlayer player = event.getBattle().getPlayers().getFirst();
        if (!StoryTrainerUtils.isOwnedBy(TRAINER_OWNERS, player, trainer)) return false;
        LegendaryStoryActorRole role = trainerRole(trainer);
        return role != null && isTrackedPhase(player, trainerPhase(role))
                && (!role.isSkyPillarDraconid() || !isDraconidDefeated(player, role));
    }

    public static void handleTrainerBattleVictory(BattleVictoryEvent event) {
        NPCEntity trainer = StoryTrainerUtils.findNpcTrainer(
                event.getBattle().getActors(),
                CIVLegendaryHoennCrisis::isTrainer);
        if (trainer == null || event.getBattle().getPlayers().size() != 1) return;
        ServerPlayer player = event.getBattle().getPlayers().getFirst();
        if (!StoryTrainerUtils.isOwnedBy(TRAINER_OWNERS, player, trainer)) return;
        // The player has won if any winning actor lists the player's UUID.
        boolean won = event.getWinners().stream()
                .anyMatch(actor -> {
                    List<UUID> players = new ArrayList<>();
                    actor.getPlayerUUIDs().forEach(players::add);
                    return players.contains(player.getUUID());
                });
        finishTrainerBattle(player, trainer, won);
    }

    public static void handleTrainerBattleFled(BattleFledEvent event) {
        ServerPlayer player = event.getPlayer().getEntity();
        NPCEntity trainer = StoryTrainerUtils.findNpcTrainer(
                event.getBattle().getActors(),
                CIVLegendaryHoennCrisis::isTrainer);
        if (player != null && trainer != null && StoryTrainerUtils.isOwnedBy(TRAINER_OWNERS, player, trainer)) {
            // Fleeing is handled as a loss.
            finishTrainerBattle(player, trainer, false);
        }
    }

    private static void finishTrainerBattle(ServerPlayer player, NPCEntity trainer, boolean won) {
        // The role is read before the owned temporary trainers are discarded.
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
                // On a win the aftermath is prepared before Archie's after dialogue is queued.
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
            if (won) {
                // The defeat is recorded before the objective is notified and the defeated
                // dialogue is queued.
                markDraconidDefeated(player, role);
                CIVLegendaryQuestContent.notifyCustomObjective(player, "chain_5", "reach_sky_pillar",
                        draconidObjectiveSuffix(role));
                queueDialogue(player, role,
                        "incandescentveritycore:legendary_sky_draconid_defeated", "reach_sky_pillar");
            } else {
                // Lost draconid battles may be retried after a 100 tick cooldown
                DRACONID_RETRY_AFTER.put(player.getUUID(), player.serverLevel().getGameTime() + 100L);
            }
        }
    }

    public static boolean handlePokemonInteraction(ServerPlayer player, PokemonEntity pokemon) {
        if (!CobblemonPokemonUtils.isLegendarySkyPillarRayquaza(pokemon)) return false;
        // Returns true for a hidden Rayquaza so the interaction is consumed without starting any
        // dialogue.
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
        // In other phases the interaction is not handled here.
        return false;
    }

    public static boolean canStartLegendaryBattle(
            BattleStartedEvent.Pre event,
            PokemonEntity pokemon) {
        // Pokémon without a battle phase are not restricted.
        if (battlePhase(pokemon) == null) return true;
        if (event.getBattle().getPlayers().size() != 1) return false;
        ServerPlayer player = event.getBattle().getPlayers().getFirst();
        // A story legendary with no recorded owner can never be battled.
        return CobblemonPokemonUtils.getStoryBattleOwner(pokemon)
                .map(player.getUUID()::equals)
                .orElse(false);
    }

    public static void handleLegendaryBattleVictory(BattleVictoryEvent event) {
        PokemonEntity entity = findOwnedLegendaryBattleEntity(event);
        if (entity == null) return;
        // Runs for every player in the battle. The alive check inside means the entity is
        // discarded only once.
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

    private static void finishOwnedLegendaryBattle(ServerPlayer player, PokemonEntity entity) {
        // A null player returns before anything else, so the entity is not discarded.
        if (player == null) return;
        // The encounter flag is read before the entity is discarded.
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
     * Holds a dialogue id and the last node started within it.
     */
    private record ActiveDialogueNode(String dialogueId, String nodeId) {
    }

}
