/*
 * Runs a server-side scene in which the professor walks a fixed circle around a stored point in an
 * aggressive pose, pulls nearby scene Poochyena after him and repeats a help message every 120
 * ticks. A per-player display flag controls who gets that message, hears his quieter steps, gets
 * pushed by him and can talk to him. His dialogue id depends on the prologue phase. Players in the
 * find_doctor phase who come within reach are put into dialogue from tick without interacting.
 */
package com.garlania.civ.entity;

import com.cobblemon.mod.common.entity.PoseType;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.quest.prologue.CIVPrologueSetup;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.util.cobblemon.CobblemonPokemonUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

import org.arcadia.arc_quest.dialogue.data.DialogueNpcStateManager;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSessionManager;

public class ProfGarlania1Entity extends CIVNPCEntity {
    private static final String TRANSLATION_KEY = "entity.incandescentveritycore.prof_garlania";
    private static final String HELP_KEY = "msg.incandescentveritycore.doctor_help";
    /**
     * Compared with distanceTo, so this is a straight-line reach of 5 blocks, not a squared value.
     */
    private static final double INTERACTION_DISTANCE = 5.0;

    /**
     * Centre of the circle; it stays null until the first server tick copies it from WorldUtils.
     */
    private net.minecraft.core.BlockPos homePos;
    /**
     * Position on the circle in radians; it grows by the angular step each tick without wrapping,
     * which cos and sin absorb.
     */
    private double doctorAngle;
    private int helpTimer;
    /**
     * The ratio 0.3 / 4 gives 0.075 rad per tick, so one lap takes about 84 ticks.
     */
    private float circleRadius = 4.0f;
    private float circleSpeed = 0.3f;

    public ProfGarlania1Entity(EntityType<? extends ProfGarlania1Entity> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected boolean shouldFaceDialoguePlayer() {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            return;
        }

        // Lazy setup on the first server tick; the random angle varies where on the circle he
        // starts.
        if (homePos == null) {
            homePos = WorldUtils.profGarlania1ResearchInstitute;
            doctorAngle = getRandom().nextDouble() * 2 * Math.PI;
        }

        // 战斗待机动画
        this.attackAnim = 10f;
        setAggressive(true);

        // 原地绕圈逻辑 (顺时针)
        double angularSpeed = circleSpeed / circleRadius;
        // Dividing arc speed by radius keeps the distance walked at 0.3 blocks per tick whatever
        // the radius.
        doctorAngle += angularSpeed;

        // Position is set straight onto the circle around the block centre (+0.5), not walked to;
        // at angle 0 he stands 4 blocks toward +X.
        double targetX = homePos.getX() + 0.5 + Math.cos(doctorAngle) * circleRadius;
        double targetZ = homePos.getZ() + 0.5 + Math.sin(doctorAngle) * circleRadius;

        // 顺时针方向向量
        double moveX = -Math.sin(doctorAngle);
        // (-sin, cos) is the derivative of (cos, sin), so this unit vector is the tangent in the
        // direction the angle grows.
        double moveZ = Math.cos(doctorAngle);
        // Converts the vector to yaw where 0 faces +Z: at angle 0 the vector is (0, 1), atan2
        // gives 90 degrees, and minus 90 gives 0.
        float facingYaw = (float) Math.toDegrees(Math.atan2(moveZ, moveX)) - 90F;

        this.setPos(targetX, this.getY(), targetZ);
        this.setYRot(facingYaw);
        this.setYBodyRot(facingYaw);
        this.setYHeadRot(facingYaw);
        // The horizontal speed of 0.3 matches the per-tick step, and the vertical velocity is left
        // unchanged.
        this.setDeltaMovement(moveX * circleSpeed, this.getDeltaMovement().y, moveZ * circleSpeed);

        for (PokemonEntity pokemon : level().getEntitiesOfClass(
                PokemonEntity.class,
                getBoundingBox().inflate(30.0),
                CobblemonPokemonUtils::isScenePoochyena
        )) {
            moveScenePoochyena(pokemon);
            pokemon.getLookControl().setLookAt(this);
        }

        // The in-dialogue check inside stops a running session from being started again on every
        // tick.
        startInitialDialogueForNearbyPlayers();

        // Every 120 ticks the message goes to flagged players within 20 blocks, since 400 is 20
        // squared.
        if (++this.helpTimer >= 120) {
            this.helpTimer = 0;
            Component msg = Component.translatable(HELP_KEY);
            for (net.minecraft.world.entity.player.Player p : level().players()) {
                if (p instanceof ServerPlayer sp && distanceToSqr(sp) <= 400.0
                        && CIVPlayerDataManager.displayProfGarlania1ResearchInstitute.get(sp)) {
                    sp.sendSystemMessage(msg);
                }
            }
        }
    }

    private void startInitialDialogueForNearbyPlayers() {
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }

        for (ServerPlayer player : serverLevel.players()) {
            if (!CIVPrologueSetup.isPhaseActive(player, "find_doctor")
                    || !canDialogueWith(player)
                    || DialogueSessionManager.INSTANCE.isInDialogue(player)) {
                continue;
            }

            startDialogueWith(player);
        }
    }

    private void moveScenePoochyena(PokemonEntity pokemon) {
        double dx = this.getX() - pokemon.getX();
        double dz = this.getZ() - pokemon.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        double keepDistance = 1.4;
        // Within 1.4 blocks it stops and stands, which also keeps distance above zero for the
        // divisions below.
        if (distance <= keepDistance) {
            pokemon.setDeltaMovement(0.0, pokemon.getDeltaMovement().y, 0.0);
            setScenePoochyenaPose(pokemon, PoseType.STAND);
            return;
        }

        // Capped at 0.24 and never past the 1.4 ring: at distance 1.5 the step is 0.1 and ends at
        // 1.4; at distance 10 it is 0.24.
        double step = Math.min(0.24, (distance - keepDistance));
        double moveX = dx / distance * step;
        double moveZ = dz / distance * step;

        float yaw = (float) Math.toDegrees(Math.atan2(moveZ, moveX)) - 90F;
        pokemon.setPos(pokemon.getX() + moveX, pokemon.getY(), pokemon.getZ() + moveZ);
        pokemon.setDeltaMovement(moveX, pokemon.getDeltaMovement().y, moveZ);
        pokemon.setYRot(yaw);
        pokemon.setYBodyRot(yaw);
        pokemon.setYHeadRot(yaw);
        setScenePoochyenaPose(pokemon, PoseType.WALK);
    }

    private static void setScenePoochyenaPose(PokemonEntity pokemon, PoseType poseType) {
        // Recalculation is turned off so the pose written here is not replaced, and the pose is
        // written only when it differs.
        pokemon.setEnablePoseTypeRecalculation(false);
        pokemon.getEntityData().set(PokemonEntity.Companion.getFREEZE_FRAME(), -1.0f);
        if (pokemon.getCurrentPoseType() != poseType) {
            pokemon.getEntityData().set(PokemonEntity.Companion.getPOSE_TYPE(), poseType);
        }
    }

    @Override
    protected void doPush(Entity entity) {
        // Players whose flag is off are not pushed by him; every other entity takes the normal
        // push.
        if (entity instanceof Player player && !CIVPlayerDataManager.displayProfGarlania1ResearchInstitute.get(player)) {
            return;
        }

        super.doPush(entity);
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // Step sounds go out as packets to flagged players only, so this does nothing on the
        // client.
        if (!(level() instanceof ServerLevel localServerLevel)) {
            return;
        }

        SoundType soundType = state.getSoundType(localServerLevel, pos, this);
        SoundEvent soundEvent = soundType.getStepSound();
        // 15% of the block's step volume keeps the steps from the endless circling quiet.
        float volume = soundType.getVolume() * 0.15F;
        float pitch = soundType.getPitch();
        double range = soundEvent.getRange(volume);
        ClientboundSoundPacket packet = new ClientboundSoundPacket(
                BuiltInRegistries.SOUND_EVENT.wrapAsHolder(soundEvent),
                getSoundSource(),
                getX(),
                getY(),
                getZ(),
                volume,
                pitch,
                getRandom().nextLong()
        );
        for (ServerPlayer player : localServerLevel.players()) {
            if (CIVPlayerDataManager.displayProfGarlania1ResearchInstitute.get(player)
                    && distanceToSqr(player) < range * range) {
                player.connection.send(packet);
            }
        }
    }

    @Override
    public Component getTypeName() {
        return Component.translatable(TRANSLATION_KEY);
    }

    @Override
    public boolean canDialogueWith(Player player) {
        return CIVPlayerDataManager.displayProfGarlania1ResearchInstitute.get(player)
                && !player.isCrouching()
                && player.isAlive()
                && player.distanceTo(this) <= INTERACTION_DISTANCE;
    }

    @Override
    public String getDialogueId(ServerPlayer player) {
        // Checked in this order, so talk_doctor wins if several phases are active; null when none
        // apply.
        if (CIVPrologueSetup.isPhaseActive(player, "talk_doctor")) {
            return "incandescentveritycore:doctor_battle";
        }
        if (CIVPrologueSetup.isPhaseActive(player, "find_doctor")) {
            return "incandescentveritycore:talk_doctor";
        }
        if (CIVPrologueSetup.isPhaseActive(player, "choose_starter")) {
            return "incandescentveritycore:doctor_briefcase_reminder";
        }
        return null;
    }

    @Override
    public void startDialogueWith(ServerPlayer player) {
        if (!canDialogueWith(player)) {
            return;
        }

        // Read before the base call and the clear, so the advance depends on the phase at the
        // start and not on any change those calls make.
        boolean beginInitialDialogue = CIVPrologueSetup.isPhaseActive(player, "find_doctor");
        super.startDialogueWith(player);
        DialogueNpcStateManager.clear(this);
        if (beginInitialDialogue) {
            CIVPrologueSetup.advanceInitialDoctorDialogue(player);
        }
    }
}
