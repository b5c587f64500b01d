// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/** Cobblemon's sounds. */
public final class CobblemonSounds {
    public static final SoundEvent GUI_CLICK = sound("gui_click");
    public static final SoundEvent LEVELUP = sound("levelup");
    public static final SoundEvent LEVELUP_START = sound("levelup_start");
    public static final SoundEvent MEDICINE_SPRAY_USE = sound("medicine_spray_use");
    public static final SoundEvent POKEDEX_CLICK = sound("pokedex_click");

    private CobblemonSounds() {}

    /**
     * Created but not registered, unlike Cobblemon, which registers each sound.
     */
    private static SoundEvent sound(String name) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("cobblemon", name));
    }
}
