// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.world.level.biome;

/** A biome's colours. */
public class BiomeSpecialEffects {
    public static class Builder {
        public Builder fogColor(int color) { return this; }
        public Builder waterColor(int color) { return this; }
        public Builder waterFogColor(int color) { return this; }
        public Builder skyColor(int color) { return this; }
        public BiomeSpecialEffects build() { return new BiomeSpecialEffects(); }
    }
}
