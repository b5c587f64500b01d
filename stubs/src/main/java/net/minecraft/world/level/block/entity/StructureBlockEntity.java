// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class StructureBlockEntity extends BlockEntity {
    public StructureBlockEntity(BlockPos pos, BlockState state) { super(pos, state); }

    public static RandomSource createRandom(long seed) { return RandomSource.create(seed); }
}
