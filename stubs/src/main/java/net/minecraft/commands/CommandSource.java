// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Whoever a command's feedback goes to. */
public interface CommandSource {

    void sendSystemMessage(Component component);
}
