// Stand-in for NeoForge 21.1 for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.neoforged.fml.event.lifecycle;

/** Client setup, on the client only, after common setup. */
public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
