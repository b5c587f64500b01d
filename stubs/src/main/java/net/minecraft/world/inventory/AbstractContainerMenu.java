// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.world.inventory;

/** The server-side state of an open container screen. */
public abstract class AbstractContainerMenu {
    /** Sends changed slots to the client; nothing is sent here. */
    public void broadcastChanges() { }
    public void broadcastFullState() { }
}
