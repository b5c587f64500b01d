/*
 * Places ambient NPCs whose texture, base dialogue id, behavior and label are set through
 * configure and held in synced entity data. The home block and a fallback dialogue prefix stay on
 * the server, and all of these values are written to NBT. On each server tick, upper-arena
 * audience members are first turned toward the arena center, and then the behavior is applied.
 * Standing and sitting NPCs are snapped back home every 100 ticks. Wandering ones path to random
 * nearby points and are teleported home if they stray more than 30 blocks. Dialogue picks a _0 or
 * _1 variant and forces _1 while a reward is pending.
 */
package com.garlania.civ.entity;

import com.garlania.civ.quest.decorative.CIVLapilazDecorativeSetup;
import com.garlania.civ.util.NpcInteractionLockManager;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Generic decorative NPC providing ambience.
 * <p>
 * Dialogue IDs are built from a base id plus a <code>_0</code> or <code>_1</code> suffix.
 * </p>
 * <p>
 * Movement is controlled by the synced <code>DATA_BEHAVIOR</code> value:
 * <ul>
 *   <li><b>STANDING</b> — NPC is periodically reset to its home position.</li>
 *   <li><b>SITTING</b>  — same as STANDING.</li>
 *   <li><b>WANDERING</b>— NPC paces around its home position using the mob navigation
 *       system and is teleported back if it drifts too far.</li>
 * </ul>
 * NPCs placed on the upper level of the arena turn to face the arena center when not talking.
 * Texture, dialogue, behavior and label are stored as {@link EntityDataAccessor} strings so they
 * are replicated to clients.
 * </p>
 */
public class CIVDecorativeNPCEntity extends CIVNPCEntity {
    /**
     * Inclusive block bounds of the arena in X and Z. A home inside them and strictly above
     * ARENA_UPPER_LEVEL_Y counts as upper-arena audience.
     */
    private static final int ARENA_MIN_X = -12;
    private static final int ARENA_MAX_X = 68;
    private static final int ARENA_MIN_Z = 92;
    private static final int ARENA_MAX_Z = 171;
    private static final int ARENA_UPPER_LEVEL_Y = 10;
    /**
     * The point the audience faces. Its Y is the upper level height, so the look target sits level
     * with that floor.
     */
    private static final double ARENA_CENTER_X = 29.0D;
    private static final double ARENA_CENTER_Y = ARENA_UPPER_LEVEL_Y;
    private static final double ARENA_CENTER_Z = 133.0D;
    /**
     * Interval at which idle audience members are turned back toward the center, even when no
     * conversation has just ended.
     */
    private static final int ARENA_FACING_RESET_TICKS = 100;

    // ---------------------------------------------------------------------------
    // Behavior enum
    // ---------------------------------------------------------------------------

    public enum Behavior {
        STANDING("standing"),
        SITTING("sitting"),
        WANDERING("wandering");

        public final String id;
        Behavior(String id) { this.id = id; }

        /**
         * Linear search over the ids. Null, empty or unknown ids all fall back to STANDING, which
         * is also what a save without a behavior tag yields.
         */
        public static Behavior fromId(String id) {
            for (Behavior b : values()) if (b.id.equals(id)) return b;
            return STANDING;
        }
    }

    // ---------------------------------------------------------------------------
    // Synced entity data
    // ---------------------------------------------------------------------------

    /** Texture path of the NPC. */
    private static final EntityDataAccessor<String> DATA_TEXTURE =
            SynchedEntityData.defineId(CIVDecorativeNPCEntity.class, EntityDataSerializers.STRING);

    /** Dialogue base id; the full dialogue id adds a "_0" or "_1" suffix. */
    private static final EntityDataAccessor<String> DATA_DIALOGUE =
            SynchedEntityData.defineId(CIVDecorativeNPCEntity.class, EntityDataSerializers.STRING);

    /** Behavior enum stored as its id string. */
    private static final EntityDataAccessor<String> DATA_BEHAVIOR =
            SynchedEntityData.defineId(CIVDecorativeNPCEntity.class, EntityDataSerializers.STRING);

    /** Lang key used as display name. */
    private static final EntityDataAccessor<String> DATA_LABEL =
            SynchedEntityData.defineId(CIVDecorativeNPCEntity.class, EntityDataSerializers.STRING);

    /**
     * Derived from the home position rather than set by callers. It is recomputed in configure and
     * when a home is loaded, and synced so clients see the same flag.
     */
    private static final EntityDataAccessor<Boolean> DATA_UPPER_ARENA =
            SynchedEntityData.defineId(CIVDecorativeNPCEntity.class, EntityDataSerializers.BOOLEAN);

    // ---------------------------------------------------------------------------
    // State
    // ---------------------------------------------------------------------------

    private BlockPos homePos = BlockPos.ZERO;
    /**
     * Server-side copy of the dialogue base, used by getDialogueIdRaw when the synced value is
     * empty.
     */
    private String   dialoguePrefix = "";
    /**
     * Talking state from the previous tick. It lets the NPC turn back to the arena on the first
     * tick after a conversation ends, instead of waiting for the next 100-tick mark.
     */
    private boolean wasTalkingToPlayer;

    // ---------------------------------------------------------------------------
    // NBT keys
    // ---------------------------------------------------------------------------

    private static final String TAG_HOME_X  = "DecoHomeX";
    private static final String TAG_HOME_Y  = "DecoHomeY";
    private static final String TAG_HOME_Z  = "DecoHomeZ";
    private static final String TAG_TEX     = "DecoTex";
    private static final String TAG_DIAL    = "DecoDial";
    private static final String TAG_BEH     = "DecoBeh";
    private static final String TAG_LABEL   = "DecoLabel";

    // ---------------------------------------------------------------------------
    // Constructor & data init
    // ---------------------------------------------------------------------------

    public CIVDecorativeNPCEntity(EntityType<? extends CIVNPCEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_TEXTURE,   "");
        builder.define(DATA_DIALOGUE,  "");
        builder.define(DATA_BEHAVIOR,  Behavior.STANDING.id);
        builder.define(DATA_LABEL,     "");
        builder.define(DATA_UPPER_ARENA, false);
    }

    // ---------------------------------------------------------------------------
    // Configuration
    // ---------------------------------------------------------------------------

    /**
     * Configures a decorative NPC.
     *
     * @param texturePath   texture path of the NPC
     * @param dialogueBase  dialogue base id; full ID = dialogueBase + "_0" or "_1"
     * @param behavior      movement mode
     * @param labelKey      lang key shown as display name
     * @param home          world position the NPC stands/wanders around
     */
    public void configure(String texturePath, String dialogueBase,
                          Behavior behavior, String labelKey, BlockPos home) {
        this.entityData.set(DATA_TEXTURE,   texturePath);
        this.entityData.set(DATA_DIALOGUE,  dialogueBase);
        this.entityData.set(DATA_BEHAVIOR,  behavior.id);
        this.entityData.set(DATA_LABEL,     labelKey);
        // Evaluated against the new home; the flag is otherwise only recomputed on load, never on
        // later ticks.
        this.entityData.set(DATA_UPPER_ARENA, isUpperArenaPosition(home));
        this.dialoguePrefix = dialogueBase;
        this.homePos        = home.immutable();
    }

    // ---------------------------------------------------------------------------
    // Accessors
    // ---------------------------------------------------------------------------

    public String    getTexturePath()  { return this.entityData.get(DATA_TEXTURE); }
    public String    getDialogueIdRaw(){
        String s = this.entityData.get(DATA_DIALOGUE);
        // Prefers the synced value and returns an empty string only when both sources are empty.
        // canDialogueWith and getDialogueId treat that as having no dialogue.
        return s != null && !s.isEmpty() ? s : this.dialoguePrefix;
    }
    public Behavior  getBehavior()     { return Behavior.fromId(this.entityData.get(DATA_BEHAVIOR)); }
    public BlockPos  getHomePos()      { return this.homePos; }
    public boolean   isUpperArenaAudience() { return this.entityData.get(DATA_UPPER_ARENA); }

    public static boolean isUpperArenaPosition(BlockPos position) {
        // Example: home (29, 11, 133) is inside both ranges and Y 11 is above 10, so the result is
        // true. The same spot at Y 10 gives false because the height test is strict.
        return position.getX() >= ARENA_MIN_X
                && position.getX() <= ARENA_MAX_X
                && position.getZ() >= ARENA_MIN_Z
                && position.getZ() <= ARENA_MAX_Z
                && position.getY() > ARENA_UPPER_LEVEL_Y;
    }

    public static float arenaFacingYaw(BlockPos position) {
        // Offsets run from the block center to the arena center. atan2(dz, dx) gives the angle
        // from +X, and subtracting 90 converts it to Minecraft yaw, where 0 faces +Z. Example:
        // block (29, 11, 100) gives dx = -0.5 and dz = 32.5, so atan2 ≈ 90.9° and yaw ≈ 0.9°,
        // facing +Z toward the center.
        double dx = ARENA_CENTER_X - (position.getX() + 0.5D);
        double dz = ARENA_CENTER_Z - (position.getZ() + 0.5D);
        return (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
    }

    public String    getLabelKey()     { return this.entityData.get(DATA_LABEL); }

    // ---------------------------------------------------------------------------
    // CIVNPCEntity overrides
    // ---------------------------------------------------------------------------

    /**
     * Returns the "_1" variant while the player has a pending reward for this NPC,
     * otherwise a randomly chosen "_0" or "_1" variant.
     */
    @Override
    public String getDialogueId(ServerPlayer player) {
        String base = this.getDialogueIdRaw();
        if (base == null || base.isEmpty()) {
            return null;
        }
        // A pending reward always gets the _1 variant, so the reward dialogue comes up on every
        // interaction rather than by chance.
        if (CIVLapilazDecorativeSetup.hasPendingReward(player, base)) {
            return base + "_1";
        }
        // Otherwise a fresh coin flip decides on each call, so repeated talks with the same player
        // can alternate between variants.
        return this.level().random.nextBoolean() ? base + "_0" : base + "_1";
    }

    @Override
    public Component getDialogueDisplayName() {
        String labelKey = this.getLabelKey();
        // Falls back to the superclass name only when no label key is set; getTypeName uses a
        // fixed translation key instead.
        return labelKey != null && !labelKey.isEmpty()
                ? Component.translatable(labelKey)
                : super.getDialogueDisplayName();
    }

    @Override
    public Component getTypeName() {
        String labelKey = this.getLabelKey();
        return labelKey != null && !labelKey.isEmpty()
                ? Component.translatable(labelKey)
                : Component.translatable("entity.incandescentveritycore.decorative_npc");
    }

    @Override
    public boolean canDialogueWith(Player player) {
        // Gated only by the interaction lock and a non-empty base id; the superclass
        // canDialogueWith is not consulted here.
        return player instanceof ServerPlayer serverPlayer
                && !NpcInteractionLockManager.isInteractionBlocked(serverPlayer, this)
                && this.getDialogueIdRaw() != null
                && !this.getDialogueIdRaw().isEmpty();
    }

    // ---------------------------------------------------------------------------
    // Server tick — behavior logic
    // ---------------------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        // Facing and movement run only on the server.
        if (this.level().isClientSide) return;

        Behavior behavior = this.getBehavior();
        BlockPos home = this.getHomePos();
        if (this.isUpperArenaAudience()) {
            boolean talkingToPlayer = this.getDialoguePlayer() != null;
            // While idle, the NPC turns when the previous tick was a conversation, and otherwise
            // every 100 ticks. During a conversation it is not turned.
            if (!talkingToPlayer && (this.wasTalkingToPlayer || this.tickCount % ARENA_FACING_RESET_TICKS == 0)) {
                this.faceArenaCenter();
            }
            // Updated after the check so that the condition above sees the previous tick's state.
            this.wasTalkingToPlayer = talkingToPlayer;
        }

        switch (behavior) {
            case STANDING, SITTING -> this.keepAt(home);
            case WANDERING -> this.handleWandering(home);
        }
    }

    private void faceArenaCenter() {
        // Yaw comes from the home block, not the current position, so the angle used stays the
        // same wherever the entity has moved.
        float yaw = arenaFacingYaw(this.getHomePos());
        this.setYRot(yaw);
        this.setYBodyRot(yaw);
        this.setYHeadRot(yaw);
        // Sets the look-control target as well as the rotation fields, with 30-degree turn limits
        // for yaw and pitch.
        this.getLookControl().setLookAt(ARENA_CENTER_X, ARENA_CENTER_Y, ARENA_CENTER_Z, 30.0F, 30.0F);
    }

    private void handleWandering(BlockPos home) {
        // Every 5 s: pick a random offset ≤8 blocks from home and pathfind toward it.
        if (this.tickCount % 100 == 0 && this.getNavigation().isDone()) {
            // Offsets are uniform in [-8, 8) on each axis. Targets therefore lie in a 16-block
            // square centered on home's block center, at most about 11.3 blocks away on the
            // diagonal.
            double dx = (this.level().random.nextDouble() - 0.5) * 16.0;
            double dz = (this.level().random.nextDouble() - 0.5) * 16.0;
            double nx = home.getX() + 0.5 + dx;
            double nz = home.getZ() + 0.5 + dz;
            // Target height is the top motion-blocking block of that column, so the NPC paths to
            // the surface rather than to home's Y.
            BlockPos surface = this.level().getHeightmapPos(Heightmap.Types.MOTION_BLOCKING,
                    new BlockPos((int) nx, home.getY(), (int) nz));
            // Speed modifier 0.6. A new target is chosen only after the previous path is done.
            this.getNavigation().moveTo(nx, surface.getY(), nz, 0.6);
        }

        // Emergency reset: if the NPC somehow drifts >30 blocks from home, teleport back.
        if (this.tickCount % 80 == 0 && this.shouldAutoResetPosition()) {
            double dx = this.getX() - (home.getX() + 0.5);
            double dz = this.getZ() - (home.getZ() + 0.5);
            // Compares the squared horizontal distance with 30² = 900, which avoids a square root.
            // Example: dx 25 and dz 20 give 625 + 400 = 1025, so the NPC is sent home.
            if (dx * dx + dz * dz > 900.0) {
                // Stopping the path first keeps navigation from continuing toward the old target
                // after the teleport.
                this.getNavigation().stop();
                this.resetPosition(home);
            }
        }
    }

    private void keepAt(BlockPos target) {
        // Shared by standing and sitting: there is no movement, only a reset every 100 ticks when
        // allowed and needed. A ZERO home is not excluded here.
        if (this.shouldAutoResetPosition()
                && this.tickCount % 100 == 0
                && this.needsPositionReset(target)) {
            this.resetPosition(target);
        }
    }

    // ---------------------------------------------------------------------------
    // NBT persistence
    // ---------------------------------------------------------------------------

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Home and the upper-arena flag are restored only when the X key exists; otherwise homePos
        // keeps its ZERO default and the flag stays false.
        if (tag.contains(TAG_HOME_X)) {
            this.homePos = new BlockPos(
                    tag.getInt(TAG_HOME_X),
                    tag.getInt(TAG_HOME_Y),
                    tag.getInt(TAG_HOME_Z));
            this.entityData.set(DATA_UPPER_ARENA, isUpperArenaPosition(this.homePos));
        }
        // The four visual and dialogue values are read as a group keyed on the texture tag,
        // matching how they are written. Missing partner keys read as empty strings, and an empty
        // behavior falls back to STANDING.
        if (tag.contains(TAG_TEX)) {
            this.entityData.set(DATA_TEXTURE,  tag.getString(TAG_TEX));
            this.entityData.set(DATA_DIALOGUE, tag.getString(TAG_DIAL));
            this.entityData.set(DATA_BEHAVIOR, tag.getString(TAG_BEH));
            this.entityData.set(DATA_LABEL,    tag.getString(TAG_LABEL));
            this.dialoguePrefix = tag.getString(TAG_DIAL);
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Identity comparison: only the shared ZERO instance that marks an unset home is skipped,
        // so an unconfigured NPC writes no home keys.
        if (this.homePos != BlockPos.ZERO) {
            tag.putInt(TAG_HOME_X, this.homePos.getX());
            tag.putInt(TAG_HOME_Y, this.homePos.getY());
            tag.putInt(TAG_HOME_Z, this.homePos.getZ());
        }
        String tex = this.entityData.get(DATA_TEXTURE);
        // Dialogue, behavior and label are written only together with a non-empty texture, so an
        // NPC configured with an empty texture saves none of them.
        if (!tex.isEmpty()) {
            tag.putString(TAG_TEX,   tex);
            tag.putString(TAG_DIAL,  this.entityData.get(DATA_DIALOGUE));
            tag.putString(TAG_BEH,   this.entityData.get(DATA_BEHAVIOR));
            tag.putString(TAG_LABEL, this.entityData.get(DATA_LABEL));
        }
    }
}
