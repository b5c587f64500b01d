// Stand-in for Cobblemon Minigames (not available here): only the members this project calls.
package com.barto.cobblemonminigames.registry;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public final class ModSounds {
    public static final ModSounds INSTANCE = new ModSounds();

    private final SoundEvent blackjackBet =
            SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "blackjack_bet"));

    private ModSounds() {}

    public Supplier<SoundEvent> getBLACKJACK_BET() { return () -> blackjackBet; }
}
