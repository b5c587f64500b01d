// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;

/** Path finding; plain: no path is ever followed. */
public class PathNavigation {
    protected final Mob mob;

    public PathNavigation(Mob mob) { this.mob = mob; }

    public boolean moveTo(double x, double y, double z, double speed) { return false; }
    public boolean isDone() { return true; }
    public void stop() { }
}
