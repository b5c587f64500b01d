/*
 * Runs a daily commission in Lapilaz City in which a player whose selected shadow quest maps to a
 * pair of dialogue actors talks to one of them, fights both as a double battle, and on victory
 * completes the quest's "hunt" phase. Dialogue choices only queue work. tickPlayer, called per
 * player, then moves that player through pending battle, active battle, pending dialogue and
 * finishCommission. Four static concurrent maps keyed by player UUID hold this state, and
 * cleanupPlayer clears it. Cobblemon victory and flee events close active battles. Pairing code
 * indexes partners with 1 - member, so every group must hold exactly two positions, member 0 and
 * member 1.
 */
package com.garlania.civ.quest.daily;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.events.battles.BattleFledEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.entity.CIVEntities;
import com.garlania.civ.entity.DailyShadowDialogueActorEntity;
import com.garlania.civ.quest.CIVQuestEntityVisibility;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.util.cobblemon.CIVStoryTrainerTeams;
import com.garlania.civ.util.cobblemon.StoryTrainerUtils;
import com.garlania.civ.worldgen.CIVDimensions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.dialogue.api.DialogueContext;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.builder.DialogueTreeBuilder;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSession;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSessionManager;
import org.arcadia.arc_quest.npc.spec.NpcInteractionPolicy;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.questmarker.api.MarkSpec;
import org.arcadia.arc_quest.questmarker.api.MarkableObject;

public final class CIVDailyShadowCommission {
    /**
     * Used both to spawn the temporary battle trainers and, through isDailyShadowNpc, to recognise
     * them again in battle events.
     */
    public static final ResourceLocation NPC_CLASS_ID = id("daily_shadow_grunt_lapilaz_city");
    /**
     * configureTrainer stores a "group:member" string under this tag on each temporary trainer;
     * the group and member ints go under the two private tags below.
     */
    public static final String ACTOR_TAG = "incandescentveritycore:daily_shadow_actor";
    private static final String GROUP_TAG = "incandescentveritycore:daily_shadow_group";
    private static final String MEMBER_TAG = "incandescentveritycore:daily_shadow_member";
    /**
     * A failed start attempt takes three ticks: retry sets delay 2, two ticks count it down to 0,
     * and the third tick tries again. Forty attempts therefore span about 120 ticks, not counting
     * ticks spent waiting for an open dialogue, which never raise the attempt count.
     */
    private static final int MAX_BATTLE_START_ATTEMPTS = 40;
    private static final int BATTLE_RETRY_DELAY_TICKS = 2;

    /**
     * Tree ids registered in registerDialogues; getDialogueId picks among the first three by quest
     * phase and defeat state.
     */
    private static final String INTRO_DIALOGUE = stringId("daily_shadow_member_intro");
    private static final String ALREADY_DEFEATED_DIALOGUE = stringId("daily_shadow_member_defeated");
    private static final String WAIT_FOR_RECEPTIONIST_DIALOGUE = stringId("daily_shadow_wait_receptionist");
    private static final String PLAYER_LOST_DIALOGUE = stringId("daily_shadow_player_lost");
    /**
     * One of these is chosen at random after a win; tickPendingDialogue also uses membership in
     * this list to tell a final dialogue from the loss line.
     */
    private static final List<String> FINAL_DIALOGUES = List.of(
            stringId("daily_shadow_final_1"),
            stringId("daily_shadow_final_2")
    );

    /**
     * Handed to the StoryTrainerUtils helpers that spawn, check ownership of and discard the
     * temporary trainers belonging to each player.
     */
    private static final Map<UUID, UUID> TRAINER_OWNERS = new ConcurrentHashMap<>();
    /**
     * Filled by the intro dialogue's battle choice and drained by tickPendingBattle once no
     * dialogue is open.
     */
    private static final Map<UUID, PendingBattle> PENDING_BATTLES = new ConcurrentHashMap<>();
    /**
     * An entry exists from just before a battle starts until a victory or flee event removes it;
     * both event handlers ignore battles with no entry.
     */
    private static final Map<UUID, ActiveBattle> ACTIVE_BATTLES = new ConcurrentHashMap<>();
    /**
     * Holds the loss line or a final dialogue until it can be opened on the actor the player first
     * spoke to.
     */
    private static final Map<UUID, PendingDialogue> PENDING_DIALOGUES = new ConcurrentHashMap<>();

    private CIVDailyShadowCommission() {
    }

    /**
     * Creates one actor per configured position and returns false at the first entity that cannot
     * be created or added; actors added before that point stay in the world.
     */
    public static boolean spawnAll(ServerLevel level) {
        for (int group = 0; group < WorldUtils.dailyShadowGroupsLapilazCity.size(); group++) {
            List<BlockPos> positions = WorldUtils.dailyShadowGroupsLapilazCity.get(group);
            for (int member = 0; member < positions.size(); member++) {
                BlockPos pos = positions.get(member);
                DailyShadowDialogueActorEntity actor = CIVEntities.DAILY_SHADOW_DIALOGUE_ACTOR.get().create(level);
                if (actor == null) {
                    return false;
                }
                actor.configure(group, member, pos);
                // Centres the actor on its block two blocks above the stored position, the same
                // height the quest marker uses, and turns it to face its partner.
                actor.moveTo(pos.getX() + 0.5, pos.getY() + 2.0, pos.getZ() + 0.5, yawFor(group, member), 0.0F);
                if (!level.addFreshEntity(actor)) {
                    return false;
                }
            }
        }
        CIVCoreMod.LOGGER.info("[DailyCommission] Placed eight animated daily Shadow Team actors");
        return true;
    }

    /**
     * Must run before any of these ids is opened. The intro's battle choice fires queueBattle
     * while the dialogue is still open, which is why tickPendingBattle waits for the session to
     * end.
     */
    public static void registerDialogues() {
        DialogueTreeBuilder intro = DialogueTreeBuilder.create(INTRO_DIALOGUE).npc(shadowSpeaker());
        intro.node("start").say(tr("intro"), dialogueId("shadow/intro"))
                .choice("battle", tr("choice.battle"), choice -> choice
                        .addEvents((player, npc) -> queueBattle(player, npc))
                        .close())
                .choice("later", tr("choice.later"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(intro.build());

        registerSingleLine(ALREADY_DEFEATED_DIALOGUE, "already_defeated");
        registerSingleLine(WAIT_FOR_RECEPTIONIST_DIALOGUE, "wait_receptionist");
        registerSingleLine(PLAYER_LOST_DIALOGUE, "player_lost");
        // Index i maps to translation and dialogue paths numbered i + 1, so FINAL_DIALOGUES entry
        // 0 uses the final_1 keys.
        for (int i = 0; i < FINAL_DIALOGUES.size(); i++) {
            String dialogueId = FINAL_DIALOGUES.get(i);
            DialogueTreeBuilder finalDialogue = DialogueTreeBuilder.create(dialogueId).npc(shadowSpeaker());
            finalDialogue.node("start")
                    .say(tr("final_" + (i + 1)), dialogueId("shadow/final_" + (i + 1)))
                    .delay(1000)
                    .autoNext("reward");
            // The final line waits 1000 before moving on automatically. The narrator then shows
            // the reward, whose amount comes from badgeScaledReward when the line is displayed.
            // Only the collect choice calls finishCommission.
            finalDialogue.node("reward")
                    .speaker(narrator())
                    .say(DialogueText.of((player, npc) -> Component.translatable(
                            "dialogue.incandescentveritycore.daily.shadow.reward",
                            player.getName(), CIVDailyCommissionSetup.badgeScaledReward(player))),
                            dialogueId("shadow/reward_" + (i + 1)))
                    .choice("close", tr("choice.collect"), choice -> choice
                            .addEvents((player, npc) -> finishCommission(player))
                            .close());
            ArcQuestAPI.registerDialogueTree(finalDialogue.build());
        }
    }

    public static MarkSpec marker(int group, int member) {
        BlockPos pos = WorldUtils.dailyShadowGroupsLapilazCity.get(group).get(member);
        return MarkSpec.of("marker.incandescentveritycore.daily.shadow.member",
                new MarkableObject.DimensionPos(CIVDimensions.LAPILAZ_CITY_LEVEL_KEY,
                        pos.getX(), pos.getY() + 2, pos.getZ()));
    }

    /**
     * Returns true on every path that opens nothing (unconfigured actor, no matching group, no
     * applicable dialogue), so false only ever comes from a failed openDialogue.
     */
    public static boolean handleInteraction(ServerPlayer player, DailyShadowDialogueActorEntity actorEntity) {
        Actor actor = actor(actorEntity);
        if (actor == null) {
            return true;
        }
        String questId = CIVDailyCommissionSetup.selectedShadowQuest(player);
        int selectedGroup = CIVDailyCommissionSetup.shadowGroup(questId);
        if (selectedGroup < 0 || selectedGroup != actor.group()) {
            return true;
        }
        String dialogueId = getDialogueId(player, actorEntity);
        return dialogueId == null || openDialogue(player, actorEntity, dialogueId);
    }

    /**
     * Phase decides the line. During "accept" the actor tells the player to see the receptionist
     * first. During "hunt" it offers the intro, or the defeated line once this member is marked
     * defeated. In any other phase, or for another group, it returns null.
     */
    public static String getDialogueId(ServerPlayer player, DailyShadowDialogueActorEntity actorEntity) {
        Actor actor = actor(actorEntity);
        String questId = CIVDailyCommissionSetup.selectedShadowQuest(player);
        if (actor == null || questId == null || CIVDailyCommissionSetup.shadowGroup(questId) != actor.group()) {
            return null;
        }
        if (CIVDailyCommissionSetup.isTrackedPhaseActive(player, questId, "accept")) {
            return WAIT_FOR_RECEPTIONIST_DIALOGUE;
        }
        if (!CIVDailyCommissionSetup.isTrackedPhaseActive(player, questId, "hunt")) {
            return null;
        }
        return CIVDailyCommissionState.isShadowMemberDefeated(player, actor.member())
                ? ALREADY_DEFEATED_DIALOGUE
                : INTRO_DIALOGUE;
    }

    /**
     * Order matters: a battle that starts this tick puts an entry in ACTIVE_BATTLES, and
     * recoverCompletedLegacyPair then skips this player.
     */
    public static void tickPlayer(ServerPlayer player) {
        tickPendingBattle(player);
        tickPendingDialogue(player);
        recoverCompletedLegacyPair(player);
    }

    /**
     * Completes the hunt for a player who has both members marked defeated but no queued battle,
     * dialogue or open session. An example is a player whose pending final dialogue was dropped by
     * cleanupPlayer. Unlike the dialogue checks, this uses isPhaseActive, not
     * isTrackedPhaseActive.
     */
    private static void recoverCompletedLegacyPair(ServerPlayer player) {
        UUID playerId = player.getUUID();
        if (PENDING_BATTLES.containsKey(playerId)
                || ACTIVE_BATTLES.containsKey(playerId)
                || PENDING_DIALOGUES.containsKey(playerId)
                || DialogueSessionManager.INSTANCE.isInDialogue(player)) {
            return;
        }
        String questId = CIVDailyCommissionSetup.selectedShadowQuest(player);
        if (questId == null || !CIVDailyCommissionSetup.isPhaseActive(player, questId, "hunt")) {
            return;
        }
        // Both members of the pair already defeated
        if ((CIVDailyCommissionState.shadowDefeatedMask(player) & 0b11) == 0b11) {
            finishCommission(player);
        }
    }

    /**
     * Acts only on single-player battles that include a daily shadow trainer. The ACTIVE_BATTLES
     * entry is removed before the ownership check, so it is consumed even when ownership fails.
     */
    public static void handleBattleVictory(BattleVictoryEvent event) {
        NPCEntity trainer = StoryTrainerUtils.findNpcTrainer(event.getBattle().getActors(), CIVDailyShadowCommission::isDailyShadowNpc);
        if (trainer == null || event.getBattle().getPlayers().size() != 1) {
            return;
        }
        ServerPlayer player = event.getBattle().getPlayers().getFirst();
        ActiveBattle active = ACTIVE_BATTLES.remove(player.getUUID());
        if (active == null || !StoryTrainerUtils.isOwnedBy(TRAINER_OWNERS, player, trainer)) {
            return;
        }
        // The player won when any winning actor lists the player's UUID among its player UUIDs.
        boolean playerWon = event.getWinners().stream()
                .flatMap(actor -> {
                    List<UUID> ids = new ArrayList<>();
                    actor.getPlayerUUIDs().forEach(ids::add);
                    return ids.stream();
                })
                .anyMatch(player.getUUID()::equals);
        // Trainers are discarded and actors restored before finishBattle, so any follow-up
        // dialogue opens on the visible dialogue actor.
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
        StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
        finishBattle(player, active, playerWon);
    }

    /**
     * A flee is handled exactly like a loss: the player gets the loss line, and no member is
     * marked defeated.
     */
    public static void handleBattleFled(BattleFledEvent event) {
        ServerPlayer player = event.getPlayer().getEntity();
        if (player == null) {
            return;
        }
        ActiveBattle active = ACTIVE_BATTLES.remove(player.getUUID());
        if (active == null || StoryTrainerUtils.findNpcTrainer(event.getBattle().getActors(), CIVDailyShadowCommission::isDailyShadowNpc) == null) {
            return;
        }
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
        StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
        finishBattle(player, active, false);
    }

    /**
     * Unconfigured actors are visible to everyone. Otherwise an actor is visible only to players
     * whose selected shadow quest maps to its group. ServerPlayer instances read the server's
     * selection; other Player instances use selectedFrom over SHADOW_QUEST_IDS.
     */
    public static boolean isVisibleTo(DailyShadowDialogueActorEntity actorEntity, Player player) {
        Actor actor = actor(actorEntity);
        if (actor == null) {
            return true;
        }
        String questId = player instanceof ServerPlayer serverPlayer
                ? CIVDailyCommissionSetup.selectedShadowQuest(serverPlayer)
                : CIVDailyCommissionState.selectedFrom(player, CIVDailyCommissionSetup.SHADOW_QUEST_IDS);
        return questId != null && CIVDailyCommissionSetup.shadowGroup(questId) == actor.group();
    }

    public static boolean isDailyShadowNpc(NPCEntity npc) {
        return StoryTrainerUtils.matchesClass(npc, NPC_CLASS_ID);
    }

    /**
     * Drops every queued or active state for the player and discards that player's temporary
     * trainers, so nothing resumes on a later tick.
     */
    public static void cleanupPlayer(UUID playerId) {
        PENDING_BATTLES.remove(playerId);
        ACTIVE_BATTLES.remove(playerId);
        PENDING_DIALOGUES.remove(playerId);
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, playerId);
    }

    /**
     * Each call registers one language, chosen by zh. Keys written through d share tr's prefix, so
     * "shadow.intro" here is the key that tr("intro") reads.
     */
    public static void addTranslations(BiConsumer<String, String> add, boolean zh) {
        add.accept("entity.incandescentveritycore.daily_shadow_grunt", zh ? "暗影队成员" : "Shadow Team Member");
        d(add, "shadow.intro", zh,
                "这里不是观光路线哦。如果你没有别的事情，就请先离开吧。",
                "This is not a sightseeing route. If you have no business here, please leave for now.");
        d(add, "shadow.choice.battle", zh, "我来阻止你！", "I will stop you!");
        d(add, "shadow.choice.later", zh, "我先做好准备。", "I need to prepare first.");
        d(add, "shadow.already_defeated", zh, "这次只是暂时失利！我在等同伴赶来支援！",
                "This is only a temporary setback! I am waiting for my partner to arrive!");
        d(add, "shadow.wait_receptionist", zh, "我们还没有确认委托内容呢。你是不是走错地方了？",
                "We have not confirmed the commission details yet. Are you sure you are in the right place?");
        d(add, "shadow.player_lost", zh, "嘿嘿，这次让你见识到暗影队的实力了吧？准备好以后，再来挑战我们吧！",
                "Heh, now you have seen Shadow Team's strength. Come challenge us again when you are ready!");
        d(add, "shadow.final_1", zh, "我们又见面了！没想到你会来阻止我们的计划，不过我一定会回来的！",
                "We meet again! I did not expect you to stop our plan, but I will be back!");
        d(add, "shadow.final_2", zh, "原来又遇到你了！这次是我们输了，不过我一定会回来的！",
                "So we meet again! We lost this time, but I will be back!");
        // The two placeholders receive the player's name and the badge-scaled amount passed in
        // registerDialogues.
        d(add, "shadow.reward", zh, "（%s获得了 %s 元！）", "(%s received %s CobbleDollars!)");
        d(add, "shadow.choice.collect", zh, "收下委托报酬。", "Accept the commission payment.");
        add.accept("marker.incandescentveritycore.daily.shadow.member", zh ? "暗影队出没地点" : "Shadow Team Sighting");
    }

    /**
     * Builds a one-node tree whose single close choice reuses the "choice.later" text.
     */
    private static void registerSingleLine(String dialogueId, String path) {
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(dialogueId).npc(shadowSpeaker()).node("start")
                .say(tr(path), dialogueId("shadow/" + path))
                .choice("close", tr("choice.later"), choice -> choice.close())
                .build());
    }

    /**
     * Re-checks that the hunt phase is tracked and this member is undefeated, because the choice
     * runs after the dialogue opened. It queues with delay 2 and zero attempts.
     */
    private static void queueBattle(ServerPlayer player, Entity npc) {
        DailyShadowDialogueActorEntity dialogueActor = resolveDialogueActor(player, npc);
        if (dialogueActor == null) {
            CIVCoreMod.LOGGER.warn("[DailyCommission] Could not resolve Shadow dialogue actor for {}", player.getName().getString());
            return;
        }
        Actor actor = actor(dialogueActor);
        String questId = CIVDailyCommissionSetup.selectedShadowQuest(player);
        if (actor == null || questId == null || !CIVDailyCommissionSetup.isTrackedPhaseActive(player, questId, "hunt")
                || CIVDailyCommissionState.isShadowMemberDefeated(player, actor.member())) {
            return;
        }
        PENDING_BATTLES.put(player.getUUID(), new PendingBattle(dialogueActor.getUUID(), actor.group(), actor.member(), 2, 0));
        CIVCoreMod.LOGGER.debug("[DailyCommission] Queued Shadow battle for {}: group {}, member {}",
                player.getName().getString(), actor.group(), actor.member());
    }

    /**
     * Each step either returns or replaces the entry. remove and replace are called with the
     * expected value, so an entry put concurrently by queueBattle is never overwritten or dropped.
     */
    private static void tickPendingBattle(ServerPlayer player) {
        PendingBattle pending = PENDING_BATTLES.get(player.getUUID());
        if (pending == null) {
            return;
        }
        // Waiting out the delay or an open dialogue decrements the delay but never adds an
        // attempt.
        if (pending.delay() > 0 || DialogueSessionManager.INSTANCE.isInDialogue(player)) {
            PENDING_BATTLES.replace(player.getUUID(), pending, pending.waitOneTick());
            return;
        }
        if (pending.attempts() >= MAX_BATTLE_START_ATTEMPTS) {
            PENDING_BATTLES.remove(player.getUUID(), pending);
            CIVCoreMod.LOGGER.error("[DailyCommission] Giving up Shadow battle for {} after {} attempts",
                    player.getName().getString(), pending.attempts());
            return;
        }

        // Prefers the actor the player spoke to. If it is gone, it falls back to
        // resolveDialogueActor, then to an exact group and member search when the result belongs
        // to a different slot.
        Entity entity = player.serverLevel().getEntity(pending.dialogueActorId());
        DailyShadowDialogueActorEntity dialogueActor = entity instanceof DailyShadowDialogueActorEntity actorEntity
                && actorEntity.isAlive() ? actorEntity : resolveDialogueActor(player, null);
        if (dialogueActor == null || dialogueActor.getGroup() != pending.group()
                || dialogueActor.getMember() != pending.member()) {
            dialogueActor = findNearbyActor(player, pending.group(), pending.member());
        }
        if (dialogueActor == null) {
            PENDING_BATTLES.replace(player.getUUID(), pending, pending.retry());
            return;
        }

        // The quest can change between the choice and the start, so it is re-validated. A mismatch
        // drops the request without retrying.
        String questId = CIVDailyCommissionSetup.selectedShadowQuest(player);
        if (questId == null || CIVDailyCommissionSetup.shadowGroup(questId) != pending.group()
                || !CIVDailyCommissionSetup.isTrackedPhaseActive(player, questId, "hunt")) {
            PENDING_BATTLES.remove(player.getUUID(), pending);
            return;
        }
        // An ineligible party is dropped, not retried, so the player has to talk to the actor
        // again.
        if (!StoryTrainerUtils.isPlayerTeamEligibleForRctBattle(player)) {
            PENDING_BATTLES.remove(player.getUUID(), pending);
            CIVCoreMod.LOGGER.warn("[DailyCommission] Shadow battle rejected for {} because the party is not eligible",
                    player.getName().getString());
            return;
        }

        if (startBattle(player, dialogueActor, pending)) {
            PENDING_BATTLES.remove(player.getUUID(), pending);
        } else {
            PENDING_BATTLES.replace(player.getUUID(), pending, pending.retry());
        }
    }

    /**
     * Spawns two temporary trainers where the two actors stand and starts a double battle against
     * them. Any failure after the actors are hidden discards the trainers and restores the actors
     * before returning false, which makes the caller retry.
     */
    private static boolean startBattle(ServerPlayer player, DailyShadowDialogueActorEntity dialogueActor, PendingBattle pending) {
        DailyShadowDialogueActorEntity partner = findNearbyActor(player, pending.group(), 1 - pending.member());
        if (partner == null) {
            CIVCoreMod.LOGGER.warn("[DailyCommission] Could not find the second Shadow actor for {}", player.getName().getString());
            return false;
        }

        // Both teams use the same level, so a party averaging 37 faces four Pokémon at 37.
        int level = averagePartyLevel(player);
        List<Pokemon> firstTeam = team(level, "golbat", "wobbuffet");
        List<Pokemon> secondTeam = team(level, "weezing", "victreebel");
        // team skips species that cannot be created, so an empty list means every species failed;
        // a team missing one species still battles.
        if (firstTeam.isEmpty() || secondTeam.isEmpty()) {
            CIVCoreMod.LOGGER.error("[DailyCommission] A Shadow doubles party is empty");
            return false;
        }
        if (!StoryTrainerUtils.hideDialogueActorsDuringBattle(player, dialogueActor, partner)) {
            CIVCoreMod.LOGGER.warn("[DailyCommission] Could not hide Shadow dialogue actors for {}", player.getName().getString());
            return false;
        }

        NPCEntity firstTrainer = StoryTrainerUtils.spawnOwnedTemporaryBattleTrainer(
                player, NPC_CLASS_ID, dialogueActor.blockPosition(), dialogueActor.getYRot(), level, TRAINER_OWNERS);
        NPCEntity secondTrainer = StoryTrainerUtils.spawnOwnedTemporaryBattleTrainer(
                player, NPC_CLASS_ID, partner.blockPosition(), partner.getYRot(), level, TRAINER_OWNERS);
        if (firstTrainer == null || secondTrainer == null) {
            StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
            StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
            return false;
        }
        configureTrainer(firstTrainer, pending.group(), dialogueActor.getMember());
        configureTrainer(secondTrainer, pending.group(), partner.getMember());

        // Records the actor the player spoke to, so the post-battle dialogue opens on that same
        // actor. The entry is registered before the start and removed again if the start fails.
        ActiveBattle active = new ActiveBattle(dialogueActor.getUUID(), pending.group());
        ACTIVE_BATTLES.put(player.getUUID(), active);
        boolean started = StoryTrainerUtils.startDoubleBattleAgainstTwo(player,
                new StoryTrainerUtils.MultiBattleTrainer(firstTrainer, firstTeam,
                        "entity.incandescentveritycore.daily_shadow_grunt", level),
                new StoryTrainerUtils.MultiBattleTrainer(secondTrainer, secondTeam,
                        "entity.incandescentveritycore.daily_shadow_grunt", level),
                "daily Shadow commission group " + pending.group());
        if (!started) {
            ACTIVE_BATTLES.remove(player.getUUID(), active);
            StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
            StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
            CIVCoreMod.LOGGER.warn("[DailyCommission] RCT failed to start Shadow battle for {}", player.getName().getString());
        }
        return started;
    }

    /**
     * Hides the name tag and writes the group and member tags so the trainer can be matched to its
     * actor.
     */
    private static void configureTrainer(NPCEntity trainer, int group, int member) {
        trainer.setCustomName(Component.translatable("entity.incandescentveritycore.daily_shadow_grunt"));
        trainer.setCustomNameVisible(false);
        trainer.getPersistentData().putString(ACTOR_TAG, group + ":" + member);
        trainer.getPersistentData().putInt(GROUP_TAG, group);
        trainer.getPersistentData().putInt(MEMBER_TAG, member);
    }

    /**
     * Levels 10 and 11 give 21 / 2 = 10.5, which Math.round makes 11. An empty party yields 1, and
     * results are clamped to 1..100.
     */
    private static int averagePartyLevel(ServerPlayer player) {
        int total = 0;
        int count = 0;
        for (Pokemon pokemon : Cobblemon.INSTANCE.getStorage().getParty(player)) {
            total += pokemon.getLevel();
            count++;
        }
        return count == 0 ? 1 : Math.clamp(Math.round((float) total / count), 1, 100);
    }

    /**
     * Tries the callback entity, then the entity of the player's current dialogue session, then
     * the nearest actor of the selected group with any member. Each candidate must have group and
     * member set.
     */
    private static DailyShadowDialogueActorEntity resolveDialogueActor(ServerPlayer player, Entity callbackTarget) {
        if (callbackTarget instanceof DailyShadowDialogueActorEntity actorEntity && actor(actorEntity) != null) {
            return actorEntity;
        }
        DialogueSession session = DialogueSessionManager.INSTANCE.getSession(player);
        Entity sessionEntity = session == null ? null : session.getEntity();
        if (sessionEntity instanceof DailyShadowDialogueActorEntity sessionActor && actor(sessionActor) != null) {
            return sessionActor;
        }
        String questId = CIVDailyCommissionSetup.selectedShadowQuest(player);
        int group = CIVDailyCommissionSetup.shadowGroup(questId);
        if (group < 0) {
            return null;
        }
        return findNearbyActor(player, group, -1);
    }

    /**
     * Searches a box 96 blocks out from the player for actors of the group, and of the member when
     * member is zero or more. Each actor must also offer this player a dialogue. Returns the
     * nearest by squared distance, or null when none matches.
     */
    private static DailyShadowDialogueActorEntity findNearbyActor(ServerPlayer player, int group, int member) {
        return player.serverLevel().getEntitiesOfClass(DailyShadowDialogueActorEntity.class,
                        player.getBoundingBox().inflate(96.0),
                        actorEntity -> actorEntity.getGroup() == group
                                && (member < 0 || actorEntity.getMember() == member)
                                && actorEntity.getDialogueId(player) != null)
                .stream()
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
    }

    /**
     * Ignores results once the quest, group or hunt phase no longer match. Both results wait 12
     * ticks before opening and give up after 400.
     */
    private static void finishBattle(ServerPlayer player, ActiveBattle active, boolean playerWon) {
        String questId = CIVDailyCommissionSetup.selectedShadowQuest(player);
        if (questId == null || CIVDailyCommissionSetup.shadowGroup(questId) != active.group()
                || !CIVDailyCommissionSetup.isPhaseActive(player, questId, "hunt")) {
            return;
        }
        if (!playerWon) {
            PENDING_DIALOGUES.put(player.getUUID(), new PendingDialogue(active.dialogueActorId(), PLAYER_LOST_DIALOGUE, 12, 400));
            return;
        }
        // A win marks both members defeated at once, since the pair is fought together.
        CIVDailyCommissionState.markShadowMemberDefeated(player, 0);
        CIVDailyCommissionState.markShadowMemberDefeated(player, 1);
        String dialogueId = FINAL_DIALOGUES.get(player.getRandom().nextInt(FINAL_DIALOGUES.size()));
        PENDING_DIALOGUES.put(player.getUUID(), new PendingDialogue(active.dialogueActorId(), dialogueId, 12, 400));
    }

    /**
     * Starting from delay 12 and remaining 400, twelve ticks count the delay to 0 with 388 left,
     * and the 13th call tries to open. Every waiting or failed tick spends one of the 400.
     */
    private static void tickPendingDialogue(ServerPlayer player) {
        PendingDialogue pending = PENDING_DIALOGUES.get(player.getUUID());
        if (pending == null) {
            return;
        }
        // On expiry a final dialogue still completes the hunt directly, without the reward
        // dialogue, so a missed dialogue cannot block the commission.
        if (pending.remaining() <= 0) {
            PENDING_DIALOGUES.remove(player.getUUID(), pending);
            if (FINAL_DIALOGUES.contains(pending.dialogueId())) {
                finishCommission(player);
            }
            return;
        }
        if (pending.delay() > 0 || DialogueSessionManager.INSTANCE.isInDialogue(player)) {
            PENDING_DIALOGUES.replace(player.getUUID(), pending, pending.tick());
            return;
        }
        Entity target = player.serverLevel().getEntity(pending.dialogueActorId());
        if (openDialogue(player, target, pending.dialogueId())) {
            PENDING_DIALOGUES.remove(player.getUUID(), pending);
        } else {
            PENDING_DIALOGUES.replace(player.getUUID(), pending, pending.tick());
        }
    }

    /**
     * Every caller (collect choice, expiry, recovery) passes through this guard: nothing happens
     * unless the hunt phase is still active. When it is, smoke plays, the phase is force-completed
     * and quest entity visibility is refreshed.
     */
    private static void finishCommission(ServerPlayer player) {
        String questId = CIVDailyCommissionSetup.selectedShadowQuest(player);
        if (questId == null || !CIVDailyCommissionSetup.isPhaseActive(player, questId, "hunt")) {
            return;
        }
        int group = CIVDailyCommissionSetup.shadowGroup(questId);
        playEscapeSmoke(player, group);
        QuestProgressHandler.forceCompletePhase(player, questId, "hunt");
        CIVQuestEntityVisibility.refresh(player);
    }

    /**
     * The bounds check keeps a negative or out-of-range group from shadowGroup away from the list.
     * Smoke appears at each member's position, and one sound plays at the group's first position.
     * The null player argument sends the sound to all nearby players, the player included.
     */
    private static void playEscapeSmoke(ServerPlayer player, int group) {
        if (group < 0 || group >= WorldUtils.dailyShadowGroupsLapilazCity.size()) {
            return;
        }
        for (BlockPos pos : WorldUtils.dailyShadowGroupsLapilazCity.get(group)) {
            player.serverLevel().sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    pos.getX() + 0.5, pos.getY() + 1.4, pos.getZ() + 0.5, 30, 0.5, 0.7, 0.5, 0.05);
        }
        player.serverLevel().playSound(null, WorldUtils.dailyShadowGroupsLapilazCity.get(group).getFirst(),
                SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS, 0.9F, 0.7F);
    }

    /**
     * Species that CIVStoryTrainerTeams cannot create are left out, so the result may be shorter
     * than the request or empty.
     */
    private static List<Pokemon> team(int level, String... species) {
        List<Pokemon> result = new ArrayList<>();
        for (String id : species) {
            Pokemon pokemon = CIVStoryTrainerTeams.create(id, level);
            if (pokemon != null) {
                result.add(pokemon);
            }
        }
        return result;
    }

    /**
     * A negative group or member marks an actor that was never configured; every caller treats the
     * resulting null as "not a commission actor".
     */
    private static Actor actor(DailyShadowDialogueActorEntity actor) {
        if (actor == null || actor.getGroup() < 0 || actor.getMember() < 0) {
            return null;
        }
        return new Actor(actor.getGroup(), actor.getMember());
    }

    /**
     * atan2(dz, dx) measures the angle from +X, and Minecraft yaw 0 faces +Z, hence the 90
     * subtracted. A partner one block east gives dx = 1, dz = 0, so atan2 = 0 and yaw = -90, which
     * faces +X.
     */
    private static float yawFor(int group, int member) {
        BlockPos from = WorldUtils.dailyShadowGroupsLapilazCity.get(group).get(member);
        BlockPos to = WorldUtils.dailyShadowGroupsLapilazCity.get(group).get(1 - member);
        return (float) Math.toDegrees(Math.atan2(to.getZ() - from.getZ(), to.getX() - from.getX())) - 90.0F;
    }

    /**
     * Refuses while any dialogue is open. Success means startDialogue returned a session under the
     * exclusive interaction policy.
     */
    private static boolean openDialogue(ServerPlayer player, Entity npc, String dialogueId) {
        if (DialogueSessionManager.INSTANCE.isInDialogue(player)) {
            return false;
        }
        return DialogueSessionManager.INSTANCE.startDialogue(player, npc, dialogueId, new DialogueContext(),
                NpcInteractionPolicy.EXCLUSIVE) != null;
    }

    private static DialogueText shadowSpeaker() {
        return DialogueText.translatable("entity.incandescentveritycore.daily_shadow_grunt");
    }

    private static DialogueText narrator() {
        return DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574");
    }

    /**
     * Shares its prefix with the keys that d writes in addTranslations.
     */
    private static DialogueText tr(String path) {
        return DialogueText.translatable("dialogue.incandescentveritycore.daily.shadow." + path);
    }

    /**
     * "shadow/intro" becomes "incandescentveritycore:dialogue/daily/shadow/intro".
     */
    private static String dialogueId(String path) {
        return stringId("dialogue/daily/" + path);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore", path);
    }

    private static String stringId(String path) {
        return "incandescentveritycore:" + path;
    }

    private static void d(BiConsumer<String, String> add, String path, boolean zh, String chinese, String english) {
        add.accept("dialogue.incandescentveritycore.daily." + path, zh ? chinese : english);
    }

    private record Actor(int group, int member) {
    }

    /**
     * delay counts the ticks before the next start attempt, and attempts counts the failed starts
     * checked against MAX_BATTLE_START_ATTEMPTS.
     */
    private record PendingBattle(UUID dialogueActorId, int group, int member, int delay, int attempts) {
        /**
         * Floors the delay at zero and leaves attempts unchanged, so waiting never uses up
         * retries.
         */
        private PendingBattle waitOneTick() {
            return new PendingBattle(dialogueActorId, group, member, Math.max(0, delay - 1), attempts);
        }

        /**
         * Resets the delay to BATTLE_RETRY_DELAY_TICKS and counts one more failed attempt.
         */
        private PendingBattle retry() {
            return new PendingBattle(dialogueActorId, group, member, BATTLE_RETRY_DELAY_TICKS, attempts + 1);
        }
    }

    private record ActiveBattle(UUID dialogueActorId, int group) {
    }

    /**
     * delay counts the ticks before the first open attempt, and remaining is the total tick budget
     * before the dialogue is abandoned.
     */
    private record PendingDialogue(UUID dialogueActorId, String dialogueId, int delay, int remaining) {
        /**
         * The delay stops at zero while remaining keeps falling, so failed open attempts still
         * count against the budget.
         */
        private PendingDialogue tick() {
            return new PendingDialogue(dialogueActorId, dialogueId, Math.max(0, delay - 1), remaining - 1);
        }
    }
}
