/*
 * Checks what loading the mod into the example host leaves behind, then drives its debug commands
 * as text and reads the effects directly. Every test starts from ExampleHost.start() and its
 * player, so server, client and saved state carry from one test to the next. Tests that change
 * player data, placement flags or client overlays put them back before they end. Registry counts
 * go through the two own helpers and keep only the mod's namespace, so entries that other loaded
 * mods add leave the numbers unchanged.
 */
package com.garlania.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.client.cinematic.HallOfFameOverlay;
import com.garlania.civ.client.levelcap.LevelCapUnlockBanner;
import com.garlania.civ.data.level.CIVHallOfFameSavedData;
import com.garlania.civ.data.level.CIVMainSavedData;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.worldgen.CIVDimensions;
import com.mojang.brigadier.suggestion.Suggestion;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.arcadia.arc_quest.dialogue.registry.DialogueRegistry;
import org.arcadia.arc_quest.guide.registry.GuideRegistry;
import org.arcadia.arc_quest.quest.registry.QuestRegistry;
import org.junit.jupiter.api.Test;

import java.util.Collection;

/** CIVCoreMod loaded by the example host beside CobbleEffortVR: what the load leaves, and the civcore commands. */
class CIVCoreTest {
    private final ExampleHost host = ExampleHost.start();
    private final ServerPlayer dev = host.player();

    /**
     * Counts entries whose key namespace equals the mod id. A registry holding 92 of the mod's
     * entity types beside the vanilla ones gives 92.
     */
    private static long own(Registry<?> registry) {
        return registry.entrySet().stream().filter(e -> e.getKey().location().getNamespace().equals(CIVCoreMod.MOD_ID)).count();
    }

    /**
     * Same namespace count for a plain collection of ids, used for payload ids and for renderer
     * keys after they are mapped to ids.
     */
    private static long own(Collection<ResourceLocation> ids) {
        return ids.stream().filter(id -> id.getNamespace().equals(CIVCoreMod.MOD_ID)).count();
    }

    @Test
    void theLoadRegistersEntriesPayloadsAndTheStory() {
        // The same 92 is checked three times, for registered types, types with attributes and
        // types with a renderer, so a new entity type needs all three.
        assertEquals(92, own(BuiltInRegistries.ENTITY_TYPE));
        // The attribute map is keyed by entity type, so each key is looked up in the registry to
        // get its namespace.
        assertEquals(92, host.attributes().keySet().stream()
                .filter(type -> BuiltInRegistries.ENTITY_TYPE.getKey(type).getNamespace().equals(CIVCoreMod.MOD_ID)).count());
        assertEquals(92, own(host.renderers().getRenderers().keySet().stream().map(BuiltInRegistries.ENTITY_TYPE::getKey).toList()));
        assertEquals(1, own(BuiltInRegistries.BLOCK));
        assertEquals(1, own(BuiltInRegistries.CREATIVE_MODE_TAB));
        // Both directions are summed, so moving a payload from one direction to the other still
        // totals 29.
        assertEquals(29, own(NetworkRegistry.registered(NetworkRegistry.Direction.TO_SERVER))
                + own(NetworkRegistry.registered(NetworkRegistry.Direction.TO_CLIENT)));
        // These story totals count every entry in the ArcQuest registries, with no namespace
        // filter.
        assertEquals(1246, DialogueRegistry.INSTANCE.getAll().size());
        assertEquals(128, QuestRegistry.getAll().size());
        assertEquals(63, GuideRegistry.getAll().size());
    }

    @Test
    void devJoinsPastTheDlcCheckIntoTheResearchInstitute() {
        assertTrue(CIVCoreMod.isDlcLoaded());
        // The join flag and the dimension show that first-join handling ran and moved the player
        // into the institute.
        assertTrue(CIVPlayerDataManager.firstJoinDone.get(dev));
        assertEquals(CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY, dev.level().dimension());
        // Read from the client's player, so this passes only if the value reached the client and
        // not just the server.
        assertTrue(CIVPlayerDataManager.smartphoneMineChatApp.get(Minecraft.getInstance().player), "synced to the client");
        ServerLevel institute = host.server().getLevel(CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY);
        // Placement flags are kept per level: the data is fetched through the institute level and
        // asked about that same level.
        assertTrue(CIVMainSavedData.get(institute).isNpcPlaced(institute));
        assertTrue(CIVMainSavedData.get(institute).isAnchorPlaced(institute));
    }

    @Test
    void setDataAndGetDataEditTypedKeys() {
        assertTrue(host.run("civcore debug setData Dev difficulty hard").contains("Set Dev's data key difficulty to hard."));
        assertEquals("hard", CIVPlayerDataManager.difficulty.get(dev));
        assertTrue(host.run("civcore debug getData Dev difficulty").contains("Dev's data key difficulty is currently hard."));
        // Resets difficulty so later tests see the value it had before.
        host.run("civcore debug setData Dev difficulty normal");

        assertTrue(host.run("civcore debug setData Dev no_such_key 1").contains("Unknown CIV player data key: no_such_key"));
        assertTrue(host.run("civcore debug getData Dev no_such_key").contains("Unknown CIV player data key: no_such_key"));
        // can_enter_gyms takes a boolean: "yes" is rejected and leaves false, "TRUE" is accepted,
        // so case is ignored, and the reply echoes the text as typed.
        assertTrue(host.run("civcore debug setData Dev can_enter_gyms yes").contains("Invalid value yes for CIV player data key can_enter_gyms."));
        assertFalse(CIVPlayerDataManager.canEnterGyms.get(dev));
        assertTrue(host.run("civcore debug setData Dev can_enter_gyms TRUE").contains("Set Dev's data key can_enter_gyms to TRUE."));
        assertTrue(CIVPlayerDataManager.canEnterGyms.get(dev));
        host.run("civcore debug setData Dev can_enter_gyms false");
    }

    @Test
    void dataKeysAreSuggested() {
        var dispatcher = host.server().getCommands().getDispatcher();
        // The last argument is a partial key, so completion offers only keys starting with
        // can_enter_; the list is sorted because the order suggestions come in is not checked.
        var parse = dispatcher.parse("civcore debug getData Dev can_enter_", dev.createCommandSourceStack());
        var suggested = dispatcher.getCompletionSuggestions(parse).join().getList().stream().map(Suggestion::getText).toList();
        assertEquals(java.util.List.of("can_enter_gyms", "can_enter_lapilaz_city", "can_enter_overworld"), suggested.stream().sorted().toList());
    }

    @Test
    void refreshnpcClearsOnlyThatDimensionsPlacement() {
        ServerLevel gyms = host.server().getLevel(CIVDimensions.GYMS_LEVEL_KEY);
        ServerLevel institute = host.server().getLevel(CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY);
        CIVMainSavedData data = CIVMainSavedData.get(gyms);
        // Kept so the finally block restores the gyms flag even if an assertion fails.
        boolean placedBefore = data.isNpcPlaced(gyms);
        data.setNpcPlaced(gyms, true);
        try {
            // The argument is a namespaced dimension id; the gyms flag must clear while the
            // institute's stays set, and an unregistered id such as minecraft:nowhere gets
            // "Unknown dimension".
            assertTrue(host.run("civcore debug refreshnpc incandescentveritycore:gyms_dim").contains("Story NPCs in dimension incandescentveritycore:gyms_dim are marked as not generated."));
            assertFalse(data.isNpcPlaced(gyms));
            assertTrue(data.isNpcPlaced(institute));
            assertTrue(host.run("civcore debug refreshnpc minecraft:nowhere").contains("Unknown dimension"));
        } finally {
            data.setNpcPlaced(gyms, placedBefore);
        }
    }

    @Test
    void hallOfFameCommandsRecordTheChampionAndPlayTheEffect() {
        // The Hall of Fame data is fetched from the server rather than a level, and the record
        // test fills it from the player's current party of three.
        CIVHallOfFameSavedData hallOfFame = CIVHallOfFameSavedData.get(host.server());
        assertTrue(host.run("civcore debug hall_of_fame_record_test").contains("Your local Hall of Fame debug record was replaced with your current party."));
        assertEquals(1, hallOfFame.size());
        assertEquals("Dev", hallOfFame.page(0).get(0).playerName());
        assertEquals(3, hallOfFame.page(0).get(0).party().size());
        host.run("civcore debug hall_of_fame_record_test");
        assertEquals(1, hallOfFame.size(), "a second record replaces the first");

        // Overlay state is client-side; clearing before makes isActive reflect this command, and
        // clearing after leaves later tests with no overlay.
        HallOfFameOverlay.clear();
        assertTrue(host.run("civcore debug hall_of_fame_effect_test").contains("Hall of Fame presentation test started."));
        assertTrue(HallOfFameOverlay.isActive());
        HallOfFameOverlay.clear();
    }

    @Test
    void levelCapBannerTestShowsTheBanner() {
        LevelCapUnlockBanner.clear();
        assertTrue(host.run("civcore debug level_cap_banner_test 23 27").contains("Level cap banner test played for Lv.23 to Lv.27."));
        assertTrue(LevelCapUnlockBanner.isActive());
        LevelCapUnlockBanner.clear();
        // The first argument is bounded at 1, so 0 fails in argument parsing with Brigadier's
        // integer message.
        assertTrue(host.run("civcore debug level_cap_banner_test 0 27").contains("Integer must not be less than 1"));
    }
}
