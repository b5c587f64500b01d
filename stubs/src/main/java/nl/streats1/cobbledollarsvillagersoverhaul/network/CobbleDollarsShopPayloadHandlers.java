// Stand-in for CobbleDollars Villagers Overhaul (not available here): only the members this project calls.
package nl.streats1.cobbledollarsvillagersoverhaul.network;

import net.minecraft.server.level.ServerPlayer;

public final class CobbleDollarsShopPayloadHandlers {
    private CobbleDollarsShopPayloadHandlers() {}

    public static void handleRequestShopData(ServerPlayer player, int villagerEntityId) {}
}
