/*
 * Lets a wandering shadow NPC challenge a nearby player, first through a dialogue and then through
 * a Cobblemon battle against a temporary trainer, after which the shadow disappears. A shadow
 * claims the player in a static map and opens the rank's challenge dialogue. The static
 * dialogue-ended handler then moves the shadow to a pending-battle stage, which the server tick
 * retries until a battle starts. The spawned trainer carries the shadow's UUID in its persistent
 * data, so the static victory and flee handlers can find the source shadow and make it vanish.
 * Removal, a player leaving and cleanupPlayer release both the claim and any owned trainer.
 */
package com.garlania.civ.entity;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.events.battles.BattleFledEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.util.cobblemon.CIVStoryTrainerTeams;
import com.garlania.civ.util.cobblemon.StoryTrainerUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.api.event.dialogue.DialogueEndedEvent;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.api.DialogueTree;
import org.arcadia.arc_quest.dialogue.builder.DialogueTreeBuilder;
import org.arcadia.arc_quest.dialogue.registry.DialogueRegistry;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSessionManager;
import org.arcadia.arc_quest.npc.spec.NpcInteractionPolicy;

public abstract class AbstractLostCastleShadowEntity extends CIVNPCEntity {
    /**
     * Keys written into the spawned trainer's persistent data. They link a battle back to its
     * source shadow and rank.
     */
    private static final String SOURCE_ENTITY_TAG = "incandescentveritycore:lost_castle_shadow_source";
    private static final String RANK_TAG = "incandescentveritycore:lost_castle_shadow_rank";
    private static final double CHALLENGE_RADIUS = 5.0;
    /**
     * Compared against distanceToSqr so no square root is needed: a radius of 5 gives a limit of
     * 25.
     */
    private static final double CHALLENGE_RADIUS_SQUARED = CHALLENGE_RADIUS * CHALLENGE_RADIUS;
    /**
     * Ticks to wait before each battle start attempt, counted down in tickPendingBattle.
     */
    private static final int BATTLE_START_DELAY_TICKS = 2;
    /**
     * With the two-tick delay and the post-decrement check, an attempt happens every third tick,
     * so 40 failures take roughly 120 ticks before the encounter is dropped.
     */
    private static final int MAX_BATTLE_ATTEMPTS = 40;
    /**
     * Player UUID to the UUID of the shadow that has claimed them. putIfAbsent keeps it to at most
     * one claiming shadow per player, and remove(key, value) lets only that shadow release the
     * claim.
     */
    private static final Map<UUID, UUID> ACTIVE_SOURCES_BY_PLAYER = new ConcurrentHashMap<>();
    /**
     * Handed to StoryTrainerUtils, which uses it to spawn temporary battle trainers and later
     * discard them by player UUID.
     */
    private static final Map<UUID, UUID> TRAINER_OWNERS = new ConcurrentHashMap<>();

    private final Rank rank;
    /**
     * Non-null exactly while an encounter is in progress. resetEncounter clears it together with
     * the claim.
     */
    private UUID engagedPlayerId;
    private Stage stage = Stage.IDLE;
    /**
     * delayTicks and attempts only matter in PENDING_BATTLE, and every reset or dialogue end sets
     * them back to their starting values.
     */
    private int delayTicks;
    private int attempts;

    protected AbstractLostCastleShadowEntity(EntityType<? extends PathfinderMob> type, Level level, Rank rank) {
        super(type, level);
        this.rank = rank;
    }

    /**
     * Shadows are not saved with the chunk and may despawn when no player is near.
     */
    @Override
    protected final boolean shouldPersistByDefault() {
        return false;
    }

    @Override
    public final boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return true;
    }

    @Override
    public void setRemoved(Entity.RemovalReason reason) {
        super.setRemoved(reason);
        // A despawned or unloaded shadow gives up its claim on the engaged player.
        this.resetEncounter();
    }

    /**
     * Strolls at priority 1, but only while no encounter is reserved, so a shadow stays in place
     * during dialogue and battle.
     */
    @Override
    protected void registerGoals() {
        super.registerGoals();
        this.goalSelector.addGoal(1, new RandomStrollGoal(this, 0.8, 40) {
            @Override
            public boolean canUse() {
                return !AbstractLostCastleShadowEntity.this.isEncounterReserved() && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return !AbstractLostCastleShadowEntity.this.isEncounterReserved() && super.canContinueToUse();
            }
        });
    }

    public final Rank getRank() {
        return this.rank;
    }

    @Override
    public final Component getTypeName() {
        return Component.translatable(this.rank.entityTranslationKey());
    }

    @Override
    public final Component getDialogueDisplayName() {
        return this.getTypeName();
    }

    @Override
    public final String getDialogueId(ServerPlayer player) {
        return this.rank.challengeDialogueId();
    }

    /**
     * Repeats the gate in tryStartChallengeDialogue, so the interaction is only offered when
     * starting it would succeed.
     */
    @Override
    public final boolean canDialogueWith(Player player) {
        return player instanceof ServerPlayer serverPlayer
                && this.stage == Stage.IDLE
                && this.canStartChallenge(serverPlayer)
                && this.isClosestShadowTo(serverPlayer)
                && super.canDialogueWith(player);
    }

    @Override
    public final void startDialogueWith(ServerPlayer player) {
        this.tryStartChallengeDialogue(player);
    }

    /**
     * Encounter logic runs only on the server. Navigation is stopped on every reserved tick
     * because the stroll goal alone would not cancel a path already in progress.
     */
    @Override
    public void tick() {
        super.tick();
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        if (this.isEncounterReserved()) {
            this.navigation.stop();
            this.tickEncounter(level);
        }
    }

    public final boolean isHiddenFrom(Player player) {
        return false;
    }

    /**
     * Requires a living shadow, a survival or adventure player within the radius, no open dialogue
     * or battle, at least one non-fainted party member, and no claim on the player by any shadow.
     */
    private boolean canStartChallenge(ServerPlayer player) {
        return this.isAlive()
                && !player.isCreative()
                && !player.isSpectator()
                && player.distanceToSqr(this) <= CHALLENGE_RADIUS_SQUARED
                && !DialogueSessionManager.INSTANCE.isInDialogue(player)
                && BattleRegistry.getBattleByParticipatingPlayer(player) == null
                && hasUsableParty(player)
                && !ACTIVE_SOURCES_BY_PLAYER.containsKey(player.getUUID());
    }

    // Only the nearest living shadow in range may start the challenge.
    private boolean isClosestShadowTo(ServerPlayer player) {
        // The search box is the player's box grown by the radius, then filtered to the true
        // spherical distance. Ties go to the lower entity ID, so exactly one shadow wins. With no
        // shadow in range the answer is false.
        return player.serverLevel()
                .getEntitiesOfClass(
                        AbstractLostCastleShadowEntity.class,
                        player.getBoundingBox().inflate(CHALLENGE_RADIUS),
                        shadow -> shadow.isAlive() && player.distanceToSqr(shadow) <= CHALLENGE_RADIUS_SQUARED
                )
                .stream()
                .min(Comparator.comparingDouble((AbstractLostCastleShadowEntity shadow) -> player.distanceToSqr(shadow))
                        .thenComparingInt(Entity::getId))
                .map(shadow -> shadow == this)
                .orElse(false);
    }

    /**
     * Called when the dialogue is started and checks the whole gate again. The claim is taken
     * atomically before the stage changes. If the dialogue fails to open, resetEncounter gives the
     * claim back, so the player is never left claimed by an idle shadow.
     */
    private boolean tryStartChallengeDialogue(ServerPlayer player) {
        if (this.stage != Stage.IDLE || !this.canStartChallenge(player) || !this.isClosestShadowTo(player)) {
            return false;
        }
        UUID playerId = player.getUUID();
        UUID existing = ACTIVE_SOURCES_BY_PLAYER.putIfAbsent(playerId, this.getUUID());
        // A claim already held by this same shadow is accepted. A claim held by another shadow
        // aborts without touching any state.
        if (existing != null && !existing.equals(this.getUUID())) {
            return false;
        }
        this.engagedPlayerId = playerId;
        this.stage = Stage.CHALLENGE_DIALOGUE;
        this.faceDialoguePlayer(player);
        if (this.openDialogue(player, this.rank.challengeDialogueId())) {
            return true;
        }
        this.resetEncounter();
        return false;
    }

    /**
     * If the engaged player is no longer online, the trainer they own is discarded and the shadow
     * goes back to idle. Only PENDING_BATTLE does work per tick, while the dialogue and battle
     * stages wait for their events.
     */
    private void tickEncounter(ServerLevel level) {
        if (this.engagedPlayerId == null) {
            this.resetEncounter();
            return;
        }
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(this.engagedPlayerId);
        if (player == null) {
            cleanupOwnedTrainer(level.getServer(), this.engagedPlayerId);
            this.resetEncounter();
            return;
        }
        switch (this.stage) {
            case PENDING_BATTLE -> tickPendingBattle(player);
            case CHALLENGE_DIALOGUE, ACTIVE_BATTLE -> {
            }
            default -> {
            }
        }
    }

    /**
     * Example: after the dialogue ends, delayTicks is 2, so the first two ticks return (2 becomes
     * 1, then 1 becomes 0). On the third tick the counter drops to -1 and the attempt runs, unless
     * the player is still in a dialogue.
     */
    private void tickPendingBattle(ServerPlayer player) {
        if (this.delayTicks-- > 0 || DialogueSessionManager.INSTANCE.isInDialogue(player)) {
            return;
        }
        // A battle started elsewhere, an all-fainted party or a team the story rules reject
        // cancels the encounter rather than retrying.
        if (BattleRegistry.getBattleByParticipatingPlayer(player) != null || !hasUsableParty(player)) {
            this.resetEncounter();
            return;
        }
        if (!StoryTrainerUtils.isPlayerTeamEligibleForRctBattle(player)) {
            this.resetEncounter();
            return;
        }
        if (this.startBattle(player)) {
            return;
        }
        this.attempts++;
        if (this.attempts >= MAX_BATTLE_ATTEMPTS) {
            CIVCoreMod.LOGGER.error(
                    "[LostCastleShadow] Failed to start {} battle for {} after {} attempts",
                    this.rank.id(),
                    player.getGameProfile().getName(),
                    this.attempts
            );
            this.resetEncounter();
            return;
        }
        this.delayTicks = BATTLE_START_DELAY_TICKS;
    }

    /**
     * The level comes from the player's strongest party member, and the team size follows the
     * player's non-fainted count. Dialogue actors are hidden before the trainer spawns, and each
     * later failure undoes the steps done so far.
     */
    private boolean startBattle(ServerPlayer player) {
        int level = scaledBattleLevel(player);
        List<Pokemon> team = this.rank.createTeam(this.random, level, activePartySize(player));
        if (team.isEmpty()) {
            return false;
        }
        if (!StoryTrainerUtils.hideDialogueActorsDuringBattle(player, this)) {
            return false;
        }
        NPCEntity trainer = StoryTrainerUtils.spawnOwnedTemporaryBattleTrainer(
                player,
                this.rank.npcClassId(),
                this.blockPosition(),
                this.getYRot(),
                level,
                TRAINER_OWNERS
        );
        if (trainer == null) {
            StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
            return false;
        }
        trainer.setCustomName(this.getTypeName());
        trainer.setCustomNameVisible(false);
        // These tags are what isBattleTrainer and findSource read when the battle events arrive.
        trainer.getPersistentData().putUUID(SOURCE_ENTITY_TAG, this.getUUID());
        trainer.getPersistentData().putString(RANK_TAG, this.rank.id());
        this.stage = Stage.ACTIVE_BATTLE;
        boolean started = StoryTrainerUtils.startSingleBattle(
                player,
                trainer,
                team,
                this.rank.entityTranslationKey(),
                "Lost Castle Shadow Team " + this.rank.id()
        );
        // On failure the stage returns to PENDING_BATTLE and the trainer and hidden actors are
        // undone, so tickPendingBattle counts an attempt and tries again.
        if (!started) {
            this.stage = Stage.PENDING_BATTLE;
            StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
            StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
        }
        return started;
    }

    /**
     * Looks the tree up in the registry first and logs a missing ID. Success means the session
     * manager returned a session, and the exclusive policy is passed on to that session.
     */
    private boolean openDialogue(ServerPlayer player, String dialogueId) {
        DialogueTree tree = DialogueRegistry.INSTANCE.get(dialogueId);
        if (tree == null) {
            CIVCoreMod.LOGGER.error("[LostCastleShadow] Missing dialogue tree {}", dialogueId);
            return false;
        }
        return DialogueSessionManager.INSTANCE.startDialogue(
                player,
                this,
                tree.dialogueId(),
                this.buildDialogueContext(player),
                NpcInteractionPolicy.EXCLUSIVE
        ) != null;
    }

    /**
     * Only the engaged player, and only the end of this rank's challenge dialogue, move the shadow
     * to the pending battle. The retry state starts fresh here.
     */
    private void handleDialogueEnded(ServerPlayer player, String dialogueId) {
        if (!player.getUUID().equals(this.engagedPlayerId)) {
            return;
        }
        if (this.stage == Stage.CHALLENGE_DIALOGUE && this.rank.challengeDialogueId().equals(dialogueId)) {
            this.stage = Stage.PENDING_BATTLE;
            this.delayTicks = BATTLE_START_DELAY_TICKS;
            this.attempts = 0;
        }
    }

    /**
     * Results are ignored unless this shadow is in a battle with that same player, so a stale or
     * foreign battle cannot remove it.
     */
    private void handleBattleResult(ServerPlayer player) {
        if (this.stage != Stage.ACTIVE_BATTLE || !player.getUUID().equals(this.engagedPlayerId)) {
            return;
        }
        this.vanishAfterBattle(player.serverLevel());
    }

    /**
     * Plays smoke and a blast sound where the shadow stands, then releases the claim before
     * discarding. setRemoved resets again, but by then engagedPlayerId is null, so that call
     * changes nothing.
     */
    private void vanishAfterBattle(ServerLevel level) {
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, this.getX(), this.getY() + 1.1, this.getZ(),
                36, 0.45, 0.65, 0.45, 0.04);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, this.getX(), this.getY() + 1.0, this.getZ(),
                18, 0.35, 0.5, 0.35, 0.03);
        level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.FIREWORK_ROCKET_BLAST,
                SoundSource.HOSTILE, 0.9F, 0.7F);
        this.resetEncounter();
        this.discard();
    }

    /**
     * remove(key, value) clears the player's entry only if this shadow still owns it, so a claim
     * held by another shadow survives.
     */
    private void resetEncounter() {
        if (this.engagedPlayerId != null) {
            ACTIVE_SOURCES_BY_PLAYER.remove(this.engagedPlayerId, this.getUUID());
        }
        this.engagedPlayerId = null;
        this.stage = Stage.IDLE;
        this.delayTicks = 0;
        this.attempts = 0;
    }

    private boolean isEncounterReserved() {
        return this.stage != Stage.IDLE;
    }

    private static boolean hasUsableParty(ServerPlayer player) {
        return activePartySize(player) > 0;
    }

    /**
     * Counts party slots that are non-null and not fainted. Zero means the player cannot battle.
     */
    private static int activePartySize(ServerPlayer player) {
        int active = 0;
        for (Pokemon pokemon : Cobblemon.INSTANCE.getStorage().getParty(player)) {
            if (pokemon != null && !pokemon.isFainted()) {
                active++;
            }
        }
        return active;
    }

    /**
     * Takes the highest level in the party, fainted members included, with a floor of 1, adds the
     * rank offset and clamps to 1..100. Example: highest 30 for a GRUNT gives 30 - 10 = 20, and
     * highest 99 for a SAGE gives 101, clamped to 100.
     */
    private int scaledBattleLevel(ServerPlayer player) {
        int highest = 1;
        for (Pokemon pokemon : Cobblemon.INSTANCE.getStorage().getParty(player)) {
            if (pokemon != null) {
                highest = Math.max(highest, pokemon.getLevel());
            }
        }
        return Mth.clamp(highest + this.rank.levelOffset(), 1, 100);
    }

    /**
     * Builds one tree per rank. The start node says the first line, then after a delay of 2400
     * moves on automatically to the battle node. That node's fight choice closes the dialogue, and
     * the end of the dialogue is what handleDialogueEnded waits for.
     */
    public static void registerDialogues() {
        for (Rank rank : Rank.values()) {
            DialogueTreeBuilder challenge = DialogueTreeBuilder.create(rank.challengeDialogueId())
                    .npc(DialogueText.translatable(rank.entityTranslationKey()));
            challenge.node("start")
                    .say(DialogueText.translatable(rank.dialogueKey("challenge_1")), dialogueSayId(rank, "challenge_1"))
                    .delay(2400)
                    .autoNext("battle");
            challenge.node("battle")
                    .say(DialogueText.translatable(rank.dialogueKey("challenge_2")), dialogueSayId(rank, "challenge_2"))
                    .choice("fight", DialogueText.translatable("dialogue.incandescentveritycore.lost_castle_shadow.choice.fight"),
                            choice -> choice.close());
            ArcQuestAPI.registerDialogueTree(challenge.build());
        }
    }

    /**
     * Collects every species name from all rank pools that is not registered in the cobblemon
     * namespace. The set removes duplicates and keeps first-seen order. The result is only logged
     * and nothing fails.
     */
    public static void validateTeamPools() {
        LinkedHashSet<String> missing = new LinkedHashSet<>();
        for (Rank rank : Rank.values()) {
            rank.teams.stream()
                    .flatMap(Collection::stream)
                    .distinct()
                    .forEach(species -> {
                        if (PokemonSpecies.getByIdentifier(ResourceLocation.fromNamespaceAndPath("cobblemon", species)) == null) {
                            missing.add(species);
                        }
                    });
        }
        if (missing.isEmpty()) {
            CIVCoreMod.LOGGER.info("[LostCastleShadow] Validated {} villain team pools", Rank.values().length);
        } else {
            CIVCoreMod.LOGGER.error("[LostCastleShadow] Missing Pokemon species in villain team pools: {}", missing);
        }
    }

    /**
     * Routes the event to the shadow that ran the dialogue. Events from other NPCs are ignored.
     */
    public static void handleDialogueEnded(DialogueEndedEvent event) {
        if (event.getNpc() instanceof AbstractLostCastleShadowEntity shadow) {
            shadow.handleDialogueEnded(event.getPlayer(), event.getDialogueId());
        }
    }

    /**
     * Acts only on battles against a tagged shadow trainer with exactly one player. The owned
     * trainer is discarded even when the source shadow can no longer be found.
     */
    public static void handleBattleVictory(BattleVictoryEvent event) {
        NPCEntity trainer = StoryTrainerUtils.findNpcTrainer(event.getBattle().getActors(), AbstractLostCastleShadowEntity::isBattleTrainer);
        if (trainer == null || event.getBattle().getPlayers().size() != 1) {
            return;
        }
        ServerPlayer player = event.getBattle().getPlayers().getFirst();
        AbstractLostCastleShadowEntity source = findSource(player.getServer(), trainer);
        if (source != null) {
            source.handleBattleResult(player);
        }
        cleanupOwnedTrainer(player.getServer(), player.getUUID());
    }

    /**
     * Like the victory handler, a flee also makes the source shadow vanish. The player comes from
     * the fleeing actor, and the event is skipped when that actor has no entity.
     */
    public static void handleBattleFled(BattleFledEvent event) {
        NPCEntity trainer = StoryTrainerUtils.findNpcTrainer(event.getBattle().getActors(), AbstractLostCastleShadowEntity::isBattleTrainer);
        ServerPlayer player = event.getPlayer().getEntity();
        if (trainer == null || player == null) {
            return;
        }
        AbstractLostCastleShadowEntity source = findSource(player.getServer(), trainer);
        if (source != null) {
            source.handleBattleResult(player);
        }
        cleanupOwnedTrainer(player.getServer(), player.getUUID());
    }

    /**
     * Drops the player's claim unconditionally. The shadow is reset only if it is still engaged
     * with this player, and the player's temporary trainers are discarded in every case.
     */
    public static void cleanupPlayer(MinecraftServer server, UUID playerId) {
        UUID sourceId = ACTIVE_SOURCES_BY_PLAYER.remove(playerId);
        if (sourceId != null) {
            AbstractLostCastleShadowEntity source = findSource(server, sourceId);
            if (source != null && playerId.equals(source.engagedPlayerId)) {
                source.resetEncounter();
            }
        }
        cleanupOwnedTrainer(server, playerId);
    }

    /**
     * A trainer counts as a shadow trainer when it carries the source UUID written in startBattle.
     */
    public static boolean isBattleTrainer(NPCEntity trainer) {
        return trainer != null && trainer.getPersistentData().hasUUID(SOURCE_ENTITY_TAG);
    }

    private static AbstractLostCastleShadowEntity findSource(MinecraftServer server, NPCEntity trainer) {
        return trainer.getPersistentData().hasUUID(SOURCE_ENTITY_TAG)
                ? findSource(server, trainer.getPersistentData().getUUID(SOURCE_ENTITY_TAG))
                : null;
    }

    /**
     * Searches every loaded level. It returns null when the shadow is unloaded or already
     * discarded.
     */
    private static AbstractLostCastleShadowEntity findSource(MinecraftServer server, UUID sourceId) {
        for (ServerLevel level : server.getAllLevels()) {
            if (level.getEntity(sourceId) instanceof AbstractLostCastleShadowEntity source) {
                return source;
            }
        }
        return null;
    }

    private static void cleanupOwnedTrainer(MinecraftServer server, UUID playerId) {
        StoryTrainerUtils.discardOwnedTemporaryTrainers(server, TRAINER_OWNERS, playerId);
    }

    /**
     * Supplies each entity name, the fight choice and both challenge lines for every rank. The
     * flag picks the Chinese text instead of the English text.
     */
    public static void addTranslations(BiConsumer<String, String> add, boolean zh) {
        add.accept("entity.incandescentveritycore.lost_castle_shadow_grunt",
                zh ? "暗影队喽啰" : "Shadow Team Grunt");
        add.accept("entity.incandescentveritycore.lost_castle_shadow_elite",
                zh ? "暗影队精英" : "Shadow Team Elite");
        add.accept("entity.incandescentveritycore.lost_castle_shadow_sage",
                zh ? "暗影队贤者" : "Shadow Team Sage");
        add.accept("dialogue.incandescentveritycore.lost_castle_shadow.choice.fight",
                zh ? "我准备好了，开始吧。" : "I am ready. Let's battle.");
        add.accept(Rank.GRUNT.dialogueKey("challenge_1"),
                zh ? "喂，前面是暗影队的地盘。想继续往里走，就先证明你有这个本事。"
                        : "Hey, Shadow Team controls the way ahead. Prove you have what it takes if you want to pass.");
        add.accept(Rank.GRUNT.dialogueKey("challenge_2"),
                zh ? "别紧张，我不会偷袭你。准备好后，就让宝可梦来决定谁该让路吧！"
                        : "Relax, I will not ambush you. When you are ready, let our Pokemon decide who steps aside!");
        add.accept(Rank.ELITE.dialogueKey("challenge_1"),
                zh ? "能走到这里，说明外面的废物没拦住你。不过，到此为止。"
                        : "Making it this far only means the fools outside failed. Your advance ends here.");
        add.accept(Rank.ELITE.dialogueKey("challenge_2"),
                zh ? "我会让你明白，反抗暗影队只有失败这一种结局。"
                        : "I will show you that defying Shadow Team has only one outcome: defeat.");
        add.accept(Rank.SAGE.dialogueKey("challenge_1"),
                zh ? "命运的阴影早已落在你身上。你以为自己走到这里，是凭你的意志吗？"
                        : "Fate's shadow fell over you long ago. Did you believe your own will brought you here?");
        add.accept(Rank.SAGE.dialogueKey("challenge_2"),
                zh ? "让你的宝可梦成为仪式的证明吧。" : "Let your Pokemon become the proof required by the rite.");
    }

    private static String dialogueSayId(Rank rank, String path) {
        return "incandescentveritycore:dialogue/lost_castle_shadow/" + rank.id() + "/" + path;
    }

    /**
     * Encounter lifecycle in order: IDLE, then CHALLENGE_DIALOGUE, then PENDING_BATTLE, then
     * ACTIVE_BATTLE. resetEncounter returns to IDLE from any stage.
     */
    private enum Stage {
        IDLE,
        CHALLENGE_DIALOGUE,
        PENDING_BATTLE,
        ACTIVE_BATTLE
    }

    /**
     * Each rank fixes its level offset from the player's best Pokemon, the NPC class of its battle
     * trainer and four candidate team pools.
     */
    public enum Rank {
        GRUNT("grunt", -10, "lost_castle_shadow_grunt_battle_actor", List.of(
                List.of("poochyena", "zubat"),
                List.of("ekans", "koffing"),
                List.of("murkrow", "scraggy"),
                List.of("stunky", "croagunk")
        )),
        ELITE("elite", 1, "lost_castle_shadow_elite_battle_actor", List.of(
                List.of("mightyena", "golbat", "skuntank"),
                List.of("houndoom", "toxicroak", "honchkrow"),
                List.of("weezing", "malamar", "bisharp"),
                List.of("liepard", "drapion", "gengar")
        )),
        SAGE("sage", 2, "lost_castle_shadow_sage_battle_actor", List.of(
                List.of("spiritomb", "umbreon", "absol", "dusknoir"),
                List.of("sableye", "malamar", "chandelure", "krookodile"),
                List.of("weavile", "toxtricity", "honchkrow", "gengar"),
                List.of("houndoom", "drapion", "bisharp", "mismagius")
        ));

        private final String id;
        private final int levelOffset;
        private final ResourceLocation npcClassId;
        private final List<List<String>> teams;

        Rank(String id, int levelOffset, String npcClassPath, List<List<String>> teams) {
            this.id = id;
            this.levelOffset = levelOffset;
            this.npcClassId = ResourceLocation.fromNamespaceAndPath("incandescentveritycore", npcClassPath);
            this.teams = teams;
        }

        public String id() {
            return this.id;
        }

        public int levelOffset() {
            return this.levelOffset;
        }

        public ResourceLocation npcClassId() {
            return this.npcClassId;
        }

        public String entityTranslationKey() {
            return "entity.incandescentveritycore.lost_castle_shadow_" + this.id;
        }

        public String challengeDialogueId() {
            return "incandescentveritycore:lost_castle_shadow_" + this.id + "_challenge";
        }

        public String dialogueKey(String path) {
            return "dialogue.incandescentveritycore.lost_castle_shadow." + this.id + "." + path;
        }

        /**
         * Picks one pool at random and takes its first min(pool size, max(1, player's active
         * count)) species. Example: an ELITE pool of three against two active Pokemon yields the
         * first two. If any species fails to create, the result is empty so startBattle fails and
         * retries.
         */
        private List<Pokemon> createTeam(RandomSource random, int level, int playerTeamSize) {
            List<String> selected = this.teams.get(random.nextInt(this.teams.size()));
            List<Pokemon> result = new ArrayList<>();
            int teamSize = Math.min(selected.size(), Math.max(1, playerTeamSize));
            for (String species : selected.subList(0, teamSize)) {
                Pokemon pokemon = CIVStoryTrainerTeams.create(species, level);
                if (pokemon != null) {
                    result.add(pokemon);
                }
            }
            return result.size() == teamSize ? result : List.of();
        }
    }
}
