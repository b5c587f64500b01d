package com.garlania.civ.quest.chapter10;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.gitlab.srcmc.rctapi.api.battle.BattleFormat;
import com.garlania.civ.CIVConfig;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.AbstractChapter10ActorEntity;
import com.garlania.civ.entity.AbstractStoryDialogueActorEntity;
import com.garlania.civ.entity.CIVEntities;
import com.garlania.civ.entity.Chapter10ActorRole;
import com.garlania.civ.entity.StoryDialogueActorRole;
import com.garlania.civ.quest.CIVQuestDayWaitTimer;
import com.garlania.civ.quest.minechat.CIVMineChatDialogs;
import com.garlania.civ.util.StoryDialogueTriggerUtils;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.worldgen.CIVDimensions;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.builder.DialogueTreeBuilder;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSessionManager;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

public final class CIVEliteFourChapterSetup {
    public static final String QUEST_ID = id("chapter10_elite_four_champion");

    public static final String RESEARCH_DIALOGUE = id("chapter10_research_xiao");
    public static final String RECEPTIONIST_DIALOGUE = id("chapter10_receptionist_dragonspiral");
    public static final String END_PROFESSOR_OPENING_DIALOGUE = id("chapter10_end_professor_opening");
    public static final String CHAMPION_INTRO_DIALOGUE = id("chapter10_champion_intro");
    public static final String CHAMPION_REMATCH_DIALOGUE = id("chapter10_champion_rematch");
    public static final String CHAMPION_PLAYER_LOST_DIALOGUE = id("chapter10_champion_player_lost");
    public static final String CHAMPION_VICTORY_DIALOGUE = id("chapter10_champion_victory");
    public static final String LOST_CASTLE_GRUNT_DIALOGUE = id("chapter10_lost_castle_grunt");

    private static final Map<java.util.UUID, PendingDialogue> PENDING_DIALOGUES = new ConcurrentHashMap<>();
    private static final Map<java.util.UUID, Integer> INITIAL_MESSAGE_DELAY = new ConcurrentHashMap<>();
    /**
     * Holds players whose End opening dialogue was already queued during the current approach to
     * the professor.
     */
    private static final Set<UUID> END_SCENE_DIALOGUE_ATTEMPTS = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, UUID> PENDING_GRUNT_TARGETS = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingNpcDialogue> PENDING_GRUNT_DIALOGUES = new ConcurrentHashMap<>();
    /**
     * Values are the overworld game time at which each player's grunt cooldown ends.
     */
    private static final Map<UUID, Long> GRUNT_TRIGGER_COOLDOWNS = new ConcurrentHashMap<>();

    /**
     * Starts a queued grunt dialogue once its delay runs out. While the player is in a dialogue or
     * battle the entry is kept unchanged. It is dropped when the grunt is gone or is no longer a
     * grunt, is more than 10 blocks away (100 is 10 squared), differs by more than 5 blocks in eye
     * height, or is out of sight.
     */
    private static void tickLostCastleGruntDialogue(ServerPlayer player) {
        PendingNpcDialogue pending = PENDING_GRUNT_DIALOGUES.get(player.getUUID());
        if (pending == null || DialogueSessionManager.INSTANCE.isInDialogue(player)
                || BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
            return;
        }
        Entity entity = player.serverLevel().getEntity(pending.npcId());
        if (!(entity instanceof AbstractStoryDialogueActorEntity grunt) || !isLostCastleGrunt(grunt)
                || player.distanceToSqr(grunt) > 100.0
                || Math.abs(player.getEyeY() - grunt.getEyeY()) > 5.0 || !player.hasLineOfSight(grunt)) {
            // The two-argument remove only drops this exact entry, so an entry queued meanwhile
            // survives.
            PENDING_GRUNT_DIALOGUES.remove(player.getUUID(), pending);
            return;
        }
        // The delay drops by one per tick. The 28 set on queueing gives about 1.4 seconds at 20
        // ticks per second.
        if (pending.delayTicks() > 0) {
            // The record is immutable, so the counted-down copy replaces it, and only if the map
            // still holds the one just read.
            PENDING_GRUNT_DIALOGUES.replace(player.getUUID(), pending, pending.tick());
            return;
        }
        // If the dialogue fails to start, the entry stays at delay 0 and is retried next tick.
        if (startDialogue(player, grunt, LOST_CASTLE_GRUNT_DIALOGUE)) {
            PENDING_GRUNT_DIALOGUES.remove(player.getUUID(), pending);
            // Sets a 200-tick (10 second) cooldown, measured in overworld game time, before
            // another grunt can be queued.
            GRUNT_TRIGGER_COOLDOWNS.put(player.getUUID(), player.server.overworld().getGameTime() + 200L);
        }
    }

    /**
     * Intro and rematch both offer singles or doubles, and the rematch adds a way out. Victory
     * runs start, gift, gift_received, hall.
     */
    private static void registerChampionDialogues() {
        DialogueTreeBuilder intro = DialogueTreeBuilder.create(CHAMPION_INTRO_DIALOGUE).npc(champion());
        intro.node("start")
                .say(tr("champion_intro_1", DialogueText.DialogueArg.playerName()), say("champion_intro_1"))
                .delay(delayFor("我一直在等你。我亲眼见证了你的成长，也看见你证明力量与温柔能够共存。"))
                .autoNext("bond");
        intro.node("bond")
                .say(tr("champion_intro_2"), say("champion_intro_2"))
                .choice("singles", tr("choice.single_battle"), choice -> choice
                        .addEvents((player, npc) -> scheduleChampionBattle(player, BattleFormat.GEN_9_SINGLES))
                        .close())
                .choice("doubles", tr("choice.double_battle"), choice -> choice
                        .addEvents((player, npc) -> scheduleChampionBattle(player, BattleFormat.GEN_9_DOUBLES))
                        .close());
        ArcQuestAPI.registerDialogueTree(intro.build());

        DialogueTreeBuilder rematch = DialogueTreeBuilder.create(CHAMPION_REMATCH_DIALOGUE).npc(champion());
        rematch.node("start")
                .say(tr("champion_rematch"), say("champion_rematch"))
                .choice("singles", tr("choice.single_battle"), choice -> choice
                        .addEvents((player, npc) -> scheduleChampionBattle(player, BattleFormat.GEN_9_SINGLES))
                        .close())
                .choice("doubles", tr("choice.double_battle"), choice -> choice
                        .addEvents((player, npc) -> scheduleChampionBattle(player, BattleFormat.GEN_9_DOUBLES))
                        .close())
                .choice("later", tr("choice.later"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(rematch.build());

        registerSimple(CHAMPION_PLAYER_LOST_DIALOGUE, champion(), "champion_player_lost", "retry");

        DialogueTreeBuilder victory = DialogueTreeBuilder.create(CHAMPION_VICTORY_DIALOGUE).npc(champion());
        victory.node("start")
                .say(tr("champion_victory_1"), say("champion_victory_1"))
                .delay(delayFor("哈哈哈！漂亮！很久没有这么痛快地战斗过了。真正的强大并非支配，而是相互理解与信任。"))
                .autoNext("gift");
        victory.node("gift")
                .say(tr("champion_victory_2"), say("champion_victory_2"))
                .delay(delayFor("属性空这孩子跟了我很久，现在，我将他送给你，作为你登入名人堂的礼物！"))
                .choice("receive", tr("choice.receive"), choice -> choice
                        .addEvents((player, npc) -> grantChampionTypeNull(player))
                        .goTo("gift_received"));
        victory.node("gift_received")
                .speaker(narrator())
                .say(tr("champion_victory_reward"), say("champion_victory_reward"))
                .delay(delayFor("（属性空加入了队伍！）"))
                .autoNext("hall");
        victory.node("hall")
                .say(tr("champion_victory_3"), say("champion_victory_3"))
                .delay(delayFor("你完全有资格成为新的冠军。现在伸出手吧，让我们把你与伙伴们的名字，一起录入名人堂！"))
                .choice("record", tr("choice.enter_hall_of_fame"), choice -> choice
                        .addEvents((player, npc) -> completeHallOfFame(player))
                        .close());
        ArcQuestAPI.registerDialogueTree(victory.build());
    }

    /**
     * Shared prompt: one choice schedules the given battle kind, the other closes.
     */
    private static void registerBattlePrompt(String id, DialogueText speaker, String textPath, BattleKind kind) {
        DialogueTreeBuilder tree = DialogueTreeBuilder.create(id).npc(speaker);
        tree.node("start")
                .say(tr(textPath), say(textPath))
                .choice("battle", tr("choice.battle"), choice -> choice
                        .addEvents((player, npc) -> scheduleBattle(player, kind))
                        .close())
                .choice("later", tr("choice.later"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(tree.build());
    }

    /**
     * One closing choice whose label key is "choice." followed by the given path.
     */
    private static void registerSimple(String id, DialogueText speaker, String textPath, String choicePath) {
        DialogueTreeBuilder tree = DialogueTreeBuilder.create(id).npc(speaker);
        tree.node("start")
                .say(tr(textPath), say(textPath))
                .choice("close", tr("choice." + choicePath), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(tree.build());
    }

    /**
     * Returns false once the quest is completed. An already active quest returns true without
     * accepting again.
     */
    public static boolean acceptAfterElectricGym(ServerPlayer player) {
        ArcQuestPlayer quests = ArcQuestPlayerManager.getOrCreate(player);
        if (quests.isQuestCompleted(QUEST_ID)) {
            return false;
        }
        if (quests.isQuestActive(QUEST_ID)) {
            return true;
        }
        boolean accepted = QuestProgressHandler.acceptQuest(player, QUEST_ID);
        if (accepted) {
            // A delay of 1 holds the message one tick: the first tick counts down to 0, the next
            // removes the entry and goes on.
            INITIAL_MESSAGE_DELAY.put(player.getUUID(), 1);
        }
        return accepted;
    }

    /**
     * Returns null unless the meet_research_xiao phase is active.
     */
    public static String getResearchXiaoDialogueId(ServerPlayer player) {
        return isPhaseActive(player, "meet_research_xiao") ? RESEARCH_DIALOGUE : null;
    }

    public static String getReceptionistDialogueId(ServerPlayer player) {
        return isPhaseActive(player, "ask_association") ? RECEPTIONIST_DIALOGUE : null;
    }

    /**
     * Runs every tick. Grunt dialogues are ticked before new ones are queued, so a fresh entry
     * starts counting down on the next tick.
     */
    public static void tickPlayer(ServerPlayer player) {
        // Progress is synced once a second.
        if (player.tickCount % 20 == 0) {
            syncEliteFourProgress(player);
        }
        tickInitialMessage(player);
        tickChampionWait(player);
        tickLostCastleGruntDialogue(player);
        tickLostCastleGrunts(player);
        tickPendingDialogue(player);
        tickPendingBattle(player);
        enforceArenaAccess(player);
        tryAutoStartEndScene(player);
    }

    /**
     * Runs once a second, only in the overworld and only during reach_dragonspiral. Hostiles are
     * swapped even while the player is busy, but no grunt is queued during a dialogue, battle,
     * queued grunt dialogue, pending grunt battle or cooldown.
     */
    private static void tickLostCastleGrunts(ServerPlayer player) {
        if (player.tickCount % 20 != 0 || !Level.OVERWORLD.equals(player.level().dimension())
                || !isPhaseActive(player, "reach_dragonspiral")) {
            return;
        }
        replaceNearbyLostCastleHostiles(player);
        if (DialogueSessionManager.INSTANCE.isInDialogue(player)
                || BattleRegistry.getBattleByParticipatingPlayer(player) != null
                || PENDING_GRUNT_DIALOGUES.containsKey(player.getUUID())
                || PENDING_GRUNT_TARGETS.containsKey(player.getUUID())) {
            return;
        }
        long now = player.server.overworld().getGameTime();
        if (GRUNT_TRIGGER_COOLDOWNS.getOrDefault(player.getUUID(), 0L) > now) {
            return;
        }
        // Nearest visible grunt at roughly the player's height
        AbstractStoryDialogueActorEntity grunt = player.serverLevel().getEntitiesOfClass(
                        AbstractStoryDialogueActorEntity.class,
                        player.getBoundingBox().inflate(8.0),
                        CIVEliteFourChapterSetup::isLostCastleGrunt)
                .stream()
                .filter(Entity::isAlive)
                .filter(entity -> Math.abs(player.getEyeY() - entity.getEyeY()) <= 5.0)
                .filter(player::hasLineOfSight)
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
        if (grunt == null) {
            return;
        }
        // The player is turned toward the grunt before the dialogue is queued.
        focus(player, grunt);
        PENDING_GRUNT_DIALOGUES.put(player.getUUID(), new PendingNpcDialogue(grunt.getUUID(), 28));
    }

    // Swaps the structure's vanilla illager/witch spawns for story grunts
    private static void replaceNearbyLostCastleHostiles(ServerPlayer player) {
        // The 48-block scan excludes the player and only takes hostiles inside the lost castle
        // structure.
        List<Entity> hostiles = player.serverLevel().getEntities(player,
                player.getBoundingBox().inflate(48.0),
                entity -> entity.isAlive() && isLostCastleTemplateHostile(entity)
                        && WorldUtils.isInStructure(player.serverLevel(), entity.position(),
                        "tlc:lost_castle"));
        for (Entity hostile : hostiles) {
            AbstractStoryDialogueActorEntity grunt = CIVEntities.STORY_DIALOGUE_ACTOR.get().create(player.serverLevel());
            // If creation fails the hostile is left in place and tried again on the next scan.
            if (grunt == null) {
                continue;
            }
            grunt.configure(StoryDialogueActorRole.LOST_CASTLE_GRUNT, hostile.blockPosition());
            grunt.moveTo(hostile.getX(), hostile.getY(), hostile.getZ(), hostile.getYRot(), 0);
            // The hostile is discarded only after the grunt is added, so a failed spawn never
            // leaves the spot empty.
            if (!player.serverLevel().addFreshEntity(grunt)) {
                continue;
            }
            hostile.discard();
        }
    }

    private static boolean isLostCastleTemplateHostile(Entity entity) {
        return entity.getType() == EntityType.PILLAGER
                || entity.getType() == EntityType.VINDICATOR
                || entity.getType() == EntityType.EVOKER
                || entity.getType() == EntityType.WITCH;
    }

    public static boolean isLostCastleGrunt(AbstractStoryDialogueActorEntity entity) {
        return entity != null && entity.getRole() == StoryDialogueActorRole.LOST_CASTLE_GRUNT;
    }

    public static String getLostCastleGruntDialogueId(ServerPlayer player) {
        return isPhaseActive(player, "reach_dragonspiral") ? LOST_CASTLE_GRUNT_DIALOGUE : null;
    }

    /**
     * The grunt is recorded as the target before the battle is scheduled. Nothing is scheduled
     * unless the NPC is a grunt and the phase is active.
     */
    private static void scheduleLostCastleGruntBattle(ServerPlayer player, Entity npc) {
        if (npc instanceof AbstractStoryDialogueActorEntity grunt && isLostCastleGrunt(grunt)
                && isPhaseActive(player, "reach_dragonspiral")) {
            PENDING_GRUNT_TARGETS.put(player.getUUID(), grunt.getUUID());
            scheduleBattle(player, BattleKind.LOST_CASTLE_GRUNT);
        }
    }

    /**
     * With no delay entry, the message is handled as soon as the phase is active.
     */
    private static void tickInitialMessage(ServerPlayer player) {
        Integer ticks = INITIAL_MESSAGE_DELAY.get(player.getUUID());
        if (ticks != null && ticks > 0) {
            INITIAL_MESSAGE_DELAY.put(player.getUUID(), ticks - 1);
            return;
        }
        if (ticks != null) {
            INITIAL_MESSAGE_DELAY.remove(player.getUUID());
        }
        if (!isRawPhaseActive(player, "receive_message")) {
            return;
        }
        // The sent flag is set only on a successful send. The phase still completes if the send
        // fails, so the invite is not retried here.
        if (!CIVPlayerDataManager.sentChapter10ResearchInvite.get(player)
                && sendMineChat(player, CIVMineChatDialogs.Sequence.CHAPTER10_RESEARCH_INVITE)) {
            CIVPlayerDataManager.sentChapter10ResearchInvite.markTrue(player);
        }
        completeRawPhase(player, "receive_message");
    }

    private static void tickChampionWait(ServerPlayer player) {
        if (!isRawPhaseActive(player, "wait_champion_message")) {
            return;
        }
        // The skip-time-locks setting ends the wait at once.
        if (CIVConfig.isSkipAllTimeLocksEnabled()) {
            completeChampionWait(player);
            return;
        }
        if (!CIVQuestDayWaitTimer.isReady(player,
                CIVPlayerDataManager.chapter10ChampionMessageReadyGameTime,
                CIVPlayerDataManager.chapter10ChampionMessageReadyDayTime)) {
            return;
        }
        completeChampionWait(player);
    }

    private static void completeChampionWait(ServerPlayer player) {
        // Timer fields are cleared before the invite is sent and the phase completes.
        CIVQuestDayWaitTimer.clear(player,
                CIVPlayerDataManager.chapter10ChampionMessageReadyGameTime,
                CIVPlayerDataManager.chapter10ChampionMessageReadyDayTime);
        if (!CIVPlayerDataManager.sentChapter10OutskirtsInvite.get(player)
                && sendMineChat(player, CIVMineChatDialogs.Sequence.CHAPTER10_OUTSKIRTS_INVITE)) {
            CIVPlayerDataManager.sentChapter10OutskirtsInvite.markTrue(player);
        }
        completeRawPhase(player, "wait_champion_message");
    }

    /**
     * Only the league alert is deduplicated here, by its own flag set after a successful send.
     * Other sequences rely on the callers' flags.
     */
    private static boolean sendMineChat(ServerPlayer player, CIVMineChatDialogs.Sequence sequence) {
        if (sequence == CIVMineChatDialogs.Sequence.CHAPTER10_LEAGUE_ALERT) {
            if (CIVPlayerDataManager.sentChapter10LeagueAlert.get(player)) {
                return false;
            }
            if (!CIVMineChatDialogs.send(player, sequence)) {
                return false;
            }
            CIVPlayerDataManager.sentChapter10LeagueAlert.markTrue(player);
            return true;
        }
        return CIVMineChatDialogs.send(player, sequence);
    }

    /**
     * Checked once a second, only in Lapilaz City, never for creative or spectator players. It
     * stops applying once the electric gym rewards are received.
     */
    private static void enforceArenaAccess(ServerPlayer player) {
        if (player.tickCount % 20 != 0 || !CIVDimensions.LAPILAZ_CITY_LEVEL_KEY.equals(player.level().dimension())
                || player.isCreative() || player.isSpectator()
                || CIVPlayerDataManager.receivedElectricGymRewards.get(player)) {
            return;
        }
        // Players more than 35 blocks (1225 squared) from the arena centre are left alone.
        if (player.blockPosition().distSqr(WorldUtils.eliteFourArenaCenterLapilazCity) > 35.0 * 35.0) {
            return;
        }
        BlockPos exit = WorldUtils.eliteFourArenaExitLapilazCity;
        // Lands on the middle of the exit block and keeps the player's facing.
        player.teleportTo(player.serverLevel(), exit.getX() + 0.5, exit.getY(), exit.getZ() + 0.5,
                player.getYRot(), player.getXRot());
        player.sendSystemMessage(Component.translatable("msg.incandescentveritycore.chapter10.arena_locked"), true);
    }

    /**
     * Entering the End during reach_dragonspiral completes that phase.
     */
    public static void handleChangedDimension(ServerPlayer player, ResourceKey<Level> to) {
        if (Level.END.equals(to) && isPhaseActive(player, "reach_dragonspiral")) {
            completePhase(player, "reach_dragonspiral");
        }
    }

    /**
     * The reset branch runs every tick, ahead of the once-a-second gate. Leaving the phase or the
     * End, or holding the light stone, clears the attempt and cancels any queued opening at once.
     */
    private static void tryAutoStartEndScene(ServerPlayer player) {
        UUID playerId = player.getUUID();
        if (!isPhaseActive(player, "legend_battle") || !Level.END.equals(player.level().dimension())
                || CIVPlayerDataManager.receivedChapter10LightStone.get(player)) {
            END_SCENE_DIALOGUE_ATTEMPTS.remove(playerId);
            cancelPendingDialogue(player, END_PROFESSOR_OPENING_DIALOGUE);
            return;
        }
        if (player.tickCount % 20 != 0) {
            return;
        }
        // Searches 24 blocks for the professor but only auto-triggers within 8.
        AbstractChapter10ActorEntity professor = findActor(player, Chapter10ActorRole.END_PROFESSOR, 24.0);
        if (!StoryDialogueTriggerUtils.canAutoTrigger(player, professor, 8.0)) {
            // Walking out of range clears the attempt, so coming back queues the opening again.
            END_SCENE_DIALOGUE_ATTEMPTS.remove(playerId);
            cancelPendingDialogue(player, END_PROFESSOR_OPENING_DIALOGUE);
            return;
        }
        if (PENDING_DIALOGUES.containsKey(playerId) || DialogueSessionManager.INSTANCE.isInDialogue(player)
                || BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
            return;
        }
        // Only the first check of an approach queues the dialogue; later checks return here until
        // the attempt is cleared.
        if (!END_SCENE_DIALOGUE_ATTEMPTS.add(playerId)) {
            return;
        }
        focus(player, professor);
        PENDING_DIALOGUES.put(player.getUUID(), new PendingDialogue(Chapter10ActorRole.END_PROFESSOR,
                END_PROFESSOR_OPENING_DIALOGUE, 28));
    }

    /**
     * Immutable; tick returns a copy with one less tick.
     */
    private record PendingDialogue(Chapter10ActorRole role, String dialogueId, int delayTicks) {
        PendingDialogue tick() {
            return new PendingDialogue(role, dialogueId, delayTicks - 1);
        }
    }

    private record PendingNpcDialogue(UUID npcId, int delayTicks) {
        PendingNpcDialogue tick() {
            return new PendingNpcDialogue(npcId, delayTicks - 1);
        }
    }
}
