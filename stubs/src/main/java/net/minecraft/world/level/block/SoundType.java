// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/** The sounds of a block. */
public class SoundType {
    public static final SoundType STONE = new SoundType(1.0F, 1.0F, step("stone"));
    public static final SoundType WOOD = new SoundType(1.0F, 1.0F, step("wood"));

    private final float volume, pitch;
    private final SoundEvent stepSound;

    /**
     * Takes only a step sound; Minecraft's SoundType also takes break, place, hit and fall sounds.
     */
    public SoundType(float volume, float pitch, SoundEvent stepSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.stepSound = stepSound;
    }

    private static SoundEvent step(String name) { return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("block." + name + ".step")); }

    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }
    public SoundEvent getStepSound() { return stepSound; }
}
