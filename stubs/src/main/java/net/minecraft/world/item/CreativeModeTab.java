// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

import java.util.function.Supplier;

/** A tab of the creative inventory. */
public class CreativeModeTab {
    public static Builder builder() { return new Builder(); }

    public interface ItemDisplayParameters {
    }

    public interface Output {
        void accept(ItemLike item);
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    public static class Builder {
        /**
         * These setters ignore their arguments and build gives a bare tab; Minecraft's builder
         * keeps each setting.
         */
        public Builder title(Component title) { return this; }
        public Builder icon(Supplier<ItemStack> icon) { return this; }
        public Builder displayItems(DisplayItemsGenerator generator) { return this; }
        public Builder withTabsBefore(ResourceLocation... tabs) { return this; }
        public CreativeModeTab build() { return new CreativeModeTab(); }
    }
}
