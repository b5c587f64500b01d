// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.pokemon.stats;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public enum Stats implements Stat {
    /**
     * Only the six permanent stats are here. Cobblemon's enum also has ACCURACY and EVASION.
     */
    HP("hp"), ATTACK("atk"), DEFENCE("def"), SPECIAL_ATTACK("spa"), SPECIAL_DEFENCE("spd"), SPEED("spe");

    private final String showdownId;

    Stats(String showdownId) { this.showdownId = showdownId; }

    @Override public String getShowdownId() { return showdownId; }

    public MutableComponent getDisplayName() { return Component.translatable("cobblemon.stat." + showdownId + ".name"); }
}
