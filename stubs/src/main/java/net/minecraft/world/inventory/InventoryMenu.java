// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.world.inventory;

/** The menu of the player's own inventory, open when no other is. */
public class InventoryMenu extends AbstractContainerMenu {
}
