// Stand-in for Waystones 21.1 (not available here): only the members this project calls.
package net.blay09.mods.waystones.api;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class WaystonesAPI {
    private WaystonesAPI() {}

    public static Optional<Waystone> getWaystoneAt(Level level, BlockPos pos) { return Optional.empty(); }
}
