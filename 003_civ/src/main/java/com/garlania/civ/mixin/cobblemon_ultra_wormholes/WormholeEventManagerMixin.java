/*
 * Keeps wormhole events in the overworld. A direct openEvent call for any other dimension returns
 * false before anything opens. The automatic trigger in tryOpenEvent only sees online players who
 * are in the overworld and whose level is not a protected dimension.
 */
package com.garlania.civ.mixin.cobblemon_ultra_wormholes;

import com.garlania.civ.events.DimensionProtectionEvents;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ultra.wormholes.event.WormholeEventManager;

@Mixin(value = WormholeEventManager.class, remap = false)
public abstract class WormholeEventManagerMixin {

    @Inject(
            method = "openEvent(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;Ljava/lang/String;)Z",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private static void civ$onlyOpenInOverworld(
            ServerLevel level,
            BlockPos pos,
            String forcedSpecies,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // This is checked at HEAD, so a non-overworld level gets false before the original method
        // runs, while overworld calls proceed unchanged.
        if (!Level.OVERWORLD.equals(level.dimension())) {
            cir.setReturnValue(false);
        }
    }

    @Redirect(
            method = "tryOpenEvent(Ljava/lang/String;)Z",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/players/PlayerList;getPlayers()Ljava/util/List;",
                    remap = true
            )
    )
    private static List<ServerPlayer> civ$eligibleAutomaticWormholePlayers(PlayerList playerList) {
        // Every getPlayers call inside tryOpenEvent gets this filtered copy instead, and the
        // server's real player list is not changed. For example, with three players online and one
        // of them in the Nether, tryOpenEvent works with at most two. The target sets remap true
        // because PlayerList.getPlayers is a game method needing mapping, unlike the mod's own
        // names.
        return playerList.getPlayers().stream()
                .filter(player -> Level.OVERWORLD.equals(player.level().dimension()))
                .filter(player -> !DimensionProtectionEvents.isProtectedDim(player.level()))
                .toList();
    }
}
