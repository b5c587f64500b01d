// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.questmarker.api;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;

import java.util.Map;

/** What a quest marker points at. */
public sealed interface MarkableObject {

    /** A fixed position in a dimension. */
    record DimensionPos(ResourceKey<Level> dimension, int x, int y, int z) implements MarkableObject {
    }

    /** The nearest entity of a type within a radius. */
    record EntityByTypeNearest(EntityType<?> type, int radius) implements MarkableObject {
    }

    /** The nearest structure of a tag; the marker height is fixed, or the surface, or the structure's own. */
    record StructureNearest(TagKey<Structure> tag, int radius, Integer fixedY, boolean useSurfaceY)
            implements MarkableObject {
        public StructureNearest(TagKey<Structure> tag, int radius, int fixedY) {
            this(tag, radius, fixedY, false);
        }

        public StructureNearest(TagKey<Structure> tag, int radius, boolean useSurfaceY) {
            this(tag, radius, null, useSurfaceY);
        }

        public static StructureNearest of(ResourceLocation tag, int radius, int fixedY) {
            return new StructureNearest(TagKey.create(Registries.STRUCTURE, tag), radius, fixedY);
        }

        public static StructureNearest of(ResourceLocation tag, int radius, boolean useSurfaceY) {
            return new StructureNearest(TagKey.create(Registries.STRUCTURE, tag), radius, useSurfaceY);
        }
    }

    /** Resolved by the resolver registered under type (ArcQuestAPI.registerMarkTargetResolver). */
    record CustomResolver(String type, Map<String, String> args) implements MarkableObject {
    }
}
