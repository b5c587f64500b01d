/*
 * Applies rules to living entities. Scene Pokémon are shielded from damage and from fire, freezing
 * and drowning. Dream-dimension Jirachi are kept from duplicating, and wild Pokémon there are made
 * uncatchable. Temporary story trainers are handed to a cleanup check on every tick. Entity types
 * that the config marks as blocked are kept out at three points: joining a level, the spawn
 * position check and the potential spawn list. Each of these paths can report what it stopped
 * through notifyDebugBlock when its own debug flag is on.
 */
package com.garlania.civ.events;

import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.garlania.civ.CIVConfig;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.util.cobblemon.CobblemonPokemonUtils;
import com.garlania.civ.util.cobblemon.StoryTrainerUtils;
import com.garlania.civ.worldgen.CIVDimensions;
import com.garlania.civ.worldgen.CIVJirachiDreamDeployment;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import java.util.ArrayList;

@EventBusSubscriber(modid = "incandescentveritycore")
public class LivingEntityEvents {

    @SubscribeEvent
    public static void onScenePokemonDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof PokemonEntity pokemon) {
            // Fall damage is cancelled for every Pokémon, owned or wild; all other damage is
            // cancelled only for non-interactive scene Pokémon.
            if (event.getSource().is(DamageTypes.FALL) || CobblemonPokemonUtils.isNonInteractiveScenePokemon(pokemon)) {
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent
    public static void onScenePokemonTick(EntityTickEvent.Post event) {
        if (event.getEntity() instanceof NPCEntity trainer) {
            // Runs after each NPC tick, and the utility decides whether this trainer is temporary
            // and inactive enough to discard.
            StoryTrainerUtils.discardInactiveTemporaryTrainer(trainer);
        }
        if (event.getEntity() instanceof PokemonEntity pokemon && CobblemonPokemonUtils.isNonInteractiveScenePokemon(pokemon)) {
            // These are reset after every tick, so scene Pokémon never stay on fire, frozen or
            // short of air, even between damage events.
            pokemon.clearFire();
            pokemon.setTicksFrozen(0);
            pokemon.setAirSupply(pokemon.getMaxAirSupply());
        }
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) {
            return;
        }
        // Non-living entities leave here, so a blocked non-living type is never cancelled by this
        // handler.
        if (!(event.getEntity() instanceof LivingEntity)) {
            return;
        }
        // A dream Jirachi that joins while another is already there stays out, so saved ones do
        // not pile up beside the fallback spawned before their chunks' entities loaded.
        if (event.getEntity() instanceof PokemonEntity pokemon
                && CIVJirachiDreamDeployment.isDuplicateDreamJirachi(pokemon, event.getLevel())) {
            event.setCanceled(true);
            return;
        }
        if (event.getEntity() instanceof PokemonEntity pokemon) {
            // Legendary template preparation runs for every Pokémon that passes the duplicate
            // check, while the non-interactive setup runs only for scene ones.
            CobblemonPokemonUtils.prepareLegendaryTemplateScenePokemon(pokemon);
            if (CobblemonPokemonUtils.isNonInteractiveScenePokemon(pokemon)) {
                CobblemonPokemonUtils.prepareNonInteractiveScenePokemon(pokemon);
            }
        }
        // Only unowned Pokémon in the Jirachi dream dimension are made uncatchable; a Pokémon with
        // an owner UUID is left as is.
        if (event.getEntity() instanceof PokemonEntity pokemon
                && CIVDimensions.JIRACHI_DREAM_LEVEL_KEY.equals(event.getLevel().dimension())
                && pokemon.getPokemon().getOwnerUUID() == null) {
            CIVJirachiDreamDeployment.makeUncatchable(pokemon);
        }
        // The block check comes after the preparation steps, so a blocked Pokémon has already been
        // prepared by the time its join is cancelled.
        if (CIVConfig.shouldBlock(event.getEntity().getType())) {
            event.setCanceled(true);
            if (CIVConfig.isDebugJoinLevelEnabled()) {
                notifyDebugBlock(event.getEntity().getType(), event.getEntity().blockPosition().toString(), "joining level");
            }
        }
    }

    @SubscribeEvent
    public static void onMobSpawnCheck(MobSpawnEvent.PositionCheck event) {
        if (event.getLevel().isClientSide()) {
            return;
        }
        if (CIVConfig.shouldBlock(event.getEntity().getType())) {
            // FAIL rejects this spawn position for the mob, whatever the usual spawn rules would
            // decide.
            event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
            if (CIVConfig.isDebugNaturalSpawnEnabled()) {
                notifyDebugBlock(event.getEntity().getType(), event.getEntity().blockPosition().toString(), "natural spawning");
            }
        }
    }

    @SubscribeEvent
    public static void onPotentialSpawns(LevelEvent.PotentialSpawns event) {
        if (event.getLevel().isClientSide()) {
            return;
        }
        // Iterate over a copy, since entries are removed from the backing list
        for (MobSpawnSettings.SpawnerData data : new ArrayList<>(event.getSpawnerDataList())) {
            if (CIVConfig.shouldBlock(data.type)) {
                // Each removed entry sends its own debug notice, so one event can report several
                // types, each tagged with the mob category's name.
                event.removeSpawnerData(data);
                if (CIVConfig.isDebugPotentialSpawnsEnabled()) {
                    notifyDebugBlock(data.type, event.getPos().toString(), "potential spawns (" + event.getMobCategory().getName() + ")");
                }
            }
        }
    }

    private static void notifyDebugBlock(EntityType<?> type, String pos, String reason) {
        // The registry key gives the namespaced entity id that appears in both the log line and
        // the chat message.
        String entityId = BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
        CIVCoreMod.LOGGER.info("[CIV-Debug] Blocked {} from {} at {}", entityId, reason, pos);
        Component msg = Component.literal("[CIV-Debug] ").append(
                Component.literal("Blocked " + entityId + " from " + reason + " at " + pos)
                        .withStyle(ChatFormatting.GRAY)
        );
        // The server is null when none is running; in that case the notice goes only to the log.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                // Only players at gamemaster permission level or above receive the chat copy.
                if (player.hasPermissions(Commands.LEVEL_GAMEMASTERS)) {
                    player.sendSystemMessage(msg);
                }
            }
        }
    }
}
