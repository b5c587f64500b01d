// Stand-in for Cobblemon Raid Dens (not available here): only the members this project calls.
package com.necro.raid.dens.common.blocks.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A raid den's crystal: it names the den's boss, which clients are sent. */
public class RaidCrystalBlockEntity extends BlockEntity {
    private ResourceLocation raidBoss;

    public RaidCrystalBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    /** The id of the den's raid boss, or null. */
    public ResourceLocation getRaidBossLocation() { return raidBoss; }

    /** Names the den's boss, as the mod does when it spawns the den. */
    public void setRaidBoss(ResourceLocation id) { raidBoss = id; }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        if (raidBoss != null) tag.putString("raid_boss", raidBoss.toString());
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        raidBoss = tag.contains("raid_boss") ? ResourceLocation.parse(tag.getString("raid_boss")) : null;
    }
}
