// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.net.messages.client.animation;

import com.cobblemon.mod.common.api.net.NetworkPacket;

import java.util.List;
import java.util.Set;

/** Tells clients to play animations on an entity. */
public record PlayPosableAnimationPacket(int entityId, Set<String> animation, List<String> expressions) implements NetworkPacket {
}
