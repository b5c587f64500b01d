/*
 * Tests the daily commission cycle for one player. A time zone packet from the client stores the
 * zone, fixes the current day (02:00 local still counts as the previous date, 05:00 as the new
 * one) and rolls three commission quests, at most one per family. Completions are counted once and
 * only for rolled quests, the third starts the bonus, failures resolve without counting, and a
 * tick-time check both catches completions the event missed and rolls a new day once the stored
 * cycle falls behind. Each test first sets the player up as registered with the Trainer
 * Association and clears the day's state, and everything is restored after it. The Shadow tests
 * drive Lapilaz City actors through a click, a dialogue choice and a posted battle win.
 */
package com.garlania.example;

import static com.garlania.example.Choices.take;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.DailyShadowDialogueActorEntity;
import com.garlania.civ.network.PlayerTimeZonePacket;
import com.garlania.civ.quest.CIVQuestEntityVisibility;
import com.garlania.civ.quest.daily.CIVDailyCommissionSetup;
import com.garlania.civ.quest.daily.CIVDailyCommissionState;
import com.garlania.civ.quest.sidequest.CIVTrainerAssociationSideQuestSetup;
import com.garlania.civ.worldgen.CIVDimensions;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.arcadia.arc_quest.api.event.quest.QuestFailedEvent;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSession;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSessionManager;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.StreamSupport;

/** The daily commission state: the day's roll from the player's time zone, completions, the bonus, the next day. */
class CIVDailyCommissionTest {
    /**
     * Compound player data key for the commission state, which stores the current day as the long
     * "cycle".
     */
    private static final String KEY = "daily_commissions";
    private final ExampleHost host = ExampleHost.start();
    private final ServerPlayer dev = host.player();
    private final ArcQuestPlayer quests = ArcQuestPlayerManager.getOrCreate(dev);
    /**
     * Values captured in registerWithTheTrainerAssociation and written back in restore, so each
     * test leaves the player as it found them.
     */
    private boolean registered;
    private String zone;
    private CompoundTag state;
    private Set<String> completedBefore;

    @BeforeEach
    void registerWithTheTrainerAssociation() {
        registered = CIVPlayerDataManager.trainerAssociationRegistered.get(dev);
        zone = CIVPlayerDataManager.dailyCommissionTimeZone.get(dev);
        // Copied so that edits during the test to the live tag do not reach the snapshot.
        state = CIVPlayerDataManager.getCompoundData(dev, KEY).copy();
        // A separate set, because the test adds to the player's live completed set.
        completedBefore = new HashSet<>(quests.getCompletedQuests());
        CIVPlayerDataManager.trainerAssociationRegistered.put(dev, true);
        // The registered flag and the finished association side quest together set the player up
        // as registered.
        quests.getCompletedQuests().add(CIVTrainerAssociationSideQuestSetup.QUEST_ID);
        // An empty zone and empty state mean no day is rolled yet; the first test checks that
        // nothing rolls until a valid zone arrives.
        CIVPlayerDataManager.dailyCommissionTimeZone.put(dev, "");
        CIVPlayerDataManager.putCompoundData(dev, KEY, new CompoundTag());
    }

    @AfterEach
    void restore() {
        CIVPlayerDataManager.trainerAssociationRegistered.put(dev, registered);
        CIVPlayerDataManager.dailyCommissionTimeZone.put(dev, zone);
        CIVPlayerDataManager.putCompoundData(dev, KEY, state);
        // Abandons every commission, then keeps only completions that existed before the test;
        // cleanupPlayer and the visibility refresh follow so quest entities match the restored
        // state.
        CIVDailyCommissionSetup.ALL_QUEST_IDS.forEach(id -> QuestProgressHandler.abandonQuest(dev, id));
        quests.getCompletedQuests().retainAll(completedBefore);
        CIVDailyCommissionSetup.cleanupPlayer(dev);
        CIVQuestEntityVisibility.refresh(dev);
    }

    /**
     * A roll is read as the active commission quests in ALL_QUEST_IDS order, so two identical
     * picks compare equal as lists.
     */
    private List<String> rolled() {
        return CIVDailyCommissionSetup.ALL_QUEST_IDS.stream().filter(quests::isQuestActive).toList();
    }

    private long cycle() {
        // getLong gives 0 if the state has no cycle yet.
        return CIVPlayerDataManager.getCompoundData(dev, KEY).getLong("cycle");
    }

    /** Completes the commission through ArcQuest, one active phase after another. */
    private void complete(String questId) {
        while (quests.isQuestActive(questId)) {
            // Each pass force-completes the first active phase, until ArcQuest no longer lists the
            // quest as active.
            QuestProgressHandler.forceCompletePhase(dev, questId, quests.getActiveQuest(questId).getActivePhaseIds().iterator().next());
        }
    }

    /** The first member of the daily Shadow group that the story placed in the level. */
    private static DailyShadowDialogueActorEntity firstShadowActor(ServerLevel level, int group) {
        // Scans every entity in the level; member 0 is the first of a group, and a group with no
        // actor throws.
        return StreamSupport.stream(level.getAllEntities().spliterator(), false)
                .filter(DailyShadowDialogueActorEntity.class::isInstance).map(DailyShadowDialogueActorEntity.class::cast)
                .filter(actor -> actor.getGroup() == group && actor.getMember() == 0).findFirst().orElseThrow();
    }

    @Test
    void theTimeZonePacketRollsThreeCommissionsAndTheDayTurnsAtFour() {
        // An unknown zone is not stored and rolls nothing.
        PacketDistributor.sendToServer(new PlayerTimeZonePacket("Nowhere/Atlantis"));
        assertEquals("", CIVPlayerDataManager.dailyCommissionTimeZone.get(dev));
        assertTrue(rolled().isEmpty(), "no roll without a time zone");

        // Picks a UTC offset where it is now 02:xx local. At 20:xx UTC, floorMod(2 - 20, 24) = 6
        // gives UTC+06:00; at 05:xx UTC it is 21, folded to -3, giving UTC-03:00. Offsets run from
        // -11 to +12, and %+03d writes them as +06 or -03.
        int offset = Math.floorMod(2 - ZonedDateTime.now(ZoneId.of("UTC")).getHour(), 24);
        offset = offset > 12 ? offset - 24 : offset;
        String twoAm = String.format("UTC%+03d:00", offset);
        PacketDistributor.sendToServer(new PlayerTimeZonePacket(twoAm));
        assertEquals(twoAm, CIVPlayerDataManager.dailyCommissionTimeZone.get(dev));
        long localDate = ZonedDateTime.now(ZoneId.of(twoAm)).toLocalDate().toEpochDay();
        // The cycle is an epoch day; at 02:00 it is one less than the local date.
        assertEquals(localDate - 1, cycle(), "02:00 still belongs to the day before");
        List<String> first = rolled();
        assertEquals(3, first.size());
        // Four families and three picks, so at most one quest from each family may appear.
        for (List<String> family : List.of(CIVDailyCommissionSetup.PACKAGE_QUEST_IDS, CIVDailyCommissionSetup.SHADOW_QUEST_IDS,
                CIVDailyCommissionSetup.MINERAL_QUEST_IDS, CIVDailyCommissionSetup.WILD_QUEST_IDS)) {
            assertTrue(first.stream().filter(family::contains).count() <= 1, "one commission per family");
        }
        assertTrue(first.stream().allMatch(id -> CIVDailyCommissionState.isOutstanding(dev, id)));
        assertEquals(0, CIVDailyCommissionState.completedCount(dev));

        // The same instant three hours further east is 05:xx on the same local date; the new
        // packet makes the day advance to that date.
        String fiveAm = String.format("UTC%+03d:00", offset + 3);
        PacketDistributor.sendToServer(new PlayerTimeZonePacket(fiveAm));
        assertEquals(localDate, cycle(), "05:00 of the same date starts the next day");
    }

    @Test
    void completionsCountOnceAndTheThirdBringsTheBonus() {
        // UTC as the zone gives a roll at whatever hour the test runs.
        PacketDistributor.sendToServer(new PlayerTimeZonePacket("UTC"));
        List<String> rolled = rolled();
        complete(rolled.get(0));
        // Completing the same quest again, and a standard commission that was not rolled, both
        // leave the count at 1.
        assertTrue(QuestProgressHandler.acceptQuest(dev, rolled.get(0)));
        complete(rolled.get(0));
        String other = CIVDailyCommissionSetup.STANDARD_QUEST_IDS.stream().filter(id -> !rolled.contains(id)).findFirst().orElseThrow();
        assertTrue(QuestProgressHandler.acceptQuest(dev, other));
        complete(other);
        assertEquals(1, CIVDailyCommissionState.completedCount(dev), "counted once, and only if rolled");
        assertFalse(CIVDailyCommissionState.isOutstanding(dev, rolled.get(0)));

        // Abandoning and then writing the completion straight into the set bypasses the completion
        // event; the 100 ticks let the periodic check find it, and two completions do not yet
        // start the bonus.
        QuestProgressHandler.abandonQuest(dev, rolled.get(1));
        quests.getCompletedQuests().add(rolled.get(1));
        host.tick(100);
        assertEquals(2, CIVDailyCommissionState.completedCount(dev), "a completion the event missed is found on the tick");
        assertFalse(quests.isQuestActive(CIVDailyCommissionSetup.BONUS_QUEST_ID));

        complete(rolled.get(2));
        assertEquals(3, CIVDailyCommissionState.completedCount(dev));
        assertTrue(quests.isQuestActive(CIVDailyCommissionSetup.BONUS_QUEST_ID), "the bonus comes with the third");
        assertTrue(CIVDailyCommissionState.isOutstanding(dev, CIVDailyCommissionSetup.BONUS_QUEST_ID));
        // The bonus is resolved when completed but does not add to the count.
        complete(CIVDailyCommissionSetup.BONUS_QUEST_ID);
        assertEquals(3, CIVDailyCommissionState.completedCount(dev));
        assertFalse(CIVDailyCommissionState.isOutstanding(dev, CIVDailyCommissionSetup.BONUS_QUEST_ID));
    }

    @Test
    void aFailureResolvesWithoutCountingAndTheNextDayRollsAgain() {
        PacketDistributor.sendToServer(new PlayerTimeZonePacket("UTC"));
        List<String> rolled = rolled();
        // ArcQuest fails a commission whose time runs out; no quest fails here, so the test posts it as ArcQuest would.
        NeoForge.EVENT_BUS.post(new QuestFailedEvent(dev, ResourceLocation.parse(rolled.get(0))));
        assertFalse(CIVDailyCommissionState.isOutstanding(dev, rolled.get(0)));
        assertEquals(0, CIVDailyCommissionState.completedCount(dev));
        // Member 1 sets bit 1, so the mask reads 1 << 1 = 2.
        CIVDailyCommissionState.markShadowMemberDefeated(dev, 1);
        // A standard commission outside the roll, left active to check that a new day abandons it.
        String stale = CIVDailyCommissionSetup.STANDARD_QUEST_IDS.stream().filter(id -> !rolled.contains(id)).findFirst().orElseThrow();
        QuestProgressHandler.acceptQuest(dev, stale);

        host.tick(100);
        assertFalse(CIVDailyCommissionState.isOutstanding(dev, rolled.get(0)), "the same day keeps its state");
        assertEquals(2, CIVDailyCommissionState.shadowDefeatedMask(dev));

        // Moving the stored cycle back one day makes the next tick treat it as a new day: the
        // cycle returns to today, the roll repeats, the stale quest goes, every rolled quest is
        // outstanding again and the Shadow mask clears.
        long today = cycle();
        CompoundTag yesterday = CIVPlayerDataManager.getCompoundData(dev, KEY).copy();
        yesterday.putLong("cycle", today - 1);
        CIVPlayerDataManager.putCompoundData(dev, KEY, yesterday);
        host.tick(100);
        assertEquals(today, cycle());
        assertEquals(rolled, rolled(), "the roll is the same for the same player and day");
        assertFalse(quests.isQuestActive(stale), "commissions of the old day are abandoned");
        assertTrue(rolled.stream().allMatch(id -> CIVDailyCommissionState.isOutstanding(dev, id)));
        assertEquals(0, CIVDailyCommissionState.shadowDefeatedMask(dev));
    }

    @Test
    void aWonBattleOverAWildPokemonOfTheDailysTypeCountsOne() {
        String fire = "incandescentveritycore:daily_wild_battle_fire";
        // Accepted directly, with no roll, so only the battle objective is tested.
        assertTrue(QuestProgressHandler.acceptQuest(dev, fire));
        ServerLevel levelBefore = dev.serverLevel();
        Vec3 posBefore = dev.position();
        List<PokemonEntity> wild = new ArrayList<>();
        try {
            // Battles take place in the overworld near the origin; the finally block discards the
            // Pokémon and returns the player.
            dev.teleportTo(host.server().overworld(), 0.5, 64, 0.5, 0, 0);
            for (String species : List.of("charmander", "bulbasaur")) {
                // Cobblemon's spawner makes the wild Pokémon from its spawn properties; the test acts for it.
                PokemonProperties properties = new PokemonProperties();
                properties.setSpecies(species);
                PokemonEntity pokemon = properties.createEntity(dev.serverLevel());
                pokemon.moveTo(2.5, 64, 0.5, 0, 0);
                dev.serverLevel().addFreshEntity(pokemon);
                wild.add(pokemon);
                assertTrue(pokemon.forceBattle(dev));
                PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(dev);
                // Cobblemon's battle engine plays the turns; the test posts the win as Cobblemon does.
                CobblemonEvents.BATTLE_VICTORY.post(new BattleVictoryEvent(battle, List.of(battle.getActor(dev)), battle.getSide2().getActors(), false));
                host.tick(1);
                // The fire species raises "defeat" to 1; the non-fire one that follows must leave
                // it at 1.
                assertEquals(1, quests.getActiveQuest(fire).getObjectiveProgress("defeat", 0), species);
            }
        } finally {
            wild.forEach(Entity::discard);
            dev.teleportTo(levelBefore, posBefore.x, posBefore.y, posBefore.z, dev.getYRot(), dev.getXRot());
        }
    }

    @Test
    void eachShadowGroupsBattleStartsFromItsActorsBattleChoice() {
        ServerLevel lapilaz = host.server().getLevel(CIVDimensions.LAPILAZ_CITY_LEVEL_KEY);
        ServerLevel levelBefore = dev.serverLevel();
        Vec3 posBefore = dev.position();
        DialogueSessionManager dialogues = DialogueSessionManager.INSTANCE;
        try {
            for (String questId : CIVDailyCommissionSetup.SHADOW_QUEST_IDS) {
                // Each Shadow quest maps to one actor group, and member 0 of that group is
                // clicked.
                int group = CIVDailyCommissionSetup.shadowGroup(questId);
                DailyShadowDialogueActorEntity actor = firstShadowActor(lapilaz, group);
                assertTrue(QuestProgressHandler.acceptQuest(dev, questId));
                // The "accept" phase is completed and the quest tracked before the click, so the
                // actor's dialogue belongs to this commission.
                assertTrue(QuestProgressHandler.forceCompletePhase(dev, questId, "accept"));
                quests.setTrackedQuestId(questId);
                // Places the player two blocks from the actor before the click.
                dev.teleportTo(lapilaz, actor.getX(), actor.getY(), actor.getZ() - 2, 0, 0);
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(dev, InteractionHand.MAIN_HAND, actor));
                // Picks the dialogue's "battle" choice; three ticks let the battle start.
                take(dev, "battle");
                host.tick(3);
                PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(dev);
                assertNotNull(battle, "group " + group);
                // Cobblemon's battle engine plays the turns; the test posts Dev's win as Cobblemon does.
                CobblemonEvents.BATTLE_VICTORY.post(new BattleVictoryEvent(battle, List.of(battle.getActor(dev)), battle.getSide2().getActors(), false));
                // Past the lock on clicks after a story battle's result; the next group starts on a new day's state.
                host.tick(100);
                // Ends the dialogue and clears the quest and commission state, so the next group
                // starts as on a fresh day.
                dialogues.endDialogue(dev);
                QuestProgressHandler.abandonQuest(dev, questId);
                CIVDailyCommissionSetup.cleanupPlayer(dev);
                CIVPlayerDataManager.putCompoundData(dev, KEY, new CompoundTag());
            }
        } finally {
            dev.teleportTo(levelBefore, posBefore.x, posBefore.y, posBefore.z, dev.getYRot(), dev.getXRot());
        }
    }

    @Test
    void rightClickingAShadowActorWithNoShadowCommissionOpensNothing() {
        ServerLevel lapilaz = host.server().getLevel(CIVDimensions.LAPILAZ_CITY_LEVEL_KEY);
        DailyShadowDialogueActorEntity actor = firstShadowActor(lapilaz, 0);
        // No Shadow commission is active, so the actor has nothing to offer.
        assertTrue(CIVDailyCommissionSetup.SHADOW_QUEST_IDS.stream().noneMatch(quests::isQuestActive));
        DialogueSession sessionBefore = DialogueSessionManager.INSTANCE.getSession(dev);
        PlayerInteractEvent.EntityInteract click = new PlayerInteractEvent.EntityInteract(dev, InteractionHand.MAIN_HAND, actor);
        NeoForge.EVENT_BUS.post(click);
        assertTrue(click.isCanceled(), "the click is taken");
        // Compared by identity with the session before the click, so any new session fails the
        // check.
        assertSame(sessionBefore, DialogueSessionManager.INSTANCE.getSession(dev), "no dialogue opens");
    }
}
