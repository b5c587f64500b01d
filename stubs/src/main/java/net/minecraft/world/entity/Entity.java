// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentHolder;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** A thing in a level, with an id, a position, a rotation, tags, synced data, persistent data and attachments. */
public abstract class Entity extends AttachmentHolder {
    private static int nextId;

    private final EntityType<?> type;
    private int id = ++nextId;
    private UUID uuid;
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    public float yRotO, xRotO;
    public boolean noPhysics;
    private boolean removed, noGravity, shiftKeyDown;
    private Component customName;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    public int tickCount;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.uuid = UUID.randomUUID();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder();
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    /** Called from the constructor: defines each synced value with its default. */
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    public SynchedEntityData getEntityData() { return entityData; }

    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public MinecraftServer getServer() { return level instanceof ServerLevel s ? s.getServer() : null; }
    public RandomSource getRandom() { return random; }
    public RegistryAccess registryAccess() { return level.registryAccess(); }

    /** The custom name if set, else the type's name. */
    public Component getName() { return customName != null ? customName : getTypeName(); }

    public Component getTypeName() { return type == null ? Component.literal("entity") : type.getDescription(); }

    public Component getDisplayName() { return getName(); }
    public void setCustomName(Component name) { customName = name; }
    public boolean hasCustomName() { return customName != null; }
    public void setCustomNameVisible(boolean visible) { }

    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public BlockPos blockPosition() { return BlockPos.containing(position.x, position.y, position.z); }
    public BlockPos getOnPos() { return BlockPos.containing(position.x, position.y - 0.2, position.z); }
    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }
    public void setPos(Vec3 pos) { position = pos; }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }

    /**
     * Always null in this stub; in Minecraft, an entity that is riding returns the entity it
     * rides.
     */
    public Entity getVehicle() { return null; }
    public void setPortalCooldown(int ticks) { }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public void setYHeadRot(float rot) { }
    public void setYBodyRot(float rot) { }

    /** The unit vector the entity looks along. */
    public Vec3 getLookAngle() { return Vec3.directionFromRotation(xRot, yRot); }
    /**
     * The partial tick is ignored here, while Minecraft blends the previous and current rotations
     * by it.
     */
    public Vec3 getViewVector(float partialTick) { return getLookAngle(); }
    public float getEyeHeight() { return getBbHeight() * 0.85F; }
    public double getEyeY() { return getY() + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }

    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }
    public boolean isCrouching() { return shiftKeyDown; }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }

    public double distanceToSqr(Entity other) { return position.distanceToSqr(other.position); }
    public double distanceToSqr(Vec3 pos) { return position.distanceToSqr(pos); }
    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(new Vec3(x, y, z)); }
    public float distanceTo(Entity other) { return (float) position.distanceTo(other.position); }

    public float getBbWidth() { return type == null ? 0.6F : type.getWidth(); }
    public float getBbHeight() { return type == null ? 1.8F : type.getHeight(); }

    public AABB getBoundingBox() {
        double w = getBbWidth() / 2;
        return new AABB(getX() - w, getY(), getZ() - w, getX() + w, getY() + getBbHeight(), getZ() + w);
    }

    public boolean isAlive() { return !removed; }
    public boolean isRemoved() { return removed; }

    /** Removes the entity from its level. */
    public void discard() {
        setRemoved(RemovalReason.DISCARDED);
    }

    public void setRemoved(RemovalReason reason) {
        removed = true;
        if (level != null) level.removeEntity(this);
    }

    public enum RemovalReason { DISCARDED }

    public void tick() { tickCount++; }

    public boolean hurt(DamageSource source, float amount) { return false; }
    public DamageSources damageSources() { return new DamageSources(); }

    /**
     * Ignored in this stub, unlike Minecraft, which stores the flag and lets it block most damage.
     */
    public void setInvulnerable(boolean invulnerable) { }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public void setSilent(boolean silent) { }
    /**
     * True here for every entity, while the plain Minecraft entity returns false and living
     * entities work it out.
     */
    public boolean isPushable() { return true; }
    public void setInvisible(boolean invisible) { }
    public void clearFire() { }
    public void setTicksFrozen(int ticks) { }
    public int getMaxAirSupply() { return 300; }
    /**
     * Ignored in this stub, unlike Minecraft, which stores the air supply in the synced data.
     */
    public void setAirSupply(int air) { }
    public boolean isInvisibleTo(Player player) { return false; }

    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }
    /**
     * Plays nothing in this stub; Minecraft plays the sound at the entity unless it is silent.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) { }
    protected void playStepSound(BlockPos pos, BlockState state) { }

    /** Writes the entity's own fields when it is saved. */
    public void addAdditionalSaveData(CompoundTag tag) { }
    public void readAdditionalSaveData(CompoundTag tag) { }

    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.add(tag); }

    /** Data that mods keep on the entity and that is saved with it. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }
}
