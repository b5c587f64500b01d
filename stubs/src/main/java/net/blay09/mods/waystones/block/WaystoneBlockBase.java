// Stand-in for Waystones 21.1 (not available here): only the members this project calls.
package net.blay09.mods.waystones.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public abstract class WaystoneBlockBase extends Block {
    public static final EnumProperty<DoubleBlockHalf> HALF = EnumProperty.create("half", DoubleBlockHalf.class);

    protected WaystoneBlockBase(Properties properties) {
        super(properties);
    }
}
