/*
 * Builds and drives the seventh chapter's fire-gym quest. register() puts the chapter's dialogue
 * trees and its phased quest into the ArcQuest registries, and per-player hooks then move the
 * player through several stages: entering the gyms dimension, the guide, the leader battle and its
 * rewards, and an ultra beast capture, hand-in, timed wait and return at the research institute.
 * Dialogue choices call private step methods that check the active phase before completing it or
 * granting one-time rewards recorded in CIVPlayerDataManager flags. Follow-up conversations and
 * the leader battle are queued in per-player maps and started by tickPlayer after a camera focus
 * delay. Battle event handlers match the temporary trainer to its owner through TRAINER_OWNERS.
 */
package com.garlania.civ.quest.chapter7;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.events.battles.BattleFledEvent;
import com.cobblemon.mod.common.api.events.battles.BattleStartedEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.api.storage.pc.PCStore;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.garlania.civ.CIVConfig;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.player.CIVAllHardClearTracker;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.AbstractStoryDialogueActorEntity;
import com.garlania.civ.entity.CIVEntities;
import com.garlania.civ.entity.ProfGarlania3Entity;
import com.garlania.civ.entity.ProfGarlania6Entity;
import com.garlania.civ.entity.StoryDialogueActorRole;
import com.garlania.civ.entity.XiaoYao10Entity;
import com.garlania.civ.entity.XiaoYao4Entity;
import com.garlania.civ.guide.CIVGuideUnlocks;
import com.garlania.civ.integration.rct.CIVLevelCapUnlockNotifier;
import com.garlania.civ.network.StoryCameraFocusPacket;
import com.garlania.civ.quest.CIVGymMoneyRewards;
import com.garlania.civ.quest.CIVQuestBuilder;
import com.garlania.civ.quest.CIVQuestDayWaitTimer;
import com.garlania.civ.quest.CIVQuestEntityVisibility;
import com.garlania.civ.quest.CIVQuestMarkerResolvers;
import com.garlania.civ.quest.CIVQuestRewards;
import com.garlania.civ.quest.CIVQuestTracking;
import com.garlania.civ.quest.chapter6.CIVGroundGymChapterSetup;
import com.garlania.civ.quest.gym.CIVDifficultyDialogue;
import com.garlania.civ.quest.gym.CIVGymMinionSetup;
import com.garlania.civ.quest.minechat.CIVMineChatDialogs;
import com.garlania.civ.util.StoryDialogueActorUtils;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.util.cobblemon.CIVGymLeaderTeams;
import com.garlania.civ.util.cobblemon.StoryTrainerUtils;
import com.garlania.civ.worldgen.CIVDimensions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.dialogue.api.DialogueContext;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.api.DialogueTree;
import org.arcadia.arc_quest.dialogue.builder.DialogueTreeBuilder;
import org.arcadia.arc_quest.dialogue.registry.DialogueRegistry;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSessionManager;
import org.arcadia.arc_quest.quest.api.QuestCategory;
import org.arcadia.arc_quest.quest.api.QuestCompletionPolicy;
import org.arcadia.arc_quest.quest.api.QuestText;
import org.arcadia.arc_quest.quest.builder.ObjectiveBuilder;
import org.arcadia.arc_quest.quest.builder.PhaseBuilder;
import org.arcadia.arc_quest.quest.data.QuestRuntimeData;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.quest.tracking.QuestEventManager;
import org.arcadia.arc_quest.questmarker.api.MarkActivations;
import org.arcadia.arc_quest.questmarker.api.MarkSpec;
import org.arcadia.arc_quest.questmarker.api.MarkableObject;
import org.arcadia.arc_quest.questmarker.api.QuestMarkerType;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

import ultra.wormholes.event.WormholeEventManager;

/**
 * All members are static, and the only mutable state is the four concurrent maps below, keyed by
 * player or trainer UUID.
 */
public final class CIVFireGymChapterSetup {

    public static final String FIRE_GYM_LEADER_DISPLAY_NAME = "火系道馆主：卡斯兰娜";
    /**
     * Resolves to "incandescentveritycore:chapter7_fire_gym" through id(). Every quest lookup and
     * forceCompletePhase call in this class uses this key.
     */
    public static final String FIRE_GYM_CHAPTER_QUEST = id("chapter7_fire_gym");
    /**
     * NPC class checked by isFireGymLeader and passed when the temporary battle trainer is
     * spawned, so the battle handlers here ignore trainers of any other class.
     */
    public static final ResourceLocation FIRE_GYM_LEADER_1_NPC_CLASS_ID = resource("fire_gym_leader_1_gyms");

    /**
     * Dialogue tree ids are plain namespaced strings. Each id registered below must match what the
     * get*DialogueId routers and queueDialogue use, or startDialogue finds no tree and keeps
     * retrying.
     */
    public static final String GUIDE_INTRO_DIALOGUE = id("fire_gym_guide_intro");
    public static final String GUIDE_REPEAT_DIALOGUE = id("fire_gym_guide_repeat");
    public static final String LEADER_INTRO_DIALOGUE = id("fire_gym_leader_intro");
    public static final String LEADER_REMATCH_DIALOGUE = id("fire_gym_leader_rematch");
    public static final String LEADER_LOSS_DIALOGUE = id("fire_gym_leader_loss");
    public static final String LEADER_VICTORY_DIALOGUE = id("fire_gym_leader_victory");
    public static final String LEADER_RETURN_TO_LAPILAZ_DIALOGUE = id("fire_gym_leader_return_to_lapilaz");
    public static final String LEADER_AFTER_DIALOGUE = id("fire_gym_leader_after");
    public static final String DOCTOR_CLUES_DIALOGUE = id("ultra_wormhole_doctor_clues");
    public static final String XIAO_CLUES_DIALOGUE = id("ultra_wormhole_xiao_clues");
    public static final String DOCTOR_OFFER_DIALOGUE = id("ultra_wormhole_doctor_offer");
    public static final String DOCTOR_CAPTURED_DIALOGUE = id("ultra_beast_doctor_captured");
    public static final String XIAO_PROTECT_DIALOGUE = id("ultra_beast_xiao_protect");
    public static final String DOCTOR_JOKE_DIALOGUE = id("ultra_beast_doctor_joke");
    public static final String XIAO_REACTION_DIALOGUE = id("ultra_beast_xiao_reaction");
    public static final String DOCTOR_REWARD_DIALOGUE = id("ultra_beast_doctor_reward");
    public static final String DOCTOR_SUBMIT_DIALOGUE = id("ultra_beast_doctor_submit");
    public static final String DOCTOR_WAIT_DIALOGUE = id("ultra_beast_doctor_wait");
    public static final String DOCTOR_RETURN_DIALOGUE = id("ultra_beast_doctor_return");
    public static final String DOCTOR_FUTURE_DIALOGUE = id("ultra_beast_doctor_future");
    public static final String DOCTOR3_DEFAULT_DIALOGUE = id("ultra_wormhole_doctor_default");
    public static final String XIAO4_DEFAULT_DIALOGUE = id("ultra_wormhole_xiao_default");
    public static final String DOCTOR6_DEFAULT_DIALOGUE = id("ultra_beast_doctor_default");
    public static final String XIAO10_DEFAULT_DIALOGUE = id("ultra_beast_xiao_default");

    /**
     * Custom objectives, each built by phase() with a target count of 1, so a single
     * QuestEventManager.notifyCustom call with the matching id fulfils it.
     */
    private static final ResourceLocation ENTER_GYMS_OBJECTIVE = resource("enter_gyms_for_fire_challenge");
    private static final ResourceLocation GUIDE_OBJECTIVE = resource("hear_fire_gym_guide");
    private static final ResourceLocation ACCEPT_OBJECTIVE = resource("accept_fire_gym_challenge");
    private static final ResourceLocation DEFEAT_OBJECTIVE = resource("defeat_fire_gym_leader");
    private static final ResourceLocation REWARD_OBJECTIVE = resource("claim_fire_gym_rewards");
    private static final ResourceLocation RETURN_TO_LAPILAZ_OBJECTIVE = resource("return_to_lapilaz_after_fire_gym");
    private static final ResourceLocation CLUES_OBJECTIVE = resource("learn_ultra_wormhole_clues");
    private static final ResourceLocation CAPTURE_OBJECTIVE = resource("capture_ultra_beast");
    private static final ResourceLocation RETURN_OBJECTIVE = resource("return_with_ultra_beast");
    private static final ResourceLocation WAIT_OBJECTIVE = resource("wait_ultra_beast_research");
    private static final ResourceLocation TAKE_BACK_OBJECTIVE = resource("take_back_ultra_beast");
    private static final ResourceLocation CHAPTER_SPLASH = ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "textures/quest/splash/fire_gym.png");
    private static final ResourceLocation FIRE_BADGE = ResourceLocation.fromNamespaceAndPath("badgebox", "fire_badge");
    private static final ResourceLocation BEAST_BALL = ResourceLocation.fromNamespaceAndPath("cobblemon", "beast_ball");
    private static final ResourceLocation MAX_REVIVE = ResourceLocation.fromNamespaceAndPath("cobblemon", "max_revive");
    private static final ResourceLocation FULL_RESTORE = ResourceLocation.fromNamespaceAndPath("cobblemon", "full_restore");
    private static final ResourceLocation RARE_CANDY = ResourceLocation.fromNamespaceAndPath("cobblemon", "rare_candy");
    /**
     * Player-data key holding the NBT snapshot of the submitted ultra beast. While the key is
     * present, the Pokémon is held by the research and is not in the player's storage.
     */
    private static final String STORED_ULTRA_BEAST_KEY = "fire_chapter_stored_ultra_beast";
    /**
     * Countdown, counted in tickPlayer calls, between sending the camera focus packet and starting
     * the queued battle or dialogue.
     */
    private static final int CAMERA_DELAY_TICKS = 28;
    /**
     * Spot the player is teleported to just before the leader battle starts.
     */
    private static final BlockPos FIRE_LEADER_PLAYER_BATTLE_POS = new BlockPos(138, 68, 188);
    /**
     * Species paths treated as ultra beasts. isUltraBeast compares only the path of the species
     * identifier, so the namespace is not checked.
     */
    private static final Set<String> ULTRA_BEASTS = Set.of("nihilego", "buzzwole", "pheromosa", "xurkitree", "celesteela", "kartana", "guzzlord", "stakataka", "blacephalon", "poipole", "naganadel");
    /**
     * Maps a temporary battle trainer's UUID to the UUID of the player it was spawned for.
     * spawnOwnedTemporaryBattleTrainer fills it, and the battle handlers read it to ignore a
     * trainer that belongs to another player.
     */
    private static final Map<UUID, UUID> TRAINER_OWNERS = new ConcurrentHashMap<>();
    /**
     * Holds at most one queued leader battle per player; a new queueBattle call overwrites any
     * earlier entry.
     */
    private static final Map<UUID, PendingBattle> PENDING_BATTLES = new ConcurrentHashMap<>();
    /**
     * Holds at most one queued dialogue per player; queueing another replaces the earlier entry
     * rather than stacking it.
     */
    private static final Map<UUID, PendingDialogue> PENDING_DIALOGUES = new ConcurrentHashMap<>();
    /**
     * Server tick count at which the next wormhole may be forced for a player during the capture
     * phase. A missing entry defaults to 0, so an attempt is allowed at once.
     */
    private static final Map<UUID, Integer> NEXT_WORMHOLE_ATTEMPT = new ConcurrentHashMap<>();

    private CIVFireGymChapterSetup() {
    }

    /**
     * Registers every dialogue tree of the chapter and then the quest. Entity binding is not done
     * here; bindNpcEntities does it separately.
     */
    public static void register() {
        registerGuideDialogues();
        registerLeaderDialogues();
        registerResearchDialogues();
        registerQuest();
        CIVCoreMod.LOGGER.info("[FireGym] Chapter quest and dialogues registered");
    }

    /**
     * Binds only the guide entity type, to the intro tree. The leader, doctors and XiaoYao are
     * reached through the get*DialogueId routers or through queueDialogue.
     */
    public static void bindNpcEntities() {
        DialogueRegistry.INSTANCE.bindEntity(CIVEntities.FIRE_GYM_GUIDE_1_GYMS.get(), GUIDE_INTRO_DIALOGUE);
    }

    /**
     * The intro tree runs start → weakness → resistance by timed auto-advance, then waits on the
     * encourage node for the ready choice, which calls finishGuide. The repeat tree is a single
     * node with a close choice. Both trees get the difficulty choice and nodes from
     * CIVDifficultyDialogue before build().
     */
    private static void registerGuideDialogues() {
        DialogueTreeBuilder guide = DialogueTreeBuilder.create(GUIDE_INTRO_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.f8232416ccea"));
        // This literal only feeds delayFor to time the auto-advance; the text actually shown comes
        // from the translation key. The two must be edited together for the timing to fit.
        String welcome = "我听说过你。一路拿到这么多徽章，还刷新了收集徽章的速度纪录，你和伙伴们成长得真快。";
        guide.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.guide_welcome"),
                        dialogueId("guide_welcome")).delay(delayFor(welcome)).autoNext("weakness");
        String weakness = "按照惯例，先说说火属性的弱点。水、地面和岩石属性的招式都很有效，队伍里有擅长这些招式的伙伴，会轻松不少。";
        guide.node("weakness")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.guide_weakness"),
                        dialogueId("guide_weakness")).delay(delayFor(weakness)).autoNext("resistance");
        String resistance = "火属性也能抵抗火、草、冰、虫、钢和妖精属性的招式。只靠蛮力往前冲，很容易被馆主抓住节奏。";
        guide.node("resistance")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.guide_resistance"),
                        dialogueId("guide_resistance")).delay(delayFor(resistance)).autoNext("encourage");
        // This node ends the intro tree; the ready choice grants the guide reward and completes
        // talk_guide.
        guide.node("encourage")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.guide_encourage"),
                        dialogueId("guide_encourage"))
                .choice("ready", DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.choice.ready.bbdea765d86d"),
                        choice -> choice.addEvents((player, npc) -> finishGuide(player)).close());
        // addChoiceToCurrentNode attaches the difficulty choice to the node defined last, here
        // encourage, so it must follow that node's definition. addNodes receives the same node id.
        CIVDifficultyDialogue.addChoiceToCurrentNode(guide);
        CIVDifficultyDialogue.addNodes(guide, "encourage");
        ArcQuestAPI.registerDialogueTree(guide.build());
        DialogueTreeBuilder repeat = DialogueTreeBuilder.create(GUIDE_REPEAT_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.f8232416ccea"));
        repeat.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.guide_repeat"),
                        dialogueId("guide_repeat"))
                .choice("okay", DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.choice.okay.c67b9bbd48a4"),
                        choice -> choice.close());
        CIVDifficultyDialogue.addChoiceToCurrentNode(repeat);
        CIVDifficultyDialogue.addNodes(repeat, "start");
        ArcQuestAPI.registerDialogueTree(repeat.build());
    }

    /**
     * Leader trees cover every routed state: the intro, whose accept choice queues the battle; the
     * rematch; the loss; the victory with its rewards; the trip back to Lapilaz; and the
     * after-chapter line.
     */
    private static void registerLeaderDialogues() {
        DialogueTreeBuilder intro = DialogueTreeBuilder.create(LEADER_INTRO_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.fire_gym_leader"));
        String welcome = "终于见面了，纪录保持者。我听说你一路越过了岩石、草木、幽灵、冰雪与大地的考验。";
        intro.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.leader_welcome"),
                        dialogueId("leader_welcome")).delay(delayFor(welcome)).autoNext("heat");
        // The battle choice calls acceptChallenge, which completes talk_leader before queueing the
        // battle. Closing the dialogue without that choice leaves talk_leader active, so the intro
        // is offered again.
        intro.node("heat")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.leader_heat"),
                        dialogueId("leader_heat"))
                .choice("battle", DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.choice.battle.2bcb665ac864"),
                        choice -> choice.addEvents((player, npc) -> acceptChallenge(player)).close());
        ArcQuestAPI.registerDialogueTree(intro.build());
        // Offered while battle_leader is active, for example after a loss. The again choice queues
        // the battle directly without changing the phase.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(LEADER_REMATCH_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.fire_gym_leader"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.leader_rematch"),
                        dialogueId("leader_rematch"))
                .choice("again", DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.choice.again.06190b9ad3cd"),
                        choice -> choice.addEvents((player, npc) -> queueBattle(player)).close())
                .choice("later", DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.choice.later.13ed788b3193"),
                        choice -> choice.close())
                .build());
        // The loss tree only closes. The phase stays battle_leader, so the next talk routes to the
        // rematch tree.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(LEADER_LOSS_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.fire_gym_leader"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.leader_loss"),
                        dialogueId("leader_loss"))
                .choice("retry", DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.choice.retry.afa46e4e2ed2"),
                        choice -> choice.close())
                .build());
        // Victory tree: two timed lines, then the wormholes node. Its receive choice grants the
        // rewards, completes claim_reward and jumps to money_received.
        DialogueTreeBuilder victory = DialogueTreeBuilder.create(LEADER_VICTORY_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.fire_gym_leader"));
        String defeat = "真是场漂亮的对战！不过我还没完全燃起来呢。下次见面，我会让你看到更旺盛的火焰。";
        victory.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.leader_defeat"),
                        dialogueId("leader_defeat")).delay(delayFor(defeat)).autoNext("reward");
        String reward = "这枚余烬徽章是你战胜火焰的证明。另外，这颗究极球也交给你。它和最近出现的奇异空间有关。";
        victory.node("reward")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.leader_reward"),
                        dialogueId("leader_reward")).delay(delayFor(reward)).autoNext("wormholes");
        // The receive choice both runs claimLeaderRewards and moves to money_received inside the
        // same tree, so the money line follows the grant.
        victory.node("wormholes")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.leader_wormholes"),
                        dialogueId("leader_wormholes"))
                .choice("receive", DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.choice.receive.9c3db8ee42b1"),
                        choice -> choice.addEvents((player, npc) -> claimLeaderRewards(player))
                                .goTo("money_received"));
        // The 6 passed to receivedDialogue is the same argument giveLeaderRewardsOnce passes to
        // CIVGymMoneyRewards.grant. Change both together so the line shown matches the payout.
        victory.node("money_received")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(CIVGymMoneyRewards.receivedDialogue(6), dialogueId("leader_money_received"))
                .choice("continue", DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.choice.continue_after_money"),
                        choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(victory.build());
        // Accept notifies the optional return objective and teleports the player; decline only
        // closes and leaves the phase as it is.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(LEADER_RETURN_TO_LAPILAZ_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.fire_gym_leader"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.leader_return_to_lapilaz"),
                        dialogueId("leader_return_to_lapilaz"))
                .choice("accept", DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.choice.return_to_lapilaz.accept"),
                        choice -> choice.addEvents((player, npc) -> returnToLapilaz(player)).close())
                .choice("decline", DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.choice.return_to_lapilaz.decline"),
                        choice -> choice.close())
                .build());
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(LEADER_AFTER_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.fire_gym_leader"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.leader_after"),
                        dialogueId("leader_after"))
                .choice("leave", DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.choice.leave.27c5f3c320af"),
                        choice -> choice.close())
                .build());
    }

    /**
     * The research trees form two relays between two speakers. During report_clues the order is
     * doctor clues → XiaoYao payment → doctor offer and ruby gift. During return_ultra_beast it is
     * captured → protect → joke → reaction → reward → submit. Each hand-off is a choice event that
     * queues the next tree on the other entity through queueDialogue.
     */
    private static void registerResearchDialogues() {
        DialogueTreeBuilder clues = DialogueTreeBuilder.create(DOCTOR_CLUES_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"));
        clues.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.doctor_portals"),
                        dialogueId("doctor_portals"))
                .choice("one_way", DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.choice.one_way"),
                        choice -> choice.goTo("warning"));
        String warning = "大多数记录都是这样。所以进去以前一定要准备好退路，也别让受伤的伙伴勉强冒险。研究再重要，也不能拿你们的安全去赌。";
        clues.node("warning")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.doctor_portal_warning"),
                        dialogueId("doctor_portal_warning")).delay(delayFor(warning)).autoNext("beasts");
        clues.node("beasts")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.doctor_beasts"),
                        dialogueId("doctor_beasts"))
                .choice("catch", DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.choice.how_to_catch"),
                        choice -> choice.goTo("capture"));
        // Closing here queues XiaoYao's payment tree. report_clues is completed only when the
        // offer tree finishes.
        clues.node("capture")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.doctor_capture"),
                        dialogueId("doctor_capture"))
                .choice("understand", DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.choice.understand.c67b9bbd48a4"),
                        choice -> choice.addEvents((player, npc) -> continueCluesWithXiao(player)).close());
        ArcQuestAPI.registerDialogueTree(clues.build());
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(XIAO_CLUES_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.xiao_payment"),
                        dialogueId("xiao_payment"))
                .choice("agree", DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.choice.agree.1b11371c984f"),
                        choice -> choice.addEvents((player, npc) -> continueCluesWithDoctor(player)).close())
                .build());
        // The accept choice grants the ruby juju, and only the later continue choice completes
        // report_clues. giveRubyJujuOnce's flag keeps a replay of the tree from granting the item
        // twice.
        DialogueTreeBuilder doctorOffer = DialogueTreeBuilder.create(DOCTOR_OFFER_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"));
        doctorOffer.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.doctor_offer"),
                        dialogueId("doctor_offer"))
                .choice("accept", DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.choice.accept.e4801e685875"),
                        choice -> choice.addEvents((player, npc) -> giveRubyJujuOnce(player))
                                .goTo("ruby_gift"));
        doctorOffer.node("ruby_gift")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.ruby_juju"),
                        dialogueId("ruby_juju"))
                .choice("continue", DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.choice.ruby_continue"),
                        choice -> choice.addEvents((player, npc) -> finishDoctorOffer(player)).close());
        ArcQuestAPI.registerDialogueTree(doctorOffer.build());
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(DOCTOR_CAPTURED_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.doctor_captured"),
                        dialogueId("doctor_captured"))
                .choice("wait", DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.choice.wait.78f7cc5c46cc"),
                        choice -> choice.addEvents((player, npc) -> continueCapturedWithXiao(player)).close())
                .build());
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(XIAO_PROTECT_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.xiao_protect",
                                DialogueText.DialogueArg.playerName()),
                        dialogueId("xiao_protect"))
                .choice("continue", DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.choice.continue.a8e50e3ea61c"),
                        choice -> choice.addEvents((player, npc) -> continueProtectionWithDoctor(player)).close())
                .build());
        // Both answers call the same next step.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(DOCTOR_JOKE_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.doctor_joke"),
                        dialogueId("doctor_joke"))
                .choice("consider", DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.choice.consider.bfab034e15dd"),
                        choice -> choice.addEvents((player, npc) -> continueJokeWithXiao(player)).close())
                .choice("great", DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.choice.great.d86fa061ee78"),
                        choice -> choice.addEvents((player, npc) -> continueJokeWithXiao(player)).close())
                .build());
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(XIAO_REACTION_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.xiao_reaction"),
                        dialogueId("xiao_reaction"))
                .choice("calm", DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.choice.calm.bb6d5a257895"),
                        choice -> choice.addEvents((player, npc) -> continueReactionWithDoctor(player)).close())
                .build());
        // The receive choice grants the research items and then queues the submit tree on the
        // doctor.
        DialogueTreeBuilder reward = DialogueTreeBuilder.create(DOCTOR_REWARD_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"));
        String apology = "开玩笑的、开玩笑的。真拿你们两个没办法……这些已经是研究所能拿出的最好谢礼了，你先好好收下。";
        reward.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.doctor_apology"),
                        dialogueId("doctor_apology")).delay(delayFor(apology)).autoNext("items");
        reward.node("items")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.doctor_items"),
                        dialogueId("doctor_items"))
                .choice("receive", DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.choice.receive.2952282b6e46"),
                        choice -> choice.addEvents((player, npc) -> receiveResearchRewards(player)).close());
        ArcQuestAPI.registerDialogueTree(reward.build());
        // Choosing later closes without submitting. Because the research reward flag is already
        // set by then, the doctor router returns this submit tree directly on the next talk.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(DOCTOR_SUBMIT_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.doctor_submit"),
                        dialogueId("doctor_submit"))
                .choice("submit", DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.choice.submit.351a7a899bf2"),
                        choice -> choice.addEvents((player, npc) -> submitUltraBeast(player)).close())
                .choice("later", DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.choice.later.f73dd1e9ed62"),
                        choice -> choice.close())
                .build());
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(DOCTOR_WAIT_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.doctor_wait"),
                        dialogueId("doctor_wait"))
                .choice("wait", DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.choice.wait.d6a88117c5a6"),
                        choice -> choice.close())
                .build());
        // The take choice restores the stored beast and queues the future tree. If both party and
        // PC are full, it stops after a message and the future tree is not queued.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(DOCTOR_RETURN_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.doctor_return"),
                        dialogueId("doctor_return"))
                .choice("take", DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.choice.take.91d920c13557"),
                        choice -> choice.addEvents((player, npc) -> continueReturnedPokemonStory(player)).close())
                .build());
        // Final tree of the chapter: the finish choice completes take_back_ultra_beast, which is
        // the phase named as the quest's completion target.
        DialogueTreeBuilder future = DialogueTreeBuilder.create(DOCTOR_FUTURE_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"));
        // The timing text is passed inline here instead of through a local, with the same delayFor
        // timing.
        future.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.doctor_future_1"),
                        dialogueId("doctor_future_1"))
                .delay(delayFor("昨天的数据证明，究极空间能量可以被稳定记录。你带回来的伙伴状态也很好，这说明我们的检查方法是安全的。"))
                .autoNext("samples");
        future.node("samples")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.doctor_future_2"),
                        dialogueId("doctor_future_2"))
                .choice("goal", DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.choice.research_goal"),
                        choice -> choice.goTo("hope"));
        future.node("hope")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.doctor_future"),
                        dialogueId("doctor_future"))
                .choice("finish", DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.choice.finish.37047bc71dab"),
                        choice -> choice.addEvents((player, npc) -> finishChapter(player)).close());
        ArcQuestAPI.registerDialogueTree(future.build());
        // Fallback one-line trees that the routers return once the matching story step is past.
        registerSimpleDialogue(DOCTOR3_DEFAULT_DIALOGUE, DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"), "doctor_clues_default");
        registerSimpleDialogue(XIAO4_DEFAULT_DIALOGUE, DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"), "xiao_clues_default");
        registerSimpleDialogue(DOCTOR6_DEFAULT_DIALOGUE, DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"), "doctor_research_default");
        registerSimpleDialogue(XIAO10_DEFAULT_DIALOGUE, DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"), "xiao_research_default");
    }

    /**
     * Builds a one-node tree whose translation key and dialogue id are both derived from textPath,
     * with a leave choice that closes it.
     */
    private static void registerSimpleDialogue(String id, DialogueText speaker, String textPath) {
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(id)
                .npc(speaker).node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.fire_gym." + textPath), dialogueId(textPath))
                .choice("leave", DialogueText.translatable("dialogue.incandescentveritycore.fire_gym.choice.leave.27c5f3c320af"),
                        choice -> choice.close())
                .build());
    }

    /**
     * Phases declared here run enter_gyms → talk_guide, whose onward link is set by
     * CIVGymMinionSetup. Next come talk_leader → battle_leader → claim_reward, which leads to both
     * return_to_lapilaz and report_clues. The chain then continues capture_ultra_beast →
     * return_ultra_beast → wait_research → take_back_ultra_beast. The quest requires the ground
     * gym chapter and uses take_back_ultra_beast as its completion target phase.
     */
    private static void registerQuest() {
        PhaseBuilder guide = phase("talk_guide", QuestText.translatable("quest.incandescentveritycore.fire_gym.47c62756037d"), CIVQuestBuilder.withGymGuideDimensionHint(QuestText.translatable("quest.incandescentveritycore.fire_gym.e8376b6346f3")), GUIDE_OBJECTIVE, QuestText.translatable("quest.incandescentveritycore.fire_gym.a463c2b2a6b4"));
        // No thenGoTo is set on the guide phase here; connectAfterGuide supplies its transition
        // for the fire gym.
        CIVGymMinionSetup.connectAfterGuide(guide, CIVGymMinionSetup.Gym.FIRE);
        guide.markRelatedObject(marker("marker.incandescentveritycore.fire_gym.f8232416ccea", CIVDimensions.GYMS_LEVEL_KEY, WorldUtils.fireGymGuide1Gyms));
        // gateLeaderPhase is applied to this phase for the fire gym. getLeaderDialogueId also asks
        // CIVGymMinionSetup for a blocking tree before it checks any phase.
        PhaseBuilder leader = phase("talk_leader", QuestText.translatable("quest.incandescentveritycore.fire_gym.323e00fabd54"), QuestText.translatable("quest.incandescentveritycore.fire_gym.880ef8c9c21a"), ACCEPT_OBJECTIVE, QuestText.translatable("quest.incandescentveritycore.fire_gym.6bdff3d601cc")).thenGoTo("battle_leader");
        CIVGymMinionSetup.gateLeaderPhase(leader, CIVGymMinionSetup.Gym.FIRE);
        PhaseBuilder battle = phase("battle_leader", QuestText.translatable("quest.incandescentveritycore.fire_gym.3c4a11639e20"), QuestText.translatable("quest.incandescentveritycore.fire_gym.c9f5db012861"), DEFEAT_OBJECTIVE, QuestText.translatable("quest.incandescentveritycore.fire_gym.2395aad236bd")).thenGoTo("claim_reward");
        // Two transitions are attached to claim_reward: the optional Lapilaz phase and
        // report_clues.
        PhaseBuilder claim = phase("claim_reward", QuestText.translatable("quest.incandescentveritycore.fire_gym.c058d301ff48"), QuestText.translatable("quest.incandescentveritycore.fire_gym.6f777350e0ef"), REWARD_OBJECTIVE, QuestText.translatable("quest.incandescentveritycore.fire_gym.5c5c9f2b7c8b")).thenGoTo("return_to_lapilaz").thenGoTo("report_clues");
        // Built by hand rather than through phase() because its single objective is marked
        // optional.
        PhaseBuilder returnToLapilaz = PhaseBuilder.create("return_to_lapilaz")
                .displayName(QuestText.translatable("quest.incandescentveritycore.fire_gym.return_to_lapilaz.name"))
                .description(QuestText.translatable("quest.incandescentveritycore.fire_gym.return_to_lapilaz.description"))
                .historyImage(historyImage("return_to_lapilaz"))
                .objective(ObjectiveBuilder.custom(RETURN_TO_LAPILAZ_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.fire_gym.return_to_lapilaz.objective"))
                        .optional());
        // One marker instance is shared by all four leader-facing phases. It points two blocks
        // above the leader's position in the gyms dimension.
        MarkSpec leaderMarker = marker("entity.incandescentveritycore.fire_gym_leader", CIVDimensions.GYMS_LEVEL_KEY, WorldUtils.fireGymLeader1Gyms);
        leader.markRelatedObject(leaderMarker);
        battle.markRelatedObject(leaderMarker);
        claim.markRelatedObject(leaderMarker);
        returnToLapilaz.markRelatedObject(leaderMarker);
        // The chapter splash is attached to the guide phase.
        guide.startSplash(CHAPTER_SPLASH).useQuestSplashPresentation(true);
        // addQuestPhases wraps the builder after enter_gyms and talk_guide are added, so any
        // phases it adds are declared between talk_guide and talk_leader. The reward list matches
        // the items handed out by giveItem calls in this class. For example, beast balls are 1
        // from the leader plus 3 from research, making 4. Likewise there is one badge, one fresh
        // water, 3 max revives, 3 full restores and 5 rare candies.
        ArcQuestAPI.registerQuest(CIVGymMinionSetup.addQuestPhases(CIVQuestBuilder.create(FIRE_GYM_CHAPTER_QUEST)
                .category(QuestCategory.ARCHON)
                .sortOrder(70)
                .themeColor(ChatFormatting.GOLD)
                .displayName(CIVQuestBuilder.recommendedLevelTitle("quest.incandescentveritycore.fire_gym.title", 49))
                .description(QuestText.translatable("quest.incandescentveritycore.fire_gym.782e8b067675"))
                .requiresQuest(CIVGroundGymChapterSetup.GROUND_GYM_CHAPTER_QUEST)
                .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                .completionTargetPhase("take_back_ultra_beast")
                .phase(PhaseBuilder.create("enter_gyms")
                        .displayName(QuestText.translatable("quest.incandescentveritycore.fire_gym.5d184183a915"))
                        .description(QuestText.translatable("quest.incandescentveritycore.fire_gym.634618816631"))
                        .historyImage(historyImage("enter_gyms"))
                        .objective(ObjectiveBuilder.custom(ENTER_GYMS_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.fire_gym.f1cde535a421")))
                        .thenGoTo("talk_guide"))
                .phase(guide), CIVGymMinionSetup.Gym.FIRE, CIVFireGymChapterSetup::historyImage)
                .phase(leader)
                .phase(battle)
                .phase(claim)
                .phase(returnToLapilaz)
                .phase(researchPhase("report_clues", QuestText.translatable("quest.incandescentveritycore.fire_gym.b2bc25d536b6"), QuestText.translatable("quest.incandescentveritycore.fire_gym.3be3e24e437d"), CLUES_OBJECTIVE, QuestText.translatable("quest.incandescentveritycore.fire_gym.45f2366f5e08"), WorldUtils.profGarlania3ResearchInstitute)
                        .thenGoTo("capture_ultra_beast"))
                .phase(phase("capture_ultra_beast", QuestText.translatable("quest.incandescentveritycore.fire_gym.06b4ea6ee065"), CIVQuestBuilder.withGoldenNote(QuestText.translatable("quest.incandescentveritycore.fire_gym.f2c2e9c6f5cc"), "quest.incandescentveritycore.fire_gym.ultra_beast_research_hint"), CAPTURE_OBJECTIVE, QuestText.translatable("quest.incandescentveritycore.fire_gym.fd5cca5942e6"))
                        .grantGuideOnEnter(CIVGuideUnlocks.id("ultra_space"))
                        .thenGoTo("return_ultra_beast")
                        .markRelatedObject(new MarkSpec("marker.incandescentveritycore.fire_gym.ultra_beast", CIVQuestMarkerResolvers.ultraBeast(128), MarkActivations.always(), MarkActivations.never(), QuestMarkerType.LOCATION, 20, 40000, 20, true, false, Map.of())))
                .phase(researchPhase("return_ultra_beast", QuestText.translatable("quest.incandescentveritycore.fire_gym.f6b14aea0e21"), QuestText.translatable("quest.incandescentveritycore.fire_gym.6123f34f0dc5"), RETURN_OBJECTIVE, QuestText.translatable("quest.incandescentveritycore.fire_gym.45f2366f5e08"), WorldUtils.profGarlania6ResearchInstitute).thenGoTo("wait_research"))
                .phase(researchPhase("wait_research", QuestText.translatable("quest.incandescentveritycore.fire_gym.720118374d34"), QuestText.translatable("quest.incandescentveritycore.fire_gym.5e10f6ce5033"), WAIT_OBJECTIVE, QuestText.translatable("quest.incandescentveritycore.fire_gym.91a7568be841"), WorldUtils.profGarlania6ResearchInstitute).thenGoTo("take_back_ultra_beast"))
                .phase(researchPhase("take_back_ultra_beast", QuestText.translatable("quest.incandescentveritycore.fire_gym.a5d9fdec5a71"), QuestText.translatable("quest.incandescentveritycore.fire_gym.61228e3fe72f"), TAKE_BACK_OBJECTIVE, QuestText.translatable("quest.incandescentveritycore.fire_gym.cda11e628d27"), WorldUtils.profGarlania6ResearchInstitute))
                .reward(CIVQuestRewards.item(FIRE_BADGE, 1))
                .reward(CIVQuestRewards.item(resource("fresh_water"), 1))
                .reward(CIVQuestRewards.item(BEAST_BALL, 4))
                .reward(CIVQuestRewards.item(MAX_REVIVE, 3))
                .reward(CIVQuestRewards.item(FULL_RESTORE, 3))
                .reward(CIVQuestRewards.item(RARE_CANDY, 5))
                .build());
    }

    /**
     * Accepts the chapter only when it is neither active nor completed, so repeated calls do not
     * restart it. Entity visibility is refreshed on every call.
     */
    public static void startChapterQuest(ServerPlayer player) {
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        if (!data.isQuestActive(FIRE_GYM_CHAPTER_QUEST) && !data.isQuestCompleted(FIRE_GYM_CHAPTER_QUEST)) {
            QuestProgressHandler.acceptQuest(player, FIRE_GYM_CHAPTER_QUEST);
        }
        CIVQuestEntityVisibility.refresh(player);
    }

    /**
     * Public entry for arriving in the gyms dimension. It does nothing outside enter_gyms;
     * tickPlayer calls it while the player is in that dimension.
     */
    public static void completeEnterGyms(ServerPlayer player) {
        if (!isPhaseActive(player, "enter_gyms")) {
            return;
        }
        QuestEventManager.notifyCustom(player, ENTER_GYMS_OBJECTIVE);
    }

    /**
     * Returns the intro tree while talk_guide is active and the repeat tree in every other state,
     * including before the chapter starts.
     */
    public static String getGuideDialogueId(ServerPlayer player) {
        return isPhaseActive(player, "talk_guide") ? GUIDE_INTRO_DIALOGUE : GUIDE_REPEAT_DIALOGUE;
    }

    /**
     * A null result means this chapter supplies no tree for the doctor. Outside report_clues, the
     * default line appears only after the leader rewards were received.
     */
    public static String getDoctor3DialogueId(ServerPlayer player) {
        if (isPhaseActive(player, "report_clues")) {
            return DOCTOR_CLUES_DIALOGUE;
        }
        return CIVPlayerDataManager.receivedFireGymRewards.get(player) ? DOCTOR3_DEFAULT_DIALOGUE : null;
    }

    /**
     * XiaoYao at this position has only the default line here; the clue relay reaches it through
     * queueDialogue instead.
     */
    public static String getXiaoYao4DialogueId(ServerPlayer player) {
        return CIVPlayerDataManager.receivedFireGymRewards.get(player) ? XIAO4_DEFAULT_DIALOGUE : null;
    }

    /**
     * The active phase decides first. In return_ultra_beast, the research reward flag picks the
     * submit tree over the start of the relay, so a player who already collected the items can
     * hand in without replaying it. In take_back_ultra_beast, the returned flag picks the future
     * tree. Outside those phases, the default line appears once the beast was submitted or
     * returned; otherwise the result is null.
     */
    public static String getDoctor6DialogueId(ServerPlayer player) {
        if (isPhaseActive(player, "return_ultra_beast")) {
            return CIVPlayerDataManager.receivedFireChapterResearchRewards.get(player)
                    ? DOCTOR_SUBMIT_DIALOGUE : DOCTOR_CAPTURED_DIALOGUE;
        }
        if (isPhaseActive(player, "wait_research")) return DOCTOR_WAIT_DIALOGUE;
        if (isPhaseActive(player, "take_back_ultra_beast")) {
            return CIVPlayerDataManager.fireChapterUltraBeastReturned.get(player)
                    ? DOCTOR_FUTURE_DIALOGUE : DOCTOR_RETURN_DIALOGUE;
        }
        return (CIVPlayerDataManager.fireChapterUltraBeastSubmitted.get(player)
                || CIVPlayerDataManager.fireChapterUltraBeastReturned.get(player))
                ? DOCTOR6_DEFAULT_DIALOGUE : null;
    }

    /**
     * Returns the default line during the three research phases and after the beast is returned.
     * The protect and reaction trees arrive through queueDialogue, not through this router.
     */
    public static String getXiaoYao10DialogueId(ServerPlayer player) {
        return isPhaseActive(player, "return_ultra_beast") || isPhaseActive(player, "wait_research")
                || isPhaseActive(player, "take_back_ultra_beast")
                || CIVPlayerDataManager.fireChapterUltraBeastReturned.get(player)
                ? XIAO10_DEFAULT_DIALOGUE : null;
    }

    /**
     * Checks the NPC class only; ownership is checked separately through TRAINER_OWNERS.
     */
    public static boolean isFireGymLeader(NPCEntity npc) {
        return StoryTrainerUtils.matchesClass(npc, FIRE_GYM_LEADER_1_NPC_CLASS_ID);
    }

    /**
     * A blocking tree from CIVGymMinionSetup takes precedence over everything. After that the
     * active phase picks the tree, and any state outside the listed phases falls back to the after
     * tree.
     */
    public static String getLeaderDialogueId(ServerPlayer player) {
        String blocked = CIVGymMinionSetup.getLeaderBlockedDialogueId(player, FIRE_GYM_CHAPTER_QUEST);
        if (blocked != null) {
            return blocked;
        }
        if (isPhaseActive(player, "talk_leader")) return LEADER_INTRO_DIALOGUE;
        if (isPhaseActive(player, "battle_leader")) return LEADER_REMATCH_DIALOGUE;
        if (isPhaseActive(player, "claim_reward")) return LEADER_VICTORY_DIALOGUE;
        if (isPhaseActive(player, "return_to_lapilaz")) return LEADER_RETURN_TO_LAPILAZ_DIALOGUE;
        return LEADER_AFTER_DIALOGUE;
    }

    /**
     * Allows a start only when the NPC is the fire leader class, exactly one player takes part,
     * TRAINER_OWNERS maps this NPC to that player, and battle_leader is active. A missing owner
     * entry fails the equals check.
     */
    public static boolean canStartTrainerBattle(BattleStartedEvent.Pre event, NPCEntity npc) {
        if (!isFireGymLeader(npc) || event.getBattle().getPlayers().size() != 1) {
            return false;
        }
        ServerPlayer player = event.getBattle().getPlayers().getFirst();
        return player.getUUID().equals(TRAINER_OWNERS.get(npc.getUUID())) && isPhaseActive(player, "battle_leader");
    }

    /**
     * Ignores battles with no fire leader trainer, with more than one player, or with a trainer
     * owned by someone else. The outcome goes to finishBattle, and then every temporary trainer
     * owned by the player is discarded.
     */
    public static void handleTrainerBattleVictory(BattleVictoryEvent event) {
        NPCEntity trainer = findTrainer(event.getBattle().getActors());
        if (trainer == null || event.getBattle().getPlayers().size() != 1) {
            return;
        }
        ServerPlayer player = event.getBattle().getPlayers().getFirst();
        if (!StoryTrainerUtils.isOwnedBy(TRAINER_OWNERS, player, trainer)) {
            return;
        }
        // getPlayerUUIDs is copied into a list only to test membership. The player counts as
        // winning if any winning actor includes their UUID.
        boolean won = event.getWinners().stream().anyMatch(actor -> {
            List<UUID> ids = new ArrayList<>();
            actor.getPlayerUUIDs().forEach(ids::add);
            return ids.contains(player.getUUID());
        });
        finishBattle(player, trainer, won);
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
    }

    /**
     * Fleeing is handled as a loss. A null player entity, a missing fire leader trainer or a
     * trainer not owned by this player ends the handler early.
     */
    public static void handleTrainerBattleFled(BattleFledEvent event) {
        ServerPlayer player = event.getPlayer().getEntity();
        NPCEntity trainer = findTrainer(event.getBattle().getActors());
        if (player == null || trainer == null || !StoryTrainerUtils.isOwnedBy(TRAINER_OWNERS, player, trainer)) {
            return;
        }
        finishBattle(player, trainer, false);
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
    }

    /**
     * Runs each per-player step in sequence. First comes enter_gyms completion while in the gyms
     * dimension, then ultra beast detection and wormhole triggering, the research timer and
     * XiaoYao visibility. Last comes one step each of the queued battle and the queued dialogue,
     * whose countdowns advance once per call.
     */
    public static void tickPlayer(ServerPlayer player) {
        if (isPhaseActive(player, "enter_gyms") && CIVDimensions.GYMS_LEVEL_KEY.equals(player.level().dimension())) {
            completeEnterGyms(player);
        }
        tickUltraBeastCapture(player.server, player);
        tickResearchWait(player.server, player);
        hideXiaoYaoAfterResearch(player);
        tickPendingBattle(player);
        tickPendingDialogue(player);
    }

    /**
     * Drops the player's entries from all three player-keyed maps and discards the player's
     * temporary trainers, so nothing queued outlives the player's removal.
     */
    public static void cleanupPlayer(UUID playerId) {
        PENDING_BATTLES.remove(playerId);
        PENDING_DIALOGUES.remove(playerId);
        NEXT_WORMHOLE_ATTEMPT.remove(playerId);
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, playerId);
    }

    /**
     * Fresh water is given once, guarded by its own flag, while completing the phase depends only
     * on talk_guide being active.
     */
    private static void finishGuide(ServerPlayer player) {
        if (!isPhaseActive(player, "talk_guide")) {
            return;
        }
        if (!CIVPlayerDataManager.receivedFireGymGuideReward.get(player)) {
            giveItem(player, resource("fresh_water"), 1);
            CIVPlayerDataManager.receivedFireGymGuideReward.markTrue(player);
        }
        QuestProgressHandler.forceCompletePhase(player, FIRE_GYM_CHAPTER_QUEST, "talk_guide");
    }

    /**
     * Completing talk_leader first matters because queueBattle returns early unless battle_leader
     * is active. The battle is queued only if that completion has already moved the quest on.
     */
    private static void acceptChallenge(ServerPlayer player) {
        if (!isPhaseActive(player, "talk_leader")) {
            return;
        }
        QuestProgressHandler.forceCompletePhase(player, FIRE_GYM_CHAPTER_QUEST, "talk_leader");
        queueBattle(player);
    }

    /**
     * Rewards are granted before claim_reward is completed, while the phase check still holds.
     */
    private static void claimLeaderRewards(ServerPlayer player) {
        if (!isPhaseActive(player, "claim_reward")) {
            return;
        }
        giveLeaderRewardsOnce(player);
        QuestProgressHandler.forceCompletePhase(player, FIRE_GYM_CHAPTER_QUEST, "claim_reward");
    }

    /**
     * Items and money are handed out whenever the flag is unset. The flag itself is set only
     * inside the callback passed to CIVLevelCapUnlockNotifier.runUnlock, so it stays unset until
     * that callback runs.
     */
    private static void giveLeaderRewardsOnce(ServerPlayer player) {
        if (!CIVPlayerDataManager.receivedFireGymRewards.get(player)) {
            giveItem(player, FIRE_BADGE, 1);
            giveItem(player, BEAST_BALL, 1);
            CIVGymMoneyRewards.grant(player, 6);
            CIVLevelCapUnlockNotifier.runUnlock(player,
                    () -> CIVPlayerDataManager.receivedFireGymRewards.markTrue(player));
        }
    }

    /**
     * Public catch-up hook. It calls the reward grant while claim_reward is active or after the
     * chapter is completed, and giveLeaderRewardsOnce grants nothing more once its flag is set.
     */
    public static void reconcilePendingLeaderRewards(ServerPlayer player) {
        if (isPhaseActive(player, "claim_reward")
                || ArcQuestPlayerManager.getOrCreate(player).isQuestCompleted(FIRE_GYM_CHAPTER_QUEST)) {
            giveLeaderRewardsOnce(player);
        }
    }

    /**
     * The objective is notified before the teleport, while the phase check still holds.
     */
    private static void returnToLapilaz(ServerPlayer player) {
        if (!isPhaseActive(player, "return_to_lapilaz")) {
            return;
        }
        QuestEventManager.notifyCustom(player, RETURN_TO_LAPILAZ_OBJECTIVE);
        WorldUtils.teleportToLapilazCity(player);
    }

    /**
     * Each relay step checks that its phase is still active before queueing the next tree on the
     * other speaker, so a relay choice made after the phase ended does nothing.
     */
    private static void continueCluesWithXiao(ServerPlayer player) {
        if (!isPhaseActive(player, "report_clues")) {
            return;
        }
        queueDialogue(player, DialogueTarget.XIAO_YAO_4, XIAO_CLUES_DIALOGUE);
    }

    private static void continueCluesWithDoctor(ServerPlayer player) {
        if (!isPhaseActive(player, "report_clues")) {
            return;
        }
        queueDialogue(player, DialogueTarget.DOCTOR_3, DOCTOR_OFFER_DIALOGUE);
    }

    /**
     * complete() rechecks report_clues, so a second pass through the offer tree after the phase
     * has ended changes nothing.
     */
    private static void finishDoctorOffer(ServerPlayer player) {
        complete(player, "report_clues");
    }

    /**
     * The flag is set whether or not the item exists in the registry, since giveRegistryItem
     * returns without logging on an unknown id.
     */
    private static void giveRubyJujuOnce(ServerPlayer player) {
        if (CIVPlayerDataManager.receivedFireChapterRubyJuju.get(player)) {
            return;
        }
        giveRegistryItem(player, "easy_emerald", "ruby_juju");
        CIVPlayerDataManager.receivedFireChapterRubyJuju.markTrue(player);
    }

    /**
     * An unregistered id resolves to air, and nothing is given or logged. A stack that does not
     * fit the inventory is dropped at the player.
     */
    private static void giveRegistryItem(ServerPlayer player, String namespace, String path) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(namespace, path));
        if (item == Items.AIR) {
            return;
        }
        ItemStack stack = new ItemStack(item);
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
    }

    /**
     * In the return_ultra_beast relay the speakers alternate: doctor captured → XiaoYao protect
     * (queued here) → doctor joke → XiaoYao reaction → doctor reward.
     */
    private static void continueCapturedWithXiao(ServerPlayer player) {
        if (!isPhaseActive(player, "return_ultra_beast")) {
            return;
        }
        queueDialogue(player, DialogueTarget.XIAO_YAO_10, XIAO_PROTECT_DIALOGUE);
    }

    private static void continueProtectionWithDoctor(ServerPlayer player) {
        if (!isPhaseActive(player, "return_ultra_beast")) {
            return;
        }
        queueDialogue(player, DialogueTarget.DOCTOR_6, DOCTOR_JOKE_DIALOGUE);
    }

    private static void continueJokeWithXiao(ServerPlayer player) {
        if (!isPhaseActive(player, "return_ultra_beast")) {
            return;
        }
        queueDialogue(player, DialogueTarget.XIAO_YAO_10, XIAO_REACTION_DIALOGUE);
    }

    private static void continueReactionWithDoctor(ServerPlayer player) {
        if (!isPhaseActive(player, "return_ultra_beast")) {
            return;
        }
        queueDialogue(player, DialogueTarget.DOCTOR_6, DOCTOR_REWARD_DIALOGUE);
    }

    /**
     * The items are given once behind their flag, but the submit tree is queued on every call
     * while the phase is active.
     */
    private static void receiveResearchRewards(ServerPlayer player) {
        if (!isPhaseActive(player, "return_ultra_beast")) {
            return;
        }
        if (!CIVPlayerDataManager.receivedFireChapterResearchRewards.get(player)) {
            giveItem(player, MAX_REVIVE, 3);
            giveItem(player, FULL_RESTORE, 3);
            giveItem(player, BEAST_BALL, 3);
            giveItem(player, RARE_CANDY, 5);
            CIVPlayerDataManager.receivedFireChapterResearchRewards.markTrue(player);
        }
        queueDialogue(player, DialogueTarget.DOCTOR_6, DOCTOR_SUBMIT_DIALOGUE);
    }

    /**
     * Hand-in step. If a snapshot is already stored from an earlier call, the phase is simply
     * completed. Otherwise the first ultra beast found in the party, then the PC, is saved to NBT,
     * removed, and stored under STORED_ULTRA_BEAST_KEY. The day-wait timer is then started before
     * return_ultra_beast is completed.
     */
    private static void submitUltraBeast(ServerPlayer player) {
        if (!isPhaseActive(player, "return_ultra_beast")) {
            return;
        }
        if (CIVPlayerDataManager.containsData(player, STORED_ULTRA_BEAST_KEY)) {
            complete(player, "return_ultra_beast");
            return;
        }
        Pokemon pokemon = findOwnedUltraBeast(player);
        if (pokemon == null) {
            player.sendSystemMessage(Component.translatable("msg.incandescentveritycore.ultra_beast_required"), true);
            return;
        }
        // The snapshot is taken before removal so that the same Pokémon can be rebuilt when
        // take_back_ultra_beast hands it back.
        CompoundTag snapshot = pokemon.saveToNBT(player.registryAccess(), new CompoundTag());
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        PCStore pc = Cobblemon.INSTANCE.getStorage().getPC(player);
        // The party is tried first, and the PC only when the party did not hold the Pokémon. If
        // neither removes it, nothing is stored and the phase stays active.
        if (!party.remove(pokemon) && !pc.remove(pokemon)) {
            return;
        }
        CIVPlayerDataManager.putCompoundData(player, STORED_ULTRA_BEAST_KEY, snapshot);
        CIVPlayerDataManager.fireChapterUltraBeastSubmitted.markTrue(player);
        // The timer keeps its start in the two player-data fields that tickResearchWait later
        // passes to isReady.
        CIVQuestDayWaitTimer.start(player,
                CIVPlayerDataManager.fireChapterUltraBeastReturnGameTime,
                CIVPlayerDataManager.fireChapterUltraBeastReturnDayTime);
        complete(player, "return_ultra_beast");
    }

    /**
     * Restores the beast once. On success the snapshot key is removed, the returned flag is set
     * and the timer is cleared, and then the future tree is queued. If the flag is already set,
     * restoration is skipped and only the dialogue is queued.
     */
    private static void continueReturnedPokemonStory(ServerPlayer player) {
        if (!isPhaseActive(player, "take_back_ultra_beast")) {
            return;
        }
        if (!CIVPlayerDataManager.fireChapterUltraBeastReturned.get(player)
                && CIVPlayerDataManager.containsData(player, STORED_ULTRA_BEAST_KEY)) {
            CompoundTag snapshot = CIVPlayerDataManager.getCompoundData(player, STORED_ULTRA_BEAST_KEY);
            Pokemon pokemon = Pokemon.Companion.loadFromNBT(player.registryAccess(), snapshot);
            // The party is tried first and the PC is the fallback; false from both means there is
            // no room anywhere.
            boolean restored = Cobblemon.INSTANCE.getStorage().getParty(player).add(pokemon)
                    || Cobblemon.INSTANCE.getStorage().getPC(player).add(pokemon);
            if (restored) {
                CIVPlayerDataManager.removeData(player, STORED_ULTRA_BEAST_KEY);
                CIVPlayerDataManager.fireChapterUltraBeastReturned.markTrue(player);
                CIVQuestDayWaitTimer.clear(player,
                        CIVPlayerDataManager.fireChapterUltraBeastReturnGameTime,
                        CIVPlayerDataManager.fireChapterUltraBeastReturnDayTime);
            } else {
                // Returning here keeps both the snapshot and the phase, so the player can free
                // space and choose take again.
                player.sendSystemMessage(Component.translatable("msg.incandescentveritycore.pokemon_storage_full"), true);
                return;
            }
        }
        queueDialogue(player, DialogueTarget.DOCTOR_6, DOCTOR_FUTURE_DIALOGUE);
    }

    private static void finishChapter(ServerPlayer player) {
        if (!isPhaseActive(player, "take_back_ultra_beast")) {
            return;
        }
        complete(player, "take_back_ultra_beast");
    }

    /**
     * Runs only while capture_ultra_beast is active. Owning any ultra beast in the party or PC
     * fulfils the objective and clears the wormhole cooldown. Otherwise, in the overworld with no
     * wormhole event running, a wormhole is forced at most once every 1200 server ticks per
     * player.
     */
    private static void tickUltraBeastCapture(MinecraftServer server, ServerPlayer player) {
        if (!isPhaseActive(player, "capture_ultra_beast")) {
            return;
        }
        Pokemon owned = findOwnedUltraBeast(player);
        if (owned != null) {
            CIVPlayerDataManager.fireChapterUltraBeastCaptured.markTrue(player);
            QuestEventManager.notifyCustom(player, CAPTURE_OBJECTIVE);
            NEXT_WORMHOLE_ATTEMPT.remove(player.getUUID());
            return;
        }
        if (!Level.OVERWORLD.equals(player.level().dimension()) || WormholeEventManager.hasActiveEvent()) {
            return;
        }
        // Example: an attempt at tick 5000 stores 6200. Calls before tick 6200 return early, and
        // the first eligible call at or after 6200 triggers again.
        int now = server.getTickCount();
        int next = NEXT_WORMHOLE_ATTEMPT.getOrDefault(player.getUUID(), 0);
        if (now < next) {
            return;
        }
        NEXT_WORMHOLE_ATTEMPT.put(player.getUUID(), now + 1200);
        WormholeEventManager.triggerNow(player, null);
    }

    /**
     * Once the timer is ready, or time locks are skipped in config, the objective is notified on
     * every call while wait_research is active. The MineChat notice is marked sent only when send
     * reports success, so a failed send is tried again on the next call.
     */
    private static void tickResearchWait(MinecraftServer server, ServerPlayer player) {
        if (!isPhaseActive(player, "wait_research")) {
            return;
        }
        if (CIVConfig.isSkipAllTimeLocksEnabled() || CIVQuestDayWaitTimer.isReady(player,
                CIVPlayerDataManager.fireChapterUltraBeastReturnGameTime,
                CIVPlayerDataManager.fireChapterUltraBeastReturnDayTime)) {
            if (!CIVPlayerDataManager.sentFireChapterResearchReady.get(player)
                    && CIVMineChatDialogs.send(player, CIVMineChatDialogs.Sequence.FIRE_RESEARCH_READY)) {
                CIVPlayerDataManager.sentFireChapterResearchReady.markTrue(player);
            }
            QuestEventManager.notifyCustom(player, WAIT_OBJECTIVE);
        }
    }

    /**
     * Turns off the research-institute display flag for XiaoYao10 once the final phase is active;
     * the get check limits this to a single write.
     */
    private static void hideXiaoYaoAfterResearch(ServerPlayer player) {
        if (isPhaseActive(player, "take_back_ultra_beast")
                && CIVPlayerDataManager.displayXiaoYao10ResearchInstitute.get(player)) {
            CIVPlayerDataManager.displayXiaoYao10ResearchInstitute.markFalse(player);
        }
    }

    /**
     * Scans the party before the PC and returns the first match. That same order decides which
     * beast submitUltraBeast removes when several are owned.
     */
    private static Pokemon findOwnedUltraBeast(ServerPlayer player) {
        for (Pokemon pokemon : Cobblemon.INSTANCE.getStorage().getParty(player)) {
            if (isUltraBeast(pokemon)) return pokemon;
        }
        for (Pokemon pokemon : Cobblemon.INSTANCE.getStorage().getPC(player)) {
            if (isUltraBeast(pokemon)) return pokemon;
        }
        return null;
    }

    /**
     * Null slots are skipped.
     */
    private static boolean isUltraBeast(Pokemon pokemon) {
        return pokemon != null && ULTRA_BEASTS.contains(pokemon.getSpecies().getResourceIdentifier().getPath());
    }

    /**
     * The outcome only matters while battle_leader is active. A win records the first-victory
     * milestone and notifies the defeat objective; if that moved the quest to claim_reward, the
     * rewards are granted right away. The victory or loss tree is then queued on the leader actor.
     * If that actor is null, the entry waits for it.
     */
    private static void finishBattle(ServerPlayer player, NPCEntity trainer, boolean won) {
        if (!isPhaseActive(player, "battle_leader")) {
            return;
        }
        String dialogue = won ? LEADER_VICTORY_DIALOGUE : LEADER_LOSS_DIALOGUE;
        if (won) {
            CIVAllHardClearTracker.recordFirstVictory(player, CIVAllHardClearTracker.Milestone.FIRE_GYM);
            QuestEventManager.notifyCustom(player, DEFEAT_OBJECTIVE);
            if (isPhaseActive(player, "claim_reward")) {
                giveLeaderRewardsOnce(player);
            }
        }
        queueDialogue(player, DialogueTarget.LEADER, dialogue, findFireLeaderActor(player));
    }

    /**
     * Queues the battle only during battle_leader. If the leader actor is in range, the camera is
     * pointed at it and the countdown starts already focused. If it is not, an unfocused waiting
     * entry is stored for tickPendingBattle to resolve.
     */
    private static void queueBattle(ServerPlayer player) {
        if (!isPhaseActive(player, "battle_leader")) {
            return;
        }
        Entity actor = findFireLeaderActor(player);
        if (actor == null) {
            PENDING_BATTLES.put(player.getUUID(), PendingBattle.awaiting());
            return;
        }
        focus(player, actor);
        PENDING_BATTLES.put(player.getUUID(), new PendingBattle(actor.getUUID(), CAMERA_DELAY_TICKS, true));
    }

    /**
     * Advances the queued battle by one step per call. The entry is dropped once battle_leader
     * ends, and it pauses during a dialogue. The stored actor is looked up by UUID, with a fresh
     * search as fallback; a new or changed actor is refocused and restarts the 28-call countdown.
     * Each map update is conditional on the entry not having changed in the meantime.
     */
    private static void tickPendingBattle(ServerPlayer player) {
        UUID playerId = player.getUUID();
        PendingBattle pending = PENDING_BATTLES.get(playerId);
        if (pending == null) {
            return;
        }
        if (!isPhaseActive(player, "battle_leader")) {
            PENDING_BATTLES.remove(playerId, pending);
            return;
        }
        if (DialogueSessionManager.INSTANCE.isInDialogue(player)) {
            return;
        }
        Entity actor = pending.entityId() == null ? null : resolveFireLeaderActor(player, pending.entityId());
        if (actor == null) {
            actor = findFireLeaderActor(player);
        }
        if (actor == null) {
            return;
        }
        if (!pending.focused() || !actor.getUUID().equals(pending.entityId())) {
            focus(player, actor);
            PENDING_BATTLES.replace(playerId, pending,
                    new PendingBattle(actor.getUUID(), CAMERA_DELAY_TICKS, true));
            return;
        }
        // Example: a focused entry at 28 counts down 28 → 27 → … → 1 over 27 calls, and the 28th
        // call tries to start the battle.
        if (pending.remainingTicks() > 1) {
            PENDING_BATTLES.replace(playerId, pending, pending.tickOrRetry());
            return;
        }
        // An ineligible team drops the entry instead of retrying; talking to the leader again
        // offers the rematch tree, which requeues the battle.
        if (!StoryTrainerUtils.isPlayerTeamEligibleForRctBattle(player)) {
            PENDING_BATTLES.remove(playerId, pending);
            return;
        }
        if (startBattle(player)) {
            PENDING_BATTLES.remove(playerId, pending);
        } else {
            PENDING_BATTLES.replace(playerId, pending, pending.retry());
        }
    }

    /**
     * Steps run in order: team check, leader team, hiding the dialogue actors, spawning the
     * temporary trainer, healing, teleporting, then the battle. A missing trainer restores the
     * hidden actors; a failed battle start discards the spawned trainer and restores them too.
     */
    private static boolean startBattle(ServerPlayer player) {
        if (!StoryTrainerUtils.isPlayerTeamEligibleForRctBattle(player)) {
            return false;
        }
        List<Pokemon> party = CIVGymLeaderTeams.fire();
        if (party.isEmpty()) {
            return false;
        }
        Entity dialogueActor = findFireLeaderActor(player);
        if (!StoryTrainerUtils.hideDialogueActorsDuringBattle(player, dialogueActor)) {
            return false;
        }
        NPCEntity trainer = StoryTrainerUtils.spawnOwnedTemporaryBattleTrainer(player,
                FIRE_GYM_LEADER_1_NPC_CLASS_ID, WorldUtils.fireGymLeader1Gyms, WorldUtils.fireGymLeader1GymsYaw, 55, TRAINER_OWNERS);
        if (trainer == null) {
            StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
            return false;
        }
        // The party is healed before the teleport and before the battle starts.
        Cobblemon.INSTANCE.getStorage().getParty(player).heal();
        StoryTrainerUtils.teleportPlayerForBattle(player, FIRE_LEADER_PLAYER_BATTLE_POS, trainer);
        if (StoryTrainerUtils.startGymLeaderBattle(player, trainer, party,
                "entity.incandescentveritycore.fire_gym_leader",
                "Fire Gym Leader",
                StoryTrainerUtils.GymBattleGimmicks.Z_MOVES_AND_MEGA)) {
            return true;
        }
        // Discards every temporary trainer owned by this player, not only the one spawned here.
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
        StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
        return false;
    }

    /**
     * This overload searches for the target right away; a null result stores a waiting entry.
     */
    private static void queueDialogue(ServerPlayer player, DialogueTarget target, String dialogueId) {
        queueDialogue(player, target, dialogueId, findDialogueTarget(player, target));
    }

    /**
     * A known entity is focused and starts the full countdown. A null entity stores an unfocused
     * entry that searches again every 10 calls.
     */
    private static void queueDialogue(ServerPlayer player, DialogueTarget target, String dialogueId, Entity entity) {
        if (entity == null) {
            PENDING_DIALOGUES.put(player.getUUID(), PendingDialogue.awaiting(target, dialogueId));
            return;
        }
        focus(player, entity);
        PENDING_DIALOGUES.put(player.getUUID(), new PendingDialogue(target, entity.getUUID(), dialogueId, CAMERA_DELAY_TICKS, true));
    }

    /**
     * Advances the queued dialogue by one step per call. Entries that isDialogueRelevant rejects
     * are dropped. The step pauses while the player is in a dialogue or battle, and while the
     * target NPC is in a battle. A lost target resets the entry to searching and a changed target
     * is refocused. The tree opens when the countdown reaches 1, and a failed start is retried
     * after 10 calls.
     */
    private static void tickPendingDialogue(ServerPlayer player) {
        UUID playerId = player.getUUID();
        PendingDialogue pending = PENDING_DIALOGUES.get(playerId);
        if (pending == null) {
            return;
        }
        if (!isDialogueRelevant(player, pending.dialogueId())) {
            PENDING_DIALOGUES.remove(playerId, pending);
            return;
        }
        if (DialogueSessionManager.INSTANCE.isInDialogue(player)
                || BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
            return;
        }
        Entity target = pending.entityId() == null ? null
                : resolveDialogueTarget(player, pending.entityId(), pending.target());
        if (target == null) {
            target = findDialogueTarget(player, pending.target());
        }
        if (target == null) {
            // With no target found, the entry returns to an unfocused state but keeps its dialogue
            // id, so it goes on waiting for as long as the dialogue stays relevant.
            PENDING_DIALOGUES.replace(playerId, pending, pending.awaitTarget());
            return;
        }
        if (!pending.focused() || !target.getUUID().equals(pending.entityId())) {
            focus(player, target);
            PENDING_DIALOGUES.replace(playerId, pending, pending.focus(target.getUUID()));
            return;
        }
        // The countdown is held, not reset, while the target NPC still has a battle, so a dialogue
        // queued right after a fight waits until that battle is cleared.
        if (target instanceof NPCEntity npc && !npc.getBattleIds().isEmpty()) {
            return;
        }
        if (pending.remainingTicks() > 1) {
            PENDING_DIALOGUES.replace(playerId, pending, pending.tick());
            return;
        }
        if (startDialogue(player, target, pending.dialogueId())) {
            PENDING_DIALOGUES.remove(playerId, pending);
        } else {
            PENDING_DIALOGUES.replace(playerId, pending, pending.retry());
        }
    }

    /**
     * Ties each chained tree to the phase it belongs to, so a queued step is discarded once the
     * quest moves past it. Any other id falls back to whether the chapter can progress at all.
     */
    private static boolean isDialogueRelevant(ServerPlayer player, String dialogueId) {
        if (LEADER_LOSS_DIALOGUE.equals(dialogueId)) return isPhaseActive(player, "battle_leader");
        if (LEADER_VICTORY_DIALOGUE.equals(dialogueId)) return isPhaseActive(player, "claim_reward");
        if (XIAO_CLUES_DIALOGUE.equals(dialogueId)
                || DOCTOR_OFFER_DIALOGUE.equals(dialogueId)) return isPhaseActive(player, "report_clues");
        if (XIAO_PROTECT_DIALOGUE.equals(dialogueId)
                || DOCTOR_JOKE_DIALOGUE.equals(dialogueId)
                || XIAO_REACTION_DIALOGUE.equals(dialogueId)
                || DOCTOR_REWARD_DIALOGUE.equals(dialogueId)
                || DOCTOR_SUBMIT_DIALOGUE.equals(dialogueId)) return isPhaseActive(player, "return_ultra_beast");
        if (DOCTOR_FUTURE_DIALOGUE.equals(dialogueId)) return isPhaseActive(player, "take_back_ultra_beast");
        return CIVQuestTracking.canProgress(player, FIRE_GYM_CHAPTER_QUEST);
    }

    /**
     * Research-institute speakers are found near their fixed positions; the leader is found
     * through findFireLeaderActor.
     */
    private static Entity findDialogueTarget(ServerPlayer player, DialogueTarget target) {
        return switch (target) {
            case DOCTOR_3 -> findStoryEntity(player, ProfGarlania3Entity.class, WorldUtils.profGarlania3ResearchInstitute);
            case XIAO_YAO_4 -> findStoryEntity(player, XiaoYao4Entity.class, WorldUtils.xiaoYao4ResearchInstitute);
            case DOCTOR_6 -> findStoryEntity(player, ProfGarlania6Entity.class, WorldUtils.profGarlania6ResearchInstitute);
            case XIAO_YAO_10 -> findStoryEntity(player, XiaoYao10Entity.class, WorldUtils.xiaoYao6ResearchInstitute);
            case LEADER -> findFireLeaderActor(player);
        };
    }

    /**
     * Rechecks a stored UUID: the entity must still exist in the player's current level, be alive,
     * and have the type the target kind expects. Otherwise null sends the caller back to
     * searching.
     */
    private static Entity resolveDialogueTarget(ServerPlayer player, UUID id, DialogueTarget target) {
        Entity entity = player.serverLevel().getEntity(id);
        if (entity == null || !entity.isAlive()) return null;
        return switch (target) {
            case DOCTOR_3 -> entity instanceof ProfGarlania3Entity ? entity : null;
            case XIAO_YAO_4 -> entity instanceof XiaoYao4Entity ? entity : null;
            case DOCTOR_6 -> entity instanceof ProfGarlania6Entity ? entity : null;
            case XIAO_YAO_10 -> entity instanceof XiaoYao10Entity ? entity : null;
            case LEADER -> entity instanceof AbstractStoryDialogueActorEntity actor
                    && actor.getRole() == StoryDialogueActorRole.FIRE_LEADER ? actor : null;
        };
    }

    /**
     * Searches a 24×16×24 box centred on the block, which reaches 12 blocks each way horizontally
     * and 8 vertically, and returns the living match nearest the centre. In any other dimension it
     * returns null.
     */
    private static <T extends Entity> T findStoryEntity(ServerPlayer player, Class<T> type, BlockPos position) {
        if (!CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY.equals(player.level().dimension())) {
            return null;
        }
        Vec3 center = position.getCenter();
        return player.serverLevel().getEntitiesOfClass(type, AABB.ofSize(center, 24.0, 16.0, 24.0), Entity::isAlive)
                .stream().min(Comparator.comparingDouble(entity -> entity.position().distanceToSqr(center)))
                .orElse(null);
    }

    private static NPCEntity findTrainer(Iterable<?> actors) {
        return StoryTrainerUtils.findNpcTrainer(actors, CIVFireGymChapterSetup::isFireGymLeader);
    }

    /**
     * Shared leader lookup used by the battle queue, the dialogue queue and startBattle.
     */
    private static AbstractStoryDialogueActorEntity findFireLeaderActor(ServerPlayer player) {
        return StoryDialogueActorUtils.find(player, StoryDialogueActorRole.FIRE_LEADER, 48.0);
    }

    /**
     * Unlike resolveDialogueTarget, this lookup checks only the type and role, not isAlive.
     */
    private static Entity resolveFireLeaderActor(ServerPlayer player, UUID id) {
        Entity entity = player.serverLevel().getEntity(id);
        return entity instanceof AbstractStoryDialogueActorEntity actor
                && actor.getRole() == StoryDialogueActorRole.FIRE_LEADER ? actor : null;
    }

    private static boolean isBusy(ServerPlayer player) {
        return DialogueSessionManager.INSTANCE.isInDialogue(player)
                || BattleRegistry.getBattleByParticipatingPlayer(player) != null
                || PENDING_BATTLES.containsKey(player.getUUID())
                || PENDING_DIALOGUES.containsKey(player.getUUID());
    }

    /**
     * A missing tree counts as a failure, and the caller retries. A non-null session result means
     * the dialogue opened.
     */
    private static boolean startDialogue(ServerPlayer player, Entity npc, String dialogueId) {
        DialogueTree tree = ArcQuestAPI.getDialogueTree(dialogueId);
        return tree != null && DialogueSessionManager.INSTANCE.startDialogue(player, npc, dialogueId, new DialogueContext()) != null;
    }

    /**
     * Sends the entity's network id, not its UUID, to the client camera.
     */
    private static void focus(ServerPlayer player, Entity entity) {
        PacketDistributor.sendToPlayer(player, new StoryCameraFocusPacket(entity.getId(), 24));
    }

    /**
     * An unknown id resolves to air and is logged instead of given. A stack that does not fit is
     * dropped at the player.
     */
    private static void giveItem(ServerPlayer player, ResourceLocation id, int count) {
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == Items.AIR) {
            CIVCoreMod.LOGGER.error("[FireGym] Reward item is unavailable: {}", id);
            return;
        }
        ItemStack stack = new ItemStack(item, count);
        if (!player.addItem(stack)) player.drop(stack, false);
    }

    /**
     * Completes the phase only if it is active, so repeated calls change nothing.
     */
    private static void complete(ServerPlayer player, String phase) {
        if (isPhaseActive(player, phase)) {
            QuestProgressHandler.forceCompletePhase(player, FIRE_GYM_CHAPTER_QUEST, phase);
        }
    }

    /**
     * Gate used by every step. It returns false whenever CIVQuestTracking does not allow progress
     * on the chapter, or when the chapter is not an active quest.
     */
    public static boolean isPhaseActive(ServerPlayer player, String phase) {
        if (!CIVQuestTracking.canProgress(player, FIRE_GYM_CHAPTER_QUEST)) {
            return false;
        }
        QuestRuntimeData quest = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(FIRE_GYM_CHAPTER_QUEST);
        return quest != null && quest.isPhaseActive(phase);
    }

    /**
     * Common phase shape: one custom objective with count 1, plus a history image path derived
     * from the phase id.
     */
    private static PhaseBuilder phase(String id, QuestText name, QuestText description, ResourceLocation objective, QuestText objectiveText) {
        return PhaseBuilder.create(id).displayName(name).description(description)
                .historyImage(historyImage(id))
                .objective(ObjectiveBuilder.custom(objective, 1).display(objectiveText));
    }

    /**
     * Example: phase "wait_research" maps to
     * incandescentveritycore:textures/quest/history_image/main/chapter7_fire_gym/wait_research.png.
     */
    private static ResourceLocation historyImage(String phaseId) {
        return resource("textures/quest/history_image/main/chapter7_fire_gym/" + phaseId + ".png");
    }

    /**
     * Adds a marker in the research institute dimension. The label is one of two literal names,
     * chosen by whether the position equals one of the two XiaoYao positions. Every call in this
     * class passes a doctor position.
     */
    private static PhaseBuilder researchPhase(String id, QuestText name, QuestText description, ResourceLocation objective, QuestText objectiveText, BlockPos position) {
        return phase(id, name, description, objective, objectiveText).markRelatedObject(marker(
                position.equals(WorldUtils.xiaoYao4ResearchInstitute)
                        || position.equals(WorldUtils.xiaoYao6ResearchInstitute) ? "小瑶" : "大菠博士",
                CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY, position));
    }

    /**
     * Places the marker two blocks above the given block.
     */
    private static MarkSpec marker(String label, ResourceKey<Level> dimension, BlockPos pos) {
        return MarkSpec.of(label, new MarkableObject.DimensionPos(dimension, pos.getX(), pos.getY() + 2, pos.getZ()));
    }

    // Auto-advance delay scales with the number of CJK characters in the line.
    private static int delayFor(String text) {
        // Only code points from U+3400 to U+9FFF are counted, so full-width punctuation, ASCII
        // letters and digits add nothing. Example: a line with 40 such characters yields 8000,
        // while one with 3 yields 600, which is raised to the 1000 floor.
        long chineseCharacters = text.codePoints()
                .filter(codePoint -> codePoint >= 0x3400 && codePoint <= 0x9FFF).count();
        return (int) Math.max(1000L, chineseCharacters * 200L);
    }

    /**
     * Example: "guide_welcome" becomes
     * "incandescentveritycore:dialogue/fire_chapter/guide_welcome".
     */
    private static String dialogueId(String path) {
        return id("dialogue/fire_chapter/" + path);
    }

    private static ResourceLocation resource(String path) {
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore", path);
    }

    private static String id(String path) {
        return "incandescentveritycore:" + path;
    }

    /**
     * Speakers a queued dialogue can target. Each constant has a search in findDialogueTarget and
     * a type check in resolveDialogueTarget.
     */
    private enum DialogueTarget {
        DOCTOR_3, XIAO_YAO_4, DOCTOR_6, XIAO_YAO_10, LEADER
    }

    /**
     * Queued battle record. entityId is the leader actor last focused, or null while still
     * searching. remainingTicks is the countdown in tickPlayer calls, and focused tells whether
     * the camera packet was sent for that actor.
     */
    private record PendingBattle(UUID entityId, int remainingTicks, boolean focused) {
        private static PendingBattle awaiting() {
            return new PendingBattle(null, CAMERA_DELAY_TICKS, false);
        }

        /**
         * Decrements while above 1; at 1 or below it wraps back to the full delay.
         */
        private PendingBattle tickOrRetry() {
            return new PendingBattle(entityId, remainingTicks > 1 ? remainingTicks - 1 : CAMERA_DELAY_TICKS, focused);
        }

        /**
         * After a failed start, the next attempt comes 20 calls later, keeping the actor and the
         * focus.
         */
        private PendingBattle retry() {
            return new PendingBattle(entityId, 20, true);
        }
    }

    /**
     * Queued dialogue record: the same fields as PendingBattle, plus the target kind used to
     * search and type-check and the id of the tree to open.
     */
    private record PendingDialogue(DialogueTarget target, UUID entityId, String dialogueId, int remainingTicks, boolean focused) {
        /**
         * A searching entry looks for its target again every 10 calls.
         */
        private static PendingDialogue awaiting(DialogueTarget target, String dialogueId) {
            return new PendingDialogue(target, null, dialogueId, 10, false);
        }

        private PendingDialogue awaitTarget() {
            return new PendingDialogue(target, null, dialogueId, 10, false);
        }

        /**
         * Focusing on a new entity restarts the full camera delay.
         */
        private PendingDialogue focus(UUID entityId) {
            return new PendingDialogue(target, entityId, dialogueId, CAMERA_DELAY_TICKS, true);
        }

        private PendingDialogue tick() {
            return new PendingDialogue(target, entityId, dialogueId, remainingTicks - 1, focused);
        }

        /**
         * A retry keeps the entity and the focus but waits 10 calls.
         */
        private PendingDialogue retry() {
            return new PendingDialogue(target, entityId, dialogueId, 10, focused);
        }
    }
}
