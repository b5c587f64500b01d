// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf { UPPER }
