/*
 * Base class for invulnerable dialogue NPCs that stand in place. Each subclass picks the dialogue
 * tree for each player through getDialogueId. On the server, each tick the NPC turns toward the
 * player whose active DialogueSession points at this entity. startDialogueWith runs
 * canDialogueWith, removes same-type copies on the same block, resolves the tree id with a
 * fallback, and hands the tree and context to DialogueSessionManager. Subclasses also get helpers
 * for keeping players out of a gym and for snapping back to a home block, and hurt decides whether
 * a player's hit removes the NPC, damages it or is ignored.
 */
package com.garlania.civ.entity;

import com.mojang.logging.LogUtils;
import com.garlania.civ.CIVConfig;
import com.garlania.civ.util.NpcInteractionLockManager;
import com.garlania.civ.util.WorldUtils;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.FMLEnvironment;

import org.arcadia.arc_quest.dialogue.api.DialogueContext;
import org.arcadia.arc_quest.dialogue.api.DialogueTree;
import org.arcadia.arc_quest.dialogue.api.IDialogueNpc;
import org.arcadia.arc_quest.dialogue.registry.DialogueRegistry;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSession;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSessionManager;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * 支持多剧情链：由 {@link #getDialogueId(ServerPlayer)} 决定本次对话用哪棵树。
 * 子类必须实现，不同 npc 可返回不同剧情链 ID。
 */
public abstract class CIVNPCEntity extends PathfinderMob implements IDialogueNpc {

    public CIVNPCEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
        this.setInvulnerable(true);//默认无敌，hurt 由本类统一处理
        // shouldPersistByDefault runs inside the constructor, before subclass fields are
        // initialised, so an override must not depend on instance state.
        if (shouldPersistByDefault()) {
            this.setPersistenceRequired();//默认不消失
        }
    }

    protected boolean shouldPersistByDefault() {
        return true;
    }

    /**
     * None of these goals walks the NPC anywhere; it only floats in water and turns to look,
     * watching players within 8 blocks.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(2, new RandomLookAroundGoal(this));
    }

    @Override
    public void tick() {
        super.tick();
        // On the client getDialoguePlayer returns null, so the turning only happens on the server;
        // a subclass returns false from shouldFaceDialoguePlayer to keep its own facing.
        if (!shouldFaceDialoguePlayer()) {
            return;
        }
        ServerPlayer player = getDialoguePlayer();
        if (player == null) {
            return;
        }
        faceDialoguePlayer(player);
    }

    protected boolean shouldFaceDialoguePlayer() {
        return true;
    }

    @Nullable
    protected final ServerPlayer getDialoguePlayer() {
        if (!(level() instanceof ServerLevel serverLevel)) {
            return null;
        }

        for (ServerPlayer player : serverLevel.players()) {
            DialogueSession session = DialogueSessionManager.INSTANCE.getSession(player);
            if (session != null && session.getEntityId() == this.getId()) {
                return player;
            }
        }
        return null;
    }

    protected final void faceDialoguePlayer(ServerPlayer player) {
        double dx = player.getX() - getX();
        double dz = player.getZ() - getZ();
        // atan2 measures from +X while Minecraft yaw 0 faces +Z, hence the -90; a player 5 blocks
        // east (dx 5, dz 0) gives 0 - 90 = -90, which faces east.
        float targetYaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
        // Turns at most 15 degrees per tick, so a 180-degree turn takes 12 ticks; body and head
        // get the same yaw so the model does not twist.
        float newYaw = Mth.approachDegrees(getYRot(), targetYaw, 15.0F);
        setYRot(newYaw);
        setYBodyRot(newYaw);
        setYHeadRot(newYaw);
        getLookControl().setLookAt(player, 30.0F, 30.0F);
    }

    /**
     * Once a second (every 20 ticks) on the server, any non-creative, non-spectator player within
     * 30 blocks of this NPC (900 is the squared distance) who fails the predicate is moved to the
     * centre of WorldUtils.gymsSpawn, keeps their view angles, and gets a translated notice on the
     * action bar.
     */
    protected final void enforceGymAccess(Predicate<ServerPlayer> allowedPredicate) {
        if (!(level() instanceof ServerLevel serverLevel) || (tickCount % 20) != 0) {
            return;
        }

        for (ServerPlayer player : serverLevel.players()) {
            if (player.isCreative() || player.isSpectator() || player.distanceToSqr(this) > 900.0) {
                continue;
            }
            if (allowedPredicate.test(player)) {
                continue;
            }

            BlockPos target = WorldUtils.gymsSpawn;
            player.teleportTo(serverLevel, target.getX() + 0.5, target.getY(), target.getZ() + 0.5, player.getYRot(), player.getXRot());
            player.sendSystemMessage(Component.translatable("msg.incandescentveritycore.gym_guide_locked"), true);
        }
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.4D);
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    /**
     * True unless CIVConfig disables NPC auto reset; subclasses check it before calling
     * needsPositionReset and resetPosition.
     */
    protected final boolean shouldAutoResetPosition() {
        return !CIVConfig.isNpcAutoResetDisabled();
    }

    /**
     * Centres X and Z on the home block but keeps the current height unless it is more than 5
     * blocks off; with home Y 64, an NPC at 67.5 stays at 67.5 while one at 70.2 drops to 64.
     */
    protected final void resetPosition(BlockPos home) {
        double x = home.getX() + 0.5D;
        double y = Math.abs(getY() - home.getY()) > 5.0D ? home.getY() : getY();
        double z = home.getZ() + 0.5D;
        this.setPos(x, y, z);
    }

    /**
     * X and Z compare the block under the NPC exactly, while Y allows 5 blocks of drift; after
     * resetPosition the block coordinates match, so this stays false until the NPC moves again.
     */
    protected final boolean needsPositionReset(BlockPos home) {
        return getOnPos().getX() != home.getX()
                || getOnPos().getZ() != home.getZ()
                || Math.abs(getY() - home.getY()) > 5.0D;
    }

    // ========== Dialogue ==========

    @Nullable
    public abstract String getDialogueId(ServerPlayer player);

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The interaction lock applies only to server players; everything else falls through to the
     * IDialogueNpc default, and subclasses build on this by calling super.
     */
    @Override
    public boolean canDialogueWith(Player player) {
        if (player instanceof ServerPlayer serverPlayer
                && NpcInteractionLockManager.isInteractionBlocked(serverPlayer, this)) {
            return false;
        }
        return IDialogueNpc.super.canDialogueWith(player);
    }

    public double getMaxDialogueDistance() {
        return 50.0;
    }

    /**
     * Goes through getTypeName, so a subclass that overrides the type name also changes the
     * dialogue name and both context entries.
     */
    @Override
    public Component getDialogueDisplayName() {
        return getTypeName();
    }

    /**
     * 默认带 npcName 与 defaultNpc 上下文。
     */
    @Override
    public DialogueContext buildDialogueContext(ServerPlayer player) {
        DialogueContext ctx = IDialogueNpc.super.buildDialogueContext(player);
        ctx.put("npcName", getDialogueDisplayName().getString());
        ctx.put("defaultNpc", getDialogueDisplayName().getString());
        return ctx;
    }

    /**
     * Returns silently if canDialogueWith rejects the player; a missing tree is only logged, and
     * no session starts in either case.
     */
    public void startDialogueWith(ServerPlayer player) {
        if (!canDialogueWith(player)) {
            return;
        }

        removeSameBlockDuplicates();

        String dialogueId = getDialogueId(player);
        if (dialogueId == null || dialogueId.isBlank()) {
            // A null or blank id falls back to the shared default conversation tree.
            dialogueId = "incandescentveritycore:npc_default_conversation";
        }
        DialogueTree tree = DialogueRegistry.INSTANCE.get(dialogueId);
        if (tree == null) {
            LOGGER.warn("[CIV] Dialogue tree '{}' not found for NPC {}", dialogueId, getTypeName().getString());
            return;
        }

        DialogueContext ctx = buildDialogueContext(player);
        DialogueSessionManager.INSTANCE.startDialogue(player, this, tree.dialogueId(), ctx);
    }

    /**
     * Discards every other living NPC of the same entity type whose block position equals this
     * one. The query box covers just this block, and the predicate rechecks blockPosition because
     * the box also catches entities that merely overlap it.
     */
    public final void removeSameBlockDuplicates() {
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }

        BlockPos pos = blockPosition();
        List<CIVNPCEntity> duplicates = serverLevel.getEntitiesOfClass(
                CIVNPCEntity.class,
                new AABB(pos),
                (entity) -> entity != this && entity.isAlive() && entity.getType() == this.getType() && entity.blockPosition().equals(pos)
        );
        for (CIVNPCEntity duplicate : duplicates) {
            duplicate.discard();
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // With one-hit removal enabled, any hit credited to a player removes the NPC on the server
        // and reports success on both sides.
        if (CIVConfig.isOneHitNpcRemovalAllowed() && source.getEntity() instanceof Player) {
            if (!this.level().isClientSide()) {
                this.discard();
            }
            return true;
        }
        // In production all other damage is ignored; only outside production do creative players'
        // hits reach the vanilla hurt logic.
        if (FMLEnvironment.production) {
            return false;
        }
        if (source.getEntity() instanceof Player player && player.isCreative()) {
            return super.hurt(source, amount);
        }
        return false;
    }
}
