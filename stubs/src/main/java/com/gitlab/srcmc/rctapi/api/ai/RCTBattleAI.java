// Stand-in for RCT API (Radical Cobblemon Trainers) (not available here): only the members this project calls.
package com.gitlab.srcmc.rctapi.api.ai;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.PassActionResponse;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.net.messages.client.battle.BattleHealthChangePacket;
import com.gitlab.srcmc.rctapi.api.ai.config.RCTBattleAIConfig;

/** A battle AI; it always passes here. */
public class RCTBattleAI implements BattleAI {
    public RCTBattleAI(RCTBattleAIConfig config) {}

    public ShowdownActionResponse choose(ActiveBattlePokemon active, PokemonBattle battle, BattleSide side,
                                         ShowdownMoveset moveset, boolean forceSwitch) {
        return PassActionResponse.INSTANCE;
    }

    public void onHealthChange(BattleHealthChangePacket packet) {}
}
