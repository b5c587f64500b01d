/*
 * Item type that appends one translated line to its hover tooltip, with a key built from the
 * stack's own description id.
 */
package com.garlania.civ.item;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Story item whose tooltip is its "&lt;description id&gt;.description" lang line.
 */
public class QuestItem extends Item {

    public QuestItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        // The key comes from the stack, so description id "item.ns.name" gives
        // "item.ns.name.description"; a lang file without that key shows the raw key as the line.
        tooltip.add(Component.translatable(getDescriptionId(stack) + ".description"));
    }
}
