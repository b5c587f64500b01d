/*
 * Registers chat dialogs from the client, passing the signed-in user's name as a literal text
 * component.
 */
package com.garlania.civ.client.minechat;

import com.garlania.civ.quest.minechat.CIVMineChatDialogs;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class CIVMineChatClient {

  private CIVMineChatClient() {}

  public static void registerDialogs() {
    CIVMineChatDialogs.registerDialogs(Component.literal(Minecraft.getInstance().getUser().getName()));
  }
}
