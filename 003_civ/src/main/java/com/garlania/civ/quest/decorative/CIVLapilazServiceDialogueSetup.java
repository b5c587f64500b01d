/*
 * Registers the dialogue trees for the Lapilaz City service NPCs and turns the players' dialogue
 * choices into menu opens, currency payments and smartphone app installs. register builds and
 * registers every tree, bindNpcEntities attaches two entity types to their trees, and
 * getMerchantDialogueId picks, per player, between a merchant kind's normal tree and its locked
 * tree. Choice events never open a screen directly: queueMenuOpen, queueCollateralOpen and
 * queueTutorMenuOpen each store one pending open per player UUID, due one server tick later.
 * tickPlayer must then be called for that player to consume the entry, check that the entity is
 * still alive, and open the CobbleDollars shop or bank, the arcade collateral screen or a move
 * tutor menu. The black market refresh passes its payment result from the confirm event to the
 * next node's text through a shared per-player map.
 */
package com.garlania.civ.quest.decorative;

import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.CIVEntities;
import com.garlania.civ.entity.MoveTutorEntity;
import com.garlania.civ.entity.merchant.ArcadeCollateralService;
import com.garlania.civ.entity.merchant.CIVMerchantEntity;
import com.garlania.civ.entity.merchant.CIVMerchantKind;
import com.garlania.civ.guide.CIVGuideUnlocks;
import com.garlania.civ.integration.move_tutor.CIVMoveTutorIntegration;
import com.garlania.civ.item.CIVItems;
import com.garlania.civ.network.BlackMarketProbabilityPacket;
import com.garlania.civ.quest.chapter2.CIVRockGymChapterSetup;

import dev.norvetec.common.cobblemon_move_tutor.util.TutorMenuProvider;

import fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt;
import fr.harmex.cobbledollars.common.world.entity.CobbleDollarsEntities;
import fr.harmex.cobbledollars.common.world.item.trading.CobbleDollarsShopHolder;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.dialogue.api.DialogueCondition;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.api.DialogueTree;
import org.arcadia.arc_quest.dialogue.builder.DialogueTreeBuilder;
import org.arcadia.arc_quest.dialogue.registry.DialogueRegistry;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSession;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSessionManager;

public final class CIVLapilazServiceDialogueSetup {
    private static final String MERCHANT_DIALOGUE_ID = "incandescentveritycore:cobble_merchant";
    public static final String MOVE_TUTOR_DIALOGUE_ID = "incandescentveritycore:move_tutor";
    private static final String MERCHANT_TRANSLATION_PREFIX = "dialogue.incandescentveritycore.cobble_merchant.";
    private static final String MOVE_TUTOR_TRANSLATION_PREFIX = "dialogue.incandescentveritycore.move_tutor.";
    /**
     * Pending shop or bank opens, one per player UUID; a second queue before tickPlayer consumes
     * the first replaces it, so only the latest choice opens. Concurrent maps are used for all
     * shared per-player state here.
     */
    private static final Map<UUID, PendingMenuOpen> PENDING_MERCHANT_MENU_OPENS = new ConcurrentHashMap<>();
    /**
     * Holds the outcome of the last refresh payment, written by the confirm event and removed by
     * the refresh_result node's text when it is built, so each payment's result is shown once.
     */
    private static final Map<UUID, Boolean> BLACK_MARKET_REFRESH_RESULTS = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingTutorMenuOpen> PENDING_TUTOR_MENU_OPENS = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingCollateralOpen> PENDING_COLLATERAL_OPENS = new ConcurrentHashMap<>();
    /**
     * Install order for smartphone apps: installPhoneUpgrades walks this list from the top. A null
     * guide path means installing that card unlocks no guide page.
     */
    private static final List<PhoneUpgrade> PHONE_UPGRADES = List.of(
            new PhoneUpgrade(CIVItems.NATURE_COMPASS_APP_SD_CARD, CIVPlayerDataManager.smartphoneNatureCompassApp, null),
            new PhoneUpgrade(CIVItems.STRUCTURE_COMPASS_APP_SD_CARD, CIVPlayerDataManager.smartphoneStructureCompassApp, null),
            new PhoneUpgrade(CIVItems.WAYSTONE_APP_SD_CARD, CIVPlayerDataManager.smartphoneWaystoneApp, null),
            new PhoneUpgrade(CIVItems.HEALING_APP_SD_CARD, CIVPlayerDataManager.smartphoneHealingApp, "healing_machine"),
            new PhoneUpgrade(CIVItems.PC_APP_SD_CARD, CIVPlayerDataManager.smartphonePcApp, "pokemon_pc"),
            new PhoneUpgrade(CIVItems.POKEDEX_APP_SD_CARD, CIVPlayerDataManager.smartphonePokedexApp, "pokedex"),
            new PhoneUpgrade(CIVItems.POKEMON_TRACKER_APP_SD_CARD, CIVPlayerDataManager.smartphonePokemonTrackerApp, "pokemon_navigator"),
            new PhoneUpgrade(CIVItems.FISHING_NAVIGATOR_APP_SD_CARD, CIVPlayerDataManager.smartphoneFishingNavigatorApp, "fishing_navigator"),
            new PhoneUpgrade(CIVItems.ULTRA_SPACE_APP_SD_CARD, CIVPlayerDataManager.smartphoneUltraSpaceApp, "ultra_space")
    );

    private CIVLapilazServiceDialogueSetup() {
    }

    /**
     * Registers the generic CobbleDollars merchant tree, one tree per merchant kind, three locked
     * trees and the move tutor tree. The move tutor currency is switched to CobbleDollars here,
     * and again before each tutor menu opens in tickPlayer.
     */
    public static void register() {
        ArcQuestAPI.registerDialogueTree(createDialogue(
                MERCHANT_DIALOGUE_ID,
                DialogueText.translatable("entity.cobbledollars.cobble_merchant"),
                "generic"
        ));

        // Arcade, smartphone and black market kinds get their own trees; every other kind uses the
        // generic tree with its id as key suffix, so its greeting key is the merchant prefix plus
        // "<id>.greeting".
        for (CIVMerchantKind kind : CIVMerchantKind.values()) {
            DialogueText npcName = DialogueText.translatable("entity.incandescentveritycore.merchant_" + kind.id());
            ArcQuestAPI.registerDialogueTree(kind == CIVMerchantKind.ARCADE
                    ? createArcadeDialogue(dialogueId(kind), npcName)
                    : kind == CIVMerchantKind.SMARTPHONE
                    ? createSmartphoneDialogue(dialogueId(kind), npcName)
                    : kind == CIVMerchantKind.BLACK_MARKET
                    ? createBlackMarketDialogue(dialogueId(kind), npcName)
                    : createDialogue(dialogueId(kind), npcName, kind.id()));
        }
        // Locked trees exist only for the three gated kinds, and their ids match the ones
        // getMerchantDialogueId returns when a player's flag is false.
        ArcQuestAPI.registerDialogueTree(createLockedDialogue("black_market"));
        ArcQuestAPI.registerDialogueTree(createLockedDialogue("safari"));
        ArcQuestAPI.registerDialogueTree(createLockedDialogue("hoopa"));
        CIVMoveTutorIntegration.useCobbleDollarsCurrency();
        ArcQuestAPI.registerDialogueTree(createMoveTutorDialogue());
        CIVCoreMod.LOGGER.info("Registered Lapilaz City service dialogues");
    }

    /**
     * Only the CobbleDollars merchant and the move tutor entity types are bound here; the per-kind
     * merchant trees are reached through getMerchantDialogueId instead.
     */
    public static void bindNpcEntities() {
        DialogueRegistry.INSTANCE.bindEntity(CobbleDollarsEntities.COBBLE_MERCHANT, MERCHANT_DIALOGUE_ID);
        DialogueRegistry.INSTANCE.bindEntity(CIVEntities.MOVE_TUTOR_LAPILAZ_CITY.get(), MOVE_TUTOR_DIALOGUE_ID);
        CIVCoreMod.LOGGER.info("Bound Lapilaz City service NPC dialogues");
    }

    /**
     * Chooses the tree to show a player for a merchant kind. Black market, safari and hoopa fall
     * back to their locked tree while the player's matching flag is false; any other kind always
     * gets its normal id. Example: a player without the safari flag gets
     * "incandescentveritycore:merchant_safari_locked".
     */
    public static String getMerchantDialogueId(ServerPlayer player, CIVMerchantKind kind) {
        // A creative player has the black market flag set before the check below, so they never
        // see the locked tree. The flag is set, not just bypassed, so the next check after leaving
        // creative passes too, unless something else clears it.
        if (kind == CIVMerchantKind.BLACK_MARKET && player.isCreative()) {
            CIVPlayerDataManager.canUseBlackMarketMerchant.markTrue(player);
        }
        if (kind == CIVMerchantKind.BLACK_MARKET && !CIVPlayerDataManager.canUseBlackMarketMerchant.get(player)) {
            return lockedDialogueId("black_market");
        }
        if (kind == CIVMerchantKind.SAFARI && !CIVPlayerDataManager.canUseSafariMerchant.get(player)) {
            return lockedDialogueId("safari");
        }
        if (kind == CIVMerchantKind.HOOPA && !CIVPlayerDataManager.canUseHoopaMerchant.get(player)) {
            return lockedDialogueId("hoopa");
        }
        return dialogueId(kind);
    }

    /**
     * Generic merchant tree with a single node. Buy and bank only queue a menu and close the
     * dialogue; the menu itself opens when tickPlayer runs on a later tick.
     */
    private static DialogueTree createDialogue(String dialogueId, DialogueText npcName, String keySuffix) {
        return DialogueTreeBuilder.create(dialogueId)
                .npc(npcName)
                .node("start")
                .say(DialogueText.translatable(MERCHANT_TRANSLATION_PREFIX + keySuffix + ".greeting"), dialogueId + "_greeting")
                .choice("buy", DialogueText.translatable(MERCHANT_TRANSLATION_PREFIX + "buy"), choice -> choice
                        .addEvents((player, ignored) -> queueMenuOpen(player, MenuType.SHOP))
                        .close())
                .choice("bank", DialogueText.translatable(MERCHANT_TRANSLATION_PREFIX + "bank"), choice -> choice
                        .addEvents((player, ignored) -> queueMenuOpen(player, MenuType.BANK))
                        .close())
                .choice("leave", DialogueText.translatable(MERCHANT_TRANSLATION_PREFIX + "leave"), choice -> choice.close())
                .build();
    }

    /**
     * Builds the text on each render through a player/npc callback and colours the translated line
     * gold; the npc argument is not used.
     */
    private static DialogueText goldText(String translationKey) {
        return DialogueText.of((player, npc) -> Component.translatable(translationKey).withStyle(ChatFormatting.GOLD));
    }

    private static DialogueText greenText(String translationKey) {
        return DialogueText.of((player, npc) -> Component.translatable(translationKey).withStyle(ChatFormatting.GREEN));
    }

    /**
     * Same layout as the generic tree with a green collateral choice between buy and bank, and a
     * greeting key fixed to the arcade suffix.
     */
    private static DialogueTree createArcadeDialogue(String dialogueId, DialogueText npcName) {
        return DialogueTreeBuilder.create(dialogueId)
                .npc(npcName)
                .node("start")
                .say(DialogueText.translatable(MERCHANT_TRANSLATION_PREFIX + "arcade.greeting"), dialogueId + "_greeting")
                .choice("buy", DialogueText.translatable(MERCHANT_TRANSLATION_PREFIX + "buy"), choice -> choice
                        .addEvents((player, ignored) -> queueMenuOpen(player, MenuType.SHOP))
                        .close())
                .choice("collateral", greenText(MERCHANT_TRANSLATION_PREFIX + "collateral"), choice -> choice
                        .addEvents((player, ignored) -> queueCollateralOpen(player))
                        .close())
                .choice("bank", DialogueText.translatable(MERCHANT_TRANSLATION_PREFIX + "bank"), choice -> choice
                        .addEvents((player, ignored) -> queueMenuOpen(player, MenuType.BANK))
                        .close())
                .choice("leave", DialogueText.translatable(MERCHANT_TRANSLATION_PREFIX + "leave"), choice -> choice.close())
                .build();
    }

    /**
     * Black market tree with four nodes. "refresh" only shows the time left until the stock
     * renews; "restock" leads to refresh_confirm, whose confirm event pays through
     * payForBlackMarketRefresh and stores the result in BLACK_MARKET_REFRESH_RESULTS;
     * refresh_result then reads and removes that result to pick the success or insufficient-funds
     * line. The event runs before the goTo, so the entry exists when refresh_result renders. Every
     * sub-node leads back to start.
     */
    private static DialogueTree createBlackMarketDialogue(String dialogueId, DialogueText npcName) {
        return DialogueTreeBuilder.create(dialogueId)
                .npc(npcName)
                .node("start")
                .say(DialogueText.translatable(MERCHANT_TRANSLATION_PREFIX + "black_market.greeting"), dialogueId + "_greeting")
                .choice("buy", goldText(MERCHANT_TRANSLATION_PREFIX + "buy"), choice -> choice
                        .addEvents((player, ignored) -> queueMenuOpen(player, MenuType.SHOP))
                        .close())
                .choice("probability", goldText(MERCHANT_TRANSLATION_PREFIX + "black_market.probability"), choice -> choice
                        .addEvents((player, ignored) -> openBlackMarketProbability(player))
                        .close())
                .choice("refresh", DialogueText.translatable(MERCHANT_TRANSLATION_PREFIX + "black_market.refresh.choice"), choice -> choice
                        .goTo("refresh"))
                .choice("restock", DialogueText.translatable(MERCHANT_TRANSLATION_PREFIX + "black_market.refresh.buy_choice"), choice -> choice
                        .goTo("refresh_confirm"))
                .choice("bank", DialogueText.translatable(MERCHANT_TRANSLATION_PREFIX + "bank"), choice -> choice
                        .addEvents((player, ignored) -> queueMenuOpen(player, MenuType.BANK))
                        .close())
                .choice("leave", DialogueText.translatable(MERCHANT_TRANSLATION_PREFIX + "leave"), choice -> choice.close())
                .node("refresh")
                .say(DialogueText.of((player, npc) -> Component.translatable(
                        MERCHANT_TRANSLATION_PREFIX + "black_market.refresh.remaining",
                        formatRefreshTime(npc)
                )), dialogueId + "_refresh_remaining")
                .choice("back", DialogueText.translatable(MERCHANT_TRANSLATION_PREFIX + "black_market.refresh.back"), choice -> choice
                        .goTo("start"))
                .node("refresh_confirm")
                .say(DialogueText.translatable(MERCHANT_TRANSLATION_PREFIX + "black_market.refresh.confirm"), dialogueId + "_refresh_confirm")
                .choice("confirm", DialogueText.translatable(MERCHANT_TRANSLATION_PREFIX + "black_market.refresh.confirm_yes"), choice -> choice
                        .addEvents((player, npc) -> BLACK_MARKET_REFRESH_RESULTS.put(player.getUUID(), payForBlackMarketRefresh(player, npc)))
                        .goTo("refresh_result"))
                .choice("rethink", DialogueText.translatable(MERCHANT_TRANSLATION_PREFIX + "black_market.refresh.confirm_no"), choice -> choice
                        .goTo("start"))
                .node("refresh_result")
                .say(DialogueText.of((player, npc) -> Component.translatable(
                        BLACK_MARKET_REFRESH_RESULTS.remove(player.getUUID())
                                ? MERCHANT_TRANSLATION_PREFIX + "black_market.refresh.success"
                                : MERCHANT_TRANSLATION_PREFIX + "black_market.refresh.insufficient"
                )), dialogueId + "_refresh_result")
                .choice("result_back", DialogueText.translatable(MERCHANT_TRANSLATION_PREFIX + "black_market.refresh.back"), choice -> choice
                        .goTo("start"))
                .build();
    }

    /**
     * Charges a fixed 10000 CobbleDollars and renews the merchant's stock at once. The merchant is
     * resolved first, so a missing merchant never costs money. Example: a balance of 12500 becomes
     * 2500 and the stock refreshes; a balance of 9999 returns false and stays unchanged.
     */
    private static boolean payForBlackMarketRefresh(ServerPlayer player, Entity npc) {
        CIVMerchantEntity merchant = resolveBlackMarketMerchant(player, npc);
        if (merchant == null) {
            return false;
        }
        BigInteger price = BigInteger.valueOf(10000);
        BigInteger balance = PlayerExtensionKt.getCobbleDollars(player);
        if (balance.compareTo(price) < 0) {
            return false;
        }
        // The balance is lowered before the refresh is triggered, so a refresh never happens
        // without the payment having been taken.
        PlayerExtensionKt.setCobbleDollars(player, balance.subtract(price));
        merchant.refreshBlackMarketNow();
        return true;
    }

    /**
     * Prefers the entity passed to the choice callback; if that is not a living black market
     * merchant, it falls back to the entity of the player's current dialogue session, looked up by
     * numeric id in the player's level. Both paths need the entity to be alive and of the
     * BLACK_MARKET kind, otherwise null.
     */
    private static CIVMerchantEntity resolveBlackMarketMerchant(ServerPlayer player, Entity callbackTarget) {
        if (callbackTarget instanceof CIVMerchantEntity merchant
                && merchant.isAlive()
                && merchant.kind() == CIVMerchantKind.BLACK_MARKET) {
            return merchant;
        }
        DialogueSession session = DialogueSessionManager.INSTANCE.getSession(player);
        // A negative entity id means the session has no NPC entity, so there is nothing to look
        // up.
        if (session != null && session.getEntityId() >= 0) {
            Entity sessionEntity = player.level().getEntity(session.getEntityId());
            if (sessionEntity instanceof CIVMerchantEntity merchant
                    && merchant.isAlive()
                    && merchant.kind() == CIVMerchantKind.BLACK_MARKET) {
                return merchant;
            }
            return null;
        }
        return null;
    }

    /**
     * Turns the remaining refresh ticks into "MM:SS", rounding up at 20 ticks per second so any
     * remaining part of a second counts as a full one. Example: 1210 ticks gives (1210 + 19) / 20
     * = 61 seconds, shown as "01:01"; 1 tick shows "00:01". An entity that is not a merchant shows
     * "00:00", and minutes are not capped, so 3600 seconds shows "60:00".
     */
    private static String formatRefreshTime(Entity entity) {
        long ticks = entity instanceof CIVMerchantEntity merchant ? merchant.getBlackMarketRefreshTicksRemaining() : 0L;
        long seconds = (ticks + 19L) / 20L;
        long minutes = seconds / 60L;
        return String.format("%02d:%02d", minutes, seconds % 60L);
    }

    /**
     * The three conditions never overlap: no card at all; a card whose app is still missing; or
     * cards present but all their apps installed. So exactly one say line in the upgrade node
     * shows, and install or verify appear only in their own case.
     */
    private static DialogueTree createSmartphoneDialogue(String dialogueId, DialogueText npcName) {
        DialogueCondition hasInstallableCard = DialogueCondition.CustomCondition.create((player, ignored) -> hasInstallablePhoneUpgrade(player));
        DialogueCondition hasNoCard = DialogueCondition.CustomCondition.create((player, ignored) -> !hasPhoneUpgradeCard(player));
        DialogueCondition hasNoNewApp = DialogueCondition.CustomCondition.create((player, ignored) ->
                hasPhoneUpgradeCard(player) && !hasInstallablePhoneUpgrade(player));
        return DialogueTreeBuilder.create(dialogueId)
                .npc(npcName)
                .node("start")
                .say(DialogueText.translatable(MERCHANT_TRANSLATION_PREFIX + "smartphone.greeting"), dialogueId + "_greeting")
                .choice("buy", goldText(MERCHANT_TRANSLATION_PREFIX + "buy"), choice -> choice
                        .addEvents((player, ignored) -> queueMenuOpen(player, MenuType.SHOP))
                        .close())
                .choice("upgrade", DialogueText.translatable(MERCHANT_TRANSLATION_PREFIX + "upgrade"), "upgrade")
                .choice("bank", DialogueText.translatable(MERCHANT_TRANSLATION_PREFIX + "bank"), choice -> choice
                        .addEvents((player, ignored) -> queueMenuOpen(player, MenuType.BANK))
                        .close())
                .choice("leave", DialogueText.translatable(MERCHANT_TRANSLATION_PREFIX + "leave"), choice -> choice.close())
                .node("upgrade")
                .sayIf(hasInstallableCard, DialogueText.translatable(MERCHANT_TRANSLATION_PREFIX + "upgrade.available"), dialogueId + "_upgrade_available")
                .sayIf(hasNoCard, DialogueText.translatable(MERCHANT_TRANSLATION_PREFIX + "upgrade.missing_card"), dialogueId + "_upgrade_missing_card")
                .sayIf(hasNoNewApp, DialogueText.translatable(MERCHANT_TRANSLATION_PREFIX + "upgrade.no_new_app"), dialogueId + "_upgrade_no_new_app")
                .choiceIf("install", hasInstallableCard, DialogueText.translatable(MERCHANT_TRANSLATION_PREFIX + "upgrade.install"), choice -> choice
                        .addEvents((player, ignored) -> installPhoneUpgrades(player))
                        .goTo("upgrade_done"))
                .choiceIf("verify", hasNoNewApp, DialogueText.translatable(MERCHANT_TRANSLATION_PREFIX + "upgrade.verify"), choice -> choice
                        .goTo("upgrade_verified"))
                .choice("back", DialogueText.translatable(MERCHANT_TRANSLATION_PREFIX + "upgrade.back"), "start")
                .node("upgrade_done")
                .say(DialogueText.translatable(MERCHANT_TRANSLATION_PREFIX + "upgrade.done"), dialogueId + "_upgrade_done")
                .choice("finish", DialogueText.translatable(MERCHANT_TRANSLATION_PREFIX + "upgrade.finish"), choice -> choice
                        .addEvents((player, ignored) -> CIVRockGymChapterSetup.completeSmartphoneUpgrade(player))
                        .close())
                .node("upgrade_verified")
                .say(DialogueText.translatable(MERCHANT_TRANSLATION_PREFIX + "upgrade.verified"), dialogueId + "_upgrade_verified")
                .choice("verified_finish", DialogueText.translatable(MERCHANT_TRANSLATION_PREFIX + "upgrade.finish"), choice -> choice
                        .addEvents((player, ignored) -> CIVRockGymChapterSetup.completeSmartphoneUpgrade(player))
                        .close())
                .build();
    }

    /**
     * True if the player holds any upgrade card, whether or not its app is already installed.
     */
    private static boolean hasPhoneUpgradeCard(ServerPlayer player) {
        return PHONE_UPGRADES.stream().anyMatch(upgrade -> hasItem(player, upgrade.card().get()));
    }

    /**
     * True only for a card whose app flag is still false for this player, so spare cards for
     * installed apps do not count.
     */
    private static boolean hasInstallablePhoneUpgrade(ServerPlayer player) {
        return PHONE_UPGRADES.stream().anyMatch(upgrade -> !upgrade.permission().get(player) && hasItem(player, upgrade.card().get()));
    }

    /**
     * Checks every slot the inventory container reports and stops at the first stack of the item;
     * stack size does not matter.
     */
    private static boolean hasItem(ServerPlayer player, Item item) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Installs every app still missing whose card the player holds, taking one card per app. Cards
     * for apps already granted are skipped and kept. Example: with two healing cards and one PC
     * card while healing and PC are missing, one healing card and the PC card are removed, both
     * flags are set with their guide pages, and the second healing card stays in the inventory.
     */
    private static void installPhoneUpgrades(ServerPlayer player) {
        int installed = 0;
        for (PhoneUpgrade upgrade : PHONE_UPGRADES) {
            if (upgrade.permission().get(player)) {
                continue;
            }
            if (removeOne(player, upgrade.card().get())) {
                upgrade.permission().markTrue(player);
                if (upgrade.guidePath() != null) {
                    CIVGuideUnlocks.grant(player, upgrade.guidePath());
                }
                installed++;
            }
        }
        // The inventory is marked changed only when at least one card was taken.
        if (installed > 0) {
            player.getInventory().setChanged();
        }
    }

    /**
     * Takes one item from the first slot holding it and reports whether anything was taken.
     */
    private static boolean removeOne(ServerPlayer player, Item item) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(item)) {
                player.getInventory().removeItem(slot, 1);
                return true;
            }
        }
        return false;
    }

    /**
     * One-node tree that only shows the kind's locked line and a leave choice. The kind string
     * builds the id, the NPC name key and the message key; for example "hoopa" gives id
     * "incandescentveritycore:merchant_hoopa_locked" and message key prefix + "hoopa.locked".
     */
    private static DialogueTree createLockedDialogue(String kind) {
        String dialogueId = lockedDialogueId(kind);
        return DialogueTreeBuilder.create(dialogueId)
                .npc(DialogueText.translatable("entity.incandescentveritycore.merchant_" + kind))
                .node("start")
                .say(DialogueText.translatable(MERCHANT_TRANSLATION_PREFIX + kind + ".locked"), dialogueId + "_message")
                .choice("leave", DialogueText.translatable(MERCHANT_TRANSLATION_PREFIX + "leave"), choice -> choice.close())
                .build();
    }

    /**
     * Resolves the NPC from the player's active dialogue session and only queues an open if it is
     * a living CobbleDollars shop holder. The entity's UUID is stored rather than its numeric id,
     * and tickPlayer looks it up again by that UUID.
     */
    private static void queueMenuOpen(ServerPlayer player, MenuType menuType) {
        DialogueSession session = DialogueSessionManager.INSTANCE.getSession(player);
        if (session == null || session.getEntityId() < 0) {
            CIVCoreMod.LOGGER.warn("Could not open CobbleDollars {} for {}: dialogue has no entity", menuType, player.getName().getString());
            return;
        }
        Entity entity = player.level().getEntity(session.getEntityId());
        if (!(entity instanceof CobbleDollarsShopHolder) || !entity.isAlive()) {
            CIVCoreMod.LOGGER.warn("Could not open CobbleDollars {} for {}: merchant is unavailable", menuType, player.getName().getString());
            return;
        }
        // Opened from tickPlayer on a later server tick
        PENDING_MERCHANT_MENU_OPENS.put(player.getUUID(), new PendingMenuOpen(
                entity.getUUID(),
                menuType,
                player.server.getTickCount() + 1
        ));
    }

    /**
     * Public entry to the same queue; it still needs the player to be in a dialogue session bound
     * to a living shop holder, or it only logs a warning.
     */
    public static void queueShopOpen(ServerPlayer player) {
        queueMenuOpen(player, MenuType.SHOP);
    }

    /**
     * Must be called for each player on each server tick to consume pending opens. Each of the
     * three queues fires once the tick count reaches notBeforeTick. Example: a choice made at tick
     * 500 is due at 501, so the call at 500 does nothing and the call at 501 opens the menu.
     */
    public static void tickPlayer(ServerPlayer player) {
        PendingMenuOpen pending = PENDING_MERCHANT_MENU_OPENS.get(player.getUUID());
        // remove(key, pending) deletes only the entry that was just read; if a newer choice
        // replaced it in the meantime, the removal fails and the newer entry waits for a later
        // call.
        if (pending != null && player.server.getTickCount() >= pending.notBeforeTick() && PENDING_MERCHANT_MENU_OPENS.remove(player.getUUID(), pending)) {
            Entity entity = player.serverLevel().getEntity(pending.merchantId());
            // The merchant is checked again because it may have died or unloaded between queueing
            // and this tick; in that case only a warning is logged and the pending entry is
            // already gone.
            if (entity instanceof CobbleDollarsShopHolder merchant && entity.isAlive()) {
                if (pending.menuType() == MenuType.SHOP) {
                    openShop(player, merchant);
                } else {
                    openBank(player, merchant);
                }
            } else {
                CIVCoreMod.LOGGER.warn("Could not open CobbleDollars {} for {}: merchant disappeared", pending.menuType(), player.getName().getString());
            }
        }
        PendingCollateralOpen collateralPending = PENDING_COLLATERAL_OPENS.get(player.getUUID());
        if (collateralPending != null && player.server.getTickCount() >= collateralPending.notBeforeTick()
                && PENDING_COLLATERAL_OPENS.remove(player.getUUID(), collateralPending)) {
            Entity entity = player.serverLevel().getEntity(collateralPending.merchantId());
            // The collateral screen opens only for a living merchant that is still of the arcade
            // kind.
            if (entity instanceof CIVMerchantEntity merchant && merchant.isAlive() && merchant.kind() == CIVMerchantKind.ARCADE) {
                ArcadeCollateralService.sendOpen(player, merchant);
            } else {
                CIVCoreMod.LOGGER.warn("Could not open arcade collateral for {}: merchant disappeared", player.getName().getString());
            }
        }
        PendingTutorMenuOpen tutorPending = PENDING_TUTOR_MENU_OPENS.get(player.getUUID());
        if (tutorPending != null && player.server.getTickCount() >= tutorPending.notBeforeTick()
                && PENDING_TUTOR_MENU_OPENS.remove(player.getUUID(), tutorPending)) {
            Entity tutor = player.serverLevel().getEntity(tutorPending.tutorId());
            if (tutor instanceof MoveTutorEntity && tutor.isAlive()) {
                // The currency is set right before each tutor menu opens, in addition to the call
                // made during register.
                CIVMoveTutorIntegration.useCobbleDollarsCurrency();
                TutorMenuProvider.open.pokemonSelectionMenu(player, tutorPending.type());
            } else {
                CIVCoreMod.LOGGER.warn("Could not open Move Tutor menu for {}: tutor disappeared", player.getName().getString());
            }
        }
    }

    /**
     * Queues the arcade collateral screen the same way as queueMenuOpen, but only for a living
     * arcade merchant, and returns without logging when the check fails.
     */
    private static void queueCollateralOpen(ServerPlayer player) {
        DialogueSession session = DialogueSessionManager.INSTANCE.getSession(player);
        if (session == null || session.getEntityId() < 0) {
            return;
        }
        Entity entity = player.level().getEntity(session.getEntityId());
        if (!(entity instanceof CIVMerchantEntity merchant) || !entity.isAlive() || merchant.kind() != CIVMerchantKind.ARCADE) {
            return;
        }
        PENDING_COLLATERAL_OPENS.put(player.getUUID(), new PendingCollateralOpen(
                entity.getUUID(),
                player.server.getTickCount() + 1));
    }

    /**
     * Two-node tree: start leads to categories, and each category queues a tutor menu with its
     * fixed type string, then closes the dialogue.
     */
    private static DialogueTree createMoveTutorDialogue() {
        return DialogueTreeBuilder.create(MOVE_TUTOR_DIALOGUE_ID)
                .npc(DialogueText.translatable("entity.incandescentveritycore.move_tutor"))
                .node("start")
                .say(DialogueText.translatable(MOVE_TUTOR_TRANSLATION_PREFIX + "greeting"), MOVE_TUTOR_DIALOGUE_ID + "_greeting")
                .choice("begin", DialogueText.translatable(MOVE_TUTOR_TRANSLATION_PREFIX + "begin"), "categories")
                .choice("leave", DialogueText.translatable(MOVE_TUTOR_TRANSLATION_PREFIX + "leave"), choice -> choice.close())
                .node("categories")
                .say(DialogueText.translatable(MOVE_TUTOR_TRANSLATION_PREFIX + "choose_category"), MOVE_TUTOR_DIALOGUE_ID + "_choose_category")
                .choice("level", DialogueText.translatable(MOVE_TUTOR_TRANSLATION_PREFIX + "category.level"), choice -> choice
                        .addEvents((player, ignored) -> queueTutorMenuOpen(player, "civ_level_moves"))
                        .close())
                .choice("machine", DialogueText.translatable(MOVE_TUTOR_TRANSLATION_PREFIX + "category.machine"), choice -> choice
                        .addEvents((player, ignored) -> queueTutorMenuOpen(player, "civ_machine_moves"))
                        .close())
                .choice("tutor", DialogueText.translatable(MOVE_TUTOR_TRANSLATION_PREFIX + "category.tutor"), choice -> choice
                        .addEvents((player, ignored) -> queueTutorMenuOpen(player, "civ_tutor_moves"))
                        .close())
                .choice("egg", DialogueText.translatable(MOVE_TUTOR_TRANSLATION_PREFIX + "category.egg"), choice -> choice
                        .addEvents((player, ignored) -> queueTutorMenuOpen(player, "civ_egg_moves"))
                        .close())
                .choice("cancel", DialogueText.translatable(MOVE_TUTOR_TRANSLATION_PREFIX + "cancel"), choice -> choice.close())
                .build();
    }

    /**
     * Accepts only a living MoveTutorEntity from the session, and keeps the category type string
     * so tickPlayer can pass it to the selection menu.
     */
    private static void queueTutorMenuOpen(ServerPlayer player, String type) {
        DialogueSession session = DialogueSessionManager.INSTANCE.getSession(player);
        if (session == null || session.getEntityId() < 0) {
            CIVCoreMod.LOGGER.warn("Could not open Move Tutor menu for {}: dialogue has no entity", player.getName().getString());
            return;
        }
        Entity entity = player.level().getEntity(session.getEntityId());
        if (!(entity instanceof MoveTutorEntity) || !entity.isAlive()) {
            CIVCoreMod.LOGGER.warn("Could not open Move Tutor menu for {}: tutor is unavailable", player.getName().getString());
            return;
        }
        PENDING_TUTOR_MENU_OPENS.put(player.getUUID(), new PendingTutorMenuOpen(
                entity.getUUID(),
                type,
                player.server.getTickCount() + 1));
    }

    /**
     * After the shop screen opens, the player is added to the merchant's trading players.
     */
    private static void openShop(ServerPlayer player, CobbleDollarsShopHolder merchant) {
        PlayerExtensionKt.openShop(player, merchant);
        merchant.getTradingPlayers().add(player);
    }

    private static void openBank(ServerPlayer player, CobbleDollarsShopHolder merchant) {
        PlayerExtensionKt.openBank(player, merchant);
    }

    /**
     * Sends the probability packet to this player's client only; no merchant or session is checked
     * here.
     */
    private static void openBlackMarketProbability(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, BlackMarketProbabilityPacket.create());
    }

    /**
     * Normal per-kind tree id, the kind's id after "incandescentveritycore:merchant_";
     * lockedDialogueId adds "_locked" to a kind string.
     */
    private static String dialogueId(CIVMerchantKind kind) {
        return "incandescentveritycore:merchant_" + kind.id();
    }

    private static String lockedDialogueId(String kind) {
        return "incandescentveritycore:merchant_" + kind + "_locked";
    }

    private enum MenuType {
        SHOP,
        BANK
    }

    /**
     * notBeforeTick is a server tick count, set one tick after the moment the choice was made.
     */
    private record PendingMenuOpen(UUID merchantId, MenuType menuType, int notBeforeTick) {
    }

    private record PendingTutorMenuOpen(UUID tutorId, String type, int notBeforeTick) {
    }

    private record PendingCollateralOpen(UUID merchantId, int notBeforeTick) {
    }

    /**
     * The card is a supplier resolved on each check, permission is the player's install flag for
     * that app, and guidePath is the guide page granted on install, or null for none.
     */
    private record PhoneUpgrade(Supplier<Item> card, CIVPlayerDataManager.BoolData permission, String guidePath) {
    }
}
