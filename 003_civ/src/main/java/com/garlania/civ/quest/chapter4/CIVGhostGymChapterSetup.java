/*
 * Registers a chapter quest built around a ghost-type gym, along with its dialogue trees. It picks
 * which tree each chapter NPC opens from the player's active quest phase, and it stages the
 * chapter's scripted trainer battles. Dialogue choice events and onDialogueEnded move phases
 * forward and push follow-up work into two per-player queues, PENDING_DIALOGUES and
 * PENDING_BATTLES. tickPlayer drains those queues: it waits until the player is out of dialogue
 * and battle, aims the client camera at the target entity, counts down, then starts the dialogue
 * or battle. Battles use temporary NPC trainers recorded in TRAINER_OWNERS, which the victory and
 * flee handlers consult to confirm the battle is this player's before advancing the quest.
 */
package com.garlania.civ.quest.chapter4;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.events.battles.BattleFledEvent;
import com.cobblemon.mod.common.api.events.battles.BattleStartedEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.storage.party.NPCPartyStore;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.player.CIVAllHardClearTracker;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.AbstractStoryDialogueActorEntity;
import com.garlania.civ.entity.CIVEntities;
import com.garlania.civ.entity.GhostGymGuide1Entity;
import com.garlania.civ.entity.StoryDialogueActorRole;
import com.garlania.civ.guide.CIVGuideUnlocks;
import com.garlania.civ.integration.rct.CIVLevelCapService;
import com.garlania.civ.integration.rct.CIVLevelCapUnlockNotifier;
import com.garlania.civ.network.StoryCameraFocusPacket;
import com.garlania.civ.quest.CIVGymMoneyRewards;
import com.garlania.civ.quest.CIVQuestBuilder;
import com.garlania.civ.quest.CIVQuestEntityVisibility;
import com.garlania.civ.quest.CIVQuestRewards;
import com.garlania.civ.quest.CIVQuestTracking;
import com.garlania.civ.quest.chapter3.CIVGrassGymChapterSetup;
import com.garlania.civ.quest.gym.CIVDifficultyDialogue;
import com.garlania.civ.quest.gym.CIVGymMinionSetup;
import com.garlania.civ.util.StoryDialogueActorUtils;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.util.cobblemon.CIVGymLeaderTeams;
import com.garlania.civ.util.cobblemon.CIVStoryTrainerTeams;
import com.garlania.civ.util.cobblemon.CobblemonPokemonUtils;
import com.garlania.civ.util.cobblemon.StoryTrainerUtils;
import com.garlania.civ.worldgen.CIVDimensions;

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
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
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
import org.arcadia.arc_quest.quest.builder.QuestBuilder;
import org.arcadia.arc_quest.quest.data.QuestRuntimeData;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.quest.tracking.QuestEventManager;
import org.arcadia.arc_quest.questmarker.api.MarkSpec;
import org.arcadia.arc_quest.questmarker.api.MarkableObject;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

public final class CIVGhostGymChapterSetup {
    public static final String CHAPTER_DISPLAY_NAME = "幽晶之章";
    public static final String GHOST_GYM_LEADER_DISPLAY_NAME = "幽灵系道馆主：大村";

    /**
     * Kept as a namespaced string because the quest API calls here take string ids. Quest
     * acceptance, phase checks and forced phase completions all key on it.
     */
    public static final String GHOST_GYM_CHAPTER_QUEST = id("chapter4_ghost_gym");
    /**
     * NPC class ids that hasNpcClass matches to recognize chapter trainers. spawnTemporaryTrainer
     * uses them to create the battle copies of the cave leader, the two shadow admins and the gym
     * leader.
     */
    public static final ResourceLocation GHOST_GYM_LEADER_1_LAPILAZ_NPC_CLASS_ID = resource("ghost_gym_leader_1_lapilaz_city");
    public static final ResourceLocation SHADOW_ADMIN_1_LAPILAZ_NPC_CLASS_ID = resource("shadow_admin_1_lapilaz_city");
    public static final ResourceLocation SHADOW_ADMIN_2_LAPILAZ_NPC_CLASS_ID = resource("shadow_admin_2_lapilaz_city");
    public static final ResourceLocation GHOST_GYM_LEADER_2_GYMS_NPC_CLASS_ID = resource("ghost_gym_leader_2_gyms");

    /**
     * The four guide trees. getGuideDialogueId picks one of them, and the after-badge tree takes
     * precedence over any phase.
     */
    public static final String GUIDE_MISSING_DIALOGUE = id("ghost_gym_guide_missing");
    public static final String GUIDE_CHALLENGE_DIALOGUE = id("ghost_gym_guide_challenge");
    public static final String GUIDE_REPEAT_DIALOGUE = id("ghost_gym_guide_repeat");
    public static final String GUIDE_AFTER_BADGE_DIALOGUE = id("ghost_gym_guide_after_badge");
    /**
     * Trees for the cave scene in Lapilaz. Several are chained by onDialogueEnded or queued by
     * finishBattle rather than opened by the player, and isDialogueRelevant gates the queued ones
     * by phase.
     */
    public static final String CAVE_LEADER_INTRO_DIALOGUE = id("ghost_cave_leader_intro");
    public static final String CAVE_LEADER_REMATCH_DIALOGUE = id("ghost_cave_leader_rematch");
    public static final String SHADOW_BATTLE_LOSS_DIALOGUE = id("ghost_shadow_battle_loss");
    public static final String SHADOW_RETREAT_DIALOGUE = id("ghost_shadow_retreat");
    public static final String CAVE_LEADER_AFTER_SHADOW_DIALOGUE = id("ghost_cave_after_shadow");
    public static final String CRYSTAL_ONIX_GRATITUDE_DIALOGUE = id("crystal_onix_gratitude");
    public static final String CAVE_LEADER_REWARD_DIALOGUE = id("ghost_cave_reward");
    /**
     * Gym leader trees chosen by getGymLeaderDialogueId. The loss and victory trees are also
     * queued by finishBattle after a battle ends.
     */
    public static final String GYM_LEADER_INTRO_DIALOGUE = id("ghost_gym_leader_intro");
    public static final String GYM_LEADER_REMATCH_DIALOGUE = id("ghost_gym_leader_rematch");
    public static final String GYM_LEADER_LOSS_DIALOGUE = id("ghost_gym_leader_loss");
    public static final String GYM_LEADER_VICTORY_DIALOGUE = id("ghost_gym_leader_victory");
    public static final String GYM_LEADER_RETURN_DIALOGUE = id("ghost_gym_leader_return");
    public static final String GYM_LEADER_AFTER_BADGE_DIALOGUE = id("ghost_gym_leader_after_badge");

    /**
     * Custom objectives completed with QuestEventManager.notifyCustom. completeEnterGyms handles
     * the first two and finishBattle the last two.
     */
    public static final ResourceLocation ENTER_GYMS_OBJECTIVE = resource("enter_gyms_for_ghost_challenge");
    public static final ResourceLocation RETURN_TO_GYMS_OBJECTIVE = resource("return_to_gyms_for_ghost_challenge");
    public static final ResourceLocation DEFEAT_SHADOW_ADMINS_OBJECTIVE = resource("defeat_shadow_admins_at_mega_cave");
    public static final ResourceLocation DEFEAT_GHOST_LEADER_OBJECTIVE = resource("defeat_ghost_gym_leader");

    /**
     * Of these, only RETURN_TO_LAPILAZ_OBJECTIVE and LEAVE_GYMS_OBJECTIVE are notified in this
     * class. The phases owning the other six end through QuestProgressHandler.forceCompletePhase
     * from dialogue choice events.
     */
    private static final ResourceLocation HEAR_MISSING_GUIDE_OBJECTIVE = resource("hear_missing_ghost_leader_guide");
    private static final ResourceLocation FIND_MEGA_CAVE_OBJECTIVE = resource("find_mega_stone_cave");
    private static final ResourceLocation FINISH_CAVE_AFTERMATH_OBJECTIVE = resource("finish_crystal_onix_aftermath");
    private static final ResourceLocation HEAR_GHOST_GUIDE_OBJECTIVE = resource("hear_ghost_gym_guide");
    private static final ResourceLocation ACCEPT_GHOST_CHALLENGE_OBJECTIVE = resource("accept_ghost_gym_challenge");
    private static final ResourceLocation CLAIM_GHOST_REWARD_OBJECTIVE = resource("claim_ghost_gym_reward");
    private static final ResourceLocation RETURN_TO_LAPILAZ_OBJECTIVE = resource("return_to_lapilaz_with_ghost_leader");
    private static final ResourceLocation LEAVE_GYMS_OBJECTIVE = resource("leave_ghost_gym_for_lapilaz");

    /**
     * Splash image shown when the talk_missing_guide phase starts, not when the quest is accepted.
     */
    private static final ResourceLocation CHAPTER_SPLASH = ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "textures/quest/splash/ghost_gym.png");

    /**
     * Holds one queued dialogue per player, keyed by player UUID, and a new queueDialogue call
     * replaces whatever was waiting. Ticks update entries with conditional replace and remove, so
     * a tick only overwrites the exact entry it read.
     */
    private static final Map<UUID, PendingDialogue> PENDING_DIALOGUES = new ConcurrentHashMap<>();
    /**
     * Holds one queued battle per player, with the same replace-on-queue rule. An entry is dropped
     * once its battle phase is no longer active.
     */
    private static final Map<UUID, PendingBattle> PENDING_BATTLES = new ConcurrentHashMap<>();
    /**
     * Maps each temporary battle trainer's entity UUID to the UUID of the player it was spawned
     * for. spawnOwnedTemporaryBattleTrainer fills it and clearTrainerOwners empties a player's
     * share. The battle handlers reject any battle whose chapter trainer is not owned by the
     * battling player.
     */
    private static final Map<UUID, UUID> TRAINER_OWNERS = new ConcurrentHashMap<>();
    /**
     * Countdown, in calls to tickPlayer, between aiming the camera at a target and starting the
     * queued dialogue or battle. Every focus() transition resets the countdown to this value.
     */
    private static final int CAMERA_DELAY_TICKS = 28;
    /**
     * Fixed spots the player is teleported to before the shadow multi battle and the gym leader
     * battle. Each is passed together with the spawned leader trainer.
     */
    private static final BlockPos SHADOW_MULTI_PLAYER_BATTLE_POS = new BlockPos(-119, 7, -134);
    private static final BlockPos GHOST_LEADER_PLAYER_BATTLE_POS = new BlockPos(-195, 67, 25);

    private CIVGhostGymChapterSetup() {
    }

    /**
     * Builds the guide, cave and gym leader dialogue groups first, then declares the quest whose
     * choice events call back into this class.
     */
    public static void register() {
        registerGuideDialogues();
        registerCaveDialogues();
        registerGymLeaderDialogues();
        registerChapterQuest();
        CIVCoreMod.LOGGER.info("[GhostGym] Chapter quest and dialogues registered");
    }

    /**
     * Binds the guide entity type to GUIDE_MISSING_DIALOGUE in the dialogue registry.
     * getGuideDialogueId gives the state-dependent choice among the four guide trees.
     */
    public static void bindNpcEntities() {
        DialogueRegistry.INSTANCE.bindEntity(CIVEntities.GHOST_GYM_GUIDE_1_GYMS.get(), GUIDE_MISSING_DIALOGUE);
    }

    /**
     * Builds the four guide trees. Every node's line gets its own ghost_chapter_ prefixed id from
     * dialogueId. Nodes with delay plus autoNext advance on their own, while nodes with choices
     * wait for the player.
     */
    private static void registerGuideDialogues() {
        DialogueTreeBuilder missing = DialogueTreeBuilder.create(GUIDE_MISSING_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.c5b5d7ec73d5"));
        missing.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.guide_missing_welcome"), dialogueId("guide_missing_welcome"))
                .choice("yes", DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.choice.yes.0b9b627a0e97"), choice -> choice.goTo("unfortunate"));
        // The difficulty helper runs right after the start node is declared, and addNodes is later
        // given "start". The repeat and after-badge trees follow the same pattern, while the
        // challenge tree passes "received".
        CIVDifficultyDialogue.addChoiceToCurrentNode(missing);
        missing.node("unfortunate")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.guide_missing_unfortunate"), dialogueId("guide_missing_unfortunate"))
                .delay(5400)
                .autoNext("location");
        missing.node("location")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.guide_missing_location"), dialogueId("guide_missing_location"))
                .delay(6400)
                .autoNext("mark");
        missing.node("mark")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.guide_missing_mark"), dialogueId("guide_missing_mark"))
                .choice("accept", DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.choice.accept.7f595257d71d"), choice -> choice
                        .addEvents((player, npc) -> finishMissingGuide(player))
                        .close());
        CIVDifficultyDialogue.addNodes(missing, "start");
        ArcQuestAPI.registerDialogueTree(missing.build());

        // Guide tree for the talk_guide phase. Four spoken nodes lead to a reward choice, then a
        // confirmation node with its own speaker before the phase ends.
        DialogueTreeBuilder challenge = DialogueTreeBuilder.create(GUIDE_CHALLENGE_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.c5b5d7ec73d5"));
        challenge.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.guide_return_welcome"), dialogueId("guide_return_welcome"))
                .delay(6200)
                .autoNext("promise");
        challenge.node("promise")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.guide_return_promise"), dialogueId("guide_return_promise"))
                .delay(6800)
                .autoNext("weakness");
        challenge.node("weakness")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.guide_return_weakness"), dialogueId("guide_return_weakness"))
                .delay(8400)
                .autoNext("water");
        challenge.node("water")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.guide_return_water"), dialogueId("guide_return_water"))
                .choice("receive", DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.choice.receive.2fb18371a1be"), choice -> choice
                        .addEvents((player, npc) -> giveGuideRewardOnce(player))
                        .goTo("received"));
        challenge.node("received")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.guide_received_water"), dialogueId("guide_received_water"))
                .choice("continue", DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.choice.continue.1fc1afc5c55e"), choice -> choice
                        .addEvents((player, npc) -> finishChallengeGuide(player))
                        .close());
        CIVDifficultyDialogue.addChoiceToCurrentNode(challenge);
        CIVDifficultyDialogue.addNodes(challenge, "received");
        ArcQuestAPI.registerDialogueTree(challenge.build());

        DialogueTreeBuilder repeat = DialogueTreeBuilder.create(GUIDE_REPEAT_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.c5b5d7ec73d5"));
        // Fallback guide tree for any phase other than the two guide phases, used until the gym
        // rewards are received.
        repeat.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.guide_repeat"), dialogueId("guide_repeat"))
                .choice("understood", DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.choice.understood.fc8a83e94bba"), choice -> choice.close());
        CIVDifficultyDialogue.addChoiceToCurrentNode(repeat);
        CIVDifficultyDialogue.addNodes(repeat, "start");
        ArcQuestAPI.registerDialogueTree(repeat.build());

        DialogueTreeBuilder afterBadge = DialogueTreeBuilder.create(GUIDE_AFTER_BADGE_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.c5b5d7ec73d5"));
        // Returned once receivedGhostGymRewards is set, whatever the quest phase.
        afterBadge.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.guide_after_badge"), dialogueId("guide_after_badge"))
                .choice("thanks", DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.choice.thanks.de16fd7ee5cd"), choice -> choice.close());
        CIVDifficultyDialogue.addChoiceToCurrentNode(afterBadge);
        CIVDifficultyDialogue.addNodes(afterBadge, "start");
        ArcQuestAPI.registerDialogueTree(afterBadge.build());
    }

    /**
     * Builds the Lapilaz cave scene: the leader's introduction, rematch and loss trees, the
     * admins' retreat, and the three aftermath trees that chain into the Crystal Onix reward.
     */
    private static void registerCaveDialogues() {
        DialogueTreeBuilder intro = DialogueTreeBuilder.create(CAVE_LEADER_INTRO_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.ghost_gym_leader"));
        intro.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.cave_leader_suspicious"), dialogueId("cave_leader_suspicious"))
                .choice("explain", DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.choice.explain.73fee09a6449"), choice -> choice.goTo("apology"));
        intro.node("apology")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.cave_leader_apology"), dialogueId("cave_leader_apology"))
                .delay(6200)
                .autoNext("research");
        intro.node("research")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.cave_leader_research"), dialogueId("cave_leader_research"))
                .choice("help", DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.choice.help.4d10fa48406b"), choice -> choice.goTo("onix"));
        intro.node("onix")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.cave_leader_onix"), dialogueId("cave_leader_onix"))
                .choice("protect_onix", DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.choice.protect_onix"), choice -> choice.goTo("protect"));
        intro.node("protect")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.cave_leader_protect"), dialogueId("cave_leader_protect"))
                .choice("fight", DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.choice.fight.322261330868"), choice -> choice
                        .addEvents((player, npc) -> acceptShadowBattle(player))
                        .close());
        ArcQuestAPI.registerDialogueTree(intro.build());

        DialogueTree rematch = DialogueTreeBuilder.create(CAVE_LEADER_REMATCH_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.ghost_gym_leader"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.shadow_rematch"), dialogueId("shadow_rematch"))
                .choice("again", DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.choice.again.281e788940d5"), choice -> choice
                        .addEvents((player, npc) -> queueBattle(player, BattleKind.SHADOW_MULTI))
                        .close())
                .choice("later", DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.choice.later.13ed788b3193"), choice -> choice.close())
                .build();
        ArcQuestAPI.registerDialogueTree(rematch);

        // Queued by finishBattle after a lost or fled shadow battle. It only reports the loss; the
        // rematch tree, which the cave leader returns during battle_shadow, queues the battle
        // again.
        DialogueTree loss = DialogueTreeBuilder.create(SHADOW_BATTLE_LOSS_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.ghost_gym_leader"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.shadow_loss"), dialogueId("shadow_loss"))
                .choice("retry_later", DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.choice.retry_later.e6f91ef2c2a0"), choice -> choice.close())
                .build();
        ArcQuestAPI.registerDialogueTree(loss);

        // Queued at the first admin after the shadow battle is won.
        DialogueTree retreat = DialogueTreeBuilder.create(SHADOW_RETREAT_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.f8d3de768444"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.shadow_retreat"), dialogueId("shadow_retreat"))
                .choice("leave", DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.choice.leave.886290723b9e"), choice -> choice
                        .addEvents((player, npc) -> hideShadowAdmins(player))
                        .close())
                .build();
        ArcQuestAPI.registerDialogueTree(retreat);

        // Opens the aftermath chain. getCaveLeaderDialogueId also returns it while cave_aftermath
        // is active, so talking to the leader again restarts the chain.
        DialogueTree afterShadow = DialogueTreeBuilder.create(CAVE_LEADER_AFTER_SHADOW_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.ghost_gym_leader"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.cave_after_shadow"), dialogueId("cave_after_shadow"))
                .choice("look_onix", DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.choice.look_onix.a875a0735329"), choice -> choice.close())
                .build();
        ArcQuestAPI.registerDialogueTree(afterShadow);

        // Queued at the scene Crystal Onix entity, which findDialogueTarget locates with
        // CobblemonPokemonUtils.isSceneCrystalOnix.
        DialogueTree crystal = DialogueTreeBuilder.create(CRYSTAL_ONIX_GRATITUDE_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.550270fd2fe0"))
                .node("start")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.crystal_onix_thanks"), dialogueId("crystal_onix_thanks"))
                .choice("respond", DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.choice.respond.c55b4ab4e848"), choice -> choice.close())
                .build();
        ArcQuestAPI.registerDialogueTree(crystal);

        // Last tree of the aftermath chain. The receive choice grants the Crystal Onix and the
        // finish choice ends cave_aftermath.
        DialogueTreeBuilder caveReward = DialogueTreeBuilder.create(CAVE_LEADER_REWARD_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.ghost_gym_leader"));
        caveReward.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.cave_reward_trust"), dialogueId("cave_reward_trust"))
                .delay(6600)
                .autoNext("follow");
        caveReward.node("follow")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.cave_reward_follow"), dialogueId("cave_reward_follow"))
                .choice("receive", DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.choice.receive.e37c7274092e"), choice -> choice
                        .addEvents((player, npc) -> giveCrystalOnixOnce(player))
                        .goTo("received"));
        caveReward.node("received")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.cave_reward_received"), dialogueId("cave_reward_received"))
                .delay(2400)
                .autoNext("return");
        caveReward.node("return")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.cave_reward_return"), dialogueId("cave_reward_return"))
                .choice("finish", DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.choice.finish.66526ea78bcc"), choice -> choice
                        .addEvents((player, npc) -> finishCaveAftermath(player))
                        .close());
        ArcQuestAPI.registerDialogueTree(caveReward.build());
    }

    /**
     * Builds the gym leader's trees in the gyms dimension: the intro ending in the battle choice,
     * rematch, loss, victory with rewards, the return to Lapilaz, and the after-badge farewell.
     */
    private static void registerGymLeaderDialogues() {
        DialogueTreeBuilder intro = DialogueTreeBuilder.create(GYM_LEADER_INTRO_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.ghost_gym_leader"));
        intro.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.gym_leader_welcome"), dialogueId("gym_leader_welcome"))
                .delay(6400)
                .autoNext("ghosts");
        intro.node("ghosts")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.gym_leader_ghosts"), dialogueId("gym_leader_ghosts"))
                .delay(6000)
                .autoNext("understanding");
        intro.node("understanding")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.gym_leader_understanding"), dialogueId("gym_leader_understanding"))
                .delay(7400)
                .autoNext("courage");
        intro.node("courage")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.gym_leader_courage"), dialogueId("gym_leader_courage"))
                .delay(5800)
                .autoNext("challenge");
        intro.node("challenge")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.gym_leader_challenge"), dialogueId("gym_leader_challenge"))
                .choice("begin", DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.choice.begin.2bcb665ac864"), choice -> choice
                        .addEvents((player, npc) -> acceptGymLeaderBattle(player))
                        .close());
        ArcQuestAPI.registerDialogueTree(intro.build());

        DialogueTree rematch = DialogueTreeBuilder.create(GYM_LEADER_REMATCH_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.ghost_gym_leader"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.gym_leader_rematch"), dialogueId("gym_leader_rematch"))
                .choice("again", DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.choice.again.3a80c9d45831"), choice -> choice
                        .addEvents((player, npc) -> queueBattle(player, BattleKind.GHOST_LEADER))
                        .close())
                .choice("later", DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.choice.later.13ed788b3193"), choice -> choice.close())
                .build();
        ArcQuestAPI.registerDialogueTree(rematch);

        DialogueTree loss = DialogueTreeBuilder.create(GYM_LEADER_LOSS_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.ghost_gym_leader"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.gym_leader_loss"), dialogueId("gym_leader_loss"))
                .choice("return", DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.choice.return.a1a1fd550791"), choice -> choice.close())
                .build();
        ArcQuestAPI.registerDialogueTree(loss);

        // Queued by finishBattle after a win. getGymLeaderDialogueId also returns it while
        // claim_reward is active, so the player can reopen it.
        DialogueTreeBuilder victory = DialogueTreeBuilder.create(GYM_LEADER_VICTORY_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.ghost_gym_leader"));
        victory.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.gym_leader_victory_1"), dialogueId("gym_leader_victory_1"))
                .delay(4800)
                .autoNext("worthy");
        victory.node("worthy")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.gym_leader_victory_2"), dialogueId("gym_leader_victory_2"))
                .delay(5400)
                .autoNext("stones");
        victory.node("stones")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.gym_leader_victory_3"), dialogueId("gym_leader_victory_3"))
                .choice("receive", DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.choice.receive.3d4415e78632"), choice -> choice
                        .addEvents((player, npc) -> giveGymRewardsOnce(player))
                        .goTo("received"));
        victory.node("received")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.gym_leader_rewards_received"), dialogueId("gym_leader_rewards_received"))
                .delay(2400)
                .autoNext("money_received");
        victory.node("money_received")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(CIVGymMoneyRewards.receivedDialogue(3), dialogueId("gym_leader_money_received"))
                .choice("finish", DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.choice.finish.981ec8612f37"), choice -> choice
                        .addEvents((player, npc) -> claimGymRewards(player))
                        .close());
        ArcQuestAPI.registerDialogueTree(victory.build());

        DialogueTree returnDialogue = DialogueTreeBuilder.create(GYM_LEADER_RETURN_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.ghost_gym_leader"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.gym_leader_return"), dialogueId("gym_leader_return"))
                .choice("yes", DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.choice.yes.5fabf04302e7"), choice -> choice
                        .addEvents((player, npc) -> returnToLapilaz(player))
                        .close())
                .choice("no", DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.choice.no.af1baf9bf0fa"), choice -> choice.close())
                .build();
        ArcQuestAPI.registerDialogueTree(returnDialogue);

        DialogueTree afterBadge = DialogueTreeBuilder.create(GYM_LEADER_AFTER_BADGE_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.ghost_gym_leader"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.gym_leader_after_badge"), dialogueId("gym_leader_after_badge"))
                .choice("goodbye", DialogueText.translatable("dialogue.incandescentveritycore.ghost_gym.choice.goodbye.d4574a78b2b4"), choice -> choice.close())
                .build();
        ArcQuestAPI.registerDialogueTree(afterBadge);
    }

    /**
     * Declares the chapter quest. Phases follow one another through thenGoTo: enter_gyms,
     * talk_missing_guide, find_cave, battle_shadow, cave_aftermath, return_to_gyms and talk_guide.
     * Next come the phases CIVGymMinionSetup adds, then talk_leader, battle_leader and
     * claim_reward, and finally return_to_lapilaz and leave_gyms. Phases with markRelatedObject
     * place a marker over the NPC the player must reach.
     */
    private static void registerChapterQuest() {
        QuestBuilder quest = CIVQuestBuilder.create(GHOST_GYM_CHAPTER_QUEST)
                .category(QuestCategory.ARCHON)
                .sortOrder(40)
                .themeColor(ChatFormatting.GOLD)
                .displayName(CIVQuestBuilder.recommendedLevelTitle("quest.incandescentveritycore.ghost_gym.title", 27))
                .description(QuestText.translatable("quest.incandescentveritycore.ghost_gym.title"))
                .requiresQuest(ResourceLocation.parse(CIVGrassGymChapterSetup.GRASS_GYM_CHAPTER_QUEST))
                .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                .completionTargetPhase("leave_gyms")
                .phase(PhaseBuilder.create("enter_gyms")
                        .historyImage(historyImage("enter_gyms"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.ghost_gym.538b9d0e9fc8"))
                        .description(QuestText.translatable("quest.incandescentveritycore.ghost_gym.8403c9043cf9"))
                        .objective(ObjectiveBuilder.custom(ENTER_GYMS_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.ghost_gym.4027eda04835")))
                        .thenGoTo("talk_missing_guide"))
                .phase(PhaseBuilder.create("talk_missing_guide")
                        .historyImage(historyImage("talk_missing_guide"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.ghost_gym.eb65c09e0fc1"))
                        .description(CIVQuestBuilder.withGymGuideDimensionHint(QuestText.translatable("quest.incandescentveritycore.ghost_gym.664ec3ac53db")))
                        .startSplash(CHAPTER_SPLASH)
                        .useQuestSplashPresentation(true)
                        .objective(ObjectiveBuilder.custom(HEAR_MISSING_GUIDE_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.ghost_gym.42b451835f70")))
                        .thenGoTo("find_cave")
                        .markRelatedObject(marker("marker.incandescentveritycore.ghost_gym.c5b5d7ec73d5", CIVDimensions.GYMS_LEVEL_KEY, WorldUtils.ghostGymGuide1Gyms)))
                .phase(PhaseBuilder.create("find_cave")
                        .historyImage(historyImage("find_cave"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.ghost_gym.d891d9de4267"))
                        .description(QuestText.translatable("quest.incandescentveritycore.ghost_gym.e883c6fa0849"))
                        .objective(ObjectiveBuilder.custom(FIND_MEGA_CAVE_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.ghost_gym.3800ea377e92")))
                        .thenGoTo("battle_shadow")
                        .markRelatedObject(marker("entity.incandescentveritycore.ghost_gym_leader", CIVDimensions.LAPILAZ_CITY_LEVEL_KEY, WorldUtils.ghostGymLeader1LapilazCity)))
                .phase(PhaseBuilder.create("battle_shadow")
                        .historyImage(historyImage("battle_shadow"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.ghost_gym.ec71f6056faf"))
                        .description(QuestText.translatable("quest.incandescentveritycore.ghost_gym.55a04209b75d"))
                        .objective(ObjectiveBuilder.custom(DEFEAT_SHADOW_ADMINS_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.ghost_gym.27d953a1ba90")))
                        .thenGoTo("cave_aftermath")
                        .markRelatedObject(marker("entity.incandescentveritycore.ghost_gym_leader", CIVDimensions.LAPILAZ_CITY_LEVEL_KEY, WorldUtils.ghostGymLeader1LapilazCity)))
                .phase(PhaseBuilder.create("cave_aftermath")
                        .historyImage(historyImage("cave_aftermath"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.ghost_gym.59d62a959b57"))
                        .description(QuestText.translatable("quest.incandescentveritycore.ghost_gym.447878320589"))
                        .objective(ObjectiveBuilder.custom(FINISH_CAVE_AFTERMATH_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.ghost_gym.8da8a2cf1b02")))
                        .thenGoTo("return_to_gyms")
                        .markRelatedObject(marker("entity.incandescentveritycore.ghost_gym_leader", CIVDimensions.LAPILAZ_CITY_LEVEL_KEY, WorldUtils.ghostGymLeader1LapilazCity)))
                .phase(PhaseBuilder.create("return_to_gyms")
                        .historyImage(historyImage("return_to_gyms"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.ghost_gym.d3483e663032"))
                        .description(QuestText.translatable("quest.incandescentveritycore.ghost_gym.f830f8ad0538"))
                        .objective(ObjectiveBuilder.custom(RETURN_TO_GYMS_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.ghost_gym.4ee2b4fd6f15")))
                        .thenGoTo("talk_guide"))
                .phase(CIVGymMinionSetup.connectAfterGuide(PhaseBuilder.create("talk_guide")
                        .historyImage(historyImage("talk_guide"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.ghost_gym.c1343704eba6"))
                        .description(CIVQuestBuilder.withGymGuideDimensionHint(QuestText.translatable("quest.incandescentveritycore.ghost_gym.f46d09230ca6")))
                        .objective(ObjectiveBuilder.custom(HEAR_GHOST_GUIDE_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.ghost_gym.42b451835f70")))
                        .markRelatedObject(marker("marker.incandescentveritycore.ghost_gym.c5b5d7ec73d5", CIVDimensions.GYMS_LEVEL_KEY, WorldUtils.ghostGymGuide1Gyms)), CIVGymMinionSetup.Gym.GHOST));
        // Called between the talk_guide and talk_leader phase declarations, with historyImage
        // supplying images for the added phases.
        CIVGymMinionSetup.addQuestPhases(quest, CIVGymMinionSetup.Gym.GHOST, CIVGhostGymChapterSetup::historyImage);

        ArcQuestAPI.registerQuest(quest
                .phase(CIVGymMinionSetup.gateLeaderPhase(PhaseBuilder.create("talk_leader")
                        .historyImage(historyImage("talk_leader"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.ghost_gym.461089c47cc8"))
                        .description(QuestText.translatable("quest.incandescentveritycore.ghost_gym.0ee1fd3524b4"))
                        .objective(ObjectiveBuilder.custom(ACCEPT_GHOST_CHALLENGE_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.ghost_gym.8da8a2cf1b02")))
                        .thenGoTo("battle_leader")
                        .markRelatedObject(marker("entity.incandescentveritycore.ghost_gym_leader", CIVDimensions.GYMS_LEVEL_KEY, WorldUtils.ghostGymLeader2Gyms)), CIVGymMinionSetup.Gym.GHOST))
                .phase(PhaseBuilder.create("battle_leader")
                        .historyImage(historyImage("battle_leader"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.ghost_gym.f3ad1cb83606"))
                        .description(QuestText.translatable("quest.incandescentveritycore.ghost_gym.d04369aadc09"))
                        .objective(ObjectiveBuilder.custom(DEFEAT_GHOST_LEADER_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.ghost_gym.b98f7c849db9")))
                        .thenGoTo("claim_reward")
                        .markRelatedObject(marker("entity.incandescentveritycore.ghost_gym_leader", CIVDimensions.GYMS_LEVEL_KEY, WorldUtils.ghostGymLeader2Gyms)))
                .phase(PhaseBuilder.create("claim_reward")
                        .historyImage(historyImage("claim_reward"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.ghost_gym.ad748eb8f789"))
                        .description(QuestText.translatable("quest.incandescentveritycore.ghost_gym.331f7116361a"))
                        .objective(ObjectiveBuilder.custom(CLAIM_GHOST_REWARD_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.ghost_gym.83775cee563c")))
                        .grantGuideOnComplete(CIVGuideUnlocks.id("mega_evolution"))
                        .thenGoTo("return_to_lapilaz")
                        .thenGoTo("leave_gyms")
                        .markRelatedObject(marker("entity.incandescentveritycore.ghost_gym_leader", CIVDimensions.GYMS_LEVEL_KEY, WorldUtils.ghostGymLeader2Gyms)))
                .phase(PhaseBuilder.create("return_to_lapilaz")
                        .historyImage(historyImage("return_to_lapilaz"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.ghost_gym.6c4af6042287"))
                        .description(QuestText.translatable("quest.incandescentveritycore.ghost_gym.19ae242569cb"))
                        .objective(ObjectiveBuilder.custom(RETURN_TO_LAPILAZ_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.ghost_gym.e4ac7b90b965"))
                                .optional())
                        .markRelatedObject(marker("entity.incandescentveritycore.ghost_gym_leader", CIVDimensions.GYMS_LEVEL_KEY, WorldUtils.ghostGymLeader2Gyms)))
                .phase(PhaseBuilder.create("leave_gyms")
                        .historyImage(historyImage("leave_gyms"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.ghost_gym.31995f8d9aca"))
                        .description(QuestText.translatable("quest.incandescentveritycore.ghost_gym.2e5e2d83f13c"))
                        .objective(ObjectiveBuilder.custom(LEAVE_GYMS_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.ghost_gym.73f2dbd67507"))))
                .reward(CIVQuestRewards.item(ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "fresh_water"), 1))
                .reward(CIVQuestRewards.text("reward.incandescentveritycore.ghost_gym.crystal_onix"))
                .reward(CIVQuestRewards.item(ResourceLocation.fromNamespaceAndPath("mega_showdown", "keystone"), 1))
                .reward(CIVQuestRewards.item(ResourceLocation.fromNamespaceAndPath("badgebox", "ghost_badge"), 1))
                .reward(CIVQuestRewards.item(ResourceLocation.fromNamespaceAndPath("mega_showdown", "mega_stone"), 1))
                .reward(CIVQuestRewards.item(ResourceLocation.fromNamespaceAndPath("lost_lore", "crystalline_steelixite"), 1))
                .build());
    }

    /**
     * A player who accepts while already inside the gyms dimension gets the entry objective
     * completed at once, instead of waiting for another call to completeEnterGyms.
     */
    public static void startChapterQuest(ServerPlayer player) {
        acceptIfNeeded(player, GHOST_GYM_CHAPTER_QUEST);
        CIVQuestEntityVisibility.refresh(player);
        if (CIVQuestTracking.canProgress(player, GHOST_GYM_CHAPTER_QUEST)
                && CIVDimensions.GYMS_LEVEL_KEY.equals(player.level().dimension())) {
            completeEnterGyms(player);
        }
    }

    /**
     * Both checks can run in one call, but notifying enter_gyms moves the quest to
     * talk_missing_guide first. As a result, one entry never completes both phases.
     */
    public static void completeEnterGyms(ServerPlayer player) {
        if (isPhaseActive(player, "enter_gyms")) {
            QuestEventManager.notifyCustom(player, ENTER_GYMS_OBJECTIVE);
        }
        if (isPhaseActive(player, "return_to_gyms")) {
            QuestEventManager.notifyCustom(player, RETURN_TO_GYMS_OBJECTIVE);
        }
        CIVQuestEntityVisibility.refresh(player);
    }

    /**
     * Only leave_gyms reacts to entering Lapilaz; during any other phase the call has no effect.
     */
    public static void completeEnterLapilaz(ServerPlayer player) {
        if (isPhaseActive(player, "leave_gyms")) {
            QuestEventManager.notifyCustom(player, LEAVE_GYMS_OBJECTIVE);
        }
    }

    /**
     * The rewards flag is checked first, so after the badge the guide shows the after-badge tree
     * in any phase. For example, during return_to_lapilaz with rewards received it returns
     * GUIDE_AFTER_BADGE_DIALOGUE, while during talk_guide before the rewards it returns
     * GUIDE_CHALLENGE_DIALOGUE.
     */
    public static String getGuideDialogueId(ServerPlayer player) {
        if (CIVPlayerDataManager.receivedGhostGymRewards.get(player)) {
            return GUIDE_AFTER_BADGE_DIALOGUE;
        }
        if (isPhaseActive(player, "talk_missing_guide")) {
            return GUIDE_MISSING_DIALOGUE;
        }
        if (isPhaseActive(player, "talk_guide")) {
            return GUIDE_CHALLENGE_DIALOGUE;
        }
        return GUIDE_REPEAT_DIALOGUE;
    }

    /**
     * Each trainer check matches the NPC's class id through StoryTrainerUtils.matchesClass. The
     * cave leader and the gym leader have separate class ids, which is how the two are told apart.
     */
    public static boolean isCaveGhostLeader(NPCEntity npc) {
        return hasNpcClass(npc, GHOST_GYM_LEADER_1_LAPILAZ_NPC_CLASS_ID);
    }

    public static boolean isShadowAdmin1(NPCEntity npc) {
        return hasNpcClass(npc, SHADOW_ADMIN_1_LAPILAZ_NPC_CLASS_ID);
    }

    public static boolean isShadowAdmin2(NPCEntity npc) {
        return hasNpcClass(npc, SHADOW_ADMIN_2_LAPILAZ_NPC_CLASS_ID);
    }

    public static boolean isShadowAdmin(NPCEntity npc) {
        return isShadowAdmin1(npc) || isShadowAdmin2(npc);
    }

    public static boolean isGymGhostLeader(NPCEntity npc) {
        return hasNpcClass(npc, GHOST_GYM_LEADER_2_GYMS_NPC_CLASS_ID);
    }

    /**
     * True for any of the four chapter class ids. It limits the battle start and ownership checks
     * to this chapter's trainers.
     */
    public static boolean isChapterTrainer(NPCEntity npc) {
        return isCaveGhostLeader(npc)
                || isShadowAdmin(npc)
                || isGymGhostLeader(npc);
    }

    /**
     * Maps the three cave phases to their trees. Outside them the leader falls back to a shared
     * default conversation id.
     */
    public static String getCaveLeaderDialogueId(ServerPlayer player) {
        if (isPhaseActive(player, "find_cave")) {
            return CAVE_LEADER_INTRO_DIALOGUE;
        }
        if (isPhaseActive(player, "battle_shadow")) {
            return CAVE_LEADER_REMATCH_DIALOGUE;
        }
        if (isPhaseActive(player, "cave_aftermath")) {
            return CAVE_LEADER_AFTER_SHADOW_DIALOGUE;
        }
        return "incandescentveritycore:npc_default_conversation";
    }

    public static String getShadowAdminDialogueId(ServerPlayer player) {
        return null;
    }

    /**
     * A blocking dialogue from CIVGymMinionSetup wins over every phase check. Otherwise the tree
     * follows the phase, and any other phase, or no active quest, gets the after-badge tree.
     */
    public static String getGymLeaderDialogueId(ServerPlayer player) {
        String blocked = CIVGymMinionSetup.getLeaderBlockedDialogueId(player, GHOST_GYM_CHAPTER_QUEST);
        if (blocked != null) {
            return blocked;
        }
        if (isPhaseActive(player, "talk_leader")) {
            return GYM_LEADER_INTRO_DIALOGUE;
        }
        if (isPhaseActive(player, "battle_leader")) {
            return GYM_LEADER_REMATCH_DIALOGUE;
        }
        if (isPhaseActive(player, "claim_reward")) {
            return GYM_LEADER_VICTORY_DIALOGUE;
        }
        if (isPhaseActive(player, "return_to_lapilaz")) {
            return GYM_LEADER_RETURN_DIALOGUE;
        }
        return GYM_LEADER_AFTER_BADGE_DIALOGUE;
    }

    /**
     * Allows a battle only when all of these hold: the NPC is a chapter trainer, exactly one
     * player takes part, that player owns the NPC in TRAINER_OWNERS, and the matching battle phase
     * is active.
     */
    public static boolean canStartTrainerBattle(BattleStartedEvent.Pre event, NPCEntity npc) {
        if (!isChapterTrainer(npc) || event.getBattle().getPlayers().size() != 1) {
            return false;
        }
        ServerPlayer player = event.getBattle().getPlayers().getFirst();
        if (!player.getUUID().equals(TRAINER_OWNERS.get(npc.getUUID()))) {
            return false;
        }
        // The gym leader needs battle_leader, while the cave leader and both admins share
        // battle_shadow.
        return isGymGhostLeader(npc)
                ? isPhaseActive(player, "battle_leader")
                : isPhaseActive(player, "battle_shadow");
    }

    /**
     * Ignores battles that involve neither a shadow admin nor the gym ghost leader, battles with
     * more than one player, and battles whose chapter trainer belongs to someone else.
     */
    public static void handleTrainerBattleVictory(BattleVictoryEvent event) {
        BattleKind kind = findBattleKind(event.getBattle().getActors());
        if (kind == null || event.getBattle().getPlayers().size() != 1) {
            return;
        }
        ServerPlayer player = event.getBattle().getPlayers().getFirst();
        if (!battleBelongsTo(player, event.getBattle().getActors())) {
            return;
        }
        // Each winning actor contributes its player UUIDs, and the player counts as the winner
        // when their own UUID is among them.
        boolean playerWon = event.getWinners().stream()
                .flatMap(winner -> {
                    List<UUID> ids = new ArrayList<>();
                    winner.getPlayerUUIDs().forEach(ids::add);
                    return ids.stream();
                })
                .anyMatch(player.getUUID()::equals);
        // Temporary trainers are discarded and hidden actors restored before finishBattle. This
        // lets the follow-up dialogue find the scene actors by role again.
        clearTrainerOwners(player.getUUID());
        restoreBattleVisuals(player, kind);
        finishBattle(player, kind, playerWon);
    }

    /**
     * A flight is handled like a loss. If the event's player has no entity, handling stops there.
     */
    public static void handleTrainerBattleFled(BattleFledEvent event) {
        ServerPlayer player = event.getPlayer().getEntity();
        if (player == null) {
            return;
        }
        BattleKind kind = findBattleKind(event.getBattle().getActors());
        if (kind == null || !battleBelongsTo(player, event.getBattle().getActors())) {
            return;
        }
        clearTrainerOwners(player.getUUID());
        restoreBattleVisuals(player, kind);
        finishBattle(player, kind, false);
    }

    /**
     * Every branch first checks that the battle's phase is still active. This way a late event
     * cannot advance the quest a second time or queue dialogue for a phase that has passed.
     */
    private static void finishBattle(ServerPlayer player, BattleKind kind, boolean won) {
        if (kind == BattleKind.SHADOW_MULTI) {
            if (!isPhaseActive(player, "battle_shadow")) {
                return;
            }
            if (won) {
                // 击败暗影干部后，先由干部进行撤退对话。
                QuestEventManager.notifyCustom(player, DEFEAT_SHADOW_ADMINS_OBJECTIVE);
                queueDialogue(player, DialogueTarget.SHADOW_ADMIN_1, SHADOW_RETREAT_DIALOGUE);
            } else {
                CIVQuestEntityVisibility.refresh(player);
                queueDialogue(player, DialogueTarget.CAVE_LEADER, SHADOW_BATTLE_LOSS_DIALOGUE);
            }
            return;
        }
        if (!isPhaseActive(player, "battle_leader")) {
            return;
        }
        if (won) {
            CIVAllHardClearTracker.recordFirstVictory(player, CIVAllHardClearTracker.Milestone.GHOST_GYM);
            QuestEventManager.notifyCustom(player, DEFEAT_GHOST_LEADER_OBJECTIVE);
            // When the notification has moved the quest on to claim_reward, the rewards are
            // granted here. They therefore do not depend on the victory tree ever being reached.
            if (isPhaseActive(player, "claim_reward")) {
                giveGymRewardsOnce(player);
            }
            queueDialogue(player, DialogueTarget.GYM_LEADER, GYM_LEADER_VICTORY_DIALOGUE);
        } else {
            queueDialogue(player, DialogueTarget.GYM_LEADER, GYM_LEADER_LOSS_DIALOGUE);
        }
    }

    /**
     * Drives the scripted chain after a tree closes. Each branch pairs a tree with the phase its
     * decisive choice leads to. A tree closed without that choice, such as the cave intro closed
     * before choosing to fight, leaves find_cave active and queues nothing.
     */
    public static void onDialogueEnded(DialogueEndedEvent event) {
        ServerPlayer player = event.getPlayer();
        String dialogueId = event.getDialogueId();
        if (CAVE_LEADER_INTRO_DIALOGUE.equals(dialogueId) && isPhaseActive(player, "battle_shadow")) {
            queueBattle(player, BattleKind.SHADOW_MULTI);
        } else if (SHADOW_RETREAT_DIALOGUE.equals(dialogueId) && isPhaseActive(player, "cave_aftermath")) {
            hideShadowAdmins(player);
            queueDialogue(player, DialogueTarget.CAVE_LEADER, CAVE_LEADER_AFTER_SHADOW_DIALOGUE);
        } else if (CAVE_LEADER_AFTER_SHADOW_DIALOGUE.equals(dialogueId) && isPhaseActive(player, "cave_aftermath")) {
            queueDialogue(player, DialogueTarget.CRYSTAL_ONIX, CRYSTAL_ONIX_GRATITUDE_DIALOGUE);
        } else if (CRYSTAL_ONIX_GRATITUDE_DIALOGUE.equals(dialogueId) && isPhaseActive(player, "cave_aftermath")) {
            queueDialogue(player, DialogueTarget.CAVE_LEADER, CAVE_LEADER_REWARD_DIALOGUE);
        } else if (GYM_LEADER_INTRO_DIALOGUE.equals(dialogueId) && isPhaseActive(player, "battle_leader")) {
            queueBattle(player, BattleKind.GHOST_LEADER);
        }
    }

    /**
     * The dialogue queue runs before the battle queue, and each waits while the player is in a
     * dialogue or battle.
     */
    public static void tickPlayer(ServerPlayer player) {
        tickPendingDialogue(player);
        tickPendingBattle(player);
    }

    /**
     * Drops queued work, discards the player's temporary trainers and restores hidden actors. A
     * broken chain can be picked up again by talking to the NPCs, whose trees follow the phase.
     */
    public static void cleanupPlayer(ServerPlayer player) {
        UUID playerId = player.getUUID();
        PENDING_DIALOGUES.remove(playerId);
        PENDING_BATTLES.remove(playerId);
        clearTrainerOwners(playerId);
        restoreBattleVisuals(player, null);
    }

    /**
     * The phase guard makes a replayed accept choice harmless.
     */
    private static void finishMissingGuide(ServerPlayer player) {
        if (!isPhaseActive(player, "talk_missing_guide")) {
            return;
        }
        QuestProgressHandler.forceCompletePhase(player, GHOST_GYM_CHAPTER_QUEST, "talk_missing_guide");
    }

    /**
     * Only ends find_cave; the battle is queued later by onDialogueEnded.
     */
    private static void acceptShadowBattle(ServerPlayer player) {
        if (!isPhaseActive(player, "find_cave")) {
            return;
        }
        QuestProgressHandler.forceCompletePhase(player, GHOST_GYM_CHAPTER_QUEST, "find_cave");
    }

    /**
     * Runs once per player. The ghostShadowAdminsRetreated flag is set first, then both admins'
     * display flags are cleared, and smoke and a sound play at the admins' positions before
     * visibility is refreshed.
     */
    private static void hideShadowAdmins(ServerPlayer player) {
        if (CIVPlayerDataManager.ghostShadowAdminsRetreated.get(player)) {
            return;
        }
        CIVPlayerDataManager.ghostShadowAdminsRetreated.markTrue(player);
        CIVPlayerDataManager.displayShadowAdmin1LapilazCity.markFalse(player);
        CIVPlayerDataManager.displayShadowAdmin2LapilazCity.markFalse(player);
        ServerLevel level = player.serverLevel();
        for (BlockPos pos : List.of(WorldUtils.shadowAdmin1LapilazCity, WorldUtils.shadowAdmin2LapilazCity)) {
            // Spawns 32 particles per admin with a spread of 0.5, 0.7 and 0.5, centered half a
            // block in and one block above each stored position.
            level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, pos.getX() + 0.5D, pos.getY() + 1.0D, pos.getZ() + 0.5D,
                    32, 0.5D, 0.7D, 0.5D, 0.05D);
        }
        level.playSound(null, WorldUtils.shadowAdmin1LapilazCity, SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS, 0.95F, 0.65F);
        CIVQuestEntityVisibility.refresh(player);
    }

    /**
     * Builds a level 22 Onix, adds the crystal aspect, then initializes the moveset again and
     * heals, so the final moveset is generated with the aspect set. An unknown species yields null
     * and nothing is granted.
     */
    private static void giveCrystalOnixOnce(ServerPlayer player) {
        if (CIVPlayerDataManager.receivedCrystalOnix.get(player)) {
            return;
        }
        Pokemon reward = createPokemon("onix", 22);
        if (reward == null) {
            return;
        }
        CobblemonPokemonUtils.addForcedAspect(reward, "crystal");
        reward.initializeMoveset(false);
        reward.heal();
        // The received flag and the hidden scene Onix change only when the party add reports
        // success. Otherwise a later attempt builds a fresh Pokémon.
        if (addPokemonToPlayerStorage(player, reward)) {
            CIVPlayerDataManager.receivedCrystalOnix.markTrue(player);
            CIVPlayerDataManager.displaySceneCrystalOnixLapilazCity.markFalse(player);
        }
    }

    /**
     * Completes cave_aftermath only once the Onix is in the player's party. If the add failed, the
     * phase stays open, and talking to the cave leader restarts the aftermath chain that ends in
     * this choice.
     */
    private static void finishCaveAftermath(ServerPlayer player) {
        if (!isPhaseActive(player, "cave_aftermath")) {
            return;
        }
        giveCrystalOnixOnce(player);
        if (!CIVPlayerDataManager.receivedCrystalOnix.get(player)) {
            return;
        }
        QuestProgressHandler.forceCompletePhase(player, GHOST_GYM_CHAPTER_QUEST, "cave_aftermath");
        // Hides the Lapilaz cave leader and the scene Onix for this player once the cave scene is
        // done.
        CIVPlayerDataManager.displayGhostGymLeader1LapilazCity.markFalse(player);
        CIVPlayerDataManager.displaySceneCrystalOnixLapilazCity.markFalse(player);
    }

    /**
     * Grants once per player, tracked by receivedGhostGymFreshWater.
     */
    private static void giveGuideRewardOnce(ServerPlayer player) {
        if (CIVPlayerDataManager.receivedGhostGymFreshWater.get(player)) {
            return;
        }
        giveRegistryItem(player, ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "fresh_water"));
        CIVPlayerDataManager.receivedGhostGymFreshWater.markTrue(player);
    }

    /**
     * Grants the water if the receive choice did not, then ends talk_guide.
     */
    private static void finishChallengeGuide(ServerPlayer player) {
        if (!isPhaseActive(player, "talk_guide")) {
            return;
        }
        giveGuideRewardOnce(player);
        QuestProgressHandler.forceCompletePhase(player, GHOST_GYM_CHAPTER_QUEST, "talk_guide");
    }

    /**
     * Only ends talk_leader; the battle is queued by onDialogueEnded once the intro tree closes.
     */
    private static void acceptGymLeaderBattle(ServerPlayer player) {
        if (!isPhaseActive(player, "talk_leader")) {
            return;
        }
        QuestProgressHandler.forceCompletePhase(player, GHOST_GYM_CHAPTER_QUEST, "talk_leader");
    }

    /**
     * Grants the four items and money tier 3, then sets receivedGhostGymRewards through the
     * runnable handed to CIVLevelCapUnlockNotifier.runUnlock. With four call sites, the early
     * return on the flag is what keeps the grant to one.
     */
    private static void giveGymRewardsOnce(ServerPlayer player) {
        if (CIVPlayerDataManager.receivedGhostGymRewards.get(player)) {
            return;
        }
        giveRegistryItem(player, ResourceLocation.fromNamespaceAndPath("mega_showdown", "keystone"));
        giveRegistryItem(player, ResourceLocation.fromNamespaceAndPath("badgebox", "ghost_badge"));
        giveRegistryItem(player, ResourceLocation.fromNamespaceAndPath("mega_showdown", "mega_stone"));
        giveRegistryItem(player, ResourceLocation.fromNamespaceAndPath("lost_lore", "crystalline_steelixite"));
        CIVGymMoneyRewards.grant(player, 3);
        CIVLevelCapUnlockNotifier.runUnlock(player, () -> CIVPlayerDataManager.receivedGhostGymRewards.markTrue(player));
    }

    /**
     * Catches up players who are in claim_reward, or have completed the quest, without the rewards
     * flag. giveGymRewardsOnce returns at once when the flag is already set.
     */
    public static void reconcilePendingLeaderRewards(ServerPlayer player) {
        if (isPhaseActive(player, "claim_reward") || ArcQuestPlayerManager.getOrCreate(player).isQuestCompleted(GHOST_GYM_CHAPTER_QUEST)) {
            giveGymRewardsOnce(player);
        }
    }

    /**
     * Grants first and completes claim_reward second, so the rewards are in place before the quest
     * leaves the phase.
     */
    private static void claimGymRewards(ServerPlayer player) {
        if (!isPhaseActive(player, "claim_reward")) {
            return;
        }
        giveGymRewardsOnce(player);
        QuestProgressHandler.forceCompletePhase(player, GHOST_GYM_CHAPTER_QUEST, "claim_reward");
    }

    /**
     * The phase guard means a yes given after the phase has passed neither notifies nor teleports.
     */
    private static void returnToLapilaz(ServerPlayer player) {
        if (!isPhaseActive(player, "return_to_lapilaz")) {
            return;
        }
        QuestEventManager.notifyCustom(player, RETURN_TO_LAPILAZ_OBJECTIVE);
        QuestEventManager.notifyCustom(player, LEAVE_GYMS_OBJECTIVE);
        WorldUtils.teleportToLapilazCity(player);
    }

    /**
     * The shadow battle is staged at the cave leader and the leader battle at the gym leader, and
     * the camera aims at that NPC. If the NPC cannot be found, for example because the player is
     * in the other dimension, an unfocused entry waits for tickPendingBattle to find it.
     */
    private static void queueBattle(ServerPlayer player, BattleKind kind) {
        String phase = kind == BattleKind.SHADOW_MULTI ? "battle_shadow" : "battle_leader";
        if (!isPhaseActive(player, phase)) {
            return;
        }
        DialogueTarget target = kind == BattleKind.SHADOW_MULTI ? DialogueTarget.CAVE_LEADER : DialogueTarget.GYM_LEADER;
        Entity entity = findDialogueTarget(player, target);
        if (entity == null) {
            PENDING_BATTLES.put(player.getUUID(), PendingBattle.awaiting(kind));
            return;
        }
        focusEntity(player, entity);
        PENDING_BATTLES.put(player.getUUID(), new PendingBattle(kind, entity.getUUID(), CAMERA_DELAY_TICKS, true));
    }

    /**
     * Example with a found target: queueBattle stores remainingTicks 28 with focused true. Each
     * call decrements the count while it is above 1, so the 28th call sees 1 and tries to start.
     * An awaiting entry is first focused when the NPC appears, which resets the count to 28.
     */
    private static void tickPendingBattle(ServerPlayer player) {
        UUID playerId = player.getUUID();
        PendingBattle pending = PENDING_BATTLES.get(playerId);
        if (pending == null) {
            return;
        }
        String phase = pending.kind() == BattleKind.SHADOW_MULTI ? "battle_shadow" : "battle_leader";
        // Dropping the entry once the phase has moved on stops a stale request from starting a
        // battle later.
        if (!isPhaseActive(player, phase)) {
            PENDING_BATTLES.remove(playerId, pending);
            return;
        }
        // Returning here freezes the countdown without changing the entry.
        if (DialogueSessionManager.INSTANCE.isInDialogue(player) || BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
            return;
        }
        DialogueTarget target = pending.kind() == BattleKind.SHADOW_MULTI ? DialogueTarget.CAVE_LEADER : DialogueTarget.GYM_LEADER;
        Entity focus = findDialogueTarget(player, target);
        // Losing the target, for instance by leaving the dimension, resets the entry to unfocused,
        // so the camera is aimed again when the target comes back.
        if (focus == null) {
            PENDING_BATTLES.replace(playerId, pending, PendingBattle.awaiting(pending.kind()));
            return;
        }
        // A new or different target entity gets the camera first, and the countdown starts over
        // from 28.
        if (!pending.focused() || !focus.getUUID().equals(pending.focusEntityId())) {
            focusEntity(player, focus);
            PENDING_BATTLES.replace(playerId, pending, pending.focus(focus.getUUID()));
            return;
        }
        if (pending.remainingTicks() > 1) {
            PENDING_BATTLES.replace(playerId, pending, pending.tick());
            return;
        }
        // Over the level cap the request is dropped, not retried; the rematch tree for the phase
        // can queue a new one.
        if (!isPartyWithinCivLevelCap(player)) {
            PENDING_BATTLES.remove(playerId, pending);
            return;
        }

        // A failed start keeps the entry, with focus intact, and waits another 10 calls before
        // trying again. This repeats as long as the phase stays active.
        boolean started = pending.kind() == BattleKind.SHADOW_MULTI ? startShadowMultiBattle(player) : startGymLeaderBattle(player);
        if (started) {
            PENDING_BATTLES.remove(playerId, pending);
        } else {
            PENDING_BATTLES.replace(playerId, pending, pending.retry());
        }
    }

    /**
     * Stages a three-trainer battle: the cave leader and both admins are hidden as scene actors
     * and replaced by owned temporary trainers at their positions. Every failure after the hide
     * clears the player's temporary trainers and restores the hidden actors, so the next retry
     * starts from the scene actors again.
     */
    private static boolean startShadowMultiBattle(ServerPlayer player) {
        if (!isPartyWithinCivLevelCap(player)) {
            return false;
        }
        if (!hideBattleVisuals(player, BattleKind.SHADOW_MULTI)) {
            return false;
        }
        // The last argument is the level hint handed to the spawn. It matches the team levels
        // below: 27 for the leader and 22 for each admin.
        NPCEntity leader = spawnTemporaryTrainer(player, DialogueTarget.CAVE_LEADER, 27);
        NPCEntity admin1 = spawnTemporaryTrainer(player, DialogueTarget.SHADOW_ADMIN_1, 22);
        NPCEntity admin2 = spawnTemporaryTrainer(player, DialogueTarget.SHADOW_ADMIN_2, 22);
        if (leader == null || admin1 == null || admin2 == null) {
            clearTrainerOwners(player.getUUID());
            restoreBattleVisuals(player, BattleKind.SHADOW_MULTI);
            return false;
        }
        List<Pokemon> leaderTeam = List.of(createTrainerPokemon("mismagius", 27));
        List<Pokemon> admin1Team = List.of(createTrainerPokemon("raticate", 22), createTrainerPokemon("arbok", 22));
        NPCPartyStore leaderParty = configureParty(leader, leaderTeam);
        NPCPartyStore admin1Party = configureParty(admin1, admin1Team);
        // The second admin's team ends with a crystal-aspect Onix, healed after the aspect is
        // added. It is built separately so a missing species aborts before that party is
        // configured.
        Pokemon crystalOnix = createTrainerPokemon("onix", 22);
        if (crystalOnix == null) {
            clearTrainerOwners(player.getUUID());
            restoreBattleVisuals(player, BattleKind.SHADOW_MULTI);
            return false;
        }
        CobblemonPokemonUtils.addForcedAspect(crystalOnix, "crystal");
        crystalOnix.heal();
        List<Pokemon> admin2Team = List.of(createTrainerPokemon("weezing", 22), crystalOnix);
        NPCPartyStore admin2Party = configureParty(admin2, admin2Team);
        if (leaderParty == null || admin1Party == null || admin2Party == null) {
            clearTrainerOwners(player.getUUID());
            restoreBattleVisuals(player, BattleKind.SHADOW_MULTI);
            return false;
        }
        // Healing comes before the active-Pokémon check, so a fully fainted party passes once
        // healed, while an empty party fails with the no-active-Pokémon message.
        healParty(player);
        if (!hasActivePartyPokemon(player)) {
            player.sendSystemMessage(Component.translatable("msg.incandescentveritycore.rct_no_active_pokemon"), true);
            clearTrainerOwners(player.getUUID());
            restoreBattleVisuals(player, BattleKind.SHADOW_MULTI);
            return false;
        }
        // Skill is 4 for the leader and 3 for each admin, and all three trainers are barred from
        // advanced battle gimmicks.
        leader.setSkill(4);
        admin1.setSkill(3);
        admin2.setSkill(3);
        StoryTrainerUtils.applyGimmickRules(leader, StoryTrainerUtils.GymBattleGimmicks.NO_ADVANCED_GIMMICKS);
        StoryTrainerUtils.applyGimmickRules(admin1, StoryTrainerUtils.GymBattleGimmicks.NO_ADVANCED_GIMMICKS);
        StoryTrainerUtils.applyGimmickRules(admin2, StoryTrainerUtils.GymBattleGimmicks.NO_ADVANCED_GIMMICKS);
        // Hides the scene Onix for this player, since the same species with the crystal aspect is
        // now on the second admin's team.
        CIVPlayerDataManager.displaySceneCrystalOnixLapilazCity.markFalse(player);
        // Teleports the player to SHADOW_MULTI_PLAYER_BATTLE_POS, with the spawned leader passed
        // as the reference entity.
        StoryTrainerUtils.teleportPlayerForBattle(player, SHADOW_MULTI_PLAYER_BATTLE_POS, leader);
        if (!StoryTrainerUtils.startMultiBattle(
                player,
                6,
                new StoryTrainerUtils.MultiBattleTrainer(leader, leaderTeam, "entity.incandescentveritycore.ghost_gym_leader", 27),
                new StoryTrainerUtils.MultiBattleTrainer(admin1, admin1Team, "entity.incandescentveritycore.shadow_admin", 22),
                new StoryTrainerUtils.MultiBattleTrainer(admin2, admin2Team, "entity.incandescentveritycore.shadow_admin", 22),
                "Crystal Onix multi battle"
        )) {
            clearTrainerOwners(player.getUUID());
            restoreBattleVisuals(player, BattleKind.SHADOW_MULTI);
            CIVQuestEntityVisibility.refresh(player);
            return false;
        }
        return true;
    }

    /**
     * Same staging for a single trainer, using the team from CIVGymLeaderTeams.ghost and a level
     * hint of 30. An ineligible player team or an empty leader team ends the attempt before
     * anything is hidden or spawned.
     */
    private static boolean startGymLeaderBattle(ServerPlayer player) {
        if (!StoryTrainerUtils.isPlayerTeamEligibleForRctBattle(player)) {
            return false;
        }
        List<Pokemon> party = CIVGymLeaderTeams.ghost();
        if (party.isEmpty()) {
            return false;
        }
        if (!hideBattleVisuals(player, BattleKind.GHOST_LEADER)) {
            return false;
        }
        NPCEntity leader = spawnTemporaryTrainer(player, DialogueTarget.GYM_LEADER, 30);
        if (leader == null) {
            restoreBattleVisuals(player, BattleKind.GHOST_LEADER);
            return false;
        }
        healParty(player);

        // Heals first, then teleports the player to GHOST_LEADER_PLAYER_BATTLE_POS with the
        // spawned leader as reference.
        StoryTrainerUtils.teleportPlayerForBattle(player, GHOST_LEADER_PLAYER_BATTLE_POS, leader);
        if (!StoryTrainerUtils.startGymLeaderBattle(
                player,
                leader,
                party,
                "entity.incandescentveritycore.ghost_gym_leader",
                "Ghost Gym Leader",
                StoryTrainerUtils.GymBattleGimmicks.NO_ADVANCED_GIMMICKS)) {
            clearTrainerOwners(player.getUUID());
            restoreBattleVisuals(player, BattleKind.GHOST_LEADER);
            return false;
        }
        return true;
    }

    /**
     * Compares the highest non-fainted party level with the player's cap. For levels 25, 27 and a
     * fainted 30, the highest is 27: a cap of 27 passes, while a cap of 26 sends the level-cap
     * message with 27 and 26 and refuses.
     */
    private static boolean isPartyWithinCivLevelCap(ServerPlayer player) {
        int highestLevel = getHighestPartyPokemonLevel(player);
        int levelCap = CIVLevelCapService.getLevelCap(player);
        if (highestLevel > levelCap) {
            player.sendSystemMessage(Component.translatable("msg.incandescentveritycore.rct_level_cap", highestLevel, levelCap), true);
            return false;
        }
        return true;
    }

    /**
     * Gets the party by reflection, calling a getParty(ServerPlayer) method on Cobblemon's storage
     * object. Null and fainted entries are skipped, so an empty or all-fainted party gives 0.
     */
    private static int getHighestPartyPokemonLevel(ServerPlayer player) {
        try {
            Object party = Cobblemon.INSTANCE.getStorage().getClass().getMethod("getParty", ServerPlayer.class)
                    .invoke(Cobblemon.INSTANCE.getStorage(), player);
            int maxLevel = 0;
            // The party is iterated as Pokémon, and a cast failure is caught together with the
            // reflection errors.
            for (Pokemon pokemon : (Iterable<Pokemon>) party) {
                if (pokemon != null && !pokemon.isFainted()) {
                    maxLevel = Math.max(maxLevel, pokemon.getLevel());
                }
            }
            return maxLevel;
        } catch (ReflectiveOperationException | ClassCastException e) {
            CIVCoreMod.LOGGER.error("[GhostGym] Failed to check {}'s party level", player.getName().getString(), e);
            // On lookup failure, Integer.MAX_VALUE makes isPartyWithinCivLevelCap refuse the
            // battle, while hasActivePartyPokemon treats the party as active.
            return Integer.MAX_VALUE;
        }
    }

    /**
     * True when at least one non-fainted Pokémon has a level above 0, as reported by the level
     * scan.
     */
    private static boolean hasActivePartyPokemon(ServerPlayer player) {
        return getHighestPartyPokemonLevel(player) > 0;
    }

    private static NPCPartyStore configureParty(NPCEntity npc, List<Pokemon> pokemon) {
        return StoryTrainerUtils.configureParty(npc, pokemon, "ghost chapter trainer");
    }

    /**
     * Used only for the reward Onix; trainer team Pokémon come from CIVStoryTrainerTeams. It looks
     * the species up under the cobblemon namespace and logs and returns null when it is not
     * registered. Otherwise it returns a non-shiny Pokémon of the given level with a fresh moveset
     * and full health.
     */
    private static Pokemon createPokemon(String speciesPath, int level) {
        Species species = PokemonSpecies.getByIdentifier(ResourceLocation.fromNamespaceAndPath("cobblemon", speciesPath));
        if (species == null) {
            CIVCoreMod.LOGGER.error("[GhostGym] Missing Pokemon species: {}", speciesPath);
            return null;
        }
        Pokemon pokemon = new Pokemon();
        pokemon.setSpecies(species);
        pokemon.setLevel(level);
        pokemon.setShiny(false);
        pokemon.initializeMoveset(false);
        pokemon.heal();
        return pokemon;
    }

    private static Pokemon createTrainerPokemon(String speciesPath, int level) {
        return CIVStoryTrainerTeams.create(speciesPath, level);
    }

    /**
     * When the target is found, the camera is aimed right away and a 28-call countdown is stored.
     * Otherwise an unfocused entry with no entity id is stored, and tickPendingDialogue keeps
     * looking for the target. Either way, any earlier queued dialogue for the player is replaced.
     */
    private static void queueDialogue(ServerPlayer player, DialogueTarget target, String dialogueId) {
        Entity entity = findDialogueTarget(player, target);
        if (entity == null) {
            PENDING_DIALOGUES.put(player.getUUID(), PendingDialogue.awaiting(target, dialogueId));
            return;
        }
        focusEntity(player, entity);
        PENDING_DIALOGUES.put(player.getUUID(), new PendingDialogue(target, entity.getUUID(), dialogueId, CAMERA_DELAY_TICKS, true));
    }

    /**
     * Follows the same staged flow as tickPendingBattle: relevance check, free player, target
     * lookup, camera focus, countdown, then start, with a 10-call retry on failure.
     */
    private static void tickPendingDialogue(ServerPlayer player) {
        UUID playerId = player.getUUID();
        PendingDialogue pending = PENDING_DIALOGUES.get(playerId);
        if (pending == null) {
            return;
        }
        // Dropping irrelevant entries stops a chained dialogue from opening after its phase has
        // passed.
        if (!isDialogueRelevant(player, pending.dialogueId())) {
            PENDING_DIALOGUES.remove(playerId, pending);
            return;
        }
        // Returning here freezes the countdown without changing the entry.
        if (DialogueSessionManager.INSTANCE.isInDialogue(player) || BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
            return;
        }
        // A remembered entity id is preferred over a fresh search, so the dialogue stays on the
        // entity the camera was aimed at. A null id, or an id that no longer resolves, falls back
        // to findDialogueTarget.
        Entity target = pending.entityId() == null ? null : resolveDialogueEntity(player, pending.target(), pending.entityId());
        if (target == null) {
            target = findDialogueTarget(player, pending.target());
        }
        if (target == null) {
            PENDING_DIALOGUES.replace(playerId, pending, pending.awaitTarget());
            return;
        }
        // A newly found or different entity gets the camera first, and the countdown restarts from
        // 28.
        if (!pending.focused() || !target.getUUID().equals(pending.entityId())) {
            focusEntity(player, target);
            PENDING_DIALOGUES.replace(playerId, pending, pending.focus(target.getUUID()));
            return;
        }
        // An NPC still in a battle is waited on without counting down.
        if (target instanceof NPCEntity npc && !npc.getBattleIds().isEmpty()) {
            return;
        }
        // Example: after focusing, the count goes 28, 27, …, 2 over 27 calls, and the 28th call
        // starts the dialogue.
        if (pending.remainingTicks() > 1) {
            PENDING_DIALOGUES.replace(playerId, pending, pending.tick());
            return;
        }
        // startDialogue fails when the tree is not registered or the session manager returns null.
        // The entry then waits 10 calls and tries again.
        if (startDialogue(player, target, pending.dialogueId())) {
            PENDING_DIALOGUES.remove(playerId, pending);
        } else {
            PENDING_DIALOGUES.replace(playerId, pending, pending.retry());
        }
    }

    /**
     * Every dialogue id this class queues is matched to the phase it belongs to, and any other id
     * returns false. For example, the Crystal Onix gratitude tree is kept only while
     * cave_aftermath is active, and the gym victory tree only while claim_reward is active.
     */
    private static boolean isDialogueRelevant(ServerPlayer player, String dialogueId) {
        if (SHADOW_BATTLE_LOSS_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, "battle_shadow");
        }
        if (SHADOW_RETREAT_DIALOGUE.equals(dialogueId)
                || CAVE_LEADER_AFTER_SHADOW_DIALOGUE.equals(dialogueId)
                || CRYSTAL_ONIX_GRATITUDE_DIALOGUE.equals(dialogueId)
                || CAVE_LEADER_REWARD_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, "cave_aftermath");
        }
        if (GYM_LEADER_LOSS_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, "battle_leader");
        }
        return GYM_LEADER_VICTORY_DIALOGUE.equals(dialogueId) && isPhaseActive(player, "claim_reward");
    }

    /**
     * Returns null when the player is in another dimension. The guide and the scene Onix are
     * searched by class within a box around the stored position, and the one nearest its center
     * wins. The other targets are looked up by story actor role within 64 blocks through
     * StoryDialogueActorUtils.find.
     */
    private static Entity findDialogueTarget(ServerPlayer player, DialogueTarget target) {
        if (!target.dimension().equals(player.level().dimension())) {
            return null;
        }
        Vec3 center = target.pos().getCenter();
        // The box is 28 by 16 by 28 blocks around the block center, so it reaches 14 blocks
        // sideways and 8 blocks up or down.
        AABB area = AABB.ofSize(center, 28.0D, 16.0D, 28.0D);
        if (target == DialogueTarget.GUIDE) {
            return player.serverLevel().getEntitiesOfClass(GhostGymGuide1Entity.class, area, Entity::isAlive)
                    .stream()
                    .min(Comparator.comparingDouble(entity -> entity.position().distanceToSqr(center)))
                    .orElse(null);
        }
        if (target == DialogueTarget.CRYSTAL_ONIX) {
            return player.serverLevel().getEntitiesOfClass(PokemonEntity.class, area, CobblemonPokemonUtils::isSceneCrystalOnix)
                    .stream()
                    .min(Comparator.comparingDouble(entity -> entity.position().distanceToSqr(center)))
                    .orElse(null);
        }
        StoryDialogueActorRole role = roleForTarget(target);
        return role == null ? null : StoryDialogueActorUtils.find(player, role, 64.0D);
    }

    /**
     * Resolves a remembered UUID in the player's current level. It keeps the entity only if it is
     * still the right kind for the target: a scene Crystal Onix, the guide, or a story actor with
     * the target's role. Otherwise it returns null and the caller searches again.
     */
    private static Entity resolveDialogueEntity(ServerPlayer player, DialogueTarget target, UUID id) {
        Entity entity = player.serverLevel().getEntity(id);
        if (entity == null) {
            return null;
        }
        if (target == DialogueTarget.CRYSTAL_ONIX) {
            return entity instanceof PokemonEntity pokemon && CobblemonPokemonUtils.isSceneCrystalOnix(pokemon) ? entity : null;
        }
        if (target == DialogueTarget.GUIDE) {
            return entity instanceof GhostGymGuide1Entity ? entity : null;
        }
        StoryDialogueActorRole role = roleForTarget(target);
        return entity instanceof AbstractStoryDialogueActorEntity actor && actor.getRole() == role ? actor : null;
    }

    /**
     * The guide and the Crystal Onix have no role because they are matched by entity class and
     * predicate instead.
     */
    private static StoryDialogueActorRole roleForTarget(DialogueTarget target) {
        return switch (target) {
            case GUIDE -> null;
            case CAVE_LEADER -> StoryDialogueActorRole.GHOST_CAVE_LEADER;
            case SHADOW_ADMIN_1 -> StoryDialogueActorRole.GHOST_ADMIN_1;
            case SHADOW_ADMIN_2 -> StoryDialogueActorRole.GHOST_ADMIN_2;
            case CRYSTAL_ONIX -> null;
            case GYM_LEADER -> StoryDialogueActorRole.GHOST_GYM_LEADER;
        };
    }

    /**
     * Admin presence is checked first, so the multi battle, which also contains the cave leader,
     * is classified as SHADOW_MULTI. A battle whose only chapter trainer is the cave leader yields
     * null.
     */
    private static BattleKind findBattleKind(Iterable<?> actors) {
        if (StoryTrainerUtils.findNpcTrainer(actors, CIVGhostGymChapterSetup::isShadowAdmin) != null) {
            return BattleKind.SHADOW_MULTI;
        }
        return StoryTrainerUtils.findNpcTrainer(actors, CIVGhostGymChapterSetup::isGymGhostLeader) != null
                ? BattleKind.GHOST_LEADER
                : null;
    }

    /**
     * True when any chapter trainer among the actors is mapped to this player in TRAINER_OWNERS.
     */
    private static boolean battleBelongsTo(ServerPlayer player, Iterable<?> actors) {
        return StoryTrainerUtils.findNpcTrainer(actors,
                npc -> isChapterTrainer(npc) && player.getUUID().equals(TRAINER_OWNERS.get(npc.getUUID()))) != null;
    }

    /**
     * Passes TRAINER_OWNERS and the player id to StoryTrainerUtils.discardOwnedTemporaryTrainers.
     */
    private static void clearTrainerOwners(UUID playerId) {
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, playerId);
    }

    /**
     * Only the four trainer targets have an NPC class; GUIDE and CRYSTAL_ONIX return null. The
     * trainer spawns at the target's stored position with that target's yaw, and TRAINER_OWNERS is
     * handed over so the spawn is recorded under this player.
     */
    private static NPCEntity spawnTemporaryTrainer(ServerPlayer player, DialogueTarget target, int levelHint) {
        ResourceLocation npcClass = switch (target) {
            case GUIDE -> null;
            case CAVE_LEADER -> GHOST_GYM_LEADER_1_LAPILAZ_NPC_CLASS_ID;
            case SHADOW_ADMIN_1 -> SHADOW_ADMIN_1_LAPILAZ_NPC_CLASS_ID;
            case SHADOW_ADMIN_2 -> SHADOW_ADMIN_2_LAPILAZ_NPC_CLASS_ID;
            case CRYSTAL_ONIX -> null;
            case GYM_LEADER -> GHOST_GYM_LEADER_2_GYMS_NPC_CLASS_ID;
        };
        if (npcClass == null) {
            return null;
        }
        float yaw = switch (target) {
            case GUIDE -> 0.0F;
            case CAVE_LEADER -> WorldUtils.ghostGymLeader1LapilazCityYaw;
            case SHADOW_ADMIN_1 -> WorldUtils.shadowAdmin1LapilazCityYaw;
            case SHADOW_ADMIN_2 -> WorldUtils.shadowAdmin2LapilazCityYaw;
            case CRYSTAL_ONIX -> 0.0F;
            case GYM_LEADER -> WorldUtils.ghostGymLeader2GymsYaw;
        };
        return StoryTrainerUtils.spawnOwnedTemporaryBattleTrainer(player, npcClass, target.pos(), yaw, levelHint, TRAINER_OWNERS);
    }

    /**
     * Passes the scene actors found for the battle to
     * StoryTrainerUtils.hideDialogueActorsDuringBattle, where any of them may be null. A null kind
     * returns false without hiding anything.
     */
    private static boolean hideBattleVisuals(ServerPlayer player, BattleKind kind) {
        if (kind == BattleKind.SHADOW_MULTI) {
            return StoryTrainerUtils.hideDialogueActorsDuringBattle(player,
                    findDialogueTarget(player, DialogueTarget.CAVE_LEADER),
                    findDialogueTarget(player, DialogueTarget.SHADOW_ADMIN_1),
                    findDialogueTarget(player, DialogueTarget.SHADOW_ADMIN_2));
        }
        return kind == BattleKind.GHOST_LEADER
                && StoryTrainerUtils.hideDialogueActorsDuringBattle(player, findDialogueTarget(player, DialogueTarget.GYM_LEADER));
    }

    /**
     * Restores the actors hidden for battles and refreshes quest entity visibility for the player.
     * cleanupPlayer calls it with a null kind.
     */
    private static void restoreBattleVisuals(ServerPlayer player, BattleKind kind) {
        StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
        CIVQuestEntityVisibility.refresh(player);
    }

    private static boolean isTrainerVisible(ServerPlayer player, NPCEntity npc) {
        if (isCaveGhostLeader(npc)) {
            return CIVPlayerDataManager.displayGhostGymLeader1LapilazCity.get(player);
        }
        if (isShadowAdmin1(npc)) {
            return CIVPlayerDataManager.displayShadowAdmin1LapilazCity.get(player);
        }
        if (isShadowAdmin2(npc)) {
            return CIVPlayerDataManager.displayShadowAdmin2LapilazCity.get(player);
        }
        return !CIVPlayerDataManager.displayGhostGymLeader1LapilazCity.get(player)
                || CIVPlayerDataManager.displayGhostGymLeader2Gyms.get(player);
    }

    /**
     * True only while the player owns at least one temporary trainer and the battle registry has a
     * battle with the player in it.
     */
    public static boolean isPlayerInGhostBattle(ServerPlayer player) {
        return TRAINER_OWNERS.containsValue(player.getUUID()) && BattleRegistry.getBattleByParticipatingPlayer(player) != null;
    }

    private static boolean hasNpcClass(NPCEntity npc, ResourceLocation id) {
        return StoryTrainerUtils.matchesClass(npc, id);
    }

    private static boolean isBusy(ServerPlayer player) {
        return DialogueSessionManager.INSTANCE.isInDialogue(player)
                || PENDING_DIALOGUES.containsKey(player.getUUID())
                || PENDING_BATTLES.containsKey(player.getUUID());
    }

    /**
     * Sends the camera focus packet, carrying the entity's network id, to this player only.
     */
    private static void focusEntity(ServerPlayer player, Entity entity) {
        PacketDistributor.sendToPlayer(player, new StoryCameraFocusPacket(entity.getId(), 24), new CustomPacketPayload[0]);
    }

    /**
     * A tree that was never registered fails early, without asking the session manager.
     */
    private static boolean startDialogue(ServerPlayer player, Entity entity, String dialogueId) {
        DialogueTree tree = ArcQuestAPI.getDialogueTree(dialogueId);
        return tree != null && DialogueSessionManager.INSTANCE.startDialogue(player, entity, dialogueId, new DialogueContext()) != null;
    }

    /**
     * Uses the same reflective getParty lookup as the level scan and calls heal on the result. A
     * failure is only logged, and the caller continues with an unhealed party.
     */
    private static void healParty(ServerPlayer player) {
        try {
            Object party = Cobblemon.INSTANCE.getStorage().getClass().getMethod("getParty", ServerPlayer.class)
                    .invoke(Cobblemon.INSTANCE.getStorage(), player);
            party.getClass().getMethod("heal").invoke(party);
        } catch (ReflectiveOperationException e) {
            CIVCoreMod.LOGGER.error("[GhostGym] Failed to heal {}'s party", player.getName().getString(), e);
        }
    }

    /**
     * The item registry returns air for unknown ids; that case is logged and skipped. When the
     * inventory cannot take the stack, it is dropped by the player instead.
     */
    private static void giveRegistryItem(ServerPlayer player, ResourceLocation id) {
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == Items.AIR) {
            CIVCoreMod.LOGGER.error("[GhostGym] Reward item is not registered: {}", id);
            return;
        }
        ItemStack stack = new ItemStack(item);
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
    }

    /**
     * Calls the party's add(Pokemon) by reflection and returns its boolean. A reflection failure
     * is logged and reported as false, so callers leave their received flags unset.
     */
    private static boolean addPokemonToPlayerStorage(ServerPlayer player, Pokemon pokemon) {
        try {
            Object party = Cobblemon.INSTANCE.getStorage().getClass().getMethod("getParty", ServerPlayer.class)
                    .invoke(Cobblemon.INSTANCE.getStorage(), player);
            return (Boolean) party.getClass().getMethod("add", Pokemon.class).invoke(party, pokemon);
        } catch (ReflectiveOperationException e) {
            CIVCoreMod.LOGGER.error("[GhostGym] Failed to give Crystal Onix to {}", player.getName().getString(), e);
            return false;
        }
    }

    private static boolean isQuestActive(ServerPlayer player) {
        return CIVQuestTracking.canProgress(player, GHOST_GYM_CHAPTER_QUEST);
    }

    /**
     * Requires both that CIVQuestTracking allows progress and that the player's active quest data
     * has the phase active. Missing runtime data gives false.
     */
    public static boolean isPhaseActive(ServerPlayer player, String phaseId) {
        if (!CIVQuestTracking.canProgress(player, GHOST_GYM_CHAPTER_QUEST)) {
            return false;
        }
        QuestRuntimeData quest = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(GHOST_GYM_CHAPTER_QUEST);
        return quest != null && quest.isPhaseActive(phaseId);
    }

    /**
     * Accepts only when the quest is neither active nor completed, so repeated calls never restart
     * progress.
     */
    private static void acceptIfNeeded(ServerPlayer player, String questId) {
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        if (!data.isQuestActive(questId) && !data.isQuestCompleted(questId)) {
            QuestProgressHandler.acceptQuest(player, questId);
        }
    }

    /**
     * Markers float two blocks above the stored position.
     */
    private static MarkSpec marker(String label, ResourceKey<Level> dimension, BlockPos pos) {
        return MarkSpec.of(label, new MarkableObject.DimensionPos(dimension, pos.getX(), pos.getY() + 2, pos.getZ()));
    }

    /**
     * For example, phase battle_leader maps to
     * textures/quest/history_image/main/chapter4_ghost_gym/battle_leader.png.
     */
    private static ResourceLocation historyImage(String phaseId) {
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore",
                "textures/quest/history_image/main/chapter4_ghost_gym/" + phaseId + ".png");
    }

    private static ResourceLocation resource(String path) {
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore", path);
    }

    /**
     * Adds the namespace and a colon, giving the string form used for quest and dialogue ids.
     */
    private static String id(String path) {
        return "incandescentveritycore:" + path;
    }

    /**
     * For example, dialogueId("shadow_loss") gives
     * incandescentveritycore:ghost_chapter_shadow_loss.
     */
    private static String dialogueId(String path) {
        return id("ghost_chapter_" + path);
    }

    /**
     * Pairs each scene participant with its dimension and stored position. findDialogueTarget
     * searches around that position and spawnTemporaryTrainer spawns there.
     */
    private enum DialogueTarget {
        GUIDE(CIVDimensions.GYMS_LEVEL_KEY, WorldUtils.ghostGymGuide1Gyms),
        CAVE_LEADER(CIVDimensions.LAPILAZ_CITY_LEVEL_KEY, WorldUtils.ghostGymLeader1LapilazCity),
        SHADOW_ADMIN_1(CIVDimensions.LAPILAZ_CITY_LEVEL_KEY, WorldUtils.shadowAdmin1LapilazCity),
        SHADOW_ADMIN_2(CIVDimensions.LAPILAZ_CITY_LEVEL_KEY, WorldUtils.shadowAdmin2LapilazCity),
        CRYSTAL_ONIX(CIVDimensions.LAPILAZ_CITY_LEVEL_KEY, WorldUtils.sceneCrystalOnixLapilazCity),
        GYM_LEADER(CIVDimensions.GYMS_LEVEL_KEY, WorldUtils.ghostGymLeader2Gyms);

        private final ResourceKey<Level> dimension;
        private final BlockPos pos;

        DialogueTarget(ResourceKey<Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            this.pos = pos;
        }

        private ResourceKey<Level> dimension() {
            return dimension;
        }

        private BlockPos pos() {
            return pos;
        }
    }

    /**
     * SHADOW_MULTI is the cave battle with the leader and both admins, and GHOST_LEADER is the gym
     * leader battle. queueBattle and tickPendingBattle map each kind to its phase and to the NPC
     * the camera aims at.
     */
    private enum BattleKind {
        SHADOW_MULTI,
        GHOST_LEADER
    }

    /**
     * State of one queued dialogue. Each transition builds a new record, which lets the map's
     * conditional replace detect that another queue call changed the entry. A null entityId means
     * no target has been chosen yet.
     */
    private record PendingDialogue(DialogueTarget target, UUID entityId, String dialogueId, int remainingTicks, boolean focused) {
        /**
         * A fresh unfocused entry. Its count of 10 is never consumed, because the first target
         * found is focused and the count is reset to CAMERA_DELAY_TICKS.
         */
        private static PendingDialogue awaiting(DialogueTarget target, String dialogueId) {
            return new PendingDialogue(target, null, dialogueId, 10, false);
        }

        /**
         * Same as awaiting, but built from the current entry's target and dialogue.
         */
        private PendingDialogue awaitTarget() {
            return new PendingDialogue(target, null, dialogueId, 10, false);
        }

        private PendingDialogue focus(UUID entityId) {
            return new PendingDialogue(target, entityId, dialogueId, CAMERA_DELAY_TICKS, true);
        }

        private PendingDialogue tick() {
            return new PendingDialogue(target, entityId, dialogueId, remainingTicks - 1, focused);
        }

        /**
         * Keeps the entity and focus and allows 10 more calls before the next start attempt.
         */
        private PendingDialogue retry() {
            return new PendingDialogue(target, entityId, dialogueId, 10, focused);
        }
    }

    /**
     * Battle counterpart of PendingDialogue with the same transitions. focusEntityId is the NPC
     * the camera was aimed at, and a change of that NPC refocuses and restarts the countdown.
     */
    private record PendingBattle(BattleKind kind, UUID focusEntityId, int remainingTicks, boolean focused) {
        private static PendingBattle awaiting(BattleKind kind) {
            return new PendingBattle(kind, null, 10, false);
        }

        private PendingBattle focus(UUID entityId) {
            return new PendingBattle(kind, entityId, CAMERA_DELAY_TICKS, true);
        }

        private PendingBattle tick() {
            return new PendingBattle(kind, focusEntityId, remainingTicks - 1, focused);
        }

        private PendingBattle retry() {
            return new PendingBattle(kind, focusEntityId, 10, focused);
        }
    }
}
