// Stand-in for CobbleSafari (not available here): only the members this project calls.
package maxigregrze.cobblesafari.block.dungeon;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A dungeon portal's data: its id, destination and renewal. */
public abstract class DungeonPortalBlockEntity extends BlockEntity {
    protected DungeonPortalBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public String getPortalId() { return ""; }

    public String getDungeonDimensionId() { return null; }

    public boolean isAutoRenewPortal() { return false; }

    public void setAutoRenewPortal(boolean autoRenew) {}
}
