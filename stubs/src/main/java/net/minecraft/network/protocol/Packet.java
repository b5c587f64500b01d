// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.network.protocol;

/** A vanilla packet; sent to no one here. */
public interface Packet<T> {
}
