// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    protected final Mob mob;

    public LookControl(Mob mob) { this.mob = mob; }

    public void setLookAt(Entity entity) { }
    public void setLookAt(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) { }
    public void setLookAt(double x, double y, double z, float yMaxRotSpeed, float xMaxRotAngle) { }
}
