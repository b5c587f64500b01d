/*
 * Covers the mod's jobs that only happen once the host runs the full single-player stack: client
 * rendering, a client-sent teleport packet, entity-join filtering, login-time data, pack
 * discovery, placements at server start, an item's stack size and an advancement-driven quest
 * phase. Tests that change the player's flags, quests, guides, dimension or files record the old
 * values first and restore them in finally blocks. One helper scans a level's loaded entities for
 * a match, and the placement, teleport and entity-filter tests use it.
 */
package com.garlania.example;

import static com.garlania.example.ClientFrames.drawnOnlyWhileFlagIsOn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.npc.NPCClasses;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.level.CIVMainSavedData;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.data.player.CIVPlayerDataManager.BoolData;
import com.garlania.civ.entity.CIVEntities;
import com.garlania.civ.network.StoryDimensionTeleportPacket;
import com.garlania.civ.quest.chapter1.CIVChapter1Setup;
import com.garlania.civ.quest.chapter2.CIVRockGymChapterSetup;
import com.garlania.civ.quest.prologue.CIVPrologueContinuationSetup;
import com.garlania.civ.quest.sidequest.CIVFacilityAdventureQuestSetup;
import com.garlania.civ.quest.sidequest.CIVTumblestoneSideQuestSetup;
import com.garlania.civ.worldgen.CIVDimensions;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;

import org.arcadia.arc_quest.quest.data.QuestRuntimeData;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;
import org.junit.jupiter.api.Test;

import xaero.common.XaeroMinimapSession;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.StreamSupport;

/** 003's jobs that run once the host does all that single player does: the client's level, the events, the installed data. */
class CIVHostJobsTest {
    private final ExampleHost host = ExampleHost.start();
    private final ServerPlayer dev = host.player();

    private static boolean holds(ServerLevel level, Predicate<Entity> entity) {
        // Streams the level's loaded entities one after another and stops at the first match; a
        // level with no entities gives false.
        return StreamSupport.stream(level.getAllEntities().spliterator(), false).anyMatch(entity);
    }

    @Test
    void devsClientHidesAStoryTrainerWhoseFlagIsOff() {
        // The trainer is given the NPC class of the research-institute story trainer and placed
        // two blocks east of the player, then added to the server level so the client receives it.
        NPCEntity xiaoYao = new NPCEntity(dev.serverLevel());
        xiaoYao.setNpc(NPCClasses.getByIdentifier(CIVPrologueContinuationSetup.XIAOYAO3_TRAINER_NPC_CLASS_ID));
        xiaoYao.setPos(dev.position().add(2, 0, 0));
        dev.serverLevel().addFreshEntity(xiaoYao);
        // The shared helper checks that the client draws the trainer while the display flag is on
        // and hides it while the flag is off.
        drawnOnlyWhileFlagIsOn(host, dev, CIVPlayerDataManager.displayXiaoYao3ResearchInstitute, xiaoYao);
    }

    @Test
    void movingDevToLapilazCityReachesTheDimensionHandler() {
        ServerLevel levelBefore = dev.serverLevel();
        Vec3 posBefore = dev.position();
        BoolData canEnter = CIVPlayerDataManager.canEnterLapilazCity;
        boolean canEnterBefore = canEnter.get(dev);
        ArcQuestPlayer quests = ArcQuestPlayerManager.getOrCreate(dev);
        // add returns false when the chapter was already completed, and the finally block then
        // leaves it in place instead of removing a completion the player already had.
        boolean chapterAdded = quests.getCompletedQuests().add(CIVChapter1Setup.CHAPTER_QUEST);
        // The test sets the city-entry flag and the first chapter's completion before sending, so
        // the handler lets the player through and starts the tour.
        canEnter.put(dev, true);
        try {
            // The packet goes from the client to the server, and the dimension is asserted right
            // after with no tick in between, so the host handles it before sendToServer returns.
            PacketDistributor.sendToServer(new StoryDimensionTeleportPacket(StoryDimensionTeleportPacket.LAPILAZ_CITY));
            assertEquals(CIVDimensions.LAPILAZ_CITY_LEVEL_KEY, dev.level().dimension());
            // Entering the city starts its tour once the first chapter is under way or done.
            assertTrue(quests.isQuestActive(CIVFacilityAdventureQuestSetup.LAPILAZ_TOUR_QUEST));
            // Its waypoint packet has Dev's client set the city's facilities on his minimap.
            host.tick(1);
            // Counting only waypoints whose third-party origin is this id leaves out any waypoints
            // the player already had; the city is expected to add twenty.
            ResourceLocation facilities = ResourceLocation.fromNamespaceAndPath(CIVCoreMod.MOD_ID, "lapilaz_city_facilities");
            assertEquals(20, XaeroMinimapSession.getForPlayer(Minecraft.getInstance().player).getWaypointsManager().getWaypoints()
                    .getList().stream().filter(waypoint -> facilities.equals(waypoint.getThirdPartyOrigin())).count());
            // His client's level is now the city's, with a copy of each of its entities.
            ClientLevel seen = Minecraft.getInstance().level;
            assertEquals(CIVDimensions.LAPILAZ_CITY_LEVEL_KEY, seen.dimension());
            // Every server entity except the player must have a client entity with the same
            // network id.
            assertFalse(holds(dev.serverLevel(), entity -> entity != dev && seen.getEntity(entity.getId()) == null));
        } finally {
            // The cleanup abandons the tour, undoes only a chapter completion the test added,
            // restores the entry flag and teleports the player back with the current rotation.
            QuestProgressHandler.abandonQuest(dev, CIVFacilityAdventureQuestSetup.LAPILAZ_TOUR_QUEST);
            if (chapterAdded) quests.getCompletedQuests().remove(CIVChapter1Setup.CHAPTER_QUEST);
            canEnter.put(dev, canEnterBefore);
            dev.teleportTo(levelBefore, posBefore.x, posBefore.y, posBefore.z, dev.getYRot(), dev.getXRot());
        }
    }

    @Test
    void anEntityThatCIVConfigBlocksDoesNotJoin() {
        ServerLevel level = dev.serverLevel();
        // Mob is abstract, so an anonymous subclass with an empty body is the way to get a plain
        // witch-type mob to add.
        Mob witch = new Mob(EntityType.WITCH, level) { };
        // addFreshEntity returns false when the join is cancelled, and the scan below confirms the
        // witch never entered the level.
        assertFalse(level.addFreshEntity(witch));
        assertFalse(holds(level, entity -> entity == witch));
    }

    @Test
    void theServerKeepsTheTimeZoneSentAtLogin() {
        // The client side of the host reports the JVM's default zone at login, which is the same
        // ZoneId.systemDefault() the test compares against.
        assertEquals(ZoneId.systemDefault().getId(), CIVPlayerDataManager.dailyCommissionTimeZone.get(dev));
    }

    @Test
    void aPackFolderUnderGlobalPacksIsFound() throws IOException {
        // The folder sits under the game directory at global_packs/datapacks; a pack.mcmeta of
        // "{}" is enough for the pack to be found.
        Path pack = FMLPaths.GAMEDIR.get().resolve("global_packs").resolve("datapacks").resolve("host_jobs_test");
        Files.createDirectories(pack);
        Files.writeString(pack.resolve("pack.mcmeta"), "{}");
        try {
            // A pack found this way gets an id of the form global/datapacks/<folder name>.
            Predicate<Pack> found = p -> p.getId().equals("global/datapacks/host_jobs_test");
            assertTrue(host.findPacks(PackType.SERVER_DATA).stream().anyMatch(found));
            // The same folder must not also be offered as a client resource pack.
            assertFalse(host.findPacks(PackType.CLIENT_RESOURCES).stream().anyMatch(found), "data packs are the server's");
        } finally {
            // The file is deleted before its directory because Files.delete fails on a directory
            // that is not empty; the parent folders are left behind.
            Files.delete(pack.resolve("pack.mcmeta"));
            Files.delete(pack);
        }
    }

    @Test
    void lapilazCitysAndTheGymsNPCsArePlacedAtServerStart() {
        ServerLevel city = host.server().getLevel(CIVDimensions.LAPILAZ_CITY_LEVEL_KEY);
        ServerLevel gyms = host.server().getLevel(CIVDimensions.GYMS_LEVEL_KEY);
        // Both the saved flag and the entity itself are checked for each dimension, so a flag set
        // without a spawned NPC, or the reverse, fails the test.
        assertTrue(CIVMainSavedData.get(city).isNpcPlaced(city));
        assertTrue(holds(city, entity -> entity.getType() == CIVEntities.NURSE_JOY_1_LAPILAZ_CITY.get()));
        assertTrue(CIVMainSavedData.get(gyms).isNpcPlaced(gyms));
        assertTrue(holds(gyms, entity -> entity.getType() == CIVEntities.ROCK_GYM_GUIDE_1_GYMS.get()));
        assertTrue(holds(gyms, entity -> entity.getType() == CIVEntities.GYM_MINION_DIALOGUE_ACTOR.get()));
    }

    @Test
    void theArcadeCoinStacksTo99() {
        // If the registry has no such item, get returns its default entry and the stack-size check
        // fails.
        Item coin = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "arcade_coin"));
        // Vanilla items stop at 64, so 99 means the coin's stack size has been changed.
        assertEquals(99, new ItemStack(coin).getMaxStackSize());
    }

    @Test
    void theTumblestoneAdvancementCompletesTheCollectPhaseAlsoWhenEarnedBeforeIt() {
        String research = CIVTumblestoneSideQuestSetup.QUEST_ID;
        ArcQuestPlayer quests = ArcQuestPlayerManager.getOrCreate(dev);
        // The rock gym chapter's completion is added for the test and removed afterwards only if
        // the test was the one that added it.
        boolean rockAdded = quests.getCompletedQuests().add(CIVRockGymChapterSetup.ROCK_GYM_CHAPTER_QUEST);
        // Guides and the tracked quest are copied so the finally block can undo unlocks and
        // tracking changes caused by accepting the quest.
        Set<ResourceLocation> guidesBefore = new HashSet<>(quests.getUnlockedGuides());
        String trackedBefore = quests.getTrackedQuestId();
        ServerLevel levelBefore = dev.serverLevel();
        Vec3 posBefore = dev.position();
        AdvancementHolder tumblestone = host.server().getAdvancements().get(ResourceLocation.fromNamespaceAndPath("cobblemon", "obtain_tumblestone"));
        try {
            assertTrue(QuestProgressHandler.acceptQuest(dev, research));
            // Force-completing the accept phase moves the quest straight to collecting, without
            // the dialogue.
            assertTrue(QuestProgressHandler.forceCompletePhase(dev, research, "accept_tumblestone_request"));
            QuestRuntimeData quest = quests.getActiveQuest(research);
            assertTrue(quest.isPhaseActive("collect_tumblestone"));
            // Dev picks up a tumblestone; the test acts for Cobblemon's criterion trigger, on which the game awards it.
            assertTrue(dev.getAdvancements().award(tumblestone, "tumblestone"));
            assertTrue(quest.isPhaseActive("submit_tumblestone"));

            // Earned before the phase began: the quest taken anew, it counts at the phase's first tick.
            QuestProgressHandler.abandonQuest(dev, research);
            assertTrue(QuestProgressHandler.acceptQuest(dev, research));
            assertTrue(QuestProgressHandler.forceCompletePhase(dev, research, "accept_tumblestone_request"));
            quest = quests.getActiveQuest(research);
            assertTrue(quest.isPhaseActive("collect_tumblestone"));
            // One tick is enough for the phase to see the advancement the player already has and
            // move on.
            host.tick(1);
            assertTrue(quest.isPhaseActive("submit_tumblestone"));
        } finally {
            // Dev keeps the advancement, as the game keeps an earned one.
            QuestProgressHandler.abandonQuest(dev, research);
            if (rockAdded) quests.getCompletedQuests().remove(CIVRockGymChapterSetup.ROCK_GYM_CHAPTER_QUEST);
            // retainAll drops only guides unlocked during the test and keeps the ones the player
            // had before.
            quests.getUnlockedGuides().retainAll(guidesBefore);
            quests.setTrackedQuestId(trackedBefore);
            dev.teleportTo(levelBefore, posBefore.x, posBefore.y, posBefore.z, dev.getYRot(), dev.getXRot());
        }
    }
}
