/*
 * Checks the mod's world-side behaviour for the host's player Dev on a running example host.
 * Tracking a quest can teleport him to its marker, story teleports land on fixed spawns, and a
 * guard moves him off the Elite Four arena. Raid dens spawned near him show as minimap waypoints,
 * the natural spawn pool drops story legendaries, and a quest item shows its tooltip. Every test
 * that moves Dev runs inside keepingDevsPlace, and every test that changes saved data, a player
 * flag or a config option reads the value first and restores it in a finally block. Time passes
 * only through host.tick, so each assertion follows enough ticks for the server or client check it
 * depends on.
 */
package com.garlania.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.spawning.detail.PokemonSpawnDetail;
import com.cobblemon.mod.common.api.spawning.detail.SpawnPool;
import com.garlania.civ.client.map.RaidDenWaypointClient;
import com.garlania.civ.data.level.CIVMainSavedData;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.integration.cobblemon.CIVNaturalPokemonSpawnRestrictions;
import com.garlania.civ.item.CIVItems;
import com.garlania.civ.quest.sidequest.CIVSafariZoneSideQuestSetup;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.worldgen.CIVDimensions;
import com.necro.raid.dens.common.blocks.entity.RaidCrystalBlockEntity;
import com.necro.raid.dens.common.data.raid.RaidType;
import com.necro.raid.dens.common.events.RaidEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.quest.service.TrackedQuestService;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;
import org.junit.jupiter.api.Test;

import xaero.common.XaeroMinimapSession;
import xaero.common.minimap.waypoints.Waypoint;

/** 003's world jobs: the developer teleport to the tracked marker, the story teleports, spawn restrictions, raid-den markers, quest item tooltips. */
class CIVWorldJobsTest {
    private final ExampleHost host = ExampleHost.start();
    private final ServerPlayer dev = host.player();

    /** Runs the body, then puts Dev back where he stood. */
    private void keepingDevsPlace(Runnable body) {
        // Level and position are captured before the body runs. The finally teleport restores them
        // even when an assertion in the body throws, so the body's dimension changes do not
        // outlast it. Yaw and pitch are not captured, so the current rotation is kept.
        ServerLevel level = dev.serverLevel();
        Vec3 pos = dev.position();
        try {
            body.run();
        } finally {
            dev.teleportTo(level, pos.x, pos.y, pos.z, dev.getYRot(), dev.getXRot());
        }
    }

    /**
     * Compares the exact position, so expected values must already be block-centred where the code
     * under test centres them. For example, block 120, 71, -40 must be given as 120.5, 71, -39.5.
     */
    private void assertAt(ResourceKey<Level> dimension, Vec3 pos) {
        assertEquals(dimension, dev.level().dimension());
        assertEquals(pos, dev.position());
    }

    @Test
    void trackingAQuestTeleportsDevToItsMarkerOnlyWithTheDebugOptionOn() {
        String quest = CIVSafariZoneSideQuestSetup.QUEST_ID;
        ArcQuestPlayer quests = ArcQuestPlayerManager.getOrCreate(dev);
        String trackedBefore = quests.getTrackedQuestId();
        // The option value and the tracked quest are read before anything changes, so the finally
        // block can restore both.
        ModConfigSpec.BooleanValue option = CIVOptions.option("teleportToTrackedQuestMarker");
        boolean optionBefore = option.get();
        keepingDevsPlace(() -> {
            try {
                ResourceKey<Level> start = dev.level().dimension();
                Vec3 startPos = dev.position();
                // With the option off, accepting and tracking the quest and then ticking once must
                // leave Dev exactly where he started.
                option.set(false);
                assertTrue(QuestProgressHandler.acceptQuest(dev, quest));
                TrackedQuestService.setTrackedQuest(dev, quest);
                host.tick(1);
                assertAt(start, startPos);

                // The talk phase marks the safari merchant, two blocks above his place in Lapilaz City.
                option.set(true);
                // Tracking is cleared first so the next call tracks the quest anew. That call must
                // return true, and one tick later Dev must stand at the marker.
                TrackedQuestService.setTrackedQuest(dev, null);
                assertTrue(TrackedQuestService.setTrackedQuest(dev, quest));
                host.tick(1);
                BlockPos merchant = WorldUtils.safariMerchantLapilazCity;
                assertAt(CIVDimensions.LAPILAZ_CITY_LEVEL_KEY, new Vec3(merchant.getX(), merchant.getY() + 2, merchant.getZ()));
            } finally {
                option.set(optionBefore);
                // Abandoning the quest lets a later run accept it again. The tracked id is written
                // back directly on the quest player rather than through the service.
                QuestProgressHandler.abandonQuest(dev, quest);
                quests.setTrackedQuestId(trackedBefore);
            }
        });
    }

    @Test
    void storyTeleportsLandOnTheirSpawnsAndTheOverworldOnTheSavedVillage() {
        // The village position lives in the overworld's saved data. The test overwrites it twice,
        // and the finally block restores it.
        CIVMainSavedData saved = CIVMainSavedData.get(host.server().overworld());
        BlockPos villageBefore = saved.getVillagePos();
        keepingDevsPlace(() -> {
            try {
                WorldUtils.teleportToResearchInstitute(dev);
                // Each story dimension expects Dev on the bottom centre of its spawn block, that
                // is, x and z plus 0.5.
                assertAt(CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY, Vec3.atBottomCenterOf(WorldUtils.researchInstituteSpawn));
                WorldUtils.teleportToGyms(dev);
                assertAt(CIVDimensions.GYMS_LEVEL_KEY, Vec3.atBottomCenterOf(WorldUtils.gymsSpawn));
                WorldUtils.teleportToLapilazCity(dev);
                ServerLevel lapilaz = host.server().getLevel(CIVDimensions.LAPILAZ_CITY_LEVEL_KEY);
                // Lapilaz City is checked against its level's shared spawn position rather than a
                // fixed block.
                assertAt(CIVDimensions.LAPILAZ_CITY_LEVEL_KEY, Vec3.atBottomCenterOf(lapilaz.getSharedSpawnPos()));

                // A saved village wins: block 120, 71, -40 lands Dev on 120.5, 71, -39.5.
                // BlockPos.ZERO is then treated as no village, so the overworld teleport falls
                // back to the overworld's shared spawn.
                saved.setVillagePos(new BlockPos(120, 71, -40));
                WorldUtils.teleportToOverworld(dev);
                assertAt(Level.OVERWORLD, new Vec3(120.5, 71, -39.5));
                saved.setVillagePos(BlockPos.ZERO);
                WorldUtils.teleportToOverworld(dev);
                assertAt(Level.OVERWORLD, Vec3.atBottomCenterOf(host.server().overworld().getSharedSpawnPos()));
            } finally {
                saved.setVillagePos(villageBefore);
            }
        });
    }

    @Test
    void beforeTheElectricGymOnlyAPlayerAtTheEliteFourArenaIsMovedToItsExit() {
        ServerLevel lapilaz = host.server().getLevel(CIVDimensions.LAPILAZ_CITY_LEVEL_KEY);
        // The reward flag is forced to false so the guard applies; the finally block restores it.
        boolean rewardsBefore = CIVPlayerDataManager.receivedElectricGymRewards.get(dev);
        CIVPlayerDataManager.receivedElectricGymRewards.put(dev, false);
        // The guard looks once a second.
        keepingDevsPlace(() -> {
            try {
                BlockPos merchant = WorldUtils.foodMerchantLapilazCity;
                dev.teleportTo(lapilaz, merchant.getX() + 0.5, merchant.getY(), merchant.getZ() + 0.5, 0, 0);
                // Twenty ticks cover one guard check at the once-a-second rate. Standing at the
                // food merchant, Dev is left in place.
                host.tick(20);
                assertAt(CIVDimensions.LAPILAZ_CITY_LEVEL_KEY, Vec3.atBottomCenterOf(merchant));

                BlockPos arena = WorldUtils.eliteFourArenaCenterLapilazCity;
                // At the arena centre, the same twenty ticks move him to the bottom centre of the
                // arena exit.
                dev.teleportTo(lapilaz, arena.getX() + 0.5, arena.getY(), arena.getZ() + 0.5, 0, 0);
                host.tick(20);
                assertAt(CIVDimensions.LAPILAZ_CITY_LEVEL_KEY, Vec3.atBottomCenterOf(WorldUtils.eliteFourArenaExitLapilazCity));
            } finally {
                CIVPlayerDataManager.receivedElectricGymRewards.put(dev, rewardsBefore);
            }
        });
    }

    /** The raid-den markers on the minimap of Dev's client, in the world of the dimension it is in, by id. */
    private static Map<String, Waypoint> raidDenMarkers() {
        // Walks from the client player's minimap session to the current world's container, then
        // takes the third-party waypoints filed under RaidDenWaypointClient.ORIGIN. The test keeps
        // one returned map and later expects it to be empty, so the map is read as live.
        return XaeroMinimapSession.getForPlayer(Minecraft.getInstance().player).getWaypointsManager().getWorldManager()
                .getCurrentWorld().getContainer().getThirdPartyWaypointManager().get(RaidDenWaypointClient.ORIGIN).getWaypoints();
    }

    private static List<BlockPos> markedPlaces() {
        // Reduces each marker to its block position, so tests compare places rather than waypoint
        // objects.
        return raidDenMarkers().values().stream().map(waypoint -> new BlockPos(waypoint.getX(), waypoint.getY(), waypoint.getZ())).toList();
    }

    /** Acting for Cobblemon Raid Dens: it places a den's crystal naming the installed fire-type Charmander boss, then emits the den's spawn. */
    private static void spawnCharmanderDen(ServerLevel level, BlockPos pos) {
        // The crystal is the default state of a new plain Block. Flag 3 makes setBlock notify
        // neighbours and send the change to clients.
        BlockState crystal = new Block(BlockBehaviour.Properties.of()).defaultBlockState();
        level.setBlock(pos, crystal, 3);
        // The block entity names its boss by resource id and is attached before the spawn event is
        // emitted, so listeners find it at pos.
        RaidCrystalBlockEntity den = new RaidCrystalBlockEntity(pos, crystal);
        den.setRaidBoss(ResourceLocation.fromNamespaceAndPath("cobblemonraiddens", "charmander"));
        level.setBlockEntity(den);
        RaidEvents.RAID_DEN_SPAWN.emit(new RaidEvents.RaidDenSpawnEvent(level, pos));
    }

    @Test
    void aRaidDenSpawnedInDevsDimensionIsMarkedOnHisMinimapAndAgainWhenHeComesBack() {
        ServerLevel home = dev.serverLevel();
        ServerLevel elsewhere = host.server().overworld();
        // The same block position two blocks east of Dev is used in both levels, so only the
        // dimension tells the two dens apart.
        BlockPos den = dev.blockPosition().offset(2, 0, 0);
        keepingDevsPlace(() -> {
            try {
                // The client has seen Dev's level: a change of dimension empties 003's queue at its next tick.
                host.tick(1);
                // Dens are spawned both in Dev's level and in the overworld; two ticks later, only
                // the one in his level must be marked.
                spawnCharmanderDen(home, den);
                spawnCharmanderDen(elsewhere, den);
                host.tick(2);
                assertEquals(List.of(den), markedPlaces());
                Map<String, Waypoint> markers = raidDenMarkers();
                Waypoint marker = markers.values().iterator().next();
                // The marker's name is the species' translated name followed by " (3)", and its
                // raid type must be FIRE.
                assertEquals(PokemonSpecies.INSTANCE.getByName("charmander").getTranslatedName().getString() + " (3)", marker.getName());
                assertEquals(RaidType.FIRE, RaidDenWaypointClient.getMarker(marker).raidType());

                // Dev leaves (the other den gone first) and comes back: the den still standing is marked again.
                elsewhere.setBlock(den, Blocks.AIR.defaultBlockState(), 3);
                // Leaving Dev's level empties the very map read earlier. After he returns, the den
                // still standing is marked again within two ticks.
                dev.teleportTo(elsewhere, den.getX(), den.getY(), den.getZ(), 0, 0);
                host.tick(2);
                assertTrue(markers.isEmpty());
                dev.teleportTo(home, den.getX(), den.getY(), den.getZ(), 0, 0);
                host.tick(2);
                assertEquals(List.of(den), markedPlaces());
            } finally {
                // Both crystals are replaced by air, so no den outlives the test.
                home.setBlock(den, Blocks.AIR.defaultBlockState(), 3);
                elsewhere.setBlock(den, Blocks.AIR.defaultBlockState(), 3);
                // The marker goes once the client's check of tracked dens, once a second, finds no crystal.
                host.tick(20);
            }
        });
    }

    @Test
    void theSpawnPoolLosesTheStorysLegendariesBeforePrecalculation() {
        // Mewtwo is given with a namespace and a capital letter, and pidgey bare. The filter runs
        // on the pool in place and must leave only pidgey.
        SpawnPool pool = new SpawnPool();
        for (String species : List.of("cobblemon:Mewtwo", "pidgey")) {
            PokemonProperties properties = new PokemonProperties();
            properties.setSpecies(species);
            pool.getDetails().add(new PokemonSpawnDetail(properties));
        }
        CIVNaturalPokemonSpawnRestrictions.filterWorldSpawnPool(pool);
        assertEquals(List.of("pidgey"), pool.getDetails().stream()
                .map(detail -> ((PokemonSpawnDetail) detail).getPokemon().getSpecies()).toList());
    }

    @Test
    void aQuestItemsTooltipIsItsDescriptionLine() {
        Item letter = CIVItems.LETTER_TO_DOCTOR.get();
        List<Component> tooltip = new ArrayList<>();
        // Empty anonymous context and flag objects are enough for this item, and the tooltip must
        // be exactly one line.
        letter.appendHoverText(new ItemStack(letter), new Item.TooltipContext() { }, tooltip, new TooltipFlag() { });
        assertEquals(List.of("The letter Mom asked me to deliver to Prof. Maplestone"),
                tooltip.stream().map(Component::getString).toList());
    }
}
