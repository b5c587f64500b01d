// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Something blocks can be read from, between its build heights. */
public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    default int getMinBuildHeight() { return -64; }
    default int getMaxBuildHeight() { return 320; }
}
