// Stand-in for NeoForge 21.1 for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

/** Posted when a loot table is loaded. */
public class LootTableLoadEvent extends Event {
}
