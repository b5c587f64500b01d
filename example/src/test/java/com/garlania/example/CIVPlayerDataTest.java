/*
 * Tests Dev's story data through CIVPlayerDataManager's static typed keys: difficulty picked in
 * dialogues, the parsing of stored difficulty, the level cap derived from the latest badge, the
 * difficulty and the disableLevelCap option, the all-HARD clear tracker, sync to the client copy,
 * and survival across save and respawn. reset runs before and after each test, so each one starts
 * on NORMAL with no baby flag, no all-HARD progress, no badges and the level cap on. Dialogue
 * choices are taken by running their events directly through choose.
 */
package com.garlania.example;

import static com.garlania.civ.data.player.CIVPlayerDataManager.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlania.civ.data.player.CIVAllHardClearTracker;
import com.garlania.civ.data.player.CIVAllHardClearTracker.Milestone;
import com.garlania.civ.data.player.CIVDifficulty;
import com.garlania.civ.data.player.CIVPlayerData;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.integration.rct.CIVDifficultyService;
import com.garlania.civ.integration.rct.CIVLevelCapService;
import com.garlania.civ.quest.chapter6.CIVGroundGymChapterSetup;
import com.garlania.civ.quest.prologue.CIVPrologueSetup;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.arcadia.arc_quest.dialogue.registry.DialogueRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;

/** Dev's story data: the difficulty and the level cap on it, the all-HARD clear, typed keys and their client copy. */
class CIVPlayerDataTest {
    private final ExampleHost host = ExampleHost.start();
    private final ServerPlayer dev = host.player();
    /**
     * The ten progress flags reset clears: the eight gym rewards, the Elite Four and the champion.
     */
    private final List<BoolData> badges = List.of(receivedRockGymRewards, receivedGrassGymRewards, receivedGhostGymRewards,
            receivedIceGymRewards, receivedGroundGymRewards, receivedFireGymRewards, receivedDarkGymRewards,
            receivedElectricGymRewards, defeatedEliteFour, defeatedLeagueChampion);

    /**
     * Running both before and after keeps a failed test's changes from reaching the next test on
     * the same host.
     */
    @BeforeEach
    @AfterEach
    void reset() {
        CIVDifficultyService.set(dev, CIVDifficulty.NORMAL);
        selectedBabyDifficulty.put(dev, false);
        allHardClearProgress.put(dev, 0);
        badges.forEach(badge -> badge.put(dev, false));
        // Sets the mod's live config value, found by CIVOptions.
        CIVOptions.option("disableLevelCap").set(false);
    }

    /** Takes a choice of a registered dialogue as Dev: runs the events it carries. */
    private void choose(String dialogue, String node, String choiceId) {
        // Runs every event of the matching choice as Dev, with null as the second argument,
        // without opening any dialogue screen.
        DialogueRegistry.INSTANCE.get(dialogue).getNode(node).choices().stream().filter(choice -> choice.id().equals(choiceId))
                .findFirst().orElseThrow().events().forEach(event -> event.accept(dev, null));
    }

    @Test
    void difficultyPickedInTheDialoguesIsReadBack() {
        String revisit = CIVGroundGymChapterSetup.GUIDE_REPEAT_DIALOGUE;
        choose(revisit, "civ_difficulty_prompt", "civ_difficulty_easy");
        assertEquals(CIVDifficulty.EASY, CIVDifficultyService.get(dev));
        // Reading the key on the client's player gives the lowercase name, which shows the change
        // reached the client copy.
        assertEquals("easy", difficulty.get(Minecraft.getInstance().player), "synced to the client");
        // Only the final confirmation choice is taken; it alone is enough to set HARD.
        choose(revisit, "civ_difficulty_hard_final_confirmation", "civ_difficulty_hard_final_confirm");
        assertTrue(CIVDifficultyService.isHard(dev));

        // The prologue stages BABY; the baby flag is set only on continue.
        String prologue = CIVPrologueSetup.PROLOGUE_DIALOGUE_ID;
        choose(prologue, "civ_prologue_difficulty_baby_confirmation", "civ_prologue_difficulty_baby_confirm");
        assertTrue(CIVDifficultyService.isBaby(dev));
        // BABY is already active while the flag is still false.
        assertFalse(selectedBabyDifficulty.get(dev));
        choose(prologue, "civ_prologue_difficulty_changed", "civ_prologue_difficulty_continue");
        assertTrue(selectedBabyDifficulty.get(dev));

        // The revisit sets it at once, and leaving BABY keeps it.
        selectedBabyDifficulty.put(dev, false);
        choose(revisit, "civ_difficulty_baby_confirmation", "civ_difficulty_baby_confirm");
        assertTrue(selectedBabyDifficulty.get(dev));
        choose(revisit, "civ_difficulty_prompt", "civ_difficulty_normal");
        assertTrue(CIVDifficultyService.isNormal(dev));
        assertTrue(selectedBabyDifficulty.get(dev));
    }

    @Test
    void storedDifficultyParsesWithNormalAsFallback() {
        // Parsing ignores case, so "HaRd" reads as HARD.
        difficulty.put(dev, "HaRd");
        assertEquals(CIVDifficulty.HARD, CIVDifficultyService.get(dev));
        // An unknown name falls back to NORMAL, as does an empty string below.
        difficulty.put(dev, "nightmare");
        assertEquals(CIVDifficulty.NORMAL, CIVDifficultyService.get(dev));
        assertEquals(CIVDifficulty.NORMAL, CIVDifficulty.parse(""));
    }

    @Test
    void levelCapFollowsTheLatestBadgeAndTheDifficulty() {
        // With no badges on NORMAL the cap is 16; the rock badge then raises it to 23.
        assertEquals(16, CIVLevelCapService.getLevelCap(dev));
        receivedRockGymRewards.put(dev, true);
        assertEquals(23, CIVLevelCapService.getLevelCap(dev));
        receivedGhostGymRewards.put(dev, true);
        assertEquals(36, CIVLevelCapService.getLevelCap(dev), "the latest badge counts, with or without grass");
        CIVDifficultyService.set(dev, CIVDifficulty.EASY);
        // EASY raises the ghost-badge cap from 36 to 41.
        assertEquals(41, CIVLevelCapService.getLevelCap(dev));
        CIVDifficultyService.set(dev, CIVDifficulty.HARD);
        // HARD lowers the same cap from 36 to 35.
        assertEquals(35, CIVLevelCapService.getLevelCap(dev));
        receivedGroundGymRewards.put(dev, true);
        assertEquals(49, CIVLevelCapService.getLevelCap(dev), "HARD lowers only the ghost cap");
        CIVDifficultyService.set(dev, CIVDifficulty.BABY);
        // BABY gives 100 whatever badges are held.
        assertEquals(100, CIVLevelCapService.getLevelCap(dev));

        CIVDifficultyService.set(dev, CIVDifficulty.EASY);
        defeatedEliteFour.put(dev, true);
        // The Elite Four flag on EASY gives 85.
        assertEquals(85, CIVLevelCapService.getLevelCap(dev));
        CIVOptions.option("disableLevelCap").set(true);
        // With the option on, the cap in force is 100, while the progression cap still reports the
        // badge-derived 85.
        assertEquals(100, CIVLevelCapService.getLevelCap(dev));
        assertEquals(85, CIVLevelCapService.getProgressionLevelCap(dev));
        CIVOptions.option("disableLevelCap").set(false);
        CIVDifficultyService.set(dev, CIVDifficulty.HARD);
        defeatedLeagueChampion.put(dev, true);
        // The champion flag gives 100 even on HARD.
        assertEquals(100, CIVLevelCapService.getLevelCap(dev));
    }

    @Test
    void allHardClearNeedsEveryFirstVictoryOnHard() {
        CIVDifficultyService.set(dev, CIVDifficulty.HARD);
        for (Milestone milestone : Milestone.values()) {
            // Checked before each record, so the tracker must stay incomplete until the last
            // milestone is recorded.
            assertFalse(CIVAllHardClearTracker.isComplete(dev));
            CIVAllHardClearTracker.recordFirstVictory(dev, milestone);
        }
        assertTrue(CIVAllHardClearTracker.isComplete(dev));

        // Progress is cleared, then the rock gym is first won on NORMAL before every milestone is
        // won on HARD.
        allHardClearProgress.put(dev, 0);
        CIVDifficultyService.set(dev, CIVDifficulty.NORMAL);
        CIVAllHardClearTracker.recordFirstVictory(dev, Milestone.ROCK_GYM);
        CIVDifficultyService.set(dev, CIVDifficulty.HARD);
        for (Milestone milestone : Milestone.values()) CIVAllHardClearTracker.recordFirstVictory(dev, milestone);
        assertFalse(CIVAllHardClearTracker.isComplete(dev), "the rock gym was first won on NORMAL");
    }

    @Test
    void typedKeysSyncToTheClientCopy() {
        LocalPlayer client = Minecraft.getInstance().player;
        // Held from before the syncs, so the contains checks can tell whether the client's data
        // object was kept or replaced.
        CIVPlayerData clientCopy = CIVPlayerDataManager.getPlayerData(client);
        // Both values are saved so the finally block can restore them for later tests.
        boolean registered = trainerAssociationRegistered.get(dev);
        long readyTime = tumblestoneResearchReadyGameTime.get(dev);
        try {
            // A boolean goes out alone; a long resends the whole data, replacing the client's copy.
            clientCopy.putBoolean("t8_client_only", true);
            trainerAssociationRegistered.put(dev, !registered);
            assertEquals(!registered, trainerAssociationRegistered.get(client));
            assertTrue(clientCopy.contains("t8_client_only"));
            tumblestoneResearchReadyGameTime.put(dev, 24000L);
            assertEquals(24000L, tumblestoneResearchReadyGameTime.get(client));
            // After the long is put, the client's data no longer holds the marker, so the whole
            // copy was replaced.
            assertFalse(CIVPlayerDataManager.getPlayerData(client).contains("t8_client_only"));

            difficulty.put(dev, "");
            // An empty stored difficulty reads back as "normal" on the client.
            assertEquals("normal", difficulty.get(client), "empty reads as the default");

            CompoundTag tag = new CompoundTag();
            tag.putInt("n", 7);
            putCompoundData(dev, "t8_compound", tag);
            // Compound values sync as well: 7 written on the server is read on the client.
            assertEquals(7, getCompoundData(client, "t8_compound").getInt("n"));
            removeData(dev, "t8_compound");
            // A removal on the server also reaches the client.
            assertFalse(containsData(client, "t8_compound"));
            getCompoundData(dev, "t8_compound").putInt("n", 1);
            assertFalse(containsData(dev, "t8_compound"), "a missing compound reads empty and is not stored");
        } finally {
            trainerAssociationRegistered.put(dev, registered);
            tumblestoneResearchReadyGameTime.put(dev, readyTime);
        }
    }

    @Test
    void playerDataSurvivesSaveAndDeath() {
        RegistryAccess registries = dev.registryAccess();
        // A fresh client player with Dev's profile, used as the target of the load.
        LocalPlayer loaded = new LocalPlayer(new ClientLevel(Level.OVERWORLD), dev.getGameProfile());
        // Dev's attachments are serialised and read into the new player, as a save and load would
        // do.
        loaded.deserializeAttachments(registries, dev.serializeAttachments(registries));
        // The whole data compares equal as NBT after the round trip.
        assertEquals(getPlayerData(dev).serializeNBT(), getPlayerData(loaded).serializeNBT());
        assertTrue(firstJoinDone.get(loaded));

        LocalPlayer respawned = new LocalPlayer(new ClientLevel(Level.OVERWORLD), dev.getGameProfile());
        // The respawn copy carries firstJoinDone over from Dev.
        respawned.copyAttachmentsOnDeath(registries, dev);
        assertTrue(firstJoinDone.get(respawned));
        firstJoinDone.put(respawned, false);
        // Clearing the flag on the copy leaves Dev's value unchanged.
        assertTrue(firstJoinDone.get(dev), "the copy is its own");
    }
}
