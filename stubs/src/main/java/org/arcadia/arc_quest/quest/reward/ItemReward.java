// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.quest.reward;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.arcadia.arc_quest.quest.api.IReward;

/** A reward of count items, put into the player's inventory; what does not fit is dropped at the player. */
public class ItemReward implements IReward {
    private final Item item;
    private final int count;

    public ItemReward(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    @Override
    public void grant(ServerPlayer player) {
        ItemStack stack = new ItemStack(item, count);
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
    }
}
