/*
 * Queues a cobbledollar reward for each distinct guide a player completes and pays it out when
 * claimed. onGuideCompleted records the guide id in an ordered list inside the player's persistent
 * data and raises a pending counter. claimPending reads both, pays REWARD_AMOUNT per pending
 * completion, clears the stored state and sends the player a packet with the count, the total and
 * the guide titles. The list is stored as a compound holding a count plus entry_0, entry_1 and so
 * on, written and read only by the two private helpers.
 */
package com.garlania.civ.guide;

import com.garlania.civ.data.player.CIVPlayerData;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.network.GuideCompletionRewardPacket;

import fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;

import org.arcadia.arc_quest.api.event.guide.GuideCompletedEvent;
import org.arcadia.arc_quest.guide.api.GuideTextContext;
import org.arcadia.arc_quest.guide.registry.GuideRegistry;

@EventBusSubscriber(modid = "incandescentveritycore")
public final class CIVGuideCompletionRewards {
    /**
     * Paid per pending completion; claimPending multiplies it by the count, so three pending
     * guides pay 150.
     */
    public static final int REWARD_AMOUNT = 50;
    private static final String PENDING_COUNT_KEY = "pending_guide_completion_rewards";
    private static final String PENDING_ENTRIES_KEY = "pending_guide_completion_entries";
    private static final String ENTRY_COUNT_KEY = "count";
    private static final String ENTRY_KEY_PREFIX = "entry_";

    private CIVGuideCompletionRewards() {
    }

    @SubscribeEvent
    public static void onGuideCompleted(GuideCompletedEvent event) {
        CIVPlayerData data = CIVPlayerDataManager.getPlayerData(event.getPlayer());
        ResourceLocation guideId = event.getGuideId();
        if (GuideRegistry.get(guideId) == null) {
            return;
        }
        // Seeding a set with the stored entries means a guide that is already pending is not
        // counted twice: add returns false for a duplicate, and then nothing is written.
        Set<ResourceLocation> entries = new LinkedHashSet<>(readPendingEntries(data));
        if (entries.add(guideId)) {
            writePendingEntries(data, entries);
            // A negative stored count is treated as zero, and the counter is capped at
            // Integer.MAX_VALUE so that the int cast in claimPending stays in range.
            long pending = Math.max(0L, data.getLong(PENDING_COUNT_KEY));
            data.putLong(PENDING_COUNT_KEY, Math.min(Integer.MAX_VALUE, pending + 1L));
        }
    }

    public static void claimPending(ServerPlayer player) {
        CIVPlayerData data = CIVPlayerDataManager.getPlayerData(player);
        int completedCount = (int) Math.min(Integer.MAX_VALUE, Math.max(0L, data.getLong(PENDING_COUNT_KEY)));
        if (completedCount == 0) {
            return;
        }

        // Titles are resolved before the entries are cleared; ids no longer in the registry are
        // dropped, so the title list can be shorter than completedCount.
        List<Component> guideTitles = readPendingEntries(data).stream()
                .map(GuideRegistry::get)
                .filter(Objects::nonNull)
                .map(definition -> definition.getTitle(player, GuideTextContext.empty()))
                .toList();

        // The counter and the entry list are cleared together, so the next completion starts a
        // fresh list and count.
        data.putLong(PENDING_COUNT_KEY, 0L);
        data.remove(PENDING_ENTRIES_KEY);

        // The product is computed as a long and capped before the int cast; for example, a count
        // of 2 gives 100.
        long total = Math.min(Integer.MAX_VALUE, (long) completedCount * REWARD_AMOUNT);
        PlayerExtensionKt.earnCobbleDollars(player, BigInteger.valueOf(total), false);
        PacketDistributor.sendToPlayer(player, new GuideCompletionRewardPacket(completedCount, (int) total, guideTitles));
    }

    private static List<ResourceLocation> readPendingEntries(CIVPlayerData data) {
        CompoundTag tag = data.getCompound(PENDING_ENTRIES_KEY);
        // A negative count reads as zero; strings that fail tryParse are skipped, so the result
        // can hold fewer ids than count.
        int count = Math.max(0, tag.getInt(ENTRY_COUNT_KEY));
        List<ResourceLocation> entries = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            ResourceLocation id = ResourceLocation.tryParse(tag.getString(ENTRY_KEY_PREFIX + index));
            if (id != null) {
                entries.add(id);
            }
        }
        return entries;
    }

    private static void writePendingEntries(CIVPlayerData data, Set<ResourceLocation> entries) {
        CompoundTag tag = new CompoundTag();
        // The whole compound is rebuilt on every write, and the set's iteration order becomes the
        // index order, so entry_0 is the first guide added.
        tag.putInt(ENTRY_COUNT_KEY, entries.size());
        int index = 0;
        for (ResourceLocation entry : entries) {
            tag.putString(ENTRY_KEY_PREFIX + index++, entry.toString());
        }
        data.putCompound(PENDING_ENTRIES_KEY, tag);
    }
}
