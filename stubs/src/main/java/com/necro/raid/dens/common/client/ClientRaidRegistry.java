// Stand-in for Cobblemon Raid Dens (not available here): only the members this project calls.
package com.necro.raid.dens.common.client;

import com.necro.raid.dens.common.data.raid.RaidBoss;

import net.minecraft.resources.ResourceLocation;

public final class ClientRaidRegistry {
    private ClientRaidRegistry() {}

    /** The raid boss synced to the client under this id, or null. */
    public static RaidBoss getRaidBoss(ResourceLocation id) { return null; }
}
