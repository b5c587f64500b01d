// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public record SoundEvent(ResourceLocation location) {
    public static SoundEvent createVariableRangeEvent(ResourceLocation location) { return new SoundEvent(location); }

    public ResourceLocation getLocation() { return location; }

    /** How far the sound carries: 16 blocks, more for a volume above 1. */
    public float getRange(float volume) { return volume > 1.0F ? 16.0F * volume : 16.0F; }
}
