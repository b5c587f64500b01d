// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.world.level.biome;

/** A biome's climate, colours, spawns and features. */
public record Biome(boolean hasPrecipitation, float temperature, float downfall, BiomeSpecialEffects effects,
                    MobSpawnSettings mobSettings, BiomeGenerationSettings generationSettings) {
    /**
     * Lacks SNOW, which Minecraft's enum has.
     */
    public enum Precipitation { NONE, RAIN }

    public static class BiomeBuilder {
        private boolean hasPrecipitation;
        private float temperature;
        private float downfall;
        private BiomeSpecialEffects effects;
        private MobSpawnSettings mobSettings;
        private BiomeGenerationSettings generationSettings;

        public BiomeBuilder hasPrecipitation(boolean precipitation) { this.hasPrecipitation = precipitation; return this; }
        public BiomeBuilder temperature(float temperature) { this.temperature = temperature; return this; }
        public BiomeBuilder downfall(float downfall) { this.downfall = downfall; return this; }
        public BiomeBuilder specialEffects(BiomeSpecialEffects effects) { this.effects = effects; return this; }
        public BiomeBuilder mobSpawnSettings(MobSpawnSettings settings) { this.mobSettings = settings; return this; }
        public BiomeBuilder generationSettings(BiomeGenerationSettings settings) { this.generationSettings = settings; return this; }

        /**
         * Unset settings stay null or zero here; Minecraft's build throws when a required one is
         * missing.
         */
        public Biome build() {
            return new Biome(hasPrecipitation, temperature, downfall, effects, mobSettings, generationSettings);
        }
    }
}
