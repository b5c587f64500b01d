/*
 * Mixin accessor that reads ChatUtils' static defaultDialog map of string keys to Text arrays.
 */
package com.garlania.civ.mixin.rct;

import com.gitlab.srcmc.rctapi.api.util.Text;
import com.gitlab.srcmc.rctmod.api.utils.ChatUtils;

import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = ChatUtils.class, remap = false)
public interface ChatUtilsAccessor {

    @Accessor("defaultDialog")
    static Map<String, Text[]> civ$getDefaultDialog() {
        // Mixin replaces this body, so the throw runs only if the accessor was never applied.
        throw new AssertionError();
    }
}
