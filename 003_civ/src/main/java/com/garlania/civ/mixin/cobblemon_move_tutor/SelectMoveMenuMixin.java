/*
 * Replaces the move set that the move-selection menu builds in its constructor. The tutor's own
 * filtered set for a Pokémon and tutor config is swapped for the set the integration returns. The
 * integration gets the same Pokémon and config, plus the menu's type string.
 */
package com.garlania.civ.mixin.cobblemon_move_tutor;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.garlania.civ.integration.move_tutor.CIVMoveTutorIntegration;

import dev.norvetec.common.cobblemon_move_tutor.config.CommonConfig;
import dev.norvetec.common.cobblemon_move_tutor.ui.SelectMoveMenu;

import java.util.Set;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = SelectMoveMenu.class, remap = false)
public abstract class SelectMoveMenuMixin {

    /**
     * Shadow of the menu's private type field. It is passed to the integration as the category
     * that picks which moves are offered.
     */
    @Shadow
    private String type;

    @Redirect(
            method = "<init>(ILnet/minecraft/world/entity/player/Inventory;Lnet/minecraft/server/level/ServerPlayer;Lcom/cobblemon/mod/common/pokemon/Pokemon;Ljava/lang/String;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Ldev/norvetec/common/cobblemon_move_tutor/util/PokemonUtility;getFilteredMoves(Lcom/cobblemon/mod/common/pokemon/Pokemon;Ldev/norvetec/common/cobblemon_move_tutor/config/CommonConfig$TutorConfig;)Ljava/util/Set;"
            )
    )
    private Set<MoveTemplate> civ$useSelectedCategory(
            final Pokemon pokemon,
            final CommonConfig.TutorConfig config
    ) {
        // Every getFilteredMoves call inside this five-argument constructor is answered here, and
        // the original utility is not called. Calls to that utility from anywhere else keep their
        // normal filtering.
        return CIVMoveTutorIntegration.getCategorizedMoves(pokemon, type, config);
    }
}
