// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.server.packs;

import java.nio.file.Path;

/** A pack read from a folder. */
public record PathPackResources(PackLocationInfo location, Path root) implements PackResources {
}
