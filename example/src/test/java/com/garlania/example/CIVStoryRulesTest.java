/*
 * Tests the story's rules by posting NeoForge events straight onto the event bus and reading the
 * result, and by advancing the server with host.tick. In the mod's dimensions block breaking,
 * placing, explosion damage and mob griefing are stopped, while the overworld and the nether allow
 * them. Story NPCs are hidden per player by their flag and cannot be attacked, and the prologue
 * quest is accepted once overworld time reaches its stored mark. Every mod guide the story grants
 * must be registered, and guide items unlock their guides when held or crafted.
 */
package com.garlania.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.CIVEntities;
import com.garlania.civ.guide.CIVGameplayGuides;
import com.garlania.civ.item.CIVItems;
import com.garlania.civ.quest.prologue.CIVPrologueSetup;
import com.garlania.civ.util.StoryEntityVisibility;
import com.garlania.civ.worldgen.CIVDimensions;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

import org.arcadia.arc_quest.guide.registry.GuideRegistry;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.quest.registry.QuestRegistry;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Rules the story rests on: key-dimension protection, hidden story NPCs, the prologue start, guide unlocks. */
class CIVStoryRulesTest {
    private final ExampleHost host = ExampleHost.start();
    private final ServerPlayer dev = host.player();

    @Test
    void keyDimensionsKeepTheirBlocksAndOtherDimensionsDoNot() {
        // The four mod dimensions plus the overworld and the nether, which act as unprotected
        // controls.
        List<ResourceKey<Level>> keys = List.of(CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY, CIVDimensions.LAPILAZ_CITY_LEVEL_KEY,
                CIVDimensions.GYMS_LEVEL_KEY, CIVDimensions.JIRACHI_DREAM_LEVEL_KEY, Level.OVERWORLD, Level.NETHER);
        for (ResourceKey<Level> key : keys) {
            ServerLevel level = host.server().getLevel(key);
            assertNotNull(level, key.toString());
            // Protection is expected exactly when the dimension's namespace is the mod's own.
            boolean protectedDim = key.location().getNamespace().equals("incandescentveritycore");
            // The teleport anchor serves as a non-player entity for placement and griefing.
            Entity anchor = CIVEntities.TELEPORT_ANCHOR.get().create(level);

            // post returns the event it was given, so its cancelled state can be read at once.
            assertEquals(protectedDim, NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, BlockPos.ZERO, dev)).isCanceled(), key.toString());
            assertEquals(protectedDim, NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, BlockPos.ZERO, dev)).isCanceled());
            assertEquals(protectedDim, NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, BlockPos.ZERO, anchor)).isCanceled());
            // Mutable, because the Detonate handler edits the affected list: it is emptied in
            // protected dimensions and left with both positions elsewhere.
            List<BlockPos> blown = new ArrayList<>(List.of(BlockPos.ZERO, BlockPos.ZERO.above()));
            NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, blown));
            assertEquals(protectedDim, blown.isEmpty());
            // Griefing is refused only in protected dimensions.
            assertEquals(!protectedDim, NeoForge.EVENT_BUS.post(new EntityMobGriefingEvent(anchor, true)).canGrief());
        }
    }

    @Test
    void storyNpcsAreHiddenByTheirFlagAndCannotBeHit() {
        ServerLevel institute = host.server().getLevel(CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY);
        Entity professor = CIVEntities.PROF_GARLANIA_1_RESEARCH_INSTITUTE.get().create(institute);
        Entity clerk = CIVEntities.DAYCARE_CLERK_LAPILAZ_CITY.get().create(institute);
        // Saved so the finally block can restore Dev's flag.
        boolean shown = CIVPlayerDataManager.displayProfGarlania1ResearchInstitute.get(dev);
        try {
            for (boolean flag : List.of(true, false)) {
                CIVPlayerDataManager.displayProfGarlania1ResearchInstitute.put(dev, flag);
                // The professor is hidden exactly when Dev's display flag is false.
                assertEquals(!flag, StoryEntityVisibility.shouldHide(professor, dev));
                assertFalse(StoryEntityVisibility.shouldHide(clerk, dev), "a type without a flag is always shown");
                // Attacks on the professor are cancelled whatever the flag.
                assertTrue(NeoForge.EVENT_BUS.post(new AttackEntityEvent(dev, professor)).isCanceled());
            }
        } finally {
            CIVPlayerDataManager.displayProfGarlania1ResearchInstitute.put(dev, shown);
        }
        // The anchor can still be hit, so the attack guard does not cover every entity.
        assertFalse(NeoForge.EVENT_BUS.post(new AttackEntityEvent(dev, CIVEntities.TELEPORT_ANCHOR.get().create(institute))).isCanceled());
    }

    @Test
    void thePrologueIsAcceptedOnceOverworldTimeReachesItsMark() {
        ArcQuestPlayer quests = ArcQuestPlayerManager.getOrCreate(dev);
        String prologue = CIVPrologueSetup.PROLOGUE_QUEST_ID;
        long mark = CIVPlayerDataManager.prologueAcceptGameTime.get(dev);
        // If a mark is pending, the server ticks until overworld time is past it; e.g. mark 100 at
        // time 90 gives 11 ticks, and the Math.max keeps at least one tick.
        if (mark > 0) {
            host.tick((int) Math.max(1, mark - host.server().overworld().getGameTime() + 1));
        }
        // Acceptance clears the mark back to 0.
        assertEquals(0L, CIVPlayerDataManager.prologueAcceptGameTime.get(dev));
        assertTrue(quests.isQuestActive(prologue) || quests.isQuestCompleted(prologue), "accepted after Dev's first join");
        // If the prologue is already completed, the rest is skipped.
        if (!quests.isQuestActive(prologue)) {
            return;
        }

        QuestProgressHandler.abandonQuest(dev, prologue);
        // The mark is set 5 ticks ahead: after 4 ticks the quest is still waiting, and after 6 it
        // has been accepted.
        CIVPlayerDataManager.prologueAcceptGameTime.put(dev, host.server().overworld().getGameTime() + 5);
        host.tick(4);
        assertFalse(quests.isQuestActive(prologue));
        host.tick(2);
        assertTrue(quests.isQuestActive(prologue));
        assertEquals(0L, CIVPlayerDataManager.prologueAcceptGameTime.get(dev));

        QuestProgressHandler.abandonQuest(dev, prologue);
        // With the mark cleared, abandoning the quest and ticking again does not bring it back.
        host.tick(2);
        assertFalse(quests.isQuestActive(prologue), "accepted only once");
        // Accepted again so the prologue stays active for later tests.
        QuestProgressHandler.acceptQuest(dev, prologue);
    }

    @Test
    void everyGuideTheStoryGrantsIsRegistered() {
        // A copy, so adding the quest grants and the list below does not change the player's
        // unlocks.
        List<ResourceLocation> granted = new ArrayList<>(ArcQuestPlayerManager.getOrCreate(dev).getUnlockedGuides());
        assertTrue(granted.contains(CIVGameplayGuides.guideId("smartphone")), "granted at the first join");
        // Gathers the guides granted on entering and on completing every phase of every registered
        // quest.
        QuestRegistry.getAll().forEach(quest -> quest.phases().values().forEach(phase -> {
            granted.addAll(phase.getGuidesToGrantOnEnter());
            granted.addAll(phase.getGuidesToGrantOnComplete());
        }));
        // A fixed list of guide paths is added to the guides gathered from the quests.
        for (String path : List.of("structure_refresh", "raid_dens", "alpha_pokemon", "reward_balloons", "shiny_pokemon",
                "pokemon_navigator", "fishing_navigator", "held_item_forms", "fusion_forms", "battle_forms", "field_forms",
                "after_battle_forms", "spawn_incense", "shiny_incense", "safari_zone", "safari_tools", "ultra_space",
                "pokemon_sizes", "mysterious_shop", "hidden_machines", "healing_machine", "pokemon_pc", "pokemon_league")) {
            granted.add(CIVGameplayGuides.guideId(path));
        }
        for (ResourceLocation id : granted) {
            // Only guides in the mod's namespace must be registered.
            if (id.getNamespace().equals("incandescentveritycore")) {
                assertNotNull(GuideRegistry.get(id), id + " is granted but not registered");
            }
        }
    }

    @Test
    void guideItemsUnlockTheirGuidesWhenHeldOrCrafted() {
        // The player's live set, not a copy, so the removals below change the real unlocks.
        Set<ResourceLocation> unlocked = ArcQuestPlayerManager.getOrCreate(dev).getUnlockedGuides();
        ResourceLocation pokemonNavigator = CIVGameplayGuides.guideId("pokemon_navigator");
        ResourceLocation fishingNavigator = CIVGameplayGuides.guideId("fishing_navigator");
        boolean hadPokemon = unlocked.contains(pokemonNavigator);
        boolean hadFishing = unlocked.contains(fishingNavigator);
        // Both guides are removed first so that each unlock can be seen happen.
        unlocked.remove(pokemonNavigator);
        unlocked.remove(fishingNavigator);
        // The last inventory slot must be empty, so placing the card there overwrites nothing.
        int slot = dev.getInventory().getContainerSize() - 1;
        assertTrue(dev.getInventory().getItem(slot).isEmpty());
        try {
            dev.getInventory().setItem(slot, new ItemStack(CIVItems.POKEMON_TRACKER_APP_SD_CARD.get()));
            // Twenty ticks give the server time to find the card in the inventory.
            host.tick(20);
            assertTrue(unlocked.contains(pokemonNavigator), "found in the inventory");
            assertFalse(unlocked.contains(fishingNavigator));
            // The crafting event is posted directly; the fishing card does not need to be in the
            // inventory.
            NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(dev, new ItemStack(CIVItems.FISHING_NAVIGATOR_APP_SD_CARD.get())));
            assertTrue(unlocked.contains(fishingNavigator), "crafted");
        } finally {
            // The slot and any guide Dev did not hold before are restored.
            dev.getInventory().setItem(slot, ItemStack.EMPTY);
            if (!hadPokemon) unlocked.remove(pokemonNavigator);
            if (!hadFishing) unlocked.remove(fishingNavigator);
        }
    }
}
