// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.server;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;

/** A player's progress with each advancement. */
public class PlayerAdvancements {
    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) { return new AdvancementProgress(); }
}
