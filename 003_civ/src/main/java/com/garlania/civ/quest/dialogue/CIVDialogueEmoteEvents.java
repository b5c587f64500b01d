/*
 * Picks a facial expression or animation for the NPC that speaks each dialogue line and clears it
 * again when the dialogue ends. A node-start event resolves a say id, either from the event or
 * from the node's default in the loaded dialogue tree. That id is mapped to a CIVNpcExpression
 * through a fixed, prefixed lookup table, with a gym-minion fallback. The expression then goes to
 * a gym minion actor, to a CIVNPCEntity, or is turned into a Cobblemon NPC animation. The
 * per-player map of the last gym minion speaker is the one piece of state shared by both handlers:
 * node starts write it and dialogue end removes it.
 */
package com.garlania.civ.quest.dialogue;

import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.entity.CIVNPCEntity;
import com.garlania.civ.entity.GymMinionDialogueActorEntity;
import com.garlania.civ.network.StoryCameraFocusPacket;
import com.garlania.civ.npc.emote.CIVNpcEmotes;
import com.garlania.civ.npc.emote.CIVNpcExpression;
import com.garlania.civ.quest.gym.CIVGymMinionSetup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.api.event.dialogue.DialogueEndedEvent;
import org.arcadia.arc_quest.api.event.dialogue.DialogueNodeStartedEvent;
import org.arcadia.arc_quest.dialogue.api.DialogueNode;
import org.arcadia.arc_quest.dialogue.api.DialogueTree;

@EventBusSubscriber(modid = "incandescentveritycore")
public final class CIVDialogueEmoteEvents {

    /**
     * Built once when the class loads and never changed afterwards. Keys are full say ids that
     * already carry the "incandescentveritycore:" prefix, so lookups must use the prefixed form.
     */
    private static final Map<String, CIVNpcExpression> EXPRESSIONS = createExpressions();
    /**
     * Maps a player's UUID to the gym minion that spoke to that player most recently. It lets the
     * next line stop the old speaker's emote and lets dialogue end clear it. A concurrent map is
     * used because both event handlers read and write it. An entry lives from the first gym minion
     * line until that player's DialogueEndedEvent.
     */
    private static final Map<UUID, GymMinionDialogueActorEntity> LAST_GYM_MINION_SPEAKER = new ConcurrentHashMap<>();

    /**
     * Holds only static handlers and tables, so it is never instantiated.
     */
    private CIVDialogueEmoteEvents() {
    }

    /**
     * Runs once per dialogue node shown to a player. It resolves the say id, chooses the
     * expression, and routes it to whichever actor should show it.
     */
    @SubscribeEvent
    public static void onDialogueNodeStarted(DialogueNodeStartedEvent event) {
        // Only CIV NPCs and Cobblemon NPCs can show expressions, so dialogues started by any other
        // entity are ignored. This check also means event.getNpc() is non-null in the catch
        // block's log call.
        if (!(event.getNpc() instanceof CIVNPCEntity) && !(event.getNpc() instanceof NPCEntity)) {
            return;
        }
        // Emotes and camera packets are sent to this player, so there is nothing useful to do when
        // the player is missing or dead.
        if (event.getPlayer() == null || event.getPlayer().isAlive() == false) {
            return;
        }
        // A failure while playing an emote is logged instead of being thrown into the dialogue
        // event dispatch.
        try {
            String sayId = event.getSayId();
            // Nodes without an explicit say id fall back to the node's default say id from the
            // registered dialogue tree. That may still be null if the tree, the node or the
            // default is missing.
            if (sayId == null) {
                sayId = resolveDefaultSayId(event.getDialogueId(), event.getNodeId());
            }
            // A null say id gives STOP. Otherwise the table entry wins, and gymMinionExpression
            // supplies the value for ids not in the table. The fallback argument is evaluated for
            // every non-null id, even when the table has a match, so gymMinionExpression must not
            // throw on any string. For example, "incandescentveritycore:xiaoyao_start" yields
            // GREETING from the table, and an id missing from the table without the gym minion
            // prefix yields STOP.
            CIVNpcExpression expression = sayId == null
                    ? CIVNpcExpression.STOP
                    : EXPRESSIONS.getOrDefault(sayId, gymMinionExpression(sayId));
            // The gym minion lookup comes first and takes priority over the event's own NPC. A
            // line spoken by a minion is shown on the minion even when the dialogue was opened
            // through another NPC.
            GymMinionDialogueActorEntity gymMinion = CIVGymMinionSetup.findSpeakerForSayId(event.getPlayer(), sayId);
            if (gymMinion != null) {
                // put returns the previous speaker for this player, so recording the new speaker
                // and fetching the old one happen in a single map operation.
                GymMinionDialogueActorEntity previous = LAST_GYM_MINION_SPEAKER.put(event.getPlayer().getUUID(), gymMinion);
                // Stops the old minion's emote only when the speaker changes. Comparing by
                // reference keeps the same minion's expression from being stopped and replayed on
                // consecutive lines, and the isAlive check skips entities that have already died.
                if (previous != null && previous != gymMinion && previous.isAlive()) {
                    CIVNpcEmotes.stop(event.getPlayer(), previous);
                }
                // Tells only this player's client to focus the story camera on the minion's
                // network entity id. The second argument, 24, is passed unchanged to
                // StoryCameraFocusPacket.
                PacketDistributor.sendToPlayer(event.getPlayer(), new StoryCameraFocusPacket(gymMinion.getId(),
                        24));
                // Played after the camera packet is sent, so the focus and the expression reach
                // the client in that order.
                CIVNpcEmotes.play(event.getPlayer(), gymMinion, expression);
            } else if (event.getNpc() instanceof CIVNPCEntity civNpc) {
                // When no gym minion matches, a CIV NPC shows the expression through the same
                // emote system as gym minions.
                CIVNpcEmotes.play(event.getPlayer(), civNpc, expression);
            } else if (event.getNpc() instanceof NPCEntity cobblemonNpc) {
                // Cobblemon NPCs have no CIVNpcEmotes support, so the expression is turned into
                // one of their built-in animations instead.
                playCobblemonNpcAnimation(cobblemonNpc, expression);
            }
        } catch (RuntimeException exception) {
            // The NPC UUID and dialogue id identify which conversation failed. The exception goes
            // last so the logger records its stack trace rather than filling a placeholder.
            CIVCoreMod.LOGGER.error(
                    "Failed to send NPC expression for dialogue '{}' (npc={})",
                    event.getDialogueId(),
                    event.getNpc().getUUID(),
                    exception
            );
        }
    }

    /**
     * Fallback expression for say ids missing from the table. Only ids that start with the gym
     * minion line prefix get a non-STOP result. An id such as
     * "incandescentveritycore:gym_minion_line_2_player_win_0" gives HAPPY; the same id with
     * "_player_loss_" gives PROUD; one with neither marker gives ASSERTIVE.
     */
    private static CIVNpcExpression gymMinionExpression(String sayId) {
        // Every id from the other dialogues that is not in the table lands here and resolves to
        // STOP.
        if (!sayId.startsWith("incandescentveritycore:gym_minion_line_")) {
            return CIVNpcExpression.STOP;
        }
        // The win check runs before the loss check, so an id that contains both markers resolves
        // to HAPPY.
        if (sayId.contains("_player_win_")) {
            return CIVNpcExpression.HAPPY;
        }
        if (sayId.contains("_player_loss_")) {
            return CIVNpcExpression.PROUD;
        }
        // Gym minion lines with no outcome marker, such as an opening challenge, get ASSERTIVE.
        return CIVNpcExpression.ASSERTIVE;
    }

    /**
     * Finds a node's default say id through the ArcQuest dialogue registry. It returns null
     * instead of throwing whenever any link in the chain is missing.
     */
    private static String resolveDefaultSayId(String dialogueId, String nodeId) {
        // Either id may be absent on the event, and the registry is not queried without both.
        if (dialogueId == null || nodeId == null) {
            return null;
        }
        // A dialogue id that is not loaded returns a null tree, and that is carried through as a
        // null say id.
        DialogueTree tree = ArcQuestAPI.getDialogueTree(dialogueId);
        // A node id missing from the tree is handled the same way, so the caller then uses STOP.
        DialogueNode node = tree == null ? null : tree.getNode(nodeId);
        return node == null ? null : node.defaultSayId();
    }

    /**
     * Runs when a player's dialogue closes. It clears every expression this class may have started
     * for that player, whether from a gym minion, from the dialogue's CIV NPC, or from both.
     */
    @SubscribeEvent
    public static void onDialogueEnded(DialogueEndedEvent event) {
        // Without a player there is no map key to clear and no client to send a stop to.
        if (event.getPlayer() == null) {
            return;
        }
        try {
            // The entry is removed even when the minion is dead or stopping later fails, so a
            // later dialogue never sees a minion left over from this one.
            GymMinionDialogueActorEntity lastGymMinion = LAST_GYM_MINION_SPEAKER.remove(event.getPlayer().getUUID());
            // Dead minions are skipped, as in the speaker-change check at node start.
            if (lastGymMinion != null && lastGymMinion.isAlive()) {
                CIVNpcEmotes.stop(event.getPlayer(), lastGymMinion);
            }
            // The CIV NPC is stopped as well, because when no gym minion matched, its expression
            // was played directly. Cobblemon NPC animations get no stop call here.
            if (event.getNpc() instanceof CIVNPCEntity civNpc) {
                CIVNpcEmotes.stop(event.getPlayer(), civNpc);
            }
        } catch (RuntimeException exception) {
            // Mirrors the node-start log so play and stop failures can be told apart for the same
            // dialogue.
            CIVCoreMod.LOGGER.error(
                    "Failed to stop NPC expression for dialogue '{}' (npc={})",
                    event.getDialogueId(),
                    event.getNpc().getUUID(),
                    exception
            );
        }
    }

    /**
     * Converts an expression into one of three Cobblemon animation names, so several expressions
     * share an animation. For example, SAD and EMBARRASSED both play "lose".
     */
    private static void playCobblemonNpcAnimation(NPCEntity npc, CIVNpcExpression expression) {
        // The switch has no default branch, so it must list every CIVNpcExpression constant.
        // Adding a constant to the enum stops this method compiling until that constant is placed
        // in one of the groups.
        String animation = switch (expression) {
            case GREETING, HAPPY, CELEBRATE, RESPECT -> "win";
            case SAD, EMBARRASSED -> "lose";
            case ASSERTIVE, ANGRY, PROUD, THINKING, EXASPERATED, AGREE, DISAGREE -> "battle_intro";
            // STOP maps to no animation, so a Cobblemon NPC just keeps whatever animation it is
            // already running.
            case STOP -> null;
        };
        // The animation is called with an empty list, so no extra arguments are given to it.
        if (animation != null) {
            npc.playAnimation(animation, List.of());
        }
    }

    /**
     * Builds the say-id-to-expression table in a mutable map and returns an unmodifiable copy.
     * Blocks are grouped by story area, so the same expression appears in many separate put calls.
     */
    private static Map<String, CIVNpcExpression> createExpressions() {
        // A HashMap is used while building, so a say id listed twice keeps the expression from its
        // last put call, because each put replaces the earlier value.
        Map<String, CIVNpcExpression> expressions = new HashMap<>();

        // Ids are written without the namespace. put adds "incandescentveritycore:" to each, so
        // "xiaoyao_start" is stored as "incandescentveritycore:xiaoyao_start".
        put(expressions, CIVNpcExpression.GREETING,
                "xiaoyao_start",
                "xiaoyao_goodbye",
                "doctor2_greeting",
                "doctor3_final_greeting",
                "xiaoyao4_lapilaz",
                "zorua_result_2"
        );
        put(expressions, CIVNpcExpression.ASSERTIVE,
                "doctor_call",
                "doctor_help",
                "doctor_battle",
                "xiaoyao3_warning",
                "xiaoyao3_reveal_zorua",
                "xiaoyao3_challenge_1"
        );
        put(expressions, CIVNpcExpression.EXASPERATED,
                "xiaoyao_late",
                "xiaoyao3_zorua_1"
        );
        put(expressions, CIVNpcExpression.THINKING,
                "xiaoyao3_worried_1",
                "xiaoyao3_worried_2",
                "xiaoyao4_where"
        );
        put(expressions, CIVNpcExpression.HAPPY,
                "xiaoyao3_victory",
                "xiaoyao3_idea",
                "doctor3_great",
                "xiaoyao4_pokedex",
                "xiaoyao4_same",
                "xiaoyao4_gift"
        );

        put(expressions, CIVNpcExpression.GREETING,
                "lapilaz_nurse_welcome",
                "lapilaz_nurse_repeat_offer",
                "lapilaz_xiaoyao_compass_goodbye"
        );
        put(expressions, CIVNpcExpression.SAD,
                "lapilaz_xiaoyao_scream"
        );
        put(expressions, CIVNpcExpression.ASSERTIVE,
                "lapilaz_xiaoyao_incident_help",
                "lapilaz_xiaoyao_incident_request",
                "lapilaz_grunt_threat",
                "lapilaz_grunt_defeat_2"
        );
        put(expressions, CIVNpcExpression.ANGRY,
                "lapilaz_grunt_defeat_1"
        );
        put(expressions, CIVNpcExpression.HAPPY,
                "lapilaz_nurse_healed",
                "lapilaz_xiaoyao_after_battle_loot",
                "lapilaz_xiaoyao_gym_prompt"
        );

        // Ids with dots, such as "deco_lapilaz_ordinary.arena.sitting.line_0", are matched
        // literally as whole strings, with no parsing of their parts.
        put(expressions, CIVNpcExpression.CELEBRATE,
                "deco_lapilaz_ordinary.arena.sitting.line_0"
        );
        put(expressions, CIVNpcExpression.THINKING,
                "deco_lapilaz_ordinary.arena.sitting.line_1",
                "deco_lapilaz_ordinary.outside.sitting.line_0",
                "deco_lapilaz_ordinary.outside.wandering.line_0"
        );
        put(expressions, CIVNpcExpression.HAPPY,
                "deco_lapilaz_ordinary.arena.standing.line_0",
                "deco_lapilaz_ordinary.arena.standing.line_1",
                "deco_lapilaz_ordinary.outside.sitting.line_1",
                "deco_lapilaz_ordinary.outside.wandering.line_1"
        );
        put(expressions, CIVNpcExpression.GREETING,
                "deco_lapilaz_ordinary.outside.standing.line_0"
        );
        put(expressions, CIVNpcExpression.ASSERTIVE,
                "deco_lapilaz_ordinary.outside.standing.line_1"
        );

        put(expressions, CIVNpcExpression.GREETING,
                "deco_lapilaz_arcade_token_customer_line_0",
                "deco_lapilaz_fountain_resting_trainer_line_1"
        );
        put(expressions, CIVNpcExpression.HAPPY,
                "deco_lapilaz_arcade_snake_guest_line_1",
                "deco_lapilaz_arcade_token_customer_line_1",
                "deco_lapilaz_arcade_flappy_guest_line_1",
                "deco_lapilaz_blacksmith_apprentice_line_1",
                "deco_lapilaz_blacksmith_daughter_line_1",
                "deco_lapilaz_berry_fertilizer_worker_line_1",
                "deco_lapilaz_berry_preference_trainer_line_1",
                "deco_lapilaz_fountain_resting_trainer_line_0",
                "deco_lapilaz_fountain_couple_male_line_0",
                "deco_lapilaz_fountain_couple_male_line_1",
                "deco_lapilaz_fountain_couple_female_line_0",
                "deco_lapilaz_fountain_cleaner_line_1",
                "deco_lapilaz_fountain_runner_line_1"
        );
        put(expressions, CIVNpcExpression.THINKING,
                "deco_lapilaz_arcade_gacha_guest_line_0",
                "deco_lapilaz_arcade_blackjack_guest_line_0",
                "deco_lapilaz_arcade_slot_guest_line_0",
                "deco_lapilaz_blacksmith_apprentice_line_0",
                "deco_lapilaz_berry_fertilizer_worker_line_0",
                "deco_lapilaz_berry_preference_trainer_line_0",
                "deco_lapilaz_fountain_couple_female_line_1",
                "deco_lapilaz_fountain_shadow_grunt_line_1"
        );
        put(expressions, CIVNpcExpression.EXASPERATED,
                "deco_lapilaz_arcade_snake_guest_line_0",
                "deco_lapilaz_arcade_gacha_guest_line_1",
                "deco_lapilaz_arcade_flappy_guest_line_0",
                "deco_lapilaz_arcade_blackjack_guest_line_1",
                "deco_lapilaz_arcade_broke_guest_line_1",
                "deco_lapilaz_arcade_quit_guest_line_1",
                "deco_lapilaz_blacksmith_daughter_line_0",
                "deco_lapilaz_fountain_cleaner_line_0"
        );
        put(expressions, CIVNpcExpression.SAD,
                "deco_lapilaz_arcade_broke_guest_line_0",
                "deco_lapilaz_arcade_quit_guest_line_0"
        );
        put(expressions, CIVNpcExpression.CELEBRATE,
                "deco_lapilaz_arcade_slot_guest_line_1"
        );
        put(expressions, CIVNpcExpression.EMBARRASSED,
                "deco_lapilaz_fountain_shadow_grunt_line_0",
                "deco_lapilaz_sewer_shadow_member_line_0"
        );
        put(expressions, CIVNpcExpression.ASSERTIVE,
                "deco_lapilaz_fountain_runner_line_0",
                "deco_lapilaz_sewer_shadow_member_line_1"
        );

        put(expressions, CIVNpcExpression.CELEBRATE,
                "first_badge_side_surprised",
                "first_badge_side_praise",
                "first_badge_side_trade_reveal",
                "first_badge_side_trainer_benefit"
        );

        // Lines that say ids are matched exactly, with no pattern matching, so
        // "rock_chapter_guide_welcome" and "grass_chapter_guide_welcome" each need their own
        // entry.
        put(expressions, CIVNpcExpression.GREETING,
                "rock_chapter_guide_welcome",
                "rock_chapter_leader_welcome",
                "grass_chapter_guide_welcome",
                "grass_chapter_leader_welcome"
        );
        put(expressions, CIVNpcExpression.CELEBRATE,
                "rock_chapter_guide_after_badge_1",
                "grass_chapter_guide_after_badge",
                "grass_chapter_doctor_surprised"
        );
        put(expressions, CIVNpcExpression.ANGRY,
                "rock_chapter_xiaoyao6_complaint_1",
                "rock_chapter_xiaoyao6_complaint_2",
                "rock_chapter_xiaoyao6_jealous_1",
                "rock_chapter_xiaoyao6_victory_3"
        );
        put(expressions, CIVNpcExpression.EXASPERATED,
                "rock_chapter_doctor4_budget_1",
                "rock_chapter_doctor4_jealous_reply",
                "rock_chapter_doctor4_no_destroy"
        );
        put(expressions, CIVNpcExpression.ASSERTIVE,
                "rock_chapter_xiaoyao6_challenge_1",
                "rock_chapter_xiaoyao6_challenge_2",
                "rock_chapter_xiaoyao6_challenge_3"
        );
        put(expressions, CIVNpcExpression.EMBARRASSED,
                "rock_chapter_xiaoyao6_loss_1"
        );
        put(expressions, CIVNpcExpression.HAPPY,
                "rock_chapter_xiaoyao6_loss_2",
                "grass_chapter_doctor_encourage",
                "grass_chapter_leader_bond"
        );

        put(expressions, CIVNpcExpression.ASSERTIVE,
                "ghost_chapter_cave_leader_suspicious",
                "ghost_chapter_cave_leader_protect",
                "ghost_chapter_gym_leader_challenge"
        );
        put(expressions, CIVNpcExpression.RESPECT,
                "ghost_chapter_cave_leader_apology"
        );
        put(expressions, CIVNpcExpression.ANGRY,
                "ghost_chapter_shadow_retreat"
        );
        put(expressions, CIVNpcExpression.HAPPY,
                "ghost_chapter_guide_return_welcome",
                "ghost_chapter_cave_reward_trust",
                "ice_chapter_guide_encourage"
        );

        put(expressions, CIVNpcExpression.ASSERTIVE,
                "ice_chapter_black_market_merlin_opening",
                "ice_chapter_black_market_merlin_plan",
                "ice_chapter_black_market_merlin_ideology_3",
                "ice_chapter_black_market_merlin_ideology_4",
                "ice_chapter_black_market_merlin_challenge_1",
                "ice_chapter_black_market_merlin_challenge_2",
                "ice_chapter_black_market_xiao_rebuttal",
                "ice_chapter_black_market_xiao_battle",
                "ice_chapter_black_market_xiao_farewell_3"
        );
        put(expressions, CIVNpcExpression.THINKING,
                "ice_chapter_black_market_merlin_ideology_1",
                "ice_chapter_black_market_merlin_ideology_2",
                "ice_chapter_black_market_xiao_intro_2",
                "ice_chapter_black_market_xiao_question"
        );
        put(expressions, CIVNpcExpression.HAPPY,
                "ice_chapter_black_market_xiao_intro_1",
                "ice_chapter_black_market_xiao_victory_1",
                "ice_chapter_black_market_xiao_victory_2",
                "ice_chapter_black_market_xiao_farewell_1",
                "ice_chapter_black_market_xiao_farewell_2",
                "ice_chapter_black_market_xiao_farewell_4"
        );
        put(expressions, CIVNpcExpression.SAD,
                "ice_chapter_black_market_xiao_player_lost"
        );
        put(expressions, CIVNpcExpression.RESPECT,
                "ice_chapter_black_market_merlin_aftermath_1",
                "ice_chapter_black_market_merlin_aftermath_2",
                "ice_chapter_black_market_merlin_aftermath_3",
                "ice_chapter_black_market_merlin_aftermath_4"
        );
        put(expressions, CIVNpcExpression.GREETING,
                "ground_chapter_xiao_greeting",
                "ground_chapter_xiao_goodbye"
        );
        put(expressions, CIVNpcExpression.ASSERTIVE,
                "ground_chapter_xiao_adventure",
                "ground_chapter_leader_pulse",
                "ground_chapter_mew_challenge",
                "ground_chapter_restaurant_depart"
        );
        put(expressions, CIVNpcExpression.HAPPY,
                "ground_chapter_restaurant_waiting",
                "ground_chapter_restaurant_order",
                "ground_chapter_restaurant_finish_meal",
                "ground_chapter_island_found_altar",
                "ground_chapter_mew_appears",
                "ground_chapter_mew_capture_success",
                "ground_chapter_doctor_thank"
        );
        put(expressions, CIVNpcExpression.THINKING,
                "ground_chapter_map_legend",
                "ground_chapter_island_try_map"
        );
        put(expressions, CIVNpcExpression.EXASPERATED,
                "ground_chapter_doctor_epilogue",
                "ground_chapter_master_ball_shiny"
        );

        // Slash-style ids such as "dialogue/fire_chapter/leader_heat" get the same prefix and
        // become "incandescentveritycore:dialogue/fire_chapter/leader_heat". The event's say id
        // must match that full string.
        put(expressions, CIVNpcExpression.ASSERTIVE,
                "dialogue/fire_chapter/guide_encourage",
                "dialogue/fire_chapter/leader_heat",
                "dialogue/fire_chapter/leader_rematch",
                "dialogue/fire_chapter/xiao_protect"
        );
        put(expressions, CIVNpcExpression.HAPPY,
                "dialogue/fire_chapter/leader_defeat",
                "dialogue/fire_chapter/doctor_captured"
        );
        put(expressions, CIVNpcExpression.EMBARRASSED,
                "dialogue/fire_chapter/doctor_joke",
                "dialogue/fire_chapter/xiao_reaction"
        );
        put(expressions, CIVNpcExpression.ASSERTIVE,
                "dialogue/dark_chapter/doctor_missing_1",
                "dialogue/dark_chapter/doctor_missing_2",
                "dialogue/dark_chapter/admin_intro_3",
                "dialogue/dark_chapter/xiao_battle_call"
        );
        put(expressions, CIVNpcExpression.SAD,
                "dialogue/dark_chapter/xiao_scream"
        );
        put(expressions, CIVNpcExpression.HAPPY,
                "dialogue/dark_chapter/rescued_1",
                "dialogue/dark_chapter/doctor_return_1",
                "dialogue/dark_chapter/xiao_tease"
        );
        put(expressions, CIVNpcExpression.EMBARRASSED,
                "dialogue/dark_chapter/xiao_embarrassed",
                "dialogue/dark_chapter/leader_victory_2"
        );
        put(expressions, CIVNpcExpression.ANGRY,
                "dialogue/dark_chapter/admin_retreat",
                "dialogue/dark_chapter/leader_victory_1"
        );
        // A second ANGRY block, separate from the dark chapter entries above it. Splitting blocks
        // this way does not change the result, because only the final key-value pairs reach the
        // copied map.
        put(expressions, CIVNpcExpression.ANGRY,
                "xiao_yao_attack_1_line",
                "xiao_yao_attack_2_line",
                "xiao_yao_attack_3_line"
        );
        put(expressions, CIVNpcExpression.PROUD,
                "dialogue/dark_chapter/leader_intro_1",
                "dialogue/dark_chapter/leader_intro_3",
                "dialogue/dark_chapter/leader_player_lost_1"
        );

        put(expressions, CIVNpcExpression.ASSERTIVE,
                "dialogue/electric_chapter/leader_intro_2",
                "dialogue/electric_chapter/xiao_guide_3",
                "dialogue/electric_chapter/xiao_challenge"
        );
        put(expressions, CIVNpcExpression.CELEBRATE,
                "dialogue/electric_chapter/leader_victory_1",
                "dialogue/electric_chapter/leader_victory_2"
        );
        put(expressions, CIVNpcExpression.GREETING,
                "dialogue/electric_chapter/xiao_guide_1",
                "dialogue/electric_chapter/xiao_head_up"
        );
        put(expressions, CIVNpcExpression.HAPPY,
                "dialogue/electric_chapter/xiao_guide_2",
                "dialogue/electric_chapter/xiao_player_lost",
                "dialogue/electric_chapter/xiao_player_lost_leave"
        );
        put(expressions, CIVNpcExpression.SAD,
                "dialogue/electric_chapter/xiao_player_won"
        );
        put(expressions, CIVNpcExpression.EXASPERATED,
                "dialogue/electric_chapter/doctor_5"
        );
        // Side-quest and trainer association lines mix plain and slash-style ids in one call,
        // since put only prefixes whatever string it is given.
        put(expressions, CIVNpcExpression.GREETING,
                "campfire_side_intro_1",
                "wild_egg_side_welcome",
                "safari_side_welcome",
                "berry_side_trade_start",
                "hoopa_ticket_greeting",
                "pasture_start",
                "ultra_collection_intro_1",
                "dialogue/trainer_association/welcome",
                "dialogue/trainer_association/registered_default",
                "dialogue/trainer_association/wait"
        );
        put(expressions, CIVNpcExpression.HAPPY,
                "campfire_side_submit_praise",
                "campfire_side_share_food",
                "archaeology_side_reward",
                "tumblestone_side_reward_1",
                "pasture_gift",
                "tera_power_intro_1",
                "tera_power_intro_3",
                "ultra_collection_intro_3",
                "dialogue/trainer_association/registered",
                "dialogue/trainer_association/missions"
        );
        put(expressions, CIVNpcExpression.CELEBRATE,
                "archaeology_side_submit_2",
                "tumblestone_side_submit_1",
                "hoopa_ticket_inspect",
                "tera_power_submit_2",
                "tera_power_reward_1",
                "ultra_collection_report_2",
                "ultra_collection_report_3"
        );
        put(expressions, CIVNpcExpression.ANGRY,
                "fishing_side_intro_1",
                "fishing_side_return_1"
        );
        put(expressions, CIVNpcExpression.ASSERTIVE,
                "fishing_side_exchange_line",
                "fishing_side_decline_line"
        );
        put(expressions, CIVNpcExpression.SAD,
                "nurse_request_xiaoyao_1"
        );
        put(expressions, CIVNpcExpression.THINKING,
                "tera_power_submit_1",
                "ultra_collection_report_1"
        );
        put(expressions, CIVNpcExpression.EXASPERATED,
                "pasture_strange_reaction"
        );
        put(expressions, CIVNpcExpression.SAD,
                "dialogue/chapter10/research_1",
                "dialogue/chapter10/rival_meet_2"
        );
        put(expressions, CIVNpcExpression.EXASPERATED,
                "dialogue/chapter10/research_2",
                "dialogue/chapter10/rival_after_1",
                "npc_pokeball_easter_egg.line"
        );
        put(expressions, CIVNpcExpression.GREETING,
                "dialogue/chapter10/association_1"
        );
        put(expressions, CIVNpcExpression.HAPPY,
                "dialogue/chapter10/research_4",
                "dialogue/chapter10/research_6",
                "dialogue/chapter10/research_8",
                "dialogue/chapter10/rival_after_4",
                "dialogue/chapter10/champion_victory_1",
                "dialogue/chapter10/rival_after_2"
        );
        put(expressions, CIVNpcExpression.ASSERTIVE,
                "dialogue/chapter10/research_5",
                "dialogue/chapter10/rival_meet_4",
                "dialogue/chapter10/end_professor_4",
                "dialogue/chapter10/end_professor_6",
                "dialogue/chapter10/merlin_after_legend_1",
                "dialogue/chapter10/merlin_defeated_xiao",
                "dialogue/chapter10/champion_intro_2"
        );
        put(expressions, CIVNpcExpression.CELEBRATE,
                "dialogue/chapter10/host_open_1",
                "dialogue/chapter10/host_open_5",
                "dialogue/chapter10/host_open_6",
                "dialogue/chapter10/host_open_7",
                "dialogue/chapter10/host_complete_1",
                "dialogue/chapter10/host_complete_3",
                "dialogue/chapter10/elite_dragon_defeated"
        );
        put(expressions, CIVNpcExpression.PROUD,
                "dialogue/chapter10/elite_steel_intro_1",
                "dialogue/chapter10/elite_flying_intro_1",
                "dialogue/chapter10/elite_flying_intro_2",
                "dialogue/chapter10/elite_flying_intro_3",
                "dialogue/chapter10/elite_dragon_intro_1",
                "dialogue/chapter10/elite_steel_player_lost",
                "dialogue/chapter10/elite_flying_player_lost"
        );
        put(expressions, CIVNpcExpression.RESPECT,
                "dialogue/chapter10/elite_psychic_intro_1",
                "dialogue/chapter10/elite_psychic_defeated",
                "dialogue/chapter10/end_professor_5",
                "dialogue/chapter10/debrief_start",
                "dialogue/chapter10/champion_intro_1",
                "dialogue/chapter10/champion_victory_2",
                "dialogue/chapter10/champion_victory_3"
        );
        put(expressions, CIVNpcExpression.EMBARRASSED,
                "dialogue/chapter10/elite_steel_defeated",
                "dialogue/chapter10/rival_meet_3"
        );
        put(expressions, CIVNpcExpression.ANGRY,
                "dialogue/chapter10/elite_flying_defeated",
                "dialogue/chapter10/end_xiao_1",
                "dialogue/chapter10/merlin_defeated_1"
        );
        put(expressions, CIVNpcExpression.THINKING,
                "dialogue/chapter10/elite_psychic_player_lost",
                "dialogue/chapter10/rival_after_3",
                "dialogue/chapter10/debrief_stones",
                "dialogue/chapter10/debrief_origin"
        );

        // Map.copyOf returns an unmodifiable map, so EXPRESSIONS cannot be changed at runtime, and
        // any later put on it throws. Keys are never null here, because each one is a prefix
        // joined to a literal.
        return Map.copyOf(expressions);
    }

    /**
     * Registers every given say id under one expression and adds the mod namespace to each. With
     * an empty varargs array it adds nothing.
     */
    private static void put(Map<String, CIVNpcExpression> expressions, CIVNpcExpression expression, String... paths) {
        for (String path : paths) {
            // Adding the prefix here lets the table list short ids while still matching the
            // namespaced ids that dialogue events carry.
            expressions.put("incandescentveritycore:" + path, expression);
        }
    }
}
