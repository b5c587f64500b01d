// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.network.chat;

public final class CommonComponents {
    private CommonComponents() {}

    public static final Component GUI_BACK = Component.translatable("gui.back");
}
