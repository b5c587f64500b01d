/*
 * Drives the legendary-questline story NPCs, whose role comes from their entity type and selects
 * dialogue, name, visibility and talk range. Each server tick the actor finds the nearest living
 * scene Pokémon for its role. It turns toward that Pokémon when no dialogue player is set, and
 * leader roles also turn the Pokémon toward the player talking to it, or back toward the actor.
 */
package com.garlania.civ.entity;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.garlania.civ.quest.legendary.CIVLegendaryHoennCrisis;
import com.garlania.civ.quest.legendary.CIVLegendaryQuestSetup;
import com.garlania.civ.util.cobblemon.CobblemonPokemonUtils;

import java.util.Comparator;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.arcadia.arc_quest.dialogue.runtime.DialogueSession;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSessionManager;

public final class LegendaryStoryActorEntity extends CIVNPCEntity {
    public LegendaryStoryActorEntity(EntityType<? extends LegendaryStoryActorEntity> type, Level level) {
        super(type, level);
    }

    public LegendaryStoryActorRole getRole() {
        return LegendaryStoryActorRole.fromType(this.getType());
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide()) {
            return;
        }

        PokemonEntity scenePokemon = findIdleScenePokemon();
        if (scenePokemon == null) {
            return;
        }

        // While a dialogue player is set, the actor's rotation is not changed here.
        if (this.getDialoguePlayer() == null) {
            faceEntity(this, scenePokemon);
        }
        if (this.controlsScenePokemonFacing()) {
            ServerPlayer dialoguePlayer = findDialoguePlayer(scenePokemon);
            faceEntity(scenePokemon, dialoguePlayer != null ? dialoguePlayer : this);
        }
    }

    private PokemonEntity findIdleScenePokemon() {
        // Grunts share their leader's matcher and so also watch the Pokémon, but only the roles in
        // controlsScenePokemonFacing turn it. Any other role gets no matcher and finds nothing.
        Predicate<PokemonEntity> matcher = switch (this.getRole()) {
            case TERRA_MAXIE, TERRA_MAGMA_GRUNT -> CobblemonPokemonUtils::isLegendaryTerraGroudon;
            case MARINE_ARCHIE, MARINE_AQUA_GRUNT -> CobblemonPokemonUtils::isLegendaryMarineKyogre;
            case SKY_PILLAR_ARCADIA -> CobblemonPokemonUtils::isLegendarySkyPillarRayquaza;
            default -> null;
        };
        if (matcher == null) {
            return null;
        }

        // Searches the bounding box grown by 64 blocks on each side and keeps the closest match by
        // squared distance; an empty search gives null.
        return this.level().getEntitiesOfClass(
                        PokemonEntity.class,
                        this.getBoundingBox().inflate(64.0),
                        pokemon -> pokemon.isAlive() && matcher.test(pokemon))
                .stream()
                .min(Comparator.comparingDouble(this::distanceToSqr))
                .orElse(null);
    }

    private boolean controlsScenePokemonFacing() {
        return this.getRole() == LegendaryStoryActorRole.TERRA_MAXIE
                || this.getRole() == LegendaryStoryActorRole.MARINE_ARCHIE
                || this.getRole() == LegendaryStoryActorRole.SKY_PILLAR_ARCADIA;
    }

    private ServerPlayer findDialoguePlayer(Entity entity) {
        if (!(this.level() instanceof ServerLevel serverLevel)) {
            return null;
        }
        // Returns the first player whose dialogue session targets this entity id, in the level's
        // player-list order.
        for (ServerPlayer player : serverLevel.players()) {
            DialogueSession session = DialogueSessionManager.INSTANCE.getSession(player);
            if (session != null && session.getEntityId() == entity.getId()) {
                return player;
            }
        }
        return null;
    }

    private static void faceEntity(Entity source, Entity target) {
        double dx = target.getX() - source.getX();
        double dz = target.getZ() - source.getZ();
        // Minecraft yaw 0 faces +Z, so 90 is subtracted from the atan2 angle: dx=0, dz=1 gives 90
        // then yaw 0; dx=1, dz=0 gives yaw -90, facing +X.
        float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
        yaw = Mth.wrapDegrees(yaw);
        source.setYRot(yaw);
        source.setYHeadRot(yaw);
        source.setXRot(0.0F);
        if (source instanceof LivingEntity living) {
            living.setYBodyRot(yaw);
        }
    }

    @Override
    public String getDialogueId(ServerPlayer player) {
        return CIVLegendaryQuestSetup.getActorDialogueId(player, this.getRole());
    }

    @Override
    public void startDialogueWith(ServerPlayer player) {
        // Scene preparation runs before the parent starts the dialogue.
        CIVLegendaryHoennCrisis.prepareLapilazSceneOpening(player, this.getRole());
        super.startDialogueWith(player);
    }

    @Override
    public boolean canDialogueWith(Player player) {
        // Any player that is not a ServerPlayer gets false; the instanceof test must come first
        // because getDialogueId needs a ServerPlayer.
        return player instanceof ServerPlayer serverPlayer
                && this.getRole().isVisibleTo(player)
                && this.getDialogueId(serverPlayer) != null
                && super.canDialogueWith(player);
    }

    @Override
    public double getMaxDialogueDistance() {
        return switch (this.getRole()) {
            // These Lapilaz roles can be talked to from any distance; all other roles use 256.0.
            case LAPILAZ_ARCHIE, LAPILAZ_MAXIE, LAPILAZ_PROFESSOR, LAPILAZ_XIAO_YAO,
                    LAPILAZ_ARCADIA, LAPILAZ_HUANGMENG, LAPILAZ_PERARISU, LAPILAZ_SANGBAI -> Double.MAX_VALUE;
            default -> 256.0;
        };
    }

    @Override
    public Component getTypeName() {
        return Component.translatable(this.getRole().translationKey());
    }

    @Override
    public Component getDialogueDisplayName() {
        return this.getTypeName();
    }
}
