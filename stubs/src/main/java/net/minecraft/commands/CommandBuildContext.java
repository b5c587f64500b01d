// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.commands;

/** The registries that command arguments may look things up in while the tree is built. */
public interface CommandBuildContext {
}
