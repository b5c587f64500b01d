package com.garlania.civ.quest.chapter10;

import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.AbstractChapter10ActorEntity;
import com.garlania.civ.entity.Chapter10ActorRole;
import com.garlania.civ.guide.CIVGuideUnlocks;
import com.garlania.civ.integration.rct.CIVLevelCapUnlockNotifier;
import com.garlania.civ.quest.CIVQuestDayWaitTimer;
import com.garlania.civ.quest.CIVQuestEntityVisibility;
import com.garlania.civ.quest.chapter2.CIVRockGymChapterSetup;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

/**
 * Elite Four chapter setup: chooses which dialogue an actor speaks, decides which
 * actors are visible to a player, and holds the helpers that start or finish battle
 * and reward steps.
 */
public final class CIVEliteFourChapterSetup {
    public static final String QUEST_ID = CIVEliteFourChapterSetup.id("chapter10_elite_four_champion");

    public static final String HOST_OPENING_DIALOGUE = CIVEliteFourChapterSetup.id("chapter10_host_opening");
    public static final String HOST_SELECTION_DIALOGUE = CIVEliteFourChapterSetup.id("chapter10_host_selection");
    public static final String HOST_COMPLETE_DIALOGUE = CIVEliteFourChapterSetup.id("chapter10_host_complete");
    public static final String RIVAL_INTRO_DIALOGUE = CIVEliteFourChapterSetup.id("chapter10_rival_intro");
    public static final String RIVAL_REMATCH_DIALOGUE = CIVEliteFourChapterSetup.id("chapter10_rival_rematch");
    public static final String RIVAL_AFTERMATH_DIALOGUE = CIVEliteFourChapterSetup.id("chapter10_rival_aftermath");
    public static final String END_PROFESSOR_OPENING_DIALOGUE = CIVEliteFourChapterSetup.id("chapter10_end_professor_opening");
    public static final String END_MERLIN_OPENING_DIALOGUE = CIVEliteFourChapterSetup.id("chapter10_end_merlin_opening");
    public static final String LEGEND_REMATCH_DIALOGUE = CIVEliteFourChapterSetup.id("chapter10_legend_rematch");
    public static final String MERLIN_REMATCH_DIALOGUE = CIVEliteFourChapterSetup.id("chapter10_merlin_rematch");
    public static final String END_DEBRIEF_DIALOGUE = CIVEliteFourChapterSetup.id("chapter10_end_debrief");
    public static final String CHAMPION_INTRO_DIALOGUE = CIVEliteFourChapterSetup.id("chapter10_champion_intro");
    public static final String CHAMPION_VICTORY_DIALOGUE = CIVEliteFourChapterSetup.id("chapter10_champion_victory");

    private static final String SHADOW_ELITE_1 = "shadow_elite_1";

    private static final String SHADOW_ELITE_2 = "shadow_elite_2";
    private static final String SHADOW_ELITE_3 = "shadow_elite_3";

    private static final ResourceLocation TM_HIDDEN_MACHINE = CIVEliteFourChapterSetup.itemId("tm_hidden_machine");

    private static final ResourceLocation RIVAL_PENDANT = ResourceLocation.fromNamespaceAndPath("mega_showdown", "likos_pendant");

    /**
     * Each player has at most one running battle, keyed by UUID. Its presence hides the actors
     * named in isBattleSceneHidden. It lives only in memory, unlike the selection stored in
     * chapter10_state.
     */
    private static final Map<UUID, CIVEliteFourChapterSetup.ActiveBattle> ACTIVE_BATTLES = new ConcurrentHashMap<>();

    /**
     * Each player maps to the elite whose victory dialogue is still pending. While present, the
     * host is hidden and that elite stays visible regardless of phase.
     */
    private static final Map<UUID, CIVEliteFourChapterSetup.Elite> ELITE_VICTORY_DIALOGUES = new ConcurrentHashMap<>();

    public static String getActorDialogueId(ServerPlayer player, Chapter10ActorRole role) {
        return switch (role) {
            // Phases are checked in order and the first active one wins. With none active, the
            // actor gives the default conversation.
            case HOST -> CIVEliteFourChapterSetup.isPhaseActive(player, "go_to_arena")
                    ? HOST_OPENING_DIALOGUE
                    : CIVEliteFourChapterSetup.isPhaseActive(player, "elite_four_challenge")
                    ? HOST_SELECTION_DIALOGUE
                    : CIVEliteFourChapterSetup.isPhaseActive(player, "elite_four_ceremony")
                    ? HOST_COMPLETE_DIALOGUE
                    : "incandescentveritycore:npc_default_conversation";
            case STEEL, DRAGON, PSYCHIC, FLYING -> eliteDialogue(player, CIVEliteFourChapterSetup.Elite.fromRole(role));
            case LOST_CASTLE_STEEL, LOST_CASTLE_DRAGON, LOST_CASTLE_PSYCHIC, LOST_CASTLE_FLYING -> getLostCastleEliteDialogueId(player, role);
            case OUTSKIRTS_XIAO -> CIVEliteFourChapterSetup.isPhaseActive(player, "meet_outskirts_xiao")
                    ? RIVAL_INTRO_DIALOGUE
                    : CIVEliteFourChapterSetup.isPhaseActive(player, "battle_rival")
                    ? RIVAL_REMATCH_DIALOGUE
                    : CIVEliteFourChapterSetup.isPhaseActive(player, "rival_aftermath")
                    ? RIVAL_AFTERMATH_DIALOGUE
                    : "incandescentveritycore:npc_default_conversation";
            // In legend_battle the light stone picks the line. With the stone, the professor
            // offers the rematch; without it, he gives the opening.
            case END_PROFESSOR -> CIVEliteFourChapterSetup.isPhaseActive(player, "end_debrief")
                    ? END_DEBRIEF_DIALOGUE
                    : CIVEliteFourChapterSetup.isPhaseActive(player, "legend_battle")
                    ? CIVPlayerDataManager.receivedChapter10LightStone.get(player) ? LEGEND_REMATCH_DIALOGUE : END_PROFESSOR_OPENING_DIALOGUE
                    : "incandescentveritycore:npc_default_conversation";
            case END_XIAO -> "incandescentveritycore:npc_default_conversation";
            // merlin_battle takes priority. Merlin's opening line is offered only in legend_battle
            // before the light stone is received.
            case MERLIN -> CIVEliteFourChapterSetup.isPhaseActive(player, "merlin_battle")
                    ? MERLIN_REMATCH_DIALOGUE
                    : CIVEliteFourChapterSetup.isPhaseActive(player, "legend_battle") && !CIVPlayerDataManager.receivedChapter10LightStone.get(player)
                    ? END_MERLIN_OPENING_DIALOGUE
                    : "incandescentveritycore:npc_default_conversation";
            case SHADOW_ELITE_1, SHADOW_ELITE_2, SHADOW_ELITE_3 -> CIVEliteFourChapterSetup.shadowEliteDialogue(player, CIVEliteFourChapterSetup.ShadowElite.fromRole(role));
            case CHAMPION -> CIVEliteFourChapterSetup.isPhaseActive(player, "challenge_champion")
                    ? CHAMPION_INTRO_DIALOGUE
                    : CIVEliteFourChapterSetup.isPhaseActive(player, "hall_of_fame")
                    ? CHAMPION_VICTORY_DIALOGUE
                    : "incandescentveritycore:npc_default_conversation";
        };
    }

    private static String eliteDialogue(ServerPlayer player, CIVEliteFourChapterSetup.Elite elite) {
        // Only the currently selected elite, during elite_four_challenge, gets chapter dialogue.
        // Every other elite, and a null elite, falls back to the default conversation.
        if (elite == null || !CIVEliteFourChapterSetup.isPhaseActive(player, "elite_four_challenge") || elite != CIVEliteFourChapterSetup.selectedElite(player)) {
            return "incandescentveritycore:npc_default_conversation";
        } else {
            // A defeated selected elite speaks its victory line instead of its intro.
            return elite.defeated().get(player) ? elite.victoryDialogue() : elite.introDialogue();
        }
    }

    private static String getLostCastleEliteDialogueId(ServerPlayer player, Chapter10ActorRole role) {
        // Outside reach_dragonspiral this returns null rather than the default conversation, so
        // callers of getActorDialogueId must handle a null id for lost castle roles.
        return CIVEliteFourChapterSetup.isPhaseActive(player, "reach_dragonspiral") ? lostCastleEliteDialogueId(role) : null;
    }

    private static String lostCastleEliteDialogueId(Chapter10ActorRole role) {
        return CIVEliteFourChapterSetup.id("chapter10_lost_castle_" + role.id());
    }

    /**
     * This is false for a null actor or player, outside the overworld, or outside
     * reach_dragonspiral.
     */
    public static boolean isLostCastleEliteVisibleTo(AbstractChapter10ActorEntity actor, ServerPlayer player) {
        return actor != null
                && player != null
                && Level.OVERWORLD.equals(player.level().dimension())
                && CIVEliteFourChapterSetup.isPhaseActive(player, "reach_dragonspiral");
    }

    private static String shadowEliteDialogue(ServerPlayer player, CIVEliteFourChapterSetup.ShadowElite elite) {
        if (elite != null && CIVEliteFourChapterSetup.isPhaseActive(player, elite.phase())) {
            return elite.defeated().get(player) ? elite.victoryDialogueId() : elite.dialogueId();
        } else {
            return "incandescentveritycore:npc_default_conversation";
        }
    }

    public static boolean isActorVisibleTo(AbstractChapter10ActorEntity actor, Player player) {
        // The host alone bypasses its stored flag when a server player is in a host phase. A plain
        // Player, or any other role, is decided by the stored display flag only.
        if (actor.getRole() == Chapter10ActorRole.HOST && player instanceof ServerPlayer serverPlayer && CIVEliteFourChapterSetup.isHostDialogueVisibleNow(serverPlayer)) {
            return true;
        }
        return CIVEliteFourChapterSetup.visibilityFor(actor.getRole()).get(player);
    }

    private static boolean isHostDialogueVisibleNow(ServerPlayer player) {
        // A pending elite victory dialogue hides the host even inside the three host phases. This
        // check runs first so it overrides them, matching the display flag built in
        // refreshActorVisibility.
        if (ELITE_VICTORY_DIALOGUES.containsKey(player.getUUID())) {
            return false;
        }
        return CIVEliteFourChapterSetup.isPhaseActive(player, "go_to_arena")
                || CIVEliteFourChapterSetup.isPhaseActive(player, "elite_four_challenge")
                || CIVEliteFourChapterSetup.isPhaseActive(player, "elite_four_ceremony");
    }

    public static void refreshActorVisibility(ServerPlayer player) {
        // When the quest is inactive, every flag below is forced false. The one exception is the
        // research institute flag, which chapter 2 can still keep on.
        boolean active = ArcQuestPlayerManager.getOrCreate(player).isQuestActive(CIVEliteFourChapterSetup.QUEST_ID);
        CIVEliteFourChapterSetup.Elite selected = active ? CIVEliteFourChapterSetup.selectedElite(player) : null;
        boolean canSelectNextElite = active && CIVEliteFourChapterSetup.canSelectAnotherElite(player);
        // The research flag is shared with chapter 2, so it stays on while either chapter wants
        // that actor shown.
        boolean researchPhase = active && CIVEliteFourChapterSetup.isRawPhaseActive(player, "meet_research_xiao");
        CIVEliteFourChapterSetup.set(
                CIVPlayerDataManager.displayXiaoYao6ResearchInstitute,
                researchPhase || CIVRockGymChapterSetup.isXiaoYao6DialogueVisible(player),
                player
        );
        CIVEliteFourChapterSetup.set(CIVPlayerDataManager.displayChapter10HostLapilazCity,
                active && (CIVEliteFourChapterSetup.isRawPhaseActive(player, "go_to_arena")
                                || CIVEliteFourChapterSetup.isRawPhaseActive(player, "elite_four_ceremony")
                                || CIVEliteFourChapterSetup.isRawPhaseActive(player, "elite_four_challenge") && canSelectNextElite)
                        && !ELITE_VICTORY_DIALOGUES.containsKey(player.getUUID()),
                player
        );
        // The victory-dialogue term sits outside the && chain, because && binds tighter than ||. A
        // pending victory dialogue for this elite keeps it shown even when the quest is inactive,
        // the selection was cleared or its battle scene is hidden. The next three flags follow the
        // same rule.
        CIVEliteFourChapterSetup.set(CIVPlayerDataManager.displayEliteFourSteelLapilazCity,
                active && selected == CIVEliteFourChapterSetup.Elite.STEEL && CIVEliteFourChapterSetup.isRawPhaseActive(player, "elite_four_challenge") && !CIVEliteFourChapterSetup.isBattleSceneHidden(player, Chapter10ActorRole.STEEL) || CIVEliteFourChapterSetup.isEliteVictoryDialogueFor(player, CIVEliteFourChapterSetup.Elite.STEEL),
                player
        );
        CIVEliteFourChapterSetup.set(CIVPlayerDataManager.displayEliteFourDragonLapilazCity,
                active && selected == CIVEliteFourChapterSetup.Elite.DRAGON && CIVEliteFourChapterSetup.isRawPhaseActive(player, "elite_four_challenge") && !CIVEliteFourChapterSetup.isBattleSceneHidden(player, Chapter10ActorRole.DRAGON) || CIVEliteFourChapterSetup.isEliteVictoryDialogueFor(player, CIVEliteFourChapterSetup.Elite.DRAGON),
                player
        );
        CIVEliteFourChapterSetup.set(CIVPlayerDataManager.displayEliteFourPsychicLapilazCity,
                active && selected == CIVEliteFourChapterSetup.Elite.PSYCHIC && CIVEliteFourChapterSetup.isRawPhaseActive(player, "elite_four_challenge") && !CIVEliteFourChapterSetup.isBattleSceneHidden(player, Chapter10ActorRole.PSYCHIC) || CIVEliteFourChapterSetup.isEliteVictoryDialogueFor(player, CIVEliteFourChapterSetup.Elite.PSYCHIC),
                player
        );
        CIVEliteFourChapterSetup.set(CIVPlayerDataManager.displayEliteFourFlyingLapilazCity,
                active && selected == CIVEliteFourChapterSetup.Elite.FLYING && CIVEliteFourChapterSetup.isRawPhaseActive(player, "elite_four_challenge") && !CIVEliteFourChapterSetup.isBattleSceneHidden(player, Chapter10ActorRole.FLYING) || CIVEliteFourChapterSetup.isEliteVictoryDialogueFor(player, CIVEliteFourChapterSetup.Elite.FLYING),
                player
        );
        // All four lost castle actors share the same on and off rule.
        boolean lostCastle = active && CIVEliteFourChapterSetup.isRawPhaseActive(player, "reach_dragonspiral");
        CIVEliteFourChapterSetup.set(CIVPlayerDataManager.displayChapter10LostCastleSteel, lostCastle, player);
        CIVEliteFourChapterSetup.set(CIVPlayerDataManager.displayChapter10LostCastleDragon, lostCastle, player);
        CIVEliteFourChapterSetup.set(CIVPlayerDataManager.displayChapter10LostCastlePsychic, lostCastle, player);
        CIVEliteFourChapterSetup.set(CIVPlayerDataManager.displayChapter10LostCastleFlying, lostCastle, player);
        CIVEliteFourChapterSetup.set(CIVPlayerDataManager.displayChapter10OutskirtsXiaoYao,
                active && (CIVEliteFourChapterSetup.isRawPhaseActive(player, "meet_outskirts_xiao")
                                || CIVEliteFourChapterSetup.isRawPhaseActive(player, "battle_rival")
                                || CIVEliteFourChapterSetup.isRawPhaseActive(player, "rival_aftermath"))
                        && !CIVEliteFourChapterSetup.isBattleSceneHidden(player, Chapter10ActorRole.OUTSKIRTS_XIAO),
                player
        );
        boolean inEndStory = active
                && (CIVEliteFourChapterSetup.isRawPhaseActive(player, "legend_battle")
                || CIVEliteFourChapterSetup.isRawPhaseActive(player, "merlin_battle")
                || CIVEliteFourChapterSetup.isRawPhaseActive(player, "end_debrief"));
        CIVEliteFourChapterSetup.set(CIVPlayerDataManager.displayChapter10EndProfessor, inEndStory, player);
        CIVEliteFourChapterSetup.set(CIVPlayerDataManager.displayChapter10EndXiaoYao, inEndStory && !CIVEliteFourChapterSetup.isBattleSceneHidden(player, Chapter10ActorRole.END_XIAO), player);
        // Merlin stays hidden for good once defeated.
        CIVEliteFourChapterSetup.set(CIVPlayerDataManager.displayChapter10EndMerlin,
                inEndStory
                        && !CIVPlayerDataManager.defeatedChapter10Merlin.get(player)
                        && !CIVEliteFourChapterSetup.isBattleSceneHidden(player, Chapter10ActorRole.MERLIN),
                player
        );
        // Zekrom is gone for good once Merlin is defeated. It is also hidden for the whole
        // merlin_battle phase and while a legend or Merlin battle is running.
        CIVEliteFourChapterSetup.set(CIVPlayerDataManager.displayChapter10EndZekrom,
                inEndStory
                        && !CIVPlayerDataManager.defeatedChapter10Merlin.get(player)
                        && !CIVEliteFourChapterSetup.isRawPhaseActive(player, "merlin_battle")
                        && !CIVEliteFourChapterSetup.isChapter10ZekromHiddenForBattle(player),
                player
        );
        CIVEliteFourChapterSetup.set(CIVPlayerDataManager.displayChapter10ShadowElite1,
                active
                        && CIVEliteFourChapterSetup.isRawPhaseActive(player, "shadow_elite_1")
                        && !CIVEliteFourChapterSetup.isBattleSceneHidden(player, Chapter10ActorRole.SHADOW_ELITE_1),
                player
        );
        CIVEliteFourChapterSetup.set(
                CIVPlayerDataManager.displayChapter10ShadowElite2,
                active
                        && CIVEliteFourChapterSetup.isRawPhaseActive(player, "shadow_elite_2")
                        && !CIVEliteFourChapterSetup.isBattleSceneHidden(player, Chapter10ActorRole.SHADOW_ELITE_2),
                player
        );
        CIVEliteFourChapterSetup.set(
                CIVPlayerDataManager.displayChapter10ShadowElite3,
                active
                        && CIVEliteFourChapterSetup.isRawPhaseActive(player, "shadow_elite_3")
                        && !CIVEliteFourChapterSetup.isBattleSceneHidden(player, Chapter10ActorRole.SHADOW_ELITE_3),
                player
        );
        CIVEliteFourChapterSetup.set(
                CIVPlayerDataManager.displayChapter10ChampionLapilazCity,
                active
                        && (CIVEliteFourChapterSetup.isRawPhaseActive(player, "challenge_champion") || CIVEliteFourChapterSetup.isRawPhaseActive(player, "hall_of_fame"))
                        && !CIVEliteFourChapterSetup.isBattleSceneHidden(player, Chapter10ActorRole.CHAMPION),
                player
        );
    }

    private static boolean isBattleSceneHidden(ServerPlayer player, Chapter10ActorRole role) {
        CIVEliteFourChapterSetup.ActiveBattle activeBattle = ACTIVE_BATTLES.get(player.getUUID());
        if (activeBattle == null) {
            return false;
        }
        return switch (activeBattle.kind()) {
            // Elite battle kinds hide only the elite whose role matches their own elite.
            case STEEL, DRAGON, PSYCHIC, FLYING -> activeBattle.kind().elite().role() == role;
            case RIVAL -> role == Chapter10ActorRole.OUTSKIRTS_XIAO;
            case LEGEND -> role == Chapter10ActorRole.MERLIN;
            case SHADOW_ELITE_1, SHADOW_ELITE_2, SHADOW_ELITE_3 -> CIVEliteFourChapterSetup.ShadowElite.fromBattleKind(activeBattle.kind()).role() == role;
            // A Merlin battle hides both Merlin and End Xiao, while a legend battle hides Merlin
            // only.
            case MERLIN -> role == Chapter10ActorRole.MERLIN || role == Chapter10ActorRole.END_XIAO;
            case CHAMPION -> role == Chapter10ActorRole.CHAMPION;
            // Grunt battles hide no actor, so every scene actor stays shown.
            case LOST_CASTLE_GRUNT -> false;
        };
    }

    private static boolean isChapter10ZekromHiddenForBattle(ServerPlayer player) {
        CIVEliteFourChapterSetup.ActiveBattle activeBattle = ACTIVE_BATTLES.get(player.getUUID());
        return activeBattle != null
                && (activeBattle.kind() == CIVEliteFourChapterSetup.BattleKind.LEGEND
                || activeBattle.kind() == CIVEliteFourChapterSetup.BattleKind.MERLIN);
    }

    private static CIVPlayerDataManager.BoolData visibilityFor(Chapter10ActorRole role) {
        return switch (role) {
            case HOST -> CIVPlayerDataManager.displayChapter10HostLapilazCity;
            case STEEL -> CIVPlayerDataManager.displayEliteFourSteelLapilazCity;
            case DRAGON -> CIVPlayerDataManager.displayEliteFourDragonLapilazCity;
            case PSYCHIC -> CIVPlayerDataManager.displayEliteFourPsychicLapilazCity;
            case FLYING -> CIVPlayerDataManager.displayEliteFourFlyingLapilazCity;
            case LOST_CASTLE_STEEL -> CIVPlayerDataManager.displayChapter10LostCastleSteel;
            case LOST_CASTLE_DRAGON -> CIVPlayerDataManager.displayChapter10LostCastleDragon;
            case LOST_CASTLE_PSYCHIC -> CIVPlayerDataManager.displayChapter10LostCastlePsychic;
            case LOST_CASTLE_FLYING -> CIVPlayerDataManager.displayChapter10LostCastleFlying;
            case OUTSKIRTS_XIAO -> CIVPlayerDataManager.displayChapter10OutskirtsXiaoYao;
            case END_PROFESSOR -> CIVPlayerDataManager.displayChapter10EndProfessor;
            case END_XIAO -> CIVPlayerDataManager.displayChapter10EndXiaoYao;
            case MERLIN -> CIVPlayerDataManager.displayChapter10EndMerlin;
            case SHADOW_ELITE_1 -> CIVPlayerDataManager.displayChapter10ShadowElite1;
            case SHADOW_ELITE_2 -> CIVPlayerDataManager.displayChapter10ShadowElite2;
            case SHADOW_ELITE_3 -> CIVPlayerDataManager.displayChapter10ShadowElite3;
            case CHAMPION -> CIVPlayerDataManager.displayChapter10ChampionLapilazCity;
        };
    }

    /**
     * The put is skipped when the value is unchanged, so a full refresh writes only the flags that
     * actually flip.
     */
    private static void set(CIVPlayerDataManager.BoolData data, boolean value, ServerPlayer player) {
        if (data.get(player) != value) {
            data.put(player, value);
        }
    }

    /**
     * Selecting is ignored outside elite_four_challenge and for an elite already beaten. Otherwise
     * it replaces any current selection, then refreshes so the chosen elite appears and the host
     * hides.
     */
    private static void selectElite(ServerPlayer player, CIVEliteFourChapterSetup.Elite elite) {
        if (!CIVEliteFourChapterSetup.isPhaseActive(player, "elite_four_challenge") || elite.defeated().get(player)) {
            return;
        }
        // state() gives a fresh tag when none is stored, so the tag is always written back under
        // chapter10_state to keep the change.
        CompoundTag state = CIVEliteFourChapterSetup.state(player);
        state.putString("selected_elite", elite.id());
        CIVPlayerDataManager.putCompoundData(player, "chapter10_state", state);
        CIVQuestEntityVisibility.refresh(player);
    }

    private static void abandonElite(ServerPlayer player, CIVEliteFourChapterSetup.Elite elite) {
        if (CIVEliteFourChapterSetup.selectedElite(player) != elite) {
            return;
        }
        CIVEliteFourChapterSetup.clearSelectedElite(player);
        CIVQuestEntityVisibility.refresh(player);
    }

    private static CIVEliteFourChapterSetup.Elite selectedElite(ServerPlayer player) {
        // A null result means no elite is selected. canSelectAnotherElite and eliteDialogue both
        // rely on that.
        return CIVEliteFourChapterSetup.Elite.fromId(CIVEliteFourChapterSetup.state(player).getString("selected_elite"));
    }

    private static boolean canSelectAnotherElite(ServerPlayer player) {
        CIVEliteFourChapterSetup.Elite selected = CIVEliteFourChapterSetup.selectedElite(player);
        // A new elite may be chosen when none is selected or the selected one is already defeated.
        // The host selection dialogue relies on this.
        return selected == null || selected.defeated().get(player);
    }

    private static boolean isEliteVictoryDialogueFor(ServerPlayer player, CIVEliteFourChapterSetup.Elite elite) {
        return elite == ELITE_VICTORY_DIALOGUES.get(player.getUUID());
    }

    private static CompoundTag state(ServerPlayer player) {
        return CIVPlayerDataManager.containsData(player, "chapter10_state")
                ? CIVPlayerDataManager.getCompoundData(player, "chapter10_state")
                : new CompoundTag();
    }

    private static void clearSelectedElite(ServerPlayer player) {
        CompoundTag state = CIVEliteFourChapterSetup.state(player);
        state.remove("selected_elite");
        CIVPlayerDataManager.putCompoundData(player, "chapter10_state", state);
    }

    private static void giveIntroHiddenMachine(ServerPlayer player) {
        if (!CIVEliteFourChapterSetup.isPhaseActive(player, "meet_research_xiao")) {
            return;
        }
        // The received flag blocks a second machine when the dialogue is repeated. The item is
        // given before the flag is marked.
        if (!CIVPlayerDataManager.receivedChapter10IntroHm.get(player)) {
            CIVEliteFourChapterSetup.giveItem(player, CIVEliteFourChapterSetup.TM_HIDDEN_MACHINE, 1);
            CIVPlayerDataManager.receivedChapter10IntroHm.markTrue(player);
            CIVGuideUnlocks.grant(player, "hidden_machines");
        }
    }

    private static void startChampionWait(ServerPlayer player) {
        if (!CIVEliteFourChapterSetup.isPhaseActive(player, "elite_four_ceremony")) {
            return;
        }
        // defeatedEliteFour is marked inside the level cap unlock, so the notifier can react to
        // the new cap.
        CIVLevelCapUnlockNotifier.runUnlock(player, () -> CIVPlayerDataManager.defeatedEliteFour.markTrue(player));
        CIVQuestDayWaitTimer.start(
                player,
                CIVPlayerDataManager.chapter10ChampionMessageReadyGameTime,
                CIVPlayerDataManager.chapter10ChampionMessageReadyDayTime
        );
        // The phase is completed last, so the guard above makes any repeat call a no-op. It also
        // means the Elite Four flag and the wait timer are set exactly once.
        CIVEliteFourChapterSetup.completePhase(player, "elite_four_ceremony");
    }

    private static void startRivalBattlePhase(ServerPlayer player) {
        if (!CIVEliteFourChapterSetup.isPhaseActive(player, "meet_outskirts_xiao")) {
            return;
        }
        // The phase completes before the battle is scheduled, so a second call returns early and
        // cannot queue a second rival battle.
        CIVEliteFourChapterSetup.completePhase(player, "meet_outskirts_xiao");
        CIVEliteFourChapterSetup.scheduleBattle(player, CIVEliteFourChapterSetup.BattleKind.RIVAL);
    }

    private static void finishRivalAftermath(ServerPlayer player) {
        if (!CIVEliteFourChapterSetup.isPhaseActive(player, "rival_aftermath")) {
            return;
        }
        CIVEliteFourChapterSetup.completePhase(player, "rival_aftermath");
        // The outskirts flag is cleared directly before the refresh, so the actor disappears even
        // if the refresh leaves this flag alone.
        CIVPlayerDataManager.displayChapter10OutskirtsXiaoYao.markFalse(player);
        CIVQuestEntityVisibility.refresh(player);
    }

    private static void grantRivalPendant(ServerPlayer player) {
        // No phase check is made here; only the received flag stops a repeat grant.
        if (!CIVPlayerDataManager.receivedChapter10RivalPendant.get(player)) {
            CIVEliteFourChapterSetup.giveItem(player, CIVEliteFourChapterSetup.RIVAL_PENDANT, 1);
            CIVPlayerDataManager.receivedChapter10RivalPendant.markTrue(player);
        }
    }

    /**
     * The trainer id is stored alongside the kind for the battle the player is in.
     */
    private record ActiveBattle(CIVEliteFourChapterSetup.BattleKind kind, UUID trainerId) {
    }
}
