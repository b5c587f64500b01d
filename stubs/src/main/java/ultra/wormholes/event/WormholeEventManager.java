// Stand-in for Cobblemon Ultra Wormholes (not available here): only the members this project calls.
package ultra.wormholes.event;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** One wormhole event at a time: its wild Ultra Beast, come through a few blocks from the player. */
public final class WormholeEventManager {
    private static final List<String> ULTRA_BEASTS = List.of("nihilego", "buzzwole", "pheromosa", "xurkitree", "celesteela", "kartana", "guzzlord", "stakataka", "blacephalon", "poipole", "naganadel");
    private static PokemonEntity beast;

    private WormholeEventManager() {}

    /** True while the last event's Ultra Beast is in the world and not caught. */
    public static boolean hasActiveEvent() { return beast != null && !beast.isRemoved() && beast.getPokemon().getOwnerUUID() == null; }

    /** Opens an event near the player: the forced species, else one of the Ultra Beasts, comes through 4 blocks away. */
    public static void triggerNow(ServerPlayer player, String forcedSpecies) {
        if (hasActiveEvent()) return;
        ServerLevel level = player.serverLevel();
        PokemonProperties properties = new PokemonProperties();
        properties.setSpecies(forcedSpecies != null ? forcedSpecies : ULTRA_BEASTS.get(level.getRandom().nextInt(ULTRA_BEASTS.size())));
        PokemonEntity entity = properties.createEntity(level);
        entity.moveTo(player.getX() + 4, player.getY(), player.getZ(), 0, 0);
        if (level.addFreshEntity(entity)) beast = entity;
    }
}
