/*
 * Builds this mod's MineChat NPC conversations and hands them to players on request.
 * registerDialogs builds one dialog per Sequence id, either through the helpers (message,
 * reminder, pictureMessage) or directly with NPCDialog.Builder. send later looks each dialog up in
 * NPCDialogRegister by that same id. The sender constants are shared by the builders and the
 * Sequence enum, and each sender's UUID is derived from a fixed string, so it stays the same from
 * one run to the next. send only succeeds after registerDialogs has run. Three dialogs attach a
 * callback that starts a quest when a server player answers.
 */
package com.garlania.civ.quest.minechat;

import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.quest.sidequest.CIVFacilityAdventureQuestSetup;
import com.garlania.civ.quest.sidequest.CIVNurseRequestSideQuestSetup;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.shelmarow.mine_chat.chat.npc.NPCDialog;
import net.shelmarow.mine_chat.chat.npc.NPCDialogManager;
import net.shelmarow.mine_chat.chat.npc.NPCDialogRegister;
import net.shelmarow.mine_chat.chat.sender.ChatSender;
import net.shelmarow.mine_chat.chat.sender.SenderType;

/// Registers the server-side MineChat dialogs and sends them to players.
///
/// Every sequence has a stable dialog id, and every sender a UUID derived from a stable id.
public final class CIVMineChatDialogs {
    /**
     * Built while the class initializes, ahead of the Sequence enum, which reads these constants
     * as constructor arguments. Most senders take their portrait from this mod's textures and
     * leave the custom-head flag off.
     */
    private static final ChatSender XIAO_YAO = sender(
            "xiao_yao",
            "entity.incandescentveritycore.xiao_yao",
            "textures/entity/npc/xiao_yao.png"
    );
    /**
     * Uses the Cobblemon logo with the custom-head flag on, instead of a texture from this mod;
     * HOOPA is set up the same way.
     */
    private static final ChatSender POKEMON_LEAGUE = sender(
            "pokemon_league",
            "minechat.incandescentveritycore.sender.pokemon_league",
            ResourceLocation.fromNamespaceAndPath("cobblemon", "textures/item/advancements/cobblemon_logo.png"),
            true
    );
    private static final ChatSender PROFESSOR = sender(
            "professor_mervale",
            "entity.incandescentveritycore.prof_mervale",
            "textures/entity/npc/prof_mervale.png"
    );
    private static final ChatSender PROF_JINGLI = sender(
            "professor_jingli",
            "entity.incandescentveritycore.prof_jingli",
            "textures/entity/npc/prof_jingli.png"
    );
    private static final ChatSender ROCK_LEADER = sender(
            "rock_gym_leader",
            "entity.incandescentveritycore.rock_gym_leader",
            "textures/entity/npc/zi_min.png"
    );
    private static final ChatSender GRASS_LEADER = sender(
            "grass_gym_leader",
            "entity.incandescentveritycore.grass_gym_leader",
            "textures/entity/npc/grass_gym_leader.png"
    );
    private static final ChatSender NURSE_JOY = sender(
            "nurse_joy",
            "entity.incandescentveritycore.nurse_joy",
            "textures/entity/npc/nurse_joy.png"
    );
    private static final ChatSender PROFESSOR_ASSISTANT = sender(
            "professor_assistant",
            "entity.incandescentveritycore.prof_assistant",
            "textures/entity/npc/prof_assistant_green.png"
    );
    private static final ChatSender HOOPA = sender(
            "hoopa_merchant",
            "entity.incandescentveritycore.hoopa_merchant",
            ResourceLocation.fromNamespaceAndPath("cobblemon", "textures/item/advancements/cobblemon_logo.png"),
            true
    );
    private static final ChatSender ASSOCIATION = sender(
            "trainer_association_receptionist",
            "entity.incandescentveritycore.trainer_association_receptionist",
            "textures/entity/npc/trainer_association_receptionist.png"
    );

    /**
     * Holds only static helpers and constants; no instance is created.
     */
    private CIVMineChatDialogs() {
    }

    /**
     * Builds every dialog and calls build on each. send later finds them in NPCDialogRegister by
     * the Sequence dialog id. playerName is stored as a translation argument inside the components
     * built here, so whichever name is given at this call is the one those lines carry. Every
     * dialog id here is used exactly once. Each call passes the same sender that its Sequence
     * constant holds. send takes the UUID from the enum, so the two must stay in step.
     */
    public static void registerDialogs(Component playerName) {
        message(Sequence.ICE_BLACK_MARKET_INVITE, XIAO_YAO, false,
                line("ice_gym.invite.1", playerName),
                line("ice_gym.invite.2"),
                reply("ice_gym.invite.3", "ice_gym.invite.reply"));
        // Lines that take a reply option come from reply(), which accepts no format arguments, so
        // the player name can only go into plain lines.
        message(Sequence.DARK_GYM_GARBLED_MESSAGE, XIAO_YAO, false,
                line("dark_gym.garbled.1"),
                reply("dark_gym.garbled.2", "dark_gym.garbled.reply"));
        message(Sequence.CHAPTER10_RESEARCH_INVITE, XIAO_YAO, false,
                line("chapter10.research.1", playerName),
                reply("chapter10.research.2", "chapter10.research.reply"));
        message(Sequence.CHAPTER10_OUTSKIRTS_INVITE, XIAO_YAO, false,
                line("chapter10.outskirts.1", playerName),
                reply("chapter10.outskirts.2", "chapter10.outskirts.reply"));
        message(Sequence.CHAPTER10_LEAGUE_ALERT, POKEMON_LEAGUE, false,
                line("chapter10.league.1", playerName),
                line("chapter10.league.2"),
                reply("chapter10.league.3", "chapter10.league.reply"));
        message(Sequence.FIRE_RESEARCH_READY, PROFESSOR, false,
                line("fire.research.0"),
                reply("fire.research.1", "fire.research.reply"));
        message(Sequence.TERA_RESEARCH_READY, PROF_JINGLI, false,
                line("tera.research.0"),
                reply("tera.research.1", "tera.research.reply"));
        message(Sequence.TUMBLESTONE_RESEARCH_READY, ROCK_LEADER, false,
                line("tumblestone.research.0"),
                reply("tumblestone.research.1", "tumblestone.research.reply"));
        reminder(Sequence.CHAPTER1_NURSE_REMINDER, NURSE_JOY, "chapter1.nurse");
        reminder(Sequence.ROCK_BADGE_REPORT, PROFESSOR, "rock.badge");
        // A single reply line with no plain line before it, which is why it does not go through
        // reminder.
        message(Sequence.ROCK_RIVAL_RESULT, XIAO_YAO, false,
                reply("rock.rival.0", "rock.rival.reply"));
        reminder(Sequence.GRASS_BADGE_FOLLOWUP, GRASS_LEADER, "grass.badge");
        reminder(Sequence.GRASS_RESEARCH_FOLLOWUP, PROFESSOR, "grass.research");
        reminder(Sequence.ICE_BADGE_FOLLOWUP, PROF_JINGLI, "ice.badge");
        reminder(Sequence.GROUND_SEA_MAP, XIAO_YAO, "ground.sea_map");
        reminder(Sequence.GROUND_RESTAURANT, XIAO_YAO, "ground.restaurant");
        reminder(Sequence.FIRE_ULTRA_BEAST_INVESTIGATION, PROFESSOR, "fire.investigation");
        reminder(Sequence.FIRE_ULTRA_BEAST_CAPTURED, XIAO_YAO, "fire.captured");
        reminder(Sequence.CHAPTER10_DRAGONSPIRAL_ALERT, POKEMON_LEAGUE, "chapter10.dragonspiral");
        reminder(Sequence.FIRST_BADGE_BENEFITS, NURSE_JOY, "side.first_badge");
        reminder(Sequence.ARCHAEOLOGY_REMINDER, PROFESSOR_ASSISTANT, "side.archaeology");
        reminder(Sequence.BERRY_REQUEST_REMINDER, GRASS_LEADER, "side.berry");
        reminder(Sequence.HOOPA_MINING_REMINDER, HOOPA, "side.hoopa_mining");
        reminder(Sequence.HOOPA_DISTORTION_REMINDER, HOOPA, "side.hoopa_distortion");
        // Built directly because message cannot attach a callback. It passes true as the third
        // builder argument, while every message call in this method passes false.
        new NPCDialog.Builder(Sequence.NURSE_REQUEST_START.dialogId, NURSE_JOY, true)
                .sendMessage(
                        line("side.nurse_request_start.0").component,
                        List.of(key("side.nurse_request_start.reply")),
                        player -> {
                            // The callback is typed on a broader player type. Only a ServerPlayer
                            // starts the side quest; any other player falls through and nothing
                            // happens.
                            if(player instanceof ServerPlayer serverPlayer) {
                                CIVNurseRequestSideQuestSetup.acceptFromMineChat(serverPlayer);
                            }
                        })
                .build();
        reminder(Sequence.NURSE_PARTNER_REMINDER, XIAO_YAO, "side.nurse_partner");
        reminder(Sequence.TRAINER_ASSOCIATION_WELCOME, ASSOCIATION, "side.association");
        reminder(Sequence.DYNAMAX_REMINDER, PROFESSOR, "side.dynamax");
        message(Sequence.LEGENDARY_PATH_INVITATION, ASSOCIATION, false,
                line("legendary_path.invitation"));
        message(Sequence.LEGENDARY_MEWTWO_DISTRESS, PROFESSOR, false,
                line("legendary.mewtwo.0", playerName),
                reply("legendary.mewtwo.1", "legendary.reply.coming"));
        message(Sequence.LEGENDARY_BIRDS_RESEARCH, PROF_JINGLI, false,
                line("legendary.birds.0", playerName),
                line("legendary.birds.1"),
                line("legendary.birds.2"));
        message(Sequence.LEGENDARY_CELEBI_INVITE, NURSE_JOY, false,
                line("legendary.celebi.invite", playerName));
        // pictureMessage hardcodes the shrine picture and the closing line, so it only fits this
        // sequence.
        pictureMessage(Sequence.LEGENDARY_CELEBI_SHRINE_PHOTO, NURSE_JOY,
                line("legendary.celebi.photo.0", playerName));
        message(Sequence.LEGENDARY_LAPILAZ_CRISIS, XIAO_YAO, false,
                line("legendary.crisis.0", playerName),
                reply("legendary.crisis.1", "legendary.reply.coming"));
        // Same pattern as the nurse request: a single line with one reply key, and a callback that
        // starts the Battle Tower quest for a ServerPlayer.
        new NPCDialog.Builder(Sequence.BATTLE_TOWER_INVITATION.dialogId, PROFESSOR, true)
                .sendMessage(line("facility.battle_tower.0", playerName).component,
                        List.of(key("facility.battle_tower.reply")),
                        player -> {
                            if(player instanceof ServerPlayer serverPlayer) {
                                CIVFacilityAdventureQuestSetup.acceptBattleTowerFromMineChat(serverPlayer);
                            }
                        })
                .build();
        // Three messages in order. Only the last carries a callback, so the Training Simulator
        // quest starts only after the player gets through the "what" reply and then picks the
        // "coming" reply.
        new NPCDialog.Builder(Sequence.TRAINING_SIMULATOR_INVITATION.dialogId, PROFESSOR, true)
                .sendMessage(line("facility.simulator.0", playerName).component)
                .sendMessage(line("facility.simulator.1").component,
                        List.of(key("facility.simulator.reply.what")))
                .sendMessage(line("facility.simulator.2").component,
                        List.of(key("facility.simulator.reply.coming")),
                        player -> {
                            if(player instanceof ServerPlayer serverPlayer) {
                                CIVFacilityAdventureQuestSetup.acceptTrainingSimulatorFromMineChat(serverPlayer);
                            }
                        })
                .build();
    }

    /**
     * Returns false and logs an error when no dialog is registered under the sequence id, for
     * example when registerDialogs has not yet run. Otherwise it hands the dialog to the manager
     * under the UUID of the sender stored in the enum and returns true. true only means the
     * handoff happened, not that the player has read the dialog.
     */
    public static boolean send(ServerPlayer player, Sequence sequence) {
        NPCDialog dialog = NPCDialogRegister.getNPCDialog(sequence.dialogId);
        if(dialog == null) {
            CIVCoreMod.LOGGER.error("MineChat dialog {} was not registered", sequence.dialogId);
            return false;
        }
        NPCDialogManager.getInstance().addNPCDialogQuest(sequence.sender.getUuid(), player, dialog, true);
        return true;
    }

    /**
     * Expands one path into a fixed two-line shape. For example, "grass.badge" gives the plain
     * line minechat.incandescentveritycore.grass.badge.0, then the line grass.badge.1 with the
     * single reply key grass.badge.reply. Each reminder path therefore needs all three translation
     * keys.
     */
    private static void reminder(Sequence sequence, ChatSender sender, String path) {
        message(sequence, sender, false,
                line(path + ".0"),
                reply(path + ".1", path + ".reply"));
    }

    /**
     * Sends the given first line, then the fixed shrine picture, then the fixed
     * legendary.celebi.photo.1 line. It uses the two-argument builder, unlike the other dialogs,
     * which pass the third argument explicitly.
     */
    private static void pictureMessage(Sequence sequence, ChatSender sender, DialogLine first) {
        new NPCDialog.Builder(sequence.dialogId, sender)
                .sendMessage(first.component)
                .sendPicture(ResourceLocation.fromNamespaceAndPath(
                        "incandescentveritycore",
                        "textures/chat_picture/system/ilex_shrine.png"
                ), true)
                .sendMessage(line("legendary.celebi.photo.1").component)
                .build();
    }

    /**
     * Adds the lines in the order given. An empty reply list sends plain text, and a non-empty
     * list sends the text with those reply options. With no lines, an empty dialog is still built.
     */
    private static void message(Sequence sequence, ChatSender sender, boolean force, DialogLine... lines) {
        NPCDialog.Builder builder = new NPCDialog.Builder(sequence.dialogId, sender, force);
        for(DialogLine line : lines) {
            // DialogLine uses an empty list to mean "no replies". Both factories build a list, so
            // replies is never null here.
            if(line.replies.isEmpty()) {
                builder.sendMessage(line.component);
            } else {
                builder.sendMessage(line.component, line.replies);
            }
        }
        builder.build();
    }

    /**
     * The args go straight into the translatable component as format arguments, so each key's text
     * must expect as many placeholders as are given.
     */
    private static DialogLine line(String path, Object... args) {
        return new DialogLine(Component.translatable(key(path), args), List.of());
    }

    /**
     * Always gives exactly one reply option. Its text is the full translation key built from
     * replyPath.
     */
    private static DialogLine reply(String path, String replyPath) {
        return new DialogLine(Component.translatable(key(path)), List.of(key(replyPath)));
    }

    /**
     * Prefixes every path with the mod's MineChat namespace. For example, "ice_gym.invite.1"
     * becomes minechat.incandescentveritycore.ice_gym.invite.1.
     */
    private static String key(String path) {
        return "minechat.incandescentveritycore." + path;
    }

    /**
     * A text component paired with the reply keys offered after it. An empty list means the line
     * waits for no choice.
     */
    private record DialogLine(Component component, List<String> replies) {
    }

    /**
     * Resolves texturePath inside this mod's namespace and leaves the custom-head flag off.
     */
    private static ChatSender sender(String stableId, String nameKey, String texturePath) {
        return sender(stableId, nameKey, ResourceLocation.fromNamespaceAndPath(
                "incandescentveritycore",
                texturePath
        ), false);
    }

    /**
     * The UUID is a name-based (MD5, version 3) UUID built from the UTF-8 bytes of
     * "incandescentveritycore:minechat:" plus stableId. The same stableId always gives the same
     * UUID, but changing a stableId gives a different UUID. Two senders that share a stableId
     * would collide.
     */
    private static ChatSender sender(String stableId, String nameKey, ResourceLocation head, boolean customHead) {
        UUID uuid = UUID.nameUUIDFromBytes(("incandescentveritycore:minechat:" + stableId)
                .getBytes(StandardCharsets.UTF_8));
        ChatSender sender = new ChatSender(uuid, nameKey, head, SenderType.NPC);
        sender.setCustomHead(customHead);
        return sender;
    }

    /**
     * Pairs each dialog id with the sender whose UUID send uses. The dialog id is the key for both
     * registration and lookup, so renaming one breaks the dialog already registered under the old
     * id.
     */
    public enum Sequence {
        ICE_BLACK_MARKET_INVITE("civ_ice_black_market_invite", XIAO_YAO),
        DARK_GYM_GARBLED_MESSAGE("civ_dark_gym_garbled", XIAO_YAO),
        CHAPTER10_RESEARCH_INVITE("civ_chapter10_research", XIAO_YAO),
        CHAPTER10_OUTSKIRTS_INVITE("civ_chapter10_outskirts", XIAO_YAO),
        CHAPTER10_LEAGUE_ALERT("civ_chapter10_league_alert", POKEMON_LEAGUE),
        FIRE_RESEARCH_READY("civ_fire_research_ready", PROFESSOR),
        TERA_RESEARCH_READY("civ_tera_research_ready", PROF_JINGLI),
        TUMBLESTONE_RESEARCH_READY("civ_tumblestone_research_ready", ROCK_LEADER),
        CHAPTER1_NURSE_REMINDER("civ_chapter1_nurse_reminder", NURSE_JOY),
        ROCK_BADGE_REPORT("civ_rock_badge_report", PROFESSOR),
        ROCK_RIVAL_RESULT("civ_rock_rival_result", XIAO_YAO),
        GRASS_BADGE_FOLLOWUP("civ_grass_badge_followup", GRASS_LEADER),
        GRASS_RESEARCH_FOLLOWUP("civ_grass_research_followup", PROFESSOR),
        ICE_BADGE_FOLLOWUP("civ_ice_badge_followup", PROF_JINGLI),
        GROUND_SEA_MAP("civ_ground_sea_map", XIAO_YAO),
        GROUND_RESTAURANT("civ_ground_restaurant", XIAO_YAO),
        FIRE_ULTRA_BEAST_INVESTIGATION("civ_fire_investigation", PROFESSOR),
        FIRE_ULTRA_BEAST_CAPTURED("civ_fire_captured", XIAO_YAO),
        CHAPTER10_DRAGONSPIRAL_ALERT("civ_chapter10_dragonspiral", POKEMON_LEAGUE),
        FIRST_BADGE_BENEFITS("civ_first_badge_benefits", NURSE_JOY),
        ARCHAEOLOGY_REMINDER("civ_archaeology_reminder", PROFESSOR_ASSISTANT),
        BERRY_REQUEST_REMINDER("civ_berry_request_reminder", GRASS_LEADER),
        HOOPA_MINING_REMINDER("civ_hoopa_mining_reminder", HOOPA),
        HOOPA_DISTORTION_REMINDER("civ_hoopa_distortion_reminder", HOOPA),
        NURSE_REQUEST_START("civ_nurse_request_start", NURSE_JOY),
        NURSE_PARTNER_REMINDER("civ_nurse_partner_reminder", XIAO_YAO),
        TRAINER_ASSOCIATION_WELCOME("civ_trainer_association_welcome", ASSOCIATION),
        DYNAMAX_REMINDER("civ_dynamax_reminder", PROFESSOR),
        LEGENDARY_PATH_INVITATION("civ_legendary_path_invitation", ASSOCIATION),
        LEGENDARY_MEWTWO_DISTRESS("civ_legendary_mewtwo_distress", PROFESSOR),
        LEGENDARY_BIRDS_RESEARCH("civ_legendary_birds_research", PROF_JINGLI),
        LEGENDARY_CELEBI_INVITE("civ_legendary_celebi_invite", NURSE_JOY),
        LEGENDARY_CELEBI_SHRINE_PHOTO("civ_legendary_celebi_photo", NURSE_JOY),
        LEGENDARY_LAPILAZ_CRISIS("civ_legendary_lapilaz_crisis", XIAO_YAO),
        BATTLE_TOWER_INVITATION("civ_battle_tower_invitation", PROFESSOR),
        TRAINING_SIMULATOR_INVITATION("civ_training_simulator_invitation", PROFESSOR);

        private final String dialogId;
        private final ChatSender sender;

        Sequence(String dialogId, ChatSender sender) {
            this.dialogId = dialogId;
            this.sender = sender;
        }
    }
}
