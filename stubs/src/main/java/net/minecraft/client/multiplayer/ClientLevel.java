// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) { super(dimension, true); }

    /** The entities the client knows of. */
    public Iterable<Entity> entitiesForRendering() { return List.copyOf(entities); }
}
