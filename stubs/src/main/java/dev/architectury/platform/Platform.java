// Stand-in for Architectury API 13 on NeoForge (not available here): only the members this project calls; it hands on to the NeoForge stand-ins.
package dev.architectury.platform;

import dev.architectury.utils.Env;

import net.neoforged.fml.loading.FMLEnvironment;

public final class Platform {
    private Platform() {}

    public static Env getEnvironment() { return FMLEnvironment.dist.isClient() ? Env.CLIENT : Env.SERVER; }
}
