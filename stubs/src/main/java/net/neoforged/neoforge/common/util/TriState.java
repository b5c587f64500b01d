// Stand-in for NeoForge 21.1 for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.neoforged.neoforge.common.util;

/** Yes, no, or no opinion (leave it to the default). */
public enum TriState { TRUE, FALSE, DEFAULT }
