/*
 * Unlocks gameplay guides for players when they first meet the related content. Quest starts,
 * phase activations and phase completions grant the guide ids listed on the phase, limited to this
 * mod's namespace. Block clicks, entity interactions, dimension changes and battles against shiny
 * Pokemon grant single fixed guides. Item guides are granted in two ways: at once for a picked-up
 * or crafted stack, and through a full inventory scan every 20 ticks that stops early once nothing
 * is left to find. Both item paths share the same rules (the two SD cards, mega_showdown form
 * items and cobblesafari incenses), and every grant goes through CIVGuideUnlocks.
 */
package com.garlania.civ.guide;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.battles.BattleStartedEvent;
import com.cobblemon.mod.common.battles.actor.PokemonBattleActor;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.garlania.civ.item.CIVItems;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.arcadia.arc_quest.api.event.quest.QuestPhaseActivatedEvent;
import org.arcadia.arc_quest.api.event.quest.QuestPhaseCompletedEvent;
import org.arcadia.arc_quest.api.event.quest.QuestStartedEvent;
import org.arcadia.arc_quest.quest.api.PhaseDefinition;
import org.arcadia.arc_quest.quest.api.QuestDefinition;
import org.arcadia.arc_quest.quest.registry.QuestRegistry;

@EventBusSubscriber(modid = "incandescentveritycore")
public final class CIVGuideUnlockTriggers {
    /**
     * These are plain ids compared against registry keys, so a block or entity type that is not
     * registered never matches.
     */
    private static final ResourceLocation RAID_CRYSTAL_BLOCK = ResourceLocation.fromNamespaceAndPath("cobblemonraiddens", "raid_crystal_block");
    private static final ResourceLocation REWARD_BALLOON = ResourceLocation.fromNamespaceAndPath("cobblesafari", "balloon");
    private static final ResourceLocation SAFARI_REWARD_BALLOON = ResourceLocation.fromNamespaceAndPath("cobblesafari", "balloon_safari");
    /**
     * Any single special form item unlocks all five of these guides together, and
     * allFormGuidesUnlocked treats the group as locked while any one of them is still locked.
     */
    private static final List<String> FORM_CHANGE_GUIDES = List.of(
            "held_item_forms",
            "fusion_forms",
            "battle_forms",
            "field_forms",
            "after_battle_forms"
    );
    /**
     * These are exact paths in the mega_showdown namespace; isSpecialFormItem also matches the
     * suffixes _plate, _memory, _drive, _mask and _nectar.
     */
    private static final Set<String> SPECIAL_FORM_ITEM_PATHS = Set.of(
            "red_orb",
            "blue_orb",
            "adamant_crystal",
            "lustrous_globe",
            "griseous_core",
            "rusted_sword",
            "rusted_shield",
            "star_core",
            "dna_splicer",
            "n_solarizer",
            "n_lunarizer",
            "reins_of_unity",
            "adrenaline_orb",
            "deoxys_meteorite",
            "pika_case",
            "zygarde_cube",
            "zygarde_cell",
            "zygarde_core",
            "reveal_glass",
            "rotom_catalogue",
            "rotom_fan",
            "rotom_fridge",
            "rotom_mow",
            "rotom_oven",
            "rotom_washing_machine",
            "prison_bottle",
            "gracidea_flower"
    );
    /**
     * These cobblesafari paths grant shiny_incense rather than spawn_incense.
     */
    private static final Set<String> SHINY_INCENSE_PATHS = Set.of(
            "shinyincense",
            "greatshinyincense",
            "ultrashinyincense"
    );

    private CIVGuideUnlockTriggers() {}

    /**
     * Grants shiny_pokemon to every player in the battle if any Pokemon actor has a shiny entity;
     * actors of other kinds and actors with a null entity are skipped, and the loop stops at the
     * first shiny one.
     */
    public static void onBattleStarted(BattleStartedEvent.Post event) {
        boolean fightingShinyWildPokemon = false;
        for (BattleActor actor : event.getBattle().getActors()) {
            if (!(actor instanceof PokemonBattleActor pokemonActor)) {
                continue;
            }

            PokemonEntity entity = pokemonActor.getEntity();
            if (entity != null && entity.getPokemon().getShiny()) {
                fightingShinyWildPokemon = true;
                break;
            }
        }

        if (!fightingShinyWildPokemon) {
            return;
        }

        for (ServerPlayer player : event.getBattle().getPlayers()) {
            CIVGuideUnlocks.grant(player, "shiny_pokemon");
        }
    }

    @SubscribeEvent
    public static void onQuestStarted(QuestStartedEvent event) {
        // At quest start only the initial phase's enter guides are granted; later phases are
        // handled by onPhaseActivated.
        QuestDefinition quest = QuestRegistry.get(event.getQuestId());
        if (quest != null && quest.getInitialPhase() != null) {
            unlockPhaseGuides(event.getPlayer(), quest.getInitialPhase().getGuidesToGrantOnEnter());
        }
    }

    @SubscribeEvent
    public static void onPhaseActivated(QuestPhaseActivatedEvent event) {
        // Both phase handlers resolve the phase through the quest registry; an unknown quest or
        // phase gives null, and then nothing is granted.
        PhaseDefinition phase = resolvePhase(event.getQuestId(), event.getToPhaseId());
        if (phase != null) {
            unlockPhaseGuides(event.getPlayer(), phase.getGuidesToGrantOnEnter());
        }
    }

    @SubscribeEvent
    public static void onPhaseCompleted(QuestPhaseCompletedEvent event) {
        PhaseDefinition phase = resolvePhase(event.getQuestId(), event.getPhaseId());
        if (phase != null) {
            unlockPhaseGuides(event.getPlayer(), phase.getGuidesToGrantOnComplete());
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // This runs on every move into the overworld, not only the first, so grant is called each
        // time.
        if (event.getEntity() instanceof ServerPlayer player && Level.OVERWORLD.equals(event.getTo())) {
            CIVGuideUnlocks.grant(player, "structure_refresh");
        }
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Interact events fire once for each hand, so keeping only the main hand avoids a second
        // grant attempt from the off-hand event; client-side players fail the ServerPlayer check.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }

        ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(event.getLevel().getBlockState(event.getPos()).getBlock());
        if (RAID_CRYSTAL_BLOCK.equals(blockId)) {
            CIVGuideUnlocks.grant(player, "raid_dens");
        }
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }

        Entity target = event.getTarget();
        // The alpha flag is read from the Pokemon's persistent data, where a missing key reads as
        // false.
        if (target instanceof PokemonEntity pokemon && pokemon.getPokemon().getPersistentData().getBoolean("IS_ALPHA")) {
            CIVGuideUnlocks.grant(player, "alpha_pokemon");
        }

        ResourceLocation entityTypeId = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        if (REWARD_BALLOON.equals(entityTypeId) || SAFARI_REWARD_BALLOON.equals(entityTypeId)) {
            CIVGuideUnlocks.grant(player, "reward_balloons");
        }
    }

    @SubscribeEvent
    public static void onItemPickup(ItemEntityPickupEvent.Post event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            // The original stack is used because the stack left on the item entity can be empty
            // after a full pickup.
            grantGuidesForNewStack(player, event.getOriginalStack());
        }
    }

    @SubscribeEvent
    public static void onItemCrafted(PlayerEvent.ItemCraftedEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            grantGuidesForNewStack(player, event.getCrafting());
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Throttles the inventory scan to once every 20 ticks of the player's own tick counter;
        // pickup and crafting grant at once, and this scan also catches items that reach the
        // inventory without those events.
        if (player.tickCount % 20 != 0) {
            return;
        }
        
        checkGuideItems(player);
    }

    private static void checkGuideItems(ServerPlayer player) {
        // Each flag is true only while its guide is still locked; if all five are false, the scan
        // is skipped entirely.
        boolean needsPokemonNavigator = !CIVGuideUnlocks.isUnlocked(player, "pokemon_navigator");
        boolean needsFishingNavigator = !CIVGuideUnlocks.isUnlocked(player, "fishing_navigator");
        boolean needsFormGuides = !allFormGuidesUnlocked(player);
        boolean needsSpawnIncense = !CIVGuideUnlocks.isUnlocked(player, "spawn_incense");
        boolean needsShinyIncense = !CIVGuideUnlocks.isUnlocked(player, "shiny_incense");
        if (!needsPokemonNavigator && !needsFishingNavigator && !needsFormGuides && !needsSpawnIncense && !needsShinyIncense) {
            return;
        }

        // Matches are collected and granted in one call at the end; the set keeps the order in
        // which they were found and drops duplicates.
        LinkedHashSet<String> guidesToGrant = new LinkedHashSet<>();
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty()) {
                continue;
            }

            if (needsPokemonNavigator && stack.is(CIVItems.POKEMON_TRACKER_APP_SD_CARD.get())) {
                guidesToGrant.add("pokemon_navigator");
                // Clearing the flag stops later slots from matching the same guide again and feeds
                // the early exit below.
                needsPokemonNavigator = false;
            }
            if (needsFishingNavigator && stack.is(CIVItems.FISHING_NAVIGATOR_APP_SD_CARD.get())) {
                guidesToGrant.add("fishing_navigator");
                needsFishingNavigator = false;
            }

            ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
            if (needsFormGuides && isSpecialFormItem(itemId)) {
                guidesToGrant.addAll(FORM_CHANGE_GUIDES);
                needsFormGuides = false;
            }
            if ("cobblesafari".equals(itemId.getNamespace())) {
                String path = itemId.getPath();
                // Shiny incenses are tested first because their paths also end in incense; without
                // the else branch they would also grant spawn_incense.
                if (SHINY_INCENSE_PATHS.contains(path)) {
                    if (needsShinyIncense) {
                        guidesToGrant.add("shiny_incense");
                        needsShinyIncense = false;
                    }
                } else if (needsSpawnIncense && isEncounterIncense(path)) {
                    guidesToGrant.add("spawn_incense");
                    needsSpawnIncense = false;
                }
            }

            // Stops the slot loop once every guide has been found in this scan or was already
            // unlocked.
            if (!needsPokemonNavigator
                    && !needsFishingNavigator
                    && !needsFormGuides
                    && !needsSpawnIncense
                    && !needsShinyIncense) {
                break;
            }
        }

        if (!guidesToGrant.isEmpty()) {
            CIVGuideUnlocks.grant(player, guidesToGrant.toArray(String[]::new));
        }
    }

    private static boolean allFormGuidesUnlocked(ServerPlayer player) {
        for (String guide : FORM_CHANGE_GUIDES) {
            if (!CIVGuideUnlocks.isUnlocked(player, guide)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies the same item rules as checkGuideItems to one newly gained stack, but does not
     * consult the player's current unlocks, so every match is passed to grant even when the guide
     * is already unlocked.
     */
    private static void grantGuidesForNewStack(ServerPlayer player, ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return;
        }

        LinkedHashSet<String> guidesToGrant = new LinkedHashSet<>();
        if (stack.is(CIVItems.POKEMON_TRACKER_APP_SD_CARD.get())) {
            guidesToGrant.add("pokemon_navigator");
        }
        if (stack.is(CIVItems.FISHING_NAVIGATOR_APP_SD_CARD.get())) {
            guidesToGrant.add("fishing_navigator");
        }

        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // One stack can add all five form guides at once.
        if (isSpecialFormItem(itemId)) {
            guidesToGrant.addAll(FORM_CHANGE_GUIDES);
        }
        if ("cobblesafari".equals(itemId.getNamespace())) {
            String path = itemId.getPath();
            if (SHINY_INCENSE_PATHS.contains(path)) {
                guidesToGrant.add("shiny_incense");
            } else if (isEncounterIncense(path)) {
                guidesToGrant.add("spawn_incense");
            }
        }

        if (!guidesToGrant.isEmpty()) {
            CIVGuideUnlocks.grant(player, guidesToGrant.toArray(String[]::new));
        }
    }

    private static boolean isSpecialFormItem(ResourceLocation itemId) {
        // For example, mega_showdown:flame_plate matches by suffix, while an item ending in _plate
        // from another namespace is rejected here.
        if (!"mega_showdown".equals(itemId.getNamespace())) {
            return false;
        }

        String path = itemId.getPath();
        return SPECIAL_FORM_ITEM_PATHS.contains(path)
                || path.endsWith("_plate")
                || path.endsWith("_memory")
                || path.endsWith("_drive")
                || path.endsWith("_mask")
                || path.endsWith("_nectar");
    }

    private static boolean isEncounterIncense(String path) {
        // Matches any path ending in incense, any path starting with perfume_, and repel; callers
        // have already checked the cobblesafari namespace and ruled out shiny incenses.
        return path.endsWith("incense")
                || path.startsWith("perfume_")
                || path.equals("repel");
    }

    private static PhaseDefinition resolvePhase(ResourceLocation questId, String phaseId) {
        QuestDefinition quest = QuestRegistry.get(questId);
        // A missing quest and a missing phase both come back as null.
        return quest == null ? null : quest.getPhase(phaseId);
    }

    private static void unlockPhaseGuides(ServerPlayer player, List<ResourceLocation> guideIds) {
        if (guideIds == null || guideIds.isEmpty()) {
            return;
        }
        // Guide ids from other namespaces are dropped, so a quest phase can list guides that this
        // class never grants.
        CIVGuideUnlocks.grantAll(player, guideIds.stream()
                .filter(id -> "incandescentveritycore".equals(id.getNamespace()))
                .toList());
    }

}
