// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

/** What hurt an entity: a damage type and the entity behind it, if any. */
public class DamageSource {
    private final ResourceKey<DamageType> type;
    private final Entity entity;

    public DamageSource(ResourceKey<DamageType> type, Entity entity) {
        this.type = type;
        this.entity = entity;
    }

    public Entity getEntity() { return entity; }
    public boolean is(ResourceKey<DamageType> key) { return type.equals(key); }
}
