/*
 * Drives the prologue through ArcQuest's own quest handlers and dialogue sessions, then checks the
 * phase, dialogue node and player flags that each step leaves behind. Each test first calls
 * pastTheJoin, which waits out the join's scheduled acceptance and records two NPC display flags.
 * restorePrologue later re-accepts the prologue and writes those recorded flags back, so the two
 * calls bracket any test that moves the prologue. prologueAfter rebuilds a point in the story by
 * abandoning, re-accepting and force-completing phases in order. rightClick posts the same
 * interact event the game posts when a player clicks an entity.
 */
package com.garlania.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.starter.StarterHandler;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.api.storage.player.GeneralPlayerData;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.garlania.civ.block.CIVBlocks;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.CIVEntities;
import com.garlania.civ.quest.prologue.CIVPrologueSetup;
import com.garlania.civ.util.cobblemon.RivalStarterUtils;
import com.garlania.civ.worldgen.CIVDimensions;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.arcadia.arc_quest.dialogue.runtime.DialogueSession;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSessionManager;
import org.arcadia.arc_quest.quest.data.QuestRuntimeData;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;
import org.junit.jupiter.api.Test;

/**
 * The story running on ArcQuest's quest events and dialogue sessions: Dev's join into the prologue's
 * intro, a story NPC's choice moving the prologue on, the briefcase's starter pick, and the NPC and
 * choice rules these rest on.
 */
class ArcQuestJobsTest {
    /**
     * Quest id used for every prologue lookup, abandon and accept in this class.
     */
    private static final String PROLOGUE = CIVPrologueSetup.PROLOGUE_QUEST_ID;

    /**
     * JUnit builds a new instance for each test method, so these initializers run again before
     * every test; the dialogue manager, though, is the one static instance.
     */
    private final ExampleHost host = ExampleHost.start();
    private final ServerPlayer dev = host.player();
    private final DialogueSessionManager dialogues = DialogueSessionManager.INSTANCE;
    /**
     * Display flags as pastTheJoin read them, written back by restorePrologue; without them, the
     * phase changes a test makes would leave the NPCs shown or hidden for later tests.
     */
    private boolean xiaoYaoShown;
    private boolean doctorShown;

    /** Runs the game past the tick at which Dev's first join accepts the prologue, if not yet. */
    private void pastTheJoin() {
        // Game time stored for the join's acceptance; only a positive mark makes the game tick
        // here.
        long mark = CIVPlayerDataManager.prologueAcceptGameTime.get(dev);
        if (mark > 0) {
            // Ticks until game time is one past the mark. Example: mark 200 at game time 150 gives
            // 51 ticks, ending at 201; if game time is already past the mark, Math.max still ticks
            // once.
            host.tick((int) Math.max(1, mark - host.server().overworld().getGameTime() + 1));
        }
        // Read only after the ticks, so these are the flags the accepted prologue left.
        xiaoYaoShown = CIVPlayerDataManager.displayXiaoYao1ResearchInstitute.get(dev);
        doctorShown = CIVPlayerDataManager.displayProfGarlania1ResearchInstitute.get(dev);
    }

    /** Back to the prologue as the join left it, with the NPCs it shows or hides. */
    private void restorePrologue() {
        // The prologue is reset before the flags are written, because its phase changes set these
        // same flags.
        prologueAfter();
        CIVPlayerDataManager.displayXiaoYao1ResearchInstitute.put(dev, xiaoYaoShown);
        CIVPlayerDataManager.displayProfGarlania1ResearchInstitute.put(dev, doctorShown);
    }

    private QuestRuntimeData prologue() {
        // Fetched fresh on each call, since prologueAfter replaces the active runtime; getOrCreate
        // makes Dev's quest record if none exists.
        return ArcQuestPlayerManager.getOrCreate(dev).getActiveQuest(PROLOGUE);
    }

    /** The prologue accepted anew (so Dev is in its intro again), then the given phases completed. */
    private void prologueAfter(String... phases) {
        // Abandoning first makes the accept start from scratch even when the quest is active; a
        // false return from a forced phase fails the test, with the phase name as the message.
        QuestProgressHandler.abandonQuest(dev, PROLOGUE);
        QuestProgressHandler.acceptQuest(dev, PROLOGUE);
        for (String phase : phases) {
            assertTrue(QuestProgressHandler.forceCompletePhase(dev, PROLOGUE, phase), phase);
        }
    }

    private Entity besideDev(Entity npc) {
        // Placed on Dev's own position so the interaction is in reach; the entity is created here,
        // never added to the level.
        npc.setPos(dev.getX(), dev.getY(), dev.getZ());
        return npc;
    }

    private void rightClick(Entity npc) {
        // Posted with the main hand on NeoForge's bus, so the mod's listeners decide whether a
        // dialogue opens.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(dev, InteractionHand.MAIN_HAND, npc));
    }

    @Test
    void devsFirstJoinRunsOnIntoThePrologueIntro() {
        pastTheJoin();
        assertTrue(prologue().isPhaseActive("prologue"));
        DialogueSession intro = dialogues.getSession(dev);
        assertNotNull(intro, "the accepted prologue opened its intro");
        assertEquals("intro_1", intro.getCurrentNode().id());
        // The intro session has no entity, unlike the NPC talks below, because the join opens it
        // and no click does.
        assertEquals("incandescentveritycore:intro_1", intro.getCurrentNode().defaultSayId());
        assertNull(intro.getEntity());
        assertTrue(dialogues.isInDialogue(dev));
    }

    @Test
    void xiaoYaosGoodbyeChoiceSendsDevOnToTheDoctor() {
        pastTheJoin();
        Entity xiaoYao = besideDev(CIVEntities.XIAO_YAO_1_RESEARCH_INSTITUTE.get().create(dev.serverLevel()));
        try {
            prologueAfter("prologue");
            assertTrue(CIVPlayerDataManager.displayXiaoYao1ResearchInstitute.get(dev), "shown by the phase change");
            rightClick(xiaoYao);
            DialogueSession talk = dialogues.getSession(dev);
            assertSame(xiaoYao, talk.getEntity());
            assertEquals("start", talk.getCurrentNode().id());
            // Walks toward goodbye: nodes without visible choices auto-advance, otherwise the
            // first visible choice is taken; the cap of 30 steps ends the loop if goodbye never
            // comes, and the assertion below then fails.
            for (int step = 0; step < 30 && !talk.getCurrentNode().id().equals("goodbye"); step++) {
                if (talk.getVisibleChoices().isEmpty()) {
                    dialogues.handleAutoAdvance(dev);
                } else {
                    dialogues.handleChoice(dev, 0);
                }
            }
            assertEquals("goodbye", talk.getCurrentNode().id());
            // Still active at goodbye, so the nodes passed on the way report nothing.
            assertTrue(prologue().isPhaseActive("talk_xiaoyao_optional"), "only the goodbye choice reports the talk");

            // Goodbye's first choice ends the session, completes the optional talk, starts
            // find_doctor and swaps which of the two NPCs is displayed.
            dialogues.handleChoice(dev, 0);
            assertTrue(talk.isEnded());
            assertFalse(dialogues.isInDialogue(dev));
            assertTrue(prologue().isPhaseCompleted("talk_xiaoyao_optional"));
            assertTrue(prologue().isPhaseActive("find_doctor"));
            assertFalse(CIVPlayerDataManager.displayXiaoYao1ResearchInstitute.get(dev));
            assertTrue(CIVPlayerDataManager.displayProfGarlania1ResearchInstitute.get(dev));
        } finally {
            restorePrologue();
        }
    }

    @Test
    void theDoctorTalksOnlyOnceDevMaySeeHim() {
        pastTheJoin();
        Entity professor = besideDev(CIVEntities.PROF_GARLANIA_1_RESEARCH_INSTITUTE.get().create(dev.serverLevel()));
        try {
            prologueAfter("prologue", "talk_xiaoyao_optional");
            // Kept so the test can prove a refused click leaves this very session in place, and
            // that a started talk ends it.
            DialogueSession intro = dialogues.getSession(dev);
            // With the flag false, the click is posted but no dialogue opens and find_doctor stays
            // active.
            CIVPlayerDataManager.displayProfGarlania1ResearchInstitute.markFalse(dev);
            rightClick(professor);
            assertSame(intro, dialogues.getSession(dev), "no dialogue started");
            assertTrue(prologue().isPhaseActive("find_doctor"));

            CIVPlayerDataManager.displayProfGarlania1ResearchInstitute.markTrue(dev);
            rightClick(professor);
            assertTrue(intro.isEnded());
            assertSame(professor, dialogues.getSession(dev).getEntity());
            assertEquals("start", dialogues.getSession(dev).getCurrentNode().id());
            assertTrue(prologue().isPhaseActive("choose_starter"), "talking to him finds the doctor");
        } finally {
            restorePrologue();
        }
    }

    /** Cobblemon's starter screen is not here: the test sends its pick, as the screen sends it. */
    @Test
    void theBriefcasesStarterPickEndsChooseStarterAndRecordsTheFamily() {
        pastTheJoin();
        DevsState before = DevsState.keep(dev);
        StarterHandler starters = Cobblemon.INSTANCE.getStarterHandler();
        GeneralPlayerData cobblemonData = Cobblemon.INSTANCE.getPlayerDataManager().getGenericData(dev);
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(dev);
        int partySize = party.occupied();
        BlockState briefcase = CIVBlocks.POKEMON_BOX.get().defaultBlockState();
        BlockPos spot = dev.blockPosition().west();
        BlockHitResult hit = new BlockHitResult(spot.getCenter(), spot);
        try {
            prologueAfter("prologue");
            briefcase.useWithoutItem(dev.serverLevel(), dev, hit);
            // Index 1 of the generation1 category, as the screen would send it; outside
            // choose_starter it must add nothing to the party.
            starters.chooseStarter(dev, "generation1", 1);
            assertEquals(partySize, party.occupied(), "outside choose_starter the briefcase offers no choice");

            // Completing find_doctor puts the prologue in choose_starter, where the briefcase
            // takes the pick.
            prologueAfter("prologue", "talk_xiaoyao_optional", "find_doctor");
            briefcase.useWithoutItem(dev.serverLevel(), dev, hit);
            starters.chooseStarter(dev, "generation1", 1);
            // The phase is checked only after a tick has passed since the pick.
            host.tick(1);
            assertTrue(prologue().isPhaseCompleted("choose_starter"));
            // The starter is found by the UUID Cobblemon recorded; the same pick fixes the rival's
            // team type as WATER.
            assertEquals("charmander", party.get(cobblemonData.getStarterUUID()).getSpecies().getResourceIdentifier().getPath());
            assertEquals(RivalStarterUtils.XiaoYaoTeamType.WATER, RivalStarterUtils.getXiaoYaoTeamType(dev));
        } finally {
            // Removed before the prologue and the kept state are restored, whether or not the
            // assertions passed.
            Pokemon starter = party.get(cobblemonData.getStarterUUID());
            if (starter != null) party.remove(starter);
            restorePrologue();
            before.putBack();
        }
    }

    @Test
    void aChoiceThatIsNotShownChangesNothing() {
        pastTheJoin();
        Entity anchor = besideDev(CIVEntities.TELEPORT_ANCHOR.get().create(dev.serverLevel()));
        try {
            rightClick(anchor);
            DialogueSession menu = dialogues.getSession(dev);
            assertSame(anchor, menu.getEntity());
            assertEquals("where_to_go", menu.getCurrentNode().id());
            // The menu node has seven choices, three of which pass their visibility rules here.
            assertEquals(7, menu.getCurrentNode().choices().size());
            assertEquals(3, menu.getVisibleChoices().size(), "one of each place but this one");

            // Index 3 is one past the last of the three visible choices and -1 is below zero;
            // neither moves the node or takes Dev out of the research institute.
            dialogues.handleChoice(dev, 3);
            dialogues.handleChoice(dev, -1);
            assertSame(menu, dialogues.getSession(dev));
            assertEquals("where_to_go", menu.getCurrentNode().id());
            assertEquals(CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY, dev.level().dimension());
        } finally {
            // Reopens the prologue's dialogue in place of the anchor's menu session.
            CIVPrologueSetup.startPrologueDialogue(dev);
        }
    }
}
