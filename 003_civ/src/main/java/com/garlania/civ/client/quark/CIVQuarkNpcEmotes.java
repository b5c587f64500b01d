/*
 * Plays Quark emotes on NPC humanoid models on the client, keyed by NPC UUID. A request first
 * becomes a pending entry with a five-second expiry. The next prepare call that receives the NPC's
 * models turns it into an active emote, while prepareDefault starts a fallback expression only
 * when nothing is still playing. During rendering, beginRender and endRender wrap the emote's
 * whole-body transform in a balanced push/pop. Inside the model's setupAnim, resetForVanilla runs
 * first and applyPose runs last, so emote rotations never reach vanilla animation. All maps are
 * static, and ensureLevel wipes them whenever the client level changes.
 */
package com.garlania.civ.client.quark;

import com.mojang.blaze3d.vertex.PoseStack;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.entity.CIVNPCEntity;
import com.garlania.civ.npc.emote.CIVNpcExpression;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

import org.violetmoon.quark.content.tweaks.client.emote.EmoteBase;
import org.violetmoon.quark.content.tweaks.client.emote.EmoteDescriptor;
import org.violetmoon.quark.content.tweaks.client.emote.EmoteHandler;
import org.violetmoon.quark.content.tweaks.client.emote.ModelAccessor;

public final class CIVQuarkNpcEmotes {
    /**
     * A pending request that is still unconsumed this many milliseconds after it was made is
     * dropped without playing.
     */
    private static final long PENDING_LIFETIME_MS = 5_000L;
    /**
     * Each NPC has at most one pending and one active entry, because request clears both before
     * adding, and prepareDefault drops the pending entry.
     */
    private static final Map<UUID, PendingExpression> PENDING = new HashMap<>();
    private static final Map<UUID, ActiveExpression> ACTIVE = new HashMap<>();
    /**
     * Compared by reference rather than equals. It holds main models that applyPose has posed,
     * which must be reset before the next vanilla setupAnim.
     */
    private static final Set<HumanoidModel<?>> MODELS_NEEDING_RESET =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Never cleared, not even by ensureLevel, so each missing emote name is logged at most once.
     */
    private static final Set<String> MISSING_EMOTES_REPORTED = new HashSet<>();
    /**
     * The level seen on the last ensureLevel call. Any different reference, including null,
     * triggers a full reset.
     */
    private static ClientLevel knownLevel;

    private CIVQuarkNpcEmotes() {
    }

    /**
     * Replaces whatever the NPC had. STOP only clears. For example, a request at millis 10_000
     * stays usable until 15_000.
     */
    public static void request(int entityId, UUID entityUuid, CIVNpcExpression expression) {
        ensureLevel();
        clear(entityUuid);
        if (expression == CIVNpcExpression.STOP) {
            return;
        }
        PENDING.put(entityUuid, new PendingExpression(entityId, expression, Util.getMillis() + PENDING_LIFETIME_MS));
    }

    /**
     * The pending entry is removed whether it started or expired, so a request is started at most
     * once.
     */
    public static void prepare(CIVNPCEntity npc,
                               HumanoidModel<?> model,
                               HumanoidModel<?> armorModel,
                               HumanoidModel<?> armorLegsModel) {
        ensureLevel();
        PendingExpression pending = PENDING.get(npc.getUUID());
        if (pending == null) {
            return;
        }
        // The comparison is strictly less than, so an entry checked exactly at its expiry
        // millisecond still starts.
        if (pending.expiresAtMs() < Util.getMillis()) {
            PENDING.remove(npc.getUUID());
            return;
        }
        PENDING.remove(npc.getUUID());
        startExpression(npc, pending.expression(), model, armorModel, armorLegsModel);
    }

    /**
     * Unlike prepare, this keeps an emote that is still running, so repeated calls do not restart
     * it mid-play. A queued request is discarded either way.
     */
    public static void prepareDefault(CIVNPCEntity npc,
                                      CIVNpcExpression expression,
                                      HumanoidModel<?> model,
                                      HumanoidModel<?> armorModel,
                                      HumanoidModel<?> armorLegsModel) {
        ensureLevel();
        UUID entityUuid = npc.getUUID();
        PENDING.remove(entityUuid);
        ActiveExpression active = ACTIVE.get(entityUuid);
        if (active != null && !isTimelineDone(active.emote())) {
            return;
        }
        // A finished entry is cleared first so its models are reset before the new emote poses
        // them.
        if (active != null) {
            clear(entityUuid);
        }
        startExpression(npc, expression, model, armorModel, armorLegsModel);
    }

    /**
     * The emote is instantiated against the local player, so nothing starts without one. A null
     * emote name is skipped silently. A missing player or descriptor logs the warning once per
     * name.
     */
    private static void startExpression(CIVNPCEntity npc,
                                        CIVNpcExpression expression,
                                        HumanoidModel<?> model,
                                        HumanoidModel<?> armorModel,
                                        HumanoidModel<?> armorLegsModel) {
        LocalPlayer player = Minecraft.getInstance().player;
        String emoteName = expression.quarkEmoteName();

        EmoteDescriptor descriptor = emoteName == null ? null : EmoteHandler.emoteMap.get(emoteName);
        if (player == null || descriptor == null) {
            if (emoteName != null && MISSING_EMOTES_REPORTED.add(emoteName)) {
                CIVCoreMod.LOGGER.warn("Quark emote '{}' is unavailable; NPC expression is skipped", emoteName);
            }
            return;
        }
        try {
            EmoteBase emote = descriptor.instantiate(player, model, armorModel, armorLegsModel);
            emote.startAllTimelines();
            ACTIVE.put(npc.getUUID(), new ActiveExpression(emote, model, armorModel, armorLegsModel));
        } catch (RuntimeException e) {
            resetModel(model);
            resetModel(armorModel);
            resetModel(armorLegsModel);
            CIVCoreMod.LOGGER.error("Failed to start Quark NPC emote '{}' for {}", emoteName, npc.getUUID(), e);
        }
    }

    /**
     * Returns whether a pose was pushed. The caller must pass that value to endRender so pushes
     * and pops stay balanced. A finished emote is cleared here and renders nothing extra.
     */
    public static boolean beginRender(CIVNPCEntity npc, PoseStack poseStack) {
        ActiveExpression active = ACTIVE.get(npc.getUUID());
        if (active == null) {
            return false;
        }
        if (isTimelineDone(active.emote())) {
            clear(npc.getUUID());
            return false;
        }
        poseStack.pushPose();
        active.emote().rotateAndOffset(poseStack);
        return true;
    }

    public static void endRender(PoseStack poseStack, boolean posePushed) {
        if (posePushed) {
            poseStack.popPose();
        }
    }

    /**
     * Acts only when the given model is the active entry's main model. Other models passed here,
     * such as armor layers, return early. All three models are reset before update, so this
     * frame's pose starts from a neutral state.
     */
    public static void applyPose(CIVNPCEntity npc, HumanoidModel<?> renderedModel) {
        ActiveExpression active = ACTIVE.get(npc.getUUID());
        if (active == null || active.model() != renderedModel) {
            return;
        }
        resetModel(active.model());
        resetModel(active.armorModel());
        resetModel(active.armorLegsModel());

        // The parts were already reset above, so removing the entry is enough.
        if (isTimelineDone(active.emote())) {
            ACTIVE.remove(npc.getUUID());
            return;
        }

        try {
            active.emote().update();
            // Only the main model is flagged, and resetForVanilla clears it at the start of its
            // next setupAnim.
            MODELS_NEEDING_RESET.add(renderedModel);
        } catch (RuntimeException e) {
            ACTIVE.remove(npc.getUUID());
            resetModels(active);
            CIVCoreMod.LOGGER.error("Failed while updating a Quark NPC emote for {}", npc.getUUID(), e);
        }
    }

    /**
     * Each flag is consumed once, so an unposed model is not reset needlessly.
     */
    public static void resetForVanilla(HumanoidModel<?> model) {
        if (MODELS_NEEDING_RESET.remove(model)) {
            resetModel(model);
        }
    }

    /**
     * Finished once elapsed time reaches the total. A total of zero counts as done immediately.
     */
    private static boolean isTimelineDone(EmoteBase emote) {
        return emote.timeDone >= emote.totalTime;
    }

    /**
     * Must run before request and prepare read the maps, so entries from a previous world are
     * never started. Active models are reset before the map is emptied.
     */
    private static void ensureLevel() {
        ClientLevel currentLevel = Minecraft.getInstance().level;
        if (knownLevel == currentLevel) {
            return;
        }
        PENDING.clear();
        ACTIVE.values().forEach(CIVQuarkNpcEmotes::resetModels);
        ACTIVE.clear();
        MODELS_NEEDING_RESET.clear();
        knownLevel = currentLevel;
    }

    private static void clear(UUID entityUuid) {
        PENDING.remove(entityUuid);
        ActiveExpression active = ACTIVE.remove(entityUuid);
        if (active != null) {
            resetModels(active);
        }
    }

    /**
     * The reset flag is dropped because the main model is reset right here.
     */
    private static void resetModels(ActiveExpression active) {
        MODELS_NEEDING_RESET.remove(active.model());
        resetModel(active.model());
        resetModel(active.armorModel());
        resetModel(active.armorLegsModel());
    }

    /**
     * Zeroes zRot on the humanoid parts and, for a PlayerModel, its overlay layers. Quark's
     * ModelAccessor then resets the model.
     */
    private static void resetModel(HumanoidModel<?> model) {
        resetPart(model.head);
        resetPart(model.hat);
        resetPart(model.body);
        resetPart(model.leftArm);
        resetPart(model.rightArm);
        resetPart(model.leftLeg);
        resetPart(model.rightLeg);
        if (model instanceof PlayerModel<?> playerModel) {
            resetPart(playerModel.jacket);
            resetPart(playerModel.leftSleeve);
            resetPart(playerModel.rightSleeve);
            resetPart(playerModel.leftPants);
            resetPart(playerModel.rightPants);
        }
        ModelAccessor.INSTANCE.resetModel(model);
    }

    /**
     * Null parts are skipped. Only zRot is cleared here.
     */
    private static void resetPart(ModelPart part) {
        if (part != null) {
            part.zRot = 0;
        }
    }

    private record PendingExpression(int entityId, CIVNpcExpression expression, long expiresAtMs) {
    }

    /**
     * Keeps the same three models the emote was instantiated with, so they can be reset together.
     */
    private record ActiveExpression(EmoteBase emote,
                                    HumanoidModel<?> model,
                                    HumanoidModel<?> armorModel,
                                    HumanoidModel<?> armorLegsModel) {
    }
}
