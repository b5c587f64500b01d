// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private BlockPos sharedSpawnPos = BlockPos.ZERO;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(server.registryAccess());
    }

    public MinecraftServer getServer() { return server; }

    public List<ServerPlayer> players() {
        return server.getPlayerList().getPlayers().stream().filter(p -> p.level() == this).toList();
    }

    /** The game time is the server's tick count. */
    @Override public long getGameTime() { return server.getTickCount(); }
    @Override public RegistryAccess registryAccess() { return server.registryAccess(); }

    /** The entity or player with the UUID in this level, or null. */
    public Entity getEntity(UUID uuid) {
        for (Entity entity : getAllEntities()) if (entity.getUUID().equals(uuid)) return entity;
        return null;
    }

    public List<EnderDragon> getDragons() {
        List<EnderDragon> dragons = new ArrayList<>();
        for (Entity entity : getAllEntities()) if (entity instanceof EnderDragon dragon && dragon.isAlive()) dragons.add(dragon);
        return dragons;
    }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public BlockPos getSharedSpawnPos() { return sharedSpawnPos; }
    /**
     * Only the position is stored and the angle is dropped, whereas Minecraft also keeps the angle
     * as the level's spawn angle.
     */
    public void setDefaultSpawnPos(BlockPos pos, float angle) { sharedSpawnPos = pos; }

    private final StructureTemplateManager structureTemplates = new StructureTemplateManager();
    private final StructureManager structures = new StructureManager();

    public StructureTemplateManager getStructureManager() { return structureTemplates; }
    public StructureManager structureManager() { return structures; }

    /** Plain: no structures are generated, so none is found. */
    public BlockPos findNearestMapStructure(TagKey<Structure> tag, BlockPos pos, int radius, boolean skipKnown) { return null; }

    /** Particles are not shown; returns how many were sent. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return 0; }

    /**
     * Always false here, as nothing is sent, whereas Minecraft sends the particles and returns
     * true when the player is close enough to receive them.
     */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean longDistance, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return false; }
}
