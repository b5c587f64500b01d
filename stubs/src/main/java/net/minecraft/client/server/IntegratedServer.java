// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

/** The server that single player runs inside the client. */
public class IntegratedServer extends MinecraftServer {
    /** A server for the single-player world saved in the given folder. */
    public IntegratedServer(Path worldFolder) { this.worldFolder = worldFolder; }

    /** Whether the world is open to LAN; it never is here. */
    public boolean isPublished() { return false; }
}
