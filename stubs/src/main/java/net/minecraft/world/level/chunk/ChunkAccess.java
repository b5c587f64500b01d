// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import java.util.Set;
import java.util.stream.Collectors;

/** A chunk of a level; reads its blocks and block entities from the level. */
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

    /** The positions of the level's block entities in this chunk. */
    public Set<BlockPos> getBlockEntitiesPos() {
        return level.blockEntities().keySet().stream().filter(at -> new ChunkPos(at).equals(pos)).collect(Collectors.toSet());
    }

    public BlockEntity getBlockEntity(BlockPos pos) { return level.getBlockEntity(pos); }
}
