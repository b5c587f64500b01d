/*
 * Runs the inn receptionist: a dialogue with shop, paid overnight rest and leave options, plus the
 * deferred effects of a paid rest. Choosing rest charges the fee and records a pending stay keyed
 * by player UUID in a concurrent map, then sends the client a sleep-transition packet. tickPlayer
 * must run regularly for each player. Once the overworld game time reaches the stay's deadline, it
 * either advances world time to the next day boundary or completes the player's started day waits.
 * It then moves the player into one of two inn rooms. cleanupPlayer discards a stay that has not
 * yet resolved.
 */
package com.garlania.civ.quest.decorative;

import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.entity.CIVEntities;
import com.garlania.civ.network.InnSleepTransitionPacket;
import com.garlania.civ.quest.CIVQuestDayWaitTimer;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.worldgen.CIVDimensions;

import fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt;

import java.math.BigInteger;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.dialogue.api.DialogueCondition;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.builder.DialogueTreeBuilder;
import org.arcadia.arc_quest.dialogue.registry.DialogueRegistry;

public final class CIVTrainerHomeInnDialogueSetup {

    public static final String DIALOGUE_ID = "incandescentveritycore:trainer_home_inn_receptionist";

    private static final String TRANSLATION_PREFIX = "dialogue.incandescentveritycore.trainer_home_inn.";
    /**
     * Cost of one stay in the player's CobbleDollars balance.
     */
    private static final BigInteger OVERNIGHT_PRICE = BigInteger.valueOf(10000L);
    private static final long GAME_DAY_TICKS = 24_000L;
    /**
     * Delay between paying and the stay resolving, measured in overworld game ticks.
     */
    private static final int TIME_ADVANCE_DELAY_TICKS = 40;

    /**
     * Holds at most one entry per player. The deadline and mode are fixed at payment time.
     */
    private static final Map<UUID, PendingStay> PENDING_STAYS = new ConcurrentHashMap<>();

    private CIVTrainerHomeInnDialogueSetup() {
    }

    public static void register() {
        // The singleplayer test requires all three: an integrated server, not opened to LAN, and
        // exactly one connected player.
        DialogueCondition singleplayer = DialogueCondition.CustomCondition.create(
                (player, tree) -> isStrictSingleplayer(player));
        // Gating canPay and insufficientFunds on singleplayer means the start node shows exactly
        // one of the three "rest" choices. rest_multiplayer covers every other case.
        DialogueCondition canPay = DialogueCondition.CustomCondition.create(
                (player, tree) -> isStrictSingleplayer(player) && hasOvernightFunds(player));
        DialogueCondition insufficientFunds = DialogueCondition.CustomCondition.create(
                (player, tree) -> isStrictSingleplayer(player) && !hasOvernightFunds(player));
        // These two have no singleplayer gate because they are only shown on the
        // multiplayer_confirm node, which is reached from the multiplayer branch.
        DialogueCondition hasFunds = DialogueCondition.CustomCondition.create(
                (player, tree) -> hasOvernightFunds(player));
        DialogueCondition lacksFunds = new DialogueCondition.Not(hasFunds);
        DialogueCondition multiplayer = new DialogueCondition.Not(singleplayer);

        // The multiplayer path first states the time rule, then auto-advances after 3500 to a
        // confirmation. From there the player can still pay, is routed to "insufficient", or
        // leaves.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(DIALOGUE_ID)
                .npc(DialogueText.translatable("entity.incandescentveritycore.trainer_home_receptionist"))
                .node("start")
                .say(DialogueText.translatable(TRANSLATION_PREFIX + "greeting"),
                        "incandescentveritycore:trainer_home_inn_receptionist/greeting")
                .choice("shop", DialogueText.translatable(TRANSLATION_PREFIX + "choice.shop"),
                        choice -> choice
                                .addEvents((player, ignored) -> CIVLapilazServiceDialogueSetup.queueShopOpen(player))
                                .close())
                .choiceIf("rest", canPay, DialogueText.translatable(TRANSLATION_PREFIX + "choice.rest"),
                        choice -> choice.addEvents((player, ignored) -> beginOvernightStay(player)).close())
                .choiceIf("rest_insufficient", insufficientFunds,
                        DialogueText.translatable(TRANSLATION_PREFIX + "choice.rest"), choice -> choice.goTo("insufficient"))
                .choiceIf("rest_multiplayer", multiplayer,
                        DialogueText.translatable(TRANSLATION_PREFIX + "choice.rest"), choice -> choice.goTo("multiplayer"))
                .choice("leave", DialogueText.translatable(TRANSLATION_PREFIX + "choice.leave"),
                        choice -> choice.close())

                .node("insufficient")
                .say(DialogueText.translatable(TRANSLATION_PREFIX + "insufficient"),
                        "incandescentveritycore:trainer_home_inn_receptionist/insufficient")
                .choice("insufficient_close", DialogueText.translatable(TRANSLATION_PREFIX + "choice.acknowledge"),
                        choice -> choice.close())

                .node("multiplayer")
                .say(DialogueText.translatable(TRANSLATION_PREFIX + "multiplayer_time"),
                        "incandescentveritycore:trainer_home_inn_receptionist/multiplayer")
                .delay(3_500)
                .autoNext("multiplayer_confirm")
                .node("multiplayer_confirm")
                .say(DialogueText.translatable(TRANSLATION_PREFIX + "multiplayer"),
                        "incandescentveritycore:trainer_home_inn_receptionist/multiplayer_confirm")
                .choiceIf("multiplayer_rest", hasFunds,
                        DialogueText.translatable(TRANSLATION_PREFIX + "choice.rest_multiplayer"),
                        choice -> choice.addEvents((player, ignored) -> beginOvernightStay(player)).close())
                .choiceIf("multiplayer_insufficient", lacksFunds,
                        DialogueText.translatable(TRANSLATION_PREFIX + "choice.rest_multiplayer"),
                        choice -> choice.goTo("insufficient"))
                .choice("multiplayer_leave", DialogueText.translatable(TRANSLATION_PREFIX + "choice.leave"),
                        choice -> choice.close())
                .build());
    }

    /**
     * Makes the Lapilaz City receptionist entity type open this dialogue.
     */
    public static void bindNpcEntity() {
        DialogueRegistry.INSTANCE.bindEntity(CIVEntities.TRAINER_HOME_RECEPTIONIST_LAPILAZ_CITY.get(), DIALOGUE_ID);
    }

    /**
     * Funds are checked again here because the choice condition was evaluated when the menu was
     * shown, and the balance may have changed since. A pending stay returns early, so a repeated
     * choice cannot charge twice.
     */
    private static void beginOvernightStay(ServerPlayer player) {
        UUID playerId = player.getUUID();
        if (PENDING_STAYS.containsKey(playerId)) {
            return;
        }
        BigInteger balance = PlayerExtensionKt.getCobbleDollars(player);
        if (balance.compareTo(OVERNIGHT_PRICE) < 0) {
            return;
        }

        // Payment, the pending record and the packet happen together, after both guards pass.
        PlayerExtensionKt.setCobbleDollars(player, balance.subtract(OVERNIGHT_PRICE));
        PENDING_STAYS.put(
                playerId,
                new PendingStay(player.server.overworld().getGameTime() + TIME_ADVANCE_DELAY_TICKS, isStrictSingleplayer(player))
        );
        PacketDistributor.sendToPlayer(player, new InnSleepTransitionPacket());
    }

    public static void tickPlayer(ServerPlayer player) {
        PendingStay stay = PENDING_STAYS.get(player.getUUID());
        // Does nothing until the deadline. For example, paying at tick 1000 resolves on the first
        // tick call at game time 1040 or later.
        if (stay == null || player.server.overworld().getGameTime() < stay.deadline()) {
            return;
        }

        // The entry is removed before any effects run, so each stay resolves at most once.
        PENDING_STAYS.remove(player.getUUID());
        if (stay.advanceWorldTime()) {
            advanceToNextMorning(player.server);
        } else {
            CIVQuestDayWaitTimer.completeStartedWaits(player);
        }
        teleportToRandomRoom(player);
    }

    /**
     * Drops an unresolved stay. The fee already deducted is not returned here.
     */
    public static void cleanupPlayer(UUID playerId) {
        PENDING_STAYS.remove(playerId);
    }

    private static boolean hasOvernightFunds(ServerPlayer player) {
        return PlayerExtensionKt.getCobbleDollars(player).compareTo(OVERNIGHT_PRICE) >= 0;
    }

    private static boolean isStrictSingleplayer(ServerPlayer player) {
        MinecraftServer server = player.server;
        return server.isSingleplayer() && !server.isPublished() && server.getPlayerCount() == 1;
    }

    private static void advanceToNextMorning(MinecraftServer server) {
        long dayTime = server.overworld().getDayTime();
        // Moves forward to the next multiple of a day. For example, 30000 gives floorMod 6000,
        // adds 18000 and lands on 48000. A time that is already an exact multiple, such as 24000,
        // advances a full 24000.
        long addedDayTime = GAME_DAY_TICKS - Math.floorMod(dayTime, GAME_DAY_TICKS);
        server.overworld().setDayTime(dayTime + addedDayTime);
    }

    /**
     * Leaves the player in place and only logs if the Lapilaz City level cannot be loaded.
     */
    private static void teleportToRandomRoom(ServerPlayer player) {
        ServerLevel lapilazCity = player.server.getLevel(CIVDimensions.LAPILAZ_CITY_LEVEL_KEY);
        if (lapilazCity == null) {
            CIVCoreMod.LOGGER.warn("[TrainerHomeInn] Lapilaz City is unavailable for {}", player.getGameProfile().getName());
            return;
        }

        // Picks one of two fixed room positions with equal chance.
        BlockPos destination = player.getRandom().nextBoolean()
                ? WorldUtils.trainerHomeInnRoom1LapilazCity
                : WorldUtils.trainerHomeInnRoom2LapilazCity;
        // Adding 0.5 to X and Z centres the player on the block, and the current view rotation is
        // kept.
        player.teleportTo(
                lapilazCity,
                destination.getX() + 0.5,
                destination.getY(),
                destination.getZ() + 0.5,
                player.getYRot(),
                player.getXRot()
        );
    }

    /**
     * deadline is an overworld game time. advanceWorldTime selects time skip over completing the
     * player's own waits.
     */
    private record PendingStay(long deadline, boolean advanceWorldTime) {
    }
}
