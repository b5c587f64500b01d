/*
 * Changes two things a client-side quest marker shows. At the head of getLabelComponent, a marker
 * bound to an entity returns that entity's name, but only when the client level's dimension
 * matches the marker's dimension and the entity is loaded; otherwise the original label is used.
 * After getColorARGB returns, the color is replaced by the tracked quest's theme color whenever a
 * tracked quest id resolves in QuestRegistry.
 */
package com.garlania.civ.mixin.arc_quest;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import org.arcadia.arc_quest.quest.api.QuestDefinition;
import org.arcadia.arc_quest.quest.network.ClientQuestCache;
import org.arcadia.arc_quest.quest.registry.QuestRegistry;
import org.arcadia.arc_quest.questmarker.api.QuestMarkerData;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = QuestMarkerData.class, remap = false)
public abstract class QuestMarkerDataMixin {

    @Inject(method = "getLabelComponent", at = @At("HEAD"), cancellable = true)
    private void civ$useBoundEntityName(CallbackInfoReturnable<Component> cir) {
        QuestMarkerData self = (QuestMarkerData) (Object) this;
        if (!self.hasEntityBinding()) {
            return;
        }

        ClientLevel level = Minecraft.getInstance().level;
        // The dimension is compared as its resource-location string, such as
        // "minecraft:overworld". If there is no level or the dimension differs, the entity lookup
        // is skipped.
        if (level == null || !level.dimension().location().toString().equals(self.getDimension())) {
            return;
        }

        Entity entity = level.getEntity(self.getFollowEntityId());
        // An entity that is not loaded returns null and falls through to the original label.
        if (entity != null) {
            cir.setReturnValue(entity.getName());
        }
    }

    @Inject(method = "getColorARGB", at = @At("RETURN"), cancellable = true)
    private void civ$useTrackedQuestThemeColor(CallbackInfoReturnable<Integer> cir) {
        String trackedQuestId = ClientQuestCache.INSTANCE.getTrackedQuestId();
        QuestDefinition quest = trackedQuestId != null && !trackedQuestId.isBlank()
                ? QuestRegistry.get(trackedQuestId)
                : null;
        if (quest != null) {
            // Forces full alpha and keeps the low 24 bits, e.g. theme 0x3366CC becomes 0xFF3366CC.
            // This applies to every marker, whatever quest the marker itself belongs to.
            cir.setReturnValue(0xFF000000 | (quest.getThemeColor() & 0x00FFFFFF));
        }
    }
}
