/*
 * Tracks which player holds exclusive interaction with an entity, and decides whether a player may
 * interact with it. Locks live in one static ConcurrentHashMap from entity UUID to owning player
 * UUID and stay until unlockPlayer is called for that owner; isInteractionBlocked also consults
 * Cobblemon's battle registry for NPCs.
 */
package com.garlania.civ.util;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.entity.npc.NPCEntity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class NpcInteractionLockManager {
    private static final Map<UUID, UUID> LOCK_OWNERS = new ConcurrentHashMap<>();

    private NpcInteractionLockManager() {}

    /**
     * A later lock on the same entity overwrites the earlier owner; null entities are skipped.
     */
    public static void lock(UUID playerId, Entity... entities) {
        for (Entity entity : entities) {
            if (entity != null) {
                LOCK_OWNERS.put(entity.getUUID(), playerId);
            }
        }
    }

    public static void unlockPlayer(UUID playerId) {
        // Releases every entity held by this player at once.
        LOCK_OWNERS.entrySet().removeIf(entry -> entry.getValue().equals(playerId));
    }

    public static boolean isInteractionBlocked(ServerPlayer player, Entity entity) {
        UUID owner = LOCK_OWNERS.get(entity.getUUID());
        // An unlocked entity, or one locked by this same player, goes on to the battle check.
        if (owner != null && !owner.equals(player.getUUID())) {
            return true;
        }
        if (entity instanceof NPCEntity npc) {
            // An NPC is blocked if any of its battles still in the registry excludes this player;
            // for a battle with player A only, B is blocked while A is not. Battle IDs missing
            // from the registry are ignored.
            for (UUID battleId : npc.getBattleIds()) {
                PokemonBattle battle = BattleRegistry.getBattle(battleId);
                if (battle == null) continue;
                boolean participant = false;
                for (UUID playerId : battle.getPlayerUUIDs()) {
                    if (player.getUUID().equals(playerId)) {
                        participant = true;
                        break;
                    }
                }
                if (!participant) {
                    return true;
                }
            }
        }
        return false;
    }
}
