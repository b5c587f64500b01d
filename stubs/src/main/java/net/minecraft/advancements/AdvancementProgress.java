// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.advancements;

/** How far a player is with one advancement. */
public class AdvancementProgress {
    public boolean isDone() { return false; }
}
