/*
 * After vanilla poses a humanoid model, both arms are overridden for ProfGarlania1Entity so they
 * are raised high and slightly splayed; other entities keep the vanilla animation.
 */
package com.garlania.civ.mixin.minecraft;

import com.garlania.civ.entity.ProfGarlania1Entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HumanoidModel.class)
public class HumanoidModelMixin {

    /**
     * TAIL runs after all vanilla arm posing, so these values win every frame.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void civ$doctorArmsUp(LivingEntity livingEntity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        if (livingEntity instanceof ProfGarlania1Entity) {
            HumanoidModel<?> self = (HumanoidModel<?>) (Object) this;
            // -π × 0.85 ≈ -2.67 rad (about 153°) swings the arm forward and up; the zRot values of
            // +0.1 and -0.1 mirror the tilt on the two sides.
            self.rightArm.xRot = (float) -Math.PI * 0.85F;
            self.rightArm.yRot = 0.0f;
            self.rightArm.zRot = 0.1f;

            self.leftArm.xRot = (float) -Math.PI * 0.85F;
            self.leftArm.yRot = 0.0f;
            self.leftArm.zRot = -0.1f;
        }
    }
}
