/*
 * Mirrors raid crystal block entities in client-loaded chunks as third-party waypoints in Xaero's
 * minimap. Chunk loads and schedule calls add positions to a pending queue. Each tick, queued
 * positions whose boss data can be resolved become waypoints, which are recorded in TRACKED and
 * MARKER_DATA. Every 20 ticks, tracked markers are checked against the world and are dropped or
 * rebuilt. Chunk unloads, dimension changes and clear take waypoints back out of the storage they
 * were added to. getMarker lets render code get from a minimap or world-map waypoint back to its
 * boss data, and all failures go through a throttled warning instead of being thrown.
 */
package com.garlania.civ.client.map;

import com.necro.raid.dens.common.blocks.entity.RaidCrystalBlockEntity;
import com.necro.raid.dens.common.client.ClientRaidRegistry;
import com.necro.raid.dens.common.data.raid.RaidBoss;
import com.necro.raid.dens.common.data.raid.RaidType;
import com.garlania.civ.CIVCoreMod;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

import xaero.common.XaeroMinimapSession;
import xaero.common.minimap.waypoints.Waypoint;
import xaero.common.minimap.waypoints.WaypointVisibilityType;
import xaero.common.minimap.waypoints.WaypointsManager;
import xaero.hud.minimap.waypoint.WaypointColor;
import xaero.hud.minimap.waypoint.WaypointPurpose;
import xaero.hud.minimap.waypoint.thirdparty.ThirdPartyWaypoints;
import xaero.hud.minimap.world.MinimapWorld;

@OnlyIn(Dist.CLIENT)
public final class RaidDenWaypointClient {

    /**
     * Public because render code compares waypoint origins against it; it also names the
     * third-party storage this class writes into.
     */
    public static final ResourceLocation ORIGIN = ResourceLocation.fromNamespaceAndPath(
            "incandescentveritycore",
            "cobblemon_raid_dens"
    );

    /**
     * Positions waiting to be resolved. An entry stays until it becomes a marker, its chunk is no
     * longer loaded, its dimension no longer matches, or it is removed.
     */
    private static final Set<MarkerKey> PENDING = new HashSet<>();
    /**
     * One entry per position that has a live waypoint, together with the storage it was added to,
     * so removal targets that same storage.
     */
    private static final Map<MarkerKey, TrackedMarker> TRACKED = new HashMap<>();
    /**
     * Keyed by object identity, so lookups work on the exact Waypoint instance created here and do
     * not rely on Waypoint's equals or hashCode.
     */
    private static final Map<Waypoint, RaidDenMarker> MARKER_DATA = new IdentityHashMap<>();

    /**
     * Null until the first tick that has a level, and again after clear.
     */
    private static ResourceKey<Level> currentDimension;
    /**
     * Counts only ticks where storage was available, so validation runs on every 20th such tick.
     */
    private static int validationTicker;
    /**
     * Wall-clock time in milliseconds before which new warnings are dropped.
     */
    private static long nextWarningAt;

    private RaidDenWaypointClient() {
    }

    /**
     * Only queues positions here; boss data may not be ready yet, so resolution is left to tick.
     */
    public static void onChunkLoaded(Level level, ChunkAccess chunk) {
        if (!level.isClientSide()) {
            return;
        }

        try {
            for (BlockPos pos : chunk.getBlockEntitiesPos()) {
                if (chunk.getBlockEntity(pos) instanceof RaidCrystalBlockEntity) {
                    // Stored as an immutable copy so a key in the set cannot change under the
                    // hash.
                    PENDING.add(new MarkerKey(level.dimension(), pos.immutable()));
                }
            }
        } catch (RuntimeException exception) {
            warnSafely("scan a loaded raid-den chunk", exception);
        }
    }

    public static void onChunkUnloaded(Level level, ChunkAccess chunk) {
        if (!level.isClientSide()) {
            return;
        }

        try {
            for (BlockPos pos : chunk.getBlockEntitiesPos()) {
                MarkerKey key = new MarkerKey(level.dimension(), pos.immutable());
                // Also matches keys that are already known, so a marker goes away even when its
                // block entity no longer reports as a crystal.
                if (chunk.getBlockEntity(pos) instanceof RaidCrystalBlockEntity
                        || PENDING.contains(key)
                        || TRACKED.containsKey(key)) {
                    remove(key);
                }
            }
        } catch (RuntimeException exception) {
            warnSafely("remove markers for an unloaded raid-den chunk", exception);
        }
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        LocalPlayer player = minecraft.player;
        if (level == null || player == null) {
            // With no world or player, every marker and queued position is dropped, and the
            // dimension is forgotten.
            clear();
            return;
        }

        // A dimension change wipes every marker and the old dimension's queue before the new
        // dimension's dens are processed.
        if (currentDimension == null) {
            currentDimension = level.dimension();
        } else if (!level.dimension().equals(currentDimension)) {
            // Keys already queued for the new dimension, for example from chunks that loaded
            // before this tick saw the change, survive the wipe.
            Set<MarkerKey> carried = new HashSet<>(PENDING);
            carried.removeIf(key -> !key.dimension().equals(level.dimension()));
            clear();
            PENDING.addAll(carried);
            currentDimension = level.dimension();
        }

        ThirdPartyWaypoints waypointStorage = getWaypointStorage(player);
        if (waypointStorage == null) {
            return;
        }

        try {
            processPending(level, waypointStorage);
            // Counting happens only after processing succeeds; if processing throws, the catch
            // below skips this tick's count and validation.
            validationTicker++;
            if (validationTicker >= 20) {
                validationTicker = 0;
                validateTracked(level, waypointStorage);
            }
        } catch (RuntimeException exception) {
            warnSafely("update Xaero raid-den markers", exception);
        }
    }

    public static void clear() {
        // Each distinct storage is cleared once, and the whole storage is emptied rather than
        // single ids. If TRACKED is empty, no Xaero storage is touched.
        Set<ThirdPartyWaypoints> storages = Collections.newSetFromMap(new IdentityHashMap<>());
        for (TrackedMarker marker : TRACKED.values()) {
            storages.add(marker.storage());
        }

        for (ThirdPartyWaypoints storage : storages) {
            try {
                storage.clear();
            } catch (RuntimeException exception) {
                warnSafely("clear Xaero raid-den markers", exception);
            }
        }

        PENDING.clear();
        TRACKED.clear();
        MARKER_DATA.clear();
        currentDimension = null;
        validationTicker = 0;
    }

    @Nullable
    public static RaidDenMarker getMarker(Waypoint waypoint) {
        // Only waypoints carrying this class's origin are looked up. Any other waypoint returns
        // null even if it happens to be an identity key.
        if (waypoint == null || !ORIGIN.equals(waypoint.getThirdPartyOrigin())) {
            return null;
        }
        return MARKER_DATA.get(waypoint);
    }

    @Nullable
    public static RaidDenMarker getMarker(xaero.map.mods.gui.Waypoint waypoint) {
        if (waypoint == null || !ORIGIN.equals(waypoint.getThirdPartyOrigin())) {
            return null;
        }
        // A world-map waypoint wraps a minimap one; the wrapped object must be the exact instance
        // registered in putMarker to resolve.
        Object original = waypoint.getOriginal();
        return original instanceof Waypoint minimapWaypoint ? getMarker(minimapWaypoint) : null;
    }

    public static void reportRenderFailure(RuntimeException exception) {
        warnSafely("render a Xaero raid-den marker", exception);
    }

    public static void schedule(ResourceLocation dimension, BlockPos pos) {
        Minecraft minecraft = Minecraft.getInstance();
        // The position is queued only if the given dimension id matches the level the client is in
        // now; otherwise it is ignored.
        if (minecraft.level == null || !minecraft.level.dimension().location().equals(dimension)) {
            return;
        }

        PENDING.add(new MarkerKey(minecraft.level.dimension(), pos.immutable()));
    }

    private static void processPending(ClientLevel level, ThirdPartyWaypoints storage) {
        Iterator<MarkerKey> iterator = PENDING.iterator();
        while (iterator.hasNext()) {
            MarkerKey key = iterator.next();
            if (!key.dimension().equals(level.dimension())) {
                iterator.remove();
                continue;
            }

            // Positions whose chunk is gone are dropped rather than retried, since a later chunk
            // load queues them again.
            if (!level.hasChunkAt(key.pos())) {
                iterator.remove();
                continue;
            }

            RaidDenMarker data = resolve(level, key.pos());
            // Unresolved data, such as a missing boss id or a boss not yet in the client registry,
            // leaves the key queued for the next tick.
            if (data == null) {
                continue;
            }

            putMarker(key, data, storage);
            iterator.remove();
        }
    }

    private static void validateTracked(ClientLevel level, ThirdPartyWaypoints currentStorage) {
        // Iterates over a copy because remove and putMarker change TRACKED during the loop.
        for (MarkerKey key : Set.copyOf(TRACKED.keySet())) {
            if (!key.dimension().equals(level.dimension())) {
                remove(key);
                continue;
            }

            BlockEntity blockEntity = level.getBlockEntity(key.pos());
            if (blockEntity instanceof RaidCrystalBlockEntity raidCrystal) {
                ResourceLocation bossId = raidCrystal.getRaidBossLocation();
                TrackedMarker tracked = TRACKED.get(key);
                // The marker is rebuilt only when the crystal now reports a different, non-null
                // boss. If resolving the new boss fails, the old marker is kept.
                if (bossId != null && tracked != null && !bossId.equals(tracked.data().bossId())) {
                    RaidDenMarker updated = resolve(level, key.pos());
                    if (updated != null) {
                        putMarker(key, updated, currentStorage);
                    }
                }
            } else {
                remove(key);
            }
        }
    }

    @Nullable
    private static RaidDenMarker resolve(ClientLevel level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (!(blockEntity instanceof RaidCrystalBlockEntity raidCrystal)) {
            return null;
        }

        ResourceLocation bossId = raidCrystal.getRaidBossLocation();
        if (bossId == null) {
            return null;
        }

        RaidBoss boss = ClientRaidRegistry.getRaidBoss(bossId);
        if (boss == null || boss.getType() == null || boss.getTier() == null
                || boss.getDisplaySpecies() == null) {
            return null;
        }

        return new RaidDenMarker(
                bossId,
                boss.getType(),
                boss.getTier().getStars(),
                boss.getDisplaySpecies().getTranslatedName().getString()
        );
    }

    private static void putMarker(MarkerKey key, RaidDenMarker data, ThirdPartyWaypoints storage) {
        // Any earlier waypoint for this key is taken out of its storage and of MARKER_DATA first,
        // so a rebuild leaves no orphan.
        removeTracked(key);

        String id = markerId(key);
        // The label is the species name followed by the tier stars in parentheses; for example,
        // display name "Name" with stars "3" gives "Name (3)".
        String name = data.displayName() + " (" + data.stars() + ")";
        Waypoint waypoint = new Waypoint(
                key.pos().getX(),
                key.pos().getY(),
                key.pos().getZ(),
                name,
                "R",
                WaypointColor.AQUA,
                WaypointPurpose.NORMAL,
                false
        );
        waypoint.setVisibility(WaypointVisibilityType.LOCAL);

        storage.add(id, waypoint);
        MARKER_DATA.put(waypoint, data);
        // The storage is stored with the marker because the current storage may be a different
        // object by the time the marker is removed.
        TRACKED.put(key, new TrackedMarker(id, waypoint, storage, data));
    }

    private static void remove(MarkerKey key) {
        PENDING.remove(key);
        removeTracked(key);
    }

    /**
     * The MARKER_DATA entry is dropped before the storage call, so a failed Xaero removal still
     * leaves no stale lookup data.
     */
    private static void removeTracked(MarkerKey key) {
        TrackedMarker tracked = TRACKED.remove(key);
        if (tracked == null) {
            return;
        }

        MARKER_DATA.remove(tracked.waypoint());
        try {
            tracked.storage().remove(tracked.id());
        } catch (RuntimeException exception) {
            warnSafely("remove a Xaero raid-den marker", exception);
        }
    }

    @Nullable
    private static ThirdPartyWaypoints getWaypointStorage(LocalPlayer player) {
        try {
            XaeroMinimapSession session = XaeroMinimapSession.getForPlayer(player);
            if (session == null) {
                return null;
            }

            WaypointsManager manager = session.getWaypointsManager();
            if (manager == null || manager.getWorldManager() == null) {
                return null;
            }

            MinimapWorld world = manager.getWorldManager().getCurrentWorld();
            if (world == null || world.getContainer() == null
                    || world.getContainer().getThirdPartyWaypointManager() == null) {
                return null;
            }

            return world.getContainer().getThirdPartyWaypointManager().get(ORIGIN);
        } catch (RuntimeException exception) {
            warnSafely("access Xaero's third-party waypoint storage", exception);
            return null;
        }
    }

    /**
     * Combines the dimension id with the packed block position, for example "minecraft:overworld@"
     * plus the long, so the same coordinates in two dimensions never share an id.
     */
    private static String markerId(MarkerKey key) {
        return key.dimension().location() + "@" + key.pos().asLong();
    }

    /**
     * Logs at most one warning per ten seconds across all actions; for example, failures at 0 s
     * and 4 s log once, and the next one logged is at 10 s or later.
     */
    private static void warnSafely(String action, RuntimeException exception) {
        long now = System.currentTimeMillis();
        if (now < nextWarningAt) {
            return;
        }
        nextWarningAt = now + 10_000L;
        CIVCoreMod.LOGGER.warn("[Xaero Raid Dens] Failed to {}; markers will retry safely",
                action, exception);
    }

    /**
     * Equality covers both dimension and position, which makes it usable as the set and map key
     * above.
     */
    private record MarkerKey(ResourceKey<Level> dimension, BlockPos pos) {
    }

    private record TrackedMarker(
            String id,
            Waypoint waypoint,
            ThirdPartyWaypoints storage,
            RaidDenMarker data
    ) {
    }

    /**
     * Public data read by the renderer, with stars as the tier's own string and displayName
     * already translated.
     */
    public record RaidDenMarker(
            ResourceLocation bossId,
            RaidType raidType,
            String stars,
            String displayName
    ) {
    }
}
