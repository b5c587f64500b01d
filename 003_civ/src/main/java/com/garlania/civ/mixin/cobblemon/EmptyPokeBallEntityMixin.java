/*
 * Hooks two points of an empty Poké Ball's impact handling on the server. In onHit, if the thrower
 * is in an unfinished battle against an owned legendary whose story battle owner is that player,
 * the throw becomes a hit on that Pokémon wherever the ball actually landed. This is done by
 * calling onHitEntity through the invoker and cancelling the original onHit. In onHitEntity, a hit
 * on a CIVNPCEntity is passed to the easter egg handler before the original logic continues.
 */
package com.garlania.civ.mixin.cobblemon;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.actor.PokemonBattleActor;
import com.cobblemon.mod.common.entity.pokeball.EmptyPokeBallEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.garlania.civ.entity.CIVNPCEntity;
import com.garlania.civ.quest.decorative.CIVNpcPokeballEasterEggSetup;
import com.garlania.civ.quest.legendary.CIVLegendaryHoennCrisis;
import com.garlania.civ.util.cobblemon.CobblemonPokemonUtils;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Redirects thrown balls to the player's owned legendary battle target and
 * handles balls hitting NPCs.
 */
@Mixin(value = EmptyPokeBallEntity.class, remap = false)
public abstract class EmptyPokeBallEntityMixin {

    /**
     * Gives access to the ball's own onHitEntity so a substitute hit result can be fed into the
     * normal entity-hit path.
     */
    @Invoker("onHitEntity")
    protected abstract void civ$invokeOnHitEntity(EntityHitResult hitResult);

    @Inject(
            method = "onHit",
            at = @At("HEAD"),
            cancellable = true
    )
    private void civ$routeOwnedLegendaryBattleThrow(HitResult hitResult, CallbackInfo ci) {
        EmptyPokeBallEntity ball = (EmptyPokeBallEntity) (Object) this;
        // Client-side balls, balls already past the NOT capture state and balls without a player
        // owner keep the original onHit behaviour.
        if (
                ball.level().isClientSide ||
                ball.getCaptureState() != EmptyPokeBallEntity.CaptureState.NOT ||
                !(ball.getOwner() instanceof ServerPlayer player)
        ) {
            return;
        }
        PokemonEntity target = civ$findOwnedLegendaryBattleTarget(player);
        // A hit that already struck the target needs no redirect, so the original onHit runs for
        // it unchanged.
        if (
                target == null || (
                        hitResult instanceof EntityHitResult entityHit &&
                        entityHit.getEntity() == target
                )
        ) {
            return;
        }
        // The substitute hit also passes through civ$handleNpcImpact, which ignores it because the
        // target is a PokemonEntity; cancelling afterwards stops the original onHit from also
        // handling the block or entity that was really struck.
        civ$invokeOnHitEntity(new EntityHitResult(target));
        ci.cancel();
    }


    @Inject(
            method = "onHitEntity",
            at = @At("HEAD")
    )
    private void civ$handleNpcImpact(EntityHitResult hitResult, CallbackInfo ci) {
        EmptyPokeBallEntity self = (EmptyPokeBallEntity) (Object) this;
        if (
                self.level().isClientSide ||
                !(self.getOwner() instanceof ServerPlayer player)
        ) {
            return;
        }

        Entity hitEntity = hitResult.getEntity();
        // This injection does not cancel, so after the easter egg handler the original onHitEntity
        // still runs for the NPC.
        if (hitEntity instanceof CIVNPCEntity npc) {
            CIVNpcPokeballEasterEggSetup.tryHandle(player, npc);
        }
    }

    @Unique
    private static PokemonEntity civ$findOwnedLegendaryBattleTarget(ServerPlayer player) {
        PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(player);
        if (battle == null || battle.getEnded()) {
            return null;
        }
        for (BattleActor actor : battle.getActors()) {
            if (!(actor instanceof PokemonBattleActor pokemonActor)) {
                continue;
            }
            PokemonEntity candidate = pokemonActor.getEntity();
            // A candidate must be alive, be in this same battle, be recognised as an owned
            // legendary battle Pokémon and have this player as its story battle owner; the first
            // actor in battle order that passes is returned, or null if none does.
            if (
                    candidate != null &&
                    candidate.isAlive() &&
                    battle.getBattleId().equals(candidate.getBattleId()) &&
                    CIVLegendaryHoennCrisis.isOwnedLegendaryBattlePokemon(candidate) &&
                    CobblemonPokemonUtils.getStoryBattleOwner(candidate)
                            .filter(player.getUUID()::equals)
                            .isPresent()
            ) {
                return candidate;
            }
        }
        return null;
    }
}
