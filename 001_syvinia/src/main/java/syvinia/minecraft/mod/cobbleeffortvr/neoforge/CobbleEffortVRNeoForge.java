package syvinia.minecraft.mod.cobbleeffortvr.neoforge;

import net.neoforged.fml.common.Mod;

import syvinia.minecraft.mod.cobbleeffortvr.CobbleEffortVR;

/** NeoForge entrypoint – delegates all setup to the common module. */
@Mod("cobbleeffortvr")
public final class CobbleEffortVRNeoForge {

    /**
     * NeoForge builds this at mod load, and all registration happens in the common init.
     */
    public CobbleEffortVRNeoForge() {
        CobbleEffortVR.init();
    }
}
