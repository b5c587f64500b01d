/*
 * Blocks equipping an accessory while the Showdown gimmick it belongs to is still locked for the
 * player, and tells the player why. The Accessories can-equip event reaches the slot-level
 * handler, which passes server players to the public canEquip check. That check matches the item
 * against four item tags and asks canUseGimmick, which maps each gimmick to a completed story
 * quest. Refusals post an action-bar message at most once every 40 game ticks per player; the
 * throttle lives in a static map shared across all players.
 */
package com.garlania.civ.integration;

import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.garlania.civ.quest.chapter4.CIVGhostGymChapterSetup;
import com.garlania.civ.quest.chapter9.CIVElectricGymChapterSetup;
import com.garlania.civ.quest.sidequest.CIVArchaeologySideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVTeraPowerSideQuestSetup;

import io.wispforest.accessories.api.events.CanEquipCallback;
import io.wispforest.accessories.api.slot.SlotReference;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.util.TriState;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

/**
 * Accessories only unlock Showdown gimmicks once the matching story quest is completed.
 */
public final class CIVAccessoryRestrictions {
    /**
     * Each tag resolves to the accessories namespace through tag(), so this one is
     * accessories:z_slot.
     */
    private static final TagKey<Item> Z_ACCESSORIES = tag("z_slot");
    private static final TagKey<Item> MEGA_ACCESSORIES = tag("mega_slot");
    private static final TagKey<Item> DYNAMAX_ACCESSORIES = tag("dynamax_slot");
    private static final TagKey<Item> TERA_ACCESSORIES = tag("tera_slot");
    /**
     * Keyed by player UUID; holds the earliest game tick at which that player may see the next
     * refusal message.
     */
    private static final Map<UUID, Long> NEXT_MESSAGE_TIME = new HashMap<>();

    private CIVAccessoryRestrictions() {
    }

    public static void register() {
        CanEquipCallback.EVENT.register(CIVAccessoryRestrictions::canEquip);
    }

    /**
     * Non-player or client-side entities get DEFAULT, leaving the decision to other checks.
     */
    private static TriState canEquip(ItemStack stack, SlotReference slotReference) {
        if (!(slotReference.entity() instanceof ServerPlayer player)) {
            return TriState.DEFAULT;
        }
        // DEFAULT does not force an allow; only FALSE vetoes the equip.
        return canEquip(player, stack) ? TriState.DEFAULT : TriState.FALSE;
    }

    public static boolean canEquip(ServerPlayer player, ItemStack stack) {
        if (player.isCreative()) {
            return true;
        }
        String messageKey = null;
        // Branches run in order Z, Mega, Dynamax, Tera, and a branch only fires when its gimmick
        // is locked. An item tagged both Z and Mega, with Z unlocked and Mega locked, skips the
        // first branch and gets the Mega message.
        if (stack.is(Z_ACCESSORIES) && !canUseGimmick(player, ShowdownMoveset.Gimmick.Z_POWER)) {
            messageKey = "msg.incandescentveritycore.accessory.z_power_locked";
        } else if (stack.is(MEGA_ACCESSORIES) && !canUseGimmick(player, ShowdownMoveset.Gimmick.MEGA_EVOLUTION)) {
            messageKey = "msg.incandescentveritycore.accessory.mega_locked";
        } else if (stack.is(DYNAMAX_ACCESSORIES) && !canUseGimmick(player, ShowdownMoveset.Gimmick.DYNAMAX)) {
            messageKey = "msg.incandescentveritycore.accessory.dynamax_locked";
        } else if (stack.is(TERA_ACCESSORIES) && !canUseGimmick(player, ShowdownMoveset.Gimmick.TERASTALLIZATION)) {
            messageKey = "msg.incandescentveritycore.accessory.tera_locked";
        }
        // A null key means no tag matched a locked gimmick, including untagged items.
        if (messageKey == null) {
            return true;
        }
        warn(player, messageKey);
        return false;
    }

    /** 以对应任务的完成状态作为权限依据。 */
    public static boolean canUseGimmick(ServerPlayer player, ShowdownMoveset.Gimmick gimmick) {
        if (player.isCreative()) {
            return true;
        }
        // The record is created if absent, so a player with no quest progress reads every quest as
        // incomplete.
        ArcQuestPlayer quests = ArcQuestPlayerManager.getOrCreate(player);
        return switch (gimmick) {
            case Z_POWER -> quests.isQuestCompleted(CIVArchaeologySideQuestSetup.QUEST_ID);
            case MEGA_EVOLUTION -> quests.isQuestCompleted(CIVGhostGymChapterSetup.GHOST_GYM_CHAPTER_QUEST);
            case DYNAMAX -> quests.isQuestCompleted(CIVElectricGymChapterSetup.ELECTRIC_GYM_CHAPTER_QUEST);
            case TERASTALLIZATION -> quests.isQuestCompleted(CIVTeraPowerSideQuestSetup.QUEST_ID);
            // Gimmicks not listed here are never restricted.
            default -> true;
        };
    }

    private static void warn(ServerPlayer player, String key) {
        long now = player.level().getGameTime();
        long next = NEXT_MESSAGE_TIME.getOrDefault(player.getUUID(), 0L);
        // For example, a warning at tick 1000 sets the next slot to 1040, so a retry at 1020 is
        // refused silently.
        if (now < next) {
            return;
        }
        NEXT_MESSAGE_TIME.put(player.getUUID(), now + 40L);
        // The true flag shows the message in the action bar rather than chat.
        player.sendSystemMessage(Component.translatable(key), true);
    }

    private static TagKey<Item> tag(String path) {
        return TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("accessories", path));
    }
}
