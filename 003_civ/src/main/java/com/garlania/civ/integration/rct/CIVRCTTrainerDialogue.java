/*
 * Drives the dialogue a player sees on interacting with an RCT trainer, and turns a confirmed
 * challenge into a delayed battle start. openInteraction picks the ready or unavailable tree,
 * selectMessage picks a line from the trainer's dialog or the default dialog, and startDialogue
 * stores the per-player speaker and message that the shared trees render. Choosing "challenge"
 * queues a PendingBattle; tickPlayer starts it once the dialogue has closed, with native replies
 * suppressed and an authorization that isBattleStartAuthorized reports. Native RCT replies are
 * queued as PendingReply entries and shown later in the reply tree. tickPlayer must be called
 * every tick for queued work to progress, and onDialogueEnded and cleanupPlayer clear the shared
 * maps.
 */
package com.garlania.civ.integration.rct;

import com.cobblemon.mod.common.battles.BattleRegistry;
import com.gitlab.srcmc.rctapi.api.util.Text;
import com.gitlab.srcmc.rctmod.api.RCTMod;
import com.gitlab.srcmc.rctmod.api.data.pack.TrainerMobData;
import com.gitlab.srcmc.rctmod.api.data.save.TrainerBattleMemory;
import com.gitlab.srcmc.rctmod.api.data.save.TrainerPlayerData;
import com.gitlab.srcmc.rctmod.api.service.TrainerManager;
import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;
import com.garlania.civ.CIVConfig;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.mixin.rct.ChatUtilsAccessor;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.api.event.dialogue.DialogueEndedEvent;
import org.arcadia.arc_quest.dialogue.api.DialogueContext;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.builder.DialogueTreeBuilder;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSession;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSessionManager;
import org.arcadia.arc_quest.npc.spec.NpcInteractionPolicy;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

/**
 * Owns only the CIV-specific dialogue UI for actual RCTMod trainers.
 *
 * RCTMod remains the authority for challenge eligibility and battle lifecycle.
 * CIV registers ordinary dialogue trees so every RCT trainer can share stable
 * mechanical dialogue IDs while rendering its own RCT dialog strings.
 */
public final class CIVRCTTrainerDialogue {
	public static final String READY_DIALOGUE = id("rct_trainer_ready");
	public static final String UNAVAILABLE_DIALOGUE = id("rct_trainer_unavailable");
	public static final String REPLY_DIALOGUE = id("rct_trainer_reply");
	/**
	 * Message each player's current dialogue renders, keyed by player UUID; written by
	 * startDialogue and removed when a CIV dialogue ends or fails to start.
	 */
	private static final Map<UUID, Component> ACTIVE_MESSAGES = new ConcurrentHashMap<>();
	private static final Map<UUID, Component> ACTIVE_SPEAKERS = new ConcurrentHashMap<>();
	/**
	 * Lease from trainer UUID to the player currently talking to it; while another player holds
	 * it, openInteraction shows the trainer as busy.
	 */
	private static final Map<UUID, UUID> ACTIVE_TRAINERS = new ConcurrentHashMap<>();
	/**
	 * Each map holds at most one queued battle or reply per player, so a new entry replaces the
	 * earlier one.
	 */
	private static final Map<UUID, PendingBattle> PENDING_BATTLES = new ConcurrentHashMap<>();
	private static final Map<UUID, PendingReply> PENDING_REPLIES = new ConcurrentHashMap<>();
	/**
	 * Both thread-locals are set only around trainer.startBattleWith in tickPendingBattle and
	 * removed in a finally block, so they hold only for that call on that thread.
	 */
	private static final ThreadLocal<Boolean> SUPPRESS_NATIVE_REPLY = ThreadLocal.withInitial(() -> false);
	private static final ThreadLocal<BattleAuthorization> BATTLE_AUTHORIZATION = new ThreadLocal<>();

	private CIVRCTTrainerDialogue() {
	}

	public static void register() {
		// Speaker and message are looked up per player, so all RCT trainers share these trees.
		DialogueText speaker = DialogueText.of((player, npc) -> ACTIVE_SPEAKERS.getOrDefault(player.getUUID(), npc == null
				? Component.translatable("dialogue.incandescentveritycore.rct_trainer.name")
				: npc.getDisplayName()));
		// With no stored message the tree falls back to the generic unavailable text.
		DialogueText message = DialogueText.of((player, npc) -> ACTIVE_MESSAGES.getOrDefault(player.getUUID(),
				Component.translatable("dialogue.incandescentveritycore.rct_trainer.unavailable")));

		ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(READY_DIALOGUE)
				.npc(speaker)
				.node("prompt")
				.say(message, id("rct_trainer_ready_prompt"))
				.choice("challenge", DialogueText.translatable("dialogue.incandescentveritycore.rct_trainer.challenge"), choice -> choice
						.addEvents(CIVRCTTrainerDialogue::queueBattle)
						.close())
				.choice("leave", DialogueText.translatable("dialogue.incandescentveritycore.rct_trainer.leave"), choice -> choice
						.close())
				.build());

		ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(UNAVAILABLE_DIALOGUE)
				.npc(speaker)
				.node("reply")
				.say(message, id("rct_trainer_unavailable_reply"))
				.choice("close", DialogueText.translatable("dialogue.incandescentveritycore.rct_trainer.continue"), choice -> choice
						.close())
				.build());
		ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(REPLY_DIALOGUE)
				.npc(speaker)
				.node("reply")
				.say(message, id("rct_trainer_battle_reply"))
				.choice("close", DialogueText.translatable("dialogue.incandescentveritycore.rct_trainer.continue"), choice -> choice
						.close())
				.build());
	}

	/**
	 * Unlike openInteraction, this ignores a lease held by another player.
	 */
	public static String getDialogueId(TrainerMob trainer, ServerPlayer player) {
		return trainer.canBattleAgainst(player) ? READY_DIALOGUE : UNAVAILABLE_DIALOGUE;
	}

	public static void openInteraction(TrainerMob trainer, ServerPlayer player) {
		// Nothing opens while either side is dead, the player is in a battle, or the player
		// already has a dialogue open.
		if (!player.isAlive() || !trainer.isAlive()
				|| BattleRegistry.getBattleByParticipatingPlayer(player) != null
				|| DialogueSessionManager.INSTANCE.isInDialogue(player)) return;
		UUID trainerId = trainer.getUUID();
		UUID currentPlayer = ACTIVE_TRAINERS.get(trainerId);
		// Only a different stored player counts; a player who reopens the dialogue keeps their own
		// lease.
		boolean leasedByOther = currentPlayer != null && !currentPlayer.equals(player.getUUID());
		String dialogueId = trainer.canBattleAgainst(player) && !leasedByOther ? READY_DIALOGUE : UNAVAILABLE_DIALOGUE;
		// Contexts are "trainer_busy" when leased, "on_battle_start" when ready, otherwise the
		// reason found by getUnavailableContexts.
		String[] contexts = leasedByOther ? new String[] { "trainer_busy" }
				: dialogueId.equals(READY_DIALOGUE) ? new String[] { "on_battle_start" } : getUnavailableContexts(trainer, player);
		Component message = selectMessage(trainer, player, contexts);
		// A trainer leased by another player is not attached as the dialogue NPC.
		Entity anchor = leasedByOther ? null : trainer;
		boolean started = startDialogue(player, anchor, dialogueId, message, trainer.getDisplayName());
		if (started) {
			if (anchor != null) {
				ACTIVE_TRAINERS.put(trainerId, player.getUUID());
			}
			return;
		}
		// If the start with the trainer attached failed, retry once without an NPC and show a
		// "trainer_busy" line; a failed start that was already unattached is not retried.
		if (anchor != null) {
			startDialogue(player, null, UNAVAILABLE_DIALOGUE, selectMessage(trainer, player, "trainer_busy"), trainer.getDisplayName());
		}
	}

	/**
	 * Returns true whenever the reply is taken over, either swallowed or queued, and false only
	 * for a player that is not a ServerPlayer.
	 */
	public static boolean handleNativeReply(TrainerMob trainer, Player player, String[] contexts) {
		if (!(player instanceof ServerPlayer serverPlayer)) return false;
		// Replies raised while an authorized battle is being started are swallowed.
		if (SUPPRESS_NATIVE_REPLY.get()) return true;
		Component message = selectMessage(trainer, serverPlayer, contexts);
		// The reply waits at least 10 ticks and is dropped if it cannot be shown within 400
		// waiting ticks; a later reply for the same player overwrites it.
		PENDING_REPLIES.put(serverPlayer.getUUID(), new PendingReply(trainer.getUUID(), trainer.getDisplayName(), message, 10, 400));
		return true;
	}

	/**
	 * True only during tickPendingBattle's startBattleWith call, and only for that exact trainer
	 * and player pair.
	 */
	public static boolean isBattleStartAuthorized(TrainerMob trainer, Player player) {
		BattleAuthorization authorization = BATTLE_AUTHORIZATION.get();
		return authorization != null && authorization.trainerId().equals(trainer.getUUID())
				&& authorization.playerId().equals(player.getUUID());
	}

	/**
	 * State is cleared only for the three CIV trees; the two-argument remove drops the lease only
	 * if this player still holds it.
	 */
	public static void onDialogueEnded(DialogueEndedEvent event) {
		if (!isCIVDialogue(event.getDialogueId())) return;
		UUID playerId = event.getPlayer().getUUID();
		ACTIVE_MESSAGES.remove(playerId);
		ACTIVE_SPEAKERS.remove(playerId);
		if (event.getNpc() != null) {
			ACTIVE_TRAINERS.remove(event.getNpc().getUUID(), playerId);
		}
	}

	public static void cleanupPlayer(UUID playerId) {
		ACTIVE_MESSAGES.remove(playerId);
		ACTIVE_SPEAKERS.remove(playerId);
		PENDING_BATTLES.remove(playerId);
		PENDING_REPLIES.remove(playerId);
		// Every lease this player holds is dropped, along with any queued battle or reply.
		ACTIVE_TRAINERS.entrySet().removeIf(entry -> entry.getValue().equals(playerId));
	}

	public static void tickPlayer(ServerPlayer player) {
		tickPendingBattle(player);
		tickPendingReply(player);
	}

	/**
	 * If the dialogue NPC is not a TrainerMob, this falls back to the first trainer leased by this
	 * player; when there is none, the challenge is only logged.
	 */
	private static void queueBattle(ServerPlayer player, Entity npc) {
		UUID trainerId = npc instanceof TrainerMob trainer ? trainer.getUUID()
				: ACTIVE_TRAINERS.entrySet().stream()
						.filter(entry -> entry.getValue().equals(player.getUUID()))
						.map(Map.Entry::getKey)
						.findFirst()
						.orElse(null);
		// The battle starts after a short delay, once the dialogue has closed.
		if (trainerId != null) {
			// With a delay of 2, tickPendingBattle counts 2 → 1 → 0 over two ticks and tries to
			// start on the third, provided no dialogue is open then.
			PENDING_BATTLES.put(player.getUUID(), new PendingBattle(trainerId, 2));
			return;
		}
		CIVCoreMod.LOGGER.warn("[RCT] Challenge confirmed without an active trainer for {}", player.getGameProfile().getName());
	}

	private static void tickPendingBattle(ServerPlayer player) {
		UUID playerId = player.getUUID();
		PendingBattle pending = PENDING_BATTLES.get(playerId);
		if (pending == null) return;
		// While a dialogue is open the entry is rewritten every tick with its delay clamped at 0,
		// so it waits as long as the dialogue stays open; replace with the old value leaves a
		// newer entry untouched.
		if (pending.delayTicks() > 0 || DialogueSessionManager.INSTANCE.isInDialogue(player)) {
			PENDING_BATTLES.replace(playerId, pending, new PendingBattle(pending.trainerId(), Math.max(0, pending.delayTicks() - 1)));
			return;
		}
		// The entry is removed before the checks below, so a missing, dead or ineligible trainer
		// cancels the battle instead of retrying it.
		PENDING_BATTLES.remove(playerId, pending);
		TrainerMob trainer = findTrainer(player.server, pending.trainerId());
		if (trainer == null || !trainer.isAlive()) return;
		// The trainer may have become ineligible during the delay.
		if (!trainer.canBattleAgainst(player)) {
			openInteraction(trainer, player);
			return;
		}
		// Both flags are set only around the call, so isBattleStartAuthorized is true and native
		// replies are swallowed only while this battle starts.
		SUPPRESS_NATIVE_REPLY.set(true);
		BATTLE_AUTHORIZATION.set(new BattleAuthorization(trainer.getUUID(), player.getUUID()));
		try {
			trainer.startBattleWith(player);
		} finally {
			BATTLE_AUTHORIZATION.remove();
			SUPPRESS_NATIVE_REPLY.remove();
		}
	}

	private static void tickPendingReply(ServerPlayer player) {
		UUID playerId = player.getUUID();
		PendingReply pending = PENDING_REPLIES.get(playerId);
		if (pending == null) return;
		// remainingTicks drops by one on every waiting or failed tick; for example 10/400 becomes
		// 9/399 after one tick, and the reply is discarded once it reaches 0.
		if (pending.remainingTicks() <= 0) {
			PENDING_REPLIES.remove(playerId, pending);
			return;
		}
		// Wait until the delay has passed and the player is out of battle and dialogue.
		if (pending.delayTicks() > 0 || RCTMod.getInstance().isInBattle(player)
				|| DialogueSessionManager.INSTANCE.isInDialogue(player)) {
			PENDING_REPLIES.replace(playerId, pending, pending.waitOneTick());
			return;
		}
		// If the trainer is gone, the reply still shows without an NPC attached, using the stored
		// speaker.
		TrainerMob trainer = findTrainer(player.server, pending.trainerId());
		Entity anchor = trainer != null && trainer.isAlive() ? trainer : null;
		if (startDialogue(player, anchor, REPLY_DIALOGUE, pending.message(), pending.speaker())) {
			PENDING_REPLIES.remove(playerId, pending);
			if (anchor != null) {
				ACTIVE_TRAINERS.put(anchor.getUUID(), playerId);
			}
			return;
		}
		// A failed start counts as a waiting tick, so it also uses up remainingTicks.
		PENDING_REPLIES.replace(playerId, pending, pending.waitOneTick());
	}

	/**
	 * Copies of message and speaker are stored before the session starts so the shared trees can
	 * find them when they render; on failure both are removed. Returns whether a session started.
	 */
	private static boolean startDialogue(ServerPlayer player, Entity npc, String dialogueId, Component message,
			Component speaker) {
		ArcQuestPlayerManager.getOrCreate(player);
		ACTIVE_MESSAGES.put(player.getUUID(), message.copy());
		ACTIVE_SPEAKERS.put(player.getUUID(), speaker.copy());
		DialogueSession session = DialogueSessionManager.INSTANCE.startDialogue(player, npc,
				dialogueId, new DialogueContext(), NpcInteractionPolicy.EXCLUSIVE);
		if (session == null) {
			ACTIVE_MESSAGES.remove(player.getUUID());
			ACTIVE_SPEAKERS.remove(player.getUUID());
			return false;
		}
		return true;
	}

	/**
	 * Reasons are checked in a fixed order and the first match wins; for example, a trainer in
	 * battle reports "trainer_busy" even when the player is also over the level cap.
	 */
	private static String[] getUnavailableContexts(TrainerMob trainer, Player player) {
		RCTMod rct = RCTMod.getInstance();
		TrainerManager trainerManager = rct.getTrainerManager();
		TrainerMobData trainerData = trainerManager.getData(trainer);
		TrainerPlayerData playerData = trainerManager.getData(player);
		// Only missing trainers from the player's current series count.
		Optional<String> missingTrainer = trainerData.getMissingRequirements(playerData.getDefeatedTrainerIds())
				.filter(id -> trainerManager.getData(id).isOfSeries(playerData.getCurrentSeries()))
				.findFirst();
		Optional<String> missingSeries = trainerData.getMissingSeriesRequirements(playerData.getCompletedSeries())
				.findFirst();
		TrainerBattleMemory battleMemory = trainerManager.getBattleMemory(trainer);
		if (trainer.isInBattle()) return new String[] { "trainer_busy" };
		// Defeat and victory results are reported only for trainers that do not require
		// persistence.
		if (!trainer.isPersistenceRequired() && trainer.wasDefeatedBy(player.getUUID())) return new String[] { "trainer_lost" };
		if (!trainer.isPersistenceRequired() && trainer.wasVictoriousAgainst(player.getUUID())) return new String[] { "trainer_won" };
		if (trainer.getCooldown() > 0) return new String[] { "on_cooldown" };
		if (rct.isInBattle(player)) return new String[] { "player_busy" };
		// A wrong-series trainer is reported only if the player has never defeated it.
		if (!trainerData.isOfSeries(playerData.getCurrentSeries())
				&& battleMemory.getDefeatByCount(trainer.getTrainerId(), player) == 0) {
			return new String[] { "wrong_series" };
		}
		if (missingSeries.isPresent()) return new String[] { "missing_required_series" };
		if (missingTrainer.isPresent()) {
			// The type-specific key comes first and the generic key second, so selectMessage falls
			// back to the generic line when no type-specific one exists.
			return new String[] {
					"missing_required_trainer_" + trainerManager.getData(missingTrainer.get()).getType().id(),
					"missing_required_trainer"
			};
		}
		// The level-cap reason is skipped when CIVConfig disables the level cap.
		if (!CIVConfig.isLevelCapDisabled() && trainerManager.getPlayerLevel(player) > playerData.getLevelCap()) {
			return new String[] { "over_level_cap" };
		}
		if (trainerManager.getActivePokemon(player) == 0) return new String[] { "missing_pokemon" };
		return new String[] { "unknown_reason" };
	}

	/**
	 * Tries the trainer's own dialog, then the default dialog read through the accessor, then a
	 * fixed translatable text, so the result is never null.
	 */
	private static Component selectMessage(TrainerMob trainer, Player player, String... contexts) {
		Map<String, Text[]> trainerDialog = RCTMod.getInstance().getTrainerManager().getData(trainer).getDialog();
		Component selected = selectMessage(trainerDialog, player, contexts);
		if (selected != null) return selected;
		selected = selectMessage(ChatUtilsAccessor.civ$getDefaultDialog(), player, contexts);
		return selected != null ? selected : Component.translatable("dialogue.incandescentveritycore.rct_trainer.unavailable");
	}

	/**
	 * Contexts are tried in order and the first with a non-empty message array wins; returns null
	 * when none match or either argument is null.
	 */
	private static Component selectMessage(Map<String, Text[]> dialog, Player player, String... contexts) {
		if (dialog == null || contexts == null) return null;
		for (String context : contexts) {
			Text[] messages = dialog.get(context);
			if (messages == null || messages.length == 0) continue;
			// Masking the sign bit makes the random int non-negative before the modulo: for
			// example -7 & MAX_VALUE = 2147483641, and with 3 messages 2147483641 % 3 = 1.
			int index = (player.getRandom().nextInt() & Integer.MAX_VALUE) % messages.length;
			return messages[index].getComponent();
		}
		return null;
	}

	/**
	 * Searches every level the server reports; returns null if no level has the entity or it is
	 * not a TrainerMob.
	 */
	private static TrainerMob findTrainer(MinecraftServer server, UUID trainerId) {
		for (ServerLevel level : server.getAllLevels()) {
			Entity entity = level.getEntity(trainerId);
			if (entity instanceof TrainerMob trainer) return trainer;
		}
		return null;
	}

	private static boolean isCIVDialogue(String dialogueId) {
		return READY_DIALOGUE.equals(dialogueId) || UNAVAILABLE_DIALOGUE.equals(dialogueId)
				|| REPLY_DIALOGUE.equals(dialogueId);
	}

	private static String id(String path) {
		return "incandescentveritycore:" + path;
	}

	private record PendingBattle(UUID trainerId, int delayTicks) {
	}

	private record BattleAuthorization(UUID trainerId, UUID playerId) {
	}

	/**
	 * delayTicks is clamped at 0 while remainingTicks keeps dropping, so the reply can expire
	 * after its delay has ended.
	 */
	private record PendingReply(UUID trainerId, Component speaker, Component message, int delayTicks, int remainingTicks) {
		private PendingReply waitOneTick() {
			return new PendingReply(trainerId, speaker, message, Math.max(0, delayTicks - 1), remainingTicks - 1);
		}
	}
}
