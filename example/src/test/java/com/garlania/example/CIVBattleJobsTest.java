package com.garlania.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.actor.PokemonBattleActor;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.data.player.CIVPlayerDataManager.BoolData;
import com.garlania.civ.quest.prologue.CIVPrologueSetup;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.worldgen.CIVDimensions;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.arcadia.arc_quest.quest.data.QuestRuntimeData;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.quest.registry.QuestRegistry;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;
import org.junit.jupiter.api.Test;

/** 003's story battles: started through Cobblemon, ended as Cobblemon posts their end. */
class CIVBattleJobsTest {
    private final ExampleHost host = ExampleHost.start();
    private final ServerPlayer dev = host.player();

    @Test
    void theProloguesPoochyenaBattleStartsByItselfAndItsWinCompletesTheDefeatPhase() {
        String prologue = CIVPrologueSetup.PROLOGUE_QUEST_ID;
        ArcQuestPlayer quests = ArcQuestPlayerManager.getOrCreate(dev);
        QuestRuntimeData runtime = new QuestRuntimeData(prologue);
        QuestRuntimeData prologueBefore = quests.getAllActiveQuests().put(prologue, runtime);
        List<BoolData> professors = List.of(CIVPlayerDataManager.displayProfGarlania1ResearchInstitute,
                CIVPlayerDataManager.displayProfGarlania2ResearchInstitute);
        List<Boolean> professorsBefore = professors.stream().map(flag -> flag.get(dev)).toList();
        ServerLevel levelBefore = dev.serverLevel();
        Vec3 posBefore = dev.position();
        ServerLevel institute = host.server().getLevel(CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY);
        // Cobblemon's data gives Poochyena its hit points; the host installs species by name only.
        Map<Stat, Integer> poochyenaStats = PokemonSpecies.INSTANCE.getByName("poochyena").getForm(Set.of()).getBaseStats();
        poochyenaStats.put(Stats.HP, 35);
        try {
            dev.teleportTo(institute, 0.5, 64, 0.5, 0, 0);
            QuestProgressHandler.advanceToPhase(dev, quests, runtime, QuestRegistry.get(prologue), "defeat");
            professors.get(0).put(dev, false);
            // The Poochyena appears where the professor stood, and the battle starts after the camera's turn.
            host.tick(30);
            PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(dev);
            assertNotNull(battle);
            assertSame(battle, BattleRegistry.getBattle(battle.getBattleId()));
            BattleActor devsSide = battle.getActor(dev);
            PokemonBattleActor wild = assertInstanceOf(PokemonBattleActor.class, battle.getSide2().getActors().get(0));
            PokemonEntity poochyena = wild.getEntity();
            assertEquals("poochyena", poochyena.getPokemon().getSpecies().getResourceIdentifier().getPath());
            assertEquals(Vec3.atBottomCenterOf(WorldUtils.profGarlania1ResearchInstitute), poochyena.position());

            CobblemonEvents.BATTLE_VICTORY.post(new BattleVictoryEvent(battle, List.of(devsSide), List.of(wild), false));
            assertNull(BattleRegistry.getBattleByParticipatingPlayer(dev));
            host.tick(1);
            assertTrue(runtime.isPhaseCompleted("defeat"));
            assertTrue(poochyena.isRemoved());
        } finally {
            poochyenaStats.remove(Stats.HP);
            if (prologueBefore != null) quests.getAllActiveQuests().put(prologue, prologueBefore);
            else quests.getAllActiveQuests().remove(prologue);
            for (int i = 0; i < professors.size(); i++) professors.get(i).put(dev, professorsBefore.get(i));
            dev.teleportTo(levelBefore, posBefore.x, posBefore.y, posBefore.z, dev.getYRot(), dev.getXRot());
        }
    }
}
