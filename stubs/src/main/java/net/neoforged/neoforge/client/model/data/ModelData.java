// Stand-in for NeoForge 21.1 for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.neoforged.neoforge.client.model.data;

/** Extra data a block model is drawn with. */
public final class ModelData {
}
