/*
 * Patches Cobblemon Pokémon entity loading at both ends. Before load runs, a missing PoseType key
 * is filled in so the loader finds one. After load finishes, a species id saved under civ_species
 * in the entity's persistent data overrides the loaded species.
 */
package com.garlania.civ.mixin.cobblemon;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Species;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PokemonEntity.class, remap = false)
public abstract class PokemonEntityLoadMixin {

    /**
     * load 前为缺少 PoseType 的数据补上默认值 STAND。
     */
    @Inject(method = "load", at = @At("HEAD"), remap = false)
    private void civ$patchSummonLoad(CompoundTag nbt, CallbackInfo ci) {
        // Only an absent key is filled. An existing PoseType of any value is left as it is.
        if (!nbt.contains("PoseType")) {
            nbt.putString("PoseType", "STAND");
        }
    }

    /**
     * load 后按持久化数据中保存的 civ_species 恢复宝可梦的物种。
     */
    @Inject(method = "load", at = @At("TAIL"), remap = false)
    private void civ$restoreSpecies(CompoundTag nbt, CallbackInfo ci) {
        PokemonEntity self = (PokemonEntity) (Object) this;
        String saved = self.getPersistentData().getString("civ_species");
        // getString gives an empty string for an absent key, so entities without civ_species are
        // skipped. An id that matches no registered species is also ignored.
        if (!saved.isEmpty() && PokemonSpecies.INSTANCE.getByIdentifier(ResourceLocation.parse(saved)) instanceof Species species) {
            self.getPokemon().setSpecies(species);
            // The same Pokémon object is handed back to the entity so its setter runs again after
            // the species change.
            self.setPokemon(self.getPokemon());
        }
    }
}
