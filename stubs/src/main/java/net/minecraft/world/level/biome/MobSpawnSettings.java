// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.world.level.biome;

import net.minecraft.world.entity.EntityType;

public class MobSpawnSettings {
    public static final MobSpawnSettings EMPTY = new MobSpawnSettings();

    public static class SpawnerData {
        public final EntityType<?> type;

        public SpawnerData(EntityType<?> type) { this.type = type; }
    }
}
