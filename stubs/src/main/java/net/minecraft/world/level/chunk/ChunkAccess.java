// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import java.util.Set;

/** A chunk of a level; reads its blocks from the level. */
public abstract class ChunkAccess implements BlockGetter {
    protected final Level level;
    private final ChunkPos pos;

    protected ChunkAccess(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public ChunkPos getPos() { return pos; }

    @Override public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }

    public int getHighestSectionPosition() { return getMinBuildHeight(); }

    /** Plain: levels keep no block entities. */
    public Set<BlockPos> getBlockEntitiesPos() { return Set.of(); }
    public BlockEntity getBlockEntity(BlockPos pos) { return null; }
}
