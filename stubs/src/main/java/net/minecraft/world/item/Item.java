// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Item implements ItemLike {
    /** The block items by their blocks. */
    public static final Map<net.minecraft.world.level.block.Block, Item> BY_BLOCK = new HashMap<>();

    /** The components each stack of this item has: its stack size, and what mods change at load. */
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    /**
     * Only the stack size is taken from the properties here; Minecraft's properties also supply
     * other default components.
     */
    public Item(Properties properties) { components.put(DataComponents.MAX_STACK_SIZE, properties.maxStackSize); }

    @Override public Item asItem() { return this; }

    public int getDefaultMaxStackSize() { return (Integer) components.get(DataComponents.MAX_STACK_SIZE); }

    /** The default components, which ModifyDefaultComponentsEvent changes. */
    public Map<DataComponentType<?>, Object> defaultComponents() { return components; }

    /** "item." and the registry id, e.g. item.minecraft.bread. */
    public String getDescriptionId() { return BuiltInRegistries.ITEM.getKey(this).toLanguageKey("item").replace('/', '.'); }
    public String getDescriptionId(ItemStack stack) { return getDescriptionId(); }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }
    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId(stack)); }

    /**
     * Always passes here, even for food; Minecraft's starts eating when the stack has a food
     * component.
     */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) { }

    public interface TooltipContext {
    }

    public static class Properties {
        private int maxStackSize = 64;

        public Properties stacksTo(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }
    }
}
