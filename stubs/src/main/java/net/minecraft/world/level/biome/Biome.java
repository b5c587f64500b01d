// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.world.level.biome;

public class Biome {
    public enum Precipitation { NONE, RAIN, SNOW }

    public static class BiomeBuilder {
        public BiomeBuilder hasPrecipitation(boolean precipitation) { return this; }
        public BiomeBuilder temperature(float temperature) { return this; }
        public BiomeBuilder downfall(float downfall) { return this; }
        public BiomeBuilder specialEffects(BiomeSpecialEffects effects) { return this; }
        public BiomeBuilder mobSpawnSettings(MobSpawnSettings settings) { return this; }
        public BiomeBuilder generationSettings(BiomeGenerationSettings settings) { return this; }
        public Biome build() { return new Biome(); }
    }
}
