/*
 * Makes fresh water a Cobblemon healing item that restores 30 HP to a chosen Pokémon. Outside
 * battle it sets health directly, and in battle it sends a potion instruction to the battle
 * engine. A server-side right-click opens Cobblemon's Pokémon selection through
 * PokemonSelectingItem. applyToPokemon then checks the chosen Pokémon, lets POKEMON_HEALED
 * listeners cancel the heal or change the amount, heals, plays a sound and swaps one water for a
 * glass bottle. In battle, bagItem decides eligibility and the instruction, and
 * applyToBattlePokemon adds the sound.
 */
package com.garlania.civ.item;

import com.cobblemon.mod.common.CobblemonSounds;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.pokemon.healing.PokemonHealedEvent;
import com.cobblemon.mod.common.api.item.HealingSource;
import com.cobblemon.mod.common.api.item.PokemonSelectingItem;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.item.battle.BagItem;
import com.cobblemon.mod.common.pokemon.Pokemon;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class FreshWaterItem extends QuestItem implements PokemonSelectingItem, HealingSource {
    private static final int HEAL_AMOUNT = 30;

    /**
     * Battle-side view of the item. Its canUse checks battle health with the same rule as
     * canUseOnPokemon.
     */
    private final BagItem bagItem = new BagItem() {
        @Override
        public String getItemName() {
            return "item.incandescentveritycore.fresh_water";
        }

        @Override
        public Item getReturnItem() {
            // Gives back a glass bottle after use in battle, matching the bottle given outside
            // battle.
            return Items.GLASS_BOTTLE;
        }

        @Override
        public boolean canUse(ItemStack stack, PokemonBattle pokemonBattle, BattlePokemon pokemon) {
            return pokemon.getHealth() > 0 && pokemon.getHealth() < pokemon.getMaxHealth();
        }

        @Override
        public String getShowdownInput(BattleActor activeActor, BattlePokemon target, String targetActorId) {
            // Builds "potion 30", the potion action with this item's amount appended.
            return "potion " + HEAL_AMOUNT;
        }
    };

    public FreshWaterItem(Item.Properties properties) {
        super(properties);
    }

    public BagItem getBagItem() {
        return this.bagItem;
    }

    @Override
    public boolean canUseOnPokemon(ItemStack itemStack, Pokemon pokemon) {
        // Fainted (0 HP) and full-health Pokémon are refused, so the item is never spent with no
        // effect.
        return pokemon.getCurrentHealth() > 0 && !pokemon.isFullHealth();
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        // Selection runs only on the server. The client side returns success without changing the
        // stack.
        if (player instanceof ServerPlayer serverPlayer) {
            return PokemonSelectingItem.super.use(serverPlayer, stack);
        }

        return InteractionResultHolder.success(stack);
    }

    @Override
    public InteractionResultHolder<ItemStack> applyToPokemon(ServerPlayer player, ItemStack stack, Pokemon pokemon) {
        if (!canUseOnPokemon(stack, pokemon)) {
            return InteractionResultHolder.fail(stack);
        }

        PokemonHealedEvent event = new PokemonHealedEvent(pokemon, HEAL_AMOUNT, this);
        // Listeners may cancel the heal or change the amount, and the amount read back from the
        // event is what gets applied.
        CobblemonEvents.POKEMON_HEALED.emit(event);

        if (event.isCanceled()) {
            return InteractionResultHolder.fail(stack);
        }

        // Capped at max health: a Pokémon at 80/100 HP healed by 30 ends at 100, not 110.
        pokemon.setCurrentHealth(Math.min(pokemon.getCurrentHealth() + event.getAmount(), pokemon.getMaxHealth()));
        if (pokemon.getEntity() != null) {
            pokemon.getEntity().playSound(CobblemonSounds.MEDICINE_SPRAY_USE, 1.0F, 1.0F);
        }

        // Players with infinite materials keep the water and get no bottle.
        if (!player.hasInfiniteMaterials()) {
            stack.shrink(1);
            ItemStack bottle = new ItemStack(Items.GLASS_BOTTLE);
            // With a full inventory the bottle is dropped near the player instead of being lost.
            if (!player.addItem(bottle)) {
                player.drop(bottle, false);
            }
        }

        return InteractionResultHolder.success(stack);
    }

    @Override
    public void applyToBattlePokemon(ServerPlayer player, ItemStack stack, BattlePokemon battlePokemon) {
        // Delegates to the interface default, then plays the same sound as outside battle when the
        // Pokémon has an entity.
        PokemonSelectingItem.super.applyToBattlePokemon(player, stack, battlePokemon);
        if (battlePokemon.getEntity() != null) {
            battlePokemon.getEntity().playSound(CobblemonSounds.MEDICINE_SPRAY_USE, 1.0F, 1.0F);
        }
    }
}
