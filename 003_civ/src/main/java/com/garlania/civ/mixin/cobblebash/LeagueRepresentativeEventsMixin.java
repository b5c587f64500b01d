/*
 * Cancels the loot-table-load handler of LeagueRepresentativeEvents at its head, so that handler's
 * body never runs for any LootTableLoadEvent.
 */
package com.garlania.civ.mixin.cobblebash;

import com.nore.cobblebash.event.LeagueRepresentativeEvents;

import net.neoforged.neoforge.event.LootTableLoadEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = LeagueRepresentativeEvents.class, remap = false)
public abstract class LeagueRepresentativeEventsMixin {

    @Inject(
            method = "onLootTableLoad",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void civ$disableTrainingDiskLootInjection(LootTableLoadEvent event, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole original method; the event itself is not cancelled
        // and stays available to other listeners.
        ci.cancel();
    }
}
