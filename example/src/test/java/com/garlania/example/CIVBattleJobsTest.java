/*
 * Sets up story points where a battle or a wild encounter should begin by itself, ticks the host
 * until it does, and then posts the victory or capture event Cobblemon would post, standing in for
 * its battle engine or ball. The test then checks the quest phase this completes.
 * inTheProloguesDefeatPhase swaps a fresh prologue runtime into Dev's active quests, moves him to
 * the research institute and hides the first professor. Its finally block undoes each of these
 * even when the body fails. The fire chapter test does the same by hand in the overworld, and
 * every test reads the runtime object it inserted, so its phase checks see what the handlers
 * wrote.
 */
package com.garlania.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.events.pokemon.PokemonCapturedEvent;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.actor.PokemonBattleActor;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.data.player.CIVPlayerDataManager.BoolData;
import com.garlania.civ.quest.chapter7.CIVFireGymChapterSetup;
import com.garlania.civ.quest.prologue.CIVPrologueSetup;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.worldgen.CIVDimensions;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.arcadia.arc_quest.quest.data.QuestRuntimeData;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.quest.registry.QuestRegistry;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;
import org.junit.jupiter.api.Test;

/** 003's story battles and wild encounters: started through Cobblemon or Ultra Wormholes, ended as Cobblemon posts their end. */
class CIVBattleJobsTest {
    private final ExampleHost host = ExampleHost.start();
    private final ServerPlayer dev = host.player();

    /**
     * Runs the body with Dev in the research institute and the prologue at its defeat phase, the
     * first professor gone, so the story brings its Poochyena; then puts it all back.
     */
    private void inTheProloguesDefeatPhase(Consumer<QuestRuntimeData> body) {
        String prologue = CIVPrologueSetup.PROLOGUE_QUEST_ID;
        ArcQuestPlayer quests = ArcQuestPlayerManager.getOrCreate(dev);
        QuestRuntimeData runtime = new QuestRuntimeData(prologue);
        // put returns the runtime it replaced, or null if Dev had none; that decides in finally
        // whether to put it back or remove the key.
        QuestRuntimeData prologueBefore = quests.getAllActiveQuests().put(prologue, runtime);
        List<BoolData> professors = List.of(CIVPlayerDataManager.displayProfGarlania1ResearchInstitute,
                CIVPlayerDataManager.displayProfGarlania2ResearchInstitute);
        // Read in list order, so index i of professorsBefore belongs to professors.get(i) when
        // written back.
        List<Boolean> professorsBefore = professors.stream().map(flag -> flag.get(dev)).toList();
        ServerLevel levelBefore = dev.serverLevel();
        Vec3 posBefore = dev.position();
        ServerLevel institute = host.server().getLevel(CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY);
        try {
            // The teleport comes before the phase change, so the defeat phase starts with Dev
            // already in the institute.
            dev.teleportTo(institute, 0.5, 64, 0.5, 0, 0);
            // Goes through the quest's own phase code, the path by which the story brings its
            // Poochyena.
            QuestProgressHandler.advanceToPhase(dev, quests, runtime, QuestRegistry.get(prologue), "defeat");
            // Only the first professor is hidden; the second keeps whatever value it had.
            professors.get(0).put(dev, false);
            body.accept(runtime);
        } finally {
            if (prologueBefore != null) quests.getAllActiveQuests().put(prologue, prologueBefore);
            else quests.getAllActiveQuests().remove(prologue);
            for (int i = 0; i < professors.size(); i++) professors.get(i).put(dev, professorsBefore.get(i));
            // Passes Dev's current rotation, so only his level and position are put back.
            dev.teleportTo(levelBefore, posBefore.x, posBefore.y, posBefore.z, dev.getYRot(), dev.getXRot());
        }
    }

    @Test
    void theProloguesPoochyenaBattleStartsByItselfAndItsWinCompletesTheDefeatPhase() {
        inTheProloguesDefeatPhase(runtime -> {
            // The Poochyena appears where the professor stood, and the battle starts after the camera's turn.
            host.tick(30);
            // After 30 ticks the battle must be registered both under Dev and under its own id.
            PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(dev);
            assertNotNull(battle);
            assertSame(battle, BattleRegistry.getBattle(battle.getBattleId()));
            BattleActor devsSide = battle.getActor(dev);
            // The wild side's first actor must be a Pokémon actor, and its entity must stand at
            // the bottom centre of the professor's block.
            PokemonBattleActor wild = assertInstanceOf(PokemonBattleActor.class, battle.getSide2().getActors().get(0));
            PokemonEntity poochyena = wild.getEntity();
            assertEquals("poochyena", poochyena.getPokemon().getSpecies().getResourceIdentifier().getPath());
            assertEquals(Vec3.atBottomCenterOf(WorldUtils.profGarlania1ResearchInstitute), poochyena.position());
            assertTrue(poochyena.getPokemon().getCurrentHealth() > 0);

            // Cobblemon's battle engine plays the turns; the test posts the win as Cobblemon does.
            CobblemonEvents.BATTLE_VICTORY.post(new BattleVictoryEvent(battle, List.of(devsSide), List.of(wild), false));
            // The registry drops the battle as soon as the event is handled, before any tick; the
            // phase completion and the removal of the Poochyena are only seen after one.
            assertNull(BattleRegistry.getBattleByParticipatingPlayer(dev));
            host.tick(1);
            assertTrue(runtime.isPhaseCompleted("defeat"));
            assertTrue(poochyena.isRemoved());
        });
    }

    @Test
    void withSkipAllBattlesOnTheProloguesBattleEndsWonAtOnce() {
        // Read now and set back in finally, so later tests run with the value they had.
        ModConfigSpec.BooleanValue skipAllBattles = CIVOptions.option("skipAllBattles");
        boolean skipBefore = skipAllBattles.get();
        List<BattleVictoryEvent> victories = new ArrayList<>();
        // From here on, each victory posted is recorded, including the one the skip produces.
        CobblemonEvents.BATTLE_VICTORY.subscribe(victories::add);
        skipAllBattles.set(true);
        try {
            inTheProloguesDefeatPhase(runtime -> {
                // At most 40 ticks; every tick must end with no battle registered for Dev, so a
                // skipped battle starts and is won within a single tick.
                for (int tick = 0; tick < 40 && !runtime.isPhaseCompleted("defeat"); tick++) {
                    host.tick(1);
                    assertNull(BattleRegistry.getBattleByParticipatingPlayer(dev), "no battle outlasts its first tick");
                }
                assertTrue(runtime.isPhaseCompleted("defeat"));
                // Exactly one victory, and its first winner's side must hold Dev's UUID.
                assertEquals(1, victories.size());
                assertTrue(victories.getFirst().getWinners().getFirst().getPlayerUUIDs().contains(dev.getUUID()), "Dev's side won");
            });
        } finally {
            skipAllBattles.set(skipBefore);
        }
    }

    @Test
    void inTheFireChaptersCapturePhaseAWormholeBringsAnUltraBeastWhoseCaptureCompletesThePhase() {
        String fire = CIVFireGymChapterSetup.FIRE_GYM_CHAPTER_QUEST;
        ArcQuestPlayer quests = ArcQuestPlayerManager.getOrCreate(dev);
        // Unlike the prologue helper, no earlier runtime is kept here; finally removes the
        // chapter's key outright.
        QuestRuntimeData runtime = new QuestRuntimeData(fire);
        DevsState before = DevsState.keep(dev);
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(dev);
        ServerLevel levelBefore = dev.serverLevel();
        Vec3 posBefore = dev.position();
        List<PokemonEntity> beasts = new ArrayList<>();
        try {
            dev.teleportTo(host.server().overworld(), 0.5, 64, 0.5, 0, 0);
            quests.getAllActiveQuests().put(fire, runtime);
            // Jumps the chapter straight to its capture phase through the quest's own phase code.
            QuestProgressHandler.advanceToPhase(dev, quests, runtime, QuestRegistry.get(fire), "capture_ultra_beast");
            // The chapter's tick opens an Ultra Wormhole: a wild Ultra Beast comes through a few blocks from Dev.
            host.tick(1);
            // A Pokémon counts as wild when it has no owner; the search covers Dev's bounding box
            // grown by 8 blocks, and exactly one must turn up.
            beasts.addAll(dev.serverLevel().getEntitiesOfClass(PokemonEntity.class, dev.getBoundingBox().inflate(8),
                    pokemon -> pokemon.getPokemon().getOwnerUUID() == null));
            assertEquals(1, beasts.size());
            PokemonEntity beast = beasts.getFirst();
            // The beast's arrival alone does not finish the phase.
            assertFalse(runtime.isPhaseCompleted("capture_ultra_beast"));

            // Cobblemon's ball catches it: the Pokémon goes to Dev's party, its entity leaves, the capture is posted as Cobblemon posts it.
            party.add(beast.getPokemon());
            beast.discard();
            CobblemonEvents.POKEMON_CAPTURED.post(new PokemonCapturedEvent(beast.getPokemon(), dev));
            // The completion is only seen after a tick following the posted capture.
            host.tick(1);
            assertTrue(runtime.isPhaseCompleted("capture_ultra_beast"));
        } finally {
            // Each beast found is taken out of the party and discarded, so nothing from the test
            // stays in Dev's party or the world.
            for (PokemonEntity beast : beasts) {
                party.remove(beast.getPokemon());
                beast.discard();
            }
            quests.getAllActiveQuests().remove(fire);
            before.putBack();
            dev.teleportTo(levelBefore, posBefore.x, posBefore.y, posBefore.z, dev.getYRot(), dev.getXRot());
        }
    }
}
