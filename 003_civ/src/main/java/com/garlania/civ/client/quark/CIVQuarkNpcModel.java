/*
 * Builds a player-shaped NPC model whose animation step brackets vanilla setupAnim with emote
 * handling. It first clears any leftover emote pose, then applies the vanilla animation with an
 * optional sitting pose. Finally it lets an active emote repose the parts.
 */
package com.garlania.civ.client.quark;

import com.garlania.civ.entity.CIVDecorativeNPCEntity;
import com.garlania.civ.entity.CIVNPCEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

public final class CIVQuarkNpcModel<E extends CIVNPCEntity> extends PlayerModel<E> {
    private final boolean sitting;

    public CIVQuarkNpcModel(ModelPart root, boolean sitting) {
        super(root, true);
        this.sitting = sitting;
    }

    @Override
    public void setupAnim(
            E entity,
            float limbSwing,
            float limbSwingAmount,
            float ageInTicks,
            float netHeadYaw,
            float headPitch
    ) {
        // Must run before super.setupAnim so rotations left by the previous emote frame do not
        // leak into vanilla animation.
        CIVQuarkNpcEmotes.resetForVanilla(this);
        // Sits if built as sitting or if a decorative NPC reports the SITTING behavior. The &&
        // binds before the ||.
        boolean renderSitting = sitting
                || entity instanceof CIVDecorativeNPCEntity decorative
                && decorative.getBehavior() == CIVDecorativeNPCEntity.Behavior.SITTING;
        riding = renderSitting;
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // Overwrites the vanilla riding legs after super. -1.4137167 rad is 0.45π, about 81
        // degrees forward, with small outward splays of π/10 and π/40.
        if (renderSitting) {
            rightLeg.xRot = -1.4137167F;
            rightLeg.yRot = (float) Math.PI / 10F;
            rightLeg.zRot = (float) Math.PI / 40F;
            leftLeg.xRot = -1.4137167F;
            leftLeg.yRot = -((float) Math.PI / 10F);
            leftLeg.zRot = -((float) Math.PI / 40F);
        }
        // Runs last so the emote's rotations override both vanilla and sitting angles.
        CIVQuarkNpcEmotes.applyPose(entity, this);
    }
}
