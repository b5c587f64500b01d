// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.world.entity.player;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

import java.util.function.Predicate;

/** A player's 36 slots. */
public class Inventory implements Container {
    private final ItemStack[] items = new ItemStack[36];
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
        java.util.Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override public int getContainerSize() { return items.length; }
    @Override public ItemStack getItem(int slot) { return items[slot]; }
    @Override public void setItem(int slot, ItemStack stack) { items[slot] = stack; }

    /** Puts the stack into matching stacks, then into empty slots; what fits is taken from the stack. True if all fit. */
    public boolean add(ItemStack stack) {
        for (int i = 0; i < items.length && !stack.isEmpty(); i++) {
            ItemStack slot = items[i];
            if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, stack)) {
                int moved = Math.min(stack.getCount(), slot.getMaxStackSize() - slot.getCount());
                if (moved > 0) {
                    slot.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        for (int i = 0; i < items.length && !stack.isEmpty(); i++) {
            if (items[i].isEmpty()) {
                items[i] = stack.split(stack.getMaxStackSize());
            }
        }
        return stack.isEmpty();
    }

    public boolean contains(Predicate<ItemStack> predicate) {
        for (ItemStack stack : items) if (!stack.isEmpty() && predicate.test(stack)) return true;
        return false;
    }

    /** True if a slot holds the same item with the same components. */
    public boolean contains(ItemStack stack) { return findSlotMatchingItem(stack) >= 0; }

    public int findSlotMatchingItem(ItemStack stack) {
        for (int i = 0; i < items.length; i++) if (!items[i].isEmpty() && ItemStack.isSameItemSameComponents(items[i], stack)) return i;
        return -1;
    }
}
