/*
 * Per-player store of unspent EV points kept inside Cobblemon's general player data. get finds or
 * creates the EvPoolExtension, and the mutators change its points. saveAndSync writes the general
 * data and then sends the new total to the client as an EvPoolSyncPacket.
 */
package syvinia.minecraft.mod.cobbleeffortvr.pool;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.player.GeneralPlayerData;
import com.cobblemon.mod.common.api.storage.player.PlayerDataExtension;
import com.cobblemon.mod.common.api.storage.player.PlayerInstancedDataStoreTypes;

import dev.architectury.networking.NetworkManager;

import net.minecraft.server.level.ServerPlayer;

import syvinia.minecraft.mod.cobbleeffortvr.net.EvPoolSyncPacket;

public final class EvPool {

    private EvPool() {}

    public static EvPoolExtension get(ServerPlayer player) {
        GeneralPlayerData data = Cobblemon.INSTANCE.getPlayerDataManager().getGenericData(player);
        // The lookup key equals EvPoolExtension.KEY. If the entry is missing or of another type, a
        // fresh zero-point extension replaces it.
        PlayerDataExtension ext = data.getExtraData().get("cobbleeffortvr_ev_pool");
        if (ext instanceof EvPoolExtension pool) return pool;
        EvPoolExtension newPool = new EvPoolExtension();
        data.getExtraData().put("cobbleeffortvr_ev_pool", newPool);
        return newPool;
    }

    public static int getPoints(ServerPlayer player) {
        return get(player).getPoints();
    }

    public static void addPoints(ServerPlayer player, int delta) {
        EvPoolExtension pool = get(player);
        // setPoints clamps at zero, so a pool of 5 with a delta of -20 ends at 0.
        pool.setPoints(pool.getPoints() + delta);
        saveAndSync(player);
    }

    public static void saveAndSync(ServerPlayer player) {
        GeneralPlayerData data = Cobblemon.INSTANCE.getPlayerDataManager().getGenericData(player);
        Cobblemon.INSTANCE.getPlayerDataManager().saveSingle(data, PlayerInstancedDataStoreTypes.INSTANCE.getGENERAL());
        sync(player);
    }

    public static void sync(ServerPlayer player) {
        NetworkManager.sendToPlayer(player, new EvPoolSyncPacket(getPoints(player)));
    }
}
