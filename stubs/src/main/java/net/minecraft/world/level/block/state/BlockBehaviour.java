// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.phys.BlockHitResult;

/** How a block behaves. */
public abstract class BlockBehaviour {
    protected final SoundType soundType;

    protected BlockBehaviour(Properties properties) { this.soundType = properties.soundType; }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    public static class Properties {
        private SoundType soundType = SoundType.STONE;

        public static Properties of() { return new Properties(); }

        /**
         * Both ignore their effect here; Minecraft's noOcclusion turns off occlusion and strength
         * sets destroy time and explosion resistance.
         */
        public Properties noOcclusion() { return this; }
        public Properties strength(float strength) { return this; }

        public Properties sound(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }
    }
}
