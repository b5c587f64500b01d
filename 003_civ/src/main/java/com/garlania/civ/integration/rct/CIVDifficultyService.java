/*
 * Stores and queries each player's difficulty through the player data manager, keeping it as an id
 * string that is parsed back on every read. It also lets NPC trainers swap in a different team for
 * hard players. Choosing baby sets a separate persistent flag; the prologue path splits this into
 * a tentative choice and a later commit, so the flag is set only once the choice is confirmed.
 */
package com.garlania.civ.integration.rct;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.garlania.civ.data.player.CIVDifficulty;
import com.garlania.civ.data.player.CIVPlayerDataManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class CIVDifficultyService {

    /**
     * Keyed by NPC key; registering the same key again replaces the earlier provider.
     */
    private static final Map<String, BiFunction<ServerPlayer, List<Pokemon>, List<Pokemon>>> HARD_TEAM_PROVIDERS = new ConcurrentHashMap<>();

    private CIVDifficultyService() {
    }

    public static CIVDifficulty get(Player player) {
        return CIVDifficulty.parse(CIVPlayerDataManager.difficulty.get(player));
    }

    public static void set(ServerPlayer player, CIVDifficulty difficulty) {
        CIVPlayerDataManager.difficulty.put(player, difficulty.id());
        if (difficulty == CIVDifficulty.BABY) {
            CIVPlayerDataManager.selectedBabyDifficulty.put(player, true);
        }
    }

    /**
     * Unlike set, this leaves the baby flag alone, so the player can still change their choice;
     * commitPrologueChoice sets the flag from whatever difficulty is stored at that point.
     */
    public static void setPrologueChoice(ServerPlayer player, CIVDifficulty difficulty) {
        CIVPlayerDataManager.difficulty.put(player, difficulty.id());
    }

    public static void commitPrologueChoice(ServerPlayer player) {
        if (get(player) == CIVDifficulty.BABY) {
            CIVPlayerDataManager.selectedBabyDifficulty.put(player, true);
        }
    }

    public static boolean isEasy(Player player) {
        return get(player) == CIVDifficulty.EASY;
    }

    public static boolean isHard(Player player) {
        return get(player) == CIVDifficulty.HARD;
    }

    public static boolean isNormal(Player player) {
        return get(player) == CIVDifficulty.NORMAL;
    }

    public static boolean isBaby(Player player) {
        return get(player) == CIVDifficulty.BABY;
    }

    public static String teamVariant(Player player, String npcKey) {
        return isHard(player) ? "hard" : "normal";
    }

    public static void registerHardTeamProvider(String npcKey, BiFunction<ServerPlayer, List<Pokemon>, List<Pokemon>> provider) {
        HARD_TEAM_PROVIDERS.put(npcKey, provider);
    }

    public static List<Pokemon> resolveNpcTeam(ServerPlayer player, String npcKey, List<Pokemon> normalTeam) {
        if (!isHard(player)) {
            return normalTeam;
        }
        BiFunction<ServerPlayer, List<Pokemon>, List<Pokemon>> provider = HARD_TEAM_PROVIDERS.get(npcKey);
        // The provider receives the normal team, and its result is copied into an unmodifiable
        // list; when no provider is registered for the key, hard players get the normal team.
        return provider == null ? normalTeam : List.copyOf(provider.apply(player, normalTeam));
    }
}
