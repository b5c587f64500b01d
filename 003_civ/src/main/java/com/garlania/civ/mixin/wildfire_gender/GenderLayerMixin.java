/*
 * Makes the breast layer reuse an NPC's own skin. For CIVNPCEntity instances the texture lookup is
 * answered by the entity renderer registered for that NPC. Every other entity falls through to the
 * layer's normal lookup.
 */
package com.garlania.civ.mixin.wildfire_gender;

import com.garlania.civ.entity.CIVNPCEntity;
import com.wildfire.render.GenderLayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = GenderLayer.class, remap = false)
public abstract class GenderLayerMixin {

    /**
     * Runs before getBreastTexture's own body. Setting a return value cancels the method, so its
     * own texture logic is skipped for NPCs.
     */
    @Inject(method = "getBreastTexture", at = @At("HEAD"), cancellable = true, remap = false)
    private void civ$useNpcRendererTexture(LivingEntity entity, CallbackInfoReturnable<ResourceLocation> cir) {
        if (!(entity instanceof CIVNPCEntity npc)) {
            return;
        }
        // The renderer is looked up on each call from the client's render dispatcher, so it
        // follows whichever renderer is registered for this NPC's type.
        EntityRenderer<? super CIVNPCEntity> renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(npc);
        cir.setReturnValue(renderer.getTextureLocation(npc));
    }
}
