/*
 * Keeps per-player waits as pairs of stored long deadlines: one in absolute game time a day ahead,
 * one at the next day boundary by day time. start records both, and isReady passes once either is
 * reached, starting the wait itself if no game deadline is stored. A value of 0 or less means not
 * started. clear sets both to 0, and completeStartedWaits makes every started registered wait
 * ready at once.
 */
package com.garlania.civ.quest;

import com.garlania.civ.data.player.CIVPlayerDataManager;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class CIVQuestDayWaitTimer {
    /**
     * One game day is 24,000 ticks.
     */
    public static final long GAME_DAY_TICKS = 24_000L;

    /**
     * completeStartedWaits touches only these four pairs. Pairs passed directly to start or
     * isReady are not affected by it.
     */
    private static final List<WaitDeadline> REGISTERED_WAITS = List.of(
            new WaitDeadline(CIVPlayerDataManager.tumblestoneResearchReadyGameTime,
                    CIVPlayerDataManager.tumblestoneResearchReadyDayTime),
            new WaitDeadline(CIVPlayerDataManager.fireChapterUltraBeastReturnGameTime,
                    CIVPlayerDataManager.fireChapterUltraBeastReturnDayTime),
            new WaitDeadline(CIVPlayerDataManager.teraResearchReadyGameTime,
                    CIVPlayerDataManager.teraResearchReadyDayTime),
            new WaitDeadline(CIVPlayerDataManager.chapter10ChampionMessageReadyGameTime,
                    CIVPlayerDataManager.chapter10ChampionMessageReadyDayTime)
    );

    private CIVQuestDayWaitTimer() {
    }

    public static void start(ServerPlayer player,
                             CIVPlayerDataManager.LongData gameTimeDeadline,
                             CIVPlayerDataManager.LongData dayTimeDeadline) {
        // Always uses the overworld clocks, whatever dimension the player is in.
        ServerLevel overworld = player.server.overworld();
        // For example, a game time of 100,000 gives a deadline of 124,000.
        gameTimeDeadline.put(player, overworld.getGameTime() + GAME_DAY_TICKS);
        dayTimeDeadline.put(player, nextMorning(overworld.getDayTime()));
    }

    /**
     * Completes the wait as soon as either the next morning or the requested gameplay-day span has elapsed.
     */
    public static boolean isReady(ServerPlayer player,
                                  CIVPlayerDataManager.LongData gameTimeDeadline,
                                  CIVPlayerDataManager.LongData dayTimeDeadline) {
        ServerLevel overworld = player.server.overworld();
        long gameDeadline = gameTimeDeadline.get(player);
        // With no game deadline stored, this call starts the wait and reports false, so the first
        // check never passes.
        if (gameDeadline <= 0L) {
            start(player, gameTimeDeadline, dayTimeDeadline);
            return false;
        }

        long dayDeadline = dayTimeDeadline.get(player);
        // A missing day deadline is rebuilt from the current day time without restarting the
        // game-time deadline.
        if (dayDeadline <= 0L) {
            dayDeadline = nextMorning(overworld.getDayTime());
            dayTimeDeadline.put(player, dayDeadline);
        }
        // Either condition is enough. Sleeping moves day time forward without moving game time, so
        // a night's sleep can end the wait early.
        return overworld.getGameTime() >= gameDeadline || overworld.getDayTime() >= dayDeadline;
    }

    public static void clear(ServerPlayer player,
                             CIVPlayerDataManager.LongData gameTimeDeadline,
                             CIVPlayerDataManager.LongData dayTimeDeadline) {
        // 0 marks the wait as not started, so the next isReady call starts a fresh one.
        gameTimeDeadline.put(player, 0L);
        dayTimeDeadline.put(player, 0L);
    }

    /**
     * Finishes only timers that have already been started. It never starts a new wait.
     */
    public static void completeStartedWaits(ServerPlayer player) {
        ServerLevel overworld = player.server.overworld();
        // Clamped to at least 1 so a stored value of 0, which means not started, can never be
        // written. Deadlines set to now make both comparisons in isReady true.
        long gameTime = Math.max(1L, overworld.getGameTime());
        long dayTime = Math.max(1L, overworld.getDayTime());
        for (WaitDeadline wait : REGISTERED_WAITS) {
            // Skips pairs where both values are 0 or less, meaning never started or cleared.
            if (wait.gameTime().get(player) <= 0L && wait.dayTime().get(player) <= 0L) {
                continue;
            }
            wait.gameTime().put(player, gameTime);
            wait.dayTime().put(player, dayTime);
        }
    }

    private static long nextMorning(long dayTime) {
        // Rounds up to the next multiple of 24,000, strictly after the input: 30,000 gives 48,000,
        // and 24,000 also gives 48,000. multiplyExact throws on overflow.
        return Math.multiplyExact(Math.floorDiv(dayTime, GAME_DAY_TICKS) + 1L, GAME_DAY_TICKS);
    }

    private record WaitDeadline(CIVPlayerDataManager.LongData gameTime, CIVPlayerDataManager.LongData dayTime) {
    }
}
