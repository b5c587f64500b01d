// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

/** A player's game mode. */
public class ServerPlayerGameMode {
    private GameType gameMode = GameType.SURVIVAL;

    public GameType getGameModeForPlayer() { return gameMode; }
    public void changeGameModeForPlayer(GameType type) { gameMode = type; }
}
