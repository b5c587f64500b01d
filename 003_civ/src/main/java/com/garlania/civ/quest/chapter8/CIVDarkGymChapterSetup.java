/*
 * Runs the eighth story chapter: it registers the chapter's dialogue trees and phase chain, then
 * drives them at runtime from per-player ticks and battle and dialogue events. Dialogue choices
 * call private helpers that check the current phase and complete it, queue the next dialogue, or
 * queue a battle. Queued battles and dialogues sit in per-player maps until tickPlayer focuses the
 * camera on the target, counts down and starts them. Battles use temporary NPC trainers recorded
 * in TRAINER_OWNERS, which lets the victory and flee handlers link a battle back to its player.
 * register must run at startup, and cleanupPlayer drops a leaving player's state.
 */
package com.garlania.civ.quest.chapter8;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.events.battles.BattleFledEvent;
import com.cobblemon.mod.common.api.events.battles.BattleStartedEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.npc.NPCClasses;
import com.cobblemon.mod.common.api.storage.party.NPCPartyStore;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.player.CIVAllHardClearTracker;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.AbstractStoryDialogueActorEntity;
import com.garlania.civ.entity.CIVEntities;
import com.garlania.civ.entity.ProfGarlania3Entity;
import com.garlania.civ.entity.ShadowGrunt3DarkGymEntity;
import com.garlania.civ.entity.StoryDialogueActorRole;
import com.garlania.civ.entity.XiaoYao11DarkGymEntity;
import com.garlania.civ.entity.XiaoYao4Entity;
import com.garlania.civ.guide.CIVGuideUnlocks;
import com.garlania.civ.integration.rct.CIVLevelCapUnlockNotifier;
import com.garlania.civ.network.StoryCameraFocusPacket;
import com.garlania.civ.quest.CIVGymMoneyRewards;
import com.garlania.civ.quest.CIVQuestBuilder;
import com.garlania.civ.quest.CIVQuestEntityVisibility;
import com.garlania.civ.quest.CIVQuestMarkerResolvers;
import com.garlania.civ.quest.CIVQuestRewards;
import com.garlania.civ.quest.CIVQuestTracking;
import com.garlania.civ.quest.chapter7.CIVFireGymChapterSetup;
import com.garlania.civ.quest.gym.CIVDifficultyDialogue;
import com.garlania.civ.quest.gym.CIVGymMinionSetup;
import com.garlania.civ.quest.minechat.CIVMineChatDialogs;
import com.garlania.civ.util.StoryDialogueActorUtils;
import com.garlania.civ.util.StoryDialogueTriggerUtils;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.util.cobblemon.CIVGymLeaderTeams;
import com.garlania.civ.util.cobblemon.CIVStoryTrainerTeams;
import com.garlania.civ.util.cobblemon.CIVXiaoYaoTeams;
import com.garlania.civ.util.cobblemon.StoryTrainerUtils;
import com.garlania.civ.worldgen.CIVDimensions;

import fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.api.event.dialogue.DialogueEndedEvent;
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
 * Static-only holder. Runtime state lives in concurrent maps keyed by UUID, and one-time story
 * outcomes are read from and written to CIVPlayerDataManager flags.
 */
public final class CIVDarkGymChapterSetup {
    /**
     * Passed together with the admin entity type to the hideout phase's marker resolver.
     */
    private static final TagKey<Structure> SHADOW_HIDEOUTS_TAG = TagKey.create(Registries.STRUCTURE, CIVDarkGymChapterSetup.resource("shadow_hideouts"));

    /**
     * Quest id used for the runtime lookup in isPhaseActive, for acceptance and completion checks,
     * and for the gym minion gate in getLeaderDialogueId.
     */
    public static final String DARK_GYM_CHAPTER_QUEST = id("chapter8_dark_gym");
    /**
     * NPC class of the temporary grunts spawned for the rescue battle. findOwnedTrainer matches it
     * to route battle events back to this chapter.
     */
    public static final ResourceLocation SHADOW_GRUNT_3_BATTLE_NPC_CLASS_ID = resource("shadow_grunt_3_battle_actor_dark_gym_nether");
    /**
     * NPC class of Xiao Yao's temporary partner trainer in the rescue battle. isChapterTrainer
     * matches it, but findOwnedTrainer does not look for it.
     */
    public static final ResourceLocation XIAO_YAO_11_BATTLE_NPC_CLASS_ID = resource("xiao_yao_11_battle_partner_dark_gym_nether");
    /**
     * NPC class of both the spawned gym leader trainer and the entities recognised by
     * isDarkGymLeader.
     */
    public static final ResourceLocation DARK_GYM_LEADER_1_NPC_CLASS_ID = resource("dark_gym_leader_1_gyms");

    /**
     * Each dialogue id gets the namespace prefix from id(). startDialogue looks a tree up by this
     * exact string, so each one must equal the id given to DialogueTreeBuilder.create in a
     * register*Dialogues method.
     */
    public static final String DOCTOR_MISSING_DIALOGUE = id("dark_gym_doctor_missing");
    public static final String PHONE_TRACE_DIALOGUE = id("dark_gym_phone_trace");
    public static final String XIAO_SCREAM_DIALOGUE = id("dark_gym_xiao_scream");
    public static final String ADMIN_INTRO_DIALOGUE = id("dark_gym_admin_intro");
    public static final String ADMIN_REMATCH_DIALOGUE = id("dark_gym_admin_rematch");
    public static final String ADMIN_LOSS_DIALOGUE = id("dark_gym_admin_loss");
    public static final String ADMIN_DEFAULT_DIALOGUE = id("dark_gym_admin_default");
    public static final String XIAO_BATTLE_CALL_DIALOGUE = id("dark_gym_xiao_battle_call");
    public static final String XIAO_RESCUED_DIALOGUE = id("dark_gym_xiao_rescued");
    public static final String XIAO_NETHER_DEFAULT_DIALOGUE = id("dark_gym_xiao_nether_default");
    public static final String DOCTOR_RETURN_DIALOGUE = id("dark_gym_doctor_return");
    public static final String XIAO_RETURN_DIALOGUE = id("dark_gym_xiao_return");
    public static final String DOCTOR_WARNING_DIALOGUE = id("dark_gym_doctor_warning");
    public static final String XIAO_TEASE_DIALOGUE = id("dark_gym_xiao_tease");
    public static final String DOCTOR_REWARD_DIALOGUE = id("dark_gym_doctor_reward");
    public static final String XIAO_EMBARRASSED_DIALOGUE = id("dark_gym_xiao_embarrassed");
    public static final String DOCTOR_RESCUE_WAIT_DIALOGUE = id("dark_gym_doctor_rescue_wait");
    public static final String DOCTOR_AFTER_RESCUE_DIALOGUE = id("dark_gym_doctor_after_rescue");
    public static final String XIAO_LAB_WAIT_DIALOGUE = id("dark_gym_xiao_lab_wait");
    public static final String XIAO_LAB_AFTER_DIALOGUE = id("dark_gym_xiao_lab_after");
    public static final String XIAO_BATTLE_WAIT_DIALOGUE = id("dark_gym_xiao_battle_wait");
    public static final String ADMIN_RETREAT_DIALOGUE = id("dark_gym_admin_retreat");
    public static final String GUIDE_INTRO_DIALOGUE = id("dark_gym_guide_intro");
    public static final String GUIDE_REPEAT_DIALOGUE = id("dark_gym_guide_repeat");
    public static final String LEADER_INTRO_DIALOGUE = id("dark_gym_leader_intro");
    public static final String LEADER_REMATCH_DIALOGUE = id("dark_gym_leader_rematch");
    public static final String LEADER_PLAYER_LOST_DIALOGUE = id("dark_gym_leader_player_lost");
    public static final String LEADER_VICTORY_DIALOGUE = id("dark_gym_leader_victory");
    public static final String LEADER_RETURN_DIALOGUE = id("dark_gym_leader_return");
    public static final String LEADER_DEFAULT_DIALOGUE = id("dark_gym_leader_default");

    /**
     * Splash shown when the enter_nether phase starts, set through startSplash on that phase.
     */
    private static final ResourceLocation CHAPTER_SPLASH = ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "textures/quest/splash/dark_gym.png");
    /**
     * Reward item ids. giveItem resolves them at grant time and logs and skips any id that is not
     * in the item registry.
     */
    private static final ResourceLocation FRESH_WATER = resource("fresh_water");
    private static final ResourceLocation HYPER_POTION = ResourceLocation.fromNamespaceAndPath("cobblemon", "hyper_potion");
    private static final ResourceLocation PERFECT_FOSSIL = ResourceLocation.fromNamespaceAndPath("cobblesafari", "fossil_perfect");
    private static final ResourceLocation DARK_BADGE = ResourceLocation.fromNamespaceAndPath("badgebox", "dark_badge");

    /**
     * Each phase has exactly one custom objective with a target of 1. It is finished either by
     * forceCompletePhase in complete() or by QuestEventManager.notifyCustom with the objective id.
     */
    private static final ResourceLocation FIND_DOCTOR_OBJECTIVE = resource("dark_find_doctor");
    private static final ResourceLocation ENTER_NETHER_OBJECTIVE = resource("dark_enter_nether");
    private static final ResourceLocation FIND_HIDEOUT_OBJECTIVE = resource("dark_find_hideout");
    private static final ResourceLocation CONFRONT_ADMIN_OBJECTIVE = resource("dark_confront_admin");
    private static final ResourceLocation RESCUE_BATTLE_OBJECTIVE = resource("dark_rescue_battle");
    private static final ResourceLocation RESCUE_AFTERMATH_OBJECTIVE = resource("dark_rescue_aftermath");
    private static final ResourceLocation DOCTOR_RETURN_OBJECTIVE = resource("dark_doctor_return");
    private static final ResourceLocation ENTER_GYMS_OBJECTIVE = resource("dark_enter_gyms");
    private static final ResourceLocation GUIDE_OBJECTIVE = resource("dark_hear_guide");
    private static final ResourceLocation ACCEPT_LEADER_OBJECTIVE = resource("dark_accept_leader");
    private static final ResourceLocation DEFEAT_LEADER_OBJECTIVE = resource("dark_defeat_leader");
    private static final ResourceLocation CLAIM_BADGE_OBJECTIVE = resource("dark_claim_badge");
    private static final ResourceLocation RETURN_LAPILAZ_OBJECTIVE = resource("dark_return_lapilaz");

    /**
     * Countdown, in server ticks, between a camera focus and the start of a queued battle or
     * dialogue. At 20 ticks per second, 28 ticks is 1.4 seconds.
     */
    private static final int CAMERA_DELAY_TICKS = 28;
    /**
     * Fixed spot the player is teleported to before the leader battle, so the two sides face each
     * other at set positions.
     */
    private static final BlockPos DARK_LEADER_PLAYER_BATTLE_POS = new BlockPos(187, 71, 8);

    /**
     * Maps each temporary trainer's entity UUID to the UUID of the player who owns it.
     * canStartTrainerBattle uses it to refuse battles with another player's trainers, and
     * findOwnedTrainer uses it to ignore battles that no player in this chapter owns.
     */
    private static final Map<UUID, UUID> TRAINER_OWNERS = new ConcurrentHashMap<>();
    /**
     * The three NPCs spawned for one player's rescue battle. They are kept so
     * cleanupTemporaryActors can discard them after the battle, on failure or on logout.
     */
    private static final Map<UUID, TemporaryBattleActors> TEMPORARY_ACTORS = new ConcurrentHashMap<>();
    /**
     * At most one queued battle per player. A second queue call overwrites the first.
     */
    private static final Map<UUID, PendingBattle> PENDING_BATTLES = new ConcurrentHashMap<>();
    /**
     * At most one queued dialogue per player. queueDialogue uses put, so a newer request replaces
     * an older one that has not started yet.
     */
    private static final Map<UUID, PendingDialogue> PENDING_DIALOGUES = new ConcurrentHashMap<>();
    /**
     * Records which automatic Xiao dialogue was last queued for a player. This stops the same one
     * from being queued again every tick while the player stays in range.
     */
    private static final Map<UUID, String> AUTO_XIAO_DIALOGUE_ATTEMPTS = new ConcurrentHashMap<>();

    private CIVDarkGymChapterSetup() {
    }

    /**
     * Builds every dialogue tree and then the quest definition. The dialogue tree ids referenced
     * by the phases' callbacks exist once this returns.
     */
    public static void register() {
        registerOpeningDialogues();
        registerRescueDialogues();
        registerLabDialogues();
        registerGymDialogues();
        registerQuest();
        CIVCoreMod.LOGGER.info("[DarkGym] Chapter quest and dialogues registered");
    }

    /**
     * Binds each Nether and gym actor type to a fallback tree. The phase-specific choice is made
     * by the get*DialogueId methods. The entity registry entries must already be resolvable here
     * because .get() is called on each.
     */
    public static void bindNpcEntities() {
        DialogueRegistry.INSTANCE.bindEntity(CIVEntities.XIAO_YAO_11_DARK_GYM_NETHER.get(), XIAO_NETHER_DEFAULT_DIALOGUE);
        DialogueRegistry.INSTANCE.bindEntity(CIVEntities.SHADOW_GRUNT_3_DARK_GYM_NETHER.get(), ADMIN_DEFAULT_DIALOGUE);
        DialogueRegistry.INSTANCE.bindEntity(CIVEntities.DARK_GYM_GUIDE_1_GYMS.get(), GUIDE_REPEAT_DIALOGUE);
    }

    /**
     * The professor's tree auto-advances through two timed lines before offering a choice. The
     * phone tree uses the player as speaker and has no NPC; tickPlayer starts it without an entity
     * when the player reaches the Nether.
     */
    private static void registerOpeningDialogues() {
        DialogueTreeBuilder doctor = DialogueTreeBuilder.create(DOCTOR_MISSING_DIALOGUE)
                .npc(professorSpeaker());
        // The literal sentence only sizes the auto-advance delay through delayFor. The text the
        // player sees comes from the translation key in the say call.
        String urgent = "不好了！现在情况紧急。我让小瑶去下界调查那里的宝可梦生态，可她突然失去了联系。";
        doctor.node("start")
                .say(tr("doctor_missing_1", DialogueText.DialogueArg.playerName()), dialogueId("doctor_missing_1"))
                .delay(delayFor(urgent))
                .autoNext("request");
        String request = "我手上的研究还不能停，只能拜托你去找她了。无论发生什么，先把小瑶平安带回来！";
        doctor.node("request")
                .say(tr("doctor_missing_2"), dialogueId("doctor_missing_2"))
                .delay(delayFor(request))
                .autoNext("choice");
        // Choosing "go" completes find_doctor. thenGoTo then makes enter_nether active, which is
        // the condition tickPlayer checks before starting the phone trace.
        doctor.node("choice")
                .say(tr("doctor_missing_3"), dialogueId("doctor_missing_3"))
                .choice("go", tr("choice.go_now"), choice -> choice.addEvents((player, npc) -> complete(player, "find_doctor")).close());
        ArcQuestAPI.registerDialogueTree(doctor.build());

        DialogueTreeBuilder phone = DialogueTreeBuilder.create(PHONE_TRACE_DIALOGUE)
                .npc(tr("speaker.player"));
        String remember = "我记得小瑶说过，遇到危险时，可以用手机查看彼此共享的定位。";
        phone.node("start")
                .say(tr("phone_1"), dialogueId("phone_1"))
                .delay(delayFor(remember))
                .autoNext("check");
        // The two middle phone lines use a fixed 1200 delay instead of delayFor.
        phone.node("check")
                .say(tr("phone_2"), dialogueId("phone_2"))
                .delay(1200)
                .autoNext("wait");
        phone.node("wait")
                .say(tr("phone_3"), dialogueId("phone_3"))
                .delay(1200)
                .autoNext("found");
        // Completing enter_nether moves the quest to find_hideout, which turns on the automatic
        // scream trigger near Xiao Yao in tickAutomaticXiaoDialogue.
        phone.node("found")
                .say(tr("phone_4"), dialogueId("phone_4"))
                .choice("search", tr("choice.search_hideout"), choice -> choice.addEvents((player, npc) -> complete(player, "enter_nether")).close());
        ArcQuestAPI.registerDialogueTree(phone.build());
    }

    /**
     * Rescue scene order: scream, admin intro, Xiao Yao's call to battle, the multi battle, admin
     * retreat, then the rescued dialogue. Each step either completes a phase or queues the next
     * dialogue.
     */
    private static void registerRescueDialogues() {
        // The scream's only choice completes find_hideout, moving the quest to confront_admin,
        // where the admin intro becomes the admin's dialogue.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(XIAO_SCREAM_DIALOGUE)
                .npc(xiaoSpeaker())
                .node("start")
                .say(tr("xiao_scream"), dialogueId("xiao_scream"))
                .choice("hurry", tr("choice.hurry"), choice -> choice.addEvents((player, npc) -> complete(player, "find_hideout")).close())
                .build());

        DialogueTreeBuilder admin = DialogueTreeBuilder.create(ADMIN_INTRO_DIALOGUE)
                .npc(tr("speaker.shadow_admin"));
        String arrived = "没想到你一个人就闯到这里来了！看来外面的守卫都被你甩开了。不过，接下来请先留步吧。";
        admin.node("start")
                .say(tr("admin_intro_1"), dialogueId("admin_intro_1"))
                .delay(delayFor(arrived))
                .autoNext("choice");
        admin.node("choice")
                .say(tr("admin_intro_2"), dialogueId("admin_intro_2"))
                .choice("ask", tr("choice.what_happened"), choice -> choice.goTo("answer"));
        String answer = "你说那位闯进来的女孩？我们当然没有伤害她，她可是……算了，解释起来太麻烦。既然来了，就和我们进行一场对战吧！";
        admin.node("answer")
                .say(tr("admin_intro_3"), dialogueId("admin_intro_3"))
                .delay(delayFor(answer))
                .autoNext("fight");
        // This choice completes no phase. It queues Xiao Yao's battle call, and the choice in that
        // dialogue completes confront_admin and queues the battle.
        admin.node("fight")
                .say(tr("admin_intro_4"), dialogueId("admin_intro_4"))
                .choice("stand", tr("choice.stand_ground"), choice -> choice.addEvents((player, npc) -> continueAdminSceneWithXiao(player)).close());
        ArcQuestAPI.registerDialogueTree(admin.build());

        // Offered during battle_shadow, for example after a loss or after picking "later".
        // queueRescueBattle checks the phase again before queueing.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(ADMIN_REMATCH_DIALOGUE)
                .npc(tr("speaker.shadow_admin"))
                .node("start")
                .say(tr("admin_rematch"), dialogueId("admin_rematch"))
                .choice("battle", tr("choice.battle"), choice -> choice.addEvents((player, npc) -> queueRescueBattle(player)).close())
                .choice("later", tr("choice.later"), choice -> choice.close())
                .build());

        // The loss dialogue only closes. The phase stays battle_shadow, so the next talk with the
        // admin gives the rematch dialogue.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(ADMIN_LOSS_DIALOGUE)
                .npc(tr("speaker.shadow_admin"))
                .node("start")
                .say(tr("admin_player_lost"), dialogueId("admin_player_lost"))
                .choice("retry", tr("choice.retry"), choice -> choice.close())
                .build());

        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(ADMIN_DEFAULT_DIALOGUE)
                .npc(tr("speaker.shadow_admin"))
                .node("start")
                .say(tr("admin_default"), dialogueId("admin_default"))
                .choice("leave", tr("choice.leave"), choice -> choice.close())
                .build());

        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(XIAO_BATTLE_CALL_DIALOGUE)
                .npc(xiaoSpeaker())
                .node("start")
                .say(tr("xiao_battle_call", DialogueText.DialogueArg.playerName()), dialogueId("xiao_battle_call"))
                .choice("together", tr("choice.together"), choice -> choice.addEvents((player, npc) -> beginRescueBattle(player)).close())
                .build());

        String relief = "呀！%s，好险！我本来在下界寻找稀有宝可梦的资料，但是发现了暗影队在破坏地下的宝可梦生态环境！于是我追杀到他们的据点，准备将他们一网打尽！但是他们人实在太多了，我的手机也被他们弄坏了，差点就回不去了……我就知道你会来救我！";
        DialogueTreeBuilder rescued = DialogueTreeBuilder.create(XIAO_RESCUED_DIALOGUE).npc(xiaoSpeaker());
        rescued.node("start")
                .say(tr("rescued_1", DialogueText.DialogueArg.playerName()), dialogueId("rescued_1"))
                .delay(delayFor(relief))
                .autoNext("return");
        // "return" completes rescue_aftermath and teleports the player to the research institute.
        // "wait" leaves the phase as it is, so talking to Xiao Yao again gives this tree once more
        // through getNetherXiaoDialogueId.
        rescued.node("return")
                .say(tr("rescued_return"), dialogueId("rescued_return"))
                .choice("return", tr("choice.return_lab"), choice -> choice.addEvents((player, npc) -> returnToResearchInstitute(player)).close())
                .choice("wait", tr("choice.wait_here"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(rescued.build());

        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(XIAO_NETHER_DEFAULT_DIALOGUE)
                .npc(xiaoSpeaker())
                .node("start")
                .say(tr("xiao_nether_default"), dialogueId("xiao_nether_default"))
                .choice("okay", tr("choice.okay"), choice -> choice.close())
                .build());

        // Xiao Yao's line while the admin scene or battle is pending, chosen by
        // getNetherXiaoDialogueId.
        registerSimpleDialogue(XIAO_BATTLE_WAIT_DIALOGUE, xiaoSpeaker(), "xiao_battle_wait");
        // The choice calls retreatShadowMembers, and onDialogueEnded calls it again when this tree
        // ends. The persisted retreat flag turns the second call into a no-op.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(ADMIN_RETREAT_DIALOGUE)
                .npc(tr("speaker.shadow_admin"))
                .node("start")
                .say(tr("admin_retreat"), dialogueId("admin_retreat"))
                .choice("check_xiao", tr("choice.check_xiao"), choice -> choice.addEvents((player, npc) -> retreatShadowMembers(player)).close())
                .build());
    }

    /**
     * Lab scene chain: doctor return, Xiao Yao's return, doctor warning, Xiao Yao teasing, doctor
     * reward, Xiao Yao embarrassed. Each choice queues the next speaker's dialogue, and each step
     * checks that return_lab is still active.
     */
    private static void registerLabDialogues() {
        DialogueTreeBuilder doctorReturn = DialogueTreeBuilder.create(DOCTOR_RETURN_DIALOGUE)
                .npc(professorSpeaker());
        doctorReturn.node("start")
                .say(tr("doctor_return_1"), dialogueId("doctor_return_1"))
                .choice("report", tr("choice.xiao_hurt"), choice -> choice.goTo("hurt"));
        doctorReturn.node("hurt")
                .say(tr("doctor_return_2"), dialogueId("doctor_return_2"))
                .choice("treat", tr("choice.treat_first"), choice -> choice.addEvents((player, npc) -> continueLabStoryWithXiao(player)).close());
        ArcQuestAPI.registerDialogueTree(doctorReturn.build());

        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(XIAO_RETURN_DIALOGUE)
                .npc(xiaoSpeaker())
                .node("start")
                .say(tr("xiao_return", DialogueText.DialogueArg.playerName()), dialogueId("xiao_return"))
                .choice("listen", tr("choice.listen_doctor"), choice -> choice.addEvents((player, npc) -> continueLabStoryWithWarning(player)).close())
                .build());

        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(DOCTOR_WARNING_DIALOGUE)
                .npc(professorSpeaker())
                .node("start")
                .say(tr("doctor_warning", DialogueText.DialogueArg.playerName()), dialogueId("doctor_warning"))
                .choice("promise", tr("choice.promise"), choice -> choice.addEvents((player, npc) -> continueLabStoryWithTeasing(player)).close())
                .build());

        // Both choices lead to the same reward step; only the player's reply text differs.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(XIAO_TEASE_DIALOGUE)
                .npc(xiaoSpeaker())
                .node("start")
                .say(tr("xiao_tease", DialogueText.DialogueArg.playerName()), dialogueId("xiao_tease"))
                .choice("hmm", tr("choice.hmm"), choice -> choice.addEvents((player, npc) -> continueLabStoryWithReward(player)).close())
                .choice("clarify", tr("choice.clarify"), choice -> choice.addEvents((player, npc) -> continueLabStoryWithReward(player)).close())
                .build());

        DialogueTreeBuilder reward = DialogueTreeBuilder.create(DOCTOR_REWARD_DIALOGUE)
                .npc(professorSpeaker());
        reward.node("start")
                .say(tr("doctor_reward_1"), dialogueId("doctor_reward_1"))
                .delay(delayFor("不管怎么说，是你救了小瑶。这是我作为父亲准备的谢礼，你一定要收下。"))
                .autoNext("relation");
        reward.node("relation")
                .say(tr("doctor_reward_2"), dialogueId("doctor_reward_2"))
                .choice("receive", tr("choice.receive_reward"), choice -> choice.addEvents((player, npc) -> claimRescueReward(player)).close());
        ArcQuestAPI.registerDialogueTree(reward.build());

        // Both choices call finishLabStory. It completes return_lab only once the rescue reward
        // flag is set, so closing this dialogue before the reward was claimed does not advance the
        // quest.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(XIAO_EMBARRASSED_DIALOGUE)
                .npc(xiaoSpeaker())
                .node("start")
                .say(tr("xiao_embarrassed"), dialogueId("xiao_embarrassed"))
                .choice("awkward", tr("choice.awkward"), choice -> choice.addEvents((player, npc) -> finishLabStory(player)).close())
                .choice("leave", tr("choice.leave_now"), choice -> choice.addEvents((player, npc) -> finishLabStory(player)).close())
                .build());

        // One-line fallbacks picked by getDoctor3DialogueId and getXiaoYao4DialogueId outside the
        // main lab chain.
        registerSimpleDialogue(DOCTOR_RESCUE_WAIT_DIALOGUE, professorSpeaker(), "doctor_rescue_wait");
        registerSimpleDialogue(DOCTOR_AFTER_RESCUE_DIALOGUE, professorSpeaker(), "doctor_after_rescue");
        registerSimpleDialogue(XIAO_LAB_WAIT_DIALOGUE, xiaoSpeaker(), "xiao_lab_wait");
        registerSimpleDialogue(XIAO_LAB_AFTER_DIALOGUE, xiaoSpeaker(), "xiao_lab_after");
    }

    /**
     * Builds a one-node tree with a single closing choice. textPath serves as the suffix of both
     * the translation key and the line id.
     */
    private static void registerSimpleDialogue(String id, DialogueText speaker, String textPath) {
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(id)
                .npc(speaker)
                .node("start")
                .say(tr(textPath), dialogueId(textPath))
                .choice("leave", tr("choice.leave"), choice -> choice.close())
                .build());
    }

    /**
     * Gym dialogues for the guide and the leader. The guide trees get the shared difficulty choice
     * and its nodes from CIVDifficultyDialogue.
     */
    private static void registerGymDialogues() {
        DialogueTreeBuilder guide = DialogueTreeBuilder.create(GUIDE_INTRO_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.dark_gym_guide"));
        guide.node("start")
                .say(tr("guide_1"), dialogueId("guide_1"))
                .choice("hello", tr("choice.challenge_gym"), choice -> choice.goTo("recognize"));
        // Called while "start" is the node being built, so the difficulty choice sits beside
        // "hello" on that node.
        CIVDifficultyDialogue.addChoiceToCurrentNode(guide);
        String recognize = "噢！终于来了。能一路挑战到第七座道馆的训练师可不多，大小姐说的那个人，想必就是你吧。";
        guide.node("recognize")
                .say(tr("guide_2"), dialogueId("guide_2"))
                .delay(delayFor(recognize))
                .autoNext("attack");
        String attack = "先说进攻。恶属性克制超能力和幽灵属性；格斗、恶与妖精属性的宝可梦，则能更从容地接下恶属性招式。";
        guide.node("attack")
                .say(tr("guide_3"), dialogueId("guide_3"))
                .delay(delayFor(attack))
                .autoNext("defence");
        String defence = "再说防守。格斗、虫和妖精属性的招式能克制恶属性；幽灵与恶属性招式效果不佳，超能力属性招式更是完全无效。";
        guide.node("defence")
                .say(tr("guide_4"), dialogueId("guide_4"))
                .delay(delayFor(defence))
                .autoNext("encourage");
        // "ready" calls finishGuide, which grants the guide items once and completes talk_guide.
        guide.node("encourage")
                .say(tr("guide_5"), dialogueId("guide_5"))
                .choice("ready", tr("choice.ready"), choice -> choice.addEvents((player, npc) -> finishGuide(player)).close());
        // The difficulty nodes are appended after the main nodes, with "start" passed in as the
        // node they attach to.
        CIVDifficultyDialogue.addNodes(guide, "start");
        ArcQuestAPI.registerDialogueTree(guide.build());

        DialogueTreeBuilder repeat = DialogueTreeBuilder.create(GUIDE_REPEAT_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.dark_gym_guide"));
        repeat.node("start")
                .say(tr("guide_repeat"), dialogueId("guide_repeat"))
                .choice("okay", tr("choice.okay"), choice -> choice.close());
        CIVDifficultyDialogue.addChoiceToCurrentNode(repeat);
        CIVDifficultyDialogue.addNodes(repeat, "start");
        ArcQuestAPI.registerDialogueTree(repeat.build());

        DialogueTreeBuilder leader = DialogueTreeBuilder.create(LEADER_INTRO_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.dark_gym_leader"));
        String taunt = "欢迎来到这里！能找到这座道馆，你确实很有本事。听好了，本大小姐——咳，本道馆主可不会陪你循规蹈矩。";
        leader.node("start")
                .say(tr("leader_intro_1"), dialogueId("leader_intro_1"))
                .delay(delayFor(taunt))
                .autoNext("tricks");
        String tricks = "恶系对战的精髓，就是看穿对手之后出其不意，再略施一点小计。等家里的执事追来以前，我会先把你解决掉。";
        leader.node("tricks")
                .say(tr("leader_intro_2"), dialogueId("leader_intro_2"))
                .delay(delayFor(tricks))
                .autoNext("taunt");
        leader.node("taunt")
                .say(tr("leader_intro_3"), dialogueId("leader_intro_3"))
                .choice("retort", tr("choice.not_afraid"), choice -> choice.goTo("challenge"));
        // Accepting calls acceptLeaderChallenge, which completes talk_leader and queues the leader
        // battle for battle_leader.
        leader.node("challenge")
                .say(tr("leader_intro_4"), dialogueId("leader_intro_4"))
                .choice("battle", tr("choice.accept_challenge"), choice -> choice.addEvents((player, npc) -> acceptLeaderChallenge(player)).close());
        ArcQuestAPI.registerDialogueTree(leader.build());

        // Offered while battle_leader is still active, after a loss or a postponed fight.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(LEADER_REMATCH_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.dark_gym_leader"))
                .node("start")
                .say(tr("leader_rematch"), dialogueId("leader_rematch"))
                .choice("battle", tr("choice.battle"), choice -> choice.addEvents((player, npc) -> queueLeaderBattle(player)).close())
                .choice("later", tr("choice.later"), choice -> choice.close())
                .build());

        DialogueTreeBuilder playerLost = DialogueTreeBuilder.create(LEADER_PLAYER_LOST_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.dark_gym_leader"));
        playerLost.node("start")
                .say(tr("leader_player_lost_1"), dialogueId("leader_player_lost_1"))
                .delay(delayFor("这场对战辛苦了！这次的节奏对你不太有利，不过你的气势很棒。和伙伴继续磨合，下一次一定会更精彩！"))
                .autoNext("sendoff");
        playerLost.node("sendoff")
                .say(tr("leader_player_lost_2"), dialogueId("leader_player_lost_2"))
                .choice("retry", tr("choice.retry"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(playerLost.build());

        // After a win, the quest is in claim_badge. "receive" runs claimDarkBadge and then jumps
        // to the narrator node that reports the money. The 7 passed to receivedDialogue is the
        // same value passed to CIVGymMoneyRewards.grant in giveDarkBadgeOnce.
        DialogueTreeBuilder victory = DialogueTreeBuilder.create(LEADER_VICTORY_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.dark_gym_leader"));
        victory.node("start")
                .say(tr("leader_victory_1"), dialogueId("leader_victory_1"))
                .delay(delayFor("呜哇！怎、怎么可能？我居然输了？一定是刚才的树果品质太差，害我的宝可梦没能发挥全部实力！"))
                .autoNext("excuse");
        victory.node("excuse")
                .say(tr("leader_victory_2"), dialogueId("leader_victory_2"))
                .delay(delayFor("绝对不是本大小姐的战术有问题！算了，既然你确实赢了，这枚险恶徽章就归你。"))
                .autoNext("secret");
        victory.node("secret")
                .say(tr("leader_victory_3"), dialogueId("leader_victory_3"))
                .choice("receive", tr("choice.receive_badge"), choice -> choice.addEvents((player, npc) -> claimDarkBadge(player)).goTo("money_received"))
                .node("money_received")
                .speaker(narrator())
                .say(CIVGymMoneyRewards.receivedDialogue(7), dialogueId("leader_money_received"))
                .choice("continue", tr("choice.continue_after_money"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(victory.build());

        // "go" calls returnToLapilaz, which reports the final objective and teleports the player.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(LEADER_RETURN_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.dark_gym_leader"))
                .node("start")
                .say(tr("leader_return_1"), dialogueId("leader_return_1"))
                .choice("yes", tr("choice.yes_return"), choice -> choice.goTo("send"))
                .node("send")
                .say(tr("leader_return_2"), dialogueId("leader_return_2"))
                .choice("go", tr("choice.go"), choice -> choice.addEvents((player, npc) -> returnToLapilaz(player)).close())
                .build());

        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(LEADER_DEFAULT_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.dark_gym_leader"))
                .node("start")
                .say(tr("leader_default"), dialogueId("leader_default"))
                .choice("leave", tr("choice.leave"), choice -> choice.close())
                .build());
    }

    /**
     * Phases are chained with thenGoTo. talk_guide has no successor of its own: connectAfterGuide
     * links it onward, and addQuestPhases receives the builder holding the phases up to talk_guide
     * before the leader phases are appended. gateLeaderPhase ties talk_leader to the same minion
     * setup.
     */
    private static void registerQuest() {
        PhaseBuilder findDoctor = phase("find_doctor", "find_doctor", FIND_DOCTOR_OBJECTIVE)
                .thenGoTo("enter_nether")
                .markRelatedObject(researchMarker("marker.professor", WorldUtils.profGarlania3ResearchInstitute));
        PhaseBuilder enterNether = phase("enter_nether", "enter_nether", ENTER_NETHER_OBJECTIVE)
                .thenGoTo("find_hideout")
                .startSplash(CHAPTER_SPLASH)
                .useQuestSplashPresentation(true);
        // Hideout marker, activated by MarkActivations.always() and never deactivated by
        // MarkActivations.never(). It resolves through either the admin entity type or the shadow
        // hideout structure tag.
        PhaseBuilder findHideout = phase("find_hideout", "find_hideout", FIND_HIDEOUT_OBJECTIVE)
                .markRelatedObject(new MarkSpec(
                        "marker.incandescentveritycore.dark_gym.shadow_hideout",
                        CIVQuestMarkerResolvers.entityOrStructure(
                                ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "shadow_grunt_3_dark_gym_nether"),
                                96, SHADOW_HIDEOUTS_TAG, 100, 90, false
                        ),
                        MarkActivations.always(), MarkActivations.never(), QuestMarkerType.LOCATION,
                        20, 40_000, 200, true, false, Map.of()))
                .thenGoTo("confront_admin");
        PhaseBuilder confrontAdmin = phase("confront_admin", "confront_admin", CONFRONT_ADMIN_OBJECTIVE)
                .thenGoTo("battle_shadow");
        PhaseBuilder battleShadow = phase("battle_shadow", "battle_shadow", RESCUE_BATTLE_OBJECTIVE)
                .thenGoTo("rescue_aftermath");
        PhaseBuilder rescueAftermath = phase("rescue_aftermath", "rescue_aftermath", RESCUE_AFTERMATH_OBJECTIVE)
                .thenGoTo("return_lab");
        // Completing return_lab also unlocks the special fossils guide entry.
        PhaseBuilder returnLab = phase("return_lab", "return_lab_doctor", DOCTOR_RETURN_OBJECTIVE)
                .grantGuideOnComplete(CIVGuideUnlocks.id("special_fossils"))
                .thenGoTo("enter_gyms")
                .markRelatedObject(researchMarker("marker.professor", WorldUtils.profGarlania3ResearchInstitute));
        PhaseBuilder enterGyms = phase("enter_gyms", "enter_gyms", ENTER_GYMS_OBJECTIVE)
                .thenGoTo("talk_guide");
        PhaseBuilder talkGuide = phase("talk_guide", "talk_guide", GUIDE_OBJECTIVE)
                .description(CIVQuestBuilder.withGymGuideDimensionHint(QuestText.translatable("quest.incandescentveritycore.dark_gym.talk_guide.description")))
                .markRelatedObject(gymMarker("marker.dark_guide", WorldUtils.darkGymGuide1Gyms));
        CIVGymMinionSetup.connectAfterGuide(talkGuide, CIVGymMinionSetup.Gym.DARK);
        // One marker instance is shared by the four leader phases, so the waypoint stays on the
        // leader from the first talk until the return.
        MarkSpec leaderMarker = gymMarker("marker.dark_leader", WorldUtils.darkGymLeader1Gyms);
        PhaseBuilder talkLeader = phase("talk_leader", "talk_leader", ACCEPT_LEADER_OBJECTIVE)
                .thenGoTo("battle_leader")
                .markRelatedObject(leaderMarker);
        CIVGymMinionSetup.gateLeaderPhase(talkLeader, CIVGymMinionSetup.Gym.DARK);
        PhaseBuilder battleLeader = phase("battle_leader", "battle_leader", DEFEAT_LEADER_OBJECTIVE)
                .thenGoTo("claim_badge")
                .markRelatedObject(leaderMarker);
        PhaseBuilder claimBadge = phase("claim_badge", "claim_badge", CLAIM_BADGE_OBJECTIVE)
                .thenGoTo("return_to_lapilaz")
                .markRelatedObject(leaderMarker);
        PhaseBuilder returnLapilaz = phase("return_to_lapilaz", "return_to_lapilaz", RETURN_LAPILAZ_OBJECTIVE)
                .markRelatedObject(leaderMarker);

        // The chapter requires the fire gym chapter and counts as complete when the
        // return_to_lapilaz phase is done. It is sorted at 80 in the ARCHON category, and its
        // title shows a recommended level of 57.
        ArcQuestAPI.registerQuest(CIVGymMinionSetup.addQuestPhases(CIVQuestBuilder.create(DARK_GYM_CHAPTER_QUEST)
                        .category(QuestCategory.ARCHON)
                        .sortOrder(80)
                        .themeColor(ChatFormatting.GOLD)
                        .displayName(CIVQuestBuilder.recommendedLevelTitle("quest.incandescentveritycore.dark_gym.title", 57))
                        .description(QuestText.translatable("quest.incandescentveritycore.dark_gym.description"))
                        .requiresQuest(CIVFireGymChapterSetup.FIRE_GYM_CHAPTER_QUEST)
                        .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                        .completionTargetPhase("return_to_lapilaz")
                        .phase(findDoctor)
                        .phase(enterNether)
                        .phase(findHideout)
                        .phase(confrontAdmin)
                        .phase(battleShadow)
                        .phase(rescueAftermath)
                        .phase(returnLab)
                        .phase(enterGyms)
                        .phase(talkGuide),
                CIVGymMinionSetup.Gym.DARK, CIVDarkGymChapterSetup::historyImage)
                .phase(talkLeader)
                .phase(battleLeader)
                .phase(claimBadge)
                .phase(returnLapilaz)
                .reward(CIVQuestRewards.text("reward.incandescentveritycore.dark_gym.cobbledollars"))
                .reward(CIVQuestRewards.item(PERFECT_FOSSIL, 1))
                .reward(CIVQuestRewards.item(FRESH_WATER, 1))
                .reward(CIVQuestRewards.item(HYPER_POTION, 1))
                .reward(CIVQuestRewards.item(DARK_BADGE, 1))
                        .build());
    }

    /**
     * Accepts the quest only when it is neither active nor completed. The MineChat message is sent
     * only when acceptQuest reports success, while the entity visibility refresh runs on every
     * call.
     */
    public static void startChapterQuest(ServerPlayer player) {
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        boolean accepted = false;
        if (!data.isQuestActive(DARK_GYM_CHAPTER_QUEST) && !data.isQuestCompleted(DARK_GYM_CHAPTER_QUEST)) {
            accepted = QuestProgressHandler.acceptQuest(player, DARK_GYM_CHAPTER_QUEST);
        }
        if (accepted) {
            CIVMineChatDialogs.send(player, CIVMineChatDialogs.Sequence.DARK_GYM_GARBLED_MESSAGE);
        }
        CIVQuestEntityVisibility.refresh(player);
    }

    /**
     * Checked in priority order: find_doctor, then return_lab, then the five rescue phases.
     * Outside all of them it returns the after-rescue line only when the rescue reward was
     * received, and null otherwise.
     */
    public static String getDoctor3DialogueId(ServerPlayer player) {
        if (isPhaseActive(player, "find_doctor")) {
            return DOCTOR_MISSING_DIALOGUE;
        }
        if (isPhaseActive(player, "return_lab")) {
            return DOCTOR_RETURN_DIALOGUE;
        }
        if (isPhaseActive(player, "enter_nether") || isPhaseActive(player, "find_hideout")
                || isPhaseActive(player, "confront_admin") || isPhaseActive(player, "battle_shadow")
                || isPhaseActive(player, "rescue_aftermath")) {
            return DOCTOR_RESCUE_WAIT_DIALOGUE;
        }
        return CIVPlayerDataManager.receivedDarkChapterRescueReward.get(player) ? DOCTOR_AFTER_RESCUE_DIALOGUE : null;
    }

    /**
     * During return_lab, Xiao Yao's lab dialogue switches from the waiting line to the embarrassed
     * line once the reward flag is set. Outside that phase the same flag picks between the
     * after-rescue line and null.
     */
    public static String getXiaoYao4DialogueId(ServerPlayer player) {
        if (isPhaseActive(player, "return_lab")) {
            return CIVPlayerDataManager.receivedDarkChapterRescueReward.get(player) ? XIAO_EMBARRASSED_DIALOGUE : XIAO_LAB_WAIT_DIALOGUE;
        }
        return CIVPlayerDataManager.receivedDarkChapterRescueReward.get(player) ? XIAO_LAB_AFTER_DIALOGUE : null;
    }

    /**
     * Any phase outside the listed ones, and a quest that cannot progress, gives the default
     * Nether line.
     */
    public static String getNetherXiaoDialogueId(ServerPlayer player) {
        if (isPhaseActive(player, "find_hideout")) return XIAO_SCREAM_DIALOGUE;
        if (isPhaseActive(player, "confront_admin") || isPhaseActive(player, "battle_shadow")) return XIAO_BATTLE_WAIT_DIALOGUE;
        if (isPhaseActive(player, "rescue_aftermath")) return XIAO_RESCUED_DIALOGUE;
        return XIAO_NETHER_DEFAULT_DIALOGUE;
    }

    /**
     * The admin's tree follows the rescue phases: intro, rematch, retreat, and a default for
     * anything else.
     */
    public static String getNetherShadowDialogueId(ServerPlayer player) {
        if (isPhaseActive(player, "confront_admin")) return ADMIN_INTRO_DIALOGUE;
        if (isPhaseActive(player, "battle_shadow")) return ADMIN_REMATCH_DIALOGUE;
        if (isPhaseActive(player, "rescue_aftermath")) return ADMIN_RETREAT_DIALOGUE;
        return ADMIN_DEFAULT_DIALOGUE;
    }

    public static String getGuideDialogueId(ServerPlayer player) {
        return isPhaseActive(player, "talk_guide") ? GUIDE_INTRO_DIALOGUE : GUIDE_REPEAT_DIALOGUE;
    }

    public static boolean isDarkGymLeader(NPCEntity npc) {
        return StoryTrainerUtils.matchesClass(npc, DARK_GYM_LEADER_1_NPC_CLASS_ID);
    }

    /**
     * A dialogue from the minion gate overrides every phase-based choice, so the leader cannot be
     * challenged while the gate still blocks.
     */
    public static String getLeaderDialogueId(ServerPlayer player) {
        String blocked = CIVGymMinionSetup.getLeaderBlockedDialogueId(player, DARK_GYM_CHAPTER_QUEST);
        if (blocked != null) {
            return blocked;
        }
        if (isPhaseActive(player, "talk_leader")) return LEADER_INTRO_DIALOGUE;
        if (isPhaseActive(player, "battle_leader")) return LEADER_REMATCH_DIALOGUE;
        if (isPhaseActive(player, "claim_badge")) return LEADER_VICTORY_DIALOGUE;
        if (isPhaseActive(player, "return_to_lapilaz")) return LEADER_RETURN_DIALOGUE;
        return LEADER_DEFAULT_DIALOGUE;
    }

    /**
     * True for the gym leader and for both temporary rescue battle classes.
     */
    public static boolean isChapterTrainer(NPCEntity npc) {
        return isDarkGymLeader(npc)
                || StoryTrainerUtils.matchesClass(npc, SHADOW_GRUNT_3_BATTLE_NPC_CLASS_ID)
                || StoryTrainerUtils.matchesClass(npc, XIAO_YAO_11_BATTLE_NPC_CLASS_ID);
    }

    /**
     * Requires both a stored set of rescue actors and a live battle for the player. The actors
     * alone stay stored until they are cleaned up.
     */
    public static boolean isRescueBattleInProgress(ServerPlayer player) {
        return TEMPORARY_ACTORS.containsKey(player.getUUID()) && BattleRegistry.getBattleByParticipatingPlayer(player) != null;
    }

    /**
     * Permits a battle only for a chapter trainer in a single-player battle, when that player owns
     * the trainer in TRAINER_OWNERS and is in the phase that trainer belongs to: battle_leader for
     * the leader, battle_shadow for the rescue trainers.
     */
    public static boolean canStartTrainerBattle(BattleStartedEvent.Pre event, NPCEntity npc) {
        if (!isChapterTrainer(npc) || event.getBattle().getPlayers().size() != 1) {
            return false;
        }
        ServerPlayer player = event.getBattle().getPlayers().getFirst();
        if (!player.getUUID().equals(TRAINER_OWNERS.get(npc.getUUID()))) {
            return false;
        }
        return isDarkGymLeader(npc) ? isPhaseActive(player, "battle_leader") : isPhaseActive(player, "battle_shadow");
    }

    /**
     * Events for battles without an owned chapter trainer, or with more than one player, are
     * ignored.
     */
    public static void handleTrainerBattleVictory(BattleVictoryEvent event) {
        NPCEntity trainer = findOwnedTrainer(event.getBattle());
        if (trainer == null || event.getBattle().getPlayers().size() != 1) {
            return;
        }
        ServerPlayer player = event.getBattle().getPlayers().getFirst();
        // getPlayerUUIDs gives an Iterable, so it is copied into a list to use contains. In the
        // rescue multi battle the player shares a side with the Xiao Yao trainer, so a win means
        // some winning actor lists the player's UUID.
        boolean won = event.getWinners().stream().anyMatch(actor -> {
            List<UUID> players = new ArrayList<>();
            actor.getPlayerUUIDs().forEach(players::add);
            return players.contains(player.getUUID());
        });
        if (isDarkGymLeader(trainer)) {
            finishLeaderBattle(player, trainer, won);
        } else {
            finishRescueBattle(player, trainer, won);
        }
    }

    /**
     * Fleeing counts as a loss, which runs the same cleanup and loss dialogue as a defeat.
     */
    public static void handleTrainerBattleFled(BattleFledEvent event) {
        ServerPlayer player = event.getPlayer().getEntity();
        if (player == null) {
            return;
        }
        NPCEntity trainer = findOwnedTrainer(event.getBattle());
        if (trainer == null) {
            return;
        }
        if (isDarkGymLeader(trainer)) {
            finishLeaderBattle(player, trainer, false);
        } else {
            finishRescueBattle(player, trainer, false);
        }
    }

    /**
     * Per-tick driver. It starts the phone trace on reaching the Nether, handles automatic Xiao
     * Yao dialogues, completes enter_gyms on reaching the gym dimension, and then advances the
     * queued dialogue and battle. The isBusy check keeps the phone trace from restarting while a
     * session or a queued item exists.
     */
    public static void tickPlayer(ServerPlayer player) {
        if (isPhaseActive(player, "enter_nether") && Level.NETHER.equals(player.level().dimension()) && !isBusy(player)) {
            startStandaloneDialogue(player, PHONE_TRACE_DIALOGUE);
        }
        tickAutomaticXiaoDialogue(player);
        if (isPhaseActive(player, "enter_gyms") && CIVDimensions.GYMS_LEVEL_KEY.equals(player.level().dimension())) {
            complete(player, "enter_gyms");
        }
        tickPendingDialogue(player);
        tickPendingBattle(player);
    }

    /**
     * Completes enter_gyms from outside the tick, guarded by the phase check.
     */
    public static void completeEnterGyms(ServerPlayer player) {
        if (isPhaseActive(player, "enter_gyms")) {
            complete(player, "enter_gyms");
        }
    }

    /**
     * Drops every piece of per-player state and discards that player's spawned actors and owned
     * trainers. Without it, temporary NPCs and map entries stay behind for a player who has left.
     */
    public static void cleanupPlayer(UUID playerId) {
        PENDING_BATTLES.remove(playerId);
        PENDING_DIALOGUES.remove(playerId);
        AUTO_XIAO_DIALOGUE_ATTEMPTS.remove(playerId);
        cleanupTemporaryActors(playerId);
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, playerId);
    }

    private static void continueAdminSceneWithXiao(ServerPlayer player) {
        if (!isPhaseActive(player, "confront_admin")) {
            return;
        }
        // Targets Xiao Yao found within 64 blocks, or waits for her if she is not loaded yet.
        queueDialogue(player, DialogueTarget.NETHER_XIAO, XIAO_BATTLE_CALL_DIALOGUE);
    }

    private static void beginRescueBattle(ServerPlayer player) {
        if (!isPhaseActive(player, "confront_admin")) {
            return;
        }
        complete(player, "confront_admin");
        queueRescueBattle(player);
    }

    /**
     * The admin UUID may be null. tickPendingBattle then searches for the admin, and because
     * focused is false its first run focuses the camera before the countdown starts.
     */
    private static void queueRescueBattle(ServerPlayer player) {
        if (!isPhaseActive(player, "battle_shadow")) {
            return;
        }
        ShadowGrunt3DarkGymEntity admin = findCenterShadowMember(player);
        PENDING_BATTLES.put(player.getUUID(), new PendingBattle(
                BattleKind.RESCUE,
                admin == null ? null : admin.getUUID(),
                CAMERA_DELAY_TICKS,
                false
        ));
    }

    private static void acceptLeaderChallenge(ServerPlayer player) {
        if (!isPhaseActive(player, "talk_leader")) {
            return;
        }
        complete(player, "talk_leader");
        queueLeaderBattle(player);
    }

    /**
     * Queued with the leader's dialogue actor as focus; it may be null and is looked up again each
     * tick.
     */
    private static void queueLeaderBattle(ServerPlayer player) {
        if (!isPhaseActive(player, "battle_leader")) {
            return;
        }
        Entity leader = findDarkGymLeaderActor(player);
        PENDING_BATTLES.put(player.getUUID(), new PendingBattle(
                BattleKind.LEADER,
                leader == null ? null : leader.getUUID(),
                CAMERA_DELAY_TICKS,
                false
        ));
    }

    /**
     * State machine for one queued battle. Example: the entry is queued unfocused; the first free
     * tick focuses the camera and stores a focused entry at 28; the count falls to 1 over later
     * ticks; then the battle starts, or the entry goes to 20 ticks and tries again on failure.
     */
    private static void tickPendingBattle(ServerPlayer player) {
        UUID playerId = player.getUUID();
        PendingBattle pending = PENDING_BATTLES.get(playerId);
        // A queued battle waits while the player is in a dialogue or another battle; it does not
        // count down during that time.
        if (pending == null || DialogueSessionManager.INSTANCE.isInDialogue(player)
                || BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
            return;
        }
        // An entry whose phase has passed is dropped, so a battle is never started for a phase
        // that has already moved on.
        String requiredPhase = pending.kind() == BattleKind.RESCUE ? "battle_shadow" : "battle_leader";
        if (!isPhaseActive(player, requiredPhase)) {
            PENDING_BATTLES.remove(playerId, pending);
            return;
        }
        Entity trainer = resolveBattleFocus(player, pending.entityId(), pending.kind());
        if (trainer == null) {
            trainer = pending.kind() == BattleKind.RESCUE
                    ? findCenterShadowMember(player)
                    : findDarkGymLeaderActor(player);
        }
        if (trainer == null) return;

        // The camera is refocused and the countdown restarted when the entry was never focused or
        // the target changed, for example after the stored admin was replaced by a fresh lookup.
        if (!pending.focused() || !trainer.getUUID().equals(pending.entityId())) {
            focus(player, trainer);
            PENDING_BATTLES.replace(playerId, pending, new PendingBattle(
                    pending.kind(), trainer.getUUID(), CAMERA_DELAY_TICKS, true
            ));
            return;
        }
        // The countdown keeps running (and restarts) while the trainer is still busy in another battle
        if (pending.remainingTicks() <= 1
                && (!(trainer instanceof NPCEntity npc) || npc.getBattleIds().isEmpty())) {
            // For RESCUE the trainer comes from resolveBattleFocus or findCenterShadowMember,
            // which both yield only ShadowGrunt3DarkGymEntity, so the cast matches.
            boolean started = pending.kind() == BattleKind.RESCUE
                    ? startRescueBattle(player, (ShadowGrunt3DarkGymEntity) trainer)
                    : startLeaderBattle(player);
            if (started) {
                PENDING_BATTLES.remove(playerId, pending);
            } else {
                PENDING_BATTLES.replace(playerId, pending, pending.retry());
            }
            return;
        }
        // Example: 28 becomes 27 and so on down to 1; a trainer still busy at 1 makes tickOrRetry
        // reset the count to 28.
        PENDING_BATTLES.replace(playerId, pending, pending.tickOrRetry());
    }

    /**
     * Builds the rescue multi battle step by step. Every failure path undoes the earlier steps
     * (discarding actors, releasing ownership, restoring the hidden dialogue actors) and returns
     * false, so the caller schedules a retry.
     */
    private static boolean startRescueBattle(ServerPlayer player, ShadowGrunt3DarkGymEntity centerMember) {
        ShadowSceneActors scene = findShadowSceneActors(player, centerMember);
        // The scene needs Xiao Yao and two side grunts. Their dialogue actors are hidden first so
        // the temporary battle trainers can stand in their place.
        if (scene == null || !StoryTrainerUtils.hideDialogueActorsDuringBattle(player, scene.xiaoYao(), scene.leftMember(), scene.rightMember())) {
            return false;
        }
        // Each temporary trainer spawns at the block of the actor it replaces, turned to the
        // player's yaw, with level hint 56.
        NPCEntity xiaoActor = spawnTemporaryTrainer(player, XIAO_YAO_11_BATTLE_NPC_CLASS_ID,
                scene.xiaoYao().blockPosition(), 56);
        NPCEntity leftActor = spawnTemporaryTrainer(player, SHADOW_GRUNT_3_BATTLE_NPC_CLASS_ID,
                scene.leftMember().blockPosition(), 56);
        NPCEntity rightActor = spawnTemporaryTrainer(player, SHADOW_GRUNT_3_BATTLE_NPC_CLASS_ID,
                scene.rightMember().blockPosition(), 56);
        if (xiaoActor == null || leftActor == null || rightActor == null) {
            if (xiaoActor != null) xiaoActor.discard();
            if (leftActor != null) leftActor.discard();
            if (rightActor != null) rightActor.discard();
            StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
            return false;
        }

        // Stored before ownership is reserved so that cleanupTemporaryActors can discard these
        // actors if the reservation fails.
        TEMPORARY_ACTORS.put(player.getUUID(), new TemporaryBattleActors(xiaoActor, leftActor, rightActor));
        if (!StoryTrainerUtils.reserveTrainers(TRAINER_OWNERS, player, xiaoActor, leftActor, rightActor)) {
            cleanupTemporaryActors(player.getUUID());
            StoryTrainerUtils.releaseTrainers(TRAINER_OWNERS, player.getUUID());
            StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
            return false;
        }
        // Xiao Yao uses her shared chapter seven team. The two grunts get fixed level 56 teams.
        List<Pokemon> xiaoTeam = CIVXiaoYaoTeams.chapterSeven(player);
        List<Pokemon> leftTeam = List.of(
                createPokemon("weezing", 56),
                createPokemon("victreebel", 56),
                createPokemon("meowth", 56)
        );
        List<Pokemon> rightTeam = List.of(
                createPokemon("wobbuffet", 56),
                createPokemon("toxapex", 56),
                createPokemon("bewear", 56)
        );
        NPCPartyStore xiaoParty = StoryTrainerUtils.configureParty(xiaoActor, xiaoTeam, "Dark chapter Xiao Yao partner");
        NPCPartyStore leftParty = StoryTrainerUtils.configureParty(leftActor, leftTeam, "Dark chapter left Shadow member");
        NPCPartyStore rightParty = StoryTrainerUtils.configureParty(rightActor, rightTeam, "Dark chapter right Shadow member");
        if (xiaoParty == null || leftParty == null || rightParty == null) {
            cleanupTemporaryActors(player.getUUID());
            StoryTrainerUtils.releaseTrainers(TRAINER_OWNERS, player.getUUID());
            StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
            return false;
        }

        // The player's party is healed before each attempt, so a rematch starts at full health.
        Cobblemon.INSTANCE.getStorage().getParty(player).heal();
        // Skill level 5 for Xiao Yao and 4 for each grunt. Advanced gimmicks are turned off for
        // all three.
        xiaoActor.setSkill(5);
        leftActor.setSkill(4);
        rightActor.setSkill(4);
        StoryTrainerUtils.applyGimmickRules(xiaoActor, StoryTrainerUtils.GymBattleGimmicks.NO_ADVANCED_GIMMICKS);
        StoryTrainerUtils.applyGimmickRules(leftActor, StoryTrainerUtils.GymBattleGimmicks.NO_ADVANCED_GIMMICKS);
        StoryTrainerUtils.applyGimmickRules(rightActor, StoryTrainerUtils.GymBattleGimmicks.NO_ADVANCED_GIMMICKS);
        if (StoryTrainerUtils.startMultiBattle(
                player,
                3,
                new StoryTrainerUtils.MultiBattleTrainer(xiaoActor, xiaoTeam, "entity.incandescentveritycore.xiao_yao", 56),
                new StoryTrainerUtils.MultiBattleTrainer(leftActor, leftTeam, "entity.incandescentveritycore.shadow_grunt", 56),
                new StoryTrainerUtils.MultiBattleTrainer(rightActor, rightTeam, "entity.incandescentveritycore.shadow_grunt", 56),
                "Shadow hideout multi battle"
        )) {
            return true;
        }

        // Reached only when the multi battle could not start. Besides the rollback, visibility is
        // refreshed so the normal scene actors show again.
        cleanupTemporaryActors(player.getUUID());
        StoryTrainerUtils.releaseTrainers(TRAINER_OWNERS, player.getUUID());
        StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
        CIVQuestEntityVisibility.refresh(player);
        return false;
    }

    /**
     * Leader battle setup. Returning false on an empty team, a missing actor or a failed spawn
     * lets the queue retry after 20 ticks.
     */
    private static boolean startLeaderBattle(ServerPlayer player) {
        List<Pokemon> party = CIVGymLeaderTeams.dark();
        if (party.isEmpty()) {
            return false;
        }
        Entity dialogueActor = findDarkGymLeaderActor(player);
        if (!StoryTrainerUtils.hideDialogueActorsDuringBattle(player, dialogueActor)) {
            return false;
        }
        // TRAINER_OWNERS is passed in so the spawned leader is recorded as owned by this player,
        // which canStartTrainerBattle requires. It spawns at the gym leader position and yaw with
        // level hint 60.
        NPCEntity leader = StoryTrainerUtils.spawnOwnedTemporaryBattleTrainer(
                player,
                DARK_GYM_LEADER_1_NPC_CLASS_ID,
                WorldUtils.darkGymLeader1Gyms,
                WorldUtils.darkGymLeader1GymsYaw,
                60,
                TRAINER_OWNERS
        );
        if (leader == null) {
            StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
            return false;
        }
        Cobblemon.INSTANCE.getStorage().getParty(player).heal();
        // The player is healed and moved to the fixed battle spot facing the spawned leader before
        // the battle starts.
        StoryTrainerUtils.teleportPlayerForBattle(player, DARK_LEADER_PLAYER_BATTLE_POS, leader);
        if (StoryTrainerUtils.startGymLeaderBattle(
                player, leader, party,
                "entity.incandescentveritycore.dark_gym_leader",
                "Dark Gym Leader",
                StoryTrainerUtils.GymBattleGimmicks.Z_MOVES_MEGA_AND_TERA
        )) {
            return true;
        }
        // Battle start failed: the owned temporary leader is discarded and the dialogue actor is
        // shown again.
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
        StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
        return false;
    }

    /**
     * The center grunt is looked up before cleanup. Cleanup runs before the phase check, so
     * temporary actors are removed even when the quest no longer expects this battle.
     */
    private static void finishRescueBattle(ServerPlayer player, NPCEntity trainer, boolean won) {
        ShadowGrunt3DarkGymEntity centerMember = findCenterShadowMember(player);
        cleanupTemporaryActors(player.getUUID());
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
        StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
        CIVQuestEntityVisibility.refresh(player);
        if (!isPhaseActive(player, "battle_shadow")) {
            return;
        }
        if (!won) {
            CIVQuestEntityVisibility.refresh(player);
            if (centerMember != null) {
                // On a loss the phase stays battle_shadow. The loss line is queued only when the
                // admin can be found.
                queueDialogue(player, DialogueTarget.SHADOW_ADMIN, ADMIN_LOSS_DIALOGUE, centerMember);
            }
            return;
        }
        // Reporting the objective completes battle_shadow and moves the quest to rescue_aftermath.
        // isDialogueRelevant has no specific case for the retreat dialogue, so it stays queued
        // while the quest can progress.
        QuestEventManager.notifyCustom(player, RESCUE_BATTLE_OBJECTIVE);
        queueDialogue(player, DialogueTarget.SHADOW_ADMIN, ADMIN_RETREAT_DIALOGUE, centerMember);
    }

    /**
     * When the retreat dialogue ends during rescue_aftermath, the grunts vanish and Xiao Yao's
     * rescued dialogue is queued, even if the player closed the dialogue without picking its
     * choice.
     */
    public static void onDialogueEnded(DialogueEndedEvent event) {
        ServerPlayer player = event.getPlayer();
        if (ADMIN_RETREAT_DIALOGUE.equals(event.getDialogueId()) && isPhaseActive(player, "rescue_aftermath")) {
            retreatShadowMembers(player);
            queueDialogue(player, DialogueTarget.NETHER_XIAO, XIAO_RESCUED_DIALOGUE);
        }
    }

    /**
     * Owned trainers are discarded and actors restored before the phase check. On a win, the
     * objective report moves the quest to claim_badge, and the badge is handed over at once
     * through the one-time helper so it does not depend on finishing the victory dialogue.
     */
    private static void finishLeaderBattle(ServerPlayer player, NPCEntity leader, boolean won) {
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
        StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
        if (!isPhaseActive(player, "battle_leader")) {
            return;
        }
        if (won) {
            CIVAllHardClearTracker.recordFirstVictory(player, CIVAllHardClearTracker.Milestone.DARK_GYM);
            QuestEventManager.notifyCustom(player, DEFEAT_LEADER_OBJECTIVE);
            if (isPhaseActive(player, "claim_badge")) giveDarkBadgeOnce(player);
            queueDialogue(player, DialogueTarget.LEADER, LEADER_VICTORY_DIALOGUE, findDarkGymLeaderActor(player));
        } else {
            queueDialogue(player, DialogueTarget.LEADER, LEADER_PLAYER_LOST_DIALOGUE, findDarkGymLeaderActor(player));
        }
    }

    /**
     * Completes rescue_aftermath before teleporting, so the lab phase is active on arrival.
     */
    private static void returnToResearchInstitute(ServerPlayer player) {
        if (!isPhaseActive(player, "rescue_aftermath")) return;
        complete(player, "rescue_aftermath");
        WorldUtils.teleportToResearchInstitute(player);
    }

    /**
     * Pays 100,000 CobbleDollars and one perfect fossil once, guarded by the persisted flag. The
     * embarrassed dialogue is queued whether or not the payout ran this time.
     */
    private static void claimRescueReward(ServerPlayer player) {
        if (!isPhaseActive(player, "return_lab")) return;
        if (!CIVPlayerDataManager.receivedDarkChapterRescueReward.get(player)) {
            PlayerExtensionKt.earnCobbleDollars(player, BigInteger.valueOf(100_000L), false);
            giveItem(player, PERFECT_FOSSIL, 1);
            CIVPlayerDataManager.receivedDarkChapterRescueReward.markTrue(player);
        }
        queueDialogue(player, DialogueTarget.XIAO_YAO_4, XIAO_EMBARRASSED_DIALOGUE);
    }

    /**
     * Completes return_lab only after the rescue reward flag is set.
     */
    private static void finishLabStory(ServerPlayer player) {
        if (!isPhaseActive(player, "return_lab")) return;
        if (CIVPlayerDataManager.receivedDarkChapterRescueReward.get(player)) complete(player, "return_lab");
    }

    /**
     * Lab chain steps; each one re-checks return_lab so a stale choice after the phase ended does
     * nothing.
     */
    private static void continueLabStoryWithXiao(ServerPlayer player) {
        if (!isPhaseActive(player, "return_lab")) return;
        queueDialogue(player, DialogueTarget.XIAO_YAO_4, XIAO_RETURN_DIALOGUE);
    }

    private static void continueLabStoryWithWarning(ServerPlayer player) {
        if (!isPhaseActive(player, "return_lab")) return;
        queueDialogue(player, DialogueTarget.DOCTOR_3, DOCTOR_WARNING_DIALOGUE);
    }

    private static void continueLabStoryWithTeasing(ServerPlayer player) {
        if (!isPhaseActive(player, "return_lab")) return;
        queueDialogue(player, DialogueTarget.XIAO_YAO_4, XIAO_TEASE_DIALOGUE);
    }

    private static void continueLabStoryWithReward(ServerPlayer player) {
        if (!isPhaseActive(player, "return_lab")) return;
        queueDialogue(player, DialogueTarget.DOCTOR_3, DOCTOR_REWARD_DIALOGUE);
    }

    /**
     * Fresh water and a hyper potion are given once, behind their own flag. The phase is completed
     * each time the guide is finished while talk_guide is active.
     */
    private static void finishGuide(ServerPlayer player) {
        if (!isPhaseActive(player, "talk_guide")) return;
        if (!CIVPlayerDataManager.receivedDarkGymGuideReward.get(player)) {
            giveItem(player, FRESH_WATER, 1);
            giveItem(player, HYPER_POTION, 1);
            CIVPlayerDataManager.receivedDarkGymGuideReward.markTrue(player);
        }
        complete(player, "talk_guide");
    }

    /**
     * Gives the badge through the one-time helper and then completes claim_badge. Because of the
     * flag, a badge already handed out after the battle is not given twice.
     */
    private static void claimDarkBadge(ServerPlayer player) {
        if (!isPhaseActive(player, "claim_badge")) return;
        giveDarkBadgeOnce(player);
        complete(player, "claim_badge");
    }

    /**
     * Gives the badge and the gym seven money once. The received flag is set by the callback
     * passed to runUnlock, so marking happens as part of the level-cap unlock step rather than
     * right after the item is given.
     */
    private static void giveDarkBadgeOnce(ServerPlayer player) {
        if (!CIVPlayerDataManager.receivedDarkGymRewards.get(player)) {
            giveItem(player, DARK_BADGE, 1);
            CIVGymMoneyRewards.grant(player, 7);
            CIVLevelCapUnlockNotifier.runUnlock(player,
                    () -> CIVPlayerDataManager.receivedDarkGymRewards.markTrue(player));
        }
    }

    /**
     * Gives the badge rewards to players in claim_badge, or with the quest finished, whose reward
     * flag is still false.
     */
    public static void reconcilePendingLeaderRewards(ServerPlayer player) {
        if (isPhaseActive(player, "claim_badge") || ArcQuestPlayerManager.getOrCreate(player).isQuestCompleted(DARK_GYM_CHAPTER_QUEST)) {
            giveDarkBadgeOnce(player);
        }
    }

    /**
     * The objective is reported before the teleport, completing return_to_lapilaz and so the
     * quest.
     */
    private static void returnToLapilaz(ServerPlayer player) {
        if (!isPhaseActive(player, "return_to_lapilaz")) return;
        QuestEventManager.notifyCustom(player, RETURN_LAPILAZ_OBJECTIVE);
        WorldUtils.teleportToLapilazCity(player);
    }

    /**
     * State machine for one queued dialogue. It checks relevance, waits for the player to be free,
     * resolves or searches the target, focuses the camera, waits while the target is in battle,
     * counts down, and then starts the dialogue or schedules a retry.
     */
    private static void tickPendingDialogue(ServerPlayer player) {
        UUID playerId = player.getUUID();
        PendingDialogue pending = PENDING_DIALOGUES.get(playerId);
        if (pending == null) {
            return;
        }
        // Relevance is checked before the busy check, so entries whose phase has passed are
        // dropped even while the player is occupied.
        if (!isDialogueRelevant(player, pending.dialogueId())) {
            PENDING_DIALOGUES.remove(playerId, pending);
            return;
        }
        if (DialogueSessionManager.INSTANCE.isInDialogue(player)
                || BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
            return;
        }
        // The stored UUID is tried first. If that entity is gone or has the wrong type, a fresh
        // search by target kind is made.
        Entity entity = pending.entityId() == null
                ? null
                : resolveDialogueTarget(player, pending.entityId(), pending.target());
        if (entity == null) {
            entity = findDialogueTarget(player, pending.target());
        }
        // With no target found, the entry stays unfocused and the search repeats on the next tick.
        if (entity == null) {
            PENDING_DIALOGUES.replace(playerId, pending, pending.awaitTarget());
            return;
        }
        // The countdown starts only after the camera has been pointed at the entity actually used;
        // a changed target restarts it at 28.
        if (!pending.focused() || !entity.getUUID().equals(pending.entityId())) {
            focus(player, entity);
            PENDING_DIALOGUES.replace(playerId, pending, pending.focus(entity.getUUID()));
            return;
        }
        // A target NPC still in a battle holds the countdown where it is.
        if (entity instanceof NPCEntity npc && !npc.getBattleIds().isEmpty()) {
            return;
        }
        // Example: after focusing at 28, twenty-seven ticks bring it to 1, and the next run starts
        // the dialogue.
        if (pending.remainingTicks() > 1) {
            PENDING_DIALOGUES.replace(playerId, pending, pending.tick());
            return;
        }
        // A failed start, for example when the tree id is not registered, retries after 20 ticks.
        if (startDialogue(player, entity, pending.dialogueId())) {
            PENDING_DIALOGUES.remove(playerId, pending);
        } else {
            PENDING_DIALOGUES.replace(playerId, pending, pending.retry());
        }
    }

    /**
     * Maps each dialogue to the phase it belongs to. The leader victory line is tied to
     * claim_badge because the win has already advanced the quest. Dialogues not listed, such as
     * the admin retreat, stay valid while the quest can progress.
     */
    private static boolean isDialogueRelevant(ServerPlayer player, String dialogueId) {
        if (XIAO_BATTLE_CALL_DIALOGUE.equals(dialogueId)) return isPhaseActive(player, "confront_admin");
        if (ADMIN_LOSS_DIALOGUE.equals(dialogueId)) return isPhaseActive(player, "battle_shadow");
        if (LEADER_PLAYER_LOST_DIALOGUE.equals(dialogueId)) return isPhaseActive(player, "battle_leader");
        if (LEADER_VICTORY_DIALOGUE.equals(dialogueId)) return isPhaseActive(player, "claim_badge");
        if (XIAO_RETURN_DIALOGUE.equals(dialogueId) || DOCTOR_WARNING_DIALOGUE.equals(dialogueId)
                || XIAO_TEASE_DIALOGUE.equals(dialogueId) || DOCTOR_REWARD_DIALOGUE.equals(dialogueId)
                || XIAO_EMBARRASSED_DIALOGUE.equals(dialogueId)) return isPhaseActive(player, "return_lab");
        if (XIAO_SCREAM_DIALOGUE.equals(dialogueId)) return isPhaseActive(player, "find_hideout");
        if (XIAO_RESCUED_DIALOGUE.equals(dialogueId)) return isPhaseActive(player, "rescue_aftermath");
        return CIVQuestTracking.canProgress(player, DARK_GYM_CHAPTER_QUEST);
    }

    /**
     * Fresh lookup by role: the professor and Xiao Yao near their institute positions, Nether Xiao
     * Yao within 64 blocks, the center grunt, or the leader actor within 48 blocks.
     */
    private static Entity findDialogueTarget(ServerPlayer player, DialogueTarget target) {
        return switch (target) {
            case DOCTOR_3 -> findStoryEntity(player, ProfGarlania3Entity.class, WorldUtils.profGarlania3ResearchInstitute);
            case XIAO_YAO_4 -> findStoryEntity(player, XiaoYao4Entity.class, WorldUtils.xiaoYao4ResearchInstitute);
            case NETHER_XIAO -> findNearbyXiao(player, 64.0);
            case SHADOW_ADMIN -> findCenterShadowMember(player);
            case LEADER -> findDarkGymLeaderActor(player);
        };
    }

    /**
     * Reuses a stored UUID only if it still names a living entity of the type expected for the
     * target, in the player's current level.
     */
    private static Entity resolveDialogueTarget(ServerPlayer player, UUID id, DialogueTarget target) {
        Entity entity = player.serverLevel().getEntity(id);
        if (entity == null || !entity.isAlive()) return null;
        return switch (target) {
            case DOCTOR_3 -> entity instanceof ProfGarlania3Entity ? entity : null;
            case XIAO_YAO_4 -> entity instanceof XiaoYao4Entity ? entity : null;
            case NETHER_XIAO -> entity instanceof XiaoYao11DarkGymEntity ? entity : null;
            case SHADOW_ADMIN -> entity instanceof ShadowGrunt3DarkGymEntity ? entity : null;
            case LEADER -> entity instanceof AbstractStoryDialogueActorEntity actor
                    && actor.getRole() == StoryDialogueActorRole.DARK_LEADER ? actor : null;
        };
    }

    /**
     * Only searches in the research institute dimension, inside a 24 by 16 by 24 box centred on
     * the given block, and returns the living entity nearest that centre.
     */
    private static <T extends Entity> T findStoryEntity(ServerPlayer player, Class<T> type, BlockPos position) {
        if (!CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY.equals(player.level().dimension())) return null;
        Vec3 center = position.getCenter();
        return player.serverLevel().getEntitiesOfClass(type, AABB.ofSize(center, 24.0, 16.0, 24.0), Entity::isAlive)
                .stream().min(Comparator.comparingDouble(entity -> entity.position().distanceToSqr(center))).orElse(null);
    }

    /**
     * Leaving both trigger states clears the attempt record, so coming back into a trigger phase
     * allows the automatic dialogue again.
     */
    private static void tickAutomaticXiaoDialogue(ServerPlayer player) {
        if (isPhaseActive(player, "find_hideout")) {
            // The scream fires within 16 blocks of Xiao Yao. The rescued line needs the grunts to
            // have retreated and uses a 32 block radius.
            tryAutomaticXiaoDialogue(player, 16.0, XIAO_SCREAM_DIALOGUE);
        } else if (isPhaseActive(player, "rescue_aftermath") && CIVPlayerDataManager.darkShadowMembersRetreated.get(player)) {
            tryAutomaticXiaoDialogue(player, 32.0, XIAO_RESCUED_DIALOGUE);
        } else {
            AUTO_XIAO_DIALOGUE_ATTEMPTS.remove(player.getUUID());
        }
    }

    /**
     * Going out of range clears the attempt record and drops a queued copy of the same dialogue,
     * so walking away cancels it and coming back re-queues it. Example: in find_hideout, a player
     * at 20 blocks loses the queued scream, and at 15 blocks it is queued again.
     */
    private static void tryAutomaticXiaoDialogue(ServerPlayer player, double radius, String dialogueId) {
        UUID playerId = player.getUUID();
        XiaoYao11DarkGymEntity xiao = findNearbyXiao(player, radius);
        if (!StoryDialogueTriggerUtils.canAutoTrigger(player, xiao, radius)) {
            AUTO_XIAO_DIALOGUE_ATTEMPTS.remove(playerId, dialogueId);
            PendingDialogue pending = PENDING_DIALOGUES.get(playerId);
            if (pending != null && dialogueId.equals(pending.dialogueId())) {
                PENDING_DIALOGUES.remove(playerId, pending);
            }
            return;
        }
        // Queues only when nothing else is running or queued and this dialogue was not already
        // queued during the current stay in range.
        if (!isBusy(player) && !dialogueId.equals(AUTO_XIAO_DIALOGUE_ATTEMPTS.get(playerId))) {
            AUTO_XIAO_DIALOGUE_ATTEMPTS.put(playerId, dialogueId);
            queueDialogue(player, DialogueTarget.NETHER_XIAO, dialogueId, xiao);
        }
    }

    /**
     * Looks the target up now. When none is found, the entry waits and tickPendingDialogue keeps
     * searching.
     */
    private static void queueDialogue(ServerPlayer player, DialogueTarget target, String dialogueId) {
        queueDialogue(player, target, dialogueId, findDialogueTarget(player, target));
    }

    /**
     * With an entity found, the camera is focused now and the entry is stored as focused with a 28
     * tick countdown, skipping the separate focusing step in the tick.
     */
    private static void queueDialogue(ServerPlayer player, DialogueTarget target, String dialogueId, Entity entity) {
        if (entity == null) {
            PENDING_DIALOGUES.put(player.getUUID(), PendingDialogue.awaiting(target, dialogueId));
            return;
        }
        focus(player, entity);
        PENDING_DIALOGUES.put(player.getUUID(), new PendingDialogue(
                target,
                entity.getUUID(),
                dialogueId,
                CAMERA_DELAY_TICKS,
                true
        ));
    }

    /**
     * The box inflated by the radius only narrows the search. The squared-distance filter makes
     * the area a sphere; for example, at radius 16 an entity at the box corner, about 27.7 blocks
     * away, is excluded. The nearest match wins.
     */
    private static XiaoYao11DarkGymEntity findNearbyXiao(ServerPlayer player, double radius) {
        return player.serverLevel().getEntitiesOfClass(
                        XiaoYao11DarkGymEntity.class,
                        player.getBoundingBox().inflate(radius),
                        entity -> entity.isAlive() && entity.distanceToSqr(player) <= radius * radius
                ).stream()
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
    }

    // The admin is the Shadow member standing farthest from Xiao Yao
    private static ShadowGrunt3DarkGymEntity findCenterShadowMember(ServerPlayer player) {
        // Without Xiao Yao within 64 blocks no admin can be picked. Candidate grunts come from a
        // 64 block box around the player.
        XiaoYao11DarkGymEntity xiaoYao = findNearbyXiao(player, 64.0);
        if (xiaoYao == null) {
            return null;
        }
        return findNearbyShadowMembers(player).stream()
                .max(Comparator.comparingDouble(xiaoYao::distanceToSqr))
                .orElse(null);
    }

    /**
     * Living scene grunts within 64 blocks of the player in each axis.
     */
    private static List<ShadowGrunt3DarkGymEntity> findNearbyShadowMembers(ServerPlayer player) {
        return player.serverLevel().getEntitiesOfClass(
                ShadowGrunt3DarkGymEntity.class,
                player.getBoundingBox().inflate(64.0),
                Entity::isAlive
        );
    }

    /**
     * Picks the left and right grunts for the battle. Returns null without Xiao Yao or without at
     * least one grunt other than the center one; with a single other grunt, left and right are the
     * same entity.
     */
    private static ShadowSceneActors findShadowSceneActors(ServerPlayer player, ShadowGrunt3DarkGymEntity centerMember) {
        XiaoYao11DarkGymEntity xiaoYao = findNearbyXiao(player, 64.0);
        if (xiaoYao == null) {
            return null;
        }
        // Forward vector from Xiao Yao to the admin, in the horizontal plane only.
        double forwardX = centerMember.getX() - xiaoYao.getX();
        double forwardZ = centerMember.getZ() - xiaoYao.getZ();
        // Sort the other members by which side of the Xiao Yao -> admin line they stand on
        List<ShadowGrunt3DarkGymEntity> sideMembers = findNearbyShadowMembers(player).stream()
                .filter(member -> !member.getUUID().equals(centerMember.getUUID()))
                .sorted(Comparator.comparingDouble(member -> forwardX * (member.getZ() - xiaoYao.getZ())
                        - forwardZ * (member.getX() - xiaoYao.getX())))
                .toList();
        if (sideMembers.isEmpty()) {
            return null;
        }
        return new ShadowSceneActors(
                xiaoYao,
                centerMember,
                sideMembers.getFirst(),
                sideMembers.getLast()
        );
    }

    /**
     * Leader dialogue actor within 48 blocks, used both as dialogue target and battle focus.
     */
    private static AbstractStoryDialogueActorEntity findDarkGymLeaderActor(ServerPlayer player) {
        return StoryDialogueActorUtils.find(player, StoryDialogueActorRole.DARK_LEADER, 48.0);
    }

    /**
     * For RESCUE the stored entity must be a scene grunt; otherwise it must be a story actor with
     * the dark leader role. Anything else yields null and forces a fresh search.
     */
    private static Entity resolveBattleFocus(ServerPlayer player, UUID entityId, BattleKind kind) {
        if (entityId == null) {
            return null;
        }
        Entity entity = player.serverLevel().getEntity(entityId);
        if (kind == BattleKind.RESCUE) {
            return entity instanceof ShadowGrunt3DarkGymEntity ? entity : null;
        }
        return entity instanceof AbstractStoryDialogueActorEntity actor && actor.getRole() == StoryDialogueActorRole.DARK_LEADER
                ? entity
                : null;
    }

    /**
     * Checks the leader first and then the rescue grunt class. The Xiao Yao partner is not looked
     * for, because every rescue battle also contains owned grunts. A trainer missing from
     * TRAINER_OWNERS makes the battle count as not this chapter's.
     */
    private static NPCEntity findOwnedTrainer(PokemonBattle battle) {
        NPCEntity leader = StoryTrainerUtils.findNpcTrainer(battle.getActors(), CIVDarkGymChapterSetup::isDarkGymLeader);
        if (leader != null && TRAINER_OWNERS.containsKey(leader.getUUID())) {
            return leader;
        }
        NPCEntity shadowMember = StoryTrainerUtils.findNpcTrainer(
                battle.getActors(),
                npc -> StoryTrainerUtils.matchesClass(npc, SHADOW_GRUNT_3_BATTLE_NPC_CLASS_ID)
        );
        return shadowMember != null && TRAINER_OWNERS.containsKey(shadowMember.getUUID()) ? shadowMember : null;
    }

    /**
     * Logs and returns null when the NPC class id is not registered, which makes startRescueBattle
     * roll back.
     */
    private static NPCEntity spawnTemporaryTrainer(ServerPlayer player, ResourceLocation classId, BlockPos pos, int levelHint) {
        var npcClass = NPCClasses.getByIdentifier(classId);
        if (npcClass == null) {
            CIVCoreMod.LOGGER.error("[DarkGym] Missing temporary battle NPC class: {}", classId);
            return null;
        }
        return StoryTrainerUtils.spawnTemporaryBattleTrainer(player, npcClass, pos, player.getYRot(), levelHint);
    }

    private static Pokemon createPokemon(String speciesPath, int level) {
        return CIVStoryTrainerTeams.create(speciesPath, level);
    }

    /**
     * Removing the entry first makes a second call a no-op. Actors that are already dead are
     * skipped instead of being discarded again.
     */
    private static void cleanupTemporaryActors(UUID playerId) {
        TemporaryBattleActors actors = TEMPORARY_ACTORS.remove(playerId);
        if (actors == null) return;
        if (actors.xiaoYao().isAlive()) actors.xiaoYao().discard();
        if (actors.leftShadowMember().isAlive()) actors.leftShadowMember().discard();
        if (actors.rightShadowMember().isAlive()) actors.rightShadowMember().discard();
    }

    /**
     * Sends 40 large smoke particles one block above the centre, spread 2, 1.2 and 2 blocks with
     * speed 0.08, plus a fire extinguish sound at pitch 0.8 audible to nearby players.
     */
    private static void playEscapeSmoke(ServerPlayer player, Vec3 center) {
        player.serverLevel().sendParticles(ParticleTypes.LARGE_SMOKE, center.x, center.y + 1.0, center.z, 40, 2.0, 1.2, 2.0, 0.08);
        player.serverLevel().playSound(null, BlockPos.containing(center), SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 1.0f, 0.8f);
    }

    /**
     * One-time per player. The retreat flag and the hidden grunt display flag are persisted, and
     * the visibility refresh is what actually removes the grunts. The smoke plays at the admin or,
     * without one, at the player.
     */
    private static void retreatShadowMembers(ServerPlayer player) {
        if (CIVPlayerDataManager.darkShadowMembersRetreated.get(player)) return;
        ShadowGrunt3DarkGymEntity centerMember = findCenterShadowMember(player);
        Vec3 escapeCenter = centerMember == null ? player.position() : centerMember.position();
        CIVPlayerDataManager.darkShadowMembersRetreated.markTrue(player);
        CIVPlayerDataManager.displayShadowGrunt3DarkGymNether.markFalse(player);
        playEscapeSmoke(player, escapeCenter);
        CIVQuestEntityVisibility.refresh(player);
    }

    /**
     * The item registry returns air for unknown ids, which is logged and skipped. Items that do
     * not fit in the inventory are dropped at the player.
     */
    private static void giveItem(ServerPlayer player, ResourceLocation id, int count) {
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == Items.AIR) {
            CIVCoreMod.LOGGER.error("[DarkGym] Reward item is unavailable: {}", id);
            return;
        }
        ItemStack stack = new ItemStack(item, count);
        if (!player.addItem(stack)) player.drop(stack, false);
    }

    /**
     * Starts a session with no NPC attached, used for the phone trace spoken by the player.
     */
    private static boolean startStandaloneDialogue(ServerPlayer player, String dialogueId) {
        DialogueTree tree = ArcQuestAPI.getDialogueTree(dialogueId);
        return tree != null && DialogueSessionManager.INSTANCE.startDialogue(player, tree) != null;
    }

    /**
     * The tree lookup only confirms the id exists; the session is then started by id with the
     * entity and an empty context.
     */
    private static boolean startDialogue(ServerPlayer player, Entity entity, String dialogueId) {
        DialogueTree tree = ArcQuestAPI.getDialogueTree(dialogueId);
        return tree != null && DialogueSessionManager.INSTANCE.startDialogue(player, entity, dialogueId, new DialogueContext()) != null;
    }

    /**
     * A player counts as busy in a dialogue, in a battle, or with a queued battle or dialogue.
     * This keeps the phone trace and automatic Xiao Yao triggers from stacking on top of other
     * scenes.
     */
    private static boolean isBusy(ServerPlayer player) {
        return DialogueSessionManager.INSTANCE.isInDialogue(player)
                || BattleRegistry.getBattleByParticipatingPlayer(player) != null
                || PENDING_BATTLES.containsKey(player.getUUID())
                || PENDING_DIALOGUES.containsKey(player.getUUID());
    }

    private static void focus(ServerPlayer player, Entity entity) {
        PacketDistributor.sendToPlayer(player, new StoryCameraFocusPacket(entity.getId(), 24));
    }

    /**
     * Guarded by the phase check, so a repeated or late choice click cannot force a phase that is
     * not current.
     */
    private static void complete(ServerPlayer player, String phase) {
        if (isPhaseActive(player, phase)) {
            QuestProgressHandler.forceCompletePhase(player, DARK_GYM_CHAPTER_QUEST, phase);
        }
    }

    /**
     * False when CIVQuestTracking says the quest cannot progress, even if runtime data shows the
     * phase as active. Every runtime gate in this class goes through this check.
     */
    public static boolean isPhaseActive(ServerPlayer player, String phase) {
        if (!CIVQuestTracking.canProgress(player, DARK_GYM_CHAPTER_QUEST)) {
            return false;
        }
        QuestRuntimeData quest = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(DARK_GYM_CHAPTER_QUEST);
        return quest != null && quest.isPhaseActive(phase);
    }

    /**
     * Builds a phase whose name, description and objective keys share the dark gym text prefix.
     * Its history image is named after the phase id, and its single custom objective needs one
     * completion.
     */
    private static PhaseBuilder phase(String id, String textPath, ResourceLocation objective) {
        return PhaseBuilder.create(id)
                .displayName(QuestText.translatable("quest.incandescentveritycore.dark_gym." + textPath + ".name"))
                .description(QuestText.translatable("quest.incandescentveritycore.dark_gym." + textPath + ".description"))
                .historyImage(historyImage(id))
                .objective(ObjectiveBuilder.custom(objective, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.dark_gym." + textPath + ".objective")));
    }

    /**
     * Also passed to addQuestPhases, so the minion phases get images from the same folder.
     */
    private static ResourceLocation historyImage(String phaseId) {
        return resource("textures/quest/history_image/main/chapter8_dark_gym/" + phaseId + ".png");
    }

    private static MarkSpec researchMarker(String path, BlockPos pos) {
        return marker(path, CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY, pos);
    }

    private static MarkSpec gymMarker(String path, BlockPos pos) {
        return marker(path, CIVDimensions.GYMS_LEVEL_KEY, pos);
    }

    /**
     * The marker is placed two blocks above the given block, in the given dimension.
     */
    private static MarkSpec marker(String path, ResourceKey<Level> dimension, BlockPos pos) {
        return MarkSpec.of(
                "marker.incandescentveritycore.dark_gym." + path,
                new MarkableObject.DimensionPos(dimension, pos.getX(), pos.getY() + 2, pos.getZ())
        );
    }

    /**
     * All dark gym dialogue lines share this translation prefix. The args fill placeholders such
     * as the player's name.
     */
    private static DialogueText tr(String path, DialogueText.DialogueArg... args) {
        return DialogueText.translatable("dialogue.incandescentveritycore.dark_gym." + path, args);
    }

    private static DialogueText narrator() {
        return DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574");
    }

    private static DialogueText xiaoSpeaker() {
        return DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca");
    }

    private static DialogueText professorSpeaker() {
        return DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085");
    }

    // 200 ms per CJK ideograph, at least one second
    private static int delayFor(String text) {
        // Counts code points from U+3400 to U+9FFF. Full-width punctuation and Latin letters fall
        // outside that range and add no time.
        long chineseCharacters = text.codePoints()
                .filter(codePoint -> codePoint >= 0x3400 && codePoint <= 0x9FFF)
                .count();
        // Example: 30 ideographs give 6000; 3 ideographs give 600, raised to the 1000 floor.
        return (int) Math.max(1000, chineseCharacters * 200);
    }

    private static String dialogueId(String path) {
        // Line ids go under dialogue/dark_chapter/, so ids from this chapter do not collide with
        // other chapters' lines.
        return id("dialogue/dark_chapter/" + path);
    }

    private static ResourceLocation resource(String path) {
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore", path);
    }

    private static String id(String path) {
        // Namespaced string id used for quest and dialogue tree ids, which are plain strings.
        return "incandescentveritycore:" + path;
    }

    /**
     * Chooses which phase, which target lookup and which start routine a queued battle uses.
     */
    private enum BattleKind {
        RESCUE,
        LEADER
    }

    /**
     * Chooses how a queued dialogue's target is searched for and type-checked.
     */
    private enum DialogueTarget {
        DOCTOR_3,
        XIAO_YAO_4,
        NETHER_XIAO,
        SHADOW_ADMIN,
        LEADER
    }

    /**
     * Immutable queue entry. Updates build a new record, and the map's replace(key, old, new) only
     * succeeds if the entry was not swapped in the meantime.
     */
    private record PendingBattle(
            BattleKind kind,
            UUID entityId,
            int remainingTicks,
            boolean focused
    ) {
        /**
         * Counts down by one, or goes back to the full camera delay at 1, so a busy trainer keeps
         * the countdown cycling.
         */
        private PendingBattle tickOrRetry() {
            return new PendingBattle(kind, entityId, remainingTicks > 1 ? remainingTicks - 1 : CAMERA_DELAY_TICKS, focused);
        }

        /**
         * After a failed start, waits 20 ticks and keeps the entry marked as focused so the camera
         * is not refocused.
         */
        private PendingBattle retry() {
            return new PendingBattle(kind, entityId, 20, true);
        }
    }

    /**
     * Scene roles used to place the temporary battle trainers.
     */
    private record ShadowSceneActors(
            XiaoYao11DarkGymEntity xiaoYao,
            ShadowGrunt3DarkGymEntity centerMember,
            ShadowGrunt3DarkGymEntity leftMember,
            ShadowGrunt3DarkGymEntity rightMember
    ) {
    }

    /**
     * Immutable dialogue queue entry. entityId is null while the target is being searched for.
     */
    private record PendingDialogue(
            DialogueTarget target,
            UUID entityId,
            String dialogueId,
            int remainingTicks,
            boolean focused
    ) {
        /**
         * Unfocused entry with no target. Its count of 10 does not advance until a target is found
         * and focused.
         */
        private static PendingDialogue awaiting(DialogueTarget target, String dialogueId) {
            return new PendingDialogue(target, null, dialogueId, 10, false);
        }

        private PendingDialogue awaitTarget() {
            return new PendingDialogue(target, null, dialogueId, 10, false);
        }

        /**
         * Restarts the countdown at the camera delay for the newly focused entity.
         */
        private PendingDialogue focus(UUID entityId) {
            return new PendingDialogue(target, entityId, dialogueId, CAMERA_DELAY_TICKS, true);
        }

        private PendingDialogue tick() {
            return new PendingDialogue(target, entityId, dialogueId, remainingTicks - 1, focused);
        }

        /**
         * Keeps the target and focus state and waits 20 ticks before the next start attempt.
         */
        private PendingDialogue retry() {
            return new PendingDialogue(target, entityId, dialogueId, 20, focused);
        }
    }

    /**
     * The three spawned rescue trainers, kept together so they can be discarded as a unit.
     */
    private record TemporaryBattleActors(
            NPCEntity xiaoYao,
            NPCEntity leftShadowMember,
            NPCEntity rightShadowMember
    ) {
    }
}
