// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.client;

/** The client's settings. */
public class Options {
    public boolean skipMultiplayerWarning;
}
