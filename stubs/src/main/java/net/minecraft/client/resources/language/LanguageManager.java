// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.client.resources.language;

/** The client's chosen language. */
public class LanguageManager {
    public String getSelected() { return "en_us"; }
}
