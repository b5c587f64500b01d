// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleStartedEvent;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The running battles: a battle is here from its start until it ends. No turn is played here; a
 * battle ends when the game posts its end as Cobblemon does, a victory or a player fleeing, or at
 * its tick after a forced win was written to it.
 */
public final class BattleRegistry {
    private static final Map<UUID, PokemonBattle> BATTLES = new ConcurrentHashMap<>();

    static {
        CobblemonEvents.BATTLE_VICTORY.subscribe(Priority.HIGHEST, event -> event.getBattle().end());
        CobblemonEvents.BATTLE_FLED.subscribe(Priority.HIGHEST, event -> event.getBattle().end());
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> List.copyOf(BATTLES.values()).forEach(PokemonBattle::tick));
    }

    private BattleRegistry() {}

    /**
     * Starts a battle of the two sides, unless one of its players is in a battle already or a
     * subscriber cancels {@link BattleStartedEvent.Pre}: the NPCs and Pokémon that fight take its id.
     */
    public static BattleStartResult start(BattleSide side1, BattleSide side2) {
        PokemonBattle battle = new PokemonBattle(side1, side2);
        if (battle.getPlayers().stream().anyMatch(player -> getBattleByParticipatingPlayer(player) != null)) {
            return new BattleStartResult();
        }
        BattleStartedEvent.Pre pre = new BattleStartedEvent.Pre(battle);
        CobblemonEvents.BATTLE_STARTED_PRE.post(pre);
        if (pre.isCanceled()) return new BattleStartResult();
        BATTLES.put(battle.getBattleId(), battle);
        for (BattleActor actor : battle.getActors()) {
            if (!(actor instanceof EntityBackedBattleActor<?> backed)) continue;
            if (backed.getEntity() instanceof NPCEntity npc) npc.getBattleIds().add(battle.getBattleId());
            if (backed.getEntity() instanceof PokemonEntity pokemon) pokemon.setBattleId(battle.getBattleId());
        }
        CobblemonEvents.BATTLE_STARTED_POST.post(new BattleStartedEvent.Post(battle));
        return new SuccessfulBattleStart(battle);
    }

    /** The running battle with this id, or null. */
    public static PokemonBattle getBattle(UUID id) {
        BATTLES.values().removeIf(PokemonBattle::getEnded);
        return BATTLES.get(id);
    }

    /** The running battle the player takes part in, or null. */
    public static PokemonBattle getBattleByParticipatingPlayer(ServerPlayer player) {
        BATTLES.values().removeIf(PokemonBattle::getEnded);
        return BATTLES.values().stream().filter(battle -> battle.getPlayerUUIDs().contains(player.getUUID()))
                .findFirst().orElse(null);
    }
}
