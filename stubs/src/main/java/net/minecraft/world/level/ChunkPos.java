// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

import java.util.stream.IntStream;
import java.util.stream.Stream;

/** The position of a 16 by 16 column of blocks. */
public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public ChunkPos(BlockPos pos) { this(pos.getX() >> 4, pos.getZ() >> 4); }

    public int getMinBlockX() { return x << 4; }
    public int getMinBlockZ() { return z << 4; }
    public int getMaxBlockX() { return (x << 4) + 15; }
    public int getMaxBlockZ() { return (z << 4) + 15; }

    /** Every chunk position in the rectangle between the two, both included. */
    public static Stream<ChunkPos> rangeClosed(ChunkPos a, ChunkPos b) {
        int minX = Math.min(a.x, b.x), maxX = Math.max(a.x, b.x), minZ = Math.min(a.z, b.z), maxZ = Math.max(a.z, b.z);
        return IntStream.rangeClosed(minX, maxX).boxed().flatMap(cx -> IntStream.rangeClosed(minZ, maxZ).mapToObj(cz -> new ChunkPos(cx, cz)));
    }

    @Override public boolean equals(Object o) { return o instanceof ChunkPos p && p.x == x && p.z == z; }
    @Override public int hashCode() { return 31 * x + z; }
    @Override public String toString() { return "[" + x + ", " + z + "]"; }
}
