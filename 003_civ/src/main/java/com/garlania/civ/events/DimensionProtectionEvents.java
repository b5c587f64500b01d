/*
 * Keeps four story dimensions from being changed by blocking block breaks, block placements,
 * explosion damage to blocks and mob griefing there. Every handler first checks isProtectedDim.
 * All of them except the explosion handler also yield when the config allows block modification,
 * so explosions never break blocks in these dimensions whatever the config says.
 */
package com.garlania.civ.events;

import com.garlania.civ.CIVConfig;
import com.garlania.civ.worldgen.CIVDimensions;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

@EventBusSubscriber(modid = "incandescentveritycore")
public class DimensionProtectionEvents {

    /**
     * Keys are compared by reference with ==, and only these four dimensions count as protected.
     */
    public static boolean isProtectedDim(Level level) {
        return level.dimension() == CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY
                || level.dimension() == CIVDimensions.LAPILAZ_CITY_LEVEL_KEY
                || level.dimension() == CIVDimensions.GYMS_LEVEL_KEY
                || level.dimension() == CIVDimensions.JIRACHI_DREAM_LEVEL_KEY;
    }

    /**
     * Covers only the city and gyms dimensions, and is false everywhere while the config allows
     * block ticks.
     */
    public static boolean shouldFreezeBlockUpdates(Level level) {
        return !CIVConfig.areKeyDimensionBlockTicksAllowed()
                && (level.dimension() == CIVDimensions.LAPILAZ_CITY_LEVEL_KEY
                || level.dimension() == CIVDimensions.GYMS_LEVEL_KEY);
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Creative players may always break blocks, even when modification is disabled.
        if (event.getPlayer().isCreative()) {
            return;
        }
        // Because of short-circuiting, the cast to Level runs only for server-side levels, so the
        // cancel only happens on the server.
        if (!CIVConfig.isKeyDimensionBlockModificationAllowed() &&
                !event.getLevel().isClientSide() && isProtectedDim((Level) event.getLevel())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!CIVConfig.isKeyDimensionBlockModificationAllowed() && event.getLevel() instanceof Level level && isProtectedDim(level)) {
            // Non-player entities are refused too, but with no inventory resync.
            if (event.getEntity() instanceof Player player) {
                if (player.isCreative()) {
                    return;
                }
                // Resends the open container's full state so the client's view of the held item
                // matches the server after the placement is cancelled.
                player.containerMenu.broadcastFullState();
            }
            event.setCanceled(true);
        }
    }

    /**
     * Prevent explosion block breakage in key dimensions
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        // Runs at lowest priority so it clears the block list after other handlers have run; only
        // blocks are spared, not the affected entities.
        if (!event.getLevel().isClientSide() && isProtectedDim(event.getLevel())) {
            // Clear the blocks to be destroyed so they aren't broken
            event.getAffectedBlocks().clear();
        }
    }

    /**
     * Prevent mob griefing in key dimensions
     */
    @SubscribeEvent
    public static void onMobGriefing(EntityMobGriefingEvent event) {
        if (!CIVConfig.isKeyDimensionBlockModificationAllowed() && event.getEntity().level() instanceof Level level && isProtectedDim(level)) {
            event.setCanGrief(false);
        }
    }

}
