// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.entity.npc;

import com.cobblemon.mod.common.api.npc.NPCClass;
import com.cobblemon.mod.common.api.storage.party.NPCPartyStore;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** A Cobblemon NPC: its class, looks (aspects, texture), party and battles. */
public class NPCEntity extends PathfinderMob {
    /** The class, synced so that a client's copy knows it. */
    private static final EntityDataAccessor<NPCClass> NPC_CLASS = SynchedEntityData.defineId(NPCEntity.class, new EntityDataSerializer<>() {});

    private NPCPartyStore party;
    private int skill;
    private ResourceLocation forcedResourceIdentifier;
    private final Set<String> appliedAspects = new HashSet<>();
    private Set<String> aspects = Set.of();
    private final Set<UUID> battleIds = new HashSet<>();

    /** An NPC of Cobblemon's NPC entity type (none while Cobblemon's types are not registered). */
    @SuppressWarnings("unchecked")
    public NPCEntity(Level level) {
        super((EntityType<? extends PathfinderMob>) BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("cobblemon", "npc")), level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(NPC_CLASS, null);
    }

    public NPCClass getNpc() { return entityData.get(NPC_CLASS); }
    public void setNpc(NPCClass npc) { entityData.set(NPC_CLASS, npc); }
    public NPCPartyStore getParty() { return party; }
    public void setParty(NPCPartyStore party) { this.party = party; }
    public void setSkill(int skill) { this.skill = skill; }

    /** Sets the NPC up from its class at about the given level; the class has no content here. */
    public void initialize(int level) {}

    /** The battles this NPC is in. */
    public Set<UUID> getBattleIds() { return battleIds; }

    public ResourceLocation getForcedResourceIdentifier() { return forcedResourceIdentifier; }
    public void setForcedResourceIdentifier(ResourceLocation id) { forcedResourceIdentifier = id; }

    /** The forced texture resource, else the class id. */
    public ResourceLocation getResourceIdentifier() {
        return forcedResourceIdentifier != null || getNpc() == null ? forcedResourceIdentifier : getNpc().getId();
    }

    /** Aspects given to this NPC; {@link #updateAspects} makes them current. */
    public Set<String> getAppliedAspects() { return appliedAspects; }
    public Set<String> getAspects() { return aspects; }
    public void updateAspects() { aspects = Set.copyOf(appliedAspects); }

    /** Client side: drops the cached texture. */
    public void unloadTexture() {}

    /** Client side: plays animations on the model. */
    public void playAnimation(String animation, List<String> expressions) {}
}
