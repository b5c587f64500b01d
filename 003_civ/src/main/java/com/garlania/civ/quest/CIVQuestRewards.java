/*
 * Creates item and text quest rewards and flags every one of them as display-only by instance,
 * which isDisplayOnly checks. Because the map is identity-keyed, only the exact objects returned
 * here count. An equal ItemReward built elsewhere is not flagged.
 */
package com.garlania.civ.quest;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

import org.arcadia.arc_quest.quest.api.IReward;
import org.arcadia.arc_quest.quest.reward.ItemReward;

public final class CIVQuestRewards {
    /**
     * Wrapped for synchronized access. Entries are never removed, so every flagged reward stays
     * referenced for the life of the class.
     */
    private static final Map<IReward, Boolean> DISPLAY_ONLY = Collections.synchronizedMap(new IdentityHashMap<>());

    private CIVQuestRewards() {
    }

    public static ItemReward item(ResourceLocation id, int count) {
        return item(BuiltInRegistries.ITEM.get(id), count);
    }

    public static ItemReward item(Item item, int count) {
        ItemReward reward = new ItemReward(item, count);
        DISPLAY_ONLY.put(reward, Boolean.TRUE);
        return reward;
    }

    public static IReward text(String translationKey) {
        IReward reward = new DisplayOnlyTextReward(translationKey);
        DISPLAY_ONLY.put(reward, Boolean.TRUE);
        return reward;
    }

    public static boolean isDisplayOnly(IReward reward) {
        return DISPLAY_ONLY.containsKey(reward);
    }

    /**
     * grant does nothing for this reward. describe returns the translated text, and two rewards
     * with the same key remain separate entries in the identity map.
     */
    private record DisplayOnlyTextReward(String translationKey) implements IReward {
        @Override
        public void grant(ServerPlayer player) {
        }

        public String describe() {
            return Component.translatable(translationKey).getString();
        }
    }
}
