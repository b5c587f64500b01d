/*
 * Defines a fixed catalogue of decorative NPC placements around one city and turns it into
 * dialogue trees, spawned entities and one-time item rewards. Hand-written entries are grouped by
 * area. Ordinary entries are generated at class load from coordinate tables and a texture pool
 * shuffled with a fixed seed. All entries are flattened into ALL_NPCS, which every public method
 * iterates. registerAllDialogues registers two trees per entry under ids built from the same base
 * that spawnOne gives each entity, and closing the second tree calls the reward grant;
 * hasPendingReward and findByDialogueId map dialogue ids back to entries.
 */
package com.garlania.civ.quest.decorative;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.CIVDecorativeNPCEntity;
import com.garlania.civ.entity.CIVEntities;
import com.garlania.civ.util.cobblemon.CobblemonPokemonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.builder.DialogueTreeBuilder;

/**
 * Decorative NPCs for Lapilaz City.
 * They use {@link CIVDecorativeNPCEntity} and fill out the city with atmosphere.
 *
 * Each NPC has:
 * - A texture, given as an RCT trainer texture name or as a full texture path
 * - Two simple dialogue trees
 * - A behavior mode: STANDING, SITTING or WANDERING
 */
public final class CIVLapilazDecorativeSetup {

    /** A single decorative NPC entry. */
    public record NpcEntry(
            String id,                            // unique key, also the dialogue tree id suffix
            BlockPos pos,                          // Lapilaz City world position
            float yaw,                              // initial facing angle (0 = south, 180 = north)
            CIVDecorativeNPCEntity.Behavior behavior,
            String rctTextureName,                 // filename without .png in /assets/rctmod/textures/trainers/single/, or a full texture path
            String labelKey,                       // name plate dialogue key
            String dialogueKey0,                   // variant 0 dialogue text key
            String dialogueKey1                    // variant 1 dialogue text key; closing it grants the NPC's reward, if any
    ) {
        /**
         * Every dialogue id and say id of a named entry is built from this base, and spawnOne
         * hands it to the entity, so the later lookups can match an entity back to its entry. For
         * id pc_seat_01 the base is incandescentveritycore:deco_lapilaz_pc_seat_01. The tree ids
         * derived from it go through ResourceLocation.parse, which throws on characters a resource
         * path does not accept, so ids must keep to lowercase letters, digits, underscores and the
         * like.
         */
        public String dialogueBase() {
            return "incandescentveritycore:deco_lapilaz_" + id;
        }

        /**
         * Id of the first tree registered by registerDialogueFor; with the example base above it
         * ends in deco_lapilaz_pc_seat_01_0.
         */
        public String dialogueId0() {
            return dialogueBase() + "_0";
        }

        /**
         * Id of the second tree, whose close choice runs grantNpcRewardOnce; findByDialogueId
         * accepts this id as well as the first one.
         */
        public String dialogueId1() {
            return dialogueBase() + "_1";
        }

        /** Full texture path for this NPC. */
        public String texturePath() {
            // If the rctTextureName already looks like a full path (contains ":"), use as-is
            if (rctTextureName.indexOf(':') >= 0) {
                // A colon marks a namespaced location, so entries such as the shadow figures pass
                // a full texture path through unchanged and no .png suffix is added to it.
                return rctTextureName;
            }
            // A bare name N becomes rctmod:textures/trainers/single/N.png; the name must be given
            // without its extension or the result would end in .png.png.
            return "rctmod:textures/trainers/single/" + rctTextureName + ".png";
        }
    }

    /** Shorthand factory for NPC entries with common dialogue pattern. */
    private static NpcEntry npc(String id, BlockPos pos, float yaw,
                                CIVDecorativeNPCEntity.Behavior behavior,
                                String rctTexture) {
        // Builds the same four translation keys that the hand-written entries spell out in full,
        // so an entry made here and a written-out one with the same id resolve identical keys. For
        // id arcade_broke_guest the key base is
        // dialogue.incandescentveritycore.lapilaz_decorative.arcade_broke_guest.
        String base = "dialogue.incandescentveritycore.lapilaz_decorative." + id;
        // The name key ends in .name and the two line keys end in .line_0 and .line_1; the
        // dialogue tree ids are not taken from these keys but from the record's own dialogueBase
        // methods.
        return new NpcEntry(id, pos, yaw, behavior, rctTexture,
                base + ".name", base + ".line_0", base + ".line_1");
    }

    // ========================================================================
    //  AREA 1: Pokémon Center (宝可梦中心)
    //  - 1F: waiting area + nurse Joy area
    //  - 2F: second floor
    // ========================================================================

    private static final List<NpcEntry> POKEMON_CENTER = List.of(
            // 1F: waiting area seats (floor Y=9)
            new NpcEntry("pc_seat_01", new BlockPos(-34, 9, 24), 180f, CIVDecorativeNPCEntity.Behavior.SITTING, "beauty_olivia_0112",
                    "dialogue.incandescentveritycore.lapilaz_decorative.pc_seat_01.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.pc_seat_01.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.pc_seat_01.line_1"),
            new NpcEntry("pc_seat_02", new BlockPos(-28, 9, 27), 0f, CIVDecorativeNPCEntity.Behavior.SITTING, "bird_keeper_beck_013b",
                    "dialogue.incandescentveritycore.lapilaz_decorative.pc_seat_02.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.pc_seat_02.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.pc_seat_02.line_1"),
            new NpcEntry("pc_seat_03", new BlockPos(-26, 9, -2), -90f, CIVDecorativeNPCEntity.Behavior.SITTING, "ace_trainer_mary_0192",
                    "dialogue.incandescentveritycore.lapilaz_decorative.pc_seat_03.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.pc_seat_03.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.pc_seat_03.line_1"),

            // 2F: top floor (floor Y=18)
            new NpcEntry("pc_2f_seat_01", new BlockPos(-29, 18, 27), 0f, CIVDecorativeNPCEntity.Behavior.SITTING, "aroma_lady_rose_0241",
                    "dialogue.incandescentveritycore.lapilaz_decorative.pc_2f_seat_01.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.pc_2f_seat_01.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.pc_2f_seat_01.line_1"),
            new NpcEntry("pc_2f_seat_02", new BlockPos(-27, 18, -7), 180f, CIVDecorativeNPCEntity.Behavior.SITTING, "ace_trainer_naomi_0196",
                    "dialogue.incandescentveritycore.lapilaz_decorative.pc_2f_seat_02.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.pc_2f_seat_02.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.pc_2f_seat_02.line_1"),
            new NpcEntry("pc_2f_seat_03", new BlockPos(-25, 18, -2), -90f, CIVDecorativeNPCEntity.Behavior.SITTING, "battle_girl_kelsey_02f6",
                    "dialogue.incandescentveritycore.lapilaz_decorative.pc_2f_seat_03.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.pc_2f_seat_03.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.pc_2f_seat_03.line_1"),

            // Customers around the shopping area / counters
            new NpcEntry("pc_buy_balls", new BlockPos(-38, 9, -3), 90f, CIVDecorativeNPCEntity.Behavior.STANDING, "ace_trainer_allen_03b2",
                    "dialogue.incandescentveritycore.lapilaz_decorative.pc_buy_balls.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.pc_buy_balls.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.pc_buy_balls.line_1"),
            new NpcEntry("pc_buy_medicine", new BlockPos(-43, 9, -3), 90f, CIVDecorativeNPCEntity.Behavior.STANDING, "aroma_lady_nikki_020b",
                    "dialogue.incandescentveritycore.lapilaz_decorative.pc_buy_medicine.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.pc_buy_medicine.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.pc_buy_medicine.line_1"),
            new NpcEntry("pc_use_pc", new BlockPos(-42, 9, 26), -90f, CIVDecorativeNPCEntity.Behavior.STANDING, "ace_trainer_cesar_03b1",
                    "dialogue.incandescentveritycore.lapilaz_decorative.pc_use_pc.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.pc_use_pc.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.pc_use_pc.line_1"),

            // Visitor standing near the nurse Joy desk
            new NpcEntry("pc_ask_joy", new BlockPos(-47, 9, 8), 180f, CIVDecorativeNPCEntity.Behavior.STANDING, "beauty_lola_010c",
                    "dialogue.incandescentveritycore.lapilaz_decorative.pc_ask_joy.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.pc_ask_joy.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.pc_ask_joy.line_1"),

            // Wanderer
            new NpcEntry("pc_wanderer", new BlockPos(44, 8, 2), 0f, CIVDecorativeNPCEntity.Behavior.WANDERING, "ace_trainer_rolando_018c",
                    "dialogue.incandescentveritycore.lapilaz_decorative.pc_wanderer.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.pc_wanderer.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.pc_wanderer.line_1")
    );

    // ========================================================================
    //  AREA 3: Phone Station (手机商店)
    // ========================================================================

    private static final List<NpcEntry> PHONE_SHOP = List.of(
            new NpcEntry("phone_manager", new BlockPos(-1, 7, -46), 180f, CIVDecorativeNPCEntity.Behavior.SITTING, "beauty_devon_0457",
                    "dialogue.incandescentveritycore.lapilaz_decorative.phone_manager.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.phone_manager.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.phone_manager.line_1"),
            new NpcEntry("phone_customer", new BlockPos(4, 7, -36), 0f, CIVDecorativeNPCEntity.Behavior.STANDING, "ace_trainer_brooke_0197",
                    "dialogue.incandescentveritycore.lapilaz_decorative.phone_customer.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.phone_customer.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.phone_customer.line_1"),
            new NpcEntry("phone_discount", new BlockPos(-4, 7, -30), 180f, CIVDecorativeNPCEntity.Behavior.STANDING, "ace_trainer_caroline_0193",
                    "dialogue.incandescentveritycore.lapilaz_decorative.phone_discount.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.phone_discount.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.phone_discount.line_1")
    );

    // ========================================================================
    //  AREA 4: Daycare (幼儿园)
    // ========================================================================

    private static final List<NpcEntry> DAYCARE = List.of(
            new NpcEntry("daycare_waiting", new BlockPos(-41, 8, -29), -90f, CIVDecorativeNPCEntity.Behavior.SITTING, "ace_trainer_michelle_0258",
                    "dialogue.incandescentveritycore.lapilaz_decorative.daycare_waiting.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.daycare_waiting.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.daycare_waiting.line_1"),
            new NpcEntry("daycare_asking", new BlockPos(-35, 8, -43), 180f, CIVDecorativeNPCEntity.Behavior.STANDING, "ace_trainer_janny_00af",
                    "dialogue.incandescentveritycore.lapilaz_decorative.daycare_asking.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.daycare_asking.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.daycare_asking.line_1")
    );

    // ========================================================================
    //  AREA 5: Bookstore (书店)
    // ========================================================================

    private static final List<NpcEntry> BOOKSTORE = List.of(
            new NpcEntry("bookstore_clerk", new BlockPos(16, 6, -34), 0f, CIVDecorativeNPCEntity.Behavior.STANDING, "beauty_nicola_0458",
                    "dialogue.incandescentveritycore.lapilaz_decorative.bookstore_clerk.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.bookstore_clerk.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.bookstore_clerk.line_1"),
            new NpcEntry("bookstore_price", new BlockPos(18, 6, -34), 180f, CIVDecorativeNPCEntity.Behavior.STANDING, "bird_keeper_benny_0130",
                    "dialogue.incandescentveritycore.lapilaz_decorative.bookstore_price.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.bookstore_price.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.bookstore_price.line_1"),
            new NpcEntry("bookstore_browse_1", new BlockPos(16, 6, -37), 90f, CIVDecorativeNPCEntity.Behavior.STANDING, "ace_trainer_samantha_0052",
                    "dialogue.incandescentveritycore.lapilaz_decorative.bookstore_browse_1.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.bookstore_browse_1.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.bookstore_browse_1.line_1"),
            new NpcEntry("bookstore_browse_2f", new BlockPos(17, 13, -36), 0f, CIVDecorativeNPCEntity.Behavior.STANDING, "battle_girl_tylor_0403",
                    "dialogue.incandescentveritycore.lapilaz_decorative.bookstore_browse_2f.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.bookstore_browse_2f.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.bookstore_browse_2f.line_1")
    );

    // ========================================================================
    //  AREA 6: Poképokéfood Shop
    // ========================================================================

    private static final List<NpcEntry> POKEMON_FOOD_SHOP = List.of(
            new NpcEntry("food_drink", new BlockPos(48, 10, -40), 90f, CIVDecorativeNPCEntity.Behavior.SITTING, "aroma_lady_miah_024c",
                    "dialogue.incandescentveritycore.lapilaz_decorative.food_drink.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.food_drink.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.food_drink.line_1"),
            new NpcEntry("food_chat_2f_1", new BlockPos(48, 17, -35), 0f, CIVDecorativeNPCEntity.Behavior.SITTING, "ace_trainer_brenda_0410",
                    "dialogue.incandescentveritycore.lapilaz_decorative.food_chat_2f_1.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.food_chat_2f_1.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.food_chat_2f_1.line_1"),
            new NpcEntry("food_chat_2f_2", new BlockPos(50, 17, -35), -90f, CIVDecorativeNPCEntity.Behavior.SITTING, "ace_trainer_mariah_0384",
                    "dialogue.incandescentveritycore.lapilaz_decorative.food_chat_2f_2.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.food_chat_2f_2.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.food_chat_2f_2.line_1"),
            new NpcEntry("food_buying", new BlockPos(46, 10, -34), 180f, CIVDecorativeNPCEntity.Behavior.STANDING, "bird_keeper_chester_0132",
                    "dialogue.incandescentveritycore.lapilaz_decorative.food_buying.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.food_buying.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.food_buying.line_1")
    );

    // ========================================================================
    //  AREA 7: Trainer Cafeteria (辉煌训练家食堂)
    // ========================================================================

    private static final List<NpcEntry> TRAINER_CAFETERIA = List.of(
            new NpcEntry("cafe_buy", new BlockPos(69, 7, 53), -90f, CIVDecorativeNPCEntity.Behavior.STANDING, "black_belt_aaron_0140",
                    "dialogue.incandescentveritycore.lapilaz_decorative.cafe_buy.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.cafe_buy.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.cafe_buy.line_1"),
            new NpcEntry("cafe_cake_1", new BlockPos(80, 7, 42), -90f, CIVDecorativeNPCEntity.Behavior.SITTING, "beauty_bridget_0109",
                    "dialogue.incandescentveritycore.lapilaz_decorative.cafe_cake_1.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.cafe_cake_1.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.cafe_cake_1.line_1"),
            new NpcEntry("cafe_cake_2", new BlockPos(78, 7, 39), 90f, CIVDecorativeNPCEntity.Behavior.SITTING, "ace_trainer_sharon_00ae",
                    "dialogue.incandescentveritycore.lapilaz_decorative.cafe_cake_2.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.cafe_cake_2.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.cafe_cake_2.line_1"),
            new NpcEntry("cafe_rest", new BlockPos(90, 7, 22), 0f, CIVDecorativeNPCEntity.Behavior.SITTING, "bird_keeper_carter_0139",
                    "dialogue.incandescentveritycore.lapilaz_decorative.cafe_rest.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.cafe_rest.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.cafe_rest.line_1"),
            new NpcEntry("cafe_chat_1", new BlockPos(43, 7, 35), 180f, CIVDecorativeNPCEntity.Behavior.SITTING, "ace_trainer_andrew_0002",
                    "dialogue.incandescentveritycore.lapilaz_decorative.cafe_chat_1.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.cafe_chat_1.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.cafe_chat_1.line_1"),
            new NpcEntry("cafe_chat_2", new BlockPos(85, 7, 33), -90f, CIVDecorativeNPCEntity.Behavior.SITTING, "ace_trainer_arthur_040f",
                    "dialogue.incandescentveritycore.lapilaz_decorative.cafe_chat_2.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.cafe_chat_2.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.cafe_chat_2.line_1")
    );

    // ========================================================================
    //  AREA 8: Battle Frontier (幻战之廊)
    // ========================================================================

    private static final List<NpcEntry> BATTLE_FRONTIER = List.of(
            new NpcEntry("battle_trainer_1", new BlockPos(94, 9, 164), -90f, CIVDecorativeNPCEntity.Behavior.STANDING, "ace_trainer_symes_0071",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_trainer_1.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_trainer_1.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_trainer_1.line_1"),
            new NpcEntry("battle_trainer_2", new BlockPos(108, 9, 164), 90f, CIVDecorativeNPCEntity.Behavior.STANDING, "ace_trainer_henry_0383",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_trainer_2.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_trainer_2.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_trainer_2.line_1"),
            new NpcEntry("battle_viewer_1", new BlockPos(99, 10, 176), 0f, CIVDecorativeNPCEntity.Behavior.STANDING, "beauty_grace_0111",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_viewer_1.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_viewer_1.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_viewer_1.line_1"),
            new NpcEntry("battle_viewer_2", new BlockPos(95, 11, 178), 0f, CIVDecorativeNPCEntity.Behavior.STANDING, "bird_keeper_robert_012e",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_viewer_2.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_viewer_2.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_viewer_2.line_1"),
            new NpcEntry("battle_viewer_3", new BlockPos(106, 10, 177), 0f, CIVDecorativeNPCEntity.Behavior.STANDING, "ace_trainer_barry_0058",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_viewer_3.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_viewer_3.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_viewer_3.line_1"),
            new NpcEntry("battle_viewer_4", new BlockPos(125, 10, 176), 0f, CIVDecorativeNPCEntity.Behavior.STANDING, "aroma_lady_violet_022e",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_viewer_4.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_viewer_4.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_viewer_4.line_1"),
            new NpcEntry("battle_viewer_5", new BlockPos(123, 12, 176), -90f, CIVDecorativeNPCEntity.Behavior.STANDING, "black_belt_daisuke_0145",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_viewer_5.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_viewer_5.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_viewer_5.line_1"),
            // More Battle Frontier NPCs — 1F training halls
            new NpcEntry("battle_trainer_3", new BlockPos(114, 9, 148), -90f, CIVDecorativeNPCEntity.Behavior.STANDING, "battle_girl_helen_0308",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_trainer_3.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_trainer_3.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_trainer_3.line_1"),
            new NpcEntry("battle_trainer_4", new BlockPos(128, 9, 148), 90f, CIVDecorativeNPCEntity.Behavior.STANDING, "black_belt_gregory_0347",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_trainer_4.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_trainer_4.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_trainer_4.line_1"),
            new NpcEntry("battle_trainer_5", new BlockPos(94, 9, 116), -90f, CIVDecorativeNPCEntity.Behavior.STANDING, "ace_trainer_omar_0382",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_trainer_5.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_trainer_5.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_trainer_5.line_1"),
            new NpcEntry("battle_trainer_6", new BlockPos(108, 9, 116), 90f, CIVDecorativeNPCEntity.Behavior.STANDING, "black_belt_luke_035b",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_trainer_6.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_trainer_6.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_trainer_6.line_1"),
            // Shadow figure with a custom texture
            new NpcEntry("battle_shadow", new BlockPos(128, 10, 104), 90f, CIVDecorativeNPCEntity.Behavior.STANDING, "incandescentveritycore:textures/entity/npc/merlin.png",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_shadow.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_shadow.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_shadow.line_1"),
            // Seated couple
            new NpcEntry("battle_couple_1", new BlockPos(124, 14, 183), 0f, CIVDecorativeNPCEntity.Behavior.SITTING, "beauty_sheila_010d",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_couple_1.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_couple_1.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_couple_1.line_1"),
            new NpcEntry("battle_couple_2", new BlockPos(125, 14, 183), -90f, CIVDecorativeNPCEntity.Behavior.SITTING, "ace_trainer_george_0189",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_couple_2.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_couple_2.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_couple_2.line_1"),
            // Seated viewers
            new NpcEntry("battle_viewer_seat_1", new BlockPos(123, 10, 175), 0f, CIVDecorativeNPCEntity.Behavior.SITTING, "bird_keeper_sebastian_012c",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_viewer_seat_1.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_viewer_seat_1.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_viewer_seat_1.line_1"),
            new NpcEntry("battle_viewer_seat_2", new BlockPos(103, 11, 177), 0f, CIVDecorativeNPCEntity.Behavior.SITTING, "aroma_lady_jenna_039d",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_viewer_seat_2.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_viewer_seat_2.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_viewer_seat_2.line_1"),
            new NpcEntry("battle_viewer_seat_3", new BlockPos(99, 10, 105), 90f, CIVDecorativeNPCEntity.Behavior.SITTING, "ace_trainer_jose_049e",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_viewer_seat_3.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_viewer_seat_3.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_viewer_seat_3.line_1"),
            new NpcEntry("battle_viewer_seat_4", new BlockPos(99, 11, 103), 0f, CIVDecorativeNPCEntity.Behavior.SITTING, "black_belt_philip_039c",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_viewer_seat_4.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_viewer_seat_4.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.battle_viewer_seat_4.line_1")
    );

    // ========================================================================
    //  AREA 9: Battle Tower (胜战之塔)
    // ========================================================================

    private static final List<NpcEntry> BATTLE_TOWER = List.of();

    // ========================================================================
    //  AREA 10: Bell Tower (铃音塔)
    // ========================================================================

    private static final List<NpcEntry> BELL_TOWER = List.of(
            new NpcEntry("bell_shadow_priest", new BlockPos(146, 19, -47), 0f, CIVDecorativeNPCEntity.Behavior.SITTING, "incandescentveritycore:textures/entity/npc/merlin.png",
                    "dialogue.incandescentveritycore.lapilaz_decorative.bell_shadow_priest.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.bell_shadow_priest.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.bell_shadow_priest.line_1"),
            new NpcEntry("bell_sleeping", new BlockPos(153, 12, -41), 90f, CIVDecorativeNPCEntity.Behavior.SITTING, "bird_keeper_milo_023a",
                    "dialogue.incandescentveritycore.lapilaz_decorative.bell_sleeping.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.bell_sleeping.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.bell_sleeping.line_1"),
            new NpcEntry("bell_phone_staff", new BlockPos(139, 12, -38), 180f, CIVDecorativeNPCEntity.Behavior.SITTING, "beauty_cyndy_03f2",
                    "dialogue.incandescentveritycore.lapilaz_decorative.bell_phone_staff.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.bell_phone_staff.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.bell_phone_staff.line_1")
    );

    // ========================================================================
    //  AREA 12: Safari + Hoopa (宝可梦世界虚影)
    // ========================================================================

    private static final List<NpcEntry> SAFARI_AND_HOOPA = List.of(
            new NpcEntry("safari_just_out", new BlockPos(0, 7, 62), 0f, CIVDecorativeNPCEntity.Behavior.STANDING, "ace_trainer_barry_0058",
                    "dialogue.incandescentveritycore.lapilaz_decorative.safari_just_out.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.safari_just_out.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.safari_just_out.line_1"),
            new NpcEntry("safari_discuss_1", new BlockPos(12, 7, 82), -90f, CIVDecorativeNPCEntity.Behavior.STANDING, "ace_trainer_destiny_03b7",
                    "dialogue.incandescentveritycore.lapilaz_decorative.safari_discuss_1.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.safari_discuss_1.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.safari_discuss_1.line_1"),
            new NpcEntry("safari_discuss_2", new BlockPos(9, 7, 80), 90f, CIVDecorativeNPCEntity.Behavior.STANDING, "ace_trainer_jamie_03b8",
                    "dialogue.incandescentveritycore.lapilaz_decorative.safari_discuss_2.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.safari_discuss_2.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.safari_discuss_2.line_1"),
            new NpcEntry("safari_buy_ticket", new BlockPos(19, 9, 55), 0f, CIVDecorativeNPCEntity.Behavior.STANDING, "bird_keeper_alexandra_0326",
                    "dialogue.incandescentveritycore.lapilaz_decorative.safari_buy_ticket.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.safari_buy_ticket.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.safari_buy_ticket.line_1"),
            new NpcEntry("safari_leaving", new BlockPos(2, 7, 50), 180f, CIVDecorativeNPCEntity.Behavior.STANDING, "beauty_lindsay_03f3",
                    "dialogue.incandescentveritycore.lapilaz_decorative.safari_leaving.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.safari_leaving.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.safari_leaving.line_1")
    );

    // ========================================================================
    //  AREA 13: Plaza (美丽come cafe)
    // ========================================================================

    private static final List<NpcEntry> PLAZA = List.of(
            new NpcEntry("plaza_bench", new BlockPos(3, 7, 35), -90f, CIVDecorativeNPCEntity.Behavior.SITTING, "ace_trainer_nick_0055",
                    "dialogue.incandescentveritycore.lapilaz_decorative.plaza_bench.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.plaza_bench.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.plaza_bench.line_1"),
            new NpcEntry("plaza_queue_1", new BlockPos(32, 6, 10), 0f, CIVDecorativeNPCEntity.Behavior.STANDING, "ace_trainer_runan_007c",
                    "dialogue.incandescentveritycore.lapilaz_decorative.plaza_queue_1.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.plaza_queue_1.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.plaza_queue_1.line_1"),
            new NpcEntry("plaza_queue_2", new BlockPos(35, 6, 10), 0f, CIVDecorativeNPCEntity.Behavior.STANDING, "black_belt_hitoshi_0141",
                    "dialogue.incandescentveritycore.lapilaz_decorative.plaza_queue_2.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.plaza_queue_2.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.plaza_queue_2.line_1"),
            new NpcEntry("plaza_wanderer", new BlockPos(-8, 5, -14), 90f, CIVDecorativeNPCEntity.Behavior.WANDERING, "ace_trainer_anton_0573",
                    "dialogue.incandescentveritycore.lapilaz_decorative.plaza_wanderer.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.plaza_wanderer.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.plaza_wanderer.line_1"),
            // More wanderers across the plaza area
            new NpcEntry("plaza_wander_1", new BlockPos(12, 5, 8), 0f, CIVDecorativeNPCEntity.Behavior.WANDERING, "bird_keeper_donald_012f",
                    "dialogue.incandescentveritycore.lapilaz_decorative.plaza_wander_1.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.plaza_wander_1.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.plaza_wander_1.line_1"),
            new NpcEntry("plaza_wander_2", new BlockPos(40, 5, 20), 180f, CIVDecorativeNPCEntity.Behavior.WANDERING, "beauty_lauren_0113",
                    "dialogue.incandescentveritycore.lapilaz_decorative.plaza_wander_2.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.plaza_wander_2.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.plaza_wander_2.line_1"),
            new NpcEntry("plaza_wander_3", new BlockPos(5, 5, -5), 90f, CIVDecorativeNPCEntity.Behavior.WANDERING, "ace_trainer_sergio_03a6",
                    "dialogue.incandescentveritycore.lapilaz_decorative.plaza_wander_3.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.plaza_wander_3.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.plaza_wander_3.line_1"),
            new NpcEntry("plaza_wander_4", new BlockPos(50, 5, 5), -90f, CIVDecorativeNPCEntity.Behavior.WANDERING, "black_belt_kendal_0436",
                    "dialogue.incandescentveritycore.lapilaz_decorative.plaza_wander_4.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.plaza_wander_4.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.plaza_wander_4.line_1"),
            new NpcEntry("plaza_wander_5", new BlockPos(25, 5, -10), 45f, CIVDecorativeNPCEntity.Behavior.WANDERING, "aroma_lady_angela_039e",
                    "dialogue.incandescentveritycore.lapilaz_decorative.plaza_wander_5.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.plaza_wander_5.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.plaza_wander_5.line_1"),
            new NpcEntry("plaza_wander_6", new BlockPos(45, 5, 28), -45f, CIVDecorativeNPCEntity.Behavior.WANDERING, "ace_trainer_keenan_04a2",
                    "dialogue.incandescentveritycore.lapilaz_decorative.plaza_wander_6.name",
                    "dialogue.incandescentveritycore.lapilaz_decorative.plaza_wander_6.line_0",
                    "dialogue.incandescentveritycore.lapilaz_decorative.plaza_wander_6.line_1")
    );

    // ========================================================================
    //  AREA 11: Arcade
    // ========================================================================

    private static final List<NpcEntry> ARCADE = List.of(
            npc("arcade_snake_guest", new BlockPos(38, 7, 66), 180f, CIVDecorativeNPCEntity.Behavior.SITTING, "ace_trainer_nick_0055"),
            npc("arcade_token_customer", new BlockPos(49, 7, 64), 90f, CIVDecorativeNPCEntity.Behavior.STANDING, "beauty_lauren_0113"),
            npc("arcade_gacha_guest", new BlockPos(53, 7, 69), 0f, CIVDecorativeNPCEntity.Behavior.STANDING, "bird_keeper_donald_012f"),
            npc("arcade_flappy_guest", new BlockPos(41, 7, 55), 180f, CIVDecorativeNPCEntity.Behavior.SITTING, "ace_trainer_keenan_04a2"),
            npc("arcade_blackjack_guest", new BlockPos(38, 7, 62), 180f, CIVDecorativeNPCEntity.Behavior.SITTING, "black_belt_kendal_0436"),
            npc("arcade_broke_guest", new BlockPos(47, 7, 53), 0f, CIVDecorativeNPCEntity.Behavior.STANDING, "ace_trainer_sergio_03a6"),
            npc("arcade_slot_guest", new BlockPos(41, 13, 57), 180f, CIVDecorativeNPCEntity.Behavior.SITTING, "beauty_bridget_0109"),
            npc("arcade_quit_guest", new BlockPos(49, 13, 65), 180f, CIVDecorativeNPCEntity.Behavior.SITTING, "ace_trainer_arthur_040f")
    );

    // ========================================================================
    //  Clue NPCs with simple life contact
    // ========================================================================

    private static final List<NpcEntry> BLACKSMITH = List.of(
            npc("blacksmith_apprentice", new BlockPos(-31, 7, 60), 90f, CIVDecorativeNPCEntity.Behavior.STANDING, "black_belt_hitoshi_0141"),
            npc("blacksmith_daughter", new BlockPos(-33, 14, 79), 180f, CIVDecorativeNPCEntity.Behavior.SITTING, "beauty_cyndy_03f2")
    );

    /**
     * Berry house entries. rewardFor maps berry_fertilizer_worker to one mulch item.
     * berry_preference_trainer shares its block with a rockruff in POKEMON_COMPANIONS, but
     * spawnOne places the NPC two blocks above that block while the Pokémon keeps the block's own
     * Y.
     */
    private static final List<NpcEntry> BERRY_HOUSE = List.of(
            npc("berry_fertilizer_worker", new BlockPos(-134, 42, 130), 0f, CIVDecorativeNPCEntity.Behavior.STANDING, "aroma_lady_angela_039e"),
            npc("berry_preference_trainer", new BlockPos(-138, 44, 149), 180f, CIVDecorativeNPCEntity.Behavior.STANDING, "ace_trainer_naomi_0196")
    );

    /**
     * Fountain entries. fountain_cleaner has an item reward in rewardFor, and
     * fountain_shadow_grunt passes a full texture path, which texturePath returns unchanged
     * because it contains a colon. spawnOne still runs the entity's upper-arena test on each of
     * these positions before choosing the yaw.
     */
    private static final List<NpcEntry> FOUNTAIN = List.of(
            npc("fountain_resting_trainer", new BlockPos(126, 7, 22), 0f, CIVDecorativeNPCEntity.Behavior.SITTING, "ace_trainer_mary_0192"),
            npc("fountain_couple_male", new BlockPos(174, 7, 46), 180f, CIVDecorativeNPCEntity.Behavior.SITTING, "ace_trainer_george_0189"),
            npc("fountain_couple_female", new BlockPos(173, 7, 46), 180f, CIVDecorativeNPCEntity.Behavior.SITTING, "beauty_sheila_010d"),
            npc("fountain_cleaner", new BlockPos(148, 7, 22), 0f, CIVDecorativeNPCEntity.Behavior.SITTING, "bird_keeper_robert_012e"),
            npc("fountain_shadow_grunt", new BlockPos(116, 7, -3), 0f, CIVDecorativeNPCEntity.Behavior.SITTING, "incandescentveritycore:textures/entity/npc/merlin.png"),
            npc("fountain_runner", new BlockPos(136, 7, 11), 0f, CIVDecorativeNPCEntity.Behavior.WANDERING, "black_belt_daisuke_0145")
    );

    /**
     * A single entry below Y 0. rewardFor maps its id to three dusk balls, handed out once per
     * player when the second dialogue tree is closed.
     */
    private static final List<NpcEntry> SEWER = List.of(
            npc("sewer_shadow_member", new BlockPos(-61, -4, -195), 0f, CIVDecorativeNPCEntity.Behavior.STANDING, "incandescentveritycore:textures/entity/npc/merlin.png")
    );

    /**
     * Each row is an x, y, z triple that appendOrdinaryEntries turns into one sitting ordinary
     * entry. Row order fixes each entry's zone counter, hence its id and dialogue base, and its
     * slot in the texture pool. Inserting a triple therefore renumbers the later sitting entries
     * of that zone and shifts the texture of every generated entry after it, standing and
     * wandering ones included. Triples inside the arena box are raised one block: {42, 12, 118}
     * becomes (42, 13, 118), while {118, 8, -44} stays as given because its X exceeds 68.
     */
    private static final int[][] ORDINARY_SITTING_POSITIONS = {
            {118, 8, -44}, {120, 8, -43}, {42, 12, 118}, {45, 12, 121}, {47, 12, 125}, {48, 12, 127},
            {49, 12, 131}, {49, 12, 133}, {49, 12, 136}, {48, 12, 138}, {47, 12, 141}, {44, 12, 146},
            {42, 12, 148}, {42, 13, 153}, {46, 13, 150}, {48, 13, 147}, {49, 13, 145}, {51, 13, 143},
            {52, 13, 140}, {52, 13, 138}, {53, 13, 136}, {53, 13, 134}, {53, 13, 132}, {53, 13, 130},
            {52, 13, 128}, {51, 13, 125}, {50, 13, 122}, {48, 13, 119}, {46, 13, 116}, {44, 13, 115},
            {42, 13, 113}, {52, 14, 118}, {53, 14, 120}, {55, 14, 122}, {55, 14, 124}, {56, 14, 127},
            {57, 14, 129}, {57, 14, 131}, {57, 14, 133}, {57, 14, 135}, {57, 14, 137}, {56, 14, 139},
            {56, 14, 141}, {55, 14, 143}, {54, 14, 145}, {53, 14, 147}, {17, 12, 117}, {14, 12, 120},
            {12, 12, 123}, {9, 12, 131}, {9, 12, 133}, {9, 12, 135}, {10, 12, 139}, {11, 12, 142},
            {13, 12, 144}, {14, 12, 146}, {15, 12, 147}, {16, 12, 148}, {16, 13, 153}, {14, 13, 151},
            {12, 13, 150}, {11, 13, 148}, {10, 13, 147}, {9, 13, 146}, {8, 13, 144}, {7, 13, 142},
            {6, 13, 140}, {6, 13, 138}, {5, 13, 136}, {5, 13, 135}, {5, 13, 134}, {5, 13, 132},
            {6, 13, 128}, {6, 13, 126}, {7, 13, 124}, {8, 13, 122}, {9, 13, 120}, {10, 13, 119},
            {13, 13, 115}, {15, 13, 114}, {16, 13, 113}, {5, 14, 119}, {3, 14, 122}, {3, 14, 123},
            {2, 14, 125}, {2, 14, 126}, {1, 14, 128}, {1, 14, 130}, {1, 14, 132}, {1, 14, 133},
            {1, 14, 135}, {1, 14, 136}, {2, 14, 140}, {3, 14, 142}, {3, 14, 143}, {4, 14, 145},
            {5, 14, 147}, {6, 14, 148}, {135, 18, -40}, {62, 14, -33}, {66, 14, -32}, {45, 5, -76},
            {49, 7, -57}, {80, 6, 36}, {95, 6, 38}, {95, 6, 45}, {151, 6, 46}, {157, 6, -2}
    };

    /**
     * Standing triples are processed after all sitting ones, so their texture index continues
     * where the sitting list ended. No standing triple is raised, even inside the arena box. {40,
     * 12, 151} is an arena entry and keeps Y 12, while {46, 15, -156} falls outside because its Z
     * is below 92.
     */
    private static final int[][] ORDINARY_STANDING_POSITIONS = {
            {46, 15, -156}, {40, 12, 151}, {45, 12, 143}, {45, 12, 123}, {40, 12, 116}, {17, 12, 119},
            {14, 12, 122}, {12, 12, 125}, {11, 12, 127}, {12, 12, 141}, {18, 12, 151}, {5, 13, 129},
            {12, 13, 117}, {1, 14, 137}, {2, 14, 142}, {13, 14, 156}, {11, 14, 154}, {13, 14, 109},
            {14, 14, 112}, {43, 14, 109}, {44, 14, 157}, {22, 6, 155}, {35, 6, 156}, {36, 6, 167},
            {23, 6, 105}, {11, 7, 117}, {10, 7, 111}, {15, 7, 117}, {47, 7, 113}, {49, 7, 119},
            {49, 7, 110}, {50, 7, 148}, {44, 7, 149}, {47, 7, 155}, {13, 7, 156}, {14, 7, 151},
            {8, 7, 147}, {77, 6, 178}, {72, 6, 173}, {101, 11, 180}, {94, 11, 180}, {117, 11, 180},
            {127, 11, 180}, {127, 10, 178}, {122, 10, 178}, {101, 10, 178}, {211, 28, 112}, {156, 17, -41},
            {147, 17, -41}, {118, 6, -12}, {124, 6, 2}, {119, 6, 25}, {130, 6, 44}, {161, 6, 35},
            {158, 6, 5}, {139, 6, 5}, {94, 6, 1}, {85, 6, 0}, {85, 6, -12}, {83, 6, -19},
            {79, 6, -25}, {64, 6, -34}, {64, 6, -45}, {80, 14, -12}, {90, 14, -6}, {73, 14, -22},
            {86, 15, -29}, {72, 15, -44}, {93, 15, -20}, {46, 9, -42}, {35, 5, -51}, {24, 5, -61},
            {34, 5, -73}, {43, 5, -109}, {-31, 7, -42}, {-24, 7, -45}, {-44, 7, -36}, {-51, 5, -23},
            {-52, 5, -24}, {9, 6, -39}, {5, 12, -39}, {8, 12, -25}, {-35, 7, 54}, {-42, 6, 57},
            {-34, 6, 66}, {-31, 12, 63}, {-11, 6, 82}, {18, 6, 66}, {-2, 6, 82}, {84, 6, 55},
            {96, 14, 23}, {96, 14, 37}, {92, 14, 44}, {123, 5, 52}, {79, 5, 88}, {-141, 43, 144},
            {-131, 44, 147}, {-121, 43, 198}, {124, 9, 104}, {116, 10, 102}, {122, 11, 100}, {127, 11, 100},
            {128, 12, 98}, {122, 12, 98}, {117, 12, 98}, {115, 5, 88}, {2, 15, -227}, {7, 15, -234}, {-78, 13, -54}
    };

    /**
     * Wandering triples are processed last. Their zone counters restart at 1, so their numbers
     * overlap those of the sitting and standing entries, and only the behavior id inside the
     * generated id separates them. {137, 9, 60}, for example, lies outside the arena box because
     * its X exceeds 68.
     */
    private static final int[][] ORDINARY_WANDERING_POSITIONS = {
            {137, 9, 60}, {141, 10, -26}, {163, 10, -38}, {147, 11, -43}, {70, 6, -30}, {74, 6, -31},
            {2, 6, 70}, {89, 14, 33}, {94, 14, 26}, {118, 5, 53}, {59, 5, 88}, {49, 6, 56},
            {49, 6, 71}, {39, 12, 62}, {9, 6, 64}, {-14, 6, 64}, {50, 9, -39}, {50, 5, -69},
            {-129, 41, 130}, {1, 15, -234}
    };

    /**
     * Texture names for generated entries only; hand-written entries name their textures directly.
     * The field sits above ORDINARY_NPCS because static fields initialise in textual order and
     * createOrdinaryNpcEntries reads this list.
     */
    private static final List<String> ORDINARY_TEXTURES = createOrdinaryTexturePool();

    /**
     * Returns the pool in an order fixed by a seeded shuffle, so a given generated entry gets the
     * same texture on every launch as long as the names and their order stay the same. Adding,
     * removing or reordering a name changes the shuffle's outcome and can reassign textures across
     * all ordinary entries.
     */
    private static List<String> createOrdinaryTexturePool() {
        // A mutable ArrayList copy is needed because Collections.shuffle reorders in place, and
        // the list from List.of throws on modification.
        List<String> textures = new ArrayList<>(List.of(
                "ace_trainer_abel_04a5", "ace_trainer_alexa_0603", "ace_trainer_alyssa_031c", "ace_trainer_ariana_04a7",
                "ace_trainer_austina_0198", "ace_trainer_blake_034b", "ace_trainer_brenda_0410", "ace_trainer_caroline_0193",
                "ace_trainer_clarice_0412", "ace_trainer_dalton_04f0", "ace_trainer_deanna_0505", "ace_trainer_dennis_04ff",
                "ace_trainer_felix_049f", "ace_trainer_gilbert_018d", "ace_trainer_isaiah_03a7", "ace_trainer_jamie_03b8",
                "ace_trainer_jonah_040d", "ace_trainer_kassandra_04ac", "ace_trainer_leroy_0257", "ace_trainer_mariah_0384",
                "ace_trainer_maya_0503", "ace_trainer_micah_040e", "ace_trainer_mikayla_04a9", "ace_trainer_natasha_04ae",
                "ace_trainer_olivia_04f1", "ace_trainer_paul_018b", "ace_trainer_rodolfo_0500", "ace_trainer_runan_007c",
                "ace_trainer_sandra_04ab", "ace_trainer_savannah_03a8", "ace_trainer_shannon_0368", "ace_trainer_skyler_04a4",
                "ace_trainer_symes_0071", "ace_trainer_yuji_0190", "aroma_lady_angela_039e", "aroma_lady_elizabeth_04dc",
                "aroma_lady_jenna_039d", "aroma_lady_rose_0241", "artist_ismael_0481", "artist_kevin_04e0",
                "battle_girl_helen_04e1", "battle_girl_kelsey_02f6", "beauty_cyndy_03f2", "beauty_devon_0457",
                "beauty_grace_029a", "beauty_lindsay_03f3", "beauty_nicola_0458", "beauty_sheila_028f",
                "biker_alex_00c6", "biker_gerald_00d1", "biker_goon_0211", "biker_jared_00c3",
                "biker_jaxon_00cd", "biker_lukas_00cf", "biker_nikolas_00cc", "biker_ruben_02a3",
                "bird_keeper_alexandra_0326", "bird_keeper_autumn_0404", "bird_keeper_benny_0296", "bird_keeper_brianna_04e4",
                "bird_keeper_chaz_023b", "bird_keeper_chester_029b", "bird_keeper_edwin_0131", "bird_keeper_harold_023c",
                "bird_keeper_jacob_02a8", "bird_keeper_keith_0138", "bird_keeper_marlon_0298", "bird_keeper_milo_02c4",
                "bird_keeper_reed_0137", "bird_keeper_robert_0291", "black_belt_aaron_0140", "black_belt_carl_03d4",
                "black_belt_darren_03d1", "black_belt_davon_0524", "black_belt_gregory_0347", "black_belt_hitoshi_0141",
                "black_belt_hugh_02ba", "black_belt_kendal_0436", "black_belt_luke_035b", "black_belt_nathaniel_0349",
                "black_belt_rafael_03d2", "black_belt_sean_0328", "black_belt_shea_02b8", "bug_catcher_01ec",
                "bug_catcher_01ef", "bug_catcher_anthony_0213", "bug_catcher_brandon_0531", "bug_catcher_cale_006e",
                "bug_catcher_colton_02d9", "bug_catcher_conner_0073", "bug_catcher_elijah_0070", "bug_catcher_jack_037c",
                "bug_catcher_keigo_006f", "bug_catcher_rick_0066", "bug_catcher_vance_0265", "camper_chris_0094",
                "camper_chris_027f", "camper_drew_0095", "camper_flint_01d7", "camper_jeff_0273",
                "camper_justin_01dd", "camper_parker_0408", "camper_ricky_0271", "camper_shane_008f",
                "camper_zackary_04ee", "collector_dominique_0409", "collector_eugene_0484", "collector_ivan_04f2",
                "cyclist_axel_02fb", "cyclist_john_04f3", "cyclist_kayla_0301", "cyclist_kayla_04f8",
                "cyclist_rachel_0302", "dragon_tamer_clinton_0389", "dragon_tamer_geoffrey_0496", "dragon_tamer_hayden_04fb",
                "dragon_tamer_kenny_049b", "dragon_tamer_patrick_04fa", "expert_lancere_0024", "fisherman_chip_00e2",
                "fisherman_elliot_00e4", "fisherman_ned_00e1", "fisherman_tommy_0227", "fisherman_wade_02ae",
                "gentleman_clifford_025d", "gentleman_jeremy_051c", "gentleman_lamar_01e3", "gentleman_thomas_01a5",
                "guitarist_arturo_0432", "guitarist_preston_03c9", "hiker_alan_00b9", "hiker_brice_00ba",
                "hiker_daniel_02f4", "hiker_earl_0245", "hiker_franklin_00b6", "hiker_jeremy_0283",
                "hiker_kevyn_0306", "hiker_louis_03e0", "hiker_maurice_043c", "hiker_oliver_00c1",
                "hiker_theodore_043a", "hiker_theodore_052f", "hiker_wayne_00b8", "jogger_craig_0522",
                "jogger_scott_034a", "lady_jacki_020d", "lady_melissa_0541", "lady_selphy_025e",
                "lass_ann_007e", "lass_briana_037f", "lass_crissy_0077", "lass_haley_007d",
                "lass_janice_01fb", "lass_julia_0083", "lass_lisa_0085", "lass_madeline_052b",
                "lass_megan_0288", "lass_molly_03df", "lass_reli_007a", "lass_robin_0076",
                "lass_samantha_0527", "lass_sarah_02ed", "ninja_boy_bruce_0456", "ninja_boy_fabian_0454",
                "ninja_boy_nick_0329", "ninja_boy_zach_0553", "parasol_lady_alexa_0533", "parasol_lady_sabrina_03e2",
                "picnicker_alicia_0281", "picnicker_ana_0442", "picnicker_becky_029d", "picnicker_caitlin_009b",
                "picnicker_cheyenne_03e4", "picnicker_diana_0096", "picnicker_hannah_00a1", "picnicker_isabelle_0098",
                "picnicker_isabelle_0278", "picnicker_karina_0537", "picnicker_kelsey_026d", "picnicker_kindra_01df",
                "picnicker_marcy_026b", "picnicker_missy_02ac", "picnicker_siena_02f3", "picnicker_susie_01d3",
                "picnicker_susie_0294", "picnicker_valerie_01d4", "pokefan_agathare_0022", "pokemon_breeder_albert_04e8",
                "pokemon_breeder_jennifer_0311", "pokemon_breeder_jennifer_04ec", "pokemon_ranger_allison_0337", "pokemon_ranger_allison_054a",
                "pokemon_ranger_deshawn_04b9", "pokemon_ranger_jeffrey_0336", "pokemon_ranger_kyler_0547", "pokemon_ranger_taylor_0545",
                "psychic_abigail_050b", "psychic_brittney_050d", "psychic_chelsey_04b3", "psychic_daisy_04b2",
                "psychic_dario_02cd", "psychic_elijah_0380", "psychic_johan_0118", "psychic_landon_0414",
                "psychic_maxwell_03ba", "psychic_mitchell_0507", "psychic_rachael_0416", "psychic_sterling_04b1",
                "rich_boy_jason_032b", "rich_boy_trey_053f", "rocker_luca_028e", "sailor_duncan_0089",
                "sailor_edmond_0086", "sailor_luther_036d", "sailor_marc_054d", "sailor_samson_0452",
                "sailor_zachariah_0451", "school_kid_brunore_001f", "school_kid_esteban_048d", "school_kid_mackenzie_03ef",
                "scientist_braydon_015a", "scientist_ed_0158", "scientist_gideon_0221", "scientist_jose_0152",
                "scientist_rodney_0153", "scientist_shaun_0550", "scientist_taylor_0155", "scientist_travon_0577",
                "swimmer_cassandra_0378", "swimmer_crystal_0377", "swimmer_erica_0362", "swimmer_francisco_0370",
                "swimmer_glenn_04be", "swimmer_jessica_0361", "swimmer_katelyn_0363", "swimmer_mallory_04c4",
                "swimmer_miranda_0562", "swimmer_ricardo_036f", "swimmer_sophia_04c3", "swimmer_vincent_0360",
                "swimmer_wesley_055f", "veteran_brenden_045e", "veteran_brian_0570", "veteran_emanuel_0491",
                "veteran_terrell_045d", "worker_colin_037a", "worker_gary_039b", "worker_jackson_039a",
                "worker_willy_045f", "youngster_ben_0065", "youngster_calvin_005a", "youngster_chad_01fa",
                "youngster_dallas_03f4", "youngster_dallas_056a", "youngster_dave_0064", "youngster_dillon_0062",
                "youngster_joey_005d", "youngster_josh_005b", "youngster_michael_02ea", "youngster_sebastian_03f5",
                "youngster_timmy_01f8", "youngster_tristan_0565", "youngster_tyler_0060", "youngster_yasu_0063"
        ));
        // Fixed seed keeps the texture assignment stable between launches
        Collections.shuffle(textures, new Random(3248840429L));
        // The shuffled order is frozen into an unmodifiable list. appendOrdinaryEntries indexes
        // into it with a modulo of its size, so the list must not be empty or that modulo would
        // divide by zero.
        return List.copyOf(textures);
    }

    /**
     * Built at class load from the three position tables and ORDINARY_TEXTURES, which must already
     * be initialised above it. ALL_AREAS and ALL_NPCS come later still. Moving any of these fields
     * above something it reads would leave a null in its place, and List.of rejects null elements
     * with an exception.
     */
    private static final List<NpcEntry> ORDINARY_NPCS = createOrdinaryNpcEntries();

    /**
     * Generates all ordinary entries into one shared list, so the texture index keeps counting
     * across the three behaviors instead of restarting for each.
     */
    private static List<NpcEntry> createOrdinaryNpcEntries() {
        // Kept mutable while filling because appendOrdinaryEntries both appends to it and reads
        // its current size to pick each texture.
        List<NpcEntry> entries = new ArrayList<>();
        // Sitting first, then standing, then wandering. Changing this order changes which texture
        // each generated entry receives, but not its id, since ids come from per-call counters.
        appendOrdinaryEntries(entries, ORDINARY_SITTING_POSITIONS, CIVDecorativeNPCEntity.Behavior.SITTING);
        appendOrdinaryEntries(entries, ORDINARY_STANDING_POSITIONS, CIVDecorativeNPCEntity.Behavior.STANDING);
        appendOrdinaryEntries(entries, ORDINARY_WANDERING_POSITIONS, CIVDecorativeNPCEntity.Behavior.WANDERING);
        // Frozen into an unmodifiable list before it is exposed through ALL_AREAS and ALL_NPCS.
        return List.copyOf(entries);
    }

    /**
     * Appends one NpcEntry per triple. For each one it decides the zone and final position, a
     * zone-local number, the translation keys and a texture. Every entry of the same zone and
     * behavior shares one set of keys, so, for example, all arena sitting NPCs show the same name
     * and lines. Every generated entry gets yaw 0; spawnOne may replace that for upper-arena
     * positions.
     */
    private static void appendOrdinaryEntries(List<NpcEntry> entries, int[][] positions, CIVDecorativeNPCEntity.Behavior behavior) {
        // Separate counters for the two zones restart at 0 on every call, so numbering runs per
        // zone and per behavior.
        int arenaIndex = 0;
        int outsideIndex = 0;
        // Visits the triples in table order, which is what ties each row to a fixed number and
        // texture slot.
        for (int i = 0; i < positions.length; i++) {
            int[] position = positions[i];
            // Each inner array is read as x, y, z; a row with fewer than three values would throw
            // an index exception during class initialisation.
            BlockPos blockPos = new BlockPos(position[0], position[1], position[2]);
            // The zone is decided on the position as written, before any raise. The raise changes
            // only Y, so sayIdFor, which tests the stored position again later, reaches the same
            // zone.
            boolean arena = isArenaPosition(blockPos);
            // Only sitting entries inside the arena are lifted by one block. Standing and
            // wandering entries in the arena, and all entries outside it, keep the Y from the
            // table.
            if (arena && behavior == CIVDecorativeNPCEntity.Behavior.SITTING) {
                blockPos = blockPos.above();
            }
            String zone = arena ? "arena" : "outside";
            // Pre-increment makes numbering start at 1. The first arena entry of a call gets 1,
            // the first outside entry also gets 1, and the two counters then advance
            // independently.
            int zoneIndex = arena ? ++arenaIndex : ++outsideIndex;
            // %03d pads to three digits, so outside counter 7 yields ordinary_outside_, then the
            // behavior id, then _007. Counts above 999 would simply print more digits. Locale.ROOT
            // keeps the digits ASCII whatever the default locale is.
            String id = String.format(Locale.ROOT, "ordinary_%s_%s_%03d", zone, behavior.id, zoneIndex);
            // Key base shared by all entries of one zone and behavior, unlike named entries, whose
            // keys contain their own id.
            String base = "dialogue.incandescentveritycore.lapilaz_decorative.ordinary." + zone + "." + behavior.id;
            // entries.size() is the number of entries added so far across all three calls. The nth
            // generated entry therefore takes slot n minus one of the pool, wrapping to the start
            // once the generated entries outnumber the pool, after which textures repeat.
            entries.add(new NpcEntry(
                    id, blockPos, 0f, behavior,
                    ORDINARY_TEXTURES.get(entries.size() % ORDINARY_TEXTURES.size()),
                    base + ".name", base + ".line_0", base + ".line_1"
            ));
        }
    }

    /**
     * Axis-aligned box on X and Z with inclusive bounds, X from -12 to 68 and Z from 92 to 171; Y
     * is ignored. A position at X 68 and Z 171 is inside, while X 69 or Z 91 is outside. Both
     * appendOrdinaryEntries and sayIdFor use this test, so changing the bounds changes both the
     * generated ids and the say ids together.
     */
    private static boolean isArenaPosition(BlockPos pos) {
        return pos.getX() >= -12 && pos.getX() <= 68 && pos.getZ() >= 92 && pos.getZ() <= 171;
    }

    // ========================================================================
    //  Decorative Pokémon companions
    // ========================================================================

    /** A decorative Pokémon companion placed near specific NPCs. */
    public record PokeEntry(BlockPos pos, float yaw, String species) {}

    /**
     * Companion Pokémon spawned after the NPCs by spawnAllDecorativeNPCs. Each is centred on its
     * block by adding 0.5 to X and Z, but unlike the NPCs its Y is used without an offset. The
     * species string goes straight to CobblemonPokemonUtils, and a null result from it is counted
     * as not spawned.
     */
    private static final List<PokeEntry> POKEMON_COMPANIONS = List.of(
            // Pokémon Snack area: Pikachu next to trainer
            new PokeEntry(new BlockPos(48, 10, -42), 0f, "pikachu"),
            // Battle Frontier: various trainers with their Pokémon
            new PokeEntry(new BlockPos(98, 9, 164), 0f, "growlithe"),
            new PokeEntry(new BlockPos(104, 9, 164), 0f, "ralts"),
            new PokeEntry(new BlockPos(118, 9, 148), 0f, "riolu"),
            new PokeEntry(new BlockPos(124, 9, 148), 0f, "shinx"),
            new PokeEntry(new BlockPos(99, 9, 116), 0f, "rockruff"),
            new PokeEntry(new BlockPos(109, 9, 116), 0f, "zorua"),
            // Plaza: Eevee near the bench NPC
            new PokeEntry(new BlockPos(4, 7, 34), 0f, "eevee"),
            // Berry house: next to the berry preference trainer
            new PokeEntry(new BlockPos(-138, 44, 149), 0f, "rockruff")
    );

    // ========================================================================
    //  All NPCs aggregated — used for spawning and dialogue registration
    // ========================================================================

    /** NPC entries grouped by area. */
    public static final List<List<NpcEntry>> ALL_AREAS = List.of(
            POKEMON_CENTER,
            PHONE_SHOP,
            DAYCARE,
            BOOKSTORE,
            POKEMON_FOOD_SHOP,
            TRAINER_CAFETERIA,
            BATTLE_FRONTIER,
            BATTLE_TOWER,
            BELL_TOWER,
            SAFARI_AND_HOOPA,
            PLAZA,
            ARCADE,
            BLACKSMITH,
            BERRY_HOUSE,
            FOUNTAIN,
            SEWER,
            ORDINARY_NPCS
    );

    /** Flattened list of all NPC entries. */
    public static final List<NpcEntry> ALL_NPCS = ALL_AREAS.stream()
            .flatMap(List::stream)
            .toList();

    /**
     * Registers dialogue trees for all decorative NPCs.
     * Each NPC has 2 dialogue trees; closing the second one grants the NPC's
     * one-time reward, if it has one.
     */
    public static void registerAllDialogues() {
        // Both trees are registered for every entry in ALL_NPCS, generated ones included, in the
        // order the areas appear in ALL_AREAS.
        for (NpcEntry npc : ALL_NPCS) {
            registerDialogueFor(npc);
        }
        // The logged figure is the entry count multiplied by two. It is computed, not counted from
        // the registration calls.
        CIVCoreMod.LOGGER.info("[CIVDeco] Registered {} decorative NPC dialogue trees", ALL_NPCS.size() * 2);
    }

    /**
     * Builds the two trees for one entry, each with a single start node: the name plate from
     * labelKey, one line of text, and one close choice labelled by a shared translation key. The
     * trees differ only in their id, line key, say id and close action. The second tree's close
     * choice adds an event that calls grantNpcRewardOnce with this entry captured in the lambda,
     * and then closes. That call returns at once for entries that rewardFor does not list.
     */
    private static void registerDialogueFor(NpcEntry npc) {
        // Variant 0: plain line with a close button.
        ArcQuestAPI.registerDialogueTree(
                DialogueTreeBuilder.create(ResourceLocation.parse(npc.dialogueId0()))
                        .npc(DialogueText.translatable(npc.labelKey()))
                        .node("start")
                        .say(DialogueText.translatable(npc.dialogueKey0()),
                                sayIdFor(npc, 0))
                        .choice("close",
                                DialogueText.translatable("dialogue.incandescentveritycore.lapilaz_decorative.choice.close.82202bb725d7"),
                                c -> c.close())
                        .build()
        );

        // Variant 1: closing grants the NPC-specific reward once.
        ArcQuestAPI.registerDialogueTree(
                DialogueTreeBuilder.create(ResourceLocation.parse(npc.dialogueId1()))
                        .npc(DialogueText.translatable(npc.labelKey()))
                        .node("start")
                        .say(DialogueText.translatable(npc.dialogueKey1()),
                                sayIdFor(npc, 1))
                        .choice("close",
                                DialogueText.translatable("dialogue.incandescentveritycore.lapilaz_decorative.choice.close.82202bb725d7"),
                                c -> c.addEvents((player, ignoredNpc) -> grantNpcRewardOnce(player, npc))
                                        .close())
                        .build()
        );
    }

    /**
     * Chooses the say id attached to each line. A named entry gets its own id, for example
     * incandescentveritycore:deco_lapilaz_pc_seat_01_line_1 for variant 1. Generated entries share
     * one say id per zone, behavior and variant, matching the way they share translation keys.
     */
    private static String sayIdFor(NpcEntry npc, int variant) {
        // The prefix is the only test for a generated entry, so a hand-written id starting with
        // ordinary_ would also be given the shared form.
        if (npc.id().startsWith("ordinary_")) {
            // Recomputes the zone from the stored position. For arena sitting entries that
            // position is one block above the table value, which does not affect the X and Z test.
            String zone = isArenaPosition(npc.pos()) ? "arena" : "outside";
            // Uses dots and the word ordinary instead of the entry id, for example
            // incandescentveritycore:deco_lapilaz_ordinary.outside, then the behavior id, then
            // .line_0 for variant 0.
            return "incandescentveritycore:deco_lapilaz_ordinary." + zone + "." + npc.behavior().id + ".line_" + variant;
        }
        // Named entries append _line_ and the variant to their own base, so each named NPC's lines
        // keep distinct say ids.
        return npc.dialogueBase() + "_line_" + variant;
    }

    /**
     * Pairs an item id and a stack count with the CIVPlayerDataManager flag that records, per
     * player, whether this reward has already been handed out.
     */
    private record NpcReward(ResourceLocation itemId, int count, CIVPlayerDataManager.BoolData received) {}

    /**
     * Maps an entry id to its reward, or to null when the entry has none. That covers every id not
     * listed, including all generated ones, since their ids start with ordinary_. hasPendingReward
     * and grantNpcRewardOnce both call this, so a new reward needs a case here and a flag in
     * CIVPlayerDataManager. Each call builds a fresh record and parses the item id again.
     */
    private static NpcReward rewardFor(String id) {
        return switch (id) {
            // Item ids are only parsed here. Whether an item is actually registered under the id
            // is checked later, in grantNpcRewardOnce, against the item registry.
            case "berry_fertilizer_worker" -> new NpcReward(ResourceLocation.parse("cobblemon:mulch_base"), 1,
                    CIVPlayerDataManager.receivedBerryWorkerFertilizer);
            // One of the two rewards with a count above one: ten coins built into a single
            // ItemStack.
            case "arcade_token_customer" -> new NpcReward(ResourceLocation.parse("cobblemonminigames:arcade_coin"), 10,
                    CIVPlayerDataManager.receivedArcadeGuestCoins);
            case "arcade_quit_guest" -> new NpcReward(ResourceLocation.parse("cobblemonminigames:arcade_coin_case"), 1,
                    CIVPlayerDataManager.receivedArcadeGuestCoinCase);
            case "blacksmith_daughter" -> new NpcReward(ResourceLocation.parse("cobblemon:metal_coat"), 1,
                    CIVPlayerDataManager.receivedBlacksmithDaughterGift);
            case "fountain_cleaner" -> new NpcReward(ResourceLocation.parse("cobblemon:eviolite"), 1,
                    CIVPlayerDataManager.receivedFountainCleanerGift);
            // The other reward with a count above one: three dusk balls in one stack.
            case "sewer_shadow_member" -> new NpcReward(ResourceLocation.parse("cobblemon:dusk_ball"), 3,
                    CIVPlayerDataManager.receivedSewerShadowGift);
            // Null signals that there is no reward, and both callers test for it before reading or
            // setting any flag.
            default -> null;
        };
    }

    /**
     * Tells whether the entry owning this dialogue base still has an unclaimed reward for this
     * player. It walks ALL_NPCS to the first entry whose dialogueBase equals the argument and
     * answers from that entry alone: false if it has no reward, otherwise the negation of its
     * received flag. For incandescentveritycore:deco_lapilaz_fountain_cleaner the result is true
     * while the flag is unset, and false once grantNpcRewardOnce has run.
     */
    public static boolean hasPendingReward(ServerPlayer player, String dialogueBase) {
        // A null or empty base cannot match any entry, since every base carries the namespace
        // prefix, so the method returns false without searching.
        if (dialogueBase == null || dialogueBase.isEmpty()) {
            return false;
        }
        for (NpcEntry npc : ALL_NPCS) {
            if (!dialogueBase.equals(npc.dialogueBase())) {
                continue;
            }
            NpcReward reward = rewardFor(npc.id());
            // The method returns at the first match. Bases are distinct as long as entry ids are,
            // so later entries are never consulted.
            return reward != null && !reward.received().get(player);
        }
        // A base that belongs to no entry, such as one from some other dialogue, counts as having
        // no pending reward.
        return false;
    }

    /**
     * Gives the entry's reward at most once per player, as far as the received flag records it.
     * The flag is checked first, then the item is resolved and handed over, and only then is the
     * flag set. A missing item therefore leaves the flag unset, and the grant is attempted again
     * on the next close of the second tree.
     */
    private static void grantNpcRewardOnce(ServerPlayer player, NpcEntry npc) {
        // rewardFor is called again here rather than reusing a value from registration, so it
        // always reads the current flag through the record.
        NpcReward reward = rewardFor(npc.id());
        // Entries without a reward, and players whose flag is already set, both stop here, which
        // makes repeated closes of the second tree harmless.
        if (reward == null || reward.received().get(player)) {
            return;
        }

        // Looks the id up in the built-in item registry; getOptional is empty when no item is
        // registered under that id, and that case is turned into null here.
        Item item = BuiltInRegistries.ITEM.getOptional(reward.itemId()).orElse(null);
        if (item == null) {
            // Logged as an error and left unmarked, so the player is not recorded as having
            // received an item they never got.
            CIVCoreMod.LOGGER.error("[CIVDeco] Reward item {} for NPC {} is unavailable", reward.itemId(), npc.id());
            return;
        }

        // A new stack of the configured count, for example ten arcade coins for
        // arcade_token_customer.
        ItemStack stack = new ItemStack(item, reward.count());
        // The inventory is tried first. If not everything fits, addItem reports false and the
        // stack keeps the remainder, which is dropped into the world near the player instead of
        // being lost.
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
        // The flag is set after delivery, whether the items went into the inventory or were
        // dropped, so a full inventory still counts as received.
        reward.received().markTrue(player);
    }

    // ========================================================================
    //  Spawner — places all decorative NPCs + Pokémon in the world
    // ========================================================================

    /** Spawns all decorative NPCs and Pokémon in Lapilaz City. */
    public static void spawnAllDecorativeNPCs(ServerLevel level) {
        // Counts only entities the level accepted, so the log reports successes rather than the
        // size of ALL_NPCS.
        int spawned = 0;
        // Every call creates a new entity for every entry; nothing here checks for entities
        // already in the world from an earlier call.
        for (NpcEntry npc : ALL_NPCS) {
            if (spawnOne(level, npc)) spawned++;
        }
        CIVCoreMod.LOGGER.info("[CIVDeco] Spawned {} decorative NPCs in Lapilaz City", spawned);

        // Pokémon are placed after all NPCs and counted separately in the same way.
        int spawnedPokes = 0;
        for (PokeEntry poke : POKEMON_COMPANIONS) {
            if (spawnOnePokemon(level, poke)) spawnedPokes++;
        }
        CIVCoreMod.LOGGER.info("[CIVDeco] Spawned {} decorative Pokemon in Lapilaz City", spawnedPokes);
    }

    /**
     * Creates and places one NPC and returns whether the level accepted it. The entity is
     * configured before it is positioned and added, so its texture, dialogue base, behavior, label
     * and position are all set by the time it enters the world.
     */
    private static boolean spawnOne(ServerLevel level, NpcEntry npc) {
        CIVDecorativeNPCEntity entity = CIVEntities.DECORATIVE_NPC.get().create(level);
        // Creation can return null. That entry is logged and skipped, and the loop in
        // spawnAllDecorativeNPCs goes on with the remaining entries.
        if (entity == null) {
            CIVCoreMod.LOGGER.warn("[CIVDeco] Failed to create decorative NPC at {}", npc.pos());
            return false;
        }
        BlockPos spawnPos = npc.pos();
        // The dialogue base given here must agree with the ids registered by registerDialogueFor,
        // which are this base plus _0 and _1, and with the base hasPendingReward compares against.
        entity.configure(npc.texturePath(), npc.dialogueBase(), npc.behavior(), npc.labelKey(), spawnPos);
        // The entity's own arena test overrides the entry's yaw. Positions it classes as upper
        // arena face the angle arenaFacingYaw computes from the position; all others keep the yaw
        // stored in the entry, which is 0 for every generated entry.
        float yaw = CIVDecorativeNPCEntity.isUpperArenaPosition(spawnPos)
                ? CIVDecorativeNPCEntity.arenaFacingYaw(spawnPos)
                : npc.yaw();
        // Centres the entity on its block by adding 0.5 to X and Z, and places it 2 blocks above
        // the stored Y. For arena sitting entries the stored Y already includes the one-block
        // raise. Pitch is 0.
        entity.moveTo(spawnPos.getX() + 0.5, spawnPos.getY() + 2.0, spawnPos.getZ() + 0.5, yaw, 0.0f);
        // Body and head rotation are set to the same yaw as the entity, so the model starts facing
        // the direction passed to moveTo.
        entity.setYBodyRot(yaw);
        entity.setYHeadRot(yaw);
        // Marks the mob as persistent, so the game does not despawn it when no player is near.
        entity.setPersistenceRequired();
        // addFreshEntity reports whether the level took the entity, and a false result is left out
        // of the count in spawnAllDecorativeNPCs.
        return level.addFreshEntity(entity);
    }

    /**
     * Delegates to CobblemonPokemonUtils with X and Z centred on the block and the raw Y, and
     * treats a null result as a failed spawn.
     */
    private static boolean spawnOnePokemon(ServerLevel level, PokeEntry poke) {
        PokemonEntity entity = CobblemonPokemonUtils.spawnDecorativePokemon(level, poke.species(),
                poke.pos().getX() + 0.5, poke.pos().getY(), poke.pos().getZ() + 0.5, poke.yaw());
        return entity != null;
    }

    /** Finds a decorative NPC entry by its dialogue id. Returns null if not found. */
    public static NpcEntry findByDialogueId(String id) {
        // A null id returns null without searching, which avoids calling equals on null.
        if (id == null) return null;
        // Linear scan over ALL_NPCS comparing against both variant ids, so either tree of a pair
        // maps to the same entry. For an id ending in deco_lapilaz_pc_seat_01_1 the result is the
        // pc_seat_01 entry.
        for (NpcEntry npc : ALL_NPCS) {
            if (id.equals(npc.dialogueId0()) || id.equals(npc.dialogueId1())) {
                return npc;
            }
        }
        // No match returns null, and that includes a bare dialogue base given without its _0 or _1
        // suffix.
        return null;
    }
}
