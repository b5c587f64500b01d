/*
 * Plays story battles from dialogue to reward inside the running host. Each test runs its body
 * through inChapter, which snapshots dev's completed quests, flags, tracked quest, player data,
 * balance and place, and restores them after abandoning the chapter. A test marks prerequisites
 * complete and brings a chapter up to a phase, puts dev near the story NPC, posts the interact
 * event and picks dialogue choices by id. It then ticks until the battle starts and posts
 * Cobblemon's BATTLE_VICTORY event itself instead of playing the turns. After more ticks for the
 * delayed result, it checks the phase reached and what was granted.
 */
package com.garlania.example;

import static com.garlania.example.Choices.take;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.mark.Mark;
import com.cobblemon.mod.common.api.mark.Marks;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.actor.NPCBattleActor;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.garlania.civ.client.cinematic.HallOfFameOverlay;
import com.garlania.civ.client.levelcap.LevelCapUnlockBanner;
import com.garlania.civ.data.level.CIVHallOfFameSavedData;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.AbstractChapter10ActorEntity;
import com.garlania.civ.entity.AbstractStoryDialogueActorEntity;
import com.garlania.civ.entity.CIVEntities;
import com.garlania.civ.entity.Chapter10ActorRole;
import com.garlania.civ.entity.StoryDialogueActorRole;
import com.garlania.civ.integration.rct.CIVLevelCapService;
import com.garlania.civ.quest.chapter1.CIVChapter1Setup;
import com.garlania.civ.quest.chapter10.CIVEliteFourChapterSetup;
import com.garlania.civ.quest.chapter2.CIVRockGymChapterSetup;
import com.garlania.civ.quest.chapter3.CIVGrassGymChapterSetup;
import com.garlania.civ.quest.chapter4.CIVGhostGymChapterSetup;
import com.garlania.civ.quest.chapter9.CIVElectricGymChapterSetup;
import com.garlania.civ.quest.prologue.CIVPrologueSetup;
import com.garlania.civ.util.StoryDialogueActorUtils;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.worldgen.CIVDimensions;

import fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.arcadia.arc_quest.dialogue.api.DialogueContext;
import org.arcadia.arc_quest.dialogue.registry.DialogueRegistry;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSession;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSessionManager;
import org.arcadia.arc_quest.quest.data.QuestRuntimeData;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;
import org.junit.jupiter.api.Test;

/** A gym leader's battle, the ghost chapter's cave battle and the champion's: started from a dialogue, won as Cobblemon posts the win. */
class CIVGymBattleTest {
    private static final String ROCK = CIVRockGymChapterSetup.ROCK_GYM_CHAPTER_QUEST;
    private static final String GHOST = CIVGhostGymChapterSetup.GHOST_GYM_CHAPTER_QUEST;
    private static final String LEAGUE = CIVEliteFourChapterSetup.QUEST_ID;

    private final ExampleHost host = ExampleHost.start();
    private final ServerPlayer dev = host.player();
    /**
     * Dialogue sessions and dev's quest record are shared by the tests' bodies and by inChapter's
     * restore.
     */
    private final DialogueSessionManager dialogues = DialogueSessionManager.INSTANCE;
    private final ArcQuestPlayer quests = ArcQuestPlayerManager.getOrCreate(dev);

    /** Runs the body, then abandons the chapter and puts back Dev's quests, data, balance, inventory and place. */
    private void inChapter(String chapter, Runnable body) {
        // Past the tick at which Dev's first join accepts the prologue, whose intro then stays open.
        long mark = CIVPlayerDataManager.prologueAcceptGameTime.get(dev);
        // The wait reaches one tick past the mark: with a mark at 200 and game time 150, the host
        // ticks 51 times; Math.max keeps it to at least one tick when the mark has already passed,
        // and a mark of 0 skips the wait.
        if (mark > 0) host.tick((int) Math.max(1, mark - host.server().overworld().getGameTime() + 1));
        // Whether the prologue intro is open is read after that wait, so the finally block can
        // reopen it once the body's dialogues are gone.
        boolean introOpen = dialogues.isInDialogue(dev);
        Set<String> completedBefore = new HashSet<>(quests.getCompletedQuests());
        Set<String> flagsBefore = new HashSet<>(quests.getFlags());
        String trackedBefore = quests.getTrackedQuestId();
        DevsState before = DevsState.keep(dev);
        BigInteger balanceBefore = PlayerExtensionKt.getCobbleDollars(dev);
        ServerLevel levelBefore = dev.serverLevel();
        Vec3 posBefore = dev.position();
        try {
            body.run();
        } finally {
            // The chapter is abandoned first, then retainAll removes only what the body added to
            // the completed quests and flags, without touching earlier entries.
            QuestProgressHandler.abandonQuest(dev, chapter);
            quests.getCompletedQuests().retainAll(completedBefore);
            quests.getFlags().retainAll(flagsBefore);
            quests.setTrackedQuestId(trackedBefore);
            before.putBack();
            // The level cap banner the body may have raised is cleared, along with the restored
            // data.
            LevelCapUnlockBanner.clear();
            PlayerExtensionKt.setCobbleDollars(dev, balanceBefore);
            dev.teleportTo(levelBefore, posBefore.x, posBefore.y, posBefore.z, dev.getYRot(), dev.getXRot());
            if (introOpen) CIVPrologueSetup.startPrologueDialogue(dev);
            // A talk queued for the phase now gone is dropped; the result's lock runs out.
            host.tick(10);
        }
    }

    @Test
    void xiaoYaosAfterBattleTalkBeforeTheShadowBattleOpensNoGyms() {
        String chapter = CIVChapter1Setup.CHAPTER_QUEST;
        inChapter(chapter, () -> {
            quests.getCompletedQuests().add(CIVPrologueSetup.PROLOGUE_QUEST_ID);
            // The prologue is marked complete, then chapter 1 is brought up to its battle_grunt
            // phase, before the shadow battle.
            QuestRuntimeData first = QuestSteps.acceptedUpTo(dev, chapter, "battle_grunt");
            // ArcQuest opens the dialogue bound to her type; Dev takes the first choice each time.
            Entity xiaoYao = CIVEntities.XIAO_YAO_5_LAPILAZ_CITY.get().create(dev.serverLevel());
            DialogueSession talk = dialogues.startDialogue(dev, xiaoYao,
                    DialogueRegistry.INSTANCE.getBoundDialogue(xiaoYao.getType()), new DialogueContext());
            // At most 60 steps bound the walk, so a dialogue that loops fails the isEnded
            // assertion instead of hanging; nodes without visible choices auto-advance.
            for (int step = 0; step < 60 && !talk.isEnded(); step++) {
                if (talk.getVisibleChoices().isEmpty()) dialogues.handleAutoAdvance(dev); else dialogues.handleChoice(dev, 0);
            }
            assertTrue(talk.isEnded());
            // Talking before the shadow battle must grant neither gym entry nor the shadow team
            // reward, and must leave battle_grunt active.
            assertFalse(CIVPlayerDataManager.canEnterGyms.get(dev));
            assertFalse(CIVPlayerDataManager.receivedShadowTeamReward.get(dev));
            assertTrue(first.isPhaseActive("battle_grunt"));
        });
    }

    @Test
    void theRockLeadersBattleStartedFromHisDialogueAndWonGivesTheBadgeAndTheLevelCap() {
        ServerLevel gyms = host.server().getLevel(CIVDimensions.GYMS_LEVEL_KEY);
        inChapter(ROCK, () -> {
            // Chapter 1 done, the rock chapter accepted; entering the gyms completes its first phase.
            quests.getCompletedQuests().add(CIVChapter1Setup.CHAPTER_QUEST);
            assertTrue(QuestProgressHandler.acceptQuest(dev, ROCK));
            QuestRuntimeData rock = quests.getActiveQuest(ROCK);
            BlockPos home = WorldUtils.rockGymLeader1Gyms;
            // Dev arrives two blocks up and three to the south of the leader's block, with yaw 180
            // facing north towards him.
            dev.teleportTo(gyms, home.getX() + 0.5, home.getY() + 2, home.getZ() + 3.5, 180, 0);
            assertTrue(rock.isPhaseActive("talk_guide"));
            // The leader stands where the gyms' story NPCs were placed as the level loaded.
            AbstractStoryDialogueActorEntity leader = StoryDialogueActorUtils.find(dev, StoryDialogueActorRole.ROCK_LEADER, 48);
            // The leader stands on the bottom centre of the block two above his placed position.
            assertEquals(Vec3.atBottomCenterOf(home.above(2)), leader.position());
            // The guide heard and both attendant groups beaten let Dev on to the leader.
            assertTrue(QuestProgressHandler.forceCompletePhase(dev, ROCK, "talk_guide"));
            // The active phases are copied first, because completing a phase changes that set
            // while the loop runs.
            for (String attendants : List.copyOf(rock.getActivePhaseIds())) {
                assertTrue(QuestProgressHandler.forceCompletePhase(dev, ROCK, attendants));
            }
            assertTrue(rock.isPhaseActive("talk_leader"));
            // The cap is 16 before the win and 23 after it.
            assertEquals(16, CIVLevelCapService.getLevelCap(dev));

            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(dev, InteractionHand.MAIN_HAND, leader));
            DialogueSession talk = dialogues.getSession(dev);
            assertSame(leader, talk.getEntity());
            dialogues.handleAutoAdvance(dev);
            take(dev, "why_rock");
            // Four auto-advanced nodes after the why_rock choice must reach the challenge node,
            // whose begin choice ends the talk and starts the battle phase.
            for (int node = 0; node < 4; node++) dialogues.handleAutoAdvance(dev);
            assertEquals("challenge", talk.getCurrentNode().id());
            take(dev, "begin");
            assertTrue(talk.isEnded());
            assertTrue(rock.isPhaseActive("battle_leader"));

            // The battle starts once the camera has turned to the leader.
            host.tick(28);
            PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(dev);
            assertNotNull(battle);
            // The opposing side's first actor must be an NPC actor whose entity is the rock gym
            // leader, not another trainer.
            NPCBattleActor trainer = assertInstanceOf(NPCBattleActor.class, battle.getSide2().getActors().get(0));
            assertTrue(CIVRockGymChapterSetup.isRockGymLeader(trainer.getEntity()));

            // The event names dev's actor as the winner and the leader as the loser; right after
            // it, the registry no longer holds a battle for dev.
            CobblemonEvents.BATTLE_VICTORY.post(new BattleVictoryEvent(battle, List.of(battle.getActor(dev)), List.of(trainer), false));
            assertNull(BattleRegistry.getBattleByParticipatingPlayer(dev));
            // The result waits for the trainers' win and lose animations.
            host.tick(65);
            assertTrue(rock.isPhaseActive("claim_reward"));
            assertTrue(CIVPlayerDataManager.receivedRockGymRewards.get(dev));
            assertEquals(23, CIVLevelCapService.getLevelCap(dev));
            assertTrue(dev.getInventory().contains(stack -> stack.is(BuiltInRegistries.ITEM.get(
                    ResourceLocation.fromNamespaceAndPath("badgebox", "rock_badge")))));
            // The leader's battle entity is removed once the result has run.
            assertTrue(trainer.getEntity().isRemoved());
        });
    }

    @Test
    void theCaveLeadersFightChoiceStartsTheBattleWithBothShadowAdminsAndTheWinBringsTheirRetreat() {
        ServerLevel lapilaz = host.server().getLevel(CIVDimensions.LAPILAZ_CITY_LEVEL_KEY);
        inChapter(GHOST, () -> {
            quests.getCompletedQuests().add(CIVGrassGymChapterSetup.GRASS_GYM_CHAPTER_QUEST);
            // The grass gym chapter is marked complete, then the ghost chapter is brought up to
            // its find_cave phase.
            QuestRuntimeData ghost = QuestSteps.acceptedUpTo(dev, GHOST, "find_cave");
            // Dev walks up to the cave's leader, where the story placed him.
            BlockPos cave = WorldUtils.ghostGymLeader1LapilazCity;
            // Dev is put two blocks up and three to the north of the leader's block, with yaw 0
            // facing south towards him, within the 8-block search radius.
            dev.teleportTo(lapilaz, cave.getX() + 0.5, cave.getY() + 2, cave.getZ() - 2.5, 0, 0);
            AbstractStoryDialogueActorEntity leader = StoryDialogueActorUtils.find(dev, StoryDialogueActorRole.GHOST_CAVE_LEADER, 8);
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(dev, InteractionHand.MAIN_HAND, leader));
            // The choices explain, help, protect_onix and fight, with one auto-advance, lead to
            // the battle_shadow phase.
            take(dev, "explain");
            dialogues.handleAutoAdvance(dev);
            take(dev, "help");
            take(dev, "protect_onix");
            take(dev, "fight");
            assertTrue(ghost.isPhaseActive("battle_shadow"));

            // The battle starts by itself once the camera has turned to the leader.
            host.tick(28);
            PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(dev);
            assertNotNull(battle);
            assertTrue(CIVGhostGymChapterSetup.isPlayerInGhostBattle(dev));
            // Cobblemon's battle engine plays the turns; the test posts Dev's win as Cobblemon does.
            CobblemonEvents.BATTLE_VICTORY.post(new BattleVictoryEvent(battle, List.of(battle.getActor(dev)), battle.getSide2().getActors(), false));
            host.tick(100);
            assertTrue(ghost.isPhaseActive("cave_aftermath"));
            assertSame(StoryDialogueActorUtils.find(dev, StoryDialogueActorRole.GHOST_ADMIN_1, 64), dialogues.getSession(dev).getEntity(),
                    "the first admin's retreat, seen from where the battle put Dev");
            // The retreat's dialogue is ended so inChapter restores a dev without an open session.
            dialogues.endDialogue(dev);
        });
    }

    @Test
    void theChampionsWinLeavesTheProofMarkOnEachPokemonOfDevsParty() {
        ServerLevel lapilaz = host.server().getLevel(CIVDimensions.LAPILAZ_CITY_LEVEL_KEY);
        // The hall of fame data is saved to a tag now, so the finally block can decode it back
        // after the win records dev.
        CompoundTag hallBefore = CIVHallOfFameSavedData.get(host.server()).save(new CompoundTag(), dev.registryAccess());
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(dev);
        // A copy of the party lets the finally block tell which Pokémon joined during the test.
        List<Pokemon> partyBefore = new ArrayList<>();
        party.forEach(partyBefore::add);
        Mark proof = Marks.getByIdentifier(CIVEliteFourChapterSetup.CHAMPION_PROOF_MARK);
        inChapter(LEAGUE, () -> {
            try {
                quests.getCompletedQuests().add(CIVElectricGymChapterSetup.ELECTRIC_GYM_CHAPTER_QUEST);
                CIVPlayerDataManager.receivedElectricGymRewards.put(dev, true);
                QuestRuntimeData league = QuestSteps.acceptedUpTo(dev, LEAGUE, "challenge_champion");
                // Dev walks up to the champion, where the story placed him, and asks for a single battle.
                BlockPos champion = WorldUtils.leagueChampionLapilazCity;
                // Dev is put two and a half blocks west of the champion's block at its height,
                // with yaw -90 facing east towards him.
                dev.teleportTo(lapilaz, champion.getX() - 2.5, champion.getY(), champion.getZ() + 0.5, -90, 0);
                host.tick(1);
                // After a tick, whatever dialogue is open is ended, so the interact below opens
                // the champion's own talk.
                dialogues.endDialogue(dev);
                // The champion is the chapter actor with the CHAMPION role within 8 blocks of dev.
                AbstractChapter10ActorEntity actor = lapilaz.getEntitiesOfClass(AbstractChapter10ActorEntity.class,
                        dev.getBoundingBox().inflate(8), a -> a.getRole() == Chapter10ActorRole.CHAMPION).getFirst();
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(dev, InteractionHand.MAIN_HAND, actor));
                dialogues.handleAutoAdvance(dev);
                take(dev, "singles");
                host.tick(28);
                PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(dev);
                assertNotNull(battle);
                // Cobblemon's battle engine plays the turns; the test posts Dev's win as Cobblemon does.
                CobblemonEvents.BATTLE_VICTORY.post(new BattleVictoryEvent(battle, List.of(battle.getActor(dev)), battle.getSide2().getActors(), false));
                host.tick(100);
                assertTrue(league.isPhaseActive("hall_of_fame"));
                assertSame(actor, dialogues.getSession(dev).getEntity(), "the champion speaks after the win");
                // The champion's words: his gift (Type: Null joins the party), then the hall of fame.
                dialogues.handleAutoAdvance(dev);
                take(dev, "receive");
                dialogues.handleAutoAdvance(dev);
                take(dev, "record");
                assertNotNull(proof);
                // Every Pokémon in the party at that moment, the gift included, must carry the
                // proof mark.
                party.forEach(pokemon -> assertTrue(pokemon.getMarks().contains(proof), pokemon.getSpecies().getName()));
                assertTrue(CIVPlayerDataManager.grantedChampionProof.get(dev), "granted once: the flag keeps a later call from granting it again");
            } finally {
                // The chapter's end accepted its follow-up; the gift, the marks and the record go too.
                QuestProgressHandler.abandonQuest(dev, CIVEliteFourChapterSetup.TO_BE_CONTINUED_QUEST_ID);
                List<Pokemon> joined = new ArrayList<>();
                party.forEach(joined::add);
                // Removing the earlier party from the current one leaves only the Pokémon that
                // joined, which are then taken out of the party.
                joined.removeAll(partyBefore);
                joined.forEach(party::remove);
                for (Pokemon pokemon : party) {
                    // The proof mark is taken off each remaining Pokémon and its active mark
                    // cleared, so no mark from the test stays on dev's party.
                    pokemon.exchangeMark(proof, false);
                    pokemon.setActiveMark(null);
                }
                // The decoded earlier hall of fame replaces the saved data under its name in the
                // overworld's storage, dropping the record the win added.
                host.server().overworld().getDataStorage().set(CIVHallOfFameSavedData.NAME,
                        CIVHallOfFameSavedData.decode(hallBefore, dev.registryAccess()));
                HallOfFameOverlay.clear();
            }
        });
    }
}
