// Stand-in for NeoForge 21.1 for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

/** Which side this process runs as; the loader sets it before any mod is constructed. */
public final class FMLEnvironment {
    private FMLEnvironment() {}

    public static Dist dist = Dist.CLIENT;
    public static boolean production = false;
}
