// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.world.level.block.state.properties;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    protected EnumProperty(String name, Class<T> valueClass) { super(name, valueClass); }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> valueClass) { return new EnumProperty<>(name, valueClass); }
}
