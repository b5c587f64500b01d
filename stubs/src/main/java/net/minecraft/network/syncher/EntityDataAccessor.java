// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.network.syncher;

/** The id of one synced value of an entity class, with the serializer of its type. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
