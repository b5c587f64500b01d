/*
 * Builds and drives the electric gym story chapter and the Dynamax side quest that follows it.
 * register() creates every dialogue tree and both phase chains. After that, a player's progress
 * moves only when a choice callback, battle handler or tick check finds the expected phase active,
 * then force-completes it or notifies its custom objective. The get*DialogueId selectors choose
 * each NPC's tree from the active phase and flags in CIVPlayerDataManager. Battles and follow-up
 * lines are queued per player, and tickPlayer focuses the camera, waits CAMERA_DELAY_TICKS and
 * retries until the player is free; TRAINER_OWNERS links spawned temporary trainers to their
 * player.
 */
package com.garlania.civ.quest.chapter9;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.events.battles.BattleFledEvent;
import com.cobblemon.mod.common.api.events.battles.BattleStartedEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.storage.party.NPCPartyStore;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.player.CIVAllHardClearTracker;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.AbstractStoryDialogueActorEntity;
import com.garlania.civ.entity.CIVEntities;
import com.garlania.civ.entity.ElectricGymGuide1Entity;
import com.garlania.civ.entity.ProfGarlania5Entity;
import com.garlania.civ.entity.StoryDialogueActorRole;
import com.garlania.civ.entity.XiaoYao12ElectricGymEntity;
import com.garlania.civ.guide.CIVGuideUnlocks;
import com.garlania.civ.integration.rct.CIVLevelCapUnlockNotifier;
import com.garlania.civ.item.CIVItems;
import com.garlania.civ.network.StoryCameraFocusPacket;
import com.garlania.civ.quest.CIVGymMoneyRewards;
import com.garlania.civ.quest.CIVQuestBuilder;
import com.garlania.civ.quest.CIVQuestEntityVisibility;
import com.garlania.civ.quest.CIVQuestRewards;
import com.garlania.civ.quest.CIVQuestTracking;
import com.garlania.civ.quest.chapter8.CIVDarkGymChapterSetup;
import com.garlania.civ.quest.gym.CIVDifficultyDialogue;
import com.garlania.civ.quest.gym.CIVGymMinionSetup;
import com.garlania.civ.util.StoryDialogueActorUtils;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.util.cobblemon.CIVGymLeaderTeams;
import com.garlania.civ.util.cobblemon.CIVStoryTrainerTeams;
import com.garlania.civ.util.cobblemon.CIVXiaoYaoTeams;
import com.garlania.civ.util.cobblemon.StoryTrainerUtils;
import com.garlania.civ.worldgen.CIVDimensions;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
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

/**
 * Only onAdvancementEarned is subscribed to the event bus. The battle handlers, tickPlayer and
 * cleanupPlayer carry no subscription here and run only when invoked from outside this class.
 */
@EventBusSubscriber(modid = "incandescentveritycore")
public final class CIVElectricGymChapterSetup {
    /**
     * Quest ids are plain namespaced strings from id(), e.g.
     * "incandescentveritycore:chapter9_electric_gym". Every ArcQuestPlayer lookup in this class
     * and the side quest's requiresQuest use these exact strings.
     */
    public static final String ELECTRIC_GYM_CHAPTER_QUEST = id("chapter9_electric_gym");
    public static final String DYNAMAX_SIDE_QUEST = id("sidequest_dynamax_power");
    /**
     * NPC class ids. StoryTrainerUtils.matchesClass checks them to recognise the two chapter
     * trainers, and they are passed when spawning the temporary battle copies of those trainers.
     */
    public static final ResourceLocation ELECTRIC_GYM_LEADER_1_NPC_CLASS_ID = resource("electric_gym_leader_1_gyms");
    public static final ResourceLocation XIAO_YAO_13_NPC_CLASS_ID = resource("xiao_yao_13_electric_gym_arena_gyms");
    /**
     * Dialogue tree ids. Each is registered by one of the register*Dialogues methods and is
     * reached either through a get*DialogueId selector or through queueDialogue from a choice
     * callback or battle result.
     */
    public static final String GUIDE_INTRO_DIALOGUE = id("electric_gym_guide_intro");
    public static final String GUIDE_REPEAT_DIALOGUE = id("electric_gym_guide_repeat");
    public static final String GUIDE_ARENA_DIALOGUE = id("electric_gym_guide_arena");
    public static final String LEADER_INTRO_DIALOGUE = id("electric_gym_leader_intro");
    public static final String LEADER_REMATCH_DIALOGUE = id("electric_gym_leader_rematch");
    public static final String LEADER_PLAYER_LOST_DIALOGUE = id("electric_gym_leader_player_lost");
    public static final String LEADER_VICTORY_DIALOGUE = id("electric_gym_leader_victory");
    public static final String LEADER_ARENA_INTRO_DIALOGUE = id("electric_gym_leader_arena_intro");
    public static final String LEADER_ARENA_CONSENT_DIALOGUE = id("electric_gym_leader_arena_consent");
    public static final String LEADER_SPECTATOR_DIALOGUE = id("electric_gym_leader_spectator");
    public static final String LEADER_DEFAULT_DIALOGUE = id("electric_gym_leader_default");
    public static final String XIAO_GUIDE_DIALOGUE = id("electric_gym_xiao_guide");
    public static final String XIAO_HEAD_UP_DIALOGUE = id("electric_gym_xiao_head_up");
    public static final String XIAO_GUIDE_DEFAULT_DIALOGUE = id("electric_gym_xiao_guide_default");
    public static final String XIAO_ARENA_REQUEST_DIALOGUE = id("electric_gym_xiao_arena_request");
    public static final String XIAO_ARENA_WAIT_DIALOGUE = id("electric_gym_xiao_arena_wait");
    public static final String XIAO_CHALLENGE_DIALOGUE = id("electric_gym_xiao_challenge");
    public static final String XIAO_REMATCH_DIALOGUE = id("electric_gym_xiao_rematch");
    public static final String XIAO_PLAYER_WON_DIALOGUE = id("electric_gym_xiao_player_won");
    public static final String XIAO_PLAYER_LOST_DIALOGUE = id("electric_gym_xiao_player_lost");
    public static final String XIAO_ARENA_DEFAULT_DIALOGUE = id("electric_gym_xiao_arena_default");
    public static final String DOCTOR_WISHING_STAR_DIALOGUE = id("electric_gym_doctor_wishing_star");
    public static final String DOCTOR_SUPPLIES_RESUME_DIALOGUE = id("electric_gym_doctor_supplies_resume");
    public static final String DOCTOR_NOTE_REMINDER_DIALOGUE = id("electric_gym_doctor_note_reminder");
    public static final String GUIDE_ARENA_WAIT_DIALOGUE = id("electric_gym_guide_arena_wait");
    public static final String GUIDE_AFTER_RIVAL_DIALOGUE = id("electric_gym_guide_after_rival");
    public static final String LEADER_CLUE_REMINDER_DIALOGUE = id("electric_gym_leader_clue_reminder");
    public static final String DOCTOR_DYNAMAX_DEFAULT_DIALOGUE = id("electric_gym_doctor_dynamax_default");
    /**
     * Splash image shown when the talk_guide phase starts, together with
     * useQuestSplashPresentation.
     */
    private static final ResourceLocation CHAPTER_SPLASH = ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "textures/quest/splash/electric_gym.png");
    /**
     * These item ids are looked up in the item registry only at grant time through item(). An id
     * whose owning mod is absent therefore resolves to air, and giveItem logs it instead of
     * throwing.
     */
    private static final ResourceLocation FRESH_WATER = resource("fresh_water");
    private static final ResourceLocation THUNDER_BADGE = ResourceLocation.fromNamespaceAndPath("badgebox", "thunder_badge");
    private static final ResourceLocation MAX_MUSHROOM = ResourceLocation.fromNamespaceAndPath("mega_showdown", "max_mushroom");
    private static final ResourceLocation WISHING_STAR = ResourceLocation.fromNamespaceAndPath("mega_showdown", "wishing_star");
    private static final ResourceLocation DYNAMAX_CANDY = ResourceLocation.fromNamespaceAndPath("mega_showdown", "dynamax_candy");
    /**
     * Earning either of these two advancements is what completes the side quest's use_dynamax
     * phase.
     */
    private static final ResourceLocation DYNAMAX_ADVANCEMENT = ResourceLocation.fromNamespaceAndPath("mega_showdown", "mega_showdown/dynamax/dynamax");
    private static final ResourceLocation GIGANTAMAX_ADVANCEMENT = ResourceLocation.fromNamespaceAndPath("mega_showdown", "mega_showdown/dynamax/gigantamax");
    /**
     * Custom objective ids, one per phase. objectiveFor maps main-quest phase names to them, and
     * QuestEventManager.notifyCustom with one of these ids advances its phase without
     * forceCompletePhase.
     */
    private static final ResourceLocation ENTER_GYMS_OBJECTIVE = resource("electric_enter_gyms");
    private static final ResourceLocation GUIDE_OBJECTIVE = resource("electric_hear_guide");
    private static final ResourceLocation ACCEPT_LEADER_OBJECTIVE = resource("electric_accept_leader");
    private static final ResourceLocation DEFEAT_LEADER_OBJECTIVE = resource("electric_defeat_leader");
    private static final ResourceLocation CLAIM_BADGE_OBJECTIVE = resource("electric_claim_badge");
    private static final ResourceLocation MEET_XIAO_OBJECTIVE = resource("electric_meet_xiao");
    private static final ResourceLocation LEADER_ARENA_OBJECTIVE = resource("electric_leader_arena");
    private static final ResourceLocation RIVAL_BATTLE_OBJECTIVE = resource("electric_rival_battle");
    private static final ResourceLocation RIVAL_RESULT_OBJECTIVE = resource("electric_rival_result");
    private static final ResourceLocation RETURN_PROFESSOR_OBJECTIVE = resource("electric_return_professor");
    private static final ResourceLocation FIND_WISHING_STAR_OBJECTIVE = resource("find_wishing_star");
    private static final ResourceLocation USE_DYNAMAX_OBJECTIVE = resource("use_dynamax");
    /**
     * Structure tag used by wishingWealdMarker to point the find_wishing_star marker at the
     * nearest matching structure.
     */
    private static final TagKey<Structure> WISHING_WEALD_TAG = TagKey.create(Registries.STRUCTURE, resource("wishing_weald"));
    /**
     * Delay between sending the camera focus packet and starting a queued battle or dialogue. At
     * 20 ticks per second, 28 ticks is 1.4 seconds.
     */
    private static final int CAMERA_DELAY_TICKS = 28;
    /**
     * Fixed spots where teleportPlayerForBattle places the player before the leader and rival
     * battles. They are 8 blocks apart on the x axis.
     */
    private static final BlockPos ELECTRIC_LEADER_PLAYER_BATTLE_POS = new BlockPos(135, 66, -139);
    private static final BlockPos ELECTRIC_RIVAL_PLAYER_BATTLE_POS = new BlockPos(143, 66, -139);
    /**
     * Maps a temporary trainer's entity UUID to its owning player's UUID.
     * spawnOwnedTemporaryBattleTrainer fills it, canStartTrainerBattle and findOwnedTrainer read
     * it, and discardOwnedTemporaryTrainers clears a player's entries.
     */
    private static final Map<UUID, UUID> TRAINER_OWNERS = new ConcurrentHashMap<>();
    /**
     * Holds at most one queued battle per player; a later queueBattle overwrites an earlier entry.
     */
    private static final Map<UUID, PendingBattle> PENDING_BATTLES = new ConcurrentHashMap<>();
    /**
     * Holds at most one queued dialogue per player. queueDialogue replaces whatever was waiting,
     * so the most recently queued story line always wins.
     */
    private static final Map<UUID, PendingDialogue> PENDING_DIALOGUES = new ConcurrentHashMap<>();

    /**
     * Static-only holder; it is never instantiated.
     */
    private CIVElectricGymChapterSetup() {
    }

    /**
     * Builds and registers every dialogue tree first, then the main quest, then the Dynamax side
     * quest whose requiresQuest names the main quest.
     */
    public static void register() {
        registerGuideDialogues();
        registerLeaderDialogues();
        registerRivalDialogues();
        registerDoctorDialogues();
        registerMainQuest();
        registerDynamaxSideQuest();
        CIVCoreMod.LOGGER.info("[ElectricGym] Chapter and Dynamax side quest registered");
    }

    /**
     * Binds the guide and the guide-side Xiao entity types to their neutral trees. The
     * phase-dependent choice for these NPCs comes from getGuideDialogueId and
     * getGuideXiaoDialogueId.
     */
    public static void bindNpcEntities() {
        DialogueRegistry.INSTANCE.bindEntity(CIVEntities.ELECTRIC_GYM_GUIDE_1_GYMS.get(), GUIDE_REPEAT_DIALOGUE);
        DialogueRegistry.INSTANCE.bindEntity(CIVEntities.XIAO_YAO_12_ELECTRIC_GYM_GUIDE_GYMS.get(), XIAO_GUIDE_DEFAULT_DIALOGUE);
    }

    /**
     * Guide intro flow: start, then league, attack and defence advance on their own after their
     * delays, then encourage and reward wait on choices. Items are handed out on the "ready"
     * choice, and the phase is completed only on the final "continue" choice.
     */
    private static void registerGuideDialogues() {
        DialogueTreeBuilder guide = DialogueTreeBuilder.create(GUIDE_INTRO_DIALOGUE).npc(DialogueText.translatable("entity.incandescentveritycore.electric_gym_guide"));
        guide.node("start").say(tr("guide_1"), dialogueId("guide_1"))
                .choice("last_gym", tr("choice.last_gym"), choice -> choice.goTo("league"));
        // Adds CIVDifficultyDialogue's choice to the node just built ("start"). The matching
        // addNodes call below also receives "start", so the added branch is tied to that node.
        CIVDifficultyDialogue.addChoiceToCurrentNode(guide);
        // The literal passed to delayFor is used only to count ideographs for the pause length.
        // The line players see comes from the tr() translation key, so editing a translation does
        // not change the timing.
        guide.node("league").say(tr("guide_2"), dialogueId("guide_2"))
                .delay(delayFor("击败馆主以后，你就能正式向四天王发起挑战。看你的表情，似乎已经有些迫不及待了呢。"))
                .autoNext("attack");
        guide.node("attack").say(tr("guide_3"), dialogueId("guide_3"))
                .delay(delayFor("先说进攻。电属性克制水和飞行属性，对电、草与龙属性效果不佳，地面属性更是能让电属性招式完全失效。"))
                .autoNext("defence");
        guide.node("defence").say(tr("guide_4"), dialogueId("guide_4"))
                .delay(delayFor("再说防守。电属性只畏惧地面属性，也能抵抗电、飞行与钢属性招式。准备好可靠的地面属性伙伴，会让挑战顺利许多。"))
                .autoNext("encourage");
        // giveGuideRewards runs before the narrator's "reward" node is shown. The
        // receivedElectricGymGuideReward flag stops it from granting a second time.
        guide.node("encourage").say(tr("guide_5"), dialogueId("guide_5"))
                .choice("ready", tr("choice.ready"), choice -> choice
                        .addEvents((player, npc) -> giveGuideRewards(player))
                        .goTo("reward"));
        // finishGuide completes talk_guide only if the reward flag is set, so the phase cannot end
        // without the items having been given.
        guide.node("reward").speaker(narrator())
                .say(tr("guide_reward"), dialogueId("guide_reward"))
                .choice("continue", tr("choice.continue"), choice -> choice
                        .addEvents((player, npc) -> finishGuide(player))
                        .close());
        CIVDifficultyDialogue.addNodes(guide, "start");
        ArcQuestAPI.registerDialogueTree(guide.build());

        // The repeat tree keeps the difficulty choice available after the intro, using the same
        // add-choice and add-nodes pairing as the intro.
        DialogueTreeBuilder repeat = DialogueTreeBuilder.create(GUIDE_REPEAT_DIALOGUE).npc(DialogueText.translatable("entity.incandescentveritycore.electric_gym_guide"));
        repeat.node("start").say(tr("guide_repeat"), dialogueId("guide_repeat"))
                .choice("okay", tr("choice.okay"), choice -> choice.close());
        CIVDifficultyDialogue.addChoiceToCurrentNode(repeat);
        CIVDifficultyDialogue.addNodes(repeat, "start");
        ArcQuestAPI.registerDialogueTree(repeat.build());

        // Second link in the meet_xiao_guide chain. Xiao's intro queues this guide line, and its
        // "thanks" choice queues Xiao's head-up line.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(GUIDE_ARENA_DIALOGUE).npc(DialogueText.translatable("entity.incandescentveritycore.electric_gym_guide"))
                .node("start").say(tr("guide_arena"), dialogueId("guide_arena"))
                .choice("thanks", tr("choice.thanks"), choice -> choice.addEvents((player, npc) -> finishGuideArena(player)).close())
                .build());
        // One-node guide trees: one for when the player still has to meet Xiao, one for after the
        // rival steps; see getGuideDialogueId.
        registerSimpleDialogue(GUIDE_ARENA_WAIT_DIALOGUE, DialogueText.translatable("entity.incandescentveritycore.electric_gym_guide"), "guide_arena_wait");
        registerSimpleDialogue(GUIDE_AFTER_RIVAL_DIALOGUE, DialogueText.translatable("entity.incandescentveritycore.electric_gym_guide"), "guide_after_rival");
    }

    /**
     * Leader intro. Its "battle" choice completes talk_leader and queues the leader battle in one
     * step.
     */
    private static void registerLeaderDialogues() {
        DialogueTreeBuilder intro = DialogueTreeBuilder.create(LEADER_INTRO_DIALOGUE).npc(DialogueText.translatable("entity.incandescentveritycore.electric_gym_leader"));
        intro.node("start").say(tr("leader_intro_1"), dialogueId("leader_intro_1"))
                .delay(delayFor("雷云已经在道馆上空聚集，而你也终于走到了这里。最后一枚徽章，不会轻易交到你手上。"))
                .autoNext("challenge");
        intro.node("challenge").say(tr("leader_intro_2"), dialogueId("leader_intro_2"))
                .choice("battle", tr("choice.battle"), choice -> choice
                        .addEvents((player, npc) -> acceptLeaderChallenge(player))
                        .close());
        ArcQuestAPI.registerDialogueTree(intro.build());

        // Opened while battle_leader is active, e.g. after a loss or a flee. "battle" queues a new
        // attempt and "later" just closes.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(LEADER_REMATCH_DIALOGUE).npc(DialogueText.translatable("entity.incandescentveritycore.electric_gym_leader"))
                .node("start").say(tr("leader_rematch"), dialogueId("leader_rematch"))
                .choice("battle", tr("choice.battle"), choice -> choice.addEvents((player, npc) -> queueBattle(player, BattleKind.LEADER)).close())
                .choice("later", tr("choice.later"), choice -> choice.close())
                .build());
        // Queued after a lost or fled leader battle. It only closes; the next talk to the leader
        // opens the rematch tree, because the phase is still battle_leader.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(LEADER_PLAYER_LOST_DIALOGUE).npc(DialogueText.translatable("entity.incandescentveritycore.electric_gym_leader"))
                .node("start").say(tr("leader_player_lost"), dialogueId("leader_player_lost"))
                .choice("retry", tr("choice.retry"), choice -> choice.close())
                .build());

        // Victory tree queued after a won leader battle: start advances to badge on its own, then
        // to dynamax, then to two narrator nodes.
        DialogueTreeBuilder victory = DialogueTreeBuilder.create(LEADER_VICTORY_DIALOGUE).npc(DialogueText.translatable("entity.incandescentveritycore.electric_gym_leader"));
        victory.node("start").say(tr("leader_victory_1"), dialogueId("leader_victory_1"))
                .delay(delayFor("不可思议……你和伙伴们承受住了雷霆，也牢牢抓住了胜机。真是一场精彩的对战！"))
                .autoNext("badge");
        victory.node("badge").say(tr("leader_victory_2"), dialogueId("leader_victory_2"))
                .choice("wishing_star", tr("choice.what_wishing_star"), choice -> choice.goTo("dynamax"));
        // The "receive" choice calls claimLeaderRewards, which also completes claim_badge. The
        // tree still continues to the narrator nodes because the choice uses goTo, not close.
        victory.node("dynamax").say(tr("leader_victory_3"), dialogueId("leader_victory_3"))
                .choice("receive", tr("choice.receive"), choice -> choice
                        .addEvents((player, npc) -> claimLeaderRewards(player))
                        .goTo("received"));
        // A fixed pause of 2400, in the same unit delayFor returns; that equals twelve ideographs'
        // worth of reading time.
        victory.node("received").speaker(narrator())
                .say(tr("leader_rewards_received"), dialogueId("leader_rewards_received"))
                .delay(2400)
                .autoNext("money_received");
        // receivedDialogue(8) here and CIVGymMoneyRewards.grant(player, 8) in
        // giveLeaderRewardsOnce take the same argument. The narrated payout matches the granted
        // one only while both say 8.
        victory.node("money_received").speaker(narrator())
                .say(CIVGymMoneyRewards.receivedDialogue(8), dialogueId("leader_money_received"))
                .choice("continue", tr("choice.continue"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(victory.build());

        // Arena permission chain inside ask_leader_arena. This leader line queues Xiao's request,
        // the request queues the leader's consent, and the consent queues Xiao's challenge, whose
        // choice starts the rival battle.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(LEADER_ARENA_INTRO_DIALOGUE).npc(DialogueText.translatable("entity.incandescentveritycore.electric_gym_leader"))
                .node("start").say(tr("leader_arena_intro"), dialogueId("leader_arena_intro"))
                .choice("explain", tr("choice.explain_arena"), choice -> choice.addEvents((player, npc) -> finishLeaderArenaIntro(player)).close())
                .build());
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(LEADER_ARENA_CONSENT_DIALOGUE).npc(DialogueText.translatable("entity.incandescentveritycore.electric_gym_leader"))
                .node("start").say(tr("leader_arena_consent"), dialogueId("leader_arena_consent"))
                .choice("thanks", tr("choice.thanks"), choice -> choice.addEvents((player, npc) -> finishLeaderConsent(player)).close())
                .build());
        // Leader lines for times outside the active steps; getLeaderDialogueId picks between
        // spectator, clue reminder and default.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(LEADER_SPECTATOR_DIALOGUE).npc(DialogueText.translatable("entity.incandescentveritycore.electric_gym_leader"))
                .node("start").say(tr("leader_spectator"), dialogueId("leader_spectator"))
                .choice("leave", tr("choice.leave"), choice -> choice.close())
                .build());
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(LEADER_DEFAULT_DIALOGUE).npc(DialogueText.translatable("entity.incandescentveritycore.electric_gym_leader"))
                .node("start").say(tr("leader_default"), dialogueId("leader_default"))
                .choice("leave", tr("choice.leave"), choice -> choice.close())
                .build());
        registerSimpleDialogue(LEADER_CLUE_REMINDER_DIALOGUE, DialogueText.translatable("entity.incandescentveritycore.electric_gym_leader"), "leader_clue_reminder");
    }

    /**
     * Guide-side Xiao intro. Both opening choices lead to the same "recognize" node, so the choice
     * changes only the player's reply, not the flow.
     */
    private static void registerRivalDialogues() {
        DialogueTreeBuilder guideXiao = DialogueTreeBuilder.create(XIAO_GUIDE_DIALOGUE).npc(xiaoSpeaker());
        guideXiao.node("start").say(tr("xiao_guide_1"), dialogueId("xiao_guide_1"))
                .choice("surprised", tr("choice.xiao_here"), choice -> choice.goTo("recognize"))
                .choice("challenge", tr("choice.xiao_challenge"), choice -> choice.goTo("recognize"));
        // The playerName() argument fills the player's name into the translated line.
        guideXiao.node("recognize").say(tr("xiao_guide_2", DialogueText.DialogueArg.playerName()), dialogueId("xiao_guide_2"))
                .delay(delayFor("诶？居然刚好在这里遇见你了！其实，从你拿到第一枚徽章回来向博士炫耀以后，我也开始挑战道馆了。"))
                .autoNext("growth");
        guideXiao.node("growth").say(tr("xiao_guide_3"), dialogueId("xiao_guide_3"))
                .delay(delayFor("可不要小看我哦！我和伙伴们也一直在努力，现在已经很厉害了。既然遇见了，我们来对战一次吧！"))
                .autoNext("accept");
        guideXiao.node("accept").say(tr("xiao_guide_4"), dialogueId("xiao_guide_4"))
                .choice("yes", tr("choice.with_pleasure"), choice -> choice.goTo("ask"));
        // The final choice hands off to the guide: finishXiaoGuideIntro queues
        // GUIDE_ARENA_DIALOGUE.
        guideXiao.node("ask").say(tr("xiao_guide_5"), dialogueId("xiao_guide_5"))
                .choice("wait", tr("choice.ask_guide"), choice -> choice.addEvents((player, npc) -> finishXiaoGuideIntro(player)).close());
        ArcQuestAPI.registerDialogueTree(guideXiao.build());

        // Last line of the meet_xiao_guide chain. Its choice completes the phase and clears the
        // display flag of the guide-side Xiao.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(XIAO_HEAD_UP_DIALOGUE).npc(xiaoSpeaker())
                .node("start").say(tr("xiao_head_up", DialogueText.DialogueArg.playerName()), dialogueId("xiao_head_up"))
                .choice("go", tr("choice.go"), choice -> choice.addEvents((player, npc) -> finishXiaoHeadUp(player)).close())
                .build());
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(XIAO_GUIDE_DEFAULT_DIALOGUE).npc(xiaoSpeaker())
                .node("start").say(tr("xiao_guide_default"), dialogueId("xiao_guide_default"))
                .choice("okay", tr("choice.okay"), choice -> choice.close())
                .build());
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(XIAO_ARENA_REQUEST_DIALOGUE).npc(xiaoSpeaker())
                .node("start").say(tr("xiao_arena_request"), dialogueId("xiao_arena_request"))
                .choice("wait", tr("choice.wait_answer"), choice -> choice.addEvents((player, npc) -> finishXiaoArenaRequest(player)).close())
                .build());
        // Opened when the player talks to arena Xiao directly during ask_leader_arena. Only the
        // queued chain lines move that phase forward.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(XIAO_ARENA_WAIT_DIALOGUE).npc(xiaoSpeaker())
                .node("start").say(tr("xiao_arena_wait"), dialogueId("xiao_arena_wait"))
                .choice("ask_leader", tr("choice.ask_leader_first"), choice -> choice.close())
                .build());
        // The choice calls beginRivalBattle, which completes ask_leader_arena before queueing the
        // rival battle.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(XIAO_CHALLENGE_DIALOGUE).npc(xiaoSpeaker())
                .node("start").say(tr("xiao_challenge", DialogueText.DialogueArg.playerName()), dialogueId("xiao_challenge"))
                .choice("battle", tr("choice.accept_rival"), choice -> choice.addEvents((player, npc) -> beginRivalBattle(player)).close())
                .build());
        // Rematch during battle_xiao; it is also queued again after a fled rival battle.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(XIAO_REMATCH_DIALOGUE).npc(xiaoSpeaker())
                .node("start").say(tr("xiao_rematch"), dialogueId("xiao_rematch"))
                .choice("battle", tr("choice.battle"), choice -> choice.addEvents((player, npc) -> queueBattle(player, BattleKind.RIVAL)).close())
                .choice("later", tr("choice.later"), choice -> choice.close())
                .build());
        // Both result trees share one shape. Which one opens is decided by the
        // electricRivalPlayerWon flag.
        ArcQuestAPI.registerDialogueTree(rivalResultDialogue(XIAO_PLAYER_WON_DIALOGUE, "xiao_player_won",
                "怎么会……不过，输给你的话也不算意外。我会继续努力，直到真正追上你！"));
        ArcQuestAPI.registerDialogueTree(rivalResultDialogue(XIAO_PLAYER_LOST_DIALOGUE, "xiao_player_lost",
                "怎么样？被我的成长速度吓到了吧！我已经很强了，也能跟上你的脚步了！"));
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(XIAO_ARENA_DEFAULT_DIALOGUE).npc(xiaoSpeaker())
                .node("start").say(tr("xiao_arena_default"), dialogueId("xiao_arena_default"))
                .choice("leave", tr("choice.leave"), choice -> choice.close())
                .build());
    }

    /**
     * Builds a three-node result tree. Line ids are derived from resultKey so the two trees stay
     * distinct: "xiao_player_won" gives "xiao_player_won_prompt" and "xiao_player_won_leave". The
     * shown text uses the shared xiao_result_prompt and xiao_result_leave keys.
     */
    private static DialogueTree rivalResultDialogue(String id, String resultKey, String delayText) {
        DialogueTreeBuilder result = DialogueTreeBuilder.create(id).npc(xiaoSpeaker());
        result.node("start").say(tr(resultKey), dialogueId(resultKey))
                .delay(delayFor(delayText))
                .autoNext("encourage");
        result.node("encourage").say(tr("xiao_result_prompt"), dialogueId(resultKey + "_prompt"))
                .choice("encourage", tr("choice.wait_ahead"), choice -> choice.goTo("leave"));
        result.node("leave").say(tr("xiao_result_leave"), dialogueId(resultKey + "_leave"))
                .choice("goodbye", tr("choice.goodbye"), choice -> choice.addEvents((player, npc) -> finishRivalResult(player)).close());
        return result.build();
    }

    /**
     * Professor tree for return_professor: start, reason, dynamax (auto-advancing), travel, then
     * the supplies ending that is shared with the resume tree.
     */
    private static void registerDoctorDialogues() {
        DialogueTreeBuilder doctor = DialogueTreeBuilder.create(DOCTOR_WISHING_STAR_DIALOGUE).npc(professorSpeaker());
        doctor.node("start").say(tr("doctor_1"), dialogueId("doctor_1"))
                .choice("badges", tr("choice.eight_badges"), choice -> choice.goTo("reason"));
        // The tree moves on to "dynamax" whether or not submitClueNote found a note.
        // giveResearchSupplies and finishDoctorStory later check the submitted flag and do nothing
        // without it.
        doctor.node("reason").say(tr("doctor_2"), dialogueId("doctor_2"))
                .choice("note", tr("choice.show_note"), choice -> choice.addEvents((player, npc) -> submitClueNote(player)).goTo("dynamax"));
        doctor.node("dynamax").say(tr("doctor_3"), dialogueId("doctor_3"))
                .delay(delayFor("极巨化吗……嗯，我已经在地图上帮你标出了祈愿树海。顺着纸条上的线索，应该就能找到许愿星。"))
                .autoNext("travel");
        doctor.node("travel").say(tr("doctor_4"), dialogueId("doctor_4"))
                .choice("phone", tr("choice.why_not_call"), choice -> choice.goTo("phone_answer"));
        // Attaches the phone_answer, supplies and received nodes; "phone_answer" is the node that
        // travel's choice points at.
        addDoctorSuppliesEnding(doctor, "phone_answer");
        ArcQuestAPI.registerDialogueTree(doctor.build());

        // Alternate entry to the same ending: one auto-advancing node that jumps straight to
        // phone_answer.
        DialogueTreeBuilder resume = DialogueTreeBuilder.create(DOCTOR_SUPPLIES_RESUME_DIALOGUE).npc(professorSpeaker());
        resume.node("start").say(tr("doctor_resume"), dialogueId("doctor_resume"))
                .delay(delayFor("位置已经替你标好了。对了，出发以前把这些也带上，你很快就会用到。"))
                .autoNext("phone_answer");
        addDoctorSuppliesEnding(resume, "phone_answer");
        ArcQuestAPI.registerDialogueTree(resume.build());

        // Opened in return_professor when the clue has not been submitted and the player holds no
        // note.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(DOCTOR_NOTE_REMINDER_DIALOGUE).npc(professorSpeaker())
                .node("start").say(tr("doctor_note_reminder"), dialogueId("doctor_note_reminder"))
                .choice("leave", tr("choice.leave"), choice -> choice.close())
                .build());
        // Opened outside return_professor once the supplies flag is set; getDoctor5DialogueId
        // returns this id in that case.
        registerSimpleDialogue(DOCTOR_DYNAMAX_DEFAULT_DIALOGUE, professorSpeaker(), "doctor_dynamax_default");
    }

    /**
     * Adds three nodes to the given builder. Only the first node's name comes from the parameter;
     * "supplies" and "received" are fixed. Supplies are granted on "receive" and the phase is
     * completed on the last choice, in that order, because finishDoctorStory requires the supplies
     * flag.
     */
    private static void addDoctorSuppliesEnding(DialogueTreeBuilder doctor, String node) {
        doctor.node(node).say(tr("doctor_5"), dialogueId("doctor_5"))
                .delay(delayFor("啧……好像也是。那你先去找许愿星吧。对了，你可能会需要这些。"))
                .autoNext("supplies");
        doctor.node("supplies").say(tr("doctor_6"), dialogueId("doctor_6"))
                .choice("receive", tr("choice.receive_supplies"), choice -> choice
                        .addEvents((player, npc) -> giveResearchSupplies(player))
                        .goTo("received"));
        doctor.node("received").speaker(narrator())
                .say(tr("doctor_supplies_received"), dialogueId("doctor_supplies_received"))
                .choice("finish", tr("choice.understood"), choice -> choice
                        .addEvents((player, npc) -> finishDoctorStory(player))
                        .close());
    }

    /**
     * Builds a one-node tree whose only choice closes; it is used for reminder lines that change
     * no state.
     */
    private static void registerSimpleDialogue(String id, DialogueText speaker, String textPath) {
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(id).npc(speaker)
                .node("start").say(tr(textPath), dialogueId(textPath))
                .choice("leave", tr("choice.leave"), choice -> choice.close())
                .build());
    }

    /**
     * Main phase chain: enter_gyms, talk_guide, the minion phases from CIVGymMinionSetup,
     * talk_leader, battle_leader, claim_badge, meet_xiao_guide, ask_leader_arena, battle_xiao,
     * rival_result, return_professor. Each phase has one custom objective from phase(), so a
     * notifyCustom or forceCompletePhase moves it on.
     */
    private static void registerMainQuest() {
        PhaseBuilder enterGyms = phase("enter_gyms").thenGoTo("talk_guide");
        PhaseBuilder guide = phase("talk_guide")
                .description(CIVQuestBuilder.withGymGuideDimensionHint(QuestText.translatable(
                        "quest.incandescentveritycore.electric_gym.talk_guide.description")))
                .startSplash(CHAPTER_SPLASH)
                .useQuestSplashPresentation(true)
                .markRelatedObject(gymMarker("guide", WorldUtils.electricGymGuide1Gyms));
        // talk_guide above has no thenGoTo; its successor is left to this call.
        CIVGymMinionSetup.connectAfterGuide(guide, CIVGymMinionSetup.Gym.ELECTRIC);
        // One leader marker is shared by talk_leader, battle_leader, claim_badge and
        // ask_leader_arena.
        MarkSpec leaderMarker = gymMarker("leader", WorldUtils.electricGymLeader1Gyms);
        PhaseBuilder leader = phase("talk_leader")
                .thenGoTo("battle_leader")
                .markRelatedObject(leaderMarker);
        // talk_leader is also passed to gateLeaderPhase. getLeaderDialogueId asks the same class
        // for a blocked tree before checking any phase.
        CIVGymMinionSetup.gateLeaderPhase(leader, CIVGymMinionSetup.Gym.ELECTRIC);
        PhaseBuilder battle = phase("battle_leader")
                .thenGoTo("claim_badge")
                .markRelatedObject(leaderMarker);
        PhaseBuilder claim = phase("claim_badge")
                .thenGoTo("meet_xiao_guide")
                .markRelatedObject(leaderMarker);
        // The marker moves from the guide-side Xiao to the leader during ask_leader_arena, then to
        // the arena Xiao for battle_xiao and rival_result.
        MarkSpec xiaoGuideMarker = gymMarker("xiao_guide", WorldUtils.xiaoYao12ElectricGymGuideGyms);
        PhaseBuilder meetXiao = phase("meet_xiao_guide")
                .thenGoTo("ask_leader_arena")
                .markRelatedObject(xiaoGuideMarker);
        PhaseBuilder askLeader = phase("ask_leader_arena")
                .thenGoTo("battle_xiao")
                .markRelatedObject(leaderMarker);
        MarkSpec xiaoArenaMarker = gymMarker("xiao_arena", WorldUtils.xiaoYao13ElectricGymArenaGyms);
        PhaseBuilder rivalBattle = phase("battle_xiao")
                .thenGoTo("rival_result")
                .markRelatedObject(xiaoArenaMarker);
        PhaseBuilder rivalResult = phase("rival_result")
                .thenGoTo("return_professor")
                .markRelatedObject(xiaoArenaMarker);
        // return_professor is the only phase marked in the research institute dimension. Both
        // guide unlocks are granted when it completes.
        MarkSpec professorMarker = researchMarker("professor", WorldUtils.profGarlania5ResearchInstitute);
        PhaseBuilder returnProfessor = phase("return_professor")
                .grantGuideOnComplete(CIVGuideUnlocks.id("dynamax"))
                .grantGuideOnComplete(CIVGuideUnlocks.id("gigantamax"))
                .markRelatedObject(professorMarker);

        // addQuestPhases receives the builder holding enter_gyms and talk_guide, plus historyImage
        // for its own phases. The remaining phases are chained onto what it returns, so the minion
        // phases sit between talk_guide and talk_leader. The reward entries list the same items
        // and counts that the guide, leader and professor callbacks hand out during play.
        ArcQuestAPI.registerQuest(
                CIVGymMinionSetup.addQuestPhases(CIVQuestBuilder.create(ELECTRIC_GYM_CHAPTER_QUEST)
                        .category(QuestCategory.ARCHON)
                        .sortOrder(90)
                        .themeColor(ChatFormatting.GOLD)
                        .displayName(CIVQuestBuilder.recommendedLevelTitle("quest.incandescentveritycore.electric_gym.title", 63))
                        .description(QuestText.translatable("quest.incandescentveritycore.electric_gym.description"))
                        .requiresQuest(CIVDarkGymChapterSetup.DARK_GYM_CHAPTER_QUEST)
                        .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                        .completionTargetPhase("return_professor")
                        .phase(enterGyms)
                        .phase(guide),
                        CIVGymMinionSetup.Gym.ELECTRIC, CIVElectricGymChapterSetup::historyImage)
                .phase(leader)
                .phase(battle)
                .phase(claim)
                .phase(meetXiao)
                .phase(askLeader)
                .phase(rivalBattle)
                .phase(rivalResult)
                .phase(returnProfessor)
                .reward(CIVQuestRewards.item(FRESH_WATER, 1))
                .reward(CIVQuestRewards.item(ResourceLocation.fromNamespaceAndPath("cobblemon", "revive"), 1))
                .reward(CIVQuestRewards.item(THUNDER_BADGE, 1))
                .reward(CIVQuestRewards.item(CIVItems.WISHING_STAR_CLUE_NOTE.get(), 1))
                .reward(CIVQuestRewards.item(MAX_MUSHROOM, 2))
                .reward(CIVQuestRewards.item(Items.MOSS_BLOCK, 16))
                .build());
    }

    /**
     * Two-phase side quest. find_wishing_star is completed by holding a wishing star, checked once
     * a second from tickPlayer; use_dynamax is completed by either Dynamax advancement.
     */
    private static void registerDynamaxSideQuest() {
        ArcQuestAPI.registerQuest(CIVQuestBuilder.create(DYNAMAX_SIDE_QUEST)
                .category(QuestCategory.ADVENTURE)
                .displayName(QuestText.translatable("quest.incandescentveritycore.dynamax.title"))
                .description(QuestText.translatable("quest.incandescentveritycore.dynamax.description"))
                .requiresQuest(ELECTRIC_GYM_CHAPTER_QUEST)
                .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                .completionTargetPhase("use_dynamax")
                .phase(sidePhase("find_wishing_star", FIND_WISHING_STAR_OBJECTIVE)
                        .markRelatedObject(wishingWealdMarker())
                        .thenGoTo("use_dynamax"))
                .phase(sidePhase("use_dynamax", USE_DYNAMAX_OBJECTIVE))
                .reward(CIVQuestRewards.item(DYNAMAX_CANDY, 1))
                .build());
    }

    /**
     * Accepts the chapter quest only when it is neither active nor completed, so calling again
     * does not restart it. Entity visibility is refreshed in every case.
     */
    public static void startChapterQuest(ServerPlayer player) {
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        if (!data.isQuestActive(ELECTRIC_GYM_CHAPTER_QUEST) && !data.isQuestCompleted(ELECTRIC_GYM_CHAPTER_QUEST)) {
            QuestProgressHandler.acceptQuest(player, ELECTRIC_GYM_CHAPTER_QUEST);
        }
        CIVQuestEntityVisibility.refresh(player);
    }

    /**
     * Same once-only guard for the side quest; no visibility refresh is done here.
     */
    public static void startDynamaxSideQuest(ServerPlayer player) {
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        if (!data.isQuestActive(DYNAMAX_SIDE_QUEST) && !data.isQuestCompleted(DYNAMAX_SIDE_QUEST)) {
            QuestProgressHandler.acceptQuest(player, DYNAMAX_SIDE_QUEST);
        }
    }

    /**
     * Checks run top down and the first match wins. In claim_badge, for example, no phase here
     * matches and the supplies flag is unset, so the guide falls back to the repeat tree. After
     * return_professor, the persisted supplies flag keeps the after-rival tree.
     */
    public static String getGuideDialogueId(ServerPlayer player) {
        if (isPhaseActive(player, "talk_guide")) return GUIDE_INTRO_DIALOGUE;
        if (isPhaseActive(player, "meet_xiao_guide")) return GUIDE_ARENA_WAIT_DIALOGUE;
        if (isPhaseActive(player, "ask_leader_arena") || isPhaseActive(player, "battle_xiao") || isPhaseActive(player, "rival_result")
                || CIVPlayerDataManager.receivedElectricResearchSupplies.get(player)) {
            return GUIDE_AFTER_RIVAL_DIALOGUE;
        }
        return GUIDE_REPEAT_DIALOGUE;
    }

    public static String getGuideXiaoDialogueId(ServerPlayer player) {
        return isPhaseActive(player, "meet_xiao_guide") ? XIAO_GUIDE_DIALOGUE : XIAO_GUIDE_DEFAULT_DIALOGUE;
    }

    /**
     * During return_professor, the wishing-star tree opens if the clue was already submitted or
     * the note is in the inventory; otherwise the reminder opens. Outside that phase the supplies
     * flag decides between the Dynamax default tree and null, which leaves the choice to the
     * caller.
     */
    public static String getDoctor5DialogueId(ServerPlayer player) {
        if (isPhaseActive(player, "return_professor")) {
            return CIVPlayerDataManager.submittedElectricWishingStarClue.get(player) || hasItem(player, CIVItems.WISHING_STAR_CLUE_NOTE.get())
                    ? DOCTOR_WISHING_STAR_DIALOGUE
                    : DOCTOR_NOTE_REMINDER_DIALOGUE;
        }
        return CIVPlayerDataManager.receivedElectricResearchSupplies.get(player) ? DOCTOR_DYNAMAX_DEFAULT_DIALOGUE : null;
    }

    /**
     * True for any NPC of the leader class, not only for the temporary trainers; ownership is
     * checked separately against TRAINER_OWNERS.
     */
    public static boolean isElectricGymLeader(NPCEntity npc) {
        return StoryTrainerUtils.matchesClass(npc, ELECTRIC_GYM_LEADER_1_NPC_CLASS_ID);
    }

    public static boolean isXiaoYao13Trainer(NPCEntity npc) {
        return StoryTrainerUtils.matchesClass(npc, XIAO_YAO_13_NPC_CLASS_ID);
    }

    public static boolean isChapterTrainer(NPCEntity npc) {
        return isElectricGymLeader(npc) || isXiaoYao13Trainer(npc);
    }

    /**
     * Any blocked tree from CIVGymMinionSetup wins over every phase. The spectator test comes
     * before the clue reminder, so in return_professor a player who already has the supplies flag
     * gets the spectator line, and one who does not gets the reminder.
     */
    public static String getLeaderDialogueId(ServerPlayer player) {
        String blocked = CIVGymMinionSetup.getLeaderBlockedDialogueId(player, ELECTRIC_GYM_CHAPTER_QUEST);
        if (blocked != null) return blocked;
        if (isPhaseActive(player, "talk_leader")) return LEADER_INTRO_DIALOGUE;
        if (isPhaseActive(player, "battle_leader")) return LEADER_REMATCH_DIALOGUE;
        if (isPhaseActive(player, "claim_badge")) return LEADER_VICTORY_DIALOGUE;
        if (isPhaseActive(player, "ask_leader_arena")) return LEADER_ARENA_INTRO_DIALOGUE;
        if (isPhaseActive(player, "battle_xiao") || isPhaseActive(player, "rival_result") || CIVPlayerDataManager.receivedElectricResearchSupplies.get(player)) {
            return LEADER_SPECTATOR_DIALOGUE;
        }
        if (isPhaseActive(player, "meet_xiao_guide") || isPhaseActive(player, "return_professor")) {
            return LEADER_CLUE_REMINDER_DIALOGUE;
        }
        return LEADER_DEFAULT_DIALOGUE;
    }

    /**
     * In rival_result the won or lost tree is picked from the flag that finishRivalBattle stored,
     * so talking to arena Xiao again replays the matching result.
     */
    public static String getArenaXiaoDialogueId(ServerPlayer player) {
        if (isPhaseActive(player, "ask_leader_arena")) return XIAO_ARENA_WAIT_DIALOGUE;
        if (isPhaseActive(player, "battle_xiao")) return XIAO_REMATCH_DIALOGUE;
        if (isPhaseActive(player, "rival_result")) {
            return CIVPlayerDataManager.electricRivalPlayerWon.get(player) ? XIAO_PLAYER_WON_DIALOGUE : XIAO_PLAYER_LOST_DIALOGUE;
        }
        return XIAO_ARENA_DEFAULT_DIALOGUE;
    }

    /**
     * True only for a single-player battle against a chapter trainer that this same player owns in
     * TRAINER_OWNERS, and only while the matching battle phase is active. A two-player battle, or
     * a leader battle after battle_leader has ended, gives false.
     */
    public static boolean canStartTrainerBattle(BattleStartedEvent.Pre event, NPCEntity npc) {
        if (!isChapterTrainer(npc) || event.getBattle().getPlayers().size() != 1) return false;
        ServerPlayer player = event.getBattle().getPlayers().getFirst();
        if (!player.getUUID().equals(TRAINER_OWNERS.get(npc.getUUID()))) return false;
        return isElectricGymLeader(npc) ? isPhaseActive(player, "battle_leader") : isPhaseActive(player, "battle_xiao");
    }

    /**
     * Handles only single-player battles against an owned chapter trainer. The player counts as
     * the winner when any winning actor lists the player's UUID; anything else, including an empty
     * winner list, is treated as a loss.
     */
    public static void handleTrainerBattleVictory(BattleVictoryEvent event) {
        if (event.getBattle().getPlayers().size() != 1) return;
        NPCEntity trainer = findOwnedTrainer(event.getBattle());
        if (trainer == null) return;
        ServerPlayer player = event.getBattle().getPlayers().getFirst();
        boolean playerWon = event.getWinners().stream().anyMatch(actor -> {
            for (UUID id : actor.getPlayerUUIDs()) if (player.getUUID().equals(id)) return true;
            return false;
        });
        if (isElectricGymLeader(trainer)) {
            finishLeaderBattle(player, trainer, playerWon);
        } else {
            finishRivalBattle(player, trainer, playerWon);
        }
    }

    /**
     * A flee leaves the quest phase unchanged. Hidden actors are restored, the lost or rematch
     * line is queued again while the battle phase is still active, and the player's temporary
     * trainers are discarded.
     */
    public static void handleTrainerBattleFled(BattleFledEvent event) {
        ServerPlayer player = event.getPlayer().getEntity();
        if (player == null) return;
        NPCEntity trainer = findOwnedTrainer(event.getBattle());
        if (trainer == null) return;
        StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
        if (isElectricGymLeader(trainer)) {
            if (isPhaseActive(player, "battle_leader")) queueDialogue(player, DialogueTarget.LEADER, LEADER_PLAYER_LOST_DIALOGUE, findElectricLeaderActor(player));
        } else {
            if (isPhaseActive(player, "battle_xiao")) queueDialogue(player, DialogueTarget.ARENA_XIAO, XIAO_REMATCH_DIALOGUE, findArenaXiaoActor(player));
        }
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
    }

    /**
     * Only the two Dynamax advancement ids pass through. The phase and the advancement's done
     * state are re-checked in completeDynamaxFromAdvancement.
     */
    @SubscribeEvent
    public static void onAdvancementEarned(AdvancementEvent.AdvancementEarnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ResourceLocation id = event.getAdvancement().id();
        if (DYNAMAX_ADVANCEMENT.equals(id) || GIGANTAMAX_ADVANCEMENT.equals(id)) completeDynamaxFromAdvancement(player);
    }

    /**
     * Runs the same check outside the event, so an advancement finished before use_dynamax became
     * active still completes the phase when this is called.
     */
    public static void reconcileDynamaxAdvancementPhase(ServerPlayer player) {
        completeDynamaxFromAdvancement(player);
    }

    /**
     * Each tick advances the pending dialogue before the pending battle. The wishing-star
     * inventory check runs only when tickCount is a multiple of 20, i.e. once a second.
     */
    public static void tickPlayer(ServerPlayer player) {
        tickPendingDialogue(player);
        tickPendingBattle(player);
        if (player.tickCount % 20 != 0) return;
        completeWishingStarCollection(player);
    }

    /**
     * complete() ignores this call unless enter_gyms is the active phase.
     */
    public static void completeEnterGyms(ServerPlayer player) {
        complete(player, "enter_gyms");
    }

    /**
     * Drops the player's queued battle and dialogue and discards any temporary trainers they own,
     * so no entries remain for that UUID.
     */
    public static void cleanupPlayer(UUID playerId) {
        PENDING_BATTLES.remove(playerId);
        PENDING_DIALOGUES.remove(playerId);
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, playerId);
    }

    /**
     * Gives the water and revive only during talk_guide and only once. The flag is set after both
     * items are handed over.
     */
    private static void giveGuideRewards(ServerPlayer player) {
        if (!isPhaseActive(player, "talk_guide") || CIVPlayerDataManager.receivedElectricGymGuideReward.get(player)) return;
        giveItem(player, FRESH_WATER, 1);
        giveItem(player, ResourceLocation.fromNamespaceAndPath("cobblemon", "revive"), 1);
        CIVPlayerDataManager.receivedElectricGymGuideReward.markTrue(player);
    }

    private static void finishGuide(ServerPlayer player) {
        if (!CIVPlayerDataManager.receivedElectricGymGuideReward.get(player)) return;
        complete(player, "talk_guide");
    }

    /**
     * talk_leader must be completed first, because queueBattle refuses unless battle_leader is
     * already active.
     */
    private static void acceptLeaderChallenge(ServerPlayer player) {
        if (!isPhaseActive(player, "talk_leader")) return;
        complete(player, "talk_leader");
        queueBattle(player, BattleKind.LEADER);
    }

    /**
     * Rewards are given first and then the phase is completed; both steps are skipped unless
     * claim_badge is active.
     */
    private static void claimLeaderRewards(ServerPlayer player) {
        if (!isPhaseActive(player, "claim_badge")) return;
        giveLeaderRewardsOnce(player);
        complete(player, "claim_badge");
    }

    /**
     * The received flag is not set directly; it is set in the callback handed to
     * CIVLevelCapUnlockNotifier.runUnlock, so it is marked when runUnlock runs that callback.
     * Badge, note and money are granted before that point.
     */
    private static void giveLeaderRewardsOnce(ServerPlayer player) {
        if (CIVPlayerDataManager.receivedElectricGymRewards.get(player)) {
            return;
        }
        giveItem(player, THUNDER_BADGE, 1);
        giveItem(player, CIVItems.WISHING_STAR_CLUE_NOTE.get(), 1);
        CIVGymMoneyRewards.grant(player, 8);
        CIVLevelCapUnlockNotifier.runUnlock(player,
                () -> CIVPlayerDataManager.receivedElectricGymRewards.markTrue(player));
    }

    /**
     * Grants leader rewards that are still missing while claim_badge is active or after the
     * chapter is completed. The flag inside giveLeaderRewardsOnce prevents a second grant. For
     * example, a player with a completed chapter but no flag set receives the badge, note and
     * money on the next call.
     */
    public static void reconcilePendingLeaderRewards(ServerPlayer player) {
        if (isPhaseActive(player, "claim_badge")
                || ArcQuestPlayerManager.getOrCreate(player).isQuestCompleted(ELECTRIC_GYM_CHAPTER_QUEST)) {
            giveLeaderRewardsOnce(player);
        }
    }

    /**
     * Each step of the meet_xiao_guide chain re-checks the phase, so a choice made after the phase
     * has moved on queues nothing.
     */
    private static void finishXiaoGuideIntro(ServerPlayer player) {
        if (!isPhaseActive(player, "meet_xiao_guide")) return;
        queueDialogue(player, DialogueTarget.GUIDE, GUIDE_ARENA_DIALOGUE);
    }

    private static void finishGuideArena(ServerPlayer player) {
        if (!isPhaseActive(player, "meet_xiao_guide")) return;
        queueDialogue(player, DialogueTarget.GUIDE_XIAO, XIAO_HEAD_UP_DIALOGUE);
    }

    /**
     * Completes the phase, then clears the display flag for the guide-side Xiao.
     */
    private static void finishXiaoHeadUp(ServerPlayer player) {
        if (!isPhaseActive(player, "meet_xiao_guide")) return;
        complete(player, "meet_xiao_guide");
        CIVPlayerDataManager.displayXiaoYao12ElectricGymGuideGyms.markFalse(player);
    }

    /**
     * Leader arena intro leads to Xiao's request.
     */
    private static void finishLeaderArenaIntro(ServerPlayer player) {
        if (!isPhaseActive(player, "ask_leader_arena")) return;
        queueDialogue(player, DialogueTarget.ARENA_XIAO, XIAO_ARENA_REQUEST_DIALOGUE);
    }

    /**
     * Xiao's request leads to the leader's consent.
     */
    private static void finishXiaoArenaRequest(ServerPlayer player) {
        if (!isPhaseActive(player, "ask_leader_arena")) return;
        queueDialogue(player, DialogueTarget.LEADER, LEADER_ARENA_CONSENT_DIALOGUE);
    }

    /**
     * The leader's consent leads to Xiao's challenge.
     */
    private static void finishLeaderConsent(ServerPlayer player) {
        if (!isPhaseActive(player, "ask_leader_arena")) return;
        queueDialogue(player, DialogueTarget.ARENA_XIAO, XIAO_CHALLENGE_DIALOGUE);
    }

    /**
     * Same ordering as acceptLeaderChallenge: battle_xiao must be active before queueBattle
     * accepts the RIVAL kind.
     */
    private static void beginRivalBattle(ServerPlayer player) {
        if (!isPhaseActive(player, "ask_leader_arena")) return;
        complete(player, "ask_leader_arena");
        queueBattle(player, BattleKind.RIVAL);
    }

    /**
     * Switches which NPCs are displayed: the arena Xiao flag is cleared and the professor at the
     * research institute is shown for return_professor.
     */
    private static void finishRivalResult(ServerPlayer player) {
        if (!isPhaseActive(player, "rival_result")) return;
        complete(player, "rival_result");
        CIVPlayerDataManager.displayXiaoYao13ElectricGymArenaGyms.markFalse(player);
        CIVPlayerDataManager.displayProfGarlania5ResearchInstitute.markTrue(player);
    }

    /**
     * Consumes one note, and only once per player. Without a note, the player gets an action-bar
     * message (overlay argument true) and the submitted flag stays unset.
     */
    private static void submitClueNote(ServerPlayer player) {
        if (!isPhaseActive(player, "return_professor")) return;
        if (CIVPlayerDataManager.submittedElectricWishingStarClue.get(player)) return;
        if (!consumeItem(player, CIVItems.WISHING_STAR_CLUE_NOTE.get())) {
            player.sendSystemMessage(Component.translatable("msg.incandescentveritycore.wishing_star_note_required"), true);
            return;
        }
        CIVPlayerDataManager.submittedElectricWishingStarClue.markTrue(player);
    }

    /**
     * Requires the submitted flag. Gives two max_mushroom items and sixteen moss blocks once, then
     * sets the supplies flag that finishDoctorStory and the dialogue selectors depend on.
     */
    private static void giveResearchSupplies(ServerPlayer player) {
        if (!isPhaseActive(player, "return_professor") || !CIVPlayerDataManager.submittedElectricWishingStarClue.get(player)) return;
        if (CIVPlayerDataManager.receivedElectricResearchSupplies.get(player)) return;
        giveItem(player, MAX_MUSHROOM, 2);
        giveItem(player, Items.MOSS_BLOCK, 16);
        CIVPlayerDataManager.receivedElectricResearchSupplies.markTrue(player);
    }

    private static void finishDoctorStory(ServerPlayer player) {
        if (!isPhaseActive(player, "return_professor") || !CIVPlayerDataManager.receivedElectricResearchSupplies.get(player)) return;
        complete(player, "return_professor");
    }

    /**
     * While find_wishing_star is active and a wishing star is anywhere in the inventory, the
     * objective is notified. tickPlayer runs this every second, so the notification repeats until
     * the phase moves on.
     */
    private static void completeWishingStarCollection(ServerPlayer player) {
        if (isSidePhaseActive(player, "find_wishing_star") && hasItem(player, item(WISHING_STAR))) {
            QuestEventManager.notifyCustom(player, FIND_WISHING_STAR_OBJECTIVE);
        }
    }

    /**
     * The candy is given at most once, guarded by its own flag, before the objective is notified.
     * This path uses isDynamaxQuestPhaseActive, which skips the canProgress check that
     * isSidePhaseActive applies.
     */
    private static void completeDynamaxFromAdvancement(ServerPlayer player) {
        if (!isDynamaxQuestPhaseActive(player, "use_dynamax") || !hasDynamaxAdvancement(player)) return;
        if (!CIVPlayerDataManager.receivedDynamaxCandy.get(player)) {
            giveItem(player, DYNAMAX_CANDY, 1);
            CIVPlayerDataManager.receivedDynamaxCandy.markTrue(player);
        }
        QuestEventManager.notifyCustom(player, USE_DYNAMAX_OBJECTIVE);
    }

    /**
     * Looks up each advancement on the server. An id with no loaded advancement is skipped, so if
     * neither exists the result is false.
     */
    private static boolean hasDynamaxAdvancement(ServerPlayer player) {
        for (ResourceLocation id : List.of(DYNAMAX_ADVANCEMENT, GIGANTAMAX_ADVANCEMENT)) {
            AdvancementHolder advancement = player.server.getAdvancements().get(id);
            if (advancement != null && player.getAdvancements().getOrStartProgress(advancement).isDone()) return true;
        }
        return false;
    }

    /**
     * Refuses unless the matching battle phase is active. The trainer may still be null here; the
     * entry starts unfocused with the full delay, and tickPendingBattle searches again if needed.
     */
    private static void queueBattle(ServerPlayer player, BattleKind kind) {
        String phase = kind == BattleKind.LEADER ? "battle_leader" : "battle_xiao";
        if (!isPhaseActive(player, phase)) return;
        Entity trainer = kind == BattleKind.LEADER ? findElectricLeaderActor(player) : findArenaXiaoActor(player);
        PENDING_BATTLES.put(player.getUUID(), new PendingBattle(kind, trainer == null ? null : trainer.getUUID(), CAMERA_DELAY_TICKS, false));
    }

    /**
     * Per-tick state machine. It waits while the player is in dialogue or battle and drops the
     * entry once the phase ends. Otherwise it focuses the camera on the trainer (resetting the
     * countdown), counts down, then tries to start. Example: focus happens on one tick with 28
     * left, the next 27 ticks count 28 down to 1, and the start is tried on the tick after that.
     */
    private static void tickPendingBattle(ServerPlayer player) {
        UUID playerId = player.getUUID();
        PendingBattle pending = PENDING_BATTLES.get(playerId);
        if (pending == null || DialogueSessionManager.INSTANCE.isInDialogue(player) || BattleRegistry.getBattleByParticipatingPlayer(player) != null) return;
        String phase = pending.kind() == BattleKind.LEADER ? "battle_leader" : "battle_xiao";
        if (!isPhaseActive(player, phase)) {
            // remove(key, value) and replace(key, old, new) act only if the stored entry still
            // equals the one read, so a battle queued meanwhile by another call is neither
            // overwritten nor lost.
            PENDING_BATTLES.remove(playerId, pending);
            return;
        }
        // The remembered trainer is reused only if it still resolves to the right role; otherwise
        // a fresh search runs. If no trainer is found, the entry waits unchanged.
        Entity trainer = resolveBattleFocus(player, pending.entityId(), pending.kind());
        if (trainer == null) trainer = pending.kind() == BattleKind.LEADER ? findElectricLeaderActor(player) : findArenaXiaoActor(player);
        if (trainer == null) return;
        // Refocuses when no camera packet has been sent yet or when the trainer changed, which
        // also restarts the CAMERA_DELAY_TICKS countdown.
        if (!pending.focused() || !trainer.getUUID().equals(pending.entityId())) {
            focus(player, trainer);
            PENDING_BATTLES.replace(playerId, pending, new PendingBattle(pending.kind(), trainer.getUUID(), CAMERA_DELAY_TICKS, true));
            return;
        }
        if (pending.remainingTicks() > 1) {
            PENDING_BATTLES.replace(playerId, pending, pending.tickOrRetry());
            return;
        }
        // A failed start keeps the entry and retries after 20 ticks without refocusing.
        boolean started = pending.kind() == BattleKind.LEADER ? startLeaderBattle(player) : startRivalBattle(player);
        if (started) PENDING_BATTLES.remove(playerId, pending);
        else PENDING_BATTLES.replace(playerId, pending, pending.retry());
    }

    /**
     * Steps in order: team, hide the dialogue actor, spawn an owned temporary trainer, heal the
     * player's party, teleport, start. Each failure undoes what came before it (restore actors,
     * discard the trainer) and returns false, so tickPendingBattle retries.
     */
    private static boolean startLeaderBattle(ServerPlayer player) {
        List<Pokemon> party = CIVGymLeaderTeams.electric();
        // An empty team aborts before anything in the world changes.
        if (party.isEmpty()) return false;
        Entity dialogueActor = findElectricLeaderActor(player);
        if (!StoryTrainerUtils.hideDialogueActorsDuringBattle(player, dialogueActor)) {
            return false;
        }
        NPCEntity leader = StoryTrainerUtils.spawnOwnedTemporaryBattleTrainer(
                player,
                ELECTRIC_GYM_LEADER_1_NPC_CLASS_ID,
                WorldUtils.electricGymLeader1Gyms,
                WorldUtils.electricGymLeader1GymsYaw,
                63,
                TRAINER_OWNERS
        );
        if (leader == null) {
            StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
            return false;
        }
        // The player's party is healed before every attempt, rematches included.
        Cobblemon.INSTANCE.getStorage().getParty(player).heal();
        StoryTrainerUtils.teleportPlayerForBattle(player, ELECTRIC_LEADER_PLAYER_BATTLE_POS, leader);
        if (StoryTrainerUtils.startGymLeaderBattle(
                player,
                leader,
                party,
                "entity.incandescentveritycore.electric_gym_leader",
                "Electric Gym Leader",
                StoryTrainerUtils.GymBattleGimmicks.Z_MOVES_MEGA_AND_TERA
        )) {
            return true;
        }
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
        StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
        return false;
    }

    /**
     * Same sequence as startLeaderBattle, with three differences: both arena Xiao and the leader
     * actor are hidden, the trainer spawns facing the player's current yaw, and the party is
     * attached to the spawned NPC through configureParty before the battle.
     */
    private static boolean startRivalBattle(ServerPlayer player) {
        Entity dialogueActor = findArenaXiaoActor(player);
        Entity leaderActor = findElectricLeaderActor(player);
        if (!StoryTrainerUtils.hideDialogueActorsDuringBattle(player, dialogueActor, leaderActor)) {
            return false;
        }
        NPCEntity xiao = StoryTrainerUtils.spawnOwnedTemporaryBattleTrainer(
                player,
                XIAO_YAO_13_NPC_CLASS_ID,
                WorldUtils.xiaoYao13ElectricGymArenaGyms,
                player.getYRot(),
                63,
                TRAINER_OWNERS
        );
        if (xiao == null) {
            StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
            return false;
        }
        List<Pokemon> party = CIVXiaoYaoTeams.chapterEight(player);
        NPCPartyStore store = StoryTrainerUtils.configureParty(xiao, party, "Electric chapter Xiao Yao rival");
        if (store == null) {
            StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
            StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
            return false;
        }
        xiao.setSkill(4);
        Cobblemon.INSTANCE.getStorage().getParty(player).heal();
        StoryTrainerUtils.teleportPlayerForBattle(player, ELECTRIC_RIVAL_PLAYER_BATTLE_POS, xiao);
        if (StoryTrainerUtils.startSingleBattle(player, xiao, party,
                "entity.incandescentveritycore.xiao_yao", "Electric chapter Xiao Yao rival")) {
            return true;
        }
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
        StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
        return false;
    }

    /**
     * Runs only during battle_leader. On a win, DEFEAT_LEADER_OBJECTIVE is notified; if that has
     * already moved the quest to claim_badge, rewards are granted here. The victory line is then
     * queued, and isDialogueRelevant keeps it only while claim_badge is active. A loss queues the
     * lost line and leaves the phase unchanged.
     */
    private static void finishLeaderBattle(ServerPlayer player, NPCEntity leader, boolean won) {
        if (!isPhaseActive(player, "battle_leader")) return;
        StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
        if (won) {
            CIVAllHardClearTracker.recordFirstVictory(player, CIVAllHardClearTracker.Milestone.ELECTRIC_GYM);
            QuestEventManager.notifyCustom(player, DEFEAT_LEADER_OBJECTIVE);
            if (isPhaseActive(player, "claim_badge")) {
                giveLeaderRewardsOnce(player);
            }
            queueDialogue(player, DialogueTarget.LEADER, LEADER_VICTORY_DIALOGUE, findElectricLeaderActor(player));
        } else {
            queueDialogue(player, DialogueTarget.LEADER, LEADER_PLAYER_LOST_DIALOGUE, findElectricLeaderActor(player));
        }
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
    }

    /**
     * The outcome is stored before the objective is notified, and the objective is notified on
     * both results, so a win or a loss alike moves the quest to rival_result. The stored flag
     * later decides which result tree opens.
     */
    private static void finishRivalBattle(ServerPlayer player, NPCEntity xiao, boolean won) {
        if (!isPhaseActive(player, "battle_xiao")) return;
        StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
        CIVPlayerDataManager.electricRivalPlayerWon.put(player, won);
        QuestEventManager.notifyCustom(player, RIVAL_BATTLE_OBJECTIVE);
        queueDialogue(player, DialogueTarget.ARENA_XIAO, won ? XIAO_PLAYER_WON_DIALOGUE : XIAO_PLAYER_LOST_DIALOGUE, findArenaXiaoActor(player));
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
    }

    /**
     * Relevance is checked before the busy check, so an entry whose phase has passed is dropped
     * even while the player is busy. The target is then resolved (stored UUID first, then a
     * search), focused if needed, and opened after the countdown. The countdown pauses while the
     * target NPC is in a battle.
     */
    private static void tickPendingDialogue(ServerPlayer player) {
        UUID playerId = player.getUUID();
        PendingDialogue pending = PENDING_DIALOGUES.get(playerId);
        if (pending == null) return;
        if (!isDialogueRelevant(player, pending.dialogueId())) {
            PENDING_DIALOGUES.remove(playerId, pending);
            return;
        }
        if (DialogueSessionManager.INSTANCE.isInDialogue(player) || BattleRegistry.getBattleByParticipatingPlayer(player) != null) return;
        Entity entity = pending.entityId() == null ? null : resolveDialogueTarget(player, pending.entityId(), pending.target());
        if (entity == null) entity = findDialogueTarget(player, pending.target());
        // An entry without a target is searched for again on every tick. Once a target is found,
        // the focus branch below sets the countdown to CAMERA_DELAY_TICKS, so the 10 stored here
        // is never counted down.
        if (entity == null) {
            PENDING_DIALOGUES.replace(playerId, pending, pending.awaitTarget());
            return;
        }
        if (!pending.focused() || !entity.getUUID().equals(pending.entityId())) {
            focus(player, entity);
            PENDING_DIALOGUES.replace(playerId, pending, pending.focus(entity.getUUID()));
            return;
        }
        if (entity instanceof NPCEntity npc && !npc.getBattleIds().isEmpty()) return;
        if (pending.remainingTicks() > 1) {
            PENDING_DIALOGUES.replace(playerId, pending, pending.tick());
            return;
        }
        // A failed start keeps the focus and retries after 10 ticks.
        if (startDialogue(player, entity, pending.dialogueId())) PENDING_DIALOGUES.remove(playerId, pending);
        else PENDING_DIALOGUES.replace(playerId, pending, pending.retry());
    }

    /**
     * Resolves the target immediately; the four-argument overload decides what to store.
     */
    private static void queueDialogue(ServerPlayer player, DialogueTarget target, String dialogueId) {
        queueDialogue(player, target, dialogueId, findDialogueTarget(player, target));
    }

    /**
     * With an entity, the camera is focused now and the entry is stored already focused, so
     * tickPendingDialogue goes straight to the countdown. Without one, an awaiting entry is stored
     * and the search repeats each tick.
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
     * Each queued dialogue is tied to the phase it belongs to; any id not listed here stays valid
     * while the chapter quest can progress. For example, LEADER_VICTORY_DIALOGUE queued after a
     * win is dropped unless claim_badge is active.
     */
    private static boolean isDialogueRelevant(ServerPlayer player, String dialogueId) {
        if (LEADER_PLAYER_LOST_DIALOGUE.equals(dialogueId)) return isPhaseActive(player, "battle_leader");
        if (LEADER_VICTORY_DIALOGUE.equals(dialogueId)) return isPhaseActive(player, "claim_badge");
        if (GUIDE_ARENA_DIALOGUE.equals(dialogueId) || XIAO_HEAD_UP_DIALOGUE.equals(dialogueId)) return isPhaseActive(player, "meet_xiao_guide");
        if (XIAO_ARENA_REQUEST_DIALOGUE.equals(dialogueId) || LEADER_ARENA_CONSENT_DIALOGUE.equals(dialogueId) || XIAO_CHALLENGE_DIALOGUE.equals(dialogueId)) return isPhaseActive(player, "ask_leader_arena");
        if (XIAO_REMATCH_DIALOGUE.equals(dialogueId)) return isPhaseActive(player, "battle_xiao");
        if (XIAO_PLAYER_WON_DIALOGUE.equals(dialogueId) || XIAO_PLAYER_LOST_DIALOGUE.equals(dialogueId)) return isPhaseActive(player, "rival_result");
        return CIVQuestTracking.canProgress(player, ELECTRIC_GYM_CHAPTER_QUEST);
    }

    /**
     * Searches by target kind; used when no UUID is stored or the stored one no longer resolves.
     */
    private static Entity findDialogueTarget(ServerPlayer player, DialogueTarget target) {
        return switch (target) {
            case GUIDE -> findGuide(player);
            case GUIDE_XIAO -> findGuideXiao(player);
            case LEADER -> findElectricLeaderActor(player);
            case ARENA_XIAO -> findArenaXiaoActor(player);
            case DOCTOR_5 -> findDoctor5(player);
        };
    }

    /**
     * The UUID is re-checked against the expected class or role, so a live entity of a different
     * kind that has this id is not used as the target.
     */
    private static Entity resolveDialogueTarget(ServerPlayer player, UUID id, DialogueTarget target) {
        Entity entity = player.serverLevel().getEntity(id);
        if (entity == null || !entity.isAlive()) return null;
        return switch (target) {
            case GUIDE -> entity instanceof ElectricGymGuide1Entity ? entity : null;
            case GUIDE_XIAO -> entity instanceof XiaoYao12ElectricGymEntity ? entity : null;
            case LEADER -> entity instanceof AbstractStoryDialogueActorEntity actor
                    && actor.getRole() == StoryDialogueActorRole.ELECTRIC_LEADER ? actor : null;
            case ARENA_XIAO -> entity instanceof AbstractStoryDialogueActorEntity actor
                    && actor.getRole() == StoryDialogueActorRole.ELECTRIC_XIAO_13 ? actor : null;
            case DOCTOR_5 -> entity instanceof ProfGarlania5Entity ? entity : null;
        };
    }

    /**
     * Searches only the player's current level, in a 20 by 12 by 20 box centred on the guide
     * position, and returns the guide closest to the player.
     */
    private static ElectricGymGuide1Entity findGuide(ServerPlayer player) {
        return player.serverLevel().getEntitiesOfClass(ElectricGymGuide1Entity.class,
                        AABB.ofSize(WorldUtils.electricGymGuide1Gyms.getCenter(), 20.0, 12.0, 20.0)).stream()
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
    }

    private static XiaoYao12ElectricGymEntity findGuideXiao(ServerPlayer player) {
        return player.serverLevel().getEntitiesOfClass(XiaoYao12ElectricGymEntity.class,
                        AABB.ofSize(WorldUtils.xiaoYao12ElectricGymGuideGyms.getCenter(), 20.0, 12.0, 20.0)).stream()
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
    }

    /**
     * Returns null unless the player is in the research institute dimension. Unlike the other
     * searches, it keeps only living entities and picks the one closest to the professor's
     * position, not to the player.
     */
    private static ProfGarlania5Entity findDoctor5(ServerPlayer player) {
        if (!CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY.equals(player.level().dimension())) return null;
        Vec3 center = WorldUtils.profGarlania5ResearchInstitute.getCenter();
        return player.serverLevel().getEntitiesOfClass(ProfGarlania5Entity.class,
                        AABB.ofSize(center, 24.0, 16.0, 24.0), Entity::isAlive).stream()
                .min(Comparator.comparingDouble(entity -> entity.position().distanceToSqr(center)))
                .orElse(null);
    }

    /**
     * Passes 48.0 to StoryDialogueActorUtils.find along with the leader role; findArenaXiaoActor
     * does the same for arena Xiao.
     */
    private static AbstractStoryDialogueActorEntity findElectricLeaderActor(ServerPlayer player) {
        return StoryDialogueActorUtils.find(player, StoryDialogueActorRole.ELECTRIC_LEADER, 48.0);
    }

    private static AbstractStoryDialogueActorEntity findArenaXiaoActor(ServerPlayer player) {
        return StoryDialogueActorUtils.find(player, StoryDialogueActorRole.ELECTRIC_XIAO_13, 48.0);
    }

    /**
     * Reuses the stored UUID only when it still names a dialogue actor whose role matches the
     * battle kind; a null id or any other entity gives null.
     */
    private static Entity resolveBattleFocus(ServerPlayer player, UUID id, BattleKind kind) {
        if (id == null) {
            return null;
        }
        Entity entity = player.serverLevel().getEntity(id);
        if (entity instanceof AbstractStoryDialogueActorEntity actor) {
            return kind == BattleKind.LEADER && actor.getRole() == StoryDialogueActorRole.ELECTRIC_LEADER
                    || kind == BattleKind.RIVAL && actor.getRole() == StoryDialogueActorRole.ELECTRIC_XIAO_13
                    ? actor
                    : null;
        }
        return null;
    }

    /**
     * The leader is checked first. A trainer counts only when TRAINER_OWNERS contains it, so
     * battles against chapter-class NPCs that were not spawned here are ignored.
     */
    private static NPCEntity findOwnedTrainer(PokemonBattle battle) {
        NPCEntity leader = StoryTrainerUtils.findNpcTrainer(battle.getActors(), CIVElectricGymChapterSetup::isElectricGymLeader);
        if (leader != null && TRAINER_OWNERS.containsKey(leader.getUUID())) return leader;
        NPCEntity xiao = StoryTrainerUtils.findNpcTrainer(battle.getActors(), CIVElectricGymChapterSetup::isXiaoYao13Trainer);
        return xiao != null && TRAINER_OWNERS.containsKey(xiao.getUUID()) ? xiao : null;
    }

    private static Pokemon createPokemon(String speciesPath, int level) {
        return CIVStoryTrainerTeams.create(speciesPath, level);
    }

    /**
     * False when the tree id is not registered or the session manager returns no session; callers
     * then retry.
     */
    private static boolean startDialogue(ServerPlayer player, Entity entity, String dialogueId) {
        DialogueTree tree = ArcQuestAPI.getDialogueTree(dialogueId);
        return tree != null && DialogueSessionManager.INSTANCE.startDialogue(player, entity, dialogueId, new DialogueContext()) != null;
    }

    /**
     * True while the player is in dialogue or battle, or has a queued dialogue or battle.
     */
    private static boolean isBusy(ServerPlayer player) {
        return DialogueSessionManager.INSTANCE.isInDialogue(player) || BattleRegistry.getBattleByParticipatingPlayer(player) != null
                || PENDING_DIALOGUES.containsKey(player.getUUID()) || PENDING_BATTLES.containsKey(player.getUUID());
    }

    /**
     * The packet carries the entity's network id from getId(), which the client can resolve,
     * rather than the UUID kept in the pending records.
     */
    private static void focus(ServerPlayer player, Entity entity) {
        PacketDistributor.sendToPlayer(player, new StoryCameraFocusPacket(entity.getId(), 24));
    }

    private static void giveItem(ServerPlayer player, ResourceLocation id, int count) {
        giveItem(player, item(id), count);
    }

    /**
     * Air signals an unresolved id; it is logged and nothing is given. If addItem reports that the
     * stack did not fit, the stack is dropped at the player instead.
     */
    private static void giveItem(ServerPlayer player, Item item, int count) {
        if (item == Items.AIR) {
            CIVCoreMod.LOGGER.error("[ElectricGym] Reward item is unavailable");
            return;
        }
        ItemStack stack = new ItemStack(item, count);
        if (!player.addItem(stack)) player.drop(stack, false);
    }

    /**
     * The item registry returns air for unknown ids rather than null; giveItem checks for that.
     */
    private static Item item(ResourceLocation id) {
        return BuiltInRegistries.ITEM.get(id);
    }

    /**
     * Used for the wishing star and clue note checks; looks for a stack of the item anywhere in
     * the inventory.
     */
    private static boolean hasItem(ServerPlayer player, Item item) {
        return player.getInventory().contains(new ItemStack(item));
    }

    /**
     * Scans slots in index order and removes one item from the first matching stack; returns false
     * if no slot matches.
     */
    private static boolean consumeItem(ServerPlayer player, Item item) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(item)) {
                player.getInventory().removeItem(slot, 1);
                return true;
            }
        }
        return false;
    }

    /**
     * The active-phase guard makes repeated calls harmless: once the phase is done, further calls
     * do nothing.
     */
    private static void complete(ServerPlayer player, String phase) {
        if (isPhaseActive(player, phase)) QuestProgressHandler.forceCompletePhase(player, ELECTRIC_GYM_CHAPTER_QUEST, phase);
    }

    /**
     * False when the chapter quest cannot progress or has no active data. In that case the
     * selectors fall back to the persisted flags alone.
     */
    public static boolean isPhaseActive(ServerPlayer player, String phase) {
        if (!CIVQuestTracking.canProgress(player, ELECTRIC_GYM_CHAPTER_QUEST)) return false;
        QuestRuntimeData quest = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(ELECTRIC_GYM_CHAPTER_QUEST);
        return quest != null && quest.isPhaseActive(phase);
    }

    /**
     * Adds the canProgress gate used by the wishing-star check; completeDynamaxFromAdvancement
     * calls isDynamaxQuestPhaseActive directly and skips this gate.
     */
    private static boolean isSidePhaseActive(ServerPlayer player, String phase) {
        if (!CIVQuestTracking.canProgress(player, DYNAMAX_SIDE_QUEST)) {
            return false;
        }
        return isDynamaxQuestPhaseActive(player, phase);
    }

    private static boolean isDynamaxQuestPhaseActive(ServerPlayer player, String phase) {
        QuestRuntimeData quest = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(DYNAMAX_SIDE_QUEST);
        return quest != null && quest.isPhaseActive(phase);
    }

    /**
     * Builds a main-quest phase whose keys all derive from the id. For example, "talk_guide" gives
     * "quest.incandescentveritycore.electric_gym.talk_guide.name", ".description" and
     * ".objective". The phase gets a single custom objective of count 1 from objectiveFor.
     */
    private static PhaseBuilder phase(String id) {
        return PhaseBuilder.create(id)
                .displayName(QuestText.translatable("quest.incandescentveritycore.electric_gym." + id + ".name"))
                .description(QuestText.translatable("quest.incandescentveritycore.electric_gym." + id + ".description"))
                .historyImage(historyImage(id))
                .objective(ObjectiveBuilder.custom(objectiveFor(id), 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.electric_gym." + id + ".objective")));
    }

    /**
     * Only the ten main-quest phase names are known; any other id throws during registration. A
     * new phase therefore needs a case here and a matching objective constant.
     */
    private static ResourceLocation objectiveFor(String phase) {
        return switch (phase) {
            case "enter_gyms" -> ENTER_GYMS_OBJECTIVE;
            case "talk_guide" -> GUIDE_OBJECTIVE;
            case "talk_leader" -> ACCEPT_LEADER_OBJECTIVE;
            case "battle_leader" -> DEFEAT_LEADER_OBJECTIVE;
            case "claim_badge" -> CLAIM_BADGE_OBJECTIVE;
            case "meet_xiao_guide" -> MEET_XIAO_OBJECTIVE;
            case "ask_leader_arena" -> LEADER_ARENA_OBJECTIVE;
            case "battle_xiao" -> RIVAL_BATTLE_OBJECTIVE;
            case "rival_result" -> RIVAL_RESULT_OBJECTIVE;
            case "return_professor" -> RETURN_PROFESSOR_OBJECTIVE;
            default -> throw new IllegalArgumentException("Unknown Electric Gym phase: " + phase);
        };
    }

    /**
     * Side-quest counterpart of phase(); the objective is passed in rather than looked up.
     */
    private static PhaseBuilder sidePhase(String id, ResourceLocation objective) {
        return PhaseBuilder.create(id)
                .displayName(QuestText.translatable("quest.incandescentveritycore.dynamax." + id + ".name"))
                .description(QuestText.translatable("quest.incandescentveritycore.dynamax." + id + ".description"))
                .historyImage(sideHistoryImage(id))
                .objective(ObjectiveBuilder.custom(objective, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.dynamax." + id + ".objective")));
    }

    /**
     * For example, "battle_leader" gives
     * "textures/quest/history_image/main/chapter9_electric_gym/battle_leader.png" in the mod
     * namespace.
     */
    private static ResourceLocation historyImage(String phaseId) {
        return resource("textures/quest/history_image/main/chapter9_electric_gym/" + phaseId + ".png");
    }

    private static ResourceLocation sideHistoryImage(String phaseId) {
        return resource("textures/quest/history_image/side/sidequest_dynamax_power/" + phaseId + ".png");
    }

    /**
     * Creates a marker in the gyms dimension; the key prefix is shared with researchMarker, e.g.
     * "leader" gives "marker.incandescentveritycore.electric_gym.leader".
     */
    private static MarkSpec gymMarker(String path, BlockPos pos) {
        return marker("marker.incandescentveritycore.electric_gym." + path, CIVDimensions.GYMS_LEVEL_KEY, pos);
    }

    private static MarkSpec researchMarker(String path, BlockPos pos) {
        return marker("marker.incandescentveritycore.electric_gym." + path, CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY, pos);
    }

    /**
     * Unlike the block markers from marker(), this one targets the nearest structure found by tag
     * and uses the full MarkSpec constructor.
     */
    private static MarkSpec wishingWealdMarker() {
        return new MarkSpec(
                "marker.incandescentveritycore.dynamax.wishing_weald",
                new MarkableObject.StructureNearest(WISHING_WEALD_TAG, 100, true),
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

    /**
     * The marker sits two blocks above the given block; a block at y 64 is marked at y 66.
     */
    private static MarkSpec marker(String id, ResourceKey<Level> dimension, BlockPos pos) {
        return MarkSpec.of(id, new MarkableObject.DimensionPos(dimension, pos.getX(), pos.getY() + 2, pos.getZ()));
    }

    /**
     * Prefixes every dialogue key, e.g. "guide_1" becomes
     * "dialogue.incandescentveritycore.electric_gym.guide_1".
     */
    private static DialogueText tr(String path, DialogueText.DialogueArg... args) {
        return DialogueText.translatable("dialogue.incandescentveritycore.electric_gym." + path, args);
    }

    /**
     * Speaker keys live outside the electric_gym prefix and are used as given.
     */
    private static DialogueText narrator() {
        return DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574");
    }

    private static DialogueText xiaoSpeaker() {
        return DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca");
    }

    private static DialogueText professorSpeaker() {
        return DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085");
    }

    // Reading time: 200 ms per CJK ideograph, at least one second.
    private static int delayFor(String text) {
        // Counts code points from U+3400 to U+9FFF. Punctuation such as the fullwidth comma and
        // the ideographic full stop falls outside that range and adds nothing.
        long chineseCharacters = text.codePoints()
                .filter(codePoint -> codePoint >= 0x3400 && codePoint <= 0x9FFF)
                .count();
        // Example: 30 ideographs give 6000, while 3 give 600, which is raised to the 1000 floor.
        return (int) Math.max(1000L, chineseCharacters * 200L);
    }

    /**
     * For example, "guide_1" gives "incandescentveritycore:dialogue/electric_chapter/guide_1".
     */
    private static String dialogueId(String path) {
        return id("dialogue/electric_chapter/" + path);
    }

    private static ResourceLocation resource(String path) {
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore", path);
    }

    /**
     * Builds the string form used for quest and dialogue ids; resource() gives the
     * ResourceLocation form in the same namespace.
     */
    private static String id(String path) {
        return "incandescentveritycore:" + path;
    }

    /**
     * Selects the battle phase name, the actor finder and the start method.
     */
    private enum BattleKind { LEADER, RIVAL }

    /**
     * Selects the finder and the type check used for a queued dialogue's target.
     */
    private enum DialogueTarget { GUIDE, GUIDE_XIAO, LEADER, ARENA_XIAO, DOCTOR_5 }

    /**
     * entityId is the trainer actor to focus and stays null until one is found. focused means the
     * camera packet has been sent for that entityId. remainingTicks counts down to the start
     * attempt.
     */
    private record PendingBattle(BattleKind kind, UUID entityId, int remainingTicks, boolean focused) {
        /**
         * Decrements the countdown, or resets it to CAMERA_DELAY_TICKS at 1 or below.
         * tickPendingBattle calls it only above 1, so in practice 5 becomes 4.
         */
        private PendingBattle tickOrRetry() {
            return new PendingBattle(kind, entityId, remainingTicks > 1 ? remainingTicks - 1 : CAMERA_DELAY_TICKS, focused);
        }

        /**
         * Used after a failed start: 20 ticks, staying focused on the same trainer.
         */
        private PendingBattle retry() {
            return new PendingBattle(kind, entityId, 20, true);
        }
    }

    /**
     * A null entityId means the target still has to be found; focused and the countdown play the
     * same roles as in PendingBattle.
     */
    private record PendingDialogue(DialogueTarget target, UUID entityId, String dialogueId, int remainingTicks, boolean focused) {
        /**
         * Entry for a target not yet found: no UUID and unfocused.
         */
        private static PendingDialogue awaiting(DialogueTarget target, String dialogueId) {
            return new PendingDialogue(target, null, dialogueId, 10, false);
        }

        /**
         * Same shape as awaiting(), keeping the target kind and dialogue id after a search fails.
         */
        private PendingDialogue awaitTarget() {
            return new PendingDialogue(target, null, dialogueId, 10, false);
        }

        /**
         * Records the focused target and restarts the full camera delay.
         */
        private PendingDialogue focus(UUID entityId) {
            return new PendingDialogue(target, entityId, dialogueId, CAMERA_DELAY_TICKS, true);
        }

        private PendingDialogue tick() {
            return new PendingDialogue(target, entityId, dialogueId, remainingTicks - 1, focused);
        }

        /**
         * Used after a failed start: 10 ticks, keeping target and focus.
         */
        private PendingDialogue retry() {
            return new PendingDialogue(target, entityId, dialogueId, 10, focused);
        }
    }
}
