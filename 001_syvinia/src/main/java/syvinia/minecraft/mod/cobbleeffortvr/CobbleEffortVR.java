/*
 * Sets up the mod's common side. init registers the EV pool player-data extension with Cobblemon,
 * then the network, server handler and command registrations, in that order.
 */
package syvinia.minecraft.mod.cobbleeffortvr;

import com.cobblemon.mod.common.api.storage.player.PlayerDataExtensionRegistry;

import syvinia.minecraft.mod.cobbleeffortvr.net.EvPoolNetwork;
import syvinia.minecraft.mod.cobbleeffortvr.pool.EvPoolExtension;
import syvinia.minecraft.mod.cobbleeffortvr.server.EvPoolCommands;
import syvinia.minecraft.mod.cobbleeffortvr.server.EvPoolServerHandler;

public final class CobbleEffortVR {
    public static final String MOD_ID = "cobbleeffortvr";

    public static void init() {
        // Registers EvPoolExtension under the literal id cobbleeffortvr_ev_pool, not MOD_ID, so
        // renaming MOD_ID leaves that key unchanged.
        PlayerDataExtensionRegistry.INSTANCE.register(
                "cobbleeffortvr_ev_pool",
                EvPoolExtension.class,
                false);

        EvPoolNetwork.register();
        EvPoolServerHandler.register();
        EvPoolCommands.register();
    }
}
