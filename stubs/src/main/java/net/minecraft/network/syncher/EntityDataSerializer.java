// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.network.syncher;

/** Marks the type of a synced value; nothing is sent. */
public interface EntityDataSerializer<T> {
}
