// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.world.level.dimension;

import net.minecraft.core.Holder;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** A dimension as data: its type and its generator. */
public record LevelStem(Holder<DimensionType> type, ChunkGenerator generator) {
}
