/*
 * Registers the /civcore debug command tree, gated to game-master permission, and carries out each
 * subcommand against server-side state: reading and writing registered per-player data through
 * CIVPlayerDataManager, clearing a dimension's NPC-placed flag in CIVMainSavedData, writing a Hall
 * of Fame record, and sending client effect packets to the caller. Each handler sends a
 * translatable feedback message, then returns 1 on success or 0 on failure. The packet and record
 * tests work only when the command source is a player.
 */
package com.garlania.civ.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.garlania.civ.data.level.CIVHallOfFameSavedData;
import com.garlania.civ.data.level.CIVMainSavedData;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.network.HallOfFamePacket;
import com.garlania.civ.network.LevelCapUnlockedPacket;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.DimensionArgument;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "incandescentveritycore")
public final class CIVCoreCommands {

    /**
     * Offers the keys CIVPlayerDataManager reports as registered as tab completions for the
     * datakey argument of both setData and getData.
     */
    private static final SuggestionProvider<CommandSourceStack> DATA_KEY_SUGGESTIONS =
            (context, builder) -> SharedSuggestionProvider.suggest(CIVPlayerDataManager.getRegisteredDataKeys(), builder);

    /**
     * Value suggestions depend on the key already typed. The provider reads the datakey argument
     * from the context, which is present because this provider is attached only to the value node
     * that sits below datakey in buildSetDataCommand.
     */
    private static final SuggestionProvider<CommandSourceStack> DATA_VALUE_SUGGESTIONS =
            (context, builder) -> SharedSuggestionProvider.suggest(
                    CIVPlayerDataManager.getRegisteredDataValueSuggestions(StringArgumentType.getString(context, "datakey")),
                    builder
            );

    private CIVCoreCommands() {
    }

    /**
     * Runs when NeoForge fires RegisterCommandsEvent. The requires check sits on the debug
     * literal, so it covers every node beneath it, and a source without game-master permission can
     * neither see nor run any subcommand.
     */
    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        // level_cap_banner_test with no arguments sends a cap change from 80 to 100. With
        // arguments, both values must lie in 1 to 100, and nothing requires previous to be below
        // current, so 100 then 1 is accepted as typed.
        event.getDispatcher().register(Commands.literal("civcore")
                .then(Commands.literal("debug")
                        .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(buildSetDataCommand())
                        .then(buildGetDataCommand())
                        .then(Commands.literal("refreshnpc")
                                .then(Commands.argument("dimension", DimensionArgument.dimension())
                                        .executes(CIVCoreCommands::refreshNpcPlacement)))
                        .then(Commands.literal("hall_of_fame_record_test")
                                .executes(CIVCoreCommands::hallOfFameRecordTest))
                        .then(Commands.literal("hall_of_fame_effect_test")
                                .executes(CIVCoreCommands::hallOfFameEffectTest))
                        .then(Commands.literal("level_cap_banner_test")
                                .executes(context -> levelCapBannerTest(context, 80, 100))
                                .then(Commands.argument("previous", IntegerArgumentType.integer(1, 100))
                                        .then(Commands.argument("current", IntegerArgumentType.integer(1, 100))
                                                .executes(context -> levelCapBannerTest(
                                                        context,
                                                        IntegerArgumentType.getInteger(context, "previous"),
                                                        IntegerArgumentType.getInteger(context, "current")
                                                )))))));
    }

    /**
     * Builds setData <player> <datakey> <value>. Both strings are single-word arguments, so a
     * value containing spaces cannot be entered.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildSetDataCommand() {
        return Commands.literal("setData")
                .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("datakey", StringArgumentType.word())
                                .suggests(DATA_KEY_SUGGESTIONS)
                                .then(Commands.argument("value", StringArgumentType.word())
                                        .suggests(DATA_VALUE_SUGGESTIONS)
                                        .executes(CIVCoreCommands::setData))));
    }

    /**
     * Builds getData <player> <datakey>, sharing the key suggestions with setData.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildGetDataCommand() {
        return Commands.literal("getData")
                .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("datakey", StringArgumentType.word())
                                .suggests(DATA_KEY_SUGGESTIONS)
                                .executes(CIVCoreCommands::getData)));
    }

    /**
     * Passes the raw strings to setRegisteredData and maps its result to feedback. UNKNOWN_KEY
     * gets the unknown-key message, and any other non-SUCCESS result gets the invalid-value
     * message naming value and key. Only a success is sent with broadcasting enabled (the true
     * flag), so other operators also see the change.
     */
    private static int setData(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(context, "player");
        String dataKey = StringArgumentType.getString(context, "datakey");
        String value = StringArgumentType.getString(context, "value");

        CIVPlayerDataManager.DataSetResult result = CIVPlayerDataManager.setRegisteredData(player, dataKey, value);
        if (result != CIVPlayerDataManager.DataSetResult.SUCCESS) {
            if (result == CIVPlayerDataManager.DataSetResult.UNKNOWN_KEY) {
                context.getSource().sendFailure(Component.translatable(
                        "command.incandescentveritycore.debug.set_data.unknown_key",
                        dataKey
                ));
            } else {
                context.getSource().sendFailure(Component.translatable(
                        "command.incandescentveritycore.debug.set_data.invalid_value",
                        value,
                        dataKey
                ));
            }
            // The 0 return is the command result Brigadier reports, so callers such as command
            // blocks see the failure.
            return 0;
        }

        context.getSource().sendSuccess(() -> Component.translatable(
                "command.incandescentveritycore.debug.set_data.success",
                player.getDisplayName(),
                dataKey,
                value
        ), true);
        return 1;
    }

    /**
     * A null value from getRegisteredDataValue is treated as an unregistered key, so it reuses the
     * set_data unknown-key message. Unlike setData, a successful read is not broadcast (false
     * flag).
     */
    private static int getData(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(context, "player");
        String dataKey = StringArgumentType.getString(context, "datakey");
        String value = CIVPlayerDataManager.getRegisteredDataValue(player, dataKey);
        if (value == null) {
            context.getSource().sendFailure(Component.translatable(
                    "command.incandescentveritycore.debug.set_data.unknown_key",
                    dataKey
            ));
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.translatable(
                "command.incandescentveritycore.debug.get_data.success",
                player.getDisplayName(),
                dataKey,
                value
        ), false);
        return 1;
    }

    /**
     * Only sets the placed flag of the chosen dimension's main saved data back to false, then
     * reports the dimension id, for example minecraft:overworld.
     */
    private static int refreshNpcPlacement(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerLevel level = DimensionArgument.getDimension(context, "dimension");
        CIVMainSavedData.get(level).setNpcPlaced(level, false);
        context.getSource().sendSuccess(() -> Component.translatable(
                "command.incandescentveritycore.debug.refresh_npc.success",
                level.dimension().location().toString()
        ), true);
        return 1;
    }

    /**
     * Sends the caller a HallOfFamePacket built from the caller's own party, so the client effect
     * can be checked without recording anything. Console and command-block sources get the
     * player-only failure instead.
     */
    private static int hallOfFameEffectTest(CommandContext<CommandSourceStack> context) {
        if (context.getSource().getEntity() instanceof ServerPlayer player) {
            PacketDistributor.sendToPlayer(player, HallOfFamePacket.fromParty(player));
            context.getSource().sendSuccess(() -> Component.translatable(
                    "command.incandescentveritycore.debug.hall_of_fame.success"
            ), false);
            return 1;
        }

        context.getSource().sendFailure(Component.translatable(
                "command.incandescentveritycore.debug.hall_of_fame.player_only"
        ));
        return 0;
    }

    /**
     * Shared by both forms of level_cap_banner_test. It forwards the two caps unchanged in a
     * LevelCapUnlockedPacket to the calling player only, with no check beyond the argument bounds.
     */
    private static int levelCapBannerTest(CommandContext<CommandSourceStack> context, int previousCap, int currentCap) {
        if (context.getSource().getEntity() instanceof ServerPlayer player) {
            PacketDistributor.sendToPlayer(player, new LevelCapUnlockedPacket(previousCap, currentCap));
            context.getSource().sendSuccess(() -> Component.translatable(
                    "command.incandescentveritycore.debug.level_cap_banner.success",
                    previousCap,
                    currentCap
            ), false);
            return 1;
        }

        context.getSource().sendFailure(Component.translatable(
                "command.incandescentveritycore.debug.level_cap_banner.player_only"
        ));
        return 0;
    }

    /**
     * Writes a real record through recordChampion with replacement allowed, so an existing entry
     * is overwritten and the data is marked dirty. With replacement on, a false result can only
     * mean that neither the pending snapshot nor the live party held any Pokémon, which is why the
     * empty-party message is used.
     */
    private static int hallOfFameRecordTest(CommandContext<CommandSourceStack> context) {
        if (context.getSource().getEntity() instanceof ServerPlayer player) {
            if (!CIVHallOfFameSavedData.get(player.server).recordChampion(player, true)) {
                context.getSource().sendFailure(Component.translatable(
                        "command.incandescentveritycore.debug.hall_of_fame_record.empty_party"
                ));
                return 0;
            }
            context.getSource().sendSuccess(() -> Component.translatable(
                    "command.incandescentveritycore.debug.hall_of_fame_record.success"
            ), true);
            return 1;
        }

        context.getSource().sendFailure(Component.translatable(
                "command.incandescentveritycore.debug.hall_of_fame.player_only"
        ));
        return 0;
    }
}
