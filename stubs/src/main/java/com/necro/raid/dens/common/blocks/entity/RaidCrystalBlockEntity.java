// Stand-in for Cobblemon Raid Dens (not available here): only the members this project calls.
package com.necro.raid.dens.common.blocks.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A raid den's crystal. */
public abstract class RaidCrystalBlockEntity extends BlockEntity {
    protected RaidCrystalBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    /** The id of the den's raid boss, or null. */
    public ResourceLocation getRaidBossLocation() { return null; }
}
