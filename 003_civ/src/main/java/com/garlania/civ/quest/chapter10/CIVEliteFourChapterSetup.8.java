package com.garlania.civ.quest.chapter10;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.events.battles.BattleFledEvent;
import com.cobblemon.mod.common.api.events.battles.BattleStartedEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.gitlab.srcmc.rctapi.api.battle.BattleFormat;
import com.garlania.civ.entity.AbstractChapter10ActorEntity;
import com.garlania.civ.entity.AbstractStoryDialogueActorEntity;
import com.garlania.civ.entity.Chapter10ActorRole;
import com.garlania.civ.quest.CIVQuestEntityVisibility;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.util.cobblemon.CIVEliteFourTeams;
import com.garlania.civ.util.cobblemon.StoryTrainerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class CIVEliteFourChapterSetup {
	private static final String SHADOW_ELITE_1 = "shadow_elite_1";
	private static final String SHADOW_ELITE_2 = "shadow_elite_2";
	private static final String SHADOW_ELITE_3 = "shadow_elite_3";

	private static final Map<UUID, ActiveBattle> ACTIVE_BATTLES = new ConcurrentHashMap<>();
	private static final Map<UUID, List<NPCEntity>> TEMPORARY_ACTORS = new ConcurrentHashMap<>();
	private static final Map<UUID, UUID> TRAINER_OWNERS = new ConcurrentHashMap<>();
	private static final Map<UUID, UUID> PENDING_GRUNT_TARGETS = new ConcurrentHashMap<>();

	private record ActiveBattle(BattleKind kind, UUID trainerId) {}

	/**
	 * Each start first clears whatever this player still owns from an earlier attempt, so one
	 * player never holds two sets of temporary trainers.
	 */
	private static boolean startBattle(ServerPlayer player, BattleKind kind, BattleFormat requestedFormat) {
		cleanupTemporaryActors(player.getUUID());
		StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
		List<NPCEntity> actors = new ArrayList<>();
		// The list is registered before anything spawns, so trainers added to it below are
		// reachable through TEMPORARY_ACTORS if a later step fails.
		TEMPORARY_ACTORS.put(player.getUUID(), actors);

		UUID sourceTrainerId = kind == BattleKind.LOST_CASTLE_GRUNT ? PENDING_GRUNT_TARGETS.get(player.getUUID()) : null;
		ActiveBattle active = new ActiveBattle(kind, sourceTrainerId);
		// The battle must be recorded before the battle starts, because canStartTrainerBattle
		// rejects the start event unless the player already has an entry here.
		ACTIVE_BATTLES.put(player.getUUID(), active);
		CIVQuestEntityVisibility.refresh(player);

		boolean started;
		switch (kind) {
		case STEEL, DRAGON, PSYCHIC, FLYING -> {
			Elite elite = kind.elite();
			AbstractChapter10ActorEntity scene = findActor(player, elite.role(), 48.0D);
			if (scene == null) {
				return failStart(player, active);
			}
			if (!StoryTrainerUtils.hideDialogueActorsDuringBattle(player, scene)) {
				return failStart(player, active);
			}
			NPCEntity trainer = spawnTemporaryTrainer(player, elite.id(), scene.blockPosition(), 75);
			if (trainer == null) {
				return failStart(player, active);
			}
			// The trainer is added before reserve so that a failed reservation still leaves it in
			// the list that failStart cleans up.
			actors.add(trainer);
			// Reservation has to happen before the battle starts, since canStartTrainerBattle also
			// requires TRAINER_OWNERS to map this trainer to the player.
			if (!reserve(player, trainer)) {
				return failStart(player, active);
			}
			List<Pokemon> team = elite.team(player);
			StoryTrainerUtils.teleportPlayerForBattle(player, elitePlayerBattlePosition(elite), trainer);
			started = StoryTrainerUtils.startFormattedBattle(player, trainer, team, elite.translationKey(),
					"Elite Four " + elite.id(), BattleFormat.GEN_9_DOUBLES,
					StoryTrainerUtils.GymBattleGimmicks.Z_MOVES_MEGA_AND_DYNAMAX, true);
		}
		case RIVAL -> {
			AbstractChapter10ActorEntity scene = findActor(player, Chapter10ActorRole.OUTSKIRTS_XIAO, 48.0D);
			if (scene == null) {
				return failStart(player, active);
			}
			if (!StoryTrainerUtils.hideDialogueActorsDuringBattle(player, scene)) {
				return failStart(player, active);
			}
			NPCEntity trainer = spawnTemporaryTrainer(player, "rival", scene.blockPosition(), 75);
			if (trainer == null) {
				return failStart(player, active);
			}
			actors.add(trainer);
			if (!reserve(player, trainer)) {
				return failStart(player, active);
			}
			started = StoryTrainerUtils.startFormattedBattle(player, trainer, CIVEliteFourTeams.rival(player),
					"entity.incandescentveritycore.xiao_yao", "Chapter ten rival", BattleFormat.GEN_9_SINGLES,
					StoryTrainerUtils.GymBattleGimmicks.UNRESTRICTED);
		}
		case LEGEND -> {
			AbstractChapter10ActorEntity scene = findActor(player, Chapter10ActorRole.MERLIN, 48.0D);
			if (scene == null) {
				return failStart(player, active);
			}
			if (!StoryTrainerUtils.hideDialogueActorsDuringBattle(player, scene)) {
				return failStart(player, active);
			}
			NPCEntity trainer = spawnTemporaryTrainer(player, "legend", scene.blockPosition(), 80);
			if (trainer == null) {
				return failStart(player, active);
			}
			actors.add(trainer);
			if (!reserve(player, trainer)) {
				return failStart(player, active);
			}
			started = StoryTrainerUtils.startLoanBattle(player, CIVEliteFourTeams.reshiram(), trainer,
					CIVEliteFourTeams.zekrom(), "entity.incandescentveritycore.merlin", "Reshiram versus Zekrom");
		}
		case SHADOW_ELITE_1, SHADOW_ELITE_2, SHADOW_ELITE_3 -> {
			ShadowElite elite = ShadowElite.fromBattleKind(kind);
			AbstractChapter10ActorEntity scene = findActor(player, elite.role(), 48.0D);
			if (scene == null) {
				return failStart(player, active);
			}
			if (!StoryTrainerUtils.hideDialogueActorsDuringBattle(player, scene)) {
				return failStart(player, active);
			}
			NPCEntity trainer = spawnTemporaryTrainer(player, elite.trainerClassId(), scene.blockPosition(), 70);
			if (trainer == null) {
				return failStart(player, active);
			}
			actors.add(trainer);
			if (!reserve(player, trainer)) {
				return failStart(player, active);
			}
			started = StoryTrainerUtils.startFormattedBattle(player, trainer, elite.team(), elite.translationKey(),
					"Dragonspiral Shadow Team elite " + elite.id(), BattleFormat.GEN_9_SINGLES,
					StoryTrainerUtils.GymBattleGimmicks.MEGA_ONLY);
		}
		case MERLIN -> {
			AbstractChapter10ActorEntity merlinScene = findActor(player, Chapter10ActorRole.MERLIN, 48.0D);
			AbstractChapter10ActorEntity xiaoScene = findActor(player, Chapter10ActorRole.END_XIAO, 48.0D);
			if (merlinScene == null || xiaoScene == null) {
				return failStart(player, active);
			}
			if (!StoryTrainerUtils.hideDialogueActorsDuringBattle(player, merlinScene, xiaoScene)) {
				return failStart(player, active);
			}
			NPCEntity merlin = spawnTemporaryTrainer(player, "merlin", merlinScene.blockPosition(), 80);
			NPCEntity xiao = spawnTemporaryTrainer(player, "partner", xiaoScene.blockPosition(), 80);
			// A second trainer of the same "merlin" class stands one block east of the first and
			// fields the second half of Merlin's team.
			NPCEntity merlinPartner = spawnTemporaryTrainer(player, "merlin",
					merlinScene.blockPosition().offset(1, 0, 0), 80);
			if (merlin == null || xiao == null || merlinPartner == null) {
				return failStart(player, active);
			}
			actors.add(merlin);
			actors.add(xiao);
			actors.add(merlinPartner);
			if (!reserve(player, merlin, xiao, merlinPartner)) {
				return failStart(player, active);
			}
			List<Pokemon> partner = CIVEliteFourTeams.partner(player);
			// A partner team with fewer than 3 members gives an empty ally list. Otherwise the
			// first three members are used.
			List<Pokemon> ally = partner.size() < 3 ? List.of() : partner.subList(0, 3);
			List<Pokemon> merlinTeam = CIVEliteFourTeams.merlin();
			// A Merlin team needs at least 6 members or both halves are empty. With 6, the first
			// trainer gets members 0 to 2 and the partner gets 3 to 5.
			List<Pokemon> merlinFirstTeam = merlinTeam.size() < 6 ? List.of() : merlinTeam.subList(0, 3);
			List<Pokemon> merlinSecondTeam = merlinTeam.size() < 6 ? List.of() : merlinTeam.subList(3, 6);
			started = StoryTrainerUtils.startPartnerBossBattle(player, 3, xiao, ally, "entity.incandescentveritycore.xiao_yao",
					merlin, merlinFirstTeam, "entity.incandescentveritycore.merlin", merlinPartner, merlinSecondTeam,
					"Merlin partner battle");
		}
		case CHAMPION -> {
			AbstractChapter10ActorEntity scene = findActor(player, Chapter10ActorRole.CHAMPION, 48.0D);
			if (scene == null) {
				return failStart(player, active);
			}
			if (!StoryTrainerUtils.hideDialogueActorsDuringBattle(player, scene)) {
				return failStart(player, active);
			}
			NPCEntity trainer = spawnTemporaryTrainer(player, "champion", scene.blockPosition(), 80);
			if (trainer == null) {
				return failStart(player, active);
			}
			actors.add(trainer);
			if (!reserve(player, trainer)) {
				return failStart(player, active);
			}
			StoryTrainerUtils.teleportPlayerForBattle(player, championPlayerBattlePosition(), trainer);
			started = StoryTrainerUtils.startFormattedBattle(player, trainer, CIVEliteFourTeams.champion(player),
					"entity.incandescentveritycore.champion_prof_garlania", "League Champion",
					requestedFormat == BattleFormat.GEN_9_DOUBLES ? BattleFormat.GEN_9_DOUBLES : BattleFormat.GEN_9_SINGLES,
					StoryTrainerUtils.GymBattleGimmicks.UNRESTRICTED, true);
		}
		case LOST_CASTLE_GRUNT -> {
			// The grunt is found by UUID in the player's current level. A missing entity, or one
			// that is not a lost-castle grunt, fails the start.
			Entity entity = sourceTrainerId == null ? null : player.serverLevel().getEntity(sourceTrainerId);
			if (!(entity instanceof AbstractStoryDialogueActorEntity scene)
					|| !isLostCastleGrunt(scene)) {
				return failStart(player, active);
			}
			if (!StoryTrainerUtils.hideDialogueActorsDuringBattle(player, scene)) {
				return failStart(player, active);
			}
			NPCEntity trainer = spawnTemporaryTrainer(player, "shadow_grunt", scene.blockPosition(), 75);
			if (trainer == null) {
				return failStart(player, active);
			}
			actors.add(trainer);
			if (!reserve(player, trainer)) {
				return failStart(player, active);
			}
			started = StoryTrainerUtils.startFormattedBattle(player, trainer, CIVEliteFourTeams.lostCastleShadowGrunt(),
					"entity.incandescentveritycore.shadow_grunt", "Dragonspiral lost-castle Shadow Team grunt",
					BattleFormat.GEN_9_SINGLES, StoryTrainerUtils.GymBattleGimmicks.NO_ADVANCED_GIMMICKS);
		}
		// Any other kind leaves started false and goes through failStart.
		default -> started = false;
		}
		if (!started) {
			return failStart(player, active);
		}
		if (kind == BattleKind.LOST_CASTLE_GRUNT) {
			// The two-argument remove drops the pending grunt only if it is still the target this
			// battle used. A newer target set in the meantime stays.
			PENDING_GRUNT_TARGETS.remove(player.getUUID(), sourceTrainerId);
		}
		// On success, the mutable list is swapped for an immutable copy of the trainers that were
		// spawned.
		TEMPORARY_ACTORS.put(player.getUUID(), List.copyOf(actors));
		return true;
	}

	// The player stands opposite the trainer, mirrored across the host position.
	private static BlockPos elitePlayerBattlePosition(Elite elite) {
		BlockPos trainer = switch (elite) {
		case STEEL -> WorldUtils.eliteFourSteelLapilazCity;
		case DRAGON -> WorldUtils.eliteFourDragonLapilazCity;
		case PSYCHIC -> WorldUtils.eliteFourPsychicLapilazCity;
		case FLYING -> WorldUtils.eliteFourFlyingLapilazCity;
		};
		BlockPos host = WorldUtils.eliteFourHostLapilazCity;
		// Each axis is 2 * host - trainer. For example, host x 10 and trainer x 14 give a player x
		// of 6.
		return new BlockPos(host.getX() * 2 - trainer.getX(), host.getY() * 2 - trainer.getY(),
				host.getZ() * 2 - trainer.getZ());
	}

	// The player stands opposite the champion, mirrored across the arena center.
	private static BlockPos championPlayerBattlePosition() {
		BlockPos trainer = WorldUtils.leagueChampionLapilazCity;
		BlockPos center = WorldUtils.eliteFourArenaCenterLapilazCity;
		return new BlockPos(center.getX() * 2 - trainer.getX(), center.getY() * 2 - trainer.getY(),
				center.getZ() * 2 - trainer.getZ());
	}

	private static boolean reserve(ServerPlayer player, NPCEntity... actors) {
		for (NPCEntity actor : actors) {
			// The owner tag in persistent data is what isTemporaryTrainerVisibleTo reads to hide
			// these trainers from other players.
			actor.getPersistentData().putUUID("civ_chapter10_owner", player.getUUID());
		}
		return StoryTrainerUtils.reserveTrainers(TRAINER_OWNERS, player, actors);
	}

	private static boolean failStart(ServerPlayer player, ActiveBattle active) {
		// The battle is removed only if it is still this attempt, so a newer entry for the player
		// is kept.
		ACTIVE_BATTLES.remove(player.getUUID(), active);
		cleanupTemporaryActors(player.getUUID());
		StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
		StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
		CIVQuestEntityVisibility.refresh(player);
		return false;
	}

	/**
	 * This is null-safe. Only NPC ids in the incandescentveritycore namespace whose path starts
	 * with "chapter10_" count.
	 */
	public static boolean isChapterTrainer(NPCEntity npc) {
		return npc != null && npc.getNpc() != null
				&& npc.getNpc().getId().getNamespace().equals("incandescentveritycore")
				&& npc.getNpc().getId().getPath().startsWith("chapter10_");
	}

	/**
	 * NPCs without the owner tag are visible to everyone. Tagged ones are visible only to the
	 * owning player.
	 */
	public static boolean isTemporaryTrainerVisibleTo(NPCEntity npc, UUID playerId) {
		return !npc.getPersistentData().hasUUID("civ_chapter10_owner")
				|| playerId.equals(npc.getPersistentData().getUUID("civ_chapter10_owner"));
	}

	public static boolean canStartTrainerBattle(BattleStartedEvent.Pre event, NPCEntity npc) {
		// Only battles with exactly one player can be chapter battles.
		if (!isChapterTrainer(npc) || event.getBattle().getPlayers().size() != 1) {
			return false;
		}
		ServerPlayer player = event.getBattle().getPlayers().getFirst();
		return player.getUUID().equals(TRAINER_OWNERS.get(npc.getUUID()))
				&& ACTIVE_BATTLES.containsKey(player.getUUID());
	}

	public static void handleTrainerBattleVictory(BattleVictoryEvent event) {
		if (event.getBattle().getPlayers().size() != 1) {
			return;
		}
		ServerPlayer player = event.getBattle().getPlayers().getFirst();
		ActiveBattle active = ACTIVE_BATTLES.get(player.getUUID());
		// Victories in battles without a trainer owned by this player are ignored, so unrelated
		// battles cannot finish the chapter battle.
		if (active == null || !containsOwnedTrainer(event.getBattle(), player)) {
			return;
		}
		// The player has won if any winning actor lists the player's UUID.
		boolean won = event.getWinners().stream().anyMatch(actor -> {
			for (UUID id : actor.getPlayerUUIDs()) {
				if (player.getUUID().equals(id)) {
					return true;
				}
			}
			return false;
		});
		finishBattle(player, active, won);
	}

	public static void handleTrainerBattleFled(BattleFledEvent event) {
		var player = event.getPlayer().getEntity();
		// The fleeing side may have no live player entity, and then nothing is finished.
		if (player == null) {
			return;
		}
		ActiveBattle active = ACTIVE_BATTLES.get(player.getUUID());
		if (active != null && containsOwnedTrainer(event.getBattle(), player)) {
			finishBattle(player, active, false);
		}
	}

	private static boolean containsOwnedTrainer(PokemonBattle battle, ServerPlayer player) {
		for (Object actor : battle.getActors()) {
			NPCEntity npc = StoryTrainerUtils.getNpcTrainer(actor);
			if (npc != null && player.getUUID().equals(TRAINER_OWNERS.get(npc.getUUID()))) {
				return true;
			}
		}
		return false;
	}

}
