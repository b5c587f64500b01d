// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.server.packs;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.PackSource;

import java.util.Optional;

public record PackLocationInfo(String id, Component title, PackSource source, Optional<?> knownPackInfo) {
}
