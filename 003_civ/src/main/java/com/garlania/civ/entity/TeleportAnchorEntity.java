/*
 * Stationary, animated anchor mob that serves as the entry point to one fixed teleport dialogue.
 * The constructor and the overrides of gravity, pushing, despawning and tick keep it in place,
 * while hurt only lets a player remove it when the config permits. Interaction goes through
 * startDialogueWith, which records overworld anchor progress, resolves the dialogue tree from the
 * registry, builds a context carrying the display name and starts a session.
 */
package com.garlania.civ.entity;

import com.garlania.civ.CIVConfig;
import com.garlania.civ.quest.chapter1.CIVChapter1Setup;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.arcadia.arc_quest.dialogue.api.DialogueTree;
import org.arcadia.arc_quest.dialogue.api.IDialogueNpc;
import org.arcadia.arc_quest.dialogue.registry.DialogueRegistry;
import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * 传送锚点实体。保留纯动画外观，并在点击后变成对话入口。
 */
public class TeleportAnchorEntity extends Mob implements IDialogueNpc, GeoEntity {
    private static final org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();

    private static final RawAnimation IDLE_ANIMATION = RawAnimation.begin().thenLoop("idle");

    /**
     * Registry key looked up in startDialogueWith; if no tree is registered under it, the
     * interaction only logs a warning.
     */
    public static final String DIALOGUE_ID = "incandescentveritycore:teleport_anchor";

    /**
     * Created once per entity and returned from getAnimatableInstanceCache, so GeckoLib keeps this
     * instance's animation state there.
     */
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    public TeleportAnchorEntity(EntityType<? extends Mob> entityType, Level level) {
        super(entityType, level);
        // Invulnerable and persistent from spawn; gravity is also forced off through isNoGravity
        // regardless of this flag.
        this.setInvulnerable(true);
        this.setPersistenceRequired();
        this.setNoGravity(true);
    }

    /**
     * 锚点属性：满额击退抗性，避免被挤走。
     */
    public static AttributeSupplier.Builder createAttributes() {
        // Knockback resistance 1.0 is the attribute's maximum, so hits apply no knockback.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D);
    }

    /**
     * 锚点固定在坐标上，不允许被推动。
     */
    @Override
    public boolean isPushable() {
        return false;
    }

    /**
     * 目标始终固定，不能因为玩家离开加载范围而被移除。
     */
    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    /**
     * 配置允许一击移除 NPC 时，玩家攻击会在服务端移除锚点；否则不受伤害。
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Only damage whose source entity is a Player removes the anchor, and only while the
        // config switch is on; any other damage, including environmental damage with no entity,
        // returns false and does nothing.
        if (CIVConfig.isOneHitNpcRemovalAllowed() && source.getEntity() instanceof Player) {
            // Discarding happens on the server only; the client still returns true, so both sides
            // treat the hit as accepted.
            if (!this.level().isClientSide()) {
                this.discard();
            }
            return true;
        }
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        // Zeroing velocity after the parent tick clears any motion picked up during this tick, so
        // it never carries into the next movement step.
        this.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * 锚点始终不受重力影响。
     */
    @Override
    public boolean isNoGravity() {
        return true;
    }

    /**
     * 注册锚点装饰动画。
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller named idle with a 5-tick transition that keeps looping the idle animation
        // in every state.
        controllers.add(new AnimationController<>(this, "idle", 5, state -> state.setAndContinue(IDLE_ANIMATION)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    /**
     * 锚点使用单个固定的对话树。
     *
     * @param player 当前交互玩家
     * @return 固定传送锚点对话 ID
     */
    @Override
    public @Nullable String getDialogueId(ServerPlayer player) {
        return DIALOGUE_ID;
    }

    /**
     * 传送交互可由任何玩家使用。
     *
     * @param player 当前交互玩家
     * @return 始终允许打开对话
     */
    @Override
    public boolean canDialogueWith(Player player) {
        return true;
    }

    /**
     * 锚点不看向玩家。
     *
     * @return 永不开启视线跟随
     */
    @Override
    public boolean shouldLookAtPlayer() {
        return false;
    }

    /**
     * 打开传送对话时保持传送锚点静止。
     */
    @Override
    public boolean shouldStopMoving() {
        return true;
    }

    /**
     * 对话中显示的名字。
     *
     * @return 实体类型名
     */
    @Override
    public Component getDialogueDisplayName() {
        return this.getTypeName();
    }

    /**
     * 在默认对话上下文中写入 npcName 与 defaultNpc 显示名。
     *
     * @param player 当前交互玩家
     * @return 带显示名的对话上下文
     */
    @Override
    public org.arcadia.arc_quest.dialogue.api.DialogueContext buildDialogueContext(ServerPlayer player) {
        org.arcadia.arc_quest.dialogue.api.DialogueContext ctx = IDialogueNpc.super.buildDialogueContext(player);
        ctx.put("npcName", getDialogueDisplayName().getString());
        ctx.put("defaultNpc", getDialogueDisplayName().getString());
        return ctx;
    }

    /**
     * 在主世界交互时先记录主世界锚点进度，再打开传送对话。
     *
     * @param player 当前交互玩家
     */
    @Override
    public void startDialogueWith(ServerPlayer player) {
        // canDialogueWith always returns true in this class, so this guard only matters for
        // subclasses that override it.
        if (!canDialogueWith(player)) {
            return;
        }
        // Progress is recorded before the tree lookup, so an overworld interaction counts even
        // when the dialogue tree is missing.
        if (player.level().dimension() == Level.OVERWORLD) {
            CIVChapter1Setup.completeOverworldAnchor(player);
        }

        String dialogueId = getDialogueId(player);
        if (dialogueId == null) {
            return;
        }
        DialogueTree tree = DialogueRegistry.INSTANCE.get(dialogueId);
        if (tree == null) {
            LOGGER.warn("[CIV] Dialogue tree '{}' not found for TeleportAnchor", dialogueId);
            return;
        }
        // The session is started with the tree's own id rather than the raw lookup key.
        org.arcadia.arc_quest.dialogue.api.DialogueContext ctx = buildDialogueContext(player);
        org.arcadia.arc_quest.dialogue.runtime.DialogueSessionManager.INSTANCE.startDialogue(
                player, this, tree.dialogueId(), ctx);
    }
}
