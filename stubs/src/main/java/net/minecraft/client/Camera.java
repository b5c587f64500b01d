// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.client;

import org.joml.Vector3f;

import net.minecraft.world.entity.Entity;

/** The point the world is seen from: the player's eyes, looking along +z. */
public class Camera {
    public Entity getEntity() { return Minecraft.getInstance().player; }

    public Vector3f getLookVector() { return new Vector3f(0, 0, 1); }
    public Vector3f getLeftVector() { return new Vector3f(1, 0, 0); }
    public Vector3f getUpVector() { return new Vector3f(0, 1, 0); }
}
