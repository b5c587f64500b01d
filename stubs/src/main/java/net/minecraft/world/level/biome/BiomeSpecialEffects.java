// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.world.level.biome;

/** A biome's colours. */
public record BiomeSpecialEffects(int fogColor, int waterColor, int waterFogColor, int skyColor) {
    public static class Builder {
        private int fogColor;
        private int waterColor;
        private int waterFogColor;
        private int skyColor;

        public Builder fogColor(int color) { this.fogColor = color; return this; }
        public Builder waterColor(int color) { this.waterColor = color; return this; }
        public Builder waterFogColor(int color) { this.waterFogColor = color; return this; }
        public Builder skyColor(int color) { this.skyColor = color; return this; }

        /**
         * Unset colours become 0 here; Minecraft's build throws when one is missing.
         */
        public BiomeSpecialEffects build() { return new BiomeSpecialEffects(fogColor, waterColor, waterFogColor, skyColor); }
    }
}
