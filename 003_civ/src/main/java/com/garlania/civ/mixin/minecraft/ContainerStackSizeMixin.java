/*
 * Makes the Container default for maximum stack size report at least 512.
 */
package com.garlania.civ.mixin.minecraft;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.world.Container;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Container.class)
public interface ContainerStackSizeMixin {

    @ModifyReturnValue(method = "getMaxStackSize()I", at = @At("RETURN"))
    private int civ$increaseContainerStackSize(int original) {
        // Only the interface's default method is wrapped, so implementations that override it keep
        // their value; max keeps larger defaults, e.g. 64 becomes 512 but 1000 stays 1000.
        return Math.max(original, 512);
    }
}
