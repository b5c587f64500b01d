// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.server.packs;

import java.util.List;

/** A pack with overlays that are looked in before it. */
public record CompositePackResources(PackResources primaryPackResources, List<PackResources> packResourcesStack) implements PackResources {
}
