/*
 * A wooden block that opens the Cobblemon starter picker when a server player uses it with an
 * empty hand, but only while the prologue's "choose_starter" phase is active for that player.
 * Outside that phase it sends an "unavailable" message instead. On success it clears the player's
 * starter lock, saves their general data and sends it to them. Then it requests the starter choice
 * and flags the player as choosing from the briefcase.
 */
package com.garlania.civ.block;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.player.GeneralPlayerData;
import com.cobblemon.mod.common.api.storage.player.PlayerInstancedDataStoreTypes;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.quest.prologue.CIVPrologueSetup;
import com.garlania.civ.util.cobblemon.CobblemonStarterUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class PokemonBoxBlock extends Block {

    public PokemonBoxBlock() {
        // noOcclusion keeps neighbouring block faces rendered, since this block does not fill its
        // cell.
        super(BlockBehaviour.Properties.of().noOcclusion().strength(2f).sound(SoundType.WOOD));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client only reports success; all checks and data changes happen on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        if (player instanceof ServerPlayer sp) {
            if (!CIVPrologueSetup.isPhaseActive(sp, "choose_starter")) {
                sp.sendSystemMessage(Component.translatable("message.incandescentveritycore.briefcase.unavailable"));
                return InteractionResult.CONSUME;
            }
            GeneralPlayerData data = Cobblemon.INSTANCE.getPlayerDataManager().getGenericData(sp);
            // The lock is cleared, persisted to the general store and sent to the client before
            // the choice is requested, so both sides agree that the starter is unlocked when the
            // picker opens.
            data.setStarterLocked(false);
            Cobblemon.INSTANCE.getPlayerDataManager().saveSingle(data, PlayerInstancedDataStoreTypes.INSTANCE.getGENERAL());
            data.sendToPlayer(sp);
            Cobblemon.INSTANCE.getStarterHandler().requestStarterChoice(sp);
            CobblemonStarterUtils.markBriefcaseChoosing(sp);
            CIVCoreMod.LOGGER.info("[PokemonBox] Starter selection opened for {}", sp.getName().getString());
        }

        // Server-side players that are not ServerPlayer instances also end up here, and nothing
        // happens for them.
        return InteractionResult.CONSUME;
    }
}
