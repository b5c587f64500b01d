// Stand-in for CobbleSafari (not available here): only the members this project calls.
package maxigregrze.cobblesafari.block.dungeon;

import net.minecraft.world.level.block.Block;

public abstract class CreativeDungeonPortalBlock extends Block {
    protected CreativeDungeonPortalBlock(Properties properties) {
        super(properties);
    }
}
