// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The game server: its levels by key, its players, commands and game rules. Runs work on the calling
 * thread. It answers as single player's integrated server; its world is saved under "world".
 */
public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final GameRules gameRules = new GameRules();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private int tickCount;

    public MinecraftServer() {
        for (ResourceKey<Level> key : java.util.List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(key, new ServerLevel(this, key));
        }
    }

    /** Adds a level of a dimension that a data pack brings. */
    public ServerLevel createLevel(ResourceKey<Level> key) {
        return levels.computeIfAbsent(key, k -> new ServerLevel(this, k));
    }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public java.util.Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }

    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }
    public GameRules getGameRules() { return gameRules; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public GameType getDefaultGameType() { return GameType.SURVIVAL; }
    public int getPlayerCount() { return playerList.getPlayerCount(); }

    public boolean isDedicatedServer() { return false; }
    public boolean isSingleplayer() { return true; }
    public boolean isPublished() { return false; }

    public WorldData getWorldData() { return () -> "world"; }
    public Path getWorldPath(LevelResource resource) { return worldFolder.resolve(resource.id()); }

    /** The folder the world is saved in; "world" under the working directory unless the host says otherwise. */
    protected Path worldFolder = Path.of("world");

    /** Operators get level 4, others 0. */
    public int getProfilePermissions(GameProfile profile) { return playerList.isOp(profile) ? 4 : 0; }

    public void execute(Runnable task) { task.run(); }

    public int getTickCount() { return tickCount; }

    /** Counts one server tick. */
    public void tickServer() { tickCount++; }
}
