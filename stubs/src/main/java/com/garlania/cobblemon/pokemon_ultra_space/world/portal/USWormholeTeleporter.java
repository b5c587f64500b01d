// Stand-in for the library in com.garlania.cobblemon.pokemon_ultra_space (not available here): only the members this project calls.
package com.garlania.cobblemon.pokemon_ultra_space.world.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class USWormholeTeleporter {
    private USWormholeTeleporter() {}

    /** Sends the entity through an ultra wormhole; true if it went. */
    public static boolean teleport(ServerLevel source, Entity entity) { return false; }
}
