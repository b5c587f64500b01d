/*
 * Replaces the random dungeon pick inside PortalSpawnManager.resolveDungeonForPortalEntity, so a
 * portal keeps the dungeon dimension already recorded on its block entity.
 */
package com.garlania.civ.mixin.cobblesafari;

import maxigregrze.cobblesafari.block.dungeon.DungeonPortalBlockEntity;
import maxigregrze.cobblesafari.dungeon.DungeonConfig;
import maxigregrze.cobblesafari.dungeon.DungeonDimensions;
import maxigregrze.cobblesafari.dungeon.PortalSpawnManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = PortalSpawnManager.class, remap = false)
public abstract class PortalSpawnManagerDestinationMixin {
    /**
     * The redirected call takes no arguments, so the handler receives the enclosing method's
     * portal argument instead. A null id, or an id with no known DungeonConfig, falls back to the
     * random pick, so the method still gets a destination.
     */
    @Redirect(method = "resolveDungeonForPortalEntity", at = @At(value = "INVOKE", target = "Lmaxigregrze/cobblesafari/dungeon/DungeonDimensions;getRandomDungeon()Lmaxigregrze/cobblesafari/dungeon/DungeonConfig;"))
    private static DungeonConfig civ$preserveSelectedDestination(DungeonPortalBlockEntity portal) {
        String selectedId = portal.getDungeonDimensionId();
        DungeonConfig selected = selectedId == null ? null : DungeonDimensions.getDungeonById(selectedId);
        return selected != null ? selected : DungeonDimensions.getRandomDungeon();
    }
}
