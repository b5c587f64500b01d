/*
 * Controls the Cobblemon starter choice for a player and ties it to the prologue quest.
 * lockStarter and unlockAndOpenStarter change the starter lock in Cobblemon's general player data,
 * save it and send it to the client; unlockAndOpenStarter also opens the choice screen.
 * markBriefcaseChoosing sets a pending flag that tickBriefcaseChooser polls. Once the player has a
 * starter, it records that, completes the choose_starter phase and clears the flag.
 */
package com.garlania.civ.util.cobblemon;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.player.GeneralPlayerData;
import com.cobblemon.mod.common.api.storage.player.PlayerInstancedDataStoreTypes;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.quest.prologue.CIVPrologueSetup;

import net.minecraft.server.level.ServerPlayer;

import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;

public final class CobblemonStarterUtils {
    private CobblemonStarterUtils() {
    }

    public static void lockStarter(ServerPlayer player) {
        GeneralPlayerData data = Cobblemon.INSTANCE.getPlayerDataManager().getGenericData(player);
        data.setStarterLocked(true);
        // Saved before sending, so the stored copy and the client copy carry the same lock.
        Cobblemon.INSTANCE.getPlayerDataManager().saveSingle(data, PlayerInstancedDataStoreTypes.INSTANCE.getGENERAL());
        data.sendToPlayer(player);
        CIVCoreMod.LOGGER.info("[Cobblemon] Starter locked for {}", player.getName().getString());
    }

    public static void unlockAndOpenStarter(ServerPlayer player) {
        GeneralPlayerData data = Cobblemon.INSTANCE.getPlayerDataManager().getGenericData(player);
        // A player who already has a starter keeps the current lock and gets no screen.
        if (data.getStarterSelected()) {
            CIVCoreMod.LOGGER.info("[Cobblemon] Starter already selected for {}, skip", player.getName().getString());
            return;
        }

        data.setStarterLocked(false);
        Cobblemon.INSTANCE.getPlayerDataManager().saveSingle(data, PlayerInstancedDataStoreTypes.INSTANCE.getGENERAL());
        data.sendToPlayer(player);
        Cobblemon.INSTANCE.getStarterHandler().requestStarterChoice(player);
        CIVCoreMod.LOGGER.info("[Cobblemon] Starter unlocked & screen opened for {}", player.getName().getString());
    }

    public static void markBriefcaseChoosing(ServerPlayer player) {
        CIVPlayerDataManager.pendingBriefcaseChoice.markTrue(player);
    }

    public static void tickBriefcaseChooser(ServerPlayer player) {
        boolean chooseStarterActive = CIVPrologueSetup.isPhaseActive(player, "choose_starter");
        // Keeps briefcaseInteractionReady equal to whether the choose_starter phase is active,
        // writing only when the two differ.
        if (chooseStarterActive != CIVPlayerDataManager.briefcaseInteractionReady.get(player)) {
            CIVPlayerDataManager.briefcaseInteractionReady.put(player, chooseStarterActive);
        }
        if (!CIVPlayerDataManager.pendingBriefcaseChoice.get(player)) {
            return;
        }
        GeneralPlayerData data = Cobblemon.INSTANCE.getPlayerDataManager().getGenericData(player);
        // Until a starter is selected the pending flag stays set, so each later call checks again.
        // Once it is selected, readiness is turned off and the phase is completed before the
        // pending flag is cleared.
        if (data.getStarterSelected()) {
            CIVPlayerDataManager.briefcaseStarterChosen.markTrue(player);
            CIVPlayerDataManager.briefcaseInteractionReady.markFalse(player);
            QuestProgressHandler.forceCompletePhase(player, "incandescentveritycore:prologue", "choose_starter");
            CIVPlayerDataManager.pendingBriefcaseChoice.markFalse(player);
            CIVCoreMod.LOGGER.info("[Cobblemon] Briefcase done -> defeat poochyena started for {}", player.getName().getString());
        }
    }
}
