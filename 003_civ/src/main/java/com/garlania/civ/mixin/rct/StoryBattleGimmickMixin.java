/*
 * After Cobblemon sanitizes a Showdown action request, this strips battle gimmicks from the active
 * movesets of entity-backed actors. Per-entity rules come from a bitmask in the entity's
 * persistent data. Each rule controls one gimmick group: Z-moves with Ultra Burst, Mega, Tera and
 * Dynamax. Tera and Dynamax are also blocked whenever an opposing player is on easy or baby
 * difficulty, whatever the entity's rules say. Because it runs at RETURN, the blocks apply on top
 * of whatever sanitize already removed.
 */
package com.garlania.civ.mixin.rct;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.battles.ShowdownActionRequest;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.garlania.civ.integration.rct.CIVDifficultyService;
import com.garlania.civ.util.cobblemon.StoryTrainerUtils;

import java.util.List;
import java.util.Objects;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ShowdownActionRequest.class)
public abstract class StoryBattleGimmickMixin {

    @Shadow
    public abstract List<ShowdownMoveset> getActive();

    @Inject(method = "sanitize(Lcom/cobblemon/mod/common/api/battles/model/PokemonBattle;Lcom/cobblemon/mod/common/api/battles/model/actor/BattleActor;)V", at = @At("RETURN"))
    private void civ$restrictStoryTrainerGimmicks(PokemonBattle battle, BattleActor battleActor, CallbackInfo ci) {
        // Actors with no backing entity get no rules to read and are left untouched.
        if (!(battleActor instanceof EntityBackedBattleActor<?> entityBacked)) {
            return;
        }

        var entity = entityBacked.getEntity();
        if (entity == null) {
            return;
        }

        var data = entity.getPersistentData();
        // An entity without the key is unrestricted, so only entities tagged with a mask lose Z,
        // Mega, Tera or Dynamax through their rules.
        var rules = data.contains("incandescentveritycore:gym_gimmick_rules")
                ?
                StoryTrainerUtils.GymBattleGimmicks.fromMask(data.getInt("incandescentveritycore:gym_gimmick_rules")) : StoryTrainerUtils.GymBattleGimmicks.UNRESTRICTED;
        // True when any player in the battle has an actor on the side opposite battleActor and is
        // on easy or baby difficulty. Players with no actor are skipped.
        boolean easyOrBabyBattle = battle.getPlayers().stream().anyMatch(player -> {
            BattleActor playerActor = battle.getActor(player);
            return playerActor != null && Objects.equals(battleActor.getSide(), playerActor.getSide().getOppositeSide())
                    && (CIVDifficultyService.isEasy(player) || CIVDifficultyService.isBaby(player));
        });

        var movesets = getActive();
        if (movesets == null) {
            return;
        }

        // Rules are applied to each active slot separately, so in a double battle both movesets
        // are restricted the same way.
        for (var moveset : movesets) {
            if (!rules.allowsZMoves()) {
                moveset.blockGimmick(ShowdownMoveset.Gimmick.Z_POWER);
                moveset.blockGimmick(ShowdownMoveset.Gimmick.ULTRA_BURST);
            }
            if (!rules.allowsMega()) {
                moveset.blockGimmick(ShowdownMoveset.Gimmick.MEGA_EVOLUTION);
            }
            // Difficulty overrides the entity's rules only for Tera and Dynamax; Z-moves and Mega
            // follow the rules alone.
            if (easyOrBabyBattle || !rules.allowsTera()) {
                moveset.blockGimmick(ShowdownMoveset.Gimmick.TERASTALLIZATION);
            }
            if (easyOrBabyBattle || !rules.allowsDynamax()) {
                moveset.blockGimmick(ShowdownMoveset.Gimmick.DYNAMAX);
            }
        }
    }
}
