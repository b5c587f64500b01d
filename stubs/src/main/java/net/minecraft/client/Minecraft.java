// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;

/** The game client: one per process. Nothing is drawn or played. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Font font = new Font();
    public LocalPlayer player;
    private final SoundManager soundManager = new SoundManager();
    private IntegratedServer singleplayerServer;

    public static Minecraft getInstance() { return INSTANCE; }

    public SoundManager getSoundManager() { return soundManager; }

    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }

    public boolean hasSingleplayerServer() { return singleplayerServer != null; }

    /** Joins the client to the server it runs in the same process, as single player does. */
    public void setSingleplayerServer(IntegratedServer server) { this.singleplayerServer = server; }
}
