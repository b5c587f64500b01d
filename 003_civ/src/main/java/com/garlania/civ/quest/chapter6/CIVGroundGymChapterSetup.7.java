package com.garlania.civ.quest.chapter6;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.entity.AbstractStoryDialogueActorEntity;
import com.garlania.civ.entity.CIVEntities;
import com.garlania.civ.entity.CIVNPCEntity;
import com.garlania.civ.entity.StoryDialogueActorRole;
import com.garlania.civ.entity.merchant.CIVMerchantEntity;
import com.garlania.civ.network.StoryCameraFocusPacket;
import com.garlania.civ.util.StoryDialogueActorUtils;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.worldgen.CIVDimensions;

import fr.harmex.cobbledollars.common.api.registries.CobbleDollarsRegistries;
import fr.harmex.cobbledollars.common.api.shop.Shop;
import fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt;
import fr.harmex.cobbledollars.common.world.item.trading.CobbleDollarsShopHolder;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.dialogue.api.DialogueContext;
import org.arcadia.arc_quest.dialogue.api.DialogueTree;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSessionManager;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;

public final class CIVGroundGymChapterSetup {

    public static final String GROUND_GYM_CHAPTER_QUEST = id("chapter6_ground_gym");
    private static final ResourceKey<Shop> RESTAURANT_FREE_FOOD_SHOP = ResourceKey.create(CobbleDollarsRegistries.SHOP,
            resource("restaurant_free_food"));
    public static final String DOCTOR_MISSION_DIALOGUE = id("ground_chapter_doctor_mission");
    public static final String XIAO_MAP_DIALOGUE = id("ground_chapter_xiao_map");
    public static final String DOCTOR_PLAN_DIALOGUE = id("ground_chapter_doctor_plan");
    public static final String XIAO_DEPARTURE_DIALOGUE = id("ground_chapter_xiao_departure");
    public static final String LEADER_PLAYER_LOST_DIALOGUE = id("ground_gym_leader_player_lost");
    public static final String LEADER_DEFEATED_DIALOGUE = id("ground_gym_leader_defeated");
    public static final String RESTAURANT_DEPART_DIALOGUE = id("ground_chapter_restaurant_depart");
    public static final String ISLAND_ALTAR_DIALOGUE = id("ground_chapter_island_altar");
    public static final String MEW_REVEAL_DIALOGUE = id("ground_chapter_mew_reveal");
    public static final String MEW_CAPTURED_DIALOGUE = id("ground_chapter_mew_captured");
    public static final String MEW_ESCAPED_DIALOGUE = id("ground_chapter_mew_escaped");
    public static final String HAIR_SUBMITTED_DIALOGUE = id("ground_chapter_hair_submitted");
    public static final String DOCTOR_THANK_DIALOGUE = id("ground_chapter_doctor_thank");
    public static final String XIAO_REWARD_DIALOGUE = id("ground_chapter_xiao_reward");
    public static final String DOCTOR_MASTER_BALL_DIALOGUE = id("ground_chapter_doctor_master_ball");
    public static final String MASTER_BALL_RECEIVED_DIALOGUE = id("ground_chapter_master_ball_received");
    public static final String DOCTOR_MASTER_BALL_WARNING_DIALOGUE = id("ground_chapter_doctor_master_ball_warning");
    public static final String XIAO_GOODBYE_DIALOGUE = id("ground_chapter_xiao_goodbye");
    public static final String DOCTOR_EPILOGUE_DIALOGUE = id("ground_chapter_doctor_epilogue");
    private enum DialogueTarget {
        DOCTOR_3, XIAO_YAO_4, XIAO_YAO_8, XIAO_YAO_9, DOCTOR_6, XIAO_YAO_10, LEADER
    }
    /**
     * Each map holds at most one pending entry per player UUID. Updates use remove(key, value) and
     * replace(key, old, new) so a stale read never overwrites a newer entry.
     */
    private static final Map<UUID, PendingBattle> PENDING_BATTLES = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingDialogue> PENDING_DIALOGUES = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingRestaurantShop> PENDING_RESTAURANT_SHOPS = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingMewSummon> PENDING_MEW_SUMMONS = new ConcurrentHashMap<>();
    /**
     * While waiting, opened is false and merchant is null. Once opened, merchant is the per-player
     * session merchant that gets discarded later.
     */
    private record PendingRestaurantShop(boolean opened, CIVMerchantEntity merchant) {
        private static PendingRestaurantShop waitingToOpen() {
            return new PendingRestaurantShop(false, null);
        }
        private static PendingRestaurantShop markOpened(CIVMerchantEntity merchant) {
            return new PendingRestaurantShop(true, merchant);
        }
    }
    private record PendingMewSummon(ResourceKey<Level> dimension, BlockPos pedestalPos,
                                    Set<UUID> existingMew, int remainingTicks) {

        /**
         * The set of Mew seen at queue time is copied so later changes to the caller's set cannot
         * affect matching. Set.copyOf rejects a null set or null elements.
         */
        private PendingMewSummon {
            existingMew = Set.copyOf(existingMew);
        }

        /**
         * Records are immutable, so a tick produces a new record one tick shorter. It must be
         * stored with a compare-and-replace.
         */
        private PendingMewSummon tick() {
            return new PendingMewSummon(dimension, pedestalPos, existingMew, remainingTicks - 1);
        }
    }
    private static void tickPendingRestaurantShop(ServerPlayer player) {
        UUID playerId = player.getUUID();
        PendingRestaurantShop pending = PENDING_RESTAURANT_SHOPS.get(playerId);
        if (pending == null) {
            return;
        }
        if (!isPhaseActive(player, "order_food")) {
            // The session merchant is discarded only when this call removed the entry. Otherwise
            // whoever changed the entry owns the cleanup.
            if (PENDING_RESTAURANT_SHOPS.remove(playerId, pending)) {
                discardRestaurantShopSession(pending);
            }
            return;
        }
        // The shop is never opened, and a closed shop never completes the phase, while a dialogue
        // is running. The entry just waits for a later tick.
        if (DialogueSessionManager.INSTANCE.isInDialogue(player)) {
            return;
        }
        if (!pending.opened()) {
            CIVMerchantEntity merchant = findFoodMerchant(player);
            // A missing merchant, a failed create or a failed spawn leaves the entry waiting, so
            // the open is retried on the next tick.
            if (merchant == null) {
                return;
            }
            Registry<Shop> shopRegistry = player.registryAccess().registryOrThrow(CobbleDollarsRegistries.SHOP);
            // An invisible copy of the food merchant hosts the free-food shop for this player only
            CIVMerchantEntity sessionMerchant = CIVEntities.FOOD_MERCHANT_LAPILAZ_CITY.get().create(player.serverLevel());
            if (sessionMerchant == null) {
                return;
            }
            sessionMerchant.setPos(merchant.position());
            sessionMerchant.setInvisible(true);
            sessionMerchant.setNoAi(true);
            sessionMerchant.addTag("civ_restaurant_shop_session");
            sessionMerchant.setShopRef(new CobbleDollarsShopHolder.ShopRef.Registry(shopRegistry.getHolderOrThrow(RESTAURANT_FREE_FOOD_SHOP)));
            if (!player.serverLevel().addFreshEntity(sessionMerchant)) {
                return;
            }
            PendingRestaurantShop opened = PendingRestaurantShop.markOpened(sessionMerchant);
            // The replace only succeeds if the entry is still the exact waiting record read above.
            // If another update got there first, the merchant just spawned belongs to no entry, so
            // it is discarded here rather than left in the world.
            if (!PENDING_RESTAURANT_SHOPS.replace(playerId, pending, opened)) {
                sessionMerchant.discard();
                return;
            }
            // The player is registered as trading with the session merchant before the shop screen
            // is opened for it.
            sessionMerchant.getTradingPlayers().add(player);
            PlayerExtensionKt.openShop(player, sessionMerchant);
            return;
        }
        // Wait until the player has closed the shop screen
        if (player.containerMenu != player.inventoryMenu) {
            return;
        }
        // The remove succeeds only if the entry is still the opened record read this tick. If
        // another path removed or replaced it, this tick neither completes the phase nor queues
        // dialogue, so that work never runs twice.
        if (!PENDING_RESTAURANT_SHOPS.remove(playerId, pending)) {
            return;
        }
        // Order matters here. The merchant is torn down before the phase is completed, and the
        // departure dialogue is queued only after "order_food" is done.
        discardRestaurantShopSession(pending);
        QuestProgressHandler.forceCompletePhase(player, GROUND_GYM_CHAPTER_QUEST, "order_food");
        queueDialogue(player, DialogueTarget.XIAO_YAO_8, RESTAURANT_DEPART_DIALOGUE, findRestaurantXiao(player));
    }
    /**
     * This scans every pending entry. Waiting entries have no merchant yet and are skipped, so
     * only spawned session merchants match.
     */
    public static boolean isRestaurantShopSession(UUID merchantId) {
        return PENDING_RESTAURANT_SHOPS.values().stream()
                .map(PendingRestaurantShop::merchant)
                .filter(Objects::nonNull)
                .anyMatch(merchant -> merchant.getUUID().equals(merchantId));
    }
    private static void discardRestaurantShopSession(PendingRestaurantShop pending) {
        if (pending != null && pending.merchant() != null) {
            pending.merchant().getTradingPlayers().clear();
            pending.merchant().discard();
        }
    }
    private static void tickPendingMewSummon(ServerPlayer player) {
        UUID playerId = player.getUUID();
        PendingMewSummon pending = PENDING_MEW_SUMMONS.get(playerId);
        if (pending == null) {
            return;
        }
        if (!isPhaseActive(player, "locate_final_island") && !isPhaseActive(player, "summon_mew")) {
            PENDING_MEW_SUMMONS.remove(playerId, pending);
            return;
        }
        // Leaving the dimension the summon was queued in abandons it, without completing any
        // phase.
        if (!pending.dimension().equals(player.level().dimension())) {
            PENDING_MEW_SUMMONS.remove(playerId, pending);
            return;
        }
        // The summoned Mew is the closest new, unowned one near the pedestal
        PokemonEntity summoned = findMewNear(player, pending.pedestalPos(), 24.0).stream()
                .filter(mew -> !pending.existingMew().contains(mew.getUUID()))
                .filter(mew -> getMewOwner(mew).isEmpty())
                .min(Comparator.comparingDouble(mew -> mew.distanceToSqr(pending.pedestalPos().getCenter())))
                .orElse(null);
        if (summoned != null) {
            // Ownership is marked before the phases are completed. Both phases are completed if
            // active, since the summon can land while either is current.
            markMewOwner(summoned, player.getUUID());
            if (isPhaseActive(player, "locate_final_island")) {
                QuestProgressHandler.forceCompletePhase(player, GROUND_GYM_CHAPTER_QUEST, "locate_final_island");
            }
            if (isPhaseActive(player, "summon_mew")) {
                QuestProgressHandler.forceCompletePhase(player, GROUND_GYM_CHAPTER_QUEST, "summon_mew");
            }
            PENDING_MEW_SUMMONS.remove(playerId, pending);
            queueDialogue(player, DialogueTarget.XIAO_YAO_9, MEW_REVEAL_DIALOGUE, findIslandXiao(player));
            return;
        }
        // Each pending summon gets exactly remainingTicks checks. For example, starting at 3 it
        // checks at 3 and 2, replacing the entry each time, and gives up at the check made with 1.
        if (pending.remainingTicks() <= 1) {
            PENDING_MEW_SUMMONS.remove(playerId, pending);
            return;
        }
        // The countdown is written back only if the entry was not changed or removed meanwhile.
        PENDING_MEW_SUMMONS.replace(playerId, pending, pending.tick());
    }
    /**
     * Each dialogue is relevant only while its quest phase is active, and some phases are shared
     * by two dialogues. An unknown id is never relevant.
     */
    private static boolean isDialogueRelevant(ServerPlayer player, String dialogueId) {
        if (DOCTOR_MISSION_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, "hear_doctor_mission");
        }
        if (XIAO_MAP_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, "hear_map_story");
        }
        if (DOCTOR_PLAN_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, "hear_expedition_plan");
        }
        if (XIAO_DEPARTURE_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, "receive_old_sea_map");
        }
        if (LEADER_PLAYER_LOST_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, "battle_leader");
        }
        if (LEADER_DEFEATED_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, "claim_reward");
        }
        if (RESTAURANT_DEPART_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, "depart_restaurant");
        }
        if (ISLAND_ALTAR_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, "locate_final_island") || isPhaseActive(player, "summon_mew");
        }
        if (MEW_REVEAL_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, "mew_revealed");
        }
        if (MEW_CAPTURED_DIALOGUE.equals(dialogueId) || MEW_ESCAPED_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, "hear_mew_result");
        }
        if (HAIR_SUBMITTED_DIALOGUE.equals(dialogueId) || DOCTOR_THANK_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, "thank_for_hair");
        }
        if (XIAO_REWARD_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, "ask_for_reward");
        }
        if (DOCTOR_MASTER_BALL_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, "receive_master_ball");
        }
        if (MASTER_BALL_RECEIVED_DIALOGUE.equals(dialogueId) || DOCTOR_MASTER_BALL_WARNING_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, "hear_master_ball_warning");
        }
        if (XIAO_GOODBYE_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, "say_goodbye");
        }
        if (DOCTOR_EPILOGUE_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, "doctor_epilogue");
        }
        return false;
    }
    /**
     * Both this switch and the one in resolveDialogueTarget are exhaustive over DialogueTarget, so
     * a new constant must be handled in both or neither compiles.
     */
    private static Entity findDialogueTarget(ServerPlayer player, DialogueTarget target) {
        return switch (target) {
            case DOCTOR_3 -> findCivNpc(player, CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY, WorldUtils.profGarlania3ResearchInstitute, CIVEntities.PROF_GARLANIA_3_RESEARCH_INSTITUTE.get());
            case XIAO_YAO_4 -> findCivNpc(player, CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY, WorldUtils.xiaoYao4ResearchInstitute, CIVEntities.XIAO_YAO_4_RESEARCH_INSTITUTE.get());
            case XIAO_YAO_8 -> findRestaurantXiao(player);
            case XIAO_YAO_9 -> findIslandXiao(player);
            case DOCTOR_6 -> findResearchDoctor6(player);
            case XIAO_YAO_10 -> findResearchXiao10(player);
            case LEADER -> findGroundLeaderActor(player);
        };
    }
    /**
     * This returns the entity only if it is still loaded in the player's current level, alive, and
     * of the type or role expected for the target. Otherwise it returns null.
     */
    private static Entity resolveDialogueTarget(ServerPlayer player, UUID id, DialogueTarget target) {
        Entity entity = player.serverLevel().getEntity(id);
        if (entity == null || !entity.isAlive()) {
            return null;
        }
        return switch (target) {
            case DOCTOR_3 -> entity.getType() == CIVEntities.PROF_GARLANIA_3_RESEARCH_INSTITUTE.get() ? entity : null;
            case XIAO_YAO_4 -> entity.getType() == CIVEntities.XIAO_YAO_4_RESEARCH_INSTITUTE.get() ? entity : null;
            case XIAO_YAO_8 -> entity.getType() == CIVEntities.XIAO_YAO_8_LAPILAZ_CITY.get() ? entity : null;
            case XIAO_YAO_9 -> entity.getType() == CIVEntities.XIAO_YAO_9_FINAL_ISLAND.get() ? entity : null;
            case DOCTOR_6 -> entity.getType() == CIVEntities.PROF_GARLANIA_6_RESEARCH_INSTITUTE.get() ? entity : null;
            case XIAO_YAO_10 -> entity.getType() == CIVEntities.XIAO_YAO_10_RESEARCH_INSTITUTE.get() ? entity : null;
            case LEADER -> entity instanceof AbstractStoryDialogueActorEntity actor
                    && actor.getRole() == StoryDialogueActorRole.GROUND_LEADER ? entity : null;
        };
    }
    /**
     * This returns null whenever the player is outside the given dimension. With a known position,
     * the box is 16 blocks on each horizontal side and 16 tall, centred on that position. The
     * nearest match to the centre wins.
     */
    private static CIVNPCEntity findCivNpc(ServerPlayer player, ResourceKey<Level> dimension,
                                           BlockPos centerPos, EntityType<?> type) {
        if (!dimension.equals(player.level().dimension())) {
            return null;
        }
        // Without a known position, search a wider box around the player
        Vec3 center = centerPos == null ? player.position() : centerPos.getCenter();
        double horizontalSize = centerPos == null ? 64.0 : 16.0;
        return player.serverLevel().getEntitiesOfClass(
                        CIVNPCEntity.class,
                        AABB.ofSize(center, horizontalSize, 16.0, horizontalSize),
                        entity -> entity.getType() == type)
                .stream()
                .min(Comparator.comparingDouble(entity -> entity.position().distanceToSqr(center)))
                .orElse(null);
    }

    private static AbstractStoryDialogueActorEntity findGroundLeaderActor(ServerPlayer player) {
        return StoryDialogueActorUtils.find(player, StoryDialogueActorRole.GROUND_LEADER, 48.0);
    }

    /**
     * Unlike resolveDialogueTarget, this checks only the role, not whether the entity is alive.
     */
    private static Entity resolveGroundLeaderActor(ServerPlayer player, UUID id) {
        Entity entity = player.serverLevel().getEntity(id);
        return entity instanceof AbstractStoryDialogueActorEntity actor
                && actor.getRole() == StoryDialogueActorRole.GROUND_LEADER ? entity : null;
    }
    private static CIVNPCEntity findRestaurantXiao(ServerPlayer player) {
        return findCivNpc(player, CIVDimensions.LAPILAZ_CITY_LEVEL_KEY,
                WorldUtils.xiaoYao3RestaurantLapilazCity, CIVEntities.XIAO_YAO_8_LAPILAZ_CITY.get());
    }
    /**
     * There is no dimension check here. The search is a 128 by 64 by 128 box around the player,
     * and the nearest match to the player wins.
     */
    private static CIVNPCEntity findIslandXiao(ServerPlayer player) {
        Vec3 center = player.position();
        return player.serverLevel().getEntitiesOfClass(
                        CIVNPCEntity.class,
                        AABB.ofSize(center, 128.0, 64.0, 128.0),
                        entity -> entity.getType() == CIVEntities.XIAO_YAO_9_FINAL_ISLAND.get())
                .stream()
                .min(Comparator.comparingDouble(entity -> entity.distanceToSqr(player)))
                .orElse(null);
    }
    private static CIVNPCEntity findResearchDoctor6(ServerPlayer player) {
        return findCivNpc(player, CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY,
                WorldUtils.profGarlania6ResearchInstitute, CIVEntities.PROF_GARLANIA_6_RESEARCH_INSTITUTE.get());
    }
    private static CIVNPCEntity findResearchXiao10(ServerPlayer player) {
        return findCivNpc(player, CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY,
                WorldUtils.xiaoYao6ResearchInstitute, CIVEntities.XIAO_YAO_10_RESEARCH_INSTITUTE.get());
    }
    /**
     * This only searches in Lapilaz City, in a 24 by 12 by 24 box around the fixed merchant
     * position, and picks the one nearest that position.
     */
    private static CIVMerchantEntity findFoodMerchant(ServerPlayer player) {
        if (!CIVDimensions.LAPILAZ_CITY_LEVEL_KEY.equals(player.level().dimension())) {
            return null;
        }
        Vec3 center = WorldUtils.foodMerchantLapilazCity.getCenter();
        return player.serverLevel().getEntitiesOfClass(
                        CIVMerchantEntity.class,
                        AABB.ofSize(center, 24.0, 12.0, 24.0),
                        entity -> entity.getType() == CIVEntities.FOOD_MERCHANT_LAPILAZ_CITY.get())
                .stream()
                .min(Comparator.comparingDouble(entity -> entity.position().distanceToSqr(center)))
                .orElse(null);
    }
    /**
     * A player counts as busy during a dialogue or battle, and also while a dialogue or battle of
     * this chapter is still queued for them.
     */
    private static boolean isBusy(ServerPlayer player) {
        return DialogueSessionManager.INSTANCE.isInDialogue(player)
                || BattleRegistry.getBattleByParticipatingPlayer(player) != null
                || PENDING_DIALOGUES.containsKey(player.getUUID())
                || PENDING_BATTLES.containsKey(player.getUUID());
    }
    private static void focus(ServerPlayer player, Entity entity) {
        PacketDistributor.sendToPlayer(player, new StoryCameraFocusPacket(entity.getId(), 24));
    }
    /**
     * This is false when no tree is registered for the id or the session manager does not start a
     * session.
     */
    private static boolean startDialogue(ServerPlayer player, Entity entity, String dialogueId) {
        DialogueTree tree = ArcQuestAPI.getDialogueTree(dialogueId);
        return tree != null && DialogueSessionManager.INSTANCE.startDialogue(
                player, entity, dialogueId, new DialogueContext()) != null;
    }
    /**
     * A reflection failure is logged and otherwise ignored, so the caller continues with an
     * unhealed party.
     */
    private static void healParty(ServerPlayer player) {
        // The party store is looked up and healed reflectively
        try {
            Object party = Cobblemon.INSTANCE.getStorage().getClass()
                    .getMethod("getParty", ServerPlayer.class)
                    .invoke(Cobblemon.INSTANCE.getStorage(), player);
            party.getClass().getMethod("heal").invoke(party);
        } catch (ReflectiveOperationException exception) {
            CIVCoreMod.LOGGER.error("[GroundGym] Failed to heal {}'s party",
                    player.getName().getString(), exception);
        }
    }
    private static void giveItem(ServerPlayer player, ResourceLocation id, int count) {
        // The item registry returns air for an unknown id, so a missing reward is logged and
        // nothing is given.
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == Items.AIR) {
            CIVCoreMod.LOGGER.error("[GroundGym] Reward item is unavailable: {}", id);
            return;
        }
        ItemStack stack = new ItemStack(item, count);
        // If the inventory cannot take it all, addItem shrinks the stack to what is left over, and
        // only that remainder is dropped at the player.
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
    }
}
