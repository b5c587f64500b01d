/*
 * Pairs a client KeyMapping, returned by getKeybind, with an onClientTick hook that each
 * implementation supplies.
 */
package dev.norvetec.common.norvetec_lib.core.interfaces;

import net.minecraft.client.KeyMapping;

public interface NorvetecLibKeybindMapping {
    KeyMapping getKeybind();
    void onClientTick();
}
