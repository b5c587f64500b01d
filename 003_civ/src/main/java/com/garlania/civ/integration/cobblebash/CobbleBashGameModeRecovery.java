/*
 * Restores a player's normal game mode after a CobbleBash training session, even when the session
 * ends by leaving the gym dimension, logging out or dying. Entering the gym dimension stores the
 * current game mode in persistent player data. Leaving, logging in outside it, or respawning while
 * that data exists calls recover. recover runs CobbleBash's gym cleanup and then sets the stored
 * mode back. The data is deleted only once the player is confirmed outside the dimension, so a
 * failed attempt is retried at the next trigger.
 */
package com.garlania.civ.integration.cobblebash;

import com.nore.cobblebash.command.GymCommand;
import com.nore.cobblebash.dimension.CobbleBashDimensions;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.player.CIVPlayerDataManager;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Stores the player's ordinary game mode when entering the training dimension, so the training
 * challenge can be undone after leaving, a log-out or death.
 */
@EventBusSubscriber(modid = "incandescentveritycore")
public final class CobbleBashGameModeRecovery {
    /**
     * Presence of this entry is the flag that a recovery is pending; its compound holds the
     * remembered mode under GAME_MODE_KEY.
     */
    private static final String RECOVERY_DATA_KEY = "cobblebash_return_game_mode_recovery";
    private static final String GAME_MODE_KEY = "game_mode";
    /**
     * Tracks players whose recovery is running; a nested recover call for the same player returns
     * at once instead of running cleanup twice.
     */
    private static final Set<UUID> RECOVERING = ConcurrentHashMap.newKeySet();

    private CobbleBashGameModeRecovery() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // A player who logs in inside the gym dimension with no stored mode gets the server
        // default recorded, so a later exit still has something to restore.
        if (isInTrainingDimension(player)) {
            if (!hasRecoveryData(player)) {
                rememberReturnGameMode(player, player.server.getDefaultGameType());
                CIVCoreMod.LOGGER.warn(
                        "[CobbleBashGameModeRecovery] Missing return game mode for {}; using server default {}",
                        player.getGameProfile().getName(), player.server.getDefaultGameType().getName());
            }
            return;
        }
        // Logging in outside the dimension with data still stored means the session ended while
        // offline; nothing is teleported, only the mode is restored.
        if (hasRecoveryData(player)) {
            recover(player, false, "login outside the training dimension");
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Only a move from another dimension into the gym counts as entering.
        boolean entered = !CobbleBashDimensions.GYM_VOID.equals(event.getFrom())
                && CobbleBashDimensions.GYM_VOID.equals(event.getTo());
        if (entered) {
            // Stored data is never overwritten, so the mode remembered at the first entry stays
            // until a recovery deletes it.
            if (!hasRecoveryData(player)) {
                rememberReturnGameMode(player, player.gameMode.getGameModeForPlayer());
            }
            return;
        }

        boolean exited = CobbleBashDimensions.GYM_VOID.equals(event.getFrom())
                && !CobbleBashDimensions.GYM_VOID.equals(event.getTo());
        // Exits with no stored data, such as a login-time default already cleared, do nothing.
        if (exited && hasRecoveryData(player)) {
            recover(player, false, "leaving the training dimension");
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !hasRecoveryData(player)) {
            return;
        }
        // Only ask CobbleBash to send the player back when the respawn left them in the training dimension.
        recover(player, isInTrainingDimension(player), "respawning during a training challenge");
    }

    /**
     * returnFromTrainingDimension is passed to CobbleBash and is true only when the player must
     * still be moved out.
     */
    private static void recover(ServerPlayer player, boolean returnFromTrainingDimension, String reason) {
        UUID playerId = player.getUUID();
        if (!RECOVERING.add(playerId)) {
            return;
        }

        // Read before cleanup runs, so the restore uses the stored value whatever the cleanup
        // changes.
        GameType returnMode = getRememberedGameMode(player);
        try {
            GymCommand.clearActiveGym(player, returnFromTrainingDimension, true);
        } catch (RuntimeException exception) {
            CIVCoreMod.LOGGER.error("[CobbleBashGameModeRecovery] CobbleBash cleanup failed for {} while {}",
                    player.getGameProfile().getName(), reason, exception);
        } finally {
            // If the player is still in the gym, the data stays so the next exit, login or respawn
            // retries.
            if (!isInTrainingDimension(player)) {
                player.setGameMode(returnMode);
                CIVPlayerDataManager.removeData(player, RECOVERY_DATA_KEY);
                CIVCoreMod.LOGGER.debug("[CobbleBashGameModeRecovery] Restored {} to {} after {}",
                        player.getGameProfile().getName(), returnMode.getName(), reason);
            } else {
                CIVCoreMod.LOGGER.warn(
                        "[CobbleBashGameModeRecovery] {} remains in the training dimension after {}; keeping recovery data",
                        player.getGameProfile().getName(), reason);
            }
            // Released in finally so a thrown exception cannot leave the player permanently marked
            // as recovering.
            RECOVERING.remove(playerId);
        }
    }

    private static void rememberReturnGameMode(ServerPlayer player, GameType gameType) {
        CompoundTag recovery = new CompoundTag();
        recovery.putString(GAME_MODE_KEY, gameType.getName());
        CIVPlayerDataManager.putCompoundData(player, RECOVERY_DATA_KEY, recovery);
    }

    private static GameType getRememberedGameMode(ServerPlayer player) {
        CompoundTag recovery = CIVPlayerDataManager.getCompoundData(player, RECOVERY_DATA_KEY);
        // An unrecognised stored name falls back to the server's default game mode.
        return GameType.byName(recovery.getString(GAME_MODE_KEY), player.server.getDefaultGameType());
    }

    private static boolean hasRecoveryData(ServerPlayer player) {
        return CIVPlayerDataManager.containsData(player, RECOVERY_DATA_KEY);
    }

    private static boolean isInTrainingDimension(ServerPlayer player) {
        return CobbleBashDimensions.GYM_VOID.equals(player.level().dimension());
    }
}
