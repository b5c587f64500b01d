/*
 * Single-method interface taking a name and a keybind mapping, so a lambda can act as the
 * registrar.
 */
package dev.norvetec.common.norvetec_lib.core.interfaces;

@FunctionalInterface
public interface NorvetecLibKeybindRegistrar {
    void registerKeybind(String keybindName, NorvetecLibKeybindMapping keybind);
}
