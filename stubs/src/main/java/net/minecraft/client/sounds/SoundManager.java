// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Plays nothing: there is no sound device here. */
public class SoundManager {
    public void play(SoundInstance sound) {}
}
