// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;

/** A player's connection; packets sent to it go nowhere. */
public class ServerGamePacketListenerImpl {
    public void send(Packet<?> packet) {}
}
