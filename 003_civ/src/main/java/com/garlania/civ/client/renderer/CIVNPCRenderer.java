/*
 * Draws NPCs with a player-shaped model that has held-item and gender layers. The constructor
 * resolves a fixed texture and an optional sitting offset. Each render call prepares the
 * gender-layer config, sets arm poses from the held items, applies the emote pose, delegates to
 * the mob renderer, and then undoes its pose pushes. shouldRender can hide the NPC according to a
 * boolean in the local player's data.
 */
package com.garlania.civ.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.garlania.civ.client.CIVClientEvents;
import com.garlania.civ.client.quark.CIVQuarkNpcEmotes;
import com.garlania.civ.client.quark.CIVQuarkNpcModel;
import com.garlania.civ.data.CIVAttachments;
import com.garlania.civ.data.player.CIVPlayerData;
import com.garlania.civ.entity.CIVDecorativeNPCEntity;
import com.garlania.civ.entity.CIVNPCEntity;
import com.garlania.civ.npc.emote.CIVNpcExpression;
import com.wildfire.render.GenderLayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;

import org.jetbrains.annotations.Nullable;

public class CIVNPCRenderer<T extends CIVNPCEntity> extends MobRenderer<T, PlayerModel<T>> {

    /**
     * Subclasses that pick a texture per entity override getTextureLocation, which bypasses this
     * field.
     */
    private final ResourceLocation texture;

    /**
     * When null, visibility depends only on the normal culling.
     */
    @Nullable
    private final String displayDataKey;
    private final boolean sitting;
    /**
     * Separate armor models are handed to the emote preparation together with the main model.
     */
    private final HumanoidModel<T> emoteArmorModel;
    private final HumanoidModel<T> emoteArmorLegsModel;

    public CIVNPCRenderer(EntityRendererProvider.Context ctx, String texturePath) {
        this(ctx, texturePath, null, false);
    }

    public CIVNPCRenderer(EntityRendererProvider.Context ctx, String texturePath, String displayDataKey) {
        this(ctx, texturePath, displayDataKey, false);
    }

    public CIVNPCRenderer(EntityRendererProvider.Context ctx, String texturePath,
                          @Nullable String displayDataKey, boolean sitting) {
        // The model variant depends on sitting. The shadow radius is 0.5.
        super(ctx, CIVNPCRenderer.createModel(ctx, sitting), 0.5f);
        this.addLayer(new ItemInHandLayer(this, ctx.getItemInHandRenderer()));
        this.addLayer(new GenderLayer(this, ctx.getModelManager()));
        // A path containing ':' keeps its own namespace. Otherwise the path is placed in
        // incandescentveritycore.
        if (texturePath.indexOf(':') >= 0) {
            this.texture = ResourceLocation.parse(texturePath);
        } else {
            this.texture = ResourceLocation.fromNamespaceAndPath(
                    "incandescentveritycore", texturePath);
        }
        this.displayDataKey = displayDataKey;
        this.sitting = sitting;
        this.emoteArmorModel = new HumanoidModel<>(ctx.bakeLayer(CIVClientEvents.NPC_LAYER));
        this.emoteArmorLegsModel = new HumanoidModel<>(ctx.bakeLayer(CIVClientEvents.NPC_LAYER));
    }

    private static <E extends CIVNPCEntity> PlayerModel<E> createModel(
            EntityRendererProvider.Context ctx, boolean sitting) {
        // Both branches build the same model type; they differ only in the boolean flag passed to
        // it.
        return sitting
                ? new CIVQuarkNpcModel<>(ctx.bakeLayer(CIVClientEvents.NPC_LAYER), true)
                : new CIVQuarkNpcModel<>(ctx.bakeLayer(CIVClientEvents.NPC_LAYER), false);
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // This runs first so the gender layer finds this entity's config in the shared cache
        // during super.render.
        CIVNpcGenderLayerSupport.prepare(entity);
        if (sitting) {
            poseStack.pushPose();
            // The sitting offset is pushed before the try, so the finally block can always pop it.
            poseStack.translate(0, -0.55, 0);
        }
        // This records whether beginRender pushed a pose, so endRender undoes only what was
        // actually pushed.
        boolean emotePosePushed = false;
        try {
            PlayerModel<T> model = getModel();

            HumanoidModel.ArmPose mainPose = entity.getItemInHand(InteractionHand.MAIN_HAND).isEmpty()
                    ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
            HumanoidModel.ArmPose offPose = entity.getItemInHand(InteractionHand.OFF_HAND).isEmpty()
                    ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
            // The main hand follows the entity's main arm. For a left-handed entity, the main-hand
            // pose goes on the left arm.
            if (entity.getMainArm() == HumanoidArm.RIGHT) {
                model.rightArmPose = mainPose;
                model.leftArmPose = offPose;
            } else {
                model.rightArmPose = offPose;
                model.leftArmPose = mainPose;
            }

            // Decorative NPCs that are upper-arena audience get the default emote with a HAPPY
            // expression. All other NPCs use the preparation chosen per entity.
            if (entity instanceof CIVDecorativeNPCEntity decorative && decorative.isUpperArenaAudience()) {
                CIVQuarkNpcEmotes.prepareDefault(entity, CIVNpcExpression.HAPPY,
                        model, this.emoteArmorModel, this.emoteArmorLegsModel);
            } else {
                CIVQuarkNpcEmotes.prepare(entity, model, this.emoteArmorModel, this.emoteArmorLegsModel);
            }
            emotePosePushed = CIVQuarkNpcEmotes.beginRender(entity, poseStack);
            super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        } finally {
            CIVQuarkNpcEmotes.endRender(poseStack, emotePosePushed);
            if (sitting) {
                poseStack.popPose();
            }
        }
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return texture;
    }

    @Override
    @Nullable
    protected RenderType getRenderType(T entity, boolean bodyVisible,
                                       boolean translucent, boolean glowing) {
        // A visible body uses a cutout type with no face culling on the current texture. Otherwise
        // the parent chooses, with bodyVisible passed as false.
        if (bodyVisible) return RenderType.entityCutoutNoCull(getTextureLocation(entity));
        return super.getRenderType(entity, false, translucent, glowing);
    }

    @Override
    public boolean shouldRender(T entity, Frustum frustum, double x, double y, double z) {
        LocalPlayer player = Minecraft.getInstance().player;
        // With no local player, or no key, this check is skipped and only the frustum decides.
        if (player != null && displayDataKey != null) {
            CIVPlayerData data = player.getData(CIVAttachments.PLAYER_DATA.get());
            if (!data.getBoolean(displayDataKey)) return false;
        }
        return super.shouldRender(entity, frustum, x, y, z);
    }
}
