// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

/** The posable shape of an entity. */
public abstract class EntityModel<T extends Entity> {
    public boolean riding;

    public abstract void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch);
}
