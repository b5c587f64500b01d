// Stand-in for NeoForge 21.1 for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.neoforged.fml.event.lifecycle;

/** Common setup, on both sides. */
public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
