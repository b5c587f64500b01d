// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.server.packs;

/** The files of a resource or data pack. */
public interface PackResources {
}
