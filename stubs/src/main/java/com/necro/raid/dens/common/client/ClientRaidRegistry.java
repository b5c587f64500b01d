// Stand-in for Cobblemon Raid Dens (not available here): only the members this project calls.
package com.necro.raid.dens.common.client;

import com.necro.raid.dens.common.data.raid.RaidBoss;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** The raid bosses the mod has synced to the client, by id. */
public final class ClientRaidRegistry {
    private static final Map<ResourceLocation, RaidBoss> BOSSES = new HashMap<>();

    private ClientRaidRegistry() {}

    /** The raid boss synced to the client under this id, or null. */
    public static RaidBoss getRaidBoss(ResourceLocation id) { return BOSSES.get(id); }

    /** Keeps a boss under its id, as the mod does when it syncs its bosses to the client. */
    public static void register(ResourceLocation id, RaidBoss boss) { BOSSES.put(id, boss); }
}
