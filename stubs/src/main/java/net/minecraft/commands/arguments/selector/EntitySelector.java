// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.List;

/** A player name, or @s (the source), @p (the source or the first player), @a (all players). */
public class EntitySelector {
    private final String selector;

    public EntitySelector(String selector) { this.selector = selector; }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> players = source.getServer().getPlayerList().getPlayers();
        switch (selector) {
            case "@a":
                return new ArrayList<>(players);
            case "@s":
                return source.getPlayer() == null ? List.of() : List.of(source.getPlayer());
            // Minecraft picks the player nearest the source's position; this stub takes the source
            // player, or else the first player in the list.
            case "@p":
                if (source.getPlayer() != null) return List.of(source.getPlayer());
                return players.isEmpty() ? List.of() : List.of(players.get(0));
            // Any other text is looked up by name only, whereas Minecraft also accepts a UUID.
            default:
                ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(selector);
                return player == null ? List.of() : List.of(player);
        }
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = findPlayers(source);
        if (players.isEmpty()) throw EntityArgument.NO_PLAYERS_FOUND.create();
        if (players.size() > 1) throw EntityArgument.ERROR_NOT_SINGLE_PLAYER.create();
        return players.get(0);
    }
}
