// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.battles.model;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** A battle between two sides of actors. */
public class PokemonBattle {
    private final UUID battleId = UUID.randomUUID();
    private final BattleSide side1;
    private final BattleSide side2;
    private boolean ended;
    private final List<String> showdownInput = new ArrayList<>();

    public PokemonBattle(BattleSide side1, BattleSide side2) {
        this.side1 = side1;
        this.side2 = side2;
        side1.setBattle(this);
        side2.setBattle(this);
    }

    public UUID getBattleId() { return battleId; }
    public BattleSide getSide1() { return side1; }
    public BattleSide getSide2() { return side2; }
    public boolean getEnded() { return ended; }
    /** Ends the battle: it leaves the registry, and its NPCs and Pokémon are no longer in it. */
    public void end() {
        ended = true;
        for (BattleActor actor : getActors()) {
            if (!(actor instanceof EntityBackedBattleActor<?> backed)) continue;
            if (backed.getEntity() instanceof NPCEntity npc) npc.getBattleIds().remove(battleId);
            if (backed.getEntity() instanceof PokemonEntity pokemon && battleId.equals(pokemon.getBattleId())) pokemon.setBattleId(null);
        }
    }

    /**
     * Sends lines to the Showdown battle engine, which is not here. Only {@code >forcewin <side>} is
     * read, at the battle's next tick; other lines stay unread.
     */
    public void writeShowdownAction(String... messages) { showdownInput.addAll(List.of(messages)); }

    /** One server tick: a forced win ends the battle with that side's victory, posted as Cobblemon posts it. */
    public void tick() {
        List<String> lines = List.copyOf(showdownInput);
        showdownInput.clear();
        for (String line : lines) {
            if (ended || !line.startsWith(">forcewin ")) continue;
            String winnerId = line.substring(">forcewin ".length()).trim();
            for (BattleActor actor : getActors()) {
                if (!winnerId.equals(actor.getShowdownId())) continue;
                BattleSide winners = actor.getSide();
                CobblemonEvents.BATTLE_VICTORY.post(new BattleVictoryEvent(this, winners.getActors(), winners.getOppositeSide().getActors(), false));
                break;
            }
        }
    }

    public List<BattleActor> getActors() {
        List<BattleActor> actors = new ArrayList<>(side1.getActors());
        actors.addAll(side2.getActors());
        return actors;
    }

    /** The players of the player actors, while they are online. */
    public List<ServerPlayer> getPlayers() {
        List<ServerPlayer> players = new ArrayList<>();
        for (BattleActor actor : getActors()) {
            if (actor instanceof PlayerBattleActor p && p.getEntity() != null) players.add(p.getEntity());
        }
        return players;
    }

    public List<UUID> getPlayerUUIDs() {
        List<UUID> ids = new ArrayList<>();
        getActors().forEach(actor -> ids.addAll(actor.getPlayerUUIDs()));
        return ids;
    }

    public BattleActor getActor(ServerPlayer player) {
        for (BattleActor actor : getActors()) {
            if (actor.getPlayerUUIDs().contains(player.getUUID())) return actor;
        }
        return null;
    }
}
