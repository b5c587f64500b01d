// Stand-in for Run & Bun AI for RCT (not available here): only the members this project calls.
package com.gitlab.surilexa.rbrctai.api.ai;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.PassActionResponse;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.net.messages.client.battle.BattleHealthChangePacket;
import com.gitlab.surilexa.rbrctai.api.ai.config.RunBunAIConfig;

/** A battle AI; it always passes here. */
public class RunBunAI implements BattleAI {
    public RunBunAI(RunBunAIConfig config) {}

    public ShowdownActionResponse choose(ActiveBattlePokemon active, PokemonBattle battle, BattleSide side,
                                         ShowdownMoveset moveset, boolean forceSwitch) {
        return PassActionResponse.INSTANCE;
    }

    public void onHealthChange(BattleHealthChangePacket packet) {}
}
