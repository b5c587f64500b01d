/*
 * Keeps a fixed set of Lapilaz City facility waypoints in the player's Xaero minimap waypoint list
 * in step with the dimension the client is in. A call to schedule starts a countdown, and each
 * tick call retries the work until it succeeds or the countdown runs out. Inside Lapilaz City it
 * makes sure each facility column holds exactly one tagged waypoint at the right height, with the
 * current translated name. Outside it, it strips every tagged waypoint from all sets of the
 * current world. Both branches end in finish, which saves to disk and stops the countdown.
 */
package com.garlania.civ.client.map;

import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.worldgen.CIVDimensions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import xaero.common.XaeroMinimapSession;
import xaero.common.minimap.waypoints.Waypoint;
import xaero.common.minimap.waypoints.WaypointSet;
import xaero.common.minimap.waypoints.WaypointVisibilityType;
import xaero.common.minimap.waypoints.WaypointsManager;
import xaero.hud.minimap.waypoint.WaypointColor;
import xaero.hud.minimap.waypoint.WaypointPurpose;
import xaero.minimap.XaeroMinimap;

@OnlyIn(Dist.CLIENT)
public final class LapilazWaypointClient {

    /**
     * Every waypoint this class creates is tagged with this origin, so later ticks can tell its
     * waypoints apart from the player's own.
     */
    private static final ResourceLocation ORIGIN = ResourceLocation.fromNamespaceAndPath(
            "incandescentveritycore",
            "lapilaz_city_facilities"
    );

    /**
     * Remaining retry ticks; zero or less means tick does nothing.
     */
    private static int pendingTicks;
    private static boolean pendingInLapilaz;

    private LapilazWaypointClient() {
    }

    /**
     * Restarts the window at 100 ticks even if one is already running, so repeated calls extend
     * the retries rather than stacking them.
     */
    public static void schedule(boolean inLapilaz) {
        pendingInLapilaz = inLapilaz;
        pendingTicks = 100;
    }

    public static void tick() {
        if (pendingTicks <= 0) {
            return;
        }
        // The tick is counted before any readiness check, so ticks spent waiting for the player,
        // level or Xaero session still use up the window.
        pendingTicks--;

        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null) {
            return;
        }

        // The dimension the client is actually in replaces the scheduled flag, so a stale schedule
        // cannot add waypoints outside the city or remove them inside it.
        boolean currentlyInLapilaz = CIVDimensions.LAPILAZ_CITY_LEVEL_KEY.equals(minecraft.level.dimension());
        if (pendingInLapilaz != currentlyInLapilaz) {
            pendingInLapilaz = currentlyInLapilaz;
        }
        XaeroMinimapSession session = XaeroMinimapSession.getForPlayer(player);
        if (session == null || session.getWaypointsManager() == null) {
            return;
        }
        WaypointsManager manager = session.getWaypointsManager();
        if (manager.getWaypoints() == null || manager.getCurrentWorld() == null) {
            return;
        }
        // Waits while Xaero's current world belongs to another dimension, so facility waypoints
        // are never written into, or purged from, the wrong dimension's sets.
        if (!minecraft.level.dimension().equals(manager.getCurrentWorld().getDimId())) {
            return;
        }

        ArrayList<Waypoint> waypoints = manager.getWaypoints().getList();
        if (!pendingInLapilaz) {
            boolean changed = false;
            // Cleanup walks every set of the current world, but creation below only touches the
            // current set's list.
            for (WaypointSet waypointSet : manager.getCurrentWorld().getSets().values()) {
                changed |= waypointSet.getList().removeIf(candidate ->
                        ORIGIN.equals(candidate.getThirdPartyOrigin()));
            }
            finish(manager, changed, "remove misplaced Lapilaz City facility waypoints");
            return;
        }

        boolean changed = false;
        for (WaypointDefinition definition : WAYPOINTS) {
            BlockPos pos = definition.pos();
            String name = Component.translatable(definition.translationKey()).getString();

            // Facility waypoints sit two blocks above the defined position; for the first entry, Y
            // 16 gives targetY 18.
            int targetY = pos.getY() + 2;
            List<Waypoint> sameColumn = waypoints.stream()
                    .filter(candidate -> ORIGIN.equals(candidate.getThirdPartyOrigin())
                            && candidate.getX() == pos.getX() && candidate.getZ() == pos.getZ())
                    .toList();
            Waypoint highest = sameColumn.stream()
                    .max(Comparator.comparingInt(Waypoint::getY))
                    .orElse(null);

            // An existing tagged waypoint in the same X/Z column is reused when the highest one is
            // at or above targetY. With targetY 18, one at 18 or 20 is kept, while one at 17 falls
            // through and gets replaced.
            if (highest != null && highest.getY() >= targetY) {
                for (Waypoint duplicate : sameColumn) {
                    // All other tagged waypoints in the column are dropped, so each facility ends
                    // up with a single entry.
                    if (duplicate != highest && waypoints.remove(duplicate)) {
                        changed = true;
                    }
                }

                String initials = initials(name);
                // The name is translated again on every run, so a language change renames kept
                // waypoints instead of creating duplicates.
                if (!name.equals(highest.getName()) || !initials.equals(highest.getInitials())) {
                    highest.setName(name);
                    highest.setInitials(initials);
                    changed = true;
                }
                continue;
            }
            // Only lower entries are left in this column, so they are removed before a fresh one
            // is added at targetY.
            if (!sameColumn.isEmpty()) {
                waypoints.removeAll(sameColumn);
                changed = true;
            }

            Waypoint waypoint = new Waypoint(
                    pos.getX(),
                    targetY,
                    pos.getZ(),
                    name,
                    initials(name),
                    definition.color(),
                    WaypointPurpose.NORMAL,
                    false
            );
            waypoint.setVisibility(WaypointVisibilityType.WORLD_MAP_LOCAL);
            waypoint.setThirdPartyOrigin(ORIGIN);
            waypoints.add(waypoint);
            changed = true;
        }
        finish(manager, changed, "save Lapilaz City facility waypoints");
    }

    /**
     * With no change there is nothing to save, so retries stop at once. After a failed save the
     * countdown is left running, and later ticks try again until it reaches zero.
     */
    private static void finish(WaypointsManager manager, boolean changed, String action) {
        if (!changed) {
            pendingTicks = 0;
            return;
        }

        try {
            XaeroMinimap.instance.getSettings().saveWaypoints(manager.getCurrentWorld());
            pendingTicks = 0;
        } catch (IOException exception) {
            CIVCoreMod.LOGGER.warn("[Xaero] Failed to {}", action, exception);
        }
    }

    /**
     * Takes up to the first two code points rather than chars, so a character outside the Basic
     * Multilingual Plane is never split in half. For example, "Arcade" gives "Ar".
     */
    private static String initials(String name) {
        int codePoints = Math.min(2, name.codePointCount(0, name.length()));
        return name.substring(0, name.offsetByCodePoints(0, codePoints));
    }

    /**
     * Builds the translation key from a shared prefix and the id, and stores the raw block
     * position; the two-block lift is applied later in tick.
     */
    private static WaypointDefinition waypoint(String id, int x, int y, int z, WaypointColor color) {
        return new WaypointDefinition(
                "waypoint.incandescentveritycore.lapilaz." + id,
                new BlockPos(x, y, z),
                color
        );
    }

    /**
     * The trainer home inn entry subtracts 2 from its Y so that tick's +2 puts the waypoint
     * exactly at the Y held in WorldUtils.
     */
    private static final List<WaypointDefinition> WAYPOINTS = List.of(
            waypoint("pokemon_center", -39, 16, 10, WaypointColor.RED),
            waypoint("daycare", -31, 13, -37, WaypointColor.PINK),
            waypoint("smartphone_shop", -2, 13, -32, WaypointColor.AQUA),
            waypoint("experience_shop", 17, 13, -40, WaypointColor.YELLOW),
            waypoint("safari_and_hoopa", 14, 13, 57, WaypointColor.PURPLE),
            waypoint("safari_portal", 0, 13, 66, WaypointColor.LIME),
            waypoint("distortion_world_portal", -18, 13, 78, WaypointColor.PURPLE),
            waypoint("underground_passage_portal", -18, 13, 54, WaypointColor.DARK_PURPLE),
            waypoint("trainer_restaurant", 71, 13, 52, WaypointColor.GOLD),
            waypoint("trainer_home_inn", WorldUtils.trainerHomeInnWaypointLapilazCity.getX(), WorldUtils.trainerHomeInnWaypointLapilazCity.getY() - 2, WorldUtils.trainerHomeInnWaypointLapilazCity.getZ(), WaypointColor.GOLD),
            waypoint("pokemon_food_shop", 46, 13, -36, WaypointColor.LIME),
            waypoint("friendly_shop", 54, 13, -66, WaypointColor.BLUE),
            waypoint("blacksmith_shop", -37, 13, 64, WaypointColor.GRAY),
            waypoint("berry_shop", -133, 55, 148, WaypointColor.PINK),
            waypoint("arcade", 46, 13, 46, WaypointColor.YELLOW),
            waypoint("battle_tower", 175, 19, 10, WaypointColor.BLUE),
            waypoint("blessing_bell_tower", 146, 22, -38, WaypointColor.WHITE),
            waypoint("black_market", 2, 20, -232, WaypointColor.DARK_PURPLE),
            waypoint("nether_portal", 137, 20, 63, WaypointColor.DARK_PURPLE),
            waypoint("battle_frontier", 111, 17, 106, WaypointColor.DARK_RED)
    );

    private record WaypointDefinition(String translationKey, BlockPos pos, WaypointColor color) {
    }
}
