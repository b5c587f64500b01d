/*
 * Operator commands under /evpool read and change a player's point pool and edit party Pokémon EVs
 * directly. Pool edits go through EvPool and are saved and synced. EV edits write straight to the
 * Pokémon within the per-stat and total caps and leave the pool untouched. Each executor returns
 * either the resulting value or a 1/0 success count as the command result.
 */
package syvinia.minecraft.mod.cobbleeffortvr.server;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.pokemon.EVs;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.architectury.event.events.common.CommandRegistrationEvent;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

import syvinia.minecraft.mod.cobbleeffortvr.pool.EvPool;
import syvinia.minecraft.mod.cobbleeffortvr.pool.EvPoolExtension;
import syvinia.minecraft.mod.cobbleeffortvr.pool.EvStats;

public final class EvPoolCommands {

    /**
     * Command spellings of the stats, parallel to EvStats.ORDER and EvStats.LANG_KEYS, so one
     * index picks both the Stat and its display name.
     */
    private static final String[] STAT_KEYS = {"hp", "atk", "def", "speed", "spdef", "spatk"};

    private EvPoolCommands() {}

    public static void register() {
        // Registration waits for the command event, which hands over the dispatcher; the other two
        // event arguments are unused.
        CommandRegistrationEvent.EVENT.register((dispatcher, registryAccess, selection) -> registerCommands(dispatcher));
    }

    private static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // get, add, set and clear act on the pool, and clear reuses poolSet with 0. evs set, add
        // and clear act on one party slot; evs clear without a stat runs evsClearAll, and with a
        // stat runs evsClearOne. Permission level 2 gates the whole tree. The stat argument is a
        // free word with suggestions only, so any spelling reaches getStatIndex, which rejects
        // unknown ones.
        dispatcher.register(
            Commands.literal("evpool")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("get")
                    .then(Commands.argument("player", EntityArgument.player())
                        .executes(EvPoolCommands::poolGet)))
                .then(Commands.literal("add")
                    .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("amount", IntegerArgumentType.integer(-1_000_000, 1_000_000))
                            .executes(EvPoolCommands::poolAdd))))
                .then(Commands.literal("set")
                    .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("amount", IntegerArgumentType.integer(0, 1_000_000))
                            .executes(ctx -> poolSet(ctx, IntegerArgumentType.getInteger(ctx, "amount"))))))
                .then(Commands.literal("clear")
                    .then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> poolSet(ctx, 0))))
                .then(Commands.literal("evs")
                    .then(Commands.literal("set")
                        .then(Commands.argument("player", EntityArgument.player())
                            .then(Commands.argument("slot", IntegerArgumentType.integer(1, 6))
                                .then(Commands.argument("stat", StringArgumentType.word())
                                    .suggests((ctx, builder) ->
                                            SharedSuggestionProvider.suggest(STAT_KEYS, builder))
                                    .then(Commands.argument("amount", IntegerArgumentType.integer(0, EvStats.MAX_STAT))
                                        .executes(ctx -> evsModify(ctx, false)))))))
                    .then(Commands.literal("add")
                        .then(Commands.argument("player", EntityArgument.player())
                            .then(Commands.argument("slot", IntegerArgumentType.integer(1, 6))
                                .then(Commands.argument("stat", StringArgumentType.word())
                                    .suggests((ctx, builder) ->
                                            SharedSuggestionProvider.suggest(STAT_KEYS, builder))
                                    .then(Commands.argument("amount", IntegerArgumentType.integer(-EvStats.MAX_STAT, EvStats.MAX_STAT))
                                        .executes(ctx -> evsModify(ctx, true)))))))
                    .then(Commands.literal("clear")
                        .then(Commands.argument("player", EntityArgument.player())
                            .then(Commands.argument("slot", IntegerArgumentType.integer(1, 6))
                                .executes(EvPoolCommands::evsClearAll)
                                .then(Commands.argument("stat", StringArgumentType.word())
                                    .suggests((ctx, builder) ->
                                            SharedSuggestionProvider.suggest(STAT_KEYS, builder))
                                    .executes(EvPoolCommands::evsClearOne)))))));
    }

    /**
     * Reports the pool without changing it; the point count is also the command's return value.
     */
    private static int poolGet(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        int points = EvPool.getPoints(player);
        // The true flag on sendSuccess lets the feedback also be broadcast to other operators.
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "cobbleeffortvr.cmd.pool", player.getDisplayName(), points), true);
        return points;
    }

    private static int poolAdd(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        int amount = IntegerArgumentType.getInteger(ctx, "amount");
        EvPoolExtension pool = EvPool.get(player);
        // amount may be negative, and setPoints clamps the sum at zero: a pool of 30 with amount
        // -50 ends at 0, and the command reports 0.
        pool.setPoints(pool.getPoints() + amount);
        EvPool.saveAndSync(player);
        // Read back after the clamp, so the message and return value show the stored total rather
        // than the requested sum.
        int points = pool.getPoints();
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "cobbleeffortvr.cmd.pool", player.getDisplayName(), points), true);
        return points;
    }

    private static int poolSet(CommandContext<CommandSourceStack> ctx, int amount)
            throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        EvPoolExtension pool = EvPool.get(player);
        // amount is 0 for clear and 0..1,000,000 for set, so no clamping takes effect here.
        pool.setPoints(amount);
        EvPool.saveAndSync(player);
        int points = pool.getPoints();
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "cobbleeffortvr.cmd.pool", player.getDisplayName(), points), true);
        return points;
    }

    /**
     * Resolves the target party Pokémon for an evs command, or returns null after sending a
     * failure message. The {@code slot} argument is 1-indexed.
     */
    private static Pokemon getPartyPokemon(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        // The slot argument is limited to 1..6, so slot - 1 gives a party index of 0..5.
        int slot = IntegerArgumentType.getInteger(ctx, "slot");
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        Pokemon pokemon = party.get(slot - 1);
        // An empty slot yields null; the failure message is sent here, so callers only need to
        // return 0.
        if (pokemon == null) {
            ctx.getSource().sendFailure(Component.translatable("cobbleeffortvr.cmd.noslot", slot));
        }
        return pokemon;
    }

    private static int getStatIndex(CommandContext<CommandSourceStack> ctx) {
        // Lowercasing lets input such as "HP" or "SpAtk" match the lowercase keys.
        String key = StringArgumentType.getString(ctx, "stat").toLowerCase();
        for (int i = 0; i < STAT_KEYS.length; i++) {
            if (STAT_KEYS[i].equals(key)) return i;
        }
        ctx.getSource().sendFailure(Component.translatable(
                "cobbleeffortvr.cmd.badstat", key, String.join(", ", STAT_KEYS)));
        // -1 means the failure message has already been sent.
        return -1;
    }

    private static int evsModify(CommandContext<CommandSourceStack> ctx, boolean relative)
            throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        Pokemon pokemon = getPartyPokemon(ctx, player);
        if (pokemon == null) return 0;
        int statIndex = getStatIndex(ctx);
        if (statIndex < 0) return 0;

        Stat stat = EvStats.ORDER[statIndex];
        EVs evs = pokemon.getEvs();
        int current = evs.getOrDefault(stat);
        int amount = IntegerArgumentType.getInteger(ctx, "amount");
        // Relative mode adds to the current value; absolute mode replaces it.
        int desired = relative ? current + amount : amount;

        // Admin edits bypass the pool; only the per-stat cap and total cap apply.
        int maxByTotal = current + (EvStats.MAX_TOTAL - evs.total());
        // Example: total 500, current 100, add 150 gives desired 250 and maxByTotal 110, so result
        // is min(252, 110) = 110. Adding -150 instead gives desired -50, which clamps to 0.
        int result = Mth.clamp(desired, 0, Math.min(EvStats.MAX_STAT, maxByTotal));
        evs.set(stat, result);

        ctx.getSource().sendSuccess(() -> Component.translatable(
                "cobbleeffortvr.cmd.evs", player.getDisplayName(), pokemon.getDisplayName(false),
                Component.translatable(EvStats.LANG_KEYS[statIndex]), result), true);
        // The stored stat value is returned, so a result of 0 makes the command result 0.
        return result;
    }

    private static int evsClearOne(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        Pokemon pokemon = getPartyPokemon(ctx, player);
        if (pokemon == null) return 0;
        int statIndex = getStatIndex(ctx);
        if (statIndex < 0) return 0;

        // Only the chosen stat is zeroed; the other five keep their values and no points return to
        // the pool.
        pokemon.getEvs().set(EvStats.ORDER[statIndex], 0);
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "cobbleeffortvr.cmd.evs", player.getDisplayName(), pokemon.getDisplayName(false),
                Component.translatable(EvStats.LANG_KEYS[statIndex]), 0), true);
        // Returns 1 on success, whatever the stat's former value.
        return 1;
    }

    private static int evsClearAll(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        Pokemon pokemon = getPartyPokemon(ctx, player);
        if (pokemon == null) return 0;

        // Zeroes each stat in EvStats.ORDER with one set call per stat.
        for (Stat stat : EvStats.ORDER) {
            pokemon.getEvs().set(stat, 0);
        }
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "cobbleeffortvr.cmd.evs.cleared", player.getDisplayName(), pokemon.getDisplayName(false)), true);
        return 1;
    }
}
