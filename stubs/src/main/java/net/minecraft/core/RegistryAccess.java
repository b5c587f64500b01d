// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.core;

/** Access to the registries a buffer or command may look things up in. */
public interface RegistryAccess {
    RegistryAccess EMPTY = new RegistryAccess() {};
}
