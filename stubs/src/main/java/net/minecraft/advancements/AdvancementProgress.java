// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.advancements;

import java.util.HashSet;
import java.util.Set;

/**
 * How far a player is with one advancement: the criteria granted. The installed advancements are
 * names only here (their criteria are not listed), so one granted criterion makes one done.
 */
public class AdvancementProgress {
    private final Set<String> granted = new HashSet<>();

    public boolean isDone() { return !granted.isEmpty(); }

    public boolean grantProgress(String criterion) { return granted.add(criterion); }
}
