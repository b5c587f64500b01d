// Stand-in for Wildfire's Female Gender Mod (not available here): only the members this project calls.
package com.wildfire.main.entitydata;

import com.wildfire.main.Gender;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;

/** Per-entity gender settings, cached by UUID. */
public class EntityConfig {
    public static final Map<UUID, EntityConfig> ENTITY_CACHE = new ConcurrentHashMap<>();

    protected Gender gender = Gender.MALE;
    protected float pBustSize;
    protected final Breasts breasts = new Breasts();

    public EntityConfig(UUID uuid) {}

    public void tickBreastPhysics(LivingEntity entity) {}
}
