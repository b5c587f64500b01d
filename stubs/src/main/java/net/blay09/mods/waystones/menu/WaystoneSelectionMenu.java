// Stand-in for Waystones 21.1 (not available here): only the members this project calls.
package net.blay09.mods.waystones.menu;

import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class WaystoneSelectionMenu extends AbstractContainerMenu {
}
