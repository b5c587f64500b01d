// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.client.model.geom.builders;

/** The parts of a model before it is baked. */
public class MeshDefinition {
}
