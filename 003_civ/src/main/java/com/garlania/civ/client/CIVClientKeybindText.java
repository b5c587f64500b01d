/*
 * Client-only helper that returns the translated display name of the key currently bound to "open
 * map" in xaero.map.ControlsRegister, for use inside text components.
 */
package com.garlania.civ.client;

import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import xaero.map.controls.ControlsRegister;

@OnlyIn(Dist.CLIENT)
public final class CIVClientKeybindText {
    private CIVClientKeybindText() {
    }

    public static Component xaeroOpenMap() {
        return ControlsRegister.keyOpenMap.getTranslatedKeyMessage();
    }
}
