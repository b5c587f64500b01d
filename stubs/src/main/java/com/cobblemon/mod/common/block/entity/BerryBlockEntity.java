// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** The growing state of a berry bush. */
public class BerryBlockEntity extends BlockEntity {
    public BerryBlockEntity(BlockPos pos, BlockState state) { super(pos, state); }
}
