// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.server.packs.resources;

/** Finds the resources of the loaded packs. */
public interface ResourceManager {
}
