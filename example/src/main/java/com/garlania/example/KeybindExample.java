package com.garlania.example;

import dev.norvetec.common.norvetec_lib.core.interfaces.NorvetecLibKeybindMapping;
import dev.norvetec.common.norvetec_lib.core.interfaces.NorvetecLibKeybindRegistrar;

import net.minecraft.client.KeyMapping;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 002_dev's two interfaces in use: a registrar lambda keeps the mappings by name, and each client
 * tick hands every mapping its turn. Run it with {@code -Dexec.mainClass=com.garlania.example.KeybindExample}.
 */
public final class KeybindExample {
    private KeybindExample() {}

    public static void main(String[] args) {
        Map<String, NorvetecLibKeybindMapping> keybinds = new LinkedHashMap<>();
        NorvetecLibKeybindRegistrar registrar = keybinds::put;

        KeyMapping greet = new KeyMapping("key.example.greet", 71, "key.categories.example");
        registrar.registerKeybind("greet", new NorvetecLibKeybindMapping() {
            @Override public KeyMapping getKeybind() { return greet; }

            @Override
            public void onClientTick() {
                while (greet.consumeClick()) System.out.println("Hello from the " + greet.getName() + " key");
            }
        });

        greet.click();
        greet.click();
        keybinds.values().forEach(NorvetecLibKeybindMapping::onClientTick);
        System.out.println(keybinds.size() + " keybind(s) registered: " + keybinds.keySet());
    }
}
