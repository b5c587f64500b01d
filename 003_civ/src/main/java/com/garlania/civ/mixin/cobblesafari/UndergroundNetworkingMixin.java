/*
 * Runs after the server handles each mine action packet. It looks up the mining session named in
 * the payload and, if that session is complete, reports the player to
 * CIVHoopaDungeonSideQuestSetup.completeMiningGame.
 */
package com.garlania.civ.mixin.cobblesafari;

import com.garlania.civ.quest.sidequest.CIVHoopaDungeonSideQuestSetup;

import maxigregrze.cobblesafari.underground.MiningSession;
import maxigregrze.cobblesafari.underground.UndergroundMinigame;
import maxigregrze.cobblesafari.underground.network.UndergroundNetworking;
import maxigregrze.cobblesafari.underground.network.UndergroundPayloads;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 挖矿会话完成后推进对应的支线任务
 */
@Mixin(value = UndergroundNetworking.class, remap = false)
public abstract class UndergroundNetworkingMixin {
    @Inject(method = "handleMineAction", at = @At("RETURN"))
    private static void civ$completeMiningQuest(ServerPlayer player, UndergroundPayloads.MineActionPayload payload, CallbackInfo ci) {
        // The lookup runs after the original handler, so it sees any completion that action
        // caused. A null session is skipped. Any later action on a session that is still found and
        // complete passes this check again, so completeMiningGame can be reached more than once
        // for one session.
        MiningSession session = UndergroundMinigame.getSession(payload.sessionId());
        if (session != null && session.isComplete()) {
            CIVHoopaDungeonSideQuestSetup.completeMiningGame(player);
        }
    }
}
