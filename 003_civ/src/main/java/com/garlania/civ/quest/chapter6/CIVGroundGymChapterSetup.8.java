package com.garlania.civ.quest.chapter6;

import com.cobblemon.mod.common.battles.actor.PokemonBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.merchant.CIVMerchantEntity;
import com.garlania.civ.quest.CIVQuestTracking;
import com.garlania.civ.util.cobblemon.CobblemonPokemonUtils;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.arcadia.arc_quest.quest.data.QuestRuntimeData;
import org.arcadia.arc_quest.questmarker.api.MarkActivations;
import org.arcadia.arc_quest.questmarker.api.MarkSpec;
import org.arcadia.arc_quest.questmarker.api.MarkableObject;
import org.arcadia.arc_quest.questmarker.api.QuestMarkerType;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

public final class CIVGroundGymChapterSetup {
    public static final String GROUND_GYM_CHAPTER_QUEST = id("chapter6_ground_gym");

    private static final ResourceLocation MASTER_BALL = ResourceLocation.fromNamespaceAndPath("cobblemon", "master_ball");
    private static final ResourceLocation MEW_SPECIES = ResourceLocation.fromNamespaceAndPath("cobblemon", "mew");
    private static final TagKey<Structure> FINAL_ISLAND_TAG = TagKey.create(Registries.STRUCTURE, FINAL_ISLAND);

    /**
     * Keyed by player UUID, so each player has at most one pending dialogue transition. A
     * concurrent map allows access from more than one thread.
     */
    private static final Map<UUID, PendingDialogue> PENDING_DIALOGUES = new ConcurrentHashMap<>();

    private enum DialogueTarget {
        DOCTOR_3, XIAO_YAO_4, XIAO_YAO_8, XIAO_YAO_9, DOCTOR_6, XIAO_YAO_10, LEADER
    }

    /**
     * Returns true when the ball was already given or was just given. It returns false only when
     * the item id is not registered, and then it leaves the flag unset so a later call can try
     * again.
     */
    private static boolean giveMasterBallOnce(ServerPlayer player) {
        if (CIVPlayerDataManager.receivedGroundChapterMasterBall.get(player)) {
            return true;
        }

        Item item = BuiltInRegistries.ITEM.get(MASTER_BALL);
        if (item == Items.AIR) {
            CIVCoreMod.LOGGER.error("[GroundGym] Master Ball is unavailable: {}", MASTER_BALL);
            return false;
        }

        ItemStack stack = new ItemStack(item);
        // If the inventory cannot take it all, the remainder is dropped at the player's feet
        // rather than lost.
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
        // The flag is set only after the item is handed out, and it prevents a second ball on
        // later calls.
        CIVPlayerDataManager.receivedGroundChapterMasterBall.markTrue(player);
        return true;
    }

    /**
     * Takes exactly one item from the first matching slot. Returns false when the id is
     * unregistered or the player holds none.
     */
    private static boolean removeOneItem(ServerPlayer player, ResourceLocation itemId) {
        Item item = BuiltInRegistries.ITEM.get(itemId);
        if (item == Items.AIR) {
            return false;
        }

        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.is(item)) {
                continue;
            }
            stack.shrink(1);
            player.getInventory().setChanged();
            // Syncs the changed slot to the client.
            player.inventoryMenu.broadcastChanges();
            return true;
        }

        return false;
    }

    private static boolean isItem(ItemStack stack, ResourceLocation itemId) {
        Item item = BuiltInRegistries.ITEM.get(itemId);
        // The AIR check stops an unregistered id from matching empty stacks.
        return item != Items.AIR && stack.is(item);
    }

    private static List<PokemonEntity> findMewNear(ServerPlayer player, BlockPos centerPos, double radius) {
        Vec3 center = centerPos.getCenter();
        // The search box is a cube of side 2 * radius around the block centre, not a sphere. For
        // example, a radius of 8 gives a 16-block cube.
        return player.serverLevel().getEntitiesOfClass(
                PokemonEntity.class,
                AABB.ofSize(center, radius * 2.0, radius * 2.0, radius * 2.0),
                entity -> isMew(entity.getPokemon())
        );
    }

    private static boolean isMew(Pokemon pokemon) {
        return pokemon != null
                && pokemon.getSpecies() != null
                && MEW_SPECIES.equals(pokemon.getSpecies().getResourceIdentifier());
    }

    /**
     * The owner is recorded twice. The forced aspect travels with the Pokemon into battle, where
     * findStoryMew reads it, and the persistent tag stays on the entity. The Mew is also pinned in
     * place and kept from despawning.
     */
    private static void markMewOwner(PokemonEntity mew, UUID owner) {
        CobblemonPokemonUtils.addForcedAspect(mew.getPokemon(), "civ_ground_chapter_mew_owner_" + owner);
        // Re-setting the Pokemon and the ASPECTS data pushes the new aspect to tracking clients.
        mew.setPokemon(mew.getPokemon());
        mew.getEntityData().set(PokemonEntity.Companion.getASPECTS(), Set.copyOf(mew.getPokemon().getAspects()));
        mew.getPersistentData().putUUID("civ_ground_chapter_mew_owner", owner);
        AttributeInstance movementSpeed = mew.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movementSpeed != null) {
            mew.getPersistentData().putDouble(
                    "civ_ground_chapter_mew_original_movement_speed",
                    movementSpeed.getBaseValue()
            );
            // The original base speed is saved first so restoreMewMovementSpeed can undo this.
            movementSpeed.setBaseValue(0.0D);
        }
        mew.setPersistenceRequired();
    }

    /**
     * The entity tag wins, and the aspect is used only as a fallback.
     */
    private static Optional<UUID> getMewOwner(PokemonEntity mew) {
        if (mew.getPersistentData().hasUUID("civ_ground_chapter_mew_owner")) {
            return Optional.of(mew.getPersistentData().getUUID("civ_ground_chapter_mew_owner"));
        }

        return getMewOwner(mew.getPokemon());
    }

    private static Optional<UUID> getMewOwner(Pokemon pokemon) {
        if (pokemon == null) {
            return Optional.empty();
        }

        // Returns the first aspect with the prefix whose suffix parses as a UUID. Malformed
        // suffixes are skipped.
        for (String aspect : pokemon.getForcedAspects()) {
            if (!aspect.startsWith("civ_ground_chapter_mew_owner_")) {
                continue;
            }
            try {
                return Optional.of(UUID.fromString(aspect.substring("civ_ground_chapter_mew_owner_".length())));
            } catch (IllegalArgumentException ignored) {
            }
        }

        return Optional.empty();
    }

    /**
     * Either argument may be null. The aspects are rewritten only when an owner aspect was
     * actually removed.
     */
    private static void clearMewOwner(Pokemon pokemon, PokemonEntity entity) {
        if (pokemon != null) {
            Set<String> aspects = new HashSet<>(pokemon.getForcedAspects());
            if (aspects.removeIf(aspect -> aspect.startsWith("civ_ground_chapter_mew_owner_"))) {
                pokemon.setForcedAspects(Set.copyOf(aspects));
                pokemon.updateAspects();
            }
        }

        if (entity != null) {
            restoreMewMovementSpeed(entity);
            entity.getPersistentData().remove("civ_ground_chapter_mew_owner");
            entity.setPokemon(entity.getPokemon());
            // Resyncs aspects to clients after the owner aspect is dropped.
            entity.getEntityData().set(PokemonEntity.Companion.getASPECTS(), Set.copyOf(entity.getPokemon().getAspects()));
        }
    }

    private static void restoreMewMovementSpeed(PokemonEntity entity) {
        // This is a no-op when no speed was saved. The key is removed afterwards, so repeated
        // calls leave the speed alone.
        if (!entity.getPersistentData().contains("civ_ground_chapter_mew_original_movement_speed")) {
            return;
        }

        AttributeInstance movementSpeed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movementSpeed != null) {
            movementSpeed.setBaseValue(entity.getPersistentData().getDouble("civ_ground_chapter_mew_original_movement_speed"));
        }
        entity.getPersistentData().remove("civ_ground_chapter_mew_original_movement_speed");
    }

    /**
     * Only a Mew that carries an owner aspect counts. Returns null when no wild actor holds one.
     */
    private static StoryMewBattle findStoryMew(Iterable<?> actors) {
        for (Object actor : actors) {
            if (!(actor instanceof PokemonBattleActor wildActor)) {
                continue;
            }
            BattlePokemon battlePokemon = wildActor.getPokemon();
            Pokemon pokemon = battlePokemon.getOriginalPokemon();
            Optional<UUID> owner = getMewOwner(pokemon);
            if (isMew(pokemon) && owner.isPresent()) {
                return new StoryMewBattle(owner.get(), pokemon, battlePokemon.getEntity());
            }
        }
        return null;
    }

    /**
     * Matches any Mew, so the owner in the result may be null. Returns null when no Mew is in the
     * battle.
     */
    private static StoryMewBattle findMewBattle(Iterable<?> actors) {
        for (Object actor : actors) {
            if (!(actor instanceof PokemonBattleActor wildActor)) {
                continue;
            }
            BattlePokemon battlePokemon = wildActor.getPokemon();
            Pokemon pokemon = battlePokemon.getOriginalPokemon();
            if (!isMew(pokemon)) {
                continue;
            }
            return new StoryMewBattle(getMewOwner(pokemon).orElse(null), pokemon, battlePokemon.getEntity());
        }
        return null;
    }

    public static boolean isPhaseActive(ServerPlayer player, String phase) {
        // Returns false unless the chapter quest can progress and the phase is active on it.
        if (!CIVQuestTracking.canProgress(player, GROUND_GYM_CHAPTER_QUEST)) {
            return false;
        }
        QuestRuntimeData quest = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(GROUND_GYM_CHAPTER_QUEST);
        return quest != null && quest.isPhaseActive(phase);
    }

    public static boolean isDialogueTransitionPending(ServerPlayer player) {
        return PENDING_DIALOGUES.containsKey(player.getUUID());
    }

    // Delay grows with the number of Han characters, at least one second
    private static int delayFor(String text) {
        long hanCharacters = text.codePoints()
                .filter(codePoint -> Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN)
                .count();
        // For example, 12 Han characters give 2400 ms, and 3 give 600, which is raised to 1000.
        // toIntExact throws if the product exceeds int range.
        return Math.max(1000, Math.toIntExact(hanCharacters * 200L));
    }

    private static MarkSpec marker(String label, ResourceKey<Level> dimension, BlockPos pos) {
        // The marker floats two blocks above the given block.
        return MarkSpec.of(label, new MarkableObject.DimensionPos(dimension, pos.getX(), pos.getY() + 2, pos.getZ()));
    }

    private static MarkSpec finalIslandMarker() {
        return new MarkSpec(
                "marker.incandescentveritycore.ground_gym.2ba6fb0e6f0e",
                new MarkableObject.StructureNearest(FINAL_ISLAND_TAG, 100, 235),
                MarkActivations.always(),
                MarkActivations.never(),
                QuestMarkerType.LOCATION,
                20,
                40000,
                200,
                false,
                false,
                Map.of()
        );
    }

    private static ResourceLocation historyImage(String phaseId) {
        return ResourceLocation.fromNamespaceAndPath(
                "incandescentveritycore",
                "textures/quest/history_image/main/chapter6_ground_gym/" + phaseId + ".png"
        );
    }

    private static ResourceLocation resource(String path) {
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore", path);
    }

    private static String id(String path) {
        return "incandescentveritycore:" + path;
    }

    private static String dialogueId(String path) {
        return id("ground_chapter_" + path);
    }

    /**
     * remainingTicks is counted down by tick(), which has no lower bound, so callers must check it
     * themselves.
     */
    private record PendingDialogue(UUID entityId, DialogueTarget target, String dialogueId, int remainingTicks, boolean focused) {
        private static PendingDialogue awaiting(DialogueTarget target, String dialogueId) {
            return new PendingDialogue(null, target, dialogueId, 10, false);
        }

        /**
         * Drops the focused entity and goes back to waiting for 10 ticks.
         */
        private PendingDialogue awaitTarget() {
            return new PendingDialogue(null, target, dialogueId, 10, false);
        }

        /**
         * Focusing on an entity allows 28 ticks, compared with 10 while still waiting for a
         * target.
         */
        private PendingDialogue focus(UUID entityId) {
            return new PendingDialogue(entityId, target, dialogueId, 28, true);
        }

        private PendingDialogue tick() {
            return new PendingDialogue(entityId, target, dialogueId, remainingTicks - 1, focused);
        }

        private PendingDialogue retry() {
            return new PendingDialogue(entityId, target, dialogueId, 10, focused);
        }
    }

    private record PendingBattle(UUID entityId, int remainingTicks, boolean focused) {
        private static PendingBattle awaiting() {
            return new PendingBattle(null, 10, false);
        }

        /**
         * Counts down to 1 and then wraps back to 10, so remainingTicks never reaches 0. For
         * example: 2, 1, 10.
         */
        private PendingBattle tickOrRetry() {
            return new PendingBattle(entityId, remainingTicks > 1 ? remainingTicks - 1 : 10, focused);
        }

        private PendingBattle retry() {
            return new PendingBattle(entityId, 10, focused);
        }
    }

    private record PendingRestaurantShop(boolean opened, CIVMerchantEntity merchant) {
        private static PendingRestaurantShop waitingToOpen() {
            return new PendingRestaurantShop(false, null);
        }

        private static PendingRestaurantShop markOpened(CIVMerchantEntity merchant) {
            return new PendingRestaurantShop(true, merchant);
        }
    }

    private record PendingMewSummon(ResourceKey<Level> dimension, BlockPos pedestalPos, Set<UUID> existingMew, int remainingTicks) {
        /**
         * The set is held as an immutable copy, so later changes by the caller do not affect it. A
         * null set or null element throws.
         */
        private PendingMewSummon {
            existingMew = Set.copyOf(existingMew);
        }

        private PendingMewSummon tick() {
            return new PendingMewSummon(dimension, pedestalPos, existingMew, remainingTicks - 1);
        }
    }

    private record StoryMewBattle(UUID owner, Pokemon pokemon, PokemonEntity entity) {
    }
}
