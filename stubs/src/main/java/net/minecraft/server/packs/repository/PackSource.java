// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.server.packs.repository;

/** Where a pack comes from. */
public enum PackSource { DEFAULT, BUILT_IN }
