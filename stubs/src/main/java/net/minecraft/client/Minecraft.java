// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;

import com.mojang.authlib.minecraft.BanDetails;

/** The game client: one per process. Nothing is drawn or played; the open screen is kept. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Font font = new Font();
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer();
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    private final SoundManager soundManager = new SoundManager();
    private final LanguageManager languageManager = new LanguageManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ClientPacketListener connection = new ClientPacketListener();
    /** The signed-in account: the host's player, Dev. */
    private final User user = new User("Dev");
    private IntegratedServer singleplayerServer;

    public static Minecraft getInstance() { return INSTANCE; }

    public SoundManager getSoundManager() { return soundManager; }

    public LanguageManager getLanguageManager() { return languageManager; }

    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }

    public RenderBuffers renderBuffers() { return renderBuffers; }

    public User getUser() { return user; }

    /** The connection to the server; there is one while a player is in a world. */
    public ClientPacketListener getConnection() { return player == null ? null : connection; }

    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }

    /** Joins the client to the server it runs in the same process, as single player does. */
    public void setSingleplayerServer(IntegratedServer server) { this.singleplayerServer = server; }

    /** Opens the screen (null for none) at the GUI size of an 854x480 window at scale 2. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(this, 427, 240);
    }

    public boolean allowsMultiplayer() { return true; }

    public boolean isNameBanned() { return false; }

    public BanDetails multiplayerBan() { return null; }

    /** Nothing to shut down here. */
    public void stop() {}
}
