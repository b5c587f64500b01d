// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.net.messages.client.battle;

import com.cobblemon.mod.common.api.net.NetworkPacket;

/** Tells a player the battle choice was rejected. */
public class BattleMadeInvalidChoicePacket implements NetworkPacket {
}
