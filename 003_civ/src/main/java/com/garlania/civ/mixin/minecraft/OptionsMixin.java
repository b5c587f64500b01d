/*
 * Changes how saved resource pack selections load so that packs on the incompatible list stay
 * selected. The first wrap replaces removing a pack id from incompatibleResourcePacks with adding
 * the pack to the selected set. The second replaces dropping a selected pack from the iterator
 * with recording it as incompatible, keeping it selected and logging it. Removal still happens
 * when no pack exists for the id.
 */
package com.garlania.civ.mixin.minecraft;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.garlania.civ.CIVCoreMod;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Options;
import net.minecraft.server.packs.repository.Pack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Options.class)
public class OptionsMixin {

    @Shadow
    public List<String> incompatibleResourcePacks;

    @WrapOperation(method = "loadSelectedResourcePacks", at = @At(value = "INVOKE", target = "Ljava/util/List;remove(Ljava/lang/Object;)Z"))
    private boolean civcore$keepNowCompatiblePackSelected(List<String> incompatibleResourcePacks, Object packId, Operation<Boolean> original, @Local Set<String> readAvailableSelected, @Local Pack availablePack) {
        readAvailableSelected.add(availablePack.getId());
        // The original remove is never called, so the id stays in incompatibleResourcePacks, while
        // true reports success to the caller.
        return true;
    }

    @WrapOperation(method = "loadSelectedResourcePacks", at = @At(value = "INVOKE", target = "Ljava/util/Iterator;remove()V"))
    private void civcore$keepPreviouslySelectedIncompatiblePack(Iterator<String> iterator, Operation<Void> original, @Local String packId, @Local Pack availablePack, @Local Set<String> readAvailableSelected) {
        // With no pack found for the id there is nothing to keep, so the original iterator removal
        // runs.
        if (availablePack == null) {
            original.call(iterator);
            return;
        }

        // The contains check stops repeated loads from adding the same id twice.
        if (!this.incompatibleResourcePacks.contains(packId)) {
            this.incompatibleResourcePacks.add(packId);
        }

        readAvailableSelected.add(availablePack.getId());
        CIVCoreMod.LOGGER.info("Keeping selected resource pack {} despite version incompatibility", packId);
    }
}
