// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** The client's own player. */
public class LocalPlayer extends Player {
    private final PlayerSkin skin = new PlayerSkin();

    public LocalPlayer(ClientLevel level, GameProfile profile) { super(level, profile); }

    public PlayerSkin getSkin() { return skin; }

    @Override
    public void sendSystemMessage(Component message) { System.out.println(message.getString()); }
}
