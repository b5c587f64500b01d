// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.world.phys;

/** Where a ray or a projectile hit something. */
public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) { this.location = location; }

    public Vec3 getLocation() { return location; }
}
