/*
 * Turns the local player's view smoothly toward a dialogue speaker or a requested point, once per
 * rendered frame. Each frame, onRenderFrame either serves an external request made through
 * focusEntity or focusPosition, or reads the current dialogue session and, when its tree or node
 * changes, picks a focus in requestFocusFor. updateFocus resolves the target, beginTurn records
 * start and goal angles once, and applyTurn eases yaw and pitch over turnDurationTicks. All state
 * is static and shared, and reset runs on logout, with no world loaded, or when no session is
 * open.
 */
package com.garlania.civ.client.camera;

import com.garlania.civ.entity.CIVEntities;
import com.garlania.civ.network.StoryCameraFocusPacket;
import com.garlania.civ.quest.sidequest.CIVNurseRequestSideQuestSetup;

import java.util.Comparator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.arcadia.arc_quest.dialogue.network.ClientDialogueCache;

@EventBusSubscriber(modid = "incandescentveritycore", value = Dist.CLIENT)
public final class StoryDialogueCameraController {
    /**
     * Half-size in blocks by which the player's bounding box is grown when searching for the
     * nurse-request speaker.
     */
    private static final double TARGET_SEARCH_RADIUS = 96.0D;
    /**
     * Unresolved external entity targets are dropped after this many ticks, about five seconds at
     * twenty ticks per second.
     */
    private static final int EXTERNAL_TARGET_TIMEOUT_TICKS = 100;
    /**
     * Holds "treeId#nodeId" of the last session node seen; null makes the next node count as new.
     */
    private static String observedNodeKey;
    private static Focus requestedFocus = Focus.NONE;
    private static int requestedEntityId = -1;
    private static Entity target;
    private static Vec3 fixedTarget;
    /**
     * Set once beginTurn has recorded angles, so a position focus does not recompute its start
     * angles every frame.
     */
    private static boolean turnStarted;
    private static float elapsedTurnTicks;
    private static float startYaw;
    private static float startPitch;
    private static float yawDelta;
    private static float targetPitch;
    private static int turnDurationTicks = StoryCameraFocusPacket.DEFAULT_DURATION_TICKS;
    /**
     * While true, external requests own the camera, the dialogue session is ignored, and the focus
     * clears as soon as its turn completes.
     */
    private static boolean externalFocus;
    private static float targetWaitTicks;

    private StoryDialogueCameraController() {
    }

    @SubscribeEvent
    public static void onRenderFrame(RenderFrameEvent.Pre event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null) {
            reset();
            return;
        }
        // The real-time delta is clamped to 0..2 ticks, so after a long stall the turn advances at
        // most two ticks in one frame instead of snapping to its end.
        float frameDeltaTicks = Mth.clamp(event.getPartialTick().getRealtimeDeltaTicks(), 0.0F, 2.0F);
        if (externalFocus) {
            updateFocus(minecraft, player, frameDeltaTicks);
            // Only external focus ends here; a dialogue focus stays in place, and applyTurn simply
            // does nothing once its turn is complete.
            if (elapsedTurnTicks >= turnDurationTicks) {
                clearFocus();
            }
            return;
        }

        ClientDialogueCache.DialogueSessionData session = ClientDialogueCache.INSTANCE.getCurrentSession();
        if (session == null) {
            reset();
            return;
        }

        // Tree and node are combined so the same node id in another tree still counts as a change.
        String nodeKey = session.treeId + "#" + session.nodeId;
        if (!nodeKey.equals(observedNodeKey)) {
            observedNodeKey = nodeKey;
            requestFocusFor(session);
        }

        updateFocus(minecraft, player, frameDeltaTicks);
    }

    /**
     * Overrides any dialogue focus. A duration below 1 becomes 1, which also keeps the division in
     * applyTurn nonzero. Clearing observedNodeKey makes the current dialogue node get re-evaluated
     * after this focus ends.
     */
    public static void focusEntity(int entityId, int durationTicks) {
        observedNodeKey = null;
        requestedFocus = Focus.DIALOGUE_ENTITY;
        requestedEntityId = entityId;
        target = null;
        fixedTarget = null;
        turnStarted = false;
        elapsedTurnTicks = 0.0F;
        targetWaitTicks = 0.0F;
        turnDurationTicks = Math.max(1, durationTicks);
        externalFocus = true;
    }

    public static void focusPosition(double x, double y, double z, int durationTicks) {
        observedNodeKey = null;
        requestedFocus = Focus.POSITION;
        requestedEntityId = -1;
        target = null;
        fixedTarget = new Vec3(x, y, z);
        turnStarted = false;
        elapsedTurnTicks = 0.0F;
        targetWaitTicks = 0.0F;
        turnDurationTicks = Math.max(1, durationTicks);
        externalFocus = true;
    }

    private static void updateFocus(Minecraft minecraft, LocalPlayer player, float frameDeltaTicks) {
        if (requestedFocus == Focus.NONE) return;

        if (requestedFocus == Focus.POSITION) {
            // beginTurn sets the focus to NONE when the point is straight above or below the eyes,
            // and the request is then dropped.
            if (!turnStarted && fixedTarget != null) {
                beginTurn(player, fixedTarget);
                turnStarted = true;
                if (requestedFocus == Focus.NONE) {
                    clearFocus();
                    return;
                }
            }
            applyTurn(player, frameDeltaTicks);
            return;
        }

        // A missing or removed entity is looked up again, and finding it starts a fresh turn from
        // the current angles.
        if (target == null || target.isRemoved()) {
            target = resolveTarget(minecraft, player);
            if (target == null) {
                targetWaitTicks += frameDeltaTicks;
                // Only external requests time out; a dialogue focus keeps searching every frame.
                // The wait counts frame deltas, so it ends after about 100 ticks of real time.
                if (externalFocus && targetWaitTicks >= EXTERNAL_TARGET_TIMEOUT_TICKS) {
                    clearFocus();
                }
                return;
            }
            beginTurn(player, target);
            turnStarted = true;
            if (requestedFocus == Focus.NONE) {
                // For a dialogue focus the NONE state stays until the node changes.
                if (externalFocus) clearFocus();
                return;
            }
        }

        applyTurn(player, frameDeltaTicks);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
    }

    /**
     * Only the zorua_challenge start node and the nurse-request tree get a focus; every other node
     * maps to NONE. Speaking nodes of the nurse tree target the nearest XIAO_YAO entity, and its
     * other nodes target the session entity.
     */
    private static void requestFocusFor(ClientDialogueCache.DialogueSessionData session) {
        Focus nextFocus = Focus.NONE;
        int nextEntityId = -1;

        if ("incandescentveritycore:zorua_challenge".equals(session.treeId) && "start".equals(session.nodeId)) {
            nextFocus = Focus.DIALOGUE_ENTITY;
            nextEntityId = session.entityId;
        } else if (CIVNurseRequestSideQuestSetup.DIALOGUE.equals(session.treeId)) {
            if (CIVNurseRequestSideQuestSetup.isXiaoYaoSpeakingNode(session.nodeId)) {
                nextFocus = Focus.NURSE_REQUEST_XIAOYAO;
            } else {
                nextFocus = Focus.DIALOGUE_ENTITY;
                nextEntityId = session.entityId;
            }
        }

        // If the focus is unchanged, the running turn is kept rather than restarted when
        // consecutive nodes share a speaker.
        if (nextFocus == requestedFocus && nextEntityId == requestedEntityId) return;

        requestedFocus = nextFocus;
        requestedEntityId = nextEntityId;
        target = null;
        fixedTarget = null;
        turnStarted = false;
        elapsedTurnTicks = 0.0F;
        targetWaitTicks = 0.0F;
        turnDurationTicks = StoryCameraFocusPacket.DEFAULT_DURATION_TICKS;
    }

    /**
     * Resolves a dialogue entity by its id, and the nurse speaker as the nearest matching entity
     * within the search box. Any other focus, or a negative id, resolves to null.
     */
    private static Entity resolveTarget(Minecraft minecraft, LocalPlayer player) {
        if (requestedFocus == Focus.DIALOGUE_ENTITY) {
            return requestedEntityId < 0 ? null : minecraft.level.getEntity(requestedEntityId);
        }
        if (requestedFocus == Focus.NURSE_REQUEST_XIAOYAO) {
            return minecraft.level.getEntities(player, player.getBoundingBox().inflate(TARGET_SEARCH_RADIUS),
                            entity -> entity.getType() == CIVEntities.XIAO_YAO_7_LAPILAZ_CITY.get())
                    .stream()
                    .min(Comparator.comparingDouble(player::distanceToSqr))
                    .orElse(null);
        }
        return null;
    }

    private static void beginTurn(LocalPlayer player, Entity targetEntity) {
        beginTurn(player, targetEntity.getEyePosition());
    }

    /**
     * Yaw follows the game's convention that 0 faces +Z: a target due south (dx 0, dz > 0) gives
     * atan2 90° minus 90, which is 0. Pitch is negative when looking up: dy 1 over a horizontal
     * distance of 1 gives -45.
     */
    private static void beginTurn(LocalPlayer player, Vec3 destination) {
        Vec3 origin = player.getEyePosition();
        double dx = destination.x - origin.x;
        double dy = destination.y - origin.y;
        double dz = destination.z - origin.z;
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        // Directly above or below, the yaw is undefined, so the focus is dropped.
        if (horizontalDistance < 0.0001D) {
            requestedFocus = Focus.NONE;
            return;
        }

        float desiredYaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
        startYaw = player.getYRot();
        startPitch = player.getXRot();
        // Wrapping keeps the delta within -180..180 so the turn takes the short way: a start of
        // 170 and a goal of -170 give a delta of 20, not -340.
        yawDelta = Mth.wrapDegrees(desiredYaw - startYaw);
        targetPitch = Mth.clamp((float) -Math.toDegrees(Math.atan2(dy, horizontalDistance)), -90.0F, 90.0F);
        elapsedTurnTicks = 0.0F;
    }

    private static void applyTurn(LocalPlayer player, float frameDeltaTicks) {
        if (elapsedTurnTicks >= turnDurationTicks) return;

        elapsedTurnTicks = Math.min(turnDurationTicks, elapsedTurnTicks + frameDeltaTicks);
        float progress = elapsedTurnTicks / turnDurationTicks;
        // Smoothstep easing 3p² − 2p³: a progress of 0.25 gives 0.156, and 0.5 gives 0.5, so the
        // turn starts and ends slowly.
        float eased = progress * progress * (3.0F - 2.0F * progress);
        float yaw = startYaw + yawDelta * eased;
        float pitch = Mth.lerp(eased, startPitch, targetPitch);
        player.setYRot(yaw);
        player.setXRot(pitch);
        // The previous-rotation fields are set to the same values so render interpolation between
        // old and new angles lands exactly on this frame's angle.
        player.yRotO = yaw;
        player.xRotO = pitch;
        player.setYHeadRot(yaw);
        player.yHeadRotO = yaw;
    }

    /**
     * Unlike clearFocus, this also forgets the observed node, so an open dialogue is re-evaluated
     * from scratch.
     */
    private static void reset() {
        observedNodeKey = null;
        externalFocus = false;
        clearFocus();
    }

    /**
     * Returns every focus field to its idle default, including the default duration, so the next
     * request starts clean.
     */
    private static void clearFocus() {
        externalFocus = false;
        requestedFocus = Focus.NONE;
        requestedEntityId = -1;
        target = null;
        fixedTarget = null;
        turnStarted = false;
        elapsedTurnTicks = 0.0F;
        targetWaitTicks = 0.0F;
        turnDurationTicks = StoryCameraFocusPacket.DEFAULT_DURATION_TICKS;
    }

    private enum Focus {
        NONE,
        NURSE_REQUEST_XIAOYAO,
        DIALOGUE_ENTITY,
        POSITION
    }
}
