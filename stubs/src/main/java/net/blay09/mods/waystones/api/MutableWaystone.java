// Stand-in for Waystones 21.1 (not available here): only the members this project calls.
package net.blay09.mods.waystones.api;

import net.minecraft.network.chat.Component;

public interface MutableWaystone {
    void setName(Component name);
}
