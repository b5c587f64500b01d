/*
 * Turns battle EV gains into pool points, and spends or refunds those points when a client asks to
 * change a stat. register hooks Cobblemon's pre-gain event and the join event, so each joining
 * player receives their total. handleAllocate is reached from EvPoolNetwork on the game thread and
 * finishes with EvPool.saveAndSync.
 */
package syvinia.minecraft.mod.cobbleeffortvr.server;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.pokemon.EvGainedEvent;
import com.cobblemon.mod.common.api.pokemon.stats.BattleEvSource;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.pokemon.EVs;
import com.cobblemon.mod.common.pokemon.Pokemon;

import dev.architectury.event.events.common.PlayerEvent;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

import syvinia.minecraft.mod.cobbleeffortvr.net.EvAllocatePacket;
import syvinia.minecraft.mod.cobbleeffortvr.pool.EvPool;
import syvinia.minecraft.mod.cobbleeffortvr.pool.EvPoolExtension;
import syvinia.minecraft.mod.cobbleeffortvr.pool.EvStats;

public final class EvPoolServerHandler {

    private EvPoolServerHandler() {}

    public static void register() {
        CobblemonEvents.EV_GAINED_EVENT_PRE.subscribe(Priority.NORMAL, EvPoolServerHandler::onEvGained);
        PlayerEvent.PLAYER_JOIN.register(EvPool::sync);
    }

    /**
     * Intercepts Cobblemon's battle-EV grant and converts the delta into pool points instead
     * of applying it immediately.
     */
    private static void onEvGained(EvGainedEvent.Pre event) {
        // Only battle-sourced gains are diverted; gains from other sources are applied as usual.
        if (!(event.getSource() instanceof BattleEvSource)) return;
        Pokemon pokemon = event.getSource().getPokemon();
        ServerPlayer owner = pokemon.getOwnerPlayer();
        // When there is no owning player or the amount is not positive, Cobblemon applies the gain
        // as usual.
        if (owner == null || event.getAmount() <= 0) return;

        // Cancelling stops the EVs reaching the Pokémon, so the amount goes into the owner's pool
        // instead.
        event.cancel();
        EvPool.addPoints(owner, event.getAmount());
    }

    /**
     * Applies a client-requested per-stat EV allocation for a party Pokémon, clamping every
     * delta to the caps and the owning player's pool. Negative target values clamp to 0
     * (full reclaim).
     */
    public static void handleAllocate(EvAllocatePacket packet, ServerPlayer player) {
        if (packet.statIndex() < 0 || packet.statIndex() >= EvStats.ORDER.length) return;
        Stat stat = EvStats.ORDER[packet.statIndex()];

        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        Pokemon target = null;
        // Only the sender's own party is searched, so a UUID from another party matches nothing
        // and the request is dropped.
        for (Pokemon pokemon : party) {
            if (pokemon != null && pokemon.getUuid().equals(packet.pokemonId())) {
                target = pokemon;
                break;
            }
        }
        if (target == null) return;

        EVs evs = target.getEvs();
        int current = evs.getOrDefault(stat);
        int desired = Mth.clamp(packet.target(), 0, EvStats.MAX_STAT);
        int delta = desired - current;
        if (delta == 0) return;

        EvPoolExtension pool = EvPool.get(player);
        if (delta > 0) {
            // Example: current 200, total 500, pool 30 and target 252 give delta 52, room min(52,
            // 10) = 10 and allowed min(52, 30, 10) = 10, so the stat becomes 210 and the pool 20.
            int room = Math.min(EvStats.MAX_STAT - current, EvStats.MAX_TOTAL - evs.total());
            int allowed = Math.min(delta, Math.min(pool.getPoints(), room));
            if (allowed <= 0) return;
            evs.set(stat, current + allowed);
            pool.setPoints(pool.getPoints() - allowed);
        } else {
            // desired is never below 0, so -delta never exceeds current and the whole decrease is
            // refunded: current 40 with target 10 refunds 30.
            int refund = Math.min(-delta, current);
            evs.set(stat, current - refund);
            pool.setPoints(pool.getPoints() + refund);
        }
        EvPool.saveAndSync(player);
    }
}
