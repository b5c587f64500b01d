/*
 * Logs texture-resolution details for gym_minion NPCs whenever the client renderer picks their
 * texture. After the renderer returns, the NPC's resource identifiers, aspects and chosen texture
 * are joined into one state string. A log line is written only when that string differs from the
 * one last recorded for the same entity id.
 */
package com.garlania.civ.mixin.cobblemon;

import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.garlania.civ.CIVCoreMod;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.cobblemon.mod.common.client.render.npc.NPCRenderer")
public abstract class NpcRendererGymMinionDebugMixin {
    private static final ResourceLocation GYM_MINION_RESOURCE = ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "gym_minion");

    /**
     * Holds the last logged state string per entity id. Entries are replaced on change and are not
     * removed here.
     */
    private static final Map<Integer, String> LAST_STATE = new ConcurrentHashMap<>();

    @Inject(method = "getTextureLocation(Lcom/cobblemon/mod/common/entity/npc/NPCEntity;)Lnet/minecraft/resources/ResourceLocation;", at = @At("RETURN"))
    private void civ$debugGymMinionTexture(NPCEntity npc, CallbackInfoReturnable<ResourceLocation> callback) {
        // Only NPCs whose resource identifier equals the gym_minion location are traced. All
        // others return immediately.
        if (!GYM_MINION_RESOURCE.equals(npc.getResourceIdentifier())) {
            return;
        }

        String state = npc.getResourceIdentifier()
                + "|" + npc.getForcedResourceIdentifier()
                + "|" + npc.getAspects()
                + "|" + npc.getAppliedAspects()
                + "|" + callback.getReturnValue();
        // put returns the previous value, so this one call both records the new state and detects
        // a repeat. On the first render put returns null and the line is logged. The next frame
        // with an identical string is skipped.
        if (state.equals(LAST_STATE.put(npc.getId(), state))) {
            return;
        }

        CIVCoreMod.LOGGER.info("[GymMinionTextureDebug] entity={} resource={} forced={} aspects={} applied={} texture={}",
                npc.getId(),
                npc.getResourceIdentifier(),
                npc.getForcedResourceIdentifier(),
                npc.getAspects(),
                npc.getAppliedAspects(),
                callback.getReturnValue());
    }
}
