/*
 * Exposes the client's clientLevelTeardownInProgress field through a Mixin-generated getter so
 * other code can read it.
 */
package com.garlania.civ.mixin.minecraft;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Minecraft.class)
public interface MinecraftAccessor {

    @Accessor("clientLevelTeardownInProgress")
    boolean civ$isClientLevelTeardownInProgress();
}
